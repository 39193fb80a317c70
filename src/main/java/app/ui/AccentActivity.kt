/*
 * Applies the saved accent theme before the activity is created, picking the dark or light variant
 * by night mode, and recreates the activity on resume when the saved accent differs from the one
 * applied.
 */
package app.ui

import android.content.res.Configuration
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

abstract class AccentActivity : AppCompatActivity() {
    private lateinit var appliedAccent: AccentColor

    override fun onCreate(savedInstanceState: Bundle?) {
        val prefs = applicationContext.getSharedPreferences("appearance", MODE_PRIVATE)
        val accentId = prefs.getString("accent", null)
        // A missing or unknown id falls back to NEUTRAL.
        appliedAccent = AccentColor.entries.firstOrNull { it.id == accentId } ?: AccentColor.NEUTRAL

        // Only the night bits of uiMode decide; UI_MODE_NIGHT_NO or undefined both use lightTheme.
        val themeRes = when {
            (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
                Configuration.UI_MODE_NIGHT_YES -> appliedAccent.darkTheme
            else -> appliedAccent.lightTheme
        }
        // Applied ahead of super.onCreate, before any content view is set.
        theme.applyStyle(themeRes, true)

        super.onCreate(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        val prefs = applicationContext.getSharedPreferences("appearance", MODE_PRIVATE)
        val accentId = prefs.getString("accent", null)
        val currentAccent = AccentColor.entries.firstOrNull { it.id == accentId } ?: AccentColor.NEUTRAL

        // An accent changed elsewhere rebuilds the activity with the new theme, while an unchanged
        // one leaves it alone.
        if (currentAccent != appliedAccent) {
            recreate()
        }
    }
}
