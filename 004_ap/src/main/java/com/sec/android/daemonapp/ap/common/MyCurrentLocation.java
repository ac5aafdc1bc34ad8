/*
 * Resolves the device's current coordinates and turns them into a weather result for that place.
 * getLastLocation picks a provider, registers locationListener and arms a one-shot 30-second
 * Timer; the first fix goes through updateWithNewLocation, which stores the coordinates, cancels
 * the pending work and calls addCityWeatherFromProvider. That worker thread fetches and parses a
 * CityInfo, then getDetailInfo fetches the detail weather and posts message 200 to the caller's
 * handler; an empty city name instead detours through returnHandler to
 * addCityWeatherFromProvider_Deutsch. The fields th, mHttpThread, cancelRequested, info and
 * tempScale are shared by the caller's thread, the Timer thread, worker threads and HTTP
 * callbacks.
 */
package com.sec.android.daemonapp.ap.common;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;

import com.sec.android.daemonapp.ap.http.AdvancedHttpClient;
import com.sec.android.daemonapp.ap.http.HttpResponseHandler;
import com.sec.android.daemonapp.ap.info.CityInfo;
import com.sec.android.daemonapp.ap.info.DetailWeatherInfo;
import com.sec.android.daemonapp.ap.slog.SLog;

import java.io.FileInputStream;
import java.io.StringReader;
import java.net.URL;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.message.HeaderGroup;
import org.xml.sax.InputSource;

public class MyCurrentLocation {

    /**
     * Set by getCurrentProvider with network preferred over GPS; in this class it only feeds the
     * log tag.
     */
    private String mclsProvider;
    /**
     * Read by getCurrentLocation to decide which providers get locationListener;
     * getCurrentProvider assigns these only when a usable provider exists, so on failure earlier
     * values remain.
     */
    private boolean bGPSProvider = false;
    private boolean bNetworkProvider = false;

    private LocationManager networkLocationManager = null;
    private LocationManager gpsLocationManager = null;
//add LocationManager instance for detecting passive location.
    private LocationManager passiveLocationManager = null;
    /**
     * Last fix, or values set from outside; 0 until then, and performCurrentLocation and the
     * returnHandler retry read these fields directly.
     */
    private double latitude = 0;
    private double longitude = 0;
    /**
     * True once updateWithNewLocation receives a non-null fix; the timer task falls back to
     * performCurrentLocation only while this is false.
     */
    private boolean isLocation = false;
    private Context ctx;
    private AccuWeatherUrlManager urlManager;
    private AdvancedHttpClient httpClient;
    /**
     * 0 while a lookup runs normally; the timer acts on 1, and performGetCurrentLocation restarts
     * a lookup whenever it is non-zero.
     */
    private int cancelFlag = 0;
    private boolean isNewLocationApplied = true;
    /**
     * Stays null when key generation in the constructor throws; used only to encrypt coordinates
     * for a log line.
     */
    public Key mDecryptKey = null;
    /**
     * When true, getDetailInfo skips the SendUpdateRefreshParserDB broadcast but still posts its
     * result to the caller.
     */
    private boolean widgetUpdate = false;

    /**
     * Caller's handler: receives 200 with the weather bundle, 201 when no provider is enabled, and
     * 202 when the passive detection limit runs out.
     */
    Handler currentLocationHandler;
    /**
     * Reset to false by performGetCurrentLocation; when true, getCurrentProvider considers only
     * the network provider.
     */
    boolean networkOnly = false;

    /**
     * Built without a Looper argument, so it binds to the thread that constructs this object,
     * which must therefore have a Looper; the Timer thread posts here so getPassiveLocation runs
     * on that looper thread, as the Looper-less requestLocationUpdates overload requires.
     */
    Handler timeoutHandler = new Handler() {
        public void dispatchMessage(android.os.Message msg) {
            switch (msg.what) {
                case MG_PASSIVE_LOCATION_DETECTION:
                    getPassiveLocation();
                    break;
            }
            // Calling the superclass keeps normal dispatch to callbacks and handleMessage after
            // the passive request is made.
            super.dispatchMessage(msg);
        }
    };

