package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * One cell of a CellGroup row: its place, its size and the share of the row width it takes.
 * Alignment bits: 1 centres and 8 right-aligns horizontally, 2 centres and 64 bottom-aligns
 * vertically.
 */
public abstract class ItemPart {
    /**
     * While the owner is null, invalidate does nothing.
     */
    public CellGroup owner;
    private int percent;
    private int x;
    private int y;
    private int width;
    private int height;
    /**
     * This holds whatever bits align was given; they are not checked.
     */
    private int alignment;
    private boolean enabled;

    /**
     * The percent is kept as given. Values outside 1..100 are accepted and mean the part keeps its
     * own width.
     */
    public ItemPart(int percent) {
        this.percent = percent;
    }

    /** Share of the row width in percent; outside 1..100 the part keeps its own width. */
    public final int getPercent() {
        return percent;
    }

    /** Height the content needs; the row takes the tallest span of its parts. */
    public int getSpan() {
        // By default this is the stored height. Parts whose content needs more override it.
        return height;
    }

    /** Non-positive values keep the current size. */
    public void setSize(int width, int height) {
        if (width > 0) {
            this.width = width;
        }
        if (height > 0) {
            this.height = height;
        }
    }

    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public final int getX() {
        return x;
    }

    public final int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void align(int alignment) {
        this.alignment = alignment;
    }

    public final int getAlignment() {
        return alignment;
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** The flag CellGroup.setEnabled sets on every part of a row, e.g. a ticked list entry. */
    public final boolean isChecked() {
        return enabled;
    }

    /** Fits the part to its row again after its content changed. */
    protected final void invalidate() {
        if (owner != null) {
            // Non-positive sizes, as with setSize here, presumably mean the row keeps its size and
            // only refits.
            owner.resize(-1, -1);
        }
    }

    public abstract void paint(Graphics g);

    /** 1 marks the part selected, 2 and 3 plain. */
    public abstract void setState(int state);

    public abstract void setData(Object data);
}
