/*
 * Counts time down or up in one of two units. In mode 1, remaining is held in ticks, converted
 * from milliseconds through RaceGame.tickCount, and each tick() call moves it by one. In mode 0,
 * remaining is held in milliseconds and follows real time from System.currentTimeMillis. start or
 * begin sets the value and marks the timer running, tick advances it, and getElapsed converts it
 * back to milliseconds.
 */
package com.lannolor.deathrace;

public final class Timer {
	
private int mode = 1;
/**
 * Direction 0 counts down and stops at zero; any other value counts up and never stops by itself.
 */
private int direction;
private long remaining;
private long lastTime;
private boolean running;

    public Timer(int timerMode) {
    	
    }

    public Timer( int mode, int direction) {
        this.direction = direction;
    }
    
    /**
     * Return true if the timer is running.
     */
    public final boolean isRunning() {
        return running;
    }

    /**
     * Adds time to the timer.
     */
    public final void addTime(int count) {
        switch(mode) {
            case 1:
                remaining += RaceGame.tickCount * count / 1000;
                break;
            case 0:
                remaining += count;
                break;
        }
    }
    
    /**
     * Starts the timer with the given time.
     */
    public final void start(int count) {
        running = true;
        switch(mode) {
            case 1:
                // Converts milliseconds to ticks with integer division: with tickCount 20, a count
                // of 3000 gives 60, and a count of 1025 gives 20, dropping the remainder.
                remaining = RaceGame.tickCount * count / 1000;
                break;
            case 0:
                remaining = count;
                // Only start and begin stamp lastTime; addTime shifts the value without touching
                // it.
                lastTime = System.currentTimeMillis();
                break;
        }
    }

    /**
     * Starts the timer from zero.
     */
    public final void begin() {
        running = true;
        switch(mode) {
            case 1:
                remaining = 0;
                break;
            case 0:
                lastTime = System.currentTimeMillis();
                remaining = 0;
                break;
        }
    }

    /**
     * Clears the remaining time.
     */
    public final void clearRemaining() {
        remaining = 0;
    }

    /**
     * Stops the timer.
     */
    public final void stop() {
        running = false;
    }


    /**
     * Advances the timer by one step and returns whether it is still running.
     */
    public final boolean tick() {
        if(direction == 0) {
            switch(mode) {
                case 1:
                    remaining--;
                    // Running ends on the tick that goes below zero. After start leaves 3 ticks,
                    // tick returns true three times and then false, and remaining is clamped back
                    // to 0.
                    if(remaining < 0) {
                        running = false;
                        remaining = 0;
                    }
                    break;

                case 0:
                    long delta = System.currentTimeMillis() - lastTime;
                    remaining -= delta;
                    // lastTime moves forward by exactly the measured delta, so the next tick
                    // counts only time after this one.
                    lastTime  = lastTime + delta;
                    if(remaining < 0) {
                        running = false;
                        remaining = 0;
                    }
                    break;
            }
        } else {
            switch(mode) {
                case 1:
                    remaining++;
                    break;
                
                case 0:
                    long delta = System.currentTimeMillis() - lastTime;
                    remaining += delta;
                    lastTime  = lastTime + delta;
                    break;
            }
        }
        
        return running;
    }

    /**
     * Returns the current timer value in milliseconds.
     */
    public final long getElapsed() {
        switch(mode) {
            case 1:
                // Reverses the start conversion: 60 ticks at tickCount 20 give 3000.
                return remaining * 1000 / RaceGame.tickCount;
            case 0:
                return remaining;
        }
        return 0;
    }
}
