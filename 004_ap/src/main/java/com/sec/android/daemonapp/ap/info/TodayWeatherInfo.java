/*
 * Extends the forecast entry with current-day extras: current temperature, time zone, condition
 * text, feels-like value, wind data and an update date. Its constructors route temperatures, icon
 * and link through the parent constructor. The extras live in this subclass's fields and are
 * parcelled after the parent's, with a CREATOR of its own.
 */
package com.sec.android.daemonapp.ap.info;

import android.os.Parcel;
import android.os.Parcelable;

public class TodayWeatherInfo extends GeneralWeatherInfo {

    float realFeel;
    String mWeatherText;
    float mCurrentTemp;
    String mTimeZone;
    String mUpdateDate;
    /**
     * Shadows the parent's mUrl; the eight-argument constructor sets both copies to the same url.
     */
    String mUrl;
    String windDirection;
    String windSpeed;
    String speedUnit;
    
    public TodayWeatherInfo() {
        super();
    }
    public void setRealFeel(float realFeel) {
        this.realFeel = realFeel;
    }

    public void setWindDirection(String windDirection) {
        this.windDirection = windDirection;
    }

    public void setWindSpeed(String windSpeed) {
        this.windSpeed = windSpeed;
    }

    public void setSpeedUnit(String speedUnit) {
        this.speedUnit = speedUnit;
    }

    public TodayWeatherInfo(int tempScale, float lowTemp, float highTemp, int iconNum, float currentTemp,
            String timeZone, String weatherText, String url)
    {
        // This constructor takes low then high, but the parent takes high then low, hence the
        // swap. For example, lowTemp 12 and highTemp 20 end as mHighTemp 20 and mLowTemp 12.
        super(tempScale, highTemp, lowTemp, iconNum, url);
        this.mCurrentTemp = currentTemp;
        this.mTimeZone = timeZone;
        this.mWeatherText = weatherText;
        this.mUrl = url;
    }

    /**
     * Copies only low, high and icon from generalWeatherInfo, not its timestamp. Passing null
     * throws NullPointerException.
     */
    public TodayWeatherInfo(int tempScale, GeneralWeatherInfo generalWeatherInfo , 
            float currentTemp, String timeZone, String weatherText, String url) {
        this(tempScale, generalWeatherInfo.getLowTemp(), generalWeatherInfo.getHighTemp(), 
                generalWeatherInfo.getIconNum(), currentTemp, timeZone, weatherText, url);
    }


    public float getCurrentTemp() {
        return mCurrentTemp;
    }

    @Override
    public float getHighTemp() {
        return mHighTemp;
    }

    public void setUpdateDate(String date)
    {
         mUpdateDate = date;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeFloat(realFeel);
        dest.writeString(mWeatherText);
        dest.writeFloat(mCurrentTemp);
        dest.writeString(mTimeZone);
        dest.writeString(mUpdateDate);
        dest.writeString(mUrl);
        dest.writeString(windDirection);
        dest.writeString(windSpeed);
        dest.writeString(speedUnit);
    }

    public TodayWeatherInfo(Parcel source) {
        super(source);
        realFeel = source.readFloat();
        mWeatherText = source.readString();
        mCurrentTemp = source.readFloat();
        mTimeZone = source.readString();
        mUpdateDate = source.readString();
        mUrl = source.readString();
        windDirection = source.readString();
        windSpeed = source.readString();
        speedUnit = source.readString();
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

        @Override
        public TodayWeatherInfo createFromParcel(Parcel source) {
            return new TodayWeatherInfo(source);
        }

        @Override
        public TodayWeatherInfo[] newArray(int size) {
            return new TodayWeatherInfo[size];
        }
    };
}
