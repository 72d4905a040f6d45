package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Base of the frame sprites: a rectangle with a top-left position, a size and a visibility flag.
 */
public abstract class Sprite2 {
    /**
     * Top-left corner. Any class in this package may set it directly, not only through
     * setPosition.
     */
    int x;
    int y;
    int width;
    int height;
    boolean visible = true;

    Sprite2(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public final int getX() {
        return x;
    }

    public final int getY() {
        return y;
    }

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * Subclasses draw at x, y. The base class itself never reads visible.
     */
    public abstract void paint(Graphics g);
}
