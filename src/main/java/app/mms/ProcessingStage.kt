package app.mms

/** The protocol-delivery outcome a completed or manually handed-off operation records. */
interface ProcessingStage
