package app.compose.coroutines

/** Why a send was refused; [Rejected] carries it. */
interface RejectReason
