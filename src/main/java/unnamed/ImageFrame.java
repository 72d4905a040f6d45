package unnamed;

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

  /**
   * The width and height are taken from the loaded image once, when the frame is made.
   */
  public static ImageFrame loadImage(String name) {
    SizedImage loaded = SizedImage.load(name);
    return new ImageFrame(loaded.image, loaded.getWidth(), loaded.getHeight());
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
