/*
 * Exposes deletion of a named shared-preferences file as a single static call.
 */
package app.prefs

import android.content.Context

/**
 * Thin wrapper around [Context.deleteSharedPreferences].
 */
object PrefsDeleter {

    @JvmStatic
    fun deletePreferences(context: Context, name: String): Boolean =
        context.deleteSharedPreferences(name)
}
