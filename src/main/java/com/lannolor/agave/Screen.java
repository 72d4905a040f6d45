/*
 * Base class for a game screen that queues input, drives two state transitions, keeps menu groups
 * of scene ids, language tables and a static resource registry, and paints each frame. Key,
 * pointer and command events are queued while ready and drained by updateScene. updateScene then
 * calls onUpdate unless the clock has a scheduled change, and afterwards starts that change.
 * Transitions report scene changes back through onAction. The transitions, resource arrays, string
 * table and language index are static, so they are shared program-wide and set by the most
 * recently built Screen or setter.
 */
package com.lannolor.agave;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

import unnamed.FrameSprite;
import unnamed.ImageCache;
import unnamed.ItemMenu;
import unnamed.ObjectVector;
import unnamed.SpriteAnimation;

public abstract class Screen {
	/**
	 * Static index of the active language; loadStringTable uses it to pick the file code from
	 * languageCodes.
	 */
	public static int languageIndex = 0;
	/**
	 * Display names in the order addLanguage registered them; getLanguageNames copies them out.
	 */
	private Vector languageNames = new Vector();
	/**
	 * Display name to language id (as Integer), read by loadLanguageStrings.
	 */
	private Hashtable languageIndexes = new Hashtable();
	/**
	 * Language id (as Integer) to the code placed in the strings file name.
	 */
	private Hashtable languageCodes = new Hashtable();
	/**
	 * Offset columns; their count sets how many maps buildFrameMaps creates.
	 */
	private int[] frameOffsets;
	/**
	 * Frame name (as Integer) to its int buffer, filled by addLanguageStrings.
	 */
	private Hashtable frameTable = new Hashtable();
	/**
	 * One map per offset column, built from frameTable by buildFrameMaps.
	 */
	private Hashtable[] frameMaps;
	//transitions
	private static Transition clock;
	/**
	 * Both transitions are static: clock carries states set through scheduleClock, sceneClock
	 * follows the scene stack, and each new Screen replaces both.
	 */
	private static Transition sceneClock;
	//stack
	private Stack sceneStack = new Stack();
	//mainView size
	public static int screenWidth;
	public static int screenHeight;
	public static int screenCenterX;
	public static int frameCounter;
	public static int frameLimit;
	//landscape width and height
	public static int landscapeWidth;
	public static int landscapeHeight;
	public static int landscapeCenterX;
	public static int spareCounter;
	//scene manager data
	private Hashtable sceneGroups;
	/**
	 * sceneGroups maps a group id to its ordered scene ids; this maps each scene id back to the
	 * one group it was last put in.
	 */
	private Hashtable sceneOfGroup;
	//owner
	private Engine engine;
	//string table
	public static String[] strings;
	public static long lastTime;
	//queue
	private CommandQueue commandQueue;
	/**
	 * When true, input is queued and drained in updateScene; when false, keys go straight to onKey
	 * and pointer and command events are dropped.
	 */
	private boolean ready;
	// Current Scene ID
	private static int sceneId;
	public static FrameSprite bufferImage;
	// Loaded resources
	private static boolean[] loaded;
	// Resources available
	public static String[] resourceNames;
	/**
	 * Per resource, {frame width, frame height} used to cut frames; indexes match resourceNames.
	 */
	public static int[][] resourceSizes;
	private static int[] resourceTypes;
	/**
	 * Joined to a resource name with a slash, so with the empty default an image path becomes
	 * "/name".
	 */
	private static String resourcePrefix = "";

	/**
	 * Because both starts below are not animated they commit at once and call onAction while the
	 * subclass constructor body has not yet run: the scene clock goes to (1,-1) and the clock to
	 * (11,-1).
	 */
	public Screen(int id) {
		clock = new Transition(this);
		sceneClock = new Transition(this);
		commandQueue = new CommandQueue(this);
		sceneGroups = new Hashtable();
		sceneOfGroup = new Hashtable();
		ready = true;
		pushScene(1, -1);
		clock.startTransition(11, -1, 0, false);
	}

	public final void setOwner(Engine engine) {
		this.engine = engine;
	}

	/**
	 * Keeps the given arrays themselves, so later changes to them show through the static fields.
	 */
	protected static void setResources(String[] resourceNames, int[][] resourceSizes, int[] resourceTypes, int[] maskedIds) {
		Screen.resourceNames = resourceNames;
		Screen.resourceSizes = resourceSizes;
		Screen.resourceTypes = resourceTypes;
	}

