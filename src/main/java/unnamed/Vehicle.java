/*
 * Models a stationary round collider that reports a fixed mass of 99999 and zero speed and angle,
 * and ignores requests to move, turn or change level. It moves through states -1, 0, 1 and 2.
 * select makes it wait on a timer in state -1, and update brings it to 0, where a looping
 * animation plays. startHit moves it to 1 for a hit animation, and update sets 2 once that stops.
 * Cost, delay and limit come from tables indexed by type and variant. A separate pair of effect
 * animations is tracked by pendingAnims, and spoke sprites are drawn from a packed coordinate
 * table.
 */
package unnamed;

import com.lannolor.deathrace.Barrier;
import com.lannolor.deathrace.Navigable;
import com.lannolor.deathrace.RaceGame;
import com.lannolor.deathrace.Timer;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * Each table row belongs to one type and has one entry per variant. Rows have 1, 3 or 4 entries,
 * so the variant must be valid for its type; type 1 with variant 2 gives cost 100, delay 5000 and
 * limit 100.
 */
public final class Vehicle implements Circle, Navigable, Barrier {

  // Indexed by type, then variant
  private static final int[][] limits = {
    new int[] {125, 250, 100},
    new int[] {75, 125, 100},
    new int[] {200, 250, 300, 100},
    new int[] {100, 500, 150},
    new int[] {200, 250, 100},
    new int[] {100, 150, 100},
    new int[] {100},
    new int[] {250, 500, 100}
  };

  // Indexed by type, then variant
  private static final int[][] timings = {
    new int[] {2000, 5000, 8000},
    new int[] {5000, 5000, 5000},
    new int[] {0, 0, 0, 0},
    new int[] {0, 0, 0},
    new int[] {5000, 5000, 5000},
    new int[] {0, 0, 0},
    new int[] {0},
    new int[] {3000, 3000, 3000}
  };

  // Indexed by type, then variant
  private static final int[][] costs = {
    new int[] {2, 2, 2},
    new int[] {50, 75, 100},
    new int[] {10, 20, 30, 100},
    new int[] {0, 0, 0},
    new int[] {10, 20, 30},
    new int[] {5000, 10000, 4500},
    new int[] {0},
    new int[] {50, 75, 100}
  };

  private final int type;
  private final int variant;
  private final int radius;
  private int state;
  /**
   * Segment boundaries in frameData, counted in three-int entries: segment k covers entries
   * frameStarts[k] up to frameStarts[k+1], so the five segments end at entry 59.
   */
  private final int[] frameStarts = new int[] {0, 11, 23, 37, 48, 59};
  private int[] frameData;
  /**
   * Extra y offset for each spoke layout, chosen by the variant argument of paintSpokes, not by
   * the field variant.
   */
  private final int[] frameOffsets = new int[] {16, 15, 20};

  private int frame;
  private Sprite spokeSprite;
  private AnimatedSprite deathAnim;
  private AnimatedSprite hitAnim;
  private AnimatedSprite primaryAnim;
  private AnimatedSprite secondaryAnim;
  /**
   * Count of started effect animations that are still playing; isFinished reports true when it is
   * back at 0.
   */
  private int pendingAnims;
  private Point[] bounds;
  private final Point center;
  private Timer powerup;
  private Sprite shadow;


