package unnamed;

/**
 * A Body with a heading, speed and a polygon outline.
 */
public interface Shape extends Body {

    void setAngle(int angle);

    void setSpeed(int speed);

    int getLayer();

    long getDuration();

    /**
     * The flag selects a cached corner array.
     */
    Point[] getCorners(boolean cached);

    Vector2 getVelocity();

    Vector2 getPosition();

    long getRadius();

    /**
     * The speed along the heading; in a collision Geometry scales it by the change of getWidth.
     */
    int getHeight();

    int getWidth();

    void setHeight(int value);

    void setWidth(int value);

    void setLayer(int value);
}
