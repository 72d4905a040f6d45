/*
 * Tests the agave engine through a screen that logs every callback it gets. Scene changes
 * scheduled with Screen.scheduleClock take effect only when Engine.update runs, and key events are
 * queued and delivered on the next update. Pause and resume reach the screen. Menu groups and
 * language frame maps are checked on Screen, and TextMessage2 slots make a round trip through the
 * in-memory store that Phone installs.
 */
package com.lannolor.agave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDevice;

public class FrameworkTest {

	/** Records what the framework tells a screen, as "action id,param,phase" or "key code,type". */
	static class RecordingScreen extends Screen {
		final Vector log = new Vector();
		int updates;
		/**
		 * -1 means nothing to schedule; otherwise the next onUpdate schedules that scene once and
		 * resets the field.
		 */
		int scheduleOnUpdate = -1;

		RecordingScreen() {
			super(11);
		}

		protected String getTitle(int idx) {
			return null;
		}

		protected void onUpdate() {
			updates++;
			if (scheduleOnUpdate != -1) {
				scheduleClock(scheduleOnUpdate, 6, 0, false);
				scheduleOnUpdate = -1;
			}
		}

		protected void onAction(int id, int param, int phase) {
			// the super constructor's first scene change comes before the log exists
			if (log != null)
				log.addElement("action " + id + "," + param + "," + phase);
		}

		protected void onKey(int key, int type) {
			log.addElement("key " + key + "," + type);
		}

		public void onStart() {
			log.addElement("start");
		}

		public void onPause() {
			log.addElement("pause");
		}

		protected void onStringsLoaded() {
		}

		public void paint(Graphics g) {
		}
	}

	@Test
	public void sceneChangesScheduledBeforeAFrameSkipItsUpdateAndRunInOrder() {
		RecordingScreen screen = new RecordingScreen();
		Engine engine = new Engine(screen, null);
		assertEquals(11, Screen.getClockCurrent());
		// as a key handler does: the change waits for the loop
		Screen.scheduleClock(12, 5, 0, false);
		assertEquals(11, Screen.getClockCurrent());
		screen.log.removeAllElements();
		// The frame that applies the pending change skips onUpdate, so updates stays 0, and it
		// sends the actions asserted below in that order.
		engine.update();
		assertEquals(0, screen.updates);
		assertEquals(12, Screen.getClockCurrent());
		assertEquals(5, Screen.getClockFrom());
		assertEquals("[action -1,0,1, action 11,0,1, action 11,12,2, action 12,0,0, action 5,0,0]",
				screen.log.toString());
		// a change scheduled by the update itself is applied at the end of that frame
		screen.scheduleOnUpdate = 13;
		engine.update();
		assertEquals(1, screen.updates);
		assertEquals(13, Screen.getClockCurrent());
		// A change applied inside a frame does not cost the next frame its onUpdate, so the count
		// reaches 2.
		engine.update();
		assertEquals(2, screen.updates);
	}

	@Test
	public void aChangeStartedDuringAnAnimatedOneStaysAfterTheAnimationEnds() throws Exception {
		RecordingScreen screen = new RecordingScreen();
		Engine engine = new Engine(screen, null);
		// An animated change (last argument true); one update later the current scene reads 0, not
		// 15.
		Screen.scheduleClock(15, 91, 1, true);
		engine.update();
		assertEquals(0, Screen.getClockCurrent());
		// a change the loop starts while the animated one still waits
		Screen.scheduleClock(16, -1, 0, false);
		engine.update();
		// The sleep outlasts the animation, and the later change to 16 must still be current once
		// it ends.
		Thread.sleep(700);
		assertEquals(16, Screen.getClockCurrent());
	}

