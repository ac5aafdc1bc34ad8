/*
 * Turns weather XML responses into weather and city objects with SAX. parseDetailWeather runs
 * ParserHandlerSingle over a response string; the handler writes its result into the shared info
 * field, which the method then returns. parseDetailWeatherLocation runs ParserHandlerList, which
 * fills the shared lstResult list, and returns its first city. Both handlers switch on a tag's
 * index: start events raise flags or keep attributes, character events append text to the buffers
 * the flags select, and end events turn buffers into values. Any exception during a parse,
 * including a number that fails to parse, makes the method return null.
 */
package com.sec.android.daemonapp.ap.common;

import com.sec.android.daemonapp.ap.info.CityInfo;
import com.sec.android.daemonapp.ap.info.DetailWeatherInfo;
import com.sec.android.daemonapp.ap.info.GeneralWeatherInfo;
import com.sec.android.daemonapp.ap.info.TodayWeatherInfo;
import com.sec.android.daemonapp.ap.slog.SLog;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class AccuWeatherResponseParser {
	/**
	 * ParserHandlerSingle writes this when a local element starts, and parseDetailWeather reads it
	 * back after the parse.
	 */
	DetailWeatherInfo info = null;
	/**
	 * ParserHandlerList creates this at each citylist element; parseDetailWeatherLocation reads
	 * only its first entry.
	 */
	ArrayList<CityInfo> lstResult= null;

	public DetailWeatherInfo parseDetailWeather(int tempScale, String responseBody, String updateDate) {
		
		try
		{    
		    SAXParserFactory factory = SAXParserFactory.newInstance();
		    factory.setNamespaceAware(true);
		    SAXParser parser = factory.newSAXParser();
		    XMLReader reader = parser.getXMLReader();
		    DefaultHandler handler = new ParserHandlerSingle(tempScale, updateDate);
		    reader.setContentHandler(handler);
		    reader.parse(new InputSource(new StringReader(responseBody)));
		    SLog.d("", "MCL parsDetlWher");
		    // Returns the info field as the handler left it; the handler replaces it only when a
		    // local element starts.
		    return info;		    
		}
		catch(Exception ex)
		{   
		    SLog.e("", "parseDetailWeather catch "+ ex.getMessage());		    
		    return null;
		}
	}
	
	public CityInfo parseDetailWeatherLocation(InputSource inputSource) {
		
		// Stays null when the parse fails or no city was collected.
		CityInfo cityInfo = null;

		try
		{    
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			SAXParser parser = factory.newSAXParser();
			XMLReader reader = parser.getXMLReader();
			DefaultHandler handler = new ParserHandlerList(); 
			reader.setContentHandler(handler);
					
			reader.parse(inputSource);
			SLog.d("", "MCL parsDetlWherLoc ");			
		}
		catch(Exception ex)
		{   
			SLog.e("", "parseDetailWeatherLocation() exception " + ex.getLocalizedMessage());
			StackTraceElement[] ele = ex.getStackTrace();
			for(StackTraceElement e : ele){
				Util.Debug(e.getClassName() + " " + e.getLineNumber());
				
			}
			
			return cityInfo;
		}

		if(lstResult != null && lstResult.size() > 0){
			cityInfo = lstResult.get(0);
		}

		return cityInfo;
	}
	
	/**
	 * Collects one CityInfo per location element of a city list response and reformats the state
	 * text for display.
	 */
	class ParserHandlerList extends DefaultHandler
	{ 
		String intl;
		int intlcount=0;
		String cnt;
		String city;
		String state;	
		String latitude;
		String longitude;
		String location;
		
		private ArrayList<String> tagnames;
		
		public ParserHandlerList()
		{
			tagnames = new ArrayList<String>();			
			// A tag's position in this list is the number the switch statements compare against,
			// so the order must not change.
			tagnames.add("citylist");	//0
			tagnames.add("location");	//1			
						
		}
	
		@Override
		public void startElement(String uri, String localName, String qName, Attributes atts)
		{  
			
			// indexOf gives -1 for any other tag, which falls to default and is ignored.
			switch(tagnames.indexOf(localName)){
			case 0:
				lstResult = new ArrayList<CityInfo>();
				intl = atts.getValue("intl");
				if(intl != null &&  !intl.equals("") )
				{
					// A non-numeric intl attribute throws NumberFormatException here and ends the
					// parse with a null result.
					intlcount = Integer.parseInt(intl);
				}
				break;
				
			case 1:
				// Attributes are only remembered here; the CityInfo is built when the element
				// ends. An absent attribute is null and causes that entry to be skipped.
				cnt = atts.getValue("cnt");
				city = atts.getValue("city");
				state = atts.getValue("state");
				location = atts.getValue("location");
				
				latitude = atts.getValue("latitude");
				longitude = atts.getValue("longitude");				
				break;
			default:
				break;	  
			}
		}
		
		@Override
		public void endElement(String uri, String localName, String qName){
		
			switch(tagnames.indexOf(localName)){
			case 1:
				if(intl != null && cnt != null && city != null&&
						state != null && location != null &&
						latitude !=null && longitude != null )
		    	{
				
				// City is the only attribute allowed to be empty; every other one must hold text.
				if(!intl.equals("") && !cnt.equals("")
						&& !state.equals("") && !location.equals("")&&!latitude.equals("")&&!longitude.equals(""))
				{
					CityInfo aCityInfo;
					int startIndex = state.indexOf('(');
					int endIndex = state.indexOf(')');

					// For state "France ()", '(' is at 7 and ')' at 8, and the text before '('
					// keeps its trailing space, so city "Paris" gives "Paris, France ". Without
					// '(' both indexes are -1, and 0 never equals -1, so this branch is skipped.
					if((startIndex+1) == endIndex) { // empty parentheses, e.g. "Name ()"
						SLog.d("", "state = "+state); 

						String temp = state.substring(0, startIndex);
						if (!city.equals("")) {
							state = city + ", " + temp;
						} else {
							state = temp;
							SLog.d("", "st n, ci n");
						}
						aCityInfo = new CityInfo(city, state, location, latitude, longitude, 0);
					} else if (startIndex > -1) {// "Country (State)" becomes "State, Country"
						// "Canada (Ontario)" becomes "Canada,Ontario" after the replacements,
						// splits into Canada and Ontario, and ends as "Ontario, Canada"; the text
						// needs a space before '(' for the split to yield two parts.
						String temp = state.replace(" (", ",").replace(")", "");
						String temp_country = temp.split(",")[0];
						String temp_state = temp.split(",")[1];
						temp = temp_state + ", " + temp_country;
						aCityInfo = new CityInfo(city, temp, location, latitude, longitude, 0);
					} else {
						// With no parenthesis, the suffix is appended as is, e.g. "Ohio" becomes
						// "Ohio, USA".
						aCityInfo = new CityInfo(city, state.concat(", USA"), location, latitude, longitude, 0);
					}
					// Relies on a citylist start having created lstResult before any location
					// element ends.
					lstResult.add(aCityInfo);
				}
		    }
				break;
			default:
				break;
			}
		}
	}
	
	
	/**
	 * Builds a DetailWeatherInfo from a single-location response: today's conditions plus one
	 * forecast entry for each later daytime element.
	 */
	class ParserHandlerSingle extends DefaultHandler{
		private float real;
		
		private String sunit;
		private String wspeed;
		private String wdirect;
		private int iconNum;
		private String todayurl;
		private String alldayurl;
		private String updateDate;
		private String tz;
		private float nowTemp;
		/**
		 * Buffers fill in characters while their matching flag below is set, because SAX may
		 * deliver an element's text in several chunks.
		 */
		private StringBuffer timezone = new StringBuffer();
		private StringBuffer currenttemp = new StringBuffer();
		private StringBuffer weathertext = new StringBuffer();
		private StringBuffer currentweathericon = new StringBuffer();
		private StringBuffer forecastweathericon = new StringBuffer();
		private StringBuffer forecasthightemp = new StringBuffer();
		private StringBuffer forecastlowtemp = new StringBuffer();
		private StringBuffer url = new StringBuffer();
		private StringBuffer dayurl = new StringBuffer();
		private StringBuffer speed = new StringBuffer();
		private StringBuffer realfeel = new StringBuffer();
		private StringBuffer windspeed = new StringBuffer();
		private StringBuffer winddirection = new StringBuffer();
		
		private Calendar cal;

		
		private boolean hasSpeed = false;
		private boolean hasLocal = false;
		private boolean hasTimeZone = false;
		private boolean hasCurrent = false;
		private boolean hasTemperture = false;
		private boolean hasWeathertext = false;
		private boolean hasWeatherIcon = false;
		private boolean hasUrl = false;
		private boolean hasRealFeel = false;
		private boolean hasWindSpeed = false;
		private boolean hasWindDirection = false;
		
		private boolean hasForeCast = false;
		private boolean hasDay = false;
		
		private boolean hasAllUrl = false;
		private boolean hasDayTime = false;
		private boolean hasHightemp = false;
		private boolean hasLowtemp = false;
		/**
		 * Set when forecast starts so the first daytime inside it becomes today's entry; cleared
		 * once that entry is built.
		 */
		private boolean first = false;
		private ArrayList<String> tagnames;
		
		private int tempScale;
		public ParserHandlerSingle(int tempScale, String updateDate)
		{
			tagnames = new ArrayList<String>();	
			this.tempScale = tempScale;
			this.updateDate = updateDate;
			tagnames.add("local");	//0
			tagnames.add("timeZone");	//1
			tagnames.add("currentconditions");	//2
			tagnames.add("temperature");	//3
			tagnames.add("weathertext");	//4
			tagnames.add("weathericon");	//5
			tagnames.add("forecast");	//6
			tagnames.add("day");	//7
			tagnames.add("daytime");	//8
			tagnames.add("hightemperature");	//9
			tagnames.add("lowtemperature");	//10
			tagnames.add("url");	//11
			tagnames.add("speed");	//12
			tagnames.add("realfeel"); //13
			tagnames.add("windspeed"); //14
			tagnames.add("winddirection");	//15
			
		}
			
		
		@Override
		public void startElement(String uri, String localName, String qName, Attributes atts)
		{ 		
			switch(tagnames.indexOf(localName)){
			case 0:

				// A new local element empties these buffers and starts a fresh DetailWeatherInfo.
				timezone.delete(0, timezone.length());
				currenttemp.delete(0, currenttemp.length());
				weathertext.delete(0, weathertext.length());
				currentweathericon.delete(0, currentweathericon.length());
				forecastweathericon.delete(0, forecastweathericon.length());
				forecasthightemp.delete(0, forecasthightemp.length());
				forecastlowtemp.delete(0, forecastlowtemp.length());
				
				speed.delete(0, speed.length());
				realfeel.delete(0, realfeel.length());
				windspeed.delete(0, windspeed.length());
				winddirection.delete(0, winddirection.length());
				
				info = new DetailWeatherInfo();
				
				hasLocal = true;
				break;
				
			case 1:
				hasTimeZone = true;
				break;
			case 2:
				hasCurrent = true;
				break;
				
			case 3:
				hasTemperture = true;
				break;
			case 4:
				hasWeathertext = true;
				break;
			case 5:
				hasWeatherIcon = true;
				break;
				
			case 6:
				first = true;
				hasForeCast = true;
				break;
			case 7:
				hasDay = true;
				break;				
			case 8:
					// Each daytime starts with empty forecast buffers, so text from the previous
					// day cannot run into the next.
					forecastweathericon.delete(0, forecastweathericon.length());
					forecasthightemp.delete(0, forecasthightemp.length());
					forecastlowtemp.delete(0, forecastlowtemp.length());
					dayurl.delete(0, dayurl.length());	
					hasDayTime = true;
				break;
			case 9:
				hasHightemp = true;
				break;
			case 10:
				hasLowtemp = true;
				break;
			case 11:
				hasAllUrl = true;
				hasUrl = true;
				break;
			case 12:
				hasSpeed = true;
				break;		
			case 13:
				hasRealFeel = true;
				break;		
			case 14:
				hasWindSpeed = true;
				break;		
			case 15:
				hasWindDirection = true;
				break;						
			default:
				break;
				
			}
		}
		
		@Override
		public void endElement(String uri, String localName, String qName){
			
			switch(tagnames.indexOf(localName)){
			case 0:
				hasLocal = false;	
				break;
			case 1:
				
				// The offset gets a GMT prefix, with '+' added unless it already starts with '-':
				// "-5" becomes "GMT-5" and "9" becomes "GMT+9".
				if(timezone.toString().substring(0, 1).equals("-"))
				{
					tz="GMT"+timezone.toString();
				}
				else
				{
					tz="GMT+"+timezone.toString();
				}
				
				// cal holds the current instant and is read when the first daytime ends, so
				// timeZone must come before the forecast.
				cal = Calendar.getInstance(TimeZone.getTimeZone(tz));				
				cal.setTimeInMillis(System.currentTimeMillis());
				
				hasTimeZone = false;
				break;
			case 2:
				// These are parsed when currentconditions ends; a missing or non-numeric
				// temperature, icon or realfeel throws, and the whole parse returns null.
				nowTemp = Float.parseFloat(currenttemp.toString());
				iconNum = Integer.parseInt(currentweathericon.toString());
				todayurl = url.toString();
				
                real = Float.parseFloat(realfeel.toString()); 
				wspeed = windspeed.toString();	          
				wdirect = winddirection.toString(); 
				
				hasCurrent = false;
				break;
			case 3:
				hasTemperture = false;
				break;
			case 4:
				hasWeathertext = false;
				break;
			case 5:
				hasWeatherIcon = false;			
				break;
				
			case 6:
				hasForeCast = false;
				break;
			case 7:
				hasDay = false;
				break;
				
			case 8:
				if(first){					
					// Needs tz, cal, sunit, alldayurl and the current-condition values from
					// earlier elements, so the day's own url must close before its daytime ends.
					GeneralWeatherInfo today = new GeneralWeatherInfo(tempScale, Float.parseFloat(forecasthightemp.toString()), Float.parseFloat(forecastlowtemp.toString()), Integer.parseInt(forecastweathericon.toString()), alldayurl);
					TodayWeatherInfo todayInfo = new TodayWeatherInfo(tempScale, today, nowTemp, tz, weathertext.toString(), todayurl);
					todayInfo.setSpeedUnit(sunit);
					todayInfo.setRealFeel(real);
					todayInfo.setWindSpeed(wspeed);
					todayInfo.setWindDirection(wdirect);
					todayInfo.setIconNum(iconNum);
					todayInfo.setUpdateDate(updateDate);
					// The date is the current time in epoch milliseconds, written as text.
					todayInfo.setDate(String.valueOf(cal.getTimeInMillis()));
					info.setTodayWeatherInfo(todayInfo);
					first = false;
			     }else{
				    GeneralWeatherInfo adayinfo = new GeneralWeatherInfo(tempScale, Float.parseFloat(forecasthightemp.toString()), Float.parseFloat(forecastlowtemp.toString()), Integer.parseInt(forecastweathericon.toString()), alldayurl);
				    info.addForecastInfo(adayinfo);
			     }
			     hasDayTime = false;
			     break;
			case 9:
				hasHightemp = false;
				break;
			case 10:
				hasLowtemp = false;
				break;
			case 11:
				// Every url end copies dayurl into alldayurl for the next daytime end; the
				// current-conditions url is read from url when currentconditions ends.
				alldayurl = dayurl.toString();
				hasAllUrl = false;
				hasUrl = false;
				break;
			case 12:
				// The speed text becomes the unit passed to today's entry, so speed must end
				// before the first daytime ends.
				sunit = speed.toString();				
				hasSpeed = false;
				break;		
				
			case 13:
				hasRealFeel = false;
				break;		
			case 14:
				hasWindSpeed = false;
				break;		
			case 15:
				hasWindDirection = false;
				break;
				
				
			default:
				break;
	    	}
		}
		
		@Override
		public void characters(char[] ch, int start, int leng){
			
			// Speed text is gathered wherever a speed element is open, independent of the section
			// checks below.
			if(hasSpeed){
				speed.append(ch,start,leng);		        	
		    }
		    // While local is open only timezone text is kept, and the later sections are ignored
		    // until local ends.
		    if(hasLocal){
		    	if(hasTimeZone){
		    		timezone.append(ch,start,leng);
		    	}
		    } else if(hasCurrent){
		    	// Only the first raised flag in this chain receives the text, so nested flags
		    	// never feed two buffers.
		    	if(hasTemperture){
		    		currenttemp.append(ch,start,leng);
			    } else if(hasWeathertext){
				    weathertext.append(ch,start,leng);
			    } else if(hasWeatherIcon){
			    	currentweathericon.append(ch,start,leng);
			    } else if (hasUrl){
			    	url.append(ch,start,leng);
			    }else if (hasRealFeel){
			    	realfeel.append(ch,start,leng);
			    }else if(hasWindSpeed){
			    	windspeed.append(ch,start,leng);
			    }else if(hasWindDirection){
			    	winddirection.append(ch,start,leng);
			    }
		    } else if(hasForeCast){
		    	// Day urls are collected anywhere inside a day; daytime text is kept only for the
		    	// icon, high and low tags, with icon checked first.
		    	if(hasDay && hasAllUrl){		    		
		    		dayurl.append(ch,start,leng);		    	
		    	}
		    	if(hasDayTime){
		    		if(hasWeatherIcon){
		    			forecastweathericon.append(ch,start,leng);
		    		} else if(hasHightemp){
		    			forecasthightemp.append(ch,start,leng);
		    		} else if(hasLowtemp){
		    			forecastlowtemp.append(ch,start,leng);	
		    		}
		    	}
		    }
		}
	}

}
