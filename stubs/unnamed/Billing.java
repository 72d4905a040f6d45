/*
 * Stand-in for the client of the portal and billing service, which cannot be had here. It has the
 * members the game calls. Its pages come from the plain file portal.txt beside it (the resource
 * /unnamed/portal.txt) and are shown through the game's own portal views (ElementVisitor); the
 * commands 101..107 the game sends move between them. A purchase sends its premium SMS by the
 * game's own path (ServiceFactory.getSmsSender) as far as the SMS network here takes it, to the
 * address in the system property billing.sms (localhost, this machine, when it is not set). No
 * service here confirms a payment, so every purchase is answered unpaid; only a test's own call
 * to setPaid makes it paid.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import com.lannolor.agave.EventListener;
import com.lannolor.agave.ServiceFactory;

public final class Billing implements SmsListener, Runnable {
	private ElementVisitor visitor;
	private ScreenListener screen;
	private int region;
	private final int smsApi;
	private final Hashtable pages = new Hashtable();
	private final Vector products = new Vector();
	private final Hashtable prices = new Hashtable();
	private final Hashtable notes = new Hashtable();
	// what forms and inputs sent, by key; "name" is the user name
	private final Hashtable values = new Hashtable();
	private String operatorCode = "";
	private String currency = "";
	private String packPrice = "";
	private String packNote = "";
	private Vector page;
	private Vector items;
	private PathInfo[] choices;
	private String next;
	private boolean paid;

	Billing(int region, int smsApi) {
		this.region = region;
		this.smsApi = smsApi;
		values.put("name", "");
	}

	/**
	 * smsApi is the ServiceFactory.getSmsSender type that purchases send by.
	 */
	public static Billing open(int region, int smsApi) throws IOException {
		Billing billing = new Billing(region, smsApi);
		billing.load(Billing.class.getResourceAsStream("/unnamed/portal.txt"));
		return billing;
	}

	final void load(InputStream in) throws IOException {
		InputStreamReader reader = new InputStreamReader(in, "UTF-8");
		StringBuffer text = new StringBuffer();
		int c;
		while ((c = reader.read()) != -1) {
			text.append((char) c);
		}
		reader.close();
		String all = text.toString();
		Vector current = null;
		int start = 0;
		while (start < all.length()) {
			int end = all.indexOf('\n', start);
			if (end < 0) {
				end = all.length();
			}
			String line = all.substring(start, end).trim();
			start = end + 1;
			if (line.length() == 0 || line.charAt(0) == '#') {
				continue;
			}
			String[] r = split(line);
			if (r[0].equals("page")) {
				current = new Vector();
				pages.put(r[1], current);
				current.addElement(r);
			} else if (r[0].equals("operator")) {
				operatorCode = r[1];
			} else if (r[0].equals("currency")) {
				currency = r[1];
			} else if (r[0].equals("pack")) {
				packPrice = r[1];
				packNote = r[2];
			} else if (r[0].equals("product")) {
				products.addElement(new Product(Integer.parseInt(r[1]), r[2]));
				prices.put(r[2], r[3]);
				if (r[4].length() > 0) {
					notes.put(r[2], r[4]);
				}
			} else {
				current.addElement(r);
			}
		}
	}

	private static String[] split(String line) {
		Vector parts = new Vector();
		int from = 0;
		int bar;
		while ((bar = line.indexOf('|', from)) >= 0) {
			parts.addElement(line.substring(from, bar));
			from = bar + 1;
		}
		parts.addElement(line.substring(from));
		String[] r = new String[parts.size()];
		parts.copyInto(r);
		return r;
	}

	public final void setListener(ElementVisitor visitor) {
		this.visitor = visitor;
	}

	public final void setListener(ScreenListener screen) {
		this.screen = screen;
	}

	public final void setRegion(int region) {
		this.region = region;
	}

	public final void setUserName(String name) {
		values.put("name", name);
	}

	public final String getUserName() {
		return (String) values.get("name");
	}

	/**
	 * Opens the portal at its first page.
	 */
	public final void start() {
		show("start");
	}

	/**
	 * Goes to the page of the current page's choice that sends this command; a command the page
	 * does not offer does nothing.
	 */
	public final void sendCommand(int id) {
		for (int i = 0; i < choices.length; i++) {
			if (choices[i].id == id) {
				show(choices[i].path);
				return;
			}
		}
	}

	/**
	 * Opens the page of the first chosen item of a grid or list; with none chosen, as sendCommand(id).
	 */
	public final void sendCommand(int id, boolean[] chosen) {
		for (int i = 0; i < chosen.length; i++) {
			if (chosen[i]) {
				show(((String[]) items.elementAt(i))[3]);
				return;
			}
		}
		sendCommand(id);
	}

	/**
	 * Keeps what a form or input sent, by key, then goes on as sendCommand(id).
	 */
	public final void sendCommand(int id, Hashtable entered) {
		Enumeration keys = entered.keys();
		while (keys.hasMoreElements()) {
			Object key = keys.nextElement();
			values.put(key, entered.get(key));
		}
		sendCommand(id);
	}

	private void show(String name) {
		if (name.equals("@play")) {
			screen.onLoaded();
			return;
		}
		if (name.equals("@exit")) {
			screen.onExitRequested();
			return;
		}
		page = (Vector) pages.get(name);
		String[] head = (String[]) page.elementAt(0);
		String view = head[2];
		String title = head[3];
		items = lines("item");
		Vector fields = lines("field");
		Vector rows = lines("row");
		Vector choiceLines = lines("choice");
		choices = new PathInfo[choiceLines.size()];
		for (int i = 0; i < choices.length; i++) {
			String[] r = (String[]) choiceLines.elementAt(i);
			choices[i] = new PathInfo(Integer.parseInt(r[1]), r[2], r[3]);
		}
		if (view.equals("grid")) {
			int[] images = new int[items.size()];
			boolean[] marked = new boolean[items.size()];
			for (int i = 0; i < images.length; i++) {
				String[] r = (String[]) items.elementAt(i);
				images[i] = Integer.parseInt(r[2]);
				marked[i] = r[4].equals("1");
			}
			visitor.showGrid(title, column(items, 1), images, marked, choices);
		} else if (view.equals("list")) {
			int selected = 0;
			for (int i = items.size() - 1; i >= 0; i--) {
				if (((String[]) items.elementAt(i))[4].equals("1")) {
					selected = i;
				}
			}
			visitor.showList(title, column(items, 1), column(items, 2), selected, choices);
		} else if (view.equals("text")) {
			visitor.showText(title, line("text"), line("image"), choices);
		} else if (view.equals("table")) {
			visitor.showTable(title, Integer.parseInt(line("mark")), column(rows, 1), column(rows, 2), column(rows, 3), choices);
		} else if (view.equals("input")) {
			String[] field = (String[]) fields.elementAt(0);
			visitor.showInput(title, field[1], line("text"), choices, field[4]);
		} else if (view.equals("form")) {
			String[] keys = column(fields, 4);
			String[] shown = column(fields, 2);
			int[] types = new int[keys.length];
			for (int i = 0; i < keys.length; i++) {
				if (values.get(keys[i]) != null) {
					shown[i] = (String) values.get(keys[i]);
				}
				types[i] = Integer.parseInt(((String[]) fields.elementAt(i))[3]);
			}
			visitor.showForm(title, column(fields, 1), shown, types, choices, keys);
		} else if (view.equals("progress")) {
			next = head[4];
			visitor.showProgress(title, choices);
			new Thread(this).start();
		} else if (view.equals("overlay")) {
			visitor.showOverlay(title, choices);
		}
	}

	/**
	 * Moves the progress view to 100 percent, then opens the page after it.
	 */
	public final void run() {
		String after = next;
		for (int value = 0; value <= 100; value += 20) {
			visitor.updateProgress(value);
			try {
				Thread.sleep(400);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		show(after);
	}

	private Vector lines(String kind) {
		Vector found = new Vector();
		for (int i = 1; i < page.size(); i++) {
			String[] r = (String[]) page.elementAt(i);
			if (r[0].equals(kind)) {
				found.addElement(r);
			}
		}
		return found;
	}

	private String line(String kind) {
		Vector found = lines(kind);
		return found.size() > 0 ? ((String[]) found.elementAt(0))[1] : null;
	}

	private static String[] column(Vector lines, int index) {
		String[] column = new String[lines.size()];
		for (int i = 0; i < column.length; i++) {
			column[i] = ((String[]) lines.elementAt(i))[index];
		}
		return column;
	}

	public final Product[] getProducts() {
		Product[] list = new Product[products.size()];
		products.copyInto(list);
		return list;
	}

	/**
	 * The country code of the phone's network; the game words prices differently for 255 and 257.
	 */
	public final String getOperatorCode() {
		return operatorCode;
	}

	public final String getCurrency() {
		return currency;
	}

	/**
	 * The price of a track pack, and the note shown after it.
	 */
	public final String getPrice() {
		return packPrice;
	}

	public final String getNote() {
		return packNote;
	}

	/**
	 * The price of the product with this code, and its note (null when it has none).
	 */
	public final String formatPrice(String code) {
		return (String) prices.get(code);
	}

	public final String getPriceNote(String code) {
		return (String) notes.get(code);
	}

	public final void purchase(String code, String user) {
		send(code + " " + region + " " + user);
	}

	/**
	 * Buys track pack number pack at a level (1..3).
	 */
	public final void purchase(int pack, int level, String user) {
		send("pack" + pack + "." + level + " " + region + " " + user);
	}

	private void send(String text) {
		try {
			EventListener sender = ServiceFactory.getInstance().getSmsSender(smsApi);
			sender.onMessage(this);
			String address = System.getProperty("billing.sms");
			sender.onEvent(address != null ? address : "localhost", -1, text);
		} catch (Exception e) {
			e.printStackTrace();
			onCode(2);
		}
	}

	/**
	 * The outcome of a purchase's SMS: 1 when it went out, another code when it failed. As no
	 * service here confirms a payment, the purchase is answered with 2 when the SMS went out and
	 * with the SMS's own code when it failed; with 1 only after a test's own setPaid(true).
	 */
	public final void onCode(int code) {
		screen.onPurchaseResult(paid ? 1 : code == 1 ? 2 : code);
	}

	/**
	 * A message that reaches the purchase's SMS sender goes on to the game, which takes SMS too.
	 */
	public final void onMessage(String address, String text) {
		((SmsListener) screen).onMessage(address, text);
	}

	/**
	 * Only a test calls this.
	 */
	final void setPaid(boolean paid) {
		this.paid = paid;
	}
}
