package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * A whole MIDP image with its size, the form ImageCache keeps for image type 1 and draws with
 * drawRegion.
 */
public final class ImageFrame
{
  public Image image;
  private int width;
  private int height;

  private ImageFrame(Image image, int width, int height) {
    this.image = image;
    this.width = width;this.height = height;
  }

  public static ImageFrame loadImage(String name) {
    StringBuffer path;
    (path = new StringBuffer("/")).append(name);
    path.append(".png");
    Image image = null;
    try { image = Image.createImage(path.toString());
    } catch (IOException e) {
    	e.printStackTrace();
    }
    // If the load failed, image is still null and this throws NullPointerException.
    return new ImageFrame(image, image.getWidth(), image.getHeight());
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
