/*
 * Start-up hook that copies the version and a clamped MIDI volume from the application properties
 * into RaceGame statics. It then creates the game and applies a fixed sequence of engine settings.
 */
package com.lannolor.deathrace;

public class Main extends com.lannolor.agave.Main {
	
private RaceGame game;

	protected final void onInit() {		
		String s;		
		if ((s = getAppProperty("MIDlet-Version")) != null) {
			RaceGame.version = s;
		}
		// The volume is clamped to 0–100: "150" gives 100 and "-5" gives 0. An unparsable value or
		// a missing property gives 90.
		if ((s = getAppProperty("Sound-Volume-Percentage")) != null) {
			try {
				int i = Integer.parseInt(s.toLowerCase());
				if (i <= 0) {
					i = 0;
				} else if (i >= 100) {
					i = 100;
				}
				RaceGame.midiVolume = i;
			} catch (Exception exception) {
				RaceGame.midiVolume = 90;
				exception.printStackTrace();
			}
		} else {
			RaceGame.midiVolume = 90;
		}
	    s = getAppProperty("Vibration");
        if (s != null && s.toLowerCase().compareTo("on") != 0) {
            s.equals("1");
        }
		resetImageType(1);
		game = new RaceGame();
		// A ClassNotFoundException from any of these calls skips every setting after it. It is
		// only printed, so onInit still returns normally.
		try {
	        initGame(game, 3);
	        startTimer(true);
	        stopTimer(false);
			enableInput();
	        resetLandscape(false);
	        resetTouchScreen(false);
            resetExtendedKeyboard(false);
            resetCommands(false);
            resetServiceRepaint(true);
	        resetManualInterruption(false, 0L);
            resetBackBuffer(false);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}

}
