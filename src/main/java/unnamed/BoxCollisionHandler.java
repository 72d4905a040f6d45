package unnamed;

/**
 * Tests between an oriented rectangle (Shape) and an axis-aligned box (Drawable), such as a car
 * and a zone it drives over. Only overlap is answered; a zone is never solid, so the sweep and
 * response queries are not supported. isWithin answers false for a second body that is not a box;
 * other arguments of any other type throw ClassCastException.
 */
public final class BoxCollisionHandler extends Geometry {

    private final Point tmpPoint;
    private final Vector2[] edgesA;
    private final Vector2[] edgesMerged;

    public BoxCollisionHandler() {
        tmpPoint = new Point();
        edgesA = new Vector2[2];
        edgesA[0] = new Vector2();
        edgesA[1] = new Vector2();
        // These buffers are reused on every call, so one handler must not serve two threads at
        // once.
        edgesMerged = new Vector2[4];
    }

    /**
     * Overlap of the boxes both bodies cover in this step.
     */
    public final boolean containsShape(Body a, Body b) {
        Shape sa = (Shape) a;
        Drawable sb = (Drawable) b;
        // The bounds cover the whole step, so a car can overlap a zone it only passes through
        // within that step.
        return boxesOverlap(sa.getBounds(), sb.getBounds());
    }

    public final boolean intersects(Body a, Body b) {
        return containsShape(a, b);
    }

    /**
     * Separating axes at the current positions: the edge normals of the shape and of the box.
     */
    public final boolean isWithin(Body a, Body b) {
        // A car's cells also hold buildings and layers: only a box can be a zone the car is in.
        if (!(b instanceof Drawable)) {
            return false;
        }
        Shape sa = (Shape) a;
        Drawable sb = (Drawable) b;
        fillEdgeVectors(sa, edgesA);
        Vector2[] edgesB = triangleEdges(sb);
        // Rectangles have parallel sides, so two edge normals from each body are enough axes.
        edgesMerged[0] = edgesA[0];
        edgesMerged[1] = edgesA[1];
        edgesMerged[2] = edgesB[0];
        edgesMerged[3] = edgesB[1];
        Point[] ca = sa.getBounds();
        Point[] cb = sb.getBounds();
        tmpPoint.set(Math.min(ca[0].x, cb[0].x), Math.min(ca[0].y, cb[0].y));
        return separatedAxes(edgesMerged, sa.getCorners(true), sb.getCornerPoints(), tmpPoint);
    }

    public final Snapshot computeIntersection(Body a, Body b) {
        throw new IllegalStateException("Dynamic collision for OBB-AABB is not supported");
    }

    /**
     * A null from the queries below means no answer, and callers must check for it.
     */
    public final Point extremePoint(Snapshot s) {
        return null;
    }

    public final Vector2 lineOf(Snapshot snapshot) {
        return null;
    }

    public final Vector2[] linesOf(Snapshot snapshot) {
        return null;
    }

    /**
     * Tells if the move from start along dir passes through the box.
     */
    public final boolean testPoint(Body body, Point start, Vector2 dir) {
        Drawable box = (Drawable) body;
        // Only the box is a body here; the moving thing is the segment from start along dir.
        return fitsInBounds(start, dir, box.getBounds());
    }

    public final Point projectPoint(Body body, Point start, Vector2 dir) {
        throw new IllegalStateException("rayPIntersection yet not supported");
    }

    public final long[] projectRange(Body body, Point start, Point end, Vector2 dir) {
        return null;
    }

    public final Body combineShapes(Body a, Body b) {
        return null;
    }
}
