/*
 * Runs an in-game shop with seven item categories, each priced from a per-category cost table. Its
 * state is a coin balance shared by all instances, per-car upgrade levels, per-car purchase flags
 * and a 15-entry track ownership array. onKey drives a two-mode state machine: mode 0 browses
 * categories on a carousel, and mode 1 steps through the items of one category. Fire presses go to
 * handleFire, which either equips an item through handleSelect and commitSelection or buys it,
 * deducting funds and saving. After each state change refresh rebuilds the footer, label and
 * message panels that paint2 draws, while update times the banner shown for queued log messages
 * and serialize and load write and read the same ';'-separated record.
 */
package com.lannolor.deathrace;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

import unnamed.ItemPart;
import unnamed.ObjectVector;
import unnamed.ItemMenu;
import unnamed.SpriteItem;
import unnamed.TextLabel;
import unnamed.Theme;

public final class ShopScreen {
	/**
	 * One row per category, indexed [category][item]. For categories 0 to 5 the row lengths equal
	 * slotCounts, and row 6 holds zeros.
	 */
	private static final int[][] costTable;
	
	static {
		costTable = new int[][] {
				new int[] { 100, 150, 200, 300, 400 },
				new int[] { 100, 150, 200, 300, 400 },
				new int[] { 100, 150, 200, 300, 400 },
				new int[] { 200, 200, 400, 600, 800 },
				new int[] { 500, 500, 500},
				new int[] { 50, 50, 50, 100, 100, 100, 200, 200, 200, 400, 400,
						400, 800, 800, 800},
				new int[] { 0, 0, 0, 0}
		};
	}
	
	/**
	 * Number of selectable items per category. It is static and shared, and entry 6 is rewritten
	 * by setPricesEnabled: prices.length, or 1 when prices are off.
	 */
	private static int[] slotCounts = new int[] {5, 5, 5, 5, 3, 15, 1};
	private String[] categoryNames;
	private final String[] romanNumerals = new String[]{"I", "II", "III", "IV", "V", "VI", "VII", "VIII", "IX", "X",
			"XI", "XII", "XIII", "XIV", "XV"};
	private final Theme renderer;
	private final Font font;
	/**
	 * Sprite ids shown in the message panel for the five category-3 items, indexed by the selected
	 * item.
	 */
	private final int[] barImageIds = new int[]{75, 74, 73, 72, 71};
	private RaceTrackScreen catalog;
	private final RaceScreen shopData;
	/**
	 * Equipped item per category. Entry 4 is the current car, used as the row into levels and as
	 * the index into shopData.getCars(). Entries 0 to 3 mirror that car's config ids minus one.
	 */
	private int[] selections;
	/**
	 * levels[car][category] for categories 0 to 3 holds the first item index that still has to be
	 * paid for. isUnlocked reports an item as unpaid when this value is at most its index, and a
	 * purchase sets it to the bought index plus one.
	 */
	private int[][] levels;
	/**
	 * Coin balance shared by all instances, changed only through setFunds, which can also persist
	 * it.
	 */
	private static int funds = 0;
	/**
	 * Per-car flag for category 4: true means the car must still be bought, and buying it clears
	 * the flag. Only entries 1 and 2 are serialized.
	 */
	private boolean[] flags;
	/**
	 * Per-track flag for category 5 with 15 entries. True means the track is already bought, so
	 * isUnlocked reports false for it.
	 */
	private boolean[] owned;
	private int gridX;
	public static int[] prices;
	private static boolean pricesEnabled = true;
	/**
	 * Maps categories 0 to 3 to the car config slot each one edits (0 to 2, 1 to 3, 2 to 0, 3 to
	 * 1). The mapping is its own inverse, which is why slotMapInverse holds the same values.
	 */
	private final int[] slotMap = new int[] {2, 3, 0, 1};
	private final int[] slotMapInverse = new int[] {2, 3, 0, 1};
	private int footerHeight;
	private int rowHeight;
	private int slotSize = 27;
	/**
	 * Index into prices for the coin pack offered or chosen. It is set from tierFor or from the
	 * category-6 selection, and read by confirm and addFunds.
	 */
	private int pendingIndex;
	private final int boxHeight;
	private final int boxWidth;
	private int boxY;
	private int boxX;
	/**
	 * Set once a coin pack is chosen or a pending prompt is accepted. While it is set open does
	 * nothing; clearLog, the back keys and the cancel keys clear it.
	 */
	private boolean finished;
	/**
	 * Set when a purchase fails for lack of coins. While it is set, the fire keys jump to the
	 * coin-pack category and the cancel keys are ignored; open clears it.
	 */
	private boolean purchaseRequested;
	/**
	 * Queue of banner messages. update shows the first one and then removes it, and each message
	 * text is queued at most once at a time.
	 */
	private ObjectVector log;
	private int category;
	private int selected;
	private int hintY;
	/**
	 * Banner stage from 0 to 3, advanced by update from animStart. Stages 1 and 2 are short
	 * flashes, and stage 3 shows the first queued message.
	 */
	private int animPhase;
	/**
	 * Selects which choice flag confirm(true) raises: 1 raises choiceOne and 2 raises choiceTwo.
	 * confirm(false) resets it to 0.
	 */
	private int pendingAction;
	private int savedCategory;
	private int savedSelected;
	private boolean choiceOne;
	private boolean choiceTwo;
	private String costText;
	private ItemMenu detailPanel;
	private ItemMenu footerPanel;
	private ItemMenu itemList;
	private Sprite slotIcon;
	private Sprite emptySlot;
	private Sprite barTile;
	private Sprite leftIcons;
	private Sprite gauge;
	private Sprite numeralSprite;
	private Sprite warningIcon;
	private Sprite[] costIcons;
	private static RaceGame game;
	private boolean showCostIcon;
	private boolean showWarning;
	/**
	 * True while a prompt replaces the normal panel; the left/right keys are ignored while it is
	 * set.
	 */
	private boolean pending;
	/**
	 * Sub-state of pending. isAwaitingConfirm needs it to be 0, and the purchase prompts set it to
	 * 1.
	 */
	private int pendingStep;
	private long animStart;
	private int headerY;
	/**
	 * Snapshot of the current car's four config ids, taken on entering mode 1 so that previews
	 * made by updateLevel can be rolled back by applySavedSelections. It is null when there is
	 * nothing to restore.
	 */
	private int[] savedSelections;
	/**
	 * 0 browses categories on the top carousel; 1 steps through the items of the current category.
	 */
	private int mode;
	private int panelHeight;
	/**
	 * Cursor for readInt and readBool: the index of the last ';' consumed, or -1 before the first
	 * field.
	 */
	private int parsePos;
	private int[] upgradeCounts2;
	private int slotY = 100;
	private int listTop = 128;
	private int[] upgradeCounts0;
	private boolean wide;
	/**
	 * Horizontal offset of the category-5 slot row. It is zero or a negative multiple of one slot
	 * pitch (icon width plus 8), so that five of the fifteen slots are visible.
	 */
	private int scrollOffset = 0;
	// Constructor
	
