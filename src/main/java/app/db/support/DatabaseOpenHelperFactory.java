/*
 * Turns a SupportSQLiteOpenHelper.Configuration into a DatabaseOpenHelper through its single
 * method.
 */
package app.db.support;

import androidx.sqlite.db.SupportSQLiteOpenHelper;

public interface DatabaseOpenHelperFactory {

    DatabaseOpenHelper createOpenHelper(SupportSQLiteOpenHelper.Configuration config);
}
