package com.lannolor.deathrace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

import com.lannolor.agave.Phone;
import com.lannolor.agave.Screen;

/** The garage (ShopScreen) and the in-race item shop (ShopScreen2) driven through RaceGame. */
public class ShopTest {
	@BeforeClass
	public static void phone() throws Exception {
		GamePhone.start();
	}

	/**
	 * Starts the game as its loading scenes do (a first run saves a new profile, a later one reads
	 * the record store back), lets the portal price the coin packs, and opens the garage.
	 */
	private static RaceGame boot() {
		RaceGame game = GamePhone.boot();
		go(game, 29, -1);
		return game;
	}

	private static void go(RaceGame game, int scene, int from) {
		GamePhone.go(game, scene, from);
	}

	private static void keys(RaceGame game, int[] keys) {
		GamePhone.keys(game, keys);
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
