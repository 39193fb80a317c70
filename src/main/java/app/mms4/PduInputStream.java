package app.mms4;

import java.io.ByteArrayInputStream;

/**
 * The byte stream PduParser reads one PDU from; subStream hands out a bounded value and moves past it.
 */
public class PduInputStream extends ByteArrayInputStream
{
    public PduInputStream( byte[] bytes )
    {
        super( bytes );
    }

    public PduInputStream( byte[] bytes , int offset , int length )
    {
        super( bytes , offset , length );
    }

    /**
     * The next length bytes as their own stream, sharing the array; this stream skips them.
     */
    public PduInputStream subStream( int length )
    {
        if ( length < 0 || length > available() ) throw new InvalidPduException( "Declared value length exceeds remaining MMS bytes" );
        final PduInputStream value = new PduInputStream( buf , pos , length );
        pos += length;
        return value;
    }
}
