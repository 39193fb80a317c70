package app.mms4;

import app.wrapper.Wrapper;

/**
 * A parsed MMS PDU: its headers (0x8C holds the message type).
 */
public class BodylessPdu
{
    public final Wrapper headers;

    public BodylessPdu( Wrapper headers )
    {
        this.headers = headers;
    }
}
