/*
 * Runs a weather clock screen that draws the time as digit images, the date, the temperature and
 * an animated weather scene for one selected city, and moves between registered cities by vertical
 * flicks or an auto-scroll timer. City list and settings come from DBHelper. A refresh sends one
 * broadcast per city to a background service component through performNetworkAccess, and each
 * result comes back through the bound service's callback, mCallback, which parses it, stores it
 * and posts to messageHandler. That handler calls setUiWithDatabaseData, which has DBHelper
 * deliver the selected city's detail to mSetUIDataHandler, and that handler feeds ScenManager.
 * System and location events reach mServiceHandler through valueChanged. The handlers share
 * mCityList, mSelectedLocation, the mRefreshCnt counter and the mRefreshCompleted flag, so view
 * lookups in init must come before any compose call, and cleanResource must come last.
 */
package com.sec.android.widgetapp.ap.hero.accuweather.widget;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sec.android.touchwiz.appwidget.IWidgetObserver;
import com.sec.android.widgetapp.ap.hero.accuweather.widget.common.CustMaskView;
import com.sec.android.widgetapp.ap.hero.accuweather.widget.common.DaemonInterface;
import com.sec.android.widgetapp.ap.hero.accuweather.widget.common.DrawingInfo;
import com.sec.android.widgetapp.ap.hero.accuweather.widget.common.ScenManager;
import com.sec.android.widgetapp.ap.hero.accuweather.widget.common.Util;
import com.sec.android.widgetapp.ap.hero.accuweather.widget.db.DBHelper;
import com.sec.android.widgetapp.ap.hero.accuweather.widget.model.CityListItem;
import com.sec.android.widgetapp.ap.hero.accuweather.widget.model.DetailWeatherInfo;
import com.sec.android.widgetapp.ap.hero.accuweather.widget.model.SettingsInfo;
import com.sec.android.widgetapp.ap.hero.accuweather.widget.model.TodayWeatherInfo;
import com.sec.android.widgetapp.ap.hero.accuweather.widget.parser.AccuWeatherResponseParser;
import com.sec.android.widgetapp.ap.hero.accuweather.widget.slog.SLog;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.xml.sax.InputSource;

public class WeatherClock extends Activity implements IWidgetObserver {
    /**
     * Static, so it survives across instances in the same process; onResume clears it after
     * sending the one-time current-location request, so that request is made at most once per
     * process.
     */
    private static boolean firstUpdate = true;
    /**
     * While true, httpResponse drops every result without touching the counters. It starts true,
     * so responses that arrive before this instance starts a refresh are ignored;
     * performNetworkAccess and getAllData set it false.
     */
    private boolean mRefreshCanceled = true;
    /**
     * False while a refresh or location lookup is running; flick navigation and AutoScrollHandler
     * do nothing until it is true again.
     */
    boolean mRefreshCompleted = true;
    /**
     * Set by AutorefreshHandler when it starts a timed refresh. A failed response then only clears
     * the spinner (message 1) instead of showing an error, and the flag is reset.
     */
    private static boolean FLAG_FOR_AUTOREFRESHING = false;
    /**
     * Static; set when a timed refresh fails and cleared when any response succeeds.
     */
    private static boolean AUTOREFRESH_AFTER_CONNECTED = false;
    /**
     * Static; set by checkAutoRefresh when it holds off because Wi-Fi is still connecting and a
     * refresh is due.
     */
    private static boolean CHECK_AFTER_CONNECTED = false;
    /**
     * Created lazily by startAutoScroll; checkAutoScrollHandler drops its pending tick and sets
     * the reference to null.
     */
    private AutoScrollHandler autoScrollerHandler;
    /**
     * Replaced by checkAutoRefresh each time; checkAutoRefreshHandler cancels both its message
     * codes and sets it to null.
     */
    private AutorefreshHandler refreshhandler;
    /**
     * Saved from ScenManager in fireOnPause, so that onResume and fireOnResume can restart a scene
     * animation that was cut off by the pause.
     */
    boolean mIsPlayAnim = false;
    /**
     * Last flick direction passed to ScenManager.startAnimation; onResume restores it when an
     * animation was playing.
     */
    int mflick = 0;
    // data
    private ArrayList<CityListItem> mCityList;
    /**
     * Location key of the shown city. "cityId:current" marks the current-location entry, whose
     * real key comes from getRealLocation.
     */
    private String mSelectedLocation = null;
    private WeatherClockEvent mNewYear, mMyBirthday, mFriend;
    /**
     * Loaded lazily from DBHelper and reloaded on resume, on activity results and when a location
     * lookup succeeds.
     */
    private SettingsInfo mSetting = null;
    private String mThemeName;
    private Context mCtx;
    private Display display;
    IWeatherClockService mService;
    /**
     * Set in onActivityResult and cleared in onPause, so onResume does not compose the UI again
     * right after onActivityResult has done it.
     */
    private boolean mFromActivityResult = false;
    /**
     * False between fireOnPause and fireOnResume; auto-scroll postpones its tick while this is
     * false.
     */
    private boolean mIsVisible;
    private boolean mIsShownDst = true;
    /**
     * mResponseCnt counts responses since the refresh began. mRefreshCnt counts requests still
     * outstanding: each broadcast adds one and each response or location status takes one off, and
     * the spinner is hidden only at zero or below. For example, with three cities the count
     * reaches 3, and after two responses it is 1, so the spinner stays.
     */
    private int mResponseCnt = 0, mRefreshCnt = 0;
    /**
     * Screen size, read from the display at the end of onCreate.
     */
    private int width;
    private int height;
    /**
     * Runs delayed and posted Runnables on the main thread: the error-restore timer and the
     * follow-up work after a successful response.
     */
    private Handler handler = new Handler();
    /**
     * Only used to build Message objects in valueChanged; sendMessage then delivers them to
     * mServiceHandler.
     */
    private Handler mHandler = new Handler();
    // widget ui
    RelativeLayout timezoneGroup, timezone2, datezone, eventiconzone, temper_zone, arrowGroup;
    RelativeLayout logo_zone;
    RelativeLayout timezone, empty_city, notempty_city, error, refreshLayout, refresh;
    /**
     * Takes every touch gesture on the clock face: taps, and vertical flicks between cities.
     */
    CustMaskView mFrameMasking;
    ProgressBar refreshflipper;
    TextView am_pm, date, emptyselect, last_update, current_temp, weather_city, weather_state, error_message, am_pm2,
            taptoaddcity;
    ImageView summmerTime_icon, summmerTime_icon2, first_hour, second_hour, first_minute, second_minute, first_hour2,
            second_hour2, first_minute2, second_minute2, single_temp_c, emboss, single_temp_icon;
    ImageView weather_bg1, weather_bg2, weather_icon, weather_rain, weather_front1, weather_front2, event_icon,
            tv_current, mFrame_shadow;
    RelativeLayout background;
    /**
     * Y position at ACTION_DOWN; ACTION_UP compares against it with a 10-pixel threshold.
     */
    float mDownPositionY = 0;
    // check value
    boolean createComposui = false;
    /**
     * Set once by initEvent to the date it first ran, in yyyy-MM-dd form.
     */
    private String mEventBackupDate = null;
    /**
     * True once the event icon has been composed. Contact changes, time or date changes and event
     * broadcasts set it false, so the next onResume scans again.
     */
    private boolean createEventUi = false;
    boolean mBound = false;
    /**
     * 0 means no flick, 1 means up (next city) and 2 means down (previous city); it is passed to
     * ScenManager.startAnimation to choose the transition.
     */
    private int mFlickingDirection = 0;
    private ScenManager mScenManager = null;
    private AudioManager audio = null;
    /**
     * Minutes since the epoch at the last pause, compared in isChangedTimeForAppearenceAnim.
     */
    private long mLastTime = 0;

    // For accessbility
    private TodayWeatherInfo mTTStoday = null;
    private String mTTScityname = null;
    private String mTTStemp = null;
    private String mTTSweatherText = null;
    /**
     * 1 means Celsius and any other value Fahrenheit, as setTTSInfo reads it; mSetUIDataHandler
     * sets it before each redraw.
     */
    private int mTTStoScaleSetting = 1;
    /**
     * Resource flag; when true, a refresh of the current-location entry asks for a new position
     * instead of only fetching weather for the stored one.
     */
    private boolean mUseCurrentLocation = false;
    /**
     * Remembers whether an event icon is active, so hideLocating shows the event zone again only
     * when there is something in it.
     */
    private boolean mHasEvent = false;
    /**
     * Follows the screen on/off broadcasts; day/night checks, clock redraws and event updates are
     * skipped while the screen is off.
     */
    private boolean mIsScreenOn = true;

    /**
     * An auto-refresh setting of 0 turns the timer off. When the resource flag asks to check
     * Wi-Fi, Wi-Fi is still connecting and a refresh is due, only CHECK_AFTER_CONNECTED is set.
     * Otherwise a fresh AutorefreshHandler gets message 1 or 0. That value travels as msgWhat
     * through performNetworkAccess and the service and back into httpResponse, where msgWhat 1
     * turns a failure into a silent spinner stop. onResume passes true and a successful response
     * passes false.
     */
    private void checkAutoRefresh(boolean nRefresh) {
        if (null == mSetting) {
            mSetting = DBHelper.getSettings(mCtx);
        }
        int autoRefreshSetting = 0;
        if (null != mSetting) {
            autoRefreshSetting = mSetting.getmAutoRefreshSetting();
        }
        SLog.d(null, "AR_S_T : " + autoRefreshSetting);
        if (0 != autoRefreshSetting)
        {
            if (mCtx.getResources().getBoolean(R.bool.cts_check_wifi_state)
                    && Util.isWifiConnecting(mCtx) && Util.isNeedAutoRefresh(mCtx))
            {
                CHECK_AFTER_CONNECTED = true;
                SLog.d(null, "Waiting ... " + CHECK_AFTER_CONNECTED);
            }
            else
            {
                // The old handler's pending messages are removed before the replacement is made,
                // so two timers can never run at once.
                checkAutoRefreshHandler();
                refreshhandler = new AutorefreshHandler();

                if (nRefresh) {
                    refreshhandler.sendEmptyMessage(1);
                }
                else {
                    refreshhandler.sendEmptyMessage(0);
                }
            }
        }
    }

    /**
     * Removes both message codes the refresh timer uses and drops the handler; the next
     * checkAutoRefresh builds a new one.
     */
    private void checkAutoRefreshHandler() {
        if (refreshhandler != null) {
            refreshhandler.removeMessages(1);
            refreshhandler.removeMessages(0);
            refreshhandler = null;
        }
    }

    /**
     * Cancels the pending auto-scroll tick; startAutoScroll creates a new handler on demand.
     */
    private void checkAutoScrollHandler() {
        if (autoScrollerHandler != null) {
            autoScrollerHandler.removeMessages(1);
            autoScrollerHandler = null;
        }
    }

    // Returns 256 for no change, 257 to switch to day, 258 to switch to night
    private int checkDayOrNightAnimation(TimeZone tz, String sunrise, String sunset, boolean isday) {
        // Every branch overwrites the -1. The current hour and minute are taken in tz, the
        // selected city's zone when known, and compared with sunrise and sunset; isday is the
        // scene's current state, so the result only reports a needed switch. Example: isday true,
        // sunset "18:30", now 18:45 gives 258.
        int result = -1;
        Calendar c1;
        if (tz != null) {
            c1 = Calendar.getInstance(tz);
        } else {
            c1 = Calendar.getInstance();
        }

        int currentHour = c1.get(Calendar.HOUR_OF_DAY);
        int currentMinute = c1.get(Calendar.MINUTE);

        int setrisetime[] = null;
        int setsettime[] = null;

        // A null sunrise falls back to 06:00 and a null sunset to 18:00. mServiceHandler passes ""
        // when no city matches, and that goes to Util.getHourAndMin instead.
        if (null == sunrise) {
            SLog.d("", "cDayONight() ::: sunrise is null ");
            setrisetime = new int[] {
                    6, 0
            };
        }
        else {
            setrisetime = Util.getHourAndMin(sunrise);
        }

        if (null == sunset) {
            SLog.d("", "cDayONight() ::: sunset is null ");
            setsettime = new int[] {
                    18, 0
            };
        }
        else {
            setsettime = Util.getHourAndMin(sunset);
        }

        // If Util.getHourAndMin returned null for either time, the fixed window from 06:00 to
        // before 18:00 is used instead.
        if (setrisetime != null && setsettime != null) {
            // Showing day: switch to night at or after sunset, or before sunrise. Example: sunrise
            // 05:40, now 05:10 gives 258.
            if (isday) {
                if (currentHour > setsettime[0] || (currentHour == setsettime[0] && currentMinute >= setsettime[1])) {
                    result = 258;
                } else if (currentHour < setrisetime[0]
                        || (currentHour == setrisetime[0] && currentMinute < setrisetime[1])) {
                    result = 258;
                } else {
                    result = 256;
                }
            } else {
                // Showing night: switch to day only inside [sunrise, sunset). Example: sunrise
                // 06:00, sunset 18:00, now 06:00 gives 257, and now 18:00 stays 256.
                if (currentHour > setrisetime[0] || (currentHour == setrisetime[0] && currentMinute >= setrisetime[1])) {
                    if (currentHour < setsettime[0] || (currentHour == setsettime[0] && currentMinute < setsettime[1])) {
                        result = 257;
                    } else {
                        result = 256;
                    }
                } else {
                    result = 256;
                }
            }
        } else {
            if (isday) {
                if (currentHour >= 18) {
                    result = 258;
                } else if (currentHour < 6) {
                    result = 258;
                } else {
                    result = 256;
                }
            } else {
                if (currentHour >= 6 && currentHour <  18) {
                    result = 257;
                } else {
                    result = 256;
                }
            }
        }

        return result;
    }

