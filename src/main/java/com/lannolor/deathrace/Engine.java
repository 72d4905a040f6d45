/*
 * Fires projectiles for one weapon type and tracks its muzzle effect, its cooldown and, for type
 * 4, a two-shot burning follow-up. loadSprites must run before reset, update, fire or any paint
 * call, because those use the sprite and effect it creates; releaseSprites drops them again. In
 * each frame, fire may create a BonusItem at a point half a forward vector ahead of the origin and
 * set the fired flag. update then advances the effect, starts or counts down burning, lowers the
 * cooldown and clears the flag. fire itself does not check isReady or hasAmmo.
 */
package com.lannolor.deathrace;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

import unnamed.AnimatedSprite;
import unnamed.Point;
import unnamed.Vector2;

public final class Engine {
    /**
     * Colors for type 4 shots: index 0 for a normal shot, and 3 minus burnTicks (1 or 2) for
     * burning shots.
     */
    private static final int[] COLORS = {-1, -277568, -1566706};
    private final int type;
    /**
     * 1 while idle, 2 while the muzzle effect plays; paintFx draws only in phase 2.
     */
    private int phase;
    /**
     * Range already multiplied by 64 by setDuration; it is passed unchanged to each BonusItem.
     */
    private long duration;
    private int ammo;
    private int damage;
    /**
     * Cooldown frames set on each normal shot; update lowers cooldown by one per call until it
     * reaches zero.
     */
    private int reload;
    private int cooldown;
    /**
     * Set by fire and cleared at the end of every update, so update sees whether a shot happened
     * since the previous update.
     */
    private boolean fired;
    private boolean burning;
    /**
     * Burning shots left: set to 2, and lowered only by updates that follow a fire.
     */
    private int burnTicks;
    private Sprite sprite;
    private AnimatedSprite fx;

    public Engine(int type) {
        this.type = type;
        this.phase = 1;
        // Types 0 to 3 use four fifths of the screen height as range and type 4 the full height;
        // other types keep reload and duration at 0.
        switch (type) {
            case 0:
                this.reload = 15;
                this.setDuration((RaceGame.screenHeight << 2) / 5);
                break;
            case 1:
                this.reload = 3;
                this.setDuration((RaceGame.screenHeight << 2) / 5);
                break;
            case 2:
                this.reload = 15;
                this.setDuration((RaceGame.screenHeight << 2) / 5);
                break;
            case 3:
                this.reload = 20;
                this.setDuration((RaceGame.screenHeight << 2) / 5);
                break;
            case 4:
                this.reload = 15;
                this.setDuration(RaceGame.screenHeight);
                break;
            default:
                break;
        }

        // ammo starts at 0, so this sets it to Integer.MAX_VALUE, and hasAmmo stays true for that
        // many shots.
        this.ammo += Integer.MAX_VALUE;
        this.cooldown = 0;
        this.burnTicks = 0;
    }

    public final void loadSprites() {
        this.sprite = RaceGame.createSprite(63);
        // Centering the reference pixel makes paintSprite place the middle of the sprite at the
        // given point.
        this.sprite.defineReferencePixel(this.sprite.getWidth() / 2, this.sprite.getHeight() / 2);
        Sprite fxSprite = null;
        switch (this.type) {
            case 0:
            case 1:
                fxSprite = RaceGame.createSprite(162);
                this.fx = new AnimatedSprite(fxSprite, 1, 2);
                break;
            case 2:
            case 3:
                fxSprite = RaceGame.createSprite(129);
                this.fx = new AnimatedSprite(fxSprite, 1, 1);
                break;
            case 4:
                fxSprite = RaceGame.createSprite(128);
                this.fx = new AnimatedSprite(fxSprite, 1, 1);
                break;
            default:
                throw new IllegalArgumentException(
                                                   (new StringBuffer()).append("No fx for weapon type=").append(this.type).toString());
        }
    }

    public final void releaseSprites() {
        this.sprite = null;
        this.fx = null;
    }

    /**
     * Shifting left by 6 multiplies by 64, e.g. screenHeight 320 gives (320 << 2) / 5 = 256,
     * stored as 16384, while type 4 stores 320 as 20480.
     */
    private void setDuration(long duration) {
        this.duration = duration << 6;
    }

