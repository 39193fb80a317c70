/*
 * Wraps a Wrapper envelope, and data class equality compares it.
 */
package mms.staging

import app.wrapper.Wrapper

internal data class Success(
    val envelope: Wrapper,
)
