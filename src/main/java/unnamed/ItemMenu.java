/*
 * Shows a header CellGroup above a vertical run of item CellGroups inside a fixed box, keeps a
 * selected index and a vertical scroll offset, and paints the items clipped to the viewport with a
 * scroll bar to its right when they overflow. setItems, setHeader and setSpacing go through
 * layout, which measures the view and the content and then calls setPosition. setPosition places
 * the header, the items and the scroll-bar parts. The step methods either move the selection and
 * recenter it, or page by three quarters of the view in mode 3; each ends by calling setPosition
 * so the thumb follows. The offset is applied as a Graphics translation at paint time, so item
 * origins stay at their unscrolled positions, and the static wrapText helpers split strings into
 * lines by character count or by font width.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import com.lannolor.agave.Screen;

/**
 * A vertical, scrollable list of cell groups with an optional header
 * and a scroll bar.
 */

public class ItemMenu {
    //
    // Constants
    //

    // Color of the scroll bar, shared by all instances.
    public static int highlightColor = 0xFF00FF00;
    // Color of the selection highlight
    private int backColor = 0xFFFFFF00;

    //
    // Instance Variables
    //
    private int layoutMode;
    private int x, y;
    /**
     * Y of the first item slot below the header; it is also the top of the clip in paint and the
     * reference for all viewport-relative scroll checks.
     */
    private int itemsTop;
    private int anchor;
    /**
     * Zero or negative: the number of pixels the items are moved up, applied with g.translate in
     * paint and paintSelection.
     */
    private int scrollOffset;
    private int width;   // actual width
    private int height;  // actual height
    private int viewWidth;
    private int viewHeight; // the viewport represents the actual height, while the actual represents the size for just the items after the header.
    /**
     * Sum of item heights plus itemSpacing between items, with no spacing after the last one.
     */
    private int contentHeight;
    private int selectedIndex;
    private int headerSpacing;
    /**
     * Extra downward shift added to every item origin in setPosition, computed by alignItems; it
     * stays 0 whenever the content overflows the view.
     */
    private int alignOffset;
    private CellGroup[] items;
    private CellGroup header;
    private CellGroup footer; //unused
    private boolean drawSelection;
    private boolean scrollable;  // whether the item will be scrollable or not
    private boolean scrollEnd;  // All the items have been scrolled & no more to scroll.
    private int styleId;   // The styling of the scrollbar arrows.

    // Scroll bar resources
    private FrameSprite upArrow;
    private FrameSprite downArrow;
    private FrameSprite indicator;
    /**
     * A value of 1 draws the bar as a line; any other value draws a filled rectangle of that
     * width.
     */
    private int barWidth = 1;
    /**
     * The four thumb fields are recomputed in setPosition and only read in paint.
     */
    private int thumbWidth;
    private int thumbHeight;
    private int thumbX;
    private int thumbY;

    private int tick;
    private int itemColor = 0xFF000000;  // black
    private int selectedColor = 0xFFC0C0C0;
    /**
     * Pixels between items, and between the header block and the first item.
     */
    private int itemSpacing;
    private int inset;

    //
    // Constructors
    //

    public ItemMenu(int width, int height, int styleId) {

        // x and y start at 0 until setPosition is called, and the indicator stays null until
        // createIndicator, so the thumb is drawn as a rectangle by default.
        this.width = width;
        this.height = height;
        anchor = 0;

        scrollOffset = 0;
        itemsTop = 0;
        tick = 0;
        selectedIndex = 0;
        drawSelection = true;
        scrollable = false;
        scrollEnd = false;
        this.styleId = styleId;
        // Both arrows come from the same style, so they share its size; setPosition and paint rely
        // on that when centring the bar and thumb under the up arrow.
        upArrow = Screen.createImageBox(this.styleId);
        downArrow = Screen.createImageBox(this.styleId);

        itemSpacing = 5;
        inset = 0;
    }

    /**
     * Selection and scroll state only; item alpha is not touched here, so setItems calls this
     * before any item is marked.
     */
    public final void resetScroll() {
        anchor = 0;
        scrollOffset = 0;
        tick = 0;
        selectedIndex = 0;
        scrollEnd = false;

    }

