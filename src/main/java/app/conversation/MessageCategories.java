/*
 * Holds a fixed set of six message category names, iterated in the order listed.
 */
package app.conversation;

import java.util.Set;

public abstract class MessageCategories {

    public static final Set CATEGORIES = kotlin.collections.SetsKt.setOf("personal", "banking", "shopping", "bills", "appointment", "otp");
}
