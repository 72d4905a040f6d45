package com.lannolor.agave;

/**
 * A queued key event: mode 0 pressed, 1 released, 2 repeated.
 */
final class SceneCommand implements Runnable {
	private final Screen screen;
	private final int key;
	private final int mode;

	SceneCommand(Screen screen, int key, int mode) {
		this.screen = screen;
		this.key = key;
		this.mode = mode;
	}

	/**
	 * This runs on the game loop's thread when the queue is processed, not when the key was
	 * pressed.
	 */
	public final void run() {
		screen.onKey(key, mode);
	}
}
