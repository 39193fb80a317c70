/*
 * Stand-in for the Android Telephony provider (com.android.providers.telephony), which the
 * platform provides and Robolectric lacks: content://sms, content://mms (with part and addr),
 * content://mms-sms (conversations/threads, threadID, canonical addresses), backed by SQLite with
 * the platform's column names. Registered by TestJennaMessagesApplication for the start and tests.
 */
package com.lannerix.jennamessages.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;

public class TelephonyProviderStub extends ContentProvider {
    private static final int SMS = 1, SMS_ID = 2, SMS_BOX = 3, SMS_BOX_ID = 4;
    private static final int MMS = 10, MMS_ID = 11, MMS_BOX = 12, MMS_BOX_ID = 13, MMS_PART = 14,
            MMS_PART_ID = 15, MMS_MSG_PART = 16, MMS_MSG_ADDR = 17;
    private static final int CONVERSATIONS = 20, CONVERSATION_ID = 21, THREAD_ID = 22,
            CANONICAL_ADDRESSES = 23, CANONICAL_ADDRESS_ID = 24, DRAFT = 25;
    private static final String[] SMS_BOXES = {"", "inbox", "sent", "draft", "outbox", "failed", "queued"};
    private static final String[] MMS_BOXES = {"", "inbox", "sent", "drafts", "outbox"};
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI("sms", null, SMS);
        MATCHER.addURI("sms", "#", SMS_ID);
        MATCHER.addURI("sms", "*", SMS_BOX);
        MATCHER.addURI("sms", "*/#", SMS_BOX_ID);
        MATCHER.addURI("mms", null, MMS);
        MATCHER.addURI("mms", "part", MMS_PART);
        MATCHER.addURI("mms", "part/#", MMS_PART_ID);
        MATCHER.addURI("mms", "#", MMS_ID);
        MATCHER.addURI("mms", "#/part", MMS_MSG_PART);
        MATCHER.addURI("mms", "#/addr", MMS_MSG_ADDR);
        MATCHER.addURI("mms", "*", MMS_BOX);
        MATCHER.addURI("mms", "*/#", MMS_BOX_ID);
        MATCHER.addURI("mms-sms", "conversations", CONVERSATIONS);
        MATCHER.addURI("mms-sms", "conversations/#", CONVERSATION_ID);
        MATCHER.addURI("mms-sms", "threadID", THREAD_ID);
        MATCHER.addURI("mms-sms", "canonical-addresses", CANONICAL_ADDRESSES);
        MATCHER.addURI("mms-sms", "canonical-address/#", CANONICAL_ADDRESS_ID);
        MATCHER.addURI("mms-sms", "draft", DRAFT);
    }

    private static final java.util.concurrent.atomic.AtomicLong THREAD_ID_BASE = new java.util.concurrent.atomic.AtomicLong();
    private SQLiteOpenHelper helper;

    /** Creates the provider and registers it for the sms, mms and mms-sms authorities. */
    public static TelephonyProviderStub register() {
        // One provider for all three authorities, so that calls through mms and mms-sms URIs pass the
        // provider's authority check.
        ProviderInfo info = new ProviderInfo();
        info.authority = "sms;mms;mms-sms";
        TelephonyProviderStub provider = Robolectric.buildContentProvider(TelephonyProviderStub.class).create(info).get();
        ShadowContentResolver.registerProviderInternal("sms", provider);
        ShadowContentResolver.registerProviderInternal("mms", provider);
        ShadowContentResolver.registerProviderInternal("mms-sms", provider);
        return provider;
    }

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), "telephony-stub.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER,"
                        + " address TEXT, person INTEGER, date INTEGER, date_sent INTEGER DEFAULT 0,"
                        + " protocol INTEGER, read INTEGER DEFAULT 0, status INTEGER DEFAULT -1, type INTEGER,"
                        + " reply_path_present INTEGER, subject TEXT, body TEXT, service_center TEXT,"
                        + " locked INTEGER DEFAULT 0, sub_id INTEGER DEFAULT -1, error_code INTEGER DEFAULT 0,"
                        + " creator TEXT, seen INTEGER DEFAULT 0)");
                db.execSQL("CREATE TABLE pdu (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER,"
                        + " date INTEGER, date_sent INTEGER DEFAULT 0, msg_box INTEGER, read INTEGER DEFAULT 0,"
                        + " m_id TEXT, sub TEXT, sub_cs INTEGER, ct_t TEXT, ct_l TEXT, exp INTEGER, m_cls TEXT,"
                        + " m_type INTEGER, v INTEGER, m_size INTEGER, pri INTEGER, rr INTEGER, rpt_a INTEGER,"
                        + " resp_st INTEGER, st INTEGER, tr_id TEXT, retr_st INTEGER, retr_txt TEXT,"
                        + " retr_txt_cs INTEGER, read_status INTEGER, ct_cls INTEGER, resp_txt TEXT,"
                        + " d_tm INTEGER, d_rpt INTEGER, locked INTEGER DEFAULT 0, sub_id INTEGER DEFAULT -1,"
                        + " seen INTEGER DEFAULT 0, creator TEXT, text_only INTEGER DEFAULT 0)");
                db.execSQL("CREATE TABLE part (_id INTEGER PRIMARY KEY AUTOINCREMENT, mid INTEGER,"
                        + " seq INTEGER DEFAULT 0, ct TEXT, name TEXT, chset INTEGER, cd TEXT, fn TEXT, cid TEXT,"
                        + " cl TEXT, ctt_s INTEGER, ctt_t TEXT, _data TEXT, text TEXT)");
                db.execSQL("CREATE TABLE addr (_id INTEGER PRIMARY KEY AUTOINCREMENT, msg_id INTEGER,"
                        + " contact_id INTEGER, address TEXT, type INTEGER, charset INTEGER, sub_id INTEGER DEFAULT -1)");
                db.execSQL("CREATE TABLE canonical_addresses (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " address TEXT)");
                db.execSQL("CREATE TABLE threads (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " date INTEGER DEFAULT 0, message_count INTEGER DEFAULT 0, recipient_ids TEXT,"
                        + " snippet TEXT, snippet_cs INTEGER DEFAULT 0, read INTEGER DEFAULT 1,"
                        + " archived INTEGER DEFAULT 0, type INTEGER DEFAULT 0, error INTEGER DEFAULT 0,"
                        + " has_attachment INTEGER DEFAULT 0)");
                // Thread ids never come back within a process, as on a device: a test's new
                // provider numbers its threads after the last one's, so what a process-wide cache
                // keeps of an earlier test's thread is never taken for this test's.
                db.execSQL("INSERT INTO sqlite_sequence (name, seq) VALUES ('threads', ?)",
                        new Object[] {THREAD_ID_BASE.getAndAdd(1000)});
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = helper.getWritableDatabase();
        int match = MATCHER.match(uri);
        if (match == THREAD_ID) {
            MatrixCursor cursor = new MatrixCursor(new String[] {"_id"});
            cursor.addRow(new Object[] {threadIdFor(db, uri.getQueryParameters("recipient"))});
            return cursor;
        }
        if (match == DRAFT) {
            // The drafts of both kinds with their thread (the platform answers the same columns).
            return db.rawQuery("SELECT _id, thread_id FROM sms WHERE type = 3"
                    + " UNION ALL SELECT _id, thread_id FROM pdu WHERE msg_box = 3", null);
        }
        Where where = where(uri, match, selection, selectionArgs);
        Cursor cursor = db.query(where.table, projection, where.selection, where.args, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues initial) {
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = initial == null ? new ContentValues() : new ContentValues(initial);
        int match = MATCHER.match(uri);
        String table;
        Uri base;
        switch (match) {
            case SMS:
            case SMS_BOX:
                table = "sms";
                base = Uri.parse("content://sms");
                int smsBox = match == SMS_BOX ? box(SMS_BOXES, uri.getPathSegments().get(0)) : 0;
                if (smsBox > 0) {
                    values.put("type", smsBox);
                }
                if (!values.containsKey("date")) {
                    values.put("date", System.currentTimeMillis());
                }
                if (values.getAsLong("thread_id") == null) {
                    List<String> recipients = new ArrayList<>();
                    recipients.add(values.getAsString("address"));
                    values.put("thread_id", threadIdFor(db, recipients));
                }
                break;
            case MMS:
            case MMS_BOX:
                table = "pdu";
                base = Uri.parse("content://mms");
                int mmsBox = match == MMS_BOX ? box(MMS_BOXES, uri.getPathSegments().get(0)) : 0;
                if (mmsBox > 0) {
                    values.put("msg_box", mmsBox);
                }
                if (!values.containsKey("date")) {
                    values.put("date", System.currentTimeMillis() / 1000L);
                }
                break;
            case MMS_MSG_PART:
                table = "part";
                base = Uri.parse("content://mms/part");
                values.put("mid", Long.parseLong(uri.getPathSegments().get(0)));
                break;
            case MMS_PART:
                table = "part";
                base = Uri.parse("content://mms/part");
                break;
            case MMS_MSG_ADDR:
                table = "addr";
                base = uri;
                values.put("msg_id", Long.parseLong(uri.getPathSegments().get(0)));
                break;
            default:
                throw new IllegalArgumentException("Unsupported insert URI: " + uri);
        }
        long id = db.insert(table, null, values);
        if (id <= 0) {
            return null;
        }
        if (table.equals("part") && values.getAsString("_data") == null && values.getAsString("text") == null) {
            ContentValues data = new ContentValues();
            data.put("_data", new File(getContext().getFilesDir(), "parts/PART_" + id).getPath());
            db.update("part", data, "_id = ?", new String[] {String.valueOf(id)});
        }
        changed(db, uri);
        return ContentUris.withAppendedId(base, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = helper.getWritableDatabase();
        Where where = where(uri, MATCHER.match(uri), selection, selectionArgs);
        int count = db.update(where.table, values, where.selection, where.args);
        if (count > 0) {
            changed(db, uri);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = helper.getWritableDatabase();
        int match = MATCHER.match(uri);
        int count;
        // Deleting here, whether by conversation or through a pdu URI, leaves the deleted MMS
        // messages' part and addr rows in place, whereas the platform's database removes them with
        // the message; the threads row also stays, and changed sets its count to zero.
        if (match == CONVERSATION_ID) {
            String[] thread = {uri.getLastPathSegment()};
            count = db.delete("sms", "thread_id = ?", thread) + db.delete("pdu", "thread_id = ?", thread);
        } else {
            Where where = where(uri, match, selection, selectionArgs);
            count = db.delete(where.table, where.selection, where.args);
        }
        if (count > 0) {
            changed(db, uri);
        }
        return count;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (MATCHER.match(uri) != MMS_PART_ID) {
            throw new FileNotFoundException("No file for " + uri);
        }
        String path = null;
        try (Cursor cursor = helper.getReadableDatabase().query("part", new String[] {"_data"}, "_id = ?",
                new String[] {uri.getLastPathSegment()}, null, null, null)) {
            if (cursor.moveToFirst()) {
                path = cursor.getString(0);
            }
        }
        if (path == null) {
            throw new FileNotFoundException("No part data for " + uri);
        }
        File file = new File(path);
        file.getParentFile().mkdirs();
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    /** The table and the selection (with the URI's id or box folded in) for a matched URI. */
    private static Where where(Uri uri, int match, String selection, String[] args) {
        List<String> segments = uri.getPathSegments();
        switch (match) {
            case SMS:
                return new Where("sms", selection, args, null, null);
            case SMS_ID:
                return new Where("sms", selection, args, "_id = ?", segments.get(0));
            case SMS_BOX:
                return new Where("sms", selection, args, "type = ?",
                        String.valueOf(box(SMS_BOXES, segments.get(0))));
            case SMS_BOX_ID:
                return new Where("sms", selection, args, "_id = ?", segments.get(1));
            case MMS:
                return new Where("pdu", selection, args, null, null);
            case MMS_ID:
                return new Where("pdu", selection, args, "_id = ?", segments.get(0));
            case MMS_BOX:
                return new Where("pdu", selection, args, "msg_box = ?",
                        String.valueOf(box(MMS_BOXES, segments.get(0))));
            case MMS_BOX_ID:
                return new Where("pdu", selection, args, "_id = ?", segments.get(1));
            case MMS_PART:
                return new Where("part", selection, args, null, null);
            case MMS_PART_ID:
                return new Where("part", selection, args, "_id = ?", segments.get(1));
            case MMS_MSG_PART:
                return new Where("part", selection, args, "mid = ?", segments.get(0));
            case MMS_MSG_ADDR:
                return new Where("addr", selection, args, "msg_id = ?", segments.get(0));
            case CONVERSATIONS:
                return new Where("threads", selection, args, null, null);
            // conversations/<id> selects the thread's own row here, for query and update alike,
            // and changed then recomputes any read value written to that row from the messages; on
            // the platform the query gives the thread's SMS and MMS messages, and an update
            // changes those messages.
            case CONVERSATION_ID:
                return new Where("threads", selection, args, "_id = ?", segments.get(1));
            case CANONICAL_ADDRESSES:
                return new Where("canonical_addresses", selection, args, null, null);
            case CANONICAL_ADDRESS_ID:
                return new Where("canonical_addresses", selection, args, "_id = ?", segments.get(1));
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }

    private static int box(String[] boxes, String name) {
        for (int i = 1; i < boxes.length; i++) {
            if (boxes[i].equals(name)) {
                return i;
            }
        }
        throw new IllegalArgumentException("Unknown message box: " + name);
    }

    /** The thread of exactly these recipients, created (with their canonical addresses) if missing. */
    private static long threadIdFor(SQLiteDatabase db, List<String> recipients) {
        // Addresses match canonical_addresses by exact string in this stub, while the platform
        // compares phone numbers loosely, so two spellings of one number, such as with and without
        // spaces, get two canonical ids and separate threads here.
        TreeSet<Long> ids = new TreeSet<>();
        for (String address : recipients) {
            if (address == null) {
                continue;
            }
            long id;
            try (Cursor cursor = db.query("canonical_addresses", new String[] {"_id"}, "address = ?",
                    new String[] {address}, null, null, null)) {
                id = cursor.moveToFirst() ? cursor.getLong(0) : -1L;
            }
            if (id < 0) {
                ContentValues values = new ContentValues();
                values.put("address", address);
                id = db.insert("canonical_addresses", null, values);
            }
            ids.add(id);
        }
        StringBuilder recipientIds = new StringBuilder();
        for (Long id : ids) {
            if (recipientIds.length() > 0) {
                recipientIds.append(' ');
            }
            recipientIds.append(id);
        }
        try (Cursor cursor = db.query("threads", new String[] {"_id"}, "recipient_ids = ?",
                new String[] {recipientIds.toString()}, null, null, null)) {
            if (cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
        }
        ContentValues values = new ContentValues();
        values.put("recipient_ids", recipientIds.toString());
        values.put("date", System.currentTimeMillis());
        return db.insert("threads", null, values);
    }

    /** Refreshes every thread's summary (date, count, snippet, read) and notifies observers. */
    private void changed(SQLiteDatabase db, Uri uri) {
        // snippet_cs as the platform keeps it: 0 for an SMS body, the subject's charset for an MMS
        // (UTF-8, 106, when it gives none).
        // Drafts count for the date and snippet, as on the platform, but not for the count, read or error.
        String all = "(SELECT thread_id, date, body AS snippet, 0 AS cs, read, type = 5 AS error, type = 3 AS draft FROM sms"
                + " UNION ALL SELECT thread_id, date * 1000, sub, coalesce(sub_cs, 106), read, 0, msg_box = 3 FROM pdu)";
        String messages = "(SELECT * FROM " + all + " WHERE NOT draft)";
        db.execSQL("UPDATE threads SET"
                + " message_count = (SELECT count(*) FROM " + messages + " m WHERE m.thread_id = threads._id),"
                + " date = coalesce((SELECT max(date) FROM " + all + " m WHERE m.thread_id = threads._id), date),"
                + " snippet = (SELECT snippet FROM " + all + " m WHERE m.thread_id = threads._id"
                + " ORDER BY date DESC LIMIT 1),"
                + " snippet_cs = coalesce((SELECT cs FROM " + all + " m WHERE m.thread_id = threads._id"
                + " ORDER BY date DESC LIMIT 1), 0),"
                + " read = (SELECT count(*) FROM " + messages + " m WHERE m.thread_id = threads._id AND m.read = 0) = 0,"
                + " error = (SELECT count(*) FROM " + messages + " m WHERE m.thread_id = threads._id AND m.error) > 0");
        Context context = getContext();
        context.getContentResolver().notifyChange(uri, null);
        context.getContentResolver().notifyChange(Uri.parse("content://mms-sms/"), null);
    }

    /** A table and its selection: the caller's selection joined with the URI's own condition. */
    private static final class Where {
        final String table;
        final String selection;
        final String[] args;

        Where(String table, String selection, String[] args, String own, String ownArg) {
            this.table = table;
            if (own == null) {
                this.selection = selection;
                this.args = args;
                return;
            }
            boolean empty = selection == null || selection.isEmpty();
            this.selection = empty ? own : own + " AND (" + selection + ")";
            int count = args == null ? 0 : args.length;
            this.args = new String[count + 1];
            this.args[0] = ownArg;
            if (count > 0) {
                System.arraycopy(args, 0, this.args, 1, count);
            }
        }
    }
}
