package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * A line across the track at one tile, crossed in race order. The velocity is the line's normal
 * and points back against the race direction, so a point ahead of the line has a positive
 * distanceTo. The arrow sprite is shared by all checkpoints and set up again on each paint.
 */
public final class Checkpoint {
    private Vector2 velocity;
    private final Point position;
    private int speed;
    private final Sprite arrow;
    private Tile segment;
    private boolean active;
    private boolean hidden;
    private int frame;

    public Checkpoint(Vector2 velocity, Point position, int speed, Sprite arrow) {
        this.velocity = velocity;
        this.position = position;
        this.speed = speed;
        this.arrow = arrow;
    }

    public final Point getPosition() {
        return position;
    }

    public final Vector2 getVelocity() {
        return velocity;
    }

    public final void setVelocity(Vector2 velocity) {
        this.velocity = velocity;
    }

    public final Tile getSegment() {
        return segment;
    }

    public final void setSegment(Tile segment) {
        this.segment = segment;
    }

    public final int getSpeed() {
        return speed;
    }

    public final void setSpeed(int speed) {
        this.speed = speed;
    }

    /**
     * The signed distance of p ahead of the line, in fixed point.
     */
    public final long distanceTo(Point p) {
        // The dot product is divided by the normal's length to give a distance. The velocity must
        // therefore never be a zero vector.
        Vector2 toLine = new Vector2(p, position);
        return toLine.dot(velocity) / velocity.length();
    }

    /**
     * True once p has crossed the line in race direction.
     */
    public final boolean isAheadOf(Point p) {
        return distanceTo(p) > 0;
    }

    /**
     * The line runs across the normal, so a mostly vertical normal gives a horizontal line.
     */
    public final boolean isHorizontal() {
        return Geometry.absLong(velocity.x) < Geometry.absLong(velocity.y);
    }

    /**
     * Starts the arrow animation again. A crossed (active) checkpoint plays the arrow frames once
     * and then hides; the one to reach next loops them.
     */
    public final void setActive(boolean active) {
        this.active = active;
        // Clearing hidden lets a checkpoint that finished its one-shot animation show again once
        // it is reactivated.
        this.hidden = false;
        this.frame = 0;
    }

    public final boolean isHidden() {
        return hidden;
    }

    public final void step() {
        if (hidden) {
            return;
        }
        frame++;
        // This wrap keeps frame below the sequence length, so paint always passes setFrame a valid
        // index.
        if (frame >= arrow.getFrameSequenceLength()) {
            if (active) {
                hidden = true;
            }
            frame = 0;
        }
    }

    public final void reset() {
        active = false;
        hidden = false;
        frame = 0;
        // Until setSegment is called again, getSegment returns null.
        segment = null;
    }

    /**
     * The arrow is drawn on the line, turned a quarter at a time to the race direction, for an
     * arrow image that points up.
     */
    public final void paint(Graphics g) {
        if (hidden) {
            return;
        }
        // Negating the normal gives the race direction. Angles below 45 or from 315 on fall
        // through to TRANS_ROT90.
        int angle = velocity.scaled(-1L).angle();
        int transform = Sprite.TRANS_ROT90;
        if (angle >= 45 && angle < 135) {
            transform = Sprite.TRANS_NONE;
        } else if (angle >= 135 && angle < 225) {
            transform = Sprite.TRANS_ROT270;
        } else if (angle >= 225 && angle < 315) {
            transform = Sprite.TRANS_ROT180;
        }
        arrow.setFrame(frame);
        // The sprite is shared, so it may still carry another checkpoint's turn. It is cleared
        // before the centre becomes the reference pixel, and then the new turn is applied about
        // that pixel.
        arrow.setTransform(Sprite.TRANS_NONE);
        arrow.defineReferencePixel(arrow.getWidth() / 2, arrow.getHeight() / 2);
        arrow.setTransform(transform);
        // This is placed after setTransform so that the turned arrow's centre lands on the line
        // point.
        arrow.setRefPixelPosition(position.getX(), position.getY());
        arrow.paint(g);
    }
}
