package app.messaging3;

import com.lannerix.jennamessages.thread.ConversationActivity;
import W4.c_2;
import app.composer.image.ComposerImageToken;

/**
 * Frame object for the static ConversationActivity.resolveStagedImage, bound to one activity.
 */
public final class ResolveStagedImageContinuation extends c_2 {

    public ComposerImageToken request;

    public ComposerTarget conversation;

    public final ConversationActivity activity;
    public ResolveStagedImageContinuation(ConversationActivity conversationActivity, c_2 continuation) {
        super(continuation);

        activity = conversationActivity;
    }

    public Object result;

    public int resultFlags;

    @Override
    public final Object invokeSuspend(Object obj) {
        result = obj;
        int i = resultFlags | Integer.MIN_VALUE;
        // Sets the sign bit and keeps the lower bits. The call passes the activity, two nulls and
        // this object.
        resultFlags = i;
        return ConversationActivity.resolveStagedImage(activity, null, null, this);
    }
}
