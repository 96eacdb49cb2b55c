/*
 * Holds a city with an insee code, name, postal code and departement, and lets it travel through
 * Android parcels, Java serialization and sorted collections. Equality and hashing use only the
 * insee code, so two cities with the same code but different names are equal. Ordering, by
 * contrast, starts from the name.
 */
package com.welnolin.mobidem.client.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class City implements Parcelable, Serializable, Comparable<City> {

  private String insee;
  private String postal;
  private String name;
  private String departement;

  /**
   * Leaves postal and departement null, so toString then prints "null - name".
   */
  public City(String insee, String name) {
    this(insee, name, null, null);
  }

  public City(String insee, String name, String postal, String departement) {
    this.insee = insee;
    this.name = name;
    this.postal = postal;
    this.departement = departement;
  }

  public String getCodeInsee() {
    return insee;
  }

  public void setInsee(String insee) {
    this.insee = insee;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setPostal(String postal) {
    this.postal = postal;
  }

  public String getPostal() {
    return postal;
  }

  public String getDepartement() {
    return departement;
  }

  public void setDepartement(String departement) {
    this.departement = departement;
  }

  @Override
  public String toString() {
    // A postal of "75001" and a name of "Paris" give "75001 - Paris".
    return postal + " - " + name;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    City city = (City) o;
    // Two cities whose insee is null count as equal, and a null insee never equals a non-null one.
    boolean result = true;
    if (insee != null) {
      result = insee.equals(city.insee);
    } else if (city.insee != null) {
      result = false;
    }
    return result;
  }

  @Override
  public int hashCode() {
    // A null insee hashes to 0, which agrees with equals treating all null-insee cities as equal.
    int returnValue = 0;
    if (insee != null) {
      returnValue = insee.hashCode();
    }
    return returnValue;
  }

  /**
   * Requires only insee and name to be non-null and non-empty; postal and departement are not
   * checked.
   */
  public boolean isWellFormed() {
    boolean result = false;
    if (this.insee != null && !this.insee.isEmpty() && this.name != null &&
        !this.name.isEmpty()) {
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
    dest.writeString(this.insee);
    dest.writeString(this.name);
    dest.writeString(this.postal);
    dest.writeString(this.departement);
  }

  /**
   * Reads the fields in the same order that writeToParcel writes them: insee, name, postal,
   * departement. Any other order puts values into the wrong fields.
   */
  public City(Parcel in) {
    this.insee = in.readString();
    this.name = in.readString();
    this.postal = in.readString();
    this.departement = in.readString();
  }

  public static final Parcelable.Creator<City> CREATOR = new Creator<City>() {
    @Override
    public City createFromParcel(Parcel source) {
      return new City(source);
    }

    @Override
    public City[] newArray(int size) {
      return new City[size];
    }
  };

  @Override
  public int compareTo(City city) {
    // Compares by the first field that is non-null on both sides, in the order name, departement,
    // postal, insee. For example, if one name is null and both departements are set, the
    // departements decide.
    if (name != null && city.name != null) {
      return name.compareTo(city.name);
    }

    if (departement != null && city.departement != null) {
      return departement.compareTo(city.departement);
    }

    if (postal != null && city.postal != null){
      return postal.compareTo(city.postal);
    }

    return insee.compareTo(city.insee);
  }
}
