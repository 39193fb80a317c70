package app.db.support;

import G5.i;

/**
 * Creates a DatabaseOpenHelper for one config; the helper is Closeable and should be closed after
 * use.
 */
public interface DatabaseOpenHelperFactory {

    DatabaseOpenHelper createOpenHelper(i config);
}
