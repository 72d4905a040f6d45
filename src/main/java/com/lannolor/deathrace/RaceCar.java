/*
 * Models one race car, driven by the player or by a DriverAi, with its position, heading, speed,
 * health and upgrade stats. setConfig builds the stats from the base stats plus one table row per
 * part level, and may create an Engine that can fire. Movement runs through tick (steering return
 * and slide), updateHeading (turns direction toward heading, adjusts progress and then calls
 * update) and moveForward/syncCarBox; saveState and restoreState let a tentative move be undone.
 * Events from onEvent add Barrier obstacles that updateBounds folds into the limits, and they end
 * when their timers expire in update. Damage from handleKey and handleHit lowers health, sets
 * penalty levels and, at zero, starts the explosion that ends the car's run.
 */
package com.lannolor.deathrace;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

import com.lannolor.agave.TextMessage2;

import unnamed.AnimatedSprite;
import unnamed.Geometry;
import unnamed.PowerupException;
import unnamed.Vehicle;
import unnamed.DriverAi;
import unnamed.Fraction;
import unnamed.ObjectVector;
import unnamed.Tile;
import unnamed.SpriteCollider;
import unnamed.Shape;
import unnamed.SpatialGrid;
import unnamed.Point;
import unnamed.BoxShape;
import unnamed.Vector2;

/**
 * Implements Shape and RaceScene so the collision and scene code can query this car's center,
 * corners, bounds, motion, mass and radius.
 */
public final class RaceCar implements Shape, RaceScene {
    /**
     * Each table has one row per part level, 0 to 5, and six columns; applyLevel adds a row column
     * by column onto levelStats. There is one copy per carType, picked with configIds[0].
     */
    private static final byte[][] tireTable0 = { {0, 0, 0, 0, 0, 0}, {10, 0, 0, 0, 0, 0}, {20, 0, 0, 0, 0, 0}, {30, 0, 0, 0, 0, 0}, {40, 0, 0, 0, 0, 0}, {50, 0, 0, 0, 0, 0}};
    private static final byte[][] tireTable1 = { {0, 0, 0, 0, 0, 0}, {10, 0, 0, 0, 0, 0}, {20, 0, 0, 0, 0, 0}, {30, 0, 0, 0, 0, 0}, {40, 0, 0, 0, 0, 0}, {50, 0, 0, 0, 0, 0}};
    private static final byte[][] tireTable2 = { {0, 0, 0, 0, 0, 0}, {10, 0, 0, 0, 0, 0}, {20, 0, 0, 0, 0, 0}, {30, 0, 0, 0, 0, 0}, {40, 0, 0, 0, 0, 0}, {50, 0, 0, 0, 0, 0}};
    /**
     * Body rows, picked per carType with configIds[2].
     */
    private static final byte[][] bodyTable0 = { {0, 0, 0, 0, 0, 0}, {0, 0, 10, 0, 0, 0}, {0, 0, 20, 0, 5, 0}, {0, 0, 30, 5, 10, 0}, {0, 0, 35, 10, 15, 0}, {0, 0, 40, 15, 0, 0}};
    private static final byte[][] bodyTable1 = { {0, 0, 0, 0, 0, 0}, {0, 0, 10, 0, 0, 0}, {0, 0, 20, 0, 5, 0}, {0, 0, 30, 5, 10, 0}, {0, 0, 35, 10, 15, 0}, {0, 0, 40, 15, 0, 0}};
    private static final byte[][] bodyTable2 = { {0, 0, 0, 0, 0, 0}, {0, 0, 10, 0, 0, 0}, {0, 0, 20, 0, 5, 0}, {0, 0, 30, 5, 10, 0}, {0, 0, 35, 10, 15, 0}, {0, 0, 40, 15, 0, 0}};
    /**
     * Armor rows, picked per carType with configIds[3].
     */
    private static final byte[][] armorTable0 = { {0, 0, 0, 0, 0, 0}, {0, 0, 0, 10, 10, 15}, {0, 0, 0, 20, 20, 30}, {0, 0, 0, 25, 25, 45}, {0, 0, 0, 30, 30, 55}, {0, 0, 0, 35, 35, 70}};
    private static final byte[][] armorTable1 = { {0, 0, 0, 0, 0, 0}, {0, 0, 0, 10, 10, 15}, {0, 0, 0, 20, 20, 30}, {0, 0, 0, 25, 25, 45}, {0, 0, 0, 30, 30, 55}, {0, 0, 0, 35, 35, 70}};
    private static final byte[][] armorTable2 = { {0, 0, 0, 0, 0, 0}, {0, 0, 0, 10, 10, 15}, {0, 0, 0, 20, 20, 30}, {0, 0, 0, 25, 25, 45}, {0, 0, 0, 30, 30, 55}, {0, 0, 0, 35, 35, 70}};
    /**
     * Shared by all car types and indexed by configIds[1], which also chooses the Engine in
     * setConfig.
     */
    private static final byte[][] engineTable = { {0, 0, 0, 0, 0, 0}, {0, 20, 0, 0, 0, 0}, {0, 40, 0, 0, 0, 0}, {0, 60, 0, 0, 0, 0}, {0, 80, 0, 0, 0, 0}, {0, 100, 0, 0, 0, 0}};
    /**
     * 0 after reset (isIdle), 1 after beginRecovery (isRacing), 2 while the explosion plays
     * (explode), 3 once the explosion overlay stops playing.
     */
    private int crashState;
    private byte carId;
    private int carType;
    /**
     * Cleared by update once the explosion overlay passes frame 4; after that paint draws nothing
     * and handleHit ignores hits.
     */
    private boolean running;
    private boolean reversing;
    private boolean onScreen;
    /**
     * handleKey scales speed by scaleNum/scaleDen and caps it at turnLimit; the defaults are 1/2
     * and 10, and setTrackEvent switches them to 1/1 and 20.
     */
    private int turnLimit;
    private int boostLimit;
    private int scaleNum;
    private int scaleDen;
    /**
     * Counted down once per update; isNearEnd stays false while it is above zero.
     */
    private int cooldown;
    /**
     * Holds the reference the caller passed, so later changes to that array show here; it must be
     * set before setConfig or computeRating read it.
     */
    private byte[] stats;
    private final byte[] levelStats = new byte[6];
    /**
     * Part levels: [0] tires, [1] engine, [2] body, [3] armor. save and load keep them as a
     * semicolon-separated string.
     */
    private final int[] configIds = new int[4];
    /**
     * Each timer is started for a span, and update ends its effect when tick reports false.
     */
    private Timer spinTimer;
    private Timer sideSwipeTimer;
    private Timer blockTimer;
    private Timer boostTimer;
    private Timer offRoadTimer;
    private Timer resetTimer;
    /**
     * Percentage removed from incoming damage by applyDamage; set by kind 1 events and cleared by
     * endPitStop.
     */
    private int penalty;
    /**
     * Counters [0] and [3] move together in nudgeLeft/nudgeRight and are capped by the car type's
     * limit; the value of [0] is read as the steering amount.
     */
    private final BoundedCounter[] wheelPoints;
    /**
     * Unrotated copies of the corner offsets, taken before any heading is applied and used by
     * updateWheelBoxes.
     */
    private final Vector2[] startPoints;
    /**
     * Corner offsets from carBox, rotated to the heading by setWheelLocations.
     */
    private final Vector2[] wheelOffsets;
    /**
     * The saved* fields form the snapshot that saveState writes and restoreState copies back.
     */
    private final Vector2[] savedOffsets = new Vector2[4];
    private final Point[] wheelBoxes = new Point[4];
    private final Point[] wheelWorldBoxes = new Point[4];
    private final Point[] savedWheelBoxes = new Point[4];
    private final Point[] boundBoxes = new Point[2];
    private final Point[] savedBoundBoxes = new Point[2];
    private Point carBox;
    private Point savedCarBox;
    /**
     * The car size multiplied by 64; it sizes the BoxShape made in attachTrack and is what
     * getVelocity returns.
     */
    private final Vector2 trackBounds;
    private final Vector2 carSize;
    /**
     * Displacement for the next move; set by moveForward, applied to carBox by syncCarBox and used
     * by updateBoundBoxes.
     */
    private Vector2 motion;
    /**
     * Built from world corners 1 and 0 in updateWheelBoundaries.
     */
    private Vector2 carCenter;
    private Vector2 savedCenter;
    /**
     * Span ahead of the car made in placeOnGrid; moveForward rotates it and divides by its length
     * pathLength, so the motion length follows the requested distance.
     */
    private Vector2 carPathPoint;
    /**
     * heading turns the sprite and the corners; direction is where the car travels, and
     * updateHeading moves it toward heading.
     */
    private int heading;
    private int savedHeading;
    private int direction;
    /**
     * Decays by 2 toward zero on each tick; handleHit sets it from the side a hit came from.
     */
    private int steerInput;
    private int mass;
    private int health;
    private int maxHealth;
    private int brakeForce;
    private int grip;
    /**
     * Taken from levelStats[2] in setConfig; it is the base for limitA and the divisor in
     * computeSlideDistance and getDuration, so it must not be zero.
     */
    private int trackLength;
    private int boost;
    private int scrollX;
    private int speedStep;
    private int limitA;
    private int limitB;
    private int limitC;
    /**
     * Kept between 0 and limitA by updateHeading except while limitC exceeds limitB.
     */
    private int progress;
    private int stepLength;
    private int slide;
    private int trackSpan;
    private int spriteId;
    private int penaltyLevel;
    private int penaltyDuration;
    /**
     * Counts down in update; hasPenalty is true while it sits at zero.
     */
    private int penaltyCountdown;
    /**
     * Carries the remainder of speedStep modulo 64 from one tick to the next.
     */
    private int slideTicks;
    private int resetLimit;
    private long pathLength;
    private boolean pendingSteer;
    private long lapTime;
    /**
     * Length of a corner offset; it pads the box built by updateBoundBoxes.
     */
    private final long radius;
    private Sprite carSprite;
    private Engine engine;
    private Vector2 engineOffset;
    private Point engineBox;
    private AnimatedSprite overlay;
    /**
     * True while a kind 0 event runs; paint then draws that event's spokes and update advances its
     * frames.
     */
    private boolean hasAnnouncement;
    /**
     * Opponents attached by handleHit; update drops each one once it reports finished.
     */
    private final ObjectVector opponents;
    /**
     * Barriers whose transform is applied in order by updateBounds.
     */
    private final ObjectVector obstacles;
    private DriverAi trackEvent;
    private Tile input;
    private Vector2 cameraOffset;
    private RaceScreen listener;
    private boolean raceOver = false;
    private RaceResult raceResult;
    private long resultTime;
    /**
     * One slot per timed effect kind, so the matching end* method knows which event to remove.
     */
    private Vehicle crashEvent;
    private Vehicle pitEvent;
    private Vehicle damageEvent;
    private Vehicle repairEvent;
    /**
     * Every event passed to onEvent; updateEffects removes those whose animations finish.
     */
    private final ObjectVector effects = new ObjectVector();
    /**
     * showLeftSkid stores leftSkid in rightBarrier, and showRightSkid stores rightSkid in
     * leftBarrier.
     */
    private BoostCalculator leftSkid;
    private BoostCalculator rightSkid;
    /**
     * Reused scratch objects keep these methods free of allocation; getFrontPoint returns
     * scratchPoint itself, so its result is overwritten by the next call.
     */
    private final Point scratchBox = new Point();
    private final Vector2 scratchVector = new Vector2();
    private final Vector2 scratchPoint = new Vector2();
    private static final SpriteCollider collisionChecker = (SpriteCollider) Geometry.engineFor(1);
    private Shape track;
    private boolean started;
    private boolean engineOn;
    /**
     * [0] is the Sprite transform and [1] the frame, written by updateSprite and also handed to
     * the Engine.
     */
    private final int[] spriteState = new int[2];
    private final int[] boundaries = new int[6];
    private Barrier leftBarrier;
    private Barrier rightBarrier;
    /**
     * handleKey starts a watch at the current position; if the car stays within 640 units of
     * shakeBox until resetTimer expires, update calls crash.
     */
    private boolean shakeActive = false;
    private Point shakeBox = new Point();
    /**
     * Holds the square of 640 so it can be compared with distanceSquared without a square root.
     */
    private final long shakeWindow = Geometry.squareLong(640L);

