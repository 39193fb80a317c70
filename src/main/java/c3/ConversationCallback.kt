package c3

import android.app.Activity
import core.GroupMmsComposerWorkflow
import host.ActivityHost

/**
 * The conversation screen's callback, chosen by constructor: (activity, 5) is the host the group
 * MMS workflow reports to; (workflow) reaches the screen through that workflow's host.
 */
class ConversationCallback private constructor(
    val kind: Int,
    private val screen: Activity?,
    val workflow: GroupMmsComposerWorkflow?,
) : ActivityHost {
    constructor(activity: Activity, kind: Int) : this(kind, activity, null)

    constructor(workflow: GroupMmsComposerWorkflow) : this(WORKFLOW, null, workflow)

    override val activity: Activity
        get() = screen ?: (workflow?.host as ActivityHost).activity

    private companion object {
        const val WORKFLOW = 0
    }
}
