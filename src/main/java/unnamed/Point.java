package unnamed;

/**
 * A position in fixed point with 6 fractional bits, where 1 unit is stored as 64.
 */
public final class Point {
    public long x = 0;
    public long y = 0;

    public Point() {
        super();
    }

    /**
     * Whole units, shifted by 6 like the int constructor of Vector2.
     */
    public Point(int _x, int _y) {
        // Point(3, 2) stores (192, 128).
        this((long)_x<<6, (long)_y<<6);
    }

    /**
     * Whole units, each multiplied by scale first; a scale of 1 is the same as Point(x, y).
     */
    public Point(int _x, int _y, int scale) {
        // The cast makes the multiplication long. Point(3, 2, 4) stores (768, 512).
        this((long)_x*scale<<6, (long)_y*scale<<6);
    }

    /**
     * Stores the values raw.
     */
    public Point(long _x, long _y) {
        x = _x;
        y = _y;
    }

    public Point(Point p) {
        this(p.x, p.y);
    }

    /**
     * Returns this so calls can be chained; the same applies to the other set methods.
     */
    public final Point set(Point p) {
        x = p.x;
        y = p.y;
        return this;
    }

    /**
     * Whole units, shifted by 6.
     */
    public final Point set(int _x, int _y) {
        x = (long)_x<<6;
        y = (long)_y<<6;
        return this;
    }

    public final Point set(long _x, long _y) {
        x = _x;
        y = _y;
        return this;
    }

    /**
     * Moves this point by v in place.
     */
    public final Point translate(Vector2 v) {
        x += v.x;
        y += v.y;
        return this;
    }

    /**
     * A new point moved by v; this one is left unchanged.
     */
    public final Point plus(Vector2 v) {
        return new Point(x+v.x, y+v.y);
    }

    /**
     * A new point moved by minus v; this one is left unchanged.
     */
    public final Point subtract(Vector2 v) {
        return new Point(x-v.x, y-v.y);
    }

    /**
     * A new point moved by the raw amounts dx and dy.
     */
    public final Point offset(long dx, long dy) {
        return new Point(x+dx, y+dy);
    }

    public final long distanceSquared(Point p) {
        long dx = p.x-x;
        long dy = p.y-y;
        // The result is in raw squared units: two points 1 unit apart give 4096.
        return dx*dx + dy*dy;
    }

    public final int getX() {
        return Geometry.scaleDown6(x);
    }

    public final int getY() {
        return Geometry.scaleDown6(y);
    }
}
