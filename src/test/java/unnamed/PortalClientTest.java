package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Vector;

import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.junit.Test;

public class PortalClientTest {
	// ServiceFactory loads the senders by name; naming SmsSender here gets it built with the tests
	static final Class SAMSUNG_SENDER = SmsSender.class;

	/** The game's side: records purchase answers and SMS callbacks, in order. */
	static class Game implements ScreenListener, SmsListener, StatusListener {
		private final Vector log = new Vector();

		/**
		 * notifyAll wakes a next() that is waiting on this object.
		 */
		synchronized void add(String entry) {
			log.addElement(entry);
			notifyAll();
		}

		/** The next callback, waiting up to 5 s for it (the senders report from their own thread). */
		synchronized String next() throws InterruptedException {
			// It polls in 50 ms waits for up to 5 s and returns null on timeout, so the assert
			// fails instead of the test hanging.
			long end = System.currentTimeMillis() + 5000;
			while (log.isEmpty() && System.currentTimeMillis() < end) {
				wait(50);
			}
			if (log.isEmpty()) {
				return null;
			}
			// Callbacks are taken in the order they came.
			String entry = (String) log.elementAt(0);
			log.removeElementAt(0);
			return entry;
		}

		public void onPurchaseResult(int result) {
			add("purchase " + result);
		}

		public void onCode(int code) {
			add("code " + code);
		}

		public void onMessage(String address, String text) {
			add("sms " + address + " " + text);
		}

		public void notifyStatus(int status, String message) {
			add("status " + status + " " + message);
		}

		public void notifyProgress(int current, int total) {
		}

		public void onLoaded() {
		}

		public void onExitRequested() {
		}

		public int getPlayCount() {
			return 0;
		}

		public void resetPlayCount() {
		}

		public boolean openUrl(String url) {
			return false;
		}

		public void incrementPlayCount() {
		}
	}

	/** A purchase through ServiceFactory's sender of this type; the answer the game gets. */
	private static String buy(int smsApi, boolean paid) throws InterruptedException {
		Game game = new Game();
		Billing billing = new Billing(1, smsApi);
		billing.setListener(game);
		billing.setPaid(paid);
		billing.purchase("coins700", "Ann");
		return game.next();
	}

	@Test
	public void aPurchaseWhoseSmsWentOutIsStillAnsweredUnpaid() throws Exception {
		// SmsSender over the com.samsung.util network, which takes the SMS (code 1)
		assertEquals("purchase 2", buy(2, false));
	}

	// a send that fails (SmsSender2 over microemu-jsr-120, whose Connector.open gives null: code 7)
	// goes on to the game unpaid: PortalJobsTest buys a coin pack that way

	@Test
	public void onlyATestsOwnCallMakesAPurchasePaid() throws Exception {
		assertEquals("purchase 1", buy(2, true));
	}

	/** A text message from this address with this text, kept in a table. */
	private static TextMessage message(final String address, final String text) {
		final Hashtable fields = new Hashtable();
		// Without an address the table starts empty, and the getters give null until the sender
		// sets the fields.
		if (address != null) {
			fields.put("Address", address);
			fields.put("PayloadText", text);
		}
		return (TextMessage) Proxy.newProxyInstance(TextMessage.class.getClassLoader(), new Class[] { TextMessage.class },
				new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) {
						String name = method.getName();
						if (name.startsWith("set")) {
							// setAddress stores its value under "Address".
							fields.put(name.substring(3), args[0]);
							return null;
						}
						// Any other method is read back by dropping its first three letters, so
						// getAddress finds what setAddress stored.
						return fields.get(name.substring(3));
					}
				});
	}

	/** A connection that sends (or throws failure), receives "+1: hello" and logs send and close. */
	public static MessageConnection connection(final Exception failure, final Vector log) {
		return (MessageConnection) Proxy.newProxyInstance(MessageConnection.class.getClassLoader(),
				new Class[] { MessageConnection.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
						String name = method.getName();
						if (name.equals("newMessage")) {
							// An empty message for the sender to fill through its setters.
							return message(null, null);
						}
						if (name.equals("receive")) {
							return message("+1", "hello");
						}
						if (name.equals("send")) {
							// With a failure the send throws it and logs nothing.
							if (failure != null) {
								throw failure;
							}
							TextMessage sent = (TextMessage) args[0];
							log.addElement(sent.getAddress() + " " + sent.getPayloadText());
						}
						if (name.equals("close")) {
							log.addElement("closed");
						}
						// Every other method, send and close included, returns null.
						return null;
					}
				});
	}

	@Test
	public void smsSender2ReportsEachOutcomeOfASendByItsCode() throws Exception {
		// codes 1..7: sent, other failure, security, interrupted, bad argument, I/O, null
		Exception[] failures = { null, new RuntimeException(), new SecurityException(), new InterruptedIOException(),
				new IllegalArgumentException(), new IOException(), new NullPointerException() };
		for (int i = 0; i < failures.length; i++) {
			Game game = new Game();
			Vector log = new Vector();
			SmsSender2 sender = new SmsSender2();
			// The connection is handed to the sender, not opened by it.
			SmsSender2.setConnection(sender, connection(failures[i], log));
			sender.onMessage(game);
			sender.onEvent("+100", 5000, "coins700");
			assertEquals("code " + (i + 1), game.next());
			if (i == 0) {
				assertEquals("sms://+100:5000 coins700", log.elementAt(0));
			}
			// the connection was the sender's own, so it stays open
			assertFalse(log.contains("closed"));
		}
	}

	@Test
	public void aReceiveWithoutAConnectionReportsAnError() throws Exception {
		// a notice that names no connection: the receive fails (PortalJobsTest has a message
		// received)
		Game game = new Game();
		SmsSender2 sender = new SmsSender2();
		sender.onMessage(game);
		sender.notifyIncomingMessage(null);
		assertEquals("sms 0 error", game.next());
	}

	@Test(timeout = 10000)
	public void aGetWithoutParametersGoesAsGetWithTheCallersHeaders() throws Exception {
		// Port 0 takes any free port; the test timeout bounds the accept and the reads.
		ServerSocket server = new ServerSocket(0);
		Game game = new Game();
		HttpRequest request = new HttpRequest("http://localhost:" + server.getLocalPort() + "/news", 1);
		request.setListener(game);
		Hashtable headers = new Hashtable();
		headers.put("X-Player", "Ann");
		// A null parameter table makes the request a GET.
		request.send(null, headers);
		Socket client = server.accept();
		BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
		Vector lines = new Vector();
		// The request head ends at the first blank line.
		for (String line = in.readLine(); line.length() > 0; line = in.readLine()) {
			lines.addElement(line);
		}
		// An HTTP/1.0 reply whose Content-Length of 2 covers the body "ok".
		client.getOutputStream().write("HTTP/1.0 200 OK\r\nContent-Length: 2\r\n\r\nok".getBytes());
		client.close();
		server.close();
		assertEquals("GET /news HTTP/1.1", lines.elementAt(0));
		assertTrue(lines.toString(), lines.contains("X-Player: Ann"));
		assertEquals("status 1 ok", game.next());
	}
}
