package unnamed;

/**
 * One piece of a path ring, from its point to the next point of the ring.
 */
public final class Segment {
    private final Segment2 line;
    private final RailPoint rail;

    public Segment(Point start, Point end, RailPoint rail) {
        super();
        // Segment2 keeps the two points by reference and works out its vector once, here.
        this.line = new Segment2(start, end);
        this.rail = rail;
    }

    public final Segment2 getLine() {
        return this.line;
    }

    /**
     * True for the start point itself or a point at the same place.
     */
    public final boolean isAtStart(Point p) {
        Point start = line.getStart();
        return p == start || (p.x == start.x && p.y == start.y);
    }

    /**
     * Like isAtStart: the end point itself, or any point with the same x and y.
     */
    public final boolean isAtEnd(Point p) {
        Point end = line.getEnd();
        return p == end || (p.x == end.x && p.y == end.y);
    }

    /**
     * The squared distance from p to the start point, or to the end point when toStart is false.
     */
    public final long distanceFrom(Point p, boolean toStart) {
        return p.distanceSquared(toStart ? line.getStart() : line.getEnd());
    }
}
