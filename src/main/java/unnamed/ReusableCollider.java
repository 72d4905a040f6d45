/*
 * One reused circle collider, so callers can test a point and radius without allocating. obtain
 * moves and resizes the single static instance, so a circle it returns is changed by the next
 * obtain call and must not be kept. The circle reports type 4 and zero priority, mass, weight and
 * cost. It has no bounds, and its hit, enter and exit callbacks do nothing.
 */
package unnamed;

final class ReusableCollider
  implements Circle
{
  private static ReusableCollider instance;
  private Point position;
  private Vector2 vector;
  private int radius;
  /**
   * Every obtained circle reports this same vector.
   */
  private static final Vector2 sharedVector = new Vector2();
  
  private ReusableCollider(Point position, int radius, Vector2 vector) { this.position = position;this.radius = radius;this.vector = vector; }
  
  public static Circle obtain(Point point, int radius) {
    if (instance == null) instance = new ReusableCollider(point, radius, sharedVector);
    else {
      instance.position = point;instance.radius = radius;instance.vector = sharedVector;
    }
    return instance;
  }
  
  public final int getType() { return 4; }
  
  public final Vector2 getVector() { return this.vector; }
  
  public final int getPriority() { return 0; }
  
  public final int getMass() {
    return 0;
  }
  
  public final int getWeight() {
    return 0;
  }
  
  public final int getCost() {
    return 0;
  }
  
  public final int getRadius() {
    return this.radius;
  }
  
  public final Point getCenter() {
    return this.position;
  }
  
  public final Point[] getBounds() { return null; }
  
  public final void setPosition(Point position) {
    this.position = position;
  }
  
  public final void onHit(int value) {}
  
  public final void onEnter(int value) {}
  
  public final void onExit(int value) {}
}
