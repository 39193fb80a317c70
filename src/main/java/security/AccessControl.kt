package security

import android.content.Context
import android.content.SharedPreferences

/**
 * The password gate in front of the diagnostics screen; "unlocked" in [prefs] records a passed
 * gate. The app ships no diagnostics password, so no entered password passes.
 */
class AccessControl(context: Context) {
    val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences("access_control", Context.MODE_PRIVATE)

    suspend fun verifyPassword(password: String): Boolean = false
}
