package app.mms4;

import app.mms3.LimitKind;

/**
 * One of PduParser's resource caps was exceeded: which one, its maximum and the amount seen.
 */
public class PduLimitException extends RuntimeException
{
    public final LimitKind kind;
    public final long maximum;
    public final long actual;

    public PduLimitException( LimitKind kind , long maximum , long actual )
    {
        super( kind + " exceeds " + maximum + ": " + actual );
        this.kind = kind;
        this.maximum = maximum;
        this.actual = actual;
    }
}