    /**
     * After this, setPosition and paint dereference null arrows when the menu is scrollable, so
     * reloadImages and new items are needed before the menu is laid out or painted again.
     */
    public final void release() {
        header = null;
        footer = null;
        // Detach each item from this menu
        if (items != null) {
            for (int i = 0; i < items.length; i++) {
                // Clears the back-reference that setItems set, so the detached items no longer
                // point at this menu.
                items[i].owner = null;
            }
        }
        items = null;

        // Scroll bar resources
        //
        upArrow = null;
        downArrow = null;
        Screen.unloadResource(styleId);
    }

    /**
     * Loads the images from memory.
     */
    public final void reloadImages() {
        upArrow = Screen.createImageBox(styleId);
        downArrow = Screen.createImageBox(styleId);
    }

    public void setItemsWithTitle(String[] listItems,
            String title,
            int width,
            Font font,
            Theme theme,
            int itemJustify) {
        // The header is set before setItems so that the layout and vertical centring done there
        // already count its height.
        if (title != null) {
            setText(title,
                    width,
                    font,
                    theme,
                    65);
        }
        // Each string gets its own one-label cell; labels wrap to the width argument, while the
        // cells take this menu's width.
        CellGroup[] cells = new CellGroup[listItems.length];
        TextLabel[] textLabel = new TextLabel[listItems.length];
        for (int i = 0; i < cells.length; i++) {
            textLabel[i] = new TextLabel(
                    listItems[i],
                    width,
                    font,
                    theme,
                    100);
            textLabel[i].align(itemJustify);
            cells[i] = new CellGroup(
                    this.width,
                    new ItemPart[]{textLabel[i]});
        }
        // Mode 2 falls in the default branch of the step and scroll methods, so it steps the
        // selection item by item.
        setItems(cells, 2);
    }

    public void setTextWithTitle(String content,
            String title,
            int maxWidth,
            Font font, Theme theme, int justify) {
        if (title != null) {
            setText(title,
                    maxWidth,
                    font,
                    theme,
                    65);
        }
        TextLabel textLabel = new TextLabel(
                content,
                maxWidth,
                font,
                theme,
                100);

        textLabel.align(justify);
        CellGroup[] cells = new CellGroup[1];
        cells[0] = new CellGroup(
                width,
                new ItemPart[]{textLabel});
        // Mode 3 turns off selection drawing in setItems and makes the step methods page through
        // the text instead of moving a selection.
        setItems(cells, 3);
    }

    /**
     * The order matters: layout must run before alignItems, because the alignment reads the
     * contentHeight and viewHeight that layout computes.
     */
    public void setItems(CellGroup[] cells, int mode) {
        this.layoutMode = mode;
        items = cells;
        resetScroll();

        // Make this menu the owner of every item.
        for (int i=0; i<items.length; i++) {
        	items[i].owner = this;
        }

        layout(width, height);
        if (layoutMode == 3)  {
            drawSelection = false;
        }
        else {
            drawSelection = true;
        }

        // For example, with viewHeight 75 and contentHeight 40, VCENTER gives an alignOffset of
        // (75 - 40) >> 1 = 17.
        alignItems(Graphics.VCENTER);

        // Reapplies the stored colours to the new labels, so colours set earlier carry over to
        // each new item list.
        setColors(itemColor, selectedColor);
    }

    public final void setText(String text,
            int maxWidth,
            Font font, Theme theme, int justify) {
        TextLabel textLabel = new TextLabel(
                text,
                maxWidth,
                font, theme, 100);
        textLabel.align(justify);
        // The header cell spans the menu's width, while its label wraps to maxWidth.
        setHeader(new CellGroup(
                width,
                new ItemPart[]{textLabel}));
    }

    public final void setHeader(CellGroup newHeader) {
        // Only the layout is redone; alignOffset keeps the value computed for the previous header
        // height.
        header = newHeader;
        layout(width, height);
    }

    public final int getX() {
        return x;
    }

    public final int getY() {
        return y;
    }

