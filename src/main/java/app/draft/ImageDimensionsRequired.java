/*
 * Limit violation naming only the index of an item that lacks dimensions. That int alone decides
 * equality, hash and printed text.
 */
package app.draft;

public final class ImageDimensionsRequired implements LimitViolation {

    public final int index;

    public ImageDimensionsRequired(int index) {
        this.index = index;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ImageDimensionsRequired)) {
            return false;
        }
        ImageDimensionsRequired other = (ImageDimensionsRequired) o;
        return index == other.index;
    }

    @Override
    public final int hashCode() {
        // Integer.hashCode returns the value itself, so index 3 hashes to 3.
        return Integer.hashCode(index);
    }

    @Override
    public final String toString() {
        return new StringBuilder("ImageDimensionsRequired(index=").append(index).append(")").toString();
    }
}
