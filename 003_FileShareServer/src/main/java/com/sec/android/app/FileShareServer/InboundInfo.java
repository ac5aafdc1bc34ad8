/*
 * Holds the state of one incoming transfer: its identifiers, sender, counts, sizes, status and the
 * list of files received so far. Changes are pushed to a single registered listener. Producers
 * change fields through the setters and then call update(). addFile() appends a file and calls
 * updateFileList() itself, and with no listener set both notifications are dropped. The Context
 * constructor takes a fresh inbound ID from a counter in SharedPreferences; the int constructor
 * rebuilds an object for an ID that already exists. The current size is recomputed on every read
 * as transported plus downloaded bytes.
 */
package com.sec.android.app.FileShareServer;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.secutil.Log;

import java.io.File;
import java.util.ArrayList;

/**
 * This class have Inbound information (ID, File Name, File Size, etc.)<br>
 * And interface for notification the Inbound information changed <br> 
 * and provide function for updating changed information and notification.
 */
public class InboundInfo
{
	private static final String TAG = "[FileShare][Server]";
	private static final String TAGClass = "InboundInfo : ";

	/**
	 * Not to use
	 */
	public static final int NOT_USED = 0;
	
	/**
	 * In use
	 */
	public static final int USED = 1;
	
	/**
	 * Inbound should be removed
	 */
	public static final int NEED_TO_REMOVE = 2;
	
	/**
	 * Action for removing inbound information
	 */
	public static final String REMOVE_INBOUND_INFO = "com.sec.android.app.FileShareServer.REMOVE_INBOUND_INFO";
	
	/**
	 * Action for inbound information
	 */
	public static final String RECEIVE_PROGRESS = "com.sec.android.app.FileShareServer.RECEIVE_PROGRESS";
	
	/**
	 * Action for inbound information
	 */
	public static final String RECEIVE_RESULT = "com.sec.android.app.FileShareServer.RECEIVE_RESULT";


	/**
	 * Inbound status values
	 */
	public static final int STATUS_NONE = 1000;
	/**
	 * InboundFragment treats NONE, PROGRESS and TRANSPORTED as ongoing, and FAILED, CANCELED,
	 * COMPLETED and ERROR as finished.
	 */
	public static final int STATUS_FAILED = 1001;
	public static final int STATUS_PROGRESS = 1002;
	public static final int STATUS_CANCELED = 1003;
	public static final int STATUS_COMPLETED = 1004;
	public static final int STATUS_TRANSPORTED = 1005;
	public static final int STATUS_ERROR = 1006;
	
	/**
	 * Inbound id that is one of identifiers.
	 */
	private int mInboundID;
	
	/**
	 * session id that is one of identifiers, <br>
	 * can identify the device which sent the file.
	 */	
	private String mSessionID; 
	
	/**
	 * Inbound file name
	 */
	private String mFileName;
	
	/**
	 * The sender name
	 */
	private String mSenderName;
	
	/**
	 * The current index among the files which is receiving.
	 */
	private int mCurrentIndex;
	
	/**
	 * The current count
	 */
	private int mCurrentCount;
	
	/**
	 * The count which is receiving
	 */
	private int mTotalCount;
	
	/**
	 * The count which has been successful
	 */
	private int mTotalSuccessCount;
	
	/**
	 * The current status
	 */
	private int mCurrentStatus;
	
	/**
	 * The count which has been failed
	 */
	private int mTotalFailedCount;
	
	/**
	 * The file count which has been saved
	 */
	private int mTotalSavedCount;

	/**
	 * Listener notified when inbound information changes
	 */
	private IInboundInfoListener mListener;
	
	/**
	 * Transported file list
	 */
	private ArrayList<File> mFileList;
	
	/**
	 * Inbound total size
	 */
	private long mTotalSize; 
	
	/**
	 * Size that is currently being downloaded.
	 */
	private long mDownloadedSize;
	
	/**
	 * Size that is currently being transported.
	 */
	private long mTransportSize;
	
	/**
	 * Inbound current size
	 */
	private long mCurrentSize; 
	
	/**
	 * Context used for the inbound ID preference
	 */
	private Context mContext;

