/*
 * Builds a rotated rectangle from a center point, a size vector and a rotation value (the type
 * argument), keeping its four corners. obtain hands out one shared instance that every call
 * overwrites, so a shape taken earlier changes on the next obtain call; create returns a separate
 * shape that also carries a square bounding box.
 */
package unnamed;

public final class BoxShape implements Shape
{
  private static final Vector2 ZERO;
  /**
   * The single shape reused by obtain; null until obtain first runs.
   */
  private static BoxShape instance;
  private int type;
  private Point position;
  private Vector2 velocity;
  private Point[] corners;
  /**
   * Set only by create, as two points: the low corner then the high corner; shapes from obtain
   * leave it null.
   */
  private Point[] bounds;

  static
  {
    ZERO = new Vector2();
    instance = null;
  }

  private BoxShape(Point position, Vector2 velocity, int type)
  {
    this.position = position;
    this.velocity = velocity;
    this.type = type;
  }

  public static Shape obtain(Point position, Vector2 velocity, int type)
  {
    if (instance == null)
    {
      instance = new BoxShape(position, velocity, type);
    }
    else
    {
      instance.position = position;
      instance.velocity = velocity;
      instance.type = type;
    }
    // Corners are recomputed even when the instance is reused, so they always match the latest
    // arguments.
    instance.corners = BoxShape.computeCorners(position, velocity, type);

    return instance;
  }

  public static Shape create(Point position, Vector2 velocity, int type)
  {
    BoxShape bound = new BoxShape(position, velocity, type);
    bound.corners = BoxShape.computeCorners(position, velocity, type);

    // The half side of the square box is the length of the vector from the center to corner 0;
    // with center (10, 10) and a radius of 5 the bounds become (5, 5) and (15, 15).
    long radius = new Vector2(position, bound.corners[0]).length();
    Point[] bounds = new Point[2];
    bounds[0] = new Point();
    bounds[0].x = (position.x - radius);
    bounds[0].y = (position.y - radius);
    bounds[1] = new Point();
    bounds[1].x = (position.x +  radius);
    bounds[1].y = (position.y +  radius);
    bound.bounds = bounds;
    return bound;
  }

  private static Point[] computeCorners(Point position, Vector2 original, int type)
  {

    // The size vector's x is taken as the width and y as the height, each halved with integer
    // division, so size (6, 4) gives offsets (2, -3), (-2, -3), (-2, 3) and (2, 3) before
    // rotation, the height feeding the x offsets.
    long hw = original.x;
    long hh = original.y;

    Vector2[] vectors = {
      new Vector2(hh / 2, -hw / 2), new Vector2(-hh / 2, -hw / 2),
        new Vector2(-hh / 2, hw / 2), new Vector2(hh / 2, hw / 2)
    };

    for (int i = 0; i < vectors.length; ++i)
    {
      vectors[i].pushState();
    }
    Vector2[] rotated = BoxShape.rotateAll(vectors, type);

    Point[] corners = new Point[4];
    for (int i = 0; i < 4; ++i)
    {
      // Corner i is the center moved by the i-th rotated offset, so corners keep the order of the
      // offset table.
      corners[i] = position.plus(rotated[i]);
    }

    return corners;
  }

  private static Vector2[] rotateAll(Vector2[] vectors, int degrees)
  {
    Vector2[] ret = new Vector2[vectors.length];

    for (int i = 0; i < vectors.length; ++i)
    {
      ret[i] = vectors[i].rotatedBy(degrees);
    }
    return ret;
  }

  public final int getType()
  {
    return 1;
  }

  public final int getLayer()
  {
    return this.type;
  }

  public final Vector2 getPosition()
  {
    return null;
  }

  public final Point[] getBounds()
  {
    return this.bounds;
  }

  public final long getRadius()
  {
    return 0L;
  }

  public final long getDuration()
  {
    return 0L;
  }

  public final Vector2 getVelocity()
  {
    return velocity;
  }

  /**
   * The argument is ignored and the stored array itself is returned, so writing into it changes
   * this shape's corners.
   */
  public final Point[] getCorners(boolean overriden)
  {
    return this.corners;
  }

  public final void setSpeed(int speed)
  {
  }

  public final void setAngle(int angle)
  {
  }

  public final Point getCenter()
  {
    return this.position;
  }

  public final int getMass()
  {
    return 0;
  }

  public final int getHeight()
  {
    return 0;
  }

  public final int getWidth()
  {
    return 0;
  }

  public final Vector2 getVector()
  {
    return ZERO;
  }

  public final int getPriority()
  {
    return 0;
  }

  public final void setPosition(Point fix)
  {
  }

  public final void setHeight(int spinIndex)
  {
  }

  public final void setWidth(int dragFactor)
  {
  }

  public final void setLayer(int state)
  {
  }
}
