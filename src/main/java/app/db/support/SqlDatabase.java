/*
 * Wraps a database for transactions, raw SQL, cursor queries and compiled statements, and can be
 * closed. Transactions are split into separate begin, setTransactionSuccessful and endTransaction
 * methods, which leaves their pairing to the caller.
 */
package app.db.support;

import android.content.ContentValues;
import android.database.Cursor;

import androidx.sqlite.db.SupportSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.io.Closeable;

public interface SqlDatabase extends Closeable {

    void beginTransaction();

    void beginTransactionNonExclusive();

    void beginTransactionWithListener();

    void endTransaction();

    void setTransactionSuccessful();

    boolean inTransaction();

    boolean isOpen();

    boolean isReadOnly();

    void execSql(String sql);

    /**
     * Only bind arguments are passed here; no SQL text goes with them.
     */
    void executeWithArgs(Object[] bindArgs);

    int updateWithArgs(ContentValues values, Object[] bindArgs);

    Cursor query(SupportSQLiteQuery query);

    SupportSQLiteStatement compileStatement(String sql);
}
