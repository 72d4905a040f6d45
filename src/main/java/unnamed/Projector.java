package unnamed;

/**
 * Collision tests between an oriented rectangle (Shape) and a segment (Obstacle2), such as a car
 * and a wall. The pair methods take the Shape first; the single-body methods take the segment.
 * Arguments of any other type throw ClassCastException.
 */
public final class Projector extends Geometry {

    /**
     * minCorner returns tmpPoint itself, so the result is only valid until the next call.
     */
    private final Point tmpPoint;
    private final Vector2[] edgesA;
    private final Vector2[] segmentNormal;
    private final Vector2[] edgesMerged;

    public Projector() {
        tmpPoint = new Point();
        edgesA = new Vector2[2];
        edgesA[0] = new Vector2();
        edgesA[1] = new Vector2();
        segmentNormal = new Vector2[1];
        segmentNormal[0] = new Vector2();
        // edgesMerged stays empty until fillAxes runs. It holds the shared vectors themselves, not
        // copies.
        edgesMerged = new Vector2[3];
    }

    /**
     * Overlap of the boxes both bodies cover in this step.
     */
    public boolean containsShape(Body a, Body b) {
        Shape sa = (Shape) a;
        Obstacle2 sb = (Obstacle2) b;
        return boxesOverlap(sa.getBounds(), sb.getBounds());
    }

    /**
     * The nearest point of the segment lies within the shape's radius plus its speed.
     */
    public boolean intersects(Body a, Body b) {
        Shape sa = (Shape) a;
        Obstacle2 sb = (Obstacle2) b;
        Point center = sa.getCenter();
        Point nearest = clipToLine(sb, center, true);
        // Both terms are added as they are and squared, so they compare with the raw
        // distanceSquared.
        long reach = sa.getRadius() + sa.getHeight();
        return nearest.distanceSquared(center) <= reach * reach;
    }

    /**
     * Separating axes at the current positions: the two edge normals of the shape and the normal
     * of the segment.
     */
    public boolean isWithin(Body a, Body b) {
        Shape sa = (Shape) a;
        Obstacle2 sb = (Obstacle2) b;
        fillAxes(sa, sb);
        Point offset = minCorner(a, b);
        return separatedAxes(edgesMerged, sa.getCorners(true), sb.getEndpoints(), offset);
    }

    /**
     * Returns null when the shape does not reach the segment in this step. Otherwise the snapshot
     * records the shape as first and the segment as second.
     */
    public Snapshot computeIntersection(Body a, Body b) {
        Shape sa = (Shape) a;
        Obstacle2 sb = (Obstacle2) b;
        fillAxes(sa, sb);
        // Relative motion of the shape as seen from the segment.
        Vector2 velocity = sa.getVector().minus(sb.getVector());
        Point offset = minCorner(a, b);
        Snapshot snap = overlapWithShape(edgesMerged, sa.getCorners(true), sb.getEndpoints(), velocity, offset);
        // A miss returns null with nothing recorded.
        if (snap != null) {
            snap.first = sa;
            snap.second = sb;
        }
        return snap;
    }

    /**
     * The edge normals are refilled into shared vectors, so the merged axes change with every
     * call.
     */
    private void fillAxes(Shape sa, Obstacle2 sb) {
        fillEdgeVectors(sa, edgesA);
        normalizeInto(sb.getSegment(), segmentNormal);
        edgesMerged[0] = edgesA[0];
        edgesMerged[1] = edgesA[1];
        // The segment normal is the third axis, tested after the shape's two edge normals.
        edgesMerged[2] = segmentNormal[0];
    }

    private Point minCorner(Body a, Body b) {
        Point[] ca = a.getBounds();
        Point[] cb = b.getBounds();
        long minX = Math.min(ca[0].x, cb[0].x);
        long minY = Math.min(ca[0].y, cb[0].y);
        tmpPoint.set(minX, minY);
        return tmpPoint;
    }

    public Point extremePoint(Snapshot snap) {
        Shape sa = (Shape) snap.first;
        Obstacle2 sb = (Obstacle2) snap.second;
        // This needs a snapshot from computeIntersection, with the Shape first and the segment
        // second. Anything else throws ClassCastException.
        return closestVertex(sa.getCenter(), sa.getCorners(true), sb.getEndpoints(), snap.xs, snap.ys);
    }

    /**
     * The contact line is the segment itself.
     */
    public Vector2 lineOf(Snapshot snap) {
        Point[] ends = ((Obstacle2) snap.second).getEndpoints();
        return new Vector2(ends[0], ends[1]);
    }

    /**
     * The segment never moves, so only the shape is pushed off it and bounced; the second entry
     * is a zero vector.
     */
    public Vector2[] linesOf(Snapshot snap) {
        Shape sa = (Shape) snap.first;
        Obstacle2 sb = (Obstacle2) snap.second;
        Vector2 normal = snap.bounds;
        Vector2 toA = new Vector2(snap.position, sa.getCenter());
        // flip the line when its perpendicular points away from the shape
        if (normal.perpendicular().dot(toA) < 0L) {
            normal = normal.scaled(-1L);
        }
        // The tangent is taken after the flip, so it also matches the side the shape is on.
        Vector2 tangent = normal.perpendicular();
        int facing = sideOfPoint(sa.getCenter(), sa.getPosition(), sa.getDuration(), snap.position);
        Vector2[] result = offsetCorners(sa, normal, sb.getPriority());
        Vector2 vecA = adjustEdge(sa, tangent, result[0], facing);
        // Only the shape's response is returned; the segment gets a zero vector.
        return new Vector2[] {vecA, new Vector2()};
    }

    /**
     * Returns the point where the ray from start along dir crosses the segment, or null.
     */
    public Point projectPoint(Body body, Point start, Vector2 dir) {
        Obstacle2 segment = (Obstacle2) body;
        Point[] ends = segment.getEndpoints();
        // The ray is tested against the segment running from the first endpoint to the second.
        return intersectRays(start, dir, ends[0], new Vector2(ends[0], ends[1]));
    }

    public boolean testPoint(Body body, Point start, Vector2 dir) {
        Obstacle2 segment = (Obstacle2) body;
        Point[] ends = segment.getEndpoints();
        return isBetween(start, dir, ends[0], new Vector2(ends[0], ends[1]));
    }

    public long[] projectRange(Body body, Point start, Point end, Vector2 dir) {
        Obstacle2 segment = (Obstacle2) body;
        return distanceRange(start, segment.getEndpoints(), end);
    }

    public Body combineShapes(Body a, Body b) {
        return null;
    }
}