  public Vehicle(int cx, int cy, int radius, int type, int variant, Sprite shadow) {
    // Each entry is three ints: a value that picks the sprite frame as 3 minus that value, then x
    // and y offsets from the origin.
    frameData = new int[] {2, 0, 6, 1, -4, 4, 1, 4, 4, 2, -6, 1, 2, 7, 1, 3, 0, 2, 1, -10, 6, 1, -7, 8, 1, 0, 12, 1, 6, 8, 1, 10, 6, 1, -5, 1, 1, 5, 2, 1, -11, 4, 1, 0, 9, 1, 10, 4, 2, -1, 6, 2, -6, 4, 2, 5, 5, 0, -11, 12, 0, -8, 13, 0, 5, 14, 0, 10, 12, 2, -6, 1, 2, 5, 2, 3, 0, 2, 1, -6, 9, 1, 4, 9, 1, -12, 11, 1, -8, 13, 1, 0, 16, 1, 7, 15, 1, 11, 12, 0, -12, 17, 0, -7, 18, 0, 6, 19, 0, 11, 17, 1, 2, 5, 2, 5, 4, 2, -7, 4, 3, 0, 0, 1, -6, 11, 1, 0, 12, 1, 4, 10, 0, -11, 15, 0, -4, 17, 0, 4, 16, 0, 9, 12, 2, -7, 2, 2, 5, 3, 3, 0, 3, 1, -10, 10, 1, -4, 10, 1, 2, 13, 1, 9, 11, 0, -11, 18, 0, -4, 14, 0, 5, 20, 0, 12, 16};
    center = new Point(cx, cy);
    this.radius = radius;
    this.type = type;
    this.variant = variant;
    bounds = new Point[2];
    // The box spans radius/2 on each side of the centre, half of the square that collide queries.
    bounds[0] = new Point(cx - radius / 2, cy - radius / 2);
    bounds[1] = new Point(cx + radius / 2, cy + radius / 2);
    state = 0;
    this.shadow = shadow;
    this.shadow.setPosition(cx - this.shadow.getWidth() / 2, cy - this.shadow.getHeight() / 2);
    int x = center.getX();
    int y = center.getY();
    Sprite frames = null;

    // Each listed variant loads the same sprite; for any other variant frames stays null when
    // deathAnim is built.
    switch (this.variant) {
      case 0:
        frames = RaceGame.createSprite(90);
        break;

      case 1:
        frames = RaceGame.createSprite(90);
        break;

      case 2:
        frames = RaceGame.createSprite(90);
        break;

      case 3:
        frames = RaceGame.createSprite(90);
        break;
    }

    // Started right away because update advances it on every call while the object is in state 0.
    deathAnim = new AnimatedSprite(frames, x, y, -1, 3, true);
    deathAnim.start();
    frames = RaceGame.createSprite(80);
    hitAnim = new AnimatedSprite(frames, x, y, 1, 2, true);
    // Type 6 has no case, so both effect animations stay null and startAnims does nothing for it;
    // only type 0 gets spokeSprite, which paintSpokes needs.
    switch (type) {
      case 0:
        primaryAnim = new AnimatedSprite(RaceGame.createSprite(49), 1, 3);
        secondaryAnim = null;
        spokeSprite = RaceGame.createSprite(143);
        break;

      case 1:
        primaryAnim = new AnimatedSprite(RaceGame.createSprite(50), -1, 3, 3);
        secondaryAnim = null;
        break;

      case 2:
        primaryAnim = new AnimatedSprite(RaceGame.createSprite(28), 1, 1);
        secondaryAnim = null;
        break;

      case 3:
        primaryAnim = new AnimatedSprite(RaceGame.createSprite(44), 1, 2);
        secondaryAnim = null;
        break;
      
      case 4:
        primaryAnim = new AnimatedSprite(RaceGame.createSprite(49), 1, 3);
        secondaryAnim = new AnimatedSprite(RaceGame.createSprite(47), -1, 3);
        break;

      case 5:
        primaryAnim = new AnimatedSprite(RaceGame.createSprite(27), 1, 3);
        secondaryAnim = null;
        break;

      case 7:
        primaryAnim = new AnimatedSprite(RaceGame.createSprite(64), -1, 4);
        secondaryAnim = null;
        break;
    }
  }

  public final void select(int time) {
    state = -1;
    // update leaves state -1 only after this timer reports it is running and tick returns false.
    powerup = new Timer(1);
    powerup.start(time);
  }

  public final int getLayer3() {
    return 3;
  }

  public final int getKind() {
    return type;
  }
  
  public final int getCost() {
    return costs[type][variant];
  }

  public final int getDelay() {
    return timings[type][variant];
  }

  public final int getLimit() {
    return limits[type][variant];
  }

  public final boolean isActive() {
    return (state == 0);
  }

  public final boolean isDone() {
    return (state == 2);
  }

  public final void startHit() {
    state = 1;
    if (hitAnim != null) {
      hitAnim.start();
    }
  }

  public final int getRadius() {
    return radius;
  }

  public final Point getCenter() {
    return center;
  }

  public final int getType() {
    return 4;
  }

