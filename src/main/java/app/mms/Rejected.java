/*
 * TerminalState holding an IncomingMmsState. equals compares states with ==, and hashCode and
 * toString defer to the state.
 */
package app.mms;

public final class Rejected implements TerminalState {
    public final IncomingMmsState state;

    public Rejected(IncomingMmsState state) {
        this.state = state;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Rejected)) {
            return false;
        }
        Rejected other = (Rejected) o;
        return state == other.state;
    }

    @Override
    public final int hashCode() {
        return state.hashCode();
    }

    @Override
    public final String toString() {
        return "Rejected(state=" + state + ")";
    }
}
