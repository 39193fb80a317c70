/*
 * Value object pairing a list of headers with a malformed flag. equals, hashCode and toString use
 * both fields, and toString labels the object OriginalQuery. The headers list must be non-null,
 * because equals and hashCode call methods on it.
 */
package app.mms.receipts;

import java.util.ArrayList;

public final class CallbackOutcome {
    public final ArrayList headers;
    public final boolean malformed;

    public CallbackOutcome(ArrayList headers, boolean malformed) {
        this.headers = headers;
        this.malformed = malformed;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof CallbackOutcome that)) {
            return false;
        }
        return this.headers.equals(that.headers) && this.malformed == that.malformed;
    }

    @Override
    public final String toString() {
        return new StringBuilder("OriginalQuery(headers=")
                .append(this.headers).append(", malformed=").append(this.malformed).append(")").toString();
    }

    @Override
    public final int hashCode() {
        // For example, headers hashing to 10 with malformed true give 10 * 31 + 1231 = 1541, since
        // Boolean.hashCode(true) is 1231.
        return Boolean.hashCode(this.malformed) + (this.headers.hashCode() * 31);
    }
}
