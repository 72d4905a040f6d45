/*
 * Holds an int value and a long min/max range, and grows the value by steps weighted by where a
 * stop point falls against that range. nearestEdge moves its answer inward by delta, which stays
 * zero until updateDelta runs. Run updateDelta again after setRange or addValue changes the range
 * or value.
 */
package unnamed;

/**
 * A value together with a min/max range.
 */
public final class Gauge {
    private long min, max;
    private int value;
    private long delta;

    public Gauge() {
        this.min= 0L;
        this.max = 0L;
        this.value = 0;
        this.delta = 0L;
    }

    public Gauge(final long min, final long max , final int value) {
        this.min = min;
        this.max = max;
        this.value = value;
    }

    public final void setRange(final long min,final long max,final int value) {
        this.min = min;
        this.max = max;
        this.value = value;
    }

    public final long getMin() {
        return this.min;
    }

    public final long getMax() {
        return this.max;
    }

    public final int getValue() {
        return this.value;
    }

    public final long nearestEdge(final long point) {
        // When signOf gives opposite signs for min and max, the answer is 0 for every point.
        if (Geometry.signOf(this.min)* Geometry.signOf(this.max) < 0) {
            return 0L;
        }
        else {
            if(Geometry.absLong(point - this.min) < Geometry.absLong(point - this.max)) {
                return this.min + this.delta;
            } else {
                return this.max - this.delta;
            }
        }
    }

    public final void updateDelta() {
        if (this.value > 0) {
            this.delta = Geometry.absLong(this.min - this.max) / 2L;
        }
        else {
            this.delta = 0L;
        }
    }

    /**
     * Adds the whole step if stopat lies strictly between min and max,
     * otherwise a share of it that shrinks with the distance to the
     * nearest edge.
     */
    public final void applyStep(final long stopat, final long range, final int step) {
        if (this.min < stopat && this.max > stopat) {
            this.value += step;
        }
        else {
            final long distance = Geometry.absLong(stopat - this.nearestEdge(stopat));
            // The share falls off linearly, with integer truncation. For example, range=100,
            // step=10 and distance=30 add 10*70/100 = 7. A distance beyond range adds a negative
            // amount, and range 0 throws ArithmeticException.
            this.value += step * (range - distance) / range;
        }
    }

    public final void addValue(final int amount) {
        this.value+=amount;
    }

    public String toString() {
        return "min=" + min + " , max=" + max + " , value=" + this.value;
    }

}
