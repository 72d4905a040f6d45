package unnamed;

/**
 * The per-point record of a path ring; TrackLoader skips its stored bytes.
 */
public final class RailPoint {

    /**
     * The record holds no data.
     */
    public RailPoint() {
        super();
    }
}
