/*
 * A send result that carries why sending was rejected; equality, hash and text all follow the
 * reason alone.
 */
package app.compose.coroutines;

public final class Rejected implements SendResult {
	public final RejectReason reason;

	@Override
	public final boolean equals(Object obj) {
		if(this == obj) return true;
		if(!(obj instanceof Rejected)) return false;
		Rejected rejected = (Rejected) obj;
		// Reasons are compared with ==, so equality needs the very same reason instance.
		return this.reason == rejected.reason;
    }

	@Override
	public final int hashCode() {
		return this.reason.hashCode();
	}

	@Override
	public final String toString() {
		return "Rejected(reason=" + this.reason + ")";
	}


	public Rejected(RejectReason reason) {
		this.reason = reason;
	}

}