    /**
     * Receives 7000 from the HTTP callback when the parsed city is empty and restarts the lookup
     * with the stored latitude and longitude fields rather than the strings of the original
     * request.
     */
    Handler returnHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 7000:
                    SLog.d("", "Handler MCL_CITYNAME_NULL ");
                    // The first parse's CityInfo is passed on so the retry can copy a city name
                    // into it and reuse its location for the detail request.
                    CityInfo info = msg.getData().getParcelable("cityinfo");
                    addCityWeatherFromProvider_Deutsch(String.valueOf(latitude), String.valueOf(longitude),
                            currentLocationHandler, info);
                    break;
            }
        }
    };

    /*hadnler from timetask.*/
    private final static int MG_PASSIVE_LOCATION_DETECTION = 1000;

    /*CurrentLocation*/
    private final static int MG_CURRENT_LOCATION = 202;
    /**
     * Milliseconds before 202 reaches the caller once passive detection starts; a passive fix
     * removes that pending message first.
     */
    private final static int MD_PASSIVE_LOCATION_DETECTION_TIME_LMT = 10000;



    /**
     * All three LocationManager fields receive the same system service; the field Handlers also
     * require this constructor to run on a Looper thread.
     */
    public MyCurrentLocation(Context ctx) {
        this.ctx = ctx;
        this.networkLocationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        this.gpsLocationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        this.passiveLocationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        this.urlManager = new AccuWeatherUrlManager(ctx);
        this.httpClient = new AdvancedHttpClient(ctx);

        try{
            // Each exception is only logged, leaving mDecryptKey null.
            mDecryptKey=LocalSecurity.generateKey(LocalSecurity.KEYDATA);
        }
        catch (InvalidKeyException e) {
            SLog.e("","InvalidKeyException");
        }catch (NoSuchAlgorithmException e) {
            SLog.e("","NoSuchAlgorithmException");
        }catch (InvalidKeySpecException e) {
            SLog.e("","InvalidKeySpecException");
        }
    }

    public void setWidgetUpdateCheck(boolean updateCheck) {
        this.widgetUpdate = updateCheck;
    }

    public boolean GetWidgetUpdateCheck() {
        return this.widgetUpdate;
    }

    public void setCancelFlag(int cancelFlag) {
        this.cancelFlag = cancelFlag;
    }

    public int getCencelFlag() {
        return this.cancelFlag;
    }

    public boolean isGetLocation() {
        return isLocation;
    }

    private void setIsLocation(boolean isLocation) {
        this.isLocation = isLocation;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /**
     * Returns 1 when a usable provider was found and 0 otherwise. Example: GPS on and network off
     * sets bGPSProvider true, bNetworkProvider false, mclsProvider to GPS, and returns 1; both off
     * leaves the flags untouched and returns 0.
     */
    private int getCurrentProvider() {
        SLog.d("", "MCL getCPrvdr@");
        int i = 0;
        if (!networkOnly) {
            boolean bGPS = gpsLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean bNetwork = networkLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            if (bGPS || bNetwork) {
                bGPSProvider = bGPS;
                bNetworkProvider = bNetwork;
                // When both are enabled mclsProvider names network, but both flags stay true, so
                // getCurrentLocation still registers with both.
                if(bNetworkProvider){
                    mclsProvider = LocationManager.NETWORK_PROVIDER;
                } else{
                    mclsProvider = LocationManager.GPS_PROVIDER;
                }
                // Reduced to a one-letter tag for the log line.
                String providerTag = mclsProvider.equals(LocationManager.NETWORK_PROVIDER) ? "N" : "G";
                SLog.d("", String.format("MCL getCPrvdr@1@mclsPrvdr:%s",providerTag ));
                i = 1;
            }
        }else{
            // Only the network flag is assigned here, so bGPSProvider keeps whatever an earlier
            // call left.
            boolean bNetwork = networkLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            if (bNetwork){
                bNetworkProvider = bNetwork;
                mclsProvider = LocationManager.NETWORK_PROVIDER;
                SLog.d("", String.format("MCL getCPrvdr@2@mclsPrvdr:N"  ));
                i = 1;
            }
        }
        return i;
    }

    /**
     * Registers the same listener with each enabled provider using minimum time and distance 0, so
     * every update is delivered; the first fix triggers cancelGetLastLocation, which unregisters
     * it from both. Must run on a Looper thread.
     */
    public void getCurrentLocation() {
        SLog.d("", "MCL getCL@");
        if (bGPSProvider) {
            SLog.d("", "MCL - Try get CL via G.P");
            gpsLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
        }
        if (bNetworkProvider) {
            SLog.d("", "MCL - Try get CL via N.P");
            networkLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
        }
    }

    /**
     * description - get location(latitude, longitude) via new passive provider.
     */
    public void getPassiveLocation(){
        SLog.d("", "MCL getPassiveCL@");
        // If the passive provider is disabled nothing is registered, and only the delayed 202
        // message reaches the caller.
        if(passiveLocationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER)){
            SLog.d("", "MCL - Try get CL via Passive");
            passiveLocationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0, 0, passiveLocationListener);
        }
    }


    /**
     * Entry point: condition 0 requests active updates and isDetectingTimeLimit enables the
     * passive fallback after the timer. A new lookup starts only when no worker thread is running
     * or an earlier run was cancelled; otherwise only the stored handler is replaced.
     */
    public void performGetCurrentLocation(Handler locationHandler, int condition,boolean isDetectingTimeLimit) {
        networkOnly=false;
        SLog.d("", "MCL pfGetCL@N.P:false");
        this.currentLocationHandler = locationHandler;

        if (th == null || !th.isAlive()||cancelFlag!=0) {
            locationHandler.removeMessages(MG_CURRENT_LOCATION);
            // Clearing the flag first means the timer's check for 1 reflects only a cancellation
            // made during this run.
            setCancelFlag(0);
            getLastLocation(locationHandler, condition,isDetectingTimeLimit);
        }
    }

    public void performCurrentLocation(Handler locationHandler) {
        SLog.d("", "MCL pfCL@");
        setCancelFlag(0);
            // This URL only gates the request; addCityWeatherFromProvider builds its own from the
            // same coordinates.
            URL url = this.urlManager.makeUrlForLocGetData(String.valueOf(latitude),
                    String.valueOf(longitude), false);

            if (url != null) {
                addCityWeatherFromProvider(String.valueOf(latitude), String.valueOf(longitude),
                        locationHandler);
            }

    }


    /**
     * Interrupt only sets the thread's flag; the thread ends early only if its code reacts to it.
     */
    public void stopHttpThread() {
        SLog.d("", "MCL stopHttpThrd@");
        if (mHttpThread != null) {
            if (mHttpThread.isAlive()) {
                mHttpThread.interrupt();
            }
            mHttpThread = null;
        }
    }

    /**
     * Holds the thread returned by httpClient.get for the location request so stopHttpThread can
     * interrupt it.
     */
    private Thread mHttpThread = null;
    /**
     * Last CityInfo parsed by either location request, overwritten by each response.
     */
    CityInfo info = null;
    int tempScale = 0;
    /**
     * Set by cancelGetLastLocation; the location-response callbacks and getDetailInfo's callback
     * drop their results while it is true.
     */
    boolean cancelRequested = false;