	protected static void setResourcePrefix(String prefix) {
		Screen.resourcePrefix = prefix;
	}

	protected final boolean checkAvailable() {
		return Engine.isSupported();
	}

	public abstract void onStart();

	public abstract void onPause();

	public void onTick(long delayInMs) {
	}

	public final void onKeyPressed(int keyCode) {
		if (ready) {
			// While ready, keys are deferred to the command queue; otherwise they go
			// straight to onKey() with the same mode code (0 pressed, 1 released, 2 repeated).
			commandQueue.add(new SceneCommand(this, keyCode, 0));
		} else {
			onKey(keyCode, 0);
		}
	}

	public final void onKeyReleased(int keyCode) {
		if (ready) {
			commandQueue.add(new SceneCommand(this, keyCode, 1));
		} else {
			onKey(keyCode, 1);
		}
	}

	public final void onKeyRepeated(int keyCode) {
		if (ready) {
			commandQueue.add(new SceneCommand(this, keyCode, 2));
		} else {
			onKey(keyCode, 2);
		}
	}

	/**
	 * Pointer events are only queued; mode uses the same 0, 1, 2 convention as keys.
	 */
	public final void onPointerPressed(int x, int y) {
		if (ready) {
			commandQueue.add(new TrackData(this, x, y, 0));
		}
	}

	public final void onPointerReleased(int x, int y) {
		if (ready) {
			commandQueue.add(new TrackData(this, x, y, 1));
		}
	}

	public final void onPointerDragged(int x, int y) {
		if (ready) {
			commandQueue.add(new TrackData(this, x, y, 2));
		}
	}

	public final void handleCommand(Command cmd) {
		if (ready) {
			commandQueue.add(new CommandEvent(this, cmd));
		}
	}

	/**
	 * Adds to the clock's elapsed counter, which stops at 100.
	 */
	public static void addClockTime(int delayInMs) {
		clock.addElapsed(delayInMs);
	}

	public static int getClockTime() {
		return clock.getElapsed();
	}

	protected final void updateOwner() {
		engine.refresh();
	}

	protected void onVisible(boolean visible) {
	}

	protected void onPointer(int x, int y, int mode) {
	}

	protected void setPaused(boolean paused) {
	}

	// drops the input not handled yet, so a key from the last scene does not reach the next one
	public final void resetKeys() {
		commandQueue.clear();
	}

	protected final boolean isFocused() {
		return engine.isShown();
	}

	/**
	 * Stops the engine before the MIDlet exits, which also tells the screen it is hidden.
	 */
	protected final void exitApp() {
		engine.finish();
		Main.getInstance().exitMidlet();
	}

	protected final void loadLanguageStrings(String languageName, String folderName, MessageSink msgSink) {
		// Throws NullPointerException if languageName was never registered through addLanguage().
		int languageId = ((Integer) languageIndexes.get(languageName)).intValue();
		languageIndex = languageId;
		loadStringTable(folderName, msgSink);
	}

	protected final void loadDefaultStrings(int languageId, String folderName, MessageSink msgSink) {
		// Selects language index 7, which addLanguage registers with code "en", so the table is
		// read from strings_en.mas once any language is registered.
		languageIndex = 7;
		loadStringTable(folderName, msgSink);
	}

	public static int getLanguageIndex() {
		return languageIndex;
	}

	protected abstract String getTitle(int idx);

