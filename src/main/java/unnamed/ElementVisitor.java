package unnamed;

/**
 * Callbacks for each kind of parsed element. Most of them receive the key and the path information
 * of the element being visited.
 */
public interface ElementVisitor {
    void visitIntFields(String key, String[] names, int[] values, boolean[] flags, PathInfo[] pathInfo);
    void visitStringFields(String key, String[] keys, String[] values, int count, PathInfo[] pathInfo);
    void visitPair(String key, String value, String extra, PathInfo[] pathInfo);
    void visitMixed(String key, String[] names, String[] values, int[] extra, PathInfo[] pathInfo, String[] flags);
    void visitTable(String key, int count, String[] names, String[] types, String[] values, PathInfo[] pathInfo);
    void visitNamed(String key, String value, String extra, PathInfo[] pathInfo, String fmt);
    void visitBlock(String key, PathInfo[] pathInfo);
    /**
     * Reports the nesting depth of the elements that follow.
     */
    void visitLevel(int depth);
    /**
     * Closes the element opened with the same key.
     */
    void visitEnd(String key, PathInfo[] pathInfo);
}
