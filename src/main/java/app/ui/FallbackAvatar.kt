/*
 * Holds the seed and style used to generate a fallback avatar.
 */
package app.ui

import app.avatars.AvatarStyle

data class FallbackAvatar(val seed: String, val style: AvatarStyle)
