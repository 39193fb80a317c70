package com.lannerix.jennamessages

import android.os.Bundle
import app.conversation.ConversationListFragment
import app.ui.AccentActivity
import com.google.android.material.appbar.MaterialToolbar

/** The launcher screen: the app's top-level screens are shown in its container. */
class MainActivity : AccentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setSupportActionBar(findViewById<MaterialToolbar>(R.id.toolbar))
        // The inbox is the first screen; a recreated activity keeps the fragments it had.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(R.id.main_container, ConversationListFragment()).commit()
        }
    }
}
