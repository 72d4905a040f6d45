/*
 * Draws the label Screen.strings[169] at the anchor and, one font height plus 12 pixels below it,
 * a fixed 155 by 10 gradient track with a 30 pixel knob on it. animateKnob() moves the knob 6
 * pixels per call and reverses it at half the bar width either side of anchorX; paint() only draws
 * it.
 */
package com.lannolor.deathrace;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import com.lannolor.agave.Screen;
import unnamed.ProgressBar;
import unnamed.Theme;

final class BounceBanner extends ProgressBar {
    private int bounceX;

    private int bounceWidth;
    private int bounceDir;
    private int bounceSpeed;

    final private RaceGame game;
    BounceBanner(RaceGame game,int x1, int y1, int w1,String label, int style, Font font, Theme theme) {
        super(x1,y1,2,label, 0x1,font,theme);
        this.game = game;
        bounceX = anchorX;
        bounceWidth = 30;
        bounceDir = 1;
        bounceSpeed = 6;
    }




    /**
     * On overshoot the knob is clamped to the bound before reversing: with anchorX 120, width 100
     * and bounceX 146 moving right, 152+30 passes 170, so bounceX becomes 140 and the direction
     * turns to -1.
     */
    public final void animateKnob() {
        bounceX += bounceDir * bounceSpeed;
        if (bounceDir == 1) {
            if (bounceX + bounceWidth > anchorX + (width >> 1)) {
                bounceX = (anchorX + (width >> 1)) - bounceWidth;
                bounceDir = -bounceDir;
            }
        } else if (bounceX < anchorX - (width >> 1)) {
            bounceX = anchorX - (width >> 1);
            bounceDir = -bounceDir;
        }
    }

    public void paint (Graphics g1) {

        int anchorOffset = 10 + RaceGame.fontOf(game).getHeight();


        int h1 = 10;

        int w1 = 155;
        int x1 = (RaceGame.screenWidth-155)/2;
        int y1 = anchorY + anchorOffset+2;
        RaceGame.fillGradient(g1,x1, y1, w1, h1, 0xff5c5d5f, -12829633,
                              RaceGame.fontOf(game).getHeight(), RaceGame.fontOf(game).getHeight(), true);

        g1.setFont(font);
        g1.setColor(0xffffffff);

        drawText(g1, Screen.strings[169], anchorX, anchorY, 17, 1);
        g1.setColor(0xffb8f4ff);
        g1.fillRect(bounceX, y1+1, bounceWidth, h1-2);
    }

    public final void setPosition(int x1, int y1) {
        super.setPosition(x1, y1);
        // The knob restarts from the new x.
        bounceX = x1;
    }

}
