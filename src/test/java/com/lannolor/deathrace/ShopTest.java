package com.lannolor.deathrace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.Test;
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

/** The garage (ShopScreen) and the in-race item shop (ShopScreen2) driven through RaceGame. */
public class ShopTest {
	/** ServiceFactory loads the music player by name; naming it here has it compiled. */
	static final Class PLAYER = unnamed.SoundPlayer.class;
	private static String[] strings;

	public static class Game extends MIDlet {
		protected void startApp() {
		}

		protected void pauseApp() {
		}

		protected void destroyApp(boolean unconditional) {
		}
	}

	/** A J2SE display, fonts and text boxes; images found through a current MIDlet. */
	@BeforeClass
	public static void phone() throws Exception {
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
				return name.equals("getUIFactory") ? parts[2] : null;
			}
		};
		J2SEDeviceDisplay display = new J2SEDeviceDisplay((EmulatorContext) Proxy.newProxyInstance(
				ShopTest.class.getClassLoader(), new Class[] { EmulatorContext.class }, handler));
		display.setIsColor(true);
		display.setNumColors(65536);
		display.setNumAlphaLevels(256);
		display.setBackgroundColor(new Color(0xFFFFFF));
		display.setForegroundColor(new Color(0));
		parts[0] = display;
		parts[1] = new J2SEFontManager();
		parts[2] = new J2SEDevice().getUIFactory();
		DeviceFactory.setDevice((Device) Proxy.newProxyInstance(ShopTest.class.getClassLoader(),
				new Class[] { Device.class }, handler));
		MIDletBridge.setThreadMIDletContext(new MIDletContext());
		MIDletBridge.setCurrentMIDlet(new Game());
		Method imageType = com.lannolor.agave.Main.class.getDeclaredMethod("resetImageType", new Class[] { int.class });
		imageType.setAccessible(true);
		imageType.invoke(null, new Object[] { new Integer(1) });
		Screen.screenWidth = 240;
		Screen.screenHeight = 320;
		Screen.screenCenterX = 120;
		// The game reads its tables through String.class, which only the emulator's loader serves.
		DataInputStream in = new DataInputStream(ShopTest.class.getResourceAsStream("/com/lannolor/deathrace/strings_en.mas"));
		strings = new String[in.readInt()];
		for (int i = 0; i < strings.length; i++) {
			strings[i] = in.readUTF();
		}
	}

	/**
	 * Starts the game as its loading scenes do (a first run saves a new profile, a later one reads
	 * the record store back), lets the portal price the coin packs, and opens the garage.
	 */
	private static RaceGame boot() {
		RaceGame game = new RaceGame();
		Screen.strings = strings;
		game.onAction(12, 0, 0);
		game.onAction(12, 0, 1);
		game.onAction(16, 0, 0);
		game.onAction(16, 0, 1);
		go(game, 26, -1);
		game.onLoaded();
		go(game, 29, -1);
		return game;
	}

	private static void go(RaceGame game, int scene, int from) {
		Screen.scheduleClock(scene, from, 1, false);
		game.updateScene();
	}

	private static void keys(RaceGame game, int[] keys) {
		for (int i = 0; i < keys.length; i++) {
			game.onKey(keys[i], 0);
		}
	}

	/** From the car category the garage opens on: up to the strip, right three times, down. */
	private static final int[] UPGRADES = { 50, 86, 86, 86, 87 };
	/** From the upgrades: up, left twice to the tracks, down. */
	private static final int[] TRACKS = { 50, 88, 88, 87 };

	@Test
	public void upgradesAreBoughtInOrderWithEnoughCoinsAndStayBoughtAfterARestart() {
		Phone.start();
		RaceGame game = boot();
		ShopScreen.setFunds(1000, false);
		keys(game, UPGRADES);
		keys(game, new int[] { 86, 53, 90 });
		assertEquals("tier II needs tier I first", 1000, ShopScreen.getFunds());
		keys(game, new int[] { 88, 53 });
		assertEquals(900, ShopScreen.getFunds());
		keys(game, TRACKS);
		keys(game, new int[] { 86, 53 });
		assertEquals(850, ShopScreen.getFunds());

		game = boot();
		assertEquals("coins read back", 850, ShopScreen.getFunds());
		ShopScreen.setFunds(1000, false);
		keys(game, UPGRADES);
		keys(game, new int[] { 86, 53 });
		assertEquals("tier I read back as bought, so tier II sells", 850, ShopScreen.getFunds());
		keys(game, TRACKS);
		keys(game, new int[] { 86, 53 });
		assertEquals("the track read back as owned", 850, ShopScreen.getFunds());
	}

	@Test
	public void tooFewCoinsOfferACoinPackThatPaysOnlyWhenPaidAndThenUsesTheSecondTier() {
		Phone.start();
		RaceGame game = boot();
		ShopScreen.setFunds(99, false);
		keys(game, UPGRADES);
		keys(game, new int[] { 53 });
		assertEquals(99, ShopScreen.getFunds());
		// the next OK opens the coin packs, and OK there asks to pay for one
		keys(game, new int[] { 53, 53 });
		game.updateScene();
		assertEquals(14, Screen.getClockCurrent());
		assertEquals(87, Screen.getClockFrom());

		game.onPurchaseResult(2);
		assertEquals("unpaid", 99, ShopScreen.getFunds());
		assertEquals(0, ShopScreen.currentTier());
		game.onPurchaseResult(1);
		assertEquals(99 + ShopScreen.prices[0], ShopScreen.getFunds());
		assertEquals("a paid pack moves to the second tier", 1, ShopScreen.currentTier());

		// back on the coin packs, back leaves them and the garage returns to the upgrade
		game.updateScene();
		go(game, 29, -1);
		keys(game, new int[] { 90 });
		game.updateScene();
		ShopScreen.setFunds(0, false);
		keys(game, new int[] { 53, 53, 53 });
		game.updateScene();
		assertEquals(87, Screen.getClockFrom());
		game.onPurchaseResult(1);
		assertEquals(ShopScreen.prices[1], ShopScreen.getFunds());
	}

	@Test
	public void theItemShopChargesAnItemOrOffersATopUpThatPaysOnlyWhenPaid() {
		Phone.start();
		RaceGame game = boot();
		RaceScreen race = new RaceScreen(null, game);
		ShopScreen2 shop = new ShopScreen2(Font.getFont(0, 0, 8), null, race);
		race.setListener(shop);
		shop.setLayout(4);
		shop.Init();
		shop.update();
		ShopScreen.setFunds(100, false);
		shop.onKey(53, 0);
		assertEquals(100 - shop.getPrice(0), ShopScreen.getFunds());
		assertTrue(shop.isPurchaseComplete());
		shop.onKey(90, 0);

		ShopScreen.setFunds(10, false);
		shop.onKey(53, 0);
		assertEquals(10, ShopScreen.getFunds());
		assertTrue("the paid top-up is offered", shop.isWaitingForInput());
		assertEquals(game.billing.formatPrice(game.getProductCode(0)) + " " + game.billing.getCurrency(),
				shop.getPurchaseMessage());
		shop.confirmSelection(false);
		assertEquals(10, ShopScreen.getFunds());
		assertTrue(shop.isConfirmPending());
		shop.confirmSelection(true);
		assertEquals(10 + ShopScreen.prices[0], ShopScreen.getFunds());
		assertTrue(!shop.isConfirmPending());
	}
}
