/*
 * Declares the scene contract on top of RaceResult: linking another scene, key and hit handling,
 * readiness checks and two paint passes.
 */
package com.lannolor.deathrace;

import javax.microedition.lcdui.Graphics;

import unnamed.Point;

public interface RaceScene extends RaceResult {

    void attach(RaceScene racecar);

    int getCount();

    boolean handleKey(int keycode, boolean value);

    void handleHit(Opponent obj1, Point position);

    boolean isActive();

    boolean isReady();

    void paint(Graphics g);

    void paintOverlay(Graphics g);
}
