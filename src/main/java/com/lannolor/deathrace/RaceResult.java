/*
 * Shared contract for per-frame update, grid collision lookup, visibility marking and sprite
 * painting.
 */
package com.lannolor.deathrace;

import javax.microedition.lcdui.Graphics;

import unnamed.ObjectVector;
import unnamed.SpatialGrid;

public interface RaceResult {
    int getLayer3();

    int getKind();

    ObjectVector collide(SpatialGrid grid);

    void update();

    void markVisible();

    void paintSprite(Graphics g);
}
