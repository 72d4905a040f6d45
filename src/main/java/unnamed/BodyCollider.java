/*
 * Tests a moving oriented box (Shape) against a Circle. containsShape and intersects compare
 * center distances against combined half-extents, containsShape also widening them by the box's
 * motion vector. isWithin, checkAxesSwept and computeIntersection build three projection axes (the
 * box's two edge vectors plus one from the circle center) and pass them to Geometry's axis tests.
 * The axis arrays and the corner point are reused fields, so a result from one call is overwritten
 * by the next. extremePoint and linesOf depend on computeIntersection having stored the box as
 * first and the circle as second.
 */
package unnamed;

public final class BodyCollider extends Geometry {
    /**
     * Holds the point that minCorner returns; each minCorner call overwrites it, so callers must
     * use it before the next call.
     */
    private final Point scratchPoint2;
    private final Vector2[] bodyEdges;
    private final Vector2[] sideAxes;
    private final Vector2[] projectionAxes;

    public BodyCollider() {
        super();
        this.scratchPoint2 = new Point();
        this.bodyEdges = new Vector2[2];
        this.bodyEdges[0] = new Vector2();
        this.bodyEdges[1] = new Vector2();
        this.sideAxes = new Vector2[1];
        this.sideAxes[0] = new Vector2();
        // Starts as three empty slots; copyAxes fills them with references to the two bodyEdges
        // vectors and sideAxes[0], not copies.
        this.projectionAxes = new Vector2[3];
    }

    public final boolean containsShape(Body object, Body collidable) {
        Shape rect = (Shape)object;
        Circle circle = (Circle)collidable;
        Vector2 vector = rect.getVector();
        Point shapePos = rect.getCenter();
        Point circlePos = circle.getCenter();

        // The circle radius is multiplied by 64 before the box radius is added, matching the
        // 64-per-unit scale used by the Vector2(int, int) constructor.
        long radius = rect.getRadius() + (circle.getRadius() << 6);
        // Each half-extent is widened by the box's motion along that axis, so the test covers the
        // whole sweep. Example: box radius 128, circle radius 1, vector (-50, 0) gives ny1 = 242
        // and ny2 = 192.
        long ny1 = radius + this.absLong(vector.x);
        long ny2 = radius + this.absLong(vector.y);

        long dx = this.absLong(shapePos.x-circlePos.x);
        long dy = this.absLong(shapePos.y-circlePos.y);

        // The comparisons are strict, so shapes that exactly touch on either axis do not count.
        if(dx < ny1 && dy < ny2)
            return true;
        else return false;
    }


    public final boolean intersects(Body object, Body collidable) {
        Shape rect = (Shape)object;
        Circle circle = (Circle)collidable;
        Point shapePos = rect.getCenter();
        Point circlePos = circle.getCenter();

        // Same test as containsShape without the motion widening, so only the current positions
        // count.
        long radius = rect.getRadius() + (circle.getRadius() << 6);
        long ny1 = radius;
        long ny2 = radius;

        long dx = this.absLong(shapePos.x-circlePos.x);
        long dy = this.absLong(shapePos.y-circlePos.y);

        if(dx < ny1 && dy < ny2)
            return true;
        else return false;
    }

    public final boolean isWithin(Body orientedRect, Body collidable) {
        Shape rect = (Shape)orientedRect;
        Circle circle = (Circle)collidable;
        fillEdgeVectors(rect, this.bodyEdges);
        Point nearestPt = circle.getCenter();
        Point[] segEndpts = rect.getCorners(true);
        nearestVector(nearestPt, segEndpts, this.sideAxes);
        copyAxes(this.bodyEdges, this.sideAxes, this.projectionAxes);
        Point[] quadPts = rect.getCorners(true);
        // The basis is the shared scratchPoint2 and is read inside the axis test before any later
        // minCorner call changes it.
        Point basis = this.minCorner(orientedRect, collidable);
        return separatedAxesCircle(this.projectionAxes, quadPts, circle, basis);
    }

    public final boolean checkAxesSwept(Body a, Body b) {
        Shape orientedRect = (Shape)a;
        Circle circle = (Circle)b;

        fillEdgeVectors(orientedRect, this.bodyEdges);

        Point nearestPt = circle.getCenter();
        Point[] segEndpts = orientedRect.getCorners(true);
        nearestVector(nearestPt, segEndpts, this.sideAxes);
        copyAxes(this.bodyEdges, this.sideAxes, this.projectionAxes);
        Point[] quadPts = orientedRect.getCorners(true);
        // Relative motion of the box against the circle, so the circle is treated as still.
        Vector2 orientedRectMinusCircle = orientedRect.getVector().minus(circle.getVector());
        Point basis = this.minCorner(a, b);

        return hasOverlapCircle(this.projectionAxes, quadPts, circle, orientedRectMinusCircle, basis);
    }