  public final int getMass() {
    return 99999;
  }

  public final int getPriority() {
    return 0;
  }

  public final int getSpeed() {
    return 0;
  }

  public final void setSpeed(int speed) {
  }

  public final Vector2 getVector() {
    // The same static instance is returned for every object.
    return emptyBox;
  }

  public final int getAngle() {
    return 0;
  }

  public final void setAngle(int angle) {
  }
  
  public final void setLevel(int level) {
  }

  public final Point[] getBounds() {
    return bounds;
  }

  public final void setPosition(Point target) {
  }

  public final ObjectVector collide(SpatialGrid grid) {
    int x = center.getX();
    int y = center.getY();
    // Searches a square of side 2*radius around the centre.
    return grid.queryRect(x - radius, y - radius, x + radius, y + radius, true);
  }

  /**
   * Fills and returns the per-object scratch array, so each call overwrites the last result. Type
   * 0 widens width by 20% (50 becomes 60). Type 7 reduces width by its cost as a percentage and
   * replaces cols: with variant 1 (cost 75), width 80 becomes 20 and height 30 gives cols 42.
   */
  public final int[] transform(int width, int height, int cols, int divider) {
    scratch[0] = width;
    scratch[1] = height;
    scratch[2] = cols;
    scratch[3] = divider;
    switch (type) {
      case 0:
        scratch[0] = width * 120 / 100;
        break;

      case 7:
        scratch[0] = (100 - getCost()) * width / 100;
        scratch[2] = height * 14 / 10;
        break;
    }
    return scratch;
  }

  public final void startAnims() {
    if (primaryAnim != null) {
      // Counted only for animations that exist; updateAnims subtracts one when each stops playing.
      pendingAnims++;
      primaryAnim.start();
    }
    if (secondaryAnim != null) {
      pendingAnims++;
      secondaryAnim.start();
    }
  }

  public final boolean isFinished() {
    return (pendingAnims == 0);
  }

  public final void update() {
    switch (state) {
      case -1:
        if (powerup.isRunning() && !powerup.tick()) {
          state = 0; // bring the object live
          return;
        }
        break;
        
      case 0:
        // Returns so the looping animation advances every update while live.
        deathAnim.advance();
        return;
        
      case 1:
        hitAnim.advance();
        if (!hitAnim.isPlaying()) {
          state = 2;
        }
        break;
    }
  }

  public final void nextFrame() {
    frame++;
    // frame cycles 0 to 9, and paintSpokes halves it, so each spoke segment stays for two steps.
    if (frame == 10) {
      frame = 0;
    }
  }

  public final void updateAnims() {
    if (primaryAnim != null && primaryAnim.isPlaying()) {
      primaryAnim.advance();
      if (!primaryAnim.isPlaying()) {
        pendingAnims--;
      }
    }
    if (secondaryAnim != null && secondaryAnim.isPlaying()) {
      secondaryAnim.advance();
      if (!secondaryAnim.isPlaying()) {
        pendingAnims--;
      }
    }
  }
  private boolean needsRedraw;

  public final void markVisible() {
    needsRedraw = true;
  }

  public final void paintSprite(Graphics g) {
    // paintSprite does not clear the flag; paint does, so paintSprite must run before paint in a
    // frame.
    if (!needsRedraw) {
      return;
    }
    switch (state) {
      case 0:
        shadow.paint(g);
        deathAnim.paint(g);
        break;

      case 1:
        // While the first frames of the hit animation play the shadow stays visible; after frame 3
        // only paint draws the hit animation.
        if (hitAnim.getFrame() <= 3) {
          shadow.paint(g);
        }
        break;
    }
  }

  public final void paint(Graphics g) {
    if (!needsRedraw) {
      return;
    }
    // Cleared here so the object draws again only after the next markVisible.
    needsRedraw = false;
    switch (state) {
      case 1:
        hitAnim.paint(g);
        break;

      case 2:
        return;
    }
  }

  public final void paintEffects(Graphics g, int x, int y) {
    if (primaryAnim != null && primaryAnim.isPlaying()) {
      primaryAnim.paintAt(g, x, y);
    }
    if (secondaryAnim != null && secondaryAnim.isPlaying()) {
      secondaryAnim.paintAt(g, x, y);
    }
  }

