package unnamed;

/**
 * One choice of a portal page: the command it sends (101..107), its label and the page it leads
 * to.
 */
public final class PathInfo {
    public final int id;
    public final String label;
    /**
     * The page path is package-private, unlike id and label.
     */
    final String path;

    public PathInfo(int id, String label, String path) {
        this.id = id;
        this.label = label;
        this.path = path;
    }
}
