/*
 * Wraps an InputConnection and intercepts commitContent. It requests read permission when asked,
 * packs the content's description, URI, link URI and extras into a built content object, and
 * passes that object with listener.b to M_2.f. When that call returns null the commit reports
 * true. In every other case, including a failed permission request, the wrapped connection handles
 * the original arguments.
 */
package app.input;

import A4.b_2;

import I4.c_2;

import J2.j;

import N.M_2;
import N.d_2;
import N.f_2;

import android.content.ClipData;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputContentInfo;

import m.v_2;

/**
 * A wrapper for [android.view.inputmethod.InputConnection] that adds support
 * for inserting content.
 */
public final class ContentCommitConnection extends InputConnectionWrapper {

  public final b_2 listener;

  /**
   * Create a wrapper for the given [android.view.inputmethod.InputConnection]
   * that provides support for inserting content.
   */
  public ContentCommitConnection(InputConnection inputConnection, b_2 listener) {
    // Passing false for mutable makes the platform reject later setTarget calls, so the wrapped
    // connection stays fixed.
    super(inputConnection, /* mutable= */ false);
    this.listener = listener;
  }

  @Override
  public boolean commitContent(InputContentInfo inputContentInfo, int flags, Bundle opts) {
    final j inputContentInfoCompat;
    if (inputContentInfo == null) {
      inputContentInfoCompat = null;
    } else {
      inputContentInfoCompat = new j(new c_2(inputContentInfo, 17), 16);
    }
    b_2 listener = this.listener;
    Bundle extras;
    // Permission is requested only when the input method set the read-grant flag; without the
    // flag, opts pass through unchanged.
    if ((flags & InputConnection.INPUT_CONTENT_GRANT_READ_URI_PERMISSION) != 0) {
      try {
        ((InputContentInfo) ((c_2) inputContentInfoCompat.b).b).requestPermission();
      } catch (Exception e) {
        Log.w("InputConnectionCompat", "Can't insert content from IME; requestPermission() failed", e);
        return super.commitContent(inputContentInfo, flags, opts);
      }
      InputContentInfo unwrappedInputContentInfo = (InputContentInfo)
          ((c_2) inputContentInfoCompat.b).b;
      // A copy is filled so the caller's opts bundle is not modified; null opts start an empty
      // bundle.
      extras = opts == null
          ? new Bundle()
          : new Bundle(opts);
      extras.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", unwrappedInputContentInfo);
    } else {
      extras = opts;
    }
    c_2 contentInfoImpl;
    ClipData clip = new ClipData(
        ((InputContentInfo) ((c_2) inputContentInfoCompat.b).b).getDescription(),
        new ClipData.Item(((InputContentInfo) (contentInfoImpl = (c_2) inputContentInfoCompat.b).b).getContentUri()));
    N.c_2 builder;
    // API 31 and later use c_2; older releases use d_2 with its b and c fields set to the clip and
    // 2.
    if (Build.VERSION.SDK_INT >= 31) {
      builder = new c_2(clip, 2);
    } else {
      d_2 compatBuilder = new d_2();
      builder = compatBuilder;
      compatBuilder.b = clip;
      compatBuilder.c = 2;
    }
    builder.m(((InputContentInfo) contentInfoImpl.b).getLinkUri());
    builder.d(extras);
    f_2 contentInfo = builder.b();
    // A null remainder means the view consumed all of the content.
    if (M_2.f((v_2) listener.b, contentInfo) == null) {
      return true;
    }
    return super.commitContent(inputContentInfo, flags, opts);
  }
}
