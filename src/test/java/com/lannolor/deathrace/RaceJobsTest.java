/*
 * Drives RaceGame through its race flows by simulated key presses and hand-stepped frames, and
 * reads private state through GamePhone.get reflection. Each test calls boot, which sets the game
 * and race fields, before any other helper. start walks the menus to a loaded race, drive steers
 * the player car with keys, and results presses through the closing messages. The helpers that
 * wait on a scene or race state loop with no bound of their own, so each test's timeout is what
 * stops a flow that stalls.
 */
package com.lannolor.deathrace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

import com.lannolor.agave.Phone;
import com.lannolor.agave.Screen;
import com.lannolor.agave.TextMessage2;

import unnamed.InputForm;
import unnamed.PathRing;
import unnamed.Point;
import unnamed.RaceTracker;
import unnamed.TrackLoader;

/** The race jobs (6-10) by keys through RaceGame: name, map, a race to its end, results, pause. */
public class RaceJobsTest {
	@BeforeClass
	public static void phone() throws Exception {
		// Reuses the race model setup, so the resource table and road edge tables are ready before
		// any race loads.
		RaceModelTest.phone();
		// The name entry is shown through the MIDlet, which here only keeps the game's view.
		new com.lannolor.agave.Main() {
			protected void onInit() {
			}

			public void setView(Displayable view) {
			}
		};
	}

	/**
	 * Set anew by each boot; JUnit builds a new instance per test, so these fields are not shared
	 * between tests.
	 */
	private RaceGame game;
	private RaceScreen race;
	/** The steering key held, 0 for none. */
	private int steer;

	private int state() throws Exception {
		// The states these tests rely on are 1 for the start banner, 2 for racing, 3 for over and
		// 6 for the challenge's first page.
		return ((Integer) GamePhone.get(race, "state")).intValue();
	}

	/** Starts the game as a player does, on the record store as the last run left it. */
	private void boot() throws Exception {
		game = GamePhone.boot();
		race = (RaceScreen) GamePhone.get(game, "raceScreen");
		// Leaves the game on the main menu; the pause test reads 31 back as the main menu's clock
		// origin.
		GamePhone.go(game, 17, 31);
	}

	private void frames(int n) {
		for (int i = 0; i < n; i++) {
			// Moves the screen clock on by one per frame, so timed logic sees time pass without
			// real waiting.
			Screen.lastTime++;
			game.updateScene();
		}
	}

	/** Keys, each followed by frames enough for a ring to stop; then waits for the scene. */
	private void keys(int scene, int[] keys) throws Exception {
		for (int i = 0; i < keys.length; i++) {
			// Type 0 then type 1 gives a press and a release; drive uses type 1 in the same way to
			// let go of a held steer key.
			game.onKey(keys[i], 0);
			game.onKey(keys[i], 1);
			frames(40);
		}
		// The sleep lets background work, such as loading, run while frames keep the clock
		// ticking.
		while (Screen.getClockCurrent() != scene) {
			frames(1);
			Thread.sleep(5);
		}
		// Extra frames let the new scene settle before the next key.
		frames(40);
	}

	/** From the main menu: Play, Continue, the map entry (bought if locked), the race type (0 hunt, 1 time run, 2 race). */
	private void start(int entry, int type) throws Exception {
		// Two presses of 5 reach the map (scene 27); each press of 6 after that moves one entry on
		// from the first.
		keys(27, new int[] { 53, 53 });
		for (int i = 1; i < entry; i++) {
			keys(27, new int[] { 54 });
		}
		keys(27, new int[] { 53 });
		// A state other than 1 after choosing marks a locked entry, and one more press of 5 buys
		// it.
		if (((RaceTrackScreen) GamePhone.get(game, "driveMenu")).getState() != 1) {
			keys(27, new int[] { 53 });
		}
		for (int i = 0; i < type; i++) {
			keys(27, new int[] { 54 });
		}
		// The last press waits for scene 18, the race.
		keys(18, new int[] { 53 });
		loaded();
	}

	/** Waits until the race is loaded: the start banner or the challenge's first page. */
	private void loaded() throws Exception {
		while (state() != 1 && state() != 6) {
			frames(1);
			Thread.sleep(5);
		}
	}

