/*
 * Value type for a message that has a position in the adapter. Two instances are equal exactly
 * when their positions match.
 */
package app.messaging3;

public final class AdapterMessage implements MessageState {
    public final int adapterPosition;

    public AdapterMessage(int adapterPosition) {
        this.adapterPosition = adapterPosition;
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        return (o instanceof AdapterMessage) && this.adapterPosition == ((AdapterMessage) o).adapterPosition;
    }

    public int hashCode() {
        // Integer.hashCode returns the value itself, so position 7 hashes to 7.
        return Integer.hashCode(this.adapterPosition);
    }

    public String toString() {
        return "Message(adapterPosition=" + this.adapterPosition + ")";
    }
}
