package com.lannerix.jennamessages.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.Telephony;

/**
 * Stands for Android's Telephony provider, which Robolectric lacks: content://sms (and its
 * inbox) over an in-memory SQLite table with the columns the app reads and writes.
 */
public final class TelephonyProviderStub extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, address TEXT,"
                + " body TEXT, date INTEGER, date_sent INTEGER, type INTEGER DEFAULT 1, read INTEGER DEFAULT 0,"
                + " seen INTEGER DEFAULT 0, status INTEGER DEFAULT -1, subscription_id INTEGER DEFAULT -1)");
        return true;
    }

    /** The row filter that a path adds: content://sms/inbox holds the received messages. */
    private static String box(Uri uri) {
        String box = uri.getPathSegments().isEmpty() ? "" : uri.getPathSegments().get(0);
        return "inbox".equals(box) ? Telephony.Sms.TYPE + " = " + Telephony.Sms.MESSAGE_TYPE_INBOX : null;
    }

    private static String and(String a, String b) {
        return a == null ? b : b == null ? a : "(" + a + ") AND (" + b + ")";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        return db.query("sms", projection, and(box(uri), selection), args, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        if (box(uri) != null) {
            row.put(Telephony.Sms.TYPE, Telephony.Sms.MESSAGE_TYPE_INBOX);
        }
        long id = db.insert("sms", null, row);
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return db.update("sms", values, and(box(uri), selection), args);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return db.delete("sms", and(box(uri), selection), args);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
