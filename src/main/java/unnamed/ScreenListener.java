package unnamed;

/**
 * Callbacks a screen receives for visibility, commands and per-frame updates.
 */
public interface ScreenListener {
    void onShow();

    void onHide();

    int getState();

    void reset();

    boolean handleCommand(String cmd);

    void setLevel(int level);

    void update();
}
