/*
 * Pairs a staging file on disk with the staging route it belongs to.
 */
package mms.staging

import java.io.File

internal data class ManagedStagingFile(
    val route: MmsStagingRoute,
    val file: File,
)