    /**
     * Detaches the refresh listeners before they are set again and during cleanup; the null checks
     * matter because clearView may already have nulled these views.
     */
    private void clearEventListener() {
        if (refreshLayout != null) {
            refreshLayout.setOnClickListener(null);
            refreshLayout.setOnTouchListener(null);
            refreshLayout.setOnLongClickListener(null);
        }

        if (null != refresh) {
            refresh.setOnClickListener(null);
            refresh.setOnTouchListener(null);
            refresh.setOnLongClickListener(null);
        }
    }

    // for DB full
    private void composeDBFullUI() {
        // Resets the clock to the device zone and forgets the cached cities and the selection,
        // then only hides the refresh button; all other views keep their state.
        SLog.d("", " composeDBFullUI ");
        mTz = TimeZone.getDefault();
        mCityList = null;
        mSelectedLocation = null;
        refresh.setVisibility(View.INVISIBLE);
    }

    // default setting
    private void composeEmptyCityUI(boolean bShowTapToAddCity) {
        // Puts the screen in its no-city look: device time zone, default background, transparent
        // front layers and hidden weather views. onResume passes false while the first location
        // lookup runs, so the tap-to-add hint stays hidden. setDefaultDrawInfo runs before
        // setImageResource so the scene draws with weather icon -1; listeners are cleared before
        // the clock is rebuilt and attached again at the end.
        SLog.d("", " composeEmptyCityUI : " + bShowTapToAddCity);
        mTz = TimeZone.getDefault();
        mCityList = null;
        mSelectedLocation = null;

        timezoneGroup.setVisibility(View.VISIBLE);

        if (mScenManager != null) {
            mScenManager.ismSupportWidgetAnimation();
        }

        weather_bg1.setImageResource(R.drawable.hero_default_bg);
        weather_bg2.setImageResource(R.drawable.hero_default_bg);
        weather_front1.setImageResource(R.drawable.trans);
        weather_front2.setImageResource(R.drawable.trans);

        datezone.setVisibility(View.VISIBLE);
        refresh.setVisibility(View.INVISIBLE);
        temper_zone.setVisibility(View.INVISIBLE);

        if (bShowTapToAddCity) {
            taptoaddcity.setVisibility(View.VISIBLE);
        } else {
            taptoaddcity.setVisibility(View.INVISIBLE);
        }
        last_update.setVisibility(View.INVISIBLE);
        weather_icon.setVisibility(View.INVISIBLE);
        weather_rain.setVisibility(View.INVISIBLE);
        summmerTime_icon.setVisibility(View.INVISIBLE);
        summmerTime_icon2.setVisibility(View.INVISIBLE);

        setDefaultDrawInfo();

        if (mScenManager != null) {
            mScenManager.setImageResource(false);
        }
        clearEventListener();

        if (mScenManager != null) {
            mScenManager.buildTimeCurrentClock();
            mScenManager.watchViewShow();
        }
        setEventListener();
    }

    private void composeEventUI() {
        // Resets all three events, then fills them. The birthday lookups get eventHandler and
        // report to it; New Year is built on the spot when today is 1 January and its setting is
        // 1, and then message 0 is posted. eventHandler picks which one to show. A setting value
        // of 1 means enabled.
        initEvent();

        if (mSetting != null && mSetting.getmMyBirthday() == 1) {
            if (mMyBirthday != null) {
                mMyBirthday.findContactsEvent(WeatherClock.this, 1, eventHandler);
            }
        }

        if (isNewYear()) {
            if (mSetting != null && mSetting.getmNewyear() == 1) {
                if (mNewYear != null) {
                    mNewYear.buildEventInfo(true, null, 0, 0L);
                    mNewYear.setType(0);
                    mNewYear.setDate(Calendar.getInstance().getTimeInMillis());
                    if (eventHandler != null) {
                        eventHandler.sendEmptyMessage(0);
                    }
                }
            }
        }

        if (mSetting != null && mSetting.getmContactsBirthday() == 1) {
            if (mFriend != null) {
                mFriend.findContactsEvent(WeatherClock.this, 2, eventHandler);
            }
        }

        // Marks events as composed, so onResume does not scan again until something resets the
        // flag.
        createEventUi = true;
    }

