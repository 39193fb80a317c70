/*
 * Two shared code ranges: 192 to 223, since until excludes 224, and 500 to 599 inclusive.
 */
package app.mms;

public abstract class ResponseCodes {
    public static final kotlin.ranges.IntProgression provisionalRange = kotlin.ranges.RangesKt.until(192, 224);
    public static final kotlin.ranges.IntProgression serverErrorRange = new kotlin.ranges.IntProgression(500, 599, 1);
}
