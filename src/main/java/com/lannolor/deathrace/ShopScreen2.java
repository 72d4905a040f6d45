/*
 * Runs an in-race shop: a paged list of eight items, three rows per page, under a header showing
 * funds and page arrows, plus a message box for purchase results and top-up prompts. setLayout
 * picks the item indices shown and must precede update, which resets to the first page, clears the
 * purchase queue and sizes both menus; Init must also run first, since row sizing reads its
 * sprites. onKey charges funds and queues bought items, which completeSpecialPurchases or
 * completeAllPurchases later hand to the race through onPickup. The confirmPending and
 * purchaseComplete flags decide whether the list or the message box is drawn and how keys act.
 */
package com.lannolor.deathrace;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

import unnamed.CellGroup;
import unnamed.ItemMenu;
import unnamed.ItemPart;
import unnamed.ObjectVector;
import unnamed.SpriteItem;
import unnamed.TextLabel;
import unnamed.Theme;
import unnamed.Vehicle;

public final class ShopScreen2
{
    private ItemMenu itemMenu;
    private ItemMenu messageBox;
    /**
     * Item indices (as Integer) bought but not yet delivered; update clears it, so entries must be
     * drained before the next update.
     */
    private ObjectVector purchaseQueue;
    private String purchaseMessage;
    /**
     * Race clock time captured in update and advanced by each purchase's duration, so successive
     * buys count toward the limit on item 5.
     */
    private long elapsedTime;
    private int pageIndex;
    private int pageCount;
    /**
     * Layout in use; each slot holds an item index, read three slots per page, so slot page*3+row
     * names the item in that row.
     */
    private int[] currentLayout;
    private final int[] layoutSmall;
    private final int[] layoutLarge;
    private final int[] layoutAlt;
    /**
     * Indexed by item index 0 to 7, like prices, itemNames and itemDescs; gives each item's icon
     * frame.
     */
    private final int[] iconFrames;
    /**
     * Item prices in funds, indexed by item index and compared with ShopScreen.getFunds before
     * buying.
     */
    private final int[] prices;
    private String[] itemNames;
    private String[] itemDescs;
    /**
     * Top-up tier from ShopScreen.tierFor, chosen when funds fall short and passed to addFunds on
     * a premium confirmation.
     */
    private int selectedItem;
    private boolean confirmPending;
    private boolean purchaseComplete;
    private boolean waitingForInput;
    private boolean refreshPending;
    private Font font;
    /**
     * Tallest row on the current page; every row is stretched to it and paintRows sizes its
     * stripes from it.
     */
    private int maxRowHeight;
    /**
     * Minimum row height scaled from a 320-pixel-high screen: 61 at height 320, 122 at 640.
     */
    private final int rowHeight;
    /**
     * Height of the strip under the header holding page digits and arrows; set by Init from the
     * background sprite.
     */
    private int spriteHeight;
    private Sprite tileSprite;
    private Sprite arrowSprite;
    private Sprite bgSprite;
    private Theme display;
    private RaceScreen gameContext;

    public ShopScreen2(Font fnt, Theme thm, RaceScreen game)
    {
        layoutSmall = new int[] { 0, 1, 4, 5, 2, 7 };
        layoutLarge = new int[] { 0, 1, 4, 5, 6, 2, 7 };
        // Layout id 5 shares the same array as the large layout.
        layoutAlt = layoutLarge;
        iconFrames = new int[] { 0, 1, 6, 2, 5, 3, 7, 4 };
        prices = new int[] { 30, 30, 60, 0, 50, 60, 50, 50 };
        rowHeight = 61 * RaceGame.screenHeight / 320;
        purchaseQueue = new ObjectVector();
        font = fnt;
        display = thm;
        // Both menus start with room for three rows plus 10 pixels; update later lays them out to
        // the available height. RaceGame.strings must be loaded before construction, since
        // LoadNames reads it.
        messageBox = new ItemMenu(RaceGame.screenWidth - 18, 3 * rowHeight + 10, 172);
        itemMenu = new ScoreTable(this, RaceGame.screenWidth - 18, 3 * rowHeight + 10, 172);
        gameContext = game;
        LoadNames();
    }

