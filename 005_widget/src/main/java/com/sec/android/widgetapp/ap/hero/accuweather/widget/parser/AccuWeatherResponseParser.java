/*
 * Parses an AccuWeather detail-weather XML response into a DetailWeatherInfo using SAX.
 * parseDetailWeather installs a ParserHandlerSingle that sets boolean flags as elements open and
 * clears them as they close. Text is routed into StringBuffers according to which flags are set,
 * and model objects are built when certain elements close. The handler writes its result into the
 * outer info field, which parseDetailWeather returns once parsing ends. currentGmtOffset and
 * currentconditions must close before the first forecast daytime block closes, because that block
 * reads the calendar and current values they produce.
 */
package com.sec.android.widgetapp.ap.hero.accuweather.widget.parser;

import com.sec.android.widgetapp.ap.hero.accuweather.widget.model.CityInfo;
import com.sec.android.widgetapp.ap.hero.accuweather.widget.model.DetailWeatherInfo;
import com.sec.android.widgetapp.ap.hero.accuweather.widget.model.GeneralWeatherInfo;
import com.sec.android.widgetapp.ap.hero.accuweather.widget.model.MapCityInfo;
import com.sec.android.widgetapp.ap.hero.accuweather.widget.model.TodayWeatherInfo;
import com.sec.android.widgetapp.ap.hero.accuweather.widget.slog.SLog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class AccuWeatherResponseParser {

	CityInfo results = null;

	/**
	 * Replaced only when a local element starts. The field outlives a call, so a response without
	 * local returns whatever an earlier parse on this instance left here, or null.
	 */
	DetailWeatherInfo info = null;

	ArrayList<CityInfo> lstResult = null;

	ArrayList<MapCityInfo> locitems = null;

	/**
	 * Returns null when any exception escapes the parse, such as number-format errors thrown by
	 * the handler or a missing sun attribute. One malformed value therefore discards the whole
	 * result.
	 */
	public DetailWeatherInfo parseDetailWeather(int tempScale, InputSource xml, String updateDate) {
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XMLReader reader = factory.newSAXParser().getXMLReader();
			// Do not resolve external entities from the response
			try {
				reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Exception ignored) {
			}
			SLog.d("","parseDW tempS = "+tempScale);
			// tempScale and updateDate are only passed on to the model objects the handler builds;
			// the handler itself converts no temperatures.
			reader.setContentHandler(new ParserHandlerSingle(tempScale, updateDate));
			reader.parse(xml);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return info;
	}

	/**
	 * Open-element flags decide where characters() puts text, and endElement() turns the buffered
	 * text into numbers and model objects once an element is complete.
	 */
	class ParserHandlerSingle extends DefaultHandler {

		private StringBuffer timezone = new StringBuffer();
		private String tz;
		private StringBuffer currenttemp = new StringBuffer();
		private StringBuffer weathertext = new StringBuffer();
		private StringBuffer currentweathericon = new StringBuffer();
		private StringBuffer forecastweathericon = new StringBuffer();
		private StringBuffer forecasthightemp = new StringBuffer();
		private StringBuffer forecastlowtemp = new StringBuffer();
		private StringBuffer url = new StringBuffer();
		private StringBuffer dayurl = new StringBuffer();
		private String alldayurl;

		private StringBuffer time = new StringBuffer();

		private StringBuffer summertime = new StringBuffer();

		private float nowTemp;
		private int iconNum;
		private String todayurl;

		private Calendar cal;

		private boolean hasSummertime = false;

		private boolean hasLocal = false;
		private boolean hasTimeZone = false;
		private boolean hasTime = false;
		private boolean hasCurrent = false;
		private boolean hasTemperture = false;
		private boolean hasWeathertext = false;
		private boolean hasWeatherIcon = false;
		private boolean hasUrl = false;
		private boolean hasForeCast = false;
		private boolean hasDay = false;
		private boolean hasAllUrl = false;
		private boolean hasDayTime = false;
		private boolean hasHightemp = false;
		private boolean hasLowtemp = false;
		/* true until the first daytime block of the forecast has been read */
		private boolean first = false;

		/**
		 * An element's position in this list is its case label in startElement and endElement, so
		 * inserting or reordering a name shifts every case. Unknown names give -1 and fall to
		 * default.
		 */
		private ArrayList<String> tagnames = new ArrayList<String>();
		private StringBuffer sunRiseTime = new StringBuffer(); // sunrise
		private StringBuffer sunSetTime = new StringBuffer(); // sunset

		private int tempScale;
		private String updateDate;

		@SuppressWarnings("null")
		public ParserHandlerSingle(int tScale, String updateDt) {
			super();

			tempScale = tScale;
			updateDate = updateDt;

			tagnames.add("local");
			tagnames.add("currentGmtOffset");
			tagnames.add("currentconditions");
			tagnames.add("temperature");
			tagnames.add("weathertext");
			tagnames.add("weathericon");
			tagnames.add("planets");
			tagnames.add("sun");
			tagnames.add("forecast");
			tagnames.add("day");
			tagnames.add("obsDaylight");
			tagnames.add("daytime");
			tagnames.add("hightemperature");
			tagnames.add("lowtemperature");
			tagnames.add("url");
			tagnames.add("time");
		}

		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) {
			switch (tagnames.indexOf(localName)) {
			case 0:
				// Starting local clears buffers left from any earlier response and creates the
				// result object that the later daytime blocks fill.
				timezone.delete(0, timezone.length());
				currenttemp.delete(0, currenttemp.length());
				weathertext.delete(0, weathertext.length());
				currentweathericon.delete(0, currentweathericon.length());
				forecastweathericon.delete(0, forecastweathericon.length());
				forecasthightemp.delete(0, forecasthightemp.length());
				forecastlowtemp.delete(0, forecastlowtemp.length());
				summertime.delete(0, summertime.length());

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
				sunRiseTime.delete(0, sunRiseTime.length());
				sunSetTime.delete(0, sunSetTime.length());
				break;
			case 7:
				// getValue returns null for an absent attribute, so a sun element without rise or
				// set throws here and the whole parse yields null.
				sunRiseTime.append(attributes.getValue("rise").trim());
				sunSetTime.append(attributes.getValue("set").trim());

				break;
			case 8:
				// first is raised again for every forecast element, so the first daytime inside
				// each forecast becomes today's weather.
				first = true;
				hasForeCast = true;
				break;
			case 9:
				hasDay = true;
				break;
			case 10:
				hasSummertime = true;
				break;
			case 11:
				// Each daytime starts with empty forecast buffers so its values are not appended
				// to the previous day's text.
				forecastweathericon.delete(0, forecastweathericon.length());
				forecasthightemp.delete(0, forecasthightemp.length());
				forecastlowtemp.delete(0, forecastlowtemp.length());
				dayurl.delete(0, dayurl.length());
				hasDayTime = true;
				break;
			case 12:
				hasHightemp = true;
				break;
			case 13:
				hasLowtemp = true;
				break;
			case 14:
				hasUrl = true;
				hasAllUrl = true;
				break;
			case 15:
				hasTime = true;
				break;
			default:
				break;
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName) {
			switch (tagnames.indexOf(localName)) {
			case 0:
				hasLocal = false;
				break;

			case 1:
				// Build a "GMT+h:mm" time zone id from the decimal hour offset
				StringBuffer tz1 = new StringBuffer();
				// Worked: "-3.5" gives index 2, prefix "-3" and fraction 0.5 × 60 = 30, so
				// "GMT-3:30". "5.75" gives "GMT+5:45", "9" gives "GMT+9" and "5.0" gives
				// "GMT+5:00". An empty offset throws on substring(0, 1).
				int index = timezone.toString().indexOf(".");
				if (timezone.toString().substring(0, 1).equals("-")) {
					tz1.append("GMT");
					if (index > -1) {
						tz1.append(timezone.toString().substring(0, index));
						float tzf = Float.valueOf("0"
								+ timezone.toString().substring(index));
						int tzi = (int) (tzf * 60);
						tz1.append(":");
						tz1.append(String.format("%02d", tzi));
					} else {
						tz1.append(timezone.toString());
					}
				} else {
					tz1.append("GMT+");
					if (index > -1) {
						tz1.append(timezone.toString().substring(0, index));
						float tzf = Float.valueOf("0"
								+ timezone.toString().substring(index));
						int tzi = (int) (tzf * 60);
						tz1.append(":");
						tz1.append(String.format("%02d", tzi));
					} else {
						tz1.append(timezone.toString());
					}
				}
				tz = tz1.toString();
				// The calendar holds the current instant. Its getTimeInMillis is later stored as
				// the date; that value is epoch milliseconds and does not depend on the zone.
				cal = Calendar.getInstance(TimeZone.getTimeZone(tz));
				cal.setTimeInMillis(System.currentTimeMillis());
				hasTimeZone = false;
				break;
			case 2:
				// Text is converted only on close, after all its pieces have arrived. Non-numeric
				// temperature or icon text throws and voids the result.
				nowTemp = Float.parseFloat(currenttemp.toString());
				SLog.d("", "ParserHandlerSingle nowTemp = " + nowTemp);
				iconNum = Integer.parseInt(currentweathericon.toString());
				todayurl = url.toString();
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
			case 8:
				hasForeCast = false;
				break;
			case 9:
				hasDay = false;
				break;
			case 10:
				hasSummertime = false;
				break;
			case 11:
				// The first daytime of a forecast builds TodayWeatherInfo from the current
				// conditions, the time zone and the sun times. Every later daytime appends a
				// GeneralWeatherInfo to the forecast list. Both paths need info and cal to be set
				// already, or they throw a NullPointerException.
				if (first) {
					GeneralWeatherInfo gInfo = new GeneralWeatherInfo(
							tempScale,
							Float.parseFloat(forecasthightemp.toString()),
							Float.parseFloat(forecastlowtemp.toString()),
							Integer.parseInt(forecastweathericon.toString()),
							alldayurl);
					TodayWeatherInfo today = new TodayWeatherInfo(tempScale,
							gInfo, nowTemp, tz, weathertext.toString(), todayurl);
					SLog.d("", "ParserHandlerSingle tempScale = " + tempScale + " nowTemp = " + nowTemp);
					today.setIconNum(iconNum);
					today.setUpdateDate(updateDate);

					today.setDate(String.valueOf(cal.getTimeInMillis()));
					today.setSummerTime(summertime.toString().trim());

					if (sunRiseTime.toString().length() <= 0) {
						SLog.d("","ParserHandlerSingle : sunrise time is null ");
					}

					if (sunSetTime.toString().length() <= 0) {
						SLog.d("","ParserHandlerSingle : sunset time is null ");
					}

					// When no sun element was read, the sun times are stored as empty strings
					// after the debug notice.
					today.setSunRiseTime(sunRiseTime.toString().trim());
					today.setSunSetTime(sunSetTime.toString().trim());

					info.setTodayWeatherInfo(today);
					first = false;
				} else {
					GeneralWeatherInfo gInfo = new GeneralWeatherInfo(
							tempScale,
							Float.parseFloat(forecasthightemp.toString()),
							Float.parseFloat(forecastlowtemp.toString()),
							Integer.parseInt(forecastweathericon.toString()),
							alldayurl);
					SLog.d("", "ParserHandlerSingle tempScale = " + tempScale);
					info.addForecastInfo(gInfo);
				}
				hasDayTime = false;
				break;
			case 12:
				hasHightemp = false;
				break;
			case 13:
				hasLowtemp = false;
				break;
			case 14:
				// alldayurl keeps the latest day url. A daytime block therefore uses its own day's
				// url only when that url element comes before the daytime; otherwise it gets the
				// previous one.
				alldayurl = dayurl.toString();
				hasAllUrl = false;
				hasUrl = false;
				break;
			case 15:
				hasTime = false;
			default:
				break;
			}
		}

		@Override
		public void characters(char[] ch, int start, int length) {
			// Checks run in priority order: local, then currentconditions, then forecast, and
			// within each the first open flag wins, so text reaches one buffer only. SAX may split
			// one text node over several calls, which is why every branch appends.
			if (hasLocal) {
				if (hasTimeZone) {
					timezone.append(ch, start, length);
				} else if (hasTime) {
					time.append(ch, start, length);
				} else if (hasSummertime) {
					summertime.append(ch, start, length);
				}
			} else if (hasCurrent) {
				if (hasTemperture) {
					currenttemp.append(ch, start, length);
				} else if (hasWeathertext) {
					weathertext.append(ch, start, length);
				} else if (hasWeatherIcon) {
					currentweathericon.append(ch, start, length);
				} else if (hasUrl) {
					url.append(ch, start, length);
				}
			} else if (hasForeCast) {
				// A day's url text is captured whether or not a daytime is open, independently of
				// the daytime fields checked below.
				if (hasDay) {
					if (hasAllUrl) {
						dayurl.append(ch, start, length);
					}
				}
				if (hasDayTime) {
					if (hasWeatherIcon) {
						forecastweathericon.append(ch, start, length);
					} else if (hasHightemp) {
						forecasthightemp.append(ch, start, length);
					} else if (hasLowtemp) {
						forecastlowtemp.append(ch, start, length);
					}
				}
			}

		}
	}

}
