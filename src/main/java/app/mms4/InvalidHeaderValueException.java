package app.mms4;

/**
 * A header setter was given a value its field does not allow.
 */
public class InvalidHeaderValueException extends RuntimeException
{
    public InvalidHeaderValueException( String message )
    {
        super( message );
    }
}
