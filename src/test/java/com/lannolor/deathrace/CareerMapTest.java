package com.lannolor.deathrace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import org.junit.BeforeClass;
import org.junit.Test;

import com.lannolor.agave.Phone;
import com.lannolor.agave.Screen;
import com.lannolor.agave.TextMessage2;

/** The career map (scene 27) driven by keys through RaceGame, and the high-score tables. */
public class CareerMapTest {
	@BeforeClass
	public static void phone() throws Exception {
		// Installs the display, fonts and MIDlet that the game screens need, once for the class.
		GamePhone.start();
	}

	private RaceGame game;
	private RaceTrackScreen map;

	/** Starts a new profile as the loading scenes do and opens the map on the current track. */
	private void boot() throws Exception {
		// A fresh record store, so each boot saves a new profile.
		Phone.start();
		game = GamePhone.boot();
		// Opens scene 27, the map, with -1 as the scene it comes from.
		Screen.scheduleClock(27, -1, 0, false);
		game.updateScene();
		// The map screen is read from RaceGame's private driveMenu field.
		map = (RaceTrackScreen) GamePhone.get(game, "driveMenu");
		frames();
	}

	/** Presses the keys, each followed by frames enough for the map to settle. */
	private void keys(int[] keys) {
		for (int i = 0; i < keys.length; i++) {
			game.onKey(keys[i], 0);
			frames();
		}
	}

	private void frames() {
		for (int i = 0; i < 40; i++) {
			game.updateScene();
		}
	}

	@Test
	public void mapMovesOverTheFifteenTracksAndTheGarageAndPicksARaceType() throws Exception {
		boot();
		assertEquals("a new career starts on the first track", 1, map.getSelected());
		// Keys are keypad digit codes: 52 is '4', 54 '6', 50 '2', 56 '8' and 53 '5'.
		keys(new int[] { 52, 52 });
		assertEquals("left from the garage wraps to the last track", 15, map.getSelected());
		assertEquals("snow_track5.m", map.getModelFile());
		keys(new int[] { 50 });
		// Selection 0 is the garage; tracks are 1 to 15, so two lefts from track 1 give 15.
		assertEquals(0, map.getSelected());
		keys(new int[] { 56 });
		assertEquals("up and down go back to the track left", 15, map.getSelected());
		keys(new int[] { 54, 54 });
		assertEquals(1, map.getSelected());

		// the owned first track opens the race types; the last ring item goes back
		keys(new int[] { 53, 52, 53 });
		assertEquals(0, map.getState());
		keys(new int[] { 53, 54, 54 });
		game.onKey(53, 0);
		assertTrue(map.isDone());
		assertEquals(6, map.getSelectedClass());
		assertEquals("grass", 1, map.getSelectedCost());
		assertEquals(18, Screen.getClockTarget());
	}

	@Test
	public void aLockedTrackIsBoughtWithEnoughCoinsAndTooFewSendToTheCoinPacks() throws Exception {
		boot();
		// 49 coins are refused, but 120 pay and leave 70, so this track costs 50.
		ShopScreen.setFunds(49, false);
		keys(new int[] { 54, 53 });
		assertEquals("desert_track1.m", map.getModelFile());
		assertEquals("refused", 49, ShopScreen.getFunds());
		assertTrue(map.isPending());
		game.onKey(53, 0);
		assertEquals("the next OK opens the garage", 29, Screen.getClockTarget());

		boot();
		ShopScreen.setFunds(120, false);
		keys(new int[] { 54, 53 });
		assertEquals(70, ShopScreen.getFunds());
		assertEquals(0, map.getState());
		keys(new int[] { 53 });
		assertEquals("the bought track opens the race types", 1, map.getState());
	}

	/** The table record as written: ten "name,score," pairs, best first. */
	private static String table(HighScores scores, int mode) {
		TextMessage2 store = new TextMessage2("scores");
		scores.save(store);
		// Mode m is stored in record 8 - m: mode 4 in record 4, mode 6 in record 2.
		return store.read(8 - mode);
	}

	@Test
	public void scoresKeepTheBestPerTrackRankThePlayerAndSurviveASaveAndLoad() throws Exception {
		boot();
		HighScores scores = new HighScores();
		scores.resetDefaults();
		scores.setPlayerName("Max", false);
		scores.submitScore(2, 4, 1500000);
		// A lower score on the same track does not replace 1500000.
		scores.submitScore(2, 4, 1000);
		assertEquals(1500000, scores.scoreAt(2, 4));
		assertTrue(table(scores, 4).startsWith("Big Boss,3000000,Kovalsky,2600000,Diane,2300000,"
				+ "Humphrey,2000000,Janet,1600000,Max,1500000,Frank,1300000,"));
		scores.submitScore(7, 4, 1200000);
		// Track 7 adds to the player's row in the same mode: 1500000 + 1200000 = 2700000, which
		// passes Kovalsky.
		assertTrue(table(scores, 4).startsWith("Big Boss,3000000,Max,2700000,Kovalsky,2600000,"));
		scores.submitScore(0, 6, 700);
		// The total sums the player's best per track: 1500000 + 1200000 + 700.
		assertEquals(2700700, scores.getTotalScore());

		String third = table(scores, 6);
		HighScores again = new HighScores();
		again.load(new TextMessage2("scores"));
		// The name is set again after loading, before the tables are compared.
		again.setPlayerName("Max", false);
		assertEquals(third, table(again, 6));
		assertEquals(1200000, again.scoreAt(7, 4));
		assertEquals(2700700, again.getTotalScore());
		// a new name keeps the player's rows when asked to
		again.setPlayerName("Ann", true);
		assertTrue(table(again, 4).startsWith("Big Boss,3000000,Ann,2700000,"));
	}
}
