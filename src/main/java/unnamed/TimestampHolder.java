/*
 * Adds one mutable long timestamp to what TimedBase already holds.
 */
package unnamed;

public final class TimestampHolder extends TimedBase {
    public long timestamp;
}