//    --------------------------------------------------------------------------------

    public void addCityWeatherFromProvider(final String latitude, final String longitude,
                                           final Handler locationHandler) {
        SLog.d("", "MCL adCtWthrFrmPrvdr@");
        // Cleared so a request started after a cancellation is processed.
        cancelRequested = false;
       // Network work runs off the caller's thread; the URL is built with flag false, unlike the
       // true used by addCityWeatherFromProvider_Deutsch.
       final Thread t = new Thread() {
            public void run() {
                HeaderGroup headerGroup = urlManager.makeHeader();
                URL url = urlManager.makeUrlForLocGetData(String.valueOf(latitude),
                        String.valueOf(longitude), false);
                if (url != null) {
                        if (mHttpThread == null) {
                            mHttpThread = new Thread();
                        }
                    // onReceive runs on whatever thread httpClient delivers on, so results reach
                    // the caller only through Handler messages.
                    Thread t = httpClient.get(0, ctx, url, headerGroup,
                            new HttpResponseHandler() {
                                public void onReceive(int position, int responseCode,
                                                      String responseStatus, String responseBody) {
                                    super.onReceive(position, responseCode, responseStatus,
                                                    responseBody);
                                    SLog.d("", "MCL adCtWthrFrmPrvdr@rsponCd" + responseCode);
                                    // Any other response code ends the chain with no message to
                                    // locationHandler.
                                    if (responseCode == 200) {
                                        SLog.d("", "MCL rsponCd:200 ok");
                                        if (cancelRequested == false) {
                                            AccuWeatherResponseParser parser =
                                                    new AccuWeatherResponseParser();
                                            info = null;
                                            info =
                                                    parser.parseDetailWeatherLocation(new InputSource(
                                                            new StringReader(responseBody)));

                                            if (info != null) {

                                                SLog.d("", "MCL parsDetlWherLoc info OK");
                                                // Read from the system settings with default 1 when
                                                // the key is absent; used for the detail URL and the
                                                // detail parser.
                                                tempScale =Settings.System.getInt(ctx.getContentResolver(), "aw_daemon_service_key_temp_scale", 1);
                                                info.setLatitude(latitude);
                                                info.setLongitude(longitude);
                                                info.setProvider(1);


                                                // Without a city name, retry through the alternate lookup.
                                                if (info.getCity() != null && !info.getCity().equals("")) {
                                                    // Success path: the first response body is forwarded
                                                    // and later broadcast as RESPONSE_BODY_INFO.
                                                    getDetailInfo(info, tempScale, locationHandler,
                                                            responseBody);
                                                } else {
                                                    SLog.d("", "info.getCity()==NULL");
                                                    // Dropping any queued 7000 leaves at most one
                                                    // pending retry.
                                                    returnHandler.removeMessages(7000);

                                                    Message msg = Message.obtain();
                                                    Bundle data = new Bundle();
                                                    data.putParcelable("cityinfo", info);
                                                    msg.what = 7000;
                                                    msg.setData(data);

                                                    // Hands the retry to returnHandler's looper thread,
                                                    // which starts addCityWeatherFromProvider_Deutsch.
                                                    returnHandler.sendMessage(msg);
                                                }
                                            }

                                        }
                                    }

                                }
                            });
                    mHttpThread = t;
                }
            }
        };
        // Only the newest worker is kept in th, which performGetCurrentLocation tests to decide
        // whether a lookup is running.
        if (th != null && th.isAlive()) {
            th.interrupt();
        }
        th = t;
        // Daemon status keeps this worker from holding the process open.
        t.setDaemon(true);
        t.start();
    }

    /**
     * Second request, keyed by cityInfo.getLocation() and tempScale; on 200 and a successful parse
     * it posts message 200 to locationHandler. A null cityInfo only logs and returns with no
     * message.
     */
    public void getDetailInfo(final CityInfo cityInfo, final int tempScale,
                              final Handler locationHandler, final String body_info) {
        final HeaderGroup headerGroup = urlManager.makeHeader();
        if (cityInfo == null) {
            SLog.d("", " cyInfo:" + cityInfo);
        } else {
            final URL url =
                    urlManager.makeUrlForGetDetailData(cityInfo.getLocation(), tempScale);
            final Thread t = new Thread() {
                public void run() {
                    if (url != null) {
                            if (mHttpThread == null) {
                                mHttpThread = new Thread();
                            }
                        httpClient.get(0, ctx, url, headerGroup,
                                new HttpResponseHandler() {
                                    public void onReceive(int position, int responseCode,
                                                          String responseStatus, String responseBody) {
                                        super.onReceive(position, responseCode, responseStatus,
                                                        responseBody);
                                        SLog.d("", "MCL getDetaIn@rsponCd" + responseCode);
                                        if (responseCode == 200 && cancelRequested == false) {
                                            SLog.d("", "MCL  getDetaIn@rsponCd:200 ok");
                                            AccuWeatherResponseParser parser = new AccuWeatherResponseParser();
                                            // Parse time is passed to the parser as the update
                                            // date.
                                            String updateDate = Util.getTimestamp();
                                            DetailWeatherInfo detailinfo = parser.parseDetailWeather(tempScale, responseBody,updateDate);
                                            if (detailinfo != null) {
                                                Message msg = Message.obtain();
                                                Bundle data = new Bundle();
                                                data.putParcelable("cityinfo", cityInfo);
                                                data.putParcelable("detailinfo", detailinfo);
                                                data.putParcelable("today", detailinfo.getTodayWeatherInfo());
                                                data.putString("cityxmlinfo", responseBody);
                                                msg.setData(data);
                                                msg.what = 200;
                                                // The bundle was already attached to msg, and these
                                                // puts still land in it. Example: getForcastSize()
                                                // of 5 adds keys "0" to "4".
                                                for (int i = 0; i < detailinfo.getForcastSize(); i++) {
                                                    data.putParcelable(String.valueOf(i),
                                                                       detailinfo.getForecastInfo(i));
                                                }
                                                // The broadcast goes out before the caller's
                                                // message.
                                                if(GetWidgetUpdateCheck() !=true) {
                                                    SendUpdateRefreshParserDB(ctx,responseCode, responseBody, cityInfo, position,body_info);
                                                }
                                                SLog.d("", "MCL getDetailInfo deinfo OK snd");
                                                locationHandler.sendMessage(msg);
                                            }
                                        }

                                    }
                                });
                    }
                }
            };
            // Replaces th the same way the location requests do, so starting the detail request
            // interrupts nothing still needed, as the calling worker has already queued its HTTP
            // call.
            if (th != null && th.isAlive()) {
                th.interrupt();
            }
            th = t;
            t.setDaemon(true);
            t.start();
        }
    }

    /**
     * Checks which widget app is idle: 0 sends nothing, 1 and 4 send the same action to two
     * different target packages, other values are ignored. The bundle carries both response
     * bodies, the city name, position and coordinates; cityInfo must be non-null.
     */
    public static void SendUpdateRefreshParserDB(Context context,int result,String body,CityInfo cityInfo,int position,String body_info) {
        int resultpagckage = Util.checkIdleWidgetApp(context);
        if(resultpagckage!=0) {
            SLog.d("", "SndUpdRfParrDB result:" + result + ", pckge:" + resultpagckage);
            Bundle bundle = new Bundle();
            bundle.putInt("RESPONSE_CODE", result);
            bundle.putString("RESPONSE_BODY", body);
            bundle.putString("RESPONSE_BODY_INFO", body_info);
            bundle.putString("CITY_NAME", cityInfo.getCity());
            bundle.putInt("POSITION", position);
            bundle.putString("LATITUDE", cityInfo.getLatitude());
            bundle.putString("LONGITUDE", cityInfo.getLongitude());
            switch(resultpagckage) {
                case 1:
                    Intent intentInternationalCurrentLocation = new Intent("com.sec.android.widgetapp.ap.hero.accuweatherdaemon.action.SYNC_CURRENT_LOCATION_WEATHER_DATA");
                    intentInternationalCurrentLocation.putExtras(bundle);
                    // setPackage limits delivery to that one package.
                    intentInternationalCurrentLocation.setPackage("com.sec.android.widgetapp.ap.hero.accuweather");
                    context.sendBroadcast(intentInternationalCurrentLocation);
                    break;
                case 4:
                    Intent intentWorldTownCurrentLocation = new Intent("com.sec.android.widgetapp.ap.hero.accuweatherdaemon.action.SYNC_CURRENT_LOCATION_WEATHER_DATA");
                    intentWorldTownCurrentLocation.putExtras(bundle);
                    intentWorldTownCurrentLocation.setPackage("com.sec.android.widgetapp.at.hero.accuweather");
                    context.sendBroadcast(intentWorldTownCurrentLocation);
                    break;
                default:
                    break;
            }
        }
    }

