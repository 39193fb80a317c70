/*
 * Opens a named database, switches write-ahead logging, and supplies a writable SqlDatabase; it
 * can be closed.
 */
package app.db.support;

import java.io.Closeable;

public interface DatabaseOpenHelper extends Closeable {

    String getDatabaseName();

    void setWriteAheadLoggingEnabled(boolean enabled);

    SqlDatabase getWritableDatabase();
}
