/*
 * Tracks one incoming file transfer from a peer reached over P2P and served through a UPnP
 * FileReceiver. The constructor picks a connecting or connected status, setFileList fixes the
 * totals, and setUPnPDevice supplies the endpoint. startReceive passes the list to
 * FileReceiver.receive with this object as both listeners. The callbacks then move mStatus through
 * PROGRESS to COMPLETED, FAILED or CANCELLED, and updateStatus pushes each change to the
 * IReceiverListener. The session id learned in onReceiveResponseReceived filters later callbacks,
 * so a transfer should start only once the list is set, the status is SEARCHED and a device is
 * attached.
 */
package com.sec.android.app.FileShareClient;

import android.util.secutil.Log;

import com.sec.android.allshare.ERROR;
import com.sec.android.allshare.media.FileReceiver;

import java.io.File;
import java.util.ArrayList;

/**
 * One instance serves as both the progress listener and the response listener for the same receive
 * call, so all transfer state lives in the fields below.
 */
public class Receiver implements
        FileReceiver.IFileReceiverProgressUpdateEventListener,
        FileReceiver.IFileReceiverReceiveResponseListener {
    private static final String TAG = "[FileShare][Client]";
    private static final String TAGClass = "Receiver : ";

    /**
     * These status codes are plain ints held in mStatus and passed unchanged to the listener;
     * setStatus accepts any value without checking it.
     */
    public static final int STATUS_ERROR = -1;
    public static final int STATUS_CONNECTING = 1001;
    public static final int STATUS_CONNECTED = 1002;
    public static final int STATUS_SEARCHED = 1003;
    public static final int STATUS_PROGRESS = 1004;
    public static final int STATUS_CANCELLED = 1005;
    public static final int STATUS_COMPLETED = 1006;
    public static final int STATUS_FAILED = 1007;

    /**
     * These error causes travel with every status update; this class only starts mErrorCause at
     * ERROR_NONE and otherwise takes it from setErrorCause.
     */
    public static final int ERROR_NONE = 0;
    public static final int ERROR_UNKNOWN = 1;
    public static final int ERROR_CONNECT_FAIL = 2;
    public static final int ERROR_SVC_NOT_FOUND = 3;


    private int mId = -1;
    private int mStatus = STATUS_ERROR;
    private int mErrorCause = ERROR_NONE;
    /**
     * mTotalCount and mTotalSize are fixed by setFileList, mCurrentCount counts onCompleted calls,
     * and mCurrentSize keeps the latest bytesReceived from onProgressUpdated.
     */
    private int mTotalCount = 0;
    private int mCurrentCount = 0;
    private long mTotalSize = 0;
    private long mCurrentSize = 0;
    /**
     * This stays null until a receive response arrives, and is cleared again after onFailed or
     * after the last file completes.
     */
    private String mSessionID = null;
    private P2pDeviceInfo mP2pDevice = null;

    private FileReceiver mUPnPDevice = null;
    private ArrayList<File> mFilelist = null;
    private IReceiverListener mListener = null;
    private String mMyName = null;

    public interface IReceiverListener {
        public void updateStatus(int nId, int nStatus, int nErrorCause);
    }

    Receiver(int nId, P2pDeviceInfo p2pDeviceInfo, String myName) {
        mId = nId;
        mP2pDevice = p2pDeviceInfo;
        mMyName = myName;

        if (mP2pDevice.getConnectStatus() == P2pDeviceInfo.CONNECTED) {
            setStatus(Receiver.STATUS_CONNECTED);
        } else {
            setStatus(Receiver.STATUS_CONNECTING);
        }
    }

    /**
     * The totals are recomputed from scratch on each call; File.length() gives 0 for a missing
     * file. For example, files of 300 and 700 bytes give a count of 2 and a size of 1000.
     */
    public void setFileList(ArrayList<File> fileList) {
        mFilelist = fileList;
        mTotalCount = mFilelist.size();
        mTotalSize = 0;
        for (File f : mFilelist)
            mTotalSize += f.length();

        Log.d(TAG, TAGClass + "Total count = " + mTotalCount
                + " Total Size = " + mTotalSize);
    }

    /**
     * Either the device MAC or the interface MAC may match, so the peer is recognised whichever
     * address the UPnP side reports. Without a P2P device the result is false.
     */
    public boolean isMyMacAddress(String macAddress) {
        boolean bResult = false;

        if (mP2pDevice != null) {
            Log.d(TAG, TAGClass + "isMyMacAddress : ["
                    + getDeviceName() + "], UPNP[" + macAddress + "], WiFi["
                    + mP2pDevice.getMacAddress() + "]");

            if (mP2pDevice.getMacAddress().equals(macAddress)
                    || mP2pDevice.getInterfaceMacAddress().equals(macAddress)) {
                bResult = true;
            }
        }

        return bResult;
    }

    public void setIpAddress(String ipAddress) {
        Log.d(TAG, TAGClass + "setIpAddress : IP[" + ipAddress + "]");

        this.mP2pDevice.setIpAddress(ipAddress);
    }

    /**
     * A null argument only logs, so any device set earlier stays attached.
     */
    public void setUPnPDevice(FileReceiver upnpDevice) {
        if (upnpDevice == null) {
            Log.d(TAG, TAGClass + "setUPnPDevice : UPnPDevice is null!");
        } else {
            mUPnPDevice = upnpDevice;
            Log.d(TAG, TAGClass + "setUPnPDevice : Name ["
                    + mUPnPDevice.getName() + "] ID[" + mUPnPDevice.getID()
                    + "]");
        }
    }


    public FileReceiver getUPnPDevice() {
        return mUPnPDevice;
    }


    public void setStatus(int nStatus) {
        mStatus = nStatus;
    }

    public int getStatus() {
        return mStatus;
    }

    public String getDeviceName() {
        String name = "Unknown";

        if (mP2pDevice != null) {
            name = mP2pDevice.getDeviceName();
        }
        return name;
    }


    /**
     * The index is the number of files completed so far, so after one onCompleted this names the
     * second file in the list.
     */
    public String getTranferFileName() {
        String name = null;

        if (mFilelist != null) {
            File f = mFilelist.get(getCurrentCount());
            name = f.getName();
        }

        return name;
    }


    public int getDeviceTypeIcon() {
        return mP2pDevice.getTypeIcon();
    }

    public int getTotalCount() {
        return mTotalCount;
    }

    public int getCurrentCount() {
        return mCurrentCount;
    }


    public int getProgress() {
        if (mTotalSize == 0) {
            return 0;
        }
        // The multiplication is done in long before dividing, so 250 of 1000 bytes gives 25 rather
        // than truncating to 0; values above the total are clamped to 100.
        int nPercent = (int) ((mCurrentSize * 100) / mTotalSize);
        if (nPercent > 100) {
            nPercent = 100;
            Log.e(TAG, TAGClass + "getProgress : exceed ="
                    + mCurrentSize + "/" + mTotalSize);
        }

        return nPercent;
    }


    public void startReceive() {
        if (mUPnPDevice != null) {
            Log.d(TAG, TAGClass + "startReceive : SenderName[" + getDeviceName()
                    + "]");
            for (File f : mFilelist) {
                Log.d(TAG, TAGClass + "startReceive : File["
                        + f.getName() + "]");
            }
            // Nothing changes status here; the move to PROGRESS waits for
            // onReceiveResponseReceived, which also supplies the session id.
            mUPnPDevice.receive(mFilelist, mMyName, this, this);
        } else {
            Log.d(TAG, TAGClass + "startReceive : mUPnPDeivce is null!");
        }
    }

    /**
     * This requires both a file list and the SEARCHED status, then relies on startReceive to check
     * for a UPnP device.
     */
    public void startReceiveByCondition() {
        if (mFilelist == null) {
            Log.d(TAG, TAGClass
                    + "startReceiveByCondition : Filelist is not ready!");
        } else if (mStatus != Receiver.STATUS_SEARCHED) {
            Log.d(TAG, TAGClass
                    + "startReceiveByCondition : Receiver can't be searched "
                    + mStatus);
        } else {
            startReceive();
        }
    }


    public void cancel() {
        if (mUPnPDevice != null) {
            Log.d(TAG, TAGClass + "cancel : UPnP Device["
                    + mUPnPDevice.getName() + "], mSession ID : " + mSessionID);
            // If no session id is known yet, only the status changes and no one is notified. The
            // pending onReceiveResponseReceived then sees CANCELLED, stores the id, cancels that
            // session and notifies.
            setStatus(STATUS_CANCELLED);
            if (mSessionID != null) {
                mUPnPDevice.cancel(mSessionID);
                updateStatus();
            }
        } else if (mP2pDevice != null) {
            Log.d(TAG, TAGClass + "cancel : P2P Device["
                    + mP2pDevice.getDeviceName() + "]");
            // Without a UPnP device there is no session to cancel, so the listener is told at
            // once.
            setStatus(STATUS_CANCELLED);

            updateStatus();
        }
    }

    /**
     * Called when a device has been removed. If it is this receiver's device
     * and a transfer is in progress, the transfer is cancelled and marked as
     * failed.
     *
     * @param fileReceiver the removed device
     * @return true if the removed device is this receiver's device, false otherwise
     */
    public boolean removedDevice(FileReceiver fileReceiver) {
        boolean bResult = false;
        // Devices are matched by FileReceiver ID.
        String upnpId = mUPnPDevice.getID();
        String removedUpnpId = fileReceiver.getID();

        if (upnpId.equals(removedUpnpId) == false) {
            // return without anything
        } else {
            bResult = true;

            // If file receiving is in progress, cancel will be needed.
            if (getStatus() != STATUS_PROGRESS) {
                // do nothing for the state that is not in progress
            } else {
                Log.d(TAG, TAGClass + "removedDevice: " + fileReceiver.getName()
                        + " is removed in progressing.");
                // FAILED is set before the cancel request so that the later
                // onCancelResponseReceived, which leaves FAILED alone, does not turn it into
                // CANCELLED.
                setStatus(STATUS_FAILED);
                mUPnPDevice.cancel(mSessionID);
                updateStatus();
            }
        }

        return bResult;
    }

    public void setListener(IReceiverListener listener) {
        mListener = listener;
    }

    public void setErrorCause(int nError) {
        mErrorCause = nError;
    }

    public int getErrorCause() {
        return mErrorCause;
    }

    public int getId() {
        return mId;
    }

    /**
     * Without a listener this only logs, so status changes made before setListener are not
     * replayed.
     */
    void updateStatus() {
        Log.d(TAG, TAGClass + "updateStatus : [" + mId + "] status = " + mStatus);

        if (mListener != null) {
            mListener.updateStatus(mId, mStatus, mErrorCause);
        }
    }

    @Override
    public void onReceiveResponseReceived(FileReceiver fileReceiver, String sessionId, ArrayList<File> arrayList,
                                          String name, ERROR error) {
        Log.d(TAG, TAGClass + "(ASF)onReceiveResponseReceived = sessionID["
                + sessionId + "], Sender name[" + name + "], getDeviceName["
                + getDeviceName() + "] ERROR: " + error);

        // This branch completes a cancel requested before the session existed, using the id that
        // only now becomes known.
        if(getStatus() == STATUS_CANCELLED) {
            Log.e(TAG, TAGClass + "(ASF)onReceiveResponseReceived: This session is already cancelled by user");

            mSessionID = sessionId;
            mUPnPDevice.cancel(mSessionID);

            updateStatus();
        } else if (error != ERROR.SUCCESS) {
            Log.e(TAG, TAGClass + "(ASF)onReceiveResponseReceived: ERROR = " + error);
            setStatus(STATUS_FAILED);
            updateStatus();
        } else {
            setStatus(STATUS_PROGRESS);
            mSessionID = sessionId;
            // The counters are reset so progress and file naming start from the first file of this
            // session.
            mCurrentCount = 0;
            mCurrentSize = 0;
            updateStatus();
        }
    }


    @Override
    public void onCancelResponseReceived(FileReceiver fileReceiver, String sessionId, ERROR error) {
        Log.d(TAG, TAGClass + "(ASF)onCancelResponseReceived : sessionID["
                + sessionId + "], getDeviceName[" + getDeviceName() + "] ERROR: " + error);

        // A failed cancel is only logged; the status handling below runs either way.
        if (error != ERROR.SUCCESS) {
            Log.e(TAG, TAGClass + "(ASF)onCancelResponseReceived: ERROR = " + error);
        }

        // Callbacks for other sessions are ignored. CANCELLED and FAILED are treated as final, so
        // a cancel answer never overwrites a failure.
        if (sessionId.equals(mSessionID)) {
            if((mStatus != STATUS_CANCELLED) && (mStatus != STATUS_FAILED)) {
                Log.d(TAG, TAGClass + "(ASF)onCancelResponseReceived : ");
                setStatus(STATUS_CANCELLED);
                updateStatus();
            }
        }
    }


    @Override
    public void onProgressUpdated(FileReceiver fileReceiver, String sessionId,
                                  long bytesReceived, long totalSize, File file, ERROR error) {


        // The error check comes before the session check, so an error reported for any session
        // marks this receiver FAILED.
        if (error != ERROR.SUCCESS) {
            Log.e(TAG, TAGClass + "(ASF)onProgressUpdated: SESSION = " + sessionId
                    + " ERROR = " + error);
            setStatus(STATUS_FAILED);
            updateStatus();
        } else if (sessionId.equals(mSessionID)) {
            // Progress arriving after a cancel is dropped, so the status stays CANCELLED and the
            // listener is not told.
            if (mStatus != STATUS_CANCELLED) {
                setStatus(STATUS_PROGRESS);

                mCurrentSize = bytesReceived;

                updateStatus();
            }
        }
    }

    @Override
    public void onFailed(FileReceiver fileReceiver, String sessionId, File file,
                         ERROR error) {
        Log.d(TAG, TAGClass + "(ASF)onFailed : sessionID["
                + sessionId + "], File [" + file.getName() + "], Err ["
                + error.toString() + "] ERROR: " + error);

        if (error != ERROR.SUCCESS) {
            Log.e(TAG, TAGClass + "(ASF)onFailed: ERROR = " + error);
        }

        if (sessionId.equals(mSessionID)) {
            Log.d(TAG, TAGClass + "(ASF)onFailed : " + mStatus);

            // A failure after a cancel or an earlier failure keeps the first final status and
            // sends no second update.
            if ((mStatus != STATUS_CANCELLED) && (mStatus != STATUS_FAILED)) {
                setStatus(STATUS_FAILED);
                updateStatus();
            }
            // Clearing the id makes later callbacks for this session fail the session check and be
            // ignored.
            mSessionID = null;
        }
    }

    @Override
    public void onCompleted(FileReceiver fileReceiver, String sessionId, File file, ERROR error) {
        Log.d(TAG, TAGClass + "(ASF)onCompleted : sessionID["
                + sessionId + "], File [" + file.getName() + "] ERROR: " + error);

        if (error != ERROR.SUCCESS) {
            Log.e(TAG, TAGClass + "(ASF)onCompleted: ERROR = " + error);
        }

        // Every onCompleted call counts, whatever its error or session id. With three files, the
        // third call sets COMPLETED (FAILED when it carries an error), notifies the listener and
        // clears the session; a session already cancelled or failed keeps that status.
        mCurrentCount++;
        if (mCurrentCount == mTotalCount) {
            Log.d(TAG, TAGClass + "(ASF)onCompleted : All file completed");
            if ((mStatus != STATUS_CANCELLED) && (mStatus != STATUS_FAILED)) {
                setStatus(error == ERROR.SUCCESS ? STATUS_COMPLETED : STATUS_FAILED);
                updateStatus();
            }

            mSessionID = null;
        }
    }
}
