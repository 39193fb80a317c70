package app.mms2

/** Where an MMS part's content is: inline text (InlineText) or the provider's part file (ProviderBinary). */
interface BinarySource
