/*
 * Builds a filled quadrilateral of one color around the segment from p1 to p2, widened on each
 * side along its perpendicular, and paints it as two triangles.
 */
package com.lannolor.deathrace;

import javax.microedition.lcdui.Graphics;

import unnamed.Point;
import unnamed.Vector2;

public final class ShadowWedge {
    private int color;
    private Point[] corners;

    public ShadowWedge(Point p1, Point p2, int c) {
        this.color = c;
        Point[] points = new Point[4];
        Vector2 direction = new Vector2(p1, p2);
        Vector2 normal;
        // offset of fixed length 64 along the segment's normal
        Vector2 offset = (normal = direction.perpendicular()).scaled(64L).divided(normal.length());
        // The corners run p1 minus offset, p1 plus offset, p2 plus offset, p2 minus offset, so
        // they go around the shape in order.
        points[0] = p1.subtract(offset);
        points[1] = p1.plus(offset);
        points[2] = p2.plus(offset);
        points[3] = p2.subtract(offset);
        this.corners = points;
    }

    public final void paint(Graphics g) {
        g.setColor(this.color);
        // Triangles (0, 3, 1) and (3, 1, 2) share the diagonal from corner 1 to corner 3, and
        // together they cover the whole quadrilateral.
        g.fillTriangle(this.corners[0].getX(), this.corners[0].getY(), this.corners[3].getX(), this.corners[3].getY(), this.corners[1].getX(), this.corners[1].getY());
        g.fillTriangle(this.corners[3].getX(), this.corners[3].getY(), this.corners[1].getX(), this.corners[1].getY(), this.corners[2].getX(), this.corners[2].getY());
    }
}