	public ShopScreen(RaceGame g, RaceScreen d, Font f, Theme r){
		
		this.wide = RaceGame.screenWidth > RaceGame.screenHeight;
		this.font = f;
		this.renderer = r;
		itemList = new ItemMenu(RaceGame.screenWidth-6, 2*RaceGame.screenHeight /3, 172);
		game = g;
		this.shopData = d;
		costIcons = new Sprite[3];
		log = new ObjectVector();
		// Row heights scale from a 320-pixel reference height but never fall below the font
		// height. For example this gives 28 on a 320-high screen, or 42 on a 480-high screen with
		// a smaller font.
		rowHeight = Math.max(28*RaceGame.screenHeight /320, font.getHeight());
		detailPanel = new ItemMenu(RaceGame.screenWidth-26, rowHeight, 172);
		detailPanel.hideSelection(false);
		detailPanel.setColors(-1, -1);
		footerHeight = Math.max(22*RaceGame.screenHeight /320, font.getHeight());
		footerPanel = new ItemMenu(RaceGame.screenWidth-26-9, footerHeight, 172);
		footerPanel.hideSelection(false);
		footerPanel.setColors(-1, -1);
		footerPanel.alignItems(2);
		// initState reads shopData, so shopData must be assigned before this call.
		initState();
		upgradeCounts0 = new int[3];
		upgradeCounts2 = new int[3];
		initCategoryNames();
		// With prices off, category 6 has a single item and priceOf returns 700.
		setPricesEnabled(false);
		// The car box is twice the flag sprite in each direction, so paintDetail tiles it with a
		// 2-by-2 grid of flag frames.
		boxHeight = RaceGame.flagSprite.getHeight() << 1;
		boxWidth = RaceGame.flagSprite.getWidth() << 1;
	}
	
	/**
	 * Must run before paint2, and again after releaseSprites, because the layout fields set here
	 * depend on sprite sizes.
	 */
	public final void loadSprites() {
		slotIcon = RaceGame.createSprite(82);
		emptySlot = RaceGame.createSprite(83);
		leftIcons = RaceGame.createSprite(124);
		gauge = RaceGame.createSprite(168);
		numeralSprite = RaceGame.createSprite(131);
		warningIcon = RaceGame.createSprite(158);
		costIcons[0] = RaceGame.createSprite(69);
		costIcons[1] = RaceGame.createSprite(68);
		costIcons[2] = RaceGame.createSprite(67);
		barTile = RaceGame.createSprite(139);
		// Centres seven tiles one slot wide: the left edge sits three and a half tile widths left
		// of the screen centre.
		gridX = RaceGame.screenCenterX - 3 * slotIcon.getWidth() - slotIcon.getWidth() / 2;
		slotSize = slotIcon.getWidth();
		headerY = RaceGame.hudHeight;
		// Layout stacks downward: carousel at headerY, road strip, slot row at slotY, label row at
		// listTop, panel, then footer. With hudHeight 20, 27-px slots and a 20-px road tile, slotY
		// is 70 and listTop is 99.
		slotY =
				headerY + slotSize + RaceGame.roadTile.getHeight() + 4 - 1;
		listTop =
				slotY + slotIcon.getWidth() + 2;
		panelHeight = 92 * RaceGame.screenHeight /320;
		boxY =
				listTop + rowHeight + (panelHeight - boxHeight) / 2;
		// On wide screens both the car box and the icon column in paintDetail move 160 px to the
		// right.
		if (wide) {
			boxX = RaceGame.screenWidth - 3 - boxWidth - 170;
		} else {
			boxX = RaceGame.screenWidth - 3 - boxWidth - 10;
		}
		// Vertical position of the banner band, centred in the footer.
		hintY =
				listTop + rowHeight + panelHeight + (footerHeight - RaceGame.roadTile.getHeight()) / 2;
	}
	
	/**
	 * Drops the sprite references; loadSprites must be called again before painting.
	 */
	public final void releaseSprites() {
		slotIcon = null;
		emptySlot = null;
		leftIcons = null;
		gauge = null;
		numeralSprite = null;
		warningIcon = null;
		costIcons[0] = null;
		costIcons[1] = null;
		costIcons[2] = null;
		barTile = null;
		itemList.release();
	}
	
	/**
	 * Adds the coins of pack index, as given by priceOf, to the balance and saves it.
	 */
	public static void addFunds(int index) {
		setFunds(funds + priceOf(index), true);
	}
	
	public final int getPendingIndex() {
		return pendingIndex;
	}
	
	/**
	 * This reduces to !pending && mode == 0. When pending is true, the first test needs
	 * pendingStep != 0 while the second needs it to be 0, so both cannot hold.
	 */
	public final boolean isIdle() {
		return !isAwaitingConfirm() && ((!pending) || (pendingStep == 0)) && mode == 0;
	}
	
	/**
	 * Draws the whole shop: title and balance, category carousel, slot row with numerals, arrows,
	 * label row, panel contents, footer and banner. It uses the panel contents and icon positions
	 * that refresh sets.
	 */
	public final void paint2(Graphics g) {
		g.setFont(font);
		RaceGame.paintTopBar(g);
		RaceGame.paintBottomBar(g);
		g.setColor(-1);
		g.drawString(RaceGame.strings[225], 5,
				(RaceGame.hudHeight - font.getHeight()) / 2,
				20);
		RaceGame.coinSprite.setPosition(RaceGame.screenWidth -
				RaceGame.coinSprite.getWidth() - 2,
				(RaceGame.hudHeight - RaceGame.coinSprite.getHeight()) / 2 - 1);
		RaceGame.coinSprite.paint(g);
		// Anchor 24 (RIGHT|TOP) right-aligns the balance against the coin icon; anchor 20 is
		// LEFT|TOP and anchor 17 is HCENTER|TOP.
		g.drawString("" + funds, RaceGame.coinSprite.getX() - 2,
				(RaceGame.hudHeight - font.getHeight()) / 2, 24);
		paintTrack(g);
		paintLevels(g);
		// The side arrows point at the row the left/right keys currently move: the carousel in
		// mode 0, the slot row in mode 1.
		int arrowY = headerY + (slotSize - RaceGame.wheelSprite.getHeight()) / 2;
		if (mode == 1) {
			arrowY =
					slotY + (slotIcon.getWidth() - RaceGame.wheelSprite.getHeight()) / 2;
		}
		// Transform 0 draws the arrow unchanged on the right; transform 2 mirrors it for the left
		// side.
		RaceGame.wheelSprite.setTransform(0);
		RaceGame.wheelSprite.setPosition(RaceGame.screenWidth -
				RaceGame.wheelSprite.getWidth() - 5, arrowY);
		RaceGame.wheelSprite.paint(g);
		RaceGame.wheelSprite.setTransform(2);
		RaceGame.wheelSprite.setPosition(5, arrowY);
		RaceGame.wheelSprite.paint(g);
		g.setColor(-13870478);
		g.fillRect(3, listTop, RaceGame.screenWidth - 6, rowHeight);
		g.setColor(-1);
		// Category 5 shows five slots at a time, so the highlight uses selected modulo 5; for
		// example, selected 7 highlights the third visible slot.
		if (mode == 1) {
			int s =
					selected;
			int count = slotCounts[category];
			if (category == 5) {
				count = 5;
				s = selected % 5;
			}
			int originX = (RaceGame.screenWidth - count * (slotIcon.getWidth() + 8) + 8) / 2;
			int x1 = originX + (slotIcon.getWidth() + 8) * s;
			g.setColor(-4655873);
			g.drawRect(x1 - 1, slotY - 1, slotIcon.getWidth() + 1,
					slotIcon.getHeight() + 1);
			g.drawRect(x1 - 2, slotY - 2, slotIcon.getWidth() + 3,
					slotIcon.getHeight() + 3);
		}
		detailPanel.paint(g);
		g.setColor(-13870478);
		g.fillRect(3, listTop + rowHeight + panelHeight, RaceGame.screenWidth - 6, footerHeight);
		footerPanel.paint(g);
		if (showCostIcon) {
			RaceGame.carSprite.paint(g);
		}
		if (showWarning) {
			warningIcon.paint(g);
		}
		// Panel content depends on state. A pending prompt shows the message list. Categories 0,
		// 1, 2 and 4 show stat gauges and the car. Tracks show a cost icon. Any other category
		// shows the message list, with a gauge over the bar image in category 3.
		if (pending) {
			itemList.paint(g);
		}
		else if ((category == 4) || (category < 3)) {
			paintDetail(g);
		}
		else if (category == 5) {
			// catalog.getCost is expected to return 1 to 3, which picks one of the three cost
			// icons.
			int i = catalog.getCost(selected) - 1;
			int x1 = (RaceGame.screenWidth - costIcons[i].getWidth()) / 2;
			int y = listTop + rowHeight + (panelHeight - costIcons[i].getHeight()) / 2;
			costIcons[i].setPosition(x1, y);
			costIcons[i].paint(g);
		}
		else {
			itemList.paint(g);
			if (category == 3) {
				// The gauge value is stat 1 of the current car, the stat that paintDetail leaves
				// out.
				paintGauge(g, (RaceGame.screenWidth - (gauge.getWidth() - 2) * 10 >> 1),
						itemList.getItem(0).getCell(0).getY() + 4 * itemList.getItem(
								0).getCell(0).getHeight() / 5, shopData.getCars()[selections[4]].getLevelStats()[1]);
			}
		}
		// Banner stages advanced by update: a thin line, then a grey band, then a gradient band
		// carrying the first queued message.
		if (animPhase > 0) {
			switch (animPhase) {
				case 1:
					g.setColor(-1);
					g.fillRect(0, hintY + RaceGame.roadTile.getWidth() / 2 - 2, RaceGame.screenWidth, 4);
					break;
				case 2:
					g.setColor(-8355712);
					g.fillRect(0, hintY, RaceGame.screenWidth, RaceGame.roadTile.getWidth());
					break;
				case 3:
					RaceGame.fillGradient(g, 0, hintY, RaceGame.screenWidth, RaceGame.roadTile.getHeight(),
							1186333, 2041900,
							RaceGame.roadTile.getHeight(), RaceGame.roadTile.getHeight(),
							true);
					
					g.setColor(-1);
					g.drawString(log.elementAt(0).toString(),
							RaceGame.screenCenterX, hintY + (RaceGame.roadTile.getWidth() -
									font.getHeight()) / 2,
							17);
			}
			
		}
	}
	