//    ======================================================================================
//    For deuschland Location

    /**
     * <pre>
     * Description
     * Get City Name First and Get Detail Info.
     * </pre>
     * @param latitude
     * @param longitude
     * @param locationHandler
     * @param temp_cityinfo
     */
    public void addCityWeatherFromProvider_Deutsch(final String latitude, final String longitude,
                                                   final Handler locationHandler, final CityInfo temp_cityinfo) {
        SLog.d("", "MCL adCtWthrFrmPrvdr@Deutsch");
        // Same flow as addCityWeatherFromProvider but with URL flag true, and the parsed city name
        // is copied into temp_cityinfo; the detail request then uses temp_cityinfo, so the
        // location from the first response drives the detail URL.
        cancelRequested = false;
        final Thread t = new Thread() {
            public void run() {
                HeaderGroup headerGroup = urlManager.makeHeader();
                URL url = urlManager.makeUrlForLocGetData(String.valueOf(latitude),
                        String.valueOf(longitude), true);
                if (url != null) {
                        if (mHttpThread == null) {
                            mHttpThread = new Thread();
                        }
                    Thread t = httpClient.get(0, ctx, url, headerGroup,
                            new HttpResponseHandler() {
                                public void onReceive(int position, int responseCode,
                                                      String responseStatus, String responseBody) {
                                    super.onReceive(position, responseCode, responseStatus,
                                                    responseBody);
                                    SLog.d("", "MCL adCtWthrFrmPrvdr@Deutsch rsponCd" + responseCode);
                                    if (responseCode == 200) {
                                        SLog.d("", "MCL Deutsch rsponCd:200 ok");
                                        if (cancelRequested == false) {
                                            AccuWeatherResponseParser parser =
                                                    new AccuWeatherResponseParser();
                                            info = null;
                                            info =
                                                    parser.parseDetailWeatherLocation(new InputSource(
                                                            new StringReader(responseBody)));

                                            if (info != null) {
                                                SLog.d("", "MCL Deutsch parsDetlWherLoc info OK");
                                                tempScale = Settings.System.getInt(ctx.getContentResolver(), "aw_daemon_service_key_temp_scale", 1);
                                                info.setLatitude(latitude);
                                                info.setLongitude(longitude);
                                                info.setProvider(1);
                                                SLog.i("", "MCL Deutsch info.getCity():" + info.getCity());
                                                // temp_cityinfo comes from the 7000 message bundle
                                                // and must be non-null here.
                                                temp_cityinfo.setCity(info.getCity());
                                                // Here the retry's response body becomes body_info
                                                // for the broadcast.
                                                getDetailInfo(temp_cityinfo, tempScale, locationHandler,
                                                        responseBody);
                                            }
                                        }
                                    }
                                }
                            });
                    mHttpThread = t;
                }
            }
        };
        if (th != null && th.isAlive()) {
            th.interrupt();
        }
        th = t;
        t.setDaemon(true);
        t.start();
    }
