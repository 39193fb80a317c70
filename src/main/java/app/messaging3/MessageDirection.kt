/*
 * Names a message's direction: incoming, outgoing, or UNKNOWN when neither.
 */
package app.messaging3

enum class MessageDirection {
    INCOMING,
    OUTGOING,
    UNKNOWN,
}
