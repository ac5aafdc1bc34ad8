/*
 * Hosts a full-screen annotation editor over a captured screen image. The image path arrives as
 * the "savepath" intent extra and becomes the background of a single pen-SDK page shown in a
 * surface view. The toolbar switches between pen, eraser and crop input modes. Share, set-as,
 * print and drag all write the current page, or the crop, to one temporary file under
 * Pictures/Screenshots/temp and register it with MediaStore. Save hands the page and a captured
 * bitmap to StrokeManagerAsyncTask, which writes a PNG to the gallery, runs handwriting
 * recognition and stores the recognized words in a gallery search provider, then finishes the
 * activity.
 */
package com.sec.spen.flashannotate;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManagerNative;
import android.app.AlertDialog;
import android.app.IActivityManager;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.os.StatFs;
import android.provider.MediaStore;
import android.sec.multiwindow.MultiWindow;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.DragEvent;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.samsung.android.sdk.look.smartclip.SlookSmartClipMetaTagArray;
import com.samsung.android.sdk.pen.Spen;
import com.samsung.android.sdk.pen.SpenSettingPenInfo;
import com.samsung.android.sdk.pen.SpenSettingRemoverInfo;
import com.samsung.android.sdk.pen.SpenSettingSelectionInfo;
import com.samsung.android.sdk.pen.document.SpenNoteDoc;
import com.samsung.android.sdk.pen.document.SpenPageDoc;
import com.samsung.android.sdk.pen.engine.SpenColorPickerListener;
import com.samsung.android.sdk.pen.engine.SpenPenChangeListener;
import com.samsung.android.sdk.pen.engine.SpenSelectionChangeListener;
import com.samsung.android.sdk.pen.engine.SpenSurfaceView;
import com.samsung.android.sdk.pen.engine.SpenTouchListener;
import com.samsung.android.sdk.pen.settingui.SpenSettingPenLayout;
import com.samsung.android.sdk.pen.settingui.SpenSettingRemoverLayout;
import com.samsung.android.sdk.pen.settingui.SpenSettingSelectionLayout;
import com.samsung.android.smartclip.SmartClipDataElementImpl;
import com.samsung.android.smartclip.SmartClipDataRepositoryImpl;
import com.samsung.android.smartclip.SmartClipMetaTagArrayImpl;
import com.samsung.android.smartclip.SpenGestureManager;
import com.samsung.android.strokemanager.StrokeManager;
import com.samsung.android.strokemanager.data.CandidateData;
import com.samsung.android.strokemanager.data.Stroker;
import com.samsung.android.strokemanager.util.ConvertData;
import com.samsung.android.strokemanager.view.DebugView;
import com.sec.spen.flashannotate.tools.SettingView;
import com.sec.spen.flashannotate.utils.Preferences;
import com.sec.spen.flashannotate.widget.CropLayerView;
import com.sec.spen.flashannotate.widget.PenColorBtn;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Implements View.OnDragListener only to be registered on the crop layer view. onDrag returns
 * false for every event, so the crop layer never accepts a drag, including the cropped-image drag
 * this activity starts itself.
 */
public class FlashAnnotateActivity extends Activity implements View.OnDragListener {
    // DEBUG MODE
    static final boolean DEBUG = true;

    // log tag
    public static final String TAG = "FlashAnnotate";

    /**
     * Static, and assigned to this activity in onCreate. The listeners and the inner task use it,
     * and the discard dialog casts it back to Activity to call finish().
     */
    public static Context mContext;
    /**
     * Static page and note shared by every instance of the activity. initPage or loadNoteFile
     * fills them, the canvas draws mPageDoc, and onDestroy closes and nulls only mNoteDoc.
     */
    private static SpenPageDoc mPageDoc;
    private static SpenNoteDoc mNoteDoc;
    private String mImageFilePath;

    /**
     * Base name of the single temporary share file, combined with the extensions below and the
     * temp directory into paths such as Screenshots/temp/tempFileForShare.jpg.
     */
    private final static String TEMP_FILE_FOR_SHARE = "tempFileForShare";
    private final static String SAVED_FILE_EXTENSION_PNG = ".png";
    private final static String SAVED_FILE_EXTENSION_JPG = ".jpg";
    private final static String SAVED_FILE_EXTENSION_SPD = ".spd";
    private final static String SCREENCAPTURE_DIRECTORY = "Screenshots";
    /**
     * Relative to the public Pictures directory. createTempFolder creates it and onDestroy deletes
     * it.
     */
    private final static String SCREENCAPTURE_TEMP_DIRECTORY = SCREENCAPTURE_DIRECTORY + "/"
            + "temp";

    private static final String CATEGORY_TABLE = "category";
    /**
     * Column names of the row that StrokeManagerAsyncTask inserts into GALLERY_SEARCH_URI:
     * recognized words, image URI, media id and word regions.
     */
    public static final String COLUMN_WORD = "word";
    public static final String COLUMN_PHOTO = "photo";
    public static final String COLUMN_MEDIA_ID = "media_id";
    public static final String COLUMN_REGION = "region";
    private static final String RANKEIN_PACKAGE_NAME = "com.sec.android.app.rakein";
    private static final String RANKEIN_CLASS_NAME = "com.sec.android.app.rakein.RakeInContentActivity";
    /**
     * Class name of the system chooser. The share button compares the top activity against it, so
     * a tap while a chooser is already on top opens nothing new.
     */
    private static final String CLASS_NAME = "com.android.internal.app.ChooserActivity";
    /**
     * Sent as the "caller" value in the smart-clip bundle that getNewRepository builds.
     */
    private static final String FA_CLASS_NAME = "com.sec.spen.flashannotate.FlashAnnotateActivity";
    public static String AUTHORITY = "com.sec.android.gallery3d.provider.GallerySearchProvider";
    public static Uri GALLERY_SEARCH_URI = Uri.parse("content://" + AUTHORITY + "/gallery");

    /**
     * Folder under Pictures that saveInkSrcImageToGallery uses when the page has undoable edits or
     * a completed crop. Untouched captures go to SCREENCAPTURE_DIRECTORY instead.
     */
    private static final String SCREENCAPTURE_EDITED_DIRECTORY = SCREENCAPTURE_DIRECTORY + "/"
            + "IMG_edited";
    /**
     * Used only by saveImageCopyAnnotate. The name template expands to "Screenshot_" plus the
     * yyyy-MM-dd-HH-mm-ss timestamp, and the path template joins the storage base path with that
     * name through a "/".
     */
    private static final String SCREENSHOT_FILE_PATH_TEMPLATE = "%s/%s";
    private static final String SCREENSHOT_FILE_NAME_TEMPLATE = "Screenshot_%s";
    /**
     * Plain ACTION_SEND, used as the action of the share intent.
     */
    private static final String RECEIVED_FROM_GOLBAL_CAPTURE_INTENT = "android.intent.action.SEND";

    public static final int SCREEN_CAPTURE_MODE_CROP = 3;

    // Crop mode
    private final int CROP_MODE_LASSO = 0;
    /**
     * These values match the selection-info type reported by the selection listener, 0 for lasso
     * and 1 for rectangle. The listener maps that type straight onto mCropType.
     */
    private final int CROP_MODE_RECTANGLE = 1;

    // UI
    private RelativeLayout mMainToolbar;
    private ImageButton mMoveBtn;
    private ImageButton mCancelBtn;
    private ImageButton mOpenBtn;
    private ImageView mPenBgPoint;
    private ImageView mEraserBgPoint;
    private ImageView mCropBgPoint;
    private ImageButton mSaveBtn;
    private ImageButton mShareViaBtn;
    private ImageButton mCloseBtn;
    private ImageButton mUndoBtn;
    private ImageButton mRedoBtn;
    private PenColorBtn mPenBtn;
    private ImageButton mEraserBtn;
    private ImageButton mCropBtn;
    private ImageButton mCropXBtn;
    private Button mCropLassoBtn;
    private Button mCropRectangleBtn;
    private RelativeLayout mCropSettingLayout;
    private boolean isPinBoardOn = false;
    private View mSettingsPopupView;
    private SettingView mSettingView;
    private SpenSurfaceView mSpenView;
    private SpenSettingPenInfo mPenInfo;
    private String mPenInfoName;
    private final int SIDE_BUTTON_CHANGE_SETTING = 0;
    private final int SIDE_BUTTON_SHOW_SETTING_VIEW = 1;
    private final int SIDE_BUTTON_SHOW_SETTING_VIEW_CHANGE = 3;

    /**
     * Chooses the branch StrokeManagerAsyncTask takes after recognition. Gallery saves the PNG and
     * indexes the words, while pinboard writes an annotate copy through saveImageCopyAnnotate.
     */
    private final int ACTION_SAVE_GALLERY = 0;
    private final int ACTION_SAVE_PINBOARD = 1;

    private Uri mImageUri = null;
    /**
     * Smart-clip data of the screen, captured once in onCreate when the pen feature is enabled.
     * onShareViaPressed attaches a rebuilt copy of it only when it is non-null.
     */
    private SmartClipDataRepositoryImpl mRepository = null;
    private SmartClipMetaTagArrayImpl mMetaTags = new SmartClipMetaTagArrayImpl();

    private Bitmap mScreenCaptured;

    /**
     * These paths are set by saveImageCopyAnnotate and read by removeData, saveNoteFile and
     * getNewRepository. They stay null until that method has run.
     */
    private String mSpdFilePath;
    private String mImageCapturePath;
    private String mImageAnnotatePath;
    private Bitmap mDragModeCropBitmap = null;
    /**
     * When true, save and share take the bitmap from the crop layer instead of capturing the whole
     * page.
     */
    private boolean mIsCropMode = false;
    private boolean mIsPressedXBtn = true;
    private Bitmap mScreenCapturedTemp;
    Handler mHandler;

    private DisplayMetrics mDisplayMetrics;
    private RelativeLayout mCanvasContainer;
    private RelativeLayout mCanvasLayout;
    private LinearLayout mToolbarCancelBtn;
    private LinearLayout mToolbarSaveBtn;
    private Button mToolbarCancelBtnWithText;
    private Button mToolbarSaveBtnWithText;

