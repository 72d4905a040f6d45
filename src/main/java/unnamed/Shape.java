package unnamed;

/**
 * A Body with a heading, speed and a polygon outline.
 */
public interface Shape extends Body {

    void setHeading(int angle);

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
}