	/** Waits out the start banner, then steers by 4/6 towards the path two segments on. */
	private RaceTracker drive(int until) throws Exception {
		while (state() == 1) {
			frames(1);
			Thread.sleep(5);
		}
		TrackLoader track = (TrackLoader) GamePhone.get(race, "track");
		RaceCar car = (RaceCar) GamePhone.get(race, "playerCar");
		// The second path ring is the one followed.
		PathRing ring = track.toArray()[1];
		// A count of -1 never reaches 0 within the 20000-frame bound, so drive(-1) runs until the
		// state leaves racing; drive(30) stops after at most 30 frames.
		for (int f = 0; f < 20000 && state() == 2 && until-- != 0; f++) {
			if (!car.isRacing()) {
				game.onKey(53, 0);
			}
			// The target is the start of the segment two after the nearest one, with the index
			// wrapped round the ring.
			Point to = ring.getSegment((ring.nearestSegment(car.getCenter()) + 2) % ring.getSegments().length)
					.getLine().getStart();
			// The y difference is reversed because y grows downwards, which gives a
			// counter-clockwise angle, the convention the hunt test also uses when it places a
			// rival ahead with cos and minus sin.
			int want = (int) Math.toDegrees(Math.atan2(car.getCenter().getY() - to.getY(), to.getX() - car.getCenter().getX()));
			// Brings the difference into -180..179: want 10 and heading 350 give (-340 + 540) %
			// 360 - 180 = 20, a left turn of 20.
			int turn = ((want - car.getPosition().angle()) % 360 + 540) % 360 - 180;
			// Within 8 degrees either way, no key is pressed.
			int key = turn > 8 ? 52 : turn < -8 ? 54 : 0;
			// With no turn wanted, the key held last frame is released; a new steer key is
			// pressed.
			game.onKey(key != 0 ? key : steer, key != 0 ? 0 : 1);
			steer = key;
			frames(1);
		}
		return track.getTrackRenderer();
	}

	/** Presses 5 through the messages until the tally is done. */
	private void results() throws Exception {
		while (!race.isWaiting()) {
			game.onKey(53, 0);
			frames(20);
			Thread.sleep(5);
		}
	}

	/** Types the name into the name entry and presses OK; the map follows. */
	private void name(String name) throws Exception {
		// The dialog's OK command is fired directly, since the display here only keeps the game's
		// view.
		InputForm form = (InputForm) GamePhone.get(game, "dialog");
		((TextBox) GamePhone.get(form, "box")).setString(name);
		form.commandAction((Command) GamePhone.get(form, "ok"), null);
		// An empty key list only waits for the map.
		keys(27, new int[0]);
	}

	@Test(timeout = 60000)
	public void aNewCareerSavesTheNameAndAnEmptyNameIsAskedForAgain() throws Exception {
		Phone.start();
		boot();
		// A new game from the main menu opens the name entry (scene 28).
		keys(28, new int[] { 53 });
		name("Max");
		// A fresh boot reads the record store back, where record 1 holds the name.
		boot();
		assertEquals("Max", ((TextMessage2) GamePhone.get(game, "recordStore")).read(1));
		keys(17, new int[] { 53 });
		assertEquals("a named career opens Continue / New game", 32, Screen.getClockFrom());
		keys(14, new int[] { 54, 53 });
		keys(28, new int[] { 89 });
		// After an empty name, the next boot's new game still opens the name entry.
		name("");
		boot();
		keys(28, new int[] { 53 });
	}

	/** A new named career on the map, with the three cars unlocked unless it is a first one. */
	private void career(boolean unlocked) throws Exception {
		Phone.start();
		boot();
		keys(28, new int[] { 53 });
		name("Max");
		keys(27, new int[] { 53 });
		// Unlocks or locks all three cars directly, then returns to the main menu.
		race.setCarsUnlocked(new boolean[] { unlocked, unlocked, unlocked });
		GamePhone.go(game, 17, 31);
	}

	@Test(timeout = 60000)
	public void theMapsFifteenTracksAreLockedButTheFirstAndEachLoadsWithItsCarsOnTheRoad() throws Exception {
		career(true);
		keys(27, new int[] { 53, 53 });
		RaceTrackScreen map = (RaceTrackScreen) GamePhone.get(game, "driveMenu");
		// Each entry is loaded through startRace in mode 6 rather than driven to by keys; the
		// right key then moves the selection on, which keeps it in step with the loop counter.
		race.start();
		for (int entry = 1; entry <= 15; entry++) {
			assertEquals(entry, map.getSelected());
			// Only the first track is owned on a new career.
			assertEquals(entry == 1, ((ShopScreen) GamePhone.get(game, "garage")).getOwned()[entry - 1]);
			race.startRace(6, map.getModelFile(), map.getSelectedCost(), race.getCars()[0], map.getTuning(),
					map.getSettingsRow());
			TrackLoader track = (TrackLoader) GamePhone.get(race, "track");
			assertEquals(map.getModelFile(), 4, track.getPlayerCars().elementCount);
			for (int i = 0; i < 4; i++) {
				RaceCar car = (RaceCar) track.getPlayerCars().elementAt(i);
				// Cell type 1 is the road here and off it in the off-road test.
				assertEquals("on the road", 1, track.lookupCellAt(car.getCenter()).getType());
			}
			keys(27, new int[] { 54 });
		}
	}

