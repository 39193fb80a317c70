/*
 * IllegalStateException subtype that carries only a message, so callers can catch it apart.
 */
package app.conversation;

public final class InvalidStateError extends IllegalStateException {
    public InvalidStateError(String str) {
        super(str);
    }
}
