/*
 * Result marking a save that duplicates an existing one; it carries that outcome.
 */
package mms.staging

data class MatchingDuplicate(val authoritative: MmsTransportCallbackOutcome) : SaveResult
