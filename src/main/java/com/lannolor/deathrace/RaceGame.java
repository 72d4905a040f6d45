/*
 * Runs the whole game as one state machine on top of its Screen base class. scheduleClock moves
 * between numbered clock states. onAction does set-up work in phase 0 and closing work in phase 1
 * for most ids, onUpdate runs each state's per-frame logic, and onKey and paint switch on
 * getClockCurrent and, inside a state, on getClockFrom. onAction 12 opens billing and music,
 * builds the race screen, garage, track menu, shop and scoreboard, then loads or creates the
 * profile. The flow then passes through the language and sound questions, splash and loading into
 * the menus (17), track menu (27), garage (29), race (18) and store (26). Progress lives in
 * numbered records of one record store, and the show* methods and commandAction build the store
 * pages that paintOverlay draws.
 */
package com.lannolor.deathrace;

import java.io.ByteArrayInputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.Sprite;

import unnamed.Billing;
import unnamed.CellGroup;
import unnamed.Codec;
import unnamed.InputForm;
import unnamed.ItemMenu;
import unnamed.ItemPart;
import unnamed.ObjectVector;
import unnamed.PathInfo;
import unnamed.Product;
import unnamed.ProductComparator;
import unnamed.ProgressBar;
import unnamed.RingMenu;
import unnamed.ScreenListener;
import unnamed.SpriteAnimation;
import unnamed.SpriteItem;
import unnamed.StatusListener;
import unnamed.TextLabel;
import unnamed.Theme;
import unnamed.ToggleItem;
import unnamed.TrackLoader;

/**
 * Implements the listener interfaces so that status, screen, LCDUI command, message and element
 * callbacks all land on this object. onAction 12 registers it with billing twice, once as
 * ElementVisitor and once as ScreenListener.
 */
