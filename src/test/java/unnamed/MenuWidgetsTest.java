/*
 * Tests the menu widgets, image loading and frame sprites against a MicroEmulator phone built once
 * before every test. The setup order matters: the device is set and initialised, then the MIDlet
 * base picks its image type and becomes the current MIDlet, then Screen receives the asset tables
 * and a 240 x 320 screen, and only then is the shared font created. Menus come from list, and key
 * 87 steps the selection down and 85 up, as the asserts show. Private layout state such as the
 * scroll thumb is read by reflection.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

import com.lannolor.agave.Main;
import com.lannolor.agave.Screen;
import com.lannolor.deathrace.Assets;

public class MenuWidgetsTest {
	/** The game's MIDlet base: picks image type 1 and is the MIDlet the images load through. */
	static class Midlet extends Main {
		/**
		 * The image type is reset before the MIDlet is registered, so images loaded through this
		 * MIDlet use the MIDP 2.0 path.
		 */
		static void setUp() {
			resetImageType(IMAGE_MIDP20);
			MIDletBridge.setCurrentMIDlet(new Midlet());
		}

		protected void onInit() {
		}
	}

	/** Gives Screen the game's image table, as RaceGame does. */
	abstract static class Tables extends Screen {
		Tables() {
			super(0);
		}

		/**
		 * The file-name and size tables must be in place before Screen.createImageBox(89) or any
		 * image key built from Assets.fileNames can resolve.
		 */
		static void setUp() {
			setResources(Assets.fileNames, Assets.sizes, null, null);
			setResourcePrefix("com/lannolor/deathrace");
			screenWidth = 240;
			screenHeight = 320;
		}
	}

	static Font font;

	@BeforeClass
	public static void phone() {
		final J2SEInputMethod input = new J2SEInputMethod();
		final J2SEFontManager fonts = new J2SEFontManager();
		EmulatorContext context = new EmulatorContext() {
			final J2SEDeviceDisplay display = new J2SEDeviceDisplay(this);

			public DisplayComponent getDisplayComponent() {
				return null;
			}

			public InputMethod getDeviceInputMethod() {
				return input;
			}

			public DeviceDisplay getDeviceDisplay() {
				return display;
			}

			public FontManager getDeviceFontManager() {
				return fonts;
			}

			// Names are resolved by Class.getResourceAsStream, so names without a leading slash
			// are looked up relative to this test's package.
			public java.io.InputStream getResourceAsStream(String name) {
				return MenuWidgetsTest.class.getResourceAsStream(name);
			}

			public boolean platformRequest(String url) {
				return false;
			}
		};
		// The device has to be registered with DeviceFactory before init, and both before
		// Font.getFont, which draws on the device's font manager.
		J2SEDevice device = new J2SEDevice();
		DeviceFactory.setDevice(device);
		device.init(context);
		Midlet.setUp();
		Tables.setUp();
		font = Font.getFont(0, 0, 8);
	}

	/**
	 * Each row holds one TextLabel sized to the full 100 px row. setPosition(0, 10) puts the
	 * view's top at y 10, so a view of height 60 ends at y 70.
	 */
	private static ItemMenu list(int rows, int height) {
		CellGroup[] cells = new CellGroup[rows];
		for (int i = 0; i < rows; i++) {
			cells[i] = new CellGroup(100, new ItemPart[] { new TextLabel("row " + i, 1, font, null, 100) });
		}
		ItemMenu menu = new ItemMenu(100, height, 172);
		menu.setItems(cells, 2);
		menu.setPosition(0, 10);
		return menu;
	}

	private static Field field(Class type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	private static int pixel(Image image, int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		// The alpha bits are forced to opaque so colours compare equal whatever alpha getRGB
		// reports.
		return rgb[0] | 0xFF000000;
	}

	@Test
	public void theScrollThumbFollowsTheSelection() throws Exception {
		ItemMenu menu = list(8, 60);
		Field thumbY = field(ItemMenu.class, "thumbY");
		int top = thumbY.getInt(menu);
		for (int i = 0; i < 7; i++) {
			menu.handleKey(87);
		}
		int thumbTop = thumbY.getInt(menu);
		// At the last row the thumb reaches the down arrow, 8 px above the view's foot at 70.
		assertEquals(70 - 8, thumbTop + field(ItemMenu.class, "thumbHeight").getInt(menu));
		assertTrue(thumbTop > top);
		// A single item taller than the view lays out with the thumb at the top.
		ItemMenu one = list(1, 5);
		// 10 is the view top set by list, and 8 is the arrow height that the other assert
		// subtracts from the foot.
		assertEquals(10 + 8, thumbY.getInt(one));
	}

	@Test
	public void aProgressBarTakesTheCallersColoursAndKeepsItsKnobInsideTheBar() {
		ProgressBar bar = new ProgressBar(100, 40, 2, "Wait", 1, font, null);
		bar.setColors(0xFF0000FF, 0xFF00FF00, 0xFFFF0000);
		bar.setPosition(20, 20);
		Image image = Image.createImage(240, 320);
		bar.paint(image.getGraphics());
		// Top-left aligned: the outline starts at x 25, the bar at y 20 + 10 + the font height.
		int barY = 30 + font.getHeight();
		assertEquals(0xFF00FF00, pixel(image, 25, barY));
		assertEquals(0xFFFF0000, pixel(image, 30, barY + 3));
	}

	@Test
	public void aTiledImageTypeStillGivesTheImage() throws Exception {
		String key = "com/lannolor/deathrace/" + Assets.fileNames[89];
		Field type = field(Main.class, "imageType");
		// The cache entry is dropped first so the image is really loaded under the switched type.
		// The finally block restores the static type and clears the entry again so other tests are
		// unaffected.
		ImageCache.remove(key);
		type.setInt(null, Main.IMAGE_NOKIA);
		try {
			assertEquals(130, ImageCache.getImage(key).getWidth());
		} finally {
			type.setInt(null, Main.IMAGE_MIDP20);
			ImageCache.remove(key);
		}
	}

	@Test
	public void framesOfANonSquareSheetAreCutByItsWidthRowByRow() {
		// hud_digits_big is 130 x 12 with 10 x 12 frames: one row of 13.
		FrameSprite digits = Screen.createImageBox(89);
		// The 130 px sheet divided into 10 px frames gives 13 frames. Index 12 is the last valid
		// one, so 13 must throw.
		assertEquals(13, digits.frameCount);
		assertEquals(10, digits.getWidth());
		digits.setFrame(12);
		try {
			digits.setFrame(13);
			fail();
		} catch (IndexOutOfBoundsException expected) {
		}
	}

	@Test
	public void steppingThroughAListKeepsTheSelectionInViewAndStopsScrollingAtTheEnds() {
		ItemMenu menu = list(8, 60);
		// The lowest offset is the view height minus the content height. Eight rows of font height
		// are separated by 5 px gaps, with no gap after the last row. For a 12 px font the content
		// is 8 * 17 - 5 = 131.
		int lowest = menu.getViewHeight() - (8 * (font.getHeight() + 5) - 5);
		for (int i = 1; i < 8; i++) {
			menu.handleKey(87);
			CellGroup row = menu.getItem(menu.getSelectedIndex());
			int top = row.getOriginY() + menu.getScrollOffset();
			assertTrue(top >= menu.getItemsTop() && top + row.getHeight() <= menu.getItemsTop() + menu.getViewHeight());
			assertTrue(menu.getScrollOffset() >= lowest);
		}
		assertEquals("row 7", menu.getSelectedText());
		assertEquals(lowest, menu.getScrollOffset());
		// A further down key at the last row neither wraps nor moves, so the index stays 7.
		menu.handleKey(87);
		assertEquals(7, menu.getSelectedIndex());
		for (int i = 0; i < 7; i++) {
			menu.handleKey(85);
		}
		assertEquals(0, menu.getSelectedIndex());
		assertEquals(0, menu.getScrollOffset());
	}

	@Test
	public void aTextPagesByThreeQuartersOfTheViewAndClampsAtBothEnds() {
		ItemMenu menu = new ItemMenu(80, 40, 172);
		menu.setTextWithTitle("one two three four five six seven eight nine ten eleven twelve thirteen fourteen fifteen sixteen seventeen eighteen", null, 1, font, null, 1);
		// The text is one item, so the furthest scroll is the view height 40 minus its height. The
		// first page step of -30 is three quarters of 40.
		int lowest = 40 - menu.getItem(0).getHeight();
		assertTrue(lowest < -30);
		menu.handleKey(87);
		assertEquals(-30, menu.getScrollOffset());
		for (int i = 0; i < 10; i++) {
			menu.handleKey(87);
		}
		assertEquals(lowest, menu.getScrollOffset());
		for (int i = 0; i < 10; i++) {
			menu.handleKey(85);
		}
		assertEquals(0, menu.getScrollOffset());
	}

	@Test
	public void cellsTakeTheirShareOfTheRowAndTheRowTakesTheTallestWrappedText() {
		// The last argument is a percentage of the 200 px row: 25 gives 50 and 75 gives 150.
		TextLabel words = new TextLabel("aaa bbb ccc ddd eee fff ggg", 1, font, null, 25);
		TextLabel price = new TextLabel("9", 1, font, null, 75);
		CellGroup row = new CellGroup(200, new ItemPart[] { words, price });
		assertEquals(50, words.getWidth());
		assertEquals(150, price.getWidth());
		assertTrue(words.getSpan() > font.getHeight());
		assertEquals(words.getSpan(), row.getHeight());
		assertEquals(row.getHeight(), price.getHeight());
		row.setOrigin(7, 3);
		row.paint(Image.createImage(240, 320).getGraphics());
		// The price cell starts at the row origin 7 plus the 50 px words cell.
		assertEquals(57, price.getX());
		assertEquals(3, price.getY());
	}
}
