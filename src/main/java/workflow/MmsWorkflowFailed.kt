package workflow

import app.mms.MessageStatus

/** The incoming download failed for good; [errorCode] is the platform's result code where one was given. */
data class MmsWorkflowFailed(val errorCode: Int?) : MessageStatus