    /**
     * Example with carWidth 20 and carHeight 40: the corners are (20,-10), (-20,-10), (-20,10) and
     * (20,10), so x runs along the car's length and y across it.
     */
    public RaceCar(byte carId, int carType, int carWidth, int carHeight, int spriteId, RaceScreen listener, byte unused) {
        this.carId = carId;
        this.carType = carType;
        this.listener = listener;
        // Shifting left by 6 multiplies by 64, e.g. a width of 20 becomes 1280.
        int scaledWidth = carWidth << 6;
        int scaledHeight = carHeight << 6;
        carSize = new Vector2((long) carWidth, (long) carHeight);
        trackBounds = new Vector2((long) scaledWidth, (long) scaledHeight);
        wheelOffsets = new Vector2[4];
        wheelOffsets[0] = new Vector2(carHeight / 2, -carWidth / 2);
        wheelOffsets[1] = new Vector2(-carHeight / 2, -carWidth / 2);
        wheelOffsets[2] = new Vector2(-carHeight / 2, carWidth / 2);
        wheelOffsets[3] = new Vector2(carHeight / 2, carWidth / 2);
        wheelOffsets[0].pushState();
        wheelOffsets[1].pushState();
        wheelOffsets[2].pushState();
        wheelOffsets[3].pushState();
        carBox = new Point();
        savedCarBox = new Point();
        carCenter = new Vector2();
        savedCenter = new Vector2();
        boundBoxes[0] = new Point();
        boundBoxes[1] = new Point();
        savedBoundBoxes[0] = new Point();
        savedBoundBoxes[1] = new Point();
        // startPoints copies the offsets before any rotation, so updateWheelBoxes always works
        // from the unrotated corners.
        startPoints = new Vector2[4];
        int index = 0;
        while (index < 4) {
            startPoints[index] = new Vector2(wheelOffsets[index].x, wheelOffsets[index].y);
            wheelWorldBoxes[index] = new Point();
            savedWheelBoxes[index] = new Point();
            wheelBoxes[index] = new Point();
            savedOffsets[index] = new Vector2();
            index++;
        }
        wheelPoints = new BoundedCounter[4];
        wheelPoints[0] = new BoundedCounter(new Vector2(-carHeight / 6, 0));
        wheelPoints[1] = new BoundedCounter(new Vector2(carHeight / 6, 0));
        wheelPoints[2] = new BoundedCounter(new Vector2(carHeight / 6, 0));
        wheelPoints[3] = new BoundedCounter(new Vector2(-carHeight / 6, 0));
        wheelOffsets[0].lengthSquared();
        // The car's radius is the distance from the center to a corner; for the 20 by 40 car that
        // is about 22.
        radius = wheelOffsets[0].length();
        running = true;
        opponents = new ObjectVector(10);
        obstacles = new ObjectVector(5);
        mass = 65;
        spinTimer = new Timer(1);
        sideSwipeTimer = new Timer(1);
        blockTimer = new Timer(1);
        offRoadTimer = new Timer(1);
        resetTimer = new Timer(1);
        boostTimer = new Timer(1);
        this.spriteId = spriteId;
        int limit = 0;
        // The type sets trackSpan and the steering cap; type 1 gives 5760 and 35, so lapTime is
        // 57600. Any other type leaves both at zero.
        switch (this.carType) {
            case 0: {
                trackSpan = 6400;
                limit = 30;
                break;
            }
            case 1: {
                trackSpan = 5760;
                limit = 35;
                break;
            }
            case 2: {
                trackSpan = 7040;
                limit = 25;
                break;
            }
        }
        lapTime = trackSpan * 10;
        // Only counters 0 and 3 get the cap, because they are the ones the nudge methods move.
        wheelPoints[0].setMaxValue(limit);
        wheelPoints[3].setMaxValue(limit);
        boostLimit = 10;
        turnLimit = 10;
        scaleNum = 1;
        scaleDen = 2;
        leftSkid = new BoostCalculator(this);
        rightSkid = new BoostCalculator(this);
    }

