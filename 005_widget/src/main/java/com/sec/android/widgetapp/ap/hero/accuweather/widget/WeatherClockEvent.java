/*
 * Holds the result of a birthday lookup in the contacts data: whether a match was found, whether
 * it came from the user's profile or from other contacts, the raw contact id and when the match
 * was recorded. findContactsEvent runs the query on a new thread, parses each stored event date
 * with getMonthAndDay, fills the fields from the first row dated today and then signals the
 * caller's Handler with message 0 whether or not anything matched. checkEventDate later tells
 * whether the recorded match still falls on the current day, and checkContactProviderAvailible
 * lets a caller test the provider before querying.
 */
package com.sec.android.widgetapp.ap.hero.accuweather.widget;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Data;

import com.sec.android.widgetapp.ap.hero.accuweather.widget.slog.SLog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.StringTokenizer;

public class WeatherClockEvent {

	private boolean bInit;
	private final int type_none = -1;
	private String contactName;
	private int contactCount;
	private final int type_myprofile = 1;
	private final int type_friend = 2;
	private long contactId;
	private int type;
	private long dateMilli;

	public WeatherClockEvent() {
		init();
	}
	
	/**
	 * A null cursor reports false; an empty status table leaves status at 0 and so reports true.
	 */
	public static boolean checkContactProviderAvailible(Context context) {
        int status = 0;
        Cursor cursor =context.getContentResolver().query(ContactsContract.ProviderStatus.CONTENT_URI,new String[]{"status","data1"},null,null,null);
                       if(cursor == null){
                               SLog.e("", "checkContactProviderAvailible getContentResolver is NULL cursor!");                                
                               return false;
                       }
                       try {
                               if(cursor.moveToFirst()) {
                                      status = cursor.getInt(0);
                               }
                       } finally {
                               cursor.close();
                       }
                       // status 0 (normal) or 4 (no accounts, no contacts) means the provider can be queried
                       if (status == 0 || status == 4) {
                               return true;
                       }
                       SLog.e("", "Contact DB busy!!!. checkContactQueryAvailible : status = " + status);
                       return false;
	}

	/**
	 * Resets to the no-event state, with type_none marking that nothing was found.
	 * findContactsEvent does not call this, so an earlier match survives a lookup that finds
	 * nothing unless the caller resets first.
	 */
	public void init() {
		bInit = false;
		contactName = null;
		contactCount = 0;
		contactId = 0;
		type = type_none;
		dateMilli = 0;
	}


	/**
	 * Sets four fields together; type and date are set separately by the caller.
	 */
	public void buildEventInfo(boolean bInit, String contactName,
			int contactCount, long contactId) {
		setInit(bInit);
		setContactName(contactName);
		setContactCount(contactCount);
		setContactId(contactId);

	}

	public boolean getInit() {
		return bInit;
	}

	public void setInit(boolean bInit) {
		this.bInit = bInit;
	}

	public void setContactName(String contactName) {
		this.contactName = contactName;
	}

	public void setContactCount(int contactCount) {
		this.contactCount = contactCount;
	}

	public long getContactId() {
		return contactId;
	}

	public void setContactId(long contactId) {
		this.contactId = contactId;
	}

	public void setDate(long dateMilli) {
		this.dateMilli = dateMilli;
	}
	
