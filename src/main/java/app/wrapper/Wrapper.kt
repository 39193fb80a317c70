package app.wrapper

import android.content.Context
import android.util.AtomicFile
import java.io.File

/** A value chosen by kind: 6 is the contact metadata cache's file. */
class Wrapper(val value: Any, val kind: Int) {
    constructor(context: Context, kind: Int) : this(
        when (kind) {
            6 -> AtomicFile(File(context.noBackupFilesDir, "contact_metadata_cache"))
            else -> throw IllegalArgumentException("Unknown wrapper kind $kind")
        },
        kind,
    )
}
