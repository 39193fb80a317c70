package I4

import B1.OutgoingIntentSender

/** Adapts [sender] to the composer's send calls; [kind] picks the adaptation. */
class SenderAdapter(val sender: OutgoingIntentSender, val kind: Int)
