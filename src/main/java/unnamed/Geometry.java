package unnamed;

import com.lannolor.deathrace.ObjectPool;

/**
 * <p>
 * Implements some methods for geometric computations.
 * </p>
 * 
 */
public abstract class Geometry {

    public Geometry() {
        pairVecs[0] = new Vector2();
        pairVecs[1] = new Vector2();
        secondVec = new Vector2();
    }

    /**
     * Sine values for 0..90 degrees, scaled by 65536.
     */
    private final static int[] sineTable = { 0, 1144, 2287, 3430, 4572, 5712, 6850, 7987, 9121,
            10252, 11380, 12505, 13626, 14742, 15855, 16962, 18064, 19161, 20252, 21336, 22415,
            23486, 24550, 25607, 26656, 27697, 28729, 29753, 30767, 31772, 32768, 33754, 34729,
            35693, 36647, 37590, 38521, 39441, 40348, 41243, 42126, 42995, 43852, 44695, 45525,
            46341, 47143, 47930, 48703, 49461, 50203, 50931, 51643, 52339, 53020, 53684, 54332,
            54963, 55578, 56175, 56756, 57319, 57865, 58393, 58903, 59396, 59870, 60326, 60764,
            61183, 61584, 61966, 62328, 62672, 62997, 63303, 63589, 63856, 64104, 64332, 64540,
            64729, 64898, 65048, 65177, 65287, 65376, 65446, 65496, 65526, 65536 };

    /**
     * Returns a sin trig function, having a scale factor of 65536. This is used
     * for fixed point calculations. The angle is in degrees.
     * 
     * @return The trig integer.
     */
    private static int sinOf(int angle) {
        // Negative angles are lifted into 0..360 by adding whole turns, e.g. -30 becomes 330 and
        // -390 becomes 330. An exact multiple such as -360 gains one turn too many and lands on
        // 360, which still maps to sine 0.
        if (angle < 0) {
            angle += (Math.abs(angle / 360) + 1) * 360;
        } else if (angle > 360) {
            angle -= (angle / 360) * 360;
        }
        // The table covers one quadrant only; the other three mirror it. For example, 150 reads
        // index 30 (32768, i.e. 0.5), and 210 reads index 30 negated.
        if (angle < 91) {
            return sineTable[angle];
        } else if (angle < 181) {
            return sineTable[180 - angle];
        } else if (angle < 271) {
            return -sineTable[angle - 180];
        } else if (angle < 361) {
            return -sineTable[360 - angle];
        }
        return 0;
    }

    public static int scaleBySin(int i, int v2) {
        // The product is taken before the shift, so with v2 = 100 and an angle of 30 the result is
        // 32768*100 >> 16 = 50. Large v2 values can overflow the int product before the shift.
        return sinOf(i) * v2 >> 16;
    }

    public static long scaleBySinLong(int i, long v2) {
        return sinOf(i) * v2 >> 16;
    }

    public static long scaleByCosLong(int i, long v2) {
        // The cosine comes from a 90-degree phase shift of the sine lookup, e.g. cos 60 = sin 150.
        return sinOf(i + 90) * v2 >> 16;
    }

    /**
     * The value is compared against cosines scaled by 65536 over 0..180, so the angle that comes
     * back is the arc cosine in whole degrees, with the argument in the same 65536 scale.
     */
    public static int inverseSin(long value) {
        return searchAngle(value, 0, 180);
    }

    /**
     * This is a bisection that relies on cosine falling steadily across [low, high]. It stops once
     * the bracket is one degree wide and returns the midpoint, which rounds down.
     */
    private static int searchAngle(long value, int low, int high) {
        while (true) {
            int mid = (high + low) / 2;
            int cosineVal = sinOf(mid + 90);
            if (high - low <= 1) {
                return mid;
            }

            if (cosineVal < value) {
                high = mid;
            } else {
                low = mid;
            }
        }
    }

    public final static int scaleDown6(long value) {
        // The cast to int happens before Math.abs, so a long outside the int range is tested on
        // its low 32 bits.
        if (Math.abs((int) value) < 64) {
            return 0;
        } else {
            return (int) (value >> 6);
        }
    }

    public final static int signOf(long value) {
        if (value < 0) {
            return -1;
        }
        return 1;
    }

    public final static long absLong(long value) {
        return Math.abs(value);
    }

    public final static int absInt(int value) {
        return Math.abs(value);
    }

    public static final long squareLong(long n) {
        return n * n;
    }

    /**
     * This computes the integer square root digit by digit in base 10. Pairs of decimal digits are
     * consumed from the most significant end, e.g. isqrt(150) = 12. Zero and negative inputs
     * return 0.
     */
    public static long isqrt(long n) {
        long c = 0;

        long d = 1;
        // After this loop, c is the largest power of 100 not exceeding n, which fixes how many
        // result digits follow.
        while (n / d > 0) {
            c = d;
            d *= 100;
        }

        long xn = 0;
        while (c > 0) {
            long q = n / c;
            long base = 10 * xn;
            // This tries the next decimal digit of the root. xn keeps the largest candidate whose
            // square still fits into the current leading digit pairs.
            for (long x = base; x < base + 10 && x * x <= q; x++)
                xn = x;

            c /= 100;
        }

        return xn;
    }

    /**
     * Returns the difference between angle phi1 and angle phi2 (in the range
     * -180 to 180).
     */
    public static int angleDiff(int phi1, int phi2) {
        // With inputs already in 0..360, a negative difference is wrapped to its positive
        // equivalent, and the shorter way round is then chosen. For example, angleDiff(10, 350)
        // gives 20, and angleDiff(350, 10) gives -20.
        int diff = phi1 - phi2;
        if (diff < 0) {
            diff = 360 - Math.abs(diff);
        }
        // When the difference is exactly 180, this returns -180.
        if (diff < 360 - diff) {
            return diff;
        } else {
            return -(360 - diff);
        }
    }

    /**
     * Returns the quadrant corresponding to the specified angle.
     * 
     */
    public static int quadrant(int angle) {
        // Anything outside 0..270, including negative angles and angles of 360 or more, falls
        // through to quadrant 4.
        if (angle >= 0 && angle < 90) {
            return 1;
        } else if (angle >= 90 && angle < 180) {
            return 2;
        } else if (angle >= 180 && angle < 270) {
            return 3;
        }
        return 4;
    }

    /**
     * Refills the <code>target</code> vector with the missing elements of
     * <code>source</code>.
     * 
     * @param source
     *            The vector from which to add elements.
     * @param target
     *            The vector to be completed.
     * @param allowDuplicates
     *            If <code>true</code>, every element is added, even when the
     *            target already contains it.
     */
    public static void copyMissing(ObjectVector source, ObjectVector target,
            boolean allowDuplicates) {
        Object obj;

        int size = source.elementCount;
        for (int i = 0; i < size; i++) {
            obj = source.elementAt(i);
            // With allowDuplicates set, duplicates already present in target are appended again.
            if (allowDuplicates || !target.contains(obj)) {
                target.addElement(obj);
            }
        }
    }