    private void composeNotEmptyCityUI(String location, ArrayList<CityListItem> cityList) {
        // Keeps the current selection when the city list is unchanged. When it changed, the
        // selection comes from the location argument if given; otherwise the saved last selection
        // is used if it is still registered, else the first city. With no saved selection, the
        // first city is used when the current-location switch is on, and DBHelper's main default
        // otherwise.
        String lastSelectLocation = null;
        boolean bChanged = false;

        if (mSetting != null) {
            lastSelectLocation = mSetting.getmLastSelectLocation();
        }

        notempty_city.setVisibility(View.VISIBLE);
        // The refresh button stays hidden while the locating panel or the spinner is up.
        if (!isShowLocating()) {
            refresh.setVisibility(View.VISIBLE);
        }

        last_update.setVisibility(View.VISIBLE);
        weather_icon.setVisibility(View.VISIBLE);

        // Lists are compared element by element only when the sizes match and the selection agrees
        // with the saved one. Current-location entries are also compared by real location, because
        // their key stays "cityId:current" when the device moves.
        if (mCityList != null && mCityList.size() == cityList.size()
                && (mSelectedLocation == null || mSelectedLocation.equals(lastSelectLocation))) {
            for (int i = 0; i < cityList.size(); i++) {
                if (!cityList.get(i).getLocation().equals(mCityList.get(i).getLocation())) {
                    bChanged = true;
                    break;
                }

                if (cityList.get(i).getLocation().equals("cityId:current")
                        && mCityList.get(i).getLocation().equals("cityId:current")) {
                    if (!cityList.get(i).getRealLocation().equals(mCityList.get(i).getRealLocation())) {
                        bChanged = true;
                        break;
                    }
                }
            }
        } else {
            bChanged = true;
        }

        if (bChanged) {
            mCityList = cityList;
            if (location == null)
            {
                mSelectedLocation = lastSelectLocation;
                if (mSelectedLocation != null && mSelectedLocation.length() > 0)
                {
                    if (mCityList != null && mCityList.size() > 0)
                    {
                        // nCount stays 0 when the saved selection is no longer registered; then
                        // the first city is chosen. Example: saved "X" was deleted and the list is
                        // [A, B], so A is chosen.
                        int nCount = 0;
                        for (int i = 0; i < mCityList.size(); i++)
                        {
                            if (mCityList.get(i).getLocation().equals(mSelectedLocation))
                            {
                                nCount++;
                            }
                        }

                        if (nCount == 0)
                        {
                            if (mCityList.size() > 0)
                            {
                                mSelectedLocation = mCityList.get(0).getLocation();
                            }
                        }
                    }
                }
                else
                {
                    if (mSetting != null && mSetting.getCheckCurLoc() == 1) {
                        if (mCityList != null && mCityList.size() > 0) {
                            mSelectedLocation = mCityList.get(0).getLocation();
                        }
                    }
                    else {
                        mSelectedLocation = DBHelper.getMainDefaultLocation(mCtx);
                    }
                }
            }
            else
            {
                mSelectedLocation = location;
            }
        }

        // The weather data is loaded and drawn later in mSetUIDataHandler; listeners are attached
        // again because composeEmptyCityUI may have cleared them.
        setUiWithDatabaseData();
        setEventListener();

        // show or hide current location icon
        if (null != mSelectedLocation) {
            if (mSelectedLocation.equals("cityId:current")) {
                if (null != tv_current) {
                    tv_current.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (null != tv_current) {
                    tv_current.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * Chooses the screen by city count. With none, the empty-city layout is shown, and while a
     * refresh or lookup is still running (mRefreshCompleted false) every zone is hidden so only
     * the progress shows. With one or more cities, composeNotEmptyCityUI chooses the selection.
     */
    private void composeUi(ArrayList<CityListItem> list) {
        int listCnt = 0;

        if (list != null) {
            listCnt = list.size();
        }

        SLog.d("", " cUI : cnt = " + listCnt + ", mRC  = " + mRefreshCompleted);
        if (listCnt == 0) {
            composeEmptyCityUI(true);
            if (!mRefreshCompleted) {
                timezoneGroup.setVisibility(View.GONE);
                datezone.setVisibility(View.GONE);
                eventiconzone.setVisibility(View.GONE);
                mHasEvent = false;
                temper_zone.setVisibility(View.GONE);
                taptoaddcity.setVisibility(View.GONE);
            }
        } else if (listCnt > 0) {
            composeNotEmptyCityUI(null, list);
        } else { // cnt = -1 (DBfull)
            composeDBFullUI();
        }
    }

    /**
     * Formats today's date in the default zone; initEvent uses it once to stamp mEventBackupDate.
     */
    private String getCurrentDateString() {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        return df.format(new Date());
    }

    /**
     * Linear search for the selected city. A null selection becomes the first city and returns 0.
     * An unknown selection returns the list size, which AutoScrollHandler treats as past the end
     * and wraps to 0. mCityList must be non-empty.
     */
    private int getLocationIndex() {
        int i = 0;
        if (mSelectedLocation == null) {
            mSelectedLocation = mCityList.get(0).getLocation();
        } else {
            while (i < mCityList.size()) {
                if (mSelectedLocation.equals(mCityList.get(i).getLocation())) {
                    break;
                }
                i++;
            }
        }
        return i;
    }

    // For accessibility
    private TodayWeatherInfo getTTStoday() {
        return mTTStoday;
    }

    /**
     * Undoes showError: restores the city panel, marks the refresh as finished and restarts the
     * auto-scroll that showError cancelled.
     */
    private void hideError() {
        if (!mRefreshCompleted) {
            mRefreshCompleted = true;
        }
        error.setVisibility(View.GONE);
        notempty_city.setVisibility(View.VISIBLE);
        startAutoScroll();
    }

    /**
     * Swaps the spinner back for the refresh button, which appears only when at least one city is
     * registered (a database query on each call). Resetting mRefreshCnt to 0 means late responses
     * drive it negative, which still counts as finished under the checks for zero or below.
     */
    private void hideLoading() {
        refreshflipper.setVisibility(View.GONE);
        if (DBHelper.getRegisteredCityCount(mCtx) > 0) {
            refresh.setVisibility(View.VISIBLE);
        } else {
            refresh.setVisibility(View.GONE);
        }
        mRefreshCompleted = true;

        mRefreshCnt = 0;
    }

    /**
     * Inverse of showLocating; the event zone comes back only if mHasEvent is set.
     */
    private void hideLocating()
    {
        empty_city.setVisibility(View.GONE);
        hideLoading();
        timezoneGroup.setVisibility(View.VISIBLE);
        datezone.setVisibility(View.VISIBLE);
        if (mHasEvent) eventiconzone.setVisibility(View.VISIBLE);
        temper_zone.setVisibility(View.VISIBLE);
        weather_icon.setVisibility(View.VISIBLE);
        mRefreshCompleted = true;
    }

    /**
     * Minutes since the epoch don't depend on the calendar's zone, so tz doesn't change the
     * result. The result is true when at least one minute boundary passed since fireOnPause stored
     * mLastTime. Example: paused at 10:15:59 and resumed at 10:16:01 gives true.
     */
    private boolean isChangedTimeForAppearenceAnim(TimeZone tz) {
        long result = -1;
        Calendar c1;

        if (tz != null) {
            c1 = Calendar.getInstance(tz);
        } else {
            c1 = Calendar.getInstance();
        }

        result = c1.getTimeInMillis() / 1000 / 60;

        if (result == mLastTime) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * True only during the 00:00 minute in the device zone. It is checked on each minute tick, so
     * it fires about once a day.
     */
    private boolean isNewDay() {
        Calendar cal1 = Calendar.getInstance();
        int hour = cal1.get(Calendar.HOUR_OF_DAY);
        if (hour != 0) {
            return false;
        } else {
            int minute = cal1.get(Calendar.MINUTE);
            if (minute != 0) {
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * Calendar.MONTH counts from 0, hence the +1; the result is true all day on 1 January in the
     * device zone.
     */
    private boolean isNewYear() {
        SLog.d("", " isNewYear check ");

        Calendar cal1 = Calendar.getInstance();
        int month = cal1.get(Calendar.MONTH) + 1;
        if (month != 1) {
            return false;
        } else {
            int day = cal1.get(Calendar.DATE);
            if (day != 1) {
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * The locating state is judged from the views: the full locating panel or the spinner being
     * visible.
     */
    private boolean isShowLocating()
    {
        return (empty_city != null && empty_city.getVisibility() == View.VISIBLE)
                || (refreshflipper != null && refreshflipper.getVisibility() == View.VISIBLE);
    }

    /**
     * Returns exactly four digits with no separator, hours then minutes, in mTz; "hh" pads 12-hour
     * time and "kk" gives the 24-hour form. Example: 9:05 in the morning gives "0905", and the
     * buildTimeMap methods read each character as an index into mTimeImages. It also sets the
     * shared cal_b to now, which the AM/PM, date and spoken text code later reads, so it must run
     * first.
     */
    private String makeTimeText() {
        if (null == cal_b) {
            cal_b = Calendar.getInstance();
        }
        cal_b.setTimeZone(mTz);
        cal_b.setTimeInMillis(System.currentTimeMillis());

        StringBuffer tmpSB = new StringBuffer();

        if (!DateFormat.is24HourFormat(this)) {

            tmpSB.append('h');
            tmpSB.append('h');

        } else {
            tmpSB.append('k');
            tmpSB.append('k');
        }

        tmpSB.append('m');
        tmpSB.append('m');

        return android.text.format.DateFormat.format(tmpSB.toString(), cal_b).toString();
    }

    private void performNetworkAccess(CityListItem item, int index, boolean bool, boolean nRefresh, int msgWhat)
    {
        SLog.d("", " [pNA] : bool = " + bool + ", nR = " + nRefresh);

        SLog.d("", " [pNA] : index = " + index + ", city = " + item.getCityName());
        mRefreshCanceled = false;
        mRefreshCompleted = false;
        // Nothing is sent with no cached cities, but the refresh flags above are already set to
        // "in progress".
        if (mCityList != null && mCityList.size() != 0) {
            SLog.d("", "[pNA] : size= " + mCityList.size());
            int tempScale = mSetting.getmTempScaleSetting();

            ComponentName cName = new ComponentName("com.sec.android.widgetapp.ap.hero.accuweather", "com.sec.android.widgetapp.ap.hero.accuweather.service.AccuBCService");

            if (item.getLocation().equals("cityId:current"))
            {
                // During a timed refresh with an active daemon, the current-location entry is left
                // alone.
                if (nRefresh && DaemonInterface.checkDaemonServerApp(mCtx) && DaemonInterface.getDaemonStatus(mCtx) != 0)
                {
                    SLog.d("", "Do not Send Currnet location update");
                    // If it is the only city, no response will ever come to move the schedule on,
                    // so the next refresh time is advanced here instead. toRefresh is true when
                    // the stored next time has already passed.
                    if (mCityList.size() == 1)
                    {
                        SLog.e("", "update autorefresh time!! finsh autorefresh!!");
                        long currentTime = System.currentTimeMillis();
                        boolean toRefresh = DBHelper.getNextRefreshTime(mCtx) <= currentTime;
                        long nextTime = Util.getNextTime(mCtx, true, toRefresh);
                        DBHelper.updateNextTime(mCtx, nextTime);
                    }
                }
                else
                {
                    // The resource flag and both location settings (value 1) must all allow it
                    // before a new position is requested.
                    if (mUseCurrentLocation
                            && mSetting.getmCurrentLoccation() == 1
                            && mSetting.getCheckCurLoc() == 1)
                    {
                        SLog.d("", "request new current location");
                        if (!isShowLocating())
                        {
                            showLoading();
                        }

                        // Both timers are cancelled so neither one fires while the position lookup
                        // runs.
                        checkAutoScrollHandler();
                        checkAutoRefreshHandler();

                        Intent myCurrentIntent = new Intent("com.sec.android.widgetapp.ap.hero.accuweather.action.MYCURRENTLOCATION");
                        myCurrentIntent.setComponent(cName);
                        myCurrentIntent.putExtra("FIRSTUPDATE", false);
                        myCurrentIntent.putExtra("NETWORK_ONLY", false);
                        myCurrentIntent.putExtra("NREFRESH", nRefresh);
                        mCtx.sendBroadcast(myCurrentIntent);

                        mRefreshCnt++;
                    }
                    else
                    {
                        SLog.d("", "no request current locaion : setting = " + mSetting.getmCurrentLoccation()
                                + ", switch = " + mSetting.getCheckCurLoc());

                        if (!isShowLocating())
                        {
                            showLoading();
                        }

                        Intent i = new Intent("com.sec.android.widgetapp.ap.hero.accuweather.action.PERFORM_NETWORK_ACCESS");
                        i.setComponent(cName);
                        // For the current-location entry, the real stored key is sent with
                        // IS_CURRENT_LOCATION true, since the "cityId:current" marker means
                        // nothing to the service.
                        i.putExtra("LOCATION", item.getRealLocation());
                        i.putExtra("SCALESETTING", tempScale);
                        i.putExtra("IS_CURRENT_LOCATION", true);
                        i.putExtra("BOOL", bool);
                        i.putExtra("NREFRESH", nRefresh);
                        i.putExtra("MSGWHAT", msgWhat);
                        mCtx.sendBroadcast(i);

                        mRefreshCnt++;
                    }
                }
            } else {
                if (!isShowLocating())
                {
                    showLoading();
                }

                Intent i = new Intent("com.sec.android.widgetapp.ap.hero.accuweather.action.PERFORM_NETWORK_ACCESS");
                i.setComponent(cName);
                i.putExtra("LOCATION", item.getLocation());
                i.putExtra("SCALESETTING", tempScale);
                i.putExtra("IS_CURRENT_LOCATION", false);
                i.putExtra("BOOL", bool);
                i.putExtra("NREFRESH", nRefresh);
                i.putExtra("MSGWHAT", msgWhat);
                mCtx.sendBroadcast(i);

                mRefreshCnt++;
            }
        }
    }

    private int preComposeEventUI() {
        // Runs on a worker thread from updateEventUI or onResume and returns a code for
        // mEventUiHandler. 16 means the contacts provider is available, so events are built fresh.
        // Otherwise the event cached in the database is used: a valid one is assigned by type (0
        // New Year, 1 own birthday, else friend) and shown through eventHandler, giving 17. An
        // invalid date or no cached event gives 18, which hides the icon. An invalid event with a
        // valid date still returns 17.
        final int EVENT_RESULT_IS_DISABLED = 17;
        final int EVENT_RESULT_IS_ENABLED = 16;
        final int EVENT_RESULT_DATABASE_IS_EMPTY = 18;

        if (!WeatherClockEvent.checkContactProviderAvailible(getApplicationContext())) {
            createEventUi = false;
            WeatherClockEvent cachedEvent = DBHelper.getEventInfo(getApplicationContext());
            if (cachedEvent != null) {
                if (cachedEvent.getInit() && cachedEvent.getType() > -1 && cachedEvent.checkEventDate()) {
                    if (cachedEvent.getType() == 0) {
                        mNewYear = cachedEvent;
                    } else if (cachedEvent.getType() == 1) {
                        mMyBirthday = cachedEvent;
                    } else {
                        mFriend = cachedEvent;
                    }
                    if (eventHandler != null) {
                        eventHandler.sendEmptyMessage(0);
                    }
                } else {
                    SLog.d("", "cEUi : invalid : i = " + cachedEvent.getInit() + ", t = " + cachedEvent.getType() + ", d = "
                            + cachedEvent.getDate());
                    if (!cachedEvent.checkEventDate()) {
                        return EVENT_RESULT_DATABASE_IS_EMPTY;
                    }
                }
                return EVENT_RESULT_IS_DISABLED;
            } else {
                SLog.d("", "cEUi : is null");
            }
        } else {
            return EVENT_RESULT_IS_ENABLED;
        }
        return EVENT_RESULT_DATABASE_IS_EMPTY;
    }
    
    /**
     * Stores the current minute count, used by fireOnResume to decide whether the clock needs
     * redrawing.
     */
    private void setChangedTimeForAppearenceAnim(TimeZone tz) {
        Calendar c1 = null;
        if (tz != null) {
            c1 = Calendar.getInstance(tz);
        } else {
            c1 = Calendar.getInstance();
        }
        mLastTime = c1.getTimeInMillis() / 1000 / 60;
    }

    private void setEventListener() {

        // The whole refresh area forwards its clicks to the refresh button, so both start the same
        // manual refresh.
        if (refreshLayout != null && refresh != null)
        {
            refreshLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    refresh.performClick();
                }
            });
        }

        if (null != refresh) {
            refresh.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getAllData();
                }
            });
        }

        if (null != logo_zone) {
            logo_zone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // For the current-location entry, the real key is looked up in the cached list
                    // so the quick-view URI gets an actual location.
                    String location = mSelectedLocation;
                    if ((location != null) && location.equals("cityId:current")) {

                        for (CityListItem item : mCityList) {
                            if (item.getLocation().equals("cityId:current")) {
                                location = item.getRealLocation();
                                break;
                            }
                        }
                    }

                    Uri dataURI = Util.makeQuickViewUri(Util.getLanguageString(WeatherClock.this), location);

                    Intent quickViewIntent = new Intent(Intent.ACTION_VIEW, dataURI);
                    quickViewIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(quickViewIntent);
                }
            });
        }

        if (mFrameMasking != null) {
            // ACTION_DOWN records Y. ACTION_UP treats a move of more than 10 pixels as a flick and
            // anything smaller as a tap.
            mFrameMasking.setOnTouchListener( new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int index = 0;
                    boolean result = false;
                    int actionEvent = event.getAction();
                    if (actionEvent == MotionEvent.ACTION_DOWN) {
                        mDownPositionY = event.getY();
                        result = true;

                    } else if (actionEvent == MotionEvent.ACTION_UP) {

                        // With no cities, a tap opens the add-city screen with request code 1999,
                        // handled in onActivityResult, and a flick is not consumed.
                        if (mCityList == null || mCityList.size() < 1) {

                            if (mDownPositionY - event.getY() > 10 || mDownPositionY - event.getY() < -10) {
                                // do nothing
                                return false;
                            }
                            else
                            {
                                if (audio != null) {
                                    audio.playSoundEffect(AudioManager.FX_KEY_CLICK);
                                }
                                stopLoading();
                                Intent i = new Intent("com.samsung.sec.android.widgetapp.intent.action.MENU_ADD");
                                i.putExtra("flags", 1999);
                                startWithLocationForResult(i, 1999);
                                result = true;
                            }
                        }
                         else{
                            // Finds the shown city's index; mSelectedLocation must not be null
                            // here.
                            while (index < mCityList.size()) {
                                if (mSelectedLocation.equals(mCityList.get(index).getLocation())) {
                                    break;
                                }
                                index++;
                            }

                            // A finger moving up goes to the next city, wrapping from the last to
                            // the first through index -1. Example: 3 cities at index 2 gives -1,
                            // and get(0). While a scene animation plays or a refresh runs, the
                            // gesture is consumed but ignored.
                            if (mDownPositionY - event.getY() > 10) {
                                if (!mScenManager.isPlayAin()) {
                                    if (mRefreshCompleted) {
                                        SLog.d("", "tEvt_U " + index);
                                        // A city no longer in the list also wraps to the first.
                                        if (index >= mCityList.size() - 1)
                                        {
                                            index = -1;
                                        }

                                        if (mCityList.size() > 1)
                                        {
                                            mSelectedLocation = mCityList.get(index + 1).getLocation();
                                            mFlickingDirection = 1;
                                            setUiWithDatabaseData();

                                            // The new selection is saved, so composeNotEmptyCityUI
                                            // and a restart pick it up.
                                            DBHelper.updateLastSelectedLocation(mCtx, mSelectedLocation);
                                        }
                                    }
                                }
                                result = true;
                            } else if (mDownPositionY - event.getY() < -10) {
                                if (!mScenManager.isPlayAin()) {
                                    if (mRefreshCompleted) {
                                        SLog.d("", "tEvt_D " + index);
                                        if (index == 0)
                                        {
                                            index = mCityList.size();
                                        }

                                        if (mCityList.size() > 1)
                                        {
                                            mSelectedLocation = mCityList.get(index - 1).getLocation();
                                            mFlickingDirection = 2;
                                            setUiWithDatabaseData();

                                            DBHelper.updateLastSelectedLocation(mCtx, mSelectedLocation);
                                        }
                                    }
                                }
                                result = true;
                            } else {
                                // A tap with cities stops the spinner and opens the detail screen
                                // for the selected city with request code -30000.
                                stopLoading();
                                if (audio != null) {
                                    audio.playSoundEffect(AudioManager.FX_KEY_CLICK);
                                }
                                SLog.d("", "tEvt #" + index);
                                Intent i = new Intent("com.samsung.sec.android.widgetapp.intent.action.MENU_DETAIL_GL");
                                i.putExtra("flags", -30000);
                                i.putExtra("searchlocation", mSelectedLocation);
                                startWithLocationForResult(i, -30000);
                                result = true;
                            }
                        }
                    }
                    return result;
                }
            });
        }
    }

    // For accessibility
    private void setTTSInfo(TodayWeatherInfo ttsToday) {
        // Builds the spoken description for the background view: widget name, time, date,
        // temperature, city and weather text. Each piece is cached so updateTTSInfo can rebuild it
        // every minute without the data. A null today only clears the cache. The time comes from
        // cal_b as makeTimeText last set it.
        if (null == ttsToday) {
            setTTStoday(null);
            return;
        }

        String cityName = null;

        StringBuffer ttsText = new StringBuffer();
        setTTStoday(ttsToday);
        if (null == cal_b) {
            cal_b = Calendar.getInstance();
        }

        // app name
        if (background != null)
        {
            ttsText.append(getResources().getString(R.string.hero_widget) + ", ");

            if (!DateFormat.is24HourFormat(mCtx))
            {
                if (cal_b.get(Calendar.AM_PM) == Calendar.AM)
                {
                    ttsText.append(DateFormat.format("hh:mm", cal_b).toString() + "AM, ");
                } else
                {
                    ttsText.append(DateFormat.format("hh:mm", cal_b).toString() + "PM, ");
                }
            } else
            {
                ttsText.append(DateFormat.format("kk:mm", cal_b).toString() + ", ");
            }

            // date
            ttsText.append(setDateString(cal_b, true) + ", ");

            if (mCityList != null && mCityList.size() >= 1)
            {
                // city
                for (int i = 0; i < mCityList.size(); i++)
                {
                    if (mCityList.get(i).getLocation().equals(mSelectedLocation))
                    {
                        cityName = mCityList.get(i).getCityName();
                        setmTTScityname(cityName);
                        break;
                    }
                }
                // temp
                String tempText = String.valueOf(Util.convertTemp(ttsToday.getTempScale(), getmTTStoScaleSetting(),
                        ttsToday.getCurrentTemp()));
                if (getmTTStoScaleSetting() == 1) {
                    tempText = tempText + getResources().getString(R.string.celsius);
                    ttsText.append(tempText + ", ");
                    setmTTStemp(tempText);
                } else {
                    tempText = tempText + getResources().getString(R.string.fahrenheit);
                    ttsText.append(tempText + ", ");
                    setmTTStemp(tempText);
                }
                // name
                ttsText.append(cityName + ", ");
                // weather state
                ttsText.append(ttsToday.getWeatherText() + ", ");
                setmTTSweatherText(ttsToday.getWeatherText());
                background.setContentDescription(ttsText.toString());
            } else
            {
                // With no cities, the add-city prompt is spoken instead of weather details.
                ttsText.append(getResources().getString(R.string.add_city_message) + ", ");
                background.setContentDescription(ttsText.toString());
            }
        }
    }

    // For accessibility
    private void setTTStoday(TodayWeatherInfo today) {
        this.mTTStoday = today;
    }

    private void showError(int msgId) {
        // Hides every content zone, switches the scene to the default drawing and shows the
        // message. After 3 seconds the previous drawing is put back, the error is hidden and the
        // selected city is loaded again. setDefaultDrawInfo returns the drawing it replaced, or
        // the new default if there was none, so the restore always has something to set.
        // Auto-scroll stops here and hideError restarts it.
        timezoneGroup.setVisibility(View.GONE);
        datezone.setVisibility(View.GONE);
        eventiconzone.setVisibility(View.GONE);
        temper_zone.setVisibility(View.GONE);
        notempty_city.setVisibility(View.GONE);
        taptoaddcity.setVisibility(View.GONE);
        weather_icon.setVisibility(View.GONE);
        final DrawingInfo predrawingInfo = setDefaultDrawInfo();
        if (mScenManager != null) {
            mScenManager.setImageResource(false);
        }
        error.setVisibility(View.VISIBLE);
        error_message.setVisibility(View.VISIBLE);
        error_message.setText(msgId);
        checkAutoScrollHandler();
        if (handler != null) {
            // The restore is scheduled only while the handler still exists, so after cleanResource
            // the message stays on screen.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mScenManager != null) {
                        mScenManager.setDrawingInfo(predrawingInfo);
                        mScenManager.setImageResource(false);
                    }
                    hideError();
                    setUiWithDatabaseData();
                }
            }, 3000);
        }
    }

    private void showLoading() {
        // Swaps the refresh button for the spinner; isShowLocating then reports true, and flicks
        // and auto-scroll wait.
        refresh.setVisibility(View.GONE);
        refreshflipper.setVisibility(View.VISIBLE);
        mRefreshCompleted = false;
    }

    private void showLocating() {
        // Replaces the whole face with the locating panel and a spinner; mRefreshCompleted stays
        // false until hideLocating or hideError.
        timezoneGroup.setVisibility(View.GONE);
        datezone.setVisibility(View.GONE);
        eventiconzone.setVisibility(View.GONE);
        temper_zone.setVisibility(View.GONE);
        notempty_city.setVisibility(View.GONE);
        empty_city.setVisibility(View.VISIBLE);
        showLoading();
        emptyselect.setText(mCtx.getText(R.string.dialog_gps_progressing));
        taptoaddcity.setVisibility(View.GONE);
        mRefreshCompleted = false;
    }

    private void startWithLocationForResult(Intent i, int key) {
        startActivityForResult(i, key);
    }
    
    private void stopLoading() {
        // Unlike hideLoading, this leaves mRefreshCnt and mRefreshCompleted alone; it only takes
        // down a visible spinner before another screen opens.
        if (refreshflipper != null && refresh != null) {
            if (refreshflipper.getVisibility() == View.VISIBLE) {
                refreshflipper.setVisibility(View.GONE);
                if (DBHelper.getRegisteredCityCount(mCtx) > 0) {
                    refresh.setVisibility(View.VISIBLE);
                } else {
                    refresh.setVisibility(View.GONE);
                }
            }
        }
    }
    
    private void updateEventUI() {
        // Rebuilds the event icon away from the main thread. preComposeEventUI runs on a new
        // thread, and its code reaches mEventUiHandler 200 ms later as message 4112, which must
        // match that handler's case. Nothing is posted once cleanResource has nulled the handler.
        SLog.d("", " UEUI :: cEUi = " + createEventUi);

        new Thread() {
            public void run() {
                super.run();
                int preCondition = preComposeEventUI();
                Message msg = Message.obtain();
                msg.what = 4112;
                Bundle b = new Bundle();
                b.putInt("preCondition", preCondition);
                msg.setData(b);
                if (mEventUiHandler != null) {
                    mEventUiHandler.sendMessageDelayed(msg, 200);
                }
            }
        }.start();
    }

    // For accessibility
    private void updateTTSInfo() {

        // Called on each clock redraw. It uses the pieces cached by setTTSInfo instead of reading
        // the weather again, so the spoken weather only changes when mSetUIDataHandler redraws;
        // the time and date are taken fresh from cal_b.
        StringBuffer ttsText = new StringBuffer();
        if (null == cal_b) {
            cal_b = Calendar.getInstance();
        }
        // app name
        ttsText.append(getResources().getString(R.string.hero_widget) + ", ");
        // time
        if (!DateFormat.is24HourFormat(mCtx)) {
            if (cal_b.get(Calendar.AM_PM) == Calendar.AM) {
                ttsText.append(DateFormat.format("hh:mm", cal_b).toString() + "AM, ");
            } else {
                ttsText.append(DateFormat.format("hh:mm", cal_b).toString() + "PM, ");
            }
        } else {
            ttsText.append(DateFormat.format("kk:mm", cal_b).toString() + ", ");
        }

        // date
        ttsText.append(setDateString(cal_b, true) + ", ");

        if (mCityList != null && mCityList.size() >= 1 && getTTStoday() != null) {
            // temp
            ttsText.append(getmTTStemp() + ", ");
            // name
            ttsText.append(getmTTScityname() + ", ");
            // weather state
            ttsText.append(getmTTSweatherText() + ", ");
        } else {
            ttsText.append(getResources().getString(R.string.add_city_message) + ", ");
        }
        background.setContentDescription(ttsText.toString());
    }

    private IWeatherClockServiceCallback mCallback = new IWeatherClockServiceCallback.Stub() {

        @Override
        public void httpResponse(int requestId, int statusCode, String cityLocation, int detailType,
                boolean checkDaemon, boolean nRefresh, String location, String body, boolean isNetworkError,
                int msgWhat) {

            SLog.d("", "[pNA!!!!!!!!] RC= " + mRefreshCanceled + ", sC = " + statusCode);
            DetailWeatherInfo dwi = null;
            int rslt = 1;

            if (!mRefreshCanceled) {
                // One more response received, one fewer outstanding; messageHandler hides the
                // spinner only when mRefreshCnt reaches 0 or below.
                mResponseCnt++;
                mRefreshCnt--;

                if (statusCode == 200) {
                    AccuWeatherResponseParser parser = new AccuWeatherResponseParser();

                    String query_time = Util.getTimestamp();

                    // The body is parsed as XML through a SAX InputSource; detailType selects what
                    // the parser extracts.
                    StringReader reader = new StringReader(body);
                    InputSource inputSource = new InputSource(reader);
                    dwi = parser.parseDetailWeather(detailType, inputSource, query_time);
                    if (null != dwi) {
                        rslt = 0;
                    } else {
                        rslt = 2;
                    }
                } else {
                    rslt = 2;
                }

                // A timed refresh only stops the spinner (message 1) and clears its flag. For a
                // manual one, msgWhat 1 also stops silently; otherwise message 2 carries arg1 256
                // for a network error, shown as "connection failed", or 257 for anything else,
                // shown as "network unavailable".
                if (rslt == 2)
                {
                    if (FLAG_FOR_AUTOREFRESHING)
                    {
                        AUTOREFRESH_AFTER_CONNECTED = true;
                        messageHandler.sendEmptyMessage(1);
                        FLAG_FOR_AUTOREFRESHING = false;
                    }
                    else
                    {
                        Message msg = new Message();

                        if (msgWhat == 1)
                        {
                            msg.what = 1;
                        }
                        else
                        {
                            msg.what = 2;
                            if (isNetworkError)
                            {
                                msg.arg1 = 256;
                            }
                            else
                            {
                                msg.arg1 = 257;
                            }
                        }

                        messageHandler.sendMessage(msg);
                    }

                    SLog.d("", "[pNA] rslt 2 : FLAG_AR = " + FLAG_FOR_AUTOREFRESHING + ", AR after connet = "
                            + AUTOREFRESH_AFTER_CONNECTED);
                } else if (-1 == rslt) {
                    if (FLAG_FOR_AUTOREFRESHING) {
                        AUTOREFRESH_AFTER_CONNECTED = true;
                        messageHandler.sendEmptyMessage(1);
                        FLAG_FOR_AUTOREFRESHING = false;
                    } else {
                        messageHandler.sendEmptyMessage(2);
                    }

                    SLog.d("", "[pNA] rslt # : FLAG_AR = " + FLAG_FOR_AUTOREFRESHING);
                } else {
                    // Success: the parsed detail is stored under cityLocation and the city list is
                    // read again. Once every city has answered (for example the third response of
                    // three) and checkDaemon is set, the daemon's city ids are checked against the
                    // list.
                    if (dwi != null) {
                        DBHelper.updateDetailInfo(mCtx, cityLocation, dwi);
                    }

                    SLog.e("", "mRC " + mResponseCnt);
                    ArrayList<CityListItem> list = DBHelper.getAllCityList(mCtx);
                    if (checkDaemon && mCityList.size() == mResponseCnt) {
                        DaemonInterface.checkSameDaemonCityIdAtDate(mCtx, null, list);
                    }

                    // A timed refresh moves the stored next-refresh time on, so AutorefreshHandler
                    // does not fire again at once.
                    if (nRefresh) {
                        long currentTime = System.currentTimeMillis();
                        boolean toRefresh = DBHelper.getNextRefreshTime(mCtx) <= currentTime;
                        long nextTime = Util.getNextTime(mCtx, true, toRefresh);
                        DBHelper.updateNextTime(mCtx, nextTime);
                    }
                    // The fresh list replaces the cache so the redraw that message 3 triggers uses
                    // the new data.
                    mCityList = list;
                    messageHandler.sendEmptyMessage(3);

                    AUTOREFRESH_AFTER_CONNECTED = false;
                    FLAG_FOR_AUTOREFRESHING = false;

                    // Autorefresh
                    if (handler != null) {
                        // Posted to the main thread: restarts the refresh timer (nRefresh false)
                        // and the auto-scroll that the refresh had cancelled.
                        handler.post( new Runnable() {
                            public void run() {
                            checkAutoRefresh(false);
                            startAutoScroll(); } } );
                    }
                }
            }
        }

		@Override
		public void valueChanged(String action) throws RemoteException {
			// Moves each broadcast action from the binder thread onto the main thread; sendMessage
			// retargets the message to mServiceHandler. Once cleanResource has nulled either
			// handler, events are dropped.
			if (mServiceHandler != null && mHandler != null) {
				mServiceHandler.sendMessage(mHandler.obtainMessage(1, action));
			}
		}
    };

    private Handler mServiceHandler = new Handler() {
        // Handles every forwarded action on the main thread. Minute ticks drive the day/night
        // switch and the midnight event refresh; time, date and zone changes mark events stale;
        // location results update mRefreshCnt and show errors. Whatever the action, the clock is
        // rebuilt at the end while the screen is on.
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 1:
                String command = (String) msg.obj;
                if (command.equals("android.intent.action.TIME_TICK")) {
                    // Empty strings remain when no cached city matches the selection.
                    String sunRise = "", sunSet = "";

                    if (mScenManager != null) {

                        DrawingInfo info = mScenManager.getDrawingInfo();
                        if (info != null) {
                            if (mSelectedLocation != null && mCityList != null && mCityList.size() > 0) {
                                for (CityListItem city : mCityList) {
                                    if (city.getLocation().equals(mSelectedLocation)) {
                                        sunRise = city.getSunRiseTime();
                                        sunSet = city.getSunSetTime();
                                        break;
                                    }
                                }
                            }

                            // checkDayOrNightAnimation returns 256 for no change; the scene
                            // switches only when cities exist.
                            if (mIsScreenOn) {
                                int sunEvent = checkDayOrNightAnimation(mTz, sunRise, sunSet, info.isDay());
                                if (sunEvent != 256 && mCityList != null
                                        && mCityList.size() > 0) {
                                    if (sunEvent == 257) {
                                        info.setDayOrNight(true);
                                    } else if (sunEvent == 258) {
                                        info.setDayOrNight(false);
                                    }
                                    mScenManager.changeDayNightAnimation();
                                }
                            }
                        }
                    }

                    // At midnight, events are rebuilt now if the screen is on; otherwise they are
                    // only marked stale, so onResume rebuilds them.
                    if (isNewDay()) {
                        if (mIsScreenOn) {
                            updateEventUI();
                        } else {
                            createEventUi = false;
                        }
                    }

                } else if (command.equals("com.sec.android.widgetapp.ap.hero.accuweatherdaemon.action.SYNC_DATA_WITH_DAEMON")) {
                    SLog.d("", " mSHandler syncDM ");
                    // The daemon's settings screen may have changed the refresh interval.
                    mSetting = DBHelper.getSettings(mCtx);
                    checkAutoRefreshHandler();
                    checkAutoRefresh(false);
                    setUiWithDatabaseData();
                } else {
                    if (command.equals(Intent.ACTION_TIMEZONE_CHANGED) || command.equals(Intent.ACTION_TIME_CHANGED)
                            || command.equals(Intent.ACTION_DATE_CHANGED) || command.equals(Intent.ACTION_TIME_CHANGED)
                            || command.equals(Intent.ACTION_DATE_CHANGED)
                            || command.equals("clock.date_format_changed")
                            || command.equals(Intent.ACTION_DATE_CHANGED)) {
                        SLog.d("", " mSHandler EU : T&D ");
                        createEventUi = false;

                        // With cities, mTz follows the selected city's data, so only the no-city
                        // clock follows a device zone change.
                        if (command.equals(Intent.ACTION_TIMEZONE_CHANGED)) {
                            if (mCityList != null && mCityList.size() != 0) {
                                // nothing to do
                            } else {
                                mTz = TimeZone.getDefault();
                            }
                        }
                        if (command.equals(Intent.ACTION_DATE_CHANGED)) {
                            if (mIsScreenOn) {
                                updateEventUI();
                            }
                        }
                    } else if (command.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                        // Wi-Fi is up: a refresh that waited for it, or a timed one that failed, runs now.
                        if (CHECK_AFTER_CONNECTED || AUTOREFRESH_AFTER_CONNECTED) {
                            CHECK_AFTER_CONNECTED = false;
                            checkAutoRefresh(true);
                        }
                    } else if (command.equals("HYBRID_WEATHER_EVENT_UPDATE")) {
                        SLog.d("", " mSHandler EU ");
                        createEventUi = false;
                    } else if (command.equals("HYBRID_WEATHER_MANUALREFRESH_DB_FULL")) {
                        SLog.d("", " mSHandler MR DB F ");
                        composeDBFullUI();
                    } else if (command.equals("HYBRID_WEATHER_MANUALREFRESH_SETUI")) {
                        SLog.d("", " mSHandler MR setUI");
                        setUiWithDatabaseData();
                    }else if(command.equals(Intent.ACTION_SCREEN_OFF)){
                    	// Screen off stops auto-scroll and screen on restarts it, so cities are
                    	// not cycled in the dark.
                    	mIsScreenOn = false;
                    	checkAutoScrollHandler();
                    }else if(command.equals(Intent.ACTION_SCREEN_ON)){
                    	mIsScreenOn = true;
                    	startAutoScroll();
                    }else if(command.equals(Intent.ACTION_SHUTDOWN)){
                    	SLog.d("", " mSHandler SD ");
                        // The saved selection is cleared on shutdown, so the next start falls back
                        // to the default rule in composeNotEmptyCityUI.
                        DBHelper.updateLastSelectedLocation(WeatherClock.this, "");
                    }else if(command.equals("com.sec.android.widgetapp.ap.hero.accuweather.action.GET_CURRENT_LOCATION_OK")){
                        // A position arrived: settings are reloaded, one outstanding request is
                        // taken off, the locating panel closes only when none remain, and the
                        // screen is recomposed from the database.
                        mSetting = DBHelper.getSettings(mCtx);
                        mRefreshCnt--;
                        if (isShowLocating() && mRefreshCnt <= 0)
                        {
                            hideLocating();
                        }
                        ArrayList<CityListItem> list = DBHelper.getAllCityList(mCtx);
                        composeUi(list);
                    }else if(command.equals("com.sec.android.widgetapp.ap.hero.accuweather.action.GET_CURRENT_LOCATION_START")){
                        // Setting the count to 1 (not adding) starts a fresh count for the lookup.
                        // Example: after two data requests, a START leaves 1, so the first
                        // location result closes the panel.
                        mRefreshCnt = 1;
                        showLocating();
                    }else if(command.equals("com.sec.android.widgetapp.ap.hero.accuweather.action.GET_CURRENT_LOCATION_EXCEPTION")){
                        // Each location or data failure takes off its request, closes the locating
                        // panel when none remain, and shows the 3-second error.
                        mRefreshCnt--;
                        if (isShowLocating() && mRefreshCnt <= 0)
                        {
                            hideLocating();
                        }
                        showError(R.string.message_service_not_available);
                    }else if(command.equals("com.sec.android.widgetapp.ap.hero.accuweather.action.GET_DATA_NETWORK_ERROR")){
                        mRefreshCnt--;
                        if (isShowLocating() && mRefreshCnt <= 0)
                        {
                            hideLocating();
                        }
                        showError(R.string.message_service_not_available);
                    }else if(command.equals("com.sec.android.widgetapp.ap.hero.accuweather.action.GET_CURRENT_LOCATION_ERROR")){
                        mRefreshCnt--;
                        if (isShowLocating() && mRefreshCnt <= 0)
                        {
                            hideLocating();
                        }
                        showError(R.string.message_service_not_available);
                    }else if(command.equals("com.sec.android.widgetapp.ap.hero.accuweather.action.GET_CURRENT_LOCATION_PROVIDER_ERR")){
                        mRefreshCnt--;
                        if (isShowLocating() && mRefreshCnt <= 0)
                        {
                            hideLocating();
                        }
                        showError(R.string.message_service_not_available);
                    }else if(command.equals("com.sec.android.widgetapp.ap.hero.accuweather.action.NOT_ENOUGHT_SPACE_ERR")){
                        // Storage failures close the locating panel without touching the request
                        // count.
                        if (isShowLocating())
                        {
                            hideLocating();
                        }
                        showError(R.string.message_not_enough_space);
                    }else if(command.equals("com.sec.android.widgetapp.ap.hero.accuweather.action.GET_CURRENT_LOCATION_NETWORK_FAILED")){
                        mRefreshCnt--;
                        if (isShowLocating() && mRefreshCnt <= 0)
                        {
                            hideLocating();
                        }
                        // Set after hideLocating set it true, so flicks and auto-scroll stay
                        // blocked until hideError runs when the message ends.
                        mRefreshCompleted = false;
                        showError(R.string.message_network_connnection_failed);
                    }
                }

                if (mScenManager != null && mIsScreenOn == true) {
                    mScenManager.buildTimeCurrentClock();
                }
                break;
            default:
                super.handleMessage(msg);
            }
        }
    };
    private Handler mSetUIDataHandler = new Handler() {
        // Receives the selected city's data from DBHelper.getDetailDataForMain. Message 1 with a
        // "today" parcelable and a "tempscale" int redraws temperature, text and scene; anything
        // else, or missing data, only clears ScenManager's play flag so flicks and auto-scroll
        // work again.
        @Override
        public void handleMessage(Message msg) {

            if (msg.what != 1) {
                mScenManager.setPlayAin(false);
            } else {
                TodayWeatherInfo today = msg.getData().getParcelable("today");
                if (today != null) {
                    int tempScale = msg.getData().getInt("tempscale");
                    setmTTStoScaleSetting(tempScale);

                    DrawingInfo info = new DrawingInfo();
                    current_temp.setText(String.valueOf(Util.convertTemp(today.getTempScale(), tempScale,
                            today.getCurrentTemp())));
                    // A tempscale of 1 shows the Celsius unit image, anything else Fahrenheit.
                    if (tempScale == 1) {
                        single_temp_c.setImageResource(R.drawable.temparature_c);
                        single_temp_icon.setImageResource(R.drawable.temparature_icon);
                    } else {
                        single_temp_c.setImageResource(R.drawable.temparature_f);
                        single_temp_icon.setImageResource(R.drawable.temparature_icon);
                    }
                    single_temp_c.setVisibility(View.VISIBLE);
                    single_temp_icon.setVisibility(View.VISIBLE);
                    weather_state.setText(Util.getWeatherText(getApplicationContext(), today.getIconNum()));
                    String lastString = Util.getDateTimeString(getApplicationContext(), today.getUpdateDate());
                    last_update.setText(lastString);

                    if (mCityList != null) {
                        for (int i = 0; i < mCityList.size(); i++) {
                            if (mCityList.get(i).getLocation().equals(mSelectedLocation)) {
                                CityListItem selectedCityItem = mCityList.get(i);
                                weather_city.setText(selectedCityItem.getCityName());

                                // The cached city item is updated with the latest temperature,
                                // zone and sun times, so the minute-tick day/night check uses
                                // current values without another database read.
                                selectedCityItem.setTemperature(String.valueOf(today.getCurrentTemp()));
                                selectedCityItem.setTimeZone(today.getTimeZone());
                                selectedCityItem.setTempScale(today.getTempScale());
                                selectedCityItem.setSunRiseTime(today.getSunRiseTime());
                                selectedCityItem.setSunSetTime(today.getSunSetTime());
                                // From here on, the clock and day/night logic use the selected
                                // city's local time.
                                mTz = TimeZone.getTimeZone(today.getTimeZone());

                                // The item's summer-time string is parsed as a number; a null
                                // value means 0, and the scene gets it as its DST value.
                                if (selectedCityItem.getSummerTime() != null) {
                                    info.setDTS(Integer.valueOf(selectedCityItem.getSummerTime()));
                                } else {
                                    info.setDTS(0);
                                }

                                if (selectedCityItem.getLocation().equals("cityId:current")) {
                                    SLog.d("", "mSUDH(): current loc id = " + selectedCityItem.getRealLocation() + ", tZ="
                                            + selectedCityItem.getTimeZone());
                                } else {
                                    SLog.d("", "mSUDH(): id = " + selectedCityItem.getLocation() + ", tZ="
                                            + selectedCityItem.getTimeZone());
                                }

                                break;
                            }
                        }
                    }
                    info.setWeatherIcon(today.getIconNum());
                    
                    String sunRise = today.getSunRiseTime();
                    String sunSet = today.getSunSetTime();
                    
                    SLog.d("", "===== mSetUIDataHandler(): day = " + sunRise + ", night=" + sunSet);
                    // Day or night is judged in the city's zone with today's sun times.
                    boolean day = isDay(mTz, sunRise, sunSet);
                    info.setDayOrNight(day);
                    setTTSInfo(today);

                    // The first appearance always plays the non-directional animation (0),
                    // whatever flick led here.
                    if (mScenManager.ismIsFirstAppearenceAnim()) {
                        mFlickingDirection = 0;
                    }
                    mScenManager.setDrawingInfo(info);
                    mScenManager.startAnimation(mFlickingDirection);

                    mflick = mFlickingDirection;

                } else {
                    mScenManager.setPlayAin(false);
                    SLog.d("", "setUiWithDatabaseData(): today is null");
                }
            }
        }
    };

    /**
     * Any change to contacts marks events stale, so the next onResume scans birthdays again.
     */
    private ContentObserver mObserver = new ContentObserver(new Handler()) {
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            createEventUi = false;
        }
    };

    private ServiceConnection mConnection = new ServiceConnection() {
        // The callback is registered as soon as the service connects; if the registration throws
        // RemoteException, no responses will arrive.
        public void onServiceConnected(ComponentName className, IBinder service) {
            mService = IWeatherClockService.Stub.asInterface(service);
            mBound = true;
            try {
                if (mService != null) {
                    mService.registerCallback(mCallback);
                }
            } catch (RemoteException e) {
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            mService = null;
            mBound = false;
        }
    };

    /**
     * Indexed by a digit 0–9 from makeTimeText's four-character string.
     */
    int[] mTimeImages = {
            R.drawable.time_0, R.drawable.time_1, R.drawable.time_2, R.drawable.time_3, R.drawable.time_4,
            R.drawable.time_5, R.drawable.time_6, R.drawable.time_7, R.drawable.time_8, R.drawable.time_9
    };

    /**
     * Zone used for the clock digits and day/night checks; it starts as the device zone and
     * becomes the selected city's zone once its data is drawn.
     */
    TimeZone mTz = TimeZone.getDefault();

    /**
     * Each message 1 schedules the next one `interval` seconds later, which makes the timer. It
     * stops for good when auto-scroll is off or fewer than two cities exist. It only waits one
     * more interval while an animation plays, the screen is hidden or a refresh runs. Otherwise it
     * moves to the next city, wrapping from the last to the first, with flick direction 1.
     */
    private class AutoScrollHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {

            if (msg.what == 1) {

                // mCtx is null after cleanResource, so a tick that was already queued does
                // nothing.
                if (mCtx == null) return;

                if ((mSetting != null && mSetting.getmAutoScroll() == 0) || mCityList == null || mCityList.size() <= 1) {
                    if (autoScrollerHandler != null) {
                        autoScrollerHandler.removeMessages(1);
                    }
                } else if (mScenManager.isPlayAin() || !mIsVisible || !mRefreshCompleted) {
                    if (autoScrollerHandler != null) {
                        autoScrollerHandler.sendEmptyMessageDelayed(1, interval * 1000);
                    }
                } else {
                    int index = getLocationIndex();
                    if (index + 1 > mCityList.size() - 1) {
                        index = 0;
                    } else {
                        index = index + 1;
                    }

                    mSelectedLocation = mCityList.get(index).getLocation();
                    mFlickingDirection = 1;
                    setUiWithDatabaseData();

                    if (autoScrollerHandler != null) {
                        autoScrollerHandler.sendEmptyMessageDelayed(1, interval * 1000);
                    }
                }
            }
        }
    }

    private class AutorefreshHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {

            CityListItem cityItem;
            // Each message first schedules the next check (message 0) for the time from
            // Util.getNextTime, then refreshes only if the stored next-refresh time has passed.
            long currentTime = System.currentTimeMillis();
            long nextRefreshTime = DBHelper.getNextRefreshTime(mCtx);
            boolean toRefresh = false;
            if (nextRefreshTime <= currentTime) {
                toRefresh = true;
            }
            long nextTime = Util.getNextTime(mCtx, false, toRefresh);
            // The log timestamp pattern is 17 characters, so the subSequence calls below keep the
            // whole output of sdf, which uses the same pattern.
            int dateLength = ("yy/MM/dd HH:mm:ss").length();
            SLog.d("", "nt=" + nextTime);
            SLog.d("", "[ARH] now = [" + currentTime + "] lt = [" + nextRefreshTime + "] need RF = [" + toRefresh + "]");
            removeMessages(0);
            removeMessages(1);
            // The delay is nextTime minus now.
            sendEmptyMessageDelayed(0, nextTime - currentTime);
            SLog.d("", "nt - now =" + (nextTime - currentTime));
            SLog.d(null, " now : " + sdf.format(currentTime).subSequence(0, dateLength) + " lt : "
                    + sdf.format(nextRefreshTime).subSequence(0, dateLength));

            if (toRefresh) {
                SLog.d("", "need RF = " + toRefresh);
                FLAG_FOR_AUTOREFRESHING = true;

                if (mCityList == null) {
                    mCityList = DBHelper.getAllCityList(mCtx);
                }
                // The service is told to stop its running work before new requests go out.
                // checkAutoRefreshHandler then also removes the message just scheduled here, so
                // the timer restarts only when a successful response calls checkAutoRefresh(false)
                // or on the next onResume.
                Intent i = new Intent("com.sec.android.widgetapp.ap.hero.accuweather.action.ACTION_STOP_THREAD");
                ComponentName cName = new ComponentName("com.sec.android.widgetapp.ap.hero.accuweather",
                        "com.sec.android.widgetapp.ap.hero.accuweather.service.AccuBCService");

                i.setComponent(cName);
                mCtx.sendBroadcast(i);
                checkAutoScrollHandler();
                checkAutoRefreshHandler();

                mResponseCnt = 0;
                mRefreshCnt = 0;
                mFlickingDirection = 0;

                // Every cached city is requested, passing this message's what as msgWhat so a
                // failure can be handled silently.
                for (int index = 0; index < mCityList.size(); index++) {
                    cityItem = mCityList.get(index);
                    performNetworkAccess(cityItem, index, true, toRefresh, msg.what);
                }
            }
        }
    }

    /**
     * Gets preComposeEventUI's code on the main thread. 16 builds events from contacts and 18
     * hides the icon; for 17 nothing is needed here, because preComposeEventUI has already posted
     * the cached event to eventHandler.
     */
    public Handler mEventUiHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 4112: {
                Bundle b = msg.getData();
                if (b.getInt("preCondition") == 16) {
                    composeEventUI();
                } else if (b.getInt("preCondition") == 18) {
                    if (eventiconzone.getVisibility() == View.VISIBLE) {
                        eventiconzone.setVisibility(View.GONE);
                    }
                }
                break;
            }
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Used only for log output in AutorefreshHandler.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yy/MM/dd HH:mm:ss");

    /**
     * mAutoScrollTime mirrors the setting: 0 off, 1 five seconds, anything else ten seconds;
     * startAutoScroll turns it into interval, in seconds.
     */
    private int mAutoScrollTime = 0;
    private int interval = 0;
    public Handler eventHandler = new Handler() {
        // Message 0 shows the first ready event in a fixed order: own birthday, then New Year
        // (only if its setting is 1), then a contact's birthday. The chosen event is saved with
        // DBHelper.updateEventInfo, so preComposeEventUI can show it again when the contacts
        // provider is not available.
        public void handleMessage(Message msg) {

            SLog.d("", " eHdl msg = " + msg.what);
            switch (msg.what) {
            case 0: {
                // person
                if (mMyBirthday != null && mMyBirthday.getInit() == true) {
                    SLog.d("", " cEvUI MB = " + mMyBirthday.getInit());
                    if (event_icon != null) {
                        event_icon.setImageResource(R.drawable.hero_event_ic_my_birth);
                        eventiconzone.setVisibility(View.VISIBLE);
                        mHasEvent = true;
                        DBHelper.updateEventInfo(getApplicationContext(), mMyBirthday);
                        event_icon.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                // The contact is opened only while the provider is available; the
                                // click does nothing otherwise.
                                if (WeatherClockEvent.checkContactProviderAvailible(getApplicationContext())) {
                                    Uri selectedPerson = ContactsContract.RawContacts.getContactLookupUri(
                                            getContentResolver(),
                                            ContentUris
                                                    .withAppendedId(ContactsContract.Profile.CONTENT_RAW_CONTACTS_URI,
                                                            mMyBirthday.getContactId()));
                                    if (selectedPerson != null) {
                                        Intent i = new Intent(Intent.ACTION_VIEW, selectedPerson);
                                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                                        startActivity(i);
                                    }
                                }
                            }
                        });
                    }
                } else if (mNewYear != null && mNewYear.getInit() == true && mSetting != null
                        && mSetting.getmNewyear() == 1) {
                    SLog.d("", " cEvUI NY = " + mNewYear.getInit());
                    if (event_icon != null) {
                        event_icon.setImageResource(R.drawable.hero_event_ic_newyear);
                        eventiconzone.setVisibility(View.VISIBLE);
                        mHasEvent = true;
                        DBHelper.updateEventInfo(getApplicationContext(), mNewYear);
                        event_icon.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                // New Year and contact-birthday icons both open the calendar's
                                // time view.
                                Uri view_uri = Uri.parse("content://com.android.calendar/time/");
                                Intent it = new Intent(Intent.ACTION_VIEW, view_uri);
                                it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                                startActivity(it);
                            }
                        });
                    }
                } else if (mFriend != null && mFriend.getInit() == true) {
                    SLog.d("", " cEvUI CB = " + mFriend.getInit());
                    if (event_icon != null) {
                        event_icon.setImageResource(R.drawable.hero_event_ic_contacts_birth);
                        eventiconzone.setVisibility(View.VISIBLE);
                        mHasEvent = true;
                        DBHelper.updateEventInfo(getApplicationContext(), mFriend);
                        event_icon.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                Uri view_uri = Uri.parse("content://com.android.calendar/time/");
                                Intent it = new Intent(Intent.ACTION_VIEW, view_uri);
                                it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                                startActivity(it);
                            }
                        });
                    }
                }
                break;
            }
            default:
                break;
            }
        }
    };

    Handler messageHandler = new Handler() {
        // Runs refresh results on the main thread: 1 finishes silently, 3 finishes and redraws,
        // and 2 finishes with an error message. Each case takes down the spinner only when no
        // requests remain.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 1: // refresh UI
                if (mRefreshCnt <= 0)
                {
                    hideLoading();
                }
                break;
            case 3: // refresh complete
                if (mRefreshCnt <= 0)
                {
                    hideLoading();
                }
                setUiWithDatabaseData();
                break;
            case 2: // refresh error
                if (mRefreshCnt <= 0)
                {
                    hideLoading();
                }
                // 256 marks a network error from the service; any other value gets the "network
                // unavailable" text.
                if (msg.arg1 == 256) {
                    showError(R.string.message_network_connnection_failed);
                } else
                    showError(R.string.message_network_unavailable);
                break;
            default:
                /* nothing */
                break;
            }
        }
    };

    /**
     * Shared, reused calendar: set by makeTimeText and then read by showAmPm1/2, setDateString and
     * the spoken text, so it always holds the time of the last clock redraw.
     */
    private Calendar cal_b;

    // ===============================================================================
    // public API
    // ===============================================================================

    public void buildTimeMap() {
        // Draws the first clock's four digits from makeTimeText. In 12-hour mode a leading zero
        // hides the first hour digit: "0905" shows 9, 0, 5. In 24-hour mode it shows all four, 0
        // included. makeTimeText must run before showAmPm1 because that reads cal_b. The date text
        // and the spoken description are refreshed too.
        if (am_pm != null) {

            String timeText = makeTimeText();
            SLog.d("", "drw 1nd Tm dt = " + timeText);
            showAmPm1();
            if (!DateFormat.is24HourFormat(this)) {
                if (Integer.parseInt(String.valueOf(timeText.charAt(0))) == 0) {
                    first_hour.setVisibility(View.GONE);
                } else {
                    first_hour.setVisibility(View.VISIBLE);
                    first_hour.setImageResource(mTimeImages[Integer.parseInt(String.valueOf(timeText.charAt(0)))]);
                }
            } else {
                first_hour.setVisibility(View.VISIBLE);
                first_hour.setImageResource(mTimeImages[Integer.parseInt(String.valueOf(timeText.charAt(0)))]);
            }
            second_hour.setImageResource(mTimeImages[Integer.parseInt(String.valueOf(timeText.charAt(1)))]);
            first_minute.setImageResource(mTimeImages[Integer.parseInt(String.valueOf(timeText.charAt(2)))]);
            second_minute.setImageResource(mTimeImages[Integer.parseInt(String.valueOf(timeText.charAt(3)))]);

            date.setText(setDateString(cal_b));
            updateTTSInfo();
        }
    }

    /**
     * Same as buildTimeMap but for the second digit set; it writes the same shared date view.
     */
    public void buildTimeMap2() {
        if (am_pm2 != null) {

            String timeText = makeTimeText();
            SLog.d("", "drw 2nd Tm dt = " + timeText);
            showAmPm2();
            if (!DateFormat.is24HourFormat(this)) {
                if (Integer.parseInt(String.valueOf(timeText.charAt(0))) == 0) {
                    first_hour2.setVisibility(View.GONE);
                } else {
                    first_hour2.setVisibility(View.VISIBLE);
                    first_hour2
                            .setImageResource(mTimeImages[Integer.parseInt(String.valueOf(timeText.charAt(0)))]);
                }
            } else {
                first_hour2.setVisibility(View.VISIBLE);
                first_hour2.setImageResource(mTimeImages[Integer.parseInt(String.valueOf(timeText.charAt(0)))]);
            }
            second_hour2.setImageResource(mTimeImages[Integer.parseInt(String.valueOf(timeText.charAt(1)))]);
            first_minute2.setImageResource(mTimeImages[Integer.parseInt(String.valueOf(timeText.charAt(2)))]);
            second_minute2.setImageResource(mTimeImages[Integer.parseInt(String.valueOf(timeText.charAt(3)))]);

            date.setText(setDateString(cal_b));
            updateTTSInfo();
        }
    }

    public void buildTimeMapAll() {
        // Draws both digit sets from a single makeTimeText call, so they always show the same
        // minute; only am_pm is checked, so both sets must be present.
        if (am_pm != null) {
            String timeText = makeTimeText();
            SLog.d("", "drw all Tm dt = " + timeText);
            showAmPm1();
            showAmPm2();
            if (!DateFormat.is24HourFormat(this)) {
                if (Integer.parseInt(String.valueOf(timeText.charAt(0))) == 0) {
                    first_hour.setVisibility(View.GONE);
                    first_hour2.setVisibility(View.GONE);
                } else {
                    first_hour.setVisibility(View.VISIBLE);
                    first_hour2.setVisibility(View.VISIBLE);
                    first_hour.setImageResource(mTimeImages[Integer.parseInt(String.valueOf(timeText.charAt(0)))]);
                    first_hour2.setImageResource(mTimeImages[Integer.parseInt(String.valueOf(timeText.charAt(0)))]);
                }
            } else {
                first_hour.setVisibility(View.VISIBLE);
                first_hour2.setVisibility(View.VISIBLE);
                first_hour.setImageResource(mTimeImages[Integer.parseInt(String.valueOf(timeText.charAt(0)))]);
                first_hour2.setImageResource(mTimeImages[Integer.parseInt(String.valueOf(timeText.charAt(0)))]);
            }
            second_hour2.setImageResource(mTimeImages[Integer.parseInt(String.valueOf(timeText.charAt(1)))]);
            first_minute2.setImageResource(mTimeImages[Integer.parseInt(String.valueOf(timeText.charAt(2)))]);
            second_minute2.setImageResource(mTimeImages[Integer.parseInt(String.valueOf(timeText.charAt(3)))]);

            second_hour.setImageResource(mTimeImages[Integer.parseInt(String.valueOf(timeText.charAt(1)))]);
            first_minute.setImageResource(mTimeImages[Integer.parseInt(String.valueOf(timeText.charAt(2)))]);
            second_minute.setImageResource(mTimeImages[Integer.parseInt(String.valueOf(timeText.charAt(3)))]);

            date.setText(setDateString(cal_b));
            updateTTSInfo();
        }
    }

    /**
     * Tears everything down for onDestroy. Every handler loses its pending messages and is set to
     * null, so late binder callbacks and worker threads find null and post nothing. Views, caches
     * and the scene manager are released and mCtx goes last; after this, any UI method would fail,
     * so nothing may call them.
     */
    public void cleanResource() {

        if (mServiceHandler != null) {
            mServiceHandler.removeCallbacksAndMessages(null);
            mServiceHandler = null;
        }

        if (messageHandler != null) {
            messageHandler.removeCallbacksAndMessages(null);
            messageHandler = null;
        }

        if (refreshhandler != null) {
            refreshhandler.removeCallbacksAndMessages(null);
            refreshhandler = null;
        }

        if (autoScrollerHandler != null) {
            autoScrollerHandler.removeCallbacksAndMessages(null);
            autoScrollerHandler = null;
        }

        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }

        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }

        if (eventHandler != null) {
            eventHandler.removeCallbacksAndMessages(null);
            eventHandler = null;
        }

        if (mSetUIDataHandler != null) {
            mSetUIDataHandler.removeCallbacksAndMessages(null);
            mSetUIDataHandler = null;
        }

        if (mEventUiHandler != null) {
            mEventUiHandler.removeCallbacksAndMessages(null);
            mEventUiHandler = null;
        }

        // The mask view releases its own resources before the view references are nulled.
        if (mFrameMasking != null) {
            mFrameMasking.clearView();
        }

        clearEventListener();
        clearView();

        if (mNewYear != null) {
            mNewYear = null;
        }

        if (mMyBirthday != null) {
            mMyBirthday = null;
        }

        if (mFriend != null) {
            mFriend = null;
        }

        if (mCityList != null) {
            mCityList.clear();
            mCityList = null;
        }
        mSelectedLocation = null;
        mSetting = null;
        mThemeName = null;

        cal_b = null;
        display = null;

        mEventBackupDate = null;
        mService = null;
        audio = null;

        // For accessbility
        mTTStoday = null;
        mTTScityname = null;
        mTTStemp = null;
        mTTSweatherText = null;

        if (mScenManager != null) {
            mScenManager.clearView();
            mScenManager = null;
        }
        mCtx = null;
    }

    /**
     * Drops every view reference; the null checks in clearEventListener, stopLoading and
     * isShowLocating depend on this.
     */
    public void clearView() {
        this.timezoneGroup = null;
        this.timezone = null;
        this.timezone2 = null;
        this.datezone = null;
        this.eventiconzone = null;
        this.temper_zone = null;

        this.logo_zone = null;

        this.refreshLayout = null;
        this.refresh = null;
        this.background = null;
        this.arrowGroup = null;
        this.empty_city = null;
        this.notempty_city = null;
        this.error = null;
        this.summmerTime_icon = null;
        this.summmerTime_icon2 = null;
        this.first_hour = null;
        this.second_hour = null;
        this.first_minute = null;
        this.second_minute = null;
        this.single_temp_icon = null;
        this.single_temp_c = null;
        this.event_icon = null;
        this.mFrameMasking = null;
        this.mFrame_shadow = null;
        this.weather_bg1 = null;
        this.weather_bg2 = null;
        this.weather_icon = null;
        this.tv_current = null;
        this.weather_front1 = null;
        this.weather_front2 = null;
        this.weather_rain = null;
        this.emboss = null;
        this.first_hour2 = null;
        this.second_hour2 = null;
        this.first_minute2 = null;
        this.second_minute2 = null;
        this.am_pm = null;
        this.am_pm2 = null;
        this.date = null;
        this.current_temp = null;
        this.weather_city = null;
        this.weather_state = null;
        this.last_update = null;
        this.error_message = null;
        this.emptyselect = null;
        this.taptoaddcity = null;
        this.refreshflipper = null;

    }

    public void fireOnPause() {
        // Remembers whether a scene animation was running, stops it, marks the screen hidden so
        // auto-scroll waits, and stores the minute for fireOnResume.
        SLog.d("", " fireOP");
        mIsPlayAnim = mScenManager.isPlayAin();
        mScenManager.setPlayAin(false);
        setActivityVisibleState(false);
        setChangedTimeForAppearenceAnim(mTz);
    }

    public void fireOnResume() {
        // Acts only when coming back from hidden with a scene already drawn. If a minute boundary
        // passed, the clock is rebuilt. With cities, an animation cut off by the pause restarts
        // through a message 0 posted to ScenManager's animation handler 20 ms later; otherwise the
        // still image is redrawn.
        SLog.d("", " fireOR");
        if (!mIsVisible && mScenManager != null && mScenManager.getDrawingInfo() != null) {

            if (isChangedTimeForAppearenceAnim(mTz)) {
                mScenManager.buildTimeCurrentClock();
            }

            if (mCityList != null && mCityList.size() > 0) {
                if (mScenManager.getmAnimHandler() != null && (mIsPlayAnim || mScenManager.isPlayAin())) {
                    mScenManager.setPlayAin(false);
                    mScenManager.getmAnimHandler().sendEmptyMessageDelayed(0, 20);
                } else {
                    mScenManager.setImageResource(false);
                }
            } else {
                if (mCityList == null) {
                    SLog.d("", " fireOR, mCityList == NULL");
                }
            }
        }
        setActivityVisibleState(true);

        if (mScenManager != null) {
            mScenManager.setImageLayer();
        }

    }

    public void getAllData() {
        // Manual refresh, which only runs when cities are cached. It reloads the list, cancels
        // both timers, resets the counters and flick direction, and requests every city with
        // nRefresh false and msgWhat 0, so failures show an error message.
        if (mCityList != null && mCityList.size() > 0)
        {
            mRefreshCanceled = false;
            mRefreshCompleted = false;
            mCityList = DBHelper.getAllCityList(mCtx);
            checkAutoScrollHandler();
            checkAutoRefreshHandler();
            mResponseCnt = 0;
            mRefreshCnt = 0;
            mFlickingDirection = 0;
            for (int i = 0; i < mCityList.size(); i++) {
                CityListItem item = mCityList.get(i);
                performNetworkAccess(item, i, true, false, 0);
            }
        }
    }

    public RelativeLayout getArrowGroup() {
        return arrowGroup;
    }

    /**
     * Returns 0 when the list is null as well as when it is empty.
     */
    public int getCityCount() {
        int count = 0;
        if (null == mCityList) {
            count = 0;
        } else {
            count = mCityList.size();
        }
        return count;
    }

    public ImageView getEmboss() {
        return emboss;
    }

    public RelativeLayout getTimezone() {
        return timezone;
    }

    public RelativeLayout getTimezone2() {
        return timezone2;
    }

    public ImageView getWeather_bg1() {
        return weather_bg1;
    }

    public ImageView getWeather_bg2() {
        return weather_bg2;
    }

    public ImageView getWeather_front1() {
        return weather_front1;
    }

    public ImageView getWeather_front2() {
        return weather_front2;
    }

    public ImageView getWeather_icon() {
        return weather_icon;
    }

    public ImageView getWeather_rain() {
        return weather_rain;
    }

    // For accessbility
    public String getmTTScityname() {
        return mTTScityname;
    }

    public String getmTTStemp() {
        return mTTStemp;
    }

    // For accessibility
    public int getmTTStoScaleSetting() {
        return mTTStoScaleSetting;
    }

    // For accessbility
    public String getmTTSweatherText() {
        return mTTSweatherText;
    }

    public int getmflick() {
        return mflick;
    }

    public void init() {
        // Looks up every view in the current content view, so it must follow setContentView. It
        // also resets mLastTime to 0, so the next isChangedTimeForAppearenceAnim reports a change.
        SLog.d("", " V init ");
        timezoneGroup = (RelativeLayout) findViewById(R.id.timezone_group);
        timezone = (RelativeLayout) findViewById(R.id.timezone);
        datezone = (RelativeLayout) findViewById(R.id.datezone);
        eventiconzone = (RelativeLayout) findViewById(R.id.eventiconzone);
        event_icon = (ImageView) findViewById(R.id.eventicon);
        temper_zone = (RelativeLayout) findViewById(R.id.temper_zone);
        empty_city = (RelativeLayout) findViewById(R.id.empty_city);
        emptyselect = (TextView) findViewById(R.id.emptyselect);
        notempty_city = (RelativeLayout) findViewById(R.id.notempty_city);
        refreshLayout = (RelativeLayout) findViewById(R.id.refreshLayout);
        refresh = (RelativeLayout) findViewById(R.id.refresh);
        refreshflipper = (ProgressBar) findViewById(R.id.refreshflipper);
        error = (RelativeLayout) findViewById(R.id.error);
        error_message = (TextView) findViewById(R.id.error_message);

        timezone2 = (RelativeLayout) findViewById(R.id.timezone2);
        am_pm = (TextView) findViewById(R.id.am_pm);
        am_pm2 = (TextView) findViewById(R.id.am_pm2);

        first_hour = (ImageView) findViewById(R.id.first_hour);
        second_hour = (ImageView) findViewById(R.id.second_hour);
        first_minute = (ImageView) findViewById(R.id.first_minute);
        second_minute = (ImageView) findViewById(R.id.second_minute);
        date = (TextView) findViewById(R.id.date);
        current_temp = (TextView) findViewById(R.id.current_temper);
        single_temp_c = (ImageView) findViewById(R.id.temper_c);
        single_temp_icon = (ImageView) findViewById(R.id.temper_icon);
        weather_city = (TextView) findViewById(R.id.weather_city);
        weather_state = (TextView) findViewById(R.id.weather_state);
        last_update = (TextView) findViewById(R.id.lastupdate);
        mFrameMasking = (CustMaskView) findViewById(R.id.frame_masking);
        mFrame_shadow = (ImageView) findViewById(R.id.frame_shadow);
        background = (RelativeLayout) findViewById(R.id.background);
        taptoaddcity = (TextView) findViewById(R.id.taptoaddcity);
        logo_zone = (RelativeLayout) findViewById(R.id.logo_zone);
        arrowGroup = (RelativeLayout) findViewById(R.id.arrow_group);
        summmerTime_icon = (ImageView) findViewById(R.id.widget_hero_ic_dts);
        summmerTime_icon2 = (ImageView) findViewById(R.id.widget_hero_ic_dts2);

        first_hour2 = (ImageView) findViewById(R.id.first_hour2);
        second_hour2 = (ImageView) findViewById(R.id.second_hour2);
        first_minute2 = (ImageView) findViewById(R.id.first_minute2);
        second_minute2 = (ImageView) findViewById(R.id.second_minute2);

        weather_bg1 = (ImageView) findViewById(R.id.weather_bg1);
        weather_bg2 = (ImageView) findViewById(R.id.weather_bg2);

        weather_rain = (ImageView) findViewById(R.id.weather_bg_rain);

        weather_front1 = (ImageView) findViewById(R.id.weather_bg_front1);
        weather_front2 = (ImageView) findViewById(R.id.weather_bg_front2);
        weather_icon = (ImageView) findViewById(R.id.weathericon);
        tv_current = (ImageView) findViewById(R.id.currentlocationicon);
        emboss = (ImageView) findViewById(R.id.emboss);
        mLastTime = 0;
        mFlickingDirection = 0;
    }

    public void initEvent() {

        SLog.d("", " E init ");
        if (mNewYear == null) {
            mNewYear = new WeatherClockEvent();
        } else {
            mNewYear.init();
        }
        if (mMyBirthday == null) {
            mMyBirthday = new WeatherClockEvent();
        } else {
            mMyBirthday.init();
        }
        if (mFriend == null) {
            mFriend = new WeatherClockEvent();
        } else {
            mFriend.init();
        }

        if (mEventBackupDate == null) {
            mEventBackupDate = getCurrentDateString();
        }

        if (event_icon != null) {
            event_icon.setImageResource(0);
            event_icon.setOnClickListener(null);
            eventiconzone.setVisibility(View.GONE);
            mHasEvent = false;
        }
    }

    public boolean isDay(TimeZone tz, String sunrise, String sunset) {
        // True when the time in tz is in [sunrise, sunset), using the same null defaults and
        // 06:00–18:00 fallback as checkDayOrNightAnimation. Example: sunrise 05:30, sunset 19:10
        // gives true at 12:00 and false at exactly 19:10.
        boolean result;
        Calendar c1;
        if (tz != null) {
            c1 = Calendar.getInstance(tz);
        } else {
            c1 = Calendar.getInstance();
        }

        int currentHour = c1.get(Calendar.HOUR_OF_DAY);
        int currentMinute = c1.get(Calendar.MINUTE);

        int setrisetime[] = null;
        int setsettime[] = null;

        if (null == sunrise) {
            SLog.d("", "isDay() ::: sunrise is null ");
            setrisetime = new int[] {
                    6, 0
            };
        }
        else {
            setrisetime = Util.getHourAndMin(sunrise);
        }

        if (null == sunset) {
            SLog.d("", "isDay() ::: sunset is null ");
            setsettime = new int[] {
                    18, 0
            };
        }
        else {
            setsettime = Util.getHourAndMin(sunset);
        }

        if (setrisetime != null && setsettime != null) {

            if (currentHour > setrisetime[0] || (currentHour == setrisetime[0] && currentMinute >= setrisetime[1])) {
                if (currentHour < setsettime[0]
                        || (currentHour == setsettime[0] && currentMinute < setsettime[1])) {
                    result = true;
                }
                else {
                    result = false;
                }
            } else {
                result = false;
            }
        }
        else {
            if (currentHour >= 6) {
                if (currentHour < 18) {
                    result = true;
                }
                else {
                    result = false;
                }
            } else {
                result = false;
            }
        }
        return result;
    }

    public boolean ismIsShownDst() {
        return mIsShownDst;
    }

    public boolean ismRefreshCompleted() {
        return mRefreshCompleted;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ArrayList<CityListItem> list = DBHelper.getAllCityList(mCtx);
        String location = null;
        mFromActivityResult = true;
        if (999 == resultCode) {
            composeDBFullUI();
        } else {
            if (isShowLocating())
            {
                hideLocating();
            }

            mSetting = DBHelper.getSettings(mCtx);
            if (mSetting != null) {
                location = mSetting.getmLastSelectLocation();
            }

            if (requestCode == 1999 || requestCode == 2999) {
                try {
                    if (list.size() > 0) {
                        composeNotEmptyCityUI(location, list);
                    } else {
                        composeUi(list);
                    }
                } catch (Exception e) {
                    composeUi(list);
                }
            }
            else {
                try {
                    composeNotEmptyCityUI(location, list);
                } catch (Exception e) {
                    composeUi(list);
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        SLog.d("", " OCC ");
        setContentView(R.layout.widget_main);
        setActivityVisibleState(true);
        init();
        audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        mScenManager = new ScenManager(mCtx);
        // init sets the default drawing through mScenManager, so it runs once that is assigned.
        mScenManager.init();
        mScenManager.setmIsFirstAppearenceAnim(true);

        buildTimeMapAll();
        composeUi(DBHelper.getAllCityList(mCtx));
        setEventListener();
        // The mask view found in the new layout is made focusable after inflation.
        ImageView maskv = (ImageView) findViewById(R.id.frame_masking);
        maskv.setFocusable(true);
    }

    /**
     * Startup order: read resource flags, bind the service, set mCtx, inflate, register the
     * contacts observer, look up views, then load settings, create the scene, draw the clock and
     * compose the city UI once. Display size is read last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);   

        mUseCurrentLocation = getResources().getBoolean(R.bool.cts_search_new_location_while_refreshing);
        mIsShownDst = getResources().getBoolean(R.bool.dst_icon_shown);

        SLog.d("",
                "[b] csnlwr : " + (getResources().getBoolean(R.bool.cts_search_new_location_while_refreshing) ? 1 : 0));
        SLog.d("", "[b] vzw : " + (getResources().getBoolean(R.bool.verizon) ? 1 : 0));
        SLog.d("", "[b] dis : " + (getResources().getBoolean(R.bool.dst_icon_shown) ? 1 : 0));
        // Binds on the application context, using the service interface's class name as the intent
        // action and naming the service, as this platform binds explicit intents only;
        // mConnection registers the callback once connected.
        getApplicationContext().bindService(new Intent(IWeatherClockService.class.getName()).setClass(this,
                WeatherClockService.class), mConnection, Context.BIND_AUTO_CREATE);
        mCtx = this;
        mThemeName = this.getIntent().getStringExtra("com.samsung.sec.android.SAMSUNG_WIDGET.themename");
        SLog.d("", " theme -> " + mThemeName);
        // A missing theme extra becomes an empty string, so later code never sees null.
        if (null == mThemeName) {
            mThemeName = "";
        }

        display = Util.getWindowDisplay(this);
        width = display.getWidth();
        height = display.getHeight();
        if ((width > 480 || height > 800) && (width > 800 || height > 480)) {
            mThemeName = "AccuWeather (Weather Analog Clock 1)";
        }

        setContentView(R.layout.widget_main);

        setActivityVisibleState(true);

        getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, false, mObserver);
        init();

        audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mSetting = DBHelper.getSettings(mCtx);
        
        mScenManager = new ScenManager(mCtx);
        // init sets the default drawing through mScenManager, so it runs once that is assigned.
        mScenManager.init();

        buildTimeMapAll();

        // The frame shadow is hidden when WeatherClockApplication.getIsJBOS() is true.
        if (WeatherClockApplication.getIsJBOS()) {
            mFrame_shadow.setVisibility(View.GONE);
        }

        if(!createComposui)
        {
            composeUi(DBHelper.getAllCityList(mCtx));
            createComposui = true;
        }

        // Event
        setEventListener();
    }

    @Override
    protected void onDestroy() {
        SLog.d("", " onDestroy ");
        super.onDestroy();
        // cleanResource clears mService, so the callback is unregistered through this copy.
        IWeatherClockService service = mService;
        try {
            checkAutoScrollHandler();
            checkAutoRefreshHandler();
            try {
                getContentResolver().unregisterContentObserver(mObserver);
                cleanResource();
            } catch (Exception e) {
                SLog.e("", e.getLocalizedMessage());
            }
        } catch (Exception e) {
            SLog.e("", e.getLocalizedMessage());
        }
        finally {
            if (mBound) {
                if (service != null) {
                    try {
                        service.unregisterCallback(mCallback);
						if (mServiceHandler != null) {
							mServiceHandler.removeCallbacksAndMessages(null);
							mServiceHandler = null;
						}
                    } catch (RemoteException e) {
                    }
                }
                getApplicationContext().unbindService(mConnection);
                mBound = false;
            }
        }
    }

    @Override
    protected void onPause() {

        super.onPause();
        mFromActivityResult = false;
        createComposui = false;
        mFlickingDirection = 0;
        checkAutoScrollHandler();
        checkAutoRefreshHandler();
        mRefreshCompleted = true;
        SLog.d("", " onPause ");

        if(isFinishing())
        {
            SLog.d("", "isFinishing");
            DBHelper.updateLastSelectedLocation(this, "");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        final ArrayList<CityListItem> cityList = DBHelper.getAllCityList(mCtx);
        mSetting = DBHelper.getSettings(mCtx);
        SLog.setContext(this);
        SLog.d("", " onResume :: fU = " + firstUpdate + "  cEUi = " + createEventUi);

        final int cnt = cityList.size();
        boolean bUpdated = false;
        if (firstUpdate && mSetting != null && mSetting.getmNeedLocation() == 1 && cnt == 0) {

            mRefreshCanceled = false;
            checkAutoScrollHandler();
            checkAutoRefreshHandler();
            composeEmptyCityUI(false);

            Intent i = new Intent("com.sec.android.widgetapp.ap.hero.accuweather.action.MYCURRENTLOCATION");
            ComponentName cName = new ComponentName("com.sec.android.widgetapp.ap.hero.accuweather",
                    "com.sec.android.widgetapp.ap.hero.accuweather.service.AccuBCService");

            i.setComponent(cName);
            i.putExtra("FIRSTUPDATE", firstUpdate);
            i.putExtra("NETWORK_ONLY", true);
            i.putExtra("NREFRESH", false);
            mCtx.sendBroadcast(i);
            firstUpdate = false;
            bUpdated = true;
        }

        if (!bUpdated && cnt > 0) {
            checkAutoRefresh(true);
            startAutoScroll();
        }

        // After the first-location request, only the scroll setting is read; the timer starts
        // later through hideError or a successful response.
        if (bUpdated) {
            setAutoScrollTime();
        }

        SLog.d("", " onResume :: mFAR = " + mFromActivityResult + ", cC = " + createComposui + ", cEUI = " + createEventUi);
        if(!mFromActivityResult)
        {
            if(!createComposui)
            {
                if (mIsPlayAnim) {
                    // A flick animation cut off by the pause is replayed in the same direction.
                    mFlickingDirection = mflick;
                }
                createComposui = true;
                composeUi(cityList);

            }
        }

        if(!createEventUi)
        {
            // Same worker-thread path as updateEventUI: the code from preComposeEventUI reaches
            // mEventUiHandler 200 ms later as message 4112.
            new Thread() {
                public void run() {
                    super.run();
                    int preCondition = preComposeEventUI();
                    Message msg = Message.obtain();
                    msg.what = 4112;
                    Bundle b = new Bundle();
                    b.putInt("preCondition", preCondition);
                    msg.setData(b);
                    if (mEventUiHandler != null) {
                        mEventUiHandler.sendMessageDelayed(msg, 200);
                    }
                }
            }.start();
        }
    }

    public void setActivityVisibleState(boolean state) {
        mIsVisible = state;
    }

    /**
     * Copies the auto-scroll setting; when settings are not loaded, the previous value is kept.
     */
    public void setAutoScrollTime() {
        if (mSetting != null) {
            mAutoScrollTime = mSetting.getmAutoScroll();
        }
    }

    /**
     * Chinese locales (language starting with "zh") use makeTodayDate; all others use
     * Util.dateFormat in its short form.
     */
    public String setDateString(Calendar calendar) {
        String language = getBaseContext().getResources().getConfiguration().locale.getLanguage();
        String dateStr = null; 
        if(language != null)
        {
            if (language.toLowerCase().startsWith("zh")) {
                dateStr = makeTodayDate(calendar);
            }else{
                dateStr = Util.dateFormat(this.getApplicationContext(), calendar, false);
            }
        }else{
            dateStr = Util.dateFormat(this.getApplicationContext(), calendar, false);
        }
        
        return dateStr;
        
    }
    
    
    /**
     * Same choice as the one-argument version, with isFull passed to Util.dateFormat; the spoken
     * descriptions use the full form.
     */
    public String setDateString(Calendar calendar, boolean isFull) {
        String language = getBaseContext().getResources().getConfiguration().locale.getLanguage();
        String dateStr = null; 
        if(language != null)
        {
            if (language.toLowerCase().startsWith("zh")) {
                dateStr = makeTodayDate(calendar);
            }else{
                dateStr = Util.dateFormat(this.getApplicationContext(), calendar, isFull);
            }
        }else{
            dateStr = Util.dateFormat(this.getApplicationContext(), calendar, isFull);
        }
        
        return dateStr;
    }

    public DrawingInfo setDefaultDrawInfo() {
        // Installs a DrawingInfo with weather icon -1 and returns the one it replaced, or the new
        // one when there was none, so callers can restore it. It returns null when no ScenManager
        // exists.
        DrawingInfo predrawingInfo = null;
        DrawingInfo info = new DrawingInfo();
        info.setWeatherIcon(-1);

        if (mScenManager != null) {
            predrawingInfo = mScenManager.getDrawingInfo();
            mScenManager.setDrawingInfo(info);

            if(predrawingInfo == null) {
                predrawingInfo = info;
            }
        }
        return predrawingInfo;
    }

    public void setUiWithDatabaseData() {
        // Clears any error and shows the clock. A null list gets the default empty look with no
        // database query. Otherwise DBHelper is asked for the selected city's detail, and the
        // drawing happens later in mSetUIDataHandler; an empty but non-null list still shows the
        // hint and still queries.
        error.setVisibility(View.GONE);
        error_message.setVisibility(View.GONE);

        timezoneGroup.setVisibility(View.VISIBLE);

        mScenManager.ismSupportWidgetAnimation();

        datezone.setVisibility(View.VISIBLE);

        if (mCityList == null) {
            temper_zone.setVisibility(View.GONE);
            taptoaddcity.setVisibility(View.VISIBLE);
            weather_rain.setVisibility(View.INVISIBLE);

            weather_bg1.setImageResource(R.drawable.hero_default_bg);
            weather_bg2.setImageResource(R.drawable.hero_default_bg);
            weather_front1.setImageResource(R.drawable.trans);
            weather_front2.setImageResource(R.drawable.trans);
        }

        else {

            if (mCityList != null && mCityList.size() != 0) {
                temper_zone.setVisibility(View.VISIBLE);
                weather_icon.setVisibility(View.VISIBLE);
            } else {
                temper_zone.setVisibility(View.GONE);
            }

            if (mCityList != null && mCityList.size() >= 1) {
                taptoaddcity.setVisibility(View.GONE);
            } else {
                taptoaddcity.setVisibility(View.VISIBLE);

                weather_bg1.setImageResource(R.drawable.hero_default_bg);
                weather_bg2.setImageResource(R.drawable.hero_default_bg);
                weather_front1.setImageResource(R.drawable.trans);
                weather_front2.setImageResource(R.drawable.trans);
                weather_rain.setVisibility(View.INVISIBLE);
            }

            DBHelper.getDetailDataForMain(mCtx, mSelectedLocation, mSetUIDataHandler);

            // show or hide current location icon
            if (null != mSelectedLocation) {
                if (mSelectedLocation.equals("cityId:current")) {
                    if (null != tv_current) {
                        tv_current.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (null != tv_current) {
                        tv_current.setVisibility(View.INVISIBLE);
                    }
                }
            }
        }
    }

    public void setmIsPlayAnim(boolean mIsPlayAnim) {
        this.mIsPlayAnim = mIsPlayAnim;
    }

    // For accessbility
    public void setmTTScityname(String mTTScityname) {
        this.mTTScityname = mTTScityname;
    }

    // For accessbility
    public void setmTTStemp(String mTTStemp) {
        this.mTTStemp = mTTStemp;
    }

    // For accessibility
    public void setmTTStoScaleSetting(int mTTStoScaleSetting) {
        this.mTTStoScaleSetting = mTTStoScaleSetting;
    }

    // For accessbility
    public void setmTTSweatherText(String mTTSweatherText) {
        this.mTTSweatherText = mTTSweatherText;
    }

    public void setmflick(int flick) {
        mflick = flick;
    }

    /**
     * Reads cal_b, so makeTimeText must have run first; in 24-hour mode the label is hidden.
     */
    public void showAmPm1() {
        if (!DateFormat.is24HourFormat(this)) {
            am_pm.setVisibility(View.VISIBLE);
            if (cal_b.get(Calendar.AM_PM) == Calendar.AM) {
                am_pm.setText(R.string.time_am);
            } else {
                am_pm.setText(R.string.time_pm);
            }
        } else {
            am_pm.setVisibility(View.GONE);
        }

    }

    public void showAmPm2() {
        if (!DateFormat.is24HourFormat(this)) {
            am_pm2.setVisibility(View.VISIBLE);
            if (cal_b.get(Calendar.AM_PM) == Calendar.AM) {
                am_pm2.setText(R.string.time_am);
            } else {
                am_pm2.setText(R.string.time_pm);
            }
        } else {
            am_pm2.setVisibility(View.GONE);
        }
    }

    /**
     * Any positive value shows the first clock's summer-time icon; zero or negative hides it.
     */
    public void showDTSicon(int iconNo) {
        if (iconNo > 0) {
            summmerTime_icon.setVisibility(View.VISIBLE);
        } else {
            summmerTime_icon.setVisibility(View.GONE);
        }
    }

    public void showDTSicon2(int iconNo) {
        if (iconNo > 0) {
            summmerTime_icon2.setVisibility(View.VISIBLE);
        } else {
            summmerTime_icon2.setVisibility(View.GONE);
        }
    }

    /**
     * The handler is created on demand, and a tick is scheduled only with cities and a setting
     * above 0: 1 gives 5 seconds, anything else 10. Any pending tick is removed first, so repeated
     * calls never stack timers. With a single city a tick is still scheduled, but
     * AutoScrollHandler then stops.
     */
    public void startAutoScroll() {
        setAutoScrollTime();

        if (null == autoScrollerHandler) {
            autoScrollerHandler = new AutoScrollHandler();
        }

        if (mCityList != null && mCityList.size() > 0 && mAutoScrollTime > 0) {
            // 5sec
            if (mAutoScrollTime == 1) {
                interval = 5;
            } else {
                // 10sec
                interval = 10;
            }
            if (autoScrollerHandler != null) {
                autoScrollerHandler.removeMessages(1);
                autoScrollerHandler.sendEmptyMessageDelayed(1, interval * 1000);
            }
        }
    }

    /**
     * Builds the date for Chinese locales from the system date-format setting, falling back to
     * "mm-dd-yyyy", which the case-insensitive compare treats as "MM-dd-yyyy". Japanese and Korean
     * languages put the day of the week in parentheses. Others order day, month and weekday by the
     * format, and any format not listed adds the year with yearText. %te prints the day of the
     * month without zero padding; for example "dd-MM-yyyy" gives the upper-cased weekday, then
     * "5", dateText and the month. A null language leaves the result null.
     */
    public String makeTodayDate(Calendar calendar) {
        String dateFormat = Settings.System.getString(getContentResolver(), Settings.System.DATE_FORMAT);
        if (dateFormat == null || dateFormat.length() == 0) {
            dateFormat = "mm-dd-yyyy";
        }
        String monthString = DateUtils.getMonthString(calendar.get(Calendar.MONTH), DateUtils.LENGTH_MEDIUM);
        String dayString = DateUtils.getDayOfWeekString(calendar.get(Calendar.DAY_OF_WEEK), DateUtils.LENGTH_MEDIUM);
        String dateText = getResources().getString(R.string.date_text);
        String yearText = getResources().getString(R.string.year_text);
        String language = getBaseContext().getResources().getConfiguration().locale.getLanguage();
        
        String makedDate = null;
        if(language != null)
        {
            if (language.toLowerCase().startsWith("ja") || language.toLowerCase().startsWith("ko"))
            {
                if (dateFormat.equalsIgnoreCase("dd-MM-yyyy")) {
                    makedDate = String.format("%te%s %s %s%s%s", calendar, dateText, monthString, "(",
                            dayString.toUpperCase(), ")");
                } else if (dateFormat.equalsIgnoreCase("MM-dd-yyyy")) {
                    makedDate = String.format("%s %te%s %s%s%s", monthString, calendar, dateText, "(",
                            dayString.toUpperCase(), ")");
                } else {
                    makedDate = String.format("%s %te%s %s%s%s", monthString, calendar, dateText, "(",
                            dayString.toUpperCase(), ")");
                }
            }else
            {
                if (dateFormat.equalsIgnoreCase("dd-MM-yyyy")) {
                    makedDate = String.format("%s %te%s %s", dayString.toUpperCase(), calendar, dateText, monthString);
                } else if (dateFormat.equalsIgnoreCase("MM-dd-yyyy")) {
                    makedDate = String.format("%s %s %te%s", dayString.toUpperCase(), monthString, calendar, dateText);
                }else if (dateFormat.equalsIgnoreCase("yyyy-MM-dd")) {
                    makedDate = String.format("%s %te%s %s",  monthString, calendar, dateText, dayString.toUpperCase());
                }else {
                    makedDate = String.format("%s %tY%s %s %te%s", dayString.toUpperCase(), calendar, yearText,
                            monthString, calendar, dateText);
                }
            }
        }

        return makedDate;
    }
}
