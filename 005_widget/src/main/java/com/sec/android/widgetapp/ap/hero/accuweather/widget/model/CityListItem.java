/*
 * Describes one row of a city list. The name, state, location, coordinates, provider, real
 * location and a main-default flag are fixed by the constructor. The temperature, time zone, scale
 * and sunrise and sunset times are filled in later through setters. writeToParcel flattens eleven
 * values in a fixed order, which CREATOR reads back; the sun times and the real location are not
 * among them.
 */
package com.sec.android.widgetapp.ap.hero.accuweather.widget.model;

import android.os.Parcel;
import android.os.Parcelable;

public class CityListItem
implements Parcelable
{
  public static final Parcelable.Creator<CityListItem> CREATOR = new Parcelable.Creator<CityListItem>()
  {
    @Override
    public CityListItem createFromParcel(Parcel parcel)
    {
      return new CityListItem(parcel);
    }
    
    @Override
    public CityListItem[] newArray(int size)
    {
      return new CityListItem[size];
    }
  };
  private String mCityName;
  private String mLatitude;
  private String mLocation;
  private String mLongitude;
  /**
   * Kept as a one-element array. Index 0 holds the constructor's mainDefault, and
   * writeBooleanArray writes the array together with its length.
   */
  boolean[] mMainDefault;
  /**
   * Starts at 1 from the constructor and changes only through setTempScale.
   */
  private int mTempScale;
  String mRealLocation;
  private String mState;
  String mSummerTime;
  private String mSunRiseTime;
  private String mSunSetTime;
  private String mTemperature;
  private String mTimeZone;
  int provider;
  
  /**
   * The first block of null and zero assignments is overwritten at once by the parameter copies.
   * The exceptions are temperature, time zone and the sun times, which stay null until their
   * setters run. For example, passing true for mainDefault gives mMainDefault[0] == true, while
   * mTemperature stays null and mTempScale is 1.
   */
  public CityListItem(String cityName, String state, String location, boolean mainDefault, String summerTime, String latitude, String longitude, int provider, String realLocation)
  {
    this.mCityName = null;
    this.mState = null;
    this.mLocation = null;
    this.mTemperature = null;
    this.mTimeZone = null;
    this.mMainDefault = new boolean[1];
    this.mSummerTime = null;
    this.mSunRiseTime = null;
    this.mSunSetTime = null;
    this.provider = 0;
    this.mCityName = cityName;
    this.mState = state;
    this.mLocation = location;
    this.mLatitude = latitude;
    this.mLongitude = longitude;
    this.mMainDefault[0] = mainDefault;
    this.mSummerTime = summerTime;
    this.provider = provider;
    this.mRealLocation = realLocation;
    this.mTemperature = null;
    this.mTimeZone = null;
    this.mTempScale = 1;
  }
  
  /**
   * Reads the eleven values in writeToParcel's order; the sun times and the real location stay
   * null.
   */
  public CityListItem(Parcel parcel)
  {
    this.mCityName = parcel.readString();
    this.mState = parcel.readString();
    this.mLocation = parcel.readString();
    this.mLatitude = parcel.readString();
    this.mLongitude = parcel.readString();
    this.mMainDefault = parcel.createBooleanArray();
    this.mSummerTime = parcel.readString();
    this.provider = parcel.readInt();
    this.mTemperature = parcel.readString();
    this.mTimeZone = parcel.readString();
    this.mTempScale = parcel.readInt();
  }
  
  @Override
  public int describeContents()
  {
    return 0;
  }
  
  public String getCityName()
  {
    return this.mCityName;
  }
  
  public String getLocation()
  {
    return this.mLocation;
  }
  
  public String getRealLocation()
  {
    return this.mRealLocation;
  }
  
  public String getState()
  {
    return this.mState;
  }
  
  public String getSummerTime()
  {
    return this.mSummerTime;
  }
  
  public String getSunRiseTime()
  {
    return this.mSunRiseTime;
  }
  
  public String getSunSetTime()
  {
    return this.mSunSetTime;
  }
  
  public String getTimeZone()
  {
    return this.mTimeZone;
  }
  
  public void setSunRiseTime(String sunRiseTime)
  {
    this.mSunRiseTime = sunRiseTime;
  }
  
  public void setSunSetTime(String sunSetTime)
  {
    this.mSunSetTime = sunSetTime;
  }
  
  public void setTempScale(int tempScale)
  {
    this.mTempScale = tempScale;
  }
  
  public void setTemperature(String temperature)
  {
    this.mTemperature = temperature;
  }
  
  public void setTimeZone(String timeZone)
  {
    this.mTimeZone = timeZone;
  }
  
  @Override
  public String toString()
  {
    // Lists the identity, coordinates, provider and real location, but not the temperature, time
    // zone or sun times.
    return "CityListItem >> \nCityListItem.getCity() = " + this.mCityName + "\n" + "CityListItem.getLocation() = " + this.mLocation + "\n" + "CityListItem.getLatitude() = " + this.mLatitude + "\n" + "CityListItem.getLongitude() = " + this.mLongitude + "\n" + "CityListItem.getProvider() = " + this.provider + "\n" + "CityListItem.getState() = " + this.mState + "\n" + "CityListItem.getRealLocation() =" + this.mRealLocation + "\n";
  }
  
  /**
   * Writes five strings, the boolean array, summer time, provider, temperature, time zone and
   * scale, in that order. Any reader of this parcel has to follow the same sequence exactly. The
   * sun times and the real location are not written.
   */
  @Override
  public void writeToParcel(Parcel parcel, int flags)
  {
    parcel.writeString(this.mCityName);
    parcel.writeString(this.mState);
    parcel.writeString(this.mLocation);
    parcel.writeString(this.mLatitude);
    parcel.writeString(this.mLongitude);
    parcel.writeBooleanArray(this.mMainDefault);
    parcel.writeString(this.mSummerTime);
    parcel.writeInt(this.provider);
    parcel.writeString(this.mTemperature);
    parcel.writeString(this.mTimeZone);
    parcel.writeInt(this.mTempScale);
  }
}
