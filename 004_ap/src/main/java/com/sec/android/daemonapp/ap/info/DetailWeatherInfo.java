/*
 * Bundles one TodayWeatherInfo with an ordered list of GeneralWeatherInfo forecasts so they can be
 * passed as a single Parcelable. Callers fill it with setTodayWeatherInfo and addForecastInfo,
 * then read forecasts back by index. writeToParcel writes the today object and then the list, and
 * the Parcel constructor reads them in that same order.
 */
package com.sec.android.daemonapp.ap.info;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class DetailWeatherInfo implements Parcelable{
	TodayWeatherInfo todayInfo;
	/**
	 * Created here, so the list is empty rather than null under both constructors, and
	 * getForcastSize returns 0 until the first add.
	 */
	ArrayList<GeneralWeatherInfo> forecasts = new ArrayList<GeneralWeatherInfo>();
	
	public DetailWeatherInfo() {
		super();
	}
	
	public DetailWeatherInfo(Parcel source) {
	    todayInfo = source.readParcelable(TodayWeatherInfo.class.getClassLoader());
	    source.readTypedList(forecasts, GeneralWeatherInfo.CREATOR);
    }

    public int getForcastSize()
	{
		return forecasts.size();
	}
	/**
	 * @return the todayInfo
	 */
	public TodayWeatherInfo getTodayWeatherInfo() {
		return todayInfo;
	}

	/**
	 * @param todayInfo the todayInfo to set
	 */
	public void setTodayWeatherInfo(TodayWeatherInfo todayInfo) {
		this.todayInfo = todayInfo;
	}
	
	/**
	 * Zero-based index in insertion order; values outside 0 to size-1 throw from ArrayList.get.
	 */
	public GeneralWeatherInfo getForecastInfo(int position)
	{
		return forecasts.get(position);
	}

	public void addForecastInfo(GeneralWeatherInfo forecastInfo) {
		this.forecasts.add(forecastInfo);
	}

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(todayInfo, 0);
        dest.writeTypedList(forecasts);
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        
        @Override
        public DetailWeatherInfo createFromParcel(Parcel source) {
            return new DetailWeatherInfo(source);
        }
        
        @Override
        public DetailWeatherInfo[] newArray(int size) {
            return new DetailWeatherInfo[size];
        }
    };
}
