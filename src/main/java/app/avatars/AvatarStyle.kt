package app.avatars

/**
 * The look of a contact's fallback avatar; [key] is what prefs "appearance"/"fallback_avatar_style"
 * store.
 */
enum class AvatarStyle(val key: String) {
    IDENTICON("identicon"),
    RINGS("rings"),
}
