/*
 * Follows the player and the AI cars through a ring of checkpoints built from the track tiles, and
 * works out laps, race rank and the player's finishing place. buildTrack makes one checkpoint per
 * distinct tile, loadState picks the start checkpoint and renumbers tile layers from it, init and
 * beginLap set the per-car counters and the lap total. Each frame update asks hasCrossed whether a
 * car passed its next checkpoint and advances the player's progress or the AI car's entries in the
 * parallel lists countsPerCar and lapsPerCar. getRank, getLap, isFinished and paint only read that
 * shared state, so they depend on the setup calls having run first.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * Tracks the player and AI cars through a ring of checkpoints (the entries in racers), one
 * per track tile. Counters start at 1 and grow by one per checkpoint crossed, so counter-1 divided
 * by the checkpoint count gives the lap.
 */
public final class RaceTracker {
  /**
   * The player's crossings are counted in progress and currentIndex instead of the per-car lists.
   */
  private com.lannolor.deathrace.RaceCar player;

  /**
   * AI cars; position i here matches position i in countsPerCar, lapsPerCar and bestDistances.
   */
  private ObjectVector cars;

  /**
   * Each entry is the car's counter modulo the checkpoint count, i.e. the index in racers of the
   * checkpoint that car must cross next.
   */
  private ObjectVector lapsPerCar;

  /**
   * Crossing counter per AI car, starting at 1 and growing by one per checkpoint.
   */
  private ObjectVector countsPerCar;

  /**
   * Track tiles in race order; each tile's layer equals its index here until loadState renumbers
   * layers from the start tile.
   */
  private ObjectVector segments;

  private ObjectVector racers;

  /**
   * Highest AI counter; progress above it means the player leads every AI car.
   */
  private int maxLap;

  /**
   * The player's crossing counter, on the same scheme as countsPerCar.
   */
  private int progress;

  private Sprite arrow, marker;

  private final int minSpacing;

  /**
   * Index in segments of the start tile, used by nextSegment and prevSegment to turn a renumbered
   * layer back into a list index.
   */
  private int segmentOffset;

  /**
   * False when loadState read zero checkpoints; paint, update and the lap and rank queries then
   * return early.
   */
  private boolean active;

  /**
   * Index in racers of the player's next checkpoint, kept at progress modulo the checkpoint count.
   */
  private int currentIndex;

  /**
   * Mode 4 switches update and paint off; modes 4 and 5 also change the odometer cap, and mode 5
   * adds checkpoint speeds on crossings.
   */
  private int mode;

  /**
   * 0 before beginLap, 1 while racing, 2 after endRace.
   */
  private int phase = 0;

  /**
   * Crossings a car needs to finish; a counter above it means the car has finished.
   */
  private int lapTotal;

  /**
   * Maps cars to DriverState; getRank treats type 1 as being on the road.
   */
  private Hashtable lookup;

  private boolean enabled;

  /**
   * -1 until update or endRace fixes the player's place.
   */
  private int finishPosition;

  private long playerBest;

  /**
   * Number of AI cars that made their finishing crossing; added to the player's place.
   */
  private int tieCount;

  private int distanceLimit;

  /**
   * One slot per AI car, so at most three AI cars fit. update() clears the slots every frame
   * before hasCrossed refills them.
   */
  private long[] bestDistances = new long[] {0L, 0L, 0L};

  private com.lannolor.deathrace.Timer odometer;

  /**
   * cars and lookup stay null until init and setLookup run, and reset uses both.
   */
  public RaceTracker() {
    lapsPerCar = new ObjectVector();
    countsPerCar  = new ObjectVector();
    racers = new ObjectVector();
    segments = new ObjectVector();

    minSpacing = 60;
  }

   public final void reset() {
    // Both sprites are dropped here, so loadSprites must run again before paint or the next
    // buildTrack.
    cars.removeAllElements(); lapsPerCar.removeAllElements(); countsPerCar.removeAllElements(); for(int i=0,j=racers.elementCount;i<j;i++) { ((Checkpoint)racers.elementAt(i)).reset(); } racers.removeAllElements(); segments.removeAllElements(); lookup.clear(); marker = null; arrow  = null;
  }

