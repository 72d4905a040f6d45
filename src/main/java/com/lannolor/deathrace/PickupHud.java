/*
 * Shows pickups earned in a race: track events for the cars in the items list award pickup types 0
 * to 15, each queued in pendingQueue and counted in itemCounts. update() keeps the queue head
 * current for 2.5 seconds while a stack slides up, and paintPanel() draws the stack, the head's
 * icon, a cursor and a popup with its name. rebuildList() and paintList() turn the counts into a
 * list with one row per type earned. loadSprites() must run before start(), and start() before any
 * event, since they create the sprites and the count array the later calls use.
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

public final class PickupHud {
    /**
     * Per pickup type, which slot sprite (0 or 1, ids 65 and 66 in spriteIds) shows it and at
     * which frame; panel and list rows read the same pair.
     */
    private final int[][] iconFrames;

    /**
     * Parallel to items, one Boolean per car: set in onTrackLeft, and once set it stops
     * onTrackEntered from awarding type 1 for that car.
     */
    private ObjectVector collectedFlags;
    /**
     * Integer pickup types waiting to be shown; the head is current, and paintPanel draws nothing
     * while it is empty.
     */
    private ObjectVector pendingQueue;
    /**
     * Parallel to items: set on a car's first onTrackEntered, so each car is counted and rewarded
     * there once per start().
     */
    private ObjectVector seenFlags;
    private Sprite cursorSprite;
    private Sprite stackSprite;
    private Sprite[] slotSprites;
    private int currentIndex;
    /**
     * While true, events on the target's path award type 0; a type 0 award clears it, so that type
     * comes at most once per start().
     */
    private boolean collecting;
    private ObjectVector items;
    private RaceCar target;
    private Font textFont;
    private ObjectVector queuedFlags;
    private ObjectVector completedFlags;
    /**
     * Slide-in step 0 to 5; paintPanel stops drawing the stack at 5.
     */
    private int animPhase;
    /**
     * Lowest stack frame plus one that paintPanel draws: frames stackTop down to moveDir+1, so -1
     * draws frames 2, 1, 0 and 1 draws only frame 2.
     */
    private int moveDir;

    /**
     * Rest y of the panel, 65/320 of screen height.
     */
    private final int slideTarget;
    /**
     * Current y of the stack as it slides up from two thirds of the screen height.
     */
    private int slideOffset;
    private int panelX;
    private int panelY;

    private int slideStep;

    private int stackTop;

    private int stackHeight;
    private int pickupCount;
    private int eventCount;
    private int textColor;

    private final int[] spriteIds;

    private static String[] itemNames;

    private static String[] itemDescs;
    /**
     * When the current entry became current; setPaused shifts it by the time spent paused.
     */
    private long lastChangeTime;


    /**
     * Count of each of the 16 types earned since start(); created there.
     */
    private byte[] itemCounts;

    private ItemMenu itemList;

    private ItemMenu detailPopup;

    private String playerName;

    /**
     * Minimum list row height, 15/64 of screen height.
     */
    private final int itemHeight;

    private boolean stopped;
    private boolean paused;
    private long pausedAt;

    /**
     * Height every list row gets, set by rebuildList and read through getRowHeight.
     */
    private int rowHeight;

    /**
     * Sizes the panel and steps from the screen and builds the fixed tables; sprites only come
     * with loadSprites(). Panel x is 5/6 of the width on landscape screens, 3/4 on portrait.
     */
    public PickupHud() {
        itemHeight = 15*RaceGame.screenHeight/64;

        slideStep = 15;
        stackTop = 2;
        moveDir = 2;
        spriteIds = new int[2];
        spriteIds[0] = 65;
        spriteIds[1] = 66;
        iconFrames = new int[16][2];
        iconFrames[0][0] = 0;
        iconFrames[0][1] = 2;
        iconFrames[1][0] = 0;
        iconFrames[1][1] = 7;
        iconFrames[2][0] = 0;
        iconFrames[2][1] = 6;
        iconFrames[3][0] = 1;
        iconFrames[3][1] = 6;
        iconFrames[4][0] = 1;
        iconFrames[4][1] = 3;
        iconFrames[5][0] = 0;
        iconFrames[5][1] = 4;
        iconFrames[6][0] = 0;
        iconFrames[6][1] = 1;
        iconFrames[7][0] = 1;
        iconFrames[7][1] = 0;
        iconFrames[8][0] = 0;
        iconFrames[8][1] = 0;
        iconFrames[9][0] = 1;
        iconFrames[9][1] = 5;
        iconFrames[10][0] = 1;
        iconFrames[10][1] = 4;
        iconFrames[11][0] = 0;
        iconFrames[11][1] = 3;
        iconFrames[12][0] = 1;
        iconFrames[12][1] = 7;
        iconFrames[13][0] = 1;
        iconFrames[13][1] = 1;
        iconFrames[14][0] = 1;
        iconFrames[14][1] = 2;
        iconFrames[15][0] = 0;
        iconFrames[15][1] = 8;
        if (RaceGame.screenWidth > RaceGame.screenHeight) {
            panelX = 5*RaceGame.screenWidth/6;
        } else {
            panelX = 3*RaceGame.screenWidth/4;
        }

        collectedFlags = new ObjectVector();
        pendingQueue = new ObjectVector();
        seenFlags = new ObjectVector();
        queuedFlags = new ObjectVector();
        completedFlags = new ObjectVector();
        slideTarget = 65*RaceGame.screenHeight/320;
        // Replaces the unscaled step above: 15 pixels per update on a 320 pixel high screen.
        slideStep = 15*RaceGame.screenHeight/320;

        // Always true here, as the field starts null; the list leaves a 7 pixel margin at the
        // right.
        if (itemList == null) {
            itemList = new SegmentList(this, RaceGame.screenWidth - 7, RaceGame.screenHeight, 0xAC);

        }
        detailPopup = new ItemMenu(100, 100, 0xAC);

        // The name tables are static, so every construction rebuilds them for all instances.
        initNames();
    }

    /**
     * Creates the panel sprites and parks the panel at its rest y, with the cursor centred over
     * slot sprite 0 and 4 pixels above it; stackHeight read here drives the slide checks in
     * update().
     */
    public final void loadSprites() {
        slotSprites = new Sprite[2];
        slotSprites[0] = RaceGame.createSprite(65);
        slotSprites[1] = RaceGame.createSprite(66);
        stackSprite = RaceGame.createSprite(107);
        stackHeight = stackSprite.getHeight();
        panelY = slideTarget;
        cursorSprite = RaceGame.createSprite(105);
        cursorSprite.setPosition(panelX + slotSprites[0].getWidth()/2 -
                                 cursorSprite.getWidth()/2, panelY -
                                 4);
        slotSprites[iconFrames[currentIndex][0]].setPosition(panelX,
                panelY);
        itemList.reloadImages();

        detailPopup.reloadImages();

    }

    /**
     * Drops the sprites and clears the queue, the seen flags and the items vector; items is the
     * vector given to start(), so the caller's vector is emptied too. loadSprites() must run again
     * before start().
     */
    public final void releaseSprites() {
        pendingQueue.removeAllElements();
        seenFlags.removeAllElements();
        items.removeAllElements();
        cursorSprite = null;
        slotSprites[0] = null;
        slotSprites[1] = null;
        slotSprites = null;
        stackSprite = null;
        itemList.release();
        detailPopup.release();
    }

    public final void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    /**
     * Queues a pickup and counts it. If the queue was empty the entry becomes current at once:
     * icon and cursor are hidden until update() slides them in, the slot frame is set and the
     * popup rebuilt.
     */
    public final void addPickup(int type) {


        switch (type) {
        case 0:
            collecting = false;
            break;
        default:
            break;
        }
        // Read before the add below, since afterwards the queue is never empty.
        boolean shouldAnimate = pendingQueue.elementCount == 0;
        if (shouldAnimate) {
            currentIndex = type;
            cursorSprite.setVisible(false);
            slotSprites[0].setVisible(false);
            slotSprites[1].setVisible(false);
            slotSprites[iconFrames[currentIndex][0]].setFrame(
                    iconFrames[currentIndex][1]);
            updateDetail();
        }
        pendingQueue.addElement(new Integer(type));
        itemCounts[type]++;
        // Starts the 2.5 second display timer only for a pickup shown at once; a queued one gets
        // its time when update() makes it current.
        if (shouldAnimate)
            lastChangeTime = System.currentTimeMillis();
    }

    /**
     * Resets race state for a new items list: one false seen and collected flag per car, fresh
     * counts and the panel sprites back at rest. slideOffset starts at two thirds height so the
     * next entry slides up.
     */
    public final void start(ObjectVector items, RaceCar target,
                            Font textFont) {
        pendingQueue.removeAllElements();
        eventCount = 0;
        this.items = items;
        this.target = target;
        this.textFont = textFont;
        seenFlags.removeAllElements();
        collectedFlags.removeAllElements();
        queuedFlags.removeAllElements();
        completedFlags.removeAllElements();
        for (int i = 0; i < items.elementCount; i++) {
            collectedFlags.addElement(new Boolean(false));
            seenFlags.addElement(new Boolean(false));
        }
        collecting = true;
        pickupCount = 0;
        itemCounts = new byte[16];

        cursorSprite.setPosition(panelX + slotSprites[0].getWidth() / 2 -
                                 cursorSprite.getWidth() / 2, this.panelY - 4);

        for (int n = 0; n < slotSprites.length; n++) {
            slotSprites[n].setPosition(panelX, this.panelY);
        }

        stackSprite.setPosition(panelX + 4,
                                this.panelY + (slotSprites[0].getWidth()));

        slideOffset = 2*RaceGame.screenHeight/3;
        animPhase = 0;

        stopped = false;
    }

    /**
     * v must be in items, as its flag is found by its index there.
     */
    public final boolean wasSeen(RaceCar v) {
        return ((Boolean)seenFlags.elementAt(items.
                                             indexOfFrom(v, 0))).booleanValue();
    }


    public final void handleKey(int keyCode, int mode) {
        // Only mode 0 sends keys to the list; other modes ignore them.
        switch (mode) {
        case 0:
            // number keys 2 and 8 send an extra code to the list first
            if (keyCode == 50)
                itemList.handleKey(85);
            if (keyCode == 56)
                itemList.handleKey(87);

            // The key itself is still passed after any extra code.
            itemList.handleKey(keyCode);
            break;

        default:
            break;
        }

    }

    /**
     * Appends flags for a car added to the end of items after start(), keeping the parallel
     * vectors aligned.
     */
    public final void addEntry() {
        collectedFlags.addElement(new Boolean(false));
        seenFlags.addElement(new Boolean(false));
    }

    /**
     * Must run while v is still in items, since its index is found there.
     */
    public final void unmarkEntry(RaceCar v) {
        int i = items.indexOfFrom(v, 0);
        seenFlags.removeElementAt(i);
        collectedFlags.removeElementAt(i);
    }

    public final void stop() {
        stopped = true;
    }

    /**
     * Until animPhase 5 the stack frames are drawn from slideOffset downwards; with moveDir -1
     * frames 2, 1 and 0 go at slideOffset+2h, +h and +0 for frame height h. The popup shows only
     * once update() has made the cursor visible.
     */
    public final void paintPanel(Graphics g) {
        if (pendingQueue.elementCount > 0) {
            if (animPhase < 5) {
                for (int i = stackTop; i > moveDir; i--) {
                    stackSprite.setFrame(i);
                    stackSprite.setPosition(panelX + 4,
                                            slideOffset + (i * stackHeight));
                    stackSprite.paint(g);
                }
            }
            slotSprites[iconFrames[currentIndex][0]].paint(g);
            cursorSprite.paint(g);
            if (cursorSprite.isVisible()) {
                detailPopup.paint(g);
            }
        }
    }

    /**
     * With no pickups the list shows the empty message from rebuildList(). Otherwise every even
     * row is shaded, from 5 pixels above the scrolled top in stripes of rowHeight+5, so with
     * rowHeight 75 rows 0, 2 and 4 get bands at y, y+160 and y+320.
     */
    public final void paintList(Graphics graphics) {
        if (totalCount() == 0) {
            itemList.paint(graphics);
        } else {

            int yPos = itemList.getY()+itemList.getScrollOffset()-5;

            int stripeHeight = rowHeight + 5;

            for (int i=0; i< itemList.getItems().length; i++) {
                if (i % 2 == 0) {
                    graphics.setColor(54,72,84);
                    graphics.fillRect(0,yPos,RaceGame.screenWidth,stripeHeight);
                }
                yPos= yPos+stripeHeight;
            }
            // With more than two rows a dark strip is drawn in the 7 pixel margin at the right
            // edge, which rebuildList() leaves for it.
            if (itemList.getItems().length > 2) {
                graphics.setColor(0xff1f282c);
                graphics.fillRect(RaceGame.screenWidth - 7,
                                  RaceGame.bottomY + 3, 7, RaceGame.titleY - 6);
            }
            itemList.refresh();

            itemList.setPosition(0,RaceGame.bottomY + 3);
            itemList.paint(graphics);
        }
    }

    /**
     * Needs itemCounts, so start() must have run.
     */
    public final int totalCount() {
        int total = 0;
        for (int i=0; i< itemCounts.length; i++) {
            total = total+ itemCounts[i];
        }
        return total;
    }

    /**
     * Types earned at least once, which is the number of list rows.
     */
    private int distinctCount() {
        int total = 0;
        for (int i=0; i< itemCounts.length; i++) {
            if (itemCounts[i]>0)
                total++;
        }
        return total;
    }

    /**
     * The target's own events only bump eventCount. For another car, an opponent on the target's
     * path awards type 0 while collecting. On the car's first event it is marked seen and counted,
     * and if the path is the target it awards type 1 unless the car was collected, plus a type by
     * the target's engine: 0 or 1 gives 3, 2 gives 2, 3 gives 5, 4 gives 15. So a first event with
     * engine 2 while collecting queues 0, 1 and 2.
     */
    public final void onTrackEntered(RaceCar key, Opponent value) {
        if (key == this.target) {
            this.eventCount++;

            return;
        }
        if ((value.getPath() == this.target) &&
            this.collecting) {
            this.addPickup(0);
        }
        // key must be in items; its index picks both flags.
        int idx = this.items.indexOfFrom(key, 0);
        if (!((Boolean) this.seenFlags.elementAt(idx)).booleanValue()) {
            this.seenFlags.setElementAt(new Boolean(true), idx);
            this.eventCount++;
            if (value.getPath() == this.target) {
                this.pickupCount++;
                if (!((Boolean) this.collectedFlags.elementAt(idx)).booleanValue()) {
                    this.addPickup(1);
                }
                switch (this.target.getEngine().getType()) {
                case 0:
                case 1:
                    this.addPickup(3);
                    break;
                case 2:
                    this.addPickup(2);
                    break;
                case 3:
                    this.addPickup(5);
                    break;
                case 4:
                    this.addPickup(15);
                    break;
                default:
                    break;
                }
            }
        }
    }

    /**
     * Any other car's event ends collecting, first awarding type 0 if the opponent's path is the
     * target. When the target itself leaves an opponent whose path is in items, that car is marked
     * collected and collecting ends.
     */
    public final void onTrackLeft(RaceCar key, Opponent value) {
        if (key != this.target) {
            if (this.collecting) {
                if (value.getPath() == this.target) {
                    this.addPickup(0);
                } else {
                    this.collecting = false;
                }
            }
        } else if (this.items.indexOfFrom(value.getPath(), 0) != -1) {
            this.collecting = false;
            this.collectedFlags.setElementAt(new Boolean(true),
                                             this.items.indexOf(value.getPath()));
        }
    }

    /**
     * A repeat of the current state is ignored so pausedAt is kept. On resume the paused span is
     * added to lastChangeTime: paused 1000 ms into a 2500 ms display, the entry still gets 1500 ms
     * after resume.
     */
    public final void setPaused(boolean b) {
        if (paused == b) {
            return;
        }
        paused = b;
        if (paused) {
            pausedAt = System.currentTimeMillis();
        } else {
            lastChangeTime += System.currentTimeMillis() - pausedAt;
        }
    }

    public final void setPlayerName(String name) {
        playerName = name;
    }

    /**
     * Runs per frame while entries are queued and stop() has not been called. After 2500 ms the
     * head is dropped, the next entry if any becomes current with its popup rebuilt, and the slide
     * restarts from two thirds of the screen height.
     */
    public final void update() {


        if (pendingQueue.elementCount > 0 && !stopped) {
            if ((System.currentTimeMillis() - lastChangeTime) >
                2500) {
                slotSprites[iconFrames[currentIndex][0]].
                        setVisible(false);
                cursorSprite.setVisible(false);
                panelY = slideTarget;
                pendingQueue.removeElementAt(0);
                if (pendingQueue.elementCount > 0) {
                    currentIndex = ((Integer)pendingQueue.firstElement()).intValue();

                    updateDetail();

                }

                lastChangeTime = System.currentTimeMillis();
                slideOffset = 2*RaceGame.screenHeight/3;
                animPhase = 0;
                slotSprites[iconFrames[currentIndex][0]].setFrame(
                        iconFrames[currentIndex][1]);
            }
            // Phases 0 and 1 grow the drawn stack, phase 2 slides it up by slideStep until it
            // passes slideTarget and then shows icon and cursor, phases 3 and 4 step on while the
            // top frame's bottom is below slideTarget. On a 320 high screen 213 drops by 15 per
            // frame and passes 65 after 10 frames, at 63.
            switch (animPhase) {
            case 0:
                moveDir = 1;
                animPhase++;
                break;
            case 1:
                moveDir = 0;
                animPhase++;
                break;
            case 2:
                moveDir = -1;
                slideOffset -= slideStep;
                if (slideOffset < slideTarget) {
                    slotSprites[iconFrames[currentIndex][0]].setVisible(true);
                    cursorSprite.setVisible(true);
                    animPhase++;
                }
                break;
            case 3:
                moveDir = 0;
                if (slideOffset + stackHeight > slideTarget) {
                    slideOffset -= slideStep;
                }
                animPhase++;
                break;
            case 4:
                moveDir = 1;
                if (slideOffset + stackHeight > slideTarget) {
                    slideOffset -= slideStep;
                } else {
                    animPhase = 5;
                }
                break;
            default:
                break;

            }
            // Once above the rest line only the top frame is drawn.
            if (slideOffset < slideTarget) {
                moveDir = 1;
            }
        }
    }

    /**
     * Names and descriptions per pickup type, indexed like iconFrames and itemCounts.
     */
    public static void initNames() {
        itemNames = new String[]{
                                RaceGame.strings[176],
                                RaceGame.strings[177],
                                RaceGame.strings[178],
                                RaceGame.strings[179],
                                RaceGame.strings[180],
                                RaceGame.strings[181],
                                RaceGame.strings[182],
                                RaceGame.strings[183],
                                RaceGame.strings[184],
                                RaceGame.strings[185],
                                RaceGame.strings[186],
                                RaceGame.strings[187],
                                RaceGame.strings[188],
                                RaceGame.strings[189],
                                RaceGame.strings[190],
                                RaceGame.strings[284]};
        itemDescs = new String[]{
                                RaceGame.strings[192],
                                RaceGame.strings[193],
                                RaceGame.strings[194],
                                RaceGame.strings[195],
                                RaceGame.strings[196],
                                RaceGame.strings[197],
                                RaceGame.strings[198],
                                RaceGame.strings[199],
                                RaceGame.strings[200],
                                RaceGame.strings[201],
                                RaceGame.strings[202],
                                RaceGame.strings[203],
                                RaceGame.strings[204],
                                RaceGame.strings[205],
                                RaceGame.strings[191],
                                RaceGame.strings[285]};
    }

    /**
     * Popup width is the cursor width plus three times the gap from its right edge to the screen
     * edge, widened for a name with no space, which cannot wrap. It is centred under the stack,
     * pulled left to stay on screen, just below the cursor. With screen 240 and a cursor at x 180,
     * 20 wide: width 20+3*40=140; a stack centre of 190 gives x 120, but 260 exceeds 240, so x
     * becomes 100.
     */
    private void updateDetail() {
        String name = itemNames[currentIndex];
        // item 14 starts with the player's name instead of its bracketed part
        if (currentIndex == 14) {
            name = playerName + name.substring(name.indexOf("]")+1);
        }

        int alertWidth = cursorSprite.getWidth() +
                           3 * (RaceGame.screenWidth - cursorSprite.getX() -
                                cursorSprite.getWidth());
        if (name.indexOf(" ")==-1) {
            if (textFont.stringWidth(name) > alertWidth)
                alertWidth = textFont.stringWidth(name);
        }


        detailPopup.layout(alertWidth, 100);

        detailPopup.setTextWithTitle(name,"",Graphics.HCENTER,textFont,null, Graphics.HCENTER | Graphics.TOP);
        detailPopup.setColors(textColor,textColor);

        detailPopup.setHeader(null);

        detailPopup.alignItems(Graphics.TOP);
        int alertX = stackSprite.getX() +
                     stackSprite.getWidth() / 2 -
                     alertWidth / 2;
        if (alertX + alertWidth > RaceGame.screenWidth)
            alertX = RaceGame.screenWidth - alertWidth;

        detailPopup.setPosition(alertX, cursorSprite.getY() +
                                 cursorSprite.getHeight());

    }

    /**
     * One list row for type i: the panel's icon and frame, then a text with a count prefix such as
     * "3x " only when more than one was earned, the name and, on a second line, the description.
     * For type 14 the description must contain '[', where it is cut and the player's name and a
     * full stop appended.
     */
    private CellGroup buildRow(int i) {
        SpriteItem icon = new SpriteItem(
                spriteIds[iconFrames[i][0]], 25);
        icon.setFrameIndex(iconFrames[i][1]);
        icon.align(Graphics.HCENTER);

        String lead = "";
        if (itemCounts[i] > 1) {
            lead = lead + itemCounts[i] + "x ";
        }

        String name = itemNames[i];
        String desc = itemDescs[i];

        if (i ==14) {
            name = playerName + name.substring(name.indexOf("]")+1);
            desc = desc.substring(0,desc.indexOf("["))+playerName+".";
        }

        TextLabel text = new TextLabel(
                lead + name + "\n" + desc,
                1, this.textFont, null, 75);
        text.align(Graphics.LEFT);
        return new CellGroup(itemList.getViewWidth(), new ItemPart[]{icon, text});
    }

    /**
     * Rebuilds the list from itemCounts: one row per earned type, type 14 first and the rest in
     * type order, or a centred empty message when nothing was earned. With more than two rows the
     * list narrows by 7 pixels for the strip paintList draws.
     */
    public final void rebuildList() {
        rowHeight = itemHeight;
        if (totalCount() > 0) {
            CellGroup[] rows = new CellGroup[distinctCount()];
            int rowCount = 0;

            int width = RaceGame.screenWidth;
            if (distinctCount()>2) {
                width = width - 7;
            }

            itemList.layout(width - 2, RaceGame.titleY - 3 - 3);
            itemList.resetScroll();


            if (itemCounts[14] > 0) {
                rows[rowCount++] = buildRow(14);
                if (rows[0].getHeight() > rowHeight) {
                    rowHeight = rows[0].getHeight();
                }
            }
            for (int i = 0; i < 16; i++) {

                if (itemCounts[i] > 0&&i!=14) {
                    rows[rowCount] = buildRow(i);
                    // The tallest row sets the shared height, never below itemHeight.
                    if ((rows[rowCount].getHeight() > itemHeight) &&
                        (rows[rowCount].getHeight() > rowHeight)) {
                        rowHeight = rows[rowCount].getHeight();
                    }
                    // The natural height is already recorded, so the row is set to 75 until the
                    // uniform resize below.
                    rows[rowCount].resize(rows[rowCount].getWidth(), 75);
                    rowCount++;
                }
            }

            for (int i = 0; i < rows.length; i++) {
                rows[i].resize(rows[i].getWidth(), rowHeight);
            }

            itemList.setItems(rows, 2);

            itemList.hideSelection(false);
            // A static field, so this sets the highlight for every ItemMenu.
            ItemMenu.highlightColor = -10724001;


            itemList.setPosition(0,RaceGame.bottomY + 3);
            itemList.alignItems(Graphics.TOP);
        } else {
            itemList.layout(RaceGame.screenWidth - 7, RaceGame.titleY);

            itemList.setTextWithTitle(RaceGame.strings[175],"",Graphics.HCENTER,textFont,null,Graphics.HCENTER);

            itemList.alignItems(Graphics.VCENTER);
            itemList.setHeader(null);

            itemList.setPosition(10,RaceGame.bottomY + 3);
        }
        itemList.setColors( -1, -1);
    }

    // row height of the item list, read by the list while drawing
    static int getRowHeight(PickupHud hud) {
        return hud.rowHeight;
    }

}
