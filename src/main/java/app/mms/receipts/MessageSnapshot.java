/*
 * Holds per-message states, an error list and a partial flag. The states are copied into a new
 * LinkedHashMap that keeps insertion order, so later changes to the caller's map do not reach this
 * object.
 */
package app.mms.receipts;

import app.util.CollectionUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public final class MessageSnapshot {
    public final boolean partial;
    public final List errors;
    public final LinkedHashMap states;

    public MessageSnapshot(LinkedHashMap states, ArrayList errors, boolean partial) {
        this.partial = partial;
        this.states = new LinkedHashMap<>(states);
        this.errors = CollectionUtils.copyList(errors);
    }
}