    /**
     * Returns the result of concatenating the given vectors into one single
     * array of vectors.
     * 
     * @param vec1
     *            The first vector.
     * @param vec2
     *            The second vector.
     * @return The concatenated vector.
     */
    public static Vector2[] concatVectors(Vector2[] vec1, Vector2[] vec2) {
        int len1 = vec1.length;
        int len2 = vec2.length;
        Vector2[] result = new Vector2[len1 + len2];
        System.arraycopy(vec1, 0, result, 0, len1);
        System.arraycopy(vec2, 0, result, len1, len2);
        return result;
    }

    /**
     * Tells if an object is inside a vector.
     * 
     * @param obj
     *            The object to search.
     * @param cols
     *            The vector in which the object is searched.
     * @return <code>true</code> if the object is contained in the vector,
     *         <code>false</code> otherwise.
     */
    public static boolean containsObject(Object obj, ObjectVector cols) {
        return cols.contains(obj);
    }

    /**
     * Tells if the byte is inside the given byte array.
     */
    public static boolean containsByte(byte b, byte[] bs) {
        for (byte b2 : bs) {
            if (b == b2) {
                return true;
            }
        }
        return false;
    }

    private static final ObjectPool arrayPool;

    static {
        // The pool is filled once with two-element int arrays. traceLine hands these arrays out to
        // callers again on every call, and they are never copied.
        int size = 100;
        arrayPool = new ObjectPool(size);
        int cons = arrayPool.getCapacity();
        for (int i = 0; i < cons; i++) {
            arrayPool.release(new int[] { 0, 0 });
        }
    }
    private static final ObjectVector resultList = new ObjectVector();

    public static ObjectVector traceLine(int xi, int yi, int xf, int yf,
            int cellSize) {
        // The pool and resultList are shared statics, so the list returned by the previous call is
        // emptied and its arrays reused. Callers must finish with the result before tracing again,
        // and the method is not reentrant.
        arrayPool.reset();
        resultList.removeAllElements();

        int deltaX = xf - xi;
        int deltaY = yf - yi;
        int mX = Math.abs(deltaX);
        int mY = Math.abs(deltaY);

        // signOf maps zero to +1. That only matters for the step direction, because a zero delta
        // makes the matching loop run no iterations.
        int ince = signOf(deltaX);
        int incn = signOf(deltaY);

        markCrossings(xi, yi, cellSize, resultList);

        // Integer division truncates toward zero, so for negative xi this rounds toward zero
        // rather than down.
        int nextCellCrossX = (xi / cellSize) * cellSize;
        if (deltaX > 0) {
            nextCellCrossX += cellSize;
        }

        int d = Math.abs(nextCellCrossX - xi);
        // This walks every vertical grid line the segment crosses, interpolating y at each
        // crossing. d is the horizontal distance travelled so far.
        while (d < mX) {
            // The product incn*d*mY is formed in int and can overflow for long segments with a
            // large cell size.
            int y = yi + (incn * d * mY) / mX;
            markCrossings(nextCellCrossX, y, cellSize, resultList);
            nextCellCrossX = nextCellCrossX + ince * cellSize;
            d += cellSize;
        }

        int nextCellCrossY = (yi / cellSize) * cellSize;
        if (deltaY > 0) {
            nextCellCrossY += cellSize;
        }

        d = Math.abs(nextCellCrossY - yi);
        // This does the same walk for horizontal grid lines, interpolating x.
        while (d < mY) {
            int x = xi + (ince * d * mX) / mY;
            markCrossings(x, nextCellCrossY, cellSize, resultList);
            nextCellCrossY = nextCellCrossY + incn * cellSize;
            d += cellSize;
        }

        markCrossings(xf, yf, cellSize, resultList);
        return resultList;
    }

    /**
     * A point strictly inside a cell marks that cell. A point on a grid corner marks all four
     * neighbours, and a point on one grid line marks the two cells beside it. The returned array
     * comes from the pool and is only written, never added to the list.
     */
    private static int[] markCrossings(int x, int y, int CELL_SIZE,
            ObjectVector s) {

        int xx = -1;
        int yy = -1;

        if (x % CELL_SIZE != 0 && y % CELL_SIZE != 0) {
            xx = x / CELL_SIZE;
            yy = y / CELL_SIZE;
            addCell(xx, yy, s);
        } else if (x % CELL_SIZE == 0 && y % CELL_SIZE == 0) {
            // Offsetting by one unit either side of the grid line picks the cells on both sides of
            // the boundary.
            int a = x - 1;
            int b = y - 1;
            int c = x + 1;
            int d = y + 1;

            a = a / CELL_SIZE;
            b = b / CELL_SIZE;
            c = c / CELL_SIZE;
            d = d / CELL_SIZE;

            addCell(a, b, s);
            addCell(c, b, s);
            addCell(c, d, s);
            addCell(a, d, s);
            xx = a;
            yy = d;
        } else if (x % CELL_SIZE == 0) {
            int a = x - 1;
            int b = x + 1;
            int cc = y;
            a = a / CELL_SIZE;
            b = b / CELL_SIZE;
            cc = cc / CELL_SIZE;
            addCell(a, cc, s);
            addCell(b, cc, s);
            xx = b;
            yy = cc;
        } else if (y % CELL_SIZE == 0) {
            int a = x;
            int b = y - 1;
            int c = y + 1;
            a = a / CELL_SIZE;
            b = b / CELL_SIZE;
            c = c / CELL_SIZE;
            addCell(a, c, s);
            addCell(a, b, s);
            xx = a;
            yy = b;
        }

        // Each call draws one pool entry for the return value on top of those used by addCell. The
        // pool holds 100 arrays, so long traces depend on how ObjectPool behaves once it runs out.
        int[] o = (int[]) arrayPool.acquire();
        o[0] = xx;
        o[1] = yy;

        return o;
    }

    /**
     * This is a linear scan that keeps the list free of duplicate (x, y) cells, so the cost grows
     * quadratically with the number of cells.
     */
    private static void addCell(int x, int y, ObjectVector s) {
        int count = s.elementCount;
        for (int i = 0; i < count; i++) {
            int[] o = (int[]) s.elementAt(i);
            if (o[0] == x && o[1] == y) {
                return;
            }
        }
        int[] o = (int[]) arrayPool.acquire();
        o[0] = x;
        o[1] = y;

        s.addElement(o);
    }

    /**
     * The types for allowed shapes and pairs of shapes.
     */
    public final static int SOLID_OBB = 1;
    public final static int SOLID_RECT = 2;
    public final static int SOLID_SEGMENT = 3;
    public final static int SOLID_CIRCLE = 4;

    public final static int OBB_OBB = 1;
    public final static int OBB_SEGMENT = 2;
    public final static int OBB_CIRCLE = 3;
    public final static int RECT_RECT = 4;
    public final static int OBB_RECT = 5;

    /**
     * Engine modes.
     */
    public final static int SPRITE_COLLIDER = 1;
    public final static int PROJECTOR = 2;
    public final static int BODY_COLLIDER = 3;
    public final static int COLLISION_HANDLER = 4;
    public final static int BOX_COLLISION_HANDLER = 5;

    /**
     * Returns a code which identifies the given shape.
     */
    public static int shapeCode(Body s) {
        // The single-shape codes reuse the pair-code constants. A circle maps to OBB_CIRCLE
        // and a rectangle to RECT_RECT.
        int id = s.getType();
        if (id == SOLID_OBB) {
            return OBB_OBB;
        } else if (id == SOLID_CIRCLE) {
            return OBB_CIRCLE;
        } else if (id == SOLID_SEGMENT) {
            return OBB_SEGMENT;
        } else if (id == SOLID_RECT) {
            return RECT_RECT;
        }
        throw new IllegalArgumentException("Shape not supported: s =" + id);
    }

