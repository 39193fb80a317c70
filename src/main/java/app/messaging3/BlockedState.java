/*
 * Value state pairing a BlockState with one BlockReason, with equality, hashing and toString built
 * on that reason alone.
 */
package app.messaging3;

public final class BlockedState implements BlockState {

    public final BlockReason reason;

    public BlockedState(BlockReason blockReason) {
        reason = blockReason;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof BlockedState)) return false;
        BlockedState f = (BlockedState) obj;
        // Compares reasons with ==, so two states match only when they hold the same reason
        // reference.
        return reason == f.reason;
    }

    @Override
    public final int hashCode() {
        // Throws NullPointerException when reason is null.
        return reason.hashCode();
    }

    @Override
    public final String toString() {
        StringBuilder s = new StringBuilder("Blocked(reason=");
        s.append(reason);
        s.append(")");
        return s.toString();
    }
}
