/*
 * An immutable pair of long timestamps: a down time and an event time.
 */
package app.input;

public final class KeyTiming {
    public final long downTime;
    public final long eventTime;
    public KeyTiming(long downTime, long eventTime) {
        this.downTime = downTime;
        this.eventTime = eventTime;
    }
}
