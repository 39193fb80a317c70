/*
 * Resumes NewConversationActivity.resolveComposerStatus. invokeSuspend stores the delivered value
 * in input2, flags label, and calls the method with a null argument and this continuation. The
 * other fields hold a LeaseOwnerKey, a ComposerImageLeaseTargetBinding, a ComposerImageToken and
 * two further values.
 */
package app.compose.coroutines;

import kotlin.coroutines.jvm.internal.ContinuationImpl;
import app.composer.image.ComposerImageToken;
import app.composer.image.LeaseOwnerKey;
import app.composer.image.ComposerImageLeaseTargetBinding;

import com.lannerix.jennamessages.compose.NewConversationActivity;

public final class ScrollToEndContinuation extends ContinuationImpl {
	public LeaseOwnerKey messages;
	public Object result;
	public ComposerImageLeaseTargetBinding result2;
	public ComposerImageToken attachment3;
	public final NewConversationActivity activity;
	public int label;
	public Object input;
	public Object input2;

	@Override
	public Object invokeSuspend(Object param) {
		this.input2 = param;
		this.label |= Integer.MIN_VALUE;
		int flags = NewConversationActivity.DEFAULT_FLAGS;
		return this.activity.resolveComposerStatus(null, this);
	}

	public ScrollToEndContinuation(NewConversationActivity activity, ContinuationImpl completion) {
		super(completion);
		this.activity = activity;
	}
}
