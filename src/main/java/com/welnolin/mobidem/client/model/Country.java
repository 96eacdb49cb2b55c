/*
 * Represents a country by display name, ISO3 code and insee code, and builds the device's country
 * list from its installed locales. getCountryList adds one entry per locale that has a non-blank
 * display country into a TreeSet, which dedupes through compareTo, so entries with equal names
 * collapse to one. France is added with a fixed insee code. getCountryNameFromISO3 rebuilds that
 * whole set on every call and scans it in order. Equality uses the insee code and falls back to
 * the ISO3 code when the insee code is null or empty.
 */
package com.welnolin.mobidem.client.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

/**
 * Country Object to manage list of Country
 */
public class Country implements Parcelable, Serializable, Comparable<Country> {
  private static final String TAG = "Country";
  /**
   * Defaults to the empty string, so a country built from the two-argument constructor with "FRA"
   * prints " (FRA)".
   */
  private String name = "";
  private String nameISO3;
  private String codeINSEE;

  public Country(String name, String nameISO3, String codeINSEE) {
    this.name = name;
    this.nameISO3 = nameISO3;
    this.codeINSEE = codeINSEE;
  }

  /**
   * Leaves name empty, so this country sorts before any country whose name is non-empty.
   */
  public Country(String nameISO3, String codeINSEE) {
    this.nameISO3 = nameISO3;
    this.codeINSEE = codeINSEE;
  }

  public String getCodeINSEE() {
    return codeINSEE;
  }

  public String getName() {
    return name;
  }

  public String getNameISO3() {
    return nameISO3;
  }

  public void setCodeINSEE(String codeINSEE) {
    this.codeINSEE = codeINSEE;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setNameISO3(String nameISO3) {
    this.nameISO3 = nameISO3;
  }

  @Override
  public String toString() {
    return name + " (" + nameISO3 + ")";
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    Country country = (Country) o;

    // When an insee code is set, only that code is compared; otherwise both ISO3 codes must be
    // non-null and equal.
    if (codeINSEE != null && !codeINSEE.isEmpty()) {
      return codeINSEE.equals(country.codeINSEE);
    } else {
      return nameISO3 != null && nameISO3.equals(country.nameISO3);
    }
  }

  @Override
  public int hashCode() {
    int returnValue = 0;
    // Hashes only the insee code; a null code gives 0, the same value as an empty one.
    if (codeINSEE != null) {
      returnValue = codeINSEE.hashCode();
    }
    return returnValue;
  }

  /**
   * Only the ISO3 code is required; the name and insee code may be empty.
   */
  public boolean isWellFormed() {
    boolean result = false;
    if (this.nameISO3 != null && !this.nameISO3.isEmpty()) {
      result = true;
    }
    return result;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(this.name);
    dest.writeString(this.nameISO3);
    dest.writeString(this.codeINSEE);
  }

  /**
   * Reads name, then ISO3 code, then insee code, which must mirror the write order in
   * writeToParcel.
   */
  public Country(Parcel in) {
    this.name = in.readString();
    this.nameISO3 = in.readString();
    this.codeINSEE = in.readString();
  }

  public static final Parcelable.Creator<Country> CREATOR = new Creator<Country>() {
    @Override
    public Country createFromParcel(Parcel source) {
      return new Country(source);
    }

    @Override
    public Country[] newArray(int size) {
      return new Country[size];
    }
  };

  /**
   * Allows to sort list of countries in alphabetical orders, by name, then ISO3 name, then INSEE
   * code.
   *
   * @param country to be compared
   * @return a negative, zero or positive value depending on the alphabetical order
   */
  @Override
  public int compareTo(Country country) {
    if (name != null && country.name != null) {
      return name.compareTo(country.name);
    }

    if (nameISO3 != null && country.nameISO3 != null) {
      return nameISO3.compareTo(country.nameISO3);
    }

    // Reached only when one side has a null name and one side has a null ISO3 code.
    return codeINSEE.compareTo(country.codeINSEE);
  }

  /**
   * Get the country France
   *
   * @return Country France
   */
  public static Country getFrance() {
    return new Country("FRANCE", "FRA", "XXXXX");
  }

  /**
   * Get all the country available localy
   *
   * @return List of country available on this device
   */
  public static Set<Country> getCountryList() {
    Locale[] locales = Locale.getAvailableLocales();
    Set<Country> countries = new TreeSet<Country>();
    for (Locale loc : locales) {
      String iso3Country = "";
      String currentCountry = loc.getDisplayCountry();
      // France is re-added on every pass, but the set keeps one copy because equal names make
      // compareTo return 0.
      countries.add(getFrance());
      // Language-only locales have an empty display country and are skipped here.
      if (currentCountry.trim().length() > 0) {
        try {
          // Throws MissingResourceException when the locale has no three-letter country code; the
          // empty catch then skips that locale.
          iso3Country = loc.getISO3Country();
          // Locale-built countries get an empty insee code, so equals falls back to the ISO3 code
          // for them.
          Country country = new Country(currentCountry, iso3Country, "");
          countries.add(country);
        } catch (Exception e) {
        }
      }
    }
    return countries;
  }

  public static String getCountryNameFromISO3(String iso3) {
    Set<Country> all = getCountryList();
    for (Country country : all) {
      // Returns the first match in name order, or null if no country has that ISO3 code.
      if (country.getNameISO3().equals(iso3)) {
        return country.getName();
      }
    }
    return null;
  }
}
