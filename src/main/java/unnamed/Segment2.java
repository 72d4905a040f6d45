package unnamed;

/**
 * A straight piece from a start point to an end point. The points are kept by reference.
 */
public final class Segment2 {
    private Point start;
    private Point end;
    /**
     * Set only in the constructor and copyFrom; if a shared point is moved afterwards, this vector
     * no longer matches it.
     */
    private final Vector2 box = new Vector2();

    public Segment2(Point start, Point end) {
        super();
        this.start = start;
        this.end = end;
        box.set(start, end);
    }

    /**
     * Takes the other segment's points by reference.
     */
    public final void copyFrom(Segment2 s) {
        start = s.start;
        end = s.end;
        // Recomputed into this segment's own vector, not shared with s.
        box.set(start, end);
    }

    public final Point getStart() {
        return start;
    }

    public final Point getEnd() {
        return end;
    }

    /**
     * The vector from the start to the end.
     */
    public final Vector2 getBox() {
        return box;
    }
}
