/*
 * Extends the item menu with its own selection frame and a car icon after each row's text.
 * paintSelection adds up row heights and gaps to decide whether a scrollbar takes 7 pixels off the
 * frame width. paint lets the base menu draw first, then places RaceGame.carSprite just past the
 * text in cell 2 of each row, clipped to the item area. The owner supplies the font used to
 * measure that text.
 */
package com.lannolor.deathrace;

import javax.microedition.lcdui.Graphics;

import unnamed.TextLabel;

final class ScoreTable extends unnamed.ItemMenu {

    private final ShopScreen2 owner;

    ScoreTable(ShopScreen2 owner, int width, int height, int styleId) {
        super(width, height, 172);
        this.owner = owner;
    }

    /**
     * Draws a two-pixel frame by nesting a second rectangle one pixel inside the first; the frame
     * starts 5 pixels above the row so it covers the gap.
     */
    public final void paintSelection(Graphics g) {
        int totalHeight = 0;
        for (int i = 0; i < getItems().length; i++) {
            totalHeight += getItems()[i].getHeight() + 5;
        }
        // The last row has no gap after it: three 20-pixel rows give 75 - 5 = 70.
        totalHeight -= 5;

        boolean scrollbar = totalHeight > getViewHeight();
        int selW = 1 + (RaceGame.screenWidth - 2);
        if (scrollbar) selW -= 7;

        // Shifting by the scroll offset turns item origins into screen positions; the shift is
        // undone afterwards so later drawing is not moved.
        g.translate(0, getScrollOffset());
        g.setColor(-4326913);
        int sel = getSelectedIndex();
        g.drawRect(0, getItem(sel).getOriginY() - 5, selW, getItem(sel).getHeight() + 5);
        g.drawRect(1, getItem(sel).getOriginY() - 5 + 1, selW - 2, getItem(sel).getHeight() + 5 - 2);
        g.translate(0, -getScrollOffset());
    }

    public final void paint(Graphics g) {
        super.paint(g);
        int oldClipX = g.getClipX();
        int oldClipY = g.getClipY();
        int oldClipW = g.getClipWidth();
        int oldClipH = g.getClipHeight();
        g.setClip(0, getItemsTop(), 1 + getViewWidth(), 1 + getViewHeight());
        int h = ShopScreen2.getFont(owner).getHeight();
        int iconHeight = RaceGame.carSprite.getHeight();
        // Centers the icon on one text line of the owner's font, one pixel lower and shifted by
        // the scroll offset.
        int adjustedSpriteY = 1 + (h - iconHeight) / 2 + getScrollOffset();
        for (int i = 0; i < getItems().length; i++) {
            // Cell 2 of every row must be a TextLabel; its text width plus one pixel places the
            // icon just after the text.
            int x1 = ShopScreen2.getFont(owner).stringWidth(((TextLabel) getItem(i).getCell(2)).toString());
            int x2 = 1 + x1;
            int x = x2 + getItem(i).getCell(2).getX();
            int y = adjustedSpriteY + getItem(i).getOriginY();
            RaceGame.carSprite.setPosition(x, y);
            RaceGame.carSprite.paint(g);
        }
        g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
    }
}
