package app.mms4;

import app.parts.PartList;
import app.wrapper.Wrapper;

/**
 * A parsed PDU with a multipart body (M-Retrieve.conf).
 */
public class MultipartPdu extends BodylessPdu
{
    public final PartList body;

    public MultipartPdu( Wrapper headers , PartList body )
    {
        super( headers );
        this.body = body;
    }
}
