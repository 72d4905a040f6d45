/*
 * Keeps an int clamped to the range from -maxValue to maxValue, starting at zero.
 */
package com.lannolor.deathrace;

import unnamed.Vector2;

public final class BoundedCounter {
	
private Vector2 source;
private int maxValue;
private int value;

    public BoundedCounter(Vector2 transferSource) {
        source = transferSource;
        source.pushState();
		value = 0;
    }

    public final void reset() {
        value = 0;
    }

    public final int getValue() {
        return value;
    }

    public final void setMaxValue(int max) {
        maxValue = max;
    }

    public final void clear() {
        value = 0;
    }

    /**
     * With maxValue 10 and value 8, increase(5) gives 10, and decrease(5) from -8 gives -10.
     * Before setMaxValue is called, maxValue is 0.
     */
    public final void increase(int increment) {
        value = Math.min(value + increment, maxValue);
    }

    public final void decrease(int decrement) {
        value = Math.max(value - decrement, -maxValue);
    }

}
