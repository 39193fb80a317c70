/*
 * Empty marker type for draft sources. It declares no methods.
 */
package app.messaging3;

public interface DraftSource
{
}
