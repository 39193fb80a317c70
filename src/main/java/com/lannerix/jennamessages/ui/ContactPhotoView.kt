package com.lannerix.jennamessages.ui

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import com.lannerix.jennamessages.R

/**
 * A contact's photo, or the placeholder where it has none. A fallback avatar drawn from the seed
 * (FallbackAvatarTask) is shown through showAvatar; each bind starts a new generation, so an avatar
 * made for an earlier bind is dropped. (FallbackAvatarTask waits for AvatarSvgRenderer to compile.)
 */
class ContactPhotoView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : AppCompatImageView(context, attrs) {
    var avatarGeneration = 0L
        private set

    fun bind(photoUri: String?, seed: String?) {
        ++avatarGeneration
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
