package app.ui

import androidx.annotation.StringRes
import androidx.annotation.StyleRes
import com.lannerix.jennamessages.R

/**
 * The accents that AccentActivity applies over the app theme. The id is what prefs
 * "appearance"/"accent" store; each accent has a light and a dark theme overlay.
 */
enum class AccentColor(
    val id: String,
    @StringRes val labelRes: Int,
    @StyleRes val lightTheme: Int,
    @StyleRes val darkTheme: Int,
) {
    NEUTRAL("neutral", R.string.accent_neutral, R.style.ThemeOverlay_JennaMessages_Neutral, R.style.ThemeOverlay_JennaMessages_Neutral_Dark),
    BLUE("blue", R.string.accent_blue, R.style.ThemeOverlay_JennaMessages_Blue, R.style.ThemeOverlay_JennaMessages_Blue_Dark),
    GREEN("green", R.string.accent_green, R.style.ThemeOverlay_JennaMessages_Green, R.style.ThemeOverlay_JennaMessages_Green_Dark),
    PURPLE("purple", R.string.accent_purple, R.style.ThemeOverlay_JennaMessages_Purple, R.style.ThemeOverlay_JennaMessages_Purple_Dark);

    /** The name the settings pickers use for [id]. */
    val key: String get() = id
}
