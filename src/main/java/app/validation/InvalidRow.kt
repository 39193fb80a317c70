package app.validation

import app.search.InvalidProviderRow
import app.search.InvalidResult
import app.search.SmsRowField

/** The outcome of a provider row whose [field] failed its check. */
fun invalidRow(messageId: Long?, field: SmsRowField): InvalidResult = InvalidResult(InvalidProviderRow(messageId, field))
