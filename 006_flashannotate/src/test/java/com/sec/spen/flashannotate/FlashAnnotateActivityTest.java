/*
 * Robolectric tests with native graphics that open the annotation activity over a prepared
 * screenshot and check drawing, tools, cropping, saving, sharing and discarding. setUp writes a
 * solid 320×470 JPEG of CAPTURE_COLOR, registers it with a media provider, reports plenty of free
 * storage and makes the activity the top task. open then starts the activity with that file's
 * path, a degree and a landscape flag. Tests act through clicks, settings-panel buttons found by
 * their text and synthetic finger drags, then read pixels from a canvas capture or the saved file.
 * save polls until the activity finishes and a clipboard-copy broadcast names the saved path.
 */
package com.sec.spen.flashannotate;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import com.samsung.android.sdk.pen.engine.SpenSurfaceView;
import com.sec.spen.flashannotate.tools.SettingView;
import com.sec.spen.flashannotate.utils.Preferences;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import mediastore.MediaProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FlashAnnotateActivityTest {
    /**
     * Solid colour of the capture; pixels are compared with it through near, since the capture is
     * stored as JPEG.
     */
    static final int CAPTURE_COLOR = Color.rgb(0x20, 0x80, 0x40);

    private final Application app = RuntimeEnvironment.getApplication();
    private final File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
    private final File capture = new File(pictures, "Screenshots/FlashAnnotate.jpg");
    private ActivityController<FlashAnnotateActivity> controller;
    private FlashAnnotateActivity activity;
    private SpenSurfaceView canvas;

    @Before
    public void setUp() throws Exception {
        // The static sPreferences field is set to null so each test starts without a Preferences
        // instance left by an earlier test.
        ReflectionHelpers.setStaticField(Preferences.class, "sPreferences", null);
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        // 100,000 blocks total, free and available leave room for saving; aFullStorageSavesNothing
        // lowers this to 10 free of 100.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        capture.getParentFile().mkdirs();
        Bitmap screen = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
        screen.eraseColor(CAPTURE_COLOR);
        try (FileOutputStream out = new FileOutputStream(capture)) {
            screen.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        ContentValues row = new ContentValues();
        row.put(MediaStore.Images.ImageColumns.DATA, capture.getPath());
        app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, FlashAnnotateActivity.class);
        // The running-task list holds one task whose top activity is the activity under test.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(task));
    }

    /**
     * Starts the activity with the capture path under savepath plus the degree and
     * isBasedLandscape extras; the canvas is the first child of canvas_container.
     */
    private void open(float degree, boolean basedLandscape) {
        controller = Robolectric.buildActivity(FlashAnnotateActivity.class, new Intent()
                .putExtra("savepath", capture.getPath()).putExtra("degree", degree)
                .putExtra("isBasedLandscape", basedLandscape)).setup();
        activity = controller.get();
        canvas = (SpenSurfaceView) ((ViewGroup) activity.findViewById(R.id.canvas_container)).getChildAt(0);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /** Taps the button with this word in the open settings panel. */
    private void choose(String word) {
        List<View> found = new ArrayList<>();
        collect(settings(), word, found);
        // Clicks the first shown match; with no match get(0) throws and the test fails.
        found.get(0).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Depth-first search for shown Buttons whose text equals word; only ViewGroups are descended
     * into, so a Button's own content is never searched.
     */
    private static void collect(View v, String word, List<View> found) {
        if (v instanceof Button && word.contentEquals(((Button) v).getText()) && v.isShown()) {
            found.add(v);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), word, found);
            }
        }
    }

    /**
     * The settings panel is taken to be the last child of canvasLayout.
     */
    private SettingView settings() {
        ViewGroup parent = activity.findViewById(R.id.canvasLayout);
        return (SettingView) parent.getChildAt(parent.getChildCount() - 1);
    }

    /** A finger drags through the points on the view. */
    static void drag(View view, float... xy) {
        long t = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties()};
        props[0].toolType = MotionEvent.TOOL_TYPE_FINGER;
        // Each x,y pair becomes one event: the first DOWN, the last UP, the rest MOVE, with event
        // times t, t+2, t+4 following i. A single pair is both first and last, and the DOWN test
        // comes first, so it sends only DOWN, the lone touch lasso() and the eraser step use.
        for (int i = 0; i < xy.length; i += 2) {
            MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords()};
            coords[0].x = xy[i];
            coords[0].y = xy[i + 1];
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i, action, 1, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        shadowOf(getMainLooper()).idle();
    }

    private int drawnAt(int x, int y) {
        // Reads one pixel of a fresh capture of the canvas view, which shows the screenshot
        // wherever nothing is drawn.
        return canvas.captureCurrentView(true).getPixel(x, y);
    }

    /**
     * Each colour channel may differ by up to 11; for CAPTURE_COLOR's red of 0x20 = 32 that
     * accepts 21 to 43, absorbing JPEG rounding.
     */
    private static boolean near(int color, int expected) {
        return Math.abs(Color.red(color) - Color.red(expected)) < 12 && Math.abs(Color.green(color) - Color.green(expected)) < 12
                && Math.abs(Color.blue(color) - Color.blue(expected)) < 12;
    }

    private Cursor savedRows() {
        return app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] {MediaStore.Images.ImageColumns.DATA},
                null, null, null);
    }

    /**
     * True while exactly one media row points at the original capture; saving or discarding
     * removes it, while a save refused for lack of space keeps it.
     */
    private boolean captureRowKept() {
        try (Cursor c = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,
                MediaStore.Images.ImageColumns.DATA + "=?", new String[] {capture.getPath()}, null)) {
            return c.getCount() == 1;
        }
    }

    /** Saves and waits for the save task; the path of the picture saved. */
    private String save() throws Exception {
        click(R.id.saveBtn);
        // Polls up to 200 rounds of a 10 ms sleep plus a looper idle, stopping once the activity
        // is finishing and a copy broadcast has been seen; the result is null if none came.
        for (int i = 0; i < 200 && !activity.isFinishing() || sentCopy() == null && i < 200; i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        return sentCopy();
    }

    /**
     * Returns copyPath from the first clipboard-copy broadcast, which carries the saved file's
     * path.
     */
    private String sentCopy() {
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if ("com.samsung.clipboardsaveservice.CLIPBOARD_COPY_RECEIVER".equals(i.getAction())) {
                return i.getStringExtra("copyPath");
            }
        }
        return null;
    }

    @Test
    public void opensOverTheCaptureWithTheSavedPen() {
        // The stored pen string is name;colour;size, and -65536 is Color.RED, 0xffff0000, as the
        // asserts below check.
        app.getSharedPreferences("flashAnnotate.pref", 0).edit()
                .putString("current_spen", "com.samsung.android.sdk.pen.pen.preload.Marker;-65536;20.0").commit();
        open(1f, false);

        assertTrue(near(drawnAt(100, 100), CAPTURE_COLOR));
        // the canvas fills the window, under the toolbar
        assertEquals(activity.findViewById(R.id.canvas_root_framelayout).getHeight(), canvas.getHeight());
        assertEquals("com.samsung.android.sdk.pen.pen.preload.Marker", canvas.getPenSettingInfo().name);
        assertEquals(Color.RED, canvas.getPenSettingInfo().color);
        assertEquals(R.drawable.toolbar_marker, shadowOf(((ImageButton) activity.findViewById(R.id.settingBtn)).getDrawable()).getCreatedFromResId());
        assertTrue(activity.findViewById(R.id.settingBtn).isSelected());
        assertFalse(activity.findViewById(R.id.undoBtn).isEnabled());
        assertFalse(activity.findViewById(R.id.redoBtn).isEnabled());
        // Degree 1 without the landscape flag asks for landscape; the next test shows degree 2
        // with the flag asking for reverse landscape.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
    }

    @Test
    public void orientationFollowsTheCapture() {
        open(2f, true);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, activity.getRequestedOrientation());
    }

    @Test
    public void toolsAreChosenAndTheirPanelsOpenOnASecondTap() {
        open(0f, false);
        // A first tap on an unselected tool only selects it; a second tap on the selected tool
        // opens its panel, 4 for the eraser and 1 for the pen.
        click(R.id.eraseBtn);
        assertTrue(activity.findViewById(R.id.eraseBtn).isSelected());
        assertFalse(activity.findViewById(R.id.settingBtn).isSelected());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.eraser_bg_point).getVisibility());
        assertFalse(settings().isSettingViewVisible(4));
        click(R.id.eraseBtn);
        assertTrue(settings().isSettingViewVisible(4));

        // Choosing crop closes the eraser panel and shows the crop layer; choosing the pen hides
        // that layer again.
        click(R.id.cropBtn);
        assertTrue(activity.findViewById(R.id.cropBtn).isSelected());
        assertFalse(settings().isSettingViewVisible(4));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.crop_layer_view).getVisibility());

        click(R.id.settingBtn);
        assertEquals(View.GONE, activity.findViewById(R.id.crop_layer_view).getVisibility());
        click(R.id.settingBtn);
        assertTrue(settings().isSettingViewVisible(1));
    }

    @Test
    public void penKindAndColourShowOnTheToolbarAndAreKept() {
        open(0f, false);
        click(R.id.settingBtn);
        // Brush and Red are button texts in the open pen panel; the red chosen is 0xffe53935,
        // which is drawn on the pen button near its bottom edge.
        choose("Brush");
        choose("Red");

        assertEquals(R.drawable.toolbar_brush, shadowOf(((ImageButton) activity.findViewById(R.id.settingBtn)).getDrawable()).getCreatedFromResId());
        View pen = activity.findViewById(R.id.settingBtn);
        Bitmap button = Bitmap.createBitmap(pen.getWidth(), pen.getHeight(), Bitmap.Config.ARGB_8888);
        pen.draw(new android.graphics.Canvas(button));
        assertEquals(0xffe53935, button.getPixel(pen.getWidth() / 2, pen.getHeight() - 5));

        // Destroying the activity stores the pen as name;colour;size: 0xffe53935 as a Java int is
        // -1754827, which forms the colour field, and the size is 10.0.
        controller.pause().stop().destroy();
        assertEquals("com.samsung.android.sdk.pen.pen.preload.Brush;" + 0xffe53935 + ";10.0",
                app.getSharedPreferences("flashAnnotate.pref", 0).getString("current_spen", null));
    }

    @Test
    public void drawClearUndoAndRedo() {
        open(0f, false);
        // A black line along y=60 from x=60 to x=260, so x=160 lies on it.
        drag(canvas, 60, 60, 260, 60);
        assertTrue(near(drawnAt(160, 60), Color.BLACK));
        assertTrue(activity.findViewById(R.id.undoBtn).isEnabled());

        click(R.id.undoBtn);
        assertTrue(near(drawnAt(160, 60), CAPTURE_COLOR));
        assertTrue(activity.findViewById(R.id.redoBtn).isEnabled());
        assertFalse(activity.findViewById(R.id.undoBtn).isEnabled());

        click(R.id.redoBtn);
        assertTrue(near(drawnAt(160, 60), Color.BLACK));

        // The eraser's single touch at the line's middle restores the capture there; undo brings
        // the line back before the panel step.
        click(R.id.eraseBtn);
        drag(canvas, 160, 60);
        assertTrue(near(drawnAt(160, 60), CAPTURE_COLOR));
        click(R.id.undoBtn);

        // The eraser is already selected, so this tap opens its panel; Clear all wipes the
        // drawing, reselects the pen and closes the panel.
        click(R.id.eraseBtn);
        choose("Clear all");
        assertTrue(near(drawnAt(160, 60), CAPTURE_COLOR));
        assertTrue(activity.findViewById(R.id.settingBtn).isSelected());
        assertFalse(settings().isSettingViewVisible(4));
    }

    @Test
    public void cropByRectangleSavesTheRectangle() throws Exception {
        open(0f, false);
        click(R.id.cropBtn);
        View layer = activity.findViewById(R.id.crop_layer_view);
        // A drag of only 10 by 10 pixels near the middle of the 320×470 capture still saves a
        // 240×240 picture whose centre is capture colour.
        drag(layer, 160, 235, 170, 245);

        Bitmap saved = BitmapFactory.decodeFile(save());
        assertEquals(240, saved.getWidth());
        assertEquals(240, saved.getHeight());
        assertTrue(near(saved.getPixel(120, 120), CAPTURE_COLOR));
    }

    /** The crop layer in lasso mode, a first touch on it made. */
    private View lasso() {
        // Crop is tapped twice, once to select it and once to open its panel, where Lasso is
        // chosen; the one-pair drag then sends only a DOWN at 50,50.
        open(0f, false);
        click(R.id.cropBtn);
        click(R.id.cropBtn);
        choose("Lasso");
        View layer = activity.findViewById(R.id.crop_layer_view);
        drag(layer, 50, 50);
        return layer;
    }

    @Test
    public void cropByLassoSavesThePathBounds() throws Exception {
        // The lasso closes a rectangle from 50,50 to 150,110, so the saved bounds are 150 − 50 =
        // 100 wide and 110 − 50 = 60 high.
        drag(lasso(), 50, 50, 150, 50, 150, 110, 50, 110, 50, 50);

        String path = save();
        assertTrue(path, path.contains("/Screenshots/IMG_edited/"));
        Bitmap saved = BitmapFactory.decodeFile(path);
        assertEquals(100, saved.getWidth());
        assertEquals(60, saved.getHeight());
    }

    @Test
    public void aStraightLassoIsSaved() throws Exception {
        // A flat lasso from 50,50 to 150,50 has no height; the saved picture then has the full
        // capture width of 320.
        drag(lasso(), 50, 50, 150, 50);

        Bitmap saved = BitmapFactory.decodeFile(save());
        assertEquals(320, saved.getWidth());
    }

    @Test
    public void theToolPopupHidesAndShows() {
        open(0f, false);
        // closeBtn makes the toolbar invisible, keeping its space, and openBtn shows it again.
        click(R.id.closeBtn);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.toolbar).getVisibility());
        click(R.id.openBtn);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.toolbar).getVisibility());
    }

    @Test
    public void saveWritesTheAnnotatedPictureToTheGallery() throws Exception {
        open(0f, false);
        // After saving, the line at y=60 is black in the file and y=300, well below it, keeps the
        // capture colour; the file is listed in media, the capture's row is gone and the activity
        // finishes.
        drag(canvas, 60, 60, 260, 60);

        String path = save();
        assertTrue(path, path.startsWith(new File(pictures, "Screenshots/IMG_edited").getPath()));
        Bitmap saved = BitmapFactory.decodeFile(path);
        assertTrue(near(saved.getPixel(160, 60), Color.BLACK));
        assertTrue(near(saved.getPixel(160, 300), CAPTURE_COLOR));
        boolean inGallery = false;
        try (Cursor c = savedRows()) {
            while (c.moveToNext()) {
                inGallery |= path.equals(c.getString(0));
            }
        }
        assertTrue(inGallery);
        assertFalse(captureRowKept());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aFullStorageSavesNothing() {
        open(0f, false);
        // With 10 free blocks of 100, saving shows a toast, leaves the activity open and keeps the
        // capture row.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 10, 10);
        click(R.id.saveBtn);

        assertEquals("Device storage is full", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertTrue(captureRowKept());
    }

    @Test
    public void shareOffersThePictureInAChooser() {
        open(0f, false);
        // Share wraps an ACTION_SEND in a chooser; its EXTRA_STREAM is a content URI whose DATA
        // column names a non-empty file.
        click(R.id.toolbar_shareViaBtn);

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri picture = send.getParcelableExtra(Intent.EXTRA_STREAM);
        try (Cursor c = app.getContentResolver().query(picture, new String[] {MediaStore.Images.ImageColumns.DATA}, null, null, null)) {
            c.moveToFirst();
            assertTrue(new File(c.getString(0)).length() > 0);
        }
    }

    @Test
    public void setAsAndPrintTakeThePicture() {
        open(0f, false);
        // Set as sends ATTACH_DATA typed image/jpeg through a chooser; print sends the
        // print-setting action with subject tempFileForShare.jpg and a stream path to a non-empty
        // file.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_set_as));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent attach = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
        assertEquals("image/jpeg", attach.resolveType(activity));

        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_print));
        Intent print = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.sec.android.app.mobileprint.PRINT_SETTING", print.getAction());
        assertEquals("tempFileForShare.jpg", print.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(new File(print.getParcelableExtra(Intent.EXTRA_STREAM).toString()).length() > 0);
    }

    @Test
    public void discardAsksFirst() {
        open(0f, false);
        // Cancel asks first; the negative button leaves both the activity and the capture row
        // alone.
        click(R.id.toolbar_cancelBtn);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        assertTrue(captureRowKept());

        // Back asks the same way; the positive button finishes the activity, hides main_toolbar
        // and removes the capture row.
        activity.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals(View.GONE, activity.findViewById(R.id.main_toolbar).getVisibility());
        assertFalse(captureRowKept());
    }
}