	/**
	 * Draws the category carousel with seven tiles whose frames are (category + i) % 7. The middle
	 * tile (i = 3) therefore shows frame (category + 3) % 7, the same frame paintLevels uses for
	 * the current category's slots. Bar tiles fill the space left and right of the seven tiles.
	 */
	private void paintTrack(Graphics g) {
		int frameY = headerY + (slotSize -
				slotIcon.getHeight()) / 2;
		for (int x = 0; x < gridX; x += barTile.getWidth()) {
			barTile.setPosition(x, frameY);
			barTile.paint(g);
		}
		for (int x = gridX + 7 * barTile.getWidth(); x < RaceGame.screenWidth; x +=
				barTile.getWidth()) {
			barTile.setPosition(x, frameY);
			barTile.paint(g);
		}
		Sprite slot = emptySlot;
		for (int i = 0; i < 7; i++) {
			slot = emptySlot;
			// Only in mode 0 is the middle tile drawn with the highlighted sprite and framed by
			// two rectangles.
			if ((mode == 0) && (i == 3)) {
				slot = slotIcon;
			}
			slot.setPosition(gridX + i * slot.getWidth(), frameY);
			slot.setFrame((category + i) % 7);
			slot.paint(g);
		}
		barTile.setPosition(0, frameY);
		barTile.paint(g);
		barTile.setPosition(RaceGame.screenWidth - emptySlot.getWidth(), frameY);
		barTile.paint(g);
		g.setColor(-16777216);
		g.drawLine(0, frameY - 1, RaceGame.screenWidth, frameY - 1);
		g.drawLine(0, frameY + slot.getHeight() + 1, RaceGame.screenWidth, frameY +
				slot.getHeight() + 1);
		// One extra road tile covers any remainder of the screen width.
		for (int i = 0; i < RaceGame.screenWidth / RaceGame.roadTile.getWidth() + 1; i++) {
			RaceGame.roadTile.setPosition(i * RaceGame.roadTile.getWidth(),
					headerY + slotSize);
			RaceGame.roadTile.paint(g);
		}
		g.setColor(-4655873);
		g.drawString(categoryNames[category], RaceGame.screenCenterX, headerY +
						slotSize + (RaceGame.roadTile.getWidth() -
						g.getFont().getHeight()) / 2,
				17);
		if (mode == 0) {
			g.drawRect(gridX +
					3 * slotIcon.getWidth() - 1, frameY - 1,
					slotIcon.getWidth() + 1, slotIcon.getHeight() + 1);
			g.drawRect(gridX +
					3 * slotIcon.getWidth() - 2, frameY - 2,
					slotIcon.getWidth() + 3, slotIcon.getHeight() + 3);
		}
	}
	
	/**
	 * First visible category-5 slot. With 27-px icons the pitch is 35, so a scrollOffset of -350
	 * gives index 10.
	 */
	private int currentScrollIndex() {
		return -1 * scrollOffset / (slotIcon.getWidth() + 8);
	}
	
	/**
	 * Draws the item row for the current category, centred with 8-px gaps, with one numeral per
	 * slot coloured by affordability. Category 5 draws only the five slots starting at
	 * currentScrollIndex.
	 */
	private void paintLevels(Graphics g) {
		int count = slotCounts[category];
		if (category == 5) {
			count = 5;
		}
		// Count slots take count*(w+8)-8 pixels. For example, a width of 240, 27-px icons and five
		// slots give originX = (240-175+8)/2 = 36.
		int originX = (RaceGame.screenWidth - count * (slotIcon.getWidth() + 8) + 8) / 2;
		int highlightX = originX + (slotIcon.getWidth() + 8) * (selections[category] % count);
		// A selection of -1 means nothing is equipped, so the backdrop goes behind the first slot.
		if (selections[category] == -1) {
			highlightX = originX;
		}
		if (((category != 5) && (category != 6)) ||
				((!pricesEnabled) && (category == 6))) {
			g.setColor(-13870478);
			g.fillRect(highlightX - 4, slotY - 4,
					slotIcon.getWidth() + 8, slotIcon.getWidth() + 8);
		}
		int n0 = currentScrollIndex();
		int nextPrice = 0;
		for (int i = 0; i < count; i++) {
			Sprite icon = emptySlot;
			if (((i == selections[category]) && (category != 5) &&
					(category != 6)) || ((category == 6) && (!pricesEnabled))) {
				icon = slotIcon;
			}
			icon.setPosition(originX, slotY);
			// Frame 7 marks an item that still has to be paid for; other slots use the category's
			// carousel frame.
			if (((category != 5) && isUnlocked(category, i)) ||
					((category == 5) &&
							isUnlocked(category, n0 + i))) {
				icon.setFrame(7);
			} else {
				icon.setFrame((category + 3) % 7);
			}
			icon.paint(g);
			g.setColor(-16777216);
			g.drawRect(originX, slotY, slotIcon.getWidth() - 1,
					slotIcon.getHeight() - 1);
			int x1 = originX + slotIcon.getWidth() - 2;
			int y = slotY + slotIcon.getHeight() - numeralSprite.getHeight() - 2;
			int n = i;
			if (category == 5) {
				n = n0 + i;
			}
			int color;
			// Levels in categories 0 to 3 must be bought in order, so nextPrice sums the costs
			// from the first unpaid level through n. With nothing bought in category 0, slot III
			// compares 100+150+200 = 450 against funds. Cars and tracks compare only their own
			// price.
			if (isUnlocked(category, n)) {
				if ((category == 4) || (category == 5)) {
					nextPrice = costTable[category][n];
				} else {
					nextPrice += costTable[category][n];
				}
				if (nextPrice <= funds) {
					color = -16711936;
				} else {
					color = -65536;
				}
			} else {
				// Items that need no payment get colour -1, so paintRomanNumeral uses frame offset
				// 0 for them.
				color = -1;
			}
			paintRomanNumeral(g, n, color, x1, y);
			originX += 8 + slotIcon.getWidth();
		}
	}
	
