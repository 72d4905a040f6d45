package unnamed;

import com.lannolor.deathrace.RaceCar;
import com.lannolor.deathrace.RaceGame;
import com.lannolor.deathrace.RaceScreen;

/**
 * Drives one computer car. It keeps to one of the track's path rings (its lane) and steers at a
 * point a fixed distance ahead along it. The hostility read from the track file makes it
 * aggressive: any hostile driver fires at a car straight ahead, the higher the hostility the
 * sooner it fires again, and from 2 on it rams such a car instead of keeping to its lane (not in
 * the pure race, mode 6).
 */
public final class DriverAi {
    // The point steered at lies 80 units ahead along the lane.
    private static final long LOOK_AHEAD = 80L << 6;
    // Cars within 150 units are seen; collectCarsWithin takes the squared distance.
    private static final long SIGHT = (150L << 6) * (150L << 6);
    // A car counts as straight ahead within 15 degrees of the heading.
    private static final int AIM_CONE = 15;
    // Within 4 degrees of the target the wheel is centred.
    private static final int DEAD_ZONE = 4;

    private final int hostility;
    private final RaceCar car;
    private final RaceScreen screen;
    private final TrackLoader track;
    private PathRing lane;
    private int segment;
    private boolean firing;
    private int fireDelay;
    private final Segment2 scratchLine = new Segment2(new Point(), new Point());
    private final ObjectVector nearby = new ObjectVector(4);

    public DriverAi(int hostility, RaceCar car, RaceScreen screen, TrackLoader track) {
        this.hostility = hostility;
        this.car = car;
        this.screen = screen;
        this.track = track;
        // The car knows its driver from now on, which also marks it as computer-driven.
        car.setTrackEvent(this);
        updateLane();
    }

    /**
     * Starts the car at the green light.
     */
    public final void start() {
        car.beginRecovery();
    }

    /**
     * Takes the ring nearest to the car as its lane, and the ring piece it is on. Runs whenever
     * the car is put on the track.
     */
    public final void updateLane() {
        PathRing[] rings = track.toArray();
        Point position = car.getCenter();
        // With no rings, lane stays null and update does nothing.
        long best = Long.MAX_VALUE;
        for (int i = 0; i < rings.length; i++) {
            int index = rings[i].nearestSegment(position);
            // scratchLine is reused for every ring. Only the returned foot point is read here.
            Point foot = rings[i].pointOnPath(position, index, 1, scratchLine);
            long distance = position.distanceSquared(foot);
            if (distance < best) {
                best = distance;
                lane = rings[i];
                segment = index;
            }
        }
    }

    /**
     * Runs when the car is reset: the driver holds its fire for a full delay again.
     */
    public final void resetFire() {
        firing = false;
        fireDelay = fireInterval();
    }

    public final boolean wantsToFire() {
        return firing;
    }

    public final void update() {
        firing = false;
        if (!car.isRacing() || lane == null) {
            return;
        }
        Point position = car.getCenter();
        segment = lane.advanceIfCloser(position, segment);
        Point foot = lane.pointOnPath(position, segment, 2, scratchLine);
        Point target = lane.advanceAlong(foot, segment, LOOK_AHEAD, scratchLine);
        int heading = car.getPosition().angle();

        // The first car seen straight ahead is the prey.
        RaceCar prey = null;
        // nearby is reused and refilled on every tick.
        track.collectCarsWithin(car, SIGHT, nearby);
        for (int i = 0; i < nearby.elementCount; i++) {
            RaceCar other = (RaceCar) nearby.elementAt(i);
            if (other.isCrashedState() || other.isFinishing()
                    || other.getCenter().distanceSquared(position) == 0L) {
                continue;
            }
            int bearing = new Vector2(position, other.getCenter()).angle();
            // The cone reaches 15 degrees either side of the heading, 30 degrees across.
            if (Geometry.absInt(Geometry.angleDiff(bearing, heading)) <= AIM_CONE) {
                prey = other;
                break;
            }
        }
        // In mode 6 a hostile driver still fires; it only stops ramming.
        if (prey != null && hostility >= 2 && screen.getMode() != 6) {
            target = prey.getCenter();
        }
        steerTo(position, target, heading);

        // The delay counts down only on racing ticks, because update returns earlier otherwise.
        if (fireDelay > 0) {
            fireDelay--;
        }
        if (prey != null && hostility > 0 && fireDelay == 0) {
            firing = true;
            fireDelay = fireInterval();
        }
    }

    // Two seconds of ticks at hostility 1, one at 2, and so on.
    private int fireInterval() {
        // With tickCount 20 this gives 40 ticks at hostility 1, 20 at 2 and 13 at 3. Math.max
        // avoids division by zero at hostility 0, which never fires anyway.
        return 2 * RaceGame.tickCount / Math.max(1, hostility);
    }

    /**
     * Turns the front wheels towards the angle that leads to the target, half the heading error
     * at most, and centres them once the car points at it.
     */
    private void steerTo(Point position, Point target, int heading) {
        // A target on the car's own spot has no angle, so the wheel is left as it is.
        if (position.distanceSquared(target) == 0L) {
            return;
        }
        int error = Geometry.angleDiff(new Vector2(position, target).angle(), heading);
        int wheel = car.getFrontWheelValue();
        if (Geometry.absInt(error) <= DEAD_ZONE) {
            if (wheel != 0) {
                car.requestSteer();
            }
        } else if (wheel < error / 2) {
            car.turnLeft(car.getBoostLimit());
        } else if (wheel > error / 2) {
            car.turnRight(car.getBoostLimit());
        }
    }
}
