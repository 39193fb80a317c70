/*
 * Limit violation for the item at index whose width and height are stored next to the allowed
 * maximums. All five ints are kept exactly as passed, with value equality and a field-by-field
 * hash.
 */
package app.draft;

public final class ImageDimensionsExceeded implements LimitViolation {

    public final int index;
    public final int width;
    public final int height;
    public final int maximumWidth;
    public final int maximumHeight;

    /**
     * Nothing is checked here, so the stored sizes and maximums relate however the caller made
     * them.
     */
    public ImageDimensionsExceeded(int index, int width, int height, int maximumWidth, int maximumHeight) {
        this.index = index;
        this.width = width;
        this.height = height;
        this.maximumWidth = maximumWidth;
        this.maximumHeight = maximumHeight;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ImageDimensionsExceeded)) {
            return false;
        }
        ImageDimensionsExceeded other = (ImageDimensionsExceeded) o;
        // The fields are compared in declaration order, and the first differing field returns
        // false.
        if (index != other.index) {
            return false;
        }
        if (width != other.width) {
            return false;
        }
        if (height != other.height) {
            return false;
        }
        if (maximumWidth != other.maximumWidth) {
            return false;
        }
        return maximumHeight == other.maximumHeight;
    }

    @Override
    public final int hashCode() {
        // Each step multiplies the running value by 31 before adding the next field. Index 0,
        // width 1, height 1 and both maximums 0 give ((0+1)*31+1)*31*31 = 30752; large values wrap
        // silently in int arithmetic.
        int result = Integer.hashCode(index) * 31;
        result = (result + Integer.hashCode(width)) * 31;
        result = (result + Integer.hashCode(height)) * 31;
        result = (result + Integer.hashCode(maximumWidth)) * 31;
        return Integer.hashCode(maximumHeight) + result;
    }

    @Override
    public final String toString() {
        return new StringBuilder("ImageDimensionsExceeded(index=").append(index).append(", width=")
                .append(width).append(", height=").append(height).append(", maximumWidth=").append(maximumWidth)
                .append(", maximumHeight=").append(maximumHeight).append(")").toString();
    }
}
