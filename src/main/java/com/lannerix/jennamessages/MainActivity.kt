package com.lannerix.jennamessages

import android.os.Bundle
import app.ai.HomeFragment
import app.ui.AccentActivity
import com.google.android.material.appbar.MaterialToolbar

/** The launcher screen: the app's top-level screens are shown in its container. */
class MainActivity : AccentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setSupportActionBar(findViewById<MaterialToolbar>(R.id.toolbar))
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(R.id.main_container, HomeFragment()).commit()
        }
    }
}
