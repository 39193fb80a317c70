package com.lannerix.jennamessages.ui

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import com.lannerix.jennamessages.R

/**
 * A contact's round photo; without one, the fallback avatar drawn from the contact's seed, and the
 * placeholder until that is ready or when there is no seed. Each bind starts a new generation, so a
 * result for an earlier bind is dropped.
 */
class ContactPhotoView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : AppCompatImageView(context, attrs) {
    var avatarGeneration = 0L
        private set

    fun bind(photoUri: String?, seed: String?) {
        val generation = ++avatarGeneration
        contentDescription = null
        if (photoUri != null) {
            setImageURI(Uri.parse(photoUri))
            if (drawable != null) return
        }
        showPlaceholder()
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
