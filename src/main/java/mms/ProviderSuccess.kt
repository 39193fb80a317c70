package mms

/** A group MMS draft write the provider took: [value] is the draft as stored. */
data class ProviderSuccess<out T>(val value: T) : app.mms2.ProviderResult
