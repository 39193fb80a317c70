package com.lannerix.jennamessages

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import app.ui.AccentActivity
import com.google.android.material.appbar.MaterialToolbar

/** The launcher screen: the app's top-level screens are shown in its container. */
class MainActivity : AccentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setSupportActionBar(findViewById<MaterialToolbar>(R.id.toolbar))
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(Menu.NONE, R.id.action_settings, Menu.NONE, R.string.menu_settings)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_settings) {
            // The app's settings hub (SettingsActivity) answers the platform's settings action.
            startActivity(Intent(Intent.ACTION_APPLICATION_PREFERENCES).setPackage(packageName))
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