    private LinearLayout mToolbarShareViaBtn;
    /**
     * Current crop shape, rectangle by default. Entering crop mode pushes it into the selection
     * settings and the crop layer. The selection listener updates it when the user picks another
     * shape.
     */
    private int mCropType = CROP_MODE_RECTANGLE;
    private CropLayerView mCropLayerView;
    private MultiWindow mMW = null;

    private ImageView mCroppedImage;

    private StrokeManagerAsyncTask mStrokeMgrATask;
    private File mFolder = null;
    private File mFolderTemp = null;
    private FileOutputStream mStreamOut;

    /**
     * Path of the last temporary share file written by getShareImagePath. printMenu reads it after
     * calling that method, and onDestroy deletes its MediaStore row.
     */
    private String mFileTemp = null;
    private ProgressDialog mProgDialog = null;
    private ImageView mtoolbar_saveBtn_divier = null;
    private LinearLayout mtoolbar_linear = null;

    /**
     * Starts at 1, the pen mode in setInputMode's list. The button and touch handlers branch on it
     * to decide which settings panel to hide or toggle.
     */
    private int mInputMode = 1;
    private DebugView mDebugView = null;
    /**
     * Filled with the display size in loadNoteFile, which picks the note orientation and
     * dimensions from it.
     */
    private Rect mScreenSize = new Rect();
    private FrameLayout mcropped_framelayout = null;
    private WindowManager mWindowManager;
    private Display mDisplay;
    private Matrix mDisplayMatrix;

    private SpenSettingSelectionInfo mCurentSelectionInfo;

    int mWindowHeight;
    int mWindowWidth;

    private boolean mIsDragModeAfterSaveBtn = false;
    private boolean isTempDataRemoved = false;

    private int mSideButtonStyle = SIDE_BUTTON_CHANGE_SETTING;
    private int mCurrentMode;

    /**
     * Copied into each StrokeManagerAsyncTask at construction. onSavedPressed always sets it to
     * the gallery action first.
     */
    private int mInkSrcSaveAction = ACTION_SAVE_GALLERY;

    public List<SpenSettingPenInfo> mSpenSettingPenInfoList = null;

    /**
     * The pen the canvas draws with. It is loaded from preferences in initSettingInfo, replaced by
     * the pen-change listener, recoloured by the color picker, and written back to preferences in
     * onDestroy.
     */
    private SpenSettingPenInfo mCurrentSpenSettingPenInfo = null;

    private String mFilePath;

    /**
     * Set in loadCurrentSpenSetting. saveSpenSettingPenInfo needs it, so onDestroy relies on
     * initSettingInfo having run.
     */
    private Preferences mPenInfoPreference;
    private boolean isPretoolEraser = false;

    /**
     * Queried lazily from the smart-clip provider the first time saveImageCopyAnnotate needs it.
     * After a non-null answer it is cached for the life of the activity.
     */
    private String mImageStorageBasePath = null;

    DisplayMetrics metrics;

    /**
     * Kept as a field so onDestroy can dismiss a discard dialog that is still open when the
     * activity is destroyed.
     */
    AlertDialog mDiscardDialog = null;

    // IBinder for ActivityManager
    final IBinder mForegroundToken = new Binder();
    IActivityManager mAm = ActivityManagerNative.getDefault();

    /**
     * True only for a display of exactly 720x1280 in either orientation. For example, 1080x1920
     * gives false. initSettingInfo uses it to choose the settings-panel indicator positions.
     */
    protected boolean IS_HD = false;

    /**
     * MediaStore URI of the last PNG written by saveInkSrcImageToGallery. Null means no gallery
     * row exists, and the save task then drops its recognition results.
     */
    private Uri mUriMediaImage = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        mContext = this;
        /* send SPenGestureService's GAC GAC_SELECTED brocast Intent */
        mContext.sendBroadcast(new Intent("com.android.server.smartclip.GAC_SELECTED"));

        metrics = mContext.getResources().getDisplayMetrics();
        mWindowWidth = metrics.widthPixels;
        mWindowHeight = metrics.heightPixels;

        // Compares the raw pixel sizes, so 720x1280 and 1280x720 both match but any other
        // resolution does not.
        IS_HD = (mWindowHeight == 1280 && mWindowWidth == 720)
                || (mWindowHeight == 720 && mWindowWidth == 1280);

        setContentView(R.layout.main);
        mDebugView = new DebugView(mContext);
        ViewGroup.LayoutParams debugViewLP = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Added on top of the main layout and hidden right away. Nothing in this class shows it
        // again.
        addContentView(mDebugView, debugViewLP);

