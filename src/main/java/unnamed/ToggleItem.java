/*
 * A two-state menu item drawn from the shared RingMenu sprite table. Index 0 of sprites and frames
 * serves the unchecked state and index 1 the checked state. setState switches between the two.
 * paint uses both the sprite and the frame of the current state, while getWidth and getHeight use
 * the current sprite, so the item's size follows its state. toString returns the label set by
 * setLabel.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ToggleItem extends ItemPart {

    private int[] frames;
    private int[] sprites;
    private boolean selected = false;
    private String label;

    public ToggleItem(int uncheckedSprite, int uncheckedFrame, int checkedSprite, int checkedFrame, int flags) {
        super(100);
        sprites = new int[] { uncheckedSprite, checkedSprite };
        frames = new int[] { uncheckedFrame, checkedFrame };
    }

    public void setLabel(String text) {
        label = text;
    }

    public void initDefaults(int flags, int wide, int mode, int trans) {
        // Sets fixed pairs: unchecked uses sprite 1 with frame 16 and checked uses sprite 2 with
        // frame 13. None of the arguments affect them.
        frames = new int[] { 16, 13 };
        sprites = new int[] { 1, 2 };
    }

    public void setFrames(int[] frameIds) {
        // The array is stored as given; paint reads index 0 or 1, so it needs at least two
        // entries.
        frames = frameIds;
    }

    public void paint(Graphics g) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        g.clipRect(getX(), getY(), getWidth(), getHeight());
        int frameIndex = 0;
        int spriteIndex = sprites[0];
        if (selected) {
            frameIndex = 1;
            spriteIndex = sprites[1];
        }
        RingMenu.sprites[spriteIndex].setPosition(getX(), getY());
        RingMenu.sprites[spriteIndex].setFrame(frames[frameIndex]);
        RingMenu.sprites[spriteIndex].paint(g);
        g.setClip(clipX, clipY, clipW, clipH);
    }

    public void setState(int state) {
        // State 1 checks the item, states 2 and 3 uncheck it, and any other value leaves it as it
        // was.
        switch (state) {
            case 1:
                selected = true;
                return;
            case 2:
                selected = false;
                return;
            case 3:
                selected = false;
                return;
        }
    }

    public void setData(Object data) {
    }

    public int getWidth() {
        int index;
        if (selected) {
            index = sprites[1];
        } else {
            index = sprites[0];
        }
        return RingMenu.sprites[index].getWidth();
    }

    public int getHeight() {
        int index;
        if (selected) {
            index = sprites[1];
        } else {
            index = sprites[0];
        }
        return RingMenu.sprites[index].getHeight();
    }

    public int getAltWidth() {
        // This always measures the checked sprite, whatever the current state.
        return RingMenu.sprites[sprites[1]].getWidth();
    }

    public String toString() {
        return label;
    }
}
