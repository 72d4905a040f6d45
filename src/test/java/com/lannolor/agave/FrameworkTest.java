package com.lannolor.agave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import org.junit.Test;

public class FrameworkTest {

	/** Records what the framework tells a screen, as "action id,param,phase" or "key code,type". */
	static class RecordingScreen extends Screen {
		final Vector log = new Vector();
		int updates;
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
		}

		public void onPause() {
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
		engine.update();
		assertEquals(2, screen.updates);
	}

	@Test
	public void keysAreQueuedAsGameCodesAndHandledOnTheLoopInOrder() {
		RecordingScreen screen = new RecordingScreen();
		Engine engine = new Engine(screen, null);
		engine.setInputMode(16);
		screen.log.removeAllElements();
		engine.onKeyPressed(-6);
		engine.onKeyPressed(-1);
		engine.onKeyReleased(-5);
		engine.onKeyPressed('5');
		assertEquals(0, screen.log.size());
		engine.update();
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
