/*
 * Turns a share intent into a list of local files ready to send. generateFileList reads the
 * intent's stream URIs or text, and each URI is resolved to a path through uri2FileUri. An inner
 * FileMaker takes readable files at once and queues vCard contacts and unreadable files for a
 * worker thread, which writes copies into the app's files directory. Plain text becomes an HTML
 * file with its links made clickable. Results go to the caller's Handler as GENERATE_FAIL,
 * GENERATING or GENERATE_SUCCESS; getFileArryList then gives the files, and destroy stops the
 * worker and deletes every file this class made.
 */
package com.sec.android.app.FileShareClient;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.secutil.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class FileManager {

    final String TAG = "[FileShare][Client]";
    final String TAGClass = "FileManager: ";

    private Context mContext = null;

    private Handler mResultHandler = null;

    /**
     * Internal results of uri2FileUri and addUri. URI_ERROR and GENERATE_FAIL are both 0 and
     * URI_GENERATED and GENERATE_SUCCESS are both 1, so the two sets of names can be compared with
     * each other.
     */
    private final int URI_ERROR = 0;

    private final int URI_GENERATED = 1;

    private final int URI_NEED_TO_MAKE_VCARD = 2;

    private final int URI_NEED_TO_COPY_FILE = 3;

    /**
     * Message codes sent to the result Handler with sendEmptyMessage.
     */
    public static final int GENERATE_FAIL = 0;

    public static final int GENERATE_SUCCESS = 1;

    public static final int GENERATING = 2;

    /**
     * Path written by uri2FileUri or getFilePathFromUri and read by addUri straight after, so it
     * only holds the result of the latest URI.
     */
    private String mRetFilePath = "";

    /**
     * Every file to be shared: original readable files plus the files this class created.
     */
    private ArrayList<File> mFileList = null;

    /**
     * Only the files this class created, so destroy can delete them without touching the user's
     * originals.
     */
    private ArrayList<File> mTempFileList = null;

    private Thread mFileMaker = null;

    /**
     * Set by destroy under the object lock and read by updateSuccess under the same lock, so a
     * file the worker finishes late is deleted rather than listed.
     */
    private boolean mbDestroyed = false;

    public FileManager(Context context) {
        mContext = context;
    }

    /**
     * Both lists are recreated on each call, so a second call drops the earlier results.
     * ACTION_SEND falls back to EXTRA_TEXT when there is no stream. Any other action sends no
     * message at all.
     */
    public void generateFileList(Intent intent, Handler handler) {
        mResultHandler = handler;

        mFileList = new ArrayList<File>();
        mTempFileList = new ArrayList<File>();

        String action = intent.getAction();
        Log.d(TAG, TAGClass + "action : " + action);
        Log.d(TAG, TAGClass + "type : " + intent.getType());

        if (action.equals(Intent.ACTION_SEND)) {
            Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (uri != null) {
                FileMaker fm = new FileMaker();
                int nResult = fm.addUri(uri, intent.getType());
                if (URI_ERROR == nResult) {
                    mResultHandler.sendEmptyMessage(GENERATE_FAIL);
                } else {
                    // GENERATING is sent before the thread starts, so the Handler always gets it
                    // ahead of the worker's final message.
                    if (fm.needtoStartThread()) {
                        mResultHandler.sendEmptyMessage(GENERATING);
                        mFileMaker = new Thread(fm);
                        mFileMaker.start();
                    } else {
                        mResultHandler.sendEmptyMessage(GENERATE_SUCCESS);
                    }
                }
            } else {
                // Text with no stream is saved as an HTML file, which counts as a temporary file.
                CharSequence cs = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
                if (cs != null) {
                    File htmlFile = createHtml(cs);
                    if (htmlFile != null) {
                        mFileList.add(htmlFile);
                        mTempFileList.add(htmlFile);
                        mResultHandler.sendEmptyMessage(GENERATE_SUCCESS);
                    } else {
                        mResultHandler.sendEmptyMessage(GENERATE_FAIL);
                    }
                } else {
                    mResultHandler.sendEmptyMessage(GENERATE_FAIL);
                }
            }
        } else if (action.equals(Intent.ACTION_SEND_MULTIPLE)) {
            // With several URIs the first failing one ends the call with GENERATE_FAIL. Files
            // already added to mFileList by earlier URIs stay there. An empty list needs no thread
            // and reports GENERATE_SUCCESS with no files.
            ArrayList<Uri> uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);

            if (uris != null) {
                FileMaker fm = new FileMaker();
                int nResult = URI_GENERATED;
                for (Uri uri : uris) {
                    nResult = fm.addUri(uri, intent.getType());
                    if (URI_ERROR == nResult) {
                        mResultHandler.sendEmptyMessage(GENERATE_FAIL);
                        return;
                    }
                }

                if (fm.needtoStartThread()) {
                    mResultHandler.sendEmptyMessage(GENERATING);
                    mFileMaker = new Thread(fm);
                    mFileMaker.start();
                } else {
                    mResultHandler.sendEmptyMessage(GENERATE_SUCCESS);
                }
            } else {
                mResultHandler.sendEmptyMessage(GENERATE_FAIL);
                Log.e(TAG, TAGClass + "generateFileList : invalid extra");
            }
        }
    }

    /**
     * Returns the live list, which the worker thread still adds to until it reports
     * GENERATE_SUCCESS.
     */
    public ArrayList<File> getFileArryList() {
        return mFileList;
    }

    /**
     * Must come after generateFileList, because mTempFileList is created there. Interrupting the
     * worker only stops it between files, since run checks the flag before each vCard or copy.
     */
    public synchronized void destroy() {
        if (null != mFileMaker) {
            if (mFileMaker.isAlive()) {
                mFileMaker.interrupt();
                Log.d(TAG, TAGClass + "destroy : call interruped");
            }
        }

        Log.d(TAG, TAGClass + "destroy : " + mTempFileList.size());
        // Deletes temporary files only; entries in mFileList that point at the user's own files
        // are left on disk.
        if (false == mTempFileList.isEmpty()) {
            for (File delFile : mTempFileList) {
                delFile.delete();
            }
        }

        // Later calls to updateSuccess see this flag and delete their file instead of listing it.
        mbDestroyed = true;
    }

    /**
     * A content URI is looked up in its provider, and a file URI gives its path directly. Any
     * other scheme, or none, returns GENERATE_FAIL. The type argument is only logged.
     */
    private int uri2FileUri(Uri in, String type) {
        int nRet = GENERATE_FAIL;

        Log.d(TAG, TAGClass + "uri2FileUri : [" + in + "] mime : [" + type + "]");
        String scheme = in.getScheme();
        if (scheme == null) {
            Log.e(TAG, TAGClass + "scheme : is null");
        } else if (scheme.equals(ContentResolver.SCHEME_CONTENT)) {
            nRet = getFilePathFromUri(in);
        } else if (scheme.equals(ContentResolver.SCHEME_FILE)) {
            mRetFilePath = in.getPath();
            nRet = GENERATE_SUCCESS;
        } else {
            Log.e(TAG, TAGClass + "path : can't handle >" + in);
        }
        return nRet;
    }

    /**
     * Returns URI_NEED_TO_MAKE_VCARD without a query when the provider reports the contacts vCard
     * type. Otherwise it reads the DATA column of the first row into mRetFilePath. Any exception,
     * such as a missing column or an empty cursor, leaves GENERATE_FAIL.
     */
    private int getFilePathFromUri(Uri uri) {
        int nRetResult = GENERATE_FAIL;
        if (uri == null) {
            Log.e(TAG, TAGClass + "getFilePathFromUri: " + "In is null ");
        } else {
            String contentType = mContext.getContentResolver().getType(uri);
            Log.e(TAG, TAGClass + "getFilePathFromUri: " + "contentType > " + contentType);
            if (contentType != null && contentType.equals(ContactsContract.Contacts.CONTENT_VCARD_TYPE)) {
                nRetResult = URI_NEED_TO_MAKE_VCARD;
            } else {
                final String[] cols = new String[] {
                    MediaStore.Files.FileColumns.DATA
                };

                Cursor cursor = mContext.getContentResolver().query(uri,
                        cols, null, null, null);
                if (cursor != null) {
                    if (cursor.getCount() < 0) {
                        Log.e(TAG, TAGClass + "getFilePathFromUri: " + "wrong query > " + uri);
                    } else {
                        try {
                            cursor.moveToFirst();
                            int dataCol = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA);
                            mRetFilePath = cursor.getString(dataCol);

                            // A null path is stored as an empty string so later string use of
                            // mRetFilePath does not meet null.
                            if (mRetFilePath == null) {
                                mRetFilePath = "";
                            } else {
                                nRetResult = GENERATE_SUCCESS;
                            }
                        } catch (Exception e) {
                            Log.e(TAG, TAGClass + "getFilePathFromUri: " + e);
                        } finally {
                            cursor.close();
                        }
                        Log.d(TAG, TAGClass + "getFilePathFromUri: "
                                + "ret > " + nRetResult + " path > " + mRetFilePath);
                    }
                }
            }
        }
        return nRetResult;
    }

    /**
     * Compares canonical paths, so symbolic links and ".." segments cannot hide a file that lies
     * inside the app's data directory. The separator is appended so that a sibling directory whose
     * name only starts with the same text does not match.
     */
    private boolean isInAppDataDir(File file) {
        try {
            String dataDir = new File(mContext.getApplicationInfo().dataDir).getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            Log.e(TAG, TAGClass + "isInAppDataDir: " + e);
            // When the path cannot be resolved the file is treated as inside, and addUri refuses
            // it.
            return true;
        }
    }

    /**
     * Keeps the last path segment and places it in the files directory. If that name is taken it
     * tries prefixes: for a.jpg it tries a.jpg, then 0_a.jpg, 1_a.jpg and so on, until a free name
     * is found.
     */
    private String getDestCopyFilePath(String filePath) {
        int nPos = filePath.lastIndexOf("/");
        String fileName = filePath.substring(++nPos);
        String destPath = mContext.getFilesDir().getPath() + "/" + fileName;

        File tempFile = new File(destPath);
        for (int nIndex = 0; tempFile.exists(); nIndex++) {
            destPath = mContext.getFilesDir().getPath() + "/" + nIndex
                    + "_" + fileName;
            tempFile = new File(destPath);
        }

        return destPath;
    }

    /**
     * Copies the file in 512-byte blocks into the files directory. Returns null if opening,
     * reading or writing throws, or if the destination does not exist afterwards.
     */
    private File copyFile(File copy) {
        FileInputStream in = null;
        FileOutputStream out = null;
        File retFile = null;

        String destPath = getDestCopyFilePath(copy.toString());
        Log.e(TAG, TAGClass + "copyFile: " + "dest " + destPath);
        retFile = new File(destPath);

        try {
            in = new FileInputStream(copy);
            // openFileOutput takes a bare name and resolves it in getFilesDir, the same directory
            // getDestCopyFilePath checked.
            out = mContext.openFileOutput(retFile.getName(),
                    Context.MODE_PRIVATE);
            int readCount = 0;
            byte[] buffer = new byte[512];
            while (-1 != (readCount = in.read(buffer))) {
                out.write(buffer, 0, readCount);
            }
        } catch (Exception e) {
            Log.e(TAG, TAGClass + "copyFile: " + "Exception " + e);
            retFile = null;
        } finally {
            if (null != in) {
                try {
                    in.close();
                } catch (IOException e) {
                    Log.e(TAG, TAGClass + "copyFile: " + "in " + e);
                }
            }
            if (null != out) {
                try {
                    out.close();
                } catch (Exception e) {
                    Log.e(TAG, TAGClass + "copyFile: " + "out " + e);
                }
            }
        }

        if ((null == retFile) || (false == retFile.exists())) {
            retFile = null;
            Log.e(TAG, TAGClass + "copyFile: " + "fail to copy");
        }
        return retFile;
    }

    /**
     * Builds VCard_ plus the current time in yyyyMMdd_HHmmss form plus .vcf in the files
     * directory. If the name is taken it adds _0, _1 and so on before the extension. The uri
     * argument is not used.
     */
    private String getDestVcardPath(Uri uri) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
        Date currentTime = new Date();
        String dTime = formatter.format(currentTime);
        String retPath = mContext.getFilesDir().getPath() + "/VCard_" + dTime
                + ".vcf";

        File tempFile = new File(retPath);
        for (int nIndex = 0; tempFile.exists(); nIndex++) {
            retPath = mContext.getFilesDir().getPath() + "/VCard_" + dTime
                    + "_" + nIndex + ".vcf";
            tempFile = new File(retPath);
        }

        return retPath;
    }

    /**
     * Streams the contact data the provider returns for the URI into a new .vcf file. On any
     * exception the partly written file is deleted, so the final exists check returns null.
     */
    File createVcard(Uri uri) {
        InputStream inStream = null;

        FileOutputStream out = null;
        File vCard = null;
        try {
            inStream = mContext.getContentResolver().openInputStream(uri);
            String saveFilePath = getDestVcardPath(uri);

            vCard = new File(saveFilePath);
            out = mContext.openFileOutput(vCard.getName(),
                    Context.MODE_PRIVATE);
            int readCount = 0;
            byte[] buffer = new byte[512];
            while (-1 != (readCount = inStream.read(buffer))) {
                // Skips zero-length reads so only real data is written.
                if (readCount > 0) {
                    out.write(buffer, 0, readCount);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, TAGClass + "createVcard: " + "Exception " + e);
            e.printStackTrace();
            if (null != vCard) {
                vCard.delete();
            }
        } finally {
            if (null != inStream) {
                try {
                    inStream.close();
                } catch (IOException eIst) {
                    Log.e(TAG, TAGClass + "createVcard: " + "InStream " + eIst);
                }
            }
            if (null != out) {
                try {
                    out.close();
                } catch (Exception eOst) {
                    Log.e(TAG, TAGClass + "createVcard: " + "OutStream" + eOst);
                }
            }
        }
        if ((null == vCard) || (false == vCard.exists())) {
            vCard = null;
            Log.e(TAG, TAGClass + "createVcard: " + "fail to create");
        }
        return vCard;
    }

    /**
     * Name is a localized string resource plus a timestamp, with _0, _1 and so on added until no
     * file with that name exists.
     */
    private File getDestHtmlFile() {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
        Date currentTime = new Date();
        String dTime = formatter.format(currentTime);
        String name = mContext.getString(R.string.saved_file_name) + dTime;
        String htmlName = name + ".html";
        File tempFile = new File(mContext.getFilesDir(), htmlName);

        for (int nIndex = 0; tempFile.exists(); nIndex++) {
            htmlName = name + "_" + nIndex + ".html";
            tempFile = new File(mContext.getFilesDir(), htmlName);
        }
        return tempFile;
    }

    /**
     * Returns null for null text, or when writing fails. The body is HTML-escaped first so user
     * text cannot add markup. Each link is then wrapped in an anchor in the escaped body.
     */
    File createHtml(CharSequence charSeq) {
        File tempFile = null;

        if (null == charSeq) {
            Log.e(TAG, TAGClass + "createHtml: " + "charSeq is null");
        } else {
            StringBuffer strBody = new StringBuffer(TextUtils.htmlEncode(charSeq.toString()));
            // Links are found in the raw text, while the body is escaped, so each link is escaped
            // too before it is searched for.
            ArrayList<String> linkList = getMultiLiskList(charSeq.toString());
            if (null == linkList) {
                Log.e(TAG, TAGClass + "createHtml: " + "linkList is null");
            } else {
                int nSize = linkList.size();
                Log.e(TAG, TAGClass + "createHtml: " + "link > " + nSize);
                int search_from = 0;
                for (int nIndex = 0; nIndex < nSize; nIndex++) {
                    int start_position = 0;
                    int end_position = 0;
                    // the link as it stands in the escaped text, after the links already made
                    linkList.set(nIndex, TextUtils.htmlEncode(linkList.get(nIndex)));
                    start_position = strBody.indexOf(linkList.get(nIndex), search_from);
                    end_position = start_position + linkList.get(nIndex).length();
                    if (true == linkList.get(nIndex).startsWith("www")) {
                        strBody.replace(start_position, end_position, "<a href=\"" + "http://"
                                + linkList.get(nIndex) + "\">" + linkList.get(nIndex) + "</a>");
                    } else {
                        strBody.replace(start_position, end_position, "<a href=\""
                                + linkList.get(nIndex) + "\">" + linkList.get(nIndex) + "</a>");
                    }
                    // Moves the search past the anchor just inserted, so a later link with the
                    // same text is not matched inside the href or the label.
                    search_from = strBody.indexOf("</a>", start_position) + "</a>".length();

                }

                // The page declares UTF-8, but getBytes below encodes with the platform default
                // charset.
                String strHtml = "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html;charset=UTF-8\"/></head><body>";
                strHtml += strBody.toString();
                strHtml += "</body></html>";

                FileOutputStream out = null;
                try {
                    tempFile = getDestHtmlFile();
                    out = mContext.openFileOutput(tempFile.getName(),
                            Context.MODE_PRIVATE);
                    out.write(strHtml.getBytes());
                } catch (Exception ex) {
                    Log.e(TAG, TAGClass + "createHtml: " + "Exception " + ex);
                    tempFile = null;
                } finally {
                    if (null != out) {
                        try {
                            out.close();
                        } catch (Exception e) {
                            Log.e(TAG, TAGClass + "createHtml: " + "OutStream " + e);
                        }

                    }
                }
            }

        }

        return tempFile;
    }

    /**
     * Returns an empty list when nothing matches and null only for null input. Matches come back
     * in the order they appear, which createHtml relies on for its moving search position.
     */
    ArrayList<String> getMultiLiskList(String srcStr) {
        ArrayList<String> retLinkList = null;

        if (null == srcStr) {
            Log.e(TAG, TAGClass + "getMultiLiskList: " + "srcStr is null");
        } else {
            final String URL_REGEX = "\\(?\\b(http://|https://|www[.])[-A-Za-z0-9+&@#/%?=~_()|!:,.;]*[-A-Za-z0-9+&@#/%=~_()|]";
            retLinkList = new ArrayList<String>();

            Pattern p = Pattern.compile(URL_REGEX);
            Matcher m = p.matcher(srcStr);
            while (m.find()) {
                String url = m.group();
                if ((url.startsWith("(")) && url.endsWith(")")) {
                    url = url.substring(1, url.length() - 1);
                }

                retLinkList.add(url);
            }
        }

        return retLinkList;
    }

    /**
     * Collects the work for one generateFileList call. addUri runs on the caller's thread and run
     * runs on the worker thread, and the worker only starts after every addUri call has finished.
     */
    private class FileMaker implements Runnable {

        /**
         * Contact URIs to be written as .vcf files.
         */
        private ArrayList<Uri> mVCardUriList = null;
        /**
         * Files that exist but cannot be read directly and must be copied first.
         */
        private ArrayList<File> mCopyFileList = null;
        /**
         * Items finished by run; isCompleted compares it with the size of both queues together.
         */
        private int mCompleteCount = 0;

        /**
         * Files that are missing or inside the app's data directory give GENERATE_FAIL. A readable
         * file goes straight into mFileList. An unreadable one is queued and returns
         * URI_NEED_TO_COPY_FILE. A vCard URI is queued and keeps URI_NEED_TO_MAKE_VCARD.
         */
        public int addUri(Uri uri, String type) {
            int nResult = uri2FileUri(uri, type);
            if (GENERATE_SUCCESS == nResult) {
                File fileForAdd = new File(mRetFilePath);
                if (false == fileForAdd.exists()) {
                    Log.e(TAG, TAGClass + "FileMaker.addUri : file does not exist["
                            + fileForAdd.getName() + "]");
                    nResult = GENERATE_FAIL;
                } else if (isInAppDataDir(fileForAdd)) {
                    Log.e(TAG, TAGClass + "FileMaker.addUri : not shareable["
                            + fileForAdd.getName() + "]");
                    nResult = GENERATE_FAIL;
                } else {
                    if (false == fileForAdd.canRead()) {
                        addCopyFileList(fileForAdd);
                        nResult = URI_NEED_TO_COPY_FILE;
                        Log.e(TAG, TAGClass + "FileMaker.addUri : no permission");
                    } else {
                        mFileList.add(fileForAdd);
                    }
                }
            } else if (URI_NEED_TO_MAKE_VCARD == nResult) {
                addVCardUriList(uri);
            }
            return nResult;
        }

        /**
         * True when either queue holds anything; when both are null or empty every file was added
         * directly and no thread is needed.
         */
        public boolean needtoStartThread() {
            boolean bRet = true;

            if ((null == mVCardUriList) || (true == mVCardUriList.isEmpty())) {
                if ((null == mCopyFileList) || (true == mCopyFileList.isEmpty())) {
                    bRet = false;
                } else {
                    Log.d(TAG, TAGClass + "FileMaker.needtoStartThread : need to copy");
                }
            } else {
                Log.d(TAG, TAGClass + "FileMaker.needtoStartThread : need to create");
            }

            return bRet;
        }

        /**
         * Makes all vCards first, then all copies. The first failure sends GENERATE_FAIL and
         * stops. Interruption or an unexpected exception stops without sending any message.
         */
        @Override
        public void run() {
            try {
                if (null != mVCardUriList) {
                    for (Uri uri : mVCardUriList) {
                        if (Thread.currentThread().isInterrupted()) {
                            Log.e(TAG, TAGClass + "FileMaker : fail to make > " + "interrupted");
                            return;
                        }
                        File vcard = createVcard(uri);
                        if (null == vcard) {
                            mResultHandler.sendEmptyMessage(GENERATE_FAIL);
                            Log.e(TAG, TAGClass + "FileMaker : fail to make > " + uri);
                            return;
                        } else {
                            updateSuccess(vcard);
                        }
                    }
                    // Success is reported here only when there are no copies still waiting.
                    if (true == isCompleted()) {
                        mResultHandler.sendEmptyMessage(GENERATE_SUCCESS);
                        return;
                    }
                }
                if (null != mCopyFileList) {
                    for (File file : mCopyFileList) {
                        if (Thread.currentThread().isInterrupted()) {
                            Log.e(TAG, TAGClass + "FileMaker : fail to copy > " + "interrupted");
                            return;
                        }
                        File copiedFile = copyFile(file);
                        if (null == copiedFile) {
                            mResultHandler.sendEmptyMessage(GENERATE_FAIL);
                            Log.e(TAG, TAGClass + "FileMaker : fail to copy > " + file.toString());
                            return;
                        } else {
                            updateSuccess(copiedFile);
                        }
                    }
                    // Reached when every vCard and every copy was made, so the count equals the
                    // total.
                    if (true == isCompleted()) {
                        mResultHandler.sendEmptyMessage(GENERATE_SUCCESS);
                        return;
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, TAGClass + "FileMaker: " + e);
            }
        }

        private void addCopyFileList(File file) {
            if (null == mCopyFileList) {
                mCopyFileList = new ArrayList<File>();
            }
            mCopyFileList.add(file);
        }

        private void addVCardUriList(Uri uri) {

            if (null == mVCardUriList) {
                mVCardUriList = new ArrayList<Uri>();
            }
            mVCardUriList.add(uri);
        }

        /**
         * Counts the item before the lock, so the count still rises when destroy has already run
         * and the file is deleted.
         */
        private void updateSuccess(File file) {
            mCompleteCount++;

            // destroy holds the same lock, so a file comes either into its list or after it
            synchronized (FileManager.this) {
                if (null != file) {
                    if (mbDestroyed) {
                        boolean bSuccess = file.delete();
                        if (false == bSuccess) {
                            Log.e(TAG, TAGClass + "FileMaker : delete fail ");
                        }
                        Log.e(TAG, TAGClass + "FileMaker :updateSuccess" + " > " + "deleted");
                    } else {
                        Log.d(TAG, TAGClass + "FileMaker :updateSuccess!" + file.toString());
                        mFileList.add(file);
                        mTempFileList.add(file);
                    }
                }
            }
        }

        /**
         * Sum of both queue sizes, with a null queue counting as 0.
         */
        private int getTotalCount() {
            int nCount = 0;
            if (null != mVCardUriList) {
                nCount += mVCardUriList.size();
            }

            if (null != mCopyFileList) {
                nCount += mCopyFileList.size();
            }
            return nCount;
        }

        /**
         * For example, 2 vCards and 1 copy give a total of 3, so only the third updateSuccess
         * makes this true.
         */
        private boolean isCompleted() {
            boolean bCompleted = false;
            if (mCompleteCount == getTotalCount()) {
                Log.e(TAG, TAGClass + "FileMaker :isCompleted!");
                bCompleted = true;
            }

            return bCompleted;
        }

    }

}