//========================================================================================
    /**
     * <pre>
     * description-
     * 1. check Provider
     * 2. get Current-Location (lat/long)
     * 3. TimerTask for 30 Sec.
     * </pre>
     * @param resultHandler
     * @param condition
     */
    public void getLastLocation(Handler resultHandler, final int condition,final boolean isDetectingTimeLimit) {
        SLog.d("", "MCL getLLoc@");
        this.currentLocationHandler = resultHandler;
        // Only 1 or 0 is returned.
        int resultProvider = getCurrentProvider();
        if (1==resultProvider) {
            // Any other condition skips the listeners, yet the timer below is still armed.
            if (condition==0) {
                getCurrentLocation();
            }
           if (timer != null) {
               timer.cancel();
           }
           final Timer lookupTimer = new Timer();
           timer = lookupTimer;
           // Runs once, 30000 ms later, on the Timer's own thread, which ends with it.
           timer.schedule(new TimerTask() {
                @Override
                public void run() {
                        // With no fix and cancelFlag set to 1 through setCancelFlag, the stored
                        // coordinates are used instead; cancelGetLastLocation cancels this timer
                        // before it sets the flag.
                        if (true!= isGetLocation()&&1 == getCencelFlag()) {
                            SLog.d("", "MCL getLLoc@cnclFlag:1");
                            performCurrentLocation(currentLocationHandler);
                        }
                        if(isDetectingTimeLimit){
                            // Posted rather than called directly so the passive request runs on
                            // timeoutHandler's looper thread.
                            Message msg = timeoutHandler.obtainMessage(MG_PASSIVE_LOCATION_DETECTION);
                            timeoutHandler.sendMessage(msg);
                            SLog.d("", "MCL isDetectingTmLmit");
                            // 202 reaches the caller after 10 seconds unless a passive fix removes
                            // it first.
                            currentLocationHandler.sendEmptyMessageDelayed(MG_CURRENT_LOCATION, MD_PASSIVE_LOCATION_DETECTION_TIME_LMT);
                            // The passive listener goes when its time is up.
                            timeoutHandler.postDelayed(new Runnable() {
                                public void run() {
                                    passiveLocationManager.removeUpdates(passiveLocationListener);
                                }
                            }, MD_PASSIVE_LOCATION_DETECTION_TIME_LMT);
                        }
                        // Active listeners are removed whether or not a fix arrived.
                        removeLocationListener();
                        lookupTimer.cancel();
                }
            }, 30000);
        } else {
            SLog.d("", "PrvdrErr!!");
            // 201 tells the caller no provider is enabled; no timer or listener is started.
            this.currentLocationHandler.sendEmptyMessage(201);
        }
    }


    /**
     * The single pending 30-second task; cancelGetLastLocation cancels it.
     */
    Timer timer;
    /**
     * Latest worker thread; each request interrupts and replaces it.
     */
    Thread th;

    /**
     * cancelRequested is set first so in-flight callbacks drop their results, then listeners,
     * timer, worker and HTTP thread are stopped; the flag value is recorded for
     * performGetCurrentLocation and the timer check.
     */
    public void cancelGetLastLocation(int cancelFlag) {
        SLog.d("", "MCL cnclGetLLoc@");
        cancelRequested = true;
        removeLocationListener();
        passiveLocationManager.removeUpdates(passiveLocationListener);
        if (timer != null) {
            timer.cancel();
        }
        setCancelFlag(cancelFlag);
        if (th != null) {
            th.interrupt();
            th = null;
        }
        stopHttpThread();
    }



