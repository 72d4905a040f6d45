/*
 * Wraps a cell's text into lines at the width it is given and paints them with a colour chosen by
 * state and placed by the cell's alignment bits. The line array is rebuilt whenever a positive
 * width arrives through setSize or new text through setData. getSpan derives the height from that
 * array, so lines must be set before getSpan or paint runs.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Menu cell showing text wrapped to the cell width. Type 1 draws with the given Font, type 2 with
 * the Theme. The colour follows the state: slot 1 for state 1 (selected), slot 2 otherwise.
 */
public final class TextLabel extends ItemPart {
    private String text;
    private int type;
    private Font font;
    private Theme theme;
    private String[] lines;
    private int color1 = 0xFFFFFFFF;
    private int color2 = 0xFFFFFFFF;
    /**
     * State 2 paints with color2 until setState(1) switches to color1.
     */
    private int state = 2;

    public TextLabel(String text, int type, Font font, Theme theme, int percent) {
        super(percent);
        this.text = text;
        this.type = type;
        this.font = font;
        this.theme = theme;
        // Until a row gives it a width, the text is as wide as its longest run.
        setSize(textWidth(text), -1);
        if (lines == null) {
            lines = wrap(0);
        }
        // The height becomes the wrapped span; a width of -1 is not positive, so this override
        // does not rewrap.
        setSize(-1, getSpan());
    }

    private String[] wrap(int width) {
        if (type == 1) {
            return ItemMenu.wrapText(text, width, font);
        }
        return ItemMenu.wrapText(text, width, theme);
    }

    private int textWidth(String s) {
        if (type == 1) {
            return font.stringWidth(s);
        }
        return theme.stringWidth(s);
    }

    private int lineHeight() {
        if (type == 1) {
            return font.getHeight();
        }
        return theme.getHeight();
    }

    public void setSize(int width, int height) {
        super.setSize(width, height);
        if (width > 0) {
            lines = wrap(width);
        }
    }

    public int getSpan() {
        // Example: 3 wrapped lines of a 14-pixel line height span 42 pixels.
        return lines.length * lineHeight();
    }

    public void setColor(int color, int slot) {
        if (slot == 1) {
            color1 = color;
        } else if (slot == 2) {
            color2 = color;
        }
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setData(Object data) {
        text = (String) data;
        // Rewraps at the current width so that getSpan and paint see the new text.
        lines = wrap(getWidth());
    }

    public void paint(Graphics g) {
        int lineHeight = lineHeight();
        int top = getY();
        int align = getAlignment();
        if ((align & 2) != 0) {
            top += (getHeight() - getSpan()) / 2;
        } else if ((align & 64) != 0) {
            top += getHeight() - getSpan();
        }
        g.setColor(state == 1 ? color1 : color2);
        // Type 2 leaves the font to theme.drawText, which sets its own.
        if (type == 1) {
            g.setFont(font);
        }
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            // wrapText keeps the breaking newline at the end of a line.
            if (line.endsWith("\n")) {
                line = line.substring(0, line.length() - 1);
            }
            int left = getX();
            // Each line is aligned on its own, measured after the newline is trimmed: bit 1
            // centres it and bit 8 puts it against the right edge.
            if ((align & 1) != 0) {
                left += (getWidth() - textWidth(line)) / 2;
            } else if ((align & 8) != 0) {
                left += getWidth() - textWidth(line);
            }
            if (type == 1) {
                g.drawString(line, left, top + i * lineHeight, Graphics.TOP | Graphics.LEFT);
            } else {
                theme.drawText(g, line, left, top + i * lineHeight, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    public String toString() {
        return text;
    }
}
