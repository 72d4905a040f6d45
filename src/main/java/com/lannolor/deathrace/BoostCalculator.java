/*
 * Scales a base damage value and three directional values by configured percentages, writing the
 * results into one reused four-slot array. configure must run before transform, and each call to
 * transform overwrites the array returned by the previous call.
 */
package com.lannolor.deathrace;

final class BoostCalculator implements Barrier
{
    private int primaryPercent;
    private int secondaryPercent;
    private boolean hasSecondary;
    private final int[] outputs = new int[4];

    BoostCalculator(RaceCar car)
    {

    }

    public void configure(int primaryPct, int reserved, int secondaryPct)
    {
        primaryPercent = primaryPct;
        secondaryPercent = secondaryPct;
        hasSecondary = secondaryPct > 0;
    }

    /**
     * With a secondary percent, base is scaled to primary% and slot 2 holds front raised by
     * secondary% (front 50, secondary 20 gives 60). Otherwise base gains primary% (200 with 10
     * gives 220).
     */
    public int[] transform(int baseDamage, int front, int side, int rear)
    {
        if (hasSecondary)
        {
            outputs[0] = baseDamage * primaryPercent / 100;
            outputs[1] = front;
            outputs[2] = front * (100 + secondaryPercent) / 100;
            outputs[3] = rear;
        }
        else
        {
            outputs[0] = baseDamage * (100 + primaryPercent) / 100;
            outputs[1] = front;
            outputs[2] = side;
            outputs[3] = rear;
        }
        return outputs;
    }
}