//    --------------------------------------------------------------------------------

    private void updateWithNewLocation(Location location) {
        SLog.d("", "MCL udWithNL@");
        String encryptedLongitude = null;
        String encryptedLatitude = null ;
        if (location != null) {
            setLatitude(location.getLatitude());
            setLongitude(location.getLongitude());
            setIsLocation(true);

                // Called with 0 before the new request, stopping listeners and the timer so no
                // second fix or timer fallback follows; the request started below clears
                // cancelRequested again.
                cancelGetLastLocation(0);

 try{
     // Hex-encoded ciphertext exists only for the log line; on the caught exception the values
     // stay null and are logged as such.
     encryptedLongitude = toHexString(LocalSecurity.Encrypt(mDecryptKey, String.valueOf(getLongitude())));
     encryptedLatitude = toHexString(LocalSecurity.Encrypt(mDecryptKey, String.valueOf(getLatitude())));
 }catch (InvalidAlgorithmParameterException e){
     SLog.e("","InvalidAlgorithmParameterException");
 }


            // N for network, G for GPS, P for any other provider, passive included.
            String providerTag = location.getProvider().equals(LocationManager.NETWORK_PROVIDER) ? "N" : (location.getProvider().equals(LocationManager.GPS_PROVIDER) ? "G":"P");
            boolean file;
            try{
                // Opening the file only tests for its existence; it gates whether the coordinate
                // line is logged.
                FileInputStream fis = new FileInputStream("/mnt/sdcard/widgetgetlog.txt");
                SLog.d("", "LF_success!!!");
                file = true;
                fis.close();
            } catch(Exception e){
                SLog.i("", "Exception : "+ e);
                file = false;
            }
            SLog.d("","file is " +file);

            if(file){
                SLog.d("", String.format("MCL - %s, %s, P: " + providerTag , encryptedLatitude,  encryptedLongitude));
                SLog.d("", "!!file is exisist");
            }else{
                SLog.d("", "file is not found!!");
            }

            // Uses the fields just set from this fix.
            addCityWeatherFromProvider(String.valueOf(latitude), String.valueOf(longitude),
                    currentLocationHandler);
        } else {
            // A null fix only clears isLocation; nothing is requested.
            setIsLocation(false);
        }
    }

    /**
     * Two lowercase hex digits per byte, high nibble first; masking before shifting avoids sign
     * extension. Example: byte -1 gives 0xF0>>4 = 15 and 0x0F = 15, so "ff"; byte 10 gives "0a".
     * Null returns null and an empty array returns "".
     */
    final public static String toHexString(byte bytes[]) {
        if (bytes == null)
            return null;

        StringBuffer buf = new StringBuffer();

        for (int i = 0; i < bytes.length; i++) {
         buf.append(Integer.toString((bytes[i] & 0xf0) >> 4, 16));
         buf.append(Integer.toString((bytes[i] & 0x0f), 16));
      }
      return buf.toString();
   }

