/*
 * Runs a track-picking screen: a horizontally wrapping map of sixteen points that the player
 * scrolls through to pick a race, buy access to it and choose a race type. The constructor fills
 * five parallel ObjectVectors (points, unlocked flags, costs, names, model files) that share one
 * index; index 0 is a start point, and indices 1 to 15 are races whose race index is one less.
 * load() must create the sprites before reset() reads the map size from them. After that, update()
 * animates the scroll toward the selected point and paint() draws the map, panels, ring menu and
 * message banner for the current integer state. handleKey routes input by state, selectCurrent and
 * cancel move between states, and the per-race tables are read through getRaceIndex().
 */
package com.lannolor.deathrace;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

import unnamed.CellGroup;
import unnamed.Geometry;
import unnamed.ItemMenu;
import unnamed.ObjectVector;
import unnamed.Point;
import unnamed.RingMenu;
import unnamed.Theme;
import unnamed.ToggleItem;
import unnamed.Vector2;

public final class RaceTrackScreen {

  /**
   * Screen row where the selected point is held; mapY is kept at horizonY - scrollY so that point
   * sits on this row.
   */
  private final int horizonY;
  /**
   * Height of the bottom panel used for the purchase row and in-panel dialogs, four flag-sprite
   * heights tall.
   */
  private final int panelHeight;
  /**
   * Top row of the message banner drawn by drawFlash, set in load() from the layout rows of
   * RaceGame.
   */
  private int bannerY;
  private final int viewWidth;
  private final int viewHeight;
  /**
   * The view rectangle is scaled from a 240 by 320 baseline; on a 240-wide screen viewX is 10 and
   * viewWidth is 220.
   */
  private final int viewX;
  private final int viewY;

  /**
   * Screen state that handleKey, selectCurrent, cancel, update and paint all branch on; 0 is map
   * browsing and 1 is the race-type ring menu.
   */
  private int state = 0;
  /**
   * Indexed by a track's cost minus one, so costs 1 to 3 pick entries 0 to 2.
   */
  private Sprite[] arrowSprites;
  private Sprite edgeSprite;
  private Sprite startMarker;
  private Sprite checkpointSprite;
  private Sprite pointSprite;
  private Sprite mapSprite;
  private Sprite flagSprite;
  private int mapWidth;
  private int mapHeight;
  private int mapX;
  private int mapY;
  /**
   * Map coordinate currently shown at the screen centre column (scrollX) and at horizonY
   * (scrollY); update keeps both inside one map period.
   */
  private int scrollX;
  private int scrollY;
  /**
   * Index to return to when toggling away from the start point, and the index that cancel()
   * restores from state 5.
   */
  private int previousIndex;
  private int selectedIndex = 0;
  private int targetX;
  private int targetY;
  /**
   * Selected ring-menu item, which picks the row of getSettingsRow() and the value of
   * getSelectedClass().
   */
  private int menuIndex = 0;
  private int cost;
  /**
   * Cycles 0 to 3 in update() and makes the selection rectangle pulse outward by that many pixels
   * on each side.
   */
  private int frameCounter = 0;
  /**
   * Message banner phase: 0 none, 1 thin line, 2 grey band, 3 full banner with text; update()
   * advances it on a timer.
   */
  private int flashPhase = 0;

  private boolean done;
  private RingMenu raceMenu;
  private ItemMenu dialog;
  /**
   * False while a scroll animation runs; selectTrack ignores new requests until update() sets this
   * back to true.
   */
  private boolean ready = true;

  private Font font;
  private Theme theme;

  private ObjectVector trackPoints;
  private ObjectVector costs;
  private ObjectVector unlocked;
  private ObjectVector trackNames;
  private ObjectVector trackFiles;

