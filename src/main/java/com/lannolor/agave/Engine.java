package com.lannolor.agave;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import unnamed.GameCanvas2;
import unnamed.GameScreen;

/**
 * The game loop behind the canvas: it sizes the screen, runs its updates and paints at the frame
 * limit, and hands key, pointer and command input to it in the game's own key codes.
 */
public final class Engine {
	// game key codes, as the screens read them
	private static final int KEY_UP = 85;
	private static final int KEY_RIGHT = 86;
	private static final int KEY_DOWN = 87;
	private static final int KEY_LEFT = 88;
	private static final int KEY_SOFT_LEFT = 89;
	private static final int KEY_SOFT_RIGHT = 90;
	private static final int KEY_FIRE = 91;
	private static final int KEY_CLEAR = 95;

	private final Screen screen;
	private Canvas canvas;
	// true until the loop has set the engine up; nothing is painted meanwhile
	public boolean stopped = true;
	private boolean finished;
	private boolean hidden;
	private int state;
	private int inputMode;
	private long waitTime;
	private boolean paced;
	private boolean idleWhenHidden;
	/**
	 * The default of 20 gives 1000 / 20 = 50 ms per frame.
	 */
	private int frameLimit = 20;
	private boolean midiEnabled = true;

	public Engine(Screen screen, Main main) {
		this.screen = screen;
		screen.setOwner(this);
	}

	/**
	 * CANVAS makes a plain canvas, GAMECANVAS and FULLGAMECANVAS a game canvas (the latter full
	 * screen). A game canvas needs the MIDP 2.0 game API.
	 */
	public final Displayable createCanvas(int type, Engine engine) throws ClassNotFoundException {
		// Only CANVAS makes a plain canvas; any other type makes a game canvas.
		if (type == Main.CANVAS) {
			GameCanvas2 plain = new GameCanvas2();
			plain.setGame(engine);
			plain.setFullScreenMode(true);
			canvas = plain;
		} else {
			// This throws ClassNotFoundException on a device without the game API, before
			// GameScreen is created. The exception goes to the caller.
			Class.forName("javax.microedition.lcdui.game.GameCanvas");
			GameScreen game = new GameScreen();
			game.start(engine, type == Main.FULLGAMECANVAS);
			canvas = game;
		}
		return canvas;
	}

	public final void start() {
		// createCanvas must run first, or canvas is null. The canvas must also implement Runnable,
		// or the cast throws ClassCastException.
		new Thread((Runnable) canvas).start();
	}

	public final void finish() {
		finished = true;
	}

	public final boolean isFinished() {
		return finished;
	}

	public final void setState(int state) {
		this.state = state;
	}

	public final int getState() {
		return state;
	}

	public final void setInputMode(int mode) {
		inputMode = mode;
	}

	public final void setWaitTime(long waitTime) {
		this.waitTime = waitTime;
	}

	// paces the loop to the frame limit
	public final void startTimer(boolean on) {
		paced = on;
	}

	// lets the loop idle while the canvas is hidden
	public final void stopTimer(boolean on) {
		idleWhenHidden = on;
	}

	public final void refresh() {
		canvas.repaint();
	}

	public final boolean isShown() {
		return canvas.isShown();
	}

