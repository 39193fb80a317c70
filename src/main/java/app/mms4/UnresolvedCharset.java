package app.mms4;

/**
 * A textual charset parameter whose name has no known MIBenum; the raw name is kept.
 */
public final class UnresolvedCharset
{
    public final byte[] nameBytes;

    public UnresolvedCharset( byte[] nameBytes )
    {
        this.nameBytes = nameBytes.clone();
    }
}