  public final void paintSpokes(Graphics g, Point origin, int rotation, int variant) {
    int centerX = origin.getX();
    int centerY = origin.getY();
    // frame 3 gives frame >> 1 = 1, so entries 11 to 22 are drawn, read from frameData[33] to
    // frameData[68].
    int start = frameStarts[frame >> 1];
    int end = frameStarts[(frame >> 1) + 1];

    for (int i = start; i < end; i++) {
      int pos = i * 3;
      int velocity = frameData[pos];
      int x = centerX + frameData[pos + 1];
      int y = centerY + frameData[pos + 2] + frameOffsets[variant];
      Vector2 spoke = new Vector2(origin, new Point(x, y));
      // The offset vector is turned by its own angle minus 90 plus the caller's rotation before it
      // is added back to the origin.
      spoke = spoke.rotatedBy(spoke.angle() - 90 + rotation);
      spokeSprite.setFrame(3 - velocity);
      x = centerX + spoke.xInt() - (spokeSprite.getWidth() >> 1);
      y = centerY + spoke.yInt() - (spokeSprite.getWidth() >> 1);
      spokeSprite.setPosition(x, y);
      spokeSprite.paint(g);
    }
  }
  
  private static final Vector2 emptyBox = new Vector2();
  private static final int[] powerupResult = new int[2];
  private int[] scratch = new int[4];

  /**
   * Returns a shared static array, overwritten on each call. Index 0 is a group and index 1 a
   * level within it, so 9, 10 and 11 are levels 0, 1 and 2 of group 3. Unknown ids throw.
   */
  public static int[] powerupInfo(byte powerupEffect) throws PowerupException {
    switch (powerupEffect) {
        case 9:
          powerupResult[1] = 0;
          powerupResult[0] = 3;
          break;

        case 10:
          powerupResult[1] = 1;
          powerupResult[0] = 3;
          break;

        case 11:
          powerupResult[1] = 2;
          powerupResult[0] = 3;
          break;

        case 12:
          powerupResult[1] = 0;
          powerupResult[0] = 6;
          break;

        case 13:
          powerupResult[1] = 0;
          powerupResult[0] = 2;
          break;

        case 14:
          powerupResult[1] = 1;
          powerupResult[0] = 2;
          break;

        case 15:
          powerupResult[1] = 2;
          powerupResult[0] = 2;
          break;

        case 16:
          powerupResult[1] = 3;
          powerupResult[0] = 2;
          break;

        case 17:
          powerupResult[1] = 0;
          powerupResult[0] = 1;
          break;

        case 18:
          powerupResult[1] = 1;
          powerupResult[0] = 1;
          break;

        case 19:
          powerupResult[1] = 2;
          powerupResult[0] = 1;
          break;

        case 20:
          powerupResult[1] = 0;
          powerupResult[0] = 7;
          break;

        case 21:
          powerupResult[1] = 1;
          powerupResult[0] = 7;
          break;

        case 22:
          powerupResult[1] = 2;
          powerupResult[0] = 7;
          break;

        case 23:
          powerupResult[1] = 0;
          powerupResult[0] = 5;
          break;

        case 24:
          powerupResult[1] = 1;
          powerupResult[0] = 5;
          break;

        case 25:
          powerupResult[1] = 2;
          powerupResult[0] = 5;
          break;

        case 26:
          powerupResult[1] = 0;
          powerupResult[0] = 0;
          break;

        case 27:
          powerupResult[1] = 1;
          powerupResult[0] = 0;
          break;

        case 28:
          powerupResult[1] = 2;
          powerupResult[0] = 0;
          break;

        // Ids 103 to 105 form group 4; group 2 has four levels (ids 13 to 16), and group 6 has
        // only level 0 (id 12).
        case 103:
          powerupResult[1] = 0;
          powerupResult[0] = 4;
          break;

        case 104:
          powerupResult[1] = 1;
          powerupResult[0] = 4;
          break;

        case 105:
          powerupResult[1] = 2;
          powerupResult[0] = 4;
          break;

        default:
          throw new PowerupException("No powerup type for id=" + powerupEffect);
    }
    return powerupResult;
  }

  public final String toString() {
    return String.valueOf(type);
  }

}