	public final boolean isAvailable(String className) {
		try {
			Class.forName(className);
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}

	public static boolean isSupported() {
		try {
			Class.forName("javax.microedition.lcdui.game.GameCanvas");
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}

	public final void setSize(int width, int height) {
		Screen.screenWidth = width;
		Screen.screenHeight = height;
		// Landscape swaps the two sides. For 240x320, screenCenterX is 120 and landscapeCenterX is
		// 160.
		Screen.landscapeWidth = height;
		Screen.landscapeHeight = width;
		Screen.screenCenterX = width / 2;
		Screen.landscapeCenterX = height / 2;
	}

	public final void onSizeChanged(int width, int height) {
		setSize(width, height);
	}

	public final void setup(int imageType, int frameLimit, boolean midiEnabled) {
		this.frameLimit = frameLimit;
		this.midiEnabled = midiEnabled;
		Screen.frameLimit = frameLimit;
	}

	public final int getImageType() {
		return Main.getImageType();
	}

	public final int getFrameLimit() {
		return frameLimit;
	}

	public final boolean getMidiEnabled() {
		return midiEnabled;
	}

	public final void initBackBuffer() {
	}

	/**
	 * A gap between two frames longer than the wait time counts as an interruption.
	 */
	public final void handleInterruption(long lastTime, long now) {
		// A wait time of 0 or less turns the check off. With 2000 ms, a gap of 2500 ms pauses the
		// screen.
		if (waitTime > 0L && now - lastTime > waitTime) {
			screen.onPause();
		}
	}

	// lastTime counts the frames
	public final void update() {
		// A skipped frame also does not advance lastTime.
		if (hidden && idleWhenHidden) {
			return;
		}
		Screen.lastTime++;
		screen.updateScene();
	}

	public final void onFrameTime(int elapsed) {
		screen.onTick(elapsed);
		// frameLimit must be above 0 or this divides by zero. At 20 fps with 30 ms spent, the loop
		// sleeps 20 ms.
		long rest = 1000 / frameLimit - elapsed;
		// The loop always sleeps at least 1 ms, even unpaced or after an overrun frame.
		if (!paced || rest < 1L) {
			rest = 1L;
		}
		try {
			Thread.sleep(rest);
		} catch (InterruptedException e) {
			// An interrupted sleep is only printed, and the frame goes on.
			e.printStackTrace();
		}
	}

	public final void cleanup() {
		stopped = true;
	}

	public final void paint(Graphics g) {
		if (!stopped) {
			screen.renderScene(g);
		}
	}

	public final void hide() {
		// The flag is set before the screen callback, so update already idles while onPause runs.
		hidden = true;
		screen.onPause();
	}

	public final void show() {
		hidden = false;
		screen.onStart();
	}

	/**
	 * Device keys become the game's codes: digits, '*' and '#' stay as they are, the arrows and
	 * select become 85-88 and 91, the soft keys 89 and 90, clear 95.
	 */
	public final int mapKey(int keyCode) {
		switch (keyCode) {
			// These raw codes are mapped first, without asking the canvas.
			case -1 :
				return KEY_UP;
			case -2 :
				return KEY_DOWN;
			case -3 :
				return KEY_LEFT;
			case -4 :
				return KEY_RIGHT;
			case -5 :
				return KEY_FIRE;
			case -6 :
				return KEY_SOFT_LEFT;
			case -7 :
				return KEY_SOFT_RIGHT;
			case -8 :
				return KEY_CLEAR;
		}
		// Digits, '*' and '#' return here, before getGameAction. A device that ties 2/4/6/8 to the
		// arrows still delivers the digits.
		if ((keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) || keyCode == Canvas.KEY_STAR
				|| keyCode == Canvas.KEY_POUND) {
			return keyCode;
		}
		int action = 0;
		// getGameAction throws IllegalArgumentException for a code that is not a valid key, and
		// such a code passes through unchanged.
		try {
			action = canvas.getGameAction(keyCode);
		} catch (IllegalArgumentException e) {
			return keyCode;
		}
		switch (action) {
			case Canvas.UP :
				return KEY_UP;
			case Canvas.DOWN :
				return KEY_DOWN;
			case Canvas.LEFT :
				return KEY_LEFT;
			case Canvas.RIGHT :
				return KEY_RIGHT;
			case Canvas.FIRE :
				return KEY_FIRE;
		}
		return keyCode;
	}

	public final void onKeyPressed(int keyCode) {
		// In input mode 0, key presses and releases are dropped.
		if (inputMode != 0) {
			screen.onKeyPressed(mapKey(keyCode));
		}
	}

	public final void onKeyReleased(int keyCode) {
		if (inputMode != 0) {
			screen.onKeyReleased(mapKey(keyCode));
		}
	}

	public final void onPointerPressed(int x, int y) {
		// Without touch support, pointer events are dropped.
		if (Main.hasTouchScreenSupport()) {
			screen.onPointerPressed(x, y);
		}
	}

	public final void onPointerReleased(int x, int y) {
		if (Main.hasTouchScreenSupport()) {
			screen.onPointerReleased(x, y);
		}
	}

	public final void onPointerDragged(int x, int y) {
		if (Main.hasTouchScreenSupport()) {
			screen.onPointerDragged(x, y);
		}
	}

	public final void handleCommand(Command command) {
		screen.handleCommand(command);
	}
}
