/*
 * Groups today's weather with an ordered list of forecasts so that both cross process boundaries
 * as one Parcelable. The today entry goes through writeParcelable, which also records its class.
 * The forecasts go through writeTypedList and are rebuilt with GeneralWeatherInfo.CREATOR. The
 * Parcel constructor reads both back in the same order.
 */
package com.sec.android.widgetapp.ap.hero.accuweather.widget.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class DetailWeatherInfo
implements Parcelable
{
  public static final Parcelable.Creator<DetailWeatherInfo> CREATOR = new Parcelable.Creator<DetailWeatherInfo>()
  {
    @Override
    public DetailWeatherInfo createFromParcel(Parcel parcel)
    {
      return new DetailWeatherInfo(parcel);
    }
    
    @Override
    public DetailWeatherInfo[] newArray(int size)
    {
      return new DetailWeatherInfo[size];
    }
  };
  /**
   * Created empty rather than null, so readTypedList in the Parcel constructor has a list to fill.
   * addForecastInfo also works on a freshly made instance.
   */
  ArrayList<GeneralWeatherInfo> forecasts = new ArrayList<GeneralWeatherInfo>();
  TodayWeatherInfo todayInfo;
  
  public DetailWeatherInfo() {}
  
  public DetailWeatherInfo(Parcel parcel)
  {
    this.todayInfo = ((TodayWeatherInfo)parcel.readParcelable(TodayWeatherInfo.class.getClassLoader()));
    parcel.readTypedList(this.forecasts, GeneralWeatherInfo.CREATOR);
  }
  
  public void addForecastInfo(GeneralWeatherInfo info)
  {
    this.forecasts.add(info);
  }
  
  @Override
  public int describeContents()
  {
    return 0;
  }
  
  /**
   * Indexes follow insertion order. An index outside 0 to size minus one throws
   * IndexOutOfBoundsException from ArrayList.
   */
  public GeneralWeatherInfo getForecastInfo(int index)
  {
    return this.forecasts.get(index);
  }
  
  public TodayWeatherInfo getTodayWeatherInfo()
  {
    return this.todayInfo;
  }
  
  public void setTodayWeatherInfo(TodayWeatherInfo todayInfo)
  {
    this.todayInfo = todayInfo;
  }
  
  @Override
  public void writeToParcel(Parcel parcel, int flags)
  {
    parcel.writeParcelable(this.todayInfo, 0);
    parcel.writeTypedList(this.forecasts);
  }
}
