package app.prefs

import android.content.SharedPreferences

/**
 * Holds shared preferences together with an optional set of keys.
 */
class PrefsHolder(
    val prefs: SharedPreferences,
    val keys: Set<String>?,
)
