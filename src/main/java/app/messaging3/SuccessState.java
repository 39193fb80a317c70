/*
 * Result variant carrying a list of ActiveSubscription values, with equality, hashing and toString
 * all delegated to that list.
 */
package app.messaging3;

import java.util.ArrayList;

public final class SuccessState implements SubscriptionResult {

    public final ArrayList<ActiveSubscription> subscriptions;

    public SuccessState(ArrayList<ActiveSubscription> arrayList) {
        this.subscriptions = arrayList;
    }

    @Override
    public final boolean equals(Object object) {
        if (this != object) {
            if (!(object instanceof SuccessState)) return false;
            // ArrayList equality is element-wise and order-sensitive, so the same subscriptions in
            // another order are not equal.
            return this.subscriptions.equals(((SuccessState)object).subscriptions);
        }
        return true;
    }

    @Override
    public final int hashCode() {
        return this.subscriptions.hashCode();
    }

    @Override
    public final String toString() {
        return "Success(subscriptions=" + this.subscriptions + ")";
    }
}
