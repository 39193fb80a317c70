/*
 * Holds one subscription's outgoing MMS limits and feature flags as an immutable value, with
 * hand-written equality over all twelve properties. Construction makes no range checks, so limits
 * are kept as given, including zero or negative values. hashCode folds the fields in declaration
 * order with multiplier 31, and each nullable Int adds 0 when it is null.
 */
package app.draft

/**
 * Carrier limits and feature flags for outgoing MMS on one subscription.
 */
internal class OutgoingMmsCarrierPolicy(

    subscriptionId: Int,

    groupMmsEnabled: Boolean,

    recipientLimit: Int,

    maxMessageBytes: Int,

    maxTextBytes: Int?,

    maxImageWidth: Int,

    maxImageHeight: Int,

    maxSubjectCharacters: Int,

    contentDispositionSupported: Boolean,

    notifyWapMmscEnabled: Boolean,

    smsPartConversionThreshold: Int?,

    smsTextConversionThreshold: Int?,
) {

    /**
     * Also the seed of hashCode; the Int arithmetic there wraps silently on overflow, which only
     * affects hash spread.
     */
    val subscriptionId: Int = subscriptionId

    val groupMmsEnabled: Boolean = groupMmsEnabled

    val recipientLimit: Int = recipientLimit

    val maxMessageBytes: Int = maxMessageBytes

    val maxTextBytes: Int? = maxTextBytes

    val maxImageWidth: Int = maxImageWidth

    val maxImageHeight: Int = maxImageHeight

    val maxSubjectCharacters: Int = maxSubjectCharacters

    val contentDispositionSupported: Boolean = contentDispositionSupported

    val notifyWapMmscEnabled: Boolean = notifyWapMmscEnabled

    val smsPartConversionThreshold: Int? = smsPartConversionThreshold

    val smsTextConversionThreshold: Int? = smsTextConversionThreshold

    /**
     * Compares the fields one by one in declaration order and returns false at the first mismatch;
     * the Int? fields compare by value, so null equals only null.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }

        if (other !is OutgoingMmsCarrierPolicy) {
            return false
        }

        if (subscriptionId != other.subscriptionId) {
            return false
        }

        if (groupMmsEnabled != other.groupMmsEnabled) {
            return false
        }

        if (recipientLimit != other.recipientLimit) {
            return false
        }

        if (maxMessageBytes != other.maxMessageBytes) {
            return false
        }

        if (maxTextBytes != other.maxTextBytes) {
            return false
        }

        if (maxImageWidth != other.maxImageWidth) {
            return false
        }

        if (maxImageHeight != other.maxImageHeight) {
            return false
        }

        if (maxSubjectCharacters != other.maxSubjectCharacters) {
            return false
        }

        if (contentDispositionSupported != other.contentDispositionSupported) {
            return false
        }

        if (notifyWapMmscEnabled != other.notifyWapMmscEnabled) {
            return false
        }

        if (smsPartConversionThreshold != other.smsPartConversionThreshold) {
            return false
        }

        return smsTextConversionThreshold == other.smsTextConversionThreshold
    }

    /**
     * Each later field multiplies the running result by 31 and then adds its value; Booleans add
     * their JVM hashCode, 1231 for true or 1237 for false. For example, subscriptionId 1 with
     * groupMmsEnabled true gives 1 * 31 + 1231 = 1262 after the second step.
     */
    override fun hashCode(): Int {
        var result = subscriptionId

        result = result * 31 + groupMmsEnabled.hashCode()

        result = result * 31 + recipientLimit

        result = result * 31 + maxMessageBytes

        // A null limit adds the same 0 as a zero limit, so two such policies collide in the hash
        // while equals still tells them apart.
        result = result * 31 + (maxTextBytes ?: 0)

        result = result * 31 + maxImageWidth

        result = result * 31 + maxImageHeight

        result = result * 31 + maxSubjectCharacters

        result = result * 31 + contentDispositionSupported.hashCode()

        result = result * 31 + notifyWapMmscEnabled.hashCode()

        result = result * 31 + (smsPartConversionThreshold ?: 0)

        result = result * 31 + (smsTextConversionThreshold ?: 0)

        return result
    }

    /**
     * Prints every property, with null limits shown as "null".
     */
    override fun toString(): String = "OutgoingMmsCarrierPolicy(" +
        "subscriptionId=" + subscriptionId +
        ", groupMmsEnabled=" + groupMmsEnabled +
        ", recipientLimit=" + recipientLimit +
        ", maxMessageBytes=" + maxMessageBytes +
        ", maxTextBytes=" + maxTextBytes +
        ", maxImageWidth=" + maxImageWidth +
        ", maxImageHeight=" + maxImageHeight +
        ", maxSubjectCharacters=" + maxSubjectCharacters +
        ", contentDispositionSupported=" + contentDispositionSupported +
        ", notifyWapMmscEnabled=" + notifyWapMmscEnabled +
        ", smsPartConversionThreshold=" + smsPartConversionThreshold +
        ", smsTextConversionThreshold=" + smsTextConversionThreshold +
        ")"
}
