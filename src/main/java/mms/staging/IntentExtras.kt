package mms.staging

import android.os.Bundle

/** The extras of a WAP push intent, read for MmsWapPushReader and the push reader's function reference. */
internal object IntentExtras {
    /** An extra that is absent is MissingField; a present one keeps its value, even null. */
    fun readExtra(key: String, extras: Bundle?): IntentExtra =
        if (extras == null || !extras.containsKey(key)) MissingField else DeliveryIssueCorruptionNotice(extras.get(key))
}
