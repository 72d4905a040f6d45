package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Collisions and their response in the geometry layer, on small bodies built here.
 */
public class GeometryTest {

    /** A car-like box: heading 0 means its length lies along x. Records what a response sets. */
    static final class Car implements Shape {
        Point center;
        final Vector2 size;
        final int heading;
        final Vector2 motion;
        Point[] corners;
        Point[] bounds;
        int mass = 1;
        int elasticity = 100;
        int speed;
        int width;
        int layer;
        int direction;
        int spin;

        Car(int x, int y, int length, int breadth, int heading, int dx, int dy) {
            // Size is in 1/64 units (shift by 6), breadth as x and length as y: a 40 x 20 car
            // gives (1280, 2560).
            this.size = new Vector2((long) breadth << 6, (long) length << 6);
            this.heading = heading;
            this.motion = new Vector2(dx, dy);
            // Speed and width both start as the motion's length in 1/64 units: motion (40, 0)
            // gives 2560. The response overwrites them through setHeight and setWidth.
            this.speed = (int) motion.length();
            this.width = speed;
            setPosition(new Point(x, y));
        }

        public void setPosition(Point p) {
            center = p;
            // Corners and bounds are rebuilt on every move, so a push through setPosition keeps
            // them in step with the centre.
            corners = BoxShape.create(p, size, heading).getCorners(true);
            long minX = Long.MAX_VALUE, minY = Long.MAX_VALUE, maxX = Long.MIN_VALUE, maxY = Long.MIN_VALUE;
            // Each corner is taken at the step's start (k = 0) and end (k = 1), so the box covers
            // the whole sweep of the step, not only where the car is now.
            for (int i = 0; i < 4; i++) {
                for (int k = 0; k < 2; k++) {
                    long x = corners[i].x + k * motion.x;
                    long y = corners[i].y + k * motion.y;
                    minX = Math.min(minX, x); minY = Math.min(minY, y);
                    maxX = Math.max(maxX, x); maxY = Math.max(maxY, y);
                }
            }
            bounds = new Point[] {new Point(minX, minY), new Point(maxX, maxY)};
        }

        public int getType() { return 1; }
        public Vector2 getVector() { return motion; }
        public int getMass() { return mass; }
        public int getPriority() { return elasticity; }
        public Point getCenter() { return center; }
        public Point[] getBounds() { return bounds; }
        /**
         * The response reports through these setters; setSpeed's argument is the new direction in
         * degrees, which the tests read from direction.
         */
        public void setAngle(int angle) { spin = angle; }
        public void setSpeed(int angle) { direction = angle; }
        public int getLayer() { return heading; }
        public long getDuration() { return 64000L; }
        public Point[] getCorners(boolean cached) { return corners; }
        public Vector2 getVelocity() { return size; }
        public Vector2 getPosition() { return new Vector2(corners[1], corners[0]); }
        /**
         * Centre-to-corner distance: the radius of a circle that holds the whole box.
         */
        public long getRadius() { return new Vector2(center, corners[0]).length(); }
        public int getHeight() { return speed; }
        public int getWidth() { return width; }
        public void setHeight(int value) { speed = value; }
        public void setWidth(int value) { width = value; }
        public void setLayer(int value) { layer = value; }
    }

    /** A fixed wall segment. */
    static final class Rail implements Obstacle2 {
        final Point[] ends;
        final int elasticity;

        Rail(int x1, int y1, int x2, int y2, int elasticity) {
            ends = new Point[] {new Point(x1, y1), new Point(x2, y2)};
            this.elasticity = elasticity;
        }

        public Point[] getEndpoints() { return ends; }
        public Vector2 getSegment() { return new Vector2(ends[0], ends[1]); }
        public int getType() { return 3; }
        public Vector2 getVector() { return new Vector2(); }
        /**
         * Far heavier than a car's mass of 1; with setPosition ignoring the point, a wall never
         * moves.
         */
        public int getMass() { return 99999; }
        public int getPriority() { return elasticity; }
        public Point getCenter() { return ends[0]; }
        /**
         * Min and max per axis, so the box is ordered whichever end comes first.
         */
        public Point[] getBounds() {
            return new Point[] {new Point(Math.min(ends[0].x, ends[1].x), Math.min(ends[0].y, ends[1].y)),
                    new Point(Math.max(ends[0].x, ends[1].x), Math.max(ends[0].y, ends[1].y))};
        }
        public void setPosition(Point p) { }
    }

