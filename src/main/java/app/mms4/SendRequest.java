/*
 * Passes the parsed M-Send.req's headers and multipart body unchanged to MultipartPdu.
 */
package app.mms4;

import app.parts.PartList;
import app.wrapper.Wrapper;

/**
 * A parsed M-Send.req.
 */
public final class SendRequest extends MultipartPdu
{
    public SendRequest( Wrapper headers , PartList body )
    {
        super( headers , body );
    }
}