    /**
     * Returns a code which identifies the pair containing the two given shapes.
     */
    public static int pairShapeCode(Body s1, Body s2) {

        int id1 = s1.getType();
        int id2 = s2.getType();

        // The order of the arguments matters. OBB-segment is accepted both ways round, while
        // OBB-circle and OBB-rect only match with the OBB first; a rect-OBB pair
        // throws.
        if (id1 == SOLID_OBB && id2 == SOLID_OBB) {
            return OBB_OBB;
        } else if (id1 == SOLID_OBB && id2 == SOLID_SEGMENT
                || id1 == SOLID_SEGMENT && id2 == SOLID_OBB) {
            return OBB_SEGMENT;
        } else if (id1 == SOLID_OBB && id2 == SOLID_CIRCLE) {
            return OBB_CIRCLE;
        } else if (id1 == SOLID_RECT && id2 == SOLID_RECT) {
            return RECT_RECT;
        } else if (id1 == SOLID_OBB && id2 == SOLID_RECT) {
            return OBB_RECT;
        }
        throw new IllegalArgumentException("Shapes not supported: s1=" + id1
                + " , s2=" + id2);
    }

    public static Geometry engineFor(int mode) {
        switch (mode) {
        case SPRITE_COLLIDER:
            return spriteCollider;
        case PROJECTOR:
            return projector;
        case BODY_COLLIDER:
            return bodyCollider;
        case COLLISION_HANDLER:
            return collisionHandler;
        case BOX_COLLISION_HANDLER:
            return boxCollisionHandler;
        default:
            throw new IllegalArgumentException("Engine mode not supported ("
                    + mode + ")");
        }
    }

    /**
     * The engine instances are shared singletons, and each is built during class initialisation of
     * Geometry. Every one therefore has its own pairVecs and secondVec but shares all the static
     * scratch buffers.
     */
    private static Geometry spriteCollider = new SpriteCollider();
    private static Geometry projector = new Projector();
    private static Geometry bodyCollider = new BodyCollider();
    private static Geometry collisionHandler = new CollisionHandler();
    private static Geometry boxCollisionHandler = new BoxCollisionHandler();

    /**
     * Tells if two shapes are intersecting.
     * 
     * @return <code>true</code> if the shapes are intersecting.
     */
    public abstract boolean intersects(Body s1, Body s2);

    /**
     * Tells if a shape is contained into another.
     * 
     * @param o1
     *            The containing shape.
     * @param o2
     *            The shape that could be contained by the first one.
     * @return <code>true</code> if the o2 is inside o1, <code>false</code>
     *         otherwise.
     */
    public abstract boolean containsShape(Body o1, Body o2);

    /**
     * Returns a Snapshot object which holds information about the instant when
     * the intersection between shapes 1 and 2 occurs.
     */
    public abstract Snapshot computeIntersection(Body s1, Body s2);

    /**
     * Tells if a one shape is contained into another.
     */
    public abstract boolean isWithin(Body s1, Body s2);

    /**
     * Returns a point of the given snapshot, depending on the type of shape.
     */
    public abstract Point extremePoint(Snapshot o);

    /**
     * Returns a line which lies on the normal edge of the given shape, also
     * depending on the type of shape.
     */
    public abstract Vector2 lineOf(Snapshot o);

    /**
     * Returns the lines which contain two corners for each of the edges that
     * bound the given shape.
     */
    public abstract Vector2[] linesOf(Snapshot o);

    /**
     * Returns a new shape which bounds both shapes s1 and s2.
     */
    public abstract Body combineShapes(Body s1, Body s2);

    /**
     * Tells if a point is inside the shape.
     */
    public abstract boolean testPoint(Body s, Point p, Vector2 speed);

    /**
     * Returns the point of collision between a point and a shape according to
     * the direction of the point's trajectory.
     */
    public abstract Point projectPoint(Body s, Point p, Vector2 vp);

    /**
     * Over an straight line passing through <code>(x, y)</code>, using a
     * direction given by <code>axis</code>. This method returns an array of two
     * long, the first for the minimum projection value of the points of the
     * shape described by <code>s</code>, and the second for the maximum.
     * 
     * @param s
     *            The shape whose projection is to be computed.
     * @param p
     *            This point is used to determine the origin of the axis.
     * @param p2
     *            The coordinates of a point.
     * @param n
     *            The direction of the axis.
     * @return The long[] with the minimum and maximum projections.
     */
    public abstract long[] projectRange(Body s, Point p, Point p2, Vector2 n);

    /**** Separating Axes ****/

    /**
     * Tells when two intervals intersect each other. This is used with the
     * values of the separating axes.
     */
    private static boolean rangesOverlap(long min1, long max1, long min2,
            long max2) {

        // The intervals are closed, so touching endpoints count as overlapping.
        return min1 <= max2 && min2 <= max1;
    }

    /**
     * Tells the intersection between two axis-aligned boxes.
     * 
     * @param aabb1
     *            The top-left and bottom-right corners of the first AABB.
     * @param aabb2
     *            The top-left and bottom-right corners of the second AABB.
     * @return <code>true</code> if the AABB are intersecting each other.
     */
    public final boolean boxesOverlap(Point[] aabb1, Point[] aabb2) {
        Point m1 = aabb1[0];
        Point M1 = aabb1[1];
        Point m2 = aabb2[0];
        Point M2 = aabb2[1];
        if (!rangesOverlap(m1.x, M1.x, m2.x, M2.x)) {
            return false;
        }
        if (!rangesOverlap(m1.y, M1.y, m2.y, M2.y)) {
            return false;
        }
        return true;
    }

    public static boolean pointInBox(int x, int y, int mx, int my, int Mx,
            int My) {
        return mx <= x && x <= Mx && my <= y && y <= My;
    }

    /**
     * Tells if two shapes overlap each other using the separating axes theorem.
     * 
     * @param edges
     *            The edges of the first shape, for getting their perpendicular
     *            vectors of the surface normals.
     * @param pts
     *            All the points of the first shape.
     * @param ps
     *            The corners of the second shape.
     * @param o
     *            The projection center.
     * @return <code>true</code> if the two shapes intersect according to the
     *         separating axes theorem.
     */
    protected final boolean separatedAxes(Vector2[] edges, Point[] pts,
            Point[] ps, Point o) {

        // The first shape's projections use valuesA, which has four slots, so pts must hold at
        // most four points.
        long[] p1s = valuesA;
        // The scratch buffer is chosen to match the point count: four-point shapes use valuesB,
        // and everything else uses the two-slot valuesC. Shapes with three points, or more than
        // four, would not fit.
        long[] p2s = ps.length == 4 ? valuesB : valuesC;
        int[][] ii1;
        int[][] ii2;
        for (Vector2 axis : edges) {

            projectPoints(pts, axis, o, p1s);
            projectPoints(ps, axis, o, p2s);

            ii1 = indexPairsA;
            ii2 = indexPairsB;

            extremeIndices(p1s, ii1);
            extremeIndices(p2s, ii2);

            long min1 = p1s[ii1[0][0]];
            long max1 = p1s[ii1[1][0]];

            long min2 = p2s[ii2[0][0]];
            long max2 = p2s[ii2[1][0]];
            // A single axis with disjoint projections proves the shapes are separate (the
            // separating axis theorem). Touching counts as overlap.
            if (max1 < min2 || max2 < min1) {
                return false;
            }
        }

        return true;
    }