	@Test(timeout = 60000)
	public void aHuntOnTheDesertIsDrivenByKeysThroughTheZoneItsShotsHitAndItPays() throws Exception {
		career(true);
		// The second entry is locked and costs the 50 coins given, so buying it leaves 0.
		ShopScreen.setFunds(50, false);
		start(2, 0);
		assertEquals(0, ShopScreen.getFunds());
		TrackLoader track = (TrackLoader) GamePhone.get(race, "track");
		assertEquals("the player and three drivers", 4, track.getPlayerCars().elementCount);
		assertEquals(3, track.getEffects().elementCount);
		RaceCar car = (RaceCar) GamePhone.get(race, "playerCar");
		drive(30);
		// A rival put 90 units ahead of the player is hit by the next shot.
		RaceCar rival = (RaceCar) track.getTrackedCars().firstElement();
		int angle = car.getPosition().angle();
		// Puts the rival 90 units along the player's heading, the y offset subtracted because y
		// grows downwards.
		rival.placeOnGrid(car.getCenter().getX() + (int) (90 * Math.cos(Math.toRadians(angle))),
				car.getCenter().getY() - (int) (90 * Math.sin(Math.toRadians(angle))), angle);
		int health = rival.getHealthPercent();
		game.onKey(53, 0);
		frames(1);
		assertTrue("hit", rival.getHealthPercent() < health);
		boolean zone = false;
		// Runs frame by frame until the state passes 2, firing every 20 frames and noting whether
		// any car ever had a zone entry.
		for (int f = 1; state() <= 2; f++) {
			drive(1);
			if (f % 20 == 0) {
				game.onKey(53, 0);
				game.onKey(53, 1);
			}
			zone |= !((java.util.Hashtable) GamePhone.get(race, "carZones")).isEmpty();
		}
		assertTrue("through the rough patch", zone);
		results();
		assertTrue("coins paid", ShopScreen.getFunds() > 0);
	}

	@Test(timeout = 120000)
	public void aLockedCarsChallengeUnlocksItThenRacesCountLapsAndEndInRetryOrTheSeasonEnd() throws Exception {
		// With the cars locked, picking the race type on the first entry first opens that car's
		// challenge (mode 1).
		career(false);
		start(1, 2);
		assertEquals("the challenge of car 0", 1, ((Integer) GamePhone.get(race, "mode")).intValue());
		while (!race.isWaiting()) {
			keys(18, new int[] { 53 });
		}
		keys(18, new int[] { 53 });
		loaded();
		assertTrue(race.getCarsUnlocked()[0]);
		assertEquals(6, ((Integer) GamePhone.get(race, "mode")).intValue());
		RaceCar car = (RaceCar) GamePhone.get(race, "playerCar");
		// Drives until the race leaves state 2, then the lap count of the finished race is
		// checked.
		RaceTracker tracker = drive(-1);
		assertEquals("three laps", 3, tracker.getLap(car));
		results();
		keys(18, new int[] { 90 });
		loaded();
		assertEquals("a retry starts the race again", 0, tracker.getLap(car));
		drive(-1);
		results();
		boolean[] cleared = new boolean[15];
		for (int i = 0; i < cleared.length; i++) {
			cleared[i] = true;
		}
		// With every track marked cleared, the next results lead to the season end (scene 30).
		race.setTracksUnlocked(cleared);
		int coins = ShopScreen.getFunds();
		keys(30, new int[] { 53 });
		assertEquals("the season end pays 100", coins + 100, ShopScreen.getFunds());
		assertEquals(0, ((Integer) GamePhone.get(game, "choiceIndex")).intValue());
	}