	/**
	 * Takes the stored counter (1000 if none is stored) as this transfer's ID and stores the next
	 * value. The first transfer gets 1000 and the next gets 1001, and the counter persists across
	 * restarts.
	 */
	public InboundInfo(Context context) {
		mContext = context;
		
		int id = getIdPreference();
		
		setInboundID(id);
		// commit() writes the preference synchronously before the constructor returns.
		setIdPreference(id+1);
		
		mCurrentStatus = STATUS_NONE;

		mFileList = new ArrayList<File>();
	}

	/**
	 * Constructor
	 * @param inboundID
	 */
	public InboundInfo(int inboundID) {
		// Sets no Context, so the ID counter in preferences is neither read nor advanced.
		setInboundID(inboundID);

		mCurrentStatus = STATUS_NONE;

		mFileList = new ArrayList<File>();
	}
	
	/**
	 * Return Inbound ID
	 * @return
	 */
	public int getInboundID() {
		return mInboundID;
	}
	
	/**
	 * Set Inbound ID
	 * @param inboundID
	 */
	public void setInboundID(int inboundID) {
		this.mInboundID = inboundID;
	}
	
	/**
	 * Return Session ID
	 * @return
	 */
	public String getSessionID() {
		return mSessionID;
	}
	
	/**
	 * Set Session ID
	 * @param sessionID
	 */
	public void setSessionID(String sessionID) {
		this.mSessionID = sessionID;
	}
	/**
	 * Return File Name
	 * @return
	 */
	public String getFileName() {
		return mFileName;
	}
	
	/**
	 * Set File Name
	 * @param fileName
	 */
	public void setFileName( String fileName) {
		this.mFileName = fileName;
	}
	
	/**
	 * Sender name return
	 * @return
	 */
	public String getSenderName() {
		return mSenderName;
	}
	
	/**
	 * Set Sender name
	 * @param senderName
	 */
	public void setSenderName(String senderName) {
		this.mSenderName = senderName;
	}
	
	/**
	 * Get receiving file count
	 * @return
	 */
	public int getTotalCount() {
		return mTotalCount;
	}
	
	/**
	 * Set receiving file count
	 * @param totalCount	Receiving file count
	 */
	public void setTotalCount(int totalCount) {
		this.mTotalCount = totalCount;
	}
	
	/**
	 * Get current count
	 * @return	current count
	 */
	public int getCurrentCount() {
		return mCurrentCount;
	}
	
	/**
	 * Set current count
	 * @param currentCount	Current count
	 */
	public void setCurrentCount(int currentCount) {
		this.mCurrentCount = currentCount;
	}
	/**
	 * Return the file count which has been successful
	 * @return
	 */
	public int getTotalSuccessCount() {
		return mTotalSuccessCount;
	}
	
	/**
	 * Set mTotalSuccessCount
	 * @param totalSuccessCount
	 */
	public void setTotalSuccessCount (int totalSuccessCount) {
		this.mTotalSuccessCount = totalSuccessCount;
	}
	
	
	
	/**
	 * Return failed file count
	 * @return
	 */
	public int getTotalFailedCount() {
		return mTotalFailedCount;
	}
	
	/**
	 * Set failed file count
	 * @param totalFailedCount
	 */
	public void setTotalFailedCount (int totalFailedCount) {
		this.mTotalFailedCount = totalFailedCount;
	}
	
	/**
	 * Return saved file count
	 * @return
	 */
	public int getTotalSavedCount() {
		return mTotalSavedCount;
	}
	
	/**
	 * Set saved file count
	 * @param totalSavedCount
	 */
	public void setTotalSavedCount (int totalSavedCount) {
		this.mTotalSavedCount = totalSavedCount;
	}
	
	/**
	 * Return total size
	 * @return
	 */
	public long getTotalSize() {
		return mTotalSize;
	}
	
	/**
	 * Set total size
	 * @param totalSize
	 */
	public void setTotalSize(long totalSize) {
		this.mTotalSize = totalSize;
	}
   
    /**
     * Return the Size that is currently being downloaded
     * @return
     */
    public long getDownloadedSize() {
        return mDownloadedSize;
    }
    
    /**
     * Set the size that is currently being downloaded
     * @param downloadedSize
     */
    public void setDownloadedSize(long downloadedSize) {
        this.mDownloadedSize = downloadedSize;
    }
    
