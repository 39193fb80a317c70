package app.db.support;

import S0.j;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.Closeable;

/**
 * Database handle that extends Closeable, so it can be released with try-with-resources.
 * Beginning, marking and ending a transaction are separate calls.
 */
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

    void executeWithArgs(Object[] bindArgs);

    int updateWithArgs(ContentValues values, Object[] bindArgs);

    Cursor query(I4.c_2 query);

    j compileStatement(String sql);
}