    public RaceCar(byte carId, int carType, int carWidth, int carHeight, int spriteId, RaceScreen listener) {
        this(carId, carType, carWidth, carHeight, spriteId, listener, (byte) 0);
    }

    /**
     * Putting the reference pixel at the sprite's center lets paint place the car centered on
     * carBox. State 18 also loads the Engine sprites; state 17 loads only the car.
     */
    public final void loadSprite(int state) {
        carSprite = RaceGame.createSprite(spriteId);
        carSprite.defineReferencePixel(carSprite.getWidth() / 2, carSprite.getHeight() / 2);
        switch (state) {
            case 17: {
                return;
            }
            case 18: {
                if (engine != null) {
                    engine.loadSprites();
                }
                return;
            }
        }
    }

    /**
     * State 18 also releases the Engine sprites and drops the race references, including the track
     * and the DriverAi, so placeOnGrid or syncFromTrack need a new track before use.
     */
    public final void unloadSprite(int state) {
        RaceGame.unloadResource(spriteId);
        carSprite = null;
        switch (state) {
            case 17: {
                return;
            }
            case 18: {
                if (engine != null) {
                    engine.releaseSprites();
                }
                opponents.removeAllElements();
                effects.removeAllElements();
                this.crashEvent = null;
                this.pitEvent = null;
                this.damageEvent = null;
                this.repairEvent = null;
                overlay = null;
                input = null;
                raceResult = null;
                trackEvent = null;
                track = null;
                return;
            }
        }
    }

    /**
     * Ids 38 to 41 map to type 0, 42 to 45 to type 1 and 46 to 49 to type 2; any other id throws.
     */
    public static int carTypeForId(int id) throws PowerupException {
        switch (id) {
            case 38:
            case 39:
            case 40:
            case 41: {
                return 0;
            }
            case 42:
            case 43:
            case 44:
            case 45: {
                return 1;
            }
            case 46:
            case 47:
            case 48:
            case 49: {
                return 2;
            }
        }
        throw new PowerupException("No car type for id=" + id);
    }

    public final void setStats(byte[] stats) {
        this.stats = stats;
    }

    public final Shape getTrack() {
        return track;
    }

    /**
     * Example: with maxHealth 200, stats[0] 10 and a top-level tire value of 50, the rating is
     * 200*100/(150+60) = 95.
     */
    public final int computeRating() {
        byte[][] table = tireTable0;
        switch (carType) {
            case 1: {
                table = tireTable1;
                break;
            }
            case 2: {
                table = tireTable2;
                break;
            }
        }
        return maxHealth * 100 / (150 + (stats[0] + table[5][0]) * 100 / 100);
    }

    public final void attachTrack(Point start, int mode) {
        // The BoxShape is sized by trackBounds; syncFromTrack later reads its center and layer
        // back onto the car.
        track = BoxShape.create(start, trackBounds, mode);
    }

    public final void setStarted(boolean started) {
        this.started = started;
    }

    public final boolean isReady() {
        return this.started;
    }

    public final void setReversing(boolean reversing) {
        this.reversing = reversing;
    }

    public final void setOnScreen(boolean onScreen) {
        this.onScreen = onScreen;
    }

    public final void syncFromTrack() {
        Point point = track.getCenter();
        placeOnGrid(point.getX(), point.getY(), track.getLayer());
    }

    /**
     * Places the car at x, y facing angle with zero speed, steering and motion, rebuilds all boxes
     * and the snapshot, and marks it started.
     */
    public final void placeOnGrid(int x, int y, int angle) {
        carBox.set(x, y);
        // engineBox is the same Point object as carBox, so the engine follows every later change
        // to carBox.
        engineBox = carBox;
        // For carHeight 40 the span reaches 3*40/2 = 60, times 64 = 3840, ahead of the car, so
        // moveForward(3840) moves about one span.
        carPathPoint = new Vector2(carBox, carBox.offset(3L * carSize.y / 2L << 6, 0L));
        carPathPoint.pushState();
        pathLength = carPathPoint.length();
        this.heading = angle;
        this.direction = angle;
        setWheelLocations(this.heading);
        updateSprite();
        progress = 0;
        this.stepLength = 0;
        slide = 0;
        this.steerInput = 0;
        motion = new Vector2(0, 0);
        wheelPoints[0].reset();
        wheelPoints[3].reset();
        wheelPoints[1].reset();
        wheelPoints[2].reset();
        pendingSteer = false;
        updateBounds();
        updateWheelBoxes();
        updateWheelBoundaries();
        updateBoundBoxes();
        // Saved once the boxes are updated, so a restoreState brings back the placed car.
        saveState();
        // A computer driver recomputes its lane after the car is moved.
        if (trackEvent != null) {
            trackEvent.updateLane();
        }
        raceResult = null;
        resultTime = 0;
        cooldown = 0;
        this.started = true;
        // The Engine is reset only when it exists and is switched on.
        if (engine != null && engineOn) {
            engine.reset();
        }
    }

    /**
     * Restores health and clears state, timers, obstacles and effects without moving the car.
     * updateBounds runs after the obstacles are emptied, so the limits fall back to the base
     * values.
     */
    public final void reset() {
        crashState = 0;
        raceOver = false;
        health = maxHealth;
        progress = 0;
        this.steerInput = 0;
        running = true;
        this.reversing = false;
        // reset marks the car on screen, while the constructor leaves onScreen false.
        this.onScreen = true;
        // Puts grip and resetLimit back to 4.
        resetGrip(1);
        motion = new Vector2(0, 0);
        penaltyLevel = 0;
        penaltyDuration = 0;
        penaltyCountdown = 0;
        penalty = 0;
        wheelPoints[0].reset();
        wheelPoints[3].reset();
        wheelPoints[1].reset();
        wheelPoints[2].reset();
        pendingSteer = false;
        spinTimer.stop();
        sideSwipeTimer.stop();
        blockTimer.stop();
        boostTimer.stop();
        offRoadTimer.stop();
        resetTimer.stop();
        hasAnnouncement = false;
        opponents.removeAllElements();
        obstacles.removeAllElements();
        effects.removeAllElements();
        if (trackEvent != null) {
            trackEvent.resetFire();
        }
        updateWheelBoxes();
        updateWheelBoundaries();
        updateBoundBoxes();
        saveState();
        updateBounds();
    }