	public long getDate() {
		return dateMilli;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public static interface EventQuery {
		Uri URI = Data.CONTENT_URI;
		Uri profile_uri = Uri.withAppendedPath(
				ContactsContract.AUTHORITY_URI, "profile/data");
		String[] COLUMNS = new String[] { Data.RAW_CONTACT_ID, Data.MIMETYPE,
				Data.DISPLAY_NAME, Data.DATA1, Data.DATA2,
				"account_type" };

		String[] CONTACTS_COLUMNS = new String[] { Data.RAW_CONTACT_ID,
				Data.DATA1 };
		String[] PROFILE_COLUMNS = new String[] { Data.RAW_CONTACT_ID,
				Data.MIMETYPE, Data.DISPLAY_NAME, Data.DATA1, Data.DATA2 };

		/**
		 * Selection arguments fill the placeholders in findContactsEvent in order: mimetype, then
		 * the birthday event type for data2, and for FRIEND_VALUE two account_type values.
		 */
		String[] MYPROFILE_VALUE = new String[] {
				CommonDataKinds.Event.CONTENT_ITEM_TYPE,
				String.valueOf(CommonDataKinds.Event.TYPE_BIRTHDAY) };
		String[] FRIEND_VALUE = new String[] {
				CommonDataKinds.Event.CONTENT_ITEM_TYPE,
				String.valueOf(CommonDataKinds.Event.TYPE_BIRTHDAY),
				"vnd.sec.contact.phone", "com.google" };
	}
	
	/**
	 * Compares the year, month and day of the recorded time with now, ignoring the hour. After
	 * init dateMilli is 0, which lies in 1970 and so never matches today.
	 */
	public boolean checkEventDate() {
		boolean birthdayValid = true;
		
		Calendar e = Calendar.getInstance();
		e.setTimeInMillis(dateMilli);
        Calendar t = Calendar.getInstance();       
		
		// Calendar.DATE and DAY_OF_MONTH are the same field, so both sides compare day of month.
		if ((e.get(Calendar.YEAR) != t.get(Calendar.YEAR)) || (e.get(Calendar.MONTH) != t.get(Calendar.MONTH)) || (e.get(Calendar.DAY_OF_MONTH)!=t.get(Calendar.DATE))) 
		{
			birthdayValid = false;
			SLog.d("","cED : e = "+ e.getTimeInMillis() + ", t = "+t.getTimeInMillis());
		}
		return birthdayValid;		
	}

	public void findContactsEvent(Context context, final int event_type/* 1:my, 2:friend */, final Handler eventhandler) {

        // The query runs off the calling thread and the fields are written from this worker, so
        // the Handler message is the signal that they are final.
        Thread thread = new Thread(new Runnable() {
                public void run() {
        
		Cursor cursor = null;
		
		Calendar today = Calendar.getInstance();
		SLog.d("", " FCE type = "+event_type);
		
			// Profile rows use PROFILE_COLUMNS, where index 3 is the date and index 0 the raw
			// contact id; other contacts use CONTACTS_COLUMNS, where the date is index 1.
			if (event_type == type_myprofile) {
				cursor = context.getContentResolver().query(
						EventQuery.profile_uri, EventQuery.PROFILE_COLUMNS,
						"mimetype=? AND data2=? ",
						EventQuery.MYPROFILE_VALUE, null);
			} else {
				cursor = context
						.getContentResolver()
						.query(EventQuery.URI,
								EventQuery.CONTACTS_COLUMNS,
								"mimetype=? AND data2=? AND (account_type=? OR account_type=?)",
								EventQuery.FRIEND_VALUE, "display_name ASC");
			}

			// Check if the cursor has any data in it
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					SLog.d("", " FCE count = "+cursor.getCount());
					do {
						if (event_type == type_myprofile) { // My profile
							
							String eventDate = cursor.getString(3);
							SLog.d("", " FCE(my) eventDate = "+eventDate);
							int md[] = getMonthAndDay(eventDate);
							
							if (md != null) {
								SLog.d("", "FCE(my) = "+md[0]+","+md[1]+"("+cursor.getLong(0) + ")");
								// Calendar months start at 0, hence the +1: on 25 December MONTH
								// is 11, so a parsed 12-25 matches.
								if ((md[0] == (today.get(Calendar.MONTH) + 1))
										&& (md[1] == today.get(Calendar.DATE))) {
									buildEventInfo(true, null, 0, cursor.getLong(0));
									setType(type_myprofile);
									setDate(Calendar.getInstance().getTimeInMillis());
									break;
								}
							}
							
						} else {	 // Friends
					
						 String eventDate = cursor.getString(1);
						 SLog.d("", " FCE(friends) eventDate = "+eventDate);
						 int md[] = getMonthAndDay(eventDate);
						
						 if (md != null) {
						 SLog.d("", "FCE(friends) = "+md[0]+","+md[1]+"("+cursor.getLong(0) + ")");
						 if (md[0] == (today.get(Calendar.MONTH) + 1) && md[1] == today.get(Calendar.DATE)) {
							 // A friend match records contact id 0, so getContactId identifies
							 // only profile matches.
							 buildEventInfo(true, null, 0, 0);
							 setType(type_friend);
							 setDate(Calendar.getInstance().getTimeInMillis());
							 break;
						 		}
						 	}
						}
					} while (cursor.moveToNext() == true);
				}
				// The loop ends here both after a match's break and after the last row.
				cursor.close();
			}	
	
                                      // Message 0 is sent on every path, match or not, so the
                                      // receiver must check getInit or getType.
                                      if(eventhandler != null) {
                                              eventhandler.sendEmptyMessage(0);
                                       }
				SLog.i("", " FCE sendEM(0) ");
			}               
		});               
      
