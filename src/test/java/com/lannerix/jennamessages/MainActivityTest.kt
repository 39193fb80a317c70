/*
 * Checks that launching the app reaches the main activity, whose window shows the app name. It
 * also checks that the activity theme's colorPrimary equals the one an accent's light theme style
 * produces: a stored accent is applied, and an unknown stored value falls back to neutral.
 * colorPrimary reads the attribute from the live activity theme. overlayPrimary builds a fresh
 * theme from the application resources with only the given style applied, giving the expected
 * value.
 */
package com.lannerix.jennamessages

import android.util.TypedValue
import app.ui.AccentColor
import com.lannerix.jennamessages.start.StartApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private fun colorPrimary(activity: android.app.Activity): Int {
        val value = TypedValue()
        activity.theme.resolveAttribute(com.google.android.material.R.attr.colorPrimary, value, true)
        return value.data
    }

    private fun overlayPrimary(style: Int): Int {
        val theme = RuntimeEnvironment.getApplication().resources.newTheme()
        theme.applyStyle(style, true)
        val value = TypedValue()
        theme.resolveAttribute(com.google.android.material.R.attr.colorPrimary, value, true)
        return value.data
    }

    @Test
    fun startsToMainActivityInTheNeutralAccent() {
        val activity = StartApp.launch().get()
        assertTrue(activity is MainActivity)
        assertTrue(StartApp.texts(activity.window.decorView).contains("Jenna Messages"))
        assertEquals(overlayPrimary(AccentColor.NEUTRAL.lightTheme), colorPrimary(activity))
    }

    @Test
    fun storedAccentIsAppliedAndAnUnknownOneFallsBackToNeutral() {
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("appearance", 0)
        // commit, unlike apply, writes synchronously, so the stored accent is in place before the
        // next launch reads it.
        prefs.edit().putString("accent", "green").commit()
        assertEquals(overlayPrimary(AccentColor.GREEN.lightTheme), colorPrimary(StartApp.launch().get()))
        prefs.edit().putString("accent", "no-such-accent").commit()
        assertEquals(overlayPrimary(AccentColor.NEUTRAL.lightTheme), colorPrimary(StartApp.launch().get()))
    }
}
