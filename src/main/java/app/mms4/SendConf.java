/*
 * Holds the headers of a parsed M-Send.conf, which MmsUtils.confirm reads.
 */
package app.mms4;

import app.wrapper.Wrapper;

/**
 * A parsed M-Send.conf.
 */
public final class SendConf extends BodylessPdu
{
    public SendConf( Wrapper headers )
    {
        super( headers );
    }
}
