/*
 * Stand-in for com.nokia.mid.ui.DirectGraphics of the Nokia UI API, which MicroEmulator does not
 * serve. Only the members PixelSprite calls: 16-bit pixels in format 4444 (TYPE_USHORT_4444_ARGB),
 * drawn with flips (8192 horizontal, 16384 vertical) and counter-clockwise rotations (90, 180,
 * 270) through Graphics.drawRGB, and read back with Image.getRGB.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectGraphics {
    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    /**
     * Draws width x height pixels taken from pixels at offset, rows scanlength apart, with the
     * top-left of the turned block at x, y. The rotation is applied first, then the flips.
     */
    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
            int x, int y, int width, int height, int manipulation, int format) {
        int rotation = manipulation & 0x1FFF;
        boolean turned = rotation == 90 || rotation == 270;
        int outW = turned ? height : width;
        int outH = turned ? width : height;
        int[] rgb = new int[outW * outH];
        for (int sy = 0; sy < height; sy++) {
            for (int sx = 0; sx < width; sx++) {
                int dx;
                int dy;
                switch (rotation) {
                    case 90:
                        dx = sy;
                        dy = width - 1 - sx;
                        break;
                    case 180:
                        dx = width - 1 - sx;
                        dy = height - 1 - sy;
                        break;
                    case 270:
                        dx = height - 1 - sy;
                        dy = sx;
                        break;
                    default:
                        dx = sx;
                        dy = sy;
                        break;
                }
                if ((manipulation & 8192) != 0) {
                    dx = outW - 1 - dx;
                }
                if ((manipulation & 16384) != 0) {
                    dy = outH - 1 - dy;
                }
                // format is ignored, so pixels are always read as 4444; the Nokia API also takes
                // other formats.
                int p = pixels[offset + sy * scanlength + sx] & 0xFFFF;
                int argb = ((p >> 12) & 0xF) * 0x11000000 + ((p >> 8) & 0xF) * 0x110000
                        + ((p >> 4) & 0xF) * 0x1100 + (p & 0xF) * 0x11;
                if (!transparency) {
                    argb |= 0xFF000000;
                }
                rgb[dy * outW + dx] = argb;
            }
        }
        g.drawRGB(rgb, 0, outW, x, y, outW, outH, transparency);
    }

    /**
     * Reads the block at x, y (in translated coordinates) into pixels in format 4444.
     */
    public void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width,
            int height, int format) {
        int[] rgb = new int[width * height];
        // Reads the last created image, where the Nokia API reads the Graphics target.
        DirectUtils.lastImage.getRGB(rgb, 0, width, x + g.getTranslateX(), y + g.getTranslateY(),
                width, height);
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int c = rgb[row * width + col];
                pixels[offset + row * scanlength + col] = (short) (((c >>> 28) << 12)
                        | (((c >> 20) & 0xF) << 8) | (((c >> 12) & 0xF) << 4) | ((c >> 4) & 0xF));
            }
        }
    }
}
