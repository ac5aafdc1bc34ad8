/*
 * Stand-in for the home screen's widget observer interface: the home screen that embeds a widget
 * activity calls fireOnPause when the widget's page leaves the screen and fireOnResume when it
 * comes back.
 */
package com.sec.android.touchwiz.appwidget;

public interface IWidgetObserver {
    void fireOnPause();

    void fireOnResume();
}