  private ShopScreen shop;
  private boolean pending;
  private final RaceScreen raceData;
  private boolean active;
  private ObjectVector messages;
  private long lastTime;
  private long startTime;
  /**
   * Four 45-entry tables hold 15 races times 3 values in blocks of nine equal values;
   * getTuningValue indexes them with row * 3 + column - 4.
   */
  private final int[] speedLimits =
      {
        50, 50, 50, 50, 50, 50, 50, 50, 50, 80, 80, 80, 80, 80, 80, 80, 80, 80, 130, 130, 130, 130,
        130, 130, 130, 130, 130, 200, 200, 200, 200, 200, 200, 200, 200, 200, 250, 250, 250, 250,
        250, 250, 250, 250, 250
      };
  private final int[] grips =
      {
        15, 15, 15, 15, 15, 15, 15, 15, 15, 20, 20, 20, 20, 20, 20, 20, 20, 20, 40, 40, 40, 40, 40,
        40, 40, 40, 40, 50, 50, 50, 50, 50, 50, 50, 50, 50, 70, 70, 70, 70, 70, 70, 70, 70, 70
      };
  private final int[] boostAccelerations =
      {
        20, 20, 20, 20, 20, 20, 20, 20, 20, 40, 40, 40, 40, 40, 40, 40, 40, 40, 60, 60, 60, 60, 60,
        60, 60, 60, 60, 80, 80, 80, 80, 80, 80, 80, 80, 80, 120, 120, 120, 120, 120, 120, 120, 120,
        120
      };
  private final int[] accelerations =
      {
        5, 5, 5, 5, 5, 5, 5, 5, 5, 10, 10, 10, 10, 10, 10, 10, 10, 10, 15, 15, 15, 15, 15, 15, 15,
        15, 15, 20, 20, 20, 20, 20, 20, 20, 20, 20, 40, 40, 40, 40, 40, 40, 40, 40, 40
      };
  /**
   * One tuning table per race index, each with three rows of six bytes; getTuning returns the one
   * matching the selected race.
   */
  private final byte[][] tuning0 =
      new byte[][] {
        new byte[] {5, 20, 30, 27, 30, 100},
        new byte[] {5, 20, 35, 30, 30, 100},
        new byte[] {5, 20, 25, 33, 30, 100}
      };
  private final byte[][] tuning1 =
      new byte[][] {
        new byte[] {15, 20, 33, 27, 30, 100},
        new byte[] {15, 20, 38, 30, 30, 100},
        new byte[] {15, 20, 28, 33, 30, 100}
      };
  private final byte[][] tuning2 =
      new byte[][] {
        new byte[] {25, 20, 36, 27, 30, 100},
        new byte[] {25, 20, 41, 30, 30, 100},
        new byte[] {25, 20, 31, 33, 30, 100}
      };
  private final byte[][] tuning3 =
      new byte[][] {
        new byte[] {35, 20, 39, 27, 30, 100},
        new byte[] {35, 20, 44, 30, 30, 100},
        new byte[] {35, 20, 34, 33, 30, 100}
      };
  private final byte[][] tuning4 =
      new byte[][] {
        new byte[] {40, 20, 42, 27, 30, 100},
        new byte[] {40, 20, 47, 30, 30, 100},
        new byte[] {40, 20, 37, 33, 30, 100}
      };
  private final byte[][] tuning5 =
      new byte[][] {
        new byte[] {40, 20, 45, 27, 30, 100},
        new byte[] {40, 20, 50, 30, 30, 100},
        new byte[] {40, 20, 40, 33, 30, 100}
      };
  private final byte[][] tuning6 =
      new byte[][] {
        new byte[] {40, 20, 48, 27, 30, 100},
        new byte[] {40, 20, 53, 30, 30, 100},
        new byte[] {40, 40, 43, 33, 30, 100}
      };
  private final byte[][] tuning7 =
      new byte[][] {
        new byte[] {40, 40, 51, 27, 30, 100},
        new byte[] {40, 40, 56, 30, 30, 100},
        new byte[] {40, 40, 46, 33, 30, 100}
      };
  private final byte[][] tuning8 =
      new byte[][] {
        new byte[] {45, 40, 54, 27, 30, 100},
        new byte[] {45, 40, 59, 30, 30, 100},
        new byte[] {45, 60, 49, 33, 30, 100}
      };
  private final byte[][] tuning9 =
      new byte[][] {
        new byte[] {45, 60, 57, 27, 30, 100},
        new byte[] {45, 40, 62, 30, 30, 100},
        new byte[] {45, 60, 52, 33, 30, 100}
      };
  private final byte[][] tuning10 =
      new byte[][] {
        new byte[] {45, 60, 59, 27, 30, 100},
        new byte[] {45, 40, 64, 30, 30, 100},
        new byte[] {45, 60, 54, 33, 30, 100}
      };
  private final byte[][] tuning11 =
      new byte[][] {
        new byte[] {50, 60, 61, 27, 30, 100},
        new byte[] {50, 40, 66, 30, 30, 100},
        new byte[] {50, 80, 56, 33, 30, 100}
      };
  private final byte[][] tuning12 =
      new byte[][] {
        new byte[] {55, 60, 63, 27, 30, 100},
        new byte[] {50, 60, 68, 30, 30, 100},
        new byte[] {50, 80, 58, 33, 30, 100}
      };
  private final byte[][] tuning13 =
      new byte[][] {
        new byte[] {55, 60, 65, 27, 30, 100},
        new byte[] {55, 100, 70, 30, 30, 100},
        new byte[] {50, 40, 60, 33, 30, 100}
      };
  private final byte[][] tuning14 =
      new byte[][] {
        new byte[] {55, 60, 67, 27, 30, 100},
        new byte[] {60, 80, 72, 30, 30, 100},
        new byte[] {55, 100, 62, 33, 30, 100}
      };
  /**
   * Rows of differing length indexed by menuIndex through getSettingsRow().
   */
  private final byte[][] settingsRows =
      new byte[][] {
        new byte[] {11, 16, 19, 28, 105}, new byte[] {11, 25, 28}, new byte[] {11, 16, 22, 28}
      };
  /**
   * Lap count per race index; for example selected point 4 is race 3, which gets 4 laps.
   */
  private final int[] lapCounts = new int[] {2, 3, 3, 4, 4, 5, 5, 5, 6, 6, 7, 7, 8, 9, 10};
  /**
   * Per-frame scroll step, set in selectTrack and steered each frame in update().
   */
  private Vector2 motion;
  /**
   * Remaining displacement to the target, recomputed every frame so the step can be turned toward
   * it and overshoot can be detected.
   */
  private Vector2 targetMotion;
  /**
   * Scratch points reused by updateMotion to avoid allocating on every frame.
   */
  private Point startPoint;
  private Point endPoint;

  /**
   * Registers all sixteen points in order, so vector index equals point number, then marks owned
   * races through refreshUnlocks and starts the scroll on point 0 at map coordinate 181, 56. The
   * view sizes are computed from the RaceGame screen metrics.
   */
  public RaceTrackScreen(ShopScreen shop, RaceScreen raceScreen, Font font, Theme theme) {

    this.shop = shop;
    this.raceData = raceScreen;
    this.trackPoints = new ObjectVector();
    this.unlocked = new ObjectVector();
    this.costs = new ObjectVector();
    this.trackNames = new ObjectVector();
    this.trackFiles = new ObjectVector();
    addTrack(181, 56, 0, RaceGame.strings[225], "");
    addTrack(86, 66, 1, RaceGame.strings[149], "grass_track1");
    addTrack(61, 96, 2, RaceGame.strings[150], "desert_track1");
    addTrack(101, 11, 3, RaceGame.strings[151], "snow_track1");
    addTrack(106, 121, 1, RaceGame.strings[152], "grass_track2");
    addTrack(151, 82, 2, RaceGame.strings[153], "desert_track2");
    addTrack(61, 46, 3, RaceGame.strings[154], "snow_track2");
    addTrack(246, 76, 1, RaceGame.strings[155], "grass_track4");
    addTrack(176, 156, 2, RaceGame.strings[156], "desert_track3");
    addTrack(144, 31, 3, RaceGame.strings[157], "snow_track3");
    addTrack(296, 76, 1, RaceGame.strings[158], "grass_track5");
    addTrack(201, 91, 2, RaceGame.strings[159], "desert_track4");
    addTrack(176, 35, 3, RaceGame.strings[160], "snow_track4");
    addTrack(321, 176, 1, RaceGame.strings[161], "grass_track7");
    addTrack(286, 156, 2, RaceGame.strings[162], "desert_track6");
    addTrack(231, 31, 3, RaceGame.strings[163], "snow_track5");
    // Every unlocked flag starts false in addTrack; this overwrites entries 1 onward from the
    // shop's ownership array.
    refreshUnlocks();
    scrollX = ((int[]) trackPoints.elementAt(0))[0];
    scrollY = ((int[]) trackPoints.elementAt(0))[1];
    this.font = font;
    this.theme = theme;
    raceMenu = new RingMenu(RaceGame.screenWidth - 7 - 10, 320, 172);
    // The highlight colour is a static of ItemMenu, so it is set both before and after the dialog
    // menu is built.
    ItemMenu.highlightColor = -10724001;
    dialog = new ItemMenu(RaceGame.screenWidth, RaceGame.screenHeight / 3, 172);
    ItemMenu.highlightColor = -10724001;
    motion = new Vector2();
    selectedIndex = 0;
    arrowSprites = new Sprite[3];
    messages = new ObjectVector();
    horizonY = 2 * RaceGame.screenHeight / 5;
    panelHeight = RaceGame.flagSprite.getHeight() << 2;
    viewX = 10 * RaceGame.screenWidth / 240;
    viewY = 15 * RaceGame.screenHeight / 320;
    viewWidth = RaceGame.screenWidth - (viewX << 1);
    viewHeight = RaceGame.titleY - 25 * RaceGame.screenHeight / 320;
    targetMotion = new Vector2();
    startPoint = new Point();
    endPoint = new Point();
  }