	/**
	 * Draws ten segments overlapping by 2 px: frame 0 for the first v/10 segments and frame 1
	 * after them. Segment v/10 is frame 1 when v%10 is 0, half frame 0 over frame 1 when v%10 is 1
	 * to 5, and full frame 0 when it is 6 to 9. For example, v = 43 gives four frame-0 segments,
	 * one half segment, then five frame-1 segments, and the caller's clip is restored after each
	 * segment.
	 */
	private void paintGauge(Graphics g, int x, int y, int v) {
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		gauge.setFrame(0);
		for (int i = 0; i < 10; i++) {
			gauge.setPosition(x +
					i * (gauge.getWidth() - 2), y);
			if ((i == v / 10) && (v % 10 <= 5)) {
				gauge.setFrame(1);
				gauge.paint(g);
				gauge.setFrame(0);
				// half-filled segment: clip to its left half
				g.setClip(x + i * (gauge.getWidth() - 2), y, gauge.getWidth() >> 1,
						gauge.getHeight());
			}
			// Once past segment v/10 the frame stays 1 for the rest of the loop, because nothing
			// resets it.
			if ((i > v / 10) ||
					((i == v / 10) &&
							(v % 10 == 0))) {
				gauge.setFrame(1);
			}
			gauge.paint(g);
			g.setClip(clipX, clipY, clipW, clipH);
		}
	}
	
	/**
	 * Draws four stat rows (stats 0, 2, 3 and 4, skipping index 1) as an icon plus a gauge, spaced
	 * with five equal gaps inside panelHeight. It then draws the car inside its tiled box.
	 * Category 4 shows the browsed car; the other categories show the equipped one.
	 */
	private void paintDetail(Graphics g) {
		int iconHeight = leftIcons.getHeight();
		int iconGap = (panelHeight - 4 * iconHeight) / 5;
		int iconY = listTop + rowHeight + iconGap + 1;
		for (int i = 0; i < 5; i++) {
			if (i != 1) {
				if (wide) {
					leftIcons.setPosition(170, iconY);
				} else {
					leftIcons.setPosition(10, iconY);
				}
				leftIcons.setFrame(i);
				leftIcons.paint(g);
				iconY += iconGap + iconHeight;
			}
		}
		int car = selections[4];
		if (category == 4) {
			car = selected;
		}
		// Centres the 10-segment gauge, each segment advancing the gauge width minus 2, between
		// the icon column and the car box, shifted 4 px left.
		int x = (leftIcons.getX() + leftIcons.getWidth()) + ((boxX - (leftIcons.getX() + leftIcons.getWidth()) -
				10 * (gauge.getWidth() - 2)) / 2 - 4);
		int gaugeGap = (panelHeight - 4 * gauge.getHeight()) / 5;
		int gaugeY = listTop + rowHeight + gaugeGap;
		byte[] stats = shopData.getCars()[car].getLevelStats();
		for (int i = 0; i < 5; i++) {
			if (i != 1) {
				paintGauge(g, x, gaugeY, stats[i]);
				gaugeY += gaugeGap + gauge.getHeight();
			}
		}
		int boxY = listTop + rowHeight + (panelHeight -
				boxHeight) / 2;
		RaceGame.flagSprite.setFrame(2);
		for (int i = 0; i < boxWidth / RaceGame.flagSprite.getWidth(); i++) {
			for (int j = 0; j < boxHeight / RaceGame.flagSprite.getHeight(); j++) {
				RaceGame.flagSprite.setPosition(boxX +
						i * RaceGame.flagSprite.getWidth(), boxY + j * RaceGame.flagSprite.getHeight());
				RaceGame.flagSprite.paint(g);
			}
		}
		g.setColor(-16777216);
		g.drawRect(boxX, boxY, boxWidth - 1, boxHeight - 1);
		RaceCar player = shopData.getCars()[car];
		// The car draws where open placed it with placeOnGrid, at the centre of the box.
		player.paint(g);
	}
	
	public final String getCostText() {
		return costText;
	}
	
	/**
	 * Pack index for the game's current bonus count.
	 */
	public static int currentTier() {
		return tierFor(game.getBonusCount());
	}
	
	/**
	 * With prices off every pack is worth 700 coins, matching the amount refresh shows.
	 */
	public static int priceOf(int index) {
		if (pricesEnabled) {
			return prices[index];
		}
		return 700;
	}
	
	/**
	 * Returns 1 when more than one price is configured and count is positive, otherwise 0; prices
	 * must be non-null.
	 */
	public static int tierFor(int count) {
		if (prices.length > 1) {
			if (count > 0) {
				return 1;
			} else {
				return 0;
			}
		}
		return 0;
	}
	
	/**
	 * Builds the label-row text for item i of the current category. Tracks use a catalog name (the
	 * list is read from element 1, so i is shifted by one), and cars and category 3 use
	 * string-table entries. Coin packs use a price plus the category name, and the rest use the
	 * category name plus a numeral; negative i is clamped to 0, so -1 still prints I.
	 */
	private String labelFor(int i) {
		String label;
		if (category == 5) {
			label = catalog.getTrackNames().elementAt(i + 1).toString();
		} else if (category == 4) {
			label = RaceGame.strings[280 + i];
		} else if (category == 3) {
			label = RaceGame.strings[263 + i];
		}
		else if (category == 6) {
			label = prices[i] + " " +
					categoryNames[category];
		} else {
			int n = i;
			if (i < 0) {
				n = 0;
			}
			label = categoryNames[category];
			if (category != 6) {
				label = label + " " +
						romanNumerals[n];
			}
		}
		return label;
	}
	
	public final void setPendingAction(int action) {
		pendingAction = action;
	}
	
	/**
	 * Switches to mode 1 on item selected of category and runs the mode-1 fire action for it at
	 * once. It then centres every car in the display box and clears the purchase request and both
	 * choice flags. Nothing happens while finished is set.
	 */
	public final void open(int category, int selected) {
		if (!finished) {
			this.category = category;
			this.selected = selected;
			mode = 1;
			this.animPhase = 0;
			// mode is already 1 here, so handleFire takes its mode-1 branch; for category 6 that
			// ends in handleSelect.
			handleFire();
			this.itemList.resetScroll();
			refresh();
			for (int i = 0; i < this.shopData.getCars().length; i++) {
				RaceCar car = this.shopData.getCars()[i];
				car.placeOnGrid(boxX + (boxWidth >> 1),
						boxY + (boxHeight >> 1), 90);
			}
			purchaseRequested = false;
			choiceOne = false;
			choiceTwo = false;
			pendingAction = 0;
		}
	}
	
