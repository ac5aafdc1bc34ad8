/*
 * Robolectric tests of flashannotateservice: one start command should capture the screen into
 * Pictures/Screenshots/FlashAnnotate.jpg, add it to the media store, play the camera click or
 * vibrate, open the annotation activity with the file's path, and stop itself. Each test first
 * changes one device condition through a shadow (ringer mode, running tasks, enterprise policy,
 * display width, free storage). It then calls start(), which runs the service until its work
 * settles. Finally it checks the started activities, the file, toasts and the stop.
 */
package com.sec.spen.flashannotatesvc;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.enterprise.EnterpriseDeviceManager;
import android.app.enterprise.RestrictionPolicy;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Display;
import android.view.WindowManager;

import java.io.File;
import java.time.Duration;
import java.util.List;

import mediastore.MediaProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FlashAnnotateServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The path each test expects the capture at; both the saved file and the media store row are
     * compared against it.
     */
    private final File capture = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
            "Screenshots/FlashAnnotate.jpg");

    @Before
    public void setUp() {
        // A media provider under the "media" authority lets MediaStore inserts and the query in
        // capturesInMediaStore() reach a real table.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        // 1000 free and available blocks by default; aFullStorageIsToldAndStops registers the same
        // directory again with only 1.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
    }

    /**
     * Read from the service's screenshot object by reflection in start(); stays null when the
     * service holds no mScreenshot.
     */
    private SoundPool clickPool;

    private flashannotateservice start() throws InterruptedException {
        flashannotateservice service = Robolectric.buildService(flashannotateservice.class).create().get();
        // Calls onStartCommand directly with start id 1, as a plain start would, rather than going
        // through startService.
        service.onStartCommand(new Intent(), 0, 1);
        Object screenshot = ReflectionHelpers.getField(service, "mScreenshot");
        if (screenshot != null) {
            clickPool = ReflectionHelpers.getField(ReflectionHelpers.getField(screenshot, "mCameraSound"), "mSoundPool");
        }
        // Idles the looper 100 times by 100 ms of device time, about 10 seconds of delays. The 10
        // ms real sleep gives work on other threads time to post back between idles.
        for (int i = 0; i < 100; i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        return service;
    }

    private static ActivityManager.RunningTaskInfo task(String topActivity) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        // unflattenFromString expands "pkg/.Cls" to the full class name "pkg.Cls".
        task.topActivity = ComponentName.unflattenFromString(topActivity);
        return task;
    }

    private int capturesInMediaStore() {
        // Matches rows on the DATA column equal to the capture's path, so the count tells how many
        // times this file was registered.
        try (Cursor c = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,
                MediaStore.Images.ImageColumns.DATA + "=?", new String[] {capture.getPath()}, null)) {
            return c.getCount();
        }
    }

    @Test
    public void startCapturesSavesAndOpensTheAnnotationScreen() throws Exception {
        flashannotateservice service = start();

        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals("com.sec.spen.flashannotate.FlashAnnotateActivity", open.getComponent().getClassName());
        assertEquals(capture.getPath(), open.getStringExtra("savepath"));
        // Defaults of -1 and true differ from the expected values, so a missing extra fails the
        // test.
        assertEquals(0f, open.getFloatExtra("degree", -1), 0);
        assertFalse(open.getBooleanExtra("isBasedLandscape", true));
        assertTrue(capture.length() > 0);
        assertEquals(1, capturesInMediaStore());
        assertTrue(shadowOf(clickPool).wasPathPlayed("/system/media/audio/ui/camera_click.ogg"));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void vibrateModeVibratesInsteadOfTheClick() throws Exception {
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        start();

        ShadowVibrator vibrator = Shadow.extract(app.getSystemService(Context.VIBRATOR_SERVICE));
        // The shadow keeps the length of the last vibration; 100 ms is expected in place of the
        // click.
        assertEquals(100, vibrator.getMilliseconds());
        assertFalse(shadowOf(clickPool).wasPathPlayed("/system/media/audio/ui/camera_click.ogg"));
        assertNotNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void nothingIsCapturedWhileTheAnnotationScreenIsOnTop() throws Exception {
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(List.of(task("com.sec.spen.flashannotate/.FlashAnnotateActivity")));
        start();

        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(capture.exists());
    }

    @Test
    public void thePolicyCanRefuseTheCapture() throws Exception {
        // RestrictionPolicy(false) makes the "enterprise_policy" service refuse screen capture.
        shadowOf(app).setSystemService("enterprise_policy", new EnterpriseDeviceManager(new RestrictionPolicy(false)));
        flashannotateservice service = start();

        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(capture.exists());
        // Unlike the failure cases, this refusal is expected to leave the service running.
        assertFalse(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void aFailedCaptureIsToldAndStops() throws Exception {
        Display display = ((WindowManager) app.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // A real width of 0 makes the screen capture fail, which should show the toast.
        shadowOf(display).setRealWidth(0);
        flashannotateservice service = start();

        assertEquals("Unable to capture the screen", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void aFullStorageIsToldAndStops() throws Exception {
        // One free block of the 1000 makes the storage check fail before any file is written.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1, 1);
        flashannotateservice service = start();

        assertEquals("Device storage is full", ShadowToast.getTextOfLatestToast());
        assertFalse(capture.exists());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void thePalmSwipeTutorialKeepsTheCaptureClosed() throws Exception {
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(List.of(task("com.samsung.pickuptutorial/.PalmSwipeTutorial")));
        start();

        // The tutorial on top still gets the file saved, but no annotation screen is opened over
        // it.
        assertTrue(capture.length() > 0);
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
