package app.mms2

/** The local subscription's own address identity, as a [ResolvedIdentity] carries it. */
interface SelfAddressIdentity
