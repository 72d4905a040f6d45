/*
 * Two-dimensional vector in fixed point with 64 units per whole, the scale the int constructor
 * applies. Length and squared length are cached; every in-place operation that can change them
 * clears the cache, while direct writes to x or y do not. The parent vector is the base that
 * rotations turn from. By default it is SCREEN_WIDTH, a 640-long vector along x, whose rotated
 * result is then rescaled to this vector's own length.
 */
package unnamed;

public final class Vector2 {
    /**
     * Built through the int constructor, so it is (64, 0), one unit long.
     */
    private static final Vector2 UNIT_X = new Vector2(1, 0);
    private static final Vector2 SCREEN_WIDTH = new Vector2(640, 0L);
    public long x = 0;
    public long y = 0;
    private long cachedLength = 0;
    private long cachedLengthSq = 0;
    private Vector2 parent;
    private boolean lengthValid = false;
    private boolean lengthSqValid = false;
    /**
     * Shared by every instance as working space for rejectInto.
     */
    private static final Vector2 scratch = new Vector2();


    public Vector2() {
        super();
        parent = SCREEN_WIDTH;
    }

    public Vector2(int _sx, int _sy) {
        this((long)_sx<<6, (long)_sy<<6);
    }

    public Vector2(long _sx, long _sy) {
        this();
        x = _sx;
        y = _sy;
    }

    public Vector2(Point start, Point end) {
        this();
        x = end.x - start.x;
        y = end.y - start.y;
    }

    private Vector2(Vector2 parent) {
        this();
        this.parent = parent;
    }

    public final Vector2 copyFrom(Vector2 v) {
        // reset runs first so the cache is cleared, and the source's parent is then copied too.
        reset();
        x = v.x;
        y = v.y;
        this.parent = v.parent;
        return this;
    }

    public final Vector2 set(Point start, Point end) {
        reset();
        x = end.x - start.x;
        y = end.y - start.y;
        return this;
    }

    public final Vector2 set(long a, long b) {
        reset();
        x = a;
        y = b;
        return this;
    }

    private void reset() {
        cachedLength = 0;
        cachedLengthSq = 0;
        lengthValid = false;
        lengthSqValid = false;
        this.parent = SCREEN_WIDTH;
    }

    private void invalidateCache() {
        lengthValid = false;
        lengthSqValid = false;
    }

    public final void pushState() {
        // Saves the current value as the parent, so later rotations turn from this snapshot
        // instead of from SCREEN_WIDTH.
        parent = new Vector2();
        parent.copyFrom(this);
    }

    public final long length() {
        if(!lengthValid) {
            lengthValid = true;
            cachedLength = Geometry.isqrt(lengthSquared());
        }
        return cachedLength;
    }

    public final long lengthSquared() {
        if(!lengthSqValid) {
            lengthSqValid = true;
            cachedLengthSq = dot(this);
        }
        return cachedLengthSq;
    }

    public final Vector2 perpendicular() {
        return new Vector2(-this.y, this.x);
    }

    public final Vector2 rotate90() {
        long tmp = x;
        // The cache is left alone because a quarter turn keeps the length.
        x = -y;
        y = tmp;
        return this;
    }

    public final Vector2 rotatedBy(int angle) {
        Vector2 ret = new Vector2(parent);
        // The result is the parent turned, not this vector's current value.
        ret.x = Geometry.scaleByCosLong(angle, parent.x) + Geometry.scaleBySinLong(angle, parent.y);
        ret.y = -Geometry.scaleBySinLong(angle, parent.x) + Geometry.scaleByCosLong(angle, parent.y);
        if(parent == SCREEN_WIDTH) {
            // Swaps the parent's 640 length for this vector's length. Example: a turned (0, 640)
            // with length 128 becomes (0, 128).
            ret.scaleInPlace(length()).divideInPlace(640L);
        }
        return ret;
    }