  /**
   * Creates the sprites that drawTrack, paint and drawFlash use; it must run before reset(), which
   * reads the map sprite's size. The start, locked and unlocked markers share one sprite image and
   * differ only by frame 0, 1 and 2.
   */
  public final void load() {

    startMarker = RaceGame.createSprite(157);
    startMarker.setFrame(0);
    checkpointSprite = RaceGame.createSprite(157);
    checkpointSprite.setFrame(2);
    // The edge sprite is the shared coin sprite rather than a new one, so unload() leaves it
    // alone.
    edgeSprite = RaceGame.coinSprite;
    mapSprite = RaceGame.createSprite(31);
    arrowSprites[0] = RaceGame.createSprite(69);
    arrowSprites[1] = RaceGame.createSprite(68);
    arrowSprites[2] = RaceGame.createSprite(67);
    pointSprite = RaceGame.createSprite(157);
    pointSprite.setFrame(1);
    flagSprite = RaceGame.createSprite(137);
    mapY = 64;
    RingMenu.loadSprites(27);
    bannerY = RaceGame.bottomY + RaceGame.titleY - RaceGame.roadTile.getHeight();
  }

  /**
   * Drops the sprites created by load() and releases the ring-menu sprites; the arrow array itself
   * is kept so load() can fill it again.
   */
  public final void unload() {

    startMarker = null;
    checkpointSprite = null;
    mapSprite = null;
    arrowSprites[0] = null;
    arrowSprites[1] = null;
    arrowSprites[2] = null;
    pointSprite = null;
    flagSprite = null;
    RingMenu.releaseSprites(27);
  }

  /**
   * Appends one entry to each of the five parallel vectors, which keeps them the same length and
   * index-aligned.
   */
  private void addTrack(int x, int y, int cost, String name, String file) {

    trackPoints.addElement(new int[] {x, y});
    unlocked.addElement(new Boolean(false));
    costs.addElement(new Integer(cost));
    trackNames.addElement(name);
    trackFiles.addElement(file);
  }

  /**
   * Queues a banner message unless an equal string is already queued; update() shows the queue
   * head through the flash phases and then removes it.
   */
  private void addMessage(String message) {
    int found = 0;
    for (int i = 0; i < messages.elementCount; i++) {
      if (messages.elementAt(i).toString().equals(message)) {
        found = 1;
      }
    }
    if (found == 0) {
      messages.addElement(message);
    }
  }

  /**
   * Steps the selection one point with wraparound; for example, with 16 points, going back from 0
   * gives (0 + 16 - 1) % 16 = 15.
   */
  private void moveSelection(boolean forward) {
    int index;
    if (forward) {
      index = (selectedIndex + 1) % trackPoints.elementCount;
    } else {
      index = (selectedIndex + trackPoints.elementCount - 1) % trackPoints.elementCount;
    }
    selectTrack(index);
  }

  /**
   * Starts a scroll toward a point: it sets the target, fills motion with the full displacement
   * through updateMotion, and then divides it into a per-frame step that update() applies until
   * arrival.
   */
  private void selectTrack(int index) {
    if (!ready) {
      return;
    }
    ready = false;
    previousIndex = selectedIndex;
    selectedIndex = index;
    targetX = ((int[]) trackPoints.elementAt(selectedIndex))[0];
    targetY = ((int[]) trackPoints.elementAt(selectedIndex))[1];
    updateMotion(motion);
    // short moves take bigger steps than long ones
    if (motion.length() >> 6 < 20L) {
      motion.divideInPlace(5L);
    } else {
      motion.divideInPlace(10L);
    }
    // During the restart scroll the step is halved again, doubling the number of frames the move
    // takes.
    if (state == 8) {
      motion.divideInPlace(2L);
    }
  }