	/**
	 * Registers display name, id and file code for one known id; ids outside 0–17 add nothing. Ids
	 * 3 and 7 share the name "English", so adding both lists it twice and
	 * loadLanguageStrings("English") resolves to the one added last.
	 */
	protected final void addLanguage(int languageId) {
		switch (languageId) {
			case 0:
				languageNames.addElement("Polski");
				languageIndexes.put("Polski", new Integer(0));
				languageCodes.put(new Integer(0), "pl");
				break;
			case 6:
				languageNames.addElement("Simpified Chinese");
				languageIndexes.put("Simpified Chinese", new Integer(6));
				languageCodes.put(new Integer(6), "cs");
				break;
			case 5:
				languageNames.addElement("Español");
				languageIndexes.put("Español", new Integer(5));
				languageCodes.put(new Integer(5), "es");
				break;
			case 3:
				languageNames.addElement("English");
				languageIndexes.put("English", new Integer(3));
				languageCodes.put(new Integer(3), "us");
				break;
			case 7:
				languageNames.addElement("English");
				languageIndexes.put("English", new Integer(7));
				languageCodes.put(new Integer(7), "en");
				break;
			case 1:
				languageNames.addElement("Deutsch");
				languageIndexes.put("Deutsch", new Integer(1));
				languageCodes.put(new Integer(1), "de");
				break;
			case 9:
				languageNames.addElement("Français");
				languageIndexes.put("Français", new Integer(9));
				languageCodes.put(new Integer(9), "fr");
				break;
			case 4:
				languageNames.addElement("Italiano");
				languageIndexes.put("Italiano", new Integer(4));
				languageCodes.put(new Integer(4), "it");
				break;
			case 10:
				languageNames.addElement("Turkish");
				languageIndexes.put("Turkish", new Integer(10));
				languageCodes.put(new Integer(10), "tr");
				break;
			case 2:
				languageNames.addElement("Česky");
				languageIndexes.put("Česky", new Integer(2));
				languageCodes.put(new Integer(2), "cz");
				break;
			case 11:
				languageNames.addElement("Русский");
				languageIndexes.put("Русский", new Integer(11));
				languageCodes.put(new Integer(11), "ru");
				break;
			case 12:
				languageNames.addElement("Traditional Chinese");
				languageIndexes.put("Traditional Chinese", new Integer(12));
				languageCodes.put(new Integer(12), "ct");
				break;
			case 8:
				languageNames.addElement("عربي");
				languageIndexes.put("عربي", new Integer(8));
				languageCodes.put(new Integer(8), "ar");
				break;
			case 13:
				languageNames.addElement("Nederlands");
				languageIndexes.put("Nederlands", new Integer(13));
				languageCodes.put(new Integer(13), "nl");
				break;
			case 14:
				languageNames.addElement("Português");
				languageIndexes.put("Português", new Integer(14));
				languageCodes.put(new Integer(14), "pt");
				break;
			case 15:
				languageNames.addElement("Việt");
				languageIndexes.put("Việt", new Integer(15));
				languageCodes.put(new Integer(15), "vi");
				break;
			case 16:
				languageNames.addElement("Bahasa Indonesia");
				languageIndexes.put("Bahasa Indonesia", new Integer(16));
				languageCodes.put(new Integer(16), "id");
				break;
			case 17:
				languageNames.addElement("Melayu");
				languageIndexes.put("Melayu", new Integer(17));
				languageCodes.put(new Integer(17), "ms");
				break;
		}
	}

	protected final void setFrameOffsets(int[] frameOffsets) {
		this.frameOffsets = frameOffsets;
	}

	protected final void addLanguageStrings(int frameName, int[] buffer) {
		frameTable.put(new Integer(frameName), buffer);
	}

	protected final int getFrameOffset(int idx) {
		return frameOffsets[idx];
	}

	protected final Hashtable getFrameMap(int idx) {
		return frameMaps[idx];
	}

	/**
	 * For each offset column i, maps frame name to entry i of that frame's buffer. Every buffer
	 * given to addLanguageStrings must therefore have at least frameOffsets.length entries.
	 */
	protected final void buildFrameMaps() {
		// With two offset columns and frame 5 holding {10, 20}, frameMaps[0] gets 5→10 and
		// frameMaps[1] gets 5→20.
		int j = frameOffsets.length;
		frameMaps = new Hashtable[j];
		for (int i = 0; i < j; i++) {
			frameMaps[i] = new Hashtable();
			//Iterate through frames
			Enumeration k = frameTable.keys();
			while (k.hasMoreElements()) {
				int frameNumber = ((Integer) k.nextElement()).intValue();
				int[] buffer = (int[]) frameTable.get(new Integer(frameNumber));
				frameMaps[i].put(new Integer(frameNumber), new Integer(buffer[i]));
			}
		}
	}

	protected final String[] getLanguageNames() {
		String[] arr = new String[languageNames.size()];
		for (int idx = 0; idx < languageNames.size(); idx++) {
			arr[idx] = (String) languageNames.elementAt(idx);
		}
		return arr;
	}

	/**
	 * The group must exist; each scene id becomes text through the subclass's getTitle, keeping
	 * group order.
	 */
	protected final String[] getLabels(int groupName) {
		int[] arr = (int[]) sceneGroups.get(new Integer(groupName));
		String[] strs = new String[arr.length];
		for (int idx = 0; idx < arr.length; idx++) {
			strs[idx] = getTitle(arr[idx]);
		}
		return strs;
	}

	/**
	 * Returns -1 for an unknown group; an idx outside the group's array throws.
	 */
	protected final int getMenuItem(int groupName, int idx) {
		int[] arr;
		if ((arr = (int[]) sceneGroups.get(new Integer(groupName))) == null) {
			return -1;
		}
		return arr[idx];
	}

