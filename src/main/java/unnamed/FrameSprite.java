/*
 * Cuts a sheet image into equal frames laid out row by row and draws one chosen frame at the
 * sprite's position. Each constructor first sets up the frame table in initFrames, then resets the
 * orientation region and the transform; those two steps read frameW, frameH, width and height, so
 * that order matters. setFrame picks a position in sequence, and paint maps that position through
 * sequence to the frame's source corner in the sheet, handing transform to the sheet's draw call.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class FrameSprite extends Sprite2 {

    ImageCache sheet;
    int frameCount;
    private int[] frameX;
    private int[] frameY;
    private int frameW;
    private int frameH;
    int[] sequence;
    private int sequenceIndex;
    int regionX;
    int regionY;
    int orientW;
    int orientH;
    int transform;

    public FrameSprite(ImageCache image) {
        super(image.getWidth(), image.getHeight());
        // The whole image is one frame here, so frameCount is 1 and sequence is {0}.
        initFrames(image, image.getWidth(), image.getHeight(), false);
        resetOrientation();
        applyTransform(0);
    }

    public FrameSprite(ImageCache image, int frameW, int frameH) {
        super(frameW, frameH);
        // The positive check runs first, so a zero size throws IllegalArgumentException rather
        // than dividing by zero. The sheet must divide exactly: a 64x32 sheet with 16x16 frames
        // gives 4 columns, 2 rows and 8 frames, while a width of 20 is rejected because 64 % 20 is
        // 4.
        if (frameW <= 0 || frameH <= 0 ||
            image.getWidth() % frameW != 0 ||
            image.getHeight() % frameH != 0) {
            throw new IllegalArgumentException(
                "Sprite " + image.key +
                " (iw:" + String.valueOf(image.getWidth()) +
                ",ih:" + String.valueOf(image.getHeight()) +
                ", frameSize:" + String.valueOf(frameW) + "," + String.valueOf(frameH) + ")");
        }
        initFrames(image, frameW, frameH, false);
        resetOrientation();
        applyTransform(0);
    }

    public final void setReferencePosition(int x, int y) {
        // With transform 0, both transform calls return 0, so the reference point is the top-left
        // corner. Under transform 2 the x offset would be frameW - 1.
        this.x = x - transformX(0, 0, transform);
        this.y = y - transformY(0, 0, transform);
    }

    public void setFrame(int index) {
        // The index is a position in sequence, not a frame number in the sheet; paint looks up
        // sequence[index] to find the frame.
        if (index < 0 || index >= sequence.length) {
            throw new IndexOutOfBoundsException(
                "setFrame frameSequence.length: " + sequence.length +
                ", sequenceIndex: " + index +
                ", " + sheet.key);
        }
        sequenceIndex = index;
    }

    public void paint(Graphics g) {
        if (g == null) {
            throw new NullPointerException();
        }
        // A null Graphics throws even when the sprite is hidden, because that check comes first.
        if (visible) {
            sheet.draw(g,
                frameX[sequence[sequenceIndex]], frameY[sequence[sequenceIndex]],
                frameW, frameH,
                transform, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    private void initFrames(ImageCache image, int frameW, int frameH, boolean flag) {
        int totalW = image.getWidth();
        int totalH = image.getHeight();
        int cols = totalW / frameW;
        int rows = totalH / frameH;
        sheet = image;
        this.frameW = frameW;
        this.frameH = frameH;
        frameCount = cols * rows;
        frameX = new int[frameCount];
        frameY = new int[frameCount];
        sequenceIndex = 0;
        sequence = new int[frameCount];
        int i = 0;
        // Frames are numbered left to right, then top to bottom: with 16x16 frames on a 64-wide
        // sheet, frame 5 is at (16, 16).
        for (int y = 0; y < totalH; y += frameH) {
            for (int x = 0; x < totalW; x += frameW) {
                frameX[i] = x;
                frameY[i] = y;
                sequence[i] = i;
                i++;
            }
        }
    }

    private void resetOrientation() {
        regionX = 0;
        regionY = 0;
        // The region covers the full size that the superclass constructor was given.
        orientW = width;
        orientH = height;
    }

    // resets the transform to none while keeping the reference pixel in place
    private void applyTransform(int newTransform) {
        // Shifts x and y by the reference offset under the old transform minus the offset under no
        // transform. Leaving transform 2 with a 16-wide frame adds 15 to x.
        x += transformX(0, 0, transform) - transformX(0, 0, 0);
        y += transformY(0, 0, transform) - transformY(0, 0, 0);
        int target = 0;
        // Cases 4 to 7 swap width and height for a quarter-turned frame. Because target is 0,
        // width and height become frameW and frameH.
        switch (target) {
            case 0:
            case 1:
            case 2:
            case 3:
                width = frameW;
                height = frameH;
                break;
            case 4:
            case 5:
            case 6:
            case 7:
                width = frameH;
                height = frameW;
                break;
            default:
                throw new IllegalArgumentException();
        }
        transform = 0;
    }

    private int transformX(int col, int row, int transform) {
        // Gives the x offset of pixel (col, row) of the plain frame under the transform. Cases 0
        // and 1 keep col, 2 and 3 mirror it across frameW, 4 and 6 use row, and 5 and 7 mirror row
        // across frameH. Any value outside 0 to 7 throws.
        switch (transform) {
            case 0:
            case 1:
                return col;
            case 2:
            case 3:
                return frameW - col - 1;
            case 4:
            case 6:
                return row;
            case 5:
            case 7:
                return frameH - row - 1;
            default:
                throw new IllegalArgumentException();
        }
    }

    private int transformY(int col, int row, int transform) {
        // This is the y counterpart of transformX. Cases 0 and 2 keep row, 1 and 3 mirror it
        // across frameH, 4 and 5 use col, and 6 and 7 mirror col across frameW.
        switch (transform) {
            case 0:
            case 2:
                return row;
            case 1:
            case 3:
                return frameH - row - 1;
            case 4:
            case 5:
                return col;
            case 6:
            case 7:
                return frameW - col - 1;
            default:
                throw new IllegalArgumentException();
        }
    }
}