    /**
     * Reads the stored string, splits it on ';' and passes each part in order to setConfig. A part
     * that is not an integer throws NumberFormatException, and a fifth part would index past
     * configIds.
     */
    public final void load(TextMessage2 source, int index) {
        ObjectVector parts = RaceGame.splitString(source.read(index), ";");
        int i = 0;
        int count = parts.elementCount;
        while (i < count) {
            setConfig(i, Integer.parseInt((String)parts.elementAt(i)));
            i++;
        }
    }

    /**
     * Levels 2, 1, 0 and 3 are written as "2;1;0;3;", which load reads back.
     */
    public final void save(TextMessage2 target, int index) {
        StringBuffer buffer = new StringBuffer();
        buffer.append(configIds[0]).append(';');
        buffer.append(configIds[1]).append(';');
        buffer.append(configIds[2]).append(';');
        buffer.append(configIds[3]).append(';');
        target.write(buffer.toString(), index);
    }

    public final void startCooldown() {
        cooldown = 15;
    }

    public final void startOffRoadTimer(int amount) {
        offRoadTimer.start(5000);
    }

    public final void stopOffRoadTimer() {
        offRoadTimer.stop();
    }

    private void clearShake() {
        shakeActive = false;
        resetTimer.stop();
    }

    /**
     * Stops the off-road and shake watches first so they cannot fire again, then asks the
     * RaceScreen to place the car using the current input tile.
     */
    public final void crash() {
        offRoadTimer.stop();
        clearShake();
        listener.placeCar(this, input);
    }

    public final void setInput(Tile input) {
        this.input = input;
    }

    public final Tile getInput() {
        return input;
    }

    public final void setCameraOffset(Vector2 offset) {
        this.cameraOffset = offset;
    }

    public final Vector2 getCameraOffset() {
        return cameraOffset;
    }

    /**
     * Setting a DriverAi also gives handleKey the 1/1 scale and cap of 20 used for computer
     * drivers.
     */
    public final void setTrackEvent(DriverAi trackEvent) {
        this.trackEvent = trackEvent;
        this.boostLimit = 5;
        this.turnLimit = 20;
        this.scaleNum = 1;
        this.scaleDen = 1;
    }

    public final DriverAi getTrackEvent() {
        return trackEvent;
    }

    public final byte[] getLevelStats() {
        return levelStats;
    }

    public final int[] getConfigIds() {
        return configIds;
    }

    /**
     * Rebuilds levelStats from the base stats on every call and then adds the four current part
     * rows, so repeated calls do not stack. Each level must be 0 to 5, or the table lookup throws
     * ArrayIndexOutOfBoundsException.
     */
    public final void setConfig(int index, int value) {
        configIds[index] = value;
        int i = 0;
        while (i < 6) {
            levelStats[i] = stats[i];
            i++;
        }
        switch (this.carType) {
            case 0: {
                applyLevel(configIds[0], tireTable0);
                break;
            }
            case 1: {
                applyLevel(configIds[0], tireTable1);
                break;
            }
            case 2: {
                applyLevel(configIds[0], tireTable2);
                break;
            }
        }
        switch (this.carType) {
            case 0: {
                applyLevel(configIds[2], bodyTable0);
                break;
            }
            case 1: {
                applyLevel(configIds[2], bodyTable1);
                break;
            }
            case 2: {
                applyLevel(configIds[2], bodyTable2);
                break;
            }
        }
        switch (this.carType) {
            case 0: {
                applyLevel(configIds[3], armorTable0);
                break;
            }
            case 1: {
                applyLevel(configIds[3], armorTable1);
                break;
            }
            case 2: {
                applyLevel(configIds[3], armorTable2);
                break;
            }
        }
        // Engine levels 1 to 5 create Engine(0) to Engine(4).
        int engineType = configIds[1];
        applyLevel(engineType, engineTable);
        Engine engine = null;
        switch (engineType) {
            case 0: {
                engine = null;
                break;
            }
            case 1: {
                engine = new Engine(0);
                break;
            }
            case 2: {
                engine = new Engine(1);
                break;
            }
            case 3: {
                engine = new Engine(2);
                break;
            }
            case 4: {
                engine = new Engine(3);
                break;
            }
            case 5: {
                engine = new Engine(4);
                break;
            }
        }
        if (engine != null) {
            this.engine = engine;
            engineOffset = new Vector2(512L, 0L);
            engineOffset.pushState();
            // The offset is rotated to the heading rounded down to a multiple of 5, matching the
            // sprite frames in updateSprite.
            engineOffset = engineOffset.rotatedBy(this.heading / 5 * 5);
            this.engineBox = carBox;
        }
        // Example with levelStats [20,?,40,10,30,50]: maxHealth 170, trackLength 600, brakeForce
        // 26, boost 13, speedStep 110.
        this.maxHealth = 150 + this.levelStats[0] * 100 / 100;
        trackLength = 400 + this.levelStats[2] * 500 / 100;
        this.brakeForce = 24 + this.levelStats[3] * 24 / 100;
        this.boost = 10 + this.levelStats[4] * 10 / 100;
        this.speedStep = this.levelStats[5] * 220 / 100;
        slideTicks = 0;
    }

    /**
     * Compound += on a byte narrows the sum, so a column total above 127 wraps to a negative
     * value.
     */
    private void applyLevel(int level, byte[][] table) {
        levelStats[0] += table[level][0];
        levelStats[1] += table[level][1];
        levelStats[2] += table[level][2];
        levelStats[3] += table[level][3];
        levelStats[4] += table[level][4];
        levelStats[5] += table[level][5];
    }

    public final void setEngineOn(boolean engineOn) {
        this.engineOn = engineOn;
    }

    /**
     * Every event starts its animations and joins effects; then its kind decides the effect. Kinds
     * 7 and 0 must be Barriers, or the cast throws ClassCastException.
     */
    public final void onEvent(Vehicle event) {
        event.startAnims();
        this.effects.addElement(event);
        switch (event.getKind()) {
            case 7: {
                // A new kind 7 event ends the current one first. While it lasts, the barrier from
                // showLeftSkid is taken out, and endDamage puts it back.
                if (blockTimer.isRunning()) {
                    endDamage(damageEvent);
                }
                blockTimer.start(event.getDelay());
                if (rightBarrier != null) {
                    removeObstacle(rightBarrier);
                }
                addObstacle((Barrier)event);
                damageEvent = event;
                break;
            }
            case 2: {
                // Heals by a percentage of maxHealth, capped at maxHealth: cost 25 with maxHealth
                // 200 adds 50.
                health += event.getCost() * maxHealth / 100;
                health = Math.min(health, maxHealth);
                updatePenalty(health, penaltyLevel);
                break;
            }
            case 4: {
                // Kind 4 is skipped without an Engine; otherwise it replaces any running kind 4
                // effect and sets the Engine's damage until endRepair sets it to 0.
                if (!hasEngine()) break;
                if (boostTimer.isRunning()) {
                    endRepair(repairEvent);
                }
                boostTimer.start(event.getDelay());
                engine.setDamage(event.getCost());
                repairEvent = event;
                break;
            }
            case 0: {
                // A second spin while one runs only adds its delay; its barrier is not added
                // again.
                if (spinTimer.isRunning()) {
                    spinTimer.addTime(event.getDelay());
                    break;
                }
                spinTimer.start(event.getDelay());
                addObstacle((Barrier)event);
                hasAnnouncement = true;
                crashEvent = event;
                break;
            }
            case 1: {
                if (sideSwipeTimer.isRunning()) {
                    endPitStop(pitEvent);
                }
                sideSwipeTimer.start(event.getDelay());
                penalty = event.getCost();
                pitEvent = event;
                break;
            }
        }
    }