    public final Vector2 rotateBy(int angle) {
        // The length is read before x and y are overwritten, because the rescale needs the old
        // length; the cached lengths are then dropped.
        long len = length();
        invalidateCache();
        x = Geometry.scaleByCosLong(angle, parent.x) + Geometry.scaleBySinLong(angle, parent.y);
        y = -Geometry.scaleBySinLong(angle, parent.x) + Geometry.scaleByCosLong(angle, parent.y);
        if(parent == SCREEN_WIDTH) {
            scaleInPlace(len).divideInPlace(640L);
        }
        return this;
    }

    public final Vector2 projectOnto(Vector2 target) {
        // Returns the projection of target onto this vector, the direction every caller measures
        // along. Divides by this vector's squared length, so a zero vector throws
        // ArithmeticException.
        return this.scaled(this.dot(target)).divideInPlace(this.lengthSquared());
    }

    public final Vector2 rejectInto(Vector2 v) {
        // Writes into v the same projection projectOnto returns, without allocating; v's old value
        // is lost. A zero vector divides by zero.
        long scale = lengthSquared();
        scratch.copyFrom(this).scaleInPlace(dot(v)).divideInPlace(scale);
        return v.copyFrom(scratch);
    }

    public final long dot(Vector2 v) {
        return x * v.x + y * v.y;
    }

    public final long cross(Vector2 v) {
        return x * v.y - y * v.x;
    }

    public final Vector2 scaled(long s) {
        return new Vector2(x*s, y*s);
    }

    public final Vector2 scaleInPlace(long s) {
        invalidateCache();
        this.x = x*s;
        this.y = y*s;
        return this;
    }

    public final Vector2 divided(long s) {
        // Long division truncates toward zero. Example: (-3, 5) / 2 gives (-1, 2).
        return new Vector2(x/s, y/s);
    }

    public final Vector2 divideInPlace(long s) {
        invalidateCache();
        this.x = x/s;
        this.y = y/s;
        return this;
    }

    public final Vector2 addInPlace(Vector2 v) {
        invalidateCache();
        this.x = x+v.x;
        this.y = y+v.y;
        return this;
    }

    /**
     * Scales this vector in place to unit length, which is 64. A zero vector divides by zero.
     */
    public final Vector2 normalize() {
        long len = length();
        return scaleInPlace(64L).divideInPlace(len);
    }

    public final Vector2 minus(Vector2 v) {
        return new Vector2(this.x-v.x, this.y-v.y);
    }

    public final boolean isZero() {
        if(x == 0 && y == 0)
            return true;
        else return false;
    }

    public final int cosTo(Vector2 v) {
        long dot = dot(v);
        // Cosine scaled by 65536. Example: (64,0) with (64,0): 4096 << 16 = 268435456, divided by
        // 64*64 = 4096, gives 65536. With (0,64) it gives 0. A zero-length vector divides by zero.
        long scale = (dot << 16) / (length() * v.length());
        return (int)scale;
    }

    public final int angle() {
        long dot = dot(UNIT_X);
        long scale = (dot << 16) / (length() * UNIT_X.length());
        int angle = Geometry.inverseSin(scale);
        // Angles with positive y are mirrored to 360 minus the angle; angleTo has no such step.
        if(y > 0) angle = 360-angle;
        return angle;
    }

    public final int angleTo(Vector2 v) {
        long dot = dot(v);
        long scale = (dot << 16) / (length() * v.length());
        return Geometry.inverseSin(scale);
    }

    public final int xInt() {
        return Geometry.scaleDown6(x);
    }

    public final int yInt() {
        return Geometry.scaleDown6(y);
    }

    public final String toString() {
        return (new StringBuffer()).append("[").append(this.x).append(",").append(this.y).append("]::[").append(Geometry.scaleDown6(this.x)).append(",").append(Geometry.scaleDown6(this.y)).append("]").toString();
    }
}
