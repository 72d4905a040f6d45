package com.lannolor.deathrace;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * The start countdown over the track: 3, 2 and 1 one second each on the banner bar, then the
 * start flag, which stays until the banner is hidden. Time spent paused does not count.
 */
public final class Banner {
    private Sprite digits;
    private Sprite flag;
    private long startTime;
    private long pausedAt;
    private boolean paused;
    private boolean visible;

    public final void load() {
        digits = RaceGame.createSprite(112);
        flag = RaceGame.createSprite(113);
    }

    public final void unload() {
        digits = null;
        flag = null;
    }

    /**
     * Starts the countdown from 3 and shows the banner.
     */
    public final void reset() {
        startTime = System.currentTimeMillis();
        // If reset while paused, elapsed reads pausedAt, so the countdown holds at 3 until it is
        // unpaused.
        pausedAt = startTime;
        visible = true;
    }

    public final void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * Repeated calls with the same value are ignored, so the pause start is not overwritten.
     */
    public final void setPaused(boolean paused) {
        if (this.paused == paused) {
            return;
        }
        this.paused = paused;
        if (paused) {
            pausedAt = System.currentTimeMillis();
        } else {
            // The start moves later by the length of the pause. Paused at 1500 ms for 4000 ms,
            // elapsed resumes from 1500.
            startTime += System.currentTimeMillis() - pausedAt;
        }
    }

    private long elapsed() {
        return (paused ? pausedAt : System.currentTimeMillis()) - startTime;
    }

    /**
     * True once the three seconds of the countdown have passed.
     */
    public final boolean isDone() {
        return elapsed() >= 3000L;
    }

    public final void paint(Graphics g) {
        if (!visible) {
            return;
        }
        Sprite bar = RaceGame.roadTile;
        int barY = (RaceGame.screenHeight - bar.getHeight()) / 2;
        // One extra tile covers the remainder of the width. For 240 pixels and 128-pixel tiles,
        // that makes 2 tiles, or 256 pixels.
        for (int i = 0; i < RaceGame.screenWidth / bar.getWidth() + 1; i++) {
            bar.setPosition(i * bar.getWidth(), barY);
            bar.paint(g);
        }
        // Seconds 0, 1 and 2 show frames 3, 2 and 1; from second 3 on, the flag shows.
        int second = (int) (elapsed() / 1000L);
        Sprite sign = flag;
        if (second < 3) {
            // The digit frames are the numbers themselves.
            digits.setFrame(3 - second);
            sign = digits;
        }
        sign.setPosition((RaceGame.screenWidth - sign.getWidth()) / 2, barY + (bar.getHeight() - sign.getHeight()) / 2);
        sign.paint(g);
    }
}
