package app.executors

/** An error that carries only its message; AppError is one. */
open class BaseError(message: String) : Exception(message)
