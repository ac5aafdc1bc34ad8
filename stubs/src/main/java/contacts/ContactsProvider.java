/*
 * Stand-in for the device's contacts provider (authority "com.android.contacts"), which this host
 * lacks. Contacts live in SQLite: raw contacts (display_name, account_type) and their data rows
 * (raw_contact_id, mimetype, data1, data2), the user's own profile apart from the other contacts.
 * Rows go in at content://com.android.contacts/raw_contacts and /data (/profile/raw_contacts and
 * /profile/data for the profile); a raw contact's _id is its lookup key. It answers
 *   provider_status                       the status, from the rows: 4 (no accounts, no contacts)
 *                                         when there are none, else 0 (normal);
 *   data, profile/data                    the data rows, each with its raw contact's display_name and
 *                                         account_type;
 *   contacts/as_vcard/ID                  of type text/x-vcard, opened as a vCard of the contact's
 *                                         name and phone numbers.
 * The tests and the start command (--provider) register it for "com.android.contacts".
 */
package contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ContactsProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT, account_type TEXT,"
                + " is_profile INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER, mimetype TEXT, data1 TEXT, data2 TEXT)");
        db.execSQL("CREATE VIEW view_data AS SELECT data.*, display_name, account_type, is_profile FROM data"
                + " JOIN raw_contacts ON raw_contacts._id = raw_contact_id");
        return true;
    }

    private static boolean profile(Uri uri) {
        return uri.getPathSegments().get(0).equals("profile");
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        if (uri.getPath().equals("/provider_status")) {
            return db.rawQuery("SELECT CASE WHEN COUNT(*) = 0 THEN 4 ELSE 0 END AS status, NULL AS data1 FROM raw_contacts", null);
        }
        List<String> whereArgs = new ArrayList<>(List.of(profile(uri) ? "1" : "0"));
        if (args != null) {
            whereArgs.addAll(Arrays.asList(args));
        }
        String where = "is_profile = ?" + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")");
        return db.query("view_data", projection, where, whereArgs.toArray(new String[0]), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        String table = uri.getLastPathSegment();
        if (table.equals("raw_contacts")) {
            row.put("is_profile", profile(uri) ? 1 : 0);
        }
        long id = db.insertOrThrow(table, null, row);
        getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public String getType(Uri uri) {
        return uri.getPath().startsWith("/contacts/as_vcard/") ? ContactsContract.Contacts.CONTENT_VCARD_TYPE : null;
    }

    /** contacts/as_vcard/ID: the contact as a vCard, written to a file of the cache that the reader gets. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String id = uri.getLastPathSegment();
        StringBuilder card = new StringBuilder("BEGIN:VCARD\r\nVERSION:3.0\r\n");
        try (Cursor c = db.rawQuery("SELECT display_name FROM raw_contacts WHERE _id = ?", new String[] {id})) {
            if (!c.moveToFirst()) {
                throw new FileNotFoundException("no contact " + id);
            }
            card.append("N:;").append(c.getString(0)).append(";;;\r\nFN:").append(c.getString(0)).append("\r\n");
        }
        try (Cursor c = db.rawQuery("SELECT data1 FROM data WHERE raw_contact_id = ? AND mimetype = ?",
                new String[] {id, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE})) {
            while (c.moveToNext()) {
                card.append("TEL:").append(c.getString(0)).append("\r\n");
            }
        }
        card.append("END:VCARD\r\n");
        try {
            File file = new File(getContext().getCacheDir(), "contact_" + id + ".vcf");
            Files.write(file.toPath(), card.toString().getBytes(StandardCharsets.UTF_8));
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (IOException e) {
            throw new FileNotFoundException(e.toString());
        }
    }

    /** The parts change no contacts. */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }
}
