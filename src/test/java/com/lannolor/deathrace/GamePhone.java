package com.lannolor.deathrace;

import java.io.DataInputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.midlet.MIDlet;

import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.Color;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;

import com.lannolor.agave.Phone;
import com.lannolor.agave.Screen;

/**
 * The phone the game tests run on: a J2SE display, fonts and text boxes, a record store in memory
 * and a current MIDlet through which images are found; and the game started as its loading scenes
 * start it.
 */
final class GamePhone {
	/** ServiceFactory loads the music player by name; naming it here has it compiled. */
	static final Class PLAYER = unnamed.SoundPlayer.class;
	static String[] strings;

	public static class Game extends MIDlet {
		protected void startApp() {
		}

		protected void pauseApp() {
		}

		protected void destroyApp(boolean unconditional) {
		}
	}

	static void start() throws Exception {
		// The slots are filled after the proxies exist, because the display needs the proxy
		// context. The handler reads them on each call.
		final Object[] parts = new Object[3];
		InvocationHandler handler = new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) {
				String name = method.getName();
				if (name.equals("getDeviceDisplay")) {
					return parts[0];
				}
				if (name.equals("getFontManager")) {
					return parts[1];
				}
				// Any other emulator call returns null.
				return name.equals("getUIFactory") ? parts[2] : null;
			}
		};
		// The display is built on a proxied EmulatorContext that answers only for display, fonts
		// and UI factory.
		J2SEDeviceDisplay display = new J2SEDeviceDisplay((EmulatorContext) Proxy.newProxyInstance(
				GamePhone.class.getClassLoader(), new Class[] { EmulatorContext.class }, handler));
		display.setIsColor(true);
		// A 16-bit colour display with 256 alpha levels, a white background and a black
		// foreground.
		display.setNumColors(65536);
		display.setNumAlphaLevels(256);
		display.setBackgroundColor(new Color(0xFFFFFF));
		display.setForegroundColor(new Color(0));
		parts[0] = display;
		parts[1] = new J2SEFontManager();
		parts[2] = new J2SEDevice().getUIFactory();
		// The Device is a proxy on the same handler, so it hands out the same display, fonts and
		// UI factory.
		DeviceFactory.setDevice((Device) Proxy.newProxyInstance(GamePhone.class.getClassLoader(),
				new Class[] { Device.class }, handler));
		MIDletBridge.setThreadMIDletContext(new MIDletContext());
		MIDletBridge.setCurrentMIDlet(new Game());
		Method imageType = com.lannolor.agave.Main.class.getDeclaredMethod("resetImageType", new Class[] { int.class });
		imageType.setAccessible(true);
		// resetImageType is private on Main, so it is called by reflection, with 1.
		imageType.invoke(null, new Object[] { new Integer(1) });
		Screen.screenWidth = 240;
		Screen.screenHeight = 320;
		// Set by hand; it must stay half of screenWidth.
		Screen.screenCenterX = 120;
		Phone.start();
		// Read once and kept; boot and the menu tests put it or a copy into Screen.strings.
		strings = table("strings_en.mas");
	}

	/**
	 * A shipped string table, read as ResourceLoader.readStringArray reads it (an int count, then
	 * writeUTF strings); the game finds it through String.class, which only the emulator's loader serves.
	 */
	static String[] table(String name) throws java.io.IOException {
		DataInputStream in = new DataInputStream(stream(name));
		String[] table = new String[in.readInt()];
		for (int i = 0; i < table.length; i++) {
			table[i] = in.readUTF();
		}
		// The table must end right after its last string; any trailing byte fails.
		org.junit.Assert.assertEquals(name, -1, in.read());
		return table;
	}

	static InputStream stream(String name) {
		return GamePhone.class.getResourceAsStream("/com/lannolor/deathrace/" + name);
	}

	/**
	 * Starts the game as its loading scenes do (a first run saves a new profile, a later one reads
	 * the record store back) and lets the portal hand over its products.
	 */
	static RaceGame boot() {
		RaceGame game = new RaceGame();
		Screen.strings = strings;
		// Phases 0 and 1 of actions 12 and 16, in the order the loading scenes run them.
		game.onAction(12, 0, 0);
		game.onAction(12, 0, 1);
		game.onAction(16, 0, 0);
		game.onAction(16, 0, 1);
		go(game, 26, -1);
		portal(game);
		// onLoaded comes only after the portal's grid is up.
		game.onLoaded();
		return game;
	}

	/** Waits until the portal has loaded and shows its grid, as a player waits before Play. */
	static void portal(RaceGame game) {
		try {
			// Polls up to 1000 times at 10 ms, about 10 s. When time runs out it returns without
			// failing.
			for (int i = 0; i < 1000 && get(game, "selectedFlags") == null; i++) {
				Thread.sleep(10);
			}
		} catch (Exception e) {
			// The method declares no checked exception, so a failed field read or interrupted
			// sleep is rethrown unchecked, with only its text.
			throw new RuntimeException(e.toString());
		}
	}

	/** A field of type, of owner (null for a static one), that the test reads past its access. */
	static Object field(Class type, Object owner, String name) throws Exception {
		java.lang.reflect.Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	static Object get(Object owner, String name) throws Exception {
		// Looks only at owner's own class, so a field declared in a superclass is not found.
		return field(owner.getClass(), owner, name);
	}

	static void go(RaceGame game, int scene, int from) {
		Screen.scheduleClock(scene, from, 1, false);
		game.updateScene();
	}

	static void keys(RaceGame game, int[] keys) {
		for (int i = 0; i < keys.length; i++) {
			game.onKey(keys[i], 0);
		}
	}
}
