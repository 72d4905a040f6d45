/*
 * Draws the race overlay: a health bar, an eight-digit score, a rank readout, a minutes:seconds
 * clock and a mode-dependent centre counter. loadImages must run before paint or getBottomY use
 * the sprites, and configure must run before paint because the health bar reads the vehicle it
 * stores. update advances a blink timer and sets the two blink flags that paint reads. In state 6
 * one item chosen by the caller flashes while the others stay lit. release drops the sprites, so
 * loadImages must be called again before painting.
 */
package com.lannolor.deathrace;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

import unnamed.RaceTracker;

/**
* A HUD that displays information about the race in progress
* (e.g. vehicle health, score, race position, time)
*/
public final class Hud
{
    private final Timer countdownClock;
    private RaceCar vehicle;
    private Sprite timeDigits;
    /**
     * Gates the centre countdown in modes 5 and 7; configure sets it true and update changes it
     * only in mode 5.
     */
    private boolean timeBlinkOn;
    private int state;
    /**
     * Selects the clock source and the centre counter that paint draws; paint handles modes 1, 4,
     * 5, 6, 7 and 8.
     */
    private int hudMode;
    private Sprite scoreDigits;
    private Sprite positionSprite;
    private final RaceTracker raceField;
    private final Timer blinkTimer;
    private Sprite unitIcon;
    /**
     * Blink phase that paint reads only in state 6; update recomputes it from blinkTimer every 250
     * ms.
     */
    private boolean blinkOn;
    private final Timer elapsedClock;
    private Sprite gaugeIcon;
    private int targetValue;
    private int positionX;
    /**
     * Bar length in pixels at full health, scaled from the vehicle rating by configure, so it can
     * be shorter or longer than barWidth.
     */
    private int barLength;
    private final int rowHeight;
    private final int barX;
    private final int barY;
    private final int barWidth;
    private final int timerX;
    private final int timerColonX;
    private final int timerSecondsX;
    private final int labelX;

    public Hud(RaceTracker raceField, Timer countdownClock, Timer elapsedClock)
    {
        // Clock layout around the screen centre: two 14-pixel digits, an 11-pixel colon gap, then
        // the hundredths. With screenCenterX 120, timerX is 87, timerColonX 112 and timerSecondsX
        // 123.
        this.timerX = RaceGame.screenCenterX - 28 - 5;
        this.timerColonX = this.timerX + 14 + 11;
        this.timerSecondsX = this.timerColonX + 11;
        this.labelX = RaceGame.screenCenterX - 49;
        this.barY = RaceGame.screenHeight - 16;
        this.raceField = raceField;
        this.countdownClock = countdownClock;
        this.elapsedClock = elapsedClock;
        this.blinkTimer = new Timer(1, 1);
        this.rowHeight = RaceGame.screenHeight / 11;
        // The bar width scales with the screen: a 240-wide screen gives 150 pixels, centred so
        // barX is 45.
        this.barWidth = 150 * RaceGame.screenWidth / 240;
        this.barX = (RaceGame.screenWidth - this.barWidth) / 2;
    }

