package store

import android.content.ContentResolver

/** The messages of the conversation, read through [resolver]. */
class MessageStore(val resolver: ContentResolver)
