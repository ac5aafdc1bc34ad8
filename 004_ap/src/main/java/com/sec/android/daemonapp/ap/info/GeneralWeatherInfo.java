/*
 * Carries one forecast entry (timestamp text, high and low temperature, a scale code, an icon
 * number and a link) and parcels it. writeToParcel writes timestamp, scale, icon, high, low, url,
 * and the Parcel constructor reached through CREATOR reads them back in that same order, which
 * differs from the field order. TodayWeatherInfo extends this class and uses its fields.
 */
package com.sec.android.daemonapp.ap.info;

import android.os.Parcel;
import android.os.Parcelable;

public class GeneralWeatherInfo implements Parcelable{
    String mTimestamp;
    float mHighTemp;
	float mLowTemp;
	int mTempScale;//c or f
	int mIconNum;
	String mUrl;

	public GeneralWeatherInfo() {
		super();
	}

	/**
	 * High comes before low here. Both are float, so swapping them at a call site still compiles.
	 */
	public GeneralWeatherInfo(int tempScale, float mHighTemp, float mLowTemp,
			int mIconNum, String mUrl) {
		super();
        this.mTempScale = tempScale;
		this.mLowTemp = mLowTemp;
		this.mHighTemp = mHighTemp;
		this.mIconNum = mIconNum;
		this.mUrl = mUrl;
	}
	
	public float getLowTemp() {
		return mLowTemp;
	}

	public float getHighTemp() {
		return mHighTemp;
	}

	public int getIconNum() {
		return mIconNum;
	}
	public void setIconNum(int mIconNum) {
		this.mIconNum = mIconNum;
	}
	
	/**
	 * No constructor sets mTimestamp, so it stays null unless this is called.
	 */
	public void setDate(String date)
	{
	     mTimestamp = date;
	}
	
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mTimestamp);
	    dest.writeInt(mTempScale);
	    dest.writeInt(mIconNum);
	    dest.writeFloat(mHighTemp);
	    dest.writeFloat(mLowTemp);
	    dest.writeString(mUrl);
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        
        @Override
        public GeneralWeatherInfo createFromParcel(Parcel source) {
            return new GeneralWeatherInfo(source);
        }
        
        @Override
        public GeneralWeatherInfo[] newArray(int size) {
            return new GeneralWeatherInfo[size];
        }
    };
    
    public GeneralWeatherInfo(Parcel source) {
        mTimestamp = source.readString();
        mTempScale= source.readInt();
        mIconNum = source.readInt();
        mHighTemp = source.readFloat();
        mLowTemp = source.readFloat();
        mUrl = source.readString();
    }
}
