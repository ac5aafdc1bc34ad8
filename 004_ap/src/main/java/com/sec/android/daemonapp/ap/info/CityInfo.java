/*
 * Holds one city's name, state, location text, latitude and longitude strings plus two ints, and
 * moves them between processes as a Parcelable. writeToParcel and the Parcel constructor must stay
 * in lock-step: five strings in the order city, state, location, latitude, longitude, then
 * provider, then zoomlevel. CREATOR calls that constructor when a parcel is read back.
 */
package com.sec.android.daemonapp.ap.info;

import android.os.Parcel;
import android.os.Parcelable;

public class CityInfo implements Parcelable {
    String mCity;
    String mState;
    String mLocation;
    String mLatitude;
    String mLongitude;

    /**
     * Stored and parceled but has no getter; it is set only by the six-argument constructor or
     * setProvider.
     */
    int mProvider;
    /**
     * Assigned only in the Parcel constructor, so an object built locally carries 0, and that 0 is
     * what gets written to the parcel.
     */
    int zoomlevel;

    public CityInfo(String mCity, String mState, String mLocation, String mLatitude,
                    String mLongitude, int provider) {
        super();
        this.mCity = mCity;
        this.mState = mState;
        this.mLocation = mLocation;
        this.mLatitude = mLatitude;
        this.mLongitude = mLongitude;
        this.mProvider = provider;

    }

    public CityInfo() {
        super();
    }

    public void setProvider(int provider){
        this.mProvider = provider;
    }
    
    public String getCity() {
        return mCity;
    }

    public String getState() {
        return mState;
    }

    public String getLocation() {
        return mLocation;
    }

    public String getLatitude() {
        return mLatitude;
    }

    public String getLongitude() {
        return mLongitude;
    }

    public void setCity(String mCity) {
        this.mCity = mCity;
    }

    public void setLatitude(String mLatitude) {
        this.mLatitude = mLatitude;
    }

    public void setLongitude(String mLongitude) {
        this.mLongitude = mLongitude;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int arg1) {
        dest.writeString(mCity);
        dest.writeString(mState);
        dest.writeString(mLocation);
        dest.writeString(mLatitude);
        dest.writeString(mLongitude);
        dest.writeInt(mProvider);
        dest.writeInt(zoomlevel);
    }

    /**
     * Reads in exactly the order writeToParcel wrote. A new field must go in at the same position
     * in both methods, or every later value is read from the wrong slot.
     */
    public CityInfo(Parcel source) {
        this.mCity = source.readString();    
        this.mState = source.readString();    
        this.mLocation = source.readString();  
        this.mLatitude = source.readString(); 
        this.mLongitude = source.readString(); 
        this.mProvider = source.readInt();
        this.zoomlevel = source.readInt();
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public CityInfo createFromParcel(Parcel source) {
            return new CityInfo(source);
        }

        @Override
        public CityInfo[] newArray(int size) {
            return new CityInfo[size];
        }
    };
}
