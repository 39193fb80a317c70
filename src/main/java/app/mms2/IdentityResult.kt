package app.mms2

/** Resolving the local subscription's own address: [ResolvedIdentity] or [UnavailableState]. */
internal sealed interface IdentityResult