    public final int getItemsTop() {
    	return itemsTop;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight2() {
        return height;
    }

    public final int getViewWidth() {
        return viewWidth;
    }

    public final int getViewHeight() {
        return viewHeight;
    }

    public final CellGroup getHeader() {
        return header;
    }

    public final CellGroup getItem(int i) {
        return items[i];
    }

    public final CellGroup[] getItems() {
        return items;
    }

    public final int getScrollOffset() {
    	return scrollOffset;
    }

    public final int getSelectedIndex() {
        return selectedIndex;
    }

    public final void hideSelection(boolean hide) {
        drawSelection = false;
    }

    /**
     * Any value other than TOP, VCENTER or BOTTOM returns early and leaves both the offset and the
     * positions unchanged.
     */
    public final void alignItems(int align) {
        switch (align) {
        case Graphics.TOP:
            alignOffset = 0;
            break;

        case Graphics.VCENTER:
            if (contentHeight > viewHeight) {
                alignOffset = 0;
            }
            else {
                alignOffset = (viewHeight - contentHeight) >> 1;
            }
            break;

        case Graphics.BOTTOM:
            if (contentHeight > viewHeight) {
                alignOffset = 0;
            }
            else {
                alignOffset = viewHeight - contentHeight;
            }
            break;

        default:
            return;
        }
        // Repositions everything so the new offset takes effect at once.
        this.setPosition(x, y);
    }


    public void layout(int newWidth, int newHeight) {
        // Non-positive sizes keep the current ones, which is how setSpacing relayouts with
        // -1.
        if (newWidth > 0) {
            width = newWidth;
        }
        if (newHeight > 0) {
            height = newHeight;
        }
        // Only the header block is taken from viewHeight; the scroll bar is placed at x + width,
        // so it does not narrow the view.
        viewWidth = width;
        viewHeight = height;

        contentHeight = 0;
        int headerSpace = 0;
        if (header != null) {
            // For example, header height 20, headerSpacing 0 and itemSpacing 5 give 25, so a
            // height of 100 leaves viewHeight 75.
            headerSpace += header.getHeight() + headerSpacing + itemSpacing;
        }
        viewHeight = height - headerSpace;

        if (items != null) {
            for (int i = 0; i < items.length; i++) {
                // For example, three items 30 pixels high add up to 3 * 35 = 105, and removing the
                // trailing spacing below gives 100.
                contentHeight += items[i].getHeight() + itemSpacing;
            }
        }

        // Removes the spacing counted after the last item; with no items the sum ends at
        // -itemSpacing.
        contentHeight -= itemSpacing;
        // Scroll bar things
        this.scrollable = (contentHeight > viewHeight);

        // After changing dimensions, set the positions of the items.
        setPosition(x, y);
    }

    /**
     * Sets the top-left position of the item, but does not
     * perform a layout.
     * @param newX X position.
     * @param newY Y position.
     */
    public void setPosition(int newX, int newY) {
        x = newX;
        y = newY;
        int itemY = y;

        if (header != null) {
            header.setOrigin(x, itemY);
            // This advance must match headerSpace in layout, so that itemsTop equals y plus the
            // header block and the clip lines up with the items.
            itemY += header.getHeight() + headerSpacing + itemSpacing;
        }

        itemsTop = itemY;

        if (items != null) {
            for (int i = 0; i < items.length; i++) {
                CellGroup item = items[i];
                // alignOffset moves the items but not itemsTop, so centred items stay inside the
                // clip that starts at itemsTop.
                item.setOrigin(x, itemY + alignOffset);
                itemY += item.getHeight() + itemSpacing;
            }
        }

        // Scroll bar things
        if (scrollable) {
            // The arrows sit just right of the item area, at the top and bottom of the viewport,
            // and the track is the gap between them.
            upArrow.setPosition(x + width, itemsTop);
            downArrow.setPosition(x + width,
                    itemsTop + viewHeight - downArrow.getHeight());
            int scrollSize = (downArrow.getY() - (upArrow.getY() + upArrow.getHeight()));

            if (hasIndicator()) {
                thumbHeight = indicator.getHeight();
            }
            else {
                // The thumb is proportional to the visible share of the track: for example, a
                // 55-pixel track and 100 pixels of content give 3025 / 100 = 30, and small results
                // are raised to 10.
                thumbHeight = Math.max(10, scrollSize*scrollSize/contentHeight);
            }
            // For example, a 12-pixel arrow gives an 8-pixel thumb, and thumbX is the arrow's x
            // plus 2, so the thumb is centred under the arrow.
            thumbWidth = 2*upArrow.getWidth()/3;
            thumbX = upArrow.getX() + (upArrow.getWidth() - thumbWidth)/2;

            if (layoutMode == 3) {
                // Scrollable means contentHeight > viewHeight here, so the divisor is positive;
                // for example, with offset -25, a 55-pixel track, a 30-pixel thumb and 100 - 75 =
                // 25 pixels of overflow, thumbY is 25 * 25 / 25 = 25.
                thumbY = Math.abs(scrollOffset) * (scrollSize - thumbHeight) / (contentHeight - viewHeight);
            }
            else if (items.length > 1) {
                // The selection's place between the first and last item origins sets the thumb's
                // place along the free track, so the thumb follows the selection rather than the
                // offset.
                thumbY = (items[selectedIndex].getOriginY() - items[0].getOriginY()) * (scrollSize - thumbHeight) / (items[items.length-1].getOriginY() - items[0].getOriginY());
            }
            else {
                // A single item is both first and last, so the thumb stays at the top.
                thumbY = 0;
            }

            // Turns the track-relative offset into an absolute y just below the up arrow.
            thumbY += upArrow.getY() + upArrow.getHeight();
        }

    }

    /**
     * Only the alpha of the old and new items changes; nothing scrolls, and the thumb moves at the
     * next setPosition.
     */
    public void setSelectedIndex(int newIndex) {
        items[selectedIndex].setAlpha(2);
        selectedIndex = newIndex;
        items[selectedIndex].setAlpha(1);
    }

    public final void setColor(int newBackColor) {
        backColor = newBackColor;
    }

    public final void setSpacing(int spacing) {
        headerSpacing = spacing;
        // Passing -1 keeps the current size and only redoes the measurements with the new header
        // spacing.
        layout(-1, -1);
    }


    public void stepForward() {
        switch (layoutMode) {
           default:
                if (selectedIndex < items.length - 1) {
                    items[selectedIndex].setAlpha(2);
                    selectedIndex++;
                    items[selectedIndex].setAlpha(1);

                    if (contentHeight > viewHeight) {
                        // Tests whether the selected item's centre, in viewport coordinates, has
                        // passed the middle of the view, and scrolls it back to the middle if so.
                        if ((scrollOffset + items[selectedIndex].getOriginY()) + (items[selectedIndex].getHeight() / 2) - itemsTop > viewHeight / 2) {
                            // For example, with itemsTop 25, viewHeight 75 and an item at y 95
                            // that is 30 high, the item's centre is at 85 > 37, so it scrolls by
                            // 70 + 0 + (30 - 75) / 2 = 48, which scrollForward then clamps.
                            scrollForward(
                                    items[selectedIndex].getOriginY() - itemsTop + scrollOffset + ((items[selectedIndex].getHeight() - viewHeight) / 2));
                        }
                    }
                }
                break;


            case 3:
                // Pages only while the content's end is still below the viewport's bottom edge.
                if (scrollOffset > viewHeight - contentHeight) {
                    scrollForward(3*viewHeight/4);
                }
                break;
        }
        // The thumb is placed in setPosition, so it follows the new selection and offset.
        setPosition(x, y);
    }

    public final void scrollForward(int pixels) {
        // Moving forward makes the offset more negative, which shifts the items up when painted.
        scrollOffset -= pixels;

        switch (layoutMode) {
           default:
                // If the last item has no more room to scroll down to the correct
                // position, scroll to the bottom and reset to stop at selected item.
                if (items[items.length-1].getOriginY() + items[items.length-1].getHeight() <
                    itemsTop + viewHeight - scrollOffset) {
                    // Continuing the example above: the last item's bottom at 125 lies above 25 +
                    // 75 + 48 = 148, so the offset is clamped to -(100 - 75) = -25, and scrollEnd
                    // is set because the selection is on the last item.
                    scrollOffset = -(contentHeight - viewHeight);

                    if (selectedIndex == items.length - 1) {
                        scrollEnd = true;
                    }
                }
                break;

            case 3:
                // Stop when the end of the content reaches the bottom of the viewport.
                if (scrollOffset < viewHeight - contentHeight) {
                    scrollOffset = -(contentHeight - viewHeight);
                    scrollEnd = true;
                }
                break;
        }
    }

    /**
     * Mirrors stepForward: the selection moves up and scrolls back only when its centre is above
     * the middle of the view.
     */
    public void stepBackward() {
        switch (layoutMode) {
           default:
                if (selectedIndex > 0) {
                    items[selectedIndex].setAlpha(2);
                    selectedIndex--;
                    items[selectedIndex].setAlpha(1);

                    if (contentHeight > viewHeight) {
                        if ((scrollOffset + items[selectedIndex].getOriginY()) + (items[selectedIndex].getHeight() / 2) - itemsTop < viewHeight / 2) {
                            scrollBackward(
                                    Math.abs(items[selectedIndex].getOriginY() - itemsTop + scrollOffset + ((items[selectedIndex].getHeight() - viewHeight) / 2)));
                        }

                    }
                }
                break;

            case 3:
                // Pages back only while the content is scrolled at all.
                if (scrollOffset < 0) {
                    scrollBackward(3*viewHeight/4);
                }
                break;
        }
        setPosition(x, y);
    }

    public final void scrollBackward(int pixels) {
        scrollOffset += pixels;
        switch (layoutMode) {
           default:
                // If the first item would come down below the viewport top, the offset snaps back
                // to 0 so nothing is shown above the first item.
                if (items[0].getOriginY() > itemsTop - scrollOffset) {
                    scrollOffset = 0;
                }
                break;

            case 3:
                if (scrollOffset > 0) {
                    scrollOffset = 0;
                }
                break;
        }
        // Any backward move clears scrollEnd, so the down arrow switches back from frame 2 to
        // frame 1.
        scrollEnd = false;
    }

    public void refresh() {
        // Walks the header and the items without changing them.
        if (header != null) {
            CellGroup current = header;
        }
        // items must be set here, because the loop reads items.length.
        for (int i = 0; i < items.length; i++) {
            CellGroup item = items[i];
        }
    }

    public void paintSelection(Graphics g) {
        // The fill uses the same translation as the items, so the highlight follows the selected
        // item as it scrolls.
        g.translate(0, scrollOffset);
        g.setColor(backColor);
        g.fillRect(items[selectedIndex].getOriginX(), items[selectedIndex].getOriginY(), items[selectedIndex].getWidth(), items[selectedIndex].getHeight());

        g.translate(0, -scrollOffset);
    }

    /**
     * Paints the header, the visible items and the scroll bar.
     *
     * @param g the object that controls drawing.
     */
    public void paint(Graphics g) {

        if (header != null) {
            header.paint(g);
        }

        // The caller's clip is saved so that it can be restored before the scroll bar, which lies
        // outside the viewport clip.
        int oldClipX = g.getClipX();
        int oldClipY = g.getClipY();
        int oldClipWidth = g.getClipWidth();
        int oldClipHeight = g.getClipHeight();

        if (drawSelection) {
            // The highlight is drawn before the viewport clip is set, so it is clipped only by the
            // caller's clip.
            paintSelection(g);
        }
        // The extra pixel in width and height keeps the right and bottom edges of the items inside
        // the clip.
        g.setClip(x, itemsTop, viewWidth+1, viewHeight+1);

        g.translate(0, scrollOffset);
        int i = 0;

        // Stops at the first item whose top is at or below the bottom of the viewport; items above
        // it are still painted and then cut by the clip.
        while ( i < items.length && items[i].getOriginY() - itemsTop + scrollOffset < viewHeight) {
            items[i].paint(g);
            i++;
        }
        g.translate(0, -scrollOffset);

        g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);

        // Scroll bar things
        if (scrollable) {
            upArrow.setFrame(0);
            upArrow.paint(g);
            // The down arrow uses frame 2 once scrollEnd is set and frame 1 otherwise; the up
            // arrow always uses frame 0.
            downArrow.setFrame(scrollEnd? 2:1);
            downArrow.paint(g);

            g.setColor(highlightColor);
            g.setStrokeStyle(Graphics.SOLID);

            // Draw scroll bar
            if (barWidth == 1) {
               // Draw a single pixel line for the bar.
               g.drawLine(upArrow.getX() + upArrow.getWidth()/2, upArrow.getY() + upArrow.getHeight(),
                    upArrow.getX() + upArrow.getWidth()/2, downArrow.getY());
            }
            else {
                // Scroll bar is a thick rectangle.
            g.fillRect(upArrow.getX() + (upArrow.getWidth() - barWidth)/2, upArrow.getY() + upArrow.getHeight(),
                    barWidth, downArrow.getY()-upArrow.getY()-upArrow.getHeight());
            }

            if (hasIndicator()) {
                // These locals hide the fields x and y; they hold the indicator's top-left corner,
                // which centres it on the thumb rectangle computed in setPosition.
                int x = (thumbX + thumbWidth / 2) - indicator.getWidth() / 2;
                int y = (thumbY + thumbHeight / 2) - indicator.getHeight() / 2;

                // Center the indicator on the thumb.
                indicator.setPosition(x, y);
                indicator.paint(g);
            }
            else {
                // Draw rectangle to create a scroll thumb.
                g.setStrokeStyle(Graphics.SOLID);
                // A filled thumb in highlightColor with a one-pixel black border drawn inside the
                // same bounds.
                g.fillRect(thumbX, thumbY, thumbWidth, thumbHeight);
                g.setColor(0xFF000000);
                g.drawRect(thumbX, thumbY, thumbWidth - 1, thumbHeight - 1);
            }
        }
    }

