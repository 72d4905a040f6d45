/*
 * A rectangular map tile at fixed world coordinates that owns a sprite, two DriverState links, and
 * optional front and back lane polylines. Lane shapes come from static tables keyed by tile type
 * byte: initTypeTables must register a type before setFrontEdges, setBackEdges or loadFrontLanes
 * and loadBackLanes use it. surfaceAt uses the lanes to pick which link applies at a point.
 * notifyObjects registers the tile with the object pools found in its area. paint draws the sprite
 * only after markDirty.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class Tile
{
  /**
   * Each type byte maps to four slots of edge point arrays, filled by setFrontEdges and
   * setBackEdges.
   */
  private static final Hashtable tileTypesFront = new Hashtable(10);
  private static final Hashtable tileTypesBack = new Hashtable(10);
  private DriverState startLink;
  private DriverState endLink;
  private int originX;
  private int originY;
  private int maxX;
  private int maxY;
  private Segment2[] frontLanes;
  private Segment2[] backLanes;
  private ObjectVector[] objectLists;
  private Point[] corners;
  private Sprite sprite;
  private Checkpoint handler;
  
  private static final SpriteCollider laneChecker = (SpriteCollider)Geometry.engineFor(1);
  private int layer;
  /**
   * Reused by every laneContains call instead of allocating a new vector each time.
   */
  private static final Vector2 scratchVector = new Vector2();
  private boolean dirty;
  
  /**
   * The far corner is stored as origin plus size, so a tile at 0,0 of width 32 has maxX 32. Lanes
   * and object lists stay null until they are loaded or allocated.
   */
  public Tile(Sprite sprite, int x, int y, int width, int height, DriverState startLink, DriverState endLink) {
    this.sprite = sprite;
    this.originX = x;this.originY = y;
    this.maxX = (x + width);this.maxY = (y + height);
    this.startLink = startLink;this.endLink = endLink;
    this.frontLanes = (this.backLanes = null);
    this.objectLists = null;
  }
  
  /**
   * Copies only the sprite, links and size to a new origin: a 32 by 16 source copied to 64,0 spans
   * to 96,16. Lists, corners, handler and layer keep their defaults.
   */
  public Tile(Tile source, int x, int y) {
    if ((source.frontLanes != null) || (source.backLanes != null)) throw new IllegalArgumentException("Tile: Cannot create tile with lanes using copy constructor");
    this.sprite = source.sprite;
    this.originX = x;this.originY = y;
    this.maxX = (this.originX + source.getWidth());this.maxY = (this.originY + source.getHeight());
    this.startLink = source.startLink;this.endLink = source.endLink;
  }
  
  /**
   * Each type gets fresh empty slot arrays; a repeated type byte replaces that type's earlier
   * arrays.
   */
  public static void initTypeTables(byte[] types) {
    for (int i = 0; i < types.length; i++) {
      byte b;
      Point[][] frontEdges = new Point[4][];
      Point[][] backEdges = new Point[4][];
      tileTypesFront.put(new Byte(b = types[i]), frontEdges);
      tileTypesBack.put(new Byte(b), backEdges);
    }
  }
  
  /**
   * The type must already be registered, and index must be 0 to 3.
   */
  public static void setFrontEdges(byte type, int index, Point[] edges) {
    ((Point[][])tileTypesFront.get(new Byte(type)))[index] = edges;
  }
  
  public static void setBackEdges(byte type, int index, Point[] edges) {
    ((Point[][])tileTypesBack.get(new Byte(type)))[index] = edges;
  }
  
  public final void clearHandler() { this.handler = null; }
  
  public final void setLayer(int layer) {
    this.layer = layer;
  }
  
  /**
   * Must run before addItem, which indexes these lists.
   */
  public final void allocateLists(int count) {
    this.objectLists = new ObjectVector[count];
    for (int i = 0; i < count; i++) this.objectLists[i] = new ObjectVector();
  }
  
  public final void loadFrontLanes(byte type, int index) {
    this.frontLanes = buildLanes(((Point[][])tileTypesFront.get(new Byte(type)))[index]);
  }
  
  public final void loadBackLanes(byte type, int index) {
    this.backLanes = buildLanes(((Point[][])tileTypesBack.get(new Byte(type)))[index]);
  }
  
  /**
   * Corners are taken from segment start points in this order: first front, last back, last front,
   * first back.
   */
  public final void setCorners(Segment2[] front, Segment2[] back) {
    Point[] points = new Point[4];
    Segment2[] backSegments = back; Segment2[] frontSegments = front;
    points[0] = new Point(frontSegments[0].getStart().x, frontSegments[0].getStart().y);
    points[1] = new Point(backSegments[(backSegments.length - 1)].getStart().x, backSegments[(backSegments.length - 1)].getStart().y);
    points[2] = new Point(frontSegments[(frontSegments.length - 1)].getStart().x, frontSegments[(frontSegments.length - 1)].getStart().y);
    points[3] = new Point(backSegments[0].getStart().x, backSegments[0].getStart().y);
    this.corners = points;
  }
  
  public final void setHandler(Checkpoint checkpoint){
	  handler = checkpoint;
  }
  
  /**
   * Turns n points into n-1 segments placed relative to the tile origin, so it needs at least one
   * point. Points 0,0, 10,0 and 10,5 at origin 100,200 give segments from 100,200 to 110,200 and
   * from 110,200 to 110,205.
   */
  private Segment2[] buildLanes(Point[] points) {
    int length;
    Segment2[] lanes = new Segment2[(length = points.length) - 1];
    for (int i = 0; i < length - 1; i++) {
      Point start = new Point(this.originX + points[i].getX(), this.originY + points[i].getY(), 1);
      
      Point end = new Point(this.originX + points[(i + 1)].getX(), this.originY + points[(i + 1)].getY(), 1);
      
      lanes[i] = new Segment2(start, end);
    }
    return lanes;
  }
  
  /**
   * Duplicates, compared with equals, are skipped, so each item appears once per list.
   */
  public final void addItem(int list, Segment item) {
    if (!this.objectLists[list].contains(item)) this.objectLists[list].addElement(item);
  }
  
  public final int getLayer() {
    return this.layer;
  }
  
  public final int getWidth() {
    return this.maxX - this.originX;
  }
  
  public final int getHeight() {
    return this.maxY - this.originY;
  }
  
  public final Segment2[] getFrontLanes() {
    return this.frontLanes;
  }
  
  public final Segment2[] getBackLanes() {
    return this.backLanes;
  }
  
  public final Point[] getCorners() {
    return this.corners;
  }
  
  public final Checkpoint getHandler() {
	  return this.handler;
  }
  
  // returns the lane containing the point, else the lane with the closest end point
  private static Segment2 findNearestLane(Segment2[] lanes, Point point) {
    for (int k = 0; k < lanes.length; k++) {
      if (!laneChecker.containsPoint(lanes[k], point)) continue;
      return lanes[k];
    }
    Segment2 nearest = null;long best = Long.MAX_VALUE;
    for (int j = 0; j < lanes.length; j++) {
      Point start = lanes[j].getStart();Point end = lanes[j].getEnd();
      long distance;
    
      if ((distance = point.distanceSquared(start)) < best) { best = distance;nearest = lanes[j]; }
      if ((distance = point.distanceSquared(end)) < best) { best = distance;nearest = lanes[j]; }
    }
    return nearest;
  }
  
  public final boolean contains(Point point) {
    int x = point.getX();int y = point.getY();
    // The bounds are inclusive on every side, so a point on a shared edge is inside both tiles.
    if ((x < this.originX) || (x > this.maxX) || (y < this.originY) || (y > this.maxY)){
    	return false;
    }
    return true;
  }
  
  /**
   * For a start link of type 1, both lane sets must be loaded. The start link applies only when a
   * front and a back lane are both found and the point is on the non-negative side of each;
   * otherwise the end link applies. Links of any other type always give the start link.
   */
  public final DriverState surfaceAt(Point point) {
    if (this.startLink.getType() == 1) {
      Point lanePoint = new Point(point.getX(), point.getY(), 1);
      Segment2 frontLane = findNearestLane(this.frontLanes, lanePoint);
      Segment2 backLane = findNearestLane(this.backLanes, lanePoint);
      boolean inside = (frontLane != null) || (backLane != null) ? ((frontLane == null ? false : laneContains(frontLane, lanePoint)) && (backLane == null ? false : laneContains(backLane, lanePoint))) : false;
      return inside ? this.startLink : this.endLink;
    }
    return this.startLink;
  }
  
  // true when the point lies on the non-negative side of the lane
  private static boolean laneContains(Segment2 lane, Point point) {
    scratchVector.set(lane.getStart(), point);
    // The vector from the lane start to the point is dotted with the perpendicular of the lane's
    // box; zero counts as inside, so points on the line belong to the lane.
    return scratchVector.dot(lane.getBox().perpendicular()) >= 0L;
  }
  
  public final void notifyObjects(SpatialGrid grid) {
    // Every object the grid returns for this rectangle must be an ObjectPools, or the cast below
    // fails.
    ObjectVector found = grid.queryRect(this.originX, this.originY, this.maxX, this.maxY, true);
    int count = found.elementCount;
    for (int j = 0; j < count; j++) {
      ObjectPools pools = (ObjectPools)found.elementAt(j);
      // A tile whose start link is type 1 is added as a decal; any other tile is added as a tile.
      if (this.startLink.getType() == 1) pools.addDecal(this); else
        pools.addTile(this);
    }
  }
  
  public final void markDirty() { this.dirty = true; }
  
  public final void paint(Graphics graphics) {
    // The flag is cleared before drawing, so one markDirty gives exactly one draw.
    if (!this.dirty) return;
    this.dirty = false;
    this.sprite.setPosition(this.originX, this.originY);
    this.sprite.paint(graphics);
  }
}
