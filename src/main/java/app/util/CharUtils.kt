package app.util

import android.content.Context
import app.avatars.AvatarStyle

/** The value of a lowercase hex digit. */
fun Char.hexValue(): Int = when (this) {
    in '0'..'9' -> this - '0'
    in 'a'..'f' -> this - 'a' + 10
    else -> throw IllegalArgumentException("Not a lowercase hex digit")
}

/** Character helpers shared by the app. */
object CharUtils {
    @JvmStatic
    fun hexValue(c: Char): Int = c.hexValue()

    /** The chosen fallback avatar style; a missing or unknown one reads as the first. */
    @JvmStatic
    fun resolveFallbackStyle(context: Context): AvatarStyle {
        val key = context.applicationContext.getSharedPreferences("appearance", Context.MODE_PRIVATE)
            .getString("fallback_avatar_style", null)
        return AvatarStyle.entries.firstOrNull { it.key == key } ?: AvatarStyle.entries.first()
    }
}
