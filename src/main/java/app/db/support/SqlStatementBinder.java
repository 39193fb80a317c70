/*
 * Binds typed values to numbered statement parameters; it can be closed.
 */
package app.db.support;

import java.io.Closeable;

public interface SqlStatementBinder extends Closeable {

    void bindNull(int index);

    void bindDouble(int index, double value);

    void bindLong(int index, long value);

    /**
     * The argument order here is value then index, the reverse of every other bind method.
     */
    void bindBlob(byte[] value, int index);

    void bindString(int index, String value);
}
