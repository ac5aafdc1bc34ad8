/*
 * Builds the request URLs and headers for a weather web service: a city lookup by latitude and
 * longitude, and a detail query by location key. Each URL can carry a language parameter taken
 * from the device locale. Coordinates are rounded to two decimals before use. In the lookup path
 * they are also encrypted with the key made in the constructor and logged as hex when a marker
 * file exists. Both URLs are built by makeUrl, which a system property can point at another base.
 */
package com.sec.android.daemonapp.ap.common;

import android.content.Context;
import android.net.Uri;

import com.sec.android.daemonapp.ap.slog.SLog;

import java.io.FileInputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import org.apache.http.message.BasicHeader;
import org.apache.http.message.HeaderGroup;

public class AccuWeatherUrlManager {
	
	/**
	 * Wraps the fixed key bytes as an AES key for the coordinate logging; if that throws,
	 * mDecryptKey stays null.
	 */
	public AccuWeatherUrlManager(Context ctx){
		context = ctx;
		try {
			mDecryptKey = LocalSecurity.generateKey(LocalSecurity.KEYDATA);
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (InvalidKeySpecException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * A new group is made on each call, so a caller can add headers to it without touching any
	 * other request.
	 */
	public HeaderGroup makeHeader() {
		HeaderGroup hg = new HeaderGroup();

		hg.addHeader(new BasicHeader("User-Agent", "SAMSUNG-Android"));
		hg.addHeader(new BasicHeader("Accept", "*,*/*"));
		hg.addHeader(new BasicHeader("Content-Type", "text/xml"));

		return hg;
	}
	
	public Key mDecryptKey;
	/**
	 * checkDeutch reads index 9 of this table, which is "de".
	 */
	String[] lang = {
			"", "en", "es", "fr", "da", "pt", "nl", "no", "it", "de", "sv", "fi",
			"HKUTF", "SIMUTF", "TAIUTF", "es-ar",
			"LATIN SPANISH", 
			"sk", "ro", "cs", "hu", "pl", "ca", "pt-br", "hi", "ru", "ar",
			"el",	"en-gb", "ja", "ko", "tr", "fr-ca", "he"			
	};
	
	
	/**
	 * Returns "&langid=9" only when the locale's language, lowercased and trimmed, equals lang[9];
	 * otherwise nothing is appended, so callers can always concatenate the result. Example: locale
	 * de_DE gives "&langid=9", and en_US gives no parameter.
	 */
	public String checkDeutch(){
		String result = "";
		String lnaguage = context.getResources().getConfiguration().locale.getLanguage();
		
		if(lnaguage != null && !lnaguage.equals("")){
			if(lang[9].equals(lnaguage.toLowerCase().trim())){
				result = "&langid=9";
			}
		}
		return result;
		
	}

	private Context context;

	/**
	 * Rounds both values to two decimals with HALF_DOWN, so 37.125 becomes 37.12 and 37.126
	 * becomes 37.13, then builds an https URL on port 443. Input that is not numeric after
	 * encoding makes new BigDecimal throw NumberFormatException, which is not caught here. Returns
	 * null when the URL is malformed.
	 */
	public URL makeUrlForLocGetData(String latitude, String longitude, boolean dontUseLangId) {
		URL url = null;
		try {
			latitude = Uri.encode(latitude);
			longitude = Uri.encode(longitude);
			
			BigDecimal b_latitude = new BigDecimal(latitude);
			BigDecimal b_longitude = new BigDecimal(longitude);
			BigDecimal setLatitude = b_latitude.setScale(2,RoundingMode.HALF_DOWN);
			BigDecimal setLongitude = b_longitude.setScale(2,RoundingMode.HALF_DOWN);
			
			// Logs the rounded values, the same ones placed in the query.
			printLogLatitudenLongitude(setLatitude.toString(), setLongitude.toString());
	    	String langId = "";
	    	// dontUseLangId drops the language parameter for this request only.
	    	if (!dontUseLangId) {
				langId = checkDeutch();
			}
						
			url = makeUrl(
					"https",
					"samsungmobile.accu-weather.com",
					443,  	
					String.format("/widget/samsungmobile/city-find.asp?returnGeoPosition=1&latitude=%s&longitude=%s" + langId, 
							setLatitude.toString(), setLongitude.toString())); 

		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		// Only host and path are logged, which keeps the coordinates in the query out of the log.
		if(url != null){
			SLog.i("", "MCL URL>> " + url.getHost() + url.getPath());
			SLog.d("", "MCL have URL!!");
		}
		return url;
	}
	
	/**
	 * Uses plain http on port 80. Location is percent-encoded first, so spaces or '&' cannot split
	 * the query, and tempScale fills metric=%d. The language check always applies here.
	 */
	public URL makeUrlForGetDetailData(String location, int tempScale){
		URL url = null;
		try {			
			location = Uri.encode(location);
			String langId = checkDeutch();
			SLog.d("", " makeUrlDetailData tS = " + tempScale );
			
			url = makeUrl("http", "samsungmobile.accu-weather.com", 
					80, String.format("/widget/samsungmobile/weather-data.asp?metric=%d&location=%s" + langId, 
							tempScale, location));

		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return url;
	}
	
	
	
	// The setting weather.base (a system property such as http://127.0.0.1:8080) points both
	// requests at another server; unset, they go to the host given.
	private static URL makeUrl(String protocol, String host, int port, String file) throws MalformedURLException {
		// With weather.base set, protocol, host and port are ignored and file is appended as is;
		// file already starts with '/', so base should have no trailing slash.
		String base = System.getProperty("weather.base");
		return base == null ? new URL(protocol, host, port, file, null) : new URL(base + file);
	}

	// Logs the encrypted coordinates only when the marker file exists on the SD card.
	private void printLogLatitudenLongitude(String latitude, String longitude){
		byte[] encryptedLongitude = null;
		byte[] encryptedLatitude = null;

		// Encryption runs before the file check, so it happens even when nothing is logged.
		try {
			encryptedLongitude = LocalSecurity.Encrypt(mDecryptKey, longitude);
			encryptedLatitude = LocalSecurity.Encrypt(mDecryptKey, latitude);
		} catch (InvalidAlgorithmParameterException e) {
			e.printStackTrace();
		}

		
		FileInputStream fis;
		boolean file = false;
		// Opening the stream only tests whether the file exists. It is closed at once, and any
		// exception, including a missing file, means the coordinates are not logged.
		try {
			fis = new FileInputStream("/mnt/sdcard/widgetgetlog.txt");
			SLog.d("", "success!!!");
			file = true;
			fis.close();
		} catch (Exception e) {
			SLog.e("", "Exception : " + e);
			file = false;			
		}
		
		if (file) {
			SLog.d("", "!!file is exisist. file is " + file);
			// The hex strings are of the encrypted bytes, not of the plain coordinates.
			SLog.d("", "-- MCL --  Latitude : " + Util.toHexString(encryptedLatitude) + "Longitude" + Util.toHexString(encryptedLongitude));
		} else {
			SLog.d("", "file is not found!!");
		}
	}
	
}
