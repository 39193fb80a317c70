/*
 * Pairs an MmsStagingRoute with a File, and equality compares both.
 */
package mms.staging

import java.io.File

internal data class MmsStagingOpenLease(
    val route: MmsStagingRoute,
    val file: File,
)
