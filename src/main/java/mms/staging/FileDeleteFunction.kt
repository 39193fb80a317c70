/*
 * Wraps File.delete as a (File) -> Boolean that reports whether deletion succeeded.
 */
package mms.staging

import java.io.File

internal object FileDeleteFunction : (File) -> Boolean {
    override fun invoke(file: File): Boolean = file.delete()
}
