package app.mms4;

import app.wrapper.Wrapper;

/**
 * A parsed M-Notification.ind (also the delivery and read-original indications PduParser gives
 * this class).
 */
public final class NotificationInd extends BodylessPdu
{
    public NotificationInd( Wrapper headers )
    {
        super( headers );
    }
}
