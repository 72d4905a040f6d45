/*
 * Drives the menu scenes of RaceGame with key codes on the emulated phone and checks the scenes,
 * the loaded string tables, the record store and the shop funds. start builds a game as on a first
 * run, and boot builds one past the loading scenes. Both install a sink that serves the shipped
 * tables and logs each file name the game asks for. keys presses keys and then polls until the
 * wanted scene is current, so each test has a timeout in case that scene never comes.
 */
package com.lannolor.deathrace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import com.lannolor.agave.ItemList;
import com.lannolor.agave.MessageSink;
import com.lannolor.agave.Phone;
import com.lannolor.agave.Screen;
import com.lannolor.agave.TextMessage2;

import unnamed.ItemMenu;

/** Start, language, music, high scores, help, reset and exit (jobs 1-3, 15-18) by keys through RaceGame. */
public class MenuJobsTest {
	@BeforeClass
	public static void phone() throws Exception {
		GamePhone.start();
	}

	private RaceGame game;
	/** The string tables the game reads, by file name. */
	private final Vector files = new Vector();

	/** Serves the game's shipped string tables and notes which file each load asks for. */
	private void sink() throws Exception {
		Field field = RaceGame.class.getDeclaredField("context");
		field.setAccessible(true);
		field.set(game, new MessageSink() {
			public String[] readStringArray(String name) throws IOException {
				// Keeps only the part after the last '/', which is both the logged name and the
				// file that GamePhone.table opens.
				files.addElement(name.substring(name.lastIndexOf('/') + 1));
				return GamePhone.table((String) files.lastElement());
			}

			public int[] readShortArray(String name) {
				return null;
			}
		});
	}

	private void start() throws Exception {
		game = new RaceGame();
		// A copy, so a table the game loads does not change GamePhone.strings, which the language
		// test compares against.
		Screen.strings = (String[]) GamePhone.strings.clone();
		sink();
		GamePhone.go(game, 12, -1);
	}

	private void boot() throws Exception {
		Phone.start();
		game = GamePhone.boot();
		sink();
		// Scene 17 entered from 31 is the main menu, as the first test's assertion on getClockFrom
		// shows.
		GamePhone.go(game, 17, 31);
	}

	/** Keys, each followed by frames enough for a ring to stop; then waits until the scene is on. */
	private void keys(int scene, int[] keys) throws Exception {
		for (int i = 0; i < keys.length; i++) {
			game.onKey(keys[i], 0);
			for (int j = 0; j < 40; j++) {
				game.updateScene();
			}
		}
		// Polls with short sleeps; the test timeout ends a wait that never succeeds.
		while (Screen.getClockCurrent() != scene) {
			game.updateScene();
			Thread.sleep(10);
		}
	}

	private ItemMenu menu() throws Exception {
		return (ItemMenu) GamePhone.get(game, "menu");
	}

	private String text() throws Exception {
		return menu().getItem(0).getCell(0).toString();
	}

	private TextMessage2 store() throws Exception {
		return (TextMessage2) GamePhone.get(game, "recordStore");
	}

	@Test(timeout = 60000)
	public void aFirstRunAsksLanguageAndMusicAndASecondStartGoesFromMusicThroughThePortalToTheMenu() throws Exception {
		Phone.start();
		start();
		// With an empty store, a first run reaches scene 13 with eight languages.
		keys(13, new int[0]);
		assertEquals("the language list", 8, menu().getItems().length);
		// Key 53 is the character code of '5'; here it confirms, and scene 14 is entered from 81.
		keys(14, new int[] { 53 });
		assertEquals(81, Screen.getClockFrom());
		keys(15, new int[] { 90 });
		assertTrue(GamePhone.get(game, "splashSprite") != null);
		ShopScreen.setFunds(40, true);
		ShopScreen.setFunds(0, false);
		// The same Phone keeps the record store, so the second start shows no language list, and
		// the 40 coins set with true come back while the 0 set with false does not.
		start();
		keys(14, new int[0]);
		assertEquals("no language list", 81, Screen.getClockFrom());
		GamePhone.go(game, 16, -1);
		keys(26, new int[] { 53 });
		assertEquals("the saved profile is read back", 40, ShopScreen.getFunds());
		GamePhone.portal(game);
		game.onLoaded();
		keys(203, new int[0]);
		keys(17, new int[] { 89 });
		assertEquals("the main menu", 31, Screen.getClockFrom());
		// Once the main menu is reached, the funds read 65, not the 40 read back.
		assertEquals(65, ShopScreen.getFunds());
	}

	@Test(timeout = 60000)
	public void eachLanguageLoadsItsTableAndTheChoiceIsSavedForTheNextStart() throws Exception {
		Phone.start();
		start();
		keys(13, new int[0]);
		keys(14, new int[] { 56, 53 });
		assertEquals("strings_de.mas", files.lastElement());
		// Set to another index to show that start reads the saved choice from record 0.
		Screen.languageIndex = 7;
		start();
		assertEquals("read back from record 0", 1, Screen.getLanguageIndex());
		boot();
		String[] codes = { "en", "de", "fr", "es", "pt", "it", "ar", "ru" };
		for (int i = 0; i < codes.length; i++) {
			// Pass i moves down i times with key 56 and confirms with 53, so it must load table i,
			// save its index in record 0 and show that table's entry 4.
			GamePhone.go(game, 17, 47);
			for (int j = 0; j < i; j++) {
				game.onKey(56, 0);
			}
			keys(17, new int[] { 53 });
			assertEquals("strings_" + codes[i] + ".mas", files.lastElement());
			assertEquals(Screen.getLanguageIndex(), store().readInt(0));
			assertEquals(44, Screen.getClockFrom());
			String shown = menu().getSelectedText();
			assertEquals("the options show the chosen table", GamePhone.table(files.lastElement().toString())[4], shown);
			assertTrue(shown, i == 0 || !shown.equals(GamePhone.strings[4]));
		}
	}