    private void endPitStop(Vehicle event) {
        penalty = 0;
        effects.removeElement(event);
        pitEvent = null;
    }

    private void endRepair(Vehicle event) {
        engine.setDamage(0);
        effects.removeElement(event);
        repairEvent = null;
    }

    /**
     * Removes the barrier held in damageEvent, then restores the skid barrier if one is waiting.
     */
    private void endDamage(Vehicle event) {
        removeObstacle((Barrier)damageEvent);
        effects.removeElement(event);
        damageEvent = null;
        if (rightBarrier != null) {
            addObstacle(rightBarrier);
        }
    }

    public final int getType() {
        return 1;
    }

    public final int getLayer3() {
        return 2;
    }

    public final byte getCarId() {
        return carId;
    }

    public final int getKind() {
        return carType;
    }

    /**
     * Each change to the obstacle list recomputes the limits immediately.
     */
    public final void addObstacle(Barrier obstacle) {
        this.obstacles.addElement(obstacle);
        updateBounds();
    }

    public final void removeObstacle(Barrier obstacle) {
        this.obstacles.removeElement(obstacle);
        updateBounds();
    }

    public final void replaceObstacle(Barrier oldObstacle, Barrier newObstacle) {
        if (oldObstacle != null) {
            this.obstacles.removeElement(oldObstacle);
        }
        this.obstacles.addElement(newObstacle);
        updateBounds();
    }

    // Recomputes the effective limits by passing the base values through every active obstacle.
    private void updateBounds() {
        boundaries[0] = trackLength;
        boundaries[1] = brakeForce;
        boundaries[2] = grip;
        boundaries[3] = boost;
        boundaries[4] = scrollX;
        int i = 0;
        int count = obstacles.elementCount;
        // The order matters, because each barrier transforms the values the previous one returned.
        while (i < count) {
            Barrier barrier = (Barrier)obstacles.elementAt(i);
            int[] result = barrier.transform(boundaries[0], boundaries[1], boundaries[2], boundaries[3]);
            boundaries[0] = result[0];
            boundaries[1] = result[1];
            boundaries[2] = result[2];
            boundaries[3] = result[3];
            i++;
        }
        // limitA caps progress, limitB is the gain per step, and limitC is the base threshold in
        // updateHeading.
        limitA = boundaries[0];
        limitB = boundaries[1];
        limitC = boundaries[2];
    }

    private void resetGrip(int unused) {
        grip = 4;
        resetLimit = 4;
    }

    public final void setRaceResult(RaceResult raceResult, long resultTime) {
        this.raceResult = raceResult;
        this.resultTime = resultTime;
    }

    public final RaceResult getRaceResult() {
        return raceResult;
    }

    public final long getResultTime() {
        return resultTime;
    }

    /**
     * The barrier joins the obstacles only when no kind 7 effect holds the slot; endDamage adds it
     * later otherwise.
     */
    public final void showLeftSkid(int sx, int sy) {
        leftSkid.configure(50, 30, 0);
        rightBarrier = leftSkid;
        if (damageEvent == null) {
            addObstacle(rightBarrier);
        }
    }

    public final void setLayer(int steer) {
        // Example: brakeForce 26 and steer 60 give grip 26*160/100 = 41. Steer 100 also stops the
        // car: progress, motion and the front counter go to zero.
        grip = brakeForce * (steer + 100) / 100;
        if (steer == 100) {
            progress = 0;
            stepLength = 0;
            moveForward(0);
            wheelPoints[0].clear();
            pendingSteer = false;
        }
        updateBounds();
    }

    public final void showRightSkid(int sx, int sy) {
        rightSkid.configure(sy, 0, 30);
        leftBarrier = rightSkid;
        addObstacle(leftBarrier);
    }

    public final void clearSkids() {
        if (leftBarrier != null) {
            removeObstacle(leftBarrier);
            leftBarrier = null;
        }
        if (rightBarrier != null) {
            removeObstacle(rightBarrier);
            rightBarrier = null;
        }
    }

    public final void beginRecovery() {
        crashState = 1;
        resetGrip(1);
        updateBounds();
    }

    /**
     * After this, handleKey ignores input and handleHit deals no damage.
     */
    public final void finishRace() {
        raceOver = true;
        showRightSkid(30, 0);
    }

    public final int getFrontWheelValue() {
        return wheelPoints[0].getValue();
    }

    public final boolean isMovingForward() {
        // Both checks read only the sign of counter 0, which nudgeLeft raises and nudgeRight
        // lowers.
        return wheelPoints[0].getValue() > 0;
    }

    public final boolean isMovingBackward() {
        return wheelPoints[0].getValue() < 0;
    }

    public final boolean isActive() {
        return running;
    }

    public final boolean isIdle() {
        return crashState == 0;
    }

    public final boolean isRacing() {
        return crashState == 1;
    }

    public final boolean isCrashedState() {
        return crashState == 2;
    }

    public final boolean isFinishing() {
        return crashState == 3;
    }

    public final boolean isRaceOver() {
        return raceOver;
    }

    public final boolean hasPenalty() {
        // True for one update in each cycle: with level 3 the countdown runs from 7 to 0, is
        // reloaded to 7 on the next update, and so hits zero once every 8 updates.
        return penaltyLevel > 0 && penaltyCountdown == 0;
    }

    public final boolean isInsideCar(int x1, int y1, int x2, int y2) {
        return Geometry.pointInBox(carBox.getX(), carBox.getY(), x1, y1, x2, y2);
    }

    public final boolean isInsideTrack(int x1, int y1, int x2, int y2) {
        Point point = track.getCenter();
        return Geometry.pointInBox(point.getX(), point.getY(), x1, y1, x2, y2);
    }

    public final boolean isNearEnd() {
        // With trackLength 600, this needs progress of at least 450 and no cooldown.
        return progress >= trackLength * 3 / 4 && cooldown == 0;
    }

    public final boolean isReversing() {
        return reversing;
    }

    public final boolean isOnScreen() {
        return onScreen;
    }

    // Adds delta to angle and wraps the result into the range 0..359.
    public static int wrapAngle(int angle, int delta) {
        // Examples: (350, 20) gives 10; (10, -30) gives -20, which becomes 340; (0, -360) gives 0,
        // because Java's remainder of -360 is 0.
        int sum = angle + delta;
        int wrapped = sum % 360;
        if (wrapped < 0) {
            return 360 - Geometry.absInt(wrapped);
        }
        return wrapped;
    }

