/*
 * Carries a snapshot of widget settings. Most of it is int flags for temperature scale, auto
 * refresh, current location, auto scroll, new year, birthdays and location need, plus the next
 * auto-refresh time as a long and the last selected location as a string. Values are fixed only by
 * the eleven-argument constructor and read through getters; there are no setters. The getter names
 * keep the m prefix of their fields.
 */
package com.sec.android.widgetapp.ap.hero.accuweather.widget.model;

import android.os.Parcel;
import android.os.Parcelable;

public class SettingsInfo
implements Parcelable
{
  int mAutoRefreshSetting;
  int mAutoScroll;
  /**
   * These three fields carry explicit defaults (0, null and 0L), which are what the no-argument
   * constructor leaves in place.
   */
  int mCheckCurLoc = 0;
  int mContactsBirthday;
  int mCurrentLoccation;
  String mLastSelectLocation = null;
  int mMyBirthday;
  int mNeedLocation;
  int mNewyear;
  long mNextAutoRefreshTime = 0L;
  String mTempScale;
  int mTempScaleSetting;
  
  public SettingsInfo() {}
  
  /**
   * The argument order does not follow the field order. For example, the ninth argument is the
   * long refresh time, the tenth is the last location string, and checkCurLoc comes last. Swapping
   * two int arguments compiles without error but stores the values in the wrong settings.
   */
  public SettingsInfo(int tempScaleSetting, int autoRefreshSetting, int currentLoccation, int autoScroll, int newyear, int myBirthday, int contactsBirthday, int needLocation, long nextAutoRefreshTime, String lastSelectLocation, int checkCurLoc)
  {
    this.mTempScaleSetting = tempScaleSetting;
    this.mAutoRefreshSetting = autoRefreshSetting;
    this.mCurrentLoccation = currentLoccation;
    this.mAutoScroll = autoScroll;
    this.mNewyear = newyear;
    this.mMyBirthday = myBirthday;
    this.mContactsBirthday = contactsBirthday;
    this.mNeedLocation = needLocation;
    this.mNextAutoRefreshTime = nextAutoRefreshTime;
    this.mLastSelectLocation = lastSelectLocation;
    this.mCheckCurLoc = checkCurLoc;
  }
  
  @Override
  public int describeContents()
  {
    return 0;
  }
  
  public int getCheckCurLoc()
  {
    return this.mCheckCurLoc;
  }
  
  public int getmAutoRefreshSetting()
  {
    return this.mAutoRefreshSetting;
  }
  
  public int getmAutoScroll()
  {
    return this.mAutoScroll;
  }
  
  public int getmContactsBirthday()
  {
    return this.mContactsBirthday;
  }
  
  public int getmCurrentLoccation()
  {
    return this.mCurrentLoccation;
  }
  
  public String getmLastSelectLocation()
  {
    return this.mLastSelectLocation;
  }
  
  public int getmMyBirthday()
  {
    return this.mMyBirthday;
  }
  
  public int getmNeedLocation()
  {
    return this.mNeedLocation;
  }
  
  public int getmNewyear()
  {
    return this.mNewyear;
  }
  
  public int getmTempScaleSetting()
  {
    return this.mTempScaleSetting;
  }
  
  /**
   * Writes every setting, in the constructor's argument order.
   */
  @Override
  public void writeToParcel(Parcel parcel, int flags)
  {
    parcel.writeInt(this.mTempScaleSetting);
    parcel.writeInt(this.mAutoRefreshSetting);
    parcel.writeInt(this.mCurrentLoccation);
    parcel.writeInt(this.mAutoScroll);
    parcel.writeInt(this.mNewyear);
    parcel.writeInt(this.mMyBirthday);
    parcel.writeInt(this.mContactsBirthday);
    parcel.writeInt(this.mNeedLocation);
    parcel.writeLong(this.mNextAutoRefreshTime);
    parcel.writeString(this.mLastSelectLocation);
    parcel.writeInt(this.mCheckCurLoc);
  }
}