    /** A round pickup; as a Drawable, the axis-aligned zone around the same circle. */
    static final class Spot implements Circle, Drawable {
        final Point center;
        final int radius;

        Spot(int x, int y, int radius) {
            center = new Point(x, y);
            this.radius = radius;
        }

        public int getRadius() { return radius; }
        /**
         * The corners go round the square, so c[0] and c[2] are opposite: the minimum and the
         * maximum corner.
         */
        public Point[] getCornerPoints() {
            int x = center.getX(), y = center.getY();
            return new Point[] {new Point(x - radius, y - radius), new Point(x - radius, y + radius),
                    new Point(x + radius, y + radius), new Point(x + radius, y - radius)};
        }
        public int getType() { return 4; }
        public Vector2 getVector() { return new Vector2(); }
        public int getMass() { return 99999; }
        public int getPriority() { return 0; }
        public Point getCenter() { return center; }
        public Point[] getBounds() {
            Point[] c = getCornerPoints();
            return new Point[] {c[0], c[2]};
        }
        public void setPosition(Point p) { }
    }

    private static Geometry engine(Body a, Body b) {
        return Geometry.engineFor(Geometry.pairShapeCode(a, b));
    }

    /** Resolves a contact the way RaceScreen does: contact point and line first, then the response. */
    private static Vector2[] resolve(Geometry g, Snapshot hit) {
        // linesOf works from the contact point and line stored on the snapshot, so both are set
        // before it.
        hit.position = g.extremePoint(hit);
        hit.bounds = g.lineOf(hit);
        return g.linesOf(hit);
    }

    @Test
    public void carsMeetAtTheFirstContactOfTheStepAndNotWhenApart() {
        // a's front is at 20 and b's back at 70 - 20 = 50: a 30 gap.
        Car a = new Car(0, 0, 40, 20, 0, 40, 0);
        Car b = new Car(70, 0, 40, 20, 0, 0, 0);
        Geometry g = engine(a, b);
        assertTrue(g instanceof SpriteCollider);
        assertTrue(g.containsShape(a, b));
        Snapshot hit = g.computeIntersection(a, b);
        assertNotNull(hit);
        assertSame(a, hit.first);
        assertSame(b, hit.second);
        // A 30 gap closed at 40 per step, the speed taken 11/10 as in Geometry: 30/44.
        assertTrue(hit.target.isEqual(new Fraction(30, 44)));
        // Below 1: the contact falls inside this step.
        assertTrue(hit.target.isLess(new Fraction(1)));

        Car slow = new Car(0, 0, 40, 20, 0, 20, 0);
        // 20 per step cannot close the 30 gap.
        assertNull(g.computeIntersection(slow, b));
        Car away = new Car(0, 0, 40, 20, 0, -40, 0);
        assertNull(g.computeIntersection(away, b));
        // Overlapping b's side by 4 and leaving it sideways before closing the 10 gap: no contact.
        assertNull(g.computeIntersection(new Car(-50, 16, 40, 20, 0, 40, 20), new Car(0, 0, 40, 20, 0, 0, 0)));
        assertNull(g.computeIntersection(new Car(-50, -16, 40, 20, 0, 40, -20), new Car(0, 0, 40, 20, 0, 0, 0)));
    }

    @Test
    public void equalCarsHeadOnSwapTheirMotion() {
        Car a = new Car(0, 0, 40, 20, 0, 40, 0);
        // A 1 unit gap between a's front at 20 and b's back at 21.
        Car b = new Car(41, 0, 40, 20, 0, 0, 0);
        Geometry g = engine(a, b);
        Snapshot hit = g.computeIntersection(a, b);
        Vector2[] pushes = resolve(g, hit);
        // The struck car leaves with the whole speed in the striker's direction, the striker stops.
        assertEquals(0, b.direction);
        assertEquals(40 << 6, b.width);
        assertEquals(0, a.width);
        // Both are pushed 3 units apart along the line between them.
        assertTrue(pushes[0].x < 0 && pushes[1].x > 0);
        // Point fields hold 1/64 units: 3 units back from 0 is -192.
        assertEquals(-3 << 6, a.center.x);

        // Bodies without weight share the impact as equal ones do.
        a = new Car(0, 0, 40, 20, 0, 40, 0);
        b = new Car(41, 0, 40, 20, 0, 0, 0);
        a.mass = b.mass = 0;
        resolve(g, g.computeIntersection(a, b));
        assertEquals(40 << 6, b.width);
        assertEquals(0, a.width);
    }

