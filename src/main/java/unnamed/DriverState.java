/*
 * Models a driving surface, with one shared instance for each of road, grass, sand, snow and an
 * unknown type, and scales car figures by surface. ofType maps a type number to its shared
 * instance, residsFor maps a scenery id to a pair of numbers, and transform returns the adjusted
 * car values.
 */
package unnamed;

import com.lannolor.deathrace.Barrier;

public final class DriverState implements Barrier
{
  private static final DriverState UNKNOWN = new DriverState(-1);
  private static final DriverState ROAD = new DriverState(1);
  private static final DriverState GRASS = new DriverState(2);
  private static final DriverState SAND = new DriverState(3);
  private static final DriverState SNOW = new DriverState(4);

  private int type;

  /**
   * Static and overwritten by every residsFor call, so each caller must read the pair before the
   * next call.
   */
  private static final int[] residTable = new int[2];
  /**
   * One result array per surface instance, overwritten on each transform call for that surface.
   */
  private final int[] scaled = new int[4];

  private DriverState(int surfaceType)
  {
    type = surfaceType;
  }

  /**
   * Ids not listed throw IllegalArgumentException; for example 35 gives {2, 2} and 5 gives {1, 0}.
   */
  public static  int[] residsFor( byte sceneryID )
  {
    switch ( sceneryID )
    {
      case 1:
      case 2:
      case 3:
      case 5:
      case 6:
      case 7:
      case 8:
        residTable[0] = 1;
        residTable[1] = 0;
        break;
      case 35:
        residTable[0] = 2;
        residTable[1] = 2;
        break;
      case 51:
      case 52:
      case 53:
      case 55:
      case 56:
      case 57:
      case 58:
        residTable[0] = 1;
        residTable[1] = 0;
        break;
      case 78:
        residTable[0] = 3;
        residTable[1] = 3;
        break;
      case 79:
      case 80:
      case 81:
      case 83:
      case 84:
      case 85:
      case 86:
        residTable[0] = 1;
        residTable[1] = 0;
        break;
      case 96:
        residTable[0] = 4;
        residTable[1] = 4;
        break;
      default:
        throw new IllegalArgumentException(
            ("Surface: no resid for id=").concat(String.valueOf(sceneryID)));
    }
    return residTable;
  }

  public static DriverState ofType(int surfaceType)
  {
    switch (surfaceType)
    {
      case -1: return UNKNOWN;
      // Type 0 returns null rather than a surface, so callers must handle null; numbers outside -1
      // to 4 throw.
      case 0: return null;
      case 1: return ROAD;
      case 2: return GRASS;
      case 3: return SAND;
      case 4: return SNOW;
      default: throw new IllegalArgumentException("getSurface: type not supported");
    }
  }

  /**
   * Returns the same per-instance array each call. Off road, speed drops to 4/5 (100 becomes 80)
   * and slot 2 is set to handling times 1.4 (10 becomes 14); the turn argument is ignored there.
   * RaceCar passes its top speed, acceleration, drag and boost, so off road the drag exceeds the
   * acceleration and RaceCar.updateHeading slows the car to the lower top speed.
   */
  public final int[] transform(int speed, int handling, int turn, int acc)
  {
    scaled[0] = speed;
    scaled[1] = handling;
    scaled[2] = turn;
    scaled[3] = acc;

    // Road and unknown surfaces keep all four inputs; the three off-road cases apply the same
    // scaling.
    switch (type)
    {
      case 2:
        // Integer division truncates, so a speed of 99 becomes 396 / 5 = 79.
        scaled[0] = ((speed << 2) / 5);
        scaled[2] = (handling * 14 / 10);
        break;
      case 3:
        scaled[0] = ((speed << 2) / 5);
        scaled[2] = (handling * 14 / 10);
        break;
      case 4:
        scaled[0] = ((speed << 2) / 5);
        scaled[2] = (handling * 14 / 10);
        break;
    }
    return scaled;
  }

  public final int getType()
  {
    return this.type;
  }

  public final String toString()
  {
    switch (type)
    {
      case 1: return "road";
      case 2: return "grass";
      case 3: return "sand";
      case 4: return "snow";
      default: return "other";
    }
  }
}
