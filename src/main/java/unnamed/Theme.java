package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import com.lannolor.agave.MessageSink;

/**
 * Text painter of the game and its screens, in one colour. The art of this build holds no glyph
 * images, so text is drawn with the MIDP system font.
 */
public final class Theme {
    /** Extra pixels between characters, added to getCharWidth by the fixed-advance wrapping. */
    public int charSpacing;
    private int color;
    private Font font;

    /**
     * The colour is fixed at creation; nothing shown changes it afterwards.
     */
    private Theme(int color) {
        this.color = color;
        // Every Theme uses the same small plain system font, whatever its colour.
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    /**
     * The resource reader would give the glyph tables of a bitmap font; the system font needs
     * none, so nothing is read.
     */
    public static void init(MessageSink context) {
    }

    /**
     * glyphCount and glyphCounts (language to glyph count) size a bitmap font; the system font
     * holds every character, so only the colour is kept.
     */
    public static Theme create(int glyphCount, Hashtable glyphCounts, int color) {
        return new Theme(color);
    }

    /**
     * A bitmap font would switch to the glyphs of the language; the system font draws every
     * language as it is.
     */
    public void setLanguage(int language) {
    }

    /** Advance of the widest letter, so that a line of that many characters always fits. */
    public int getCharWidth() {
        return font.charWidth('W');
    }

    public int stringWidth(String s) {
        return font.stringWidth(s);
    }

    public int getHeight() {
        return font.getHeight();
    }

    /**
     * Draws s in the painter's colour. The anchor takes Graphics flags; VCENTER, which drawString
     * refuses, is turned into TOP half a line higher.
     */
    public void drawText(Graphics g, String s, int x, int y, int anchor) {
        if ((anchor & Graphics.VCENTER) != 0) {
            anchor = (anchor & ~Graphics.VCENTER) | Graphics.TOP;
            // For example, a 14-pixel font drawn at y 100 is drawn with TOP at 93.
            y -= font.getHeight() / 2;
        }
        // The font and colour stay set on g after the call, so later drawing on g uses them too.
        g.setFont(font);
        g.setColor(color);
        g.drawString(s, x, y, anchor);
    }
}