        thread.start();
	}

	/**
	 * Returns {month, day} as written in the string, month starting at 1, or null when no pair can
	 * be read. Accepted forms are eight or more digits read as yyyyMMdd, e.g. "19901225" gives
	 * {12, 25}, or fields split by '-', '.' or '/', tried in that order, where three or more
	 * fields take the second and third, e.g. "1990-12-25", and exactly two take both, e.g.
	 * "--12-25", since empty tokens are skipped.
	 */
	public int[] getMonthAndDay(String eventDate) {

		int md[] = null;

		if (eventDate == null) {
			return null;
		}

		ArrayList<String> strArray = new ArrayList<String>();
		String strMonth = null, strDate = null;

		// A time part, as in "2012-12-25T00:00:00", is dropped before parsing.
		if (eventDate.contains("T")) {				
			eventDate = eventDate.split("T")[0];	
		}
		
		if (eventDate == null) {
			return null;
		}

		if (eventDate.matches("^[0-9]+$")) {
			if (eventDate.length() >= 8) {
				strMonth = eventDate.substring(4, 6);
				strDate = eventDate.substring(6, 8);
			}
		} else {

			StringTokenizer pattern = new StringTokenizer(eventDate, "-");
			if (pattern.countTokens() > 1) {
				while (pattern.hasMoreTokens()) {
					strArray.add(pattern.nextToken());
				}
			} else {

				pattern = new StringTokenizer(eventDate, ".");

				if (pattern.countTokens() > 1) {
					while (pattern.hasMoreTokens()) {
						strArray.add(pattern.nextToken());
					}
				} else {
					pattern = new StringTokenizer(eventDate, "/");
					if (pattern.countTokens() > 1) {
						while (pattern.hasMoreTokens()) {
							strArray.add(pattern.nextToken());
						}
					}
				}
			}

			if (strArray.size() >= 3) {
				strMonth = strArray.get(1);
				strDate = strArray.get(2);
			} else if (strArray.size() == 2) {
				// 12-25

				strMonth = strArray.get(0);
				strDate = strArray.get(1);
			}
		}

		if ((strMonth != null) && (strDate != null)) { // 12-25 (month-day)
			try {
				md = new int[2];
				// Values are not range-checked; "1990-13-40" returns {13, 40}, which simply never
				// matches a date.
				md[0] = Integer.valueOf(strMonth);
				// Only the day is cut to two characters, so "25abc" reads 25, while extra
				// characters in the month throw and yield null.
				if (strDate.length() > 2) {
					strDate = strDate.substring(0, 2);
				}
				md[1] = Integer.valueOf(strDate);
			} catch (NumberFormatException e) {
				SLog.e("", "getM&D : invalid value");
				e.printStackTrace();
				strArray.clear();
				return null;
			}
		}

		// md is still null here when no separator split the string or the digit form had fewer
		// than eight characters.
		if (md == null) {
			SLog.e("", "getM&D : invalid value : [" + strMonth + "," + strDate
					+ "]");
		}
		strArray.clear();
		return md;
	}
}
