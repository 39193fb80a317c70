package sms

/** A draft write that the SMS store accepted. */
typealias Saved = app.sms.ValueHolder<*>
