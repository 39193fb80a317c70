package app.messaging3;

import com.lannerix.jennamessages.thread.ConversationActivity;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import app.composer.image.ComposerImageToken;

/**
 * Frame object for ConversationActivity.resolveStagedImage, bound to one activity.
 */
public final class ResolveStagedImageContinuation extends ContinuationImpl {

    public ComposerImageToken request;

    public ComposerTarget conversation;

    public final ConversationActivity activity;
    public ResolveStagedImageContinuation(ConversationActivity conversationActivity, Continuation continuation) {
        super(continuation);

        activity = conversationActivity;
    }

    public Object result;

    public int resultFlags;

    @Override
    public final Object invokeSuspend(Object obj) {
        result = obj;
        int i = resultFlags | Integer.MIN_VALUE;
        // Sets the sign bit and keeps the lower bits. The call passes two nulls and this object.
        resultFlags = i;
        return activity.resolveStagedImage$jennamessages(null, null, this);
    }
}
