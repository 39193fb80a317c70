/*
 * Wraps a CallbackAdapter and hands its view, cast to TextView, to the superclass. A view that is
 * not a TextView throws ClassCastException.
 */
package app.messaging3;

import android.widget.TextView;

import app.bridge.CallbackAdapter;

public final class TextViewHolder extends G0.t0_2 {
   public final CallbackAdapter holder;

   public TextViewHolder(CallbackAdapter holder) {
      super((TextView)holder.view);
      this.holder = holder;
   }
}
