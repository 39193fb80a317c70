/*
 * Resumes NewConversationActivity.resolveConversation. invokeSuspend saves the delivered value in
 * result, sets the sign bit of label, and calls the method with four null arguments and this
 * continuation. Its fields hold an ImageImportFingerprint, a ComposerImageLeaseTargetBinding, a
 * ComposerImageToken and a LeaseOwnerKey.
 */
package app.compose.coroutines;

import kotlin.coroutines.jvm.internal.ContinuationImpl;
import app.composer.image.ImageImportFingerprint;
import app.composer.image.LeaseOwnerKey;
import app.composer.image.ComposerImageLeaseTargetBinding;
import app.composer.image.ComposerImageToken;

import com.lannerix.jennamessages.compose.NewConversationActivity;

public final class SendContinuation extends ContinuationImpl {
	public ImageImportFingerprint attachment;
	public ComposerImageLeaseTargetBinding binding;
	public ComposerImageToken binding2;
	public LeaseOwnerKey pinnedThreadId;
	public final NewConversationActivity activity;
	public int label;
	public Object result;

	@Override
	public Object invokeSuspend(Object param) {
		this.result = param;
		// OR-ing the sign bit leaves the low bits intact and is harmless if the bit is already
		// set.
		this.label |= Integer.MIN_VALUE;
		int flags = NewConversationActivity.DEFAULT_FLAGS;
		return this.activity.resolveConversation(null, null, null, null, this);
	}

	public SendContinuation(NewConversationActivity activity, ContinuationImpl completion) {
		super(completion);
		this.activity = activity;
	}
}