	protected final int getGroupOf(int frameNumber) {
		Integer groupName;
		if ((groupName = (Integer) sceneOfGroup.get(new Integer(frameNumber))) == null) {
			return -1;
		}
		return groupName.intValue();
	}

	/**
	 * Gives a scene's position in its group, 0 when the scene has no group, and -1 when its group
	 * no longer holds it; with group [4,9,5], scene 9 gives 1.
	 */
	protected final int restoreSelection(int sceneID) {
		int groupName = getGroupOf(sceneID);
		if (groupName != -1) {
			int[] arr = (int[]) sceneGroups.get(new Integer(groupName));
			for (int i = 0; i < arr.length; i++) {
				if (arr[i] == sceneID) {
					return i;
				}
			}
		} else {
			return 0;
		}
		return -1;
	}

	/**
	 * Replaces the group's array outright and points each listed scene at this group.
	 */
	protected final void setMenuItems(int groupName, int[] sceneIds) {
		putGroup(groupName, sceneIds);
		for (int idx = 0; idx < sceneIds.length; idx++) {
			mapSceneToGroup(sceneIds[idx], groupName);
		}
	}

	/**
	 * A scene already in the group leaves it unchanged; an index below 0 or past the end appends.
	 * With group [4,5], adding 9 at index 1 gives [4,9,5], at -1 gives [4,5,9].
	 */
	protected final void addMenuItem(int groupName, int sceneId, int index) {
		int[] arr;
		if ((arr = (int[]) sceneGroups.get(new Integer(groupName))) == null) {
			arr = new int[0];
		}
		int[] arr2 = new int[arr.length + 1];
		for (int j = 0; j < arr.length; j++) {
			if (arr[j] == sceneId) {
				return;
			}
		}
		if (index < 0 || index > arr.length) {
			index = arr2.length - 1;
		}
		int k = 0;
		for (int idx = 0; idx < arr2.length; idx++) {
			if (idx == index) {
				arr2[idx] = sceneId;
			} else {
				arr2[idx] = arr[k];
				k++;
			}
		}
		putGroup(groupName, arr2);
		mapSceneToGroup(sceneId, groupName);
	}

	/**
	 * The scene must be mapped to a group, or the Hashtable lookup with a null key throws. The
	 * copy skips the matching entry: [4,9,5] without 9 becomes [4,5].
	 */
	protected final void removeFromGroup(int sceneID) {
		Integer groupName = (Integer) sceneOfGroup.get(new Integer(sceneID));
		int[] arr = (int[]) sceneGroups.get(groupName);
		int[] arr2 = new int[arr.length - 1];
		boolean found = false;
		for (int i = 0; i < arr.length; i++) {
			if (arr[i] == sceneID) {
				found = true;
			}
		}
		if (!found) {
			return;
		}
		int k = 0;
		for (int idx = 0; idx < arr2.length; idx++) {
			int sceneIDFound = arr[k];
			if (sceneIDFound == sceneID) {
				// Stepping idx back keeps the write position while k moves past the removed scene.
				idx = idx - 1;
			} else {
				arr2[idx] = sceneIDFound;
			}
			k++;
		}
		putGroup(groupName.intValue(), arr2);
	}

	/**
	 * A scene belongs to at most one group; a later mapping replaces the earlier one.
	 */
	private void mapSceneToGroup(int sceneId, int groupId) {
		if (sceneOfGroup.containsKey(new Integer(sceneId))) {
			sceneOfGroup.remove(new Integer(sceneId));
		}
		sceneOfGroup.put(new Integer(sceneId), new Integer(groupId));
	}

	private void putGroup(int groupId, int[] arr) {
		if (sceneGroups.containsKey(new Integer(groupId))) {
			sceneGroups.remove(new Integer(groupId));
		}
		sceneGroups.put(new Integer(groupId), arr);
	}

	public abstract void paint(Graphics g);

	protected abstract void onUpdate();

	protected abstract void onAction(int sceneId, int param, int action);

	protected abstract void onKey(int keyCode, int mode);

	/**
	 * With a change scheduled on the clock, this update drains input but skips onUpdate, then
	 * starts the scheduled change, so the subclass updates again only once the new state is in
	 * place.
	 */
	public final void updateScene() {
		if (ready) {
			commandQueue.process();
			if (!clock.isRunning()) {
				onUpdate();
			}
		} else {
			onUpdate();
		}
		if (clock.isRunning()) {
			clock.resumeTransition();
		}
	}

