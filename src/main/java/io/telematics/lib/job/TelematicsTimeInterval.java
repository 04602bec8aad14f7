/*
 * Immutable pair of an amount and a TimeUnit, such as 15 with MINUTES, used for the scheduler's
 * intervals, initial delays and backoff delays.
 */
package io.telematics.lib.job;

import java.util.concurrent.TimeUnit;

@SuppressWarnings("ALL")
public final class TelematicsTimeInterval {

    private final long magnitude;

    private final TimeUnit unit;

    public TelematicsTimeInterval(long magnitude, TimeUnit unit) {
        this.magnitude = magnitude;
        this.unit = unit;
    }

    public long getMagnitude() {
        return magnitude;
    }

    public TimeUnit getUnit() {
        return unit;
    }
}
