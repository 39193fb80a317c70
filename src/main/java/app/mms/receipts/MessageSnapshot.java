package app.mms.receipts;

import collections.CollectionUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public final class MessageSnapshot {
    public final boolean complete;
    public final List entries;
    public final LinkedHashMap values;

    /**
     * The map is copied with its insertion order kept, so later changes the caller makes to it do
     * not show here.
     */
    public MessageSnapshot(LinkedHashMap values, ArrayList entries, boolean complete) {
        this.complete = complete;
        this.values = new LinkedHashMap<>(values);
        this.entries = CollectionUtils.copyList(entries);
    }
}
