/*
 * One city of a map lookup. AccuWeatherResponseParser only declares a list of these, and nothing
 * fills it, so the class carries no fields.
 */
package com.sec.android.widgetapp.ap.hero.accuweather.widget.model;

public class MapCityInfo
{
}
