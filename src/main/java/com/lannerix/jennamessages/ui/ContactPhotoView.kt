package com.lannerix.jennamessages.ui

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import app.ui.FallbackAvatar
import app.ui.FallbackAvatarTask
import app.util.CharUtils
import com.lannerix.jennamessages.R
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * A contact's photo, or where it has none the fallback avatar drawn from the seed in the chosen
 * style (FallbackAvatarTask), with the placeholder shown until it is drawn or when there is no
 * seed. Each bind starts a new generation, so an avatar made for an earlier bind is dropped.
 */
class ContactPhotoView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : AppCompatImageView(context, attrs) {
    var avatarGeneration = 0L
        private set

    private val avatarScope = MainScope()

    fun bind(photoUri: String?, seed: String?) {
        val generation = ++avatarGeneration
        contentDescription = null
        if (photoUri != null) {
            setImageURI(Uri.parse(photoUri))
            if (drawable != null) return
        }
        showPlaceholder()
        if (seed != null) {
            val avatar = FallbackAvatar(seed, CharUtils.resolveFallbackStyle(context))
            avatarScope.launch { FallbackAvatarTask(this@ContactPhotoView, avatar, generation).run() }
        }
    }

    fun showAvatar(bitmap: Bitmap, generation: Long, description: CharSequence?) {
        if (generation != avatarGeneration) return
        setImageBitmap(bitmap)
        contentDescription = description
    }

    fun showPlaceholder() {
        setImageResource(R.drawable.contact_placeholder)
    }
}
