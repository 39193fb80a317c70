/*
 * Empty marker type for recipient lists. It declares no methods.
 */
package app.messaging3;

public interface RecipientList
{
}