	/**
	 * Empties the banner queue, rolls back any previewed config, and clears finished so that open
	 * works again.
	 */
	public final void clearLog() {
		log.removeAllElements();
		if (savedSelections != null) {
			applySavedSelections();
		}
		finished = false;
	}
	
	public static int getFunds() {
		return funds;
	}
	
	/**
	 * Equips the current selection. A car selection reloads the four item selections from that
	 * car's 1-based config ids. Categories 0 to 3 write selected + 1 into the slot given by
	 * slotMap; for example, category 0 item 3 sets slot 2 to 4. Tracks only record the index, and
	 * every path then saves and rebuilds the panels.
	 */
	private void commitSelection() {
		selections[category] = selected;
		RaceCar car = shopData.getCars()[selections[4]];
		if (category == 4) {
			int[] cfg = car.getConfigIds();
			for (int i = 0; i < cfg.length; i++) {
				this.selections[slotMapInverse[i]] = (cfg[i] - 1);
			}
			// The new car's config is not a preview, so no rollback snapshot is kept.
			savedSelections = null;
		}
		else if (category != 5) {
			// While a preview snapshot exists the value goes into the snapshot, because leaving
			// mode 1 writes the snapshot over the car; writing the car directly would be undone.
			if (savedSelections != null) {
				savedSelections[slotMap[category]] = (selected + 1);
			} else {
				car.setConfig(slotMap[category], selected + 1);
			}
			// The message is queued only if the same text is not already waiting.
			boolean msgExists2 = false;
			for (int i = 0; i < log.elementCount; i++) {
				if (log.elementAt(i).toString().equals(RaceGame.strings[251])) {
					msgExists2 = true;
				}
			}
			if (!msgExists2) {
				log.addElement(RaceGame.strings[251]);
			}
			// Counts, per car, how often item 4 of category 0 or category 2 is equipped.
			if ((category == 0) && (selected == 4)) {
				upgradeCounts0[selections[4]]++;
			}
			if ((category == 2) && (selected == 4)) {
				upgradeCounts2[selections[4]]++;
			}
		}
		game.saveCarData();
		refresh();
	}
	
	public final boolean isAwaitingConfirm() {
		return (pending) && (pendingStep == 0);
	}
	
	public final boolean isFinished() {
		return finished;
	}
	
	public final boolean isPurchaseRequested() {
		return purchaseRequested;
	}
	
	/**
	 * Only indices 1 and 2 are tracked; any other index yields false.
	 */
	public final boolean isChoiceConfirmed(int idx) {
		if (idx == 1) {
			return choiceOne;
		}
		if (idx == 2) {
			return choiceTwo;
		}
		return false;
	}
	/**
	 * Returns true when the item still has to be paid for. Category 6 never needs payment, and a
	 * track needs it when not owned. A car needs it when its flag is set. In categories 0 to 3 an
	 * item needs it when its index is at or above the current car's levels entry, so index -1
	 * yields false.
	 */
	private boolean isUnlocked(int category, int selected){
		switch (category){
			case 6:
				return false;
			case 5:
				if (!owned[selected]) {
					return true;
				} else {
					return false;
				}
			case 4:
				return flags[selected];
			default:
				if (levels[selections[4]][category] <=
						selected) {
					return true;
				} else {
					return false;
				}
		}
	}
	
	
	/**
	 * Runs after each step through items in mode 1. Categories 0 to 3 preview the item on the
	 * current car, which savedSelections later undoes. Coin packs record the index, and tracks
	 * scroll the five-slot window so that selected stays visible.
	 */
	private void updateLevel(int level) {
		if (category <= 3) {
			shopData.getCars()[selections[4]].setConfig(slotMap[category], level + 1);
		}
		if (category == 6){
			pendingIndex = level;
		} else if (category == 5) {
			// Moving right past the window puts selected in the first visible slot, capped at
			// index 10. Moving left before the window jumps back a full window, or to 0 near the
			// start. For example, window 0-4 with selected 5 gives offset -5 pitches (window 5-9),
			// and wrapping from 14 to 0 resets it to 0.
			int n0 = currentScrollIndex();
			if (selected - n0 >= 5) {
				if (selected <= 10) {
					scrollOffset = -(selected * (slotIcon.getWidth() + 8));
				} else {
					scrollOffset = -(10 * (slotIcon.getWidth() + 8));
				}
			}
			else if (n0 > selected) {
				if (selected >= 4) {
					scrollOffset = -((n0 - 5) *
							(slotIcon.getWidth() + 8));
				} else {
					scrollOffset = 0;
				}
			}
			else if ((n0 == 10) && (selected == 0)) {
				scrollOffset = 0;
			}
			else if ((n0 == 0) && (selected == 14)) {
				scrollOffset = -(10 * (slotIcon.getWidth() + 8));
			}
		}
		refresh();
	}
	
	/**
	 * With addFunds true it first adds the coins of pack pendingIndex. If the balance then covers
	 * the selected item it closes the prompt; otherwise it shows a prompt with the pack's coin
	 * amount and billed price. With addFunds true the choice flag named by pendingAction is raised
	 * either way, and update uses choiceTwo to reopen the saved item.
	 */
	public final void confirm(boolean addFunds) {
		if (addFunds) {
			addFunds(pendingIndex);
		}
		int cost = costTable[category][selected];
		if (funds >= cost) {
			// finished is cleared only outside mode 1 and outside category 6.
			if ((mode != 1) && (category != 6)) {
				finished = false;
			}
			pending = false;
			refresh();
		}
		else {
			pendingIndex = currentTier();
			String msg = RaceGame.replaceFirst(RaceGame.strings[117], "[X]", "" +
					priceOf(pendingIndex));
			// The price text depends on the billing operator code. Two codes wrap the formatted
			// price in their own string templates, and any other code appends the currency.
			String code = game.billing.getOperatorCode();
			String coin;
			if (code.equals("255")) {
				coin =
						RaceGame.replaceFirst(RaceGame.strings[349], "[COST]", game.billing.formatPrice(game.getProductCode(pendingIndex)));
			}
			else if (code.equals("257")) {
				coin =
						RaceGame.replaceFirst(RaceGame.strings[350], "[COST]", game.billing.formatPrice(game.getProductCode(pendingIndex)));
			} else {
				coin = game.billing.formatPrice(game.getProductCode(pendingIndex)) + " " + game.billing.getCurrency();
			}
			costText = coin;
			msg = msg + " " + RaceGame.replaceFirst(RaceGame.strings[173], "[COST]", coin);
			// An optional note from billing is appended when present.
			String desc = game.billing.getPriceNote(game.getProductCode(pendingIndex));
			if (desc != null) {
				msg = msg + " " + desc;
			}
			showMessage(msg, 1, 2);
		}
		if (addFunds) {
			if (pendingAction == 1) {
				choiceOne = true;
			}
			else if (pendingAction == 2) {
				choiceTwo = true;
			}
		}
		else {
			// Without a grant, any queued action is dropped.
			pendingAction = 0;
		}
	}
	
	public final boolean[] getOwned() {
		return owned;
	}
	
	/**
	 * Track price by index, from the category-5 row.
	 */
	public static int getSlotCost(int slot) {
		return costTable[5][slot];
	}
	