  /**
   * Draws the map and markers inside the view rectangle, then restores the caller's clip so later
   * drawing is not cut off.
   */
  private void drawTrack(Graphics graphics) {

    int clipX = graphics.getClipX();
    int clipY = graphics.getClipY();
    int clipWidth = graphics.getClipWidth();
    int clipHeight = graphics.getClipHeight();
    graphics.setClip(viewX, RaceGame.bottomY + viewY, viewWidth, viewHeight);

    // the map is drawn three times side by side so scrolling wraps around
    for (int tile = -1; tile < 2; tile++) {
      // Tiles sit at mapX - mapWidth, mapX and mapX + mapWidth, so any scrollX from 0 to mapWidth
      // leaves the view covered.
      mapSprite.setPosition(mapX + tile * mapWidth, mapY);
      mapSprite.paint(graphics);

      for (int point = 0; point < trackPoints.elementCount; point++) {
        int px = mapX + tile * mapWidth + ((int[]) trackPoints.elementAt(point))[0];
        int py = mapY + ((int[]) trackPoints.elementAt(point))[1];

        if (point != 0) {
          // Cleared flags are indexed by race, so point p reads entry p - 1; a cleared race shows
          // a flag, whatever its unlocked flag.
          if (raceData.getLevelCleared()[point - 1]) {
            flagSprite.setFrame(0);
            flagSprite.setPosition(px - flagSprite.getWidth() / 2, py - flagSprite.getHeight() / 2);
            flagSprite.paint(graphics);
          } else if (!((Boolean) unlocked.elementAt(point)).booleanValue()) {
            pointSprite.setPosition(px - pointSprite.getWidth() / 2, py - pointSprite.getHeight() / 2);
            pointSprite.paint(graphics);
          } else {
            checkpointSprite.setPosition(px - checkpointSprite.getWidth() / 2, py - checkpointSprite.getHeight() / 2);
            checkpointSprite.paint(graphics);
          }
        } else {
          startMarker.setPosition(px - startMarker.getWidth() / 2, py - startMarker.getHeight() / 2);
          startMarker.paint(graphics);
        }
      }
    }

    // The selection rectangle is drawn only around the centre tile's copy of the target, growing 2
    // pixels in width and height per frameCounter step; subtracting width % 2 keeps the
    // rectangle's width even for odd sprite widths.
    graphics.setColor(-1);
    graphics.drawRect(
        mapX + targetX - pointSprite.getWidth() / 2 - frameCounter,
        mapY + targetY - pointSprite.getWidth() / 2 - frameCounter - 1,
        pointSprite.getWidth() + (frameCounter << 1) + -(pointSprite.getWidth() % 2),
        pointSprite.getHeight() + (frameCounter << 1));
    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
  }

  /**
   * Draws the race-type ring menu over a tiled strip, with a framed slot around the current item
   * and three mirrored and three plain wheel sprites on each side, then badges the first three
   * items with earned flags.
   */
  private void drawRaceMenu(Graphics graphics) {

    int ringSize = raceMenu.getItem(raceMenu.getSelectedIndex()).getCell(0).getWidth();
    int ringTop = raceMenu.getCenterY() - raceMenu.getRadius() - ringSize / 2;
    int ringLeft = RaceGame.screenCenterX - ringSize / 2;
    int rowHeight = RaceGame.wheelSprite.getHeight() + 2;
    int rowY = ringTop + (ringSize + 4 - rowHeight) / 2;
    // Integer division rounds the strip height down to a whole number of flag tiles; for example,
    // hudHeight 30 with 8-pixel flags gives 24.
    int stripHeight =
        RaceGame.hudHeight
            / RaceGame.flagSprite.getHeight()
            * RaceGame.flagSprite.getHeight();
    int stripY = raceMenu.getCenterY() - stripHeight / 2 - 2;

    RaceGame.flagSprite.setFrame(2);
    RaceGame.drawTiledBackground(graphics, 0, stripY, RaceGame.screenWidth, stripHeight);
    graphics.setColor(184, 244, 255);
    graphics.fillRect(0, rowY, ringLeft, rowHeight);
    graphics.fillRect(ringLeft + ringSize, rowY, ringLeft, rowHeight);
    graphics.drawRect(ringLeft - 2, ringTop, ringSize + 3, ringSize + 3);
    graphics.drawRect(ringLeft - 1, ringTop + 1, ringSize + 1, ringSize + 1);
    // Transform 2 is Sprite.TRANS_MIRROR, so the left-hand wheels face the opposite way to the
    // right-hand ones drawn after the reset to 0.
    RaceGame.wheelSprite.setTransform(2);

    int x = ringLeft - 18;
    int i;
    for (i = 0; i < 3; i++) {
      RaceGame.wheelSprite.setPosition(x, rowY + 1);
      RaceGame.wheelSprite.paint(graphics);
      x -= 8;
    }

    RaceGame.wheelSprite.setTransform(0);
    x = ringLeft + ringSize + 18 - RaceGame.wheelSprite.getWidth();
    for (i = 0; i < 3; i++) {
      RaceGame.wheelSprite.setPosition(x, rowY + 1);
      RaceGame.wheelSprite.paint(graphics);
      x += 8;
    }

    raceMenu.paint(graphics);

    // Badges are skipped while the ring is turning, because item positions are then in motion.
    if (state != 1 || raceMenu.isAnimating()) {
      return;
    }

    for (int item = 0; item < 3; item++) {
      ToggleItem cell = (ToggleItem) raceMenu.getItem(item).getCell(0);
      // Best times are stored three per race, so race r and item i read entry r * 3 + i, and that
      // value also picks the flag frame.
      int earned = raceData.getBestTimes()[getRaceIndex() * 3 + item];
      // An item gets a badge when its bit is set in the race's unlock progress; the third item
      // (bit value 4) also gets one whenever its stored value is above zero.
      if ((raceData.getUnlockProgress()[getRaceIndex()] & (1 << item)) == (1 << item) || ((1 << item) == 4 && earned > 0)) {
        flagSprite.setFrame(earned);
        flagSprite.setPosition(cell.getX() + cell.getWidth() - flagSprite.getWidth(), cell.getY() + cell.getHeight() - flagSprite.getHeight());
        flagSprite.paint(graphics);
      }
    }
  }

