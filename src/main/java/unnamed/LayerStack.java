/*
 * Paints a back layer, a wall and a front layer in an order fixed at construction from the wall's
 * angle quadrant. Painting happens only after invalidate has marked the stack dirty.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class LayerStack {
    private Layer back;
    private Layer front;
    private Wall middle;
    private boolean reversed;
    private boolean dirty;

    public LayerStack(Layer back, Layer front, Wall middle) {
        this.back = back;
        this.front = front;
        this.middle = middle;
        int angle = middle.getAngle();
        int quadrant = Geometry.quadrant(angle);
        // in quadrants 1 and 2 the front layer is drawn first
        reversed = quadrant == 1 || quadrant == 2;
    }

    public final Wall getMiddle() {
        return middle;
    }

    /**
     * The four arguments are ignored; any call marks the whole stack for repainting.
     */
    public final void invalidate(int i, int j, int k, int l) {
        dirty = true;
        back.markVisible();
        front.markVisible();
    }

    public final void draw(Graphics graphics) {
        if(!dirty)
            return;
        // The flag is cleared before painting, so a second draw without a new invalidate paints
        // nothing.
        dirty = false;
        if(reversed) {
            front.paintSprite(graphics);
            middle.paintSprite(graphics);
            back.paintSprite(graphics);
        } else {
            back.paintSprite(graphics);
            middle.paintSprite(graphics);
            front.paintSprite(graphics);
        }
    }
}
