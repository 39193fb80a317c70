package sms

/** A text draft load that succeeded: the SMS store's value result. */
typealias DraftSuccess<T> = app.sms.ValueHolder<T>
