/*
 * Runs an Engine's per-frame loop on whatever thread executes run() and passes each canvas, key,
 * pointer and command callback straight to it. setGame must come before any of these, since each
 * one dereferences the game. The loop sizes and sets up the engine, then repeats update, repaint
 * and frame-time reporting until isFinished, and finally calls cleanup.
 */
package unnamed;

import com.lannolor.agave.Engine;
import com.lannolor.agave.Main;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * <code>Canvas</code> that runs the game loop of its <code>Engine</code> and
 * forwards all canvas events to it.
 */

public class GameCanvas2 extends Canvas implements Runnable, CommandListener {

	/**
	 * Game for this canvas.
	 */
	private Engine game = null;

	/**
	 * Set the game (<code>Engine</code>) that this <code>GameCanvas</code>
	 * presents.
	 * 
	 * @param newGame
	 *            The <code>Engine</code> to run using this canvas.
	 */
	public final void setGame(final Engine newGame) {
		game = newGame;
	}

	protected void sizeChanged(int w, int h) {
		game.onSizeChanged(w, h);
	}

	public void run() {
		int canvasWidth = getWidth();
		int canvasHeight = getHeight();

		game.setSize(canvasWidth, canvasHeight);
		game.setup(game.getImageType(), game.getFrameLimit(),
				game.getMidiEnabled());

		if (Main.hasCommandsSupport()) {
			setCommandListener(this);
		}

		if (Main.hasBackBufferSupport()) {
			game.initBackBuffer();
		}

		game.stopped = false;

		long oldtime = System.currentTimeMillis();

		long newtime;

		while (game.isFinished() == false) {

			newtime = System.currentTimeMillis();

			// Hands over the previous and current frame start times so the engine sees the gap
			// between frames.
			if (Main.hasManualInterruptionSupport()) {
				game.handleInterruption(oldtime, newtime);
			}
			oldtime = newtime;

			game.update();
			repaint();
			// serviceRepaints blocks until the queued paint has run, so the time passed to
			// onFrameTime then includes drawing; without it repaint only queues the paint.
			if (Main.hasServiceRepaintsSupport()) {
				serviceRepaints();
			}
			long endtime = System.currentTimeMillis();
			// Milliseconds spent in this frame, cast to int.
			game.onFrameTime((int) (endtime - newtime));
		}

		game.cleanup();
	}

	public void paint(Graphics g) {
		game.paint(g);
	}

	public void hideNotify() {
		game.hide();
	}

	public void showNotify() {
		game.show();
	}

	protected void keyPressed(int keyCode) {
		game.onKeyPressed(keyCode);
	}

	protected void keyReleased(int keyCode) {
		game.onKeyReleased(keyCode);
	}

	protected void pointerPressed(int x, int y) {
		game.onPointerPressed(x, y);
	}

	protected void pointerReleased(int x, int y) {
		game.onPointerReleased(x, y);
	}

	protected void pointerDragged(int x, int y) {
		game.onPointerDragged(x, y);
	}

	public void commandAction(Command cmd, Displayable disp) {
		game.handleCommand(cmd);
	}
}
