/*
 * Represents a fixed track obstacle: a sprite centred on (x, y) plus a rotated box of corners
 * centred on that point shifted by (xs, ys). Opponents passed to handleHit are kept in a list;
 * update advances them and paint draws them until each one reports finished. Types 14 and 15 can
 * be destroyed, either by accumulated hit speed or by handleKey. destroy starts an explosion, and
 * update moves state2 from exploding to finished when it stops. In each frame, markVisible must
 * come before paintSprite, paintOverlay and paint, and paint must come last because it clears the
 * visible flag.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

import com.lannolor.deathrace.Opponent;
import com.lannolor.deathrace.RaceGame;
import com.lannolor.deathrace.RaceScene;

public final class Building implements Shape, RaceScene {
    private final Point start;
    private final Point end;
    /**
     * Rotated box corners around end; bounds, axis and getCorners all come from these.
     */
    private Point[] corners;
    /**
     * Unrotated box corners around start, computed once in the constructor.
     */
    private Point[] screenCorners;
    /**
     * Corner offsets from the box centre, rotated by angle after screenCorners is built.
     */
    private Vector2[] edges;
    private Point[] bounds;
    private Vector2 size;
    private Vector2 axis;
    private final Vector2 center;
    private long radius;
    private int type;
    /**
     * 0 intact, 1 exploding, 2 explosion finished.
     */
    private int state2;
    /**
     * Cleared by destroy; once it is false, handleHit ignores hits and isReady returns false.
     */
    private boolean active;
    private int angle;
    private int difficulty;
    /**
     * The value 999 marks a building that hits never wear down; see handleHit.
     */
    private int hitsLeft;
    private Sprite sprite2;
    private Sprite overlay;
    /**
     * Opponents that have hit this building and are still running; update removes each one when it
     * finishes.
     */
    private ObjectVector targets;
    private AnimatedSprite explosion;
    private Vehicle owner;
    /**
     * Set by markVisible and cleared by paint in each frame.
     */
    private boolean visible;

    static {
        Geometry.engineFor(1);
    }

    /**
     * width and height are the footprint's. The sprite is centred on (x, y).
     */
    public Building(int x, int y, int type, int xs, int ys, int width, int height, int angle, Sprite sprite) {
        this.start = new Point(x, y);
        // end is the centre of the rotated box, while the sprite, getCenter and collide use start.
        this.end = new Point(x + xs, y + ys);
        this.type = type;
        this.angle = angle;
        this.sprite2 = sprite;
        this.sprite2.defineReferencePixel(sprite.getWidth() / 2, sprite.getHeight() / 2);
        this.sprite2.setRefPixelPosition(x, y);
        this.sprite2.getWidth();
        this.sprite2.getHeight();
        Vector2[] offsets = new Vector2[4];
        // Example: width 20 and height 10 give offsets (-10, -5), (-10, 5), (10, 5) and (10, -5)
        // around the box; with odd sizes, integer division drops one unit.
        offsets[0] = new Vector2(-width / 2, -height / 2);
        offsets[1] = new Vector2(-width / 2, height / 2);
        offsets[2] = new Vector2(width / 2, height / 2);
        offsets[3] = new Vector2(width / 2, -height / 2);
        offsets[0].pushState();
        offsets[1].pushState();
        offsets[2].pushState();
        offsets[3].pushState();
        this.edges = offsets;
        this.size = new Vector2(width, height);
        this.screenCorners = new Point[4];
        this.screenCorners[0] = this.start.plus(this.edges[0]);
        this.screenCorners[1] = this.start.plus(this.edges[1]);
        this.screenCorners[2] = this.start.plus(this.edges[2]);
        this.screenCorners[3] = this.start.plus(this.edges[3]);

        // Rotation happens after screenCorners is built, so screenCorners stays axis-aligned while
        // corners follow angle.
        for(int i = 0; i < this.edges.length; ++i) {
            this.edges[i] = this.edges[i].rotatedBy(this.angle);
        }

        this.corners = new Point[4];
        this.corners[0] = this.end.plus(this.edges[0]);
        this.corners[1] = this.end.plus(this.edges[1]);
        this.corners[2] = this.end.plus(this.edges[2]);
        this.corners[3] = this.end.plus(this.edges[3]);
        // Vector built from corners[1] and corners[0], one side of the rotated box; getPosition
        // returns it.
        this.axis = new Vector2(this.corners[1], this.corners[0]);
        this.bounds = this.computeBounds();
        this.edges[0].lengthSquared();
        // Distance from the centre to a corner, about 11 for a 20 by 10 box, whatever the angle.
        this.radius = this.edges[0].length();
        this.state2 = 0;
        this.active = true;
        this.center = new Vector2();
        this.targets = new ObjectVector();
        // difficulty is what getPriority returns. Types 14 and 15 start with 15 hit points:
        // opponents at speed 6 leave 9, then 3, then -3, so the building is destroyed on the third
        // hit.
        switch (type) {
            case 10:
                this.difficulty = 45;
                this.hitsLeft = 999;
                break;
            case 14:
            case 15:
                this.difficulty = 45;
                this.hitsLeft = 15;
                break;
            default:
                this.difficulty = 5;
                this.hitsLeft = 999;
        }

        // Only types 14 and 15 get an explosion. explosion stays null otherwise, and destroy is
        // reached only for those two types.
        switch (type) {
            case 14:
            case 15:
                this.explosion = new AnimatedSprite(RaceGame.createSprite(85), this.start, 1, 3);
                return;
            default:
                this.explosion = null;
        }
    }

    /**
     * Places the overlay relative to the sprite's top-left corner: start (100, 50) with a 40 by 20
     * sprite gives (80, 40), and offsets (5, 3) put the overlay at (85, 43).
     */
    public final void placeOverlay(Sprite overlayAsset, int offsetX, int offsetY) {
        int left = this.start.getX() - this.sprite2.getWidth() / 2;
        int top = this.start.getY() - this.sprite2.getHeight() / 2;
        int overlayX = left + offsetX;
        int overlayY = top + offsetY;
        this.overlay = overlayAsset;
        this.overlay.setPosition(overlayX, overlayY);
    }

    public final void setOwner(Vehicle vehicle) {
        this.owner = vehicle;
    }

    /**
     * Maps an asset id to a building type; any id not listed throws PowerupException, which
     * callers must handle.
     */
    public static int typeFromId(byte assetId) throws PowerupException {
        switch (assetId) {
            case 30:
                return 0;
            case 31:
                return 1;
            case 32:
                return 2;
            case 33:
                return 3;
            case 59:
                return 9;
            case 69:
                return 4;
            case 71:
                return 5;
            case 72:
                return 6;
            case 74:
                return 7;
            case 76:
                return 8;
            case 89:
                return 13;
            case 93:
                return 10;
            case 94:
                return 11;
            case 95:
                return 12;
            case 99:
                return 14;
            case 100:
                return 15;
            default:
                throw new PowerupException((new StringBuffer()).append("No building type for id=").append(assetId).toString());
        }
    }

    public final int getType() {
        return 1;
    }

    public final int getLayer3() {
        return 0;
    }

    public final int getKind() {
        return this.type;
    }

    public final int getLayer() {
        return this.angle;
    }

    public final long getDuration() {
        return 9999999L;
    }

    public final long getRadius() {
        return this.radius;
    }

    public final Vector2 getVelocity() {
        return this.size;
    }

    /**
     * Returns the stored array itself, and highRes is ignored.
     */
    public final Point[] getCorners(boolean highRes) {
        return this.corners;
    }

    public final void setLayer(int value) {
    }

    public final Point getCenter() {
        return this.start;
    }

    public final int getMass() {
        return 99999;
    }

    public final int getHeight() {
        return 0;
    }

    public final int getWidth() {
        return 0;
    }

    public final Vector2 getVector() {
        return this.center;
    }

    public final Vector2 getPosition() {
        return this.axis;
    }

    public final int getPriority() {
        return this.difficulty;
    }

    /**
     * Geometry is fixed at construction, so these setters do nothing.
     */
    public final void setPosition(Point value) {
    }

    public final void setWidth(int scaleFactor) {
    }

    public final void setSpeed(int value) {
    }

    public final void setHeight(int value) {
    }

    public final void setAngle(int newAngle) {
    }

    /**
     * Moves to state 1, so update runs the explosion and paintSprite hides the building, and
     * clears active so that later hits are ignored.
     */
    private void destroy() {
        this.state2 = 1;
        this.active = false;
        this.explosion.start();
        // The owner gets a pickup through the TrackLoader instance; when no owner is set, nothing
        // is awarded.
        if ((this.type == 14 || this.type == 15) && this.owner != null) {
            TrackLoader.getInstance().addPickup(this.owner, 0);
        }
    }

    public final boolean isReady() {
        return this.active;
    }

    private boolean isExploding() {
        return this.state2 == 1 ? true : false;
    }

    /**
     * True only once the explosion has finished, not while the building is intact; isReady is the
     * flag for an intact building.
     */
    public final boolean isActive() {
        return this.state2 == 2 ? true : false;
    }

    /**
     * Returns {min, max} of the corners' x and y values. The else-if is enough, because min and
     * max both start at corners[0], so one coordinate cannot be below min and above max at once.
     * Example: corners (0, 0), (-3, 4), (5, 2) and (2, -1) give min (-3, -1) and max (5, 4).
     */
    private Point[] computeBounds() {
        Point min = new Point(this.corners[0]);
        Point max = new Point(this.corners[0]);

        for(int i = 0; i < this.corners.length; ++i) {
            Point corner;
            if ((corner = this.corners[i]).x < min.x) {
                min.x = corner.x;
            } else if (corner.x > max.x) {
                max.x = corner.x;
            }

            if (corner.y < min.y) {
                min.y = corner.y;
            } else if (corner.y > max.y) {
                max.y = corner.y;
            }
        }

        return new Point[]{min, max};
    }

    public final Point[] getBounds() {
        return this.bounds;
    }

    /**
     * Queries the grid with the sprite's rectangle around start, not with the rotated corners: a
     * 40 by 20 sprite at (100, 50) gives (80, 40) to (120, 60).
     */
    public final ObjectVector collide(SpatialGrid grid) {
        int centerX = this.start.getX();
        int centerY = this.start.getY();
        int width = this.sprite2.getWidth();
        int height = this.sprite2.getHeight();
        return grid.queryRect(centerX - width / 2, centerY - height / 2, centerX + width / 2, centerY + height / 2, true);
    }

    /**
     * Returns 0 for types 14 and 15 and 10 for all others.
     */
    public final int getCount() {
        if (this.type != 14) {
            if (this.type != 15) {
                return 10;
            }
        }

        return 0;
    }

    /**
     * Ignores keyCode and isDown; for types 14 and 15 it destroys the building at once and reports
     * the event as handled.
     */
    public final boolean handleKey(int keyCode, boolean isDown) {
        if (this.type == 14) {
            this.destroy();
            return true;
        } else if (this.type == 15) {
            this.destroy();
            return true;
        } else {
            return false;
        }
    }

    public final void attach(RaceScene scene) {
    }

    /**
     * Each hit while active adds opp to targets, and only buildings with finite hitsLeft lose the
     * opponent's speed; after that the opponent is moved to direction.
     */
    public final void handleHit(Opponent opp, Point direction) {
        if (!this.active) {
            return;
        }
        this.targets.addElement(opp);
        if (this.hitsLeft != 999) {
            this.hitsLeft -= opp.getSpeed();
            if (this.hitsLeft <= 0) {
                this.destroy();
            }
        }

        opp.setPosition(direction);
    }

    public final void update() {
        if (this.isExploding()) {
            this.explosion.advance();
            if (!this.explosion.isPlaying()) {
                this.state2 = 2;
            }
        }

        ObjectVector list;
        // Reading elementCount on each pass and stepping i back after removeElement keeps the
        // opponent that shifts into slot i from being skipped.
        for(int i = 0; i < (list = this.targets).elementCount; ++i) {
            Opponent target;
            (target = (Opponent)this.targets.elementAt(i)).update();
            if (target.isFinished()) {
                target.reset();
                this.targets.removeElement(target);
                --i;
            }
        }

    }

    public final void markVisible() {
        this.visible = true;
    }

    /**
     * Draws nothing when no overlay has been placed.
     */
    public final void paintOverlay(Graphics g) {
        if (!this.visible) {
            return;
        } else {
            if (this.overlay != null) {
                this.overlay.paint(g);
            }

        }
    }

    public final void paintSprite(Graphics g) {
        if (!this.visible) {
            return;
        } else {
            // The sprite is hidden only in state 1, while paint draws the explosion in its place.
            if (!this.isExploding()) {
                this.sprite2.paint(g);
            }

        }
    }

    /**
     * Clears visible, so any paintSprite or paintOverlay call after this in the same frame draws
     * nothing.
     */
    public final void paint(Graphics g) {
        if (!this.visible) {
            return;
        } else {
            this.visible = false;
            if (this.isExploding()) {
                this.explosion.paint(g);
            }

            ObjectVector list;
            int count = (list = this.targets).elementCount;

            for(int i = 0; i < count; ++i) {
                Opponent target;
                (target = (Opponent)this.targets.elementAt(i)).paint(g);
            }

        }
    }
}
