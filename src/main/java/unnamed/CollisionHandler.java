/*
 * Answers collision queries between bodies treated as axis-aligned boxes. Only isWithin runs a
 * real test: when neither body has a nonzero vector, it compares their bounds with boxesOverlap,
 * and when either body moves it throws IllegalStateException. computeIntersection always throws.
 * The other queries return false or null without reading their arguments, so callers must cope
 * with null results.
 */
package unnamed;

public final class CollisionHandler extends Geometry {
    
    public CollisionHandler() {}

    public final boolean intersects(final Body b1, final Body b2) {
        return false;
    }

    public final boolean containsShape(final Body b1, final Body b2) {
        return false;
    }

    public final boolean isWithin(final Body body, final Body bounds) {
        // A body that is not a Drawable makes these casts throw ClassCastException before the
        // motion check is reached.
        final Drawable a = (Drawable)body;
        final Drawable b = (Drawable)bounds;
        if (a.getVector().isZero() && b.getVector().isZero()) {
            // Neither box moves, so their bounds are the boxes themselves.
            return boxesOverlap(a.getBounds(), b.getBounds());
        }
        throw new IllegalStateException(
                "Dynamic collision for AABB-AABB is not supported");
    }

    public final Snapshot computeIntersection(final Body b1, final Body b2) {
        throw new IllegalStateException("psCollides yet not supported");
    }

    public final Point extremePoint(final Snapshot s) {
        return null;
    }

    public final Vector2 lineOf(final Snapshot snapshot) {
        return null;
    }

    public final Vector2[] linesOf(final Snapshot snapshot) {
        return null;
    }

    public final long[] projectRange(final Body body, final Point point,
            final Point point2, final Vector2 center) {
        return null;
    }

    public final Point projectPoint(final Body body, final Point center,
            final Vector2 vector2) {
        // The only boxes on a track are zones, which a shot passes through.
        return null;
    }

    public final boolean testPoint(final Body body, final Point point,
            final Vector2 vector2) {
        return false;
    }

    public final Body combineShapes(final Body b1, final Body b2) {
        return null;
    }
    
}
