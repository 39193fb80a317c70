/*
 * Coroutine body that reads an audio file from a content URI into the activity's audio draft. It
 * checks the MIME type, reads every byte, validates the size and attaches the result only if
 * nothing else is recording or attached. Each failure is reported through a status message instead
 * of being thrown.
 */
package app.messaging3;

import android.net.Uri;

import app.mms2.DraftAttachment;
import app.mms2.DraftValidation;
import com.lannerix.jennamessages.R;
import com.lannerix.jennamessages.thread.ConversationActivity;

import java.io.InputStream;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

public final class AudioAttachmentLoader extends SuspendLambda implements Function2<Object, Object, Object> {
    public Object scope;
    public final ConversationActivity activity;
    public final Uri uri;

    public AudioAttachmentLoader(ConversationActivity activity, Uri uri, Continuation completion) {
        super(2, completion);
        this.activity = activity;
        this.uri = uri;
    }

    /**
     * Builds a fresh loader for the same activity and URI and keeps the coroutine scope passed in,
     * so each launch gets its own state.
     */
    @Override
    public final Continuation create(Object value, Continuation completion) {
        var loader = new AudioAttachmentLoader(this.activity, this.uri, completion);
        loader.scope = value;
        return loader;
    }

    @Override
    public final Object invoke(Object object, Object object2) {
        // Creates a new instance and runs its body at once with Unit. No suspension happens
        // inside, so this returns the final result.
        return ((AudioAttachmentLoader) create((CoroutineScope) object, (Continuation) object2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        kotlin.ResultKt.throwOnFailure(result);
        CoroutineScope coroutineScope = (CoroutineScope) this.scope;
        String contentType = activity.getContentResolver().getType(this.uri);
        // A missing type becomes empty text. Empty text can never start with "audio/", so it falls
        // through to the unsupported message.
        if (contentType == null) {
            contentType = "";
        }
        // Both checks must pass. The type must be in the supported list and be an audio type. For
        // example, "image/png" fails the prefix check even if it is supported.
        if (DraftValidation.INSTANCE.getSUPPORTED_CONTENT_TYPES().contains(contentType) && kotlin.text.StringsKt.startsWith(contentType, "audio/", false)) {
            // Any failure while opening, reading or closing the stream leaves bytes null
            byte[] bytes = null;
            try {
                InputStream inputStream = activity.getContentResolver().openInputStream(this.uri);
                // openInputStream can return null for some providers. This is treated like a
                // failed read.
                if (inputStream == null) {
                    bytes = null;
                } else {
                    try {
                        bytes = kotlin.io.ByteStreamsKt.readBytes(inputStream);
                    } catch (Throwable th2) {
                        // Closes the stream while keeping the original error, then rethrows it so
                        // the outer catch turns it into a null result.
                        kotlin.io.CloseableKt.closeFinally(inputStream, th2);
                        throw th2;
                    }
                    inputStream.close();
                }
            } catch (Throwable th3) {
                // Any error here, including a missing file or denied permission, ends in the
                // read-failed message below.
                bytes = null;
            }
            if (bytes == null) {
                activity.showStatus(R.string.error_audio_read_failed);
            } else {
                DraftAttachment attachment = new DraftAttachment(contentType, bytes);
                // A non-null validation result means the attachment was rejected. It is always
                // reported as too large.
                if (DraftValidation.INSTANCE.validateAttachment(attachment) != null) {
                    activity.showStatus(R.string.error_audio_too_large);
                } else if (activity.audioDraft == null && activity.activeRecorder == null) {
                    activity.audioDraft = attachment;
                    // The draft is stored before the views and controls refresh, so both see the
                    // new attachment.
                    activity.updateAttachmentViews();
                    activity.updateControls();
                }
            }
        } else {
            activity.showStatus(R.string.error_audio_unsupported);
        }
        return Unit.INSTANCE;
    }
}