   public final void paint(Graphics g) {
      if(!active || mode == 4) { return; }

      marker.paint(g);

      // The previous checkpoint is (progress-1) modulo the count; with progress 1 it is index 0
      // but is not drawn because progress must exceed 1.
      if(progress != 0) { Checkpoint checkpoint =  (((Checkpoint)racers.elementAt((progress-1) % racers.elementCount))); if(!checkpoint.isHidden() && progress > 1) { checkpoint.paint(g); } if(phase != 2) { ((Checkpoint)racers.elementAt(currentIndex)).paint(g); } }
  }

   public final void endRace() {
     if(finishPosition == -1) {
       // A player who has no place yet is put behind every AI car, e.g. 3 AI cars give place 4.
       finishPosition = cars.elementCount + 1;
     }

     phase = 2;
   }

  public final void applySpeed(int speed) {
      for(int i=0;i<racers.elementCount;i++) { ((Checkpoint)racers.elementAt(i)).setSpeed(speed); }
  }

  public final void setEnabled(boolean state) {
    if(enabled == state) { return; }
    enabled = state;
  }

  public final void setDistanceLimit(int v) {
    distanceLimit = v;
  }

  public final void setOdometer(com.lannolor.deathrace.Timer timer) {
    odometer = timer;
  }

  public final void beginLap(int laps) {
    // For example 8 checkpoints and 3 laps give 24; counters start at 1, so the 24th crossing
    // lifts a counter to 25 and past this total.
    phase = 1; lapTotal = (racers.elementCount) * laps;
  }

  public final void updateCarPosition(com.lannolor.deathrace.RaceCar car) {
    int index = cars.indexOfFrom(car, 0);
    int counter = ((Integer)countsPerCar.elementAt(index)).intValue();

    // A counter equal to lapTotal means this crossing is the car's finishing one, so it joins the
    // cars ahead of a later-finishing player.
    if(counter == lapTotal) { tieCount++; }

    counter++;

    countsPerCar.setElementAt(new Integer(counter), index);
    // Only AI counters feed maxLap; the player's progress is kept apart.
    maxLap = Math.max(counter, maxLap);

    lapsPerCar.setElementAt(new Integer(counter % racers.elementCount), index);
  }

  public final void addDistance(int dist) {
    int limit = distanceLimit;
    if(mode == 5) { limit = 99999; }
    if(mode == 4) { limit = 5999999; }

    // never let the odometer run past the limit
    if((dist + odometer.getElapsed()) > limit) {
      // For example limit 1000, elapsed 900 and dist 250 add only 100, leaving the odometer at
      // exactly 1000.
      dist = limit - (int)odometer.getElapsed();
    }

    odometer.addTime(dist);
  }

  public final void buildTrack(PathRing path, SpatialGrid grid) {
    racers.removeAllElements(); segments.removeAllElements();

    Tile lastSegment = null;
    ObjectVector segmentIndexes = new ObjectVector();
    Segment[] segmentList = path.getSegments();

    for(int i=0;i<segmentList.length;i++) {
      Point start = segmentList[i].getLine().getStart();
      // findSegment returns null when no tile holds the start point, so every path stretch must
      // begin inside a tile.
      Tile segment = findSegment(start, grid);

      // skip repeats of the previous tile and the wrap back to the first one
      if(lastSegment == null || (lastSegment !=null && segment != lastSegment && segment != ((Tile)segmentIndexes.elementAt(0)))) {
        // The layer records the tile's race order, which nextSegment and prevSegment read later.
        segment.setLayer(segmentIndexes.elementCount);
        segmentIndexes.addElement(segment);
        lastSegment = segment;
      }
    }

    segments = segmentIndexes;

    for(int i=0,j=segments.elementCount;i<j;i++) {
      Tile segment = (Tile)segments.elementAt(i);
      // Each call appends one Checkpoint, so lastElement is the checkpoint for this tile. The
      // exception is a restart of the first checkpoint inside placeSegment, which also re-links
      // the first tile.
      placeSegment(segment, 0);
      // Each checkpoint and its tile are linked both ways, which getRank and getCarSegment rely
      // on.
      Checkpoint checkpoint = (Checkpoint)racers.lastElement();
      segment.setHandler(checkpoint);
      checkpoint.setSegment(segment);
    }
  }

  public final void setLookup(Hashtable tbl) {
    lookup = tbl;
  }