        mDebugView.setVisibility(View.GONE);
        Spen spenSdk = new Spen();
        try {
            // A failed SDK initialization is only printed. Creation continues, and the surface
            // view is built on the next line regardless.
            spenSdk.initialize(this);
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        mSpenView = new SpenSurfaceView(mContext);
        mCanvasContainer = (RelativeLayout) findViewById(R.id.canvas_container);
        RelativeLayout settingViewParent = (RelativeLayout) findViewById(R.id.canvasLayout);
        // The canvas goes into canvas_container, while the setting panels go into the canvasLayout
        // parent above it and are bound to the same canvas.
        mCanvasContainer.addView(mSpenView);
        mSettingView = new SettingView(mContext, mCanvasContainer);
        settingViewParent.addView(mSettingView);
        mSettingView.setCanvasView(mSpenView);

        // Order matters. initPage needs the surface view to attach the page, initSettingInfo reads
        // and writes pen settings on that view, and initGUI reads the current pen colour that
        // initSettingInfo loads.
        createTempFolder();
        setInitialOrientation();
        initPage();
        initSettingInfo();

        initGUI();

        // Overwrites the savepath value that loadNoteFile stored in mFilePath. Only the
        // background-image load inside loadNoteFile used that earlier value.
        mFilePath = getFilesDir().getPath();

        // Initial tool-type actions. Tool types 1 and 2 get the same action as setInputMode(1)
        // assigns them, which matches mInputMode starting at 1.
        mSpenView.setToolTypeAction(4, 4);
        mSpenView.setToolTypeAction(1, 2);
        mSpenView.setToolTypeAction(2, 2);

        // For changing pen from setting view
        mSpenView.setPenChangeListener(mCanvasPenChangeListener);
        mSpenView.setSelectionChangeListener(mCanvasSelectionChangeListener);

        mSpenView.setPreTouchListener(mPenPreTouchListener);

        mSpenView.setColorPickerListener(mColorPickerListener);

        // For changing setting infomation
        mSettingView.setCutterListener(mRemoverEventListener);

        // Set background color
        mSpenView.setBlankColor(0xff000000);

        // Keeps the undo and redo buttons in step with the page history. mPageDoc must already be
        // set by initPage here.
        mPageDoc.setHistoryListener(mHistoryListener);

        View deco = getWindow().getDecorView();
        ViewTreeObserver vto = deco.getViewTreeObserver();
        // Only logs each layout pass. Nothing depends on it.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (DEBUG) {
                    Log.d(TAG, "onGlobalLayout()");
                }
            }
        });

        mHandler = new Handler();

        // The detector's long-press callback only logs. The drag of a cropped image is started by
        // the mPenLongPress runnable instead.
        mGestureDetector = new GestureDetector(mContext, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent e) {
                if (DEBUG)
                    Log.d(TAG, "******* Pen LongPress *******");
            }
        });

        // Only when the pen feature level is exactly 2. The smart-clip data is read once here, so
        // a later share uses the screen data captured at creation.
        if (isEnableSpenFeature()) {
            SpenGestureManager spenGestureManager = (SpenGestureManager) mContext
                    .getSystemService("spengestureservice");
            mRepository = spenGestureManager.getSmartClipDataFromCurrentScreen();

            if (mRepository != null) {
                Log.e(TAG, "!!~ onCreate : repository is not NULL");
                mRepository.dump(DEBUG);
            } else {
                Log.e(TAG, "!!~ onCreate : repository is NULL");
            }
        }
    }

    private GestureDetector mGestureDetector;
    /**
     * Starts a drag of the cropped-image view. Running it writes a fresh temporary share file
     * through getShareImagePath.
     */
    Runnable mPenLongPress = new Runnable() {
        @Override
        public void run() {
            coppedImageStartDrag(mCroppedImage);
        }
    };

    /**
     * Builds ClipData with a text/uri-list description. Its first item is the URI of a newly
     * written share file, and its second is the marker text "ImageCropData", which a drop target
     * can use to tell this drag apart. The shadow is the full size of the view and is held at its
     * centre. For example, a 400x300 view gives a touch point of (200,150).
     */
    void coppedImageStartDrag(View v) {
        String[] strUri = {
            "text/uri-list"
        };

        ClipData.Item itemUri = new ClipData.Item(getShareImagePath());
        ClipData.Item itemText = new ClipData.Item("ImageCropData");
        ClipData dragData = new ClipData("cropUri", strUri, itemUri);
        dragData.addItem(itemText);

        if (dragData != null) {

            View.DragShadowBuilder dragShadow = new View.DragShadowBuilder(v) {
                private int width, height;

                @Override
                public void onProvideShadowMetrics(Point shadowSize, Point shadowTouchPoint) {
                    width = getView().getWidth();
                    height = getView().getHeight();
                    Log.d(TAG, "coppedImageStartDrag: width = " + width);
                    Log.d(TAG, "coppedImageStartDrag: height = " + height);

                    shadowSize.set(width, height);
                    shadowTouchPoint.set(width / 2, height / 2);

                }
            };
            v.startDrag(dragData, dragShadow, null, 0);
        }
    }

    /**
     * Renders the crop, or the whole page at scale 1.0, into the single temporary share file and
     * returns the MediaStore URI of the new row. It returns null when the file can't be opened or
     * compression fails.
     * setAsMenu, printMenu, onShareViaPressed and the drag all call it, so each call overwrites
     * the previous share file.
     */
    private Uri getShareImagePath() {
        FileOutputStream out = null;
        Bitmap bmBitmap = null;
        Uri shareImageUri = null;

        if (mIsCropMode) {
            mCropLayerView.setCanvasBitmap(mSpenView.captureCurrentView(true));
            mCropLayerView.crop();
            bmBitmap = mCropLayerView.getCropBitmap();
        } else {
            bmBitmap = mSpenView.capturePage(1.0f);
        }

        bmBitmap.setHasAlpha(false);
        bmBitmap.prepareToDraw();

        String imagePath = null;
        Bitmap.CompressFormat fileFormat = null;

        // A completed lasso crop keeps its transparency, so it is shared as PNG
        if (mIsCropMode == true && mCropType == CROP_MODE_LASSO
                && mCropLayerView.isCompleteShapes() == true) {

            imagePath = mFolderTemp.getPath() + '/' + TEMP_FILE_FOR_SHARE + SAVED_FILE_EXTENSION_PNG;
            fileFormat = Bitmap.CompressFormat.PNG;
        } else {
            // Every case except a completed lasso crop is written as JPEG under the same base
            // name, so the path switches between .png and .jpg.
            imagePath = mFolderTemp.getPath() + '/' + TEMP_FILE_FOR_SHARE + SAVED_FILE_EXTENSION_JPG;
            fileFormat = Bitmap.CompressFormat.JPEG;
        }

        mFileTemp = imagePath;

        // Removes any existing MediaStore row for this path before rewriting the file, so repeated
        // shares reuse one file path and the insert below does not add a second row for it.
        String where = MediaStore.Images.ImageColumns.DATA + "=" + "'" + mFileTemp + "'";
        mContext.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, where,
                null);

        File imageFile = new File(imagePath);
        try {
            out = new FileOutputStream(imagePath);
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
            return shareImageUri;
        }

        // Quality 100 gives maximum JPEG quality. PNG ignores the quality argument.
        if (true == bmBitmap.compress(fileFormat, 100, out)) {
            try {
                out.flush();
                out.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }

            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.ImageColumns.DATA, imagePath);
            // The size is read after the stream is closed, so it reflects the complete file.
            values.put(MediaStore.Images.ImageColumns.SIZE, imageFile.length());

            shareImageUri = mContext.getContentResolver().insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        } else {
            // On a failed compress the partly written file is deleted and shareImageUri stays
            // null, so callers receive null.
            if (imageFile.exists()) {
                imageFile.delete();
            }
            try {
                out.flush();
                out.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
        return shareImageUri;
    }

    /**
     * Crops the current view and shows the result in mCroppedImage. With toDrag false, the image
     * is centred at the bitmap's own size. With toDrag true, it is placed at the crop rectangle's
     * top-left corner with the rectangle's size. For example, a lasso RectF(10.7, 20.2, 110.9,
     * 70.5) truncates to Rect(10, 20, 110, 70), giving margins 10 and 20 and a size of 100x50.
     */
    public void setCroppedImmageToDrag(boolean toDrag) {
        mCropLayerView.setCanvasBitmap(mSpenView.captureCurrentView(true));
        mCropLayerView.crop();

        mcropped_framelayout.setVisibility(View.VISIBLE);
        mCroppedImage.setVisibility(View.VISIBLE);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(mCropLayerView.getCropBitmap().getWidth(),
                mCropLayerView.getCropBitmap().getHeight());

        if (!toDrag) {
            lp.gravity = Gravity.CENTER;
        } else {
            Rect rect;

            if (mCropLayerView.getCropMode() == CROP_MODE_LASSO) {
                RectF lassoRectF = mCropLayerView.getLassoCropRect();
                Log.d(TAG, "setCroppedImmageToDrag: lassoRectF = " + mCropLayerView.getLassoCropRect());
                rect = new Rect((int) lassoRectF.left, (int) lassoRectF.top,
                        (int) lassoRectF.right, (int) lassoRectF.bottom);
                Log.d(TAG, "setCroppedImmageToDrag: lassoRectF => rect = " + rect);
            } else {
                rect = mCropLayerView.getCropRect();
                Log.d(TAG, "setCroppedImmageToDrag: mRect = " + mCropLayerView.getCropRect());
            }

            lp.setMargins(rect.left, rect.top, 0, 0);
            lp.width = rect.right - rect.left;
            lp.height = rect.bottom - rect.top;
            Log.d(TAG, "setCroppedImmageToDrag: lp.width = " + lp.width);
            Log.d(TAG, "setCroppedImmageToDrag: lp.heigh = " + lp.height);
        }

        mCroppedImage.setLayoutParams(lp);
        mCroppedImage.setImageBitmap(mCropLayerView.getCropBitmap());
    }

    /**
     * Writes the bitmap as a PNG under the provider-supplied storage path and records both
     * mImageAnnotatePath and a matching mSpdFilePath. Both names share one timestamp, so the pair
     * reads Screenshot_<stamp>.png and Screenshot_<stamp>.spd. Only the PNG is written here, and
     * saveNoteFile writes the .spd.
     */
    private void saveImageCopyAnnotate(Bitmap bmp) {
        long imageTime = System.currentTimeMillis();

        Log.d(TAG, "saveImageCopyAnnotate annotate enter");
        String imageFileName = null;

        String imageDate = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format(new Date(imageTime));

        if (null == mImageStorageBasePath) {
            mImageStorageBasePath = getImageStoragePath();
        }

        if (null != mImageStorageBasePath) {
            imageFileName = String.format(SCREENSHOT_FILE_NAME_TEMPLATE, imageDate)
                    + SAVED_FILE_EXTENSION_PNG;

            if (null != imageFileName) {
                mImageAnnotatePath = String.format(SCREENSHOT_FILE_PATH_TEMPLATE,
                        mImageStorageBasePath, imageFileName);
            }

            String spdFileName = String.format(SCREENSHOT_FILE_NAME_TEMPLATE, imageDate)
                    + SAVED_FILE_EXTENSION_SPD;

            if (null != spdFileName) {
                mSpdFilePath = String.format(SCREENSHOT_FILE_PATH_TEMPLATE, mImageStorageBasePath,
                        spdFileName);
            }
        }

        File imageFile = new File(mImageAnnotatePath);

        bmp.setHasAlpha(false);
        bmp.prepareToDraw();

        try {
            OutputStream out = new FileOutputStream(mImageAnnotatePath);
            // Unlike the share file, this PNG is not inserted into MediaStore. A failed compress
            // deletes the partial file.
            if (true == bmp.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                out.flush();
                out.close();
            } else {
                if (imageFile.exists()) {
                    imageFile.delete();
                }

                try {
                    out.flush();
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Cropping mode
     */
    private void initCropMode() {
        mCropLayerView.setVisibility(View.VISIBLE);
    }

    /**
     * Looks up every toolbar control and wires it to one of two click listeners. The undo and redo
     * buttons use their own listener, and every other button goes through mBtnClickListener, which
     * dispatches by view id.
     */
    private void initGUI() {

        mCroppedImage = (ImageView) findViewById(R.id.cropped_view);

        LayoutInflater inflater = (LayoutInflater) getBaseContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // The toolbar popup. The close, eraser, crop, undo, redo and toolbar text buttons are
        // looked up inside it.
        mSettingsPopupView = findViewById(R.id.toolbar);
        mCropLayerView = (CropLayerView) findViewById(R.id.crop_layer_view);
        // The touch listener toggles the crop-settings panel, and the activity acts as the drag
        // listener.
        mCropLayerView.setOnTouchListener(cropLayerViewTouchListener);

        mCropLayerView.setOnDragListener(this);
        mMainToolbar = (RelativeLayout) findViewById(R.id.main_toolbar);

        mPenBgPoint = (ImageView) findViewById(R.id.pen_bg_point);
        mEraserBgPoint = (ImageView) findViewById(R.id.eraser_bg_point);
        mCropBgPoint = (ImageView) findViewById(R.id.crop_bg_point);

        mOpenBtn = (ImageButton) findViewById(R.id.openBtn);
        mOpenBtn.setOnClickListener(mBtnClickListener);
        mCancelBtn = (ImageButton) findViewById(R.id.cancelBtn);
        mCancelBtn.setOnClickListener(mBtnClickListener);

        mSaveBtn = (ImageButton) findViewById(R.id.saveBtn);
        mSaveBtn.setOnClickListener(mBtnClickListener);

        mShareViaBtn = (ImageButton) findViewById(R.id.shareViaBtn);
        mShareViaBtn.setOnClickListener(mBtnClickListener);

        // Setting tool bar
        mCloseBtn = (ImageButton) mSettingsPopupView.findViewById(R.id.closeBtn);
        mCloseBtn.setOnClickListener(mBtnClickListener);

        mPenBtn = (PenColorBtn) findViewById(R.id.settingBtn);
        mPenBtn.setOnClickListener(mBtnClickListener);
        // Depends on initSettingInfo having already loaded mCurrentSpenSettingPenInfo.
        mPenBtn.setColor(mCurrentSpenSettingPenInfo.color);

        setPenBtnImage();

        mEraserBtn = (ImageButton) mSettingsPopupView.findViewById(R.id.eraseBtn);
        mEraserBtn.setOnClickListener(mBtnClickListener);
        mCropBtn = (ImageButton) mSettingsPopupView.findViewById(R.id.cropBtn);
        mCropBtn.setOnClickListener(mBtnClickListener);
        mCropXBtn = (ImageButton) mSettingsPopupView.findViewById(R.id.crop_xbtn);
        mCropXBtn.setOnClickListener(mBtnClickListener);
        mUndoBtn = (ImageButton) mSettingsPopupView.findViewById(R.id.undoBtn);
        mUndoBtn.setOnClickListener(undoNredoBtnClickListener);
        mRedoBtn = (ImageButton) mSettingsPopupView.findViewById(R.id.redoBtn);
        mRedoBtn.setOnClickListener(undoNredoBtnClickListener);

        mToolbarCancelBtn = (LinearLayout) mSettingsPopupView.findViewById(R.id.toolbar_cancelBtn);
        mToolbarCancelBtn.setOnClickListener(mBtnClickListener);
        mToolbarSaveBtn = (LinearLayout) mSettingsPopupView.findViewById(R.id.toolbar_saveBtn);
        mToolbarSaveBtn.setOnClickListener(mBtnClickListener);

        mToolbarCancelBtn = (LinearLayout) mSettingsPopupView.findViewById(R.id.toolbar_cancelBtn);
        mToolbarShareViaBtn = (LinearLayout) mSettingsPopupView
                .findViewById(R.id.toolbar_shareViaBtn);
        mToolbarShareViaBtn.setOnClickListener(mBtnClickListener);

        mCropLassoBtn = (Button) mSettingsPopupView.findViewById(R.id.crop_setting_lasso);
        mCropLassoBtn.setOnClickListener(mBtnClickListener);
        mCropRectangleBtn = (Button) mSettingsPopupView.findViewById(R.id.crop_setting_rectangle);
        mCropRectangleBtn.setOnClickListener(mBtnClickListener);
        mCropSettingLayout = (RelativeLayout) mSettingsPopupView
                .findViewById(R.id.crop_setting_layout);

        mtoolbar_saveBtn_divier = (ImageView) mSettingsPopupView
                .findViewById(R.id.toolbar_saveBtn_divier);
        mtoolbar_linear = (LinearLayout) mSettingsPopupView.findViewById(R.id.toolbar_linear);

        // Disabled until the history listener reports that an undo or redo is possible.
        mUndoBtn.setEnabled(false);
        mRedoBtn.setEnabled(false);

        // Marks rectangle as the selected crop shape, matching the default mCropType, and pen as
        // the active tool, matching mInputMode starting at 1.
        mCropRectangleBtn.setSelected(true);
        mPenBtn.setSelected(true);
    }

    /**
     * Selects the tool button given (pen, eraser or crop) with its indicator, and shows the crop
     * layer only for the crop tool, whose picture save, share, set as and print then take.
     */
    private void updateModeState(View toolButton) {
        mPenBtn.setSelected(toolButton == mPenBtn);
        mEraserBtn.setSelected(toolButton == mEraserBtn);
        mCropBtn.setSelected(toolButton == mCropBtn);
        mPenBgPoint.setVisibility(toolButton == mPenBtn ? View.VISIBLE : View.INVISIBLE);
        mEraserBgPoint.setVisibility(toolButton == mEraserBtn ? View.VISIBLE : View.INVISIBLE);
        mCropBgPoint.setVisibility(toolButton == mCropBtn ? View.VISIBLE : View.INVISIBLE);
        mIsCropMode = (toolButton == mCropBtn);
        mCropLayerView.setVisibility(mIsCropMode ? View.VISIBLE : View.GONE);
    }

    /*******************************************************************************
     * @return input mode
     *******************************************************************************
     */
    private int getInputMode() {
        return mInputMode;
    }

    /*******************************************************************************
     * @param mode
     *            1 pen, 4 eraser, 5 crop (2 and 3 are further selection modes)
     *******************************************************************************
     */
    private void setInputMode(int mode) {
        mInputMode = mode;
        if (mode == 2) {
            mSpenView.setToolTypeAction(2, 3);
            mSpenView.setToolTypeAction(1, 1);
            mSpenView.setToolTypeAction(3, 3);
        } else if (mode == 4) {
            mSpenView.setToolTypeAction(2, 4);
            mSpenView.setToolTypeAction(1, 4);
            mSpenView.setToolTypeAction(3, 4);
        } else if (mode == 1) {
            mSpenView.setToolTypeAction(2, 2);
            mSpenView.setToolTypeAction(1, 2);
            mSpenView.setToolTypeAction(3, 2);
        } else if (mode == 3) {
            mSpenView.setToolTypeAction(2, 7);
            mSpenView.setToolTypeAction(1, 1);
            mSpenView.setToolTypeAction(3, 7);
        } else if (mode == 5) {
            mSpenView.setToolTypeAction(2, 6);
            mSpenView.setToolTypeAction(1, 1);
            mSpenView.setToolTypeAction(3, 6);
        }
    }

    /**
     * Picks the toolbar icon from the pen's class name. An unknown name leaves the previous icon
     * in place. The pen-change listener applies the same mapping through the constants below.
     */
    private void setPenBtnImage() {
        if (mCurrentSpenSettingPenInfo.name
                .equals("com.samsung.android.sdk.pen.pen.preload.InkPen")) {
            mPenBtn.setImageResource(R.drawable.toolbar_pen);
        } else if (mCurrentSpenSettingPenInfo.name
                .equals("com.samsung.android.sdk.pen.pen.preload.Brush")) {
            mPenBtn.setImageResource(R.drawable.toolbar_brush);
        } else if (mCurrentSpenSettingPenInfo.name
                .equals("com.samsung.android.sdk.pen.pen.preload.Pencil")) {
            mPenBtn.setImageResource(R.drawable.toolbar_pencil);
        } else if (mCurrentSpenSettingPenInfo.name
                .equals("com.samsung.android.sdk.pen.pen.preload.Marker")) {
            mPenBtn.setImageResource(R.drawable.toolbar_marker);
        } else if (mCurrentSpenSettingPenInfo.name
                .equals("com.samsung.android.sdk.pen.pen.preload.ChineseBrush")) {
            mPenBtn.setImageResource(R.drawable.toolbar_chinabrush);
        } else if (mCurrentSpenSettingPenInfo.name
                .equals("com.samsung.android.sdk.pen.pen.preload.MagicPen")) {
            mPenBtn.setImageResource(R.drawable.toolbar_magic);
        }
    }

    /**
     * Full class names of the preloaded pens, compared against SpenSettingPenInfo.name. INKPEN is
     * also the default pen when no preference is stored.
     */
    static final String INKPEN = "com.samsung.android.sdk.pen.pen.preload.InkPen";
    static final String BRUSH = "com.samsung.android.sdk.pen.pen.preload.Brush";
    static final String PENCIL = "com.samsung.android.sdk.pen.pen.preload.Pencil";
    static final String MARKER = "com.samsung.android.sdk.pen.pen.preload.Marker";
    static final String MAGICPEN = "com.samsung.android.sdk.pen.pen.preload.MagicPen";
    static final String CHINESEBRUSH = "com.samsung.android.sdk.pen.pen.preload.ChineseBrush";

    /**
     * Every button first closes the canvas control and, when tool type 2 is set to action 5, the
     * open setting view. It then dispatches by id. Tapping the pen, eraser or crop button while
     * its mode is already active toggles that mode's settings panel. Tapping a different tool
     * hides the other panels and switches mode.
     */
    View.OnClickListener mBtnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int nBtnID = v.getId();

            // Close the control and any open setting view before handling the button
            mSpenView.closeControl();

            if (mSpenView.getToolTypeAction(2) == 5) {
                mSettingView.closeSettingView();
            }

            if (nBtnID == mOpenBtn.getId()) {
                mSettingsPopupView.setVisibility(View.VISIBLE);
            } else if (nBtnID == mCloseBtn.getId()) {
                // Hiding the popup also hides whichever settings panel belongs to the current
                // mode, so none stays open behind a closed toolbar.
                mSettingsPopupView.setVisibility(View.INVISIBLE);
                if (getInputMode() == 1) {
                    SpenSettingPenLayout settingLayout = mSettingView.getSpenSettingPenLayout();
                    settingLayout.setVisibility(View.GONE);
                } else if (getInputMode() == 4) {
                    SpenSettingRemoverLayout settingLayout = mSettingView
                            .getSpenSettingRemoverLayout();
                    settingLayout.setVisibility(View.GONE);
                } else if (getInputMode() == 5) {
                    SpenSettingSelectionLayout settingLayout = mSettingView
                            .getSpenSettingSelectionLayout();
                    settingLayout.setVisibility(View.GONE);
                }

            } else if (nBtnID == mPenBtn.getId()) {

                if (getInputMode() == 5) {
                    SpenSettingSelectionLayout settingLayout = mSettingView
                            .getSpenSettingSelectionLayout();
                    settingLayout.setVisibility(View.GONE);
                } else if (getInputMode() == 4) {
                    SpenSettingRemoverLayout settingLayout = mSettingView
                            .getSpenSettingRemoverLayout();
                    settingLayout.setVisibility(View.GONE);
                }

                // A second tap on the pen button toggles its panel. The first tap only switches
                // the input mode.
                if (getInputMode() == 1) {

                    SpenSettingPenLayout settingLayout = mSettingView.getSpenSettingPenLayout();
                    if (settingLayout.isShown()) {
                        settingLayout.setVisibility(View.GONE);
                    } else {
                        mSettingView.setViewMode(1, 2);
                    }
                } else {
                    setInputMode(1);
                    updateModeState(mPenBtn);
                }
            } else if (nBtnID == mEraserBtn.getId()) {

                if (getInputMode() == 1) {
                    SpenSettingPenLayout settingLayout = mSettingView.getSpenSettingPenLayout();
                    settingLayout.setVisibility(View.GONE);
                } else if (getInputMode() == 5) {
                    SpenSettingSelectionLayout settingLayout = mSettingView
                            .getSpenSettingSelectionLayout();
                    settingLayout.setVisibility(View.GONE);
                }

                if (getInputMode() == 4) {
                    SpenSettingRemoverLayout settingLayout = mSettingView
                            .getSpenSettingRemoverLayout();

                    if (settingLayout.isShown()) {
                        settingLayout.setVisibility(View.GONE);
                    } else {
                        mSettingView.setViewMode(4, 0);
                    }
                } else {
                    setInputMode(4);
                    updateModeState(mEraserBtn);
                }

            } else if (nBtnID == mCropBtn.getId()) { // CROP
                if (getInputMode() == 4) {
                    SpenSettingRemoverLayout settingLayout = mSettingView
                            .getSpenSettingRemoverLayout();
                    settingLayout.setVisibility(View.GONE);
                }
                if (getInputMode() == 5) {
                    SpenSettingSelectionLayout settingLayout = mSettingView
                            .getSpenSettingSelectionLayout();
                    if (settingLayout.isShown()) {
                        settingLayout.setVisibility(View.GONE);
                    } else {
                        // Relabels the second child of the selection panel's first child with the
                        // crop string. If that layout holds other view types, the
                        // ClassCastException is logged and the panel still opens.
                        try {
                            if ((settingLayout != null)
                                    && (settingLayout.getChildAt(0) != null)) {
                                RelativeLayout selectionLayout = (RelativeLayout) settingLayout
                                        .getChildAt(0);
                                TextView textview = (TextView) selectionLayout.getChildAt(1);
                                textview.setText(FlashAnnotateActivity.this.getText(R.string.crop));
                            }
                        } catch (ClassCastException e) {
                            Log.e(TAG, "ClassCastException occurs.");
                        }
                        mSettingView.setViewMode(5, 0);
                    }
                } else {
                    // On entering crop mode, the current crop shape is pushed into the selection
                    // info, the settings panel and the crop layer before the layer is shown.
                    setInputMode(5);
                    updateModeState(mCropBtn);
                    SpenSettingSelectionLayout settingLayout = mSettingView
                            .getSpenSettingSelectionLayout();
                    mCurentSelectionInfo.type = mCropType;
                    settingLayout.setInfo(mCurentSelectionInfo);
                    mCropLayerView.setCropMode(mCropType);
                    initCropMode();
                }

            } else if ((nBtnID == mCancelBtn.getId())
                    || (nBtnID == mToolbarCancelBtn.getId())) { // Cancel
                onBackPressed();

            } else if ((nBtnID == mSaveBtn.getId())
                    || (nBtnID == mToolbarSaveBtn.getId())) { // Saved
                onSavedPressed();

            } else if ((nBtnID == mShareViaBtn.getId())
                    || (nBtnID == mToolbarShareViaBtn.getId())) { // Share via
                // The share runs only when the top activity is not the chooser, so repeated taps
                // while a chooser is on top do nothing.
                if (!(CLASS_NAME.equals(getClassNameOfTopActivity()))) {
                    Log.d(TAG, "ChooserActivity is already started");
                    onShareViaPressed();
                }
            }
        }
    };

    /**
     * Keeps the toolbar button in step with a pen picked in the settings panel. The stored info is
     * the one onDestroy writes back to preferences.
     */
    private final SpenPenChangeListener mCanvasPenChangeListener = new SpenPenChangeListener() {
        @Override
        public void onChanged(SpenSettingPenInfo penInfo) {

            mCurrentSpenSettingPenInfo = penInfo;
            mPenBtn.setColor(penInfo.color);
            mPenInfoName = mCurrentSpenSettingPenInfo.name;

            if (mPenInfoName.equals(INKPEN)) {
                mPenBtn.setImageResource(R.drawable.toolbar_pen);
            } else if (mPenInfoName.equals(BRUSH)) {
                mPenBtn.setImageResource(R.drawable.toolbar_brush);
            } else if (mPenInfoName.equals(PENCIL)) {
                mPenBtn.setImageResource(R.drawable.toolbar_pencil);
            } else if (mPenInfoName.equals(MARKER)) {
                mPenBtn.setImageResource(R.drawable.toolbar_marker);
            } else if (mPenInfoName.equals(CHINESEBRUSH)) {
                mPenBtn.setImageResource(R.drawable.toolbar_chinabrush);
            } else if (mPenInfoName.equals(MAGICPEN)) {
                mPenBtn.setImageResource(R.drawable.toolbar_magic);
            }
            updateModeState(mPenBtn);
        }
    };

    /**
     * Clear-all removes every object from the page, redraws, hides the eraser panel and returns to
     * pen mode.
     */
    private final SpenSettingRemoverLayout.EventListener mRemoverEventListener = new SpenSettingRemoverLayout.EventListener() {
        @Override
        public void onClearAll() {
            mPageDoc.removeAllObject();
            mSpenView.update();
            mSettingView.getSpenSettingRemoverLayout().setVisibility(View.GONE);
            setInputMode(1);
            updateModeState(mPenBtn);
        }
    };

    /**
     * Type 0 selects lasso and type 1 selects rectangle. Any other type is still passed to the
     * crop layer on the first line but leaves mCropType unchanged.
     */
    private final SpenSelectionChangeListener mCanvasSelectionChangeListener = new SpenSelectionChangeListener() {
        @Override
        public void onChanged(SpenSettingSelectionInfo selectionInfo) {
            mCropLayerView.setCropMode(selectionInfo.type);
            if (selectionInfo.type == CROP_MODE_LASSO) {
                mCropType = CROP_MODE_LASSO;
                mCropLayerView.setCropMode(mCropType);
            } else if (selectionInfo.type == CROP_MODE_RECTANGLE) {
                mCropType = CROP_MODE_RECTANGLE;
                mCropLayerView.setCropMode(mCropType);
            }
            initCropMode();
        }
    };

    SpenPageDoc.HistoryListener mHistoryListener = new SpenPageDoc.HistoryListener() {
        @Override
        public void onUndoable(SpenPageDoc page, boolean undoable) {
            mUndoBtn.setEnabled(undoable);
        }

        @Override
        public void onRedoable(SpenPageDoc page, boolean redoable) {
            mRedoBtn.setEnabled(redoable);
        }

        // After each commit the button states are read back from the page itself, not from an
        // event flag.
        @Override
        public void onCommit(SpenPageDoc page) {
            mUndoBtn.setEnabled(mPageDoc.isUndoable());
            mRedoBtn.setEnabled(mPageDoc.isRedoable());
        }
    };

    /**
     * Each button acts only when the page reports that the step is possible. The update info
     * returned by undo or redo is handed to the view so it redraws exactly the changed objects.
     */
    private View.OnClickListener undoNredoBtnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mSpenView.closeControl();
            if (v.equals(mUndoBtn) && mPageDoc.isUndoable()) {
                SpenPageDoc.HistoryUpdateInfo[] userData = mPageDoc.undo();
                mSpenView.updateUndo(userData);
            } else if (v.equals(mRedoBtn) && mPageDoc.isRedoable()) {
                SpenPageDoc.HistoryUpdateInfo[] userData = mPageDoc.redo();
                mSpenView.updateRedo(userData);
            }
        }
    };

    // Disable pen event when touch event happens on setting view
    private final SpenTouchListener mPenPreTouchListener = new SpenTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            boolean bRet = false;
            FrameLayout.LayoutParams params = null;
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (mSettingView != null) {
                    if (mSettingView.isSettingViewVisible(1)) {
                        params = (FrameLayout.LayoutParams) mSettingView.getSpenSettingPenLayout()
                                .getLayoutParams();
                        if ((params.topMargin == 0) && (params.leftMargin == 0)) {
                            mSettingView.closeSettingView();
                        }
                    } else if (mSettingView.isSettingViewVisible(4)) {
                        params = (FrameLayout.LayoutParams) mSettingView
                                .getSpenSettingRemoverLayout().getLayoutParams();
                        if ((params.topMargin == 0) && (params.leftMargin == 0)) {
                            mSettingView.closeSettingView();
                        }
                    }
                }
            } else {
                if (mSettingView != null) {
                    if (mSettingView.isSettingViewVisible(1)) {
                        params = (FrameLayout.LayoutParams) mSettingView.getSpenSettingPenLayout()
                                .getLayoutParams();
                        if ((params.topMargin == 0) && (params.leftMargin == 0)) {
                            bRet = true;
                        }
                    } else if (mSettingView.isSettingViewVisible(4)) {
                        params = (FrameLayout.LayoutParams) mSettingView
                                .getSpenSettingRemoverLayout().getLayoutParams();
                        if ((params.topMargin == 0) && (params.leftMargin == 0)) {
                            bRet = true;
                        }
                    }
                }
            }
            return bRet;
        }
    };

    /**
     * On a touch down, hides the selection panel. If the crop-settings panel was visible, it hides
     * it and its indicator and disables crop drawing. If the panel was gone, it enables crop
     * drawing. Returning false lets the crop layer's own touch handling run after this.
     */
    private View.OnTouchListener cropLayerViewTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            int action = event.getActionMasked();

            if (action == MotionEvent.ACTION_DOWN) {

                SpenSettingSelectionLayout settingLayout = mSettingView
                        .getSpenSettingSelectionLayout();
                settingLayout.setVisibility(View.GONE);
                if (mCropSettingLayout.getVisibility() == View.VISIBLE) {
                    mCropSettingLayout.setVisibility(View.GONE);

                    mCropBgPoint.setVisibility(View.GONE);
                    mCropLayerView.setCropDrawable(false);
                } else if (View.GONE == mCropSettingLayout.getVisibility()) {
                    mCropLayerView.setCropDrawable(true);
                }
            }
            return false;
        }
    };

    // Apply the picked color to the current pen
    SpenColorPickerListener mColorPickerListener = new SpenColorPickerListener() {
        @Override
        public void onChanged(int color, int x, int y) {
            if (mSettingView != null) {
                mCurrentSpenSettingPenInfo.color = color;
                mSpenView.setPenSettingInfo(mCurrentSpenSettingPenInfo);
                mSettingView.setSpenPenInfo(mCurrentSpenSettingPenInfo);
            }
        }
    };

    /**
     * Loads the pen from preferences with the ink pen as the fallback, and applies it to the
     * canvas and settings panel. It sets the remover to size 30 and type 1, and seeds the
     * selection info with mCropType. It then places the three panel indicators at 65, 145 and 230
     * on a 720x1280 screen, and at 100, 220 and 340 otherwise.
     */
    public void initSettingInfo() {
        // Created empty. Nothing in this class adds to it.
        mSpenSettingPenInfoList = new ArrayList<SpenSettingPenInfo>();
        mCurrentSpenSettingPenInfo = new SpenSettingPenInfo();

        // Replaces the pen info created above with the view's current pen info, then fills it in
        // from preferences.
        loadCurrentSpenSetting(INKPEN);
        mSpenView.setPenSettingInfo(mCurrentSpenSettingPenInfo);
        mSettingView.setSpenPenInfo(mCurrentSpenSettingPenInfo);

        /* Remover setting info */
        SpenSettingRemoverInfo removerInfo = mSpenView.getRemoverSettingInfo();
        removerInfo.size = 30.0F;
        removerInfo.type = 1;
        mSettingView.setCutterInfo(removerInfo);
        mSpenView.setRemoverSettingInfo(removerInfo);

        mSpenView.setToolTipEnabled(true);

        mCurentSelectionInfo = mSpenView.getSelectionSettingInfo();
        mCurentSelectionInfo.type = mCropType;
        mSettingView.getSpenSettingSelectionLayout().setInfo(mCurentSelectionInfo);

        if (IS_HD) {
            mSettingView.getSpenSettingPenLayout().setIndicatorPosition(65);
            mSettingView.getSpenSettingRemoverLayout().setIndicatorPosition(145);
            mSettingView.getSpenSettingSelectionLayout().setIndicatorPosition(230);
        } else {
            mSettingView.getSpenSettingPenLayout().setIndicatorPosition(100);
            mSettingView.getSpenSettingRemoverLayout().setIndicatorPosition(220);
            mSettingView.getSpenSettingSelectionLayout().setIndicatorPosition(340);
        }

    }

    /**
     * The preference string "nothing" means no pen is stored, so the pen gets className, opaque
     * black and size 10. Otherwise the stored value has the form "name;color;size". For example,
     * "<INKPEN>;-16777216;10.0" gives that name, the colour -16777216 (0xff000000 as a signed int)
     * and size 10.0.
     */
    public void loadCurrentSpenSetting(String className) {
        mPenInfoPreference = Preferences.getPreferences(mContext);

        String current = mPenInfoPreference.getCurrentSpen();

        mCurrentSpenSettingPenInfo = mSpenView.getPenSettingInfo();
        if ("nothing".equals(current)) {
            Log.d(TAG, "default spen set");
            mCurrentSpenSettingPenInfo.name = className;
            mCurrentSpenSettingPenInfo.color = 0xff000000;
            mCurrentSpenSettingPenInfo.size = 10.0F;
        } else {
            // Stored as "name;color;size"
            String[] tmp = current.split(";");
            mCurrentSpenSettingPenInfo.name = tmp[0];
            mCurrentSpenSettingPenInfo.color = Integer.parseInt(tmp[1]);
            mCurrentSpenSettingPenInfo.size = Float.parseFloat(tmp[2]);
        }
    }

    /**
     * Falls back to a blank 1080x1920 note with one page when loadNoteFile fails. The history is
     * cleared so that undo starts empty. If this also throws, mPageDoc stays unset and onCreate
     * fails at setHistoryListener.
     */
    public void initPage() {

        if (false == loadNoteFile()) {
            try {

                mNoteDoc = new SpenNoteDoc(mContext, 1080, 1920);
                mPageDoc = mNoteDoc.appendPage();
                mPageDoc.stopRecord();
                mPageDoc.clearHistory();
                mSpenView.setPageDoc(mPageDoc, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Tears down the canvas and note before the file cleanup below, then persists the pen
        // settings and dismisses any dialogs still open.
        super.onDestroy();

        if (mSpenView != null) {
            mSpenView.closeControl();

            try {
                // A save still reading the page closes the note itself when it is done.
                if (null == mStrokeMgrATask || AsyncTask.Status.FINISHED == mStrokeMgrATask.getStatus()) {
                    mNoteDoc.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            mNoteDoc = null;
            mSpenView.close();
            mSpenView = null;
        }

        if (false == isTempDataRemoved) {
        }

        // Removes only the MediaStore row of the last share file. File.delete removes the temp
        // folder only if it is empty.
        String where = MediaStore.Images.ImageColumns.DATA + "=" + "'" + mFileTemp + "'";
        mContext.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, where,
                null);
        mFolderTemp.delete();

        // Writes the current pen back, so the next launch's loadCurrentSpenSetting starts with it.
        saveSpenSettingPenInfo();

        if (null != mProgDialog) {
            mProgDialog.dismiss();
            mProgDialog = null;
        }

        if (null != mDiscardDialog) {
            mDiscardDialog.dismiss();
            mDiscardDialog = null;
        }
        mSettingView.close();

    }

    /**
     * Stores the current pen info through the preferences object that loadCurrentSpenSetting
     * obtained.
     */
    private void saveSpenSettingPenInfo() {
        mPenInfoPreference.setCurrentSpenSettingPenInfo(mCurrentSpenSettingPenInfo);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Shows the pin-board toast and finishes, whatever resultCode the launched activity returned.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (DEBUG)
            Log.d(TAG, "onActivityResult after send recognition to pinbord");
        if (resultCode == Activity.RESULT_OK) {
            if (DEBUG)
                Log.d(TAG, "onActivityResult ok");
        } else {
            if (DEBUG)
                Log.d(TAG, "onActivityResult not ok");
        }

        Toast.makeText(mContext, "Save to pin board", Toast.LENGTH_SHORT).show();

        finish();
    }

    /**
     * For each of the .spd path, the annotated image and the capture path, deletes the file and
     * removes its MediaStore row only when the file delete succeeded. A null path is skipped. The
     * flag is set even when nothing was deleted.
     */
    private void removeData() {
        Log.d(TAG, "removeData enter");
        // Remove .spd file
        if (null != mSpdFilePath) {
            File file = new File(mSpdFilePath);

            if (file.delete()) {
                String where = MediaStore.Images.ImageColumns.DATA + "=" + "'" + mSpdFilePath
                        + "'";
                mContext.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        where, null);

                Log.d(TAG, "Success to remove file: " + mSpdFilePath);
            }
        }

        // Remove annotated image
        if (null != mImageAnnotatePath) {
            File file = new File(mImageAnnotatePath);

            if (file.delete()) {
                String where = MediaStore.Images.ImageColumns.DATA + "=" + "'"
                        + mImageAnnotatePath + "'";
                mContext.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        where, null);

                Log.d(TAG, "Success to remove file: " + mImageAnnotatePath);
            }
        }

        // Remove capture image file
        if (null != mImageCapturePath) {
            File file = new File(mImageCapturePath);

            if (file.delete()) {
                String where = MediaStore.Images.ImageColumns.DATA + "=" + "'" + mImageCapturePath
                        + "'";
                mContext.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        where, null);

                Log.d(TAG, "Success to remove file: " + mImageCapturePath);
            }
        }
        isTempDataRemoved = true;
    }

    /**
     * Broadcasts the saved path in the "copyPath" extra. The save task passes whatever
     * saveInkSrcImageToGallery returned, including null when the folder could not be created.
     */
    public void saveImageClipboard(String savePath) {
        Log.d(TAG, "saveImageClipboard : savePath = " + savePath);
        Intent copyIntent = new Intent("com.samsung.clipboardsaveservice.CLIPBOARD_COPY_RECEIVER");
        copyIntent.putExtra("copyPath", savePath);
        sendBroadcast(copyIntent);
    }

    /**
     * Asks before discarding. OK hides the toolbar, removes the original capture's MediaStore row
     * named by the savepath extra, and finishes. Cancel only closes the dialog. The dialog is
     * shown only while the activity is not finishing.
     */
    @Override
    public void onBackPressed() {
        AlertDialog.Builder discardPopup = new AlertDialog.Builder(this);
        discardPopup.setTitle(R.string.discard);
        discardPopup.setMessage(R.string.cancel_popup);

        discardPopup.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                mMainToolbar.setVisibility(View.GONE);
                removeFileFromMediaStroe(mContext, getIntent().getStringExtra("savepath"));
                ((Activity) mContext).finish();

            }
        });

        discardPopup.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        mDiscardDialog = discardPopup.create();

        if (null != mDiscardDialog && !mDiscardDialog.isShowing()
                && !((Activity) mContext).isFinishing()) {
            mDiscardDialog.show();
        }
    }

    /***********************************************************************
     * \brief onCreateOptionsMenu()
     *
     * @return boolean
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    /**
     * Checks free storage before either menu action, because both write the temporary share file.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onContextItemSelected(item);
        if (!checkAvailableStorage()) {
            Toast.makeText(mContext, R.string.device_storage_is_full, Toast.LENGTH_SHORT).show();
            return false;
        }

        if (item.getItemId() == R.id.menu_set_as) {
            setAsMenu();
        } else if (item.getItemId() == R.id.menu_print) {
            printMenu();
        }

        return true;
    }

    /**
     * Offers the freshly written share file to apps that handle ATTACH_DATA for images.
     */
    private void setAsMenu() {
        Uri tempURI = getShareImagePath();
        Intent setAsIntent = new Intent(Intent.ACTION_ATTACH_DATA);
        setAsIntent.setType("image/*");
        setAsIntent.setData(tempURI);
        startActivity(Intent.createChooser(setAsIntent, getText(R.string.set_as)));
    }

    /**
     * getShareImagePath is called for its side effect of writing mFileTemp. The print intent
     * receives that plain file path parsed as a Uri, and its last segment as the subject, for
     * example "tempFileForShare.jpg".
     */
    private void printMenu() {
        Uri contentUri = getShareImagePath();
        Intent printIntent = new Intent("com.sec.android.app.mobileprint.PRINT_SETTING");
        printIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(mFileTemp));
        printIntent.putExtra(Intent.EXTRA_SUBJECT, Uri.parse(mFileTemp).getLastPathSegment());
        printIntent.putExtra(Intent.EXTRA_TITLE, SCREENCAPTURE_DIRECTORY);
        startActivity(printIntent);
    }

    /**
     * Returns the class name of the top activity in the first running task.
     */
    private String getClassNameOfTopActivity() {
        ActivityManager.RunningTaskInfo taskInfo = ((ActivityManager) getApplicationContext()
                .getSystemService("activity")).getRunningTasks(1).get(0);
        return taskInfo.topActivity.getClassName();
    }

    /**
     * Captures the crop or the whole page, falling back to the whole page when the crop yields
     * null. It raises the process to foreground and starts the save task with the application
     * context, because this activity finishes right away. It then removes the original capture's
     * MediaStore row. The task's handler later calls finish() again.
     */
    private void onSavedPressed() {
        Log.d(TAG, "onSavedpressed enter");
        if (!checkAvailableStorage()) {
            Toast.makeText(mContext, R.string.device_storage_is_full, Toast.LENGTH_SHORT).show();
        } else {
            mInkSrcSaveAction = ACTION_SAVE_GALLERY;
            Bitmap bmp = null;
            Log.d(TAG, "mIsCropMode = " + mIsCropMode);
            if (mIsCropMode) {
                mCropLayerView.setCanvasBitmap(mSpenView.captureCurrentView(true));
                mCropLayerView.crop();
            }
            if (mIsCropMode) {
                bmp = mCropLayerView.getCropBitmap();
            } else {
                bmp = mSpenView.capturePage(1.0f);
            }
            if (bmp == null) {
                bmp = mSpenView.capturePage(1.0f);
            }

            try {
                mAm.setProcessImportant(mForegroundToken, android.os.Process.myPid(), true, TAG);
            } catch (RemoteException e) {
                Log.d(TAG, "setProcessForeground : " + e);
            }
            mStrokeMgrATask = new StrokeManagerAsyncTask(getApplicationContext(), null, bmp,
                    mInkSrcSaveAction);
            mStrokeMgrATask.execute(mPageDoc);
            removeFileFromMediaStroe(mContext, getIntent().getStringExtra("savepath"));
            finish();
        }
    }

    /**
     * Writes the share file and offers it through ACTION_SEND in a chooser. When the pen feature
     * is on and smart-clip data was captured, a rebuilt repository is added as extras.
     */
    private void onShareViaPressed() {
        Uri tempURI = getShareImagePath();

        Intent sharingIntent = new Intent(RECEIVED_FROM_GOLBAL_CAPTURE_INTENT);
        sharingIntent.setType("image/*");
        sharingIntent.putExtra(Intent.EXTRA_STREAM, tempURI);
        if (isEnableSpenFeature() && (null != mRepository)) {
            sharingIntent.putExtras(getNewRepository());
        }
        startActivity(Intent.createChooser(sharingIntent, getText(R.string.share_via)));
    }

    /**
     * Builds a fresh repository whose captured image is mImageAnnotatePath. It adds one child
     * element carrying the original content rectangle and the first "url" tag, then the first
     * "title" tag, each only when present. The result is returned as "repository" in a bundle
     * together with this class as "caller".
     */
    private Bundle getNewRepository() {
        SmartClipDataRepositoryImpl repository = new SmartClipDataRepositoryImpl(null);
        repository.setCapturedImage(mImageAnnotatePath);
        SmartClipDataElementImpl rootElement = repository.getRootElement();
        SmartClipDataElementImpl element = (SmartClipDataElementImpl) rootElement.newInstance();
        element.setMetaAreaRect(mRepository.getContentRect());
        SlookSmartClipMetaTagArray array = mRepository.getMetaTag("url");
        if (array.size() > 0) {
            element.setTag(array.get(0));
        }
        array = mRepository.getMetaTag("title");
        if (array.size() > 0) {
            element.setTag(array.get(0));
        }
        rootElement.addChild(element);
        Bundle bundle = new Bundle();
        bundle.putParcelable("repository", repository);
        bundle.putString("caller", FA_CLASS_NAME);
        return bundle;
    }

    private boolean isEnableMultiWindow() {
        PackageManager pm = mContext.getPackageManager();
        if (pm != null) {
            return pm.hasSystemFeature("com.sec.feature.multiwindow");
        }
        return false;
    }

    /**
     * True only when the feature level is exactly 2. Every other level, or a missing package
     * manager, disables smart-clip capture and stroke recognition.
     */
    private boolean isEnableSpenFeature() {
        PackageManager pm = mContext.getPackageManager();

        if (pm != null && pm.hasSystemFeature("com.sec.feature.spen_usp", 2) && !pm.hasSystemFeature("com.sec.feature.spen_usp", 3)) {
            return true;
        } else {
            return false;
        }
    }

    /***********************************************************************
     * \brief checkAvailableStorage()
     *
     * This function to ensure there is enough space to store image before storing image.
     *
     * @return boolean
     */
    private boolean checkAvailableStorage() {
        final long LOW_STORAGE_THRESHOLD = 1024 * 1024;

        if (getAvailableStorage() <= LOW_STORAGE_THRESHOLD) {
            return false;
        }

        return true;
    }

    /***********************************************************************
     * \brief getAvailableStorage()
     *
     * This function get available storage space.
     *
     * @return long
     */
    private long getAvailableStorage() {
        String storageDirectory = Environment.getExternalStorageDirectory().toString();

        StatFs stat = new StatFs(storageDirectory);
        return ((long) stat.getAvailableBlocks() * (long) stat.getBlockSize());
    }

    private static final String IMAGE_STORAGE_PATH_URI = "content://com.samsung.android.SmartClip/providerinfo";

    /**
     * Reads "storage_path" from the first row of the smart-clip provider. It returns null when the
     * provider gives no cursor or no rows, and the cursor is always closed.
     */
    public String getImageStoragePath() {
        String imageStorageBasePath = null;

        Cursor cursor = mContext.getContentResolver().query(Uri.parse(IMAGE_STORAGE_PATH_URI),
                null, null, null, null);

        if (null != cursor) {
            if (cursor.getCount() > 0) {
                cursor.moveToNext();
                int pathIndex = cursor.getColumnIndex("storage_path");
                imageStorageBasePath = cursor.getString(pathIndex);
            }

            cursor.close();
        }

        return imageStorageBasePath;
    }

    /**
     * Writes the bitmap as a PNG named with the current timestamp into Screenshots, or into
     * IMG_edited when the page is undoable or a crop is complete. It then inserts a MediaStore row
     * with title, display name and dates, and stores the row's URI in mUriMediaImage. It returns
     * null only when the folder cannot be created, and returns the path even when compression
     * fails.
     */
    private String saveInkSrcImageToGallery(Bitmap bmp) {
        String savePath = null;
        Log.d(TAG, "saveInkSrcImageToGallery entered");
        String sdcard_path = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES).getAbsolutePath();
        long imageTime = System.currentTimeMillis();

        String imageDate = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format(new Date(imageTime));
        // Used for the title and display name, for example "Screenshots_<stamp>.png", while the
        // file itself is named just "<stamp>.png".
        String imageName = String.format("Screenshots_%s", imageDate) + SAVED_FILE_EXTENSION_PNG;

        // Edited images go to a separate folder
        if (true != mPageDoc.isUndoable() && true != (mIsCropMode && mCropLayerView.isCompleteShapes())) {
            mFolder = new File(sdcard_path, SCREENCAPTURE_DIRECTORY);
        } else {
            mFolder = new File(sdcard_path, SCREENCAPTURE_EDITED_DIRECTORY);
        }

        if (mFolder.exists() || mFolder.mkdirs()) {
            savePath = mFolder.getPath() + '/' + imageDate + SAVED_FILE_EXTENSION_PNG;
        } else {
            return savePath;
        }

        File imageFile = new File(savePath);

        OutputStream out = null;
        try {
            out = new FileOutputStream(savePath);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return savePath;
        }

        if (true == bmp.compress(Bitmap.CompressFormat.PNG, 100, out)) {
            try {
                out.flush();
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.ImageColumns.DATA, savePath);
            values.put(MediaStore.Images.ImageColumns.SIZE, imageFile.length());
            values.put(MediaStore.Images.ImageColumns.TITLE, imageName);
            values.put(MediaStore.Images.Media.DISPLAY_NAME, imageName);
            values.put(MediaStore.Images.Media.DATE_TAKEN, imageTime);
            values.put(MediaStore.Images.ImageColumns.DATE_ADDED, imageTime);
            values.put(MediaStore.Images.ImageColumns.DATE_MODIFIED, imageTime);

            mUriMediaImage = mContext.getContentResolver().insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            // A null URI is how the save task learns that the gallery insert failed.
            if (null == mUriMediaImage) {
                Log.d(TAG, "saveInkSrcImageToGallery : mUriMediaImage is null");
            } else {
                Log.d(TAG, "saveInkSrcImageToGallery : mUriMediaImage is not null : "
                        + "mUriMediaImage = " + mUriMediaImage.toString());
            }
        } else {
            if (imageFile.exists()) {
                imageFile.delete();
            }

            try {
                out.flush();
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return savePath;
    }

    /**
     * Inner, non-static class, so it reaches the activity's save helpers, mUriMediaImage, mAm and
     * the content resolver. It runs recognition and saving off the main thread, and onPostExecute
     * clears the foreground flag and closes the activity.
     */
    public class StrokeManagerAsyncTask extends AsyncTask<SpenPageDoc, Void, List<CandidateData>> {
        /**
         * These fields shadow the activity's mContext and mInkSrcSaveAction. Inside the task, both
         * names refer to the values passed to the constructor.
         */
        private Context mContext = null;
        /** The note of the page read, closed here when the activity was destroyed first. */
        private SpenNoteDoc mNoteDoc = FlashAnnotateActivity.this.mNoteDoc;
        private StrokeManager mStrokeMgr = null;
        private Stroker mStroker = null;
        private Bitmap mBitmap = null;
        private int mInkSrcSaveAction = ACTION_SAVE_GALLERY;

        public StrokeManagerAsyncTask(Context context, String language, Bitmap bitmap,
                int inkSrcSaveAction) {
            initStrokeManager(context, language, bitmap, inkSrcSaveAction);
        }

        /**
         * The stroke manager is created only when the pen feature is enabled. If its constructor
         * throws IllegalStateException, it stays null and doInBackground's NullPointerException
         * handler absorbs the failed recognition.
         */
        private void initStrokeManager(Context context, String language, Bitmap bitmap,
                int inkSrcSaveAction) {
            mContext = context;

            try {
                if (isEnableSpenFeature())
                    mStrokeMgr = new StrokeManager(context);
            } catch (IllegalStateException e) {
                Log.d(TAG, "StrokeMgrAsyncTask initStrokeManager IllegalStateException");
            }

            mBitmap = bitmap;
            mInkSrcSaveAction = inkSrcSaveAction;
        }

        @Override
        protected List<CandidateData> doInBackground(SpenPageDoc... arg0) {
            Log.d(TAG, "Enter to StrokeMgrAsyncTask doInBackground");
            List<CandidateData> dataList = null;
            try {
                if (isEnableSpenFeature()) {
                    mStroker = ConvertData.convertSpenPageDocToStroker(arg0[0], mContext);
                    dataList = mStrokeMgr.startRecognize(mStroker);
                }
            } catch (NullPointerException e) {
                Log.d(TAG, "StrokeMgrAsyncTask doInBackground mStrokeMgr.startRecognize "
                        + "NullPointerException");
            } catch (IllegalStateException e) {
                Log.d(TAG, "StrokeMgrAsyncTask doInBackground "
                        + "mStrokeMgr.startRecognize IllegalStateException");
            }

            Log.d(TAG, " StrokeMgrAsyncTask doInBackground dataList: " + dataList);
            if (null == mBitmap) {
                Log.d(TAG, " StrokeMgrAsyncTask doInBackground mBitmap is null");
            } else {
                mBitmap.setHasAlpha(false);
                mBitmap.prepareToDraw();

                // The gallery save and the clipboard broadcast happen before the URI check. When
                // the URI is null, the recognition results are dropped and no search row is
                // written.
                if (ACTION_SAVE_GALLERY == mInkSrcSaveAction) {
                    saveImageClipboard(saveInkSrcImageToGallery(mBitmap));

                    if (null == mUriMediaImage) { // Gallery DB save fail
                        Log.d(TAG,
                                " StrokeMgrAsyncTask doInBackground - fail to save stroke data to "
                                        + "gallery DB because uri is null");
                        dataList = null;
                    } else {
                        if (null != dataList && !dataList.isEmpty()) {
                            String text = null;
                            String rectText = null;
                            // Join the first candidate and region of each recognized item with "|"
                            for (int i = 0; i < dataList.size(); i++) {

                                if (!(dataList.get(i).getCandidateList().isEmpty())) {
                                    if (null == rectText) {
                                        text = dataList.get(i).getCandidateList().get(0);
                                        rectText = dataList.get(i).getRectFString();
                                    } else {
                                        if (null != text) {
                                            text = text.concat("|");
                                            text = text.concat(dataList.get(i).getCandidateList()
                                                    .get(0));
                                        }
                                        rectText = rectText.concat("|");
                                        rectText = rectText.concat(dataList.get(i).getRectFString());
                                    }
                                }
                            }

                            if (null != text && null != rectText) {
                                Log.d(TAG, " StrokeMgrAsyncTask doInBackground action save in gallery");
                                Log.d(TAG, " StrokeMgrAsyncTask doInBackground text: " + text);
                                Log.d(TAG, " StrokeMgrAsyncTask doInBackground rectText: " + rectText);
                                ContentResolver cr = getContentResolver();
                                ContentValues row = new ContentValues();

                                row.put(COLUMN_WORD, text);
                                row.put(COLUMN_REGION, rectText);

                                Uri uri_pass = mUriMediaImage;
                                String uri = uri_pass.toString();

                                Log.d(TAG, "uri_pass = " + mUriMediaImage.toString());
                                Log.d(TAG, "uri = " + uri);

                                row.put(COLUMN_PHOTO, uri);
                                row.put(COLUMN_MEDIA_ID, uri_pass.getPathSegments().get(3));

                                try {
                                    cr.insert(GALLERY_SEARCH_URI, row);
                                } catch (IllegalArgumentException e) {
                                    Log.e(TAG,
                                            "StrokeMgrAsyncTask:doInBackground illegalArgumentException");
                                }
                            }
                        }
                    }
                } else if (ACTION_SAVE_PINBOARD == mInkSrcSaveAction) {
                    // The pinboard action only writes the annotate PNG. It neither indexes
                    // recognition results nor touches the gallery.
                    saveImageCopyAnnotate(mBitmap);
                }
            }

            return dataList;
        }

        @Override
        protected void onPostExecute(List<CandidateData> result) {
            super.onPostExecute(result);
            Log.d(TAG, "onPostExecute enter onPostExecute");
            try {
                mAm.setProcessImportant(mForegroundToken, android.os.Process.myPid(), false, TAG);
            } catch (RemoteException e) {
                Log.d(TAG, "setProcessForeground : " + e);
            }

            if (null != mStrokeMgr) {
                mStrokeMgr.close();
            }

            if (isDestroyed()) {
                try {
                    mNoteDoc.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (ACTION_SAVE_GALLERY == mInkSrcSaveAction) {

                if (null != mUriMediaImage) {
                    Log.d(TAG, "saved to gallery done");
                }

                if (mProgDialog != null && mProgDialog.isShowing()) {
                    mProgDialog.dismiss();
                    mProgDialog = null;
                }

                backpressHandler.sendEmptyMessage(0);
            }
        }
    }

    /**
     * Finishes the activity on any message it receives. It is created with the activity, so it
     * runs on the main thread.
     */
    private Handler backpressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            finish();
        }
    };

    @Override
    public boolean onDrag(View v, DragEvent event) {
        return false;
    }

    /**
     * Creates Pictures/Screenshots/temp when it is missing. A failed mkdirs is only logged, and a
     * later share write then fails to open its stream.
     */
    private void createTempFolder() {
        String sdcard_path = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES).getAbsolutePath();

        mFolderTemp = new File(sdcard_path, SCREENCAPTURE_TEMP_DIRECTORY);

        if (false == mFolderTemp.exists()) {
            if (false == mFolderTemp.mkdirs()) {
                if (DEBUG) {
                    Log.e(TAG, "Default Save Path Creation Error");
                }
            }
        }

    }

    /**
     * Deletes only the MediaStore row whose DATA equals filePath, passed as a bound argument. A
     * null path does nothing.
     */
    private void removeFileFromMediaStroe(Context context, String filePath) {
        if (filePath != null) {
            String where = MediaStore.Images.ImageColumns.DATA + "=?";
            context.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, where,
                    new String[] { filePath });
        }
    }

    /**
     * Maps the "degree" extra (0 to 3) and "isBasedLandscape" to a requested orientation.
     * Landscape-based gives 0 landscape, 1 reverse portrait, 2 reverse landscape and 3 portrait.
     * Portrait-based gives 1 landscape, 3 reverse landscape, and portrait for anything else.
     */
    private void setInitialOrientation() {
        float degree = getIntent().getFloatExtra("degree", 0f);
        boolean bBasedLandscape = getIntent().getBooleanExtra("isBasedLandscape", false);
        int orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        if (bBasedLandscape) {
            if (degree == 0f) {
                orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            } else if (degree == 1f) {
                orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
            } else if (degree == 2f) {
                orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
            } else if (degree == 3f) {
                orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            }
        } else {
            if (degree == 1f) {
                orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            } else if (degree == 3f) {
                orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
            } else {
                orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            }
        }
        setRequestedOrientation(orientation);
    }

    /**
     * Builds a note sized to the display, for example portrait for 1080x1920, and gives it one
     * page with the savepath image as background. Any exception returns false, which makes
     * initPage fall back to a blank 1080x1920 note. On success, the history is cleared so the
     * background load cannot be undone.
     */
    private boolean loadNoteFile() {
        boolean result = false;
        try {
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay();
            display.getRectSize(mScreenSize);
            int screenWidth = mScreenSize.width();
            int screenHeight = mScreenSize.height();
            // Orientation of the note: 1 landscape, 0 portrait
            if (screenWidth > screenHeight) {
                mNoteDoc = new SpenNoteDoc(mContext, 1, screenWidth, screenHeight);
            } else {
                mNoteDoc = new SpenNoteDoc(mContext, 0, screenWidth, screenHeight);
            }

            // onCreate overwrites this value right after initPage returns.
            mFilePath = getIntent().getStringExtra("savepath");
            Log.d("Jordan", "Save img : " + mFilePath);

            // A new note normally has no pages, so a page is appended and the capture becomes its
            // background. An existing first page is reused as it is.
            if (mNoteDoc.getPageCount() == 0) {
                mPageDoc = mNoteDoc.appendPage();
                mPageDoc.setBackgroundImage(mFilePath);
            } else {
                mPageDoc = mNoteDoc.getPage(0);
            }
        } catch (Exception e) {
            return result;
        }
        mSpenView.setPageDoc(mPageDoc, true);
        mSpenView.update();
        mPageDoc.clearHistory();

        if (DEBUG) {
            Log.d(TAG, "Success to load noteDoc");
        }
        result = true;
        return result;
    }

    /**
     * Deletes the .spd file at mSpdFilePath and returns whether the delete succeeded.
     */
    private boolean deleteNoteFile() {
        boolean result = false;
        File file = new File(mSpdFilePath);
        if (file.delete()) {
            if (DEBUG) {
                Log.d(TAG, "Success to remove noteDoc.");
            }
            result = true;
        } else {
            if (DEBUG) {
                Log.d(TAG, "Success to load noteDoc.");
            }
        }
        return result;
    }

    /**
     * Returns false without writing when no .spd path has been set by saveImageCopyAnnotate.
     * Otherwise it deletes the old file first so the note is written to a fresh file.
     */
    private boolean saveNoteFile() {
        boolean result = false;
        if (null == mSpdFilePath) {
            Log.d(TAG, "saveNoteFile: mSpdFilePath is null");
            return result;
        } else {
            deleteNoteFile();

            try {
                if (null != mSpdFilePath && null != mNoteDoc) {
                    mNoteDoc.save(mSpdFilePath);
                }

            } catch (IOException e) {
                e.printStackTrace();
            }

            if (DEBUG) {
                Log.d(TAG, "Save success to " + mSpdFilePath);
            }
            result = true;
            return result;
        }
    }

}
