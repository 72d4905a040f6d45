package unnamed;

/**
 * A node of a parsed document: the line it starts on and the element it belongs to.
 */
public class Node {
    int line;
    /**
     * Both fields are package-private and are set only by the constructor here.
     */
    Element parent;

    public Node(int line, Element parent) {
        this.line = line;
        this.parent = parent;
    }
}