	@Test
	public void aSceneLeavesItsOwnGroupAndEachLanguageColumnHasItsFrameMap() {
		RecordingScreen screen = new RecordingScreen();
		screen.setMenuItems(31, new int[] { 32, 33, 34 });
		screen.setMenuItems(34, new int[] { 38, 35 });
		// Removing 33 from group 31 moves 34 into index 1, and group 34 keeps both of its labels.
		screen.removeFromGroup(33);
		assertEquals(34, screen.getMenuItem(31, 1));
		assertEquals(2, screen.getLabels(34).length);
		screen.setFrameOffsets(new int[] { 97, 60 });
		screen.addLanguageStrings(7, new int[] { 97, 61 });
		// Index 1 of the offsets and of the language column pair up: frame offset 60, and language
		// 7 maps to 61.
		screen.buildFrameMaps();
		assertEquals(60, screen.getFrameOffset(1));
		assertEquals(new Integer(61), screen.getFrameMap(1).get(new Integer(7)));
	}

	@Test
	public void aResumedMidletTellsItsScreenThatItStartedAgain() throws Exception {
		DeviceFactory.setDevice(new J2SEDevice());
		MIDletBridge.setThreadMIDletContext(new MIDletContext());
		// onInit is emptied here, so the fields it would fill are set by reflection below.
		Main midlet = new Main() {
			protected void onInit() {
			}
		};
		RecordingScreen screen = new RecordingScreen();
		// as the first start leaves it (its onInit builds the engine and canvas)
		set(midlet, "display", Display.getDisplay(midlet));
		set(midlet, "started", Boolean.TRUE);
		set(midlet, "gameScreen", screen);
		screen.log.removeAllElements();
		midlet.pauseApp();
		midlet.startApp();
		assertEquals("[pause, start]", screen.log.toString());
	}

	private static void set(Main midlet, String name, Object value) throws Exception {
		// The fields are private to Main, so they are looked up on Main and not on the anonymous
		// subclass.
		Field field = Main.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(midlet, value);
	}

	@Test
	public void keysAreQueuedAsGameCodesAndHandledOnTheLoopInOrder() {
		RecordingScreen screen = new RecordingScreen();
		Engine engine = new Engine(screen, null);
		// Input mode 16 turns input on; the next test shows that keys are dropped without it.
		engine.setInputMode(16);
		screen.log.removeAllElements();
		engine.onKeyPressed(-6);
		engine.onKeyPressed(-1);
		engine.onKeyReleased(-5);
		engine.onKeyPressed('5');
		assertEquals(0, screen.log.size());
		engine.update();
		// Device codes -6 and -1 and a release of -5 arrive as 89, 85 and 91 (type 1 for the
		// release), and the digit '5' passes through as its character code 53.
		assertEquals("[key 89,0, key 85,0, key 91,1, key 53,0]", screen.log.toString());
		screen.log.removeAllElements();
		int[] device = { -2, -3, -4, -7, -8 };
		for (int i = 0; i < device.length; i++) {
			engine.onKeyPressed(device[i]);
		}
		engine.update();
		assertEquals("[key 87,0, key 88,0, key 86,0, key 90,0, key 95,0]", screen.log.toString());
	}

	@Test
	public void keysAreIgnoredUntilInputIsEnabled() {
		RecordingScreen screen = new RecordingScreen();
		Engine engine = new Engine(screen, null);
		screen.log.removeAllElements();
		engine.onKeyPressed(-5);
		engine.update();
		assertEquals(0, screen.log.size());
	}

	@Test
	public void recordStoreSlotsRoundTrip() {
		// Installs a new empty in-memory record store, so the store named roundtrip starts empty.
		Phone.start();
		TextMessage2 store = new TextMessage2("roundtrip");
		assertTrue(store.isEmpty());
		store.write("Ann", 1);
		store.writeInt(250, 6);
		TextMessage2 again = new TextMessage2("roundtrip");
		assertEquals("Ann", again.read(1));
		assertEquals(250, again.readInt(6));
		// slots below a written one exist but are empty; slots past the last were never written
		assertEquals("", again.read(3));
		assertEquals(0, again.readInt(3));
		assertNull(again.read(7));
		assertEquals(0, again.readInt(18));
	}
}
