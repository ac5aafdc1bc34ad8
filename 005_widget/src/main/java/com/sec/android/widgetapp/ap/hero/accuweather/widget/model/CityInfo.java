/*
 * Holds one city's name, state, location, coordinates and two int settings, and lets it travel
 * between Android components as a Parcelable. writeToParcel writes nine values in a fixed order,
 * and the Parcel constructor, reached through CREATOR, reads them back in that same order. The
 * no-argument constructor leaves every string null and both ints at zero.
 */
package com.sec.android.widgetapp.ap.hero.accuweather.widget.model;

import android.os.Parcel;
import android.os.Parcelable;

public class CityInfo
implements Parcelable
{
  /**
   * Android's Parcel finds this static field by its name when it rebuilds instances. newArray only
   * allocates the array, so every slot starts null.
   */
  public static final Parcelable.Creator<CityInfo> CREATOR = new Parcelable.Creator<CityInfo>()
  {
    @Override
    public CityInfo createFromParcel(Parcel parcel)
    {
      return new CityInfo(parcel);
    }
    
    @Override
    public CityInfo[] newArray(int size)
    {
      return new CityInfo[size];
    }
  };
  String mCity;
  String mLatitude;
  String mLocation;
  String mLongitude;
  int mProvider;
  String mRealLocation;
  String mState;
  String mSummerTime;
  int zoomlevel;
  
  public CityInfo()
  {
    this.mCity = null;
    this.mState = null;
    this.mLocation = null;
    this.mLatitude = null;
    this.mLongitude = null;
    this.mProvider = 0;
    this.zoomlevel = 0;
    this.mRealLocation = null;
    this.mSummerTime = null;
  }
  
  /**
   * The reads must match writeToParcel exactly: five strings, two ints, then two more strings.
   * Moving one read shifts every later field onto the wrong value.
   */
  public CityInfo(Parcel parcel)
  {
    this.mCity = parcel.readString();
    this.mState = parcel.readString();
    this.mLocation = parcel.readString();
    this.mLatitude = parcel.readString();
    this.mLongitude = parcel.readString();
    this.mProvider = parcel.readInt();
    this.zoomlevel = parcel.readInt();
    this.mRealLocation = parcel.readString();
    this.mSummerTime = parcel.readString();
  }
  
  @Override
  public int describeContents()
  {
    return 0;
  }
  
  @Override
  public String toString()
  {
    // Only the provider, zoom level and real location are printed, so names and coordinates do not
    // appear in logs.
    return "CityInfo >> \ncityInfo.getProvider() = " + this.mProvider + "\n" + "cityInfo.zoomlevel() = " + this.zoomlevel + "\n" + "cityInfo.getRealLocation() =" + this.mRealLocation + "\n";
  }
  
  @Override
  public void writeToParcel(Parcel parcel, int flags)
  {
    parcel.writeString(this.mCity);
    parcel.writeString(this.mState);
    parcel.writeString(this.mLocation);
    parcel.writeString(this.mLatitude);
    parcel.writeString(this.mLongitude);
    parcel.writeInt(this.mProvider);
    parcel.writeInt(this.zoomlevel);
    parcel.writeString(this.mRealLocation);
    parcel.writeString(this.mSummerTime);
  }
}
