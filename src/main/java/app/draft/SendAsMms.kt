/*
 * Validation outcome carrying the message that DraftValidator builds once both failure gates are
 * clear.
 */
package app.draft

internal data class SendAsMms(val message: IssueStores.IssueStore) : ValidationOutcome
