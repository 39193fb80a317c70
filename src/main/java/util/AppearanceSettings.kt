package util

import android.content.Context
import appearance.AppearanceMode

/** The stored appearance mode; a missing or unknown one reads as following the system. */
fun Context.getAppAppearanceMode(): AppearanceMode {
    val key = applicationContext.getSharedPreferences("appearance", Context.MODE_PRIVATE).getString("appearance_mode", null)
    return AppearanceMode.entries.firstOrNull { it.key == key } ?: AppearanceMode.SYSTEM
}
