/*
 * Walks a closed ring of segments whose indices wrap from the last back to the first. Points are
 * matched to segments by projecting them with a single shared Projector, and the walk methods
 * report the line of the segment they stop on through an output Segment2.
 */
package unnamed;

public final class PathRing {
    private final Segment[] segments;
    private final int count;
    private final Vector2 scratchVector = new Vector2();
    private static final Projector projector;

    static {
        // Set once at class load and shared by every ring.
        projector = (Projector)Geometry.engineFor(2);
    }

    public PathRing(int count, Segment[] segments) {
        super();
        this.count = count;
        this.segments = segments;
    }

    public final int getCount() {
        return this.count;
    }

    public final Segment[] getSegments() {
        return this.segments;
    }

    public final Segment getSegment(int index) {
        return this.segments[index];
    }

    private int nextIndex(int current) {
        int next = current+1;
        // Wraps only by one step, so current must already be a valid index. Example: with 4
        // segments, 3 gives 0.
        if(next > segments.length-1) {
            next = next - segments.length;
        }
        return next;
    }

    public final int nearestSegment(int x, int y) {
        return this.nearestSegment(new Point(x, y));
    }

    public final int nearestSegment(Point point) {
        int footIndex = 0;
        Point prevFoot = null;
        long minDistSq = Long.MAX_VALUE;
        for(int i = 0; i < this.segments.length; i++) {
            Segment segment = this.segments[i];
            Point foot = projectOn(point, segment, true);
            // A foot inside the segment always competes on distance.
            if(!segment.isAtStart(foot) && !segment.isAtEnd(foot)) {
                long distSq = point.distanceSquared(foot);
                if(distSq < minDistSq) {
                    minDistSq = distSq;
                    footIndex = i;
                }
                continue;
            }
            // A foot at an endpoint competes only for the first segment or when it is the same
            // Point object as the previous foot, since the test is by reference. Strict less-than
            // keeps the earliest index on ties, and an empty ring returns 0.
            if(prevFoot == null || foot == prevFoot) {
                long distSq = point.distanceSquared(foot);
                if(distSq < minDistSq) {
                    minDistSq = distSq;
                    footIndex = i;
                }
            }
            prevFoot = foot;
        }
        return footIndex;
    }

    public final int advanceIfCloser(Point point, int curentIndex) {
        // Moves on only when the point projects onto the current segment's end and its projection
        // onto the next segment, done with false, is not null.
        if(this.segments[curentIndex].isAtEnd(projectOn(point, this.segments[curentIndex], true))) {
            int nextIndex = this.nextIndex(curentIndex);
            Point nextFoot = projectOn(point, this.segments[nextIndex], false);
            if(nextFoot != null) {
                return nextIndex;
            }
        }
        return curentIndex;
    }

    public final Point advanceAlong(Point p, int index, long steps, Segment2 outSegment2) {
        int seg = index;
        long distance = steps;
        Point pt = p;
        // The loop ends when distance goes negative. The else branch always drives it below zero
        // because len exceeds distance there. Example: distance 100 with 60 left on the segment
        // goes to the next segment's start with 40 left; if that segment is 90 long, the point
        // moves 40 along its direction.
        while(distance >= 0){
            Segment s = this.segments[seg];
            outSegment2.copyFrom(s.getLine());
            long lenSq = s.distanceFrom(pt, false);

            long len = Geometry.isqrt(lenSq);
            if(len <= distance) {
                seg = nextIndex(seg);
                pt = this.segments[seg].getLine().getStart();
                distance -= len;
            } else {
                Vector2 segVector = s.getLine().getBox();
                scratchVector.copyFrom(segVector);
                // Scales the segment's direction to the remaining distance as box * distance /
                // |box|.
                scratchVector.scaleInPlace(distance).divideInPlace(segVector.length());
                pt = pt.plus(scratchVector);
                distance -= len;
            }
        }
        return pt;
    }

    public final Point pointOnPath(Point start, int index, int steps, Segment2 outputSegment) {

        Point prevFoot = null;
        int current = index;
        // Tries at most steps segments; steps of 0 or less falls through to the exception.
        for(int i = 0; i < steps; i++){
            Point foot = projectOn(start, this.segments[current], true);
            Segment2 segLine = this.segments[current].getLine();
            outputSegment.copyFrom(segLine);
            // Endpoints are compared by reference, so only the segment's own start or end Point
            // object counts as a corner hit.
            if(foot == segLine.getStart() || foot == segLine.getEnd()) {
                if(foot == prevFoot)
                    return foot;
                if(i == steps-1)
                    return foot;
                prevFoot = foot;
                current = nextIndex(current);
                continue;
            }
            return foot;
        }

        throw new IllegalStateException("Point-On-Path not found");
    }

    private static Point projectOn(Point p, Segment segment, boolean maybe) {
        Projector engine = projector;
        Segment2 segment2 = segment.getLine();
        Point point = engine.clipToRay(segment2, p, maybe);
        return point;
    }
}
