/*
 * Shows the progress or final result of one incoming file transfer, and lets the user open a
 * received file or cancel the transfer. onResume reads the inbound ID from the launching Intent.
 * Once ServerService is bound, it takes the matching InboundInfo live from the service, or
 * rebuilds it from the database through DbAdapter when the action contains RECEIVE_RESULT. The
 * fragment then registers itself as that InboundInfo's only listener. updateProgress and
 * updateFileList each post a runnable to mUiHandler, which redraws the status panels or appends to
 * the file list. If the service is not bound yet, the first load waits for onServiceConnected,
 * which repeats the same adapter and listener setup.
 */
package com.sec.android.app.FileShareServer;

import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemProperties;
import android.util.secutil.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

public class InboundFragment extends Fragment implements InboundInfo.IInboundInfoListener, AdapterView.OnItemClickListener {
    private static final String TAG = "[FileShare][Server]";
    private static final String TAGClass = "InboundFragment : ";

    /**
     * Last Intent this fragment loaded from; onResume compares it by reference, so a new Intent
     * handed to the activity causes it to be read again.
     */
    private Intent mIntent;
    /**
     * Starts at 0 and changes only when the Intent carries a different ID, so an Intent whose
     * inboundId is 0 or missing never triggers a load on a fresh fragment.
     */
    private int mInboundID;
    private InboundInfo mInboundInfo;
    private ListView mFileList;
    private InboundListAdaptor mCustomAdaptor;
    /**
     * The cancel item created in onCreateOptionsMenu; showStatus enables it while a transfer runs
     * and disables it once the transfer ends (again when the menu is made after the service
     * connected), and onConfigurationChanged swaps its icon.
     */
    private MenuItem mMenuItem;

    private final int VISIBLE = View.VISIBLE;
    private final int GONE = View.GONE;

    /**
     * Progress panel, shown while the status is NONE, PROGRESS or TRANSPORTED; the views listed
     * below it are looked up inside it.
     */
    private LinearLayout mProgressLayout;
    TextView mSenderName_1;
    TextView mDownloadCount;
    TextView mFileName;
    ProgressBar mDownloadProgress;
    TextView mTransferRate;
    TextView mTotalSize_1;

    /**
     * Result panel, shown for FAILED, CANCELED, COMPLETED and ERROR, and also when no InboundInfo
     * is loaded.
     */
    private LinearLayout mCompleteLayout;
    TextView mCompleteStatus;
    TextView mSenderName_2;
    TextView mTransferInfo;
    TextView mTotalSize_2;

    /**
     * To navigate database
     */
    private DbAdapter mDbAdapter;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Used only by getInboundInfo, to rebuild a finished transfer from stored rows.
        mDbAdapter = new DbAdapter(getActivity());

        // Both panels are found through the activity's view tree, not this fragment's own view, so
        // they must already be attached when onActivityCreated runs.
        mProgressLayout = (LinearLayout) getActivity().findViewById(R.id.item_progress);
        mCompleteLayout = (LinearLayout) getActivity().findViewById(R.id.item_complete);

        mSenderName_1 = (TextView) mProgressLayout.findViewById(R.id.senderName_textView1);
        mDownloadCount = (TextView) mProgressLayout.findViewById(R.id.count_textView);
        mFileName = (TextView) mProgressLayout.findViewById(R.id.fileName_textView);
        mDownloadProgress = (ProgressBar) mProgressLayout.findViewById(R.id.download_progressBar);
        mTransferRate = (TextView) mProgressLayout.findViewById(R.id.progressRate_textView);
        // Both panels hold a view with the id totalsize_textView; scoping each lookup to its own
        // layout keeps mTotalSize_1 and mTotalSize_2 as separate views.
        mTotalSize_1 = (TextView) mProgressLayout.findViewById(R.id.totalsize_textView);