	/**
	 * Draws the numeral right-aligned so that its last glyph ends at x. The frame group comes from
	 * color: offsets 3 and 6 for the two colours paintLevels gives paid-for and unaffordable
	 * items, and 0 for any other. Within a group, +0 is I, +1 is V and +2 is X.
	 */
	private void paintRomanNumeral(Graphics g, int n, int color, int x,
			int y) {
		int f = 0;
		if (color == -16711936) {
			f = 3;
		}
		if (color == -65536) {
			f = 6;
		}
		// digits are drawn right to left
		for (int i = 0; i < romanNumerals[n].length(); i++) {
			if (romanNumerals[n].charAt(romanNumerals[n].length() -
					i - 1) == 'I') {
				numeralSprite.setFrame(f);
				x -= 8;
			} else if (romanNumerals[n].charAt(romanNumerals[n].length() -
					i - 1) == 'V') {
				numeralSprite.setFrame(f + 1);
				x -= 10;
			}
			else {
				numeralSprite.setFrame(f + 2);
				x -= 10;
			}
			if (i > 0) {
				int prev = romanNumerals[n].length() - i;
				if (romanNumerals[n].charAt(prev) == 'I') {
					x += 3;
				}
			}
			numeralSprite.setPosition(x, y);
			numeralSprite.paint(g);
		}
	}
	
	// Reads the next ';'-terminated field starting after parsePos
	private int readInt(String line) {
		// Throws if no further ';' exists or the field is not a number.
		int start = parsePos + 1;
		parsePos = line.indexOf(";", start);
		return Integer.parseInt(line.substring(start, parsePos));
	}
	
	/**
	 * Any text other than exactly true parses as false.
	 */
	private boolean readBool(String line) {
		int start = parsePos + 1;
		parsePos = line.indexOf(";", start);
		if (line.substring(start, parsePos).equals("true")) {
			return true;
		}
		return false;
	}
	
	public final int getCurrentSlot() {
		return selections[4];
	}
	
	public final int[] getUpgradeCounts2() {
		return upgradeCounts2;
	}
	
	public final int[] getUpgradeCounts0() {
		return upgradeCounts0;
	}
	