    /**
     * Paints the HUD. In state 6 the item given by blinkingItem is only drawn
     * while the blink phase is on.
     */
    public final void paint(Graphics graphics, int blinkingItem, int score, int completed)
    {
        if(this.state == 6)
        {
            RaceGame.drawTiledBackground(graphics, 0, 0, RaceGame.screenWidth, RaceGame.screenHeight);
        }

        // Each block below is skipped only in state 6, during the off phase, when blinkingItem
        // names it (5 bar, 2 score, 3 rank, 1 clock, 4 centre counter).
        if(this.state != 6 || this.blinkOn || blinkingItem != 5)
        {
            int health = this.vehicle.getHealthPercent();
            // Example: rating 80 on a 150-pixel barWidth gives barLength 120, and health 50 then
            // fills 60 pixels.
            int fillWidth = health * this.barLength / 100;
            int secondaryColor = -3405056;
            int primaryColor = -9042432;
            // Colour bands are above 75, above 50, above 25, and otherwise the defaults set above;
            // health of exactly 50 falls into the third band.
            if(health > 75)
            {
                secondaryColor = -9843712;
                primaryColor = -13993468;
            }
            else if(health > 50)
            {
                secondaryColor = -2436864;
                primaryColor = -7831040;
            }
            else if(health > 25)
            {
                secondaryColor = -2065920;
                primaryColor = -7320064;
            }

            graphics.setColor(-16777216);
            // The backing rectangle spans the full barLength, so the unfilled part of the bar
            // still shows the backing colour.
            graphics.fillRect(this.barX - 1, this.barY - 1, this.barLength + 2, 11);
            RaceGame.fillGradient(graphics, this.barX, this.barY, fillWidth, 4, primaryColor, secondaryColor, 4, 4, true);
            // The second 4-pixel strip reverses the colour order of the first strip.
            RaceGame.fillGradient(graphics, this.barX, this.barY + 4, fillWidth, 4, secondaryColor, primaryColor, 4, 4, true);
        }

        if(this.state != 6 || this.blinkOn || blinkingItem != 2)
        {
            int x = this.labelX;
            this.unitIcon.setFrame(5);
            this.unitIcon.setPosition(x, 6);
            this.unitIcon.paint(graphics);
            x += this.unitIcon.getWidth() + 1;

            int digit;
            // Draws eight digits with leading zeros, from the ten-millions place down, so 1234
            // paints as 00001234; any higher digits are dropped by the modulo.
            for(int divisor = 10000000; divisor > 0; divisor /= 10)
            {
                digit = score / divisor % 10;
                this.timeDigits.setFrame(digit);
                this.timeDigits.setPosition(x, 5);
                this.timeDigits.paint(graphics);
                x += 10;
            }
        }

        if(this.state != 6 || this.blinkOn || blinkingItem != 3)
        {
            this.positionSprite.setFrame(1);
            this.positionSprite.setPosition(this.positionX, 9);
            this.positionSprite.paint(graphics);
            // Taken from getLap plus one; outside modes 4 and 8 it is capped at 3, so any higher
            // value still shows 3.
            int rank = this.raceField.getLap(this.vehicle) + 1;

            if(this.hudMode != 4 && this.hudMode != 8)
            {
                if(rank > 3)
                {
                    rank = 3;
                }

                this.timeDigits.setFrame(rank % 10);
                this.timeDigits.setPosition(RaceGame.screenWidth - 40, 5);
                this.timeDigits.paint(graphics);
                this.timeDigits.setFrame(10);
                this.timeDigits.setPosition(RaceGame.screenWidth - 30, 5);
                this.timeDigits.paint(graphics);
                this.timeDigits.setPosition(RaceGame.screenWidth - 20, 5);
                this.timeDigits.setFrame(3);
                this.timeDigits.paint(graphics);
            }
            else
            {
                // gaugeIcon keeps the position set once in loadImages.
                this.gaugeIcon.paint(graphics);
            }
        }

        if(this.state != 6 || this.blinkOn || blinkingItem != 1)
        {
            int millis = 0;
            if(this.hudMode == 4 || this.hudMode == 8)
            {
                // Adding 999 rounds up to whole seconds, so 1001 ms shows as 2 s. In state 1 the
                // clock is pinned to 120000 ms, which shows as 02:00.
                millis = (int)this.countdownClock.getElapsed() + 999;
                if(this.state == 1)
                {
                    millis = 120000;
                }
            }

            if(this.hudMode == 6 || this.hudMode == 5)
            {
                millis = (int)this.elapsedClock.getElapsed();
            }

            // Any other mode leaves millis at 0 and shows 00:00. Example: 125000 ms is 125 s,
            // giving minutes 02 and second digits 0 and 5, so it reads 02:05.
            int seconds = millis / 1000;
            this.timeDigits.setFrame(seconds / 60 / 10);
            this.timeDigits.setPosition(21, 5);
            this.timeDigits.paint(graphics);
            this.timeDigits.setFrame(seconds / 60 % 10);
            this.timeDigits.setPosition(31, 5);
            this.timeDigits.paint(graphics);
            this.timeDigits.setFrame(12);
            this.timeDigits.setPosition(38, 5);
            this.timeDigits.paint(graphics);
            this.timeDigits.setFrame(seconds / 10 % 6);
            this.timeDigits.setPosition(45, 5);
            this.timeDigits.paint(graphics);
            this.timeDigits.setFrame(seconds % 10);
            this.timeDigits.setPosition(55, 5);
            this.timeDigits.paint(graphics);
            this.unitIcon.setFrame(0);
            this.unitIcon.setPosition(8, 6);
            this.unitIcon.paint(graphics);
        }

        if(this.state != 6 || this.blinkOn || blinkingItem != 4)
        {
            if(this.hudMode == 1 || this.hudMode == 6)
            {
                // The frame-11 sprite sits just left of screenCenterX and the getRank frame just
                // right of it.
                int x = RaceGame.screenCenterX - this.scoreDigits.getWidth();
                this.scoreDigits.setFrame(11);
                this.scoreDigits.setPosition(x, this.rowHeight);
                this.scoreDigits.paint(graphics);
                this.scoreDigits.setFrame(this.raceField.getRank());
                this.scoreDigits.setPosition(RaceGame.screenCenterX, this.rowHeight);
                this.scoreDigits.paint(graphics);
            }

            if(this.hudMode == 8 || this.hudMode == 4)
            {
                int offset = 0;
                // Worked layout with screenCenterX 120, targetValue 20 and completed 5: remaining
                // is 15, startX is 85 and offset is 14. The remaining digits go at 85 and 99,
                // frame 10 at 113, and the target digits at 127 and 141.
                int remaining = this.targetValue - completed;
                if(remaining > 9)
                {
                    offset = 14;
                }

                // The counter is centred on screenCenterX by half its width.
                int totalWidth = remaining > 9?70:42;
                int startX = RaceGame.screenCenterX - (totalWidth >> 1);
                this.scoreDigits.setFrame(10);
                this.scoreDigits.setPosition(startX + 14 + offset, this.rowHeight);
                this.scoreDigits.paint(graphics);
                if(remaining > 9)
                {
                    this.scoreDigits.setFrame(remaining / 10);
                    this.scoreDigits.setPosition(startX, this.rowHeight);
                    this.scoreDigits.paint(graphics);
                    this.scoreDigits.setFrame(remaining % 10);
                }
                else
                {
                    this.scoreDigits.setFrame(remaining);
                }

                // Paints the units digit of remaining, or its only digit.
                this.scoreDigits.setPosition(startX + offset, this.rowHeight);
                this.scoreDigits.paint(graphics);
                if(this.targetValue > 9)
                {
                    this.scoreDigits.setFrame(this.targetValue / 10);
                    this.scoreDigits.setPosition(startX + 28 + offset, this.rowHeight);
                    this.scoreDigits.paint(graphics);
                    this.scoreDigits.setFrame(this.targetValue % 10);
                    this.scoreDigits.setPosition(startX + 42 + offset, this.rowHeight);
                    this.scoreDigits.paint(graphics);
                }
                else
                {
                    this.scoreDigits.setFrame(this.targetValue);
                    this.scoreDigits.setPosition(startX + 28 + offset, this.rowHeight);
                    this.scoreDigits.paint(graphics);
                }
            }

            if(this.hudMode == 7 || this.hudMode == 5)
            {
                if(this.timeBlinkOn)
                {
                    // A negative reading is clamped so it shows zeros. Example: 12345 ms paints 1,
                    // 2, the frame-12 separator, then 3 and 4 for tenths and hundredths.
                    int elapsed = (int)this.countdownClock.getElapsed();
                    if(elapsed < 0)
                    {
                        elapsed = 0;
                    }

                    this.scoreDigits.setFrame(elapsed / 10000);
                    this.scoreDigits.setPosition(this.timerX, this.rowHeight);
                    this.scoreDigits.paint(graphics);
                    this.scoreDigits.setFrame(elapsed / 1000 % 10);
                    this.scoreDigits.setPosition(this.timerX + 14, this.rowHeight);
                    this.scoreDigits.paint(graphics);
                    this.scoreDigits.setFrame(12);
                    this.scoreDigits.setPosition(this.timerColonX, this.rowHeight);
                    this.scoreDigits.paint(graphics);
                    this.scoreDigits.setFrame(elapsed / 100 % 10);
                    this.scoreDigits.setPosition(this.timerSecondsX, this.rowHeight);
                    this.scoreDigits.paint(graphics);
                    this.scoreDigits.setFrame(elapsed / 10 % 10);
                    this.scoreDigits.setPosition(this.timerSecondsX + 14, this.rowHeight);
                    this.scoreDigits.paint(graphics);
                }
            }
        }

    }

