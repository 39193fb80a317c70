/*
 * Shared singleton; its registry is set to a new R4.g_2 instance once, when the class is
 * initialized.
 */
package app.codec;

public final class DefaultCodec extends BaseCodec {
    public static final DefaultCodec INSTANCE;

    static {
        DefaultCodec defaultCodec = new DefaultCodec();
        defaultCodec.registry = new R4.g_2();
        INSTANCE = defaultCodec;
    }
}