	/**
	 * Parses the record that serialize writes; the initial state gives
	 * true;true;0;100000000000000;0;0;0;1;0;0;0;1;0;0;0;1;. The fields are car flags 1 and 2, the
	 * current car, 15 ownership marks, then levels row by row. flags[0] keeps its current value.
	 */
	public final void load(String data) {
		parsePos = -1;
		flags[1] = readBool(data);
		flags[2] = readBool(data);
		selections[4] = readInt(data);
		owned = new boolean[15];
		int start = parsePos + 1;
		parsePos = data.indexOf(";", start);
		String marks = data.substring(start, parsePos);
		for (int i = 0; i < owned.length; i++) {
			// 48 is the character '0'; any other mark means owned. The mark field needs at least
			// 15 characters.
			if (marks.charAt(i) == 48) {
				owned[i] = false;
			} else {
				owned[i] = true;
			}
		}
		RaceCar car = shopData.getCars()[selections[4]];
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 4; j++) {
				levels[i][j] = readInt(data);
				// Item selections are re-read from the loaded car's config ids. This repeats on
				// every pass, but the result depends only on the car.
				selections[j] = (car.getConfigIds()[slotMap[j]] - 1);
			}
		}
	}
	
	/**
	 * Rebuilds the footer (status text, price cell, and cost or warning icon), the label row and
	 * the message panel from mode, category and selected. Every state change calls it, and paint2
	 * draws what it builds.
	 */
	private void refresh() {
		int y = listTop + rowHeight + panelHeight;
		y += (footerHeight - rowHeight) / 2;
		footerPanel.setPosition(13, y);
		footerPanel.layout(RaceGame.screenWidth - 26, rowHeight);
		showCostIcon = false;
		showWarning = false;
		String status = RaceGame.strings[114];
		// Status text is entry 114 by default and entry 113 when the viewed item still has to be
		// paid for. It becomes entry 110 for the equipped item or an owned track, and is empty for
		// coin packs.
		if (((mode == 1) &&
				(!isUnlocked(category, selected))) ||
				((mode == 0) &&
						(!isUnlocked(category, selections[category])) &&
						(selections[category] != -1))) {
			status = RaceGame.strings[113];
		}
		if ((selections[category] == selected) || ((category == 5) &&
				(!isUnlocked(category, selected)))) {
			status = RaceGame.strings[110];
		}
		if (category == 6) {
			status = "";
		}
		String text2 = costTable[category][selected] + "";
		int w = footerPanel.getWidth();
		// split the footer width in percent between status and price
		int t1 = font.stringWidth(status) * 100 / w;
		int t2 = font.stringWidth(text2) * 100 / w;
		// The remaining percent is shared equally between the two cells. For example, a 200-px
		// width with a 60-px status and a 20-px price gives 30 and 10, then 60 and 40.
		int delta = 100 - t1 - t2;
		t1 += delta / 2;
		t2 += delta / 2;
		if (t1 + t2 < 100) {
			t1 += 100 - t1 - t2;
		}
		TextLabel cell1 = new TextLabel(status, 1, font, renderer,
				t1);
		TextLabel cell2 = null;
		int listBottom = listTop + rowHeight + panelHeight;
		// Only items that still need payment show a price cell and the cost icon, and the footer
		// narrows by the icon's width to fit it.
		if (isUnlocked(category, selected)) {
			text2 = costTable[category][selected] + "";
			cell2 = new TextLabel(text2, 1, font, renderer, t2);
			showCostIcon = true;
			int ax = RaceGame.screenWidth - 3 - 10 - RaceGame.carSprite.getWidth();
			int ay = listBottom +
					(footerHeight - RaceGame.carSprite.getHeight()) / 2;
			RaceGame.carSprite.setPosition(ax, ay);
			footerPanel.layout(RaceGame.screenWidth - 26 - RaceGame.carSprite.getWidth(), rowHeight);
		}
		else if ((selections[category] == selected) &&
				(category != 6) &&
				(category != 5)) {
			showWarning = true;
			int ax = RaceGame.screenWidth - 3 - 10 - warningIcon.getWidth();
			int ay;
			if (warningIcon.getHeight() <= footerHeight) {
				ay = listBottom +
						(footerHeight - warningIcon.getHeight()) / 2;
			} else {
				ay = listBottom + footerHeight -
						warningIcon.getHeight();
			}
			warningIcon.setPosition(ax, ay);
		}
		ItemPart[] items;
		if (cell2 != null) {
			items = new ItemPart[] {cell1, cell2};
		} else {
			items = new ItemPart[] {cell1};
		}
		unnamed.CellGroup group1 = new unnamed.CellGroup(footerPanel.getWidth(), items);
		footerPanel.setItems(
				new unnamed.CellGroup[] {group1}, 3);
		cell1.align(4);
		if (cell2 != null) {
			cell2.align(8);
		}
		cell1 = new TextLabel(labelFor(selected), 1, font, renderer,
				100);
		unnamed.CellGroup group2 = new unnamed.CellGroup(detailPanel.getWidth(), new ItemPart[]{cell1});
		cell1.align(4);
		detailPanel.setItems(new unnamed.CellGroup[] {group2}, 3);
		detailPanel.setPosition(13, listTop);
		// The default message is a key built from the category name and index, not a string-table
		// entry.
		String desc = categoryNames[category] + "_" +
				selected + " description";
		// Coin packs instead fill the bracketed placeholder of entry 229 with the pack's coin
		// amount and append the billed price.
		if (category == 6) {
			String template = RaceGame.strings[229];
			int open = template.indexOf("[");
			int close = template.indexOf("]");
			int price;
			if (pricesEnabled) {
				price = prices[selected];
			} else {
				price = 700;
			}
			desc = template.substring(0, open) + price + template.substring(close + 1);
			String code = game.billing.getOperatorCode();
			String coin;
			if (code.equals("255")) {
				coin =
						RaceGame.replaceFirst(RaceGame.strings[349], "[COST]", game.billing.formatPrice(game.getProductCode(pendingIndex)));
			}
			else if (code.equals("257")) {
				coin =
						RaceGame.replaceFirst(RaceGame.strings[350], "[COST]", game.billing.formatPrice(game.getProductCode(pendingIndex)));
			} else {
				coin = game.billing.formatPrice(game.getProductCode(pendingIndex)) + " " +
						game.billing.getCurrency();
			}
			costText = coin;
			desc = desc + " " +
					RaceGame.replaceFirst(RaceGame.strings[173], "[COST]", coin);
			String extra = game.billing.getPriceNote(game.getProductCode(selected));
			if (extra != null) {
				desc = desc + " " + extra;
			}
		}
		// Category 3 shows the item's bar image instead of text.
		if (category == 3) {
			SpriteItem bar = new SpriteItem(barImageIds[selected], 100);
			group2 = new unnamed.CellGroup(itemList.getWidth(), new ItemPart[]{bar});
			itemList.setItems(new unnamed.CellGroup[] {group2}, 3);
			bar.align(1);
		} else {
			showMessage(desc, 4, 2);
		}
	}
	
	/**
	 * Lays the message list out in the panel area under the label row and fills it with text,
	 * passing v through to setTextWithTitle.
	 */
	private void showMessage(String text, int v, int a) {
		itemList.layout(RaceGame.screenWidth - 26, panelHeight);
		itemList.setTextWithTitle(text, "Shop", 1, font, renderer, v);
		itemList.setHeader((unnamed.CellGroup) null);
		itemList.setColors(-1, -1);
		itemList.alignItems(2);
		itemList.setPosition(13, listTop + rowHeight);
	}
	
	/**
	 * Writes flags 1 and 2, the current car, one '0' or '1' per owned entry, then the 3-by-4
	 * levels table. Each value is followed by exactly one ';', in the order load reads them.
	 */
	public final String serialize() {
		StringBuffer sb = new StringBuffer();
		sb.append(flags[1]).append(";");
		sb.append(flags[2]).append(";");
		sb.append(selections[4]).append(";");
		for (int i = 0; i < owned.length; i++) {
			if (owned[i]) {
				sb.append('1');
			} else {
				sb.append('0');
			}
		}
		sb.append(";");
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 4; j++) {
				sb.append(levels[i][j]);
				if (j != 3) {
					sb.append(";");
				}
			}
			sb.append(";");
		}
		return sb.toString();
	}
	
	/**
	 * Writes the snapshot back into the current car's four config slots and discards it, undoing
	 * any previews.
	 */
	private void applySavedSelections() {
		for (int i = 0; i < savedSelections.length; i++) {
			RaceCar car = shopData.getCars()[selections[4]];
			car.setConfig(i, savedSelections[i]);
		}
		savedSelections = null;
	}
	
	public static boolean isPricesEnabled() {
		return pricesEnabled;
	}
	
	/**
	 * Equip path for items that need no payment. A pending prompt is dismissed first. A coin pack
	 * records the pack index and sets finished. Any other item is committed only when it differs
	 * from the equipped one.
	 */
	private void handleSelect() {
		if (pending) {
			pending = false;
			refresh();
		}
		else if (category == 6) {
			pendingIndex = selected;
			finished = true;
		} else {
			if (selections[category] != selected) {
				commitSelection();
			}
		}
	}
	
	/**
	 * In mode 0 it enters mode 1 on the equipped item, snapshots the car config for rollback and
	 * previews the item. In mode 1 it equips an item that needs no payment, closes or accepts a
	 * pending prompt, or starts a purchase.
	 */
	private void handleFire() {
		switch (mode) {
			case 0:
				mode = 1;
				selected = selections[category];
				if (selected < 0) {
					selected = 0;
				}
				// Snapshot of all four config ids, restored by applySavedSelections when mode 1 is
				// left.
				savedSelections = new int[4];
				for (int i = 0; i < 4; i++) {
					savedSelections[i] = shopData.getCars()[selections[4]].getConfigIds()[i];
				}
				if (category <= 3) {
					shopData.getCars()[selections[4]].setConfig(slotMap[category], selected + 1);
				}
				// Coin packs skip browsing: the pack for the current bonus count is chosen and
				// finished is set at once.
				if (category == 6) {
					pendingIndex = tierFor(game.getBonusCount());
					selected = pendingIndex;
					finished = true;
				}
				refresh();
				break;
			case 1:
				if (!isUnlocked(category, selected)) {
					handleSelect();
				}
				else if (pending) {
					// pendingStep 1 marks an information prompt, which this press closes; step 0
					// accepts the prompt.
					if (pendingStep != 0) {
						refresh();
						pending = false;
					}
					else {
						finished = true;
					}
				}
				else {
					pending = true;
					// In categories 0 to 3 the previous level must be bought first. If it still
					// needs payment, the prompt names the first unpaid level instead of charging.
					boolean unlocked = ((category != 4) &&
							(category != 5)) && (
							isUnlocked(category, selected - 1));
					if (unlocked) {
						pendingStep = 1;
						String info = RaceGame.strings[166];
						if (category != 5) {
							info = RaceGame.replaceFirst(info, "[NAME]",
									labelFor(levels[selections[4]][category]));
							showMessage(info, 1, 2);
						}
					} else {
						// With enough coins the purchase is applied for the category, the cost
						// deducted and the state saved; the item is then equipped through
						// commitSelection.
						if (funds >= costTable[category][selected]) {
							pending = false;
							switch (category) {
								case 4:
									flags[selected] = false;
									break;
								case 5:
									boolean msgExists = false;
									for (int i = 0; i < log.elementCount; i++) {
										if (log.elementAt(i).toString().equals(RaceGame.strings[250])) {
											msgExists = true;
										}
									}
									if (!msgExists) {
										log.addElement(RaceGame.strings[250]);
									}
									owned[selected] = true;
									break;
								default:
									boolean msgExists3 = false;
									for (int i = 0; i < log.elementCount; i++) {
										if (log.elementAt(i).toString().equals(RaceGame.strings[249])) {
											msgExists3 = true;
										}
									}
									if (!msgExists3) {
										log.addElement(RaceGame.strings[249]);
									}
									// The bought index plus one becomes the first unpaid level, so
									// buying level 2 marks levels 0 to 2 as paid.
									levels[selections[4]][category] = (selected + 1);
							}
							setFunds(funds -
									costTable[category][selected], true);
							refresh();
							game.saveCarData();
							commitSelection();
						} else {
							// Without enough coins the request is flagged, so the next fire key
							// opens the coin-pack category, and a prompt with the billed price is
							// shown.
							purchaseRequested = true;
							pending = true;
							pendingStep = 1;
							pendingIndex = tierFor(
									game.getBonusCount());
							String msg = RaceGame.strings[353];
							String code = game.billing.getOperatorCode();
							String coin;
							if (code.equals("255")) {
								coin =
										RaceGame.replaceFirst(RaceGame.strings[349], "[COST]", game.billing.formatPrice(game.getProductCode(pendingIndex)));
							}
							else if (code.equals("257")) {
								coin =
										RaceGame.replaceFirst(RaceGame.strings[350], "[COST]", game.billing.formatPrice(game.getProductCode(pendingIndex)));
							} else {
								coin = game.billing.formatPrice(game.getProductCode(pendingIndex)) + " " + game.billing.getCurrency();
							}
							costText = coin;
							showMessage(msg, 1, 2);
						}
					}
				}
		}
	}
	
	/**
	 * When enabling, prices must already be set, because its length becomes the number of
	 * category-6 items.
	 */
	public static void setPricesEnabled(boolean enabled) {
		pricesEnabled = enabled;
		if (enabled) {
			slotCounts[6] = prices.length;
		} else {
			slotCounts[6] = 1;
		}
	}
	
	/**
	 * Resets progress. Every car starts with no paid levels in categories 0 to 2 and with item 0
	 * of category 3 paid. Car 0 needs no purchase while cars 1 and 2 do, and only track 0 is
	 * owned. Selections 0 to 3 come from car 0, because selections[4] is 0 in the fresh array.
	 */
	public final void initState() {
		levels = new int[3][];
		flags = new boolean[] {false, true, true};
		for (int i = 0; i < 3; i++) {
			levels[i] = new int[4];
			for (int j = 0; j < 4; j++) {
				if (j != 3) {
					levels[i][j] = 0;
				} else {
					levels[i][j] = 1;
				}
			}
		}
		owned = new boolean[15];
		owned[0] = true;
		selections = new int[slotCounts.length];
		RaceCar car = shopData.getCars()[selections[4]];
		for (int i = 0; i < slotCounts.length; i++) {
			selections[i] = 0;
			if (i < 4) {
				selections[i] = (car.getConfigIds()[slotMap[i]] - 1);
			}
		}
	}
	
	/**
	 * Saving goes through the static game reference, so a ShopScreen must have been constructed
	 * first.
	 */
	public static void setFunds(int amount, boolean save) {
		funds = amount;
		if (save) {
			game.saveCoins();
		}
	}
	
	public final void setCatalog(RaceTrackScreen catalog) {
		this.catalog = catalog;
	}
	
	/**
	 * Each group of key codes shares one action. The left/right and fire groups act only when
	 * keyState is 0.
	 */
	public final void onKey(int key, int keyState) {
		switch (key) {
			// Back from mode 1 to the carousel: restores the equipped selection and rolls back
			// previews. For coin packs it also reselects the pack for the bonus count.
			case 50:
			case 85:
				if ((pending) ||
						(mode != 1)) {
					return;
				}
			mode = 0;
			if (category < 4) {
				selected = selections[category];
				if (selected < 0) {
					selected = 0;
				}
			}
			refresh();
			if (savedSelections != null) {
				applySavedSelections();
			}
			finished = false;
			if (category == 6) {
				pendingIndex = tierFor(game.getBonusCount());
				selected = pendingIndex;
				refresh();
			}
			break;
			case 54:
			case 86:
				if (keyState == 0) {
					if (!pending) {
						switch (mode) {
							case 0:
								// Categories wrap: next from 6 gives 0, and previous from 0 gives
								// (0+6)%7 = 6.
								this.category = ((this.category + 1) % 7);
								this.selected = this.selections[this.category];
								if (this.selected < 0) {
									this.selected = 0;
								}
								break;
							case 1:
								// Items wrap within slotCounts, so three cars step from 2 to 0;
								// updateLevel then previews or scrolls.
								this.selected = ((this.selected + 1) % slotCounts[this.category]);
								updateLevel(this.selected);
						}
						refresh();
					}
				}
				return;
			case 52:
			case 88:
				if (keyState == 0) {
					if (!pending) {
						switch (mode) {
							case 0:
								this.category = (this.category + 7 - 1) % 7;
								this.selected = this.selections[this.category];
								if (this.selected < 0) {
									this.selected = 0;
								}
								break;
							case 1:
								this.selected = (this.selected + slotCounts[this.category] - 1) %
										slotCounts[this.category];
								
								updateLevel(this.selected);
						}
						refresh();
					}
				}
				return;
			case 56:
			case 87:
				// Enters mode 1 from the carousel only.
				if (!pending) {
					if (mode == 0) {
						handleFire();
					}
				}
				return;
			case 53:
			case 89:
			case 91:
				if (keyState == 0) {
					// After a failed purchase, the current item is remembered and the coin-pack
					// category opened. pendingAction 2 makes confirm(true) raise choiceTwo, so
					// update reopens the saved item. The following handleFire marks the pack
					// chosen and sets finished.
					if (purchaseRequested) {
						savedCategory = category;
						savedSelected = selected;
						open(6,
								tierFor(game.getBonusCount()));
						pendingAction = 2;
						pending = false;
					}
					handleFire();
				}
				return;
			case 90:
			case 95:
				// Cancel closes a pending prompt or leaves mode 1 like the back keys, but does
				// nothing while a coin purchase is requested.
				if (!purchaseRequested) {
					if (keyState == 0) {
						if (pending) {
							finished = false;
							pending = false;
							refresh();
						}
						else if (mode == 1) {
							mode = 0;
							if (category < 4) {
								selected = selections[category];
								if (selected < 0) {
									selected = 0;
								}
							}
							if (category == 6) {
								pendingIndex = tierFor(game.getBonusCount());
								selected = pendingIndex;
							}
							refresh();
							if (savedSelections != null) {
								applySavedSelections();
							}
							finished = false;
						}
					}
				}
				return;
		}
	}
	
	/**
	 * Must be called repeatedly. Once choiceTwo is raised it reopens the saved item; open clears
	 * the flag, so this happens once unless finished blocks open. The banner then runs phase 1 for
	 * the first 75 ms, phase 2 until 150 ms and phase 3 until 1500 ms, after which the message is
	 * removed and the next one starts at phase 1.
	 */
	public final void update() {
		if (isChoiceConfirmed(2)) {
			open(savedCategory, savedSelected);
		}

		if (!log.isEmpty()) {
			if (animPhase == 0) {
				animPhase = 1;
				animStart = System.currentTimeMillis();
			}
			long elapsed = System.currentTimeMillis() - animStart;
			if ((animPhase == 1) && (elapsed > 75L)) {
				animPhase = 2;
			}
			if ((animPhase == 2) && (elapsed > 150L)) {
				animPhase = 3;
			}
			if ((animPhase == 3) && (elapsed > 1500L)) {
				animPhase = 0;
				log.removeElementAt(0);
			}
		}
	}
	
	/**
	 * Marks track i as bought and saves; i must lie within 0 to 14.
	 */
	public final void markOwned(int i) {
		owned[i] = true;
		game.saveCarData();
	}
	
	/**
	 * Category names come from string entries 104 to 109. The last name uses a different entry
	 * when language index 11 is active.
	 */
	public final void initCategoryNames() {
		String lastCategory;
		if (RaceGame.getLanguageIndex() == 11) {
			lastCategory = RaceGame.strings[351];
		} else {
			lastCategory = RaceGame.strings[228];
		}
		categoryNames = new String[] {RaceGame.strings[104], RaceGame.strings[105],
				RaceGame.strings[106], RaceGame.strings[107], RaceGame.strings[108], RaceGame.strings[109],
				lastCategory};
	}
}
