/*
 * A static race obstacle. It centres its sprite on the start point and builds four corners of a
 * box from the two size arguments around that point. Many barrier and scene queries get fixed
 * zero, false or empty answers. Collision code reads the corners and the diagonal pair from
 * getBounds, collide asks the grid for the cells under the box, and transform scales bounds for
 * some types. The sprite is drawn once for each markVisible call, through paintSprite.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class Obstacle implements Drawable, com.lannolor.deathrace.Barrier, com.lannolor.deathrace.RaceScene {

    private final Vector2 velocity = new Vector2();
    private int type;
    private Point[] corners;
    private Point[] axisPoints;
    private Point maxPoint;
    private Sprite sprite;
    private final int[] bounds = new int[4];
    private boolean dirty;

    public Obstacle(int startX, int startY, int type, int width, int height,
                    int reserved1, int reserved2, Sprite sprite) {
        new Point(startX, startY);
        // getCenter returns this point, which is start plus width and height: start (100,50) with
        // 40x20 gives (140,70).
        maxPoint = new Point(startX + width, startY + height);
        new Vector2(reserved1, reserved2);
        this.type = type;
        this.sprite = sprite;
        // Centring the reference pixel makes setRefPixelPosition put the sprite's middle on the
        // start point.
        this.sprite.defineReferencePixel(sprite.getWidth() / 2, sprite.getHeight() / 2);
        this.sprite.setRefPixelPosition(startX, startY);
        corners = new Point[4];
        // The box is reserved1 wide and reserved2 high around the start point, using integer
        // halves. Start (100,50) with 30x20 gives corners (85,40), (85,60), (115,60) and (115,40);
        // an odd size of 31 still uses a half of 15.
        corners[0] = new Point(startX - reserved1 / 2, startY - reserved2 / 2);
        corners[1] = new Point(startX - reserved1 / 2, startY + reserved2 / 2);
        corners[2] = new Point(startX + reserved1 / 2, startY + reserved2 / 2);
        corners[3] = new Point(startX + reserved1 / 2, startY - reserved2 / 2);
        axisPoints = new Point[2];
        // getBounds shares corners 0 and 2 as the diagonal: the lower and upper corner when both
        // sizes are non-negative.
        axisPoints[0] = corners[0];
        axisPoints[1] = corners[2];
    }

    public Point[] getCornerPoints() {
        return corners;
    }

    public Point getCenter() {
        return maxPoint;
    }

    public int getPriority() {
        return 0;
    }

    public int[] transform(int reserved1, int reserved2, int width, int height) {
        // The same array is refilled and returned on each call, so a caller that holds an earlier
        // result sees it change.
        bounds[0] = reserved1;
        bounds[1] = reserved2;
        bounds[2] = width;
        bounds[3] = height;
        // some obstacle types use a narrower first and a stretched third bound
        switch (type) {
            case 2:
            case 3:
            case 4:
                // Types 2 to 4 with reserved1 100 and reserved2 40 give bounds[0] 80 and bounds[2]
                // 60. For these types bounds[2] is taken from reserved2, replacing width.
                bounds[0] = reserved1 * 4 / 5;
                bounds[2] = reserved2 * 15 / 10;
                break;
            case 11:
            case 12:
                bounds[0] = reserved1 * 4 / 5;
                bounds[2] = reserved2 * 11 / 10;
                break;
        }
        return bounds;
    }

    public ObjectVector collide(SpatialGrid grid) {
        Point topLeft = corners[0];
        Point bottomRight = corners[2];
        int startX = topLeft.getX();
        int startY = topLeft.getY();
        int endX = bottomRight.getX();
        int endY = bottomRight.getY();
        // Passing true makes the grid return every cell of the rectangle from corners[0] to
        // corners[2].
        return grid.queryRect(startX, startY, endX, endY, true);
    }

    public void setPosition(Point point) {
    }

    public void update() {
    }

    public void markVisible() {
        dirty = true;
    }

    public void paintSprite(Graphics g) {
        // Clearing dirty here means the sprite draws once per markVisible call and stays undrawn
        // until it is marked again.
        if (!dirty) {
            return;
        }
        dirty = false;
        sprite.paint(g);
    }

    public void setFlags(int flags) {
    }

    public void setAngle(int angle) {
    }

    public void setHealth(int health) {
    }

    public int getMass() {
        return 0;
    }

    public int getOffsetY() {
        return 0;
    }

    public int getRotation() {
        return 0;
    }

    public int getLayer3() {
        return 6;
    }

    public int getType() {
        return 2;
    }

    public Vector2 getVector() {
        return velocity;
    }

    public Point[] getBounds() {
        return axisPoints;
    }

    public int getKind() {
        return type;
    }

    /**
     * A zone is not solid: cars drive through it, so it takes no collisions, hits or damage.
     */
    public void attach(com.lannolor.deathrace.RaceScene scene) {
    }

    public int getCount() {
        return 0;
    }

    public boolean handleKey(int damage, boolean raw) {
        return false;
    }

    public void handleHit(com.lannolor.deathrace.Opponent shot, Point hit) {
    }

    public boolean isActive() {
        return false;
    }

    public boolean isReady() {
        return false;
    }

    public void paint(Graphics g) {
    }

    public void paintOverlay(Graphics g) {
    }
}