//   ----------------------------------------------------------------------------------------------------
    /**
     * Listeners For Current Location Using Multi Providers.
     */
    //    Normal Listener
    private final LocationListener locationListener = new LocationListener() {
        public void onLocationChanged(Location location) {
            SLog.d("", "MCL LocListener@onLocChanged@");
            updateWithNewLocation(location);
        }

        public void onProviderDisabled(String provider) {
            SLog.d("", String.format("MCL LocListener@onPrvdrDisab@prvdr:%s", provider));
        }

        public void onProviderEnabled(String provider) {
            SLog.d("", String.format("MCL LocListener@onPrvdrEnab@prvdr:%s", provider));
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
            SLog.d("", String.format("MCL LocListener@onSttsChngd:%s / %d / %s", provider, status,
                                     extras.toString()));
        }
    };

    /**
     * Removes locationListener from both active registrations; the passive listener is removed
     * by its own callback, by cancelGetLastLocation and when its time is up.
     */
    public void removeLocationListener() {
        SLog.d("", "MCL remLocListener");
        if (this.networkLocationManager != null) {
                this.networkLocationManager.removeUpdates(locationListener);
        }
        if (this.gpsLocationManager != null) {
                this.gpsLocationManager.removeUpdates(locationListener);
        }
    }
    //--------------------------------------------------------------------------------

    private final LocationListener passiveLocationListener = new LocationListener() {

        @Override
        public void onLocationChanged(Location location) {
            SLog.d("", "MCL LocListener@onLocChngd@Passive");

            // A non-null fix runs cancelGetLastLocation, which removes the passive registration;
            // a null one doesn't, so it is removed explicitly below.
            updateWithNewLocation(location);

            // The fix arrived in time, so the pending 202 is withdrawn.
            currentLocationHandler.removeMessages(MG_CURRENT_LOCATION);
            if(passiveLocationManager !=null){
                SLog.d("", "MCL LocListner@remUd_PassiveLocListener");
                passiveLocationManager.removeUpdates(passiveLocationListener);
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
            SLog.d("", String.format("MCL LocListener@onPrvdrDisab@prvdr:%s", provider));
        }

        @Override
        public void onProviderEnabled(String provider) {
            SLog.d("", String.format("MCL LocListener@onPrvdrEnab@prvdr:%s", provider));
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            SLog.d("", String.format("MCL LocListener@onSttsChngd@prvdr:%s / %d / %s", provider, status,
                                     extras.toString()));
        }

    };
}