  private static Tile findSegment(Point point, SpatialGrid grid) {
    Tile segment = null;
    // Returns the first tile in the grid cell that contains the point, or null if none does.
    ObjectVector candidates = grid.getCell(point.getX(), point.getY()).getDecals();

    for(int i=0;i<candidates.elementCount;i++) {
      Tile seg = (Tile)candidates.elementAt(i);
      if(!seg.contains(point)) { continue; }
      segment = seg;
      break;
    }

    return segment;
  }

  public final void loadState(DataInputStream in, SpatialGrid grid) throws IOException {
    try {
      // Stored as a count byte, then per entry two shorts for x and y and a byte speed scaled by
      // 1000.
      byte count = in.readByte();

      if(count == 0) {
        active = false;
        return;
      }

      active = true;

      ObjectVector newRacers = new ObjectVector();
      for(int i=0;i<count;i++) {
        int x = 0, y = 0;

        x = in.readShort();
        y = in.readShort();

        Point position = new Point(x, y);

        long distance = Long.MAX_VALUE;
        int index = 0;

        // pick the checkpoint closest to the stored position
        for(int j=0,k=racers.elementCount;j<k;j++) {
          Vector2 lineBetween = new Vector2(position, ((Checkpoint)racers.elementAt(j)).getPosition());
          long length = lineBetween.lengthSquared();

          if(length < distance) { distance = length; index = j; }
        }

        int speed = in.readByte() * 1000;

        Checkpoint checkpoint = null;
        // Only the first entry becomes a new checkpoint at the stored spot, taking the nearest
        // checkpoint's direction; later entries reuse existing checkpoints from the built ring.
        if(i == 0) {
            checkpoint = new Checkpoint(((Checkpoint)racers.elementAt(index)).getVelocity(), position, speed, arrow); checkpoint.setSegment(findSegment(position, grid));
        }else{
            checkpoint = (Checkpoint)racers.elementAt(index);
        }

        newRacers.addElement(checkpoint);
      }
      racers.removeAllElements();
      racers = newRacers;

      Point currentSegmentStart = ((Checkpoint)racers.elementAt(0)).getPosition();
      int cssX = currentSegmentStart.getX(), cssY = currentSegmentStart.getY();

      // Horizontal checkpoints centre the marker as is; otherwise the sprite is rotated, so its
      // width and height swap roles in the centring offsets.
      marker.setTransform(Sprite.TRANS_NONE);

      int markerX = 0, markerY  = 0;
      if(((Checkpoint)racers.elementAt(0)).isHorizontal()) {
        markerX = cssX-(marker.getWidth()/2);
        markerY = cssY-(marker.getHeight()/2);
      }else{
        markerY = cssY-(marker.getWidth()/2);
        markerX = cssX-(marker.getHeight()/2);
        marker.setTransform(Sprite.TRANS_MIRROR_ROT270);
      }

      marker.setPosition(markerX, markerY);

      // renumber the tiles so the start checkpoint's tile comes first
      int baseIndex = ((Checkpoint)racers.elementAt(0)).getSegment().getLayer();
      // For example with 10 tiles and the start on layer 3, offset is 7, so layer 3 becomes 0 and
      // layer 2 becomes 9.
      int offset = segments.elementCount - baseIndex;
      for(int i=0,j=segments.elementCount;i<j;i++) {
        Tile segment = (Tile)segments.elementAt(i);
        segment.setLayer((i + offset) % j);
      }

      segmentOffset = segments.indexOfFrom(((Checkpoint)racers.elementAt(0)).getSegment(), 0);
    }catch(Throwable error) { throw rethrow(error); }
  }

  public final void init(int mode, com.lannolor.deathrace.RaceCar player, ObjectVector cars) {
    maxLap = 0;
    finishPosition = -1;

    this.cars = cars;

    countsPerCar.removeAllElements();
    lapsPerCar.removeAllElements();

    for(int i=0,j=cars.elementCount;i<j;i++) {
      // Every car starts on counter 1, heading for checkpoint 1, the one after the start.
      countsPerCar.addElement(new Integer(1)); lapsPerCar.addElement(new Integer(1));
    }

    maxLap = 1;

    this.player = player;
    phase = 0;
    progress = 1;
    currentIndex = 1;
    tieCount = 0;
    this.mode = mode;
  }

