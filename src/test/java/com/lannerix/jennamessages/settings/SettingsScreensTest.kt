/*
 * Checks the settings screens under Robolectric by walking them as a user taps, through Screens:
 * the hub's rows, the appearance pickers, the diagnostics gate and the notification-preferences
 * entry. A choice goes through pick, which clicks a row, chooses a list entry in the dialog that
 * opened and drains the main looper. Each test then reads the outcome back from the "appearance"
 * preferences, the resolved theme colour or the texts on screen.
 */
package com.lannerix.jennamessages.settings

import android.content.Intent
import android.util.TypedValue
import android.view.View
import android.widget.TextView
import app.avatars.AvatarStyle
import app.ui.AccentColor
import app.util.CharUtils
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.lannerix.jennamessages.R
import com.lannerix.jennamessages.start.StartApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SettingsScreensTest {
    /**
     * The same store the appearance screen writes: after a pick the test reads "accent" and
     * "fallback_avatar_style" here. Mode 0 is Context.MODE_PRIVATE.
     */
    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("appearance", 0)

    /**
     * Gives StartApp.texts the window's decor view, so assertions cover the whole window and not
     * only the content view.
     */
    private fun texts(activity: android.app.Activity) = StartApp.texts(activity.window.decorView)

    /**
     * index is a position in the dialog's list; callers derive it from an enum's entries order, so
     * the check holds only while the dialog lists entries in that order.
     */
    private fun pick(row: android.app.Activity, rowId: Int, index: Int) {
        row.findViewById<View>(rowId).performClick()
        // The dialog opened by the row click; the cast fails the test if the row shows anything
        // but an appcompat AlertDialog.
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        dialog.listView.performItemClick(null, index, index.toLong())
        // Runs the work the item click posted, so the stored value and the row text are in place
        // before the caller asserts.
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    @Test
    fun hubRowsOpenTheirScreens() {
        // Row 0 makes Screens.settings stop at the hub.
        val hub = Screens.settings()
        assertEquals("SettingsActivity", hub.javaClass.simpleName)
        assertTrue(texts(hub).containsAll(listOf("Settings", "Account", "Appearance", "Diagnostics")))
        for ((row, screen) in listOf(
            R.id.btn_accounts to "AccountActivity",
            R.id.btn_appearance to "AppearanceActivity",
            R.id.btn_diagnostics to "DiagnosticsActivity",
        )) {
            // Every row is clicked on the same hub; Screens.next takes the intent this click
            // started, so each row is matched with its own screen.
            hub.findViewById<View>(row).performClick()
            assertEquals(screen, Screens.next(hub).javaClass.simpleName)
        }
    }

    @Test
    fun accentPickStoresTheAccentAndTheScreensReturnInIt() {
        // A main screen started and then stopped before settings opens, standing for a screen left
        // below in the back stack.
        val below = StartApp.launch().pause().stop()
        val screen = Screens.settings(R.id.btn_appearance)
        assertTrue(texts(screen).containsAll(listOf("Appearance", "Neutral", "Identicon")))
        // Example: the index is PURPLE's position in AccentColor.entries, and the entry at that
        // position in the dialog is clicked.
        pick(screen, R.id.accent_row, AccentColor.entries.indexOf(AccentColor.PURPLE))
        assertEquals("purple", prefs.getString("accent", null))
        // Opened after the pick, so this screen takes the new accent when it is created.
        val again = Screens.settings(R.id.btn_appearance)
        // A screen left open below is recreated in the new accent when it comes back.
        below.restart().resume()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // The new screen and the recreated one must both resolve colorPrimary to the value below.
        for (shown in listOf(again, below.get())) {
            val value = TypedValue()
            shown.theme.resolveAttribute(com.google.android.material.R.attr.colorPrimary, value, true)
            assertEquals(0xFF6A1B9A.toInt(), value.data)
        }
        assertTrue(texts(again).contains("Purple"))
    }

    @Test
    fun avatarStylePickStoresWhatTheAvatarsAndTheRowReadBack() {
        val screen = Screens.settings(R.id.btn_appearance)
        pick(screen, R.id.mode_row, AvatarStyle.entries.indexOf(AvatarStyle.RINGS))
        assertEquals("rings", prefs.getString("fallback_avatar_style", null))
        // CharUtils.resolveFallbackStyle must read back what the pick stored, given the screen as
        // its context.
        assertEquals(AvatarStyle.RINGS, CharUtils.resolveFallbackStyle(screen))
        assertEquals("Rings", screen.findViewById<TextView>(R.id.mode_value).text.toString())
        // A freshly opened appearance screen shows the stored style too, not only the row that was
        // updated in place.
        assertEquals("Rings", Screens.settings(R.id.btn_appearance).findViewById<TextView>(R.id.mode_value).text.toString())
    }

    @Test
    fun diagnosticsGateRefusesEveryPassword() {
        // Built directly rather than through the hub, so only the gate itself is under test.
        val screen = Robolectric.buildActivity(DiagnosticsActivity::class.java).setup().get()
        val field = screen.findViewById<TextInputLayout>(R.id.til_password)
        val button = screen.findViewById<MaterialButton>(R.id.btn_unlock)
        // The empty string is tried as well; each round waits for the button to come back enabled
        // before it reads the field's error.
        for (password in listOf("", "hunter2", "diagnostics")) {
            screen.findViewById<TextInputEditText>(R.id.et_password).setText(password)
            button.performClick()
            Screens.idleUntil { button.isEnabled }
            assertEquals("Wrong password", field.error.toString())
        }
        // No content view is ever inflated, and the "unlocked" flag is never set true.
        assertEquals(null, screen.findViewById<View>(R.id.txt_content))
        assertFalse(screen.access.prefs.getBoolean("unlocked", false))
    }

    @Test
    fun notificationSettingsOpenTheNotificationsScreen() {
        val app = RuntimeEnvironment.getApplication()
        // Limiting the package makes the resolved activity this app's own answer to the
        // notification-preferences category; the !! fails the test if nothing answers.
        val intent = Intent(Intent.ACTION_MAIN).addCategory(android.app.Notification.INTENT_CATEGORY_NOTIFICATION_PREFERENCES)
            .setPackage(app.packageName)
        val name = app.packageManager.resolveActivity(intent, 0)!!.activityInfo.name
        assertEquals(NotificationsActivity::class.java.name, name)
        val screen = Robolectric.buildActivity(NotificationsActivity::class.java, intent).setup().get()
        assertTrue(texts(screen).contains("Notifications"))
    }
}
