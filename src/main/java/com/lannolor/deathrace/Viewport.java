package com.lannolor.deathrace;

import unnamed.Geometry;
import unnamed.Point;

/**
 * The camera over the track. getX and getY are the translation that puts the world on screen, so
 * the visible part of the world starts at (-getX(), -getY()). follow centres the view on a car,
 * shifted ahead of it along its direction the faster it goes, and keeps the view inside the world.
 */
public final class Viewport {
    private final int width;
    private final int height;
    // The largest shift ahead of the car, in whole units.
    private final int maxLead;
    private int worldWidth;
    private int worldHeight;
    private int lookAhead;
    private int x;
    private int y;
    private boolean immediate;

    public Viewport(int width, int height, int maxLead) {
        this.width = width;
        this.height = height;
        this.maxLead = maxLead;
    }

    public final int getX() {
        return x;
    }

    public final int getY() {
        return y;
    }

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }

    public final void setWorldSize(int worldWidth, int worldHeight) {
        this.worldWidth = worldWidth;
        this.worldHeight = worldHeight;
    }

    /**
     * The shift ahead of the car at full speed, in fixed point; it is capped at maxLead.
     */
    public final void setLookAhead(int lead) {
        lookAhead = Math.min(Geometry.scaleDown6(lead), maxLead);
    }

    /**
     * When set, the next follow jumps straight to its target instead of closing a quarter of the
     * distance; the flag is used up by that follow.
     */
    public final void setImmediate(boolean immediate) {
        this.immediate = immediate;
    }

    public final void follow(RaceCar car) {
        Point position = car.getCenter();
        // The lead grows with the speed, from none when standing to lookAhead at full speed.
        int lead = lookAhead * car.getHeight() / car.getTrackLength();
        int angle = car.getLayer();
        int centerX = position.getX() + (int) Geometry.scaleByCosLong(angle, lead);
        int centerY = position.getY() - (int) Geometry.scaleBySinLong(angle, lead);
        // For a 240-wide view over a 1000-wide world: a car at x 100 gives 20, clamped to 0. A car
        // at x 990 gives -870, clamped to -760.
        int targetX = clamp(width / 2 - centerX, width - worldWidth);
        int targetY = clamp(height / 2 - centerY, height - worldHeight);
        if (immediate) {
            x = targetX;
            y = targetY;
            immediate = false;
        } else {
            // A target 100 away moves the view by 25, then by 18. The approach stops once less
            // than 4 units remain.
            x += (targetX - x) / 4;
            y += (targetY - y) / 4;
        }
    }

    // The translation stays between the world's far edge (min) and its near edge (0).
    private static int clamp(int value, int min) {
        // When the world is smaller than the view, min is above 0 and the second test wins, so the
        // world stays pinned at 0.
        if (value < min) {
            value = min;
        }
        if (value > 0) {
            value = 0;
        }
        return value;
    }
}