  /**
   * index chooses which corner pair forms the checkpoint edge (0 uses corners 0 and 1, 1 uses
   * corners 2 and 3) when no earlier checkpoint exists to decide it.
   */
  private void placeSegment(Tile segment, int index) {
    Point position = null;
    int cornerIndex = index;

    Point[] p = segment.getCorners();
    if(racers.elementCount > 0) {
      position = ((Checkpoint)racers.lastElement()).getPosition();

      Vector2 line1 = new Vector2(p[0],position); Vector2 line2 = new Vector2(p[2],position);
      // the second tile too close to the first checkpoint: rebuild the first one from the other side
      if(racers.elementCount == 1 && ((line1.length()>>6) < minSpacing || (line2.length()>>6) < minSpacing)) {
         Tile firstSegment = (Tile)segments.firstElement();
         // The first tile is placed again with the other edge and linked again, so lastElement in
         // buildTrack still returns the checkpoint for the current tile.
         racers.removeAllElements(); placeSegment(firstSegment, 1); firstSegment.setHandler(((Checkpoint)racers.firstElement()));
         ((Checkpoint)racers.firstElement()).setSegment(firstSegment); position = ((Checkpoint)racers.firstElement()).getPosition(); line1 = new Vector2(p[0],position); line2 = new Vector2(p[2],position);
      }

      // When corner 0 is farther from the previous checkpoint than corner 2, the edge of corners 2
      // and 3 is used.
      if(line1.length() > line2.length()) { cornerIndex = 1; }
    }

    Vector2 line = new Vector2(p[cornerIndex<<1], segment.getCorners()[(cornerIndex<<1)+1]);
    Vector2 sideVector = line.divided(2);
    // The checkpoint sits at the middle of the chosen edge.
    final Point start = new Point(p[cornerIndex<<1].getX() + sideVector.xInt(), p[cornerIndex<<1].getY() + sideVector.yInt());

    // The normal is perpendicular to the edge with three quarters of its length, using integer
    // halving twice.
    Vector2 normal =  (sideVector.scaled(3).divided(2)).perpendicular();

    // The normal is turned to its angle truncated to a multiple of 10, for example 47 becomes 40.
    long angle = normal.angle(); angle  = ((angle / 10) * 10); normal  = normal.rotatedBy((int) angle);

    position = null;
    if(racers.elementCount > 0) { position = ((Checkpoint)racers.lastElement()).getPosition(); }

    if(position != null) {
       Vector2 facingLine = new Vector2(start,position);
       long ang = facingLine.angleTo(normal);

       // Flipping keeps the normal within 90 degrees of facingLine.
       if(ang > 90) { normal = normal.scaled(-1); }

       Checkpoint first = (Checkpoint)racers.elementAt(0);
       // The first checkpoint had no neighbour to orient it, so it is aligned here when the second
       // one is placed.
       if(racers.elementCount == 1 && facingLine.angleTo(first.getVelocity()) > 90) { first.setVelocity(first.getVelocity().scaled(-1)); }
    }

    Checkpoint checkpoint = new Checkpoint(normal, start, 0, arrow); racers.addElement(checkpoint);
  }

  public final void resetCounters() {
    // Adds counters for one more car at 1, keeping the lists as long as cars when a car joins
    // after init.
    countsPerCar.addElement(new Integer(1)); lapsPerCar.addElement(new Integer(1));
  }

  public final int getLap(com.lannolor.deathrace.RaceCar car) {
    int lap = 0;

    if(car == player) {
       if(!active) { return 0; }
       // Completed laps from crossings, e.g. 8 checkpoints and progress 17 give 16 / 8 = 2.
       lap = (progress - 1) / racers.elementCount;
    }else{
       if(!active) { return 0; }
       int index = cars.indexOfFrom(car, 0);
       lap = (((Integer)countsPerCar.elementAt(index)).intValue() - 1) / racers.elementCount;
    }

    return lap;
 }

  public final Tile getCarSegment(com.lannolor.deathrace.RaceCar car) {
    int segment = 0;

    if(car == player) {
      segment = currentIndex;
    }else{
      int index = cars.indexOfFrom(car, 0);

      segment =  ((Integer)lapsPerCar.elementAt(index)).intValue();
    }

    // Returns the tile of the checkpoint the car is heading for, not the tile it stands on.
    return ((Checkpoint)racers.elementAt(segment)).getSegment();
  }