        mCompleteStatus = (TextView) mCompleteLayout.findViewById(R.id.complete_textView);
        mSenderName_2 = (TextView) mCompleteLayout.findViewById(R.id.senderName_textView2);
        mTransferInfo = (TextView) mCompleteLayout.findViewById(R.id.transferInfo_textView);
        mTotalSize_2 = (TextView) mCompleteLayout.findViewById(R.id.totalsize_textView);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated with no parent; the fragment manager attaches the returned view.
        return inflater.inflate(R.layout.inbound_fragment, null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set only when a new Intent arrives with RECEIVE_RESULT while the service is already
        // bound; when binding is still pending, onServiceConnected deletes the notification
        // itself.
        boolean bDeleteNotification = false;
        setHasOptionsMenu(true);

        // Get activity(Intent and action)
        if (mIntent != getActivity().getIntent()) {
            mIntent = getActivity().getIntent();

            if (mServerService != null && (mIntent.getAction()).contains(InboundInfo.RECEIVE_RESULT)) {
                bDeleteNotification = true;
            }
        }

        // Get Inbound ID
        int inboundID = mIntent.getIntExtra("inboundId", 0);
        Log.i(TAG, TAGClass + "onResume() get[" + inboundID + "], mInboundID[" + mInboundID + "]");

        // Resuming with the same ID keeps the current adapter and listener, so the panels are not
        // redrawn here.
        if (inboundID != mInboundID) {
            mInboundID = inboundID;

            // Binding is requested and setup stops here; onServiceConnected later loads the
            // mInboundID stored just above. Returning also skips the notification step below,
            // which the connection callback covers.
            if (mServerService == null) {
                bindServerService();
                return;
            }
            // The old InboundInfo is detached first so it no longer calls into this fragment after
            // a different transfer is shown.
            if (mInboundInfo != null) {
                mInboundInfo.setListener(null); // need to remove listener
            }

            // For a finished transfer the record is rebuilt from the database; otherwise the
            // service's live object is used, so its progress updates reach this fragment.
            if ((mIntent.getAction()).contains(InboundInfo.RECEIVE_RESULT)) {
                Log.d(TAG, "========== InboundInfo.RECEIVE_RESULT =========");
                mInboundInfo = getInboundInfo(mInboundID);
            } else {
                Log.d(TAG, "========== InboundInfo.RECEIVE_RESULT else =========");
                mInboundInfo = mServerService.getInboundInfo(mInboundID);
            }

            // Neither source knows this ID, so the screen is closed instead of showing empty
            // panels.
            if (mInboundInfo == null) {
                Log.e(TAG, TAGClass + "onResume(). mInboundInfo is null!");
                getActivity().finish();
                return;
            }

            mFileList = (ListView) getActivity().findViewById(R.id.receiveFiles_listView);
            // A fresh adapter is built for each loaded transfer, so no rows from a previous
            // transfer remain.
            mCustomAdaptor = new InboundListAdaptor(getActivity(), mInboundInfo);
            mFileList.setAdapter(mCustomAdaptor);
            mFileList.setOnItemClickListener(this);

            // The listener is registered only after the adapter exists, because the mUpdateList
            // runnable writes into mCustomAdaptor.
            mInboundInfo.setListener(this);
            showStatus();
        }
        if (bDeleteNotification)    mServerService.deletedNotification();
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, TAGClass + "onDestroy()");
        super.onDestroy();
        // Remove listener of inbound info on exit
        if (mInboundInfo != null) mInboundInfo.setListener(null);

