/*
 * Abstract base for a list of option strings with bit flags, an enabled state, a volume that
 * starts at 50, a listener screen and a content type; subclasses supply layout and focus handling.
 * play is the driving call: it may skip when its flag is set, and otherwise it focuses, waits 50
 * ms and then lays out.
 */
package unnamed;

public abstract class MenuItem implements com.lannolor.agave.ItemList {

    protected SceneItem screen;
    protected String[] options;
    protected boolean enabled;
    protected int volume;
    private int flags;
    protected String contentType;
    protected int selected;
    protected int count;

    public MenuItem() {
        selected = 0;
        count = 0;
        enabled = false;
        volume = 50;
        // This second assignment wins, so getSelectedIndex reports -1 until a subclass changes
        // selected.
        selected = -1;
    }

    public final void setTracks(String[] items, int flags) {
        options = items;
        this.flags = flags;
    }

    protected final boolean hasFlag(int flag) {
        return (flags & flag) != 0;
    }

    public final void setEnabled(boolean state) {
        enabled = state;
    }

    public final void setListener(SceneItem screen) {
        this.screen = screen;
    }

    public final void setVolume(int level) {
        volume = level;
    }

    public final void setContentType(String type) {
        contentType = type;
    }

    public final int getSelectedIndex() {
        return selected;
    }

    public final boolean isEnabled() {
        return enabled;
    }

    public final synchronized void play(int index, int value, boolean flag) {
        // With flag set, play returns early unless selected equals count. Being synchronized, two
        // plays on one item cannot interleave their focus, wait and layout steps.
        if (flag && (selected == count) == false) {
            return;
        }
        setFocused(true);
        try {
            Thread.sleep(50L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        layout(index, value);
    }

    protected abstract void layout(int index, int count);

    protected abstract void setFocused(boolean focused);
}
