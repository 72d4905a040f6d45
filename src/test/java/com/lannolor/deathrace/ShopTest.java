package com.lannolor.deathrace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.junit.BeforeClass;
import org.junit.Test;

import com.lannolor.agave.Phone;
import com.lannolor.agave.Screen;
import com.lannolor.agave.TextMessage2;

/** The garage (ShopScreen), the in-race item shop (ShopScreen2) and the daily reward, driven through RaceGame. */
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
		GamePhone.go(game, 29, -1);
		return game;
	}

	/**
	 * Each start works out the daily reward from the date of the last claim (record 17): the next
	 * step on the day after it, nothing on the same day, the first step again after a gap or after
	 * the third step.
	 */
	@Test
	public void theDailyRewardGrows25To50To75OnConsecutiveDaysAndStartsOverAfterAGap() {
		Phone.start();
		RaceGame game = GamePhone.boot();
		assertEquals("a first day shows the reward", 203, Screen.getClockTarget());
		GamePhone.go(game, 203, -1);
		assertEquals(25, ShopScreen.getFunds());
		// From 25 the rewards go: next day +50 (75), a gap +25 (100), +50 (150), +75 (225), after
		// the third step +25 (250), and the same day nothing (250).
		int[] daysBack = { 1, 2, 1, 1, 1, 0 };
		int[] funds = { 75, 100, 150, 225, 250, 250 };
		for (int i = 0; i < daysBack.length; i++) {
			TextMessage2 store = new TextMessage2("dthrace");
			String claim = store.read(17);
			Calendar day = Calendar.getInstance();
			// 86400000 is the milliseconds in a day. The L keeps the product long, so it cannot
			// overflow an int.
			day.setTime(new java.util.Date(System.currentTimeMillis() - daysBack[i] * 86400000L));
			// Only the date after the first ';' is replaced. Calendar.MONTH counts from 0, as the
			// game's own record does.
			store.write(claim.substring(0, claim.indexOf(';') + 1) + day.get(Calendar.DATE) + ";"
					+ day.get(Calendar.MONTH) + ";" + day.get(Calendar.YEAR) + ";", 17);
			game = GamePhone.boot();
			// On the day of the last claim the reward scene is skipped and boot goes straight on
			// to scene 17.
			assertEquals(daysBack[i] == 0 ? 17 : 203, Screen.getClockTarget());
			GamePhone.go(game, 203, -1);
			assertEquals(funds[i], ShopScreen.getFunds());
		}
	}

	/** From the car category the garage opens on: up to the strip, right three times, down. */
	private static final int[] UPGRADES = { 50, 86, 86, 86, 87 };
	/** From the upgrades: up, left twice to the tracks, down. */
	private static final int[] TRACKS = { 50, 88, 88, 87 };

	/**
	 * Enough coins buy a car, the upgrade tiers in order and a track, all read back after a restart;
	 * too few open the coin packs, which pay only when paid, the first pack then the second.
	 */
	@Test
	public void theGarageSellsForCoinsKeepsWhatWasBoughtAndOffersTheNextCoinPackWhenShort() {
		Phone.start();
		RaceGame game = boot();
		ShopScreen.setFunds(1000, false);
		GamePhone.keys(game, new int[] { 86, 53 });
		// The second car costs 500 of the 1000 coins.
		assertEquals("the second car", 500, ShopScreen.getFunds());
		GamePhone.keys(game, UPGRADES);
		GamePhone.keys(game, new int[] { 86, 53, 90 });
		assertEquals("tier II needs tier I first", 500, ShopScreen.getFunds());
		GamePhone.keys(game, new int[] { 88, 53 });
		assertEquals(400, ShopScreen.getFunds());
		GamePhone.keys(game, TRACKS);
		GamePhone.keys(game, new int[] { 86, 53 });
		assertEquals(350, ShopScreen.getFunds());

		game = boot();
		assertEquals("coins read back", 350, ShopScreen.getFunds());
		assertTrue("the car read back as owned and still driven",
				new TextMessage2("dthrace").read(7).startsWith("false;true;1;"));
		// from the cars: up, right to the tracks, down, right to the track bought
		GamePhone.keys(game, new int[] { 50, 86, 87, 86, 53 });
		assertEquals("the track read back as owned", 350, ShopScreen.getFunds());
		ShopScreen.setFunds(150, false);
		// from the tracks: up, right twice to the engine, down, right to tier II
		GamePhone.keys(game, new int[] { 50, 86, 86, 87, 86, 53 });
		assertEquals("tier I read back as bought, so tier II sells for exactly its price", 0, ShopScreen.getFunds());

		// tier III with no coins: OK opens the coin packs, OK there asks to pay for one
		GamePhone.keys(game, new int[] { 86, 53, 53, 53 });
		game.updateScene();
		assertEquals(14, Screen.getClockCurrent());
		assertEquals(87, Screen.getClockFrom());
		// Result 2 is a failed payment and 1 a paid one. Only the paid one adds coins and moves
		// the pack tier on.
		game.onPurchaseResult(2);
		assertEquals("unpaid", 0, ShopScreen.getFunds());
		assertEquals(0, ShopScreen.currentTier());
		game.onPurchaseResult(1);
		assertEquals(ShopScreen.prices[0], ShopScreen.getFunds());
		assertEquals("a paid pack moves to the second tier", 1, ShopScreen.currentTier());

		// back on the coin packs, back leaves them and the garage returns to the upgrade
		game.updateScene();
		GamePhone.go(game, 29, -1);
		GamePhone.keys(game, new int[] { 90 });
		game.updateScene();
		ShopScreen.setFunds(0, false);
		// With no coins the same three 5s open the coin packs again, now priced at the second
		// pack.
		GamePhone.keys(game, new int[] { 53, 53, 53 });
		game.updateScene();
		assertEquals(87, Screen.getClockFrom());
		game.onPurchaseResult(1);
		assertEquals(ShopScreen.prices[1], ShopScreen.getFunds());
	}

	/**
	 * The in-race shop (pause item 69: scene 18 from 73) charges an item, or with too few coins
	 * offers the first coin pack and buys that very pack, even once a paid pack has moved the
	 * garage on to its second one.
	 */
	@Test
	public void theItemShopChargesAnItemOrOffersTheFirstCoinPackThatPaysOnlyWhenPaid() throws Exception {
		Phone.start();
		RaceGame game = boot();
		ShopScreen.setFunds(0, false);
		// A first pack is paid for here, so the in-race shop below meets a garage already on its
		// second pack.
		GamePhone.keys(game, new int[] { 86, 53, 53, 53 });
		game.updateScene();
		game.onPurchaseResult(1);
		game.updateScene();
		GamePhone.go(game, 29, -1);
		GamePhone.keys(game, new int[] { 90 });
		// The shop is a private field of RaceGame, so it is read by reflection.
		ShopScreen2 shop = (ShopScreen2) GamePhone.field(RaceGame.class, game, "shop");
		shop.setLayout(4);
		GamePhone.go(game, 18, 73);
		// Funds of exactly the item's price check that an equal amount is enough and leaves 0.
		ShopScreen.setFunds(shop.getPrice(0), false);
		GamePhone.keys(game, new int[] { 53 });
		assertEquals("exactly enough coins", 0, ShopScreen.getFunds());
		GamePhone.keys(game, new int[] { 90, 90 });
		game.updateScene();
		assertEquals("back leaves the shop only once the result is read", 72, Screen.getClockFrom());

		GamePhone.go(game, 18, 73);
		ShopScreen.setFunds(10, false);
		GamePhone.keys(game, new int[] { 53, 89 });
		game.updateScene();
		assertEquals(87, Screen.getClockFrom());
		GamePhone.keys(game, new int[] { 89 });
		Object clock = GamePhone.field(Screen.class, null, "clock");
		// viaView 0 names the first pack, the one the in-race shop offered.
		assertEquals("the pack offered is the pack bought", 0, ((Integer) GamePhone.field(clock.getClass(), clock, "viaView")).intValue());
		assertEquals(ShopScreen.priceOf(0) + " coins", shop.getPurchaseMessage(), game.billing.formatPrice(game.getProductCode(0))
				+ " " + game.billing.getCurrency());
		game.onPurchaseResult(2);
		assertEquals("unpaid", 10, ShopScreen.getFunds());
		game.onPurchaseResult(1);
		assertEquals(10 + ShopScreen.prices[0], ShopScreen.getFunds());
	}
}
