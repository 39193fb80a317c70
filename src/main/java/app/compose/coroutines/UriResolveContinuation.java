/*
 * Resumes the static NewConversationActivity.attachImage with the saved activity, two null
 * arguments and this continuation. It first stores the delivered value in result and sets the sign
 * bit of label. scratchBundle, attachment and uri hold a LeaseOwnerKey, an ImageImportFingerprint
 * and a Uri.
 */
package app.compose.coroutines;

import kotlin.coroutines.jvm.internal.ContinuationImpl;
import android.net.Uri;

import app.composer.image.ImageImportFingerprint;
import app.composer.image.LeaseOwnerKey;

import com.lannerix.jennamessages.compose.NewConversationActivity;

public final class UriResolveContinuation extends ContinuationImpl {
	public final NewConversationActivity activity;
	public LeaseOwnerKey scratchBundle;
	public ImageImportFingerprint attachment;
	public Uri uri;
	public Object result;
	public int label;

	@Override
	public Object invokeSuspend(Object param) {
		this.result = param;
		this.label |= Integer.MIN_VALUE;
		return NewConversationActivity.attachImage(this.activity, null, null, this);
	}

	public UriResolveContinuation(NewConversationActivity activity, ContinuationImpl completion) {
		super(completion);
		this.activity = activity;
	}
}
