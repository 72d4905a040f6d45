/*
 * Holds a loaded image together with its width and height, and draws a sub-rectangle of it. load
 * reads "/name.png" from the application resources. drawClipped narrows the clip to the target
 * rectangle, shifts the image so that the chosen source area lands there, and then restores the
 * caller's clip.
 */
package unnamed;

import com.lannolor.agave.Main;
import com.lannolor.agave.Screen;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SizedImage
{
  public Image image;
  private int width;
  private int height;
  
  public SizedImage(Image image, int width, int height) {
    this.image = image;
    this.width = width;this.height = height;
  }
  
  public static SizedImage load(String name) {
    StringBuffer path;
    (path = new StringBuffer("/")).append(name);
    path.append(".png");
    String fileName = path.toString();
    Image image = null;
    for (int i = 0; (i < Screen.resourceNames.length) && (!Screen.resourceNames[i].equals(name)); i++);
   
    try { image = Image.createImage(fileName);
    } catch (IOException e) {
    	e.printStackTrace();
    }
    int width = image.getWidth();int height = image.getHeight();
    if (Main.hasImageSizeFix()) if ((width > Screen.screenWidth) || (height > Screen.screenHeight));
    return new SizedImage(image, width, height);
  }
  
  /**
   * Draws the width by height area at srcX, srcY of the image to x, y. With srcX 32 and x 10, the
   * image is placed at -22, so source column 32 falls at column 10.
   */
  public final void drawClipped(Graphics graphics, int srcX, int srcY, int width, int height, int x, int y)
  {
    int translateX = graphics.getTranslateX();int translateY = graphics.getTranslateY();
    // Saves the caller's clip so it can be restored after drawing; otherwise later drawing would
    // stay confined to this rectangle.
    int clipX = graphics.getClipX() - translateX;int clipY = graphics.getClipY() - translateY;
    int clipWidth = graphics.getClipWidth();int clipHeight = graphics.getClipHeight();
    // Arguments go in y, x order to match the helper's parameter order.
    if (Main.hasClipRectFix()) clipToScreen(y, x, width, height, graphics);
    else
      graphics.clipRect(x, y, width, height);
    // Anchor 20 is Graphics.TOP plus Graphics.LEFT, so the offset position is the image's top-left
    // corner.
    graphics.drawImage(this.image, x - srcX, y - srcY, 20);
    graphics.setClip(clipX + translateX, clipY + translateY, clipWidth, clipHeight);
  }
  
  // narrows the current clip to its overlap with the given rectangle
  private void clipToScreen(int y, int x, int width, int height, Graphics graphics) {
    int clipX = graphics.getClipX();
    int clipY = graphics.getClipY();
    int clipWidth = graphics.getClipWidth();
    int clipHeight = graphics.getClipHeight();
    if ((x < clipX + clipWidth) || (y < clipY + clipHeight) || (x + width > clipX) || (y + height > clipY)) {
      int left = Math.max(clipX, x);
      int top = Math.max(clipY, y);
      // With a clip of 0,0,100,100 and a rectangle of 80,90,40,40, the clip becomes 80,90,20,10.
      graphics.setClip(left, top, Math.min(clipX + clipWidth, x + width) - left, Math.min(clipY + clipHeight, y + height) - top);
    }
  }
  
  public final int getWidth()
  {
    return this.width;
  }
  
  public final int getHeight()
  {
    return this.height;
  }
}