    public final int getBottomY()
    {
        // Returns 0 while no sprites are loaded, such as before loadImages or after release.
        return this.scoreDigits != null?this.rowHeight + this.scoreDigits.getHeight() - 5:0;
    }

    public final void start()
    {
        // Any state other than 6 turns off blinking, so paint draws every item.
        this.state = 2;
    }

    public final void configure(int state, int hudMode, int targetValue, RaceCar vehicle)
    {
        this.state = state;
        this.hudMode = hudMode;
        this.targetValue = targetValue;
        this.vehicle = vehicle;
        // Needs a non-null vehicle; barLength is recomputed from computeRating on every call.
        this.barLength = this.vehicle.computeRating() * this.barWidth / 100;
        this.timeBlinkOn = true;
    }

    public final void release()
    {
        this.unitIcon = null;
        this.gaugeIcon = null;
        this.scoreDigits = null;
        this.timeDigits = null;
        this.positionSprite = null;
    }

    public final void loadImages()
    {
        this.scoreDigits = RaceGame.createSprite(89);
        this.unitIcon = RaceGame.createSprite(118);
        this.gaugeIcon = RaceGame.createSprite(161);
        this.timeDigits = RaceGame.createSprite(112);
        this.positionSprite = RaceGame.createSprite(153);
        // With screenWidth 240 this comes to 199 minus the sprite width.
        this.positionX = RaceGame.screenWidth - 8 - this.positionSprite.getWidth() - 30 - 3;
        this.gaugeIcon.setPosition(RaceGame.screenWidth - 33, 9);
    }

    public final void update()
    {
        this.blinkTimer.tick();
        if(this.state == 6)
        {
            long blinkElapsed = this.blinkTimer.getElapsed();
            // The phase is on from 0 to 249 ms, off from 250 to 499 ms, and so on. Outside state 6
            // blinkOn keeps its last value, which paint ignores.
            this.blinkOn = blinkElapsed / 250L % 2L == 0L;
        }

        if(this.hudMode == 5)
        {
            this.timeBlinkOn = true;
            long raceElapsed;
            // In mode 5 the countdown flashes only in its last 1500 ms and stays lit before that.
            if((raceElapsed = this.countdownClock.getElapsed()) < 1500L)
            {
                // Uses the same 250 ms on/off rhythm, but driven by the countdown clock instead of
                // blinkTimer.
                this.timeBlinkOn = raceElapsed / 250L % 2L == 0L;
            }
        }
    }
}
