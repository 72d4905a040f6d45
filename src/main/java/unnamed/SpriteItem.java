/*
 * A menu item part that shows one frame of a FrameSprite inside a box two pixels larger than the
 * sprite. paint clips to the item, selects the frame and draws at an offset that align works out
 * from the alignment bits. setSize and setData both run align again, so the offset follows any
 * change of size or sprite.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SpriteItem extends ItemPart {

    private FrameSprite sprite;
    private int anchor;
    private int tick;
    private int offsetY;
    private int offsetX;
    private int frameIndex;

    public SpriteItem(int imageId, int flags) {
        super(flags);
        anchor = 0;
        tick = 0;
        sprite = com.lannolor.agave.Screen.createImageBox(imageId);
        // The extra 2 leaves one pixel on each side, matching the default offset of 1 that align
        // sets.
        setSize(sprite.getWidth() + 2, sprite.getHeight() + 2);
    }

    public SpriteItem(FrameSprite sprite, int flags) {
        super(flags);
        anchor = 0;
        tick = 0;
        this.sprite = sprite;
        setSize(this.sprite.getWidth() + 2, this.sprite.getHeight() + 2);
    }

    public void paint(Graphics g) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        g.clipRect(getX(), getY(), getWidth(), getHeight());
        sprite.setFrame(frameIndex);
        sprite.setPosition(getX() + offsetX, getY() + offsetY);
        sprite.paint(g);
        // Restoring the saved clip stops this item's clip from limiting whatever is painted after
        // it.
        g.setClip(clipX, clipY, clipW, clipH);
    }

    public void align(int align) {
        super.align(align);
        offsetY = 1;
        offsetX = 1;
        if ((getAlignment() & 1) != 0) {
            // Bit 1 centres and bit 8 right-aligns; the subtraction happens before the shift. An
            // item 34 wide with a 20-wide sprite gives offset 7 when centred and 13 when
            // right-aligned.
            offsetX = getWidth() - sprite.getWidth() >> 1;
        } else if ((getAlignment() & 8) != 0) {
            offsetX = getWidth() - 1 - sprite.getWidth();
        }
        if ((getAlignment() & 2) != 0) {
            // Bit 2 centres vertically and bit 64 aligns to the bottom, worked out the same way as
            // x.
            offsetY = getHeight() - sprite.getHeight() >> 1;
        } else if ((getAlignment() & 64) != 0) {
            offsetY = getHeight() - 1 - sprite.getHeight();
        }
    }

    public void setSize(int width, int height) {
        super.setSize(width, height);
        align(getAlignment());
    }

    public void setFrameIndex(int index) {
        frameIndex = index;
    }

    public void setState(int state) {
    }

    public void setData(Object data) {
        sprite = (FrameSprite) data;
        setSize(sprite.getWidth() + 2, sprite.getHeight() + 2);
        invalidate();
    }

    public String toString() {
        return sprite.toString();
    }
}