	@Test(timeout = 60000)
	public void musicIsAskedOnTheFirstRunAndTurnedOnAndOffInTheOptions() throws Exception {
		Phone.start();
		start();
		keys(13, new int[0]);
		keys(14, new int[] { 53 });
		keys(15, new int[] { 89 });
		assertTrue("yes to the first question", ((ItemList) GamePhone.get(game, "midiPlayer")).isEnabled());
		boot();
		keys(17, new int[] { 54, 54, 54, 53, 54, 53 });
		ItemList music = (ItemList) GamePhone.get(game, "midiPlayer");
		assertTrue(music.isEnabled());
		assertEquals("the menu music", 0, music.getSelectedIndex());
		// With music on, the item text joins strings 3 and 16; one more confirm turns music off,
		// sets the selected index to -1 and shows string 17.
		assertEquals(Screen.strings[3] + " " + Screen.strings[16], menu().getSelectedText());
		keys(17, new int[] { 53 });
		assertFalse(music.isEnabled());
		assertEquals(-1, music.getSelectedIndex());
		assertEquals(Screen.strings[3] + " " + Screen.strings[17], menu().getSelectedText());
	}

	@Test(timeout = 60000)
	public void highScoresShowTheOverallTableAndOnePerModeWithThePlayersRow() throws Exception {
		boot();
		HighScores scores = HighScores.getInstance();
		scores.submitScore(0, 4, 1500000);
		keys(17, new int[] { 54, 53 });
		assertEquals(33, Screen.getClockFrom());
		int[] rows = { 8, 5, 9, 9, 8 }; // the player: 1.5M in mode 1 only
		// Key 54 moves to the next table each pass; the category wraps after four, so the fifth
		// pass is category 0 again, with the player on row 8.
		for (int i = 0; i < rows.length; i++) {
			assertEquals(i % 4, ((Integer) GamePhone.get(scores, "category")).intValue());
			ItemMenu list = (ItemMenu) GamePhone.get(scores, "scrollList");
			assertEquals(rows[i], ((Integer) GamePhone.get(scores, "selectedRow")).intValue());
			assertEquals(i % 4 > 1 ? "0" : "1500000", list.getItem(rows[i]).getCell(2).toString());
			keys(17, new int[] { 54 });
		}
	}

	@Test(timeout = 60000)
	public void helpAboutAndVersionShowTheirTexts() throws Exception {
		boot();
		// Loads the table through the sink, so the help texts below are compared with the file's
		// own strings.
		game.loadStringTable("com/lannolor/deathrace", (MessageSink) GamePhone.get(game, "context"));
		keys(17, new int[] { 54, 54, 54, 54, 53, 53 });
		assertEquals(38, Screen.getClockFrom());
		assertEquals(Screen.strings[115], text());
		keys(17, new int[] { 90, 54, 53 });
		assertEquals(Screen.strings[252] + "\n\n" + Screen.strings[116], text());
		keys(17, new int[] { 90, 54, 53 });
		assertEquals(35, Screen.getClockFrom());
		// The text must hold RaceGame.version past its first character and no leftover [Ver]
		// token.
		assertTrue(text(), text().indexOf(RaceGame.version) > 0 && text().indexOf("[Ver]") == -1);
	}

	@Test(timeout = 60000)
	public void resetProgressAsksFirstAndOnYesStartsAFreshProfile() throws Exception {
		boot();
		ShopScreen.setFunds(500, true);
		keys(17, new int[] { 54, 54, 54, 53 });
		keys(14, new int[] { 53 });
		assertEquals(82, Screen.getClockFrom());
		// Key 90 answers no and keeps the 500 coins; the second time, 89 answers yes.
		keys(17, new int[] { 90 });
		assertEquals(500, ShopScreen.getFunds());
		keys(14, new int[] { 53 });
		keys(17, new int[] { 89 });
		assertEquals(44, Screen.getClockFrom());
		assertEquals(0, ShopScreen.getFunds());
		// A fresh profile means zero funds, 0 in record slot 6, and the en table loaded again.
		assertEquals(0, store().readInt(6));
		assertEquals("strings_en.mas", files.lastElement());
	}

	@Test(timeout = 60000)
	public void exitAsksFirstThenShowsTheBonusReminderAndEnds() throws Exception {
		boot();
		keys(14, new int[] { 52, 53 });
		assertEquals(83, Screen.getClockFrom());
		keys(17, new int[] { 90 });
		assertEquals(31, Screen.getClockFrom());
		keys(14, new int[] { 53 });
		// 89 in scene 204 and one more 89 leave scene 19 as the clock target.
		keys(204, new int[] { 89 });
		game.onKey(89, 0);
		assertEquals("the MIDlet ends in scene 19", 19, Screen.getClockTarget());
	}
}
