package com.lannolor.agave;

/**
 * A queued pointer event: mode 0 pressed, 1 released, 2 dragged.
 */
final class TrackData implements Runnable {
	private final Screen screen;
	private final int x;
	private final int y;
	private final int mode;

	TrackData(Screen screen, int x, int y, int mode) {
		this.screen = screen;
		this.x = x;
		this.y = y;
		this.mode = mode;
	}

	/**
	 * This runs on the game loop's thread when the queue is processed, not when the pointer moved.
	 */
	public final void run() {
		screen.onPointer(x, y, mode);
	}
}
