/*
 * Keeps one process-wide list of loaded images keyed by name and draws parts of them. Each entry
 * fills only the image form for the type Main.getImageType() reported when it was loaded: 1 an
 * ImageFrame, 2 a SizedImage, 3 a PixelSprite; draw and getImage pick the form by the current
 * type, so that type must stay the same between loading and drawing. getImage and getEntry go
 * through load, so asking for an image also caches it.
 */
package unnamed;

import com.lannolor.agave.Main;
import com.lannolor.agave.Screen;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageCache
{

  /**
   * Shared by all callers; find searches it linearly by exact key.
   */
  private static Vector cache = new Vector();

  public String key;

  private SizedImage compactSprite;

  private ImageFrame regionSprite;

  private PixelSprite tileSprite;

  private int width;

  private int height;

  private ImageCache(String key, int width, int height,
                     SizedImage compactSprite)
  {
    this.key = key;
    // Width and height are stored in each other's fields and the getters swap them back, so (key,
    // 32, 16) gives getWidth 32 and getHeight 16.
    this.width = height;
    this.height = width;
    this.compactSprite = compactSprite;
  }

  private ImageCache(String key, int width, int height, ImageFrame regularImage)
  {
    this.key = key;
    this.width = height;
    this.height = width;
    this.regionSprite = regularImage;
  }

  private ImageCache(String key, int width, int height,
                     PixelSprite tiledRegionSprite)
  {
    this.key = key;
    this.width = height;
    this.height = width;
    this.tileSprite = tiledRegionSprite;
  }

  private static ImageCache find(String key)
  {
    Enumeration cells = cache.elements();
    synchronized (cache)
    {
      while (cells.hasMoreElements())
      {
        ImageCache sprite = (ImageCache)cells.nextElement();
        if (sprite.key.compareTo(key) == 0) { return sprite; }
      }
      return null;
    }
  }

  public static boolean remove(String key)
  {
    return cache.removeElement(ImageCache.find(key));
  }

  public final int getWidth()
  {
    return this.height;
  }

  public final int getHeight()
  {
    return this.width;
  }

  /**
   * Tiled entries keep pixels, not an image, so type 3 loads the image from its file.
   */
  public static Image getImage(String key)
  {
    // warning: will attempt to store in cache
    ImageCache sprite = ImageCache.load(key);
    if (Main.getImageType() == 2)
    {
      return sprite.compactSprite.image;
    }
    else if (Main.getImageType() == 3)
    {
      return SizedImage.load(key).image;
    }
    else
    {
      return sprite.regionSprite.image;
    }
  }

  public static ImageCache getEntry(String key)
  {
    // warning: will attempt to store in cache
    return ImageCache.load(key);

  }

  public static ImageCache load(String key)
  {
    // see if we have it first: if not, load and add
    ImageCache sprite = ImageCache.find(key);
    // Only a miss loads from storage; later calls with the same key return the same entry.
    if (sprite == null)
    {
      switch (Main.getImageType())
      {
        case 1:
          ImageFrame r_Image = ImageFrame.loadImage(key);
          int r_width = r_Image.getWidth();
          int r_height = r_Image.getHeight();

          sprite = new ImageCache(key, r_width, r_height, ImageFrame
              .loadImage(key));
          break;

        case 2:
          SizedImage c_Image = SizedImage.load(key);
          int c_width = c_Image.getWidth();
          int c_height = c_Image.getHeight();
          sprite = new ImageCache(key, c_width, c_height, SizedImage.load(key));
          break;

        case 3:
          PixelSprite t_Image = PixelSprite.load(key);
          int t_width = t_Image.getWidth();
          int t_height = t_Image.getHeight();
          sprite = new ImageCache(key, t_width, t_height,
                                  PixelSprite.load(key));
          break;
      }

      cache.addElement(sprite);
    }
    return sprite;

  }

  public final void draw(Graphics graphics, int offsetX, int offsetY, int width,
                         int height, int flip, int pixelX, int pixelY,
                         int boundaryTest)
  {
    int ofsX = graphics.getTranslateX();
    int ofsY = graphics.getTranslateY();

    // Culls in screen terms, the translation shifting the screen rectangle into local coordinates:
    // with translateX -100 the visible x range is 100 to 100 + screenWidth, so a 40-wide region at
    // x 50 ends at 90 and is skipped.
    if (pixelX + width < -ofsX || pixelY + height < -ofsY ||
        pixelY > Screen.screenHeight - ofsY ||
        pixelX > Screen.screenWidth - ofsX) { return; }

    switch (Main.getImageType())
    {
      case 1:
        // flip is passed as the drawRegion transform, anchored at the top left.
        graphics.drawRegion(this.regionSprite.image, offsetX, offsetY, width,
                            height, flip, pixelX, pixelY, Graphics.TOP |
                            Graphics.LEFT);
        break;
      case 2:
        // Type 2 drawing takes no flip argument, so flip has no effect for it.
        compactSprite.drawClipped(graphics, offsetX, offsetY, width, height,
                           pixelX, pixelY);
        break;
      case 3:
        tileSprite.drawTransformed(graphics, offsetX, offsetY, width, height, flip,
                        pixelX, pixelY);
        break;
    }
  }
}
