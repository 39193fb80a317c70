/*
 * Value type implementing SubscriptionPolicy that pairs the subscription id a request asked for
 * with the id the policy names. Equality, hash and text all use both ids.
 */
package app.mms;

public final class CarrierPolicySubscriptionMismatch implements SubscriptionPolicy {
    public final int requestedSubscriptionId;
    public final int policySubscriptionId;

    public CarrierPolicySubscriptionMismatch(int requestedSubscriptionId, int policySubscriptionId) {
        this.requestedSubscriptionId = requestedSubscriptionId;
        this.policySubscriptionId = policySubscriptionId;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CarrierPolicySubscriptionMismatch)) {
            return false;
        }
        CarrierPolicySubscriptionMismatch other = (CarrierPolicySubscriptionMismatch) o;
        // Ids must match position by position, so (1, 2) and (2, 1) are not equal.
        if (requestedSubscriptionId != other.requestedSubscriptionId) {
            return false;
        }
        return policySubscriptionId == other.policySubscriptionId;
    }

    @Override
    public final int hashCode() {
        // Integer.hashCode returns the int itself, so the hash is 31 * requested + policy; ids 1
        // and 2 give 33, while 2 and 1 give 63.
        int i = Integer.hashCode(requestedSubscriptionId) * 31;
        return Integer.hashCode(policySubscriptionId) + i;
    }

    @Override
    public final String toString() {
        return "CarrierPolicySubscriptionMismatch(requestedSubscriptionId=" + requestedSubscriptionId
                + ", policySubscriptionId=" + policySubscriptionId + ")";
    }
}
