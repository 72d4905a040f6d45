/*
 * Stand-in for com.nokia.mid.ui.DirectUtils of the Nokia UI API, which MicroEmulator does not
 * serve. Only the members PixelSprite calls, working on MIDP images and Graphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {
    // A MIDP Graphics does not name the image it draws on, so getPixels reads the image that
    // createImage made last (PixelSprite draws on it and reads it back at once).
    static Image lastImage;

    /**
     * A mutable image filled with the colour. MIDP mutable images are opaque, so the alpha of
     * argb is dropped.
     */
    public static Image createImage(int width, int height, int argb) {
        Image image = Image.createImage(width, height);
        Graphics g = image.getGraphics();
        g.setColor(argb & 0xFFFFFF);
        g.fillRect(0, 0, width, height);
        lastImage = image;
        return image;
    }

    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics(g);
    }
}