    /**
     * Get the total size which transferred
     * @return
     */
    public long getTransportSize() {
        return mTransportSize;
    }
    
    /**
     * Set the size that has been transported
     * @param transportSize
     */
    public void setTransportSize(long transportSize) {
        this.mTransportSize = transportSize;
    }
	
	/**
	 * Return current size
	 * @return
	 */
	public long getCurrentSize() {
		// Recomputed on every call, so a value passed to setCurrentSize lasts only until the next
		// read: 3000 transported plus 500 downloaded gives 3500.
		mCurrentSize = getTransportSize() + getDownloadedSize(); 
		return mCurrentSize;
	}
	
	/**
	 * Set current size
	 * @param currentSize
	 */
	public void setCurrentSize(long currentSize) {
		this.mCurrentSize = currentSize;
	}

	/**
	 * Return current receiving file index
	 * @return	current file index
	 */
	public int getCurrentIndex() {
		return mCurrentIndex;
	}
	
	/**
	 * Current receiving file index
	 * @param currentIndex	Current file index
	 */
	public void setCurrentIndex(int currentIndex) {
		this.mCurrentIndex = currentIndex;
	}
	
	/**
	 * Return current status
	 * @return
	 */
	public int getCurrentStatus() {
		return mCurrentStatus;
	}
	
	/**
	 * Set status.<br>(STATUS_FAILED, STATUS_PROGRESS, STATUS_COMPLETED)
	 * @param currentStatus	Current inbound status
	 */
	public void setCurrentStatus(int currentStatus) {
		this.mCurrentStatus = currentStatus;
	}

	/**
	 * Return transported file list
	 * @return
	 */
	public ArrayList<File> getFileList() {
		// Returns the live list, not a copy; InboundFragment reads its last element after each
		// file notification.
		return mFileList;
	}
	
	/**
	 * Set transported file list
	 * @param fileList
	 */
	public void setFileList(ArrayList<File> fileList) {
		// Replacing the list sends no notification to the listener.
		this.mFileList = fileList;
	}
	
	/**
	 * Add transported file
	 * @param file	Transported file
	 */
	public void addFile(File file) {
		// Appends the file, then tells the listener through updateFileList, which is why one
		// notification stands for exactly one new file.
		mFileList.add(file);
		Log.d(TAG, TAGClass + "### addFile(ID - " + mInboundID + ")"  + mFileList.size() + "###, Name[" + file.getName() + "]");
		updateFileList();
	}
		
	/**
	 * Set Listener for inbound information updating
	 * @param listener	IInboundInfoListener listener
	 */
	public void setListener(IInboundInfoListener listener) {
		// Only one listener is kept; passing null detaches it, and a new listener replaces the
		// previous one.
		this.mListener = listener;
	}
	
	/**
	 * Check if registered listener
	 * @return	true : registered listener <br> false : not registered listener
	 */
	public boolean isListener() {
		return mListener == null ? false : true;
	}

	/**
	 * Propagate inbound progress to the listener
	 */
	public void update() {
		// The listener runs on the caller's thread, so a UI listener must move the work to its own
		// thread itself.
		if( mListener != null ) 
			mListener.updateProgress(this);
	}
	
	public void updateFileList() {
		if( mListener != null ) 
			mListener.updateFileList();
	}
	
	/**
	 * Set ID preference
	 */
	private void setIdPreference(int id) {
		SharedPreferences prefs = mContext.getSharedPreferences("inboundIdPref", Context.MODE_PRIVATE);
		
	    SharedPreferences.Editor ed = prefs.edit();
	    ed.putInt("InboundId", id);
	    ed.commit();
	}
	
	private int getIdPreference() {
		SharedPreferences prefs = mContext.getSharedPreferences("inboundIdPref", Context.MODE_PRIVATE);

	    // Returns 1000 when no ID has been stored yet.
	    return prefs.getInt("InboundId", 1000);
	}
	
	/**
	 * Interface for updating Inbound information
	 */
	public interface IInboundInfoListener {
		/**
		 * Update receiving progress
		 * @param updateInfo	updating progress
		 */
		public void updateProgress(InboundInfo updateInfo);
		
		/**
		 * Propagate a newly added file to the listener
		 */
		public void updateFileList();
	}
}