    public void handleKey(int keyCode) {
        switch (keyCode) {
            // Key code 85 steps backward and 87 steps forward; every other code is ignored.
            case 85:
                    stepBackward();
                return;
            case 87:
                    stepForward();
                break;
            default:
                break;
        }
    }

    public final String getSelectedText() {
        // Uses the string form of the first cell of the selected item, so a one-label item gives
        // the label's own toString.
        return items[selectedIndex].getCells()[0].toString();
    }

    public void setItemValue(int itemIndex, int cellIndex, Object obj) {
        // Item or cell indices out of range are ignored without any change.
        if (itemIndex < 0 || itemIndex >= items.length) {
            return;
        }
        CellGroup currentMenuItem = items[itemIndex];
        if (cellIndex < 0 ||
                cellIndex >= currentMenuItem.getCells().length) {
            return;
        }
        ItemPart part = currentMenuItem.getCell(cellIndex);
        part.setData(obj);
    }

    public final void setColors(int unhighlightedColor, int highlightedColor) {
        itemColor = unhighlightedColor;
        selectedColor = highlightedColor;
        if (items != null) {
            for (int i = 0; i < items.length; i++) {
                ItemPart[] cells = items[i].getCells();

                if (cells != null) {
                    for (int j = 0; j < cells.length; j++) {
                        // Only TextLabel cells take colours: the item colour goes to state 1 and
                        // the selected colour to state 2.
                        if (cells[j] instanceof TextLabel) {
                            TextLabel label =
                                    (TextLabel)cells[j];
                            label.setColor(unhighlightedColor, 1);
                            label.setColor(highlightedColor, 2);
                        }
                    }
                }
            }
        }
    }