  /**
   * Draws the header with the funds counter, then either the full-screen dialog in state 6 or the
   * map with title bar, purchase panel, in-panel dialog and ring menu as the state requires. The
   * message banner goes on top.
   */
  public final void paint(Graphics graphics) {

    graphics.setFont(font);
    RaceGame.paintTopBar(graphics);
    RaceGame.paintBottomBar(graphics);
    int headerTextY = (RaceGame.hudHeight - font.getHeight()) / 2;
    int fundsIconY = (RaceGame.hudHeight - RaceGame.coinSprite.getHeight()) / 2 - 1;
    graphics.setColor(-1);
    // Anchor 17 is HCENTER | TOP and anchor 24 is RIGHT | TOP, so the funds figure ends just left
    // of the coin icon.
    graphics.drawString(RaceGame.strings[164], RaceGame.screenCenterX, headerTextY, 17);
    RaceGame.coinSprite.setPosition(RaceGame.screenWidth - RaceGame.coinSprite.getWidth() - 2, fundsIconY);
    RaceGame.coinSprite.paint(graphics);
    graphics.drawString(ShopScreen.getFunds() + "", RaceGame.coinSprite.getX() - 2, headerTextY, 24);

    if (state == 6) {
      dialog.paint(graphics);
    } else {
      drawTrack(graphics);
      // One extra road tile covers the remainder when the screen width is not a multiple of the
      // tile width.
      for (int tile = 0; tile < RaceGame.screenWidth / RaceGame.roadTile.getWidth() + 1; tile++) {
        RaceGame.roadTile.setPosition(tile * RaceGame.roadTile.getWidth(), RaceGame.hudTop);
        RaceGame.roadTile.paint(graphics);
      }

      String title = "";
      // Only the browsing, purchase, finish and restart states show the track name; the other
      // states show the ring menu's current text.
      if (state != 0 && state != 5 && state != 3 && state != 7 && state != 11 && state != 8) {
        title = raceMenu.getSelectedText();
      } else {
        // Races are titled with their point number, such as "3. " plus the name, and the start
        // point shows its name alone.
        if (selectedIndex != 0) {
          title = title + selectedIndex + ". ";
        }
        title = title + (String) trackNames.elementAt(selectedIndex);
      }

      graphics.drawString(title, RaceGame.screenCenterX, RaceGame.hudTop + (RaceGame.roadTile.getHeight() - font.getHeight()) / 2, 17);
      int edgeY = RaceGame.hudTop + (RaceGame.roadTile.getHeight() - edgeSprite.getHeight()) / 2;
      edgeSprite.setTransform(0);
      edgeSprite.setPosition(RaceGame.screenWidth - edgeSprite.getWidth() - 1, edgeY);
      edgeSprite.paint(graphics);
      edgeSprite.setTransform(2);
      edgeSprite.setPosition(2, edgeY);
      edgeSprite.paint(graphics);

      // The purchase panel appears only for a not-yet-owned race once the scroll has settled; in
      // states 5 and 3 the panel hosts the dialog instead of the price row.
      if (((Boolean) unlocked.elementAt(selectedIndex)).booleanValue() && ready && selectedIndex != 0) {
        int top = RaceGame.bottomY + RaceGame.titleY - panelHeight;
        RaceGame.drawTiledBackground(graphics, 0, top, RaceGame.screenWidth, panelHeight);
        if (state != 5 && state != 3) {
          int panelTop = top + panelHeight - 20;
          graphics.setColor(-13870478);
          graphics.fillRect(0, panelTop, RaceGame.screenWidth, 20);
          graphics.setColor(-1);
          graphics.drawString(RaceGame.strings[114], 7, panelTop + (20 - font.getHeight()) / 2, 20);
          int iconY = panelTop + (20 - RaceGame.carSprite.getHeight()) / 2;
          RaceGame.carSprite.setPosition(RaceGame.screenWidth - 7 - RaceGame.carSprite.getWidth(), iconY);
          RaceGame.carSprite.paint(graphics);
          graphics.drawString(ShopScreen.getSlotCost(getRaceIndex()) + "", RaceGame.carSprite.getX() - 2, panelTop + (20 - font.getHeight()) / 2, 24);
          // Track costs are 1 to 3, so subtracting one gives a valid arrowSprites index; the start
          // point with cost 0 never reaches here because of the index check above.
          int selected = getSelectedCost() - 1;
          int arrowX = (RaceGame.screenWidth - arrowSprites[selected].getWidth()) / 2;
          int arrowY = top + (panelHeight - 20 - arrowSprites[selected].getHeight()) / 2;
          arrowSprites[selected].setPosition(arrowX, arrowY);
          arrowSprites[selected].paint(graphics);
        } else {
          dialog.paint(graphics);
        }
      }

      if (state == 7 || state == 11) {
        RaceGame.drawTiledBackground(graphics, 0, RaceGame.bottomY + RaceGame.titleY - panelHeight, RaceGame.screenWidth, panelHeight);
        dialog.paint(graphics);
      }
      if (state == 1) {
        drawRaceMenu(graphics);
      }
    }
    if (flashPhase > 0) {
      drawFlash(graphics);
    }
  }

  /**
   * Draws the current banner phase at bannerY: a 4-pixel line, then a grey band one road-tile
   * wide, then road tiles with the oldest queued message centred on them.
   */
  private void drawFlash(Graphics graphics) {

    switch (flashPhase) {
      case 1:
        graphics.setColor(-1);
        graphics.fillRect(0, bannerY + RaceGame.roadTile.getWidth() / 2 - 2, RaceGame.screenWidth, 4);
        return;
      case 2:
        graphics.setColor(-8355712);
        graphics.fillRect(0, bannerY, RaceGame.screenWidth, RaceGame.roadTile.getWidth());
        return;
      case 3:
        {
          for (int tile = 0; tile < RaceGame.screenWidth / RaceGame.roadTile.getWidth() + 1; tile++) {
            RaceGame.roadTile.setPosition(tile * RaceGame.roadTile.getWidth(), bannerY);
            RaceGame.roadTile.paint(graphics);
          }
          graphics.setColor(-1);
          graphics.drawString(messages.elementAt(0).toString(), RaceGame.screenCenterX, bannerY + (RaceGame.roadTile.getWidth() - font.getHeight()) / 2, 17);
          return;
        }
    }
  }

  /**
   * The map wraps horizontally with a period of mapWidth, so this picks the shorter way round. For
   * example, with mapWidth 400, scrollX 50 and targetX 380, the distance is 330 and the wrap
   * distance is 70. The target is to the right, so the end point becomes 50 - 70 = -20, a 70-pixel
   * move to the left. Y never wraps here.
   */
  private void updateMotion(Vector2 target) {

    int distance = Geometry.absInt(scrollX - targetX);
    int wrapDistance = mapWidth - distance;

    if (distance < wrapDistance) {
      startPoint.set(scrollX, scrollY);
      endPoint.set(targetX, targetY);
    } else if (targetX > scrollX) {
      startPoint.set(scrollX, scrollY);
      endPoint.set(scrollX - wrapDistance, targetY);
    } else {
      startPoint.set(scrollX, scrollY);
      endPoint.set(scrollX + wrapDistance, targetY);
    }

    target.set(startPoint, endPoint);
  }

