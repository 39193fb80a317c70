/*
 * Empty marker type for attachment sources. It declares no methods.
 */
package app.messaging3;

public interface AttachmentSource
{
}
