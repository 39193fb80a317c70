package appearance

import androidx.annotation.StringRes
import com.lannerix.jennamessages.R

/** The app's light or dark appearance; [key] is what prefs "appearance"/"appearance_mode" store. */
enum class AppearanceMode(val key: String, @StringRes val labelRes: Int) {
    SYSTEM("system", R.string.appearance_mode_system),
    LIGHT("light", R.string.appearance_mode_light),
    DARK("dark", R.string.appearance_mode_dark),
}
