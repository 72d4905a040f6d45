/*
 * A game canvas that runs the frame loop on its own thread and hands every display, key, pointer
 * and command callback to one Engine. start must store the engine before run or any callback,
 * because every method dereferences it. run sets the engine up, then loops update, repaint, an
 * optional serviceRepaints and a frame-time report until the engine says it is finished, and then
 * calls cleanup.
 */
package unnamed;

import com.lannolor.agave.Engine;
import com.lannolor.agave.Main;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public class GameScreen
  extends GameCanvas
  implements Runnable, CommandListener 
{
  private Engine gameEngine = null;
  
  public GameScreen()
  {
    // Passing false keeps key events flowing to keyPressed and keyReleased instead of suppressing
    // them.
    super(false);
  }
  
  public final void start(Engine engine, boolean fullScreen) {
    this.gameEngine = engine;
    setFullScreenMode(fullScreen);
  }
  
  /**
   * Relies on start having set the engine, since the platform may report a size change as soon as
   * the canvas is shown.
   */
  protected void sizeChanged(int width, int height) { 
	  this.gameEngine.onSizeChanged(width, height); 
  }
  
  public void run() {
    int width = getWidth();int height = getHeight();
    this.gameEngine.setSize(width, height);
    // The engine is set up with its own image type, frame limit and MIDI setting, after its size
    // is known.
    this.gameEngine.setup(this.gameEngine.getImageType(), this.gameEngine.getFrameLimit(), this.gameEngine.getMidiEnabled());
    if (Main.hasCommandsSupport()) setCommandListener(this);
    if (Main.hasBackBufferSupport()) this.gameEngine.initBackBuffer();
    this.gameEngine.stopped = false;
    
    long lastTime = System.currentTimeMillis();
    while (!this.gameEngine.isFinished()) {
    	long now = System.currentTimeMillis();
  
      // The engine is given the previous and current frame start times, so a long gap between them
      // can be handled as an interruption.
      if (Main.hasManualInterruptionSupport()) this.gameEngine.handleInterruption(lastTime, now);
      lastTime = now;
      this.gameEngine.update();
      repaint();
      if (Main.hasServiceRepaintsSupport()) serviceRepaints();
      long end = System.currentTimeMillis();
      // Because lastTime was just set to now, this reports only the time spent updating and
      // painting: now 1000 and end 1016 report 16.
      this.gameEngine.onFrameTime((int)(end - lastTime));
    }
    this.gameEngine.cleanup();
  }
  
  public void paint(Graphics graphics) { this.gameEngine.paint(graphics); }
  
  public void hideNotify() {
    this.gameEngine.hide();
  }
  
  public void showNotify()
  {
    this.gameEngine.show();
  }
  
  protected void keyPressed(int keyCode) {
    this.gameEngine.onKeyPressed(keyCode);
  }
  
  protected void keyReleased(int keyCode) {
    this.gameEngine.onKeyReleased(keyCode);
  }
  
  protected void pointerPressed(int x, int y) {
    this.gameEngine.onPointerPressed(x, y);
  }
  
  protected void pointerReleased(int x, int y) {
    this.gameEngine.onPointerReleased(x, y);
  }
  
  protected void pointerDragged(int x, int y) {
    this.gameEngine.onPointerDragged(x, y);
  }
  
  public void commandAction(Command command, Displayable displayable) {
    this.gameEngine.handleCommand(command);
  }
}
