/*
 * Collision tests between two bodies, each cast to Shape, built on helpers inherited from
 * Geometry. intersects is a cheap centre-distance test. isWithin, collidesMoving and
 * computeIntersection load two edge vectors per shape through fillEdgeVectors, merge them into
 * four axes, and pass the corners and a shared offset to separatedAxes, hasOverlap or
 * overlapWithShape. computeIntersection records the pair in the Snapshot, which extremePoint,
 * lineOf and linesOf then read. The edge arrays, tmpPoint and edge are reused fields, so values
 * that refer to them change on the next call.
 */
package unnamed;

public final class SpriteCollider extends Geometry {

    private final Point tmpPoint;
    private final Vector2[] edgesA;
    private final Vector2[] edgesB;
    private final Vector2[] edgesMerged;
    private final Vector2 edge;

    public SpriteCollider() {
        tmpPoint = new Point();
        edgesA = new Vector2[2];
        edgesA[0] = new Vector2();
        edgesA[1] = new Vector2();
        edgesB = new Vector2[2];
        edgesB[0] = new Vector2();
        edgesB[1] = new Vector2();
        // edgesMerged holds only references into edgesA and edgesB, so refilling those updates the
        // merged axes too.
        edgesMerged = new Vector2[4];
        edge = new Vector2();
    }

    public boolean containsShape(Body a, Body b) {
        Shape sa = (Shape) a;
        Shape sb = (Shape) b;
        return boxesOverlap(sa.getBounds(), sb.getBounds());
    }

    public boolean intersects(Body a, Body b) {
        Shape sa = (Shape) a;
        Shape sb = (Shape) b;
        // The allowed gap on each axis is both radii plus both getHeight values. Radii 10 and 12
        // with values 3 and 5 allow a centre difference of up to 30.
        long extent = sa.getRadius() + sb.getRadius() + (sa.getHeight() + sb.getHeight());
        Point ca = a.getCenter();
        Point cb = b.getCenter();
        long adx = absLong(ca.x - cb.x);
        long ady = absLong(ca.y - cb.y);
        // Each axis is checked on its own, a square test: an offset of (30,30) still passes when
        // the extent is 30.
        return adx <= extent && ady <= extent;
    }

    public boolean isWithin(Body a, Body b) {
        Shape sa = (Shape) a;
        Shape sb = (Shape) b;
        fillEdgeVectors(sa, edgesA);
        fillEdgeVectors(sb, edgesB);
        mergeEdges(edgesA, edgesB, edgesMerged);
        Point[] ca = sa.getCorners(true);
        Point[] cb = sb.getCorners(true);
        // The offset is the smaller x and the smaller y of the two first bounds points, held in
        // the shared tmpPoint.
        Point offset = minCorner(a, b);
        return separatedAxes(edgesMerged, ca, cb, offset);
    }

    public boolean collidesMoving(Body a, Body b) {
        Shape sa = (Shape) a;
        Shape sb = (Shape) b;
        fillEdgeVectors(sa, edgesA);
        fillEdgeVectors(sb, edgesB);
        mergeEdges(edgesA, edgesB, edgesMerged);
        Point[] ca = sa.getCorners(true);
        Point[] cb = sb.getCorners(true);
        // Subtracting b's vector from a's gives the motion of a relative to b.
        Vector2 velocity = sa.getVector().minus(sb.getVector());
        Point offset = minCorner(a, b);
        return hasOverlap(edgesMerged, ca, cb, velocity, offset);
    }

    public Snapshot computeIntersection(Body a, Body b) {
        Shape sa = (Shape) a;
        Shape sb = (Shape) b;
        fillEdgeVectors(sa, edgesA);
        fillEdgeVectors(sb, edgesB);
        mergeEdges(edgesA, edgesB, edgesMerged);
        Point[] ca = sa.getCorners(true);
        Point[] cb = sb.getCorners(true);
        Vector2 velocity = sa.getVector().minus(sb.getVector());
        Point offset = minCorner(a, b);
        Snapshot snap = overlapWithShape(edgesMerged, ca, cb, velocity, offset);
        // A null snapshot means no contact and is returned unchanged. Otherwise the snapshot
        // records which shape came first, and the Snapshot readers below cast and use first and
        // second in that order.
        if (snap != null) {
            snap.first = sa;
            snap.second = sb;
        }
        return snap;
    }

    private Point minCorner(Body a, Body b) {
        Point[] ca = a.getBounds();
        Point[] cb = b.getBounds();
        long minX = Math.min(ca[0].x, cb[0].x);
        long minY = Math.min(ca[0].y, cb[0].y);
        tmpPoint.set(minX, minY);
        return tmpPoint;
    }

    private static void mergeEdges(Vector2[] first, Vector2[] second, Vector2[] out) {
        out[0] = first[0];
        out[1] = first[1];
        out[2] = second[0];
        out[3] = second[1];
    }

