package com.lannolor.deathrace;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import com.lannolor.agave.Phone;
import com.lannolor.agave.Screen;
import com.lannolor.agave.ServiceFactory;

import unnamed.ElementVisitor;
import unnamed.PortalClientTest;
import unnamed.SmsSender2;

/** Portal (job 4), coin packs (13), track-pack offer (14) and a received SMS (19) through RaceGame. */
public class PortalJobsTest {
	@BeforeClass
	public static void phone() throws Exception {
		GamePhone.start();
	}

	/**
	 * Phone.start runs before every boot, so each test boots on a phone started afresh rather than
	 * on one left by an earlier test.
	 */
	private static RaceGame boot() {
		Phone.start();
		return GamePhone.boot();
	}

	/** OK on the 14/87 question, then waits for the SMS thread's answer and shows it (scene 21). */
	private static void pay(RaceGame game) throws Exception {
		game.updateScene();
		assertEquals(87, Screen.getClockFrom());
		GamePhone.keys(game, new int[] { 89 });
		game.updateScene();
		// The answer comes from the SMS thread, so this polls; if scene 21 never arrives, the
		// test's 30 second timeout ends the wait.
		while (Screen.getClockTarget() != 21) {
			Thread.sleep(20);
		}
		game.updateScene();
		assertEquals(Screen.strings[168], GamePhone.get(game, "hintText"));
	}

	@Test(timeout = 30000)
	public void portalPagesOpenTheGamesViewsByKeysAndItsWaysOutLeaveIt() throws Exception {
		final RaceGame game = boot();
		final Vector views = new Vector();
		// Every listener call still reaches the game, so the pages open as usual. The proxy only
		// records which ones were asked for.
		game.billing.setListener((ElementVisitor) Proxy.newProxyInstance(ElementVisitor.class.getClassLoader(),
				new Class[] { ElementVisitor.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
						method.invoke(game, args);
						// Progress updates are not pages, so they stay out of the list. The first
						// four letters of each other method name are dropped, and what is left is
						// the view's name.
						if (!method.getName().equals("updateProgress")) {
							views.addElement(method.getName().substring(4));
						}
						return null;
					}
				}));
		// boot waited for the progress page to move on to the grid; news, next, previous, more
		// (coins), back (help), back; exit, no; gift code, send, back
		GamePhone.keys(game, new int[] { 91, 86, 88, 91, 90, 90, 88, 91, 90, 86, 86, 86, 86, 91, 89, 90 });
		assertEquals("[Text, Table, Text, Text, List, Grid, Overlay, Grid, Input, Text, Grid]", views.toString());
		// Clearing the prices lets the assertions below see only what the Play press hands over.
		ShopScreen.prices = null;
		GamePhone.keys(game, new int[] { 88, 88, 91 });
		assertEquals("Play hands over the products, largest first", 1500, ShopScreen.prices[0]);
		assertEquals(700, ShopScreen.prices[1]);
		// the grid keeps its marks until a page is shown: gift code, back; then exit, yes
		GamePhone.keys(game, new int[] { 88, 91, 90, 88, 91, 89 });
		assertEquals(19, Screen.getClockTarget());
	}

	@Test(timeout = 30000)
	public void aCoinPackBoughtBySmsThatNoServicePaysGrantsNothing() throws Exception {
		RaceGame game = boot();
		GamePhone.go(game, 29, -1);
		ShopScreen.setFunds(99, false);
		// an upgrade with too few coins, then OK to the coin packs and OK to buy one
		GamePhone.keys(game, new int[] { 50, 86, 86, 86, 87, 53, 53, 53 });
		pay(game);
		assertEquals(99, ShopScreen.getFunds());
		assertEquals(0, game.getBonusCount());
		GamePhone.keys(game, new int[] { 89 });
		assertEquals("back to the garage", 29, Screen.getClockTarget());
	}

	@Test(timeout = 30000)
	public void theTrackPackOfferRefusedOrUnpaidContinuesPlay() throws Exception {
		RaceGame game = boot();
		// The map gets 80 frames in all. The right key at frame 40 lands after the map has settled
		// on the first track.
		Screen.scheduleClock(27, -1, 0, false);
		for (int i = 0; i < 80; i++) {
			game.updateScene();
			if (i == 39) {
				game.onKey(54, 0); // the map settled on the first track; right: the first desert one
			}
		}
		assertEquals(1, ((RaceScreen) GamePhone.get(game, "raceScreen")).getPackId());
		// the offer as a qualifying race on it ends (scene 200), opened here directly
		GamePhone.go(game, 200, -1);
		GamePhone.keys(game, new int[] { 90 });
		assertEquals("the career map", 27, Screen.getClockTarget());
		GamePhone.go(game, 200, -1);
		GamePhone.keys(game, new int[] { 89 });
		pay(game);
		GamePhone.keys(game, new int[] { 89 });
		assertEquals(27, Screen.getClockTarget());
	}

	@Test(timeout = 30000)
	public void aReceivedSmsShowsInView22AndOkClosesIt() throws Exception {
		RaceGame game = boot();
		// The game is set as the receiver before the notice, so the message has somewhere to go
		// when it is read.
		SmsSender2 sender = (SmsSender2) ServiceFactory.getInstance().getSmsSender(1);
		sender.onMessage(game);
		// the notice names the connection that holds the message
		sender.notifyIncomingMessage(PortalClientTest.connection(null, new Vector()));
		// The message is read off the calling thread, so this polls until view 22 is current.
		while (Screen.getViewCurrent() != 22) {
			Thread.sleep(20);
		}
		assertEquals("Addres: +1. hello", GamePhone.get(game, "hintText"));
		game.onKey(89, 0);
		assertEquals(1, Screen.getViewCurrent());
	}
}
