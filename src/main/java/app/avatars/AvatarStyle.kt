package app.avatars

import androidx.annotation.StringRes
import com.lannerix.jennamessages.R

/**
 * The look of a contact's fallback avatar: [key] is what prefs "appearance"/"fallback_avatar_style"
 * store and names the style definition that draws it (assets avatar-styles/<key>.json, from the
 * registry's @dicebear/styles); [labelRes] is its name on the appearance screen.
 */
enum class AvatarStyle(val key: String, @StringRes val labelRes: Int) {
    IDENTICON("identicon", R.string.avatar_style_identicon),
    RINGS("rings", R.string.avatar_style_rings),
}
