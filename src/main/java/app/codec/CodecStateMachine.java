/*
 * Re-enters StorageConfig.readMap after a suspension: invokeSuspend stores the incoming result in
 * label, sets the flag bit in value and calls readMap again with a null argument and this object,
 * whose other fields carry readMap's state between calls.
 */
package app.codec;

import app.invalidation.StorageConfig;

import Q4.b_2;

import java.util.LinkedHashMap;

public final class CodecStateMachine extends W4.c_2 {
    public LinkedHashMap owner;
    public final StorageConfig this$0;
    public Object label;
    public String key;
    public b_2 state;
    public StorageConfig config;
    public int value;

    public CodecStateMachine(StorageConfig storageConfig, W4.a_2 completion) {
        super(completion);
        this.this$0 = storageConfig;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.label = obj;
        // The sign bit flags a resumed call.
        this.value |= Integer.MIN_VALUE;
        return StorageConfig.readMap(this.this$0, null, this);
    }
}
