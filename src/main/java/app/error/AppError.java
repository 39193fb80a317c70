/*
 * BaseError subtype that only forwards its message to the superclass constructor.
 */
package app.error;

import app.executors.BaseError;

public final class AppError extends BaseError {
    public AppError(String str) {
        super(str);
    }
}
