package unnamed;

/**
 * Callbacks the portal client (Billing) makes to the game: portal done, exit asked, purchase
 * result, links to open and the play counter.
 */
public interface ScreenListener {
    void onLoaded();

    void onExitRequested();

    int getPlayCount();

    void resetPlayCount();

    boolean openUrl(String url);

    void onPurchaseResult(int result);

    void incrementPlayCount();
}