    /**
     * Must run before paint or any page change, since rows and stripes are sized from the tile and
     * background sprites loaded here.
     */
    public void Init()
    {
        tileSprite = RaceGame.createSprite(138);
        arrowSprite = RaceGame.wheelSprite;
        bgSprite = RaceGame.createSprite(139);
        itemMenu.reloadImages();
        spriteHeight = bgSprite.getHeight();
    }

    /**
     * Drops the tile and background sprites; Init must run again before the screen is painted.
     */
    public void Release()
    {
        tileSprite = null;
        bgSprite = null;
        itemMenu.release();
    }

    private void paintRows(Graphics g)
    {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        // Limits drawing to the menu area below the header and page strip; the caller's clip is
        // restored once the menu is painted.
        g.setClip(0, RaceGame.hudHeight + spriteHeight, RaceGame.screenWidth, itemMenu.getHeight2() + 10);
        // Starts 5 pixels above the menu and follows its scroll offset so stripes move with the
        // rows.
        int yOff = itemMenu.getY() + itemMenu.getScrollOffset() - 5;
        for (int row = 0; row < 3; row++)
        {
            int rowH;
            // Rows present on the page use maxRowHeight plus the 5-pixel gap; empty slots on a
            // short last page borrow the first row's height.
            if (row < itemMenu.getItems().length)
            {
                rowH = maxRowHeight + 5;
            }
            else
            {
                rowH = itemMenu.getItems()[0].getHeight() + 5;
            }
            // One extra column covers the remainder when the screen width is not a multiple of the
            // tile width.
            for (int col = 0; col < RaceGame.screenWidth / tileSprite.getWidth() + 1; col++)
            {
                // Integer division: rowH 80 with 20-pixel tiles gives 4 tiles, which
                // rebuildItemList's rounding makes fit exactly.
                for (int tile = 0; tile < rowH / tileSprite.getHeight(); tile++)
                {
                    // Only row 1 gets the tiled stripe, giving alternating bands.
                    if (row % 2 == 1)
                    {
                        int y0 = yOff + tile * tileSprite.getHeight();
                        tileSprite.setPosition(col * tileSprite.getWidth(), y0);
                        tileSprite.paint(g);
                    }
                }
            }
            yOff += rowH;
        }
        itemMenu.paint(g);
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Hands one bought item to the race as a Vehicle carrying its index and a type code: item 6
     * gets type 0, item 2 gets type 3, all others 2.
     */
    private void addPurchase(int itemIdx)
    {
        int type = 2;
        if (itemIdx == 6)
        {
            type = 0;
        }
        if (itemIdx == 2)
        {
            type = 3;
        }
        Vehicle evt = new Vehicle(0, 0, 0, itemIdx, type, arrowSprite);
        gameContext.onPickup(evt);
    }

    /**
     * Delivers only queued item-5 entries, leaving the rest queued in their order.
     */
    public void completeSpecialPurchases()
    {
        int i = 0;
        while (i < purchaseQueue.elementCount)
        {
            int itemIdx = ((Integer) purchaseQueue.elementAt(i)).intValue();
            if (itemIdx == 5)
            {
                addPurchase(itemIdx);
                // Decrementing i offsets the loop's increment so the element shifted into slot i
                // is checked next; with queue 5,5,3 both 5s are delivered and 3 stays.
                purchaseQueue.removeElementAt(i--);
            }
            i++;
        }
    }

    /**
     * Drains the queue front to back so items reach onPickup in purchase order.
     */
    public void completeAllPurchases()
    {
        while (0 < purchaseQueue.elementCount)
        {
            int itemIdx = ((Integer) purchaseQueue.elementAt(0)).intValue();
            addPurchase(itemIdx);
            purchaseQueue.removeElementAt(0);
        }
    }

    public void paint(Graphics g)
    {
        g.setFont(font);
        // Header bar gradient, then the title at top-left (anchor 20) and the funds right-aligned
        // (anchor 24) against the coin icon 9 pixels from the right edge.
        RaceGame.fillGradient(g, 0, 0, RaceGame.screenWidth, RaceGame.hudHeight, -14735316, -15590883, RaceGame.hudHeight, RaceGame.hudHeight, true);
        g.setColor(-1);
        int textY = (RaceGame.hudHeight - font.getHeight()) / 2;
        int coinY = (RaceGame.hudHeight - RaceGame.coinSprite.getHeight()) / 2 - 1;
        g.drawString(RaceGame.strings[148], 9, textY, 20);
        RaceGame.coinSprite.setPosition(RaceGame.screenWidth - RaceGame.coinSprite.getWidth() - 9, coinY);
        RaceGame.coinSprite.paint(g);
        g.drawString((ShopScreen.getFunds()) + "", RaceGame.coinSprite.getX() - 2, textY, 24);
        // Tiles the background sprite across the page strip under the header; the extra tile
        // covers leftover width.
        for (int tileX = 0; tileX < RaceGame.screenWidth / bgSprite.getWidth() + 1; tileX++)
        {
            bgSprite.setPosition(tileX * bgSprite.getWidth(), RaceGame.hudHeight);
            bgSprite.paint(g);
        }
        // Page digits come from this string, so at most three pages can be labelled.
        String pages = "123";
        g.setColor(-4655873);
        int spacing = 10;
        int totalW = spacing * (pageCount - 1);
        // Centres the digits 10 pixels apart: with 3 pages totalW is 20, so they sit at centre-10,
        // centre and centre+10.
        int startX = RaceGame.screenCenterX - totalW / 2;
        int indY = RaceGame.hudHeight + (spriteHeight - font.getHeight()) / 2;
        for (int i = 0; i < pageCount; i++)
        {
            g.drawString(String.valueOf(pages.charAt(i)), startX + i * spacing, indY, 17);
        }
        // Underlines the current page's digit, centred on its x since the digits are drawn with
        // anchor 17.
        int selW = font.stringWidth(String.valueOf(pages.charAt(pageIndex)));
        int selX = startX + pageIndex * spacing - (selW >> 1);
        int underY = indY + font.getHeight();
        g.drawLine(selX, underY, selX + selW, underY);
        int arrowY = RaceGame.hudHeight + (spriteHeight - arrowSprite.getHeight()) / 2;
        // The left arrow is the mirrored sprite (transform 2) one spacing left of the first digit;
        // the transform is reset so the right arrow and other users of this shared sprite draw
        // unmirrored.
        int leftArrowX = startX - spacing - arrowSprite.getWidth();
        arrowSprite.setTransform(2);
        arrowSprite.setPosition(leftArrowX, arrowY);
        arrowSprite.paint(g);
        arrowSprite.setTransform(0);
        int rightArrowX = startX + spacing * (pageCount - 1) + spacing;
        arrowSprite.setPosition(rightArrowX, arrowY);
        arrowSprite.paint(g);
        // The message box replaces the item rows while a top-up prompt or a purchase result is
        // showing.
        if (!confirmPending && !purchaseComplete)
        {
            paintRows(g);
            return;
        }
        messageBox.paint(g);
    }

    /**
     * Maps the highlighted row to an item index; page 1, row 2 reads layout slot 5.
     */
    private int currentItemIndex()
    {
        return currentLayout[pageIndex * 3 + itemMenu.getSelectedIndex()];
    }

    public int getPrice(int itemIndex)
    {
        return prices[itemIndex];
    }

    public String getPurchaseMessage()
    {
        return purchaseMessage;
    }

    public void update()
    {
        // Unless a refresh was requested, resets to page 0: previousPage from 1 wraps to 0 and
        // rebuilds the list, so pageCount must already be set by setLayout.
        if (!refreshPending)
        {
            pageIndex = 1;
            previousPage();
        }
        else
        {
            refreshPending = false;
        }
        // Purchases not yet delivered are discarded here.
        purchaseQueue.removeAllElements();
        elapsedTime = gameContext.getClockTime();
        int menuY = RaceGame.hudHeight + spriteHeight + 5;
        // Menus fill the height between the page strip plus a 5-pixel gap and a bottom area sized
        // by resourceSizes[98], less 5.
        int menuH = RaceGame.screenHeight - RaceGame.resourceSizes[98][1] - menuY - 5;
        itemMenu.layout(itemMenu.getWidth(), menuH);
        messageBox.layout(messageBox.getWidth(), menuH);
    }

    public boolean isConfirmPending()
    {
        return confirmPending;
    }

    public boolean isPurchaseComplete()
    {
        return purchaseComplete;
    }

    public boolean isWaitingForInput()
    {
        return waitingForInput;
    }

    public boolean isRefreshPending()
    {
        return refreshPending;
    }

    /**
     * Takes the outcome of a top-up prompt: on premium it credits funds with the chosen tier, then
     * closes the prompt only if funds now cover the highlighted item. refreshPending makes the
     * next update keep the current page instead of resetting it.
     */
    public void confirmSelection(boolean isPremium)
    {
        if (isPremium)
        {
            ShopScreen.addFunds(selectedItem);
        }
        int curIdx = currentItemIndex();
        if (ShopScreen.getFunds() >= prices[curIdx])
        {
            waitingForInput = false;
            confirmPending = false;
        }
        refreshPending = true;
    }

    /**
     * Wraps forward: with 3 pages, page 2 goes to 0.
     */
    private void nextPage()
    {
        pageIndex = (pageIndex + 1) % pageCount;
        rebuildItemList();
    }

    public void onKey(int keyCode, int button)
    {
        // Actions fire only for button 0; other button values pass through the switch with no
        // effect.
        if (button != 1)
        {
            if (button == 0)
            {
                // Keypad 2 and 8 (Canvas codes 50 and 56) are also sent to the menu as codes 85
                // and 87 before the raw code.
                if (keyCode == 50)
                {
                    itemMenu.handleKey(85);
                }
                if (keyCode == 56)
                {
                    itemMenu.handleKey(87);
                }
                itemMenu.handleKey(keyCode);
            }
        }
        switch (keyCode)
        {
            // Keypad 4 or code 88 goes to the previous page.
            case 52:
            case 88:
                if (button == 0)
                {
                    previousPage();
                    break;
                }
                break;
            // Select keys dismiss a shown result, mark an open prompt as awaiting input, or try to
            // buy the highlighted item.
            case 53:
            case 89:
            case 91:
                if (button == 0)
                {
                    if (!confirmPending)
                    {
                        if (!purchaseComplete)
                        {
                            int curIdx = currentItemIndex();
                            if (ShopScreen.getFunds() >= prices[curIdx])
                            {
                                // Game-clock length of one purchase, 72000 divided by
                                // 1000/tickCount; with tickCount 50 that is 72000/20 = 3600.
                                int duration = 72000 / (1000 / RaceGame.tickCount);
                                boolean isSpecial;
                                int itemIdx;
                                if ((itemIdx = currentItemIndex()) == 5)
                                {
                                    isSpecial = true;
                                }
                                else
                                {
                                    isSpecial = false;
                                }
                                // Item 5 is refused without charging once accumulated time plus
                                // duration reaches the mode's limit, 100000 in mode 5 and 6000000
                                // in mode 4; other modes have no limit.
                                if (((isSpecial && gameContext.getMode() == 5 && elapsedTime + duration >= 100000L) || (isSpecial && gameContext.getMode() == 4 && elapsedTime + duration >= 6000000L)))
                                {
                                    showMessage(RaceGame.strings[262]);
                                    purchaseComplete = true;
                                    break;
                                }
                                else
                                {
                                    // Charges, queues the item for later delivery and adds its
                                    // duration so further buys count toward the limit.
                                    ShopScreen.setFunds(ShopScreen.getFunds() - prices[curIdx], true);
                                    purchaseQueue.addElement(new Integer(itemIdx));
                                    elapsedTime += duration;
                                    String itemName = capitalizeWords(itemNames[itemIdx]);
                                    String msg = RaceGame.replaceFirst(RaceGame.strings[261], "[X]", itemName);
                                    showMessage(msg);
                                    purchaseComplete = true;
                                    return;
                                }
                            }
                            else
                            {
                                // Funds short: opens a top-up prompt for the tier from tierFor(0)
                                // and shows its price.
                                selectedItem = ShopScreen.tierFor(0);
                                confirmPending = true;
                                waitingForInput = true;
                                String next = RaceGame.strings[117];
                                String msg = RaceGame.replaceFirst(next, "[X]", (ShopScreen.priceOf(selectedItem)) + "");
                                // Operator codes 255 and 257 use their own cost strings without a
                                // currency; all others append the billing currency, and
                                // purchaseMessage keeps the cost text for getPurchaseMessage.
                                String countryCode = gameContext.game.billing.getOperatorCode();
                                if (countryCode.equals("255"))
                                {
                                    String cost = RaceGame.replaceFirst(RaceGame.strings[349], "[COST]", gameContext.game.billing.formatPrice((gameContext.game.getProductCode(selectedItem))));
                                    purchaseMessage = cost;
                                    msg = msg + " " + cost;
                                }
                                else if (countryCode.equals("257"))
                                {
                                    String cost = RaceGame.replaceFirst(RaceGame.strings[350], "[COST]", gameContext.game.billing.formatPrice(gameContext.game.getProductCode(selectedItem)));
                                    purchaseMessage = cost;
                                    msg = msg + " " + cost;
                                }
                                else
                                {
                                    String cost = RaceGame.replaceFirst(RaceGame.strings[173], "[COST]", gameContext.game.billing.formatPrice(gameContext.game.getProductCode(selectedItem)) + " " + gameContext.game.billing.getCurrency());
                                    purchaseMessage = gameContext.game.billing.formatPrice(gameContext.game.getProductCode(selectedItem)) + " " + gameContext.game.billing.getCurrency();
                                    msg = msg + " " + cost;
                                }
                                String extra;
                                // An optional billing note is appended when one exists.
                                if ((extra = gameContext.game.billing.getPriceNote(gameContext.game.getProductCode(selectedItem))) != null)
                                {
                                    msg = msg + " " + extra;
                                }
                                showMessage(msg);
                                break;
                            }
                        }
                        else
                        {
                            // A second select dismisses the purchase result.
                            purchaseComplete = false;
                            break;
                        }
                    }
                    else
                    {
                        // While a prompt is open, select only sets waitingForInput; the prompt
                        // stays until confirmSelection or a cancel key clears it.
                        waitingForInput = true;
                        break;
                    }
                }
                break;
            // Cancel keys close a top-up prompt and dismiss a purchase result.
            case 90:
            case 95:
                if (button == 0)
                {
                    if (confirmPending)
                    {
                        waitingForInput = false;
                        confirmPending = false;
                    }
                    if (purchaseComplete)
                    {
                        purchaseComplete = false;
                        break;
                    }
                }
                break;
            // Keypad 6 or code 86 goes to the next page.
            case 86:
            case 54:
                if (button == 0)
                {
                    nextPage();
                    break;
                }
                break;
        }
    }

    private void rebuildItemList()
    {
        int rowCount = 3;
        // The last page holds only the remainder: with 7 layout slots, page 2 has 1 row.
        if (pageIndex == pageCount - 1 && currentLayout.length % 3 > 0)
        {
            rowCount = currentLayout.length % 3;
        }
        maxRowHeight = 0;
        CellGroup[] rows = new CellGroup[rowCount];
        for (int row = 0; row < rowCount; row++)
        {
            // Each row holds the item's icon, its name and description on two lines, and its
            // price.
            SpriteItem icon = new SpriteItem(96, 15);
            int itemIdx = currentLayout[pageIndex * 3 + row];
            icon.setFrameIndex(iconFrames[itemIdx]);
            String desc = itemNames[itemIdx] + "\n" + itemDescs[itemIdx];
            TextLabel nameItem = new TextLabel(desc, 1, font, display, 68);
            nameItem.align(4);
            TextLabel priceItem = new TextLabel(prices[itemIdx] + "", 1, font, display, 17);
            priceItem.align(4);
            rows[row] = new CellGroup(RaceGame.screenWidth - 18, new ItemPart[] { icon, nameItem, priceItem });
            int cellH;
            // Rows shorter than rowHeight (counting the 5-pixel gap) are raised to it; taller ones
            // more than 2 pixels past a tile multiple are rounded up to whole tiles less the gap.
            // With 20-pixel tiles and cellH 67, 67 % 20 is 7, so the row becomes 4*20-5 = 75 and
            // paintRows draws 80 pixels, exactly 4 tiles.
            if ((cellH = rows[row].getHeight() + 5) < rowHeight)
            {
                rows[row].resize(RaceGame.screenWidth - 18, rowHeight);
            }
            else if (cellH % tileSprite.getHeight() > 2)
            {
                rows[row].resize(RaceGame.screenWidth - 18, (cellH / tileSprite.getHeight() + 1) * tileSprite.getHeight() - 5);
            }
            if (rows[row].getHeight() > maxRowHeight)
            {
                maxRowHeight = rows[row].getHeight();
            }
        }
        // Every row is made as tall as the tallest, which paintRows relies on.
        for (int row = 0; row < rows.length; row++)
        {
            rows[row].resize(rows[row].getWidth(), maxRowHeight);
        }
        itemMenu.setItems(rows, 2);
        itemMenu.alignItems(16);
        // highlightColor is static, so this sets it for every ItemMenu.
        ItemMenu.highlightColor = -14735316;
        itemMenu.setPosition(9, RaceGame.hudHeight + spriteHeight + 5);
        itemMenu.setColors(-1, -1);
    }

    /**
     * Fills the message box with the text under a "Shop" title, placed directly under the page
     * strip, 5 pixels higher than the item list.
     */
    private void showMessage(String text)
    {
        messageBox.setTextWithTitle(text, "Shop", 1, font, display, 1);
        messageBox.setHeader((CellGroup) null);
        messageBox.setColors(-1, -1);
        messageBox.alignItems(2);
        messageBox.setPosition(9, RaceGame.hudHeight + spriteHeight);
    }

    /**
     * Adding pageCount before the modulo keeps the index non-negative: page 0 of 3 goes to 2.
     */
    private void previousPage()
    {
        pageIndex = (pageIndex - 1 + pageCount) % pageCount;
        rebuildItemList();
    }

    /**
     * Ids 4 and 5 select the seven-item layout, any other id the six-item one; pageCount is the
     * length divided by 3 rounded up, 3 for seven items and 2 for six.
     */
    public void setLayout(int layoutId)
    {
        switch (layoutId)
        {
            case 4:
                currentLayout = layoutLarge;
                break;
            case 5:
                currentLayout = layoutAlt;
                break;
            case 6:
                currentLayout = layoutSmall;
                break;
            default:
                currentLayout = layoutSmall;
                break;
        }
        pageCount = currentLayout.length / 3;
        if (currentLayout.length % 3 != 0)
        {
            pageCount = currentLayout.length / 3 + 1;
        }
    }

    public void clearRefresh()
    {
        refreshPending = false;
    }

    /**
     * Lowercases the text, then uppercases the first character and each one after a space, so
     * "NITRO BOOST" becomes "Nitro Boost". Input must be non-empty, since chars[0] is written
     * unconditionally; the loop stops once no further space is found.
     */
    private static String capitalizeWords(String raw)
    {
        char[] chars = raw.toLowerCase().toCharArray();
        int pos = 0;
        for (int i = 0; i < raw.length(); i++)
        {
            pos = raw.indexOf(' ', pos);
            if (pos < 0 || pos + 1 >= chars.length)
            {
                break;
            }
            chars[pos + 1] = Character.toUpperCase(chars[pos + 1]);
            pos++;
        }
        chars[0] = Character.toUpperCase(chars[0]);
        return String.valueOf(chars);
    }

    /**
     * Re-lays out the item menu and restores the list position used by rebuildItemList.
     */
    public void refreshLayout()
    {
        itemMenu.refresh();
        itemMenu.setPosition(9, RaceGame.hudHeight + spriteHeight + 5);
    }

    /**
     * Both arrays are indexed by item index 0 to 7, matching prices and iconFrames; items 3 and 5
     * share one description string. Reads whatever RaceGame.strings holds when called.
     */
    public void LoadNames()
    {
        itemNames = new String[]
        {
            RaceGame.strings[209],
            RaceGame.strings[210],
            RaceGame.strings[211],
            RaceGame.strings[212],
            RaceGame.strings[213],
            RaceGame.strings[214],
            RaceGame.strings[215],
            RaceGame.strings[216]
        };
        itemDescs = new String[]
        {
            RaceGame.strings[218],
            RaceGame.strings[219],
            RaceGame.strings[223],
            RaceGame.strings[222],
            RaceGame.strings[221],
            RaceGame.strings[222],
            RaceGame.strings[224],
            RaceGame.strings[220]
        };
    }

    /**
     * Static accessor for a shop's font, for callers holding only the instance.
     */
    static Font getFont(ShopScreen2 shop)
    {
        return shop.font;
    }
}
