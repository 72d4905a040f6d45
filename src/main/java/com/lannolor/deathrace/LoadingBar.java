/*
 * Draws the label Screen.strings[19] centred at anchorY and, below it, a gradient track scaled
 * from a 155 by 10 design at 240 by 320 to the current screen, filled from the left in proportion
 * to Screen.getClockTime() out of 100.
 */
package com.lannolor.deathrace;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import com.lannolor.agave.Screen;
import unnamed.ProgressBar;
import unnamed.Theme;

final class LoadingBar extends ProgressBar {
    final private RaceGame game;
    LoadingBar(RaceGame game,int x1, int y1, int w1,String label, int style, Font font, Theme theme) {
        super(x1,0,1, label, 0x1,font,theme);
        this.game = game;
    }

    public void paint (Graphics g1) {
        int anchorOffset = 10 + RaceGame.fontOf(game).getHeight();

        int x1 = (RaceGame.screenWidth-155*RaceGame.screenWidth / 240)/2;
        int y1 = anchorY + anchorOffset+2;
        int h1 = 10*RaceGame.screenHeight/320;
        int w1 = (155*RaceGame.screenWidth / 240);
        RaceGame.fillGradient(g1,x1, y1, w1, h1, 0xff5c5d5f, -12829633,
                          RaceGame.fontOf(game).getHeight(),RaceGame.fontOf(game).getHeight(), true);

        g1.setFont(font);
        g1.setColor(0xffffffff);

		int w2 = RaceGame.fontOf(game).stringWidth(Screen.strings[19]);
        drawText(g1, Screen.strings[19], (RaceGame.screenWidth - w2)/2, anchorY, 0, 1);
        g1.setColor(0xffb8f4ff);
        // With w1 155 and a value of 50 the fill is 153*50/100 = 76 pixels wide, starting where a
        // centred 153 pixel bar begins.
        g1.fillRect((RaceGame.screenWidth-(w1-2) )/2, y1+1, (w1-2)*Screen.getClockTime() / 100, h1-2);

    }
}
