/*
 * A Body that also exposes its two endpoints and the segment vector between them.
 */
package unnamed;

public interface Obstacle2 extends Body {

    Point[] getEndpoints();
    Vector2 getSegment();

}