    /**
     * Takes the full heading, not a change in angle.
     */
    private void setWheelLocations(int angle) {
        wheelOffsets[0].rotateBy(angle);
        wheelOffsets[1].rotateBy(angle);
        wheelOffsets[2].rotateBy(angle);
        wheelOffsets[3].rotateBy(angle);
    }

    public final void turnLeft(int amount) {
        // A direct turn cancels the automatic return to center.
        pendingSteer = false;
        nudgeLeft(amount);
    }

    public final void turnRight(int amount) {
        pendingSteer = false;
        nudgeRight(amount);
    }

    private void nudgeLeft(int amount) {
        wheelPoints[0].increase(amount);
        wheelPoints[3].increase(amount);
    }

    private void nudgeRight(int amount) {
        wheelPoints[0].decrease(amount);
        wheelPoints[3].decrease(amount);
    }

    public final void requestSteer() {
        // tick then moves the steering back toward zero by boost per call until it crosses zero.
        pendingSteer = true;
    }

    // Picks the sprite transform for the heading quadrant and the frame within it (5 degree steps).
    private void updateSprite() {
        if (hasEngine()) {
            engineOffset.rotateBy(this.heading / 5 * 5);
        }
        // heading must be 0 to 359 (wrapAngle keeps it there). Quadrants map to the MIDP
        // transforms NONE, ROT270, ROT180 and ROT90; e.g. 135 degrees gives transform 6 and frame
        // 17 - 45/5 = 8.
        int quadrant = (this.heading % 360) / 90;
        switch (quadrant) {
            case 0: {
                spriteState[0] = 0;
                break;
            }
            case 1: {
                spriteState[0] = 6;
                break;
            }
            case 2: {
                spriteState[0] = 3;
                break;
            }
            case 3: {
                spriteState[0] = 5;
                break;
            }
        }
        spriteState[1] = 17 - (this.heading % 90) / 5;
        carSprite.setTransform(spriteState[0]);
        carSprite.setFrame(spriteState[1]);
        if (hasEngine() && engineOn) {
            engine.applyFrame(spriteState);
        }
    }
    public final void moveForward(int distance) {
        // The path span is rotated to the travel direction and scaled by distance/pathLength; with
        // pathLength 3840, moveForward(384) yields a motion about 384 long.
        motion = carPathPoint.rotatedBy(direction).scaleInPlace(distance).divideInPlace(pathLength);
    }

    public final int measureDistance(Fraction distance) {
        // The scaled length is computed on scratchVector so motion stays unchanged; motion length
        // 100 and fraction 1/4 give 25.
        if (motion.isZero()) {
            return 0;
        }
        return (int)scratchVector.copyFrom(motion).scaleInPlace(distance.numerator).divideInPlace(distance.denominator).length();
    }

    public final void setHeight(int progress) {
        this.progress = progress;
    }

    public final void setWidth(int length) {
        this.stepLength = length;
    }

    public final void setSpeed(int direction) {
        this.direction = direction;
    }

    public final void setAngle(int steer) {
        this.steerInput = steer;
    }

    /**
     * Refreshes the sprite and Engine, advances the explosion, ends expired effects, checks the
     * shake watch, updates opponents, then the penalty countdown and cooldown. In state 2 it needs
     * the overlay made by explode.
     */
    public final void update() {
        updateSprite();
        if (hasEngine() && engineOn) {
            engine.update();
        }
        if (isCrashedState()) {
            overlay.advance();
            if (running && overlay.getFrame() > 4) {
                running = false;
            }
            if (!overlay.isPlaying()) {
                this.crashState = 3;
            }
        }
        // tick returning false means the timer ran out, so the spin's barrier, effect and
        // announcement end together.
        if (spinTimer.isRunning() && !spinTimer.tick()) {
            this.hasAnnouncement = false;
            removeObstacle((Barrier)this.crashEvent);
            this.effects.removeElement(this.crashEvent);
            this.crashEvent = null;
        }
        if (sideSwipeTimer.isRunning() && !sideSwipeTimer.tick()) {
            endPitStop(pitEvent);
        }
        if (blockTimer.isRunning() && !blockTimer.tick()) {
            endDamage(damageEvent);
        }
        if (boostTimer.isRunning() && !boostTimer.tick()) {
            endRepair(repairEvent);
        }
        // When the off-road timer runs out, the car is placed again through crash.
        if (offRoadTimer.isRunning() && !offRoadTimer.tick()) {
            crash();
        }
        if (this.hasAnnouncement) {
            this.crashEvent.nextFrame();
        }
        if (shakeActive) {
            // Moving more than 640 units from where the watch began cancels it; staying close
            // until the timer ends calls crash.
            boolean withinRange = shakeBox.distanceSquared(carBox) <= shakeWindow;
            if (!withinRange) {
                clearShake();
            } else if (!resetTimer.tick()) {
                crash();
            }
        }
        for (int i = 0; i < opponents.elementCount; i++) {
            Opponent opponent = (Opponent)opponents.elementAt(i);
            opponent.update();
            if (opponent.isFinished()) {
                opponent.reset();
                opponents.removeElement(opponent);
                // Stepping i back after a removal keeps the next opponent from being skipped.
                i--;
            }
        }
        if (penaltyLevel > 0) {
            penaltyCountdown--;
            // Going below zero reloads the countdown, which is what keeps hasPenalty true for only
            // one update.
            if (penaltyCountdown < 0) {
                penaltyCountdown = penaltyDuration;
            }
        }
        if (cooldown > 0) {
            cooldown--;
        }
    }

    public final void updateEffects() {
        // removeElementAt shifts the rest down, so i is stepped back to revisit the same index.
        for (int i = 0; i < effects.elementCount; i++) {
            Vehicle vehicle = (Vehicle)effects.elementAt(i);
            vehicle.updateAnims();
            if (vehicle.isFinished()) {
                effects.removeElementAt(i);
                i--;
            }
        }
    }

    public final void tick() {
        slideTicks += speedStep;
        // scrollX is taken from the accumulated value before it is wrapped
        int accumulated = slideTicks;
        // Example with speedStep 110: the first call gives scrollX 330 and keeps 46; the next
        // gives 156 + 220 = 376 and keeps 28. updateHeading turns by scrollX >> 6, which here is 5
        // degrees.
        slideTicks %= 64;
        scrollX = accumulated + 220;
        
        int value = wheelPoints[0].getValue();
        // Steers counter 0 back toward zero by boost. If that overshoots, the counter is cleared
        // and the request ends: -25 with boost 13 goes to -12, then to 1, which is cleared.
        if (pendingSteer) {
            if (value < 0) {
                nudgeLeft(boost);
                if (wheelPoints[0].getValue() > 0) {
                    wheelPoints[0].clear();
                    pendingSteer = false;
                }
            } else if (value > 0) {
                nudgeRight(boost);
                if (wheelPoints[0].getValue() < 0) {
                    wheelPoints[0].clear();
                    pendingSteer = false;
                }
            } else {
                pendingSteer = false;
            }
        }
        
        int oldSteer = steerInput;
        // steerInput moves 2 toward zero without crossing it, e.g. -3 becomes -1 and then 0.
        if (steerInput != 0) {
            if (steerInput < 0) {
                steerInput += 2;
                if (steerInput > 0) {
                    steerInput = 0;
                }
            } else {
                steerInput -= 2;
                if (steerInput < 0) {
                    steerInput = 0;
                }
            }
        }
        
        // The slide uses the steering values from before this tick's changes.
        this.slide = oldSteer + computeSlideDistance(value);
    }