    //
    // Static Methods
    //

    /**
     * Splits the text into lines of at most the number of characters
     * that fit into the width, breaking on spaces where possible.
     */
    public static String[] wrapText(String source, int maxWidth,
            final Theme theme) {
        // For example, a maxWidth of 60 with a character width of 5 and a spacing of 1 fits 10
        // letters per line.
        int maxLetters = maxWidth/
                (theme.getCharWidth() + theme.charSpacing);
        if (source == null) {
            return new String[0];
        }
        // A width too small for one letter, or text that already fits and has no newline, comes
        // back as a single line.
        if (maxLetters <= 0) {
            return new String[] {source};
        }
        else if (source.length() <= maxLetters &&
                source.indexOf('\n') == -1) {
            return new String[] {source};
        }
        char[] letters = source.toCharArray();
        Vector displayVector = new Vector();
        StringBuffer displayBuffer = new StringBuffer();
        StringBuffer wordBuffer = new StringBuffer();
        for (int i = 0; i < letters.length; i++) {
            wordBuffer.append(letters[i]);
            // A space or newline ends a word; the word keeps that character and joins the current
            // line, which is first flushed if the two together are too long.
            if (letters[i] == ' ' || letters[i] == '\n') {
                // An empty line is not ended: a word as long as a line starts it.
                if (displayBuffer.length() > 0 && displayBuffer.length() + wordBuffer.length() > maxLetters) {
                    displayVector.addElement(displayBuffer.toString());
                    displayBuffer.delete(0, displayBuffer.length());
                }
                displayBuffer.append(wordBuffer);
                wordBuffer.delete(0, wordBuffer.length());
                // A newline always ends the line, and the line string keeps the newline character
                // at its end.
                if (letters[i] == '\n') {
                    displayVector.addElement(displayBuffer.toString());
                    displayBuffer.delete(0, displayBuffer.length());
                }
            }
            // A single word longer than a line is broken.
            else if (wordBuffer.length() > maxLetters) {
                if (displayBuffer.length() > 0) {
                    displayVector.addElement(displayBuffer.toString());
                    displayBuffer.delete(0, displayBuffer.length());
                }
                // For example, with 4 letters per line, "abcdefg" overflows at "abcde", so "abcd"
                // becomes a line and "e" starts the next word, giving "abcd" and "efg".
                char c = wordBuffer.charAt(wordBuffer.length() - 1);
                wordBuffer.deleteCharAt(wordBuffer.length() - 1);
                displayVector.addElement(wordBuffer.toString());
                wordBuffer.delete(0, wordBuffer.length());
                wordBuffer.append(c);
            }
        }
        // The last word has no trailing separator, so it is placed here with the same overflow
        // test.
        if (wordBuffer.length() > 0) {
            if (displayBuffer.length() + wordBuffer.length() > maxLetters) {
                displayVector.addElement(displayBuffer.toString());
                displayBuffer.delete(0, displayBuffer.length());
            }
            displayBuffer.append(wordBuffer);
        }
        if (displayBuffer.length() > 0) {
            displayVector.addElement(displayBuffer.toString());
        }
        // Copies the collected lines, in order, into a plain array.
        String[] lines = new String[displayVector.size()];
        int i = 0;
        for (Enumeration e = displayVector.elements(); e.hasMoreElements(); ) {
            lines[i++] = (String)e.nextElement();
        }
        return lines;
    }

