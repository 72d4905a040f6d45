/*
 * Loads a PNG into an array of 16-bit pixels through the Nokia DirectGraphics API, and later draws
 * rectangles from it with one of eight manipulation codes.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.IOException;

import com.lannolor.agave.Screen;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PixelSprite {
    private short[] pixels;
    private int width;
    private int height;

    private PixelSprite(short[] pixels, int width, int height) {
        this.pixels = pixels;
        this.width = width;
        this.height = height;
    }

    /**
     * Builds the path as "/" plus resource plus ".png", so "car" becomes "/car.png".
     */
    public static PixelSprite load(String resource) {
        StringBuffer buffer;
        (buffer = new StringBuffer("/")).append(resource);
        buffer.append(".png");
        String path = buffer.toString();
        Image image = null;

        for(int i = 0; i < Screen.resourceNames.length && !Screen.resourceNames[i].equals(resource); ++i) {
        }

        try {
            image = Image.createImage(path);
        } catch (IOException e) {
            e.printStackTrace();
        }

        int imageWidth = image.getWidth();
        int imageHeight = image.getHeight();
        // An image loaded from a resource is immutable and cannot supply a Graphics, so it is
        // drawn into a new mutable image of the same size, which DirectGraphics can read.
        Image copy = DirectUtils.createImage(imageWidth, imageHeight, 0);
        Graphics copyGraphics = copy.getGraphics();
        copyGraphics.drawImage(image, 0, 0, 20);
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(copyGraphics);
        short[] data = new short[imageWidth * imageHeight];
        // Reads the whole image row by row into data with scanlength imageWidth, in the same
        // format code 4444 that drawTransformed uses to draw it back.
        directGraphics.getPixels(data, 0, imageWidth, 0, 0, imageWidth, imageHeight, 4444);
        return new PixelSprite(data, imageWidth, imageHeight);
    }

    public final int getWidth() {
        return this.width;
    }

    public final int getHeight() {
        return this.height;
    }

    /**
     * Draws the w by h block whose top-left is (x, y) in the stored pixels at (dx, dy) on g.
     */
    public final void drawTransformed(Graphics g, int x, int y, int w, int h, int rot, int dx, int dy) {
        // Row-major index of (x, y): width 64 with x 16 and y 8 gives 16 + 64 * 8 = 528. The full
        // width is passed as scanlength, so each row of the block comes from the next row of the
        // image.
        int offset = x + this.width * y;
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
        int manipulation;
        // rot values 0 to 7 select a manipulation code, and any other value draws without one, as
        // 0 does.
        switch (rot) {
            case 0:
                manipulation = 0;
                break;
            case 1:
                manipulation = 16384;
                break;
            case 2:
                manipulation = 8192;
                break;
            case 3:
                manipulation = 180;
                break;
            case 4:
                manipulation = 8462;
                break;
            case 5:
                manipulation = 270;
                break;
            case 6:
                manipulation = 90;
                break;
            case 7:
                manipulation = 8282;
                break;
            default:
                manipulation = 0;
                break;
        }

        directGraphics.drawPixels(this.pixels, true, offset, this.width, dx, dy, w, h, manipulation, 4444);
    }
}