    public final int computeSlideDistance(int value) {
        // The gain grows with the size of the steer and keeps its sign, then scales with progress
        // over trackLength: value 30 gives 30*34/100 = 10, and with progress 300 of 600 that is 5.
        int result = value * (28 + Geometry.absInt(value) / 5) / 100;
        return result * progress / trackLength;
    }

    public final void updateHeading() {
        // Turns direction toward heading by at most scrollX >> 6 degrees per call.
        int delta = Geometry.angleDiff(heading, direction);
        int limit = scrollX >> 6;
        int step = Geometry.signOf(delta) * Math.min(Geometry.absInt(delta), limit);
        direction = wrapAngle(direction, step);
        // The threshold is limitC plus a Geometry.scaleBySin term from the misalignment, capped at
        // 90 degrees, and limitA/12; progress then changes by limitB minus it. E.g. a threshold of
        // 10 with limitB 26 adds 16 per call.
        int threshold = limitC + Geometry.scaleBySin(Math.min(90, Geometry.absInt(delta)), this.limitA / 12);
        // While limitC exceeds limitB, progress is not capped at limitA. Once it is at or below
        // limitA, limitC and grip drop back to resetLimit, and the normal clamp applies again.
        if (limitC > limitB) {
            progress = Math.max(0, progress + limitB - threshold);
            if (progress <= limitA) {
                limitC = resetLimit;
                grip = resetLimit;
            }
        } else {
            progress = Math.min(limitA, Math.max(0, progress + limitB - threshold));
        }
        // At a standstill, direction takes the whole remaining difference, so a stopped car
        // travels the way it faces.
        if (progress == 0) {
            int correction = Geometry.angleDiff(heading, direction);
            direction = wrapAngle(direction, correction);
        }
        update();
    }

    private void updateWheelBoxes() {
        // These boxes use the unrotated corners; updateWheelBoundaries uses the rotated ones.
        wheelBoxes[0].set(carBox).translate(startPoints[0]);
        wheelBoxes[1].set(carBox).translate(startPoints[1]);
        wheelBoxes[2].set(carBox).translate(startPoints[2]);
        wheelBoxes[3].set(carBox).translate(startPoints[3]);
    }

    private void updateWheelBoundaries() {
        wheelWorldBoxes[0].set(carBox).translate(wheelOffsets[0]);
        wheelWorldBoxes[1].set(carBox).translate(wheelOffsets[1]);
        wheelWorldBoxes[2].set(carBox).translate(wheelOffsets[2]);
        wheelWorldBoxes[3].set(carBox).translate(wheelOffsets[3]);
        carCenter.set(wheelWorldBoxes[1], wheelWorldBoxes[0]);
    }

    // Box around the midpoint of the current move, padded by the car radius.
    public final void updateBoundBoxes() {
        // Example: motion (200,-100) and radius 1000 center the box at carBox+(100,-50) and extend
        // it 1100 in x and 1050 in y each way.
        scratchVector.copyFrom(motion).divideInPlace(2L);
        scratchBox.set(carBox).translate(scratchVector);
        Point p0 = this.boundBoxes[0];
        Point p1 = this.boundBoxes[1];
        p0.set(scratchBox);
        p1.set(scratchBox);
        long dx = Geometry.absLong(scratchVector.x);
        long dy = Geometry.absLong(scratchVector.y);
        long ox = dx + radius;
        long oy = dy + radius;
        p0.x -= ox;
        p0.y -= oy;
        p1.x += ox;
        p1.y += oy;
    }

    public final void rotate(int angle) {
        // Turns heading and the corners only; direction follows later through updateHeading, and
        // the sprite follows on the next updateSprite.
        heading = wrapAngle(heading, angle);
        setWheelLocations(heading);
        updateWheelBoundaries();
    }

    /**
     * direction, motion and the unrotated wheelBoxes are not part of the snapshot.
     */
    public final void saveState() {
        savedCarBox.set(carBox);
        savedHeading = heading;
        savedCenter.copyFrom(carCenter);
        savedOffsets[0].copyFrom(wheelOffsets[0]);
        savedOffsets[1].copyFrom(wheelOffsets[1]);
        savedOffsets[2].copyFrom(wheelOffsets[2]);
        savedOffsets[3].copyFrom(wheelOffsets[3]);
        savedWheelBoxes[0].set(wheelWorldBoxes[0]);
        savedWheelBoxes[1].set(wheelWorldBoxes[1]);
        savedWheelBoxes[2].set(wheelWorldBoxes[2]);
        savedWheelBoxes[3].set(wheelWorldBoxes[3]);
        savedBoundBoxes[0].set(boundBoxes[0]);
        savedBoundBoxes[1].set(boundBoxes[1]);
    }

    public final void restoreState() {
        carBox.set(savedCarBox);
        heading = savedHeading;
        carCenter.copyFrom(savedCenter);
        wheelOffsets[0].copyFrom(savedOffsets[0]);
        wheelOffsets[1].copyFrom(savedOffsets[1]);
        wheelOffsets[2].copyFrom(savedOffsets[2]);
        wheelOffsets[3].copyFrom(savedOffsets[3]);
        wheelWorldBoxes[0].set(savedWheelBoxes[0]);
        wheelWorldBoxes[1].set(savedWheelBoxes[1]);
        wheelWorldBoxes[2].set(savedWheelBoxes[2]);
        wheelWorldBoxes[3].set(savedWheelBoxes[3]);
        boundBoxes[0].set(savedBoundBoxes[0]);
        boundBoxes[1].set(savedBoundBoxes[1]);
    }

    public final void syncCarBox() {
        // Applies the pending motion. updateBoundBoxes is separate and needs its own call.
        carBox.translate(this.motion);
        if (hasEngine()) {
            engineBox = carBox;
        }
        updateWheelBoxes();
        updateWheelBoundaries();
    }

    public final void setPosition(Point position) {
        carBox.set(position);
        updateWheelBoxes();
        updateWheelBoundaries();
    }

    public final Point getCenter() {
        // Returns carBox itself, so a caller that changes it moves the car and the engine box.
        return carBox;
    }

    public final Vector2 getVelocity() {
        return trackBounds;
    }

    public final Point[] getCorners(boolean unused) {
        // Returns the internal array of rotated world corners.
        return wheelWorldBoxes;
    }

    public final Point[] getBounds() {
        return boundBoxes;
    }

    public final Vector2 getVector() {
        return motion;
    }

    public final int getMass() {
        return mass;
    }

    /**
     * A car gives back 5 percent of the impact speed, as walls and most buildings do.
     */
    public final int getPriority() {
        return 5;
    }

    public final long getRadius() {
        return radius;
    }

    public final Vector2 getPosition() {
        return carCenter;
    }

    public final long getDuration() {
        // Grows as progress falls: for type 0 (lapTime 64000) and trackLength 600, progress 300
        // gives 64000 + 300*64000/600/2 = 80000, and a stopped car gives 96000.
        return lapTime + ((trackLength - progress) * lapTime / trackLength / 2L);
    }

    public final int getSlide() {
        return this.slide;
    }

