package com.lannolor.agave;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * Base MIDlet: onInit() must call initGame(), which builds the engine and canvas before startApp()
 * starts the engine.
 */
public abstract class Main extends MIDlet {
	public static final int IMAGE_MIDP20 = 0x01;
	public static final int IMAGE_MIDP10 = 0x02;
	public static final int IMAGE_NOKIA = 0x03;
	//canvas types
	public static final int CANVAS = 0x01;
	public static final int GAMECANVAS = 0x02;
	public static final int FULLGAMECANVAS = 0x03;
	// nokia canvas
	public static final int NOKIACANVAS = 0x04;
	//object which is instance of this class (it keeps reference needed in static methods)
	private static Main instance = null;
	private boolean started = false;
	//display object (used to handle displayables)
	private static Display display;
	//engine mainView
	private static Displayable mainView;
	//gameScreen mainView
	private Screen gameScreen;
	//engine component
	private static Engine engine;
	//service repaints support
	private static boolean serviceRepaintsSupport;
	//landscape support
	private static boolean landscapeSupport;
	//commands support
	private static boolean commandsSupport;
	//back buffer support
	private static boolean backBufferSupport;
	//manual interruption support
	private static boolean manualInterruptionSupport;
	//touch screen support
	private static boolean touchScreenSupport;
	//extended keyboard support
	private static boolean extendedKeyboardSupport;
	//clip rect workaround [BUG FIX]
	private static boolean clipRectFix;
	//image size workaround [BUG FIX]
	private static boolean imageSizeFix;
	//image type
	private static int imageType;
	//garbage collector workaround [BUG FIX]
	private static boolean garbageCollectorFix;

	public Main() {
		instance = this;
	}

	//returns midlet object instance
	public static Main getInstance() {
		// Null until the constructor has run.
		return instance;
	}

	//main loop
	public void startApp() {
		//if it is first launch
		if (!started) {
			started = true;
			//get display object
			display = Display.getDisplay(this);
			//invoke onInit() method
			onInit();
			//start engine
			engine.start();
		} else {
			//restore this mainView
			display.setCurrent(mainView);
			// On resume the game screen is told it started again.
			gameScreen.onStart();
		}
	}

	//stop main loop
	public void pauseApp() {
		// gameScreen is only set by initGame(), so this throws if the platform pauses before
		// onInit() has run.
		gameScreen.onPause();
	}

	//window destroyed
	public void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}

	//exit midlet
	public void exitMidlet() {
		// The screen is told it is hidden before the MIDlet is destroyed.
		gameScreen.onVisible(false);
		destroyApp(true);
	}

	//sets mainView displayable
	public void setView(Displayable displayable) {
		// Re-applying the engine's current state before switching the displayable.
		engine.setState(engine.getState());
		display.setCurrent(displayable);
	}

	//gets mainView displayable
	public Displayable getMainView() {
		return mainView;
	}

	//user needs to invoke initGame() method in this function
	protected abstract void onInit();

	/**
	 * Must be called from onInit(), since startApp() calls engine.start() right after onInit() and
	 * the engine is only created here.
	 */
	protected final void initGame(Screen gameScreen, int canvasType) throws ClassNotFoundException {
		//keep reference for gameScreen
		this.gameScreen = gameScreen;
		//create new engine object
		engine = new Engine(gameScreen, this);
		//create canvas
		mainView = engine.createCanvas(FULLGAMECANVAS, engine);
		//now defaults
		serviceRepaintsSupport = true;
		landscapeSupport = false;
		commandsSupport = false;
		backBufferSupport = false;
		touchScreenSupport = false;
		extendedKeyboardSupport = false;
		// The engine must exist before this call, because it sets the engine wait time.
		resetManualInterruption(false, 0L);
		enableInput();
		engine.startTimer(true);
		engine.stopTimer(false);
		clipRectFix = false;
		imageSizeFix = false;
		garbageCollectorFix = false;
		//set mainView
		display.setCurrent(mainView);
	}

	//changes image type
	protected static void resetImageType(int type) {
		// The requested type is ignored; the image type is always IMAGE_MIDP20.
		imageType = IMAGE_MIDP20;
	}

	//enable input (from now loops can receive user input)
	protected static void enableInput() {
		engine.setInputMode(16);
	}

	//sets service repaints support
	protected static void resetServiceRepaint(boolean setup) {
		// The reset methods below ignore their argument and always store a fixed value.
		serviceRepaintsSupport = true;
	}

	//sets landscape support
	protected static void resetLandscape(boolean setup) {
		landscapeSupport = false;
	}

	//sets commands support
	protected static void resetCommands(boolean setup) {
		commandsSupport = false;
	}

	//sets back buffer use
	protected static void resetBackBuffer(boolean setup) {
		backBufferSupport = false;
	}

	//sets touch screen support
	protected static void resetTouchScreen(boolean setup) {
		touchScreenSupport = false;
	}

	//sets extended keyboard support
	protected static void resetExtendedKeyboard(boolean setup) {
		extendedKeyboardSupport = false;
	}

	//sets manual interruption support
	protected static void resetManualInterruption(boolean setup, long waitTime) {
		// waitTime is ignored; the engine wait time is always set to 0.
		manualInterruptionSupport = false;
		engine.setWaitTime(0L);
	}

	protected static void startTimer(boolean setup) {
		engine.startTimer(true);
	}

	protected static void stopTimer(boolean setup) {
		engine.stopTimer(false);
	}

	public static final boolean hasServiceRepaintsSupport() {
		return serviceRepaintsSupport;
	}

	public static final boolean hasLandscapeSupport() {
		return landscapeSupport;
	}

	public static final boolean hasCommandsSupport() {
		return commandsSupport;
	}

	public static final boolean hasTouchScreenSupport() {
		return touchScreenSupport;
	}

	public static final boolean hasExtendedKeyboardSupport() {
		return extendedKeyboardSupport;
	}

	public static final boolean hasManualInterruptionSupport() {
		return manualInterruptionSupport;
	}

	public static final boolean hasBackBufferSupport() {
		return backBufferSupport;
	}

	public static final boolean hasClipRectFix() {
		return clipRectFix;
	}

	public static final boolean hasImageSizeFix() {
		return imageSizeFix;
	}

	public static final boolean hasGarbageCollectorFix() {
		return garbageCollectorFix;
	}

	public static final int getImageType() {
		return imageType;
	}
}
