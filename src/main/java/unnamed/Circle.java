package unnamed;

/**
 * A round body around getCenter.
 */
public interface Circle extends Body {

    /**
     * In whole units.
     */
    int getRadius();
}
