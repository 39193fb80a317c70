package app.mms4;

/**
 * An encoded-string header value: the text bytes and their charset MIBenum (0 when none was given).
 */
public final class EncodedStringValue
{
    public final int characterSet;
    private final byte[] data;

    public EncodedStringValue( byte[] data , int charset )
    {
        if ( data == null ) throw new NullPointerException( "EncodedStringValue: Text-string is null." );
        this.data = data.clone();
        this.characterSet = charset;
    }

    public byte[] textBytes()
    {
        return data.clone();
    }
}
