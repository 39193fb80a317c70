package com.lannerix.jennamessages

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import app.ai.HomeFragment
import app.conversation.ConversationListFragment
import app.search.SearchFragment
import app.ui.AccentActivity
import com.google.android.material.appbar.MaterialToolbar
import com.lannerix.jennamessages.compose.NewConversationActivity

/** The launcher screen: the app's top-level screens are shown in its containers. */
class MainActivity : AccentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setSupportActionBar(findViewById<MaterialToolbar>(R.id.toolbar))
        // The home card stands above the inbox, the first screen; a recreated activity keeps the
        // fragments it had.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.home_container, HomeFragment())
                .add(R.id.main_container, ConversationListFragment())
                .commit()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(Menu.NONE, R.id.search_button, Menu.NONE, R.string.search_action)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        menu.add(Menu.NONE, R.id.new_conversation_button, Menu.NONE, R.string.new_conversation_action)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        menu.add(Menu.NONE, R.id.action_settings, Menu.NONE, R.string.menu_settings)
        return true
    }

    /**
     * Search opens over the inbox; back returns to it. A new conversation and the settings open their
     * own screens.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.new_conversation_button) {
            startActivity(Intent(this, NewConversationActivity::class.java))
            return true
        }
        if (item.itemId == R.id.action_settings) {
            // The app's settings hub (SettingsActivity) answers the platform's settings action.
            startActivity(Intent(Intent.ACTION_APPLICATION_PREFERENCES).setPackage(packageName))
            return true
        }
        if (item.itemId != R.id.search_button) return super.onOptionsItemSelected(item)
        supportFragmentManager.beginTransaction().replace(R.id.main_container, SearchFragment())
            .addToBackStack(null).commit()
        return true
    }
}
