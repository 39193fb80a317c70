/*
 * Stand-in for the Android Contacts provider (com.android.contacts), which the platform provides
 * and Robolectric lacks: the phone rows (content://com.android.contacts/data/phones) and the phone
 * lookup (content://com.android.contacts/phone_lookup/<number>, numbers matched as the platform
 * loosely does: the same digits, or one ending in the other's last seven or more). Backed by SQLite
 * with the platform's column names. Registered by TestJennaMessagesApplication for the start and tests.
 */
package com.lannerix.jennamessages.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import org.robolectric.Robolectric;

public class ContactsProviderStub extends ContentProvider {
    private static final int PHONES = 1, PHONE_LOOKUP = 2;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(ContactsContract.AUTHORITY, "data/phones", PHONES);
        MATCHER.addURI(ContactsContract.AUTHORITY, "phone_lookup/*", PHONE_LOOKUP);
    }

    private static ContactsProviderStub instance;
    private SQLiteDatabase db;

    /** Creates the provider and registers it for the contacts authority. */
    public static ContactsProviderStub register() {
        instance = Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
        return instance;
    }

    /** Adds a contact with one number (photo may be null) and returns its contact id. */
    public static long addContact(String name, String number, String photoUri) {
        ContentValues values = new ContentValues();
        values.put("display_name", name);
        values.put("sort_key", name);
        values.put("data1", number);
        values.put("data4", number.replaceAll("[^+0-9]", ""));
        values.put("photo_thumb_uri", photoUri);
        long id = instance.db.insert("phones", null, values);
        ContentValues own = new ContentValues();
        own.put("contact_id", id);
        own.put("lookup", "lookup-" + id);
        instance.db.update("phones", own, "_id = ?", new String[] {String.valueOf(id)});
        instance.getContext().getContentResolver().notifyChange(ContactsContract.AUTHORITY_URI, null);
        return id;
    }

    /** Renames a contact, as the user does in the Contacts app. */
    public static void renameContact(long contactId, String name) {
        ContentValues values = new ContentValues();
        values.put("display_name", name);
        values.put("sort_key", name);
        instance.db.update("phones", values, "contact_id = ?", new String[] {String.valueOf(contactId)});
        instance.getContext().getContentResolver().notifyChange(ContactsContract.AUTHORITY_URI, null);
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, lookup TEXT,"
                + " data1 TEXT, data4 TEXT, display_name TEXT, photo_thumb_uri TEXT, sort_key TEXT)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        switch (MATCHER.match(uri)) {
            case PHONES:
                return db.query("phones", projection, selection, args, null, null, sortOrder);
            case PHONE_LOOKUP:
                return lookup(uri.getLastPathSegment(), projection);
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }

    /** The rows whose number matches, under the phone lookup's column names, by contact then row. */
    private Cursor lookup(String number, String[] projection) {
        MatrixCursor out = new MatrixCursor(projection);
        String wanted = number.replaceAll("[^0-9]", "");
        try (Cursor rows = db.query("phones", null, null, null, null, null, "contact_id ASC, _id ASC")) {
            while (rows.moveToNext()) {
                String digits = rows.getString(rows.getColumnIndexOrThrow("data1")).replaceAll("[^0-9]", "");
                if (!matches(digits, wanted)) {
                    continue;
                }
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    row[i] = rows.getString(rows.getColumnIndexOrThrow(column(projection[i])));
                }
                out.addRow(row);
            }
        }
        return out;
    }

    private static boolean matches(String a, String b) {
        if (a.isEmpty() || b.isEmpty()) {
            return false;
        }
        String shorter = a.length() <= b.length() ? a : b;
        String longer = shorter == a ? b : a;
        return a.equals(b) || (shorter.length() >= 7 && longer.endsWith(shorter));
    }

    /** The phones column behind a phone-lookup column. */
    private static String column(String name) {
        switch (name) {
            case "data_id":
                return "_id";
            case "number":
                return "data1";
            case "normalized_number":
                return "data4";
            default:
                return name;
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Use addContact");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }
}
