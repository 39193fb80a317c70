/*
 * Wraps one Authority, fixed at construction, in the final field target.
 */
package app.messaging3;

public final class SubscriptionHolder {

    public final Authority target;

    public SubscriptionHolder(Authority authority) {
        target = authority;
    }
}
