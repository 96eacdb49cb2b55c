/*
 * Converts between the yyyy-MM-dd form used for identity data, French dd/MM/yyyy and HH:mm display
 * strings, Date objects, epoch milliseconds and Joda DateTime values. The methods share three
 * static SimpleDateFormat instances, which format and parse in the device's default time zone.
 */
package com.welnolin.mobidem.client.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.joda.time.DateTime;

public class DateUtils {

	private static final String TAG = "DateUtils";

	private static SimpleDateFormat dataIdentityDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
	private static SimpleDateFormat visualDateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.FRENCH);
	/**
	 * "HH" counts hours 0 to 23, so half past midnight shows as "00:30".
	 */
	private static SimpleDateFormat visualTimeFormat = new SimpleDateFormat("HH:mm", Locale.FRENCH);

	/**
	 * Returns null in place of throwing when parsing fails, for example on "12/03/2020".
	 */
	public static Date changeDataIdentityStringToDate(String dataIdentityDate) {
		Date result = null;
		try {
			result = dataIdentityDateFormat.parse(dataIdentityDate);
		} catch (ParseException e) {
		}
		return result;
	}

	/**
	 * Text that cannot be parsed as yyyy-MM-dd is returned as it is.
	 */
	public static String changeDateIdentityStringToVisualString(String dataIdentityDate) {
		Date date = changeDataIdentityStringToDate(dataIdentityDate);
		return date != null ? changeDateToVisualString(date) : dataIdentityDate;
	}

	/**
	 * The DateTime's own zone is not used: its instant is formatted in the default zone, so 23:30
	 * UTC shows as the next day on a device at UTC+2.
	 */
	public static String changeOffsetDateTimeToVisualDateString(DateTime dateTime) {
		Date date = dateTime.toInstant().toDate();
		return visualDateFormat.format(date);
	}

	public static String changeOffsetDateTimeToVisualTimeString(DateTime dateTime) {
		Date date = dateTime.toInstant().toDate();
		return visualTimeFormat.format(date);
	}

	public static String changeDateToDataIdentityDateString(Date date) {
		return dataIdentityDateFormat.format(date);
	}

	public static String changeDateToVisualString(Date date) {
		return visualDateFormat.format(date);
	}

	/**
	 * The argument is milliseconds since the epoch, so 0 shows as 01/01/1970 in zones at or ahead
	 * of UTC.
	 */
	public static String changeTimeStampToVisualDateString(long date) {
		Date dateDate = new Date(date);
		return visualDateFormat.format(dateDate);
	}

	public static String changeTimeStampToVisualTimeString(long date) {
		Date dateDate = new Date(date);
		return visualTimeFormat.format(dateDate);
	}
}
