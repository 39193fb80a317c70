/*
 * Result of parsing an HTTP status: a nullable integer value alongside a nullable issue.
 */
package mms.staging

internal data class ParsedHttpStatus(val value: Int?, val issue: HttpIssue?)