    @Test
    public void carsAlreadyOverlappingAtTheStartOfTheStepStillGetAContactLine() {
        // Moving along both axes into a car that already overlaps it on both.
        Car a = new Car(0, 0, 40, 20, 0, 20, 20);
        // a spans x -20..20 and y -10..10, b spans x 10..50 and y 0..20: they overlap by 10 on
        // both axes, so the contact time is 0.
        Car b = new Car(30, 10, 40, 20, 0, 0, 0);
        Geometry g = engine(a, b);
        Snapshot hit = g.computeIntersection(a, b);
        assertTrue(hit.target.isEqual(new Fraction(0)));
        hit.position = g.extremePoint(hit);
        Vector2 line = g.lineOf(hit);
        assertFalse(line.isZero());
        // This only has to complete without throwing for the line of an overlap found at time 0.
        Geometry.perpDot(line, a.motion, b.motion);
    }

    @Test
    public void wallBouncesTheCarWithTheWallsElasticity() {
        // Moving up and right into a horizontal wall 30 above the car's top side.
        Car car = new Car(0, 100, 40, 20, 0, 20, -40);
        // Half of the step is left: the speed keeps twice the new step, as it had twice the old.
        car.width = car.speed / 2;
        // The last argument, 50, is the wall's elasticity, reported through getPriority.
        Rail wall = new Rail(-200, 60, 200, 60, 50);
        Geometry g = engine(car, wall);
        assertTrue(g instanceof Projector);
        Snapshot hit = g.computeIntersection(car, wall);
        assertNotNull(hit);
        assertTrue(hit.target.isEqual(new Fraction(30, 44)));
        Vector2[] pushes = resolve(g, hit);
        // The part along the wall is kept, half of the part into it comes back: (20, 20), 315 degrees.
        assertEquals(315, car.direction, 1);
        assertEquals(new Vector2(20, 20).length(), car.width);
        assertEquals(2 * car.width, car.speed);
        // Pushed 3 units away from the wall, the wall does not move.
        assertEquals(192, pushes[0].y);
        assertEquals(0, pushes[0].x);
        assertTrue(pushes[1].isZero());
        // The push lands on the centre: 100 units are 6400, plus 192 for 3 units away from the
        // wall.
        assertEquals(100 * 64 + 192, car.center.y);
    }

    @Test
    public void turningIntoAWallIsBlockedOnlyWhenTheBoxesCross() {
        Rail wall = new Rail(-200, 60, 200, 60, 50);
        // The car spans y 35 to 55, 5 short of the wall; turned 90 degrees it spans 25 to 65 and
        // crosses it.
        Car clear = new Car(0, 45, 40, 20, 0, 0, 0);
        Car turned = new Car(0, 45, 40, 20, 90, 0, 0);
        Geometry g = engine(clear, wall);
        // Within reach of the wall, but only the car turned across it touches it.
        assertTrue(g.intersects(clear, wall));
        assertFalse(g.isWithin(clear, wall));
        assertTrue(g.isWithin(turned, wall));
        assertFalse(g.intersects(new Car(0, 0, 40, 20, 0, 0, 0), wall));
    }

    @Test
    public void pickupIsTakenOnlyWhenTheMoveCrossesIt() {
        BodyCollider g = (BodyCollider) Geometry.engineFor(Geometry.pairShapeCode(
                new Car(0, 0, 40, 20, 0, 0, 0), new Spot(0, 0, 5)));
        Car car = new Car(0, 0, 40, 20, 0, 60, 0);
        // The front sweeps x 20 to 80 with y -10..10: the spot at y 5 is crossed, the one spanning
        // y 20..30 is missed, and the one at -40 lies behind the car.
        assertTrue(g.checkAxesSwept(car, new Spot(60, 5, 5)));
        assertFalse(g.checkAxesSwept(car, new Spot(60, 25, 5)));
        assertFalse(g.checkAxesSwept(car, new Spot(-40, 0, 5)));
        // Overlapping the spot's side by 4 and leaving it sideways before closing the 20 gap.
        assertFalse(g.checkAxesSwept(new Car(-50, 16, 40, 20, 0, 40, 20), new Spot(0, 0, 10)));
        assertFalse(g.checkAxesSwept(new Car(-50, -16, 40, 20, 0, 40, -20), new Spot(0, 0, 10)));
        // Seen from (0,0) along x, the spot at 100 spans 10 to each side, shown 20 at 200.
        long[] spread = g.projectRange(new Spot(100, 0, 10), new Point(0, 0), new Point(200, 0), null);
        // The range comes back in 1/64 units.
        assertArrayEquals(new long[] {-20 << 6, 20 << 6}, spread);
    }

