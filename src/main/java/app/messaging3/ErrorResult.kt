package app.messaging3

/** The error a failed subscription event ([Failed]) carries as its authority. */
interface ErrorResult