  /**
   * Lays out the dialog at panel height for the in-panel states and at title height otherwise,
   * then fills it with the text and places it at the left margin below the header.
   */
  private void showDialog(String text) {

    if (state == 5 || state == 3 || state == 7 || state == 11) {
      dialog.layout(RaceGame.screenWidth - 7 - 10, panelHeight);
    } else {
      dialog.layout(RaceGame.screenWidth - 7 - 10, RaceGame.titleY);
    }

    dialog.setTextWithTitle(text, "", 1, font, theme, 1);
    dialog.alignItems(2);
    dialog.setHeader((CellGroup) null);
    dialog.setColors(-1, -1);
    dialog.setPosition(10, RaceGame.bottomY);
  }

  /**
   * Wraps the index into range before selecting; for example, 17 with 16 points selects point 1.
   */
  public final void selectIndex(int index) {
    selectTrack(index % trackPoints.elementCount);
  }

  public final void setActive(boolean active) {
    this.active = active;
  }

  public final boolean isActive() {
    return active;
  }

  /**
   * Enters the finish state with its dialog; a confirm key then returns to browsing through
   * selectCurrent.
   */
  public final void showFinish() {
    state = 7;
    showDialog(RaceGame.strings[268]);
  }

  /**
   * Setting ready first lets selectTrack start the move back to the start point even if a scroll
   * is under way; state 8 slows that move and lets update() time the step into state 10.
   */
  public final void restart() {

    state = 8;
    ready = true;
    selectTrack(0);
  }

  /**
   * Maps shop slot i to point i + 1 and stores the inverse of ownership, so the flag is true
   * exactly for races still to be bought; point 0 is never written.
   */
  private void refreshUnlocks() {

    boolean[] owned = shop.getOwned();

    for (int i = 0; i < owned.length; i++) {
      if (owned[i]) {
        unlocked.setElementAt(new Boolean(false), i + 1);
      } else {
        unlocked.setElementAt(new Boolean(true), i + 1);
      }
    }
  }

  /**
   * Rewrites every name with the same string indices the constructor used, point 0 from entry 225
   * and points 1 to 15 from entries 149 to 163.
   */
  public final void loadTrackNames() {

    trackNames.setElementAt(RaceGame.strings[225], 0);
    for (int i = 0; i < 15; i++) {
      trackNames.setElementAt(RaceGame.strings[i + 149], i + 1);
    }
  }

  /**
   * Acts on a confirm key for the current state: buys the selected race or opens the race-type
   * menu from browsing, finishes the menu, retries a purchase, or closes a dialog back to
   * browsing.
   */
  private void selectCurrent() {
    switch (state) {
      case 0:
        {
          // A true flag means the race is not owned yet, so confirming tries to buy it; owned
          // races go to the ring menu in the else branch.
          if (((Boolean) unlocked.elementAt(selectedIndex)).booleanValue()) {
            int raceIndex = getRaceIndex();
            int cost;
            // If the funds don't cover the price, the screen enters state 3 with pending set,
            // which makes reset() keep this state and shows the dialog in the panel.
            if ((cost = ShopScreen.getSlotCost(raceIndex)) > ShopScreen.getFunds()) {
              state = 3;
              pending = true;
              this.cost = ShopScreen.currentTier();
              String message = RaceGame.strings[353];
              String code;
              if ((code = raceData.game.billing.getOperatorCode()).equals("255")) {
                RaceGame.replaceFirst(RaceGame.strings[349], "[COST]", raceData.game.billing.formatPrice(raceData.game.getProductCode(this.cost)));
              } else if (code.equals("257")) {
                RaceGame.replaceFirst(RaceGame.strings[350], "[COST]", raceData.game.billing.formatPrice(raceData.game.getProductCode(this.cost)));
              } else {
                new StringBuffer().append(raceData.game.billing.formatPrice(raceData.game.getProductCode(this.cost))).append(" ").append(raceData.game.billing.getCurrency()).toString();
              }
              raceData.game.billing.getPriceNote(raceData.game.getProductCode(this.cost));
              showDialog(message);
            } else {
              // Passing true to setFunds and marking the slot owned, then calling refreshUnlocks,
              // flips this point's flag to false so the next confirm opens the ring menu.
              ShopScreen.setFunds(ShopScreen.getFunds() - cost, true);
              shop.markOwned(raceIndex);
              refreshUnlocks();
              state = 0;
              addMessage(RaceGame.strings[250]);
            }
          } else {
            state = 1;
            menuIndex = 0;
            String[] names =
                {RaceGame.strings[131], RaceGame.strings[132], RaceGame.strings[130], RaceGame.strings[139]};
            // Four ints per ring item, passed to the ToggleItem constructor in order; for example,
            // item 0 gets 0, 2, 1, 15.
            int[] layout =
                {0, 2, 1, 15, 0, 1, 1, 14, 0, 0, 1, 13, 0, 3, 1, 12};
            ToggleItem[] items = new ToggleItem[names.length];

            for (int i = 0; i < layout.length / 4; i++) {
              items[i] = new ToggleItem(layout[i << 2], layout[(i << 2) + 1], layout[(i << 2) + 2], layout[(i << 2) + 3], 100);
            }

            raceMenu.setupRing(items, RaceGame.screenHeight / 7, names, "Race type", 1, font, theme);
            raceMenu.resetLayout();
            // Centring the ring one radius below horizonY puts its top item on the same row as the
            // selected map point.
            raceMenu.setCenter(RaceGame.screenCenterX, horizonY + raceMenu.getRadius());
          }
          break;
        }
      case 1:
        // Confirming a race type only raises the done flag; the choice stays readable through
        // menuIndex, getSelectedClass and getSettingsRow.
        done = true;
        break;
      case 3:
        pending = true;
        break;
      case 5:
        {
          int cost;
          // Retries the purchase; if funds are still short, it only sets pending again and stays
          // in state 5.
          if ((cost = ShopScreen.getSlotCost(getRaceIndex())) <= ShopScreen.getFunds()) {
            ShopScreen.setFunds(ShopScreen.getFunds() - cost, true);
            shop.markOwned(getRaceIndex());
            refreshUnlocks();
            state = 0;
            addMessage(RaceGame.strings[250]);
          } else {
            pending = true;
          }
          break;
        }
      case 6:
      case 11:
        state = 0;
        break;
      case 7:
        state = 0;
        break;
    }
  }

