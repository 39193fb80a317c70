package util

import android.content.Context
import app.avatars.AvatarStyle
import app.util.CharUtils

/**
 * The appearance screen's mode row: the fallback avatar style that PickerClickListener (kind 1)
 * stores under prefs "appearance"/"fallback_avatar_style"; read as the avatars read it.
 */
fun Context.getAppAppearanceMode(): AvatarStyle = CharUtils.resolveFallbackStyle(this)
