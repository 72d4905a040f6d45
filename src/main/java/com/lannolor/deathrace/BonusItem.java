/*
 * Models a short-lived shot. The constructor fixes a two-point segment from the start point along
 * delta, a score value derived from rate, and a sprite chosen by type; collide queries the
 * rectangle between those two endpoints. setPosition or steer starts the first animation and sets
 * phase 2, while moveTo switches to a second animation at the target and sets phase 3. update
 * advances whichever animation the phase selects and sets phase 4 once it stops playing. paint
 * draws in phases 2 and 3, paintAt only in phase 2, and in phase 1 update and both paint methods
 * do nothing.
 */
package com.lannolor.deathrace;

import javax.microedition.lcdui.Graphics;

import unnamed.AnimatedSprite;
import unnamed.Geometry;
import unnamed.ObjectVector;
import unnamed.Point;
import unnamed.SpatialGrid;
import unnamed.Vector2;

/**
 * Shot whose phase goes from 1 (created) to 2 (own animation) or 3 (second animation), then to
 * 4, which isFinished reports.
 */
public final class BonusItem implements Opponent, unnamed.Obstacle2 {

    private int type;
    private RaceCar owner;
    private Point[] points;
    private Vector2 segment;
    private AnimatedSprite anim;
    private AnimatedSprite secondAnim;
    private int value;
    private int index;
    private int phase;
    private int level;
    private Point current;
    private Vector2 movement;
    private static final Vector2 DEFAULT_VECTOR = new Vector2();

    public BonusItem(int type2, RaceCar owner2, Point start, Vector2 delta, long elapsed, int rate) {
        type = type2;
        // Scales delta by elapsed, then divides by delta's length, so the segment's size is set by
        // elapsed rather than by delta's own magnitude.
        segment = delta.scaled(elapsed).divided(delta.length());
        points = new Point[2];
        points[0] = start;
        // The two endpoints span the rectangle that collide queries.
        points[1] = start.plus(segment);
        owner = owner2;
        phase = 1;

        // Each type takes a percentage of 100 + rate, with integer division: at rate 20, type 1
        // gives 120 * 25 / 100 = 30 and type 2 gives 12. A type outside 1 to 5 leaves value 0 and
        // anim null, so setPosition, steer, update and paint need a type from 1 to 5.
        switch (type2) {
            case 1:
                value = (100 + rate) * 25 / 100;
                anim = new AnimatedSprite(RaceGame.createSprite(160), 1, 2);
                break;
            case 2:
                value = (100 + rate) * 10 / 100;
                anim = new AnimatedSprite(RaceGame.createSprite(133), 1, 2);
                break;
            case 3:
                value = (100 + rate) * 50 / 100;
                anim = new AnimatedSprite(RaceGame.createSprite(103), 1, 2);
                break;
            case 4:
                value = (100 + rate) * 75 / 100;
                anim = new AnimatedSprite(RaceGame.createSprite(114), 1, 2);
                break;
            case 5:
                // Only type 5 turns a rate of -1 into 0; other types still take their share of 99,
                // e.g. 99 * 25 / 100 = 24 for type 1.
                value = rate == -1 ? 0 : (100 + rate) * 100 / 100;
                anim = new AnimatedSprite(RaceGame.createSprite(106), 1, 1);
                break;
        }
    }

    /**
     * Passes the literal 5, so this always builds through the type-5 branch; it also stores level2
     * for getPriority, which the other constructor leaves at 0.
     */
    public BonusItem(int type2, RaceCar owner2, Point start, Vector2 delta, long elapsed, int rate, int level2) {
        this(5, owner2, start, delta, elapsed, rate);
        level = level2;
    }

    public final int getKind() {
        return type;
    }

    public final int getSpeed() {
        return value;
    }

    public final RaceCar getPath() {
        return owner;
    }

    public final int getPriority() {
        return level;
    }

    public final int getMass() {
        return 0;
    }

    public final int getHealth() {
        return 0;
    }

    public final int getProgress() {
        return 0;
    }

    public final int getLap() {
        return 0;
    }

    public final boolean isFinished() {
        return phase == 4;
    }

    public final Point[] getBounds() {
        return null;
    }

    public final Vector2 getSegment() {
        return segment;
    }

    /**
     * The positioning and ranking hooks required by the implemented interfaces do nothing here,
     * and getBounds returns null.
     */
    public final void placeAt(Point position) {
    }

    public final void setRank(int rank) {
    }

    public final void setTrackPos(int trackPos) {
    }

    public final void setSlot(int slot) {
    }

    /**
     * Places the first animation at pos for paint and enters phase 2; it leaves movement and index
     * untouched, and paintAt reads both.
     */
    public final void setPosition(Point pos) {
        current = pos;
        anim.start();
        phase = 2;
    }

    /**
     * Keeps a reference to delta, not a copy, as an offset tied to slot; paintAt later rotates it
     * by the angle between the view's track index and this slot.
     */
    public final void steer(Vector2 delta, int slot) {
        index = slot;
        movement = delta;
        movement.pushState();
        anim.start();
        phase = 2;
    }

    /**
     * Creates and starts a second animation anchored at target and enters phase 3, so update and
     * paint follow secondAnim from here on.
     */
    public final void moveTo(Point target) {
        current = target;
        phase = 3;
        secondAnim = new AnimatedSprite(RaceGame.createSprite(136), target, 1, 3);
        secondAnim.start();
    }

    /**
     * Phases 1 and 4 do nothing here; once the running animation stops, the item moves to 4 and
     * isFinished turns true.
     */
    public final void update() {
        switch (phase) {
            case 2:
                anim.advance();
                if (!anim.isPlaying()) {
                    phase = 4;
                }
                break;
            case 3:
                secondAnim.advance();
                if (!secondAnim.isPlaying()) {
                    phase = 4;
                }
                break;
        }
    }

    public final void paint(Graphics g) {
        switch (phase) {
            case 2:
                anim.paintAtPoint(g, current);
                break;
            case 3:
                secondAnim.paintAtPoint(g, current);
                break;
        }
    }

    /**
     * Adds the rotated movement offset to origin, so the drawing turns with the view; every phase
     * but 2 draws nothing.
     */
    public final void paintAt(Graphics g, Point origin, int trackIndex) {
        switch (phase) {
            case 2:
                trackIndex = Geometry.angleDiff(trackIndex, index);
                Point p = origin.plus(movement.rotatedBy(trackIndex));
                anim.paintAt(g, p.getX(), p.getY());
                break;
        }
    }

    public final Point getCenter() {
        return points[0];
    }

    public final Point[] getEndpoints() {
        return points;
    }

    public final void paintSprite(Graphics g) {
    }

    /**
     * Drops the owner and both animations, so it fits only after phase 4, because update and paint
     * in phases 2 and 3 use those sprites.
     */
    public final void reset() {
        owner = null;
        anim = null;
        secondAnim = null;
    }

    /**
     * Passes the start point and then the segment end as the rectangle corners, in that order and
     * without sorting them.
     */
    public final ObjectVector collide(SpatialGrid grid) {
        return grid.queryRect(points[0].getX(), points[0].getY(), points[1].getX(), points[1].getY(), false);
    }

    public final int getType() {
        return 3;
    }

    public final int getLayer3() {
        return 4;
    }

    // A shot does not move between steps, so its motion is the zero vector.
    public final Vector2 getVector() {
        return DEFAULT_VECTOR;
    }

    public final void markVisible() {
    }
}
