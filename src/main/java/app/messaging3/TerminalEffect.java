/*
 * Immutable set of three flags with value equality and a readable toString.
 */
package app.messaging3;

public final class TerminalEffect {

    public final boolean reloadCurrentTarget;

    public final boolean keepOutgoingOwnership;
    public final boolean clearAuthorityBody;
    /**
     * Argument order is clearBody, keepOwnership, reloadTarget, which differs from the field
     * declaration order; passing arguments in field order swaps their meanings.
     */
    public TerminalEffect(boolean clearBody, boolean keepOwnership, boolean reloadTarget) {
        clearAuthorityBody = clearBody;
        keepOutgoingOwnership = keepOwnership;
        reloadCurrentTarget = reloadTarget;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof TerminalEffect)) return false;
        TerminalEffect f = (TerminalEffect) obj;
        return clearAuthorityBody == f.clearAuthorityBody && keepOutgoingOwnership == f.keepOutgoingOwnership && reloadCurrentTarget == f.reloadCurrentTarget;
    }

    @Override
    public final int hashCode() {
        // Folds clearAuthorityBody, then keepOutgoingOwnership, then reloadCurrentTarget with
        // multiplier 31; with all three false each Boolean.hashCode is 1237, and the result is
        // (1237*31+1237)*31+1237 = 1228341.
        return Boolean.hashCode(reloadCurrentTarget) + (Boolean.hashCode(clearAuthorityBody) * 31 + Boolean.hashCode(keepOutgoingOwnership)) * 31;
    }

    @Override
    public final String toString() {
        StringBuilder s = new StringBuilder("TerminalEffect(clearAuthorityBody=");
        s.append(clearAuthorityBody);
        s.append(", keepOutgoingOwnership=");
        s.append(keepOutgoingOwnership);
        s.append(", reloadCurrentTarget=");
        return s.append(reloadCurrentTarget).append(")").toString();
    }
}