	@Test(timeout = 60000)
	public void aHuntCarPutBackOnTheRoadWhileARivalIsReplacedIsOnTheTrackOnce() throws Exception {
		career(true);
		start(1, 0);
		drive(30);
		RaceCar car = (RaceCar) GamePhone.get(race, "playerCar");
		unnamed.ObjectVector cars = ((TrackLoader) GamePhone.get(race, "track")).getPlayerCars();
		RaceCar rival = (RaceCar) cars.elementAt(1);
		// The rival is exploded and waited on until it is finishing, so that its removal from the
		// list falls on the same frame as the player's crash.
		rival.explode();
		while (!rival.isFinishing()) {
			frames(1);
		}
		// The rival leaves the track on the next frame, as the player is put back on the road.
		car.crash();
		frames(1);
		assertTrue(!cars.contains(rival));
		// After one removal the player is gone, so it was in the list exactly once.
		cars.removeElement(car);
		assertTrue("the player once", !cars.contains(car));
	}

	@Test(timeout = 60000)
	public void thePauseRingContinuesRestartsSetsMusicAndGoesToTheMainMenu() throws Exception {
		career(true);
		start(1, 2);
		RaceCar car = (RaceCar) GamePhone.get(race, "playerCar");
		drive(100);
		// The pause opens with clock origin 72; 50 frames later the car has not moved.
		keys(18, new int[] { 89 });
		assertEquals(72, Screen.getClockFrom());
		Point at = new Point(car.getCenter());
		frames(50);
		assertEquals("paused", 0, at.distanceSquared(car.getCenter()));
		keys(18, new int[] { 53 });
		assertEquals("continue", 71, Screen.getClockFrom());
		frames(10);
		assertTrue("moving again", at.distanceSquared(car.getCenter()) > 0);
		// From the pause, 6 then 5 restarts, and the race is back on its start banner (state 1).
		keys(18, new int[] { 89, 54, 53 });
		loaded();
		assertEquals("restart", 1, state());
		drive(100);
		com.lannolor.agave.ItemList music = (com.lannolor.agave.ItemList) GamePhone.get(game, "midiPlayer");
		boolean on = music.isEnabled();
		// Moves down to the music option and toggles it; the assertion compares with the earlier
		// setting rather than a fixed one.
		keys(18, new int[] { 89, 54, 54, 54, 53, 53 });
		assertTrue("options: music", on != music.isEnabled());
		keys(18, new int[] { 54, 53 });
		assertEquals("options: language", 68, ((Integer) GamePhone.get(game, "screenId")).intValue());
		// Backs out twice, then picks the next item, which leads to the main menu.
		keys(17, new int[] { 90, 90, 54, 53 });
		assertEquals("main menu", 31, Screen.getClockFrom());
	}

	@Test(timeout = 60000)
	public void threeCarsPiledOnOneSpotAreSortedOutWithinTheFrame() throws Exception {
		career(true);
		start(1, 2);
		drive(30);
		RaceCar car = (RaceCar) GamePhone.get(race, "playerCar");
		TrackLoader track = (TrackLoader) GamePhone.get(race, "track");
		// Puts two rivals on the player's spot, the second 6 right, 3 down and turned 40 degrees,
		// so three cars overlap.
		for (int i = 0; i < 2; i++) {
			((RaceCar) track.getTrackedCars().elementAt(i)).placeOnGrid(car.getCenter().getX() + 6 * i,
					car.getCenter().getY() + 3 * i, car.getPosition().angle() + 40 * i);
		}
		// Pushed apart up to three times each, then given up on (full damage): every frame ends.
		frames(100);
		// Reaching this line within the timeout shows the 100 frames finished.
		assertTrue("racing or over", state() == 2 || state() == 3);
	}

	@Test
	public void aRaceLevelReleasedAndSelectedAgainIsLoadedAgain() {
		// Releasing and selecting again must load the image anew, so the second select leaves it
		// in the cache for remove to find.
		Level level = new Level();
		Level.release();
		level.select(18, 1, 4);
		level.deselect(18, 1, 4);
		Level.release();
		level.select(18, 1, 4);
		assertTrue(unnamed.ImageCache.remove("com/lannolor/deathrace/" + Assets.fileNames[26]));
	}

	@Test(timeout = 60000)
	public void aRivalPlacedOffTheRoadRacesOn() throws Exception {
		career(true);
		start(1, 2);
		TrackLoader track = (TrackLoader) GamePhone.get(race, "track");
		RaceCar rival = (RaceCar) track.getTrackedCars().firstElement();
		int x = rival.getCenter().getX();
		// Steps right in 8-unit jumps until the rival's cell is no longer road (type 1).
		while (track.lookupCellAt(new Point(x, rival.getCenter().getY())).getType() == 1) {
			x += 8;
		}
		rival.placeOnGrid(x, rival.getCenter().getY(), rival.getPosition().angle());
		drive(30);
		// Still racing after 30 frames.
		assertEquals(2, state());
	}
}