    /**
     * Returns to idle and starts the effect; this needs loadSprites first, because fx is
     * dereferenced here.
     */
    public final void reset() {
        this.phase = 1;
        this.fired = false;
        this.fx.start();
    }

    public final void applyFrame(int[] data) {
        this.sprite.setTransform(data[0]);
        this.sprite.setFrame(data[1]);
    }

    public final long getDuration() {
        return this.duration;
    }

    public final boolean hasAmmo() {
        return this.ammo > 0;
    }

    public final boolean isReady() {
        return this.cooldown == 0;
    }

    public final boolean isBurning() {
        return this.burning;
    }

    public final void setDamage(int value) {
        this.damage = value;
    }

    /**
     * A normal shot sets the cooldown, spends one ammo, starts the muzzle effect and returns a
     * bullet whose kind is type + 1. While burning, only type 4 is accepted: the shot costs
     * nothing, leaves cooldown, phase and effect as they are, and carries damage -1 with a fading
     * color.
     */
    public final Opponent fire(Point origin, Vector2 forward, RaceCar owner) {
        this.fired = true;
        if (!this.burning) {
            this.cooldown = this.reload;
            --this.ammo;
            // If the effect is already playing, restart(1) is used instead of start.
            if (this.phase == 2) {
                this.fx.restart(1);
            } else {
                this.fx.start();
            }

            this.phase = 2;
            Point muzzle = toScreen(origin, forward);
            switch (this.type) {
                case 0:
                    return new BonusItem(1, owner, muzzle, forward, this.duration, this.damage);
                case 1:
                    return new BonusItem(2, owner, muzzle, forward, this.duration, this.damage);
                case 2:
                    return new BonusItem(3, owner, muzzle, forward, this.duration, this.damage);
                case 3:
                    return new BonusItem(4, owner, muzzle, forward, this.duration, this.damage);
                case 4:
                    return new BonusItem(5, owner, muzzle, forward, this.duration, this.damage, COLORS[0]);
                default:
                    throw new IllegalArgumentException(
                                                       (new StringBuffer()).append("No bullet for weapon type=").append(this.type).toString());
            }
        } else {
            // burnTicks is 2 on the first burning shot and 1 on the second, which gives COLORS[1]
            // and then COLORS[2].
            int colorIndex = 3 - this.burnTicks;
            Point muzzle = toScreen(origin, forward);
            switch (this.type) {
                case 4:
                    return new BonusItem(5, owner, muzzle, forward, this.duration, -1, COLORS[colorIndex]);
                default:
                    throw new IllegalArgumentException(
                                                       (new StringBuffer()).append("No burning for weapon type=").append(this.type).toString());
            }
        }
    }

    public final int getType() {
        return this.type;
    }

    /**
     * Shifts the point by the vector after divided(2L); origin (10, 10) with forward (8, 0) gives
     * (14, 10).
     */
    public static Point toScreen(Point point, Vector2 vector) {
        return point.plus(vector.divided(2L));
    }

    /**
     * Call once per frame after any fire call, because the burning logic depends on the fired flag
     * that fire sets.
     */
    public final void update() {
        switch (this.phase) {
            case 2:
                this.fx.advance();
                if (!this.fx.isPlaying()) {
                    this.phase = 1;
                }
            // Phase 2 falls through to here, so burning, cooldown and the fired flag are handled
            // in both phases.
            default:
                if (this.fired) {
                    if (this.burning) {
                        --this.burnTicks;
                        if (this.burnTicks == 0) {
                            this.burning = false;
                        }
                    } else if (this.type == 4) {
                        this.burning = true;
                        this.burnTicks = 2;
                    }
                }

                if (this.cooldown > 0) {
                    --this.cooldown;
                }

                this.fired = false;
        }
    }

    public final void paintSprite(Graphics g, Point point) {
        this.sprite.setRefPixelPosition(point.getX(), point.getY());
        this.sprite.paint(g);
    }

    /**
     * Draws the effect at the same half-vector point that toScreen gives for bullets, and only
     * while phase is 2.
     */
    public final void paintFx(Graphics g, Point p1, Vector2 v) {
        if (this.phase == 2) {
            Point fxPosition = toScreen(p1, v);
            this.fx.paintAt(g, fxPosition.getX(), fxPosition.getY());
        }
    }
}