  public final int getLapCount() {
    return lapCounts[getRaceIndex()];
  }

  /**
   * Returns the tuning table for the selected race, or null when the start point is selected,
   * because race index -1 matches no case.
   */
  public final byte[][] getTuning() {

    byte[][] tuning = null;
    switch (getRaceIndex()) {
      case 0: tuning = tuning0; break;
      case 1: tuning = tuning1; break;
      case 2: tuning = tuning2; break;
      case 3: tuning = tuning3; break;
      case 4: tuning = tuning4; break;
      case 5: tuning = tuning5; break;
      case 6: tuning = tuning6; break;
      case 7: tuning = tuning7; break;
      case 8: tuning = tuning8; break;
      case 9: tuning = tuning9; break;
      case 10: tuning = tuning10; break;
      case 11: tuning = tuning11; break;
      case 12: tuning = tuning12; break;
      case 13: tuning = tuning13; break;
      case 14: tuning = tuning14; break;
    }
    return tuning;
  }

  public final byte[] getSettingsRow() {
    return settingsRows[menuIndex];
  }

  /**
   * Shifts the ring item 0 to 3 up to the range 4 to 7.
   */
  public final int getSelectedClass() {
    return menuIndex + 4;
  }

  /**
   * Non-negative indices are race indices and skip the start point; for example, getCost(0) reads
   * entry 1, whose cost is 1.
   */
  public final int getCost(int index) {

    if (index >= 0) {
      index++;
    }
    return ((Integer) costs.elementAt(index)).intValue();
  }

  public final int getSelectedCost() {
    return ((Integer) costs.elementAt(selectedIndex)).intValue();
  }

  /**
   * Reports 4, a value never stored in state, to tell callers that browsing is on the start point
   * rather than on a race.
   */
  public final int getState() {
    if (state == 0 && selectedIndex == 0) {
      return 4;
    }
    return state;
  }

  public final String getTrackName() {
    return (String) trackNames.elementAt(selectedIndex);
  }

  /**
   * Builds the model resource name from the point's file stem; for example, point 1 gives
   * grass_track1.m.
   */
  public final String getModelFile() {
    return ((String) trackFiles.elementAt(selectedIndex)) + ".m";
  }

  public final ObjectVector getTrackNames() {
    return trackNames;
  }

  /**
   * Converts a point index to a race index, giving -1 for the start point; this is the index used
   * by lapCounts, the tuning tables, slot costs and the best-time and progress arrays.
   */
  public final int getRaceIndex() {
    if (selectedIndex > 0) {
      return selectedIndex - 1;
    }
    if (selectedIndex == 0) {
      return -1;
    }
    return selectedIndex;
  }

  /**
   * Column 5 without the upgrade always reads 0. Otherwise, row 3 and column 4 read entry 9, which
   * is 40 from boostAccelerations when upgraded; when prices are enabled, the speed and grip
   * tables replace the two acceleration tables.
   */
  public final int getTuningValue(int row, int column, boolean upgraded) {
    if (column == 5 && !upgraded) {
      return 0;
    }

    int[] boostAccelerations = this.boostAccelerations;
    int[] accelerations = this.accelerations;
    if (ShopScreen.isPricesEnabled()) {
      boostAccelerations = speedLimits;
      accelerations = grips;
    }

    int value;
    if (upgraded) {
      value = boostAccelerations[row * 3 + column - 4];
    } else {
      value = accelerations[row * 3 + column - 4];
    }
    return value;
  }

  public final int getSelected() {
    return selectedIndex;
  }

  /**
   * When the start point is selected, this returns the point the player left, so callers still get
   * a race index.
   */
  public final int getLastIndex() {
    if (selectedIndex == 0) {
      return previousIndex;
    }
    return selectedIndex;
  }

  /**
   * Prepares the screen for display: it keeps the finish and restart states, returns others to
   * browsing, clears the menu choice, banner queue and timer, and refreshes ownership.
   */
  public final void reset() {

    // A pending purchase leaves everything as it is, so the purchase state survives until
    // clearPending() is called.
    if (pending) {
      return;
    }

    // The map period comes from the map sprite, so load() must run before this, and this must run
    // before any move.
    mapWidth = mapSprite.getWidth();
    mapHeight = mapSprite.getHeight();
    done = false;

    if (state != 7 && state != 8) {
      state = 0;
    }

    menuIndex = 0;
    pending = false;
    refreshUnlocks();
    messages.removeAllElements();
    flashPhase = 0;
    startTime = 0L;
  }

  public final void clearPending() {
    pending = false;
  }

  public final boolean isPending() {
    return pending;
  }

  public final boolean isDone() {
    return done;
  }

  /**
   * True while the start point is selected, except during the restart scroll, which also rests on
   * point 0.
   */
  public final boolean isFirstTrack() {
    if (selectedIndex == 0 && state != 8) {
      return true;
    }
    return false;
  }

  /**
   * True only for the in-panel dialog states 3, 7 and 11.
   */
  public final boolean isMenuState() {
    if (state != 7 && state != 11 && state != 3) {
      return false;
    }
    return true;
  }

