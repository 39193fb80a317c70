package messaging

/** The composer item whose image is only staged (no MMS part yet), under the name the screen's load and match checks give it. */
internal typealias CallbackFailureEntry = app.messaging3.Staged