	public final void renderScene(Graphics g) {
		int height = screenHeight;
		int width = screenWidth;
		// Main state 3 on the scene clock swaps in the landscape size, but only when landscape
		// support is on.
		if (Main.hasLandscapeSupport() && sceneClock.getCurrentA() == 3) {
			width = landscapeWidth;
			height = landscapeHeight;
		}
		g.setClip(0, 0, width, height);
		// Graphics.setColor uses only the low 24 bits, so this clears the area to black before the
		// subclass paints.
		g.setColor(0xff000000);
		g.fillRect(0, 0, width, height);
		paint(g);
	}

	public static void scheduleClock(int nextA, int nextB, int viaView, boolean animated) {
		clock.scheduleTransition(nextA, nextB, viaView, animated);
	}

	/**
	 * Each entry is {main, sub}; the scene clock moves there at once, calling onAction.
	 */
	public final void pushScene(int main, int sub) {
		sceneStack.addElement(new int[]{main, sub});
		sceneClock.startTransition(main, sub, 0, false);
	}

	/**
	 * Needs at least two entries: after removing the top, the new top is read and the scene clock
	 * returns to it without animation.
	 */
	public final void popScene() {
		sceneStack.removeElement(sceneStack.lastElement());
		int[] defaults = (int[]) sceneStack.lastElement();
		sceneClock.startTransition(defaults[0], defaults[1], 0, false);
	}

	public static int getClockCurrent() {
		return clock.getCurrentA();
	}

	public static int getClockTarget() {
		return clock.getTargetA();
	}

	public static int getClockPrevious() {
		return clock.getLastA();
	}

	public static int getClockFrom() {
		return clock.getCurrentB();
	}

	public static int getClockPreviousFrom() {
		return clock.getLastB();
	}

	public static int getViewCurrent() {
		return sceneClock.getCurrentA();
	}

	/**
	 * Uses 10-bit fixed point: band i takes the colour i/steps of the way from from to to, each
	 * band is height/steps tall plus one pixel of overlap, and length bands are drawn from y down.
	 * With height 100, steps 4 and blue 0 to 255, bands start at y, y+25, y+50, are 26 pixels
	 * tall, and the second has blue (255·1·1024)/4096 = 63.
	 */
	public static void fillGradient(Graphics g, int x, int y, int width, int height, int from, int to, int steps, int length, boolean invertDimensions) {
		int fromRed = from >> 16 & 0xFF;
		int fromGreen = from >> 8 & 0xFF;
		int fromBlue = from >> 0 & 0xFF;
		int toRed = to >> 16 & 0xFF;
		int toGreen = to >> 8 & 0xFF;
		int toBlue = to >> 0 & 0xFF;
		int scaledSteps = steps << 10;
		int offset = y << 10;
		int nextStart = (height << 10) / steps;
		for (int drawPass = 0; drawPass < length; drawPass++) {
			int red = fromRed + ((toRed - fromRed) * drawPass << 10) / scaledSteps;
			int green = fromGreen + ((toGreen - fromGreen) * drawPass << 10) / scaledSteps;
			int blue = fromBlue + ((toBlue - fromBlue) * drawPass << 10) / scaledSteps;
			g.setColor(red, green, blue);
			int normalOffset = offset >> 10;
			int normalSteps = (nextStart >> 10) + 1;
			g.fillRect(x, normalOffset, width, normalSteps);
			offset += nextStart;
		}
	}

	public static void drawString(Graphics g, String text, int x, int y, int anchor,
			Font font) {
		// Lines are wrapped to the screen width and spaced one pixel more than the font height:
		// with height 12 they sit at y, y+13, y+26.
		int lineHeight = font.getHeight() + 1;
		String[] styledText = ItemMenu.wrapText(text, Screen.screenWidth, font);

		g.setFont(font);
		for (int i = 0; i < styledText.length; i++) {
			g.drawString(styledText[i], x, y + i * lineHeight, anchor);
		}
	}

	/**
	 * Needs setResources first; gives one false flag per resource name.
	 */
	public static void resetLoaded() {
		loaded = new boolean[resourceNames.length];
		for (int idx = 0; idx < loaded.length; idx++) {
			loaded[idx] = false;
		}
	}

	/**
	 * Ids at or past the name count are ignored; resetLoaded must have run so the flags exist.
	 */
	public static void markLoaded(int resourceId) {
		if (resourceId < resourceNames.length) {
			loaded[resourceId] = true;
		}
	}

