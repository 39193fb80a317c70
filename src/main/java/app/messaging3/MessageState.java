/*
 * Marker type shared by AdapterMessage and MissingMessage, with no methods.
 */
package app.messaging3;

public interface MessageState
{
}
