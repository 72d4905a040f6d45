/*
 * Contract for moving race objects that can be steered, repositioned, painted and reset, adding
 * these to the RaceResult update, collision and paint calls.
 */
package com.lannolor.deathrace;

import javax.microedition.lcdui.Graphics;

import unnamed.Point;
import unnamed.Vector2;

public interface Opponent extends RaceResult {
    void reset();

    void setPosition(Point point);

    void steer(Vector2 direction, int force);

    void moveTo(Point target);

    int getSpeed();

    RaceCar getPath();

    int getPriority();

    boolean isFinished();

    void paint(Graphics g);

    void paintAt(Graphics g, Point point, int index);
}
