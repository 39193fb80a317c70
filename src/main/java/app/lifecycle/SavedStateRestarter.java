/*
 * Guards a one-time attach to an owner. attach checks that the owner is still initializing and not
 * yet attached, runs restoreCallback, registers a c.d_2 built with this through owner.g().a, and
 * then marks itself attached.
 */
package app.lifecycle;

import A4.f_2;

import D1.d_2;

import O0.e_2;

import android.os.Bundle;

import androidx.lifecycle.o_2;
import androidx.lifecycle.v_2;

import java.util.LinkedHashMap;

public final class SavedStateRestarter {
    public boolean attached;
    public Bundle savedState;
    public boolean restored;
    public final e_2 owner;
    public final d_2 restoreCallback;
    public final f_2 components;
    public final LinkedHashMap providers;
    public boolean allowRestore;

    public SavedStateRestarter(e_2 owner, d_2 restoreCallback) {
        this.owner = owner;
        this.restoreCallback = restoreCallback;
        this.components = new f_2(5);
        this.providers = new LinkedHashMap<>();
        this.allowRestore = true;
    }

    public final void attach() {
        v_2 self = this.owner;
        // Any owner state past INITIALIZED makes attach throw, so attach must run during the
        // owner's setup.
        if (self.g().d != o_2.INITIALIZED) {
            throw new IllegalStateException(
                    "Restarter must be created only during owner's initialization stage");
        }
        if (this.attached) {
            throw new IllegalStateException("SavedStateRegistry was already attached.");
        } else {
            d_2 callback = this.restoreCallback;
            callback.invoke();
            self.g().a(new c.d_2(this, 2));
            // Set last, so if the callback or the registration throws, a later attach is not
            // rejected as a duplicate.
            this.attached = true;
        }
    }
}