    public Point extremePoint(Snapshot snap) {
        Shape sa = (Shape) snap.first;
        Shape sb = (Shape) snap.second;
        Point centroid = sa.getCenter();
        Point[] origin = sa.getCorners(true);
        Point[] end = sb.getCorners(true);
        return closestVertex(centroid, origin, end, snap.xs, snap.ys);
    }

    public Vector2 lineOf(Snapshot snap) {
        Shape sa = (Shape) snap.first;
        Shape sb = (Shape) snap.second;
        return edgeFrom(sa.getCorners(true), sb.getCorners(true), snap.xs, snap.ys);
    }

    public Vector2[] linesOf(Snapshot snap) {
        Shape sa = (Shape) snap.first;
        Shape sb = (Shape) snap.second;
        Vector2 normal = snap.bounds;
        Vector2 toA = new Vector2(snap.position, sa.getCenter());
        // flip the normal when its perpendicular points away from the first shape
        if (normal.perpendicular().dot(toA) < 0L) {
            normal = normal.scaled(-1L);
        }
        Point midpoint = snap.position;
        Vector2 tangent = normal.perpendicular();
        int facingA = sideOfPoint(sa.getCenter(), sa.getPosition(), sa.getDuration(), midpoint);
        boolean secondMovable = false;
        int facingB = 0;
        // A mass of 99999 marks the second shape as never pushed, and only the first shape's edge
        // is adjusted.
        if (sb.getMass() != 99999) {
            facingB = sideOfPoint(sb.getCenter(), sb.getPosition(), sb.getDuration(), midpoint);
            secondMovable = true;
        }
        Vector2[] result;
        if (secondMovable) {
            // With both shapes movable, the corner results come from interpolateCorners with the
            // first shape's priority. Otherwise they come from offsetCorners along the normal with
            // the second shape's priority.
            result = interpolateCorners(sa, sb, sa.getPriority());
        } else {
            result = offsetCorners(sa, normal, sb.getPriority());
        }
        Vector2 vecA = new Vector2();
        Vector2 vecB = new Vector2();
        if (secondMovable) {
            vecA = adjustEdge(sa, tangent, result[0], facingA);
            // The second shape gets the tangent scaled by -1, so the two edges are adjusted in
            // opposite directions.
            vecB = adjustEdge(sb, tangent.scaled(-1L), result[1], facingB);
        } else {
            vecA = adjustEdge(sa, tangent, result[0], facingA);
        }
        // When the second shape is never pushed, the second entry stays a fresh zero vector.
        return new Vector2[] {vecA, vecB};
    }

    public boolean testPoint(Body body, Point start, Vector2 dir) {
        Shape shape = (Shape) body;
        Point[] corners = shape.getCorners(true);
        for (int i = 0, len = corners.length; i < len; i++) {
            Point p1 = corners[i];
            // The modulo wraps the last corner back to the first, so the closing edge is tested
            // too; with 4 corners, i 3 pairs with corner 0.
            Point p2 = corners[(i + 1) % corners.length];
            edge.set(p1, p2);
            if (isBetween(start, dir, p1, edge)) {
                return true;
            }
        }
        return false;
    }

    public Point projectPoint(Body body, Point start, Vector2 dir) {
        Shape shape = (Shape) body;
        Point nearest = null;
        // Starting at Long.MAX_VALUE lets any hit replace it. If no edge yields a projected point,
        // null is returned.
        long nearestDist = Long.MAX_VALUE;
        Point[] corners = shape.getCorners(true);
        for (int i = 0, len = corners.length; i < len; i++) {
            Point p1 = corners[i];
            Point p2 = corners[(i + 1) % len];
            edge.set(p1, p2);
            Point projected = intersectRays(start, dir, p1, edge);
            if (projected != null) {
                long dist = projected.distanceSquared(start);
                if (dist < nearestDist) {
                    nearestDist = dist;
                    nearest = projected;
                }
            }
        }
        return nearest;
    }

    public long[] projectRange(Body body, Point start, Point end, Vector2 dir) {
        Shape shape = (Shape) body;
        Point[] corners = shape.getCorners(true);
        return distanceRange(start, corners, end);
    }

    public Body combineShapes(Body a, Body b) {
        Shape sa = (Shape) a;
        Shape sb = (Shape) b;
        Vector2 va = sa.getVelocity();
        Vector2 vb = sb.getVelocity();
        Vector2 sum = new Vector2();
        sum.x = va.x + vb.x;
        sum.y = va.y + vb.y;
        // The result sits at b's centre on b's layer and carries the summed velocities: (3,1) plus
        // (-1,4) gives (2,5).
        return BoxShape.obtain(sb.getCenter(), sum, sb.getLayer());
    }
}
