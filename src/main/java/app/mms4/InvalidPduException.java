package app.mms4;

/**
 * A PDU that breaks the MMS encapsulation rules.
 */
public class InvalidPduException extends RuntimeException
{
    public InvalidPduException( String message )
    {
        super( message );
    }

    public InvalidPduException( String message , Throwable cause )
    {
        super( message , cause );
    }
}