    public final int getHeight() {
        return progress;
    }

    public final int getWidth() {
        return stepLength;
    }

    public final int getHealthPercent() {
        // With health 85 and maxHealth 170 this is 50; health below zero gives a negative value.
        return health * 100 / maxHealth;
    }

    public final int getTrackLength() {
        return trackLength;
    }

    public final int getCount() {
        return boost;
    }

    public final int getTrackSpan() {
        return trackSpan;
    }

    public final int getLayer() {
        return direction;
    }

    public final ObjectVector collide(SpatialGrid grid) {
        // Asks the grid for what lies inside the box from updateBoundBoxes.
        return grid.queryRect(boundBoxes[0].getX(), boundBoxes[0].getY(), boundBoxes[1].getX(), boundBoxes[1].getY(), true);
    }

    public final Vector2 getFrontPoint() {
        scratchPoint.copyFrom(carCenter);
        // Scales carCenter by the Engine's duration over pathLength; it needs an Engine and
        // returns the shared scratchPoint.
        return scratchPoint.scaleInPlace(this.engine.getDuration()).divideInPlace(pathLength);
    }

    private boolean hasEngine() {
        return engine != null;
    }

    public final boolean isEngineReady() {
        return engine.isReady();
    }

    public final boolean isEngineFull() {
        return engine.hasAmmo();
    }

    public final Engine getEngine() {
        return engine;
    }

    public final boolean canBoost() {
        // All four conditions must hold: an Engine exists, it is on, it is ready and it has ammo.
        return hasEngine() && engineOn && engine.isReady() && engine.hasAmmo();
    }

    /**
     * Only a computer driver asks to fire, and only while the weapon can shoot.
     */
    public final boolean wantsToFire() {
        return trackEvent != null && canBoost() && trackEvent.wantsToFire();
    }

    public final boolean canRepair() {
        return hasEngine() && engineOn && engine.isBurning();
    }

    public final Opponent fire() {
        // engineBox is the car's own carBox, so the shot starts at the car.
        return engine.fire(engineBox, carCenter, this);
    }

    /**
     * Health of 0 or less explodes the car unless it is already exploding, in which case it falls
     * to level 3. At 40 or less the level is 3, at 80 or less it is 2, and above that any level is
     * cleared; e.g. 60 gives level 2 with a 12-step countdown.
     */
    private void updatePenalty(int value, int level) {
        if (value <= 0 && !isCrashedState()) {
            setPenaltyLevel(0);
            explode();
        } else if (value <= 40) {
            setPenaltyLevel(3);
        } else if (value <= 80) {
            setPenaltyLevel(2);
        } else if (level > 0) {
            setPenaltyLevel(0);
        }
    }

    public final int getBoostLimit() {
        return boostLimit;
    }

    public final boolean handleKey(int speed, boolean raw) {
        if (raceOver) {
            return false;
        }
        if (!raw) {
            // Example: speed 30 gives min(15, 10) = 10 for the player and min(30, 20) = 20 for a
            // computer driver; raw input skips the scaling.
            speed = Math.min(speed * scaleNum / scaleDen, turnLimit);
        }
        applyDamage(speed);
        // Only the first call starts the shake watch; later calls leave its start point and timer
        // alone.
        if (!this.shakeActive) {
            this.shakeActive = true;
            this.shakeBox.set(this.carBox);
            this.resetTimer.start(3000);
        }
        // Always false, also after applying damage.
        return false;
    }

    public final void attach(RaceScene scene) {
    }

    /**
     * Attaches the opponent at the hit point, aims it from the car toward that point, and sets
     * steerInput to the side the hit came from.
     */
    public final void handleHit(Opponent opponent, Point position) {
        if (!running) {
            return;
        }
        opponents.addElement(opponent);
        opponent.setPosition(position);
        opponent.steer(new Vector2(this.carBox, position), this.heading);
        this.steerInput = collisionChecker.sideOfPoint(this.carBox, this.carCenter, getDuration() * 3L / 2L, position);
        int theirs;
        int mine;
        int damage;
        if (!raceOver) {
            mine = this.trackEvent != null ? 1 : 0;
            theirs = opponent.getPath().trackEvent != null ? 1 : 0;
            damage = opponent.getSpeed();
            // Both computer-driven: a quarter of the speed while health is above 50, otherwise
            // none. Only the attacker computer-driven: half. Otherwise the full speed; e.g. speed
            // 40 gives 10, 0, 20 or 40.
            if (theirs != 0 && mine != 0) {
                if (health > 50) {
                    damage = damage / 4;
                } else {
                    damage = 0;
                }
            } else if (theirs != 0) {
                damage = damage / 2;
            }

            applyDamage(damage);
        }
    }

    private void applyDamage(int amount) {
        // penalty is a percentage taken off: penalty 25 and amount 40 remove 30 health.
        int reduced = (100 - penalty) * amount / 100;
        health -= reduced;
        updatePenalty(health, penaltyLevel);
    }

    public final void explode() {
        crashState = 2;
        // Starts the explosion overlay, stops the shake watch and raises grip through
        // setLayer(60).
        overlay = new AnimatedSprite(RaceGame.createSprite(84), 1, 2);
        overlay.start();
        clearShake();
        setLayer(60);
    }

    private void setPenaltyLevel(int level) {
        // Repeating the current level returns early, so repeated damage does not restart the
        // countdown.
        if (penaltyLevel == level) {
            return;
        }
        switch (level) {
            case 0: {
                penaltyDuration = 0;
                break;
            }
            case 1: {
                penaltyDuration = 18;
                break;
            }
            case 2: {
                penaltyDuration = 12;
                break;
            }
            case 3: {
                penaltyDuration = 7;
                break;
            }
        }
        penaltyLevel = level;
        penaltyCountdown = penaltyDuration;
    }

    public final void markVisible() {
    }

    public final void paint(Graphics graphics) {
        if (!running) {
            return;
        }
        // The spin spokes are drawn first so the car sprite covers them.
        if (hasAnnouncement) {
            crashEvent.paintSpokes(graphics, carBox, heading, carType);
        }
        int x = carBox.getX();
        int y = carBox.getY();
        carSprite.setRefPixelPosition(x, y);
        carSprite.paint(graphics);
        if (hasEngine() && engineOn) {
            engine.paintSprite(graphics, engineBox);
        }
    }

    public final void paintSprite(Graphics graphics) {
    }

    public final void paintOverlay(Graphics graphics) {
        // Nothing is drawn here while the car explodes or after it finishes.
        if (isCrashedState() || isFinishing()) {
            return;
        }
        if (hasEngine() && engineOn) {
            engine.paintFx(graphics, engineBox, carCenter);
        }
        int i = 0;
        for (int count = opponents.elementCount; i < count; i++) {
            Opponent opponent = (Opponent)opponents.elementAt(i);
            opponent.paintAt(graphics, carBox, heading);
        }
    }

    public final void paintEffects(Graphics graphics) {
        if (isFinishing()) {
            return;
        }
        int x = carBox.getX();
        int y = carBox.getY();
        for (int i = 0; i < effects.elementCount; i++) {
            Vehicle vehicle = (Vehicle)effects.elementAt(i);
            vehicle.paintEffects(graphics, x, y);
        }
        // The explosion overlay is drawn at the car's position after the effects.
        if (isCrashedState()) {
            overlay.paintAt(graphics, x, y);
        }
    }
}