	/**
	 * Loads every resource while no flags exist, otherwise only those marked loaded; each index
	 * divisible by 3 adds 1 to the clock's elapsed counter, so 7 resources add 3 (indexes 0, 3,
	 * 6), capped at 100.
	 */
	public static void loadResource(int resourceId) {
		for (int idx = 0; idx < resourceNames.length; idx++) {
			if (loaded == null) {
				ImageCache.load(resourcePrefix + "/" + resourceNames[idx]);
			} else {
				if (loaded[idx]) {
					ImageCache.load(resourcePrefix + "/" + resourceNames[idx]);
				}
			}
			if (idx % 3 == 0) {
				clock.addElapsed(1);
			}
		}
	}

	public static Sprite createSprite(int i) {
		String img = resourcePrefix + "/" + resourceNames[i];
		int w = resourceSizes[i][0];
		int h = resourceSizes[i][1];
		Sprite sprite = new Sprite(ImageCache.getImage(img), w, h);
		// The reference pixel sits at the frame centre, so placing by reference pixel centres the
		// sprite.
		sprite.setRefPixelPosition(sprite.getWidth() / 2, sprite.getHeight() / 2);
		return sprite;
	}

	public static FrameSprite createImageBox(int i) {
		FrameSprite img = new FrameSprite(ImageCache.getEntry(resourcePrefix + "/" + resourceNames[i]), resourceSizes[i][0], resourceSizes[i][1]);
		// Unlike createSprite this sets the position, not a reference point, to half the frame
		// size.
		img.setPosition(img.getWidth() / 2, img.getHeight() / 2);
		return img;
	}

	public static SpriteAnimation createImage(int i) {
		SpriteAnimation img = new SpriteAnimation(ImageCache.getEntry(resourcePrefix + "/" + resourceNames[i]),
				getRecordPath(i));
		return img;
	}

	/**
	 * These paths start at the root without resourcePrefix: name "bg" gives "/bg.png.m", and
	 * getRecordPath gives "/bg.png.r".
	 */
	public static String getMaskPath(int i) {
		return "/" + resourceNames[i] + ".png.m";
	}

	public static String getRecordPath(int i) {
		return "/" + resourceNames[i] + ".png.r";
	}

	public static void unloadResource(int imageId) {
		ImageCache.remove(resourcePrefix + "/" + resourceNames[imageId]);
	}

	protected abstract void onStringsLoaded();

	/**
	 * An empty folder name gives "/strings.mas"; folder "lang" with language 1 registered gives
	 * "/lang/strings_de.mas", the suffix appearing only once some language is registered. Any
	 * failure is printed and onStringsLoaded is skipped, so strings keeps its earlier value.
	 */
	public final void loadStringTable(String folderName, MessageSink msgSink) {
		if (!folderName.equals("")) {
			folderName = "/" + folderName;
		}
		try {
			if (languageCodes.isEmpty()) {
				strings = msgSink.readStringArray(folderName + "/strings.mas");
			} else {
				strings = msgSink.readStringArray(folderName + "/strings_"
						+ (String) languageCodes.get(new Integer(languageIndex)) + ".mas");
			}
			onStringsLoaded();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Splits on each delim and resumes one character past it: "a,b" with "," gives "a" and "b",
	 * and text with no delimiter gives an empty vector.
	 */
	public static ObjectVector splitString(String tmp, String delim) {
		ObjectVector v = new ObjectVector();
		int curPos = 0;

		int idx = tmp.indexOf(delim);

		while (idx >= 0 && curPos < tmp.length()) {
			v.addElement(tmp.substring(curPos, idx));
			curPos = idx + 1;
			idx = tmp.indexOf(delim, curPos);
			if (idx == -1)
				idx = tmp.length();
		}
		return v;
	}

	/**
	 * Replaces only the first literal match: ("%s of %s", "%s", "3") gives "3 of %s"; text without
	 * old comes back unchanged.
	 */
	public static String replaceFirst(String tmp, String old, String nameTo) {
		int idx = tmp.indexOf(old);
		StringBuffer output = new StringBuffer(tmp);
		if (idx != -1) {
			output.delete(idx, idx + old.length());
			output.insert(idx, nameTo);
		}

		return output.toString();
	}

	protected static void setSceneId(int newSceneId) {
		Screen.sceneId = newSceneId;
	}

	public static int getSceneId() {
		return sceneId;
	}

	public final boolean isAvailable(String key) {
		return this.engine.isAvailable(key);
	}
}
