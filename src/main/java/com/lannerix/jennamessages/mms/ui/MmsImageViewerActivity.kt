/*
 * Shows one image full-screen, read from the URI in the "part_uri" intent extra, below a toolbar
 * whose back navigation closes the screen. The screen also closes when the extra is absent or the
 * image fails to load.
 */
package com.lannerix.jennamessages.mms.ui

import android.os.Bundle
import android.view.WindowManager
import androidx.core.net.toUri
import androidx.core.view.ViewCompat
import androidx.core.view.doOnAttach
import coil.load
import databinding.MmsImageViewerBinding
import app.ui.AccentActivity
import app.ui.TopInsetsListener

class MmsImageViewerActivity : AccentActivity() {
    private lateinit var binding: MmsImageViewerBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Lets the window draw under the system bars, which is why the toolbar needs the top-inset
        // listener below.
        window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)

        binding = MmsImageViewerBinding.inflate(layoutInflater).also { binding ->
            setContentView(binding.root)
        }

        // Keep the toolbar clear of the status bar, starting from its own top padding
        val toolbar = binding.toolbar
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, TopInsetsListener(toolbar.paddingTop))
        // Requests insets once the toolbar is attached, so the listener gets a pass with the
        // window's real insets.
        toolbar.doOnAttach { ViewCompat.requestApplyInsets(it) }

        binding.toolbar.setNavigationOnClickListener {
            finish()
        }

        val rawUri = intent.getStringExtra(EXTRA_PART_URI)
        val uri = rawUri?.toUri()
        // With no extra there is nothing to show, so the screen closes before any load starts.
        if (uri == null) {
            finish()
            return
        }

        // Coil loads asynchronously; a failed load closes the screen instead of leaving an empty
        // viewer.
        binding.imageView.load(uri) {
            listener(
                onError = { _, _ ->
                    finish()
                },
            )
        }
    }

    companion object {
        private const val EXTRA_PART_URI = "part_uri"
    }
}