    /**
     * Splits the text into lines no wider than the given width in
     * the given font, breaking on spaces and newlines where possible.
     */
    public static String[] wrapText(String source, int width, Font font) {
        if (source == null) {
            return new String[0];
        }
        if (width <= 0) {
            return new String[]{source};
        }
        else if (font.stringWidth(source) <= width && source.indexOf('\n') < 0) {
            return new String[]{source};
        }

        char[] letters = source.toCharArray();
        Vector displayVector = new Vector();
        StringBuffer displayBuffer = new StringBuffer();
        StringBuffer wordBuffer = new StringBuffer();

        for (int i = 0; i < letters.length; i++) {
            wordBuffer.append(letters[i]);

            if (letters[i] == ' ' || letters[i] == '\n') {
                // The line and the word are measured separately and their widths added, then
                // compared with the pixel width.
                if (displayBuffer.length() > 0 && font.stringWidth(displayBuffer.toString())
                        + font.stringWidth(wordBuffer.toString()) > width) {
                    displayVector.addElement(displayBuffer.toString());
                    displayBuffer.delete(0, displayBuffer.length());
                }
                displayBuffer.append(wordBuffer);
                wordBuffer.delete(0, wordBuffer.length());

                if (letters[i] == '\n') {
                    displayVector.addElement(displayBuffer.toString());
                    displayBuffer.delete(0, displayBuffer.length());
                }
            }

            // A single word wider than a line is broken.
            else if (font.stringWidth(wordBuffer.toString()) > width) {
                if (displayBuffer.length() > 0) {
                    displayVector.addElement(displayBuffer.toString());
                    displayBuffer.delete(0, displayBuffer.length());
                }

                char c = wordBuffer.charAt(wordBuffer.length() - 1);
                wordBuffer.deleteCharAt(wordBuffer.length() - 1);
                displayVector.addElement(wordBuffer.toString());
                wordBuffer.delete(0, wordBuffer.length());
                wordBuffer.append(c);
            }
        }

        if (wordBuffer.length() > 0) {
            if (font.stringWidth(displayBuffer.toString())
                    + font.stringWidth(wordBuffer.toString()) > width) {
                displayVector.addElement(displayBuffer.toString());
                displayBuffer.delete(0, displayBuffer.length());
            }

            displayBuffer.append(wordBuffer);
        }

        if (displayBuffer.length() > 0) {
            displayVector.addElement(displayBuffer.toString());
        }

       String[] lines = new String[displayVector.size()];
        int i = 0;
        for (Enumeration e = displayVector.elements(); e.hasMoreElements(); i++) {
            lines[i] = (String)e.nextElement();
        }

        return lines;
    }



    // Scroll Bar Methods
    //

    /**
     * Creates the scroll indicator; the style argument is not used.
     * @param style the style by ID.
     */
    public final void createIndicator(int style) {
    	// Once the indicator exists, setPosition takes the thumb height from it and paint draws it
    	// centred on the thumb instead of the rectangle.
    	indicator = Screen.createImageBox(23);
    }

    /**
     * Returns whether or not the scrolled menu
     * is currently using an indicator.
     * @return whether or not the scrolled menu
     *         is currently using an indicator.
     */
    private boolean hasIndicator() {
        return (indicator != null)? true : false;
    }
}
