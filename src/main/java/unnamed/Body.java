package unnamed;

/**
 * Anything the collision engines work on. getType picks the engine (see Geometry.pairShapeCode):
 * 1 a rotated box (Shape), 2 an axis-aligned box (Drawable), 3 a segment (Obstacle2) and 4 a
 * circle (Circle). Points and vectors are in fixed point (times 64).
 */
public interface Body {

    /**
     * A handler casts by this value, so it must match the class: 1 Shape, 2 Drawable, 3 Obstacle2,
     * 4 Circle.
     */
    int getType();

    /**
     * The motion of the body in this step; a zero vector for bodies that do not move.
     */
    Vector2 getVector();

    /**
     * The weight of the body in a collision; 99999 marks a body that is never pushed.
     */
    int getMass();

    /**
     * The percent of the impact speed given back in a collision (0 stops dead, 100 bounces fully).
     */
    int getPriority();

    Point getCenter();

    /**
     * The min and max corners of the box the body covers in this step.
     */
    Point[] getBounds();

    void setPosition(Point position);
}
