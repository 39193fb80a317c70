/*
 * Resumption frame tied to one IncomingMmsRepository: invokeSuspend stores its argument in result,
 * sets the sign bit of label and calls store.parsePdu with 0, null and this frame.
 */
package app.mms;

public final class ChunkContinuation extends W4.c_2 {
    public byte[] data;
    public int label;
    public int chunkIndex;
    public Object result;
    public final IncomingMmsRepository store;

    public ChunkContinuation(IncomingMmsRepository incomingMmsRepository, W4.c_2 completion) {
        super(completion);
        this.store = incomingMmsRepository;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        return this.store.parsePdu(0, null, this);
    }
}
