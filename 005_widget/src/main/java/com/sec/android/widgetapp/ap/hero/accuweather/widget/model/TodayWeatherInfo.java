/*
 * Extends a forecast entry with current conditions: current temperature, weather text, time zone,
 * update date, summer time and sunrise and sunset strings. The eight-argument constructor passes
 * scale, high, low, icon and URL up to GeneralWeatherInfo and keeps the rest itself. The
 * six-argument form copies high, low and icon from an existing entry. Its own CREATOR,
 * writeToParcel and Parcel constructor replace the parent's, and DetailWeatherInfo stores it
 * through writeParcelable.
 */
package com.sec.android.widgetapp.ap.hero.accuweather.widget.model;

import android.os.Parcel;
import android.os.Parcelable;

public class TodayWeatherInfo
extends GeneralWeatherInfo
implements Parcelable
{
  /**
   * Because this class declares its own static CREATOR, readParcelable uses this one rather than
   * the parent's. A parcelled instance therefore comes back as a TodayWeatherInfo.
   */
  public static final Parcelable.Creator<TodayWeatherInfo> CREATOR = new Parcelable.Creator<TodayWeatherInfo>()
  {
    @Override
    public TodayWeatherInfo createFromParcel(Parcel parcel)
    {
      return new TodayWeatherInfo(parcel);
    }
    
    @Override
    public TodayWeatherInfo[] newArray(int size)
    {
      return new TodayWeatherInfo[size];
    }
  };
  float mCurrentTemp;
  String mSummerTime;
  String mSunRiseTime;
  String mSunSetTime;
  String mTimeZone;
  String mUpdateDate;
  /**
   * This field hides GeneralWeatherInfo's mUrl. The overridden getUrl and setUrl use this one,
   * while the super constructor call stores the same url in the parent's field.
   */
  String mUrl;
  String mWeatherText;
  
  public TodayWeatherInfo() {}
  
  public TodayWeatherInfo(int tempScale, float highTemp, float lowTemp, int iconNum, float currentTemp, String timeZone, String weatherText, String url)
  {
    super(tempScale, highTemp, lowTemp, iconNum, url);
    this.mCurrentTemp = currentTemp;
    this.mTimeZone = timeZone;
    this.mWeatherText = weatherText;
    this.mUrl = url;
  }
  
  /**
   * info must be non-null. Its scale and URL are ignored in favour of the tempScale and url
   * arguments. For example, an info with high 30, low 20 and icon 3, plus a currentTemp of 25,
   * yields an entry holding 30, 20, 3 and 25.
   */
  public TodayWeatherInfo(int tempScale, GeneralWeatherInfo info, float currentTemp, String timeZone, String weatherText, String url)
  {
    this(tempScale, info.getHighTemp(), info.getLowTemp(), info.getIconNum(), currentTemp, timeZone, weatherText, url);
  }
  
  /**
   * The parent's no-argument constructor runs first. Then three floats, seven strings and the
   * parent's icon, date and scale are read in writeToParcel's order, with the parent's values going
   * straight into the inherited fields.
   */
  public TodayWeatherInfo(Parcel parcel)
  {
    this.mCurrentTemp = parcel.readFloat();
    this.mHighTemp = parcel.readFloat();
    this.mLowTemp = parcel.readFloat();
    this.mTimeZone = parcel.readString();
    this.mUpdateDate = parcel.readString();
    this.mSummerTime = parcel.readString();
    this.mWeatherText = parcel.readString();
    this.mUrl = parcel.readString();
    this.mSunRiseTime = parcel.readString();
    this.mSunSetTime = parcel.readString();
    this.mIconNum = parcel.readInt();
    this.mTimestamp = parcel.readString();
    this.mTempScale = parcel.readInt();
  }
  
  @Override
  public int describeContents()
  {
    return 0;
  }
  
  public float getCurrentTemp()
  {
    return this.mCurrentTemp;
  }
  
  @Override
  public float getHighTemp()
  {
    return this.mHighTemp;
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
  
  public String getUpdateDate()
  {
    return this.mUpdateDate;
  }
  
  @Override
  public String getUrl()
  {
    return this.mUrl;
  }
  
  public String getWeatherText()
  {
    return this.mWeatherText;
  }
  
  public void setCurrentTemp(float currentTemp)
  {
    this.mCurrentTemp = currentTemp;
  }
  
  @Override
  public void setLowTemp(float lowTemp)
  {
    this.mLowTemp = lowTemp;
  }
  
  public void setSummerTime(String summerTime)
  {
    this.mSummerTime = summerTime;
  }
  
  public void setSunRiseTime(String sunRiseTime)
  {
    this.mSunRiseTime = sunRiseTime;
  }
  
  public void setSunSetTime(String sunSetTime)
  {
    this.mSunSetTime = sunSetTime;
  }
  
  public void setTimeZone(String timeZone)
  {
    this.mTimeZone = timeZone;
  }
  
  public void setUpdateDate(String updateDate)
  {
    this.mUpdateDate = updateDate;
  }
  
  @Override
  public void setUrl(String url)
  {
    this.mUrl = url;
  }
  
  public void setWeatherText(String weatherText)
  {
    this.mWeatherText = weatherText;
  }
  
  /**
   * Writes current, high and low first, then time zone, update date, summer time, text, URL,
   * sunrise and sunset, and last the parent's icon, date and scale. Any new field must be added at
   * the same position here and in the Parcel constructor.
   */
  @Override
  public void writeToParcel(Parcel parcel, int flags)
  {
    parcel.writeFloat(this.mCurrentTemp);
    parcel.writeFloat(this.mHighTemp);
    parcel.writeFloat(this.mLowTemp);
    parcel.writeString(this.mTimeZone);
    parcel.writeString(this.mUpdateDate);
    parcel.writeString(this.mSummerTime);
    parcel.writeString(this.mWeatherText);
    parcel.writeString(this.mUrl);
    parcel.writeString(this.mSunRiseTime);
    parcel.writeString(this.mSunSetTime);
    parcel.writeInt(this.mIconNum);
    parcel.writeString(this.mTimestamp);
    parcel.writeInt(this.mTempScale);
  }
}
