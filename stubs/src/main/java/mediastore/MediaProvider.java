/*
 * Stand-in for the device's media provider (authority "media"): this host's fake MediaStore
 * refuses rows that set _data and deletes by path, which the parts' era allowed. Rows live in
 * SQLite, one table for all volumes and kinds (content://media/<volume>/images/media, .../video/media,
 * .../audio/media, .../file, ...), each row keeping its volume and kind; a column that a caller
 * names and the table lacks is added on first use; a row's MIME type comes from its file's name unless
 * given, and getType answers it. The tests and the start command (--provider)
 * register it for "media".
 */
package mediastore;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.text.TextUtils;

import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MediaProvider extends ContentProvider {
    private static final Pattern MISSING = Pattern.compile("(?:no such column: |has no column named )(\\w+)");
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, volume TEXT, kind TEXT, _data TEXT)");
        return true;
    }

    /** Runs a statement, adding each column that it names and the table lacks. */
    private <T> T withColumns(Supplier<T> statement) {
        while (true) {
            try {
                return statement.get();
            } catch (SQLiteException e) {
                Matcher m = MISSING.matcher(String.valueOf(e.getMessage()));
                if (!m.find()) {
                    throw e;
                }
                db.execSQL("ALTER TABLE files ADD COLUMN " + m.group(1));
            }
        }
    }

    /** The rows a URI names: its volume and kind, and its _id when it ends in one. */
    private static String where(Uri uri, String selection, String[] args, List<String> whereArgs) {
        List<String> segments = uri.getPathSegments();
        boolean withId = TextUtils.isDigitsOnly(uri.getLastPathSegment());
        whereArgs.add(segments.get(0));
        whereArgs.add(kind(uri));
        String where = "volume = ? AND kind = ?";
        if (withId) {
            where += " AND _id = ?";
            whereArgs.add(uri.getLastPathSegment());
        }
        if (!TextUtils.isEmpty(selection)) {
            where += " AND (" + selection + ")";
        }
        if (args != null) {
            whereArgs.addAll(Arrays.asList(args));
        }
        return where;
    }

    private static String kind(Uri uri) {
        List<String> segments = new ArrayList<>(uri.getPathSegments());
        if (TextUtils.isDigitsOnly(uri.getLastPathSegment())) {
            segments.remove(segments.size() - 1);
        }
        return TextUtils.join("/", segments.subList(1, segments.size()));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        List<String> whereArgs = new ArrayList<>();
        String where = where(uri, selection, args, whereArgs);
        Cursor c = withColumns(() -> db.query("files", projection, where, whereArgs.toArray(new String[0]), null, null, sortOrder));
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        row.put("volume", uri.getPathSegments().get(0));
        row.put("kind", kind(uri));
        if (!row.containsKey("mime_type") && row.getAsString("_data") != null) {
            // as on the device, a row's MIME type comes from its file's name unless it is given
            row.put("mime_type", URLConnection.guessContentTypeFromName(row.getAsString("_data")));
        }
        long id = withColumns(() -> db.insertOrThrow("files", null, row));
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        List<String> whereArgs = new ArrayList<>();
        String where = where(uri, selection, args, whereArgs);
        int n = withColumns(() -> db.update("files", values, where, whereArgs.toArray(new String[0])));
        getContext().getContentResolver().notifyChange(uri, null);
        return n;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        List<String> whereArgs = new ArrayList<>();
        String where = where(uri, selection, args, whereArgs);
        int n = withColumns(() -> db.delete("files", where, whereArgs.toArray(new String[0])));
        getContext().getContentResolver().notifyChange(uri, null);
        return n;
    }

    @Override
    public String getType(Uri uri) {
        // a row's MIME type; a whole collection has none here
        try (Cursor c = query(uri, new String[] {"mime_type"}, null, null, null)) {
            return TextUtils.isDigitsOnly(uri.getLastPathSegment()) && c.moveToFirst() ? c.getString(0) : null;
        }
    }
}
