package app.ids

/**
 * The repository's generator of provider-side ids, counting from [start]. Its one member in use
 * elsewhere, composeSendRequest, is called by app.mms.draft.DraftPromoter (still out of the build)
 * and comes with it.
 */
class MmsProviderIdGenerator(val start: Int)