  /**
   * Dispatches a key by state; in browsing it moves, toggles to or from the start point, confirms
   * or cancels, and in the other states it first passes the key to the active menu or dialog.
   */
  public final void handleKey(int key, int action) {

    switch (state) {
      case 0:
        switch (key) {
          case 50:
          case 56:
          case 85:
          case 87:
            // These keys jump to the start point, or back to the remembered point when already
            // there.
            if (selectedIndex != 0) {
              selectTrack(0);
            } else {
              selectTrack(previousIndex);
            }
            return;
          case 53:
          case 89:
          case 91:
            // Confirm acts only when action is 0, once the scroll has settled, and on a race
            // point, so the start point cannot be bought or raced.
            if (action == 0 && ready && selectedIndex != 0) {
              selectCurrent();
            }
            return;
          case 52:
          case 88:
            moveSelection(false);
            return;
          case 54:
          case 86:
            moveSelection(true);
            return;
          case 90:
          case 95:
            if (action == 0 && ready) {
              cancel();
            }
            return;
        }
        return;
      case 1:
        // The ring menu handles the key first, so menuIndex then copies the selection it has just
        // moved to.
        raceMenu.handleKey(key);
        switch (key) {
          case 50:
          case 52:
          case 85:
          case 88:
            menuIndex = raceMenu.getSelectedIndex();
            return;
          case 54:
          case 56:
          case 86:
          case 87:
            menuIndex = raceMenu.getSelectedIndex();
            return;
          case 90:
          case 95:
            if (action == 0) {
              cancel();
              return;
            }
            return;
          case 53:
          case 89:
          case 91:
            if (action == 0 && raceMenu.isIdle()) {
              // The last ring item acts as a back entry: it leaves the menu and resets the ring to
              // its first item for the next opening.
              if (raceMenu.getSelectedIndex() == raceMenu.getItems().length - 1) {
                cancel();
                raceMenu.setSelectedIndex(0);
              } else {
                selectCurrent();
              }
            }
            return;
        }
        return;
      case 3:
        // In state 3 keys go only to the dialog; leaving this state depends on clearPending() and
        // reset() from outside.
        dialog.handleKey(key);
        return;
      case 7:
      case 11:
        dialog.handleKey(key);
        switch (key) {
          case 53:
          case 89:
          case 91:
            if (action == 0) {
              selectCurrent();
            }
            return;
        }
        return;
      case 5:
      case 6:
        dialog.handleKey(key);
        switch (key) {
          case 53:
          case 89:
          case 91:
            if (action == 0) {
              selectCurrent();
              return;
            }
            return;
          case 90:
          case 95:
            if (action == 0) {
              cancel();
            }
            return;
        }
        return;
    }
  }

  /**
   * Advances one frame: it moves the scroll and detects arrival, runs the restart timer, keeps
   * panel dialogs in place, pulses the selection box, refreshes the active menu and steps the
   * message banner.
   */
  public final void update() {

    if (!ready) {
      // Adding the period before the modulo keeps the scroll non-negative when the step is
      // negative. For example, with mapWidth 400, scrollX 10 and a step of -30, (10 - 30 + 400) %
      // 400 = 380. This only holds for steps smaller than one period, and mapWidth and mapHeight
      // must be set by reset() first or this divides by zero.
      scrollX = (scrollX + motion.xInt() + mapWidth) % mapWidth;
      scrollY = (scrollY + motion.yInt() + mapHeight) % mapHeight;
      // Placing the map origin at the screen centre minus scrollX puts map column scrollX at the
      // centre.
      mapX = RaceGame.screenCenterX - scrollX;
      mapY = horizonY - scrollY;

      // Arrival is declared when no displacement remains or the step has rounded to zero;
      // otherwise the step is turned with the angle of the remaining vector so it keeps heading to
      // the target.
      updateMotion(targetMotion);
      if ((targetMotion.xInt() == 0 && targetMotion.yInt() == 0) || (motion.xInt() == 0 && motion.yInt() == 0)) {
        ready = true;
      } else {
        motion.rotateBy(targetMotion.angle());
      }

      // When the remaining distance is shorter than one step, the next step would overshoot, so
      // the scroll snaps to the target; for example, 3 pixels left with an 8-pixel step snaps.
      if (targetMotion.lengthSquared() < motion.lengthSquared()) {
        scrollX = targetX;
        scrollY = targetY;
        mapX = RaceGame.screenCenterX - targetX;
        mapY = horizonY - targetY;
        ready = true;
      }
    }

    // After the restart scroll settles, the first frame records the time, and the state moves to
    // 10 (with previousIndex set to 2) when the time since then equals exactly half of
    // RaceGame.tickCount.
    if (ready && state == 8) {
      if (startTime == 0L) {
        startTime = RaceGame.lastTime;
      } else if (RaceGame.lastTime - startTime == (RaceGame.tickCount >> 1)) {
        previousIndex = 2;
        state = 10;
      }
    }

    // Dialog states pin the dialog to the top of the bottom panel on every frame.
    if (state == 5 || state == 3 || state == 7 || state == 11) {
      dialog.setPosition(10, RaceGame.bottomY + RaceGame.titleY - panelHeight);
    }

    frameCounter++;

    if (frameCounter > 3) {
      frameCounter = 0;
    }

    mapSprite.setPosition(mapX, mapY);

    switch (state) {
      case 1:
        raceMenu.refresh();
        break;
      case 3:
      case 5:
      case 6:
      case 7:
      case 11:
        dialog.refresh();
        break;
    }

    if (!messages.isEmpty()) {
      long now;
      // The banner for each message runs on wall-clock time: the line shows until 75 ms, the band
      // until 150 ms, and the text until 1500 ms, after which the message is removed and the next
      // one starts at phase 1.
      if (flashPhase == 0) {
        flashPhase = 1;
        lastTime = System.currentTimeMillis();
      }

      now = System.currentTimeMillis() - lastTime;
      if (flashPhase == 1 && now > 75L) {
        flashPhase = 2;
      }
      if (flashPhase == 2 && now > 150L) {
        flashPhase = 3;
      }
      if (flashPhase == 3 && now > 1500L) {
        flashPhase = 0;
        messages.removeElementAt(0);
      }
    }
  }

  /**
   * Backs out of the current state to browsing: the purchase retry state first scrolls back to the
   * previous point, then falls through with the menu and dialog states to clear pending. Browsing
   * and states 7 and 11 are left unchanged.
   */
  private void cancel() {
    switch (state) {
      case 0:
        return;
      case 5:
        selectTrack(previousIndex);
        // fall through
      case 1:
      case 3:
      case 6:
        state = 0;
        pending = false;
        return;
    }
  }
}