  public final Tile getFirstSegment() {
    if(active) {
      return ((Checkpoint)racers.elementAt(0)).getSegment();
    }else{
      return null;
    }
  }

  public final int getLapOffset(com.lannolor.deathrace.RaceCar car) {
    int lap = 0;

    if(car == player) {
       // Total crossings so far, without splitting into laps.
       lap = progress - 1;
    }else{
       int index = cars.indexOfFrom(car, 0);
       lap = ((Integer)countsPerCar.elementAt(index)).intValue() - 1;
    }

    return lap;
  }

  public final Tile nextSegment(Tile current) {
    // For example 10 tiles and segmentOffset 3: the tile at index 5 has layer 2, so the next is (3
    // + 3) % 10, index 6.
    int index = (current.getLayer() + 1) % segments.elementCount;
    index = (segmentOffset + index) % segments.elementCount;
    return (Tile)segments.elementAt(index);
  }

 public final Tile prevSegment(Tile current) {
    // Adding count-1 instead of subtracting 1 keeps the sum non-negative, so layer 0 steps back to
    // 9 with 10 tiles.
    int index = (current.getLayer() + (segments.elementCount - 1)) % segments.elementCount;
    index = (segmentOffset + index) % segments.elementCount;

    return (Tile)segments.elementAt(index);
  }

  public final int getRank() {
    int carSegment, carLap, carIndex, rank = 1;
    if(!active) { return 0; }

    if(finishPosition >= 0) {
      // The stored place is capped at one behind the current car count, which can fall through
      // removeCar.
      if(finishPosition > (cars.elementCount + 1)) { finishPosition = (cars.elementCount + 1); }
      return finishPosition;
    }

    // Ahead of every AI counter means first place without comparing positions.
    if(progress > maxLap) { return 1; }

    carLap = (progress - 1) / racers.elementCount;
    carSegment = player.getInput().getLayer();

    // Tile layers wrap at the start tile: on tile 0 while still heading for checkpoint 0 counts as
    // past the last tile, on the last tile after crossing the start counts as tile 0.
    if(carSegment == 0 && currentIndex == 0) {
      carSegment = segments.elementCount;
    }else if(carSegment == (segments.elementCount - 1) && currentIndex == 1) {
      carSegment = 0;
    }

    if(currentIndex == 0 && (carSegment == segments.elementCount || carSegment == (segments.elementCount - 1))) {
        // If the start checkpoint already lies behind the player, the crossing is counted early as
        // a new lap on tile 0.
        if(((Checkpoint)racers.elementAt(0)).isAheadOf(player.getCenter())) { carSegment = 0; carLap = carLap + 1; }
    }
    for(int i=0,j=cars.elementCount;i<j;i++) {
      com.lannolor.deathrace.RaceCar entity;
      int playerIndex = carSegment;

      if((entity = (com.lannolor.deathrace.RaceCar)cars.elementAt(i)).isFinishing()) { continue; }

      // Cars whose race is over count as ahead; finishing cars are ignored.
      if(entity.isRaceOver()) { rank++; continue; }

      int entityLap, entitySide;
      entitySide = ((Integer)lapsPerCar.elementAt(i)).intValue(); entityLap = (((Integer)countsPerCar.elementAt(i)).intValue() - 1) / racers.elementCount; carIndex = entity.getInput().getLayer();

      if(carIndex == 0 && entitySide == 0) {
          carIndex = segments.elementCount;
      }else if(carIndex == (segments.elementCount - 1) && entitySide == 1) {
          carIndex = 0;
      }

      // A higher AI lap puts that car ahead; a lower one never does.
      if(carLap < entityLap) { rank++; continue; }

      boolean playerOnRoad, entityOnRoad;
      DriverState st = (DriverState)lookup.get(player);

      playerOnRoad = (st != null && st.getType() == 1);

      st = (DriverState)lookup.get(entity);
      entityOnRoad = (st != null && st.getType() == 1);
      boolean entityPast = nextSegment(entity.getInput()).getHandler().isAheadOf(entity.getCenter());
      Checkpoint myHandler = nextSegment(player.getInput()).getHandler();
      Point myPosition = myHandler.getPosition();
      // A car past its next checkpoint moves up one tile, but only while its DriverState is type
      // 1.
      boolean playerPast =  myHandler.isAheadOf(player.getCenter()); if(playerPast && playerOnRoad) { playerIndex = playerIndex + 1; } if(entityPast && entityOnRoad) { carIndex = carIndex + 1; }

      if(carLap == entityLap && playerIndex < carIndex) { rank++; }else if(carLap == entityLap && playerIndex == carIndex) {
          // The distance target normally is the player's next checkpoint; off-road cars past it
          // move the target two tiles on, and the AI car's override is applied last.
          if(!playerOnRoad && playerPast) {  myPosition = nextSegment(nextSegment(player.getInput())).getHandler().getPosition(); } if(!entityOnRoad && entityPast) { myPosition = nextSegment(nextSegment(entity.getInput())).getHandler().getPosition(); }

          long dist = new Vector2(player.getCenter(), myPosition).length();
          long entdist = new Vector2(entity.getCenter(), myPosition).length();

          // near the finish line compare distances to the finish checkpoint instead
          if(progress == lapTotal && dist < 9600) {
              Checkpoint nearest = (Checkpoint)racers.elementAt(0); dist = Geometry.absLong((nearest.distanceTo(nearestPoint(nearest, player)))); entdist = Geometry.absLong((nearest.distanceTo(nearestPoint(nearest, entity))));
          }

          // The smaller distance wins, so equal distances leave the player ahead.
          if(entdist < dist) { rank++; }
      }
    }

    return rank;
  }

