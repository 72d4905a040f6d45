/*
 * Extends RaceResult with selecting an index and querying active and done state.
 */
package com.lannolor.deathrace;

public interface Navigable extends RaceResult
{
    public void select(int selectedIndex);
    public boolean isActive();
    public boolean isDone();
}
