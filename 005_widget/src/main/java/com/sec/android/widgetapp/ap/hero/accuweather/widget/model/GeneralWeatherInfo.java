/*
 * Holds one forecast entry: a temperature scale, high and low temperatures as floats, an icon
 * number, a URL and a timestamp string exposed through getDate and setDate. writeToParcel and the
 * Parcel constructor share one field order, so CREATOR can rebuild items inside typed lists such
 * as DetailWeatherInfo's forecasts. TodayWeatherInfo extends this class and reuses its temperature
 * and icon fields.
 */
package com.sec.android.widgetapp.ap.hero.accuweather.widget.model;

import android.os.Parcel;
import android.os.Parcelable;

public class GeneralWeatherInfo
implements Parcelable
{
  public static final Parcelable.Creator<GeneralWeatherInfo> CREATOR = new Parcelable.Creator<GeneralWeatherInfo>()
  {
    @Override
    public GeneralWeatherInfo createFromParcel(Parcel parcel)
    {
      return new GeneralWeatherInfo(parcel);
    }
    
    @Override
    public GeneralWeatherInfo[] newArray(int size)
    {
      return new GeneralWeatherInfo[size];
    }
  };
  /**
   * These fields are package-private, so TodayWeatherInfo's Parcel constructor assigns high and
   * low directly.
   */
  float mHighTemp;
  int mIconNum;
  float mLowTemp;
  int mTempScale;
  String mTimestamp;
  String mUrl;
  
  public GeneralWeatherInfo() {}
  
  /**
   * No timestamp is taken here; it stays null until setDate is called.
   */
  public GeneralWeatherInfo(int tempScale, float highTemp, float lowTemp, int iconNum, String url)
  {
    this.mTempScale = tempScale;
    this.mLowTemp = lowTemp;
    this.mHighTemp = highTemp;
    this.mIconNum = iconNum;
    this.mUrl = url;
  }
  
  /**
   * Reads in the order timestamp, scale, icon, high, low, URL, exactly as writeToParcel writes. A
   * change in one method has to be mirrored in the other.
   */
  public GeneralWeatherInfo(Parcel parcel)
  {
    this.mTimestamp = parcel.readString();
    this.mTempScale = parcel.readInt();
    this.mIconNum = parcel.readInt();
    this.mHighTemp = parcel.readFloat();
    this.mLowTemp = parcel.readFloat();
    this.mUrl = parcel.readString();
  }
  
  @Override
  public int describeContents()
  {
    return 0;
  }
  
  /**
   * Returns the raw timestamp string as it was set or read from a parcel, without parsing it.
   */
  public String getDate()
  {
    return this.mTimestamp;
  }
  
  public float getHighTemp()
  {
    return this.mHighTemp;
  }
  
  public int getIconNum()
  {
    return this.mIconNum;
  }
  
  public float getLowTemp()
  {
    return this.mLowTemp;
  }
  
  public int getTempScale()
  {
    return this.mTempScale;
  }
  
  public String getUrl()
  {
    return this.mUrl;
  }
  
  public void setDate(String timestamp)
  {
    this.mTimestamp = timestamp;
  }
  
  public void setHighTemp(float highTemp)
  {
    this.mHighTemp = highTemp;
  }
  
  public void setIconNum(int iconNum)
  {
    this.mIconNum = iconNum;
  }
  
  public void setLowTemp(float lowTemp)
  {
    this.mLowTemp = lowTemp;
  }
  
  public void setTempScale(int tempScale)
  {
    this.mTempScale = tempScale;
  }
  
  public void setUrl(String url)
  {
    this.mUrl = url;
  }
  
  @Override
  public void writeToParcel(Parcel parcel, int flags)
  {
    parcel.writeString(this.mTimestamp);
    parcel.writeInt(this.mTempScale);
    parcel.writeInt(this.mIconNum);
    parcel.writeFloat(this.mHighTemp);
    parcel.writeFloat(this.mLowTemp);
    parcel.writeString(this.mUrl);
  }
}