    /**
     * Tells if a shape overlaps a circle.
     * 
     * @param edges
     *            The normals of the shape edges.
     * @param pts
     *            All the points of the shaped object.
     * @param c
     *            The circle.
     * @param o
     *            The projecting origin.
     * @return <code>true</code> if the shape and the circle intersect.
     */
    protected final boolean separatedAxesCircle(Vector2[] edges, Point[] pts,
            Circle c, Point o) {

        long[] p1s = valuesA;
        long[] p2s = valuesC;
        int[][] pi1;
        int[][] pi2;
        long max1, min1, max2, min2;
        for (Vector2 axis : edges) {

            projectPoints(pts, axis, o, p1s);
            projectCircle(c, axis, o, p2s);

            pi1 = indexPairsA;
            pi2 = indexPairsB;

            extremeIndices(p1s, pi1);
            extremeIndices(p2s, pi2);

            min1 = p1s[pi1[0][0]];
            max1 = p1s[pi1[1][0]];

            min2 = p2s[pi2[0][0]];
            max2 = p2s[pi2[1][0]];
            if (max1 < min2 || max2 < min1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns a Snapshot object which contains information about the initial
     * instant of intersection of a shape and a circle moving in the direction
     * of the given vector, or <code>null</code> if they do not intersect.
     * 
     * @param obsEdges
     *            The perpendicular normals on the edges of the obstacle.
     * @param obsPTS
     *            The points of the obstacle.
     * @param bodyShape
     *            The shape of the body.
     * @param vector
     *            The velocity vector of the body.
     * @param projectionCenter
     *            The origin of the projection axis.
     * @return The Snapshot object.
     * @see Geometry#overlapWithShape
     */
    protected final Snapshot overlapWithCircle(Vector2[] obsEdges,
            Point[] obsPTS, Circle bodyShape, Vector2 vector,
            Point projectionCenter) {

        Fraction enter = null;
        Fraction leave = null;
        Vector2 axis;
        // The axis speed is inflated by 11/10, so each projected speed is 10% larger and the entry
        // and exit times come out slightly earlier.
        long m = 11;
        long r = 10;
        long vLen, v;
        Fraction in = null;
        Fraction out = null;
        long max1, min1, max2, min2;

        long[] p1s = valuesA;
        long[] p2s = valuesC;
        int[][] pi1;
        int[][] pi2;

        for (int i = 0, len = obsEdges.length; i < len; i++) {

            out = null;

            axis = obsEdges[i];
            v = axis.dot(vector);
            // For example, v = 50 gives vLen = 55. The inflation is applied before any entry time
            // is computed.
            vLen = (v * m) / r;

            projectPoints(obsPTS, axis, projectionCenter, p1s);
            projectCircle(bodyShape, axis, projectionCenter, p2s);

            pi1 = indexPairsA;
            pi2 = indexPairsB;

            extremeIndices(p1s, pi1);
            extremeIndices(p2s, pi2);

            min1 = p1s[pi1[0][0]];
            max1 = p1s[pi1[1][0]];

            min2 = p2s[pi2[0][0]];
            max2 = p2s[pi2[1][0]];

            // For a positive speed along the axis, the obstacle range (1) moves toward the circle
            // range (2). The entry time is the gap divided by the speed, and the exit time is the
            // time for the whole overlap to pass.
            if (vLen > 0) {
                if (max1 <= min2) {
                    in = new Fraction(min2 - max1, absLong(vLen));
                    out = new Fraction(max2 - min1, absLong(vLen));
                } else if (min1 == max2) {
                    in = new Fraction(0);
                    out = new Fraction(max2 - min1, absLong(vLen));
                } else if (min1 <= min2 && min2 < max1) {
                    in = new Fraction(0);
                    out = new Fraction(max2 - min1, absLong(vLen));
                } else if (min2 < min1 && min1 < max2) {
                    in = new Fraction(0);
                    out = new Fraction(max2 - min1, absLong(vLen));
                } else {
                    in = out = null;
                }
            } else if (vLen < 0) {
                if (max2 <= min1) {
                    in = new Fraction(min1 - max2, absLong(vLen));
                    out = new Fraction(max1 - min2, absLong(vLen));
                } else if (max1 == min2) {
                    in = new Fraction(0);
                    out = new Fraction(max1 - min2, absLong(vLen));
                } else if (min2 <= min1 && min1 < max2) {
                    in = new Fraction(0);
                    out = new Fraction(max1 - min2, absLong(vLen));
                } else if (min1 < min2 && min2 < max1) {
                    in = new Fraction(0);
                    out = new Fraction(max1 - min2, absLong(vLen));
                } else {
                    in = out = null;
                }
            } else {
                // When there is no movement along the axis, any overlap means contact from time 0,
                // and a gap means the shapes never meet on this axis.
                if (max1 < min2 || max2 < min1) {
                    in = out = null;
                } else {
                    in = new Fraction(0);
                }
            }

            // Entry times that are missing or improper (outside the unit step) reject the whole
            // move at once. The latest entry across all axes is the moment of contact.
            if (in != null && in.isProper()) {
                if (enter == null) {
                    enter = in;
                } else if (in.isGreater(enter) || in.isEqual(enter)) {
                    enter = in;
                } else if (!in.isLess(enter)) {
                    // This branch is reached only when in is neither greater than, equal to, nor
                    // less than enter. With a consistent Fraction ordering it does not run.
                    return null;
                }
            } else {
                return null;
            }

            // The earliest exit across all axes bounds the contact window. If the latest entry
            // comes after it, there is no hit.
            if (out != null && out.isProper()) {
                if (leave == null) {
                    leave = out;
                } else if (out.isLess(leave)) {
                    leave = out;
                }
            }
        }

        if (enter != null && (leave == null || !enter.isGreater(leave))) {
            return new Snapshot(enter);
        }

        return null;
    }

    /**
     * Returns a Snapshot object which contains information about the initial
     * instant of intersection of two shapes when moving them in the direction
     * indicated by the vector, or <code>null</code> if no intersection occurs.
     * 
     * @param edges
     *            Edges of the bounds of the moving shape.
     * @param pts
     *            All the points of every edge of the moving shape.
     * @param ps
     *            Points of the moving shape.
     * @param vector
     *            The velocity of the obstacle.
     * @param projectionCenter
     *            The origin of the projection axis.
     * @return The Snapshot object for the shape.
     */
    protected final Snapshot overlapWithShape(Vector2[] edges, Point[] pts,
            Point[] ps, Vector2 vector, Point projectionCenter) {

        Fraction enter = null;
        Fraction leave = null;
        Vector2 axis;
        long m = 11;
        long r = 10;
        long vLen, v;
        Fraction in = null;
        Fraction out = null;
        long max1, min1, max2, min2;

        long[] p1s = valuesA;
        // The same buffer choice as in separatedAxes applies: ps must hold either four points or
        // two.
        long[] p2s = ps.length == 4 ? valuesB : valuesC;
        int[][] pi1;
        int[][] pi2;

        // l1 and l2 keep the extreme-vertex index pairs, from the axis that fixed the entry time,
        // and these are passed to the Snapshot.
        int[] l1 = new int[2];
        int[] l2 = new int[2];
        int[] ll1;
        int[] ll2;

        // when false, the extreme indices of this axis are not recorded
        boolean unique = true;

        for (int i = 0, len = edges.length; i < len; i++) {

            out = null;
            ll1 = indicesA;
            ll2 = indicesB;
            // unique is reset for every axis. Only separated-then-touching cases and the first
            // axis record the contact vertices; cases already overlapping at time 0 leave the
            // earlier record in place.
            unique = true;

            axis = edges[i];
            v = axis.dot(vector);
            vLen = (v * m) / r;

            projectPoints(pts, axis, projectionCenter, p1s);
            projectPoints(ps, axis, projectionCenter, p2s);

            pi1 = indexPairsA;
            pi2 = indexPairsB;

            extremeIndices(p1s, pi1);
            extremeIndices(p2s, pi2);

            min1 = p1s[pi1[0][0]];
            max1 = p1s[pi1[1][0]];

            min2 = p2s[pi2[0][0]];
            max2 = p2s[pi2[1][0]];

            if (vLen > 0) {
                if (max1 <= min2) {
                    in = new Fraction(min2 - max1, absLong(vLen));
                    out = new Fraction(max2 - min1, absLong(vLen));
                    // For a forward approach, the max side of shape 1 meets the min side of shape
                    // 2, so those extreme index pairs identify the touching features.
                    ll1 = pi1[1];
                    ll2 = pi2[0];

                } else if (min1 == max2) {
                    in = new Fraction(0, absLong(vLen));
                    out = new Fraction(max2 - min1, absLong(vLen));
                    ll1 = pi1[0];
                    ll2 = pi2[1];

                } else if (min1 <= min2 && min2 < max1) {
                    in = new Fraction(0);
                    out = new Fraction(max2 - min1, absLong(vLen));
                    ll1 = pi1[1];
                    ll2 = pi2[0];

                    unique = false;
                } else if (min2 < min1 && min1 < max2) {
                    in = new Fraction(0);
                    out = new Fraction(max2 - min1, absLong(vLen));
                    ll1 = pi1[1];
                    ll2 = pi2[0];

                    unique = false;
                } else {
                    in = out = null;
                    unique = false;
                }
            } else if (vLen < 0) {
                if (max2 <= min1) {
                    in = new Fraction(min1 - max2, absLong(vLen));
                    out = new Fraction(max1 - min2, absLong(vLen));
                    ll1 = pi1[0];
                    ll2 = pi2[1];

                } else if (max1 == min2) {
                    in = new Fraction(0, absLong(vLen));
                    out = new Fraction(max1 - min2, absLong(vLen));
                    ll1 = pi1[1];
                    ll2 = pi2[0];

                } else if (min2 <= min1 && min1 < max2) {
                    in = new Fraction(0);
                    out = new Fraction(max1 - min2, absLong(vLen));
                    ll1 = pi1[0];
                    ll2 = pi2[1];

                    unique = false;
                } else if (min1 < min2 && min2 < max1) {
                    in = new Fraction(0);
                    out = new Fraction(max1 - min2, absLong(vLen));
                    ll1 = pi1[0];
                    ll2 = pi2[1];

                    unique = false;
                } else {
                    in = out = null;
                    unique = false;
                }
            } else {
                if (max1 < min2 || max2 < min1) {
                    in = out = null;
                    unique = false;
                } else {
                    in = new Fraction(0);

                    if (max1 == min2) {
                        ll1 = pi1[1];
                        ll2 = pi2[0];
                    } else if (min1 == max2) {
                        ll1 = pi1[0];
                        ll2 = pi2[1];

                    } else if (min1 <= min2 && min2 <= max1) {
                        ll1 = pi1[1];
                        ll2 = pi2[0];

                    } else if (min2 <= min1 && min1 <= max2) {
                        ll1 = pi1[0];
                        ll2 = pi2[1];

                    } else {
                        in = new Fraction(0);
                        // This writes straight into the shared static indicesA and indicesB.
                        ll1[0] = pi1[0][0];
                        ll1[1] = pi1[1][0];

                        ll2[0] = pi2[0][0];
                        ll2[1] = pi2[1][0];
                    }
                }
            }

            if (in != null && in.isProper()) {
                if (enter == null) {
                    enter = in;
                    // Ties with the current entry also overwrite the recorded indices, so the last
                    // axis with the latest entry time wins.
                    if (unique || i == 0) {
                        l1[0] = ll1[0];
                        l1[1] = ll1[1];

                        l2[0] = ll2[0];
                        l2[1] = ll2[1];
                    }
                } else if (in.isGreater(enter) || in.isEqual(enter)) {
                    enter = in;
                    if (unique) {
                        l1[0] = ll1[0];
                        l1[1] = ll1[1];

                        l2[0] = ll2[0];
                        l2[1] = ll2[1];
                    }
                } else if (!in.isLess(enter)) {
                    return null;
                }
            } else {
                return null;
            }

            if (out != null && out.isProper()) {
                if (leave == null) {
                    leave = out;
                } else if (out.isLess(leave)) {
                    leave = out;
                }
            }
        }

        if (enter != null && (leave == null || !enter.isGreater(leave))) {
            return new Snapshot(enter, l1, l2);
        }

        return null;
    }

    /**
     * Tells if two shapes intersect during the movement caused by a motion
     * vector or not.
     * 
     * @param edges
     *            Edges of the bounds of the moving shape.
     * @param pts
     *            All the points of every edge of the moving shape.
     * @param ps
     *            Points of the moving shape.
     * @param vector
     *            The velocity of the obstacle.
     * @param projectionCenter
     *            The origin of the projection axis.
     * @return <code>true</code> if the two shapes intersect each other.
     */
    protected final boolean hasOverlap(Vector2[] edges, Point[] pts,
            Point[] ps, Vector2 vector, Point projectionCenter) {

        Snapshot o = overlapWithShape(edges, pts, ps, vector, projectionCenter);
        return o != null;
    }

    protected final boolean hasOverlapCircle(Vector2[] edges, Point[] pts, Circle c, Vector2 vector,
            Point projectionCenter) {

        Snapshot o = overlapWithCircle(edges, pts, c, vector, projectionCenter);
        return o != null;
    }

    private final Vector2[] pairVecs = new Vector2[2];
    private final Vector2 secondVec;

    /**
     * Projects the two points of the circle that lie on the axis through its
     * center.
     */
    private void projectCircle(Circle c, Vector2 axis, Point projectionCenter, long[] bounds) {

        // The radius is shifted into the same 6-bit fixed-point scale as the point coordinates
        // (times 64).
        long r = c.getRadius() << 6;
        long vectorLen = axis.length();
        Vector2 translationVector = tmpVecA;
        // This scales the axis to radius length, so the two points centre ± r·axis/|axis| project
        // onto the axis as the circle's extremes.
        translationVector.copyFrom(axis).scaleInPlace(r).divideInPlace(vectorLen);
        Point circleCenter = c.getCenter();

        tmpPoints[0].set(circleCenter).translate(translationVector);
        Point p1 = tmpPoints[1].set(circleCenter);
        p1.x -= translationVector.x;
        p1.y -= translationVector.y;

        // tmpPoints has exactly two entries, so bounds needs at least two slots.
        projectPoints(tmpPoints, axis, projectionCenter, bounds);

    }

    private static final long[] valuesA = new long[4];
    private static final long[] valuesB = new long[4];
    private static final long[] valuesC = new long[2];
    private static final int[] indicesA = new int[2];
    private static final int[] indicesB = new int[2];
    private static final Vector2 tmpVecA = new Vector2();
    private static final Vector2 tmpVecB = new Vector2();
    private static final Vector2 tmpVecC = new Vector2();
    private static final Vector2 tmpVecD = new Vector2();
    private static final Point tmpPointA = new Point();
    private static final Point[] tmpPoints = new Point[] { new Point(), new Point() };
    private static final Point[] quadPoints = new Point[4];

    /**
     * The shared static tmpVecA is overwritten here, so callers must not hold a vector in tmpVecA
     * across this call. pr must be at least as long as pts.
     */
    private static void projectPoints(Point[] pts, Vector2 axis, Point projectionCenter, long[] pr) {
        int len = pts.length;
        for (int i = 0; i < len; i++) {
            tmpVecA.set(projectionCenter, pts[i]);
            pr[i] = axis.dot(tmpVecA);
        }
    }

    private static final int[][] indexPairsA = new int[2][2];

    private static final int[][] indexPairsB = new int[2][2];

    /**
     * Index [0] holds the minimum and index [1] the maximum. Slot 0 is the first index reaching
     * the extreme; slot 1 is the last later index with an equal value, or -1 if the extreme is
     * unique. For example, {3,1,5,1} gives min {1,3} and max {2,-1}.
     */
    private static int[][] extremeIndices(long[] p, int[][] indices) {

        // indices of the minimum and maximum values, each with the last index
        // holding an equal value (or -1)
        int bi1 = 0;
        int sbi1 = -1;
        int bi2 = 0;
        int sbi2 = -1;

        for (int i = 1; i < p.length; i++) {
            if (p[i] < p[bi1]) {
                bi1 = i;
                sbi1 = -1;
            } else if (p[i] == p[bi1]) {
                sbi1 = i;
            }

            if (p[i] > p[bi2]) {
                bi2 = i;
                sbi2 = -1;
            } else if (p[i] == p[bi2]) {
                sbi2 = i;
            }
        }

        indices[0][0] = bi1;
        indices[0][1] = sbi1;

        indices[1][0] = bi2;
        indices[1][1] = sbi2;

        return indices;
    }

    /**
     * Stores the normal vector of the given vector into the first result.
     * 
     * @param v
     *            The vector.
     * @param results
     *            Receives the perpendicular vector at index 0.
     */
    public static void normalizeInto(Vector2 v, Vector2[] results) {
        results[0].copyFrom(v).rotate90();
    }

    /**
     * Returns an array with the normal vectors of the corners of the given
     * shape.
     * 
     * @param sh
     *            The shape to get its normal vectors.
     * @return The normal vectors of the bounding edges of the shape.
     */
    public static Vector2[] edgeVectors(Shape sh) {
        Point[] cs = sh.getCorners(true);
        // This needs at least three corners. It keeps only the normals of the first two edges,
        // which is enough for a rectangle whose opposite edges are parallel.
        Vector2 first = new Vector2(cs[0], cs[1]).perpendicular();
        Vector2 second = new Vector2(cs[1], cs[2]).perpendicular();
        return new Vector2[] { first, second };
    }

    public static void fillEdgeVectors(Shape sh, Vector2[] results) {
        Point[] cs = sh.getCorners(true);
        results[0].set(cs[0], cs[1]).rotate90();
        results[1].set(cs[1], cs[2]).rotate90();
    }

    /**
     * Gets the bounding edges of a triangle.
     * 
     * @param d
     *            The shape, actually the instance of the triangle.
     * @return An array with the bounding edge vectors: [ab, bc].
     */
    public static Vector2[] triangleEdges(Drawable d) {
        Point[] cs = d.getCornerPoints();
        Vector2 first = new Vector2(cs[0], cs[1]).perpendicular();
        Vector2 second = new Vector2(cs[1], cs[2]).perpendicular();
        return new Vector2[] { first, second };
    }

    /**
     * Stores the vector from org to the nearest of the given points into the
     * first result.
     * 
     * @param org
     *            The base point.
     * @param all
     *            All the points.
     * @param results
     *            Receives the position vector at index 0.
     */
    public static void nearestVector(Point org, Point[] all, Vector2[] results) {
        Point s = all[0];
        long d = s.distanceSquared(org);
        long temp;
        Point p;
        for (int i = 1; i < all.length; i++) {
            p = all[i];
            // A strict comparison keeps the earliest of points that are equally near.
            if ((temp = p.distanceSquared(org)) < d) {
                d = temp;
                s = p;
            }
        }
        results[0].set(org, s);
    }

    protected static Vector2 edgeFrom(Point[] ptsA, Point[] ptsB, int[] ii1, int[] ii2) {

        Vector2 edge;
        // If shape A has two vertices tied at its extreme, that edge of A is used; otherwise the
        // edge comes from B's pair, which then must be valid.
        if (ii1[1] != -1) {
            edge = new Vector2(ptsA[ii1[1]], ptsA[ii1[0]]);
        } else {
            edge = new Vector2(ptsB[ii2[0]], ptsB[ii2[1]]);
        }
        return edge;
    }

    protected static Point closestVertex(Point estimate, Point[] ptsA, Point[] ptsB, int[] ii1,
            int[] ii2) {

        Point hit = null;

        // If both sides have tied pairs, the vertex nearest the estimate among the four wins. It
        // is copied so that quadPoints can be reused safely.
        if (ii1[1] != -1 && ii2[1] != -1) {
            quadPoints[0] = ptsA[ii1[0]];
            quadPoints[1] = ptsA[ii1[1]];
            quadPoints[2] = ptsB[ii2[0]];
            quadPoints[3] = ptsB[ii2[1]];
            long l = 0;
            long min = estimate.distanceSquared(hit = quadPoints[0]);
            for (int i = 1; i < quadPoints.length; i++) {
                if ((l = estimate.distanceSquared(quadPoints[i])) < min) {
                    min = l;
                    hit = quadPoints[i];
                }
            }
            hit = new Point(hit);
        } else if (ii1[1] == -1) {
            hit = new Point(ptsA[ii1[0]]);
        } else if (ii2[1] == -1) {
            // This returns null when neither side had a unique extreme vertex and the first branch
            // did not apply.
            hit = new Point(ptsB[ii2[0]]);
        }

        return hit;
    }

    public final Point closestPointOn(Point[] polygon, Circle circle) {
        int N = polygon.length;
        long min = Long.MAX_VALUE;
        Point best = polygon[0];
        Point center = circle.getCenter();

        for (int i = 0; i < N; i++) {
            Point v1 = polygon[i % N];
            Point v2 = polygon[(i + 1) % N];

            // Clamping to the segment ends makes cp the nearest point on each edge. Every edge,
            // including the closing one from last to first, is checked.
            Point cp = clipSegment(new Vector2(v1, v2), v1, v2, center, true);
            long dist = cp.distanceSquared(center);
            if (dist < min) {
                min = dist;
                best = cp;
            }
        }
        return best;
    }

    protected final Vector2[] interpolateCorners(Shape sb, Shape sh, int percent) {

        Vector2 b = sb.getVector();
        Vector2 h = sh.getVector();
        int sbb = sb.getMass();
        int shh = sh.getMass();

        long x0 = weightedAverage(sbb, b.x, shh, h.x, percent);
        long y0 = weightedAverage(sbb, b.y, shh, h.y, percent);

        long x1 = weightedAverage(shh, h.x, sbb, b.x, percent);
        long y1 = weightedAverage(shh, h.y, sbb, b.y, percent);

        pairVecs[0].set(x0, y0);
        pairVecs[1].set(x1, y1);

        return pairVecs;
    }

    protected final Vector2[] offsetCorners(Shape sb, Vector2 df, int percent) {

        Vector2 b = sb.getVector();

        // This builds a fresh vector and then replaces the pairVecs[0] instance, so the vector
        // returned by an earlier interpolateCorners call is no longer shared with this one.
        Vector2 x0 = df.perpendicular().scaled(-1).projectOnto(b);
        x0.scaleInPlace(-100 - percent).divideInPlace(100).addInPlace(b);

        // only the first line is computed; the second slot holds a spare vector
        pairVecs[0] = x0;
        pairVecs[1] = secondVec;

        return pairVecs;
    }

    /**
     * Gets an average depending on two vectors.
     * 
     * @param v1
     *            The weight of the first vector.
     * @param a
     *            The first variable.
     * @param v2
     *            The weight of the second vector.
     * @param b
     *            The second variable.
     * @param percent
     *            The percentage of amplitude between the two vectors.
     * @return The resulting average.
     */
    private static long weightedAverage(int v1, long a, int v2, long b, int percent) {

        // For example, v1 = 1, a = 0, v2 = 1, b = 100 and percent = 50 gives (50 + 0 + 100) / 2 =
        // 75. Two weightless bodies share the impact as equal weights do.
        if (v1 + v2 == 0) {
            v1 = v2 = 1;
        }
        long ave = (percent * v2 * (b - a)) / 100 + (v1 * a) + (v2 * b);
        return ave / (v1 + v2);
    }

    public final int sideOfPoint(Point o, Vector2 df, long norm, Point p) {
        Vector2 op = new Vector2(o, p);
        Vector2 normal = df.divided(2);
        long khn = op.x * normal.y - op.y * normal.x;
        // The cross product with half of df is divided by norm. A zero norm is mapped to 0 rather
        // than dividing.
        int km = norm == 0 ? 0 : (int) (khn / norm);
        int sbk = (df.dot(op) > 0) ? 1 : -1;
        // The sign is flipped according to whether p lies ahead of or behind o along df.
        km *= sbk * -1;
        return km;
    }

    protected static long[] distanceRange(Point origin, Point[] points, Point p2) {

        long min = Long.MAX_VALUE;
        long max = Long.MIN_VALUE;

        // This uses the static tmpVecA through tmpVecD and tmpPointA, so it must not be
        // interleaved with projectPoints or signedDistance.
        Vector2 v = tmpVecA.set(origin, p2);
        Vector2 vcross = tmpVecB.copyFrom(v);
        vcross.rotate90();
        long len = v.lengthSquared();

        for (int i = 0; i < points.length; i++) {
            Vector2 v1 = tmpVecC.set(origin, points[i]);
            Vector2 proj = v.projectOnto(v1);

            tmpPointA.set(origin).translate(proj);
            Vector2 rd = tmpVecD.set(tmpPointA, points[i]);

            int ri = 1;
            if (vcross.dot(rd) < 0) {
                ri = -1;
            }

            long proj2 = proj.lengthSquared();
            long rd2 = rd.lengthSquared();

            if (proj2 != 0) {
                // The distance is scaled by |v|/|proj|, and the sign comes from which side of the
                // line the point lies on. Points that project onto the origin are skipped, which
                // can leave min and max at their sentinel values.
                long rest = (isqrt((rd2 * len) / proj2) * ri);
                if (rest < min) {
                    min = rest;
                }
                if (rest > max) {
                    max = rest;
                }
            }
        }

        return new long[] { min, max };
    }

    private static long signedDistance(Point origin, Point p, Vector2 dv, Vector2 normal,
            long dvLen) {
        Vector2 v1 = tmpVecA.set(origin, p);
        Vector2 proj = dv.projectOnto(v1);
        tmpPointA.set(origin).translate(proj);

        Vector2 rd = tmpVecB.set(tmpPointA, p);
        long proj2 = proj.lengthSquared();
        long rd2 = rd.lengthSquared();

        int ri = 1;
        if (normal.dot(rd) < 0) {
            ri = -1;
        }
        long dst = Long.MAX_VALUE;

        if (proj2 != 0) {
            // The root is taken of the unsigned distance, and ri gives it its side. When proj2 is
            // 0, Long.MAX_VALUE is returned carrying the sign.
            dst = isqrt((rd2 * dvLen) / proj2);
        }
        return ri * dst;
    }

    protected final long[] sweepRange(Point aabbCenter, Point entityCenter, int entityRadius,
            Point resultOrigin) {

        Vector2 v = new Vector2(aabbCenter, entityCenter);
        Vector2 perp = v.perpendicular();
        // The offset perpendicular to the line of centres has the length of the radius in fixed
        // point (times 64). The two tangent-side points are then measured.
        Vector2 factor = perp.scaled(entityRadius << 6).divided(perp.length());

        Vector2 normal = new Vector2(aabbCenter, resultOrigin);
        Vector2 normalPerp = normal.perpendicular();
        long normalLen = normal.lengthSquared();

        Point one = entityCenter.plus(factor);
        Point two = entityCenter.plus(factor.scaled(-1));

        long distA = signedDistance(aabbCenter, one, normal, normalPerp, normalLen);
        long distB = signedDistance(aabbCenter, two, normal, normalPerp, normalLen);

        if (distA < distB) {
            return new long[] { distA, distB };
        } else {
            return new long[] { distB, distA };
        }
    }

    public final boolean containsPoint(Segment2 e, Point p) {
        Vector2 df = e.getBox();
        Point origin = e.getStart();

        scratchVecA.set(origin, p);
        long normalLen = df.dot(df);

        // A point lies within the segment's span when its projection parameter falls in 0..|df|²,
        // endpoints included. Only the span along df is tested, not the distance from the line.
        long lk = df.dot(scratchVecA);
        if (lk < 0) {
            return false;
        } else if (lk > normalLen) {
            return false;
        }
        return true;
    }

    public final Point clipToLine(Obstacle2 ln, Point p, boolean clipToEnds) {
        Point[] e1r = ln.getEndpoints();
        // clipToEnds is ignored here; clamping to the endpoints always applies.
        return clipSegment(ln.getSegment(), e1r[0], e1r[1], p, true);
    }

    public final Point clipToRay(Segment2 e, Point p, boolean ends) {
        Point start = e.getStart();
        Point end = e.getEnd();
        return clipSegment(e.getBox(), start, end, p, ends);
    }

    private static final Vector2 scratchVecA = new Vector2();
    private static final Point scratchPoint = new Point();
    private static final Vector2 scratchVecB = new Vector2();
    private static final Vector2 scratchVecC = new Vector2();

    private static Point clipSegment(Vector2 df, Point start, Point end, Point p, boolean ends) {
        scratchVecA.set(start, p);
        long normalLen = df.dot(df);

        long lk = df.dot(scratchVecA);
        if (lk < 0) {
            // Beyond either end, the point clamps to that endpoint when ends is set, and otherwise
            // null is returned.
            return ends ? start : null;
        } else if (lk > normalLen) {
            return ends ? end : null;
        }
        scratchVecA.copyFrom(df).scaleInPlace(lk).divideInPlace(normalLen);
        return start.plus(scratchVecA);
    }

    private static Fraction intervalA = new Fraction();
    private static Fraction intervalB = new Fraction();
    private static final Fraction unitIntervalA = new Fraction();
    private static final Fraction unitIntervalB = new Fraction();

    private static boolean intersectInterval(long start, long vector, long min, long max,
            Fraction enter, Fraction leave) {
        if (vector == 0) {
            return start >= min && start <= max;
        }

        // These are slab entry and exit times as fractions of the step. The static fields are
        // swapped, not copied, so their identities change from call to call.
        intervalA.set(min - start, vector);
        intervalB.set(max - start, vector);

        if (intervalA.isGreater(intervalB)) {
            Fraction tt = intervalA;
            intervalA = intervalB;
            intervalB = tt;
        }

        // The running window [enter, leave] is narrowed in place. An empty window means the motion
        // misses the slab.
        if (intervalA.isGreater(leave) || intervalB.isLess(enter)) {
            return false;
        }

        if (intervalA.isGreater(enter)) {
            enter.set(intervalA.numerator, intervalA.denominator);
        }

        if (intervalB.isLess(leave)) {
            leave.set(intervalB.numerator, intervalB.denominator);
        }
        return true;
    }

    public final boolean fitsInBounds(Point start, Vector2 df, Point[] bounds) {
        Point min = bounds[0];
        Point max = bounds[1];
        Fraction tEnter = unitIntervalA;
        // The window starts as the full step [0, 1], and each axis slab clips it.
        tEnter.set(0, 1);
        Fraction tLeave = unitIntervalB;
        tLeave.set(1, 1);

        if (!intersectInterval(start.x, df.x, min.x, max.x, tEnter, tLeave)) {
            return false;
        }

        if (!intersectInterval(start.y, df.y, min.y, max.y, tEnter, tLeave)) {
            return false;
        }
        return true;
    }

    protected static boolean inCircleReach(Point p1, Vector2 dv, Circle c) {
        Vector2 pointA = scratchVecB.set(p1, c.getCenter());
        if (dv.dot(pointA) < 0) {
            return false;
        }
        Vector2 proj = dv.projectOnto(pointA);
        Point aProj = scratchPoint;
        aProj.set(p1).translate(proj);
        // The radius is in the 6-bit fixed-point scale. Its square is taken in long so that it
        // cannot overflow an int.
        int r = c.getRadius() << 6;
        long maxMod = (long) r * r;
        if (aProj.distanceSquared(c.getCenter()) > maxMod) {
            return false;
        }
        return true;
    }

    protected static boolean isBetween(Point p1, Vector2 df, Point p2, Vector2 go2) {
        Vector2 pointA = scratchVecB.set(p1, p2);
        long normal = df.cross(go2);
        if (normal == 0) {
            return false;
        }
        long go2N = pointA.cross(go2);
        long goN = pointA.cross(df);

        int s1 = signOf(go2N) * signOf(normal);
        int s2 = signOf(goN) * signOf(normal);

        long normalAbs = absLong(normal);
        long go2NAbs = absLong(go2N);
        long goNAbs = absLong(goN);

        // Both cross-product ratios must lie in (0, 1], meaning parameter values strictly after
        // the start of each ray and no further than its end. Parallel rays never qualify.
        if (s1 > 0 && go2NAbs <= normalAbs && s2 > 0 && goNAbs <= normalAbs) {
            return true;
        } else {
            return false;
        }
    }

    public static Point intersectRays(Point p1, Vector2 dv, Point p2, Vector2 go2) {
        Vector2 pointA = scratchVecB.set(p2, p1);
        long normal = go2.cross(dv);
        if (normal == 0) {
            return null;
        }
        int ss = signOf(normal);
        long go2N = pointA.cross(go2);
        long goN = pointA.cross(dv);

        int s1 = signOf(go2N) * ss;
        int s2 = signOf(goN) * ss;

        normal = absLong(normal);
        go2N = absLong(go2N);
        goN = absLong(goN);

        if (s1 > 0 && go2N <= normal && s2 > 0 && goN <= normal) {
            scratchVecC.copyFrom(go2);
            // The hit point is p2 + go2·(|goN|/|normal|). Only the rounded fraction of the segment
            // is used.
            scratchVecC.scaleInPlace(goN).divideInPlace(normal);
            return p2.plus(scratchVecC);
        } else {
            return null;
        }
    }

    protected static Point circleRayHit(Point p1, Vector2 dv, Circle c) {
        Vector2 pointA = scratchVecB.set(p1, c.getCenter());
        if (dv.dot(pointA) < 0) {
            return null;
        }

        Vector2 proj = dv.projectOnto(pointA);
        Point aProj = p1.plus(proj);
        int r = c.getRadius() << 6;
        long rMax = (long) r * r;
        long pMod = aProj.distanceSquared(c.getCenter());
        if (pMod > rMax) {
            return null;
        } else if (pMod == rMax) {
            return aProj;
        }

        // Stepping back from the foot of the perpendicular by sqrt(r² − d²) gives the first
        // crossing point along the ray. Hits further than the ray's length are rejected.
        long rest = rMax - pMod;
        long dist = proj.length() - isqrt(rest);
        Vector2 vel = dv.scaled(dist).divided(dv.length());
        if (vel.lengthSquared() > dv.lengthSquared()) {
            return null;
        }

        return p1.plus(vel);
    }

    public static long perpDot(Vector2 p1, Vector2 p2, Vector2 p3) {
        Vector2 dif = p2.minus(p3);
        Vector2 diff = p1.perpendicular();
        Vector2 q = diff.projectOnto(dif);
        return q.lengthSquared();
    }

    public static int scaleRatio(long a, int b, int ratio, int scale) {
        if (b == 0) {
            return 0;
        }
        // The ratio parameter is not used, and the zero b case returns 0.
        return (int) ((a * scale) / b);
    }

    protected static Vector2 adjustEdge(Shape sb, Vector2 df, Vector2 normal, int angle) {
        Point center = sb.getCenter();
        // The shape is moved by 192 units along df, which is three whole units in the 6-bit
        // fixed-point scale.
        Vector2 displace = df.scaled(192).divided(df.length());
        sb.setPosition(center.plus(displace));
        int phi = sb.getLayer();

        if (!normal.isZero()) {
            phi = normal.angle();
        }

        int length = (int) normal.length();
        int h = sb.getHeight();
        int newHeight;
        // The new height keeps the old width:height ratio against the new width. If either
        // dimension is zero, the length is used directly.
        if (sb.getWidth() == 0) {
            newHeight = length;
        } else if (h == 0) {
            newHeight = length;
        } else {
            newHeight = (h * length) / sb.getWidth();
        }

        sb.setWidth(length);
        sb.setHeight(newHeight);
        sb.setSpeed(phi);
        sb.setLayer(length);
        sb.setAngle(angle);

        return displace;
    }
}
