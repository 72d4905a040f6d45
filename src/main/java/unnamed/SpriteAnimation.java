/*
 * Animated sprite whose frames are rectangles on a sheet, read by a static decoder as a flat array
 * of four values per frame. The sequence maps play positions to frames. paint draws the current
 * frame's rectangle from frameRects, and setFrame copies the same rectangle from frameRectsCopy
 * into the region and size fields.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import com.lannolor.agave.MessageSink;

public final class SpriteAnimation extends FrameSprite {
    private int frameRects[];
    private int frameRectsCopy[];
    private int frameIndex;
    private static MessageSink decoder;

    public SpriteAnimation(ImageCache imageCache, String name) {
        super(imageCache);
        try {
            // The decoder must be set through setDecoder before any instance is built. Any failure
            // is printed and thrown on, so no sprite without frames is built.
            frameRects = decoder.readShortArray( name);
            frameRectsCopy = new int[frameRects.length];
            System.arraycopy(frameRects, 0, frameRectsCopy, 0, frameRects.length);

            // Values past the last full group of four are ignored. Example: 12 values give 3
            // frames, and frame 2 uses entries 8 to 11.
            frameCount = frameRects.length / 4;

            sequence = new int[frameCount];
            // Fills the sequence as the identity, so position i shows frame i.
            for(int i = 0; i < frameCount; sequence[i] = i++);

            frameIndex = 0;
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e.toString());
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e.toString());
        }
    }

    public static void setDecoder(MessageSink d) {
        decoder = d;
    }

    public final void paint(Graphics graphics) {
        if(graphics == null)
            throw new NullPointerException();
        if(visible) {
            // The anchor 20 is Graphics.TOP | LEFT (16 + 4), so x and y are the top-left corner.
            sheet.draw(graphics, frameRects[sequence[frameIndex]*4], frameRects[(sequence[frameIndex]*4)+1], frameRects[(sequence[frameIndex]*4)+2], frameRects[(sequence[frameIndex]*4)+3], transform, x, y, 20);
        }
    }

    public final void setFrame(int frame) {
        if(frame >= 0 && frame < frameCount) {
            frameIndex = frame;
            // Shifting left by 2 is the same times 4 used in paint, and both arrays hold the same
            // values from construction.
            this.regionX = frameRectsCopy[(sequence[frameIndex]<<2)];
            this.regionY = frameRectsCopy[(sequence[frameIndex]<<2) + 1];
            this.orientW = frameRectsCopy[(sequence[frameIndex]<<2) + 2];
            this.orientH = frameRectsCopy[(sequence[frameIndex]<<2) + 3];
        } else {
            throw new IndexOutOfBoundsException("setFrame index out of bound " + frame);
        }
    }
}
