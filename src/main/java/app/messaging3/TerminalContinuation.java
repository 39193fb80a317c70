/*
 * Frame for PartList.applyTerminal saving one RemovalConfirmed; invokeSuspend records the resumed
 * value, sets the top bit of resultFlags by compound OR, and re-enters applyTerminal with null and
 * itself.
 */
package app.messaging3;

import app.parts.PartList;
import W4.c_2;
import app.composer.image.RemovalConfirmed;

public final class TerminalContinuation extends c_2 {

    public RemovalConfirmed effect;
    public final PartList owner;

    public TerminalContinuation(PartList partList, c_2 continuation) {
        super(continuation);
        owner = partList;
    }

    public Object result;
    public int resultFlags;

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.resultFlags |= Integer.MIN_VALUE;
        return owner.applyTerminal(null, this);
    }
}