public final class RaceGame extends com.lannolor.agave.Screen
		implements StatusListener, unnamed.SceneItem, ScreenListener,
		CommandListener, unnamed.SmsListener, unnamed.ElementVisitor {
	/**
	 * Replaces "[Ver]" in strings[34] in onStringsLoaded, and that string is the body text of menu
	 * screen 35.
	 */
	public static String version = "1.0.0";
	/**
	 * One menu object reused for every ring and list screen. switchScreen refills it for the
	 * current screenId. Most call sites cast it to RingMenu, and onAction 12 phase 1 creates it as
	 * one.
	 */
	private ItemMenu menu;
	/**
	 * Garage of state 29. Its current slot picks the RaceCar that exitState keeps loaded, that
	 * onRaceState races with and that the race exit resets.
	 */
	private ShopScreen garage;
	/**
	 * In-race shop shown in state 18 when the clock comes from 73; raceScreen is given it as
	 * listener during setup.
	 */
	private ShopScreen2 shop;
	/**
	 * Name-entry form of state 28. startNewGame recreates it so its labels follow the current
	 * language.
	 */
	private InputForm dialog;
	/**
	 * Static so other screens can draw it through paintTopBar and paintBottomBar. enterState 15
	 * creates both bars, so they are null before setup.
	 */
	private static Sprite topBar;
	private static Sprite bottomBar;
	public static Sprite carSprite;
	public static Sprite obstacleSprite;
	public static Sprite roadTile;
	/**
	 * Rescaled in onAction 12 phase 1 from a 320-pixel-high layout. On a 240-pixel-high screen
	 * hudTop becomes 55*240/320 = 41 and hudHeight 45*240/320 = 33.
	 */
	public static int hudTop = 55;
	public static int hudHeight = 45;
	/**
	 * Set to 54 during setup; menuY is 6 below it and menuBottom is derived from it plus the
	 * bottom bar's height.
	 */
	public static int bottomY;
	public static int titleY = 232;
	private static Sprite gridTile;
	public static Sprite flagSprite;
	public static Sprite wheelSprite;
	public static Sprite coinSprite;
	private ItemMenu listMenu;
	private ItemMenu infoMenu;
	private ItemMenu optionsMenu;
	private HighScores scoreboard;
	private ProgressBar loadingView;
	private ProgressBar transitionView;
	private Font font;
	private Theme textPainter;
	private RaceTrackScreen driveMenu;
	private RaceScreen raceScreen;
	/**
	 * Three entries each, saved as single digits in record 9. 0 means nothing pending. 1 is set
	 * when a garage upgrade of that category exists. 2 is set once onRaceState has added the race
	 * bonus for it.
	 */
	private int[] bonusFlags;
	private int[] stageFlags;
	/**
	 * Mode passed to raceScreen.startRace. The values 1, 7 and 8 are the car-unlock challenges,
	 * which also skip the pending-bonus grant.
	 */
	private int raceType;
	/**
	 * Taken from the track menu's selected cost, or fixed to 1 for menu entry 43. On race entry it
	 * also becomes midiTrack, the tune index into midiTracks.
	 */
	private int chosenSlot;
	private int chosenLevel;
	/**
	 * Player name in record 1. An empty name means no profile yet: the new-game entry then opens
	 * the name dialog at once, and the dialog skips resetting cars, garage and funds.
	 */
	private String profileName;
	private Sprite splashSprite;
	private Sprite softkeys;
	/**
	 * Splash bookkeeping for state 15. splashStart restarts when the 2250 ms hold ends,
	 * splashReady marks the fade, and splashProgress runs 0 to 100 over the next 750 ms.
	 */
	private boolean splashReady;
	private long splashStart;
	private int splashProgress;
	/**
	 * State 16 flips blinkOn every fifth update, which switches the prompt text between yellow and
	 * white.
	 */
	private int blinkCounter;
	private boolean blinkOn;
	public static int midiVolume;
	private static int languageCount;
	/**
	 * Index 0 is the menu tune, played whenever the menus are re-entered. During a race the index
	 * is chosenSlot.
	 */
	private static String[] midiTracks = {
			"com/lannolor/deathrace/menu.mid",
			"com/lannolor/deathrace/normal.mid",
			"com/lannolor/deathrace/cactoo.mid",
			"com/lannolor/deathrace/winter.mid"
	};
	/**
	 * Menu id currently loaded into menu. switchScreen returns at once when asked for the same id,
	 * so a repeat request does not rebuild it.
	 */
	private int screenId;
	/**
	 * Set when the shop is opened from the paused race with key 90, so backing out of the shop
	 * resumes driving instead of opening the pause menu. It is cleared on that path and at every
	 * race start.
	 */
	private boolean cancelPending;
	/**
	 * Names the flow that asked for a confirmation: 27 track menu, 29 garage, 73 shop, 200 track
	 * pack. onCode, the state 14 and 21 key handlers and onAction 87 read it to pick the text and
	 * where to return.
	 */
	private int menuState;
	/**
	 * Message drawn by the question state 14, and copied into infoMenu by actions 104 and 125 for
	 * state 21 and view 22.
	 */
	private String hintText = new String();
	/**
	 * Left inset for menus, usually screenWidth / 12 (20 pixels on a 240-wide screen); screen 34
	 * sets it to 5.
	 */
	private static int margin;
	/**
	 * Layout values computed once in onAction 12 phase 1 and read by paint and switchScreen.
	 */
	private static int menuY;
	private static int menuBottom;
	private static int listY;
	private static int centerX;
	private static int centerY;
	private static int itemSpacing;
	/**
	 * Top-left corner of the highlighted ring icon. iconX centres an icon of iconSize on
	 * screenCenterX, so 40-pixel icons on a 240-wide screen give iconX = 100.
	 */
	private static int iconY;
	private static int iconX;
	private int iconSize;
	/**
	 * Height of the side bars in paintIconFrame, rescaled in setup to 12*screenHeight/320.
	 */
	private int barHeight = 12;
	private static int panelY;
	private static int panelHeight;
	private boolean firstRun;
	private com.lannolor.agave.SmsApi smsApi;
	/**
	 * Music player, created in onAction 12 phase 0. Only onAction 2 checks it for null; the other
	 * paths run after setup.
	 */
	private com.lannolor.agave.ItemList midiPlayer;
	/**
	 * Profile store with numbered records: 0 language, 1 name, 6 funds, 7 garage, 8 car unlocks, 9
	 * flags and track stats, 10 track flags, 11 to 13 the three cars, 14 track index, 15
	 * pending-notice mark, 16 play count, 17 daily-reward line, 18 bonus count.
	 */
	private com.lannolor.agave.TextMessage2 recordStore;
	private com.lannolor.agave.MessageSink context;
	/**
	 * -1 until a tune is chosen; onAction 2 phase 1 and setMusicOn replay whatever index it holds.
	 */
	private int midiTrack = -1;
	private Sprite loadingSprite;
	private Level effects;
	/**
	 * 12 from the static block until onAction 15 phase 1 replaces it with about a third of the
	 * measured splash time, rounded to the nearest whole value.
	 */
	public static int tickCount;
	private long splashTimer;
	/**
	 * Starts at Integer.MAX_VALUE; checkRaceEnd takes its first branch only when it is zero or
	 * below.
	 */
	private int raceTimer = Integer.MAX_VALUE;
	/**
	 * Daily-reward amounts for the first, second and third consecutive day. rewardDay indexes it,
	 * and loadGame wraps the index to 0 after the third.
	 */
	private final int[] rewardSteps = { 25, 50, 75 };
	private int pendingReward;
	private int rewardDay;
	/**
	 * Counts confirmed garage purchases and is kept in record 18. ShopScreen.tierFor(bonusCount)
	 * picks the tier the garage opens on when entered from the track menu.
	 */
	private int bonusCount;
	/**
	 * Price text of the track-pack offer, set by onAction 200 and reused by onCode and onAction 87
	 * when menuState is 200.
	 */
	private String costText;
	private boolean lastWasYes;
	Billing billing;
	/**
	 * Buttons offered by the current store page. hasChoice gates key actions on their ids, and
	 * paintOverlay draws one button sprite for each id from 101 to 107.
	 */
	private PathInfo[] menuChoices;
	/**
	 * True while a text overlay covers the store page; keys then go to overlayMenu instead of the
	 * page.
	 */
	private boolean overlayOn;
	private ItemMenu overlayMenu;
	private ItemMenu carousel;
	/**
	 * Width given to carousel and overlayMenu: 23/24 of the screen minus the width of resource 21.
	 */
	private int carouselX;
	private String[] descriptionLines;
	/**
	 * Per-thumbnail flags; paintOverlay draws checkSprite on each flagged cell.
	 */
	private boolean[] lockedFlags;
	private Sprite checkSprite;
	/**
	 * Full and half-bright versions of the grid images, built together in showGrid and drawn by
	 * paintOverlay for the selected and other cells.
	 */
	private Image[] thumbnails;
	private Image[] dimmedThumbnails;
	private Image banner;
	private Sprite headerSprite;
	private Sprite buttonSprite;
	private ProgressBar introView;
	private String[] detailLines;
	private int playCount;
	private Form form;
	private TextField nameField;
	private TextField thirdField;
	private TextField secondField;
	private TextField inputField;
	private ChoiceGroup choiceGroup;
	private String[] fieldKeys;
	private int columns;
	private int rows;
	private int cellWidth;
	private int cellHeight;
	private int selectedIndex;
	private int headerHeight;
	private int footerY;
	private int footerHeight;
	/**
	 * Page kind in state 26, set by the show* methods: 0 grid, 1 list, 3 form, 4 text, 5 table, 6
	 * input, 7 progress. onKey, commandAction and paintOverlay switch on it.
	 */
	private int overlayMode;
	/**
	 * Per-item selection sent with command 101. showGrid and showList size it to their items;
	 * pages without selection set it to null.
	 */
	private boolean[] selectedFlags;
	/**
	 * Maps an image number given to showGrid to an index into Assets.fileNames, so image 0 loads
	 * file entry 12 and image 3 loads entry 10.
	 */
	private int[] spriteIndexMap = new int[] { 12, 13, 15, 10, 11, 8, 14, 16, 19, 17, 18, 9 };
	private int choiceIndex;
	/**
	 * True while the state 28 name dialog is open; onPause refuses to push the pause view then.
	 */
	private boolean busy;

	static {
		// Defaults used until onAction 12 phase 1 recomputes iconY and onAction 15 recomputes
		// tickCount.
		iconY = 86;
		tickCount = 12;
	}

	/**
	 * Builds only what the first states need: resources, the record store, the language table and
	 * the text painter. The game screens are created later in onAction 12.
	 */
	public RaceGame() {
		super(11);
		setResources(Assets.fileNames, Assets.sizes, Assets.counts, Assets.offsets);
		setResourcePrefix("com/lannolor/deathrace");
		stageFlags = new int[3];
		bonusFlags = new int[3];
		smsApi = com.lannolor.agave.ServiceFactory.getInstance();
		context = smsApi.createSink();
		Theme.init(context);
		SpriteAnimation.setDecoder(context);
		// All profile records live in this one store; its isEmpty result just below decides
		// firstRun.
		recordStore = smsApi.createMessage("dthrace");
		effects = new Level();
		// An empty store is the first run: firstRun is set, language 7 is the default, and the
		// setup in enterAction 12 creates and saves a fresh profile.
		if (recordStore.isEmpty()) {
			firstRun = true;
			languageIndex = 7;
		} else {
			firstRun = false;
			// Record 0 holds the language index, written by saveGameId.
			languageIndex = recordStore.readInt(0);
		}
		// languageCount counts the languages registered below (eight). A value above 1 enables
		// the language screens and language menu entries.
		languageCount = 0;
		// Each language is registered by id with its own string frame offsets. The increment
		// before each registration keeps languageCount equal to the number registered.
		setFrameOffsets(new int[] { 97 });
		languageCount++;
		addLanguage(7);
		addLanguageStrings(7, new int[] { 97 });
		languageCount++;
		addLanguage(1);
		addLanguageStrings(1, new int[] { 126 });
		languageCount++;
		addLanguage(9);
		addLanguageStrings(9, new int[] { 119 });
		languageCount++;
		addLanguage(5);
		addLanguageStrings(5, new int[] { 125 });
		languageCount++;
		addLanguage(14);
		addLanguageStrings(14, new int[] { 125 });
		languageCount++;
		addLanguage(4);
		addLanguageStrings(4, new int[] { 122 });
		languageCount++;
		addLanguage(8);
		addLanguageStrings(8, new int[] { 97 });
		languageCount++;
		addLanguage(11);
		addLanguageStrings(11, new int[] { 97 });
		// Called only after the last language is registered and before the string table is loaded.
		buildFrameMaps();
		loadStringTable("com/lannolor/deathrace", context);
		softkeys = createSprite(98);
		// The text painter uses frame offset and map 0 and then switches to the stored language.
		textPainter = Theme.create(getFrameOffset(0), getFrameMap(0), -1);
		textPainter.setLanguage(languageIndex);
		// System face, plain style, small size: the MIDP constants FACE_SYSTEM, STYLE_PLAIN and
		// SIZE_SMALL.
		font = Font.getFont(0, 0, 8);
		setSceneId(0);
	}

	/**
	 * Level.release runs first for every state. effects.select then gets the same state, slot and
	 * level, and each case loads the sprites its state draws.
	 */
	private void enterState(int state, int slot, int level) {
		Level.release();
		switch (state) {
			// State 15 runs once, from onAction 12 phase 1. It creates the static sprites the rest
			// of the game shares; wheelSprite and coinSprite are frames 1 and 0 of resource 169.
			case 15 :
				effects.select(state, slot, level);
				(wheelSprite = createSprite(169)).setFrame(1);
				(coinSprite = createSprite(169)).setFrame(0);
				(topBar = createSprite(29)).setPosition(0, 0);
				(bottomBar = createSprite(45)).setPosition(0, bottomY);
				flagSprite = createSprite(113);
				roadTile = createSprite(152);
				carSprite = createSprite(170);
				obstacleSprite = createSprite(165);
				gridTile = createSprite(48);
				return;
			// Menu state: all three cars load their menu sprites so the garage can show any of
			// them, followed by garage, track menu, scoreboard and ring sprites.
			case 17 :
				Level.loadOne(60);
				Level.loadOne(52);
				Level.loadOne(56);
				effects.select(state, slot, level);
				RaceCar[] cars = raceScreen.getCars();
				for (int i = 0; i < cars.length; i++) {
					cars[i].loadSprite(17);
				}
				createSprite(70);
				garage.loadSprites();
				driveMenu.load();
				scoreboard.loadSprites();
				RingMenu.loadSprites(17);
				return;
			// Race state, entered from onAction 18 right after exitState(17). It starts raceScreen
			// and initialises the shop.
			case 18 :
				effects.select(state, slot, level);
				raceScreen.start();
				shop.Init();
				RingMenu.loadSprites(18);
				break;
			default :
				break;
		}
	}

	/**
	 * Counterpart of enterState; effects.deselect runs before the state's own release.
	 */
	private void exitState(int state, int slot, int level) {
		effects.deselect(state, slot, level);
		switch (state) {
			case 17 :
				RaceCar[] cars = raceScreen.getCars();
				int selectedCar = garage.getCurrentSlot();
				// the car chosen for the race keeps its sprites
				for (int i = 0; i < cars.length; i++) {
					if (i != selectedCar) {
						cars[i].unloadSprite(17);
					}
				}
				// Drops the options menu's icon row. onAction 30, 203 and 204 each rebuild row 0
				// with a new SpriteItem before that menu is shown again.
				optionsMenu.getItems()[0] = null;
				garage.releaseSprites();
				driveMenu.unload();
				scoreboard.releaseSprites();
				RingMenu.releaseSprites(17);
				return;
			case 18 :
				// Stops the race and releases the shop before the menu state is loaded again.
				raceScreen.stop();
				shop.Release();
				RingMenu.releaseSprites(18);
				break;
			default :
				break;
		}
	}

	/**
	 * Static bridge so classes without a RaceGame reference can create sprites.
	 */
	public static Sprite getFrameSprite(int frame) {
		return createSprite(frame);
	}

	public static ObjectVector openTable(String a, String b) {
		return splitString(a, b);
	}

	/**
	 * Re-applies languageIndex after a language change or profile reset. Billing gets the region
	 * number from mapStageToTrack, and every component that caches translated names reloads them.
	 * A failing setRegion is only printed, so the names still reload.
	 */
	private void startNewGame() {
		textPainter.setLanguage(languageIndex);
		try {
			billing.setRegion(mapStageToTrack(languageIndex));
		} catch (Exception e) {
			e.printStackTrace();
		}
		shop.LoadNames();
		driveMenu.loadTrackNames();
		garage.initCategoryNames();
		PickupHud.initNames();
		dialog = new InputForm("", strings[96], strings[227], strings[139]);
	}

	/**
	 * Action 1 replays the player's selected tune; actions 2 and 3 both go through onPause.
	 */
	public final void handleAction(int action) {
		switch (action) {
			case 1 :
				midiPlayer.play(midiPlayer.getSelectedIndex(), -1, true);
				break;
			case 2 :
				onPause();
				break;
			case 3 :
				onPause();
				break;
		}
	}

	public final synchronized void onStart() {
	}

	/**
	 * Pushes the pause view 2 only when it is not already shown, the app has focus, and the game
	 * is not starting up (11, 12), in the name dialog (28 or busy), or in or heading to the store
	 * (26). Key 89 on view 2 pops it again.
	 */
	public final synchronized void onPause() {
		if (getViewCurrent() != 2 && isFocused() && getClockCurrent() != 11
				&& getClockCurrent() != 12
				&& getClockCurrent() != 28 && !busy
				&& getClockCurrent() != 26
				&& getClockTarget() != 26) {
			pushScene(2, -1);
		}
	}

	/**
	 * Shows a purchase result, where 1 is success. hintText gets strings[167] with the cost of the
	 * flow named by menuState, or strings[168] otherwise, and state 21 opens with action 104,
	 * which copies the text into infoMenu. Example: menuState 73 and code 1 put
	 * shop.getPurchaseMessage() in place of "[COST]" and call shop.confirmSelection(true).
	 */
	public final void onCode(int code) {
		boolean yes;
		if (yes = code == 1) {
			if (menuState == 29) {
				hintText = replaceFirst(strings[167], "[COST]", garage.getCostText());
			} else if (menuState == 73) {
				hintText = replaceFirst(strings[167], "[COST]", shop.getPurchaseMessage());
			} else if (menuState == 200) {
				hintText = replaceFirst(strings[167], "[COST]", costText);
			}
		} else {
			hintText = strings[168];
		}
		// Restores the normal inset before the info screen is laid out.
		margin = screenWidth / 12;
		scheduleClock(21, 104, 0, false);
		switch (menuState) {
			case 27 :
				// A track purchase leaves nothing pending in the track menu, whatever the result.
				driveMenu.clearPending();
				break;
			case 29 :
				garage.confirm(yes);
				// Each successful garage purchase raises bonusCount, and the new value is saved
				// straight away in record 18.
				if (yes) {
					bonusCount++;
					recordStore.writeInt(bonusCount, 18);
				}
				break;
			case 73 :
				shop.confirmSelection(yes);
				break;
		}
		lastWasYes = yes;
	}

	/**
	 * Shows an incoming message in view 22 as sender plus text. Action 125 loads it into infoMenu,
	 * and key 89 pops the view.
	 */
	public final void onMessage(String sender, String text) {
		hintText = new StringBuffer().append("Addres: ").append(sender).append(". ").append(text).toString();
		pushScene(22, 125);
	}

	public final void notifyStatus(int code, String msg) {
	}

	public final void notifyProgress(int current, int max) {
	}

	/**
	 * Chooses the screen after a race result or a declined pack offer. The order matters: a
	 * finished season wins over a failed qualification, which wins over moving on. Example: not
	 * qualified, finish place 4, season open gives state 30 with param 1, whose key 89 opens the
	 * garage.
	 */
	private void checkRaceEnd() {
		// 0 while the season is open and the player qualified or finished below place 3; only then
		// can the timer branch apply.
		int raceOver = !raceScreen.isSeasonComplete() && (raceScreen.hasQualified() || raceScreen.getFinishPlace() < 3) ? 0 : 1;
		if (raceTimer <= 0 && raceOver == 0 && raceScreen.getAttempts() != 0) {
			if (getClockCurrent() == 18) {
				scheduleClock(201, -1, 1, true);
				return;
			}
			scheduleClock(201, -1, 1, false);
			return;
		}
		if (raceScreen.isSeasonComplete()) {
			scheduleClock(30, -1, 0, true);
			// Finishing the season adds 100 to the funds before the final page is shown.
			ShopScreen.setFunds(ShopScreen.getFunds() + 100, true);
			return;
		}
		if (!raceScreen.hasQualified() && raceScreen.getFinishPlace() >= 3) {
			scheduleClock(30, -1, 1, true);
			return;
		}
		// With a following track, param 2 makes onAction 27 select the current track; param 1
		// selects the track menu's last index.
		if (raceScreen.hasNextTrack()) {
			scheduleClock(27, -1, 2, true);
			return;
		}
		scheduleClock(27, -1, 1, true);
	}

	/**
	 * Same decision as checkRaceEnd without the timer branch, used from state 201; it never
	 * schedules 201 itself.
	 */
	private void checkRaceOver() {
		if (raceScreen.isSeasonComplete()) {
			scheduleClock(30, -1, 0, false);
			ShopScreen.setFunds(ShopScreen.getFunds() + 100, true);
			return;
		}
		if (!raceScreen.hasQualified() && raceScreen.getFinishPlace() >= 3) {
			scheduleClock(30, -1, 1, false);
			return;
		}
		if (raceScreen.hasNextTrack()) {
			scheduleClock(27, -1, 2, true);
			return;
		}
		scheduleClock(27, -1, 1, true);
	}

	public final void onTick(long elapsed) {
		Math.max(1L, elapsed);
	}

	/**
	 * Maps a menu id to its localized title. Ids 48 and 64, the music toggles, get the music label
	 * plus the on or off word, and unknown ids return null.
	 */
	protected final String getTitle(int index) {
		switch (index) {
			case 31 :
				return strings[12];
			case 32 :
				return strings[0];
			case 33 :
				return strings[347];
			case 34 :
				return strings[5];
			case 35 :
				return strings[6];
			case 36 :
				return strings[33];
			case 37 :
				return strings[48];
			case 38 :
				return strings[32];
			case 39 :
				return strings[47];
			case 40 :
				return strings[48];
			case 41 :
				return strings[283];
			case 42 :
				return strings[286];
			case 43 :
				return strings[50];
			case 44 :
				return strings[14];
			case 45 :
				return strings[7];
			case 46 :
				return strings[13];
			case 47 :
				return strings[4];
			case 48 :
				return new StringBuffer().append(strings[3]).append(" ").append(midiPlayer.isEnabled()
						? strings[16]
						: strings[17]).toString();
			case 50 :
				return strings[335];
			case 51 :
				return strings[225];
			case 61 :
				return strings[15];
			case 62 :
				return strings[10];
			case 63 :
				return strings[11];
			case 64 :
				return new StringBuffer().append(strings[3]).append(" ").append(midiPlayer.isEnabled()
						? strings[16]
						: strings[17]).toString();
			case 65 :
				return strings[12];
			case 66 :
				return strings[14];
			case 68 :
				return strings[4];
			case 69 :
				return strings[148];
			default :
				return null;
		}
	}

	/**
	 * Loads the shared menu with the content of one menu id. Ring screens read an int array four
	 * values at a time (i << 2 is i * 4), and each group becomes one ToggleItem, so 28 values give
	 * 7 entries. The ToggleItem array is sized by the label count of the id, and the ring is then
	 * centred at centerX, centerY.
	 */
	private void switchScreen(int id) {
		int oldId = screenId;
		if (screenId == id) {
			return;
		}
		screenId = id;
		switch (id) {
			// Main ring. Its seven groups match the six ids set for menu 31 in setup plus entry 50
			// added at position 5.
			case 31 : {
				int[] items = new int[] { 1, 0, 2, 0, 1, 3, 2, 3, 1, 8, 2, 8,
						1, 4, 2, 4, 1, 5, 2, 5, 1, 20, 2, 17, 1, 9, 2, 9 };
				ToggleItem[] menuItems = new ToggleItem[getLabels(id).length];
				for (int i = 0; i < items.length / 4; i++) {
					menuItems[i] = new ToggleItem(items[(i << 2)],
							items[(i << 2) + 1],
							items[(i << 2) + 2],
							items[(i << 2) + 3],
							100);
				}
				((RingMenu) menu).setupRing(menuItems,
						itemSpacing,
						getLabels(id),
						getTitle(id),
						1,
						font,
						textPainter);
				// Coming back from the track menu (27) or a race (18) resets the ring layout;
				// other returns keep its last rotation.
				if (getClockPrevious() == 27 || getClockPrevious() == 18) {
					((RingMenu) menu).resetLayout();
				}
				// iconSize comes from the selected entry's first cell. The ring centre sits
				// itemSpacing below the icon's middle: iconY 90, iconSize 40 and itemSpacing 85
				// give centerY 90 + 20 + 85 = 195.
				iconSize = ((RingMenu) menu).getItems()[((RingMenu) menu).getSelectedIndex()].getCell(0).getWidth();
				iconX = screenCenterX - iconSize / 2;
				centerX = screenCenterX;
				centerY = iconY + iconSize / 2 + itemSpacing;
				((RingMenu) menu).setCenter(centerX, centerY);
				// Returning from a child screen restores the selection that led there.
				if (getClockPreviousFrom() != -1) {
					menu.setSelectedIndex(restoreSelection(getClockPreviousFrom()));
					return;
				}
				break;
			}
			case 32 : {
				int[] items = new int[] { 1, 1, 2, 1, 1, 11, 2, 11 };
				ToggleItem[] menuItems = new ToggleItem[getLabels(id).length];
				for (int i = 0; i < items.length / 4; i++) {
					menuItems[i] = new ToggleItem(items[i << 2],
							items[(i << 2) + 1],
							items[(i << 2) + 2],
							items[(i << 2) + 3],
							100);
				}
				((RingMenu) menu).setupRing(menuItems,
						itemSpacing,
						getLabels(id),
						getTitle(id),
						1,
						font,
						textPainter);
				// Only the return from the name dialog (28) resets this ring.
				if (getClockPrevious() == 28) {
					((RingMenu) menu).resetLayout();
				}
				((RingMenu) menu).setCenter(centerX, centerY);
				return;
			}
			// High scores: the ring is hidden and the scoreboard opens on category 0.
			case 33 :
				((RingMenu) menu).disableRing(false);
				bottomBar.setPosition(0, bottomY);
				scoreboard.showCategory(0);
				return;
			case 34 : {
				int[] items = new int[] { 1, 7, 2, 7, 1, 19, 2, 16, 1, 6, 2, 6 };
				ToggleItem[] menuItems = new ToggleItem[getLabels(id).length];
				for (int i = 0; i < items.length / 4; i++) {
					menuItems[i] = new ToggleItem(items[i << 2],
							items[(i << 2) + 1],
							items[(i << 2) + 2],
							items[(i << 2) + 3],
							100);
				}
				((RingMenu) menu).setupRing(menuItems,
						itemSpacing,
						getLabels(id),
						getTitle(id),
						1,
						font,
						textPainter);
				// Returning from a submenu highlights the entry that opened it. setMenuItems(34,
				// {38, 36, 35}) puts 35 at index 2 and 36 at index 1.
				if (oldId == 35) {
					menu.setSelectedIndex(2);
				}
				if (oldId == 36) {
					menu.setSelectedIndex(1);
				}
				margin = 5;
				((RingMenu) menu).setCenter(centerX, centerY);
				return;
			}
			// Text screen with strings[34], the string that carries the version. It is laid out 2
			// pixels narrower than screens 36 and 38.
			case 35 :
				bottomBar.setPosition(0, bottomY);
				((RingMenu) menu).disableRing(false);
				menu.layout(screenWidth - 7 - margin - 2, menuBottom - menuY);
				ItemMenu.highlightColor = -10724001;
				menu.setTextWithTitle(strings[34],
						getTitle(id),
						1,
						font,
						textPainter,
						65);
				menu.setHeader(null);
				menu.setColors(-1, -1);
				break;
			case 36 : {
				bottomBar.setPosition(0, bottomY);
				((RingMenu) menu).disableRing(false);
				menu.layout(screenWidth - 7 - margin, menuBottom - menuY);
				ItemMenu.highlightColor = -10724001;
				// Two strings joined by a blank line make one scrolling text.
				String aboutText = new StringBuffer().append(strings[252]).append("\n\n").append(strings[116]).toString();
				menu.setTextWithTitle(aboutText,
						getTitle(id),
						1,
						font,
						textPainter,
						65);
				menu.setText("", 1, font, textPainter, 65);
				menu.setColors(-1, -1);
				menu.setHeader(null);
				menu.alignItems(2);
				return;
			}
			case 37 :
				menu.setItemsWithTitle(new String[] { strings[49] },
						getTitle(id),
						1,
						font,
						textPainter,
						68);
				return;
			case 38 :
				bottomBar.setPosition(0, bottomY);
				((RingMenu) menu).disableRing(false);
				menu.layout(screenWidth - 7 - margin, menuBottom - menuY);
				ItemMenu.highlightColor = -10724001;
				menu.setTextWithTitle(strings[115],
						getTitle(id),
						1,
						font,
						textPainter,
						65);
				menu.setText("", 1, font, textPainter, 65);
				menu.setColors(-1, -1);
				menu.setHeader(null);
				menu.alignItems(2);
				return;
			case 44 : {
				// The music entry's frames follow the player's state: 16 and 13 when on, 17 and 14
				// when off. The key handlers swap the same pairs when music is toggled.
				int musicFrame = midiPlayer.isEnabled() ? 16 : 17;
				int musicFrameSelected = midiPlayer.isEnabled() ? 13 : 14;
				int[] items = new int[] { 1, 11, 2, 11, 1, musicFrame, 2, musicFrameSelected, 1, 18, 2, 15 };
				ToggleItem[] menuItems = new ToggleItem[getLabels(id).length];
				for (int i = 0; i < items.length / 4; i++) {
					menuItems[i] = new ToggleItem(items[i << 2],
							items[(i << 2) + 1],
							items[(i << 2) + 2],
							items[(i << 2) + 3],
							100);
				}
				((RingMenu) menu).setupRing(menuItems,
						itemSpacing,
						getLabels(id),
						getTitle(id),
						1,
						font,
						textPainter);
				// Coming back from the language list selects index 2, where entry 47 follows 46
				// and 48.
				if (getClockPreviousFrom() == 47) {
					menu.setSelectedIndex(2);
				}
				((RingMenu) menu).setCenter(centerX, centerY);
				return;
			}
			case 47 : {
				String[] lines = getLanguageNames();
				((RingMenu) menu).disableRing(false);
				margin = screenWidth / 12;
				// The language list spans the screen minus a margin on both sides: 240 - 40 = 200
				// pixels on a 240-wide screen.
				menu.layout(screenWidth - (margin << 1), menuBottom - menuY);
				menu.setColor(-8355712);
				ItemMenu.highlightColor = -10724001;
				menu.setItemsWithTitle(lines,
						null,
						1,
						font,
						textPainter,
						65);
				menu.setHeader(null);
				menu.setColors(-1, -1);
				return;
			}
			case 61 : {
				// Pause ring. The groups line up with the ids 62, 63, 69, 66 and 65 set for menu
				// 61.
				int[] items = new int[] { 1, 2, 2, 2, 1, 11, 2, 11, 1, 21, 2, 18, 1,
						4, 2, 4, 1, 10, 2, 10 };
				ToggleItem[] menuItems = new ToggleItem[getLabels(id).length];
				for (int i = 0; i < items.length / 4; i++) {
					menuItems[i] = new ToggleItem(items[i << 2],
							items[(i << 2) + 1],
							items[(i << 2) + 2],
							items[(i << 2) + 3],
							100);
				}
				((RingMenu) menu).setupRing(menuItems,
						itemSpacing,
						getLabels(id),
						getTitle(id),
						1,
						font,
						textPainter);
				// Entry 66 is at index 3 of {62, 63, 69, 66, 65}.
				if (oldId == 66) {
					menu.setSelectedIndex(3);
				}
				iconSize = ((RingMenu) menu).getItems()[((RingMenu) menu).getSelectedIndex()].getCell(0).getWidth();
				iconX = screenCenterX - iconSize / 2;
				centerX = screenCenterX;
				centerY = iconY + iconSize / 2 + itemSpacing;
				((RingMenu) menu).setCenter(centerX, centerY);
				return;
			}
			case 66 : {
				int musicFrame = midiPlayer.isEnabled() ? 16 : 17;
				int musicFrameSelected = midiPlayer.isEnabled() ? 13 : 14;
				int[] items = new int[] { 1, musicFrame, 2, musicFrameSelected, 1, 18, 2, 15 };
				ToggleItem[] menuItems = new ToggleItem[getLabels(id).length];
				for (int i = 0; i < items.length / 4; i++) {
					menuItems[i] = new ToggleItem(items[i << 2],
							items[(i << 2) + 1],
							items[(i << 2) + 2],
							items[(i << 2) + 3],
							100);
				}
				((RingMenu) menu).setupRing(menuItems,
						itemSpacing,
						getLabels(id),
						getTitle(id),
						1,
						font,
						textPainter);
				// Entry 68 is added after 64, so it sits at index 1.
				if (oldId == 68) {
					menu.setSelectedIndex(1);
				}
				((RingMenu) menu).setCenter(centerX, centerY);
				return;
			}
			case 68 : {
				String[] lines = getLanguageNames();
				menu.setColor(-8355712);
				// The in-race language list uses the same grey for highlight and text.
				ItemMenu.highlightColor = -8355712;
				menu.setItemsWithTitle(lines,
						null,
						1,
						font,
						textPainter,
						65);
				menu.setHeader(null);
				menu.setColors(-1, -1);
				return;
			}
			default :
				break;
		}
	}

	/**
	 * Restores the profile from the store in a fixed order, with addClockTime called between the
	 * steps. It expects records 8, 9, 10 and 17 to be present, which first-run saveGame and the
	 * migration below guarantee.
	 */
	private void loadGame() {
		profileName = recordStore.read(1);
		// A missing name record is treated as no profile.
		if (profileName == null) {
			profileName = "";
		}
		addClockTime(2);
		scoreboard.load(recordStore);
		scoreboard.setPlayerName(profileName, false);
		addClockTime(2);
		ShopScreen.setFunds(recordStore.readInt(6), false);
		addClockTime(2);
		RaceCar[] cars;
		(cars = raceScreen.getCars())[0].load(recordStore, 11);
		cars[1].load(recordStore, 12);
		cars[2].load(recordStore, 13);
		addClockTime(2);
		garage.load(recordStore.read(7));
		addClockTime(2);
		// Record 8 holds one '0' or '1' per car; only as many flags as the string has characters
		// are changed.
		boolean[] carsUnlocked = raceScreen.getCarsUnlocked();
		String carFlags = recordStore.read(8);
		for (int i = 0; i < carFlags.length(); i++) {
			carsUnlocked[i] = carFlags.charAt(i) == '1';
		}
		addClockTime(2);
		// Record 9 is the comma list written by saveBonusFlags: three stage digits, three bonus
		// digits, then for each of 15 tracks a score and three medal values. The six flags are
		// read at indices 0 to 10, so each must be a single digit.
		String stats = recordStore.read(9);
		stageFlags[0] = Character.digit(stats.charAt(0), 10);
		stageFlags[1] = Character.digit(stats.charAt(2), 10);
		stageFlags[2] = Character.digit(stats.charAt(4), 10);
		bonusFlags[0] = Character.digit(stats.charAt(6), 10);
		bonusFlags[1] = Character.digit(stats.charAt(8), 10);
		bonusFlags[2] = Character.digit(stats.charAt(10), 10);
		int[] scores = new int[15];
		int[] medals = new int[45];
		// The comma after the sixth flag is at index 11, found by searching from 10; each value is
		// then the text between two commas. Example: "0,0,0,0,0,0,120,3,2,1,..." gives scores[0] =
		// 120 and medals 3, 2 and 1.
		int position = stats.indexOf(",", 10);
		for (int i = 0; i < 15; i++) {
			int next = stats.indexOf(",", position + 1);
			scores[i] = Integer.parseInt(stats.substring(position + 1, next));
			position = next;
			for (int j = 0; j < 3; j++) {
				int end = stats.indexOf(",", position + 1);
				medals[i * 3 + j] = Integer.parseInt(stats.substring(position + 1, end));
				position = end;
			}
		}
		raceScreen.setTrackScores(scores);
		raceScreen.setTrackMedals(medals);
		addClockTime(2);
		// Record 10 holds one '0' or '1' per track and must have 15 characters.
		String trackFlags = recordStore.read(10);
		boolean[] tracksUnlocked = new boolean[15];
		for (int i = 0; i < tracksUnlocked.length; i++) {
			if (trackFlags.charAt(i) == '1') {
				tracksUnlocked[i] = true;
			} else {
				tracksUnlocked[i] = false;
			}
		}
		raceScreen.setTracksUnlocked(tracksUnlocked);
		addClockTime(2);
		String rewardData;
		// older saves keep the play count and track in other records; move them
		if ((rewardData = recordStore.read(17)) == null || rewardData.length() == 0) {
			// Record 15 is read as the old play count before it is overwritten with record 14's
			// old value, and 14 is read before it is reset to track 0. Seeding record 17 last
			// makes this branch run only once.
			String oldCount = recordStore.read(15);
			playCount = 0;
			if (oldCount != null && oldCount.length() > 0) {
				try {
					playCount = Integer.parseInt(oldCount);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			recordStore.write(String.valueOf(playCount), 16);
			String oldTrack;
			if ((oldTrack = recordStore.read(14)) != null && !oldTrack.equals("")) {
				recordStore.write(oldTrack, 15);
			} else {
				recordStore.write("", 15);
			}
			raceScreen.setTrackIndex(0);
			recordStore.writeInt(raceScreen.getTrackIndex(), 14);
			// Day count 0 and a date long past, so the next check sees more than one day gone and
			// offers rewardSteps[0] = 25.
			recordStore.write("0;1;1;1970;", 17);
		}
		raceScreen.setTrackIndex(recordStore.readInt(14));
		addClockTime(2);
		String count;
		if ((count = recordStore.read(16)) != null && count.length() > 0) {
			playCount = Integer.parseInt(count);
		}
		String rewardLine = recordStore.read(17);
		ObjectVector parts = new ObjectVector();
		int start = 0;
		// Splits on ';'. Each field, the year included, must be followed by a ';' to be collected.
		for (int end = rewardLine.indexOf(";"); end != -1; end = rewardLine.indexOf(";", start)) {
			parts.addElement(rewardLine.substring(start, end));
			start = end + 1;
		}
		rewardDay = Integer.parseInt((String) parts.elementAt(0));
		Calendar calendar;
		(calendar = Calendar.getInstance()).set(Calendar.DAY_OF_MONTH, Integer.parseInt((String) parts.elementAt(1)));
		calendar.set(Calendar.MONTH, Integer.parseInt((String) parts.elementAt(2)));
		calendar.set(Calendar.YEAR, Integer.parseInt((String) parts.elementAt(3)));
		Date lastDate = calendar.getTime();
		int reward = 0;
		Date today = Calendar.getInstance().getTime();
		// Both dates become whole days since the epoch by dividing milliseconds by 86400000; days
		// is 0 on the same day and 1 on the next.
		long lastDay = lastDate.getTime() / 86400000L;
		long days = today.getTime() / 86400000L - lastDay;
		// a daily reward grows on consecutive days and starts over after a gap
		if (days == 1L) {
			if (rewardDay >= rewardSteps.length) {
				rewardDay = 0;
			}
			reward = rewardSteps[rewardDay];
		} else if (days < 0L || days > 1L) {
			rewardDay = 0;
			reward = rewardSteps[rewardDay];
		}
		// Example: rewardDay 1 with the last claim yesterday gives 50. A claim already taken today
		// leaves 0, so no offer is shown. A gap of three days starts again at 25.
		pendingReward = reward;
		addClockTime(2);
		// Record 18, written after each confirmed garage purchase in onCode.
		bonusCount = recordStore.readInt(18);
		addClockTime(2);
	}

	private void resetCarFlags() {
		raceScreen.setCarsUnlocked(new boolean[3]);
	}

	/**
	 * Zeroes the six flags, all 15 track scores and the 45 medal values (three per track).
	 */
	private void resetStats() {
		stageFlags = new int[] { 0, 0, 0 };
		bonusFlags = new int[] { 0, 0, 0 };
		int[] scores = new int[15];
		int[] medals = new int[45];
		raceScreen.setTrackScores(scores);
		raceScreen.setTrackMedals(medals);
	}

	private void resetFlags() {
		raceScreen.setTracksUnlocked(new boolean[15]);
	}

	private void initCars() {
		RaceScreen.setupCars(raceScreen.getCars());
	}

	/**
	 * Returns the profile to defaults in memory only; callers follow it with saveGame. The
	 * language goes back to 7 with its default strings, and pendingReward is set to the first step
	 * only when no streak is running.
	 */
	private void resetProfile() {
		languageIndex = 7;
		loadDefaultStrings(7, "com/lannolor/deathrace", context);
		startNewGame();
		profileName = HighScores.emptyString();
		scoreboard.resetDefaults();
		ShopScreen.setFunds(0, false);
		initCars();
		// Only a first run resets the track index here; onResetConfirm sets the race level to 0
		// instead.
		if (firstRun) {
			raceScreen.setTrackIndex(0);
		}
		garage.initState();
		resetCarFlags();
		resetStats();
		resetFlags();
		if (rewardDay == 0) {
			pendingReward = rewardSteps[0];
		}
	}

	/**
	 * Writes every record in one pass. Record 15 is cleared, and record 17 is reset only while
	 * rewardDay is 0, so a running reward streak keeps its stored date.
	 */
	private void saveGame() {
		saveGameId();
		saveName();
		saveScoreboard();
		saveCoins();
		saveCarData();
		saveLockFlags();
		saveBonusFlags();
		saveTrackFlags();
		saveCarStats();
		saveTrackIndex();
		recordStore.write("", 15);
		recordStore.write(String.valueOf(playCount), 16);
		if (rewardDay == 0) {
			recordStore.write("0;1;1;1970;", 17);
		}
		recordStore.writeInt(bonusCount, 18);
	}

	private void saveGameId() {
		recordStore.writeInt(languageIndex, 0);
		addClockTime(1);
	}

	private void saveName() {
		// The name also goes to billing, which onLoaded and onResetConfirm read back with
		// getUserName.
		recordStore.write(profileName, 1);
		billing.setUserName(profileName);
	}

	/**
	 * One character per track from getLevelCleared; loadGame reads the same record back through
	 * setTracksUnlocked.
	 */
	private void saveTrackFlags() {
		String flags = "";
		for (int i = 0; i < 15; i++) {
			if (raceScreen.getLevelCleared()[i]) {
				flags = new StringBuffer().append(flags).append("1").toString();
			} else {
				flags = new StringBuffer().append(flags).append("0").toString();
			}
		}
		recordStore.write(flags, 10);
		addClockTime(1);
	}

	private void saveScoreboard() {
		scoreboard.save(recordStore);
	}

	/**
	 * Public so other screens can store the funds right after changing them.
	 */
	public final void saveCoins() {
		recordStore.writeInt(ShopScreen.getFunds(), 6);
		addClockTime(1);
	}

	public final void saveCarData() {
		recordStore.write(garage.serialize(), 7);
		addClockTime(1);
	}

	/**
	 * Builds the record 9 line that loadGame parses. Every value, the last one included, ends with
	 * a comma, which loadGame's indexOf needs to find the end of the final medal value.
	 */
	private void saveBonusFlags() {
		StringBuffer buffer = new StringBuffer();
		String delim = ",";
		for (int i = 0; i < stageFlags.length; i++) {
			buffer.append(stageFlags[i]).append(delim);
		}
		for (int i = 0; i < bonusFlags.length; i++) {
			buffer.append(bonusFlags[i]).append(delim);
		}
		// Four values per track, from the same arrays that loadGame fills through setTrackScores
		// and setTrackMedals.
		int[] scores = raceScreen.getUnlockProgress();
		int[] medals = raceScreen.getBestTimes();
		for (int i = 0; i < scores.length; i++) {
			buffer.append(scores[i]).append(delim);
			buffer.append(medals[i * 3]).append(delim);
			buffer.append(medals[i * 3 + 1]).append(delim);
			buffer.append(medals[i * 3 + 2]).append(delim);
		}
		recordStore.write(buffer.toString(), 9);
		addClockTime(2);
	}

	/**
	 * One '1' or '0' per car, in slot order, into record 8.
	 */
	private void saveLockFlags() {
		String flags = "";
		boolean[] locks = raceScreen.getCarsUnlocked();
		for (int i = 0; i < locks.length; i++) {
			flags = new StringBuffer().append(flags)
					.append(locks[i] ? "1" : "0").toString();
		}
		recordStore.write(flags, 8);
		addClockTime(1);
	}

	private void saveCarStats() {
		RaceCar[] cars;
		(cars = raceScreen.getCars())[0].save(recordStore, 11);
		cars[1].save(recordStore, 12);
		cars[2].save(recordStore, 13);
		addClockTime(1);
	}

	private void saveTrackIndex() {
		recordStore.writeInt(raceScreen.getTrackIndex(), 14);
	}

	public final void onStringsLoaded() {
		// Runs after a string table is loaded, so the version stays in the about text after a
		// language change.
		strings[34] = replaceFirst(strings[34], "[Ver]", version);
	}

	/**
	 * Starts the splash from the sound question: param 1 when one of the confirm keys was pressed,
	 * 2 for key 90.
	 */
	private void startSplash(boolean soundOn) {
		if (soundOn) {
			scheduleClock(15, 91, 1, true);
			return;
		}
		scheduleClock(15, 91, 2, true);
	}

	/**
	 * Routes one key event: views 2 and 22 first, otherwise by clock state and then by
	 * getClockFrom. In most states 50 and 85 move up, 56 and 87 down, 52 and 88 left and 54 and 86
	 * right; 53, 89 and 91 confirm, while 90 and 95 go back. Most actions need type 0, and the
	 * labelled breaks leave the nested switches early.
	 */
	public final void onKey(int key, int type) {
		switch (getViewCurrent()) {
			case 2 :
				if (type != 0) {
					return;
				}
				switch (key) {
					case 89 :
						popScene();
						break;
					default :
						break;
				}
				return;
			case 22 :
				if (type != 0) {
					return;
				}
				switch (key) {
					case 50 :
					case 56 :
					case 85 :
					case 87 :
						infoMenu.handleKey(key);
						return;
					case 89 :
						popScene();
						break;
					default :
						break;
				}
				return;
			default :
				states : switch (getClockCurrent()) {
					// Before focus arrives, keys 91 and 53 quit the app.
					case 11 :
						if (key != 91 && key != 53) {
							break;
						}
						exitApp();
						return;
					// Language list of the first run; confirming opens the sound question (14 from
					// 81).
					case 13 :
						if (type == 1) {
							return;
						}
						switch (key) {
							case 50 :
							case 56 :
							case 85 :
							case 87 :
								menu.handleKey(key);
								break states;
							case 53 :
							case 89 :
							case 91 :
								scheduleClock(14, 81, 1, true);
								break;
							default :
								break;
						}
						return;
					// Question screen. getClockFrom names the question, with 89 as yes and 90 as
					// no in most cases.
					case 14 :
						if (type != 0) {
							return;
						}
						confirm : switch (getClockFrom()) {
							case 81 :
								switch (key) {
									case 53 :
									case 89 :
									case 91 :
										startSplash(true);
										break confirm;
									case 90 :
										startSplash(false);
										break;
									default :
										break;
								}
								break states;
							// Reset question. Yes schedules menu 44 with param 1 and no with param
							// 2; onResetConfirm resets the profile only when its param is 1.
							case 82 :
								switch (key) {
									case 89 :
										scheduleClock(17, 44, 1, true);
										break confirm;
									case 90 :
										scheduleClock(17, 44, 2, false);
										break;
									default :
										break;
								}
								break states;
							// Exit question. Yes shows the reward summary (204), whose key 89
							// leads on to the exit state 19.
							case 83 :
								switch (key) {
									case 89 :
										scheduleClock(204, -1, 1, false);
										break confirm;
									case 90 :
										scheduleClock(17, 31, 2, false);
										break;
									default :
										break;
								}
								break states;
							// Track-purchase question. Yes starts the purchase state 23; no
							// returns to the flow named by menuState.
							case 86 :
								switch (key) {
									case 89 :
										scheduleClock(23, -1, 1, false);
										break;
									case 90 :
										switch (menuState) {
											case 18 :
												scheduleClock(27, -1, 1, false);
												break;
											case 27 :
												scheduleClock(27, -1, 1, false);
												driveMenu.clearPending();
												break;
											case 29 :
												scheduleClock(29, -1, 1, false);
												garage.confirm(false);
												break;
											case 73 :
												scheduleClock(18, 73, 1, false);
												shop.confirmSelection(false);
												break states;
											case 200 :
												checkRaceEnd();
												break;
											default :
												break states;
										}
										break;
									default :
										break states;
								}
								break;
							// Purchase confirmation. Yes starts state 23 with a product index: the
							// garage's pending index, shop tier 0, or -1 for the track pack, which
							// onAction 23 treats as a pack purchase.
							case 87 :
								switch (key) {
									case 89 :
										if (type == 0) {
											int product = 0;
											switch (menuState) {
												case 29 :
													product = garage.getPendingIndex();
													break;
												case 73 :
													product = ShopScreen.tierFor(0);
													break;
												case 200 :
													product = -1;
													break;
												default :
													break;
											}
											scheduleClock(23, -1, product, false);
											break states;
										}
										break;
									case 90 :
										if (type == 0) {
											switch (menuState) {
												case 29 :
													scheduleClock(29, -1, 1, false);
													break states;
												case 73 :
													shop.confirmSelection(false);
													scheduleClock(18, 73, 1, false);
													break states;
												case 200 :
													checkRaceEnd();
													break;
												default :
													break;
											}
										}
										break;
									default :
										break;
								}
								break;
							// New-game question; yes opens the name dialog (28), no returns to
							// menu 32.
							case 106 :
								switch (key) {
									case 89 :
										if (type == 0) {
											scheduleClock(28, -1, 0, false);
											break confirm;
										}
										break;
									case 90 :
										scheduleClock(17, 32, 2, false);
										break;
									default :
										break;
								}
								break states;
							default :
								break;
						}
						return;
					// Any key but 10 leaves the loading screen for the store state 26.
					case 16 :
						if (type == 0 && key != 10) {
							scheduleClock(26, -1, 1, true);
							return;
						}
						break;
					case 17 :
						if (type == 1) {
							return;
						}
						// On the high-score screen the scoreboard sees every key before the menu
						// handling below.
						if (getClockFrom() == 33) {
							scoreboard.handleKey(key, type);
						}
						switch (key) {
							// Keys 49 and 51 take entry 35 out of its group, or add it to the main
							// menu at position 4, and then reload the current screen.
							case 49 :
								if (type == 0) {
									removeFromGroup(35);
									switchScreen(getClockFrom());
									break states;
								}
								break;
							case 50 :
							case 52 :
							case 54 :
							case 56 :
							case 85 :
							case 86 :
							case 87 :
							case 88 :
								menu.handleKey(key);
								break states;
							case 51 :
								if (type == 0) {
									addMenuItem(31, 35, 4);
									switchScreen(getClockFrom());
									break states;
								}
								break;
							case 53 :
							case 89 :
							case 91 :
								// Confirming is ignored while the ring is still turning.
								// getMenuItem maps the highlighted index of screenId to a target
								// id, and -1 marks a leaf line such as one in the language list
								// 47.
								if (type == 0 && ((RingMenu) menu).isIdle()) {
									int next;
									if ((next = getMenuItem(screenId, menu.getSelectedIndex())) != -1) {
										switch (next) {
											// New game: without a name the dialog opens at once;
											// with a name the race-type ring 32 comes first.
											case 32 :
												if (profileName.equals("")) {
													scheduleClock(28, -1, 0, false);
													break;
												}
												scheduleClock(17, 32, 1, false);
												break;
											case 41 :
												scheduleClock(27, -1, 0, true);
												break;
											case 42 :
												scheduleClock(14, 106, 1, false);
												break;
											case 43 :
												// Quick race on slot 1 without the track menu.
												chosenSlot = 1;
												scheduleClock(18, 71, 2, true);
												break;
											case 45 :
												scheduleClock(14, 83, 1, false);
												break;
											case 46 :
												scheduleClock(14, 82, 1, false);
												break;
											// Music toggle: the player, the label and the icon
											// frames are updated together.
											case 48 :
												setMusicOn(!midiPlayer.isEnabled(), menu.getSelectedIndex());
												if (midiPlayer.isEnabled()) {
													((RingMenu) menu).setItemData(new int[] { 16, 13 }, menu.getSelectedIndex());
													break;
												}
												((RingMenu) menu).setItemData(new int[] { 17, 14 }, menu.getSelectedIndex());
												break;
											case 50 :
												scheduleClock(26, -1, 1, true);
												break;
											case 51 :
												scheduleClock(29, -1, 1, true);
												break;
											default :
												scheduleClock(17, next, 1, false);
												break;
										}
										break states;
									}
									switch (getClockFrom()) {
										case 47 :
											scheduleClock(17, 44, 0, false);
											break;
										default :
											break;
									}
									break states;
								}
								return;
							// Back goes to the parent group of screenId with param 2, which makes
							// its phase 1 restore the old selection.
							case 90 :
							case 95 : {
								if (type != 0) {
									return;
								}
								int parent;
								if ((parent = getGroupOf(screenId)) != -1) {
									scheduleClock(17, parent, 2, false);
								}
								break;
							}
							default :
								break;
						}
						return;
					case 18 :
						raceKeys : switch (getClockFrom()) {
							case 71 :
								// While paused, 89 opens the pause menu and 90 the shop. The shop
								// path sets cancelPending so that leaving the shop resumes
								// driving.
								if (raceScreen.isPaused()) {
									switch (key) {
										case 89 :
											if (type == 0) {
												scheduleClock(18, 72, 1, false);
												((RingMenu) menu).finishSpin(0, false);
												return;
											}
											break;
										case 90 :
											if (type == 0) {
												scheduleClock(18, 73, 1, false);
												cancelPending = true;
												return;
											}
											break;
										default :
											break;
									}
								}
								// After a finish, confirming moves to the next track and saves the
								// index at once. A challenge restarts its race instead.
								if (raceScreen.isWaiting()) {
									switch (key) {
										case 53 :
										case 89 :
										case 91 :
											if (type == 0 && !raceScreen.isChallenge()) {
												raceScreen.setTrackIndex(raceScreen.getTrackIndex() + 1);
												saveTrackIndex();
												// A pack other than 0, from the third track on, with
												// a qualification, first offers the pack purchase
												// (200).
												if (raceScreen.getPackId() != 0 && raceScreen.getTrackIndex() >= 2 && raceScreen.hasQualified()) {
													scheduleClock(200, -1, 1, true);
												} else {
													checkRaceEnd();
												}
											}
											if (type == 0 && raceScreen.isChallenge()) {
												scheduleClock(18, 71, 2, true);
											}
											break;
										// 90 restarts the same race with param 3, which keeps the
										// current raceType.
										case 90 :
											if (!raceScreen.isChallenge() && !raceScreen.isSeasonComplete()) {
												scheduleClock(18, 71, 3, true);
											}
											break;
										default :
											break;
									}
								}
								// raceScreen gets every key as well, after the handling above.
								raceScreen.onKey(key, type);
								break states;
							// Pause ring. 62 resumes, 63 restarts, 64 toggles music, 65 quits to
							// the main menu, 66 and 68 open sound and language, and 69 opens the
							// shop.
							case 72 :
								if (type == 1) {
									return;
								}
								switch (key) {
									case 50 :
									case 52 :
									case 54 :
									case 56 :
									case 85 :
									case 86 :
									case 87 :
									case 88 :
										menu.handleKey(key);
										break;
									case 53 :
									case 89 :
									case 91 :
										if (type == 0 && ((RingMenu) menu).isIdle()) {
											int next;
											if ((next = getMenuItem(screenId, menu.getSelectedIndex())) != -1) {
												switch (next) {
													case 62 :
														scheduleClock(18, 71, 1, false);
														break;
													case 63 :
														scheduleClock(18, 71, 3, true);
														((RingMenu) menu).finishSpin(0, false);
														break;
													case 64 :
														setMusicOn(!midiPlayer.isEnabled(), menu.getSelectedIndex());
														if (midiPlayer.isEnabled()) {
															((RingMenu) menu).setItemData(new int[] { 16, 13 }, menu.getSelectedIndex());
															break;
														}
														((RingMenu) menu).setItemData(new int[] { 17, 14 }, menu.getSelectedIndex());
														break;
													case 65 :
														// Sets the funds to their current value with the
														// second argument true before returning to the main
														// menu.
														ShopScreen.setFunds(ShopScreen.getFunds(), true);
														scheduleClock(17, 31, 1, true);
														break;
													case 66 :
														switchScreen(66);
														break;
													case 68 :
														switchScreen(68);
														break;
													case 69 :
														scheduleClock(18, 73, 1, false);
														break states;
													default :
														break states;
												}
												break raceKeys;
											}
											// A leaf line in the in-race language list loads that
											// language, saves it and returns to the sound ring.
											switch (screenId) {
												case 68 :
													loadLanguageStrings(menu.getSelectedText(), "com/lannolor/deathrace", context);
													startNewGame();
													saveGameId();
													switchScreen(66);
													break;
												default :
													break;
											}
											break;
										}
										return;
									// Back returns to the parent ring, or resumes the race from
									// the top of the pause ring.
									case 90 :
									case 95 : {
										if (type != 0) {
											return;
										}
										int parent;
										if ((parent = getGroupOf(screenId)) != -1) {
											switch (parent) {
												case 61 :
													switchScreen(61);
													break;
												case 66 :
													switchScreen(66);
													break;
												default :
													scheduleClock(18, 71, 1, false);
													break;
											}
											break;
										}
										if (screenId == 61) {
											scheduleClock(18, 71, 1, false);
										}
										break raceKeys;
									}
									default :
										break raceKeys;
								}
								break states;
							case 73 :
								switch (key) {
									case 89 :
										// A shop purchase needs a confirmation first, which
										// reports back here through menuState 73.
										if (shop.isWaitingForInput() && type == 0) {
											menuState = 73;
											scheduleClock(14, 87, 0, false);
										}
										break;
									case 90 :
									case 95 :
										// Leaving is blocked while the shop waits for a
										// confirmation or finishes a purchase.
										if (type == 0 && !shop.isConfirmPending() && !shop.isPurchaseComplete()) {
											if (cancelPending) {
												scheduleClock(18, 71, 1, false);
												cancelPending = false;
												return;
											}
											scheduleClock(18, 72, 1, false);
											return;
										}
										break;
									default :
										break;
								}
								shop.onKey(key, type);
								break states;
							default :
								break;
						}
						return;
					// Info screen after a purchase result; 89 continues the flow named by
					// menuState.
					case 21 :
						if (type != 0) {
							return;
						}
						switch (key) {
							case 50 :
							case 56 :
							case 85 :
							case 87 :
								infoMenu.handleKey(key);
								return;
							case 89 :
								switch (menuState) {
									case 18 :
										if (raceScreen.hasNextTrack()) {
											scheduleClock(27, -1, 2, true);
											return;
										}
										scheduleClock(27, -1, 1, true);
										return;
									case 27 :
										scheduleClock(27, -1, 1, true);
										return;
									case 29 :
										scheduleClock(29, -1, 1, true);
										return;
									case 73 :
										scheduleClock(18, 73, 1, false);
										return;
									case 200 :
										checkRaceEnd();
										break;
									default :
										break;
								}
								break;
							default :
								break;
						}
						break;
					case 26 :
						// Key types 1 and 2 are ignored, and so is every key on a progress page
						// (mode 7) unless an overlay is up.
						if (type != 1 && type != 2 && (overlayMode != 7 || overlayOn)) {
							if (overlayOn) {
								switch (key) {
									case 50 :
									case 56 :
									case 85 :
									case 87 :
										overlayMenu.handleKey(key);
										return;
									case 53 :
									case 89 :
									case 91 :
										if (hasChoice(101)) {
											billing.sendCommand(101);
											return;
										}
										break;
									case 90 :
										if (hasChoice(102)) {
											billing.sendCommand(102);
										}
										break;
									default :
										break;
								}
								return;
							}
							gridKeys : switch (key) {
								case 50 :
								case 85 :
									switch (overlayMode) {
										case 0 :
											// moving up from the first row wraps to the last one
											if (selectedIndex - columns < 0) {
												// Example: 10 thumbnails in 4 columns and 3 rows. Up
												// from index 1 goes to 9; up from 3 would be 11,
												// past the end, so it goes to 7 in the row before.
												if ((rows - 1) * columns + selectedIndex < thumbnails.length) {
													selectedIndex = (rows - 1) * columns + selectedIndex;
													break;
												}
												if (rows > 2) {
													selectedIndex = (rows - 2) * columns + selectedIndex;
													break;
												}
												break gridKeys;
											}
											selectedIndex -= columns;
											break;
										case 7 :
											break;
										default :
											carousel.handleKey(key);
											break;
									}
									break states;
								case 52 :
								case 88 :
									switch (overlayMode) {
										case 0 :
											// Left and right wrap around the whole list: left from
											// 0 goes to the last thumbnail.
											selectedIndex = (thumbnails.length + selectedIndex - 1) % thumbnails.length;
											break gridKeys;
										case 4 :
										case 5 :
											if (hasChoice(105)) {
												billing.sendCommand(105);
											}
											break;
										default :
											break;
									}
									break states;
								case 53 :
								case 89 :
								case 91 :
									switch (overlayMode) {
										case 0 :
											// Selecting marks one item and submits the whole
											// selection array with command 101.
											selectedFlags[selectedIndex] = true;
											billing.sendCommand(101, selectedFlags);
											break;
										case 1 :
											selectedFlags[carousel.getSelectedIndex()] = true;
											billing.sendCommand(101, selectedFlags);
											break;
										// In mode 2, keys 53 and 91 toggle the highlighted item's
										// check; 89 submits with 101, or with 107 when only 107 is
										// offered.
										case 2 :
											switch (key) {
												case 53 :
												case 91 : {
													boolean checked = carousel.getItem(carousel.getSelectedIndex()).getCell(0).isChecked();
													selectedFlags[carousel.getSelectedIndex()] = !checked;
													carousel.getItem(carousel.getSelectedIndex()).setEnabled(!checked);
													break;
												}
												case 89 :
													if (hasChoice(101)) {
														billing.sendCommand(101, selectedFlags);
														break gridKeys;
													}
													if (hasChoice(107)) {
														billing.sendCommand(107, selectedFlags);
														break gridKeys;
													}
													break;
												default :
													break;
											}
											break states;
										case 4 :
										case 5 :
											if (hasChoice(106)) {
												billing.sendCommand(106);
												break;
											}
											break states;
										// Input page: 89 submits the typed text under
										// fieldKeys[0], and 91 opens the native form for typing.
										case 6 :
											if (key == 89) {
												Hashtable values;
												(values = new Hashtable<>()).put(fieldKeys[0], inputField.getString());
												billing.sendCommand(107, values);
												break;
											}
											if (key == 91) {
												Main.getInstance().setView(form);
												break;
											}
											break states;
										default :
											break states;
									}
									break;
								case 54 :
								case 86 :
									switch (overlayMode) {
										case 0 :
											selectedIndex = (selectedIndex + 1) % thumbnails.length;
											break gridKeys;
										case 4 :
										case 5 :
											if (hasChoice(104)) {
												billing.sendCommand(104);
											}
											break;
										default :
											break;
									}
									break states;
								case 56 :
								case 87 :
									switch (overlayMode) {
										case 0 :
											// Down past the last row returns to the same column of
											// the first row: index 7 of 10 in 4 columns goes to 3.
											if (selectedIndex + columns >= thumbnails.length) {
												selectedIndex %= columns;
												break;
											}
											selectedIndex += columns;
											break;
										case 7 :
											break;
										default :
											carousel.handleKey(key);
											break;
									}
									break states;
								case 90 :
									// Back sends command 103 on every page except the grid.
									switch (overlayMode) {
										case 0 :
											break states;
										default :
											billing.sendCommand(103);
											break;
									}
									break;
								default :
									break;
							}
							return;
						}
						return;
					case 27 :
						switch (key) {
							case 53 :
							case 89 :
							case 91 :
								// The first track and a pending track purchase both open the
								// garage; the pending case also records menuState 27 for the
								// confirmation.
								if (type == 0 && driveMenu.isFirstTrack()) {
									driveMenu.setActive(true);
									scheduleClock(29, -1, 1, true);
								}
								if (driveMenu.isPending() && type == 0) {
									scheduleClock(29, -1, 1, true);
									menuState = 27;
									driveMenu.clearPending();
								}
								break;
							case 90 :
							case 95 :
								// The track menu can be left only in its states 0 and 4.
								if (type == 0 && (driveMenu.getState() == 0 || driveMenu.getState() == 4)) {
									scheduleClock(17, 31, 1, true);
									driveMenu.setActive(false);
									return;
								}
								break;
							default :
								break;
						}
						driveMenu.handleKey(key, type);
						// Once the track menu reports a choice, its cost and class become
						// chosenSlot and chosenLevel, and the race starts with param 2.
						if (driveMenu.isDone()) {
							chosenSlot = driveMenu.getSelectedCost();
							chosenLevel = driveMenu.getSelectedClass();
							scheduleClock(18, 71, 2, true);
							driveMenu.setActive(false);
							return;
						}
						break;
					case 29 :
						switch (key) {
							case 53 :
							case 89 :
							case 91 :
								// A finished garage choice asks for confirmation, reported back
								// through menuState 29.
								if (garage.isFinished() && type == 0) {
									menuState = 29;
									scheduleClock(14, 87, 0, false);
								}
								break;
							case 90 :
							case 95 :
								// Leaving an idle garage returns to the track menu when it opened
								// the garage and a name exists, otherwise to the main menu. The
								// car data and the upgrade flags are saved on the way out.
								if (garage.isIdle() && type == 0) {
									if (driveMenu.isActive() && !profileName.equals("")) {
										scheduleClock(27, -1, 0, true);
										driveMenu.setActive(false);
									} else {
										scheduleClock(17, 31, 1, true);
									}
									garage.clearLog();
									saveCarStats();
									// A category with at least one upgrade moves its flag from 0
									// to 1. Flags already at 2 keep that value, so each bonus is
									// granted once until resetStats.
									for (int i = 0; i < stageFlags.length; i++) {
										if (garage.getUpgradeCounts0()[i] > 0 && stageFlags[i] == 0) {
											stageFlags[i] = 1;
										}
									}
									for (int i = 0; i < bonusFlags.length; i++) {
										if (garage.getUpgradeCounts2()[i] > 0 && bonusFlags[i] == 0) {
											bonusFlags[i] = 1;
										}
									}
									saveBonusFlags();
									return;
								}
								break;
							default :
								break;
						}
						garage.onKey(key, type);
						return;
					case 30 :
						if (type == 1) {
							return;
						}
						switch (key) {
							case 50 :
							case 52 :
							case 54 :
							case 56 :
							case 85 :
							case 86 :
							case 87 :
							case 88 :
								optionsMenu.handleKey(key);
								break;
							case 89 :
								if (type == 0) {
									// choiceIndex is the param of onAction 30: 0 restarts the
									// track menu, other values open the garage.
									if (choiceIndex == 0) {
										driveMenu.restart();
										scheduleClock(27, -1, 1, true);
										break states;
									}
									scheduleClock(29, -1, 1, true);
									driveMenu.setActive(true);
									break states;
								}
								break;
							case 90 :
								if (type == 0) {
									if (raceScreen.hasNextTrack()) {
										scheduleClock(27, -1, 2, true);
										break states;
									}
									scheduleClock(27, -1, 1, true);
									break states;
								}
								break;
							default :
								break;
						}
						return;
					// Pack offer: 89 asks for confirmation with menuState 200, 90 declines through
					// checkRaceEnd.
					case 200 :
						switch (key) {
							case 50 :
							case 52 :
							case 54 :
							case 56 :
							case 85 :
							case 86 :
							case 87 :
							case 88 :
								infoMenu.handleKey(key);
								break;
							case 89 :
								if (type == 0) {
									menuState = 200;
									scheduleClock(14, 87, 0, false);
									break states;
								}
								break;
							case 90 :
								if (type == 0) {
									checkRaceEnd();
									break states;
								}
								break;
							default :
								break;
						}
						return;
					case 201 :
						switch (key) {
							case 50 :
							case 52 :
							case 54 :
							case 56 :
							case 85 :
							case 86 :
							case 87 :
							case 88 :
								infoMenu.handleKey(key);
								break;
							case 89 :
								if (type == 0) {
									checkRaceOver();
									break states;
								}
								break;
							case 90 :
								if (type == 0) {
									checkRaceOver();
									break states;
								}
								break;
							default :
								break;
						}
						return;
					case 202 :
						switch (key) {
							case 89 :
								if (type == 0) {
									// After the notice, a waiting daily reward is shown before the
									// main menu.
									if (pendingReward > 0) {
										scheduleClock(203, -1, 1, true);
										break states;
									}
									scheduleClock(17, 31, 1, true);
								}
								break;
							default :
								break;
						}
						return;
					case 203 :
						switch (key) {
							case 50 :
							case 52 :
							case 54 :
							case 56 :
							case 85 :
							case 86 :
							case 87 :
							case 88 :
								if (type == 0) {
									optionsMenu.handleKey(key);
								}
								break;
							case 89 :
								if (type == 0) {
									scheduleClock(17, 31, 1, true);
									break states;
								}
								break;
							default :
								break;
						}
						return;
					// Summary before quitting; 89 goes to the exit state 19.
					case 204 :
						switch (key) {
							case 89 :
								if (type == 0) {
									scheduleClock(19, -1, 1, false);
								}
								break;
							default :
								break;
						}
						return;
					default :
						break;
				}
				return;
		}
	}

	/**
	 * Per-frame logic of the current clock state; paint draws what it leaves behind.
	 */
	protected final void onUpdate() {
		switch (getClockCurrent()) {
			case 11 :
				// Waits until the app has focus before starting.
				if (isFocused()) {
					scheduleClock(12, -1, 1, false);
					return;
				}
				break;
			case 12 :
				// The language list is shown only on a first run with more than one language;
				// otherwise the sound question comes next.
				if (firstRun) {
					if (languageCount > 1) {
						scheduleClock(13, -1, 1, true);
						return;
					}
					scheduleClock(14, 81, 1, true);
					return;
				}
				scheduleClock(14, 81, 2, true);
				return;
			case 15 :
				if (splashReady) {
					// Example: 375 ms into the fade gives splashProgress = 375*100/750 = 50. After
					// 750 ms the loading state 16 follows, but only for the splash started from
					// 91.
					if (System.currentTimeMillis() - splashStart > 750L) {
						if (getClockFrom() == 91) {
							scheduleClock(16, -1, 1, false);
							return;
						}
						break;
					}
					splashProgress = (int) ((System.currentTimeMillis() - splashStart) * 100L) / 750;
					return;
				}
				// The logo is held 2250 ms, then the timer restarts for the fade.
				if (System.currentTimeMillis() - splashStart > 2250L) {
					splashStart = System.currentTimeMillis();
					splashReady = true;
					return;
				}
				break;
			case 16 :
				blinkCounter++;
				if (blinkCounter >= 5) {
					blinkCounter = 0;
					blinkOn = !blinkOn;
					return;
				}
				break;
			case 17 :
				if (getClockFrom() == 33) {
					scoreboard.refresh();
				}
				menu.refresh();
				return;
			case 18 :
				switch (getClockFrom()) {
					case 71 :
						raceScreen.update();
						return;
					case 72 :
						menu.refresh();
						// The flag sprite advances one frame per update and stops on its last
						// frame.
						if (flagSprite.getFrame() != flagSprite.getFrameSequenceLength() - 1) {
							flagSprite.nextFrame();
						}
						break;
					case 73 :
						return;
					default :
						break;
				}
				return;
			case 23 :
				transitionView.animateKnob();
				break;
			case 27 :
				driveMenu.update();
				// Track menu state 10 hands over to the garage.
				if (driveMenu.getState() == 10) {
					scheduleClock(29, -1, 1, true);
					driveMenu.setActive(true);
					return;
				}
				break;
			case 28 : {
				int result;
				// Dialog result 1 (accepted) opens the track menu, and 2 returns to ring 32.
				if ((result = dialog.getResult()) == 1) {
					scheduleClock(27, -1, 0, true);
					return;
				}
				if (result == 2) {
					scheduleClock(17, 32, 1, false);
					return;
				}
				break;
			}
			case 29 :
				// The same flag update as leaving the garage by key, done when the garage finishes on
				// its own.
				if (garage.isChoiceConfirmed(1)) {
					scheduleClock(27, -1, 1, false);
					driveMenu.setActive(false);
					garage.clearLog();
					saveCarStats();
					for (int i = 0; i < stageFlags.length; i++) {
						if (garage.getUpgradeCounts0()[i] > 0 && stageFlags[i] == 0) {
							stageFlags[i] = 1;
						}
					}
					for (int i = 0; i < bonusFlags.length; i++) {
						if (garage.getUpgradeCounts2()[i] > 0 && bonusFlags[i] == 0) {
							bonusFlags[i] = 1;
						}
					}
					saveBonusFlags();
					return;
				}
				garage.update();
				return;
			default :
				break;
		}
	}

	/**
	 * Entry and exit work for each clock or action id. For most ids phase 0 prepares and phase 1
	 * finishes or undoes, and param selects among variants, such as 2 for restoring a menu
	 * selection.
	 */
	public final void onAction(int id, int param, int phase) {
		switch (id) {
			// Pauses or resumes both the screen and raceScreen through setPaused.
			case 1 :
				switch (phase) {
					case 0 :
						setPaused(false);
						break;
					case 1 :
						setPaused(true);
						break;
					default :
						break;
				}
				return;
			case 2 :
				// Phase 0 silences music with index -1, the value setMusicOn also uses when music
				// is switched off, and moves a paused race to the pause menu. Phase 1 plays
				// midiTrack again.
				switch (phase) {
					case 0 :
						if (midiPlayer != null && midiPlayer.isEnabled()) {
							midiPlayer.play(-1, 0, false);
						}
						if (getClockCurrent() == 18 && getClockFrom() == 71 && raceScreen.isPaused()) {
							scheduleClock(18, 72, 1, false);
							((RingMenu) menu).finishSpin(0, false);
						}
						break;
					case 1 :
						if (midiPlayer != null && midiPlayer.isEnabled()) {
							midiPlayer.play(midiTrack, -1, false);
						}
						break;
					default :
						break;
				}
				return;
			case 3 :
				switch (phase) {
					case 0 :
						if (getClockCurrent() == 18 && getClockFrom() == 71 && raceScreen.isPaused()) {
							scheduleClock(18, 72, 1, false);
							((RingMenu) menu).finishSpin(0, false);
						}
						break;
					default :
						break;
				}
				return;
			case 4 :
				return;
			// Main setup. Phase 0 opens billing and the music player and builds the loading bar;
			// phase 1 builds the game.
			case 12 :
				switch (phase) {
					case 0 :
						bonusCount = 0;
						playCount = 0;
						try {
							billing = Billing.open(mapStageToTrack(languageIndex), 1);
						} catch (Exception e) {
							e.printStackTrace();
						}
						// Registered twice, once for each listener type billing accepts.
						billing.setListener((unnamed.ElementVisitor) this);
						billing.setListener((ScreenListener) this);
						try {
							// Loads the four tunes; a ClassNotFoundException is printed and setup
							// continues.
							midiPlayer = smsApi.getPlayer(1, midiTracks, context, 0);
							midiPlayer.setContentType("audio/midi");
							midiPlayer.setListener(this);
							midiPlayer.setVolume(midiVolume);
						} catch (ClassNotFoundException e) {
							e.printStackTrace();
						}
						loadingView = new LoadingBar(this,
								screenCenterX,
								0,
								1,
								strings[19],
								1,
								font,
								textPainter);
						loadingView.style = 1;
						loadingView.setColors(-1, -1, -4655873);
						loadingView.setAlignment(5);
						break;
					case 1 : {
						// Construction follows the dependencies: raceScreen is needed by the
						// garage, track menu and shop. enterState 15 must run before roadTile is
						// read for iconY below. driveMenu is then handed to raceScreen and the
						// garage.
						raceScreen = new RaceScreen(recordStore, this);
						enterState(15, -1, -1);
						raceScreen.setFont(font);
						addClockTime(2);
						garage = new ShopScreen(this, raceScreen, font, textPainter);
						addClockTime(1);
						driveMenu = new RaceTrackScreen(garage, raceScreen, font, textPainter);
						raceScreen.setLevelInfo(driveMenu);
						garage.setCatalog(driveMenu);
						addClockTime(1);
						shop = new ShopScreen2(font, textPainter, raceScreen);
						raceScreen.setListener(shop);
						addClockTime(1);
						scoreboard = HighScores.getInstance();
						scoreboard.setFont(font);
						dialog = new InputForm("",
								strings[96],
								strings[227],
								strings[139]);
						// A first run writes the defaults at once, so the store is no longer empty
						// at the next start.
						if (firstRun) {
							resetProfile();
							saveGame();
						} else {
							loadGame();
						}
						hudTop = 55 * screenHeight / 320;
						hudHeight = 45 * screenHeight / 320;
						iconY = hudTop + roadTile.getHeight() + 7 * screenHeight / 320;
						margin = screenWidth / 12;
						// itemSpacing scales with height but is capped when two spacings exceed
						// 70% of the width. On 240x400, 85*400/320 = 106 and 212 > 168, so it
						// becomes 85*240/240 = 85.
						if ((itemSpacing = 85 * screenHeight / 320) << 1 > screenWidth * 7 / 10) {
							itemSpacing = 85 * screenWidth / 240;
						}
						bottomY = 54;
						menuY = 54 + 6;
						// Resource 45 is the bottom bar; menus end 5 pixels above its lower edge.
						menuBottom = bottomY + resourceSizes[45][1] - 5;
						barHeight = 12 * screenHeight / 320;
						listY = (screenHeight << 2) / 5;
						menu = new RingMenu(screenWidth - 2 * margin, menuBottom - menuY, 172);
						menu.setSpacing(10);
						addClockTime(1);
						infoMenu = new ItemMenu(screenWidth - 2 * margin, menuBottom - menuY, 172);
						infoMenu.setSpacing(10);
						addClockTime(2);
						panelY = (screenHeight << 1) / 3;
						panelHeight = hudHeight;
						listMenu = new ItemMenu(screenWidth - 2 * margin, listY, 172);
						listMenu.setSpacing(10);
						addClockTime(2);
						// Menu tree: main 31, new game 32, settings 44, info 34, pause 61 and
						// pause sound 66. The language entries 47 and 68 are added only when more
						// than one language is registered.
						setMenuItems(31, new int[] { 32, 33, 51, 44, 34, 45 });
						addMenuItem(31, 50, 5);
						setMenuItems(32, new int[] { 41, 42 });
						addMenuItem(44, 46, -1);
						addMenuItem(44, 48, -1);
						if (languageCount > 1) {
							addMenuItem(44, 47, -1);
						}
						setMenuItems(34, new int[] { 38, 36, 35 });
						setMenuItems(61, new int[] { 62, 63, 69, 66, 65 });
						addMenuItem(66, 64, -1);
						if (languageCount > 1) {
							addMenuItem(66, 68, -1);
						}
						// Banner of the purchase state 23, animated by onUpdate and painted
						// centred at two thirds of the screen height.
						transitionView = new BounceBanner(this,
								screenWidth >> 1,
								screenHeight >> 1,
								2,
								strings[169],
								1,
								font,
								textPainter);
						transitionView.setPosition(screenWidth / 2,
								2 * screenHeight / 3);
						transitionView.style = 2;
						transitionView.setAlignment(5);
						transitionView.resize(155, 10);
						break;
					}
					default :
						break;
				}
				return;
			case 13 :
				switch (phase) {
					case 0 :
						switchScreen(47);
						break;
					case 1 :
						// Language picked on the first-run list: strings, names and the saved
						// language id are updated together.
						loadLanguageStrings(menu.getSelectedText(),
								"com/lannolor/deathrace",
								context);
						startNewGame();
						saveGameId();
						break;
					default :
						break;
				}
				return;
			case 14 :
				return;
			case 15 :
				switch (phase) {
					case 0 :
						// The splash logo is centred horizontally and placed a third of the free
						// height from the top.
						splashSprite = createSprite(1);
						splashSprite.setPosition((screenWidth - splashSprite.getWidth()) / 2,
								(screenHeight - splashSprite.getHeight()) / 3);
						splashTimer = lastTime;
						addClockTime(10);
						break;
					case 1 : {
						// rounds the measured splash duration to the nearest tick count
						splashTimer = lastTime - splashTimer;
						int steps;
						// Example: a measured 95 gives steps 31, lower 93 and upper 96; 95 is
						// closer to 96, so tickCount becomes 32.
						int lower = (steps = (int) splashTimer * 10 / 30) * 30 / 10;
						int upper = (steps + 1) * 30 / 10;
						if ((int) splashTimer - lower <= upper - (int) splashTimer) {
							tickCount = steps;
						} else {
							tickCount = steps + 1;
						}
						// The splash image is freed as soon as the splash ends.
						unloadResource(1);
						splashSprite = null;
						byte[] notes = { 1, 2, 3, 5, 6, 7, 8 };
						TrackLoader.getInstance().loadEdgeResources(notes);
						break;
					}
					default :
						break;
				}
				return;
			case 16 :
				switch (phase) {
					case 0 :
						loadingSprite = createSprite(0);
						loadingSprite.setPosition((screenWidth - loadingSprite.getWidth()) / 2,
								(screenHeight - loadingSprite.getHeight()) / 2);
						addClockTime(5);
						break;
					case 1 : {
						unloadResource(0);
						loadingSprite = null;
						// Loads the menu sprites and builds the options menu (icon row plus text
						// row) and the info menu. Their widths are 5/6 and 8/10 of the screen, and
						// their top is at 1/21 of the height.
						enterState(17, -1, -1);
						bottomBar.setPosition(0, bottomY);
						int width = screenWidth * 5 / 6;
						int height = screenHeight * 3 / 4;
						int top = screenHeight / 21;
						optionsMenu = new ItemMenu(width, height, 172);
						optionsMenu.setSpacing(15);
						optionsMenu.setText(strings[276],
								1,
								font,
								textPainter,
								1);
						optionsMenu.setColors(-1, -1);
						optionsMenu.alignItems(16);
						optionsMenu.setPosition((screenWidth - width) / 2, top);
						TextLabel title;
						(title = (TextLabel) optionsMenu.getHeader().getCell(0)).setColor(-1, 1);
						SpriteItem icon;
						(icon = new SpriteItem(70, 100)).align(17);
						TextLabel body;
						(body = new TextLabel(strings[269],
								1,
								font,
								textPainter,
								100)).align(17);
						CellGroup iconRow = new CellGroup(width, new ItemPart[] { icon });
						CellGroup bodyRow = new CellGroup(width, new ItemPart[] { body });
						optionsMenu.setItems(new CellGroup[] { iconRow, bodyRow }, 3);
						infoMenu = new ItemMenu(8 * screenWidth / 10, height, 172);
						infoMenu.setSpacing(15);
						infoMenu.setColors(-1, -1);
						infoMenu.alignItems(2);
						infoMenu.setPosition((screenWidth - infoMenu.getWidth()) / 2, top);
						break;
					}
					default :
						break;
				}
				return;
			case 17 :
				switch (phase) {
					case 0 :
						// The ring is realigned except when coming back from the exit question.
						if (getClockPrevious() != 14 && getClockPreviousFrom() != 83) {
							menu.alignItems(2);
							((RingMenu) menu).setCenter(centerX, centerY);
						}
						break;
					default :
						break;
				}
				return;
			case 18 :
				switch (phase) {
					case 0 :
						// The race starts only when the shop has no refresh pending; the music
						// switches to the race tune chosenSlot.
						if (!shop.isRefreshPending()) {
							exitState(17, -1, -1);
							enterState(18, chosenSlot, chosenLevel);
							menu.layout(screenWidth - 2 * margin, panelY);
							switchScreen(61);
							((RingMenu) menu).resetLayout();
							addClockTime(2);
							midiTrack = chosenSlot;
							if (midiPlayer.isEnabled()) {
								midiPlayer.play(midiTrack, -1, false);
							}
						}
						break;
					case 1 :
						// The race ends only when the shop is not waiting for input. Flags, track
						// flags and the scoreboard of the race class (4, 5 or 6) are saved, and
						// the car used is reset with its engine off.
						if (!shop.isWaitingForInput()) {
							exitState(18, chosenSlot, chosenLevel);
							enterState(17, -1, -1);
							menu.layout(screenWidth - 2 * margin, menuBottom - menuY);
							midiTrack = 0;
							if (midiPlayer.isEnabled()) {
								midiPlayer.play(midiTrack, -1, false);
							}
							saveBonusFlags();
							saveTrackFlags();
							switch (driveMenu.getSelectedClass()) {
								case 4 :
									scoreboard.saveTier1(recordStore);
									break;
								case 5 :
									scoreboard.saveTier2(recordStore);
									break;
								case 6 :
									scoreboard.saveTier3(recordStore);
									break;
								default :
									break;
							}
							scoreboard.saveGrid(recordStore);
							addClockTime(2);
							RaceCar car;
							(car = raceScreen.getCars()[garage.getCurrentSlot()]).reset();
							car.setEngineOn(false);
						}
						break;
					default :
						break;
				}
				return;
			case 19 :
				switch (phase) {
					case 0 :
						if (midiPlayer.isEnabled()) {
							midiPlayer.play(-1, 0, false);
						}
						exitApp();
						break;
					default :
						break;
				}
				break;
			case 21 :
				return;
			case 22 :
				return;
			case 23 :
				switch (phase) {
					case 0 :
						// param >= 0 buys a product by its index in ShopScreen.prices. A negative
						// param buys the current pack at class - 4 + 1, so class 4 gives 1, 5
						// gives 2 and 6 gives 3.
						if (param >= 0) {
							billing.purchase(getProductCode(param), billing.getUserName());
							transitionView.resetKnob();
							break;
						}
						billing.purchase(raceScreen.getPackId(), driveMenu.getSelectedClass() - 4 + 1, billing.getUserName());
						transitionView.resetKnob();
						break;
					default :
						break;
				}
				return;
			case 26 :
				// Store state: phase 0 builds the page layout from the header and button sprites,
				// stops the music and starts billing; phase 1 frees the images and plays the menu
				// tune again.
				switch (phase) {
					case 0 :
						headerSprite = createSprite(20);
						buttonSprite = createSprite(7);
						headerHeight = headerSprite.getHeight() + font.getHeight() + 3;
						footerHeight = 3 * font.getHeight() / 2 + buttonSprite.getHeight();
						// Room left for the page between the header and the footer: the header is
						// the header sprite plus one text line and 3 pixels, the footer one and a
						// half lines plus the button sprite.
						footerY = screenHeight - headerHeight - footerHeight;
						carouselX = screenWidth * 23 / 24 - Assets.sizes[21][0];
						carousel = new ItemMenu(carouselX, footerY, 21);
						carousel.setSpacing(0);
						carousel.setColors(-1, -11184811);
						carousel.setColor(-16739647);
						ItemMenu.highlightColor = -16739647;
						carousel.createIndicator(23);
						overlayMenu = new ItemMenu(carouselX, screenHeight / 3, 21);
						overlayMenu.createIndicator(23);
						overlayMenu.setColors(-1, -11184811);
						if (midiPlayer.isEnabled()) {
							midiPlayer.play(-1, -1, false);
						}
						addClockTime(10);
						billing.start();
						break;
					case 1 :
						headerSprite = null;
						buttonSprite = null;
						thumbnails = null;
						dimmedThumbnails = null;
						banner = null;
						unloadResource(20);
						unloadResource(7);
						midiTrack = 0;
						if (midiPlayer.isEnabled()) {
							midiPlayer.play(midiTrack, -1, false);
						}
						addClockTime(10);
						break;
					default :
						break;
				}
				return;
			case 27 :
				switch (phase) {
					case 0 :
						driveMenu.reset();
						addClockTime(2);
						// Param 0 picks the current track, or the next one after the raceScreen when
						// the player did not qualify. Param 2 picks the current track and param 1
						// the last one.
						if (param == 0) {
							if (getClockPrevious() != 29) {
								driveMenu.selectIndex(raceScreen.getCurrentTrack());
							} else if (!raceScreen.hasQualified() && driveMenu.getLastIndex() != 0) {
								driveMenu.selectIndex(driveMenu.getLastIndex());
							}
						}
						if (param == 2) {
							driveMenu.selectIndex(raceScreen.getCurrentTrack());
						}
						if (param == 1) {
							driveMenu.selectIndex(driveMenu.getLastIndex());
						}
						break;
					default :
						break;
				}
				return;
			case 28 :
				switch (phase) {
					case 0 :
						// busy blocks onPause while the dialog is up.
						busy = true;
						dialog.setDefaultName(billing.getUserName());
						dialog.show();
						break;
					case 1 :
						if (dialog.getResult() == 1) {
							driveMenu.showFinish();
							raceScreen.setLevel(0);
							resetCarFlags();
							saveLockFlags();
							addClockTime(5);
							resetStats();
							saveBonusFlags();
							addClockTime(5);
							resetFlags();
							saveTrackFlags();
							addClockTime(5);
							// These resets run only when a name existed before. profileName is
							// replaced only afterwards, so the checks see the old name.
							if (!profileName.equals("")) {
								initCars();
							}
							saveCarStats();
							addClockTime(5);
							if (!profileName.equals("")) {
								garage.initState();
							}
							saveCarData();
							addClockTime(5);
							if (!profileName.equals("")) {
								ShopScreen.setFunds(0, false);
							}
							addClockTime(5);
							profileName = dialog.getText();
							saveName();
							addClockTime(5);
							scoreboard.setPlayerName(profileName, false);
							scoreboard.initialize();
							addClockTime(5);
							saveScoreboard();
							addClockTime(5);
						}
						busy = false;
						break;
					default :
						break;
				}
				return;
			case 29 :
				switch (phase) {
					case 0 :
						// The first visit from the drive menu opens the garage on its bonus tab
						// (mode 6). Returning from a confirmation keeps the garage's current tab.
						if (getClockPrevious() == 27 && !driveMenu.isActive()) {
							garage.open(6, ShopScreen.tierFor(bonusCount));
							garage.setPendingAction(1);
							driveMenu.setActive(true);
							break;
						}
						if (getClockPrevious() != 21) {
							garage.open(4, garage.getCurrentSlot());
							garage.setPendingAction(0);
						}
						break;
					default :
						break;
				}
				return;
			case 30 :
				switch (phase) {
					case 0 : {
						// Param 0 shows the season-complete text, other values reset the attempts
						// and show the other text; key 89 in state 30 reads choiceIndex.
						choiceIndex = param;
						if (param == 0) {
							CellGroup[] rows = optionsMenu.getItems();
							SpriteItem icon;
							(icon = new SpriteItem(70, 100)).align(17);
							rows[0] = new CellGroup(optionsMenu.getWidth(), new ItemPart[] { icon });
							TextLabel warning;
							(warning = new TextLabel(strings[269],
									1,
									font,
									textPainter,
									100)).align(17);
							CellGroup warningRow = new CellGroup(optionsMenu.getWidth(), new ItemPart[] { warning });
							optionsMenu.setText(strings[276],
									1,
									font,
									textPainter,
									1);
							TextLabel title;
							(title = (TextLabel) optionsMenu.getHeader().getCell(0)).setColor(-1, 1);
							rows[1] = warningRow;
							optionsMenu.setItems(rows, 3);
							break;
						}
						raceScreen.resetAttempts();
						CellGroup[] rows = optionsMenu.getItems();
						SpriteItem icon;
						(icon = new SpriteItem(70, 100)).align(17);
						rows[0] = new CellGroup(optionsMenu.getWidth(), new ItemPart[] { icon });
						TextLabel warning;
						(warning = new TextLabel(strings[273],
								1,
								font,
								textPainter,
								100)).align(17);
						CellGroup warningRow = new CellGroup(optionsMenu.getWidth(), new ItemPart[] { warning });
						optionsMenu.setText(strings[277],
								1,
								font,
								textPainter,
								1);
						TextLabel title;
						(title = (TextLabel) optionsMenu.getHeader().getCell(0)).setColor(-1, 1);
						rows[1] = warningRow;
						optionsMenu.setItems(rows, 3);
						break;
					}
					default :
						break;
				}
				return;
			case 31 :
			case 32 :
			case 33 :
			case 34 :
			case 35 :
			case 36 :
			case 37 :
			case 38 :
			case 39 :
			case 40 :
			case 41 :
			case 44 :
			case 47 :
				switch (phase) {
					case 0 :
						switchScreen(id);
						break;
					case 1 :
						// Leaving the language list with param 0 applies the chosen language.
						// Leaving ring 32 stores the highlighted index as raceType.
						if (id == 47 && param == 0) {
							loadLanguageStrings(menu.getSelectedText(),
									"com/lannolor/deathrace",
									context);
							startNewGame();
							saveGameId();
						} else if (id == 32) {
							raceType = menu.getSelectedIndex();
						}
						// Param 2 marks a return by the back key, and the old selection is
						// restored.
						if (param == 2) {
							restoreSelection(id);
						}
						break;
					default :
						break;
				}
				return;
			case 71 :
				onRaceState(phase, param);
				return;
			case 72 :
				// Entering the pause menu pauses the race and leaving it resumes.
				switch (phase) {
					case 0 :
						raceScreen.setPaused(true);
						break;
					case 1 :
						raceScreen.setPaused(false);
						break;
					default :
						break;
				}
				return;
			case 73 :
				switch (phase) {
					case 0 :
						// Entering the shop pauses the race once no refresh is pending; leaving
						// completes the purchases and resumes unless the shop still waits for
						// input.
						shop.update();
						if (!shop.isRefreshPending()) {
							flagSprite.setFrame(2);
							raceScreen.setPaused(true);
						}
						break;
					case 1 :
						if (!shop.isWaitingForInput()) {
							raceScreen.setPaused(false);
						}
						shop.completeSpecialPurchases();
						if (raceScreen.isRacing()) {
							shop.completeAllPurchases();
						}
						shop.refreshLayout();
						break;
					default :
						break;
				}
				return;
			case 75 :
				return;
			case 81 :
				switch (phase) {
					case 0 :
						hintText = strings[23];
						break;
					case 1 :
						// The sound answer: only param 1 turns music on.
						if (param == 1) {
							midiPlayer.setEnabled(true);
							break;
						}
						midiPlayer.setEnabled(false);
						break;
					default :
						break;
				}
				return;
			case 82 :
				onResetConfirm(phase, param);
				return;
			case 83 :
				switch (phase) {
					case 0 :
						hintText = strings[38];
						break;
					case 1 :
						restoreSelection(45);
						break;
					default :
						break;
				}
				return;
			case 86 :
				switch (phase) {
					case 0 : {
						hintText = strings[170];
						String code;
						String price;
						if ((code = billing.getOperatorCode()).equals("255")) {
							price = replaceFirst(strings[349], "[COST]",
									new StringBuffer().append(billing.getPrice()).append(" ").append(billing.getCurrency()).toString());
						} else if (code.equals("257")) {
							price = replaceFirst(strings[350], "[COST]",
									new StringBuffer().append(billing.getPrice()).append(" ").append(billing.getCurrency()).toString());
						} else {
							price = new StringBuffer().append(billing.getPrice()).append(" ").append(billing.getCurrency()).toString();
						}
						// strings[170] must hold two bracketed placeholders: the first becomes the
						// track name and the second the price, and the billing note is appended.
						hintText = new StringBuffer().append(hintText.substring(0, hintText.indexOf("["))).append(driveMenu.getTrackName())
								.append(hintText.substring(hintText.indexOf("]") + 1)).toString();
						hintText = new StringBuffer().append(hintText.substring(0, hintText.indexOf("["))).append(price)
								.append(hintText.substring(hintText.indexOf("]") + 1)).toString();
						hintText = hintText.concat(billing.getNote());
						break;
					}
					default :
						break;
				}
				return;
			case 87 :
				switch (phase) {
					case 0 : {
						String cost = "";
						// The cost comes from whichever flow is active: the shop, then the garage,
						// then the pack offer.
						if (shop.isWaitingForInput()) {
							cost = shop.getPurchaseMessage();
						} else if (garage.isFinished()) {
							cost = garage.getCostText();
						} else if (menuState == 200) {
							cost = costText;
						}
						hintText = replaceFirst(strings[352], "[COST]", cost);
						break;
					}
					default :
						break;
				}
				return;
			case 91 :
				switch (phase) {
					case 0 :
						// Resets the splash timing before state 15 starts.
						splashReady = false;
						splashStart = System.currentTimeMillis();
						splashProgress = 0;
						break;
					default :
						break;
				}
				return;
			case 104 :
				// Loads the result text of onCode into the info screen with a white title.
				infoMenu.setTextWithTitle(hintText, "", 1, font, textPainter, 17);
				((TextLabel) infoMenu.getHeader().getCell(0)).setColor(-1, 1);
				infoMenu.setColors(-1, -1);
				return;
			case 106 :
				switch (phase) {
					case 0 :
						hintText = strings[36];
						break;
					case 1 :
						restoreSelection(46);
						break;
					default :
						break;
				}
				return;
			case 125 :
				margin = screenWidth / 12;
				infoMenu.setTextWithTitle(hintText, "", 1, font, textPainter, 17);
				return;
			case 200 :
				switch (phase) {
					case 0 : {
						// "[X]" becomes the pack id and "[COST]" the price. The price is kept in
						// costText for the confirmation and the result text.
						String text = replaceFirst(strings[170], "[X]", String.valueOf(raceScreen.getPackId()));
						String code;
						String price;
						if ((code = billing.getOperatorCode()).equals("255")) {
							price = replaceFirst(strings[349], "[COST]", billing.getPrice());
						} else if (code.equals("257")) {
							price = replaceFirst(strings[350], "[COST]", billing.getPrice());
						} else {
							price = new StringBuffer().append(billing.getPrice()).append(" ").append(billing.getCurrency())
									.toString();
						}
						costText = price;
						String message = replaceFirst(text, "[COST]", price);
						TextLabel label;
						(label = new TextLabel(message, 1, font, textPainter, 100)).align(17);
						CellGroup row = new CellGroup(infoMenu.getWidth(), new ItemPart[] { label });
						infoMenu.setText(strings[171], 1, font, textPainter, 1);
						TextLabel title;
						(title = (TextLabel) infoMenu.getHeader().getCell(0)).setColor(-1, 1);
						infoMenu.setItems(new CellGroup[] { row }, 3);
						infoMenu.setPosition((screenWidth - infoMenu.getWidth()) / 2, screenHeight / 21);
						break;
					}
					default :
						break;
				}
				return;
			case 201 :
				switch (phase) {
					case 0 : {
						TextLabel label;
						(label = new TextLabel(strings[296], 1, font, textPainter, 100)).align(17);
						CellGroup row = new CellGroup(infoMenu.getWidth(), new ItemPart[] { label });
						infoMenu.setText("", 1, font, textPainter, 1);
						TextLabel title;
						(title = (TextLabel) infoMenu.getHeader().getCell(0)).setColor(-1, 1);
						infoMenu.setItems(new CellGroup[] { row }, 3);
						infoMenu.setPosition((screenWidth - infoMenu.getWidth()) / 2, screenHeight / 21);
						break;
					}
					default :
						break;
				}
				return;
			case 202 :
				switch (phase) {
					case 0 : {
						TextLabel label;
						(label = new TextLabel(strings[312], 1, font, textPainter, 100)).align(17);
						CellGroup row = new CellGroup(infoMenu.getWidth(), new ItemPart[] { label });
						infoMenu.setText("", 1, font, textPainter, 1);
						TextLabel title;
						(title = (TextLabel) infoMenu.getHeader().getCell(0)).setColor(-1, 1);
						infoMenu.setItems(new CellGroup[] { row }, 3);
						break;
					}
					default :
						break;
				}
				return;
			case 203 :
				switch (phase) {
					case 0 : {
						// dayText is picked before rewardDay is incremented, so the first claim
						// shows strings[341].
						String dayText = strings[341 + rewardDay];
						// grant the pending daily reward and remember the day it was taken
						if (pendingReward > 0) {
							// The claim date is stored as day, Calendar month and year, in the
							// layout loadGame reads.
							Calendar calendar = Calendar.getInstance();
							StringBuffer buffer = new StringBuffer();
							rewardDay++;
							buffer.append(rewardDay).append(";");
							buffer.append(calendar.get(Calendar.DAY_OF_MONTH)).append(";");
							buffer.append(calendar.get(Calendar.MONTH)).append(";");
							buffer.append(calendar.get(Calendar.YEAR)).append(";");
							recordStore.write(buffer.toString(), 17);
							ShopScreen.setFunds(ShopScreen.getFunds() + pendingReward, true);
							pendingReward = 0;
						}
						String message;
						// After the increment, 3 means the last step was just taken. Example: a
						// first claim adds 25 and the message names the next amount, 50.
						if (rewardDay == 3) {
							message = new StringBuffer().append(dayText).append(" ").append(strings[344]).toString();
						} else {
							message = new StringBuffer().append(dayText).append(" ")
									.append(replaceFirst(strings[345], "[x]", String.valueOf(rewardSteps[rewardDay]))).toString();
						}
						CellGroup[] rows = optionsMenu.getItems();
						SpriteItem icon;
						(icon = new SpriteItem(70, 100)).align(17);
						rows[0] = new CellGroup(optionsMenu.getWidth(), new ItemPart[] { icon });
						TextLabel label;
						(label = new TextLabel(message, 1, font, textPainter, 100)).align(17);
						CellGroup labelRow = new CellGroup(optionsMenu.getWidth(), new ItemPart[] { label });
						optionsMenu.setText(strings[340], 1, font, textPainter, 1);
						TextLabel title;
						(title = (TextLabel) optionsMenu.getHeader().getCell(0)).setColor(-1, 1);
						rows[1] = labelRow;
						optionsMenu.setItems(rows, 3);
						break;
					}
					default :
						break;
				}
				return;
			case 204 :
				switch (phase) {
					case 0 : {
						// Same message as 203 without granting anything, shown before the app
						// exits.
						CellGroup[] rows = optionsMenu.getItems();
						SpriteItem icon;
						(icon = new SpriteItem(70, 100)).align(17);
						rows[0] = new CellGroup(optionsMenu.getWidth(), new ItemPart[] { icon });
						String message;
						if (rewardDay == 3) {
							message = strings[344];
						} else {
							message = replaceFirst(strings[345], "[x]", String.valueOf(rewardSteps[rewardDay]));
						}
						TextLabel label;
						(label = new TextLabel(message, 1, font, textPainter, 100)).align(17);
						CellGroup labelRow = new CellGroup(optionsMenu.getWidth(), new ItemPart[] { label });
						optionsMenu.setText(strings[340], 1, font, textPainter, 1);
						TextLabel title;
						(title = (TextLabel) optionsMenu.getHeader().getCell(0)).setColor(-1, 1);
						rows[1] = labelRow;
						optionsMenu.setItems(rows, 3);
						break;
					}
					default :
						break;
				}
				return;
			default :
				break;
		}
	}

	/**
	 * Handles action 71. Phase 0 starts (param 2), restarts (param 3) or resumes (param 1)
	 * driving, and phase 1 runs when driving ends.
	 */
	private void onRaceState(int phase, int param) {
		switch (phase) {
			case 0 :
				cancelPending = false;
				if (param == 2) {
					// The race types 1, 7 and 8 mark the challenge
					// that unlocks car 0, 1 or 2 in the matching mode.
					raceType = driveMenu.getSelectedClass();
					// a locked car turns the race into its unlock challenge
					if (!raceScreen.getCarsUnlocked()[0] && driveMenu.getSelectedClass() == 6) {
						raceType = 1;
					}
					if (!raceScreen.getCarsUnlocked()[1] && driveMenu.getSelectedClass() == 5) {
						raceType = 7;
					}
					if (!raceScreen.getCarsUnlocked()[2] && driveMenu.getSelectedClass() == 4) {
						raceType = 8;
					}
					// Track model, tuning and settings all come from the track menu's current
					// choice.
					RaceCar[] cars = raceScreen.getCars();
					String trackName = driveMenu.getModelFile();
					byte[][] trackData = driveMenu.getTuning();
					byte[] trackInfo = driveMenu.getSettingsRow();
					raceScreen.startRace(raceType, trackName, chosenSlot, cars[garage.getCurrentSlot()], trackData, trackInfo);
					// Every race type except 0 gets a start delay of 3.
					if (raceType != 0) {
						raceScreen.setStartDelay(3);
					}
					// Each pending flag (1) adds a bonus to this race, 9 for bonus flags and 10
					// for stage flags, and then becomes 2 so it is not granted twice. The record
					// is saved only when something changed.
					if (raceType != 1 && raceType != 7 && raceType != 8) {
						int changed = 0;
						for (int i = 0; i < bonusFlags.length; i++) {
							if (bonusFlags[i] == 1) {
								raceScreen.addBonus(9);
								bonusFlags[i] = 2;
								changed = 1;
							}
						}
						for (int i = 0; i < stageFlags.length; i++) {
							if (stageFlags[i] == 1) {
								raceScreen.addBonus(10);
								stageFlags[i] = 2;
								changed = 1;
							}
						}
						if (changed != 0) {
							saveBonusFlags();
						}
					}
					return;
				}
				if (param == 3) {
					// A restart reuses raceType and skips the bonus grant.
					RaceCar[] cars = raceScreen.getCars();
					String trackName = driveMenu.getModelFile();
					byte[][] trackData = driveMenu.getTuning();
					byte[] trackInfo = driveMenu.getSettingsRow();
					raceScreen.startRace(raceType, trackName, chosenSlot, cars[garage.getCurrentSlot()], trackData, trackInfo);
					addClockTime(1);
					return;
				}
				if (param == 1) {
					raceScreen.setPaused(false);
					return;
				}
				break;
			case 1 :
				flagSprite.setFrame(0);
				// Leaving a challenge marks the car for its raceType unlocked and saves record 8.
				if (raceScreen.isChallenge()) {
					boolean[] unlocked = raceScreen.getCarsUnlocked();
					if (raceType == 1) {
						unlocked[0] = true;
					}
					if (raceType == 7) {
						unlocked[1] = true;
					}
					if (raceType == 8) {
						unlocked[2] = true;
					}
					raceScreen.setCarsUnlocked(unlocked);
					saveLockFlags();
				}
				break;
			default :
				break;
		}
	}

	private void onResetConfirm(int phase, int param) {
		switch (phase) {
			case 0 :
				// Text of the reset question.
				hintText = strings[247];
				return;
			case 1 : {
				restoreSelection(46);
				if (param == 1) {
					resetProfile();
					// A name known to billing survives the reset and goes back into the
					// scoreboard.
					if (billing.getUserName() != null && !billing.getUserName().equals("")) {
						profileName = billing.getUserName();
						scoreboard.setPlayerName(billing.getUserName(), true);
					}
					saveGame();
					raceScreen.setLevel(0);
					// After the reset, music is on and the settings ring is relabelled in the
					// default language; item 1 gets the music-on frames 16 and 13.
					setMusicOn(true, 1);
					String[] labels = getLabels(44);
					for (int i = 0; i < labels.length; i++) {
						((ToggleItem) menu.getItem(i).getCell(0)).setLabel(labels[i]);
					}
					((ToggleItem) menu.getItem(1).getCell(0)).initDefaults(1, 16, 2, 13);
				}
				break;
			}
			default :
				break;
		}
	}

	public static void paintTopBar(Graphics graphics) {
		topBar.paint(graphics);
	}

	public static void paintBottomBar(Graphics graphics) {
		bottomBar.paint(graphics);
	}

	private void paintIconFrame(Graphics graphics) {
		graphics.setColor(184, 244, 255);
		// Centres the bar on the icon box of iconSize + 4. With iconSize 40 and barHeight 12 the
		// bar starts 16 pixels below iconY, and the two bars fill from the screen edges up to the
		// icon.
		int barY = iconY + (iconSize + 4 - barHeight) / 2;
		graphics.fillRect(0, barY, iconX, barHeight);
		graphics.fillRect(iconX + iconSize, barY, iconX, barHeight);
		graphics.drawRect(iconX - 2, iconY, iconSize + 3, iconSize + 3);
		graphics.drawRect(iconX - 1, iconY + 1, iconSize + 1, iconSize + 1);
		int arrowY = barY + (barHeight - wheelSprite.getHeight()) / 2;
		// Transform 2 is Sprite.TRANS_MIRROR, so the three left arrows face the other way. They
		// step 8 pixels outward, then the transform is cleared for the right side.
		wheelSprite.setTransform(2);
		int leftX = iconX - 18;
		for (int i = 0; i < 3; i++) {
			wheelSprite.setPosition(leftX, arrowY);
			wheelSprite.paint(graphics);
			leftX -= 8;
		}
		wheelSprite.setTransform(0);
		int rightX = iconX + iconSize + 18 - wheelSprite.getWidth();
		for (int i = 0; i < 3; i++) {
			wheelSprite.setPosition(rightX, arrowY);
			wheelSprite.paint(graphics);
			rightX += 8;
		}
	}

	/**
	 * Saves the clip, tiles gridTile from x 0 inside the clip and restores the clip. The row count
	 * is taken from the screen height.
	 */
	public static void drawTiledBackground(Graphics graphics, int x, int y, int width, int height) {
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();
		graphics.setClip(0, y, width, height);
		for (int column = 0; column < width / gridTile.getWidth() + 1; column++) {
			for (int row = 0; row < screenHeight / gridTile.getHeight() + 1; row++) {
				gridTile.setPosition(0 + column * gridTile.getWidth(), y + row * gridTile.getHeight());
				gridTile.paint(graphics);
			}
		}
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	public final void paint(Graphics graphics) {
		switch (getViewCurrent()) {
			// Pause view with strings[10] and the left softkey.
			case 2 :
				fillGradient(graphics, 0, 0, screenWidth, screenHeight, -13219756, -15590883, screenHeight, screenHeight, true);
				graphics.setColor(-1);
				drawString(graphics, strings[10], screenCenterX, screenHeight / 3, 17, font);
				softkeys.setFrame(0);
				softkeys.setPosition(1, screenHeight - softkeys.getHeight() - 1);
				softkeys.paint(graphics);
				return;
			case 3 :
				// Uses the landscape dimensions for a message shown in that orientation.
				fillGradient(graphics, 0, 0, landscapeWidth, landscapeHeight, -13219756, -15590883, landscapeHeight, landscapeHeight, true);
				graphics.setColor(-1);
				drawString(graphics, strings[336], landscapeCenterX, landscapeHeight / 3, 17, font);
				return;
			case 22 :
				graphics.setColor(-1);
				graphics.fillRect(0, 0, screenWidth, screenHeight);
				infoMenu.setPosition(margin, menuY);
				infoMenu.paint(graphics);
				softkeys.setFrame(0);
				softkeys.setPosition(0, screenHeight - softkeys.getHeight());
				softkeys.paint(graphics);
				return;
			default :
				switch (getClockCurrent()) {
					// Loading bar of the setup action, with getClockTime() as its progress.
					case 0 :
						fillGradient(graphics, 0, 0, screenWidth, screenHeight, -13219756, -15590883, screenHeight, screenHeight, true);
						loadingView.setPosition(screenWidth >> 1, 2 * screenHeight / 3);
						loadingView.setProgress(getClockTime(), null);
						loadingView.paint(graphics);
						return;
					case 11 :
					case 12 :
						graphics.setColor(-1);
						graphics.fillRect(0, 0, screenWidth, screenHeight);
						return;
					case 13 :
						fillGradient(graphics, 0, 0, screenWidth, screenHeight, -13219756, -15590883, screenHeight, screenHeight, true);
						menu.setPosition(margin, menuY);
						menu.paint(graphics);
						softkeys.setFrame(0);
						softkeys.setPosition(0, screenHeight - softkeys.getHeight());
						softkeys.paint(graphics);
						return;
					case 14 :
						// Only the listed questions get the gradient background; the text and both
						// softkeys are drawn for all.
						switch (getClockFrom()) {
							case 81 :
							case 82 :
							case 83 :
							case 86 :
							case 87 :
							case 106 :
								fillGradient(graphics, 0, 0, screenWidth, screenHeight, -13219756, -15590883, screenHeight, screenHeight, true);
								break;
							default :
								break;
						}
						graphics.setColor(-1);
						drawString(graphics, hintText, screenCenterX, screenHeight / 3, 17, font);
						softkeys.setFrame(0);
						softkeys.setPosition(0, screenHeight - softkeys.getHeight());
						softkeys.paint(graphics);
						softkeys.setFrame(1);
						softkeys.setPosition(screenWidth - softkeys.getWidth(), screenHeight - softkeys.getHeight());
						softkeys.paint(graphics);
						return;
					case 15 :
						switch (getClockFrom()) {
							case 91 : {
								graphics.setColor(-1);
								graphics.fillRect(0, 0, screenWidth, screenHeight);
								splashSprite.paint(graphics);
								int progress = splashProgress;
								graphics.setColor(-1);
								// white stripes grow over the logo as it fades out
								int stripe = screenHeight / 20;
								// Example: a 320-pixel screen gives 16-pixel stripes; at progress
								// 50 each of the 21 stripes is 8 pixels high, and at 100 they
								// cover the screen.
								for (int i = 0; i < 21; i++) {
									graphics.fillRect(0, i * stripe, screenWidth, stripe * progress / 100);
								}
								break;
							}
							default :
								break;
						}
						return;
					case 16 :
						graphics.setColor(-16777216);
						graphics.fillRect(0, 0, screenWidth, screenHeight);
						loadingSprite.paint(graphics);
						if (blinkOn) {
							graphics.setColor(-256);
						} else {
							graphics.setColor(-1);
						}
						drawString(graphics, strings[26], screenWidth / 2, screenHeight - font.getHeight() * 5 / 2, 17, font);
						return;
					case 17 :
						topBar.paint(graphics);
						// High scores draw themselves, and the text screens draw the bottom bar.
						// The rings draw the icon frame and the road strip with the selected
						// label.
						switch (getClockFrom()) {
							case 33 :
								scoreboard.paint(graphics);
								break;
							case 35 :
							case 36 :
							case 38 :
							case 47 :
								menu.setPosition(margin, menuY);
								bottomBar.paint(graphics);
								break;
							default :
								paintIconFrame(graphics);
								graphics.setColor(-1);
								for (int i = 0; i < screenWidth / roadTile.getWidth() + 1; i++) {
									roadTile.setPosition(i * roadTile.getWidth(), hudTop);
									roadTile.paint(graphics);
								}
								drawString(graphics, menu.getSelectedText(), screenCenterX, hudTop + (roadTile.getHeight() - font.getHeight()) / 2, 17, font);
								break;
						}
						graphics.setColor(-1);
						drawString(graphics, getTitle(screenId), screenCenterX, (hudHeight - font.getHeight()) / 2, 17, font);
						if (getClockFrom() == 33) {
							scoreboard.paint(graphics);
						} else {
							menu.paint(graphics);
						}
						switch (getClockFrom()) {
							case 39 :
							case 40 :
								listMenu.setPosition(margin, menuY);
								listMenu.paint(graphics);
								break;
							default :
								break;
						}
						switch (getClockFrom()) {
							case 31 :
							case 32 :
							case 34 :
							case 41 :
							case 43 :
							case 44 :
							case 47 :
								softkeys.setFrame(0);
								softkeys.setPosition(0, screenHeight - softkeys.getHeight());
								softkeys.paint(graphics);
								break;
							default :
								break;
						}
						// Every menu screen except the main ring shows the right softkey.
						if (getClockFrom() != 31) {
							softkeys.setFrame(2);
							softkeys.setPosition(screenWidth - softkeys.getWidth(), screenHeight - softkeys.getHeight());
							softkeys.paint(graphics);
							return;
						}
						break;
					case 18 :
						raceScreen.paint(graphics);
						switch (getClockFrom()) {
							case 71 :
								// While driving, the left softkey is shown only when the HUD is
								// visible.
								if (raceScreen.isHudVisible()) {
									softkeys.setPosition(0, screenHeight - softkeys.getHeight());
									softkeys.setFrame(0);
									softkeys.paint(graphics);
									return;
								}
								break;
							case 72 :
								// Pause menu over the tiled background. The language list has no
								// icon strip, so the menu is placed at the normal inset.
								drawTiledBackground(graphics, 0, 0, screenWidth, screenHeight);
								fillGradient(graphics, 0, 0, screenWidth, panelHeight, -14735316, -15590883, 255, 255, true);
								graphics.setColor(-1);
								drawString(graphics, strings[15], screenCenterX, (hudHeight - font.getHeight()) / 2, 17, font);
								if (screenId != 68) {
									for (int i = 0; i < screenWidth / roadTile.getWidth() + 1; i++) {
										roadTile.setPosition(i * roadTile.getWidth(), hudTop);
										roadTile.paint(graphics);
									}
									drawString(graphics, menu.getSelectedText(), screenCenterX, hudTop + (roadTile.getHeight() - font.getHeight()) / 2, 17,
											font);
									paintIconFrame(graphics);
								} else {
									menu.setPosition(margin, menuY);
								}
								menu.paint(graphics);
								softkeys.setPosition(0, screenHeight - softkeys.getHeight());
								softkeys.setFrame(0);
								softkeys.paint(graphics);
								softkeys.setPosition(screenWidth - softkeys.getWidth(), screenHeight - softkeys.getHeight());
								softkeys.setFrame(2);
								softkeys.paint(graphics);
								return;
							case 73 :
								// The flag stays on frame 2 while the shop is shown.
								flagSprite.setFrame(2);
								drawTiledBackground(graphics, 0, 0, screenWidth, screenHeight);
								shop.paint(graphics);
								softkeys.setFrame(0);
								softkeys.setPosition(0, screenHeight - softkeys.getHeight());
								softkeys.paint(graphics);
								softkeys.setFrame(2);
								softkeys.setPosition(screenWidth - softkeys.getWidth(), screenHeight - softkeys.getHeight());
								softkeys.paint(graphics);
								return;
							case 75 :
								paintOverlay(graphics);
								break;
							default :
								break;
						}
						return;
					case 19 :
						graphics.setColor(-1);
						graphics.fillRect(0, 0, screenWidth, screenHeight);
						break;
					case 21 :
						fillGradient(graphics, 0, 0, screenWidth, screenHeight, -13219756, -15590883, screenHeight, screenHeight, true);
						infoMenu.setPosition(margin, menuY);
						infoMenu.paint(graphics);
						softkeys.setFrame(0);
						softkeys.setPosition(0, screenHeight - softkeys.getHeight());
						softkeys.paint(graphics);
						return;
					case 23 :
						fillGradient(graphics, 0, 0, screenWidth, screenHeight, -13219756, -15590883, screenHeight, screenHeight, true);
						transitionView.paint(graphics);
						return;
					case 26 :
						paintOverlay(graphics);
						return;
					case 27 :
						driveMenu.paint(graphics);
						softkeys.setFrame(0);
						softkeys.setPosition(0, screenHeight - softkeys.getHeight());
						softkeys.paint(graphics);
						if (!driveMenu.isMenuState()) {
							softkeys.setFrame(2);
							softkeys.setPosition(screenWidth - softkeys.getWidth(), screenHeight - softkeys.getHeight());
							softkeys.paint(graphics);
							return;
						}
						break;
					case 29 :
						garage.paint2(graphics);
						softkeys.setFrame(0);
						softkeys.setPosition(0, screenHeight - softkeys.getHeight());
						softkeys.paint(graphics);
						if (garage.isAwaitingConfirm()) {
							softkeys.setFrame(1);
						} else {
							softkeys.setFrame(2);
						}
						if (!garage.isPurchaseRequested()) {
							softkeys.setPosition(screenWidth - softkeys.getWidth(), screenHeight - softkeys.getHeight());
							softkeys.paint(graphics);
							return;
						}
						break;
					case 30 :
						topBar.paint(graphics);
						bottomBar.paint(graphics);
						optionsMenu.setPosition(optionsMenu.getX(), optionsMenu.getY());
						optionsMenu.paint(graphics);
						softkeys.setFrame(0);
						softkeys.setPosition(0, screenHeight - softkeys.getHeight());
						softkeys.paint(graphics);
						softkeys.setFrame(1);
						softkeys.setPosition(screenWidth - softkeys.getWidth(), screenHeight - softkeys.getHeight());
						softkeys.paint(graphics);
						return;
					case 200 :
					case 201 :
						topBar.paint(graphics);
						bottomBar.paint(graphics);
						infoMenu.paint(graphics);
						softkeys.setFrame(0);
						softkeys.setPosition(0, screenHeight - softkeys.getHeight());
						softkeys.paint(graphics);
						softkeys.setFrame(1);
						softkeys.setPosition(screenWidth - softkeys.getWidth(), screenHeight - softkeys.getHeight());
						softkeys.paint(graphics);
						return;
					case 202 :
						topBar.paint(graphics);
						bottomBar.paint(graphics);
						infoMenu.paint(graphics);
						softkeys.setFrame(0);
						softkeys.setPosition(0, screenHeight - softkeys.getHeight());
						softkeys.paint(graphics);
						return;
					case 203 :
					case 204 :
						topBar.paint(graphics);
						bottomBar.paint(graphics);
						optionsMenu.setPosition(optionsMenu.getX(), optionsMenu.getY());
						optionsMenu.paint(graphics);
						softkeys.setFrame(0);
						softkeys.setPosition(0, screenHeight - softkeys.getHeight());
						softkeys.paint(graphics);
						return;
					default :
						break;
				}
				return;
		}
	}

	protected final void setPaused(boolean paused) {
		super.setPaused(paused);
		// raceScreen is null until onAction 12 phase 1, so early pauses only reach the base class.
		if (raceScreen != null) {
			raceScreen.setPaused(paused);
		}
	}

	private void setMusicOn(boolean on, int index) {
		midiPlayer.setEnabled(on);
		if (on) {
			midiPlayer.play(midiTrack, -1, false);
		} else {
			midiPlayer.play(-1, -1, false);
		}
		// Updates the label of the entry at index to the music word plus on or off, the same text
		// getTitle builds for ids 48 and 64.
		menu.setItemValue(index, 0, new StringBuffer().append(strings[3]).append(" ").append(on ? strings[16] : strings[17]).toString());
	}

	public final int getBonusCount() {
		return bonusCount;
	}

	public final void rewardUser() {
		// Marks record 15 so that the next store load in onLoaded shows notice 202 and clears the
		// mark; the funds grow by 200.
		recordStore.write("reward user", 15);
		ShopScreen.setFunds(ShopScreen.getFunds() + 200, true);
	}

	public final void onExitRequested() {
		scheduleClock(19, -1, 1, false);
	}

	public final void onLoaded() {
		switch (getClockCurrent()) {
			// The race assets are ready, so driving starts (71 with param 0).
			case 18 :
				scheduleClock(18, 71, 0, false);
				break;
			case 26 : {
				Product[] products;
				// Insertion sort: an item moves left past every neighbour that compares below it,
				// so the result never has compare(earlier, later) < 0. Example with values 1, 3,
				// 2: 3 moves before 1, then 2 before 1, giving 3, 2, 1.
				if ((products = billing.getProducts()) != null && products.length > 0) {
					ShopScreen.prices = new int[products.length];
					ProductComparator comparator = new ProductComparator(this);
					for (int i = 1; i < products.length; i++) {
						int j = i;
						Product current = products[i];
						for (; j > 0 && comparator.compare(products[j - 1], current) < 0; j--) {
							products[j] = products[j - 1];
						}
						products[j] = current;
					}
					// prices holds product ids in that order; getProductCode maps an index back to
					// a product code.
					for (int i = 0; i < products.length; i++) {
						ShopScreen.prices[i] = products[i].getId();
					}
				}
				ShopScreen.setPricesEnabled(true);
				// A different name from billing replaces the profile name and is saved with the
				// scoreboard.
				if (billing.getUserName() != null && !billing.getUserName().equals("") && !billing.getUserName().equals(profileName)) {
					profileName = billing.getUserName();
					saveName();
					scoreboard.setPlayerName(billing.getUserName(), true);
					saveScoreboard();
				}
				String pending;
				// After the store, a pending notice is shown first, then a waiting daily reward,
				// otherwise the main menu.
				if ((pending = recordStore.read(15)) != null && !pending.equals("")) {
					scheduleClock(202, -1, 1, true);
					recordStore.write("", 15);
					return;
				}
				if (pendingReward > 0) {
					scheduleClock(203, -1, 1, true);
					return;
				}
				scheduleClock(17, 31, 1, true);
				return;
			}
			default :
				break;
		}
	}

	public final int getPlayCount() {
		return playCount;
	}

	public final void incrementPlayCount() {
		// Record 16 is rewritten after every change.
		playCount++;
		recordStore.write(String.valueOf(playCount), 16);
	}

	public final void resetPlayCount() {
		playCount = 0;
		recordStore.write(String.valueOf(playCount), 16);
	}

	/**
	 * Grid page. The images are loaded and the grid measured only when the image count changes;
	 * selection, mode and buttons are reset every time.
	 */
	public final void showGrid(String title, String[] captions, int[] images, boolean[] locked, PathInfo[] choices) {
		overlayOn = false;
		banner = null;
		this.lockedFlags = locked;
		checkSprite = createSprite(22);
		if (title != null) {
			descriptionLines = ItemMenu.wrapText(title, screenWidth - headerSprite.getWidth() - 7, font);
		} else {
			descriptionLines = null;
		}
		this.detailLines = captions;
		try {
			if (thumbnails == null || thumbnails.length != images.length) {
				thumbnails = new Image[images.length];
				dimmedThumbnails = new Image[images.length];
				for (int i = 0; i < thumbnails.length; i++) {
					Image image = Image.createImage(new StringBuffer().append("/com/lannolor/deathrace/")
							.append(Assets.fileNames[spriteIndexMap[images[i]]]).append(".png").toString());
					thumbnails[i] = image;
					dimmedThumbnails[i] = dimImage(image, 50);
				}
				// Each cell adds a 7-pixel gap. Example: 50-pixel images on a 240-wide screen give
				// cells of 57, 4 columns, and for 10 images 2 full rows plus 1.
				cellWidth = thumbnails[0].getWidth() + 7;
				cellHeight = thumbnails[0].getHeight() + 7;
				columns = screenWidth / cellWidth;
				rows = thumbnails.length / columns;
				if (thumbnails.length % columns > 0) {
					rows++;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		selectedFlags = new boolean[thumbnails.length];
		selectedIndex = 0;
		overlayMode = 0;
		this.menuChoices = choices;
	}

	public final void showList(String title, String[] items, String[] values, int selected, PathInfo[] choices) {
		banner = null;
		overlayOn = false;
		// List page: the carousel gets the full height between header and footer.
		carousel.layout(carouselX, footerY);
		if (title != null) {
			descriptionLines = ItemMenu.wrapText(title, screenWidth - headerSprite.getWidth() - 7, font);
		} else {
			descriptionLines = null;
		}
		carousel.setItemsWithTitle(items, null, 1, font, textPainter, 1);
		overlayMode = 1;
		this.menuChoices = choices;
		selectedFlags = new boolean[carousel.getItems().length];
	}

	public final void showText(String title, String body, String imageData, PathInfo[] choices) {
		banner = null;
		if (title != null) {
			descriptionLines = ItemMenu.wrapText(title, screenWidth - headerSprite.getWidth() - 7, font);
		} else {
			descriptionLines = null;
		}
		overlayOn = false;
		overlayMode = 4;
		if (imageData != null && imageData.length() > 0) {
			// A banner given as encoded text is decoded, and the carousel shrinks by its height
			// plus 7.
			banner = decodeImage(imageData);
			carousel.layout(carouselX, footerY - banner.getHeight() - 7);
		} else {
			carousel.layout(carouselX, footerY);
		}
		carousel.setTextWithTitle(body, null, 1, font, textPainter, 4);
		this.menuChoices = choices;
		selectedFlags = null;
	}

	public final void showTable(String title, int highlight, String[] ranks, String[] names, String[] scores, PathInfo[] choices) {
		banner = null;
		if (title != null) {
			descriptionLines = ItemMenu.wrapText(title, screenWidth - headerSprite.getWidth() - 7, font);
		} else {
			descriptionLines = null;
		}
		overlayOn = false;
		overlayMode = 5;
		carousel.layout(carouselX, footerY);
		// a dotted gap row separates the top entries from the player's own place
		CellGroup[] tableRows = new CellGroup[names.length > highlight + 2
				? ranks[highlight].equals(String.valueOf(highlight + 1)) ? names.length : names.length + 1 : names.length];
		// Example: 8 names with highlight 5 and ranks[5] "37" give 9 rows. Row 5 is the dotted gap
		// and entries 5 to 7 follow it; with ranks[5] "6" no gap is added.
		int entry = 0;
		for (int i = 0; i < tableRows.length; i++) {
			if (tableRows.length > names.length && i == highlight) {
				StringBuffer buffer = new StringBuffer(".");
				// Dots are added until the line reaches three quarters of the view width.
				while (font.stringWidth(buffer.toString()) < carousel.getViewWidth() * 3 >> 2) {
					buffer.append('.');
				}
				TextLabel gap;
				(gap = new TextLabel(buffer.toString(), 1, font, textPainter, 100)).align(1);
				tableRows[i] = new CellGroup(carousel.getViewWidth(), new ItemPart[] { gap });
			} else {
				// Column shares 20, 45 and 35 add up to 100, the value single-cell rows use.
				TextLabel rank = new TextLabel(ranks[entry], 1, font, textPainter, 20);
				TextLabel name = new TextLabel(names[entry], 1, font, textPainter, 45);
				TextLabel score = new TextLabel(scores[entry], 1, font, textPainter, 35);
				rank.align(4);
				name.align(4);
				score.align(8);
				entry++;
				tableRows[i] = new CellGroup(carousel.getViewWidth(), new ItemPart[] { rank, name, score });
			}
		}
		carousel.setItems(tableRows, 3);
		this.menuChoices = choices;
		selectedFlags = null;
	}

	public final void showInput(String title, String label, String text, PathInfo[] choices, String key) {
		banner = null;
		overlayOn = false;
		overlayMode = 6;
		fieldKeys = new String[] { key };
		form = new Form("");
		// Maximum 20 characters with constraint 5, TextField.DECIMAL. Layout 3 is
		// Item.LAYOUT_CENTER, and the two commands are OK and CANCEL.
		inputField = new TextField(label, "", 20, 5);
		inputField.setLayout(3);
		form.append(inputField);
		form.addCommand(new Command(choices[0].label, 4, 0));
		form.addCommand(new Command(choices[1].label, 3, 1));
		form.setCommandListener(this);
		if (title != null) {
			descriptionLines = ItemMenu.wrapText(title, screenWidth - headerSprite.getWidth() - 7, font);
		} else {
			descriptionLines = null;
		}
		// The carousel is shortened by two text lines, which paintOverlay fills with the typed
		// text.
		carousel.layout(carouselX, footerY - (font.getHeight() << 1));
		carousel.setTextWithTitle(text, null, 1, font, textPainter, 4);
		this.menuChoices = choices;
		selectedFlags = null;
	}

	public final void showForm(String title, String[] labels, String[] values, int[] types, PathInfo[] choices, String[] keys) {
		banner = null;
		overlayOn = false;
		overlayMode = 3;
		this.fieldKeys = keys;
		form = new Form(title);
		for (int i = 0; i < types.length; i++) {
			// Fields are chosen by position: an EMAILADDR field, a PASSWORD field (65536), a plain
			// field and a MULTIPLE choice of one box checked when the value is "true".
			switch (i) {
				case 0 :
					nameField = new TextField(labels[i], values[i], 50, 1);
					form.append(nameField);
					break;
				case 1 :
					secondField = new TextField(labels[i], values[i], 50, 65536);
					form.append(secondField);
					break;
				case 2 :
					thirdField = new TextField(labels[i], values[i], 50, 0);
					form.append(thirdField);
					break;
				case 3 :
					choiceGroup = new ChoiceGroup(null, 2);
					choiceGroup.append(labels[i], null);
					choiceGroup.setSelectedIndex(0, values[i].equals(String.valueOf(true)));
					form.append(choiceGroup);
					break;
				default :
					break;
			}
		}
		this.menuChoices = choices;
		if (this.menuChoices != null) {
			for (int i = 0; i < this.menuChoices.length; i++) {
				// Command types: OK for 101, CANCEL for 102, BACK for 103 and ITEM for any other
				// id, with the choice index as priority.
				int commandType = 8;
				switch (this.menuChoices[i].id) {
					case 101 :
						commandType = 4;
						break;
					case 102 :
						commandType = 3;
						break;
					case 103 :
						commandType = 2;
						break;
					default :
						break;
				}
				form.addCommand(new Command(this.menuChoices[i].label, commandType, i));
			}
		}
		form.setCommandListener(this);
		Main.getInstance().setView(form);
		selectedFlags = null;
	}

	public final void commandAction(Command command, Displayable displayable) {
		switch (command.getCommandType()) {
			case 2 :
			case 3 :
				switch (overlayMode) {
					case 3 :
					case 8 :
						Main.getInstance().setView(Main.getInstance().getMainView());
						if (command.getCommandType() == 102) {
							billing.sendCommand(102);
							return;
						}
						billing.sendCommand(103);
						return;
					case 6 :
						inputField.setString("");
						Main.getInstance().setView(Main.getInstance().getMainView());
						return;
					default :
						return;
				}
			case 4 :
				switch (overlayMode) {
					// Collects the four form values under fieldKeys[0] to [3], returns to the game
					// view and submits them as command 101.
					case 3 : {
						Hashtable values;
						(values = new Hashtable<>()).put(fieldKeys[0], nameField.getString());
						values.put(fieldKeys[1], secondField.getString());
						values.put(fieldKeys[2], thirdField.getString());
						values.put(fieldKeys[3], String.valueOf(choiceGroup.isSelected(0)));
						Main.getInstance().setView(Main.getInstance().getMainView());
						billing.sendCommand(101, values);
						break;
					}
					case 6 :
						// OK on the input form only returns to the game; key 89 in state 26 sends
						// the text.
						Main.getInstance().setView(Main.getInstance().getMainView());
						return;
					case 8 : {
						Hashtable values;
						(values = new Hashtable<>()).put(fieldKeys[0], ((TextField) null).getString());
						Main.getInstance().setView(Main.getInstance().getMainView());
						billing.sendCommand(101, values);
						return;
					}
					default :
						break;
				}
				return;
			default :
				break;
		}
	}

	public final void showProgress(String text, PathInfo[] choices) {
		overlayOn = false;
		banner = null;
		// Progress page. With mode 7, keys are ignored until an overlay appears, and
		// updateProgress moves the bar.
		this.introView = new ProgressBar(screenWidth >> 1, screenHeight >> 1, 1, text, 1, font, textPainter);
		this.introView.style = 1;
		this.introView.setAlignment(3);
		this.introView.start();
		overlayMode = 7;
		this.menuChoices = choices;
	}

	public final void updateProgress(int value) {
		introView.setProgress(value, null);
	}

	public final void showOverlay(String text, PathInfo[] choices) {
		overlayMenu.setTextWithTitle(text, null, 1, font, textPainter, 4);
		overlayOn = true;
		this.menuChoices = choices;
	}

	public final boolean openUrl(String url) {
		try {
			// platformRequest hands the URL to the device; false is returned only when it throws
			// ConnectionNotFoundException.
			Main.getInstance().platformRequest(url);
			return true;
		} catch (ConnectionNotFoundException e) {
			e.printStackTrace();
			return false;
		}
	}

	public final void onPurchaseResult(int result) {
		// Outside the store a result is passed to onCode as 1 for success or 2 otherwise.
		if (getClockCurrent() != 26) {
			if (result == 1) {
				onCode(1);
			} else {
				onCode(2);
			}
		}
		margin = screenWidth / 12;
	}

	private boolean hasChoice(int id) {
		// True when the current page offers a button with this id; false for no choices.
		if (menuChoices != null && menuChoices.length > 0) {
			for (int i = 0; i < menuChoices.length; i++) {
				if (menuChoices[i].id == id) {
					return true;
				}
			}
		}
		return false;
	}

	private void paintOverlay(Graphics graphics) {
		// Store page. A plain background and header strip come first, then the page of
		// overlayMode, then the optional overlay panel and the buttons.
		graphics.setColor(-15812382);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		graphics.setColor(-16739647);
		graphics.fillRect(0, 0, screenWidth, headerSprite.getHeight());
		headerSprite.setPosition(screenWidth - headerSprite.getWidth() - screenWidth / 20, headerSprite.getHeight() / 5);
		headerSprite.paint(graphics);
		switch (overlayMode) {
			case 0 :
				for (int i = 0; i < thumbnails.length; i++) {
					// Centres the grid without the trailing gap. Example: width 240, 4 columns of
					// 57 gives (240 - 228 + 7) / 2 = 9, and index 5 is drawn at x = 66.
					int x = (screenWidth - columns * cellWidth + 7) / 2 + i % columns * cellWidth;
					int y = (screenHeight - rows * cellHeight + 7) / 2 + i / columns * cellHeight;
					if (selectedIndex == i) {
						graphics.setColor(-16739647);
						// The selected cell gets a highlight 3 pixels larger on each side and its
						// full-bright image.
						graphics.fillRect(x - 3, y - 3, cellWidth + 6 - 7, cellHeight + 6 - 7);
						graphics.drawImage(thumbnails[i], x, y, 0);
					} else {
						graphics.drawImage(dimmedThumbnails[i], x, y, 0);
					}
				}
				if (lockedFlags != null) {
					for (int i = 0; i < thumbnails.length; i++) {
						int x = (screenWidth - columns * cellWidth + 7) / 2 + i % columns * cellWidth;
						int y = (screenHeight - rows * cellHeight + 7) / 2 + i / columns * cellHeight;
						if (lockedFlags[i]) {
							checkSprite.setFrame(selectedIndex == i ? 0 : 1);
							// The check mark sits in the cell's bottom-right corner, with frame 0
							// on the selected cell.
							checkSprite.setPosition(x + cellWidth - checkSprite.getWidth(), y + cellHeight - checkSprite.getHeight());
							checkSprite.paint(graphics);
						}
					}
				}
				graphics.setColor(-1);
				// Title lines from the show* call, one text line plus 1 pixel apart.
				for (int i = 0; i < descriptionLines.length; i++) {
					drawString(graphics, descriptionLines[i], 5, 1 + i * (font.getHeight() + 1), 20, font);
				}
				if (detailLines != null) {
					drawString(graphics, detailLines[selectedIndex], screenWidth >> 1, screenHeight - font.getHeight() - 1, 17, font);
				}
				break;
			case 1 :
			case 2 :
			case 4 :
			case 5 :
				if (banner != null) {
					carousel.setPosition(screenWidth - carousel.getWidth() >> 1, headerHeight + banner.getHeight() + 7);
				} else {
					carousel.setPosition(screenWidth - carousel.getWidth() >> 1, headerHeight);
				}
				graphics.setColor(-1);
				for (int i = 0; i < descriptionLines.length; i++) {
					drawString(graphics, descriptionLines[i], 5, 1 + i * (font.getHeight() + 1), 20, font);
				}
				if (banner != null) {
					graphics.drawImage(banner, screenWidth - banner.getWidth() >> 1, headerHeight, 0);
				}
				carousel.paint(graphics);
				break;
			case 6 :
				carousel.setPosition(screenWidth - carousel.getWidth() >> 1, headerHeight + 2 * font.getHeight());
				graphics.setColor(-16739647);
				graphics.fillRect(0, headerHeight + font.getHeight() / 2 - 1, screenWidth, font.getHeight() + 2);
				graphics.setColor(-1);
				drawString(graphics, inputField.getString(), screenWidth >> 1, headerHeight + font.getHeight() / 2, 17, font);
				for (int i = 0; i < descriptionLines.length; i++) {
					drawString(graphics, descriptionLines[i], 5, 1 + i * (font.getHeight() + 1), 20, font);
				}
				carousel.paint(graphics);
				break;
			case 7 :
				graphics.setColor(-1);
				graphics.fillRect(0, 0, screenWidth, screenHeight);
				introView.setPosition(screenWidth >> 1, screenHeight >> 1);
				introView.animateKnob();
				introView.paint(graphics);
				break;
			default :
				break;
		}
		if (overlayOn) {
			// The overlay panel fills the bottom of the screen with the overlay text plus room for
			// the softkeys.
			int height = overlayMenu.getHeight2() + softkeys.getHeight() + 2;
			graphics.setColor(-16739647);
			graphics.fillRect(0, screenHeight - height, screenWidth, height);
			graphics.setColor(-1);
			graphics.drawRect(0, screenHeight - height, screenWidth - 1, height - 1);
			overlayMenu.setPosition(screenWidth - overlayMenu.getWidth() >> 1, screenHeight - overlayMenu.getHeight2() - softkeys.getHeight());
			overlayMenu.paint(graphics);
		}
		if (menuChoices != null) {
			// Each offered command id has a fixed button frame and position.
			for (int i = 0; i < menuChoices.length; i++) {
				switch (menuChoices[i].id) {
					case 101 :
						buttonSprite.setFrame(0);
						buttonSprite.setPosition(1, screenHeight - buttonSprite.getHeight() - 1);
						break;
					case 102 :
						buttonSprite.setFrame(1);
						buttonSprite.setPosition(screenWidth - buttonSprite.getWidth() - 1, screenHeight - buttonSprite.getHeight() - 1);
						break;
					case 103 :
						buttonSprite.setFrame(2);
						buttonSprite.setPosition(screenWidth - buttonSprite.getWidth() - 1, screenHeight - buttonSprite.getHeight() - 1);
						break;
					case 104 :
						buttonSprite.setFrame(5);
						buttonSprite.setPosition(screenWidth * 3 / 4 - buttonSprite.getWidth(), screenHeight - buttonSprite.getHeight() - 1);
						break;
					case 105 :
						buttonSprite.setFrame(4);
						buttonSprite.setPosition(screenWidth / 4, screenHeight - buttonSprite.getHeight() - 1);
						break;
					case 106 :
						buttonSprite.setFrame(6);
						buttonSprite.setPosition(1, screenHeight - buttonSprite.getHeight() - 1);
						break;
					case 107 :
						buttonSprite.setFrame(3);
						buttonSprite.setPosition(1, screenHeight - buttonSprite.getHeight() - 1);
						break;
					default :
						break;
				}
				buttonSprite.paint(graphics);
			}
			// List and input pages draw one extra button in the centre when no overlay is up.
			if (overlayMode == 2 && !overlayOn) {
				buttonSprite.setFrame(0);
				buttonSprite.setPosition(screenWidth - buttonSprite.getWidth() >> 1, screenHeight - buttonSprite.getHeight() - 1);
				buttonSprite.paint(graphics);
				return;
			}
			if (overlayMode == 6 && !overlayOn) {
				buttonSprite.setFrame(7);
				buttonSprite.setPosition(screenWidth - buttonSprite.getWidth() >> 1, screenHeight - buttonSprite.getHeight() - 1);
				buttonSprite.paint(graphics);
			}
		}
	}

	/**
	 * Decodes the text with Codec and creates an image from the bytes; null when anything fails.
	 */
	private static Image decodeImage(String data) {
		Image image = null;
		try {
			ByteArrayInputStream stream;
			image = Image.createImage(stream = new ByteArrayInputStream(Codec.decode(data)));
			stream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return image;
	}

	/**
	 * Halves each colour channel and makes every pixel opaque. Example: 0xFF80C040 becomes
	 * 0xFF406020.
	 */
	private static Image dimImage(Image image, int percent) {
		int[] pixels = new int[image.getWidth() * image.getHeight()];
		image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
		for (int i = 0; i < pixels.length; i++) {
			int red = pixels[i] >> 16 & 0xff;
			int green = pixels[i] >> 8 & 0xff;
			int blue = pixels[i] & 0xff;
			pixels[i] = (red * 50 / 100 << 16) - 16777216 + (green * 50 / 100 << 8) + blue * 50 / 100;
		}
		return Image.createRGBImage(pixels, image.getWidth(), image.getHeight(), false);
	}

	/**
	 * Finds the product whose id is at prices[index]; null without products or without a match.
	 */
	public final String getProductCode(int index) {
		Product[] products;
		if ((products = billing.getProducts()) != null && products.length > 0) {
			for (int i = 0; i < products.length; i++) {
				if (products[i].getId() == ShopScreen.prices[index]) {
					return products[i].getCode();
				}
			}
		}
		return null;
	}

	/**
	 * Maps a language index to the region number given to billing; unlisted languages get 1.
	 */
	private static int mapStageToTrack(int language) {
		switch (language) {
			case 1 :
				return 2;
			case 4 :
				return 3;
			case 5 :
				return 4;
			case 8 :
				return 5;
			case 9 :
				return 6;
			case 11 :
				return 13;
			case 13 :
				return 7;
			case 14 :
				return 8;
			case 15 :
				return 9;
			case 16 :
				return 10;
			case 17 :
				return 11;
			default :
				return 1;
		}
	}

	/**
	 * Package-level access to the shared font.
	 */
	static Font fontOf(RaceGame game) {
		return game.font;
	}
}
