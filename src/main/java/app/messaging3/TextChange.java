/*
 * Immutable value that pairs a generation number with a flag saying whether an edit is required.
 * Equality and hashing cover both fields.
 */
package app.messaging3;

public final class TextChange {
    public final long generation;
    public final boolean editRequired;

    public TextChange(long generation, boolean editRequired) {
        this.generation = generation;
        this.editRequired = editRequired;
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (!(o instanceof TextChange)) {
            return false;
        } else if (this.generation != ((TextChange) o).generation) {
            return false;
        } else {
            return this.editRequired == ((TextChange) o).editRequired;
        }
    }

    public int hashCode() {
        // The hash is 31 times the generation hash plus the flag hash. For generation 1 with the
        // flag true, that is 31 + 1231 = 1262.
        return Boolean.hashCode(this.editRequired) + (Long.hashCode(this.generation) * 31);
    }

    public String toString() {
        return "TextChange(generation=" + this.generation + ", editRequired=" + this.editRequired + ")";
    }
}
