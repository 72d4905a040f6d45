/*
 * Contract that turns two coordinate pairs into an int array result.
 */
package com.lannolor.deathrace;

public interface Barrier {
    int[] transform(int x1, int y1, int x2, int y2);
}