  public final boolean hasPassed(int index) {
     // Nothing counts as finished before beginLap sets phase 1.
     if(phase == 0) { return false; }

     if(index == 0) {
        if(progress > lapTotal) {
          return true;
        }else{
          return false;
        }
     }else{
       // Index 0 means the player; index i means AI car i-1.
       if(((Integer)countsPerCar.elementAt(index-1)).intValue() > lapTotal) {
         return true;
       }else{
         return false;
       }
     }
  }

  private boolean hasCrossed(Checkpoint racer, com.lannolor.deathrace.RaceCar car) {
    boolean overtake = false;

    // The crossing tests below run along the checkpoint line, which lies across its normal.
    Vector2 velocity = racer.getVelocity().perpendicular();

    // AI cars get twice the reach along the line.
    if(car != player) { velocity = velocity.scaled(2); }

    int lapIndex = (car == player) ? progress : ((Integer)countsPerCar.elementAt(cars.indexOfFrom(car,0))).intValue();
    Point endPoint;
    if(lapIndex == lapTotal) {
       long dist = 0;
       endPoint = null;

       // On the finishing crossing only a corner already on the positive side of the checkpoint
       // counts, and none there means no crossing.
       Point[] cornerPoints = car.getCorners(true);

       // on the last lap use the corner that reaches furthest past the checkpoint
       for(int i=0;i<cornerPoints.length;i++) {
          long n;

          if((n = racer.distanceTo(cornerPoints[i])) > 0 && n > dist) { dist = n; endPoint = cornerPoints[i]; }
       }

       if(endPoint != null) {
         if(car == player) {
            playerBest = dist;
         }else{
             int index = cars.indexOfFrom(car,0);
             // The best distance is kept per AI slot; update clears the slots each frame.
             bestDistances[index] = Math.max(bestDistances[index], dist);
         }
       }
    }else{
      endPoint = car.getCenter();
    }

    if(endPoint == null) { return false; }

    Vector2 toAhea = new Vector2(endPoint, racer.getPosition());

    // The target must be within one velocity length (two for AI cars) and on the non-positive
    // cross side of the line, that is past it in race direction.
    if(toAhea.lengthSquared() < velocity.lengthSquared() && velocity.cross(toAhea) <= 0) {
        // A non-zero cross sign is required: negative counts directly, positive only when the
        // car's vector also gives a non-positive cross product.
        if(car.getPosition().cross(velocity) < 0) { overtake = true; }
        else if(car.getPosition().cross(velocity) > 0 && car.getVector().cross(velocity) <= 0) { overtake = true; }
    }

    return overtake;
  }

