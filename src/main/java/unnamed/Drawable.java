package unnamed;

/**
 * An axis-aligned box body.
 */
public interface Drawable extends Body {

    /**
     * The four corners, in order round the outline.
     */
    Point[] getCornerPoints();
}
