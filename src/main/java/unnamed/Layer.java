package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

import com.lannolor.deathrace.Opponent;
import com.lannolor.deathrace.RaceScene;

/**
 * Static round obstacle, such as a post or a tree trunk. The sprite is centred on (x, y) and the
 * solid circle around (x + offsetX, y + offsetY). It cannot be destroyed; shots that hit it are
 * kept until their impact has played.
 */
public final class Layer implements Circle, RaceScene {
    /**
     * One zero vector is shared by every layer, so callers must not change it.
     */
    private static final Vector2 ZERO = new Vector2();
    private final Point start;
    private final Point center;
    private final Point[] bounds;
    private final int type;
    private final int radius;
    private Sprite sprite;
    private Sprite overlay;
    private ObjectVector targets;
    private boolean dirty;
    private boolean visible;

    public Layer(int x, int y, int type, int offsetX, int offsetY, int radius, Sprite sprite) {
        this.start = new Point(x, y);
        this.center = new Point(x + offsetX, y + offsetY);
        this.type = type;
        this.radius = radius;
        this.bounds = new Point[2];
        // The bounds are the square around the solid circle: index 0 is the minimum corner and
        // index 1 the maximum.
        this.bounds[0] = new Point(x + offsetX - radius, y + offsetY - radius);
        this.bounds[1] = new Point(x + offsetX + radius, y + offsetY + radius);
        this.sprite = sprite;
        // With the reference pixel at the sprite's centre, (x, y) is where the sprite's centre is
        // drawn.
        this.sprite.defineReferencePixel(sprite.getWidth() / 2, sprite.getHeight() / 2);
        this.sprite.setRefPixelPosition(x, y);
        this.targets = new ObjectVector();
    }

    /**
     * Maps an asset id to a layer type. Any other id throws PowerupException.
     */
    public static int typeFor(byte assetId) throws PowerupException {
        switch (assetId) {
            case 34:
                return 0;
            case 36:
                return 1;
            case 37:
                return 2;
            case 63:
                return 3;
            case 64:
                return 4;
            case 65:
                return 5;
            case 87:
                return 6;
            case 88:
                return 7;
            case 90:
                return 8;
            case 97:
                return 9;
            case 98:
                return 10;
            case 101:
                return 11;
            default:
                throw new PowerupException((new StringBuffer()).append("No layer type for id=").append(assetId).toString());
        }
    }

    /**
     * The overlay is placed relative to the sprite's top-left corner, as for Building.
     */
    public final void placeOverlay(Sprite overlayAsset, int offsetX, int offsetY) {
        int left = this.start.getX() - this.sprite.getWidth() / 2;
        int top = this.start.getY() - this.sprite.getHeight() / 2;
        this.overlay = overlayAsset;
        this.overlay.setPosition(left + offsetX, top + offsetY);
    }

    /**
     * The point the sprite is centred on, where rails between layers are drawn.
     */
    public final Point getRail() {
        return this.start;
    }

    public final int getType() {
        return 4;
    }

    public final Vector2 getVector() {
        return ZERO;
    }

    public final int getMass() {
        return 99999;
    }

    public final int getPriority() {
        return 5;
    }

    public final Point getCenter() {
        return this.center;
    }

    public final Point[] getBounds() {
        return this.bounds;
    }

    /**
     * Ignored, because a layer never moves.
     */
    public final void setPosition(Point position) {
    }

    public final int getRadius() {
        return this.radius;
    }

    public final int getLayer3() {
        return 0;
    }

    public final int getKind() {
        return this.type;
    }

    public final ObjectVector collide(SpatialGrid grid) {
        // The query covers the sprite's rectangle, not the solid circle. A 20 by 30 sprite at
        // (100, 50) queries 90,35 to 110,65.
        int centerX = this.start.getX();
        int centerY = this.start.getY();
        int width = this.sprite.getWidth();
        int height = this.sprite.getHeight();
        return grid.queryRect(centerX - width / 2, centerY - height / 2, centerX + width / 2, centerY + height / 2, true);
    }

    public final int getCount() {
        return 10;
    }

    public final boolean handleKey(int damage, boolean raw) {
        return false;
    }

    public final void attach(RaceScene scene) {
    }

    /**
     * The shot stays in this layer's list and is moved to the hit point so its impact plays there.
     */
    public final void handleHit(Opponent opp, Point hit) {
        this.targets.addElement(opp);
        opp.setPosition(hit);
    }

    public final boolean isActive() {
        return false;
    }

    public final boolean isReady() {
        return true;
    }

    public final void update() {
        for (int i = 0; i < this.targets.elementCount; ++i) {
            Opponent target = (Opponent) this.targets.elementAt(i);
            target.update();
            if (target.isFinished()) {
                // The shot is reset before it leaves the list, so it can be used again.
                target.reset();
                this.targets.removeElement(target);
                // Stepping back keeps the element that moved into slot i from being skipped.
                --i;
            }
        }
    }

    /**
     * Each mark lets paintSprite draw the sprite once and paintOverlay the overlay once, so a
     * layer shared by two stacks is drawn only once per frame.
     */
    public final void markVisible() {
        this.dirty = true;
        this.visible = true;
    }

    public final void paintSprite(Graphics g) {
        if (!this.dirty) {
            return;
        }
        // The flag is cleared first, so a second paintSprite in the same frame draws nothing.
        this.dirty = false;
        this.sprite.paint(g);
    }

    public final void paintOverlay(Graphics g) {
        if (!this.visible) {
            return;
        }
        // Cleared even without an overlay, so every mark is used up once.
        this.visible = false;
        if (this.overlay != null) {
            this.overlay.paint(g);
        }
    }

    public final void paint(Graphics g) {
        // The count is read once. Painting does not change the list; only update removes shots.
        int count = this.targets.elementCount;
        for (int i = 0; i < count; ++i) {
            ((Opponent) this.targets.elementAt(i)).paint(g);
        }
    }
}
