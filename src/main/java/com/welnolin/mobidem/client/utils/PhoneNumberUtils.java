package com.welnolin.mobidem.client.utils;

import com.welnolin.mobidem.client.exception.PhoneNumberException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One constant per supported country. Only FRANCE exists, so every static method throws
 * PhoneNumberException for any locale other than Locale.FRANCE.
 */
public enum PhoneNumberUtils {
    /**
     * Separators ". -" are allowed anywhere. The number must start with +33 or 0, then a 6 or 7,
     * then eight more digits. "06 12 34 56 78" has 10 digits and "+33 6 12 34 56 78" has 11,
     * matching the two counts.
     */
    FRANCE("^[. -]*(\\+33|0)[. -]*[67][. -]*([0-9][. -]*){8}$",
            "+33", "0",
            11, 10);

    private String regex;
    private String prefixInternational;
    private String prefixLocale;
    private int internationalDigitsNumbersWanted;
    private int localeDigitsNumbersWanted;

    PhoneNumberUtils(String regex, String prefixInternational, String prefixLocale, int internationalDigitsNumbersWanted, int localeDigitsNumbersWanted) {
        this.regex = regex;
        this.prefixInternational = prefixInternational;
        this.prefixLocale = prefixLocale;
        this.internationalDigitsNumbersWanted = internationalDigitsNumbersWanted;
        this.localeDigitsNumbersWanted = localeDigitsNumbersWanted;
    }

    /**
     * Returns two entries: the number converted to the other format first, then the given string
     * unchanged. It throws if the conversion fails.
     */
    public static List<String> getAllPhoneNumbersAssociated(String phoneNumberClick, Locale locale) throws PhoneNumberException {
        List<String> phoneNumbers = new ArrayList<>();
        //we add the number in the other format, then the given number
        if (phoneNumberClick.startsWith(PhoneNumberUtils.getPhoneNumberEnumFromLocale(locale).getPrefixInternational())) {
            phoneNumbers.add(PhoneNumberUtils.toLocalePhoneNumber(phoneNumberClick, locale));
        } else {
            phoneNumbers.add(PhoneNumberUtils.toInternationalPhoneNumber(phoneNumberClick, locale));
        }
        phoneNumbers.add(phoneNumberClick);
        return phoneNumbers;
    }

    public static PhoneNumberUtils getPhoneNumberEnumFromLocale(Locale locale) throws PhoneNumberException {
        String res;

        if (locale.equals(Locale.FRANCE)) {
            res = PhoneNumberUtils.FRANCE.name();
        } else {
            throw new PhoneNumberException("International Phone number can't be retrieve from this location");
        }
        // Round-trips through the name, so this always yields FRANCE.
        return PhoneNumberUtils.valueOf(res);
    }

    /**
     * check if a local phone number is valid in the regex
     *
     * @param phoneNumber the phone number to be validated
     * @param locale      the locale of the client, must match the FRANCE enum
     * @return true if it's perfectly formed
     */
    public static boolean isValidPhoneNumber(String phoneNumber, Locale locale) throws PhoneNumberException {
        PhoneNumberUtils phoneNumberUtils = getPhoneNumberEnumFromLocale(locale);
        Pattern p = Pattern.compile(phoneNumberUtils.getRegex());
        Matcher m = p.matcher(phoneNumber);
        return m.matches();
    }

    /**
     * Convert given phone number to international phone number
     *
     * @param phoneNumber the phone number to be converted
     * @param locale      the location of the current client
     * @return an international phone number
     * @throws PhoneNumberException if the transformation wasn't successful
     */
    public static String toInternationalPhoneNumber(String phoneNumber, Locale locale) throws PhoneNumberException {
        // Digit count of the raw input. It is used only in the error message, while the check
        // below counts digits of the converted string.
        int countSum = RegExUtils.countIntegers(phoneNumber);
        PhoneNumberUtils phoneNumberUtils = getPhoneNumberEnumFromLocale(locale);
        String res;

        if (isValidPhoneNumber(phoneNumber, locale)) {
            //we remove all special chars
            res = RegExUtils.removeSpecialChars(phoneNumber);

            if (!res.startsWith(phoneNumberUtils.getPrefixInternational())) {
                // Anything not starting with +33 is taken to start with the one-character local
                // prefix. For example, "0612345678" becomes "+33612345678".
                res = res.substring(1, res.length());
                res = phoneNumberUtils.getPrefixInternational() + res;
            }

            // Only digits are counted, so "+33612345678" gives 11.
            if (RegExUtils.countIntegers(res) != phoneNumberUtils.getInternationalDigitsNumbersWanted()) {
                throw new PhoneNumberException("Phone number have " + countSum + " digits, must have " + phoneNumberUtils.getInternationalDigitsNumbersWanted());
            }

        } else {
            throw new PhoneNumberException("Phone number not well formed");
        }

        return res;
    }

    /**
     * Convert given phone number to national phone number
     *
     * @param phoneNumber the phone number to be converted
     * @param locale      the location of the current client
     * @return a local phone number
     * @throws PhoneNumberException if the transformation wasn't successful
     */
    public static String toLocalePhoneNumber(String phoneNumber, Locale locale) throws PhoneNumberException {
        int countSum = RegExUtils.countIntegers(phoneNumber);
        PhoneNumberUtils phoneNumberUtils = getPhoneNumberEnumFromLocale(locale);
        String res;

        if (isValidPhoneNumber(phoneNumber, locale)) {
            res = RegExUtils.removeSpecialChars(phoneNumber);

            if (!res.startsWith(phoneNumberUtils.getPrefixLocale())) {
                // Drops the three-character "+33" and prepends "0". For example, "+33612345678"
                // becomes "0612345678".
                res = res.substring(3, res.length());
                res = phoneNumberUtils.getPrefixLocale() + res;
            }

            if (RegExUtils.countIntegers(res) != phoneNumberUtils.getLocaleDigitsNumbersWanted()) {
                throw new PhoneNumberException("Phone number have " + countSum + " digits, must have " + phoneNumberUtils.getLocaleDigitsNumbersWanted());
            }

        } else {
            throw new PhoneNumberException("Phone number not well formed");
        }

        return res;
    }

    public int getInternationalDigitsNumbersWanted() {
        return internationalDigitsNumbersWanted;
    }

    public int getLocaleDigitsNumbersWanted() {
        return localeDigitsNumbersWanted;
    }

    public String getRegex() {
        return regex;
    }

    public String getPrefixInternational() {
        return prefixInternational;
    }

    public String getPrefixLocale() {
        return prefixLocale;
    }
}
