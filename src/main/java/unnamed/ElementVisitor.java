package unnamed;

/**
 * The views the portal client (Billing) opens on the game's screen, one callback for each kind of
 * page. Each receives the page's choices (the commands 101..107 it offers).
 */
public interface ElementVisitor {
    void showGrid(String title, String[] captions, int[] images, boolean[] locked, PathInfo[] choices);
    void showList(String title, String[] items, String[] values, int selected, PathInfo[] choices);
    void showText(String title, String body, String imageData, PathInfo[] choices);
    void showForm(String title, String[] labels, String[] values, int[] types, PathInfo[] choices, String[] keys);
    void showTable(String title, int highlight, String[] ranks, String[] names, String[] scores, PathInfo[] choices);
    void showInput(String title, String label, String text, PathInfo[] choices, String key);
    void showProgress(String text, PathInfo[] choices);
    /**
     * Reports the progress, in percent, of the view opened with showProgress.
     */
    void updateProgress(int value);
    /**
     * Opens a message with its choices over the view that is shown.
     */
    void showOverlay(String text, PathInfo[] choices);
}