    @Test
    public void carIsInAZoneOnlyWhenItsRotatedBoxOverlapsIt() {
        Spot zone = new Spot(0, 0, 10);
        Car car = new Car(0, 0, 40, 20, 0, 0, 0);
        Geometry g = Geometry.engineFor(5);
        assertTrue(g.isWithin(car, zone));
        // At y 40 the car spans 30 to 50, clear of the zone's -10 to 10.
        assertFalse(g.isWithin(new Car(0, 40, 40, 20, 0, 0, 0), zone));
        // A car's cells also hold solid bodies; only boxes are zones.
        assertFalse(g.isWithin(car, new Car(0, 0, 40, 20, 0, 0, 0)));
        // The boxes around them overlap, but the 45 degree car passes the zone's corner.
        Car diagonal = new Car(22, 22, 40, 10, 45, 0, 0);
        assertTrue(g.containsShape(diagonal, zone));
        assertFalse(g.isWithin(diagonal, zone));
        // Two zones meet only where their boxes overlap.
        Geometry boxes = Geometry.engineFor(4);
        // Spans -10..10 and 5..25 overlap on x; at 30 the second spans 20..40 and leaves a gap of
        // 10.
        assertTrue(boxes.isWithin(zone, new Spot(15, 5, 10)));
        assertFalse(boxes.isWithin(zone, new Spot(30, 0, 10)));
    }

    @Test
    public void impactSpeedCountsOnlyTheMotionAcrossTheContactLine() {
        Vector2 line = new Vector2(10, 0);
        Vector2 still = new Vector2();
        // perpDot gives the square of the relative motion's part across the line, not its length:
        // 5 across gives 25, and motion along the line gives 0.
        assertEquals(new Vector2(0, 5).lengthSquared(), Geometry.perpDot(line, new Vector2(7, 5), still));
        assertEquals(0L, Geometry.perpDot(line, new Vector2(7, 0), still));
    }

    @Test
    public void aVectorTurnedFromItsSavedStateHasTheSavedLength() {
        Vector2 v = new Vector2(10, 0);
        v.pushState();
        v.scaleInPlace(2);
        v.rotateBy(90);
        // The test expects the length saved by pushState, 10 (640 in 1/64 units), not the doubled
        // 20.
        assertEquals(10 << 6, v.length());
    }

    @Test
    public void pathPointsFollowTheRingAroundItsCorners() {
        Point[] p = {new Point(0, 0), new Point(100, 0), new Point(100, 100), new Point(0, 100)};
        Segment[] s = new Segment[4];
        for (int i = 0; i < 4; i++) {
            s[i] = new Segment(p[i], p[(i + 1) % 4], new RailPoint());
        }
        PathRing ring = new PathRing(0, s);
        // (90, 40) is nearest the right side, segment 1; (-5, 60) is nearest the left side,
        // segment 3.
        assertEquals(1, ring.nearestSegment(90, 40));
        assertEquals(3, ring.nearestSegment(-5, 60));
        Segment2 out = new Segment2(new Point(), new Point());
        // 130 along the ring from (20,0): past the corner at (100,0), 50 down the second side.
        Point q = ring.advanceAlong(new Point(20, 0), 0, 130 << 6, out);
        assertEquals(100, q.getX());
        assertEquals(50, q.getY());
        assertSame(p[1], out.getStart());
        // A point beside segment 0 keeps index 0; one nearer the second side moves it to 1.
        assertEquals(0, ring.advanceIfCloser(new Point(60, -10), 0));
        assertEquals(1, ring.advanceIfCloser(new Point(110, 20), 0));
    }
}