    public final Snapshot computeIntersection(Body a, Body b) {
        Snapshot result;

        Shape movingRect = (Shape)a;
        Circle circle = (Circle)b;

        fillEdgeVectors(movingRect, this.bodyEdges);
        Point nearestPt = circle.getCenter();
        Point[] segEndpts = movingRect.getCorners(true);
        this.nearestVector(nearestPt, segEndpts, this.sideAxes);
        copyAxes(this.bodyEdges, this.sideAxes, this.projectionAxes);
        Point[] quadPts = movingRect.getCorners(true);
        Vector2 combinedVec = movingRect.getVector().minus(circle.getVector());
        Point basis = this.minCorner(a, b);
        result = overlapWithCircle(this.projectionAxes, quadPts, circle, combinedVec, basis);

        // Storing the box first and the circle second lets extremePoint and linesOf cast them back
        // in that order.
        if(result != null) {
            result.first = a;
            result.second = b;
        }
        return result;
    }

    private Point minCorner(Body a, Body b) {
        Point[] aPts = a.getBounds();
        Point[] segEndpts = b.getBounds();
        // Uses index 0 of each getBounds array as the lower corner and takes the smaller x and
        // smaller y of the two.
        long minX = Math.min(aPts[0].x, segEndpts[0].x);
        long minY = Math.min(aPts[0].y, segEndpts[0].y);
        this.scratchPoint2.set(minX, minY);
        return this.scratchPoint2;
    }

    private static void copyAxes(Vector2[] edgeVectors, Vector2[] sideNormals, Vector2[] axes) {
        // Copies references only, so later changes to bodyEdges or sideAxes show through
        // projectionAxes.
        axes[0] = edgeVectors[0];
        axes[1] = edgeVectors[1];
        axes[2] = sideNormals[0];
    }

    public final Point extremePoint(Snapshot v) {
        Shape orientedRect = (Shape)v.first;
        Circle circle = (Circle)v.second;
        Point[] quadPts = orientedRect.getCorners(true);
        return closestPointOn(quadPts, circle);
    }

    public final Vector2 lineOf(Snapshot partial) {
        Circle circle = (Circle)partial.second;
        // The vector runs from the circle center to the contact position and is turned a quarter
        // turn into (-y, x). Example: center (0,0), position (64,0) gives (64,0), then (0,64).
        Vector2 out = new Vector2(circle.getCenter(), partial.position);
        return out.perpendicular();
    }

    public final Vector2[] linesOf(Snapshot v) {
        Shape orientedRect = (Shape)v.first;
        Circle circle = (Circle)v.second;
        Vector2 intersectionVector = v.bounds;
        int side = sideOfPoint(orientedRect.getCenter(), orientedRect.getPosition(), orientedRect.getDuration(), v.position);
        Vector2[] corners = offsetCorners(orientedRect, intersectionVector, circle.getPriority());
        Vector2 corner = corners[0];
        Vector2 adjustedBounds = adjustEdge(orientedRect, intersectionVector, corner, side);
        // The second entry is always a fresh zero vector.
        return new Vector2[]{ adjustedBounds, new Vector2()};
    }

    public final Point projectPoint(Body collidable, Point point, Vector2 heading) {
        Circle circle = (Circle)collidable;
        return circleRayHit(point, heading, circle);
    }

    public final boolean testPoint(Body collidable, Point point, Vector2 heading) {
        Circle circle = (Circle)collidable;
        return inCircleReach(point, heading, circle);
    }

    public final long[] projectRange(Body collidable, Point point, Point projectionAnchor, Vector2 heading) {
        Circle circle = (Circle)collidable;
        return sweepRange(point, circle.getCenter(), circle.getRadius(), projectionAnchor);
    }

    public final Body combineShapes(Body rect, Body collidable) {
        Shape orientedRect = (Shape)rect;
        Circle circle = (Circle)collidable;
        Vector2 velocity = orientedRect.getVelocity();
        long v = this.absLong(velocity.y - velocity.x);
        long b = 1;
        // A zero motion vector has no direction for cosTo, so b stays 1.
        if(!orientedRect.getVector().isZero())
            b = orientedRect.getVector().cosTo(orientedRect.getPosition());
        // b is a cosine scaled by 65536, so (b*v)>>16 is v times that cosine. Example: velocity
        // (0,128), b = 1, circle radius 2: v = 128, (1*128)>>16 = 0, r = 0 + 128 - 0 + 128 = 256,
        // and r >> 6 gives 4.
        long r = velocity.x + v - ((b*v) >> 16) + (circle.getRadius() << 6);
        return ReusableCollider.obtain(circle.getCenter(), (int)(r >> 6));
    }

}