   public final boolean isFinished() {
     // True when the player leads every AI counter, or ties the highest and getRank gives 1.
     if(progress > maxLap) {
       return true;
     }else if(progress == maxLap) {
       if(getRank() == 1) {
         return true;
       }else{
         return false;
       }
     }else{
       return false;
     }
  }

  public final void loadSprites() {
      marker = com.lannolor.deathrace.RaceGame.createSprite(109); arrow = com.lannolor.deathrace.RaceGame.createSprite(127);
  }

  public final void removeCar(com.lannolor.deathrace.RaceCar car) {
    // The car must still be in cars here; the counter lists match cars again only once it leaves
    // cars too.
    int index = cars.indexOfFrom(car, 0);

    countsPerCar.removeElementAt(index);
    lapsPerCar.removeElementAt(index);

    // maxLap is rebuilt from the remaining counters and ends at 0 when none remain.
    maxLap = 0;
    for(int i=0;i<countsPerCar.elementCount;i++) {
      maxLap = Math.max(((Integer)countsPerCar.elementAt(i)).intValue(), maxLap);
    }
  }

  private static Point nearestPoint(Checkpoint segment, com.lannolor.deathrace.RaceCar car) {
    Point[] cornerPoints = car.getCorners(true);

    Point endPoint = null; long dist = Long.MAX_VALUE;
    for(int i=0;i<cornerPoints.length;i++) {
      long n;

      // Picks the corner with the smallest absolute signed distance to the checkpoint line.
      if(Geometry.absLong((n = segment.distanceTo(cornerPoints[i]))) < dist) { dist = Geometry.absLong(n); endPoint = cornerPoints[i]; }
    }

    return endPoint;
  }

  public final void update() {
      int index, rank = 1;
      Checkpoint segment;
      com.lannolor.deathrace.RaceCar entity;

      if(!active || mode == 4) { return; }

      segment = ((Checkpoint)racers.elementAt(currentIndex));

      // The player is checked only against its current checkpoint and only until a place is fixed.
      if(finishPosition == -1 && hasCrossed(segment, player)) {
        if(mode == 5 && phase == 1) {
               // Checkpoint speed goes to the odometer on each crossing except when progress is 0
               // or the finishing one.
               if(progress != 0 && progress != lapTotal) {
                   addDistance(((Checkpoint)racers.elementAt(currentIndex)).getSpeed());
               }
          }

          progress++;

          ((Checkpoint)racers.elementAt(currentIndex)).setActive(true);
          // The crossed checkpoint gets setActive(true) and the new target setActive(false).
          currentIndex = progress % racers.elementCount;
          ((Checkpoint)racers.elementAt(currentIndex)).setActive(false);
      }

      if(progress > 0 && !((Checkpoint)racers.elementAt((progress-1) % racers.elementCount)).isHidden()) {((Checkpoint)racers.elementAt((progress-1) % racers.elementCount)).step(); }
      ((Checkpoint)racers.elementAt(currentIndex)).step();

      // Cleared before the AI loop so hasCrossed refills only this frame's finishing distances.
      bestDistances[0] = 0;bestDistances[1] = 0;bestDistances[2] = 0;

      for(int i=0,j=cars.elementCount;i<j;i++) {
          index = ((Integer)lapsPerCar.elementAt(i)).intValue();
          segment = (Checkpoint)racers.elementAt(index);
          entity = (com.lannolor.deathrace.RaceCar)cars.elementAt(i);

          // AI cars that finished or crashed are not advanced.
          if(!hasPassed(i+1) && hasCrossed(segment, entity) && !entity.isCrashedState()) { updateCarPosition(entity); }
      }

      // the player's finishing place counts cars that crossed further past the line
      if(hasPassed(0) && finishPosition == -1) {
        rank = 1;
        for(int i=0;i<bestDistances.length;i++) {
          if(playerBest < bestDistances[i] && bestDistances[i] > 0) { rank++; }
        }

        // For example with tieCount 1 and one slot above playerBest, rank 2 gives place 3.
        finishPosition = tieCount + rank;
      }
  }

  // Rethrows a checked exception without declaring it.
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // The cast to T is erased, so the original Throwable is thrown as it is, and the
    // RuntimeException return type lets callers write throw rethrow(e).
    throw (T) thrown;
  }
}
