package com.sec.android.daemonapp.ap.accuweather;

import static org.junit.Assert.assertEquals;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.provider.Settings;
import android.widget.ListView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MenuSettingsTest {
    @Test
    public void changingTheUnitBroadcastsTheNewScale() {
        MenuSettings screen = Robolectric.buildActivity(MenuSettings.class,
                new Intent().putExtra("SETTING_MODE", 1)).setup().get();
        ListView list = screen.getListView();
        shadowOf(list).performItemClick(0);
        shadowOf(getMainLooper()).idle();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        shadowOf(getMainLooper()).idle();

        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent change = sent.get(0);
        assertEquals("com.sec.android.widgetapp.ap.accuweatherdaemon.action.CHANGE_SETTING", change.getAction());
        assertEquals(0, change.getIntExtra("TEMPSCALE", -1));
    }
}