        unbindServerService();
    }

    /**
     * Only detaches the listener; the service stays bound until onDestroy.
     */
    public void onBackPressed() {
        Log.i(TAG, TAGClass + "onBackPressed()");
        // Remove listener of inbound info on exit
        if (mInboundInfo != null) mInboundInfo.setListener(null);
    }

    /**
     * When orientation changed, change the icon of the cancel menu item.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Portrait on a device whose ro.build.characteristics does not contain "tablet" shows the
        // cancel item with no icon; landscape or tablet shows the header_cancel icon. This is the
        // same rule that onCreateOptionsMenu applies.
        String deviceType = SystemProperties.get("ro.build.characteristics");
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT && !deviceType.contains("tablet")) {
            mMenuItem.setIcon(null);
        } else {
            mMenuItem.setIcon(R.drawable.header_cancel);
        }
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Set menu item on Action Bar.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        String deviceType = SystemProperties.get("ro.build.characteristics");
        // The item is added without an id; onOptionsItemSelected recognises it by comparing the
        // object reference.
        mMenuItem = menu.add(R.string.cancel);

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE || deviceType.contains("tablet")) {
            mMenuItem.setIcon(R.drawable.header_cancel);
        }
        mMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        showStatus();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            // The transfer is cancelled by its session ID, and only when both the service and the
            // InboundInfo are present; otherwise the click does nothing.
            if (item == mMenuItem) {
                if (mServerService != null && mInboundInfo != null)
                    mServerService.cancelSession(mInboundInfo.getSessionID());
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Chooses the panel from the current status and fills it; both the initial load and every
     * progress callback go through here.
     */
    private void showStatus() {
        if (mInboundInfo != null) {
            switch (mInboundInfo.getCurrentStatus()) {
                case InboundInfo.STATUS_NONE:
                case InboundInfo.STATUS_PROGRESS:
                case InboundInfo.STATUS_TRANSPORTED:
                    mProgressLayout.setVisibility(VISIBLE);
                    mCompleteLayout.setVisibility(GONE);

                    // Percent done, truncated by integer division: 5,242,880 of 20,971,520 bytes
                    // gives 524,288,000 / 20,971,520 = 25, shown as "25%".
                    int iDataRate = mInboundInfo.getTotalSize() == 0 ? 0 : (int) (mInboundInfo.getCurrentSize() * 100 / mInboundInfo.getTotalSize());
                    mDownloadProgress.setProgress(iDataRate);
                    mTransferRate.setText(Integer.toString(iDataRate) + "%");

                    mSenderName_1.setText(mInboundInfo.getSenderName());
                    // Displays as "index/total", for example "3/10".
                    mDownloadCount.setText(Integer.toString(mInboundInfo.getCurrentIndex()) + "/" + Integer.toString(mInboundInfo.getTotalCount()));
                    mTotalSize_1.setText("(" + getString(R.string.total) + " : " + getConvertSize(mInboundInfo.getTotalSize()) + ")");
                    mFileName.setText(getString(R.string.receiving_filename, mInboundInfo.getFileName()));

                    if (mMenuItem != null) mMenuItem.setEnabled(true);
                    break;

                case InboundInfo.STATUS_FAILED:
                case InboundInfo.STATUS_CANCELED:
                case InboundInfo.STATUS_COMPLETED:
                case InboundInfo.STATUS_ERROR:
                    mProgressLayout.setVisibility(GONE);
                    mCompleteLayout.setVisibility(VISIBLE);

                    // FAILED and ERROR show the success count beside a failed count, and CANCELED
                    // shows it beside a cancelled count; both reuse the same failed-count field.
                    // COMPLETED shows only the received count.
                    if (mInboundInfo.getCurrentStatus() == InboundInfo.STATUS_FAILED || mInboundInfo.getCurrentStatus() == InboundInfo.STATUS_ERROR) {
                        mCompleteStatus.setText(getString(R.string.receiving_failed));
                        mTransferInfo.setText(getString(R.string.pd_received, mInboundInfo.getTotalSuccessCount()) + " / " +
                                getString(R.string.pd_failed, mInboundInfo.getTotalFailedCount()));

                    } else if (mInboundInfo.getCurrentStatus() == InboundInfo.STATUS_CANCELED) {
                        mCompleteStatus.setText(getString(R.string.files_received));
                        mTransferInfo.setText(getString(R.string.pd_received, mInboundInfo.getTotalSuccessCount()) + " / " +
                                getString(R.string.pd_cancelled, mInboundInfo.getTotalFailedCount()));

                    } else {
                        mCompleteStatus.setText(getString(R.string.files_received));
                        mTransferInfo.setText(getString(R.string.pd_received, mInboundInfo.getTotalSuccessCount()));
                    }
                    mSenderName_2.setText(mInboundInfo.getSenderName());
                    mTotalSize_2.setText("(" + getString(R.string.total) + " : " + getConvertSize(mInboundInfo.getTotalSize()) + ")");

                    // The transfer has ended, so cancelling is no longer offered.
                    if (mMenuItem != null) mMenuItem.setEnabled(false);
                    break;
            }
        } else {
            mProgressLayout.setVisibility(GONE);
            mCompleteLayout.setVisibility(VISIBLE);
        }
    }

    /**
     * Divides by 1024 while the value stays strictly above 1024. For example, 1536 becomes 1.5
     * after one step and is shown as "1.50KB". Exactly 1024 is not divided and is shown as
     * "1024Bytes". Negative sizes, and values still above 1024 after four steps, give "Wrong
     * size". The unit is appended with no space.
     */
    private String getConvertSize(long size) {
        String[] unit = {"Bytes", "KB", "MB", "GB", "TB"};

        double convertSize = size;
        int count = 0;
        String retSize;

        while (convertSize > 1024) {
            convertSize /= 1024;
            count++;
        }
        if (size < 0 || count >= 5) {
            retSize = "Wrong size";
        } else if (count == 0) {
            retSize = String.format("%d" + unit[count], size);
        } else {
            // String.format uses the default locale, so the decimal separator follows the device
            // language.
            retSize = String.format("%.2f" + unit[count], convertSize);
        }

        return retSize;
    }

    /**
     * Rebuilds a finished transfer from the status and received-file tables, and returns null if
     * either query has no rows. The database is closed on every path that reaches a query result.
     */
    private InboundInfo getInboundInfo(int inboundId) {

        InboundInfo retInfo = new InboundInfo(inboundId);

        // Open DB
        try {
            // A failed open is only logged; the queries below still run.
            mDbAdapter.open();
        }catch (Exception e) {
            Log.e(TAG, TAGClass + "getInboundInfo : exception " + e);
        }

        // Query status info
        Cursor statusCursor = mDbAdapter.queryStatusInfo(inboundId);

        if(statusCursor.getCount() <= 0) {
            Log.e(TAG, TAGClass + "getInboundInfo : statusCursor has no result.");
            statusCursor.close();
            mDbAdapter.close();

            retInfo = null;

        } else {
            int idSenderName = statusCursor.getColumnIndex("sender_name");
            int idTotalSize = statusCursor.getColumnIndex("total_size");
            int idTotalCnt = statusCursor.getColumnIndex("total_count");
            int idFailCnt = statusCursor.getColumnIndex("fail_count");
            int idStatus = statusCursor.getColumnIndex("status");

            // Every row overwrites the same fields, so the last status row wins.
            while (!statusCursor.isAfterLast()) {
                retInfo.setSenderName(statusCursor.getString(idSenderName));
                retInfo.setTotalSize(statusCursor.getLong(idTotalSize));
                retInfo.setTotalCount(statusCursor.getInt(idTotalCnt));
                retInfo.setTotalFailedCount(statusCursor.getInt(idFailCnt));
                // Success count is derived rather than stored: 10 files with 2 failed gives 8.
                retInfo.setTotalSuccessCount(retInfo.getTotalCount() - retInfo.getTotalFailedCount());
                retInfo.setCurrentStatus(statusCursor.getInt(idStatus));

                statusCursor.moveToNext();
            }
            statusCursor.close();

            // Query received file info
            Cursor fileCursor = mDbAdapter.queryReceivedFileInfo(inboundId);
            if (fileCursor.getCount() <= 0) {
                Log.e(TAG, TAGClass + "getInboundInfo : fileCursor has no result.");
                fileCursor.close();
                mDbAdapter.close();

                retInfo = null;

            } else {
                int idFilePath = fileCursor.getColumnIndex("file_path");

                while (!fileCursor.isAfterLast()) {
                    File file = new File(fileCursor.getString(idFilePath));
                    // The new InboundInfo has no listener yet, so the updateFileList call inside
                    // addFile does nothing during the rebuild.
                    retInfo.addFile(file);
                    fileCursor.moveToNext();
                }

                fileCursor.close();
                mDbAdapter.close();
            }
        }
        return retInfo;
    }

    private void bindServerService() {
        Log.i(TAG, TAGClass + "bindServerService()");

        if (mServerService == null) {
            // Binds by action, and BIND_AUTO_CREATE starts the service if it is not running; the
            // result arrives in mConnection.
            Intent intent = new Intent("com.sec.android.app.FileShareServer.SERVICE_START");
            intent.setClass(getActivity(), ServerService.class);
            getActivity().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        }
    }

    private void unbindServerService() {
        Log.i(TAG, TAGClass + "unbindServerService()");

        getActivity().unbindService(mConnection);
        // Cleared here because Android does not call onServiceDisconnected for a deliberate
        // unbind.
        mServerService = null;
    }

    /**
     * Created with the Looper of the thread that constructs the fragment; both update runnables
     * are posted to it.
     */
    final Handler mUiHandler = new Handler();

    // Add UI thread to update progress results
    final Runnable mUpdateResults = new Runnable() {
        public void run() {
            showStatus();
        }
    };

    final Runnable mUpdateList = new Runnable() {
        public void run() {
            // Appends the files that the list doesn't show yet, so files added before this runs
            // are each listed once.
            ArrayList<File> fileList = mInboundInfo.getFileList();
            for (int i = mCustomAdaptor.getCount(); i < fileList.size(); i++) {
                mCustomAdaptor.addItem(fileList.get(i));
            }
            mCustomAdaptor.notifyDataSetChanged();
        }
    };

    @Override
    public void updateProgress(InboundInfo updateInfo) {
        // The callback's object replaces mInboundInfo before the redraw is posted, so showStatus
        // reads the latest values.
        mInboundInfo = updateInfo;
        // The extra thread only posts mUpdateResults; the views are updated where mUiHandler runs.
        Thread uiThread = new Thread(new Runnable() {
            @Override
            public void run() {
                mUiHandler.post(mUpdateResults);
            }
        });
        uiThread.start();            // Add to message queue
    }

    @Override
    public void updateFileList() {
        Thread uiThread = new Thread(new Runnable() {
            @Override
            public void run() {
                mUiHandler.post(mUpdateList);
            }
        });
        uiThread.start();            // Add file name to message queue
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            // The clicked position is used directly as an index into the InboundInfo's file list.
            ArrayList<File> fileList = mInboundInfo.getFileList();
            File file = fileList.get(position);

            // The received file may have been moved or deleted since the transfer, so existence is
            // checked before trying to open it.
            if (!file.exists()) {
                Toast.makeText(getActivity(), R.string.this_file_does_not_exist, Toast.LENGTH_SHORT).show();
            } else {
                // Entries that exist but are not regular files are ignored without any message.
                if (file.isFile()) {
                    String mimeType = FileTypeManager.getMimeType(file.getAbsolutePath());
                    Log.d(TAG, TAGClass + "onItemClick() - mime type = " + mimeType);

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(file.getPath()));
                    intent.setDataAndType(Uri.fromFile(file), mimeType);

                    try {
                        getActivity().startActivity(intent);

                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                        // If no app handles the type directly, a chooser is tried; if that also
                        // fails, the outer catch logs it.
                        getActivity().startActivity(Intent.createChooser(intent, getString(R.string.open_file)));
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, TAGClass + "Exception on itemClick" + e);
        }
    }

    /**
     * Null until onServiceConnected runs; set back to null by unbindServerService and by
     * onServiceDisconnected.
     */
    private ServerService mServerService = null;
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG, TAGClass + "onServiceConnected()");

            ServerService.ServerServiceBinder binder = (ServerService.ServerServiceBinder) service;
            mServerService = binder.getService();

            if (mInboundInfo != null) mInboundInfo.setListener(null); // need to remove listener

            mInboundInfo = mServerService.getInboundInfo(mInboundID);

            if (mInboundInfo == null) {
                Log.d(TAG, "========== InboundInfo.RECEIVE_RESULT and Bitmap update complete! =========");
                mInboundInfo = getInboundInfo(mInboundID);
            } else {
                Log.d(TAG, "========== InboundInfo.RECEIVE_PROGRESS else Bitmap is not ready =========");
            }
            // Handles the notification deletion that onResume skipped while the service was
            // unbound.
            if ((mIntent.getAction()).contains(InboundInfo.RECEIVE_RESULT))    mServerService.deletedNotification();

            if (mInboundInfo == null) {
                Log.e(TAG, TAGClass + "onResume(). mInboundInfo is null!");
                getActivity().finish();
                return;
            }

            mFileList = (ListView) getActivity().findViewById(R.id.receiveFiles_listView);
            mCustomAdaptor = new InboundListAdaptor(getActivity(), mInboundInfo);
            mFileList.setAdapter(mCustomAdaptor);
            mFileList.setOnItemClickListener(InboundFragment.this);

            mInboundInfo.setListener(InboundFragment.this);
            showStatus();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.i(TAG, TAGClass + "onServiceDisconnected()");
            mServerService = null;
        }
    };
}
