package com.lannolor.deathrace;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

import com.lannolor.agave.Screen;
import com.lannolor.agave.TextMessage2;
import unnamed.AnimatedSprite;
import unnamed.Body;
import unnamed.Bounds;
import unnamed.CarGeometry;
import unnamed.CellGroup;
import unnamed.Checkpoint;
import unnamed.DriverAi;
import unnamed.Fraction;
import unnamed.Geometry;
import unnamed.ItemMenu;
import unnamed.ObjectVector;
import unnamed.Pickup;
import unnamed.PickupGeometry;
import unnamed.Point;
import unnamed.PowerupException;
import unnamed.RaceTracker;
import unnamed.Segment;
import unnamed.Snapshot;
import unnamed.SurfaceType;
import unnamed.Tile;
import unnamed.TrackManager;
import unnamed.Vector2;
import unnamed.ZoneGeometry;

public final class RaceScreen {

    // GAME STATES
    private static final int LOADING = 0x01, RACING = 0x02, FIRST_MESSAGE = 0x03,
            SECOND_MESSAGE = 0x04, SCORES = 0x05, TUTORIAL = 0x06;

    // Wrong-way phases
    private static final int P_NORMAL = 0, P_YIELD = 1, P_ALERT = 2;

    private int mode;
    private boolean paused = false;
    private int state;
    private TrackManager track;
    private Viewport viewport;
    private final RaceCar[] presetCars;
    private final boolean[] carUnlocked;
    private RaceCar playerCar;
    private ObjectVector cars;
    private ObjectVector joints;
    private ObjectVector effects;
    private ObjectVector drivers;
    private Font font;

    private final Hashtable pushVectors = new Hashtable(10);
    private final Hashtable carStates = new Hashtable(4);
    private final Hashtable carTiles = new Hashtable(4);
    private final Hashtable carZones = new Hashtable(4);
    private final Hashtable carContacts = new Hashtable();
    private final Hashtable carSweeps = new Hashtable();
    private final Hashtable carOverlaps = new Hashtable();
    private final Hashtable pushCounts = new Hashtable();
    private final ObjectVector respawnQueue = new ObjectVector();
    private final ObjectVector excluded = new ObjectVector();
    private final ObjectVector pushed = new ObjectVector();
    private final ObjectVector stuckCars = new ObjectVector();
    private final ObjectVector tempSet = new ObjectVector(30);
    private final ObjectVector tempList = new ObjectVector(30);
    private final ObjectVector emptySet = new ObjectVector();

    private Banner banner;
    private boolean finished;
    private int startDelay;
    private Sprite checkeredFlag;
    private long flagPeriod;
    private long flagStart = 0L;
    private boolean flagShown;
    private Hud hudPanel;
    private NoticePanel notices;
    private int pickupsCollected;
    private int pickupsTouched;
    private int timeBonus;
    private int damageBonus;
    private int hudPanel2Value;
    private int scoreTotal;
    private int remainingTargets;
    private int tutorialStep = -1;
    private ItemMenu tutorialPanel;
    private boolean[] tutorialDone;
    private int stage;
    private int[] unlockProgress;
    private int[] bestTimes;
    private LevelInfo levelInfo;
    private boolean[] levelCleared;
    private int messageX;
    private String message;
    private ObjectVector events;
    private final int bannerY;
    private long pauseStart;
    private int flashPhase;

    private final Random random = new Random(System.currentTimeMillis());
    private final byte[] carIds = {39, 40, 41, 43, 44, 45, 47, 48, 49};

    private static final byte[] slowCarConfig = {20, 0, 55, 30, 20, 20};
    private static final byte[] fastCarConfig = {10, 0, 60, 65, 30, 30};
    private static final byte[] heavyCarConfig = {30, 0, 50, 20, 10, 10};

    // Per level, scaled by the tick rate into the time limit of the timed race
    private static final int[] baseTimes = {20000, 10000, 15000, 15000, 10000, 15000, 20000, 20000, 10000, 8000,
            15000, 25000, 50000, 10000, 5000};

    private static final int[] parTimes = {60000, 55000, 85000, 70000, 65000, 75000, 75000, 80000, 95000, 60000,
            90000, 135000, 190000, 70000, 115000};

    private static final int[] targetScores = {85000, 80000, 85000, 80000, 85000, 75000, 55000, 45000, 40000,
            30000, 35000, 30000, 50000, 45000, 10000};

    private boolean flashing;
    private final int barY;
    private long flashStart;
    private int flashColor = -16777216;
    private Timer clock;
    private Timer elapsed;
    private Timer delayTimer;
    private boolean firstRun;
    private int attempts;
    private RaceTracker physics;
    private ResultsScreen resultsScreen;
    private ShopScreen2 listener;
    private Stats stats;

    private static final CarGeometry carGeometry = (CarGeometry) Geometry.forType(1);
    private static final PickupGeometry pickupGeometry = (PickupGeometry) Geometry.forType(3);
    private static final ZoneGeometry zoneGeometry = (ZoneGeometry) Geometry.forType(5);

    RaceGame game;

    private final Vector2[] bounds = new Vector2[4];
    private final Fraction sweepTime = new Fraction();
    private final Fraction remainingTime = new Fraction();
    private final Snapshot lastCollision = new Snapshot();
    private int phase;
    private final Timer phaseTimer = new Timer(1);

    public RaceScreen(TextMessage2 racerScreen, RaceGame game) {
        this.game = game;
        final int viewHeight = Screen.screenHeight;
        viewport = new Viewport(Screen.screenWidth, viewHeight, Screen.screenWidth / 4);
        track = new TrackManager(this);
        cars = new ObjectVector(4);
        joints = new ObjectVector(10);
        effects = new ObjectVector(10);
        drivers = new ObjectVector(3);
        physics = track.getTracker();
        physics.setSurfaceMap(carStates);
        banner = new Banner();
        notices = new NoticePanel();
        presetCars = new RaceCar[3];

        try {
            int[] frameInfo = SpriteTables.getFrameInfo((byte) 38);
            int[] frameImages = SpriteTables.getImage(-1, (byte) 38);
            presetCars[0] = new RaceCar((byte) 38, 0, frameInfo[0], frameInfo[1], frameImages[0], this, (byte) 0);
            presetCars[0].setStats(slowCarConfig);

            frameInfo = SpriteTables.getFrameInfo((byte) 42);
            frameImages = SpriteTables.getImage(-1, (byte) 42);
            presetCars[1] = new RaceCar((byte) 42, 1, frameInfo[0], frameInfo[1], frameImages[0], this, (byte) 0);
            presetCars[1].setStats(fastCarConfig);

            frameInfo = SpriteTables.getFrameInfo((byte) 46);
            frameImages = SpriteTables.getImage(-1, (byte) 46);
            presetCars[2] = new RaceCar((byte) 46, 2, frameInfo[0], frameInfo[1], frameImages[0], this, (byte) 0);
            presetCars[2].setStats(heavyCarConfig);
        } catch (PowerupException e) {
            e.printStackTrace();
        }

        setupCars(presetCars);

        carUnlocked = new boolean[3];
        carUnlocked[0] = false;
        carUnlocked[1] = false;
        carUnlocked[2] = false;

        tutorialPanel = new ItemMenu(RaceGame.screenWidth, RaceGame.menuHeight, 172);
        tutorialDone = new boolean[3];
        unlockProgress = new int[15];
        // Three values for each of the 15 levels.
        bestTimes = new int[45]; // 3 values * 15 levels
        events = new ObjectVector();

        clock = new Timer(1, 0);
        physics.setTimer(clock);
        elapsed = new Timer(1, 1);
        delayTimer = new Timer(1, 0);

        hudPanel = new Hud(physics, clock, elapsed);
        resultsScreen = new ResultsScreen(this);
        stats = Stats.getInstance();

        bannerY = RaceGame.screenHeight - RaceGame.resourceSizes[98][1] - RaceGame.resourceSizes[152][1] - 2;
        // The bar is placed at 200/320 of the screen height.
        barY = 200 * RaceGame.screenHeight / 320;
    }

    public final void start() {
        notices.load();
        physics.init();
        banner.load();
        hudPanel.load();
        resultsScreen.load();
        checkeredFlag = RaceGame.createSprite(91);
    }

    public final void stop() {
        int n = cars.size;
        for (int i = 0; i < n; i++) {
            RaceCar car = (RaceCar) cars.elementAt(i);
            car.releaseSprites(18);
            unregisterCar(car);
        }

        notices.unload();
        physics.release();
        banner.unload();
        hudPanel.unload();
        resultsScreen.unload();
        listener.raceEnded();
        stats.save();

        checkeredFlag = null;
        track.unload();

        clearTrackState();
        lastCollision.clear();
    }

    /**
     * Presets each setting the same way for every car passed in.
     */
    public static void setupCars(RaceCar[] cars) {
        for (int i = 0; i < cars.length; i++) {
            cars[i].setConfig(0, 0);
            cars[i].setConfig(2, 0);
            cars[i].setConfig(3, 0);
            cars[i].setConfig(1, 1);
        }
    }

    public final void resetAttempts() {
        attempts = 0;
    }

    public final void setFont(Font font) {
        this.font = font;
        resultsScreen.setFont(font);
    }

    public final void setListener(ShopScreen2 listener) {
        this.listener = listener;
    }

    public final void onKey(int keyCode, int status) {
        switch (keyCode) {
            case 50:
            case 85:
                switch (state) {
                    case SECOND_MESSAGE:
                        notices.keyPressed(keyCode, status);
                        break;
                    case SCORES:
                        resultsScreen.keyPressed(keyCode, status);
                        break;
                    case TUTORIAL:
                        if (status == 0) {
                            tutorialPanel.keyPressed(85);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 52:
            case 88:
                switch (state) {
                    case RACING:
                    case FIRST_MESSAGE:
                        if (playerCar.isControllable()) {
                            if (status == 1) {
                                playerCar.stopSteering();
                            } else {
                                playerCar.steerLeft(playerCar.getSteerAmount());
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 53:
            case 91:
                switch (state) {
                    case LOADING:
                        break;
                    case RACING:
                        if (status != 1) {
                            // Flash the warning when the engine is already running
                            if (status == 0 && mode == 6 && playerCar.isEngineOn()) {
                                flashing = true;
                                flashStart = System.currentTimeMillis();
                            }
                            if (status == 0 && !playerCar.isEngineOn()) {
                                playerCar.startEngine();
                                banner.setVisible(false);
                                listener.refresh();
                            }
                            if (!playerCar.isDisabled() && playerCar.canFire()) {
                                addProjectile(playerCar.fire());
                            }
                        }
                        break;
                    case FIRST_MESSAGE:
                        if (status == 0 && !delayTimer.isRunning()) {
                            state = SECOND_MESSAGE;
                            notices.show();
                            notices.scrollToTop();
                            delayTimer.start(1000);
                        }
                        break;
                    case SECOND_MESSAGE:
                        if (status == 0 && !delayTimer.isRunning()) {
                            notices.keyPressed(keyCode, status);
                            state = SCORES;
                            reportResults();
                            delayTimer.start(1000);
                        }
                        break;
                    case SCORES:
                        if (status == 0 && !resultsScreen.isDone()) {
                            resultsScreen.advance();
                        }
                        break;
                    case TUTORIAL:
                        if (status == 0) {
                            showTutorial();
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 54:
            case 86:
                switch (state) {
                    case RACING:
                    case FIRST_MESSAGE:
                        if (playerCar.isControllable()) {
                            if (status == 1) {
                                playerCar.stopSteering();
                            } else {
                                playerCar.steerRight(playerCar.getSteerAmount());
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 56:
            case 87:
                switch (state) {
                    case SECOND_MESSAGE:
                        notices.keyPressed(keyCode, status);
                        break;
                    case SCORES:
                        resultsScreen.keyPressed(keyCode, status);
                        break;
                    case TUTORIAL:
                        if (status == 0) {
                            tutorialPanel.keyPressed(87);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 89:
                switch (state) {
                    case FIRST_MESSAGE:
                        if (status == 0 && !delayTimer.isRunning()) {
                            state = SECOND_MESSAGE;
                            notices.show();
                            notices.scrollToTop();
                            delayTimer.start(1000);
                        }
                        break;
                    case SECOND_MESSAGE:
                        if (status == 0 && !delayTimer.isRunning()) {
                            state = SCORES;
                            reportResults();
                            delayTimer.start(1000);
                        }
                        break;
                    case SCORES:
                        if (status == 0 && !resultsScreen.isDone()) {
                            resultsScreen.advance();
                        }
                        break;
                    case TUTORIAL:
                        if (status == 0) {
                            showTutorial();
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 90:
                switch (state) {
                    case SCORES:
                        if (status == 0 && !resultsScreen.isDone()) {
                            resultsScreen.advance();
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    public final void setPaused(boolean paused) {
        this.paused = paused;
        banner.setPaused(this.paused);
        physics.setPaused(this.paused);
        notices.setPaused(this.paused);
    }

    public final boolean[] getTutorialDone() {
        return tutorialDone;
    }

    public final int getStage() {
        return stage;
    }

    public final int[] getUnlockProgress() {
        return unlockProgress;
    }

    public final int[] getBestTimes() {
        return bestTimes;
    }

    public final long getClockTime() {
        return clock.getTime();
    }

    public final boolean[] getLevelCleared() {
        return levelCleared;
    }

    public final void setUnlockProgress(int[] unlockProgress) {
        this.unlockProgress = unlockProgress;
    }

    public final void setLevelCleared(boolean[] levelCleared) {
        this.levelCleared = levelCleared;
    }

    public final void setBestTimes(int[] bestTimes) {
        this.bestTimes = bestTimes;
    }

    public final RaceCar[] getPresetCars() {
        return presetCars;
    }

    public final void loadRace(int mode, String fileName, int trackType, RaceCar selectedCar, byte[][] carConfigs,
            byte[] opponentIds) {
        this.mode = mode;
        game.resetKeys();
        tutorialStep = -1;
        // Players who have done any tutorial start at step 3 rather than the beginning.
        if (tutorialDone[0] || tutorialDone[1] || tutorialDone[2]) {
            tutorialStep = 3;
        }
        if (mode != 1 && mode != 7 && mode != 8) {
            state = LOADING;
        } else {
            state = TUTORIAL;
            showTutorial();
        }
        RaceGame.advanceLoading(2);
        clearTrackState();
        String path = "/com/lannolor/deathrace/" + fileName;
        if (mode == 4 || mode == 8) {
            remainingTargets = levelInfo.getTargetCount();
        }
        int layer = 3;
        if (this.mode == 5 || this.mode == 7) {
            layer = 0;
        }
        track.load(path, trackType, selectedCar, carConfigs, opponentIds, layer);
        cars = track.getCars();
        playerCar = (RaceCar) cars.firstElement();
        drivers = track.getDrivers();
        physics.reset(mode, playerCar, track.getCarLayer());
        Tile startTile = physics.getStartTile();
        // All cars start pointing along the same unit vector on the y axis.
        Vector2 velocity = new Vector2(new Point(), new Point(0L, 30L));
        velocity.normalize();
        for (int i = 0; i < cars.size; i++) {
            RaceCar car = (RaceCar) cars.elementAt(i);
            car.loadSprites(18);
            car.setVelocity(velocity);
            car.setTargetTile(startTile);
            // The keys here are selectedCar, not the car in the loop, so only that car gets a
            // start tile and surface.
            carTiles.put(selectedCar, startTile);
            carStates.put(selectedCar, SurfaceType.forId(1));
            if (this.mode == 6) {
                car.setHostile(false);
            } else {
                car.setHostile(true);
            }
            car.moveTo(car.getPosition().getX(), car.getPosition().getY(), car.getDirection());
        }
        registerCars(cars);
        viewport.setWorldSize(track.getWidth(), track.getHeight());
        viewport.setLookAhead(playerCar.getLookAhead());
        RaceGame.advanceLoading(2);
        if (mode != 4) {
            // Mode 4 keeps its own speed; other modes run at 48000 divided by the tick rate.
            physics.setSpeed(48000 / RaceGame.tickRate);
        }
        startDelay = 3;
        notices.setup(cars, playerCar, font);
        notices.setColor(trackType == 3 ? -16777216 : -1);
        RaceGame.advanceLoading(2);
        scoreTotal = 0;
        banner.reset();
        RaceGame.advanceLoading(2);
        notices.setHeader(levelInfo.getHeader());
        finished = false;
        flashPhase = 0;
        pickupsCollected = 0;
        pickupsTouched = 0;
        setPhase(P_NORMAL);
        timeBonus = 0;
        damageBonus = 0;
        elapsed.reset();
        clock.reset();
        // The view jumps straight to the player for the first frame, then follows normally.
        viewport.setImmediate(false);
        viewport.follow(playerCar);
        viewport.setImmediate(true);
        hudPanel.setup(state, mode, levelInfo.getTargetCount(), playerCar);
        checkeredFlag.setPosition(RaceGame.screenWidth - checkeredFlag.getWidth(),
                RaceGame.screenHeight - checkeredFlag.getHeight());
        flagShown = false;
        flagStart = 0L;
        flagPeriod = 3 * RaceGame.tickRate / 4;
        flashing = false;
        firstRun = false;
        hudPanel2Value = stats.getTotalScore();
        listener.raceStarted(mode);
        switch (this.mode) {
            case 4:
                elapsed.startCounting();
                clock.start(120000);
                physics.setTimeLimit(120000);
                break;
            case 5: {
                // Ticks scale the base time, and the integer division then drops the leftover to a
                // whole second; with a base of 20000 and a tick rate of 16 the limit is 20000.
                int limit = 16 * baseTimes[levelInfo.getLevel()] / RaceGame.tickRate / 1000 * 1000;
                clock.start(limit);
                elapsed.startCounting();
                physics.setTimeLimit(99999);
                return;
            }
            case 6:
                elapsed.startCounting();
                return;
            default:
                break;
        }
    }

    private void clearTrackState() {
        cars.removeAllElements();
        drivers.removeAllElements();
        joints.removeAllElements();
        effects.removeAllElements();
        events.removeAllElements();
        RaceGame.advanceLoading(1);
        carStates.clear();
        carTiles.clear();
        carZones.clear();
        pushVectors.clear();
        carContacts.clear();
        carSweeps.clear();
        carOverlaps.clear();
        pushCounts.clear();
        RaceGame.advanceLoading(1);
        respawnQueue.removeAllElements();
        excluded.removeAllElements();
        pushed.removeAllElements();
        stuckCars.removeAllElements();
        tempSet.removeAllElements();
        tempList.removeAllElements();
        emptySet.removeAllElements();
        RaceGame.advanceLoading(1);
    }

    private void registerCars(ObjectVector list) {
        Enumeration elements = list.elements();
        while (elements.hasMoreElements()) {
            registerCar((RaceCar) elements.nextElement());
        }
    }

    private void registerCar(RaceCar car) {
        carSweeps.put(car, new ObjectVector(3));
        carContacts.put(car, new ObjectVector(10));
        carOverlaps.put(car, new ObjectVector(20));
    }

    private void unregisterCar(RaceCar car) {
        carSweeps.remove(car);
        carContacts.remove(car);
        carOverlaps.remove(car);
    }

    public final void showNotice(int id) {
        notices.addNotice(id);
    }

    public final void addProjectile(Projectile projectile) {
        joints.addElement(projectile);
    }

    private void addEffect(Effect effect) {
        effects.addElement(effect);
    }

    public final boolean isOnRoad(RaceCar car) {
        SurfaceType surface = (SurfaceType) carStates.get(car);
        if (surface == null) {
            return true;
        }
        if (surface.getId() == 1) {
            return true;
        }
        return false;
    }

    public final void placeCar(RaceCar car, Tile tile) {
        if (car.hasFinished()) {
            return;
        }
        Checkpoint checkpoint = tile.getCheckpoint();
        Vector2 direction = checkpoint.getDirection();
        Vector2 reversed = direction.scale(-1L);
        Point center = checkpoint.getCenter();
        int angle = Geometry.addAngles(direction.angle(), 270);
        car.place(center.add(car.getVelocity().rotate(angle)), reversed.angle());
        car.setTargetTile(tile);
        respawnQueue.addElement(car);
    }

    public final void onPickup(Pickup pickup) {
        switch (pickup.getKind()) {
            case 2:
                // The damage bonus grows by the health missing when the pickup is taken, capped at
                // 100.
                damageBonus += 100 - playerCar.getHealth();
                if (damageBonus > 100) {
                    damageBonus = 100;
                }
                break;
            case 5:
                timeBonus += pickup.getValue();
                break;
            default:
                break;
        }
        scoreTotal += 10 * pickup.getPoints();
        applyPickup(pickup, playerCar);
    }

    private void applyPickup(Pickup pickup, RaceCar car) {
        pickup.collect();
        boolean byPlayer = false;
        if (car == playerCar) {
            byPlayer = true;
            pickupsTouched++;
            boolean isNew = true;
            // Only one pickup per kind is queued for the banner shown by updateFlash.
            for (int i = 0; i < events.size; i++) {
                if (((Pickup) events.elementAt(i)).getKind() == pickup.getKind()) {
                    isNew = false;
                }
            }
            if (isNew) {
                events.addElement(pickup);
            }
        }
        switch (pickup.getKind()) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                break;
            case 5:
                if (byPlayer) {
                    physics.addTime(16 * pickup.getValue() / RaceGame.tickRate);
                }
                break;
            case 6: {
                // Destroys every car that is on screen together with the collector
                int left = -viewport.getX();
                int top = -viewport.getY();
                int right = left + viewport.getWidth();
                int bottom = top + viewport.getHeight();
                if (car.isInside(left, top, right, bottom)) {
                    boolean allDestroyed = true;
                    Enumeration elements = cars.elements();
                    while (elements.hasMoreElements()) {
                        RaceCar other = (RaceCar) elements.nextElement();
                        if (other != car) {
                            if (other.isInside(left, top, right, bottom) && !other.hasFinished()) {
                                other.kill();
                                // remainingTargets is kept at zero or more because several kills
                                // can happen in one pickup.
                                remainingTargets--;
                                if (remainingTargets < 0) {
                                    remainingTargets = 0;
                                }
                                continue;
                            }
                            allDestroyed = false;
                        }
                    }
                    if (allDestroyed && byPlayer && !playerCar.isRemoved() && !playerCar.isDestroyed()
                            && cars.size > 1) {
                        notices.addNotice(4);
                    }
                }
                return;
            }
            case 7: {
                Enumeration elements = cars.elements();
                while (elements.hasMoreElements()) {
                    RaceCar other = (RaceCar) elements.nextElement();
                    if (other != car) {
                        other.usePickup(pickup);
                    }
                }
            }
            // Kind 7 falls through and returns, so the collecting car does not use the pickup
            // itself.
            default:
                return;
        }
        // Kinds 0 to 5 reach here and are applied to the collecting car.
        car.usePickup(pickup);
    }

    public final boolean isWon() {
        return finished;
    }

    public final boolean isLevelCleared() {
        return levelCleared[levelInfo.getLevel()];
    }

    public final int getAttempts() {
        return attempts;
    }

    private void sweepCars(Fraction time, Fraction remaining, Vector2[] motions) {
        int n = cars.size;
        for (int i = 0; i < n; i++) {
            RaceCar car = (RaceCar) cars.elementAt(i);
            if (car.isControllable()) {
                // With nothing left of the frame the car finishes its motion; otherwise it moves
                // only the steps that fit into the swept time and keeps the rest for later passes.
                if (remaining.isZero()) {
                    if (car.isEngineOn() && !playerCar.hasFinished()) {
                        collectPickups(car);
                    }
                    car.step();
                } else {
                    int steps = car.stepsFor(time);
                    // The steps not yet used are stored back after this partial step.
                    int rest = (int) (car.getMotion().length() - steps);
                    car.setMoveSteps(steps);
                    car.setTurnSteps(steps);
                    motions[i] = car.getMotion();
                    if (car.isEngineOn() && !playerCar.hasFinished()) {
                        collectPickups(car);
                    }
                    car.step();
                    car.setMoveSteps(rest);
                    car.setTurnSteps(rest);
                }
            }
        }
    }

    private void collectPickups(RaceCar car) {
        ObjectVector nearby = tempList;
        track.collectPickups(car, nearby);
        ObjectVector hits = tempSet;
        hits.removeAllElements();
        for (int i = nearby.size - 1; i >= 0; i--) {
            Body body = (Body) nearby.elementAt(i);
            if (pickupGeometry.collides(car, body)) {
                hits.addElement(body);
            }
        }
        Enumeration elements = tempSet.elements();
        while (elements.hasMoreElements()) {
            Pickup pickup = (Pickup) elements.nextElement();
            applyPickup(pickup, car);
            if (car == playerCar) {
                scoreTotal += 100 * listener.getPickupValue(pickup.getKind());
                if (pickup.getKind() == 3) {
                    scoreTotal += 5000;
                }
                pickupsCollected++;
            }
        }
    }

    private static void collectIfDisjoint(Event body, ObjectVector list) {
        // Only cars (type 2) are added, and each only once.
        if (body.getType() == 2 && !Geometry.contains(body, list)) {
            list.addElement(body);
        }
    }

    private static void mergeInto(ObjectVector first, ObjectVector second, ObjectVector target) {
        target.removeAllElements();
        Geometry.copyMissing(first, target, false);
        Geometry.copyMissing(second, target, false);
    }

    /**
     * Moves all cars through the frame, stopping at each earliest contact and
     * resolving it before sweeping the rest of the frame.
     */
    private void resolveCollisions() {
        pushVectors.clear();
        pushCounts.clear();
        excluded.removeAllElements();
        pushed.removeAllElements();
        stuckCars.removeAllElements();
        sweepTime.set(0L, 1L);
        remainingTime.set(1L, 1L);

        int n = cars.size;
        for (int i = 0; i < n; i++) {
            RaceCar car = (RaceCar) cars.elementAt(i);
            int steps = car.getStepCount();
            car.setMoveSteps(steps);
            car.setTurnSteps(steps);
            car.updateBounds();
        }

        for (int i = 0; i < n; i++) {
            RaceCar sourceBody = (RaceCar) cars.elementAt(i);
            ObjectVector sweepSet = (ObjectVector) carSweeps.get(sourceBody);
            sweepSet.removeAllElements();
            if (sourceBody.isCollidable() && sourceBody.isControllable()) {
                int n2 = cars.size;
                for (int k = 0; k < n2; k++) {
                    RaceCar currentBody = (RaceCar) cars.elementAt(k);
                    if (sourceBody != currentBody && currentBody.isCollidable()
                            && carGeometry.touches(sourceBody, currentBody)) {
                        sweepSet.addElement(currentBody);
                    }
                }
            }
            ObjectVector contactSet = (ObjectVector) carContacts.get(sourceBody);
            ObjectVector overlapList = tempList;
            track.collectObstacles(sourceBody, overlapList);
            filterTouching(sourceBody, overlapList, contactSet);
            mergeInto(sweepSet, contactSet, (ObjectVector) carOverlaps.get(sourceBody));
        }

        for (int i = 0; i < n; i++) {
            RaceCar car = (RaceCar) cars.elementAt(i);
            ObjectVector candidates = (ObjectVector) carOverlaps.get(car);
            ObjectVector overlapping = tempList;
            overlapping.removeAllElements();
            for (int k = candidates.size - 1; k >= 0; k--) {
                Body body = (Body) candidates.elementAt(k);
                if (Geometry.forType(Geometry.pairType(car, body)).overlaps(car, body)) {
                    overlapping.addElement(body);
                }
            }

            // Undo a pending turn that would push the car into something
            int turn = car.getPendingTurn();
            if (turn != 0) {
                int sign = Geometry.sign(turn);
                int amount = Geometry.abs(turn);
                car.commitTurn();
                car.turn(amount * sign);
                boolean blocked = false;
                for (int k = overlapping.size - 1; k >= 0; k--) {
                    Body body = (Body) overlapping.elementAt(k);
                    if (Geometry.forType(Geometry.pairType(car, body)).blocks(car, body)) {
                        blocked = true;
                        break;
                    }
                }
                if (blocked) {
                    car.undoTurn();
                } else {
                    car.commitTurn();
                }
            }
        }

        boolean bothCars = false;
        lastCollision.clear();
        Snapshot earliest;
        // Repeats until no contact is left in the remaining part of the frame; each pass advances
        // the cars only up to the earliest contact.
        do {
            excluded.removeAllElements();
            earliest = null;

            // Find the minimum collision time.
            for (int i = 0; i < n; i++) {
                RaceCar sourceBody = (RaceCar) cars.elementAt(i);
                // Cars already handled are excluded so each pair of cars is swept only once per
                // pass.
                excluded.addElement(sourceBody);
                ObjectVector candidates = (ObjectVector) carOverlaps.get(sourceBody);
                Snapshot best = new Snapshot();
                for (int k = candidates.size - 1; k >= 0; k--) {
                    Body body = (Body) candidates.elementAt(k);
                    if (!Geometry.contains(body, excluded)) {
                        int type = Geometry.pairType(sourceBody, body);
                        Snapshot hit = Geometry.forType(type).sweep(sourceBody, body);
                        if (hit != null) {
                            hit.type = type;
                            if (best.time == null || hit.time.isLessThan(best.time)) {
                                best.copyFrom(hit);
                            }
                        }
                    }
                }
                Snapshot sourceCollision = best.time == null ? null : best;
                if (sourceCollision != null && (earliest == null || sourceCollision.time.isLessThan(earliest.time))) {
                    earliest = sourceCollision;
                }
            }

            if (earliest == null) {
                sweepTime.set(1L, 1L);
                remainingTime.set(0L, 1L);
            } else {
                sweepTime.set(earliest.time.numerator, earliest.time.denominator);
                remainingTime.set(earliest.time.denominator - earliest.time.numerator, earliest.time.denominator);
                bothCars = ((Event) earliest.second).getType() == 2;

                // Bodies already touching: push them apart instead of sweeping.
                if (sweepTime.isZero()) {
                    // Only bodies moved by an earlier push in this frame are separated here; other
                    // zero-time contacts fall through and are swept normally.
                    if (Geometry.contains(earliest.first, pushed) || Geometry.contains(earliest.second, pushed)) {
                        Event first = (Event) earliest.first;
                        Event second = (Event) earliest.second;
                        boolean repeated = (lastCollision.first == earliest.first
                                || lastCollision.first == earliest.second)
                                && (lastCollision.second == earliest.first || lastCollision.second == earliest.second);
                        collectIfDisjoint(first, stuckCars);
                        collectIfDisjoint(second, stuckCars);

                        Body fixedBody;
                        if (earliest.type == 1 && earliest.second.getMass() != 99999) {
                            int firstIndex = -1;
                            int secondIndex = -1;
                            for (int k = 0; k < pushed.size; k++) {
                                Body body = (Body) pushed.elementAt(k);
                                if (body == earliest.first) {
                                    firstIndex = k;
                                } else if (body == earliest.second) {
                                    secondIndex = k;
                                }
                            }
                            if (firstIndex != -1) {
                                if (secondIndex == -1) {
                                    fixedBody = earliest.second;
                                } else if (firstIndex >= secondIndex) {
                                    fixedBody = earliest.second;
                                } else {
                                    fixedBody = earliest.first;
                                }
                            } else {
                                fixedBody = earliest.first;
                            }
                        } else {
                            fixedBody = earliest.first;
                        }

                        Integer box = (Integer) pushCounts.get(fixedBody);
                        int collisions = box == null ? 0 : box.intValue();
                        // After three pushes of the same body, give up separating: cars that are
                        // not moving are released, the rest take full damage and lose their turn.
                        if (collisions == 3) {
                            if (((RaceCar) first).getStepCount() == 0) {
                                for (int k = 0; k < stuckCars.size; k++) {
                                    RaceCar stuck = (RaceCar) stuckCars.elementAt(k);
                                    stuck.setStuck(false);
                                    // Merging two empty lists clears the stuck car's overlap list.
                                    mergeInto(emptySet, emptySet, (ObjectVector) carOverlaps.get(stuck));
                                }
                                continue;
                            }
                            for (int k = 0; k < stuckCars.size; k++) {
                                RaceCar stuck = (RaceCar) stuckCars.elementAt(k);
                                stuck.damage(100);
                                stuck.undoTurn();
                            }
                            continue;
                        }

                        Body otherBody = earliest.first == fixedBody ? earliest.second : earliest.first;
                        Vector2 push;
                        if (otherBody.getMass() == 99999) {
                            // A body of mass 99999 never moves, so the fixed body is pushed by its
                            // own last push vector reversed.
                            push = ((Vector2) pushVectors.get(fixedBody)).scale(-1L);
                        } else {
                            push = (Vector2) pushVectors.get(otherBody);
                        }
                        Body movableBody = fixedBody;
                        // When the same pair keeps touching and the other body is a car, push the
                        // other body instead so the two do not trade the same push forever.
                        if (repeated && ((Event) otherBody).getType() == 2) {
                            movableBody = otherBody;
                        }
                        pushVectors.put(movableBody, push);
                        movableBody.setPosition(movableBody.getPosition().add(push));
                        ((RaceCar) movableBody).updateBounds();
                        Integer movedBox = (Integer) pushCounts.get(movableBody);
                        int movedCount = movedBox == null ? 0 : movedBox.intValue();
                        pushCounts.put(movableBody, new Integer(movedCount + 1));
                        lastCollision.copyFrom(earliest);
                        if (Geometry.contains(movableBody, pushed)) {
                            pushed.removeElement(movableBody);
                            pushed.addElement(movableBody);
                            continue;
                        }
                        pushed.addElement(movableBody);
                        continue;
                    }
                }
                lastCollision.clear();
                pushed.removeAllElements();
                stuckCars.removeAllElements();
                collectIfDisjoint((Event) earliest.first, stuckCars);
                collectIfDisjoint((Event) earliest.second, stuckCars);
            }

            sweepCars(sweepTime, remainingTime, bounds);

            if (earliest != null) {
                Body firstBody = earliest.first;
                Body secondBody = earliest.second;
                Actor first = (Actor) firstBody;
                Actor second = (Actor) secondBody;
                Geometry geometry = Geometry.forType(earliest.type);
                earliest.point = geometry.contactPoint(earliest);
                Vector2 contactLine = geometry.contactNormal(earliest);
                earliest.normal = contactLine;
                Vector2 firstMotion = bounds[cars.indexOf(firstBody)];
                Vector2 secondMotion = ((Event) secondBody).getType() == 2 ? bounds[cars.indexOf(secondBody)]
                        : secondBody.getMotion();
                // Scales the collision time fraction onto 0..700; a contact at half the frame
                // gives 350, and its square feeds the impact scaling.
                int segment = (int) (700L * earliest.time.numerator / earliest.time.denominator);
                int deltaSquared = segment * segment;
                long speed = Geometry.impactSpeed(contactLine, firstMotion, secondMotion);

                int firstStrength = 2;
                int secondStrength = 2;
                if (first.getType() == 2 && ((RaceCar) first).getDriver() == null
                        || second.getType() == 2 && ((RaceCar) second).getDriver() == null) {
                    firstStrength = first.getStrength();
                    secondStrength = second.getStrength();
                }
                int damageToSecond = Geometry.scaleImpact(speed, deltaSquared, 0, firstStrength);
                int damageToFirst = Geometry.scaleImpact(speed, deltaSquared, 0, secondStrength);

                boolean firstWasDestroyed = ((RaceCar) first).isDestroyed();
                boolean secondWasDestroyed = second.getType() == 2 && ((RaceCar) second).isDestroyed();
                boolean firstHurt = first.applyImpact(damageToFirst, false);
                boolean secondHurt = second.applyImpact(damageToSecond, false);
                if (firstHurt) {
                    first.onCollision(second);
                }
                // The second body reacts only when the first car is on screen.
                if (secondHurt && ((RaceCar) first).isOnScreen()) {
                    second.onCollision(first);
                }

                if (!secondWasDestroyed && first == playerCar && second.getType() == 2
                        && ((RaceCar) second).isDestroyed()) {
                    remainingTargets--;
                }
                if (!firstWasDestroyed) {
                    RaceCar firstCar = (RaceCar) first;
                    // A car pushed by the player into an obstacle counts as the player's kill
                    if (first != playerCar && firstCar.isDestroyed() && second.getType() == 1
                            && second.getKind() == 13 && firstCar.getLastHitter() == playerCar
                            && firstCar.getLastHitTime() - RaceGame.currentTime < RaceGame.tickRate >> 1) {
                        remainingTargets--;
                    }
                }

                ((RaceCar) first).setLastHit(second, RaceGame.currentTime);
                if (second.getType() == 2) {
                    ((RaceCar) second).setLastHit(first, RaceGame.currentTime);
                }

                if (!firstHurt && !secondHurt) {
                    RaceCar firstCar = (RaceCar) earliest.first;
                    Event secondEvent = (Event) earliest.second;
                    Point contactPoint = earliest.point;
                    RaceCar secondCar = secondEvent.getType() == 2 ? (RaceCar) secondEvent : null;
                    boolean firstOnScreen = firstCar.isOnScreen();
                    boolean secondOnScreen = true;
                    boolean firstSparks = firstCar.canSpark();
                    boolean secondSparks = true;
                    if (secondCar != null) {
                        secondSparks = secondCar.canSpark();
                        secondOnScreen = secondCar.isOnScreen();
                    }
                    // Sparks appear only when both sides are on screen and able to spark.
                    if (firstOnScreen && secondOnScreen && firstSparks && secondSparks) {
                        track.addEffect(new AnimatedSprite(RaceGame.createSprite(86), contactPoint, 1, 2));
                        if (firstSparks) {
                            firstCar.spark();
                        }
                        if (secondSparks && secondCar != null) {
                            secondCar.spark();
                        }
                    }

                    // The resolved pushes are stored so a later zero-time contact with the same
                    // bodies can reuse them.
                    Vector2[] pushes = geometry.resolve(earliest);
                    pushVectors.put(earliest.first, pushes[0]);
                    pushVectors.put(earliest.second, pushes[1]);
                    ((RaceCar) earliest.first).updateBounds();
                    if (bothCars) {
                        ((RaceCar) earliest.second).updateBounds();
                    }

                    // Movable bodies get their contact lists rebuilt because their position
                    // changed after the resolve.
                    if (firstBody.getMass() != 99999) {
                        pushed.addElement(firstBody);
                        ObjectVector sweepSet = (ObjectVector) carSweeps.get(firstBody);
                        ObjectVector contactSet = (ObjectVector) carContacts.get(firstBody);
                        ObjectVector overlapList = tempList;
                        track.collectObstacles((Event) firstBody, overlapList);
                        filterTouching((RaceCar) firstBody, overlapList, contactSet);
                        mergeInto(sweepSet, contactSet, (ObjectVector) carOverlaps.get(firstBody));
                    }
                    if (secondBody.getMass() != 99999) {
                        pushed.addElement(secondBody);
                        ObjectVector sweepSet = (ObjectVector) carSweeps.get(secondBody);
                        ObjectVector contactSet = (ObjectVector) carContacts.get(secondBody);
                        ObjectVector overlapList = tempList;
                        track.collectObstacles((Event) secondBody, overlapList);
                        filterTouching((RaceCar) secondBody, overlapList, contactSet);
                        mergeInto(sweepSet, contactSet, (ObjectVector) carOverlaps.get(secondBody));
                    }
                } else {
                    // A contact that did damage is dropped from the first body's lists so it is
                    // not found again this frame.
                    ObjectVector contactSet = (ObjectVector) carContacts.get(firstBody);
                    ObjectVector overlapSet = (ObjectVector) carOverlaps.get(firstBody);
                    contactSet.removeElement(secondBody);
                    overlapSet.removeElement(secondBody);
                }

                if (earliest.first == playerCar || earliest.second == playerCar) {
                    viewport.setImmediate(true);
                }
            }
        } while (earliest != null);

        // The player's turn steps are restored because sweeps may have left them partly used.
        playerCar.setTurnSteps(playerCar.getStepCount());
    }

    private void updateJoints() {
        for (int i = 0; i < joints.size; i++) {
            Projectile shot = (Projectile) joints.elementAt(i);
            Segment segment = (Segment) shot;
            Point[] ends = segment.getEndpoints();
            ObjectVector found = tempList;
            track.collectAlongLine(ends[0], ends[1], false, found);
            tempSet.removeAllElements();
            Geometry.copyMissing(found, tempSet, false);
            Geometry.copyMissing(cars, tempSet, false);

            // Find the closest body hit by the shot.
            Body shotBody = (Body) shot;
            ObjectVector targets = tempSet;
            Snapshot closest = new Snapshot();
            long bestDistance = Long.MAX_VALUE;
            int n = targets.size;
            for (int k = 0; k < n; k++) {
                Body target = (Body) targets.elementAt(k);
                if (shot.getOwner() != target) {
                    Geometry geometry = Geometry.forType(Geometry.typeOf(target));
                    Point[] line = ((Segment) shotBody).getEndpoints();
                    Vector2 direction = new Vector2(line[0], line[1]);
                    Point hitPoint = geometry.intersect(target, line[0], direction);
                    Snapshot hit = null;
                    long distance = 0L;
                    if (hitPoint != null) {
                        hit = new Snapshot();
                        hit.first = target;
                        hit.second = shotBody;
                        hit.point = hitPoint;
                        distance = line[0].distanceSq(hit.point);
                    }
                    if (hit != null && (closest.point == null || distance < bestDistance)) {
                        bestDistance = distance;
                        closest.copyFrom(hit);
                    }
                }
            }

            // Only the closest body along the shot is hit; with no hit the shot lands at the end
            // of its range.
            Snapshot proxy = closest.point == null ? null : closest;
            if (proxy != null) {
                Actor body = (Actor) proxy.first;
                Projectile hitShot = (Projectile) proxy.second;
                if (shot.getValue() > 0) {
                    body.onShot(hitShot, proxy.point);
                }
                if (shot.getKind() == 5) {
                    int size = shot.getStrength();
                    addEffect(new Effect(ends[0], proxy.point, size));
                }
                if (body.getType() == 2 && !((RaceCar) body).hasFinished()) {
                    RaceCar car = (RaceCar) body;
                    if (car.isDestroyed()) {
                        // Count each target only once.
                        if (!notices.hasSeen(car) && shot.getOwner() == playerCar) {
                            remainingTargets--;
                            if (remainingTargets < 0) {
                                remainingTargets = 0;
                            }
                        }
                        notices.onSplat(car, shot);
                    } else {
                        notices.onHit(car, shot);
                    }
                }
            } else {
                Point end = segment.getPosition().add(segment.getRange());
                if (shot.getValue() > 0) {
                    track.addImpact(shot, end);
                }
                if (shot.getKind() == 5) {
                    int size = shot.getStrength();
                    addEffect(new Effect(ends[0], end, size));
                }
            }
        }
        // Shots last a single update and are cleared after they are processed.
        joints.removeAllElements();
    }

    /**
     * Only collidable bodies that touch a controllable car are kept; the target list is always
     * cleared first.
     */
    private static void filterTouching(RaceCar car, ObjectVector source, ObjectVector target) {
        target.removeAllElements();
        if (!car.isControllable()) {
            return;
        }
        int n = source.size;
        for (int k = 0; k < n; k++) {
            Body body = (Body) source.elementAt(k);
            if (((Actor) body).isCollidable()
                    && Geometry.forType(Geometry.pairType(car, body)).touches(car, body)) {
                target.addElement(body);
            }
        }
    }

    private void updateListeners() {
        int n = drivers.size;
        for (int i = 0; i < n; i++) {
            DriverAi driver = (DriverAi) drivers.elementAt(i);
            driver.update();
        }
    }

    private void removeCar(RaceCar car) {
        physics.removeCar(car);
        track.getCarLayer().remove(car);
        drivers.removeElement(car.getDriver());
        notices.removeCar(car);
        cars.removeElement(car);
        unregisterCar(car);
    }

    private void updateCars() {
        for (int i = 0; i < cars.size; i++) {
            RaceCar car = (RaceCar) cars.elementAt(i);
            // The player car is removed without the extra cleanup done for opponents; opponents
            // are replaced in mode 4 and dropped otherwise.
            if (car.isRemoved()) {
                if (car == playerCar) {
                    cars.removeElement(car);
                    unregisterCar(car);
                    // Stepping the index back keeps the loop from skipping the element that moved
                    // into this slot.
                    i--;
                } else {
                    byte[] available = null;
                    if (mode == 4) {
                        available = availableCarIds(cars);
                    }
                    removeCar(car);
                    if (mode == 4) {
                        RaceCar newCar = createRandomCar(car, available);
                        int position = physics.getPosition();
                        boolean direction = true;
                        if (position == 4) {
                            // The absolute value modulo 4 is always at most 3, so direction is
                            // always true here.
                            direction = Geometry.abs(random.nextInt()) % 4 <= 3;
                        }
                        relocateCar(newCar, direction);
                    } else {
                        i--;
                    }
                }
            } else if (!car.isDisabled()) {
                car.updatePhysics();
                if (car != playerCar) {
                    int x = -viewport.getX();
                    int y = -viewport.getY();
                    car.setVisible(car.isInside(x, y, x + viewport.getWidth(), y + viewport.getHeight()));
                }
                if (physics.isFinished(i) && !car.hasFinished()) {
                    car.finish();
                    car.setVisible(true);
                    car.setOffscreen(false);
                }
            }
            if (car.shouldSpray()) {
                Point position = car.getPosition();
                track.addEffect(new AnimatedSprite(RaceGame.createSprite(102), position.getX(), position.getY(), 1, 2,
                        true));
            }
        }
    }

    private void updateCarStates() {
        int carsBehind = 0;
        int n = cars.size;
        for (int i = 0; i < n; i++) {
            RaceCar car = (RaceCar) cars.elementAt(i);
            tempSet.removeAllElements();
            car.think();
            if (car.isDisabled()) {
                continue;
            }
            if (car.wantsToFire()) {
                addProjectile(car.fire());
            }
            car.move();

            boolean hasTile = false;
            Tile tile = track.tileAt(car.getPosition());
            Tile tileLast = (Tile) carTiles.get(car);
            if (tile != null && tile != tileLast) {
                carTiles.put(car, tile);
                hasTile = true;
            }
            // Use the last tile if we're off of the playing area.
            Tile currentTile = tile == null ? tileLast : tile;
            SurfaceType surface = track.surfaceAt(car.getPosition());
            SurfaceType carState = (SurfaceType) carStates.get(car);

            // Wrong-way detection near a checkpoint
            if (car == playerCar && tile != null) {
                Tile nextTile = physics.next(tile);
                Checkpoint here = tile.getCheckpoint();
                Checkpoint next = nextTile.getCheckpoint();
                Point hereCenter = here.getCenter();
                Point nextCenter = next.getCenter();
                Point position = car.getPosition();
                // 250000000 is the squared radius within which a checkpoint counts as near the
                // player.
                Checkpoint sensor = position.distanceSq(hereCenter) <= 250000000L ? here
                        : position.distanceSq(nextCenter) <= 250000000L ? next : null;
                boolean reset = false;
                if (sensor != null) {
                    if (state == RACING) {
                        // A non-negative dot product means the player moves with the checkpoint
                        // direction, which starts or continues the wrong-way phases.
                        if (car.getMotion().dot(sensor.getDirection()) >= 0L) {
                            switch (phase) {
                                case P_NORMAL:
                                    setPhase(P_YIELD);
                                    break;
                                case P_YIELD:
                                    // Each phase advances only when its timer has run out: 3000
                                    // for the first wait, 5000 for the alert before the car is
                                    // reset.
                                    if (phaseTimer.isRunning() && !phaseTimer.tick()) {
                                        setPhase(P_ALERT);
                                        flashing = false;
                                    }
                                    break;
                                case P_ALERT:
                                    if (phaseTimer.isRunning() && !phaseTimer.tick()) {
                                        reset = true;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            setPhase(P_NORMAL);
                        }
                    } else {
                        setPhase(P_NORMAL);
                    }
                }
                if (reset) {
                    car.resetToTrack();
                    continue;
                }
            }

            // Only while the player is not being warned is the target tile updated on a new tile
            // or a road/off-road change.
            if ((phase == P_NORMAL || car != playerCar) && (hasTile && surface.getId() == 1
                    || surface.getId() != 1 && carState.getId() == 1
                    || surface.getId() == 1 && carState.getId() != 1)) {
                if (mode != 4) {
                    Tile progressTile = physics.getProgressTile(car);
                    int index = currentTile.getIndex();
                    car.setTargetTile(
                            wrapDelta(progressTile.getIndex(), index, track.getTileCount()) > 0 ? currentTile
                                    : progressTile);
                } else {
                    car.setTargetTile(currentTile);
                }
            }

            if (mode != 4 && hasTile) {
                Tile progressTile = physics.getProgressTile(car);
                // A car that skipped past its progress tile is advanced if computer-driven, or put
                // back on track if it is the player.
                if (car.getTargetTile() == progressTile && Geometry
                        .abs(wrapDelta(progressTile.getIndex(), currentTile.getIndex(), track.getTileCount())) > 0) {
                    if (car != playerCar) {
                        physics.advance(car);
                        car.setTargetTile(currentTile);
                        continue;
                    }
                    car.resetToTrack();
                    continue;
                }
            }

            if (surface != carState) {
                carStates.put(car, surface);
                // Leaving the road (surface id 1) costs a 5000 penalty; coming back onto it clears
                // the penalty.
                if (carState != null && carState.getId() == 1) {
                    car.applyPenalty(5000);
                } else if (surface.getId() == 1) {
                    car.clearPenalty();
                }
                car.onSurfaceChanged(carState, surface);
            }

            ObjectVector overlaps = tempList;
            track.collectZones(car, overlaps);
            ObjectVector zones = tempSet;
            zones.removeAllElements();
            for (int k = overlaps.size - 1; k >= 0; k--) {
                Body body = (Body) overlaps.elementAt(k);
                if (zoneGeometry.collides(car, body)) {
                    zones.addElement(body);
                }
            }
            // Only the first zone a car collides with counts; overlapping zones beyond it are
            // ignored.
            Zone zone = tempSet.size > 0 ? (Zone) tempSet.firstElement() : null;
            Zone currentZone = (Zone) carZones.get(car);
            if (currentZone != zone) {
                if (zone == null) {
                    carZones.remove(car);
                    car.leaveZone(currentZone);
                } else {
                    carZones.put(car, zone);
                    car.leaveZone(currentZone);
                    car.enterZone(zone);
                }
            }

            if (car != playerCar && !car.hasFinished()) {
                int leadState;
                int score0 = physics.getProgress(car);
                int score1 = physics.getProgress(playerCar);
                if (score0 > score1) {
                    leadState = 1;
                } else if (score0 < score1) {
                    leadState = -1;
                } else {
                    Tile t2 = car.getTargetTile();
                    Tile t3 = playerCar.getTargetTile();
                    int d = wrapDelta(t2.getIndex(), t3.getIndex(), track.getTileCount());
                    leadState = d < 0 ? -1 : d > 0 ? 1 : 0;
                }
                if (leadState == -1) {
                    carsBehind++;
                }

                // Cars far from the view are moved ahead of or behind the player.
                boolean nearView = true;
                if (!car.isOnScreen()) {
                    // Cars within 40 pixels outside the view still count as near, so they are not
                    // moved ahead or behind at the edge.
                    int x = -viewport.getX() - 40;
                    int y = -viewport.getY() - 40;
                    nearView = car.isInside(x, y, x + viewport.getWidth() + 40 + 40,
                            y + viewport.getHeight() + 40 + 40);
                }
                if (nearView && car.isOffscreen()) {
                    car.setOffscreen(false);
                    car.wake();
                } else if (!nearView && !car.isOffscreen()) {
                    // Cars level with the player (leadState 0) stay where they are even when far
                    // away.
                    if (leadState == 1) {
                        car.setOffscreen(true);
                        car.moveAhead(30, 50);
                    } else if (leadState == -1) {
                        car.setOffscreen(true);
                        car.moveBehind(30, 50);
                    }
                }
            }
        }

        // Respawn waiting cars once their place is free.
        for (int i = 0; i < respawnQueue.size; i++) {
            RaceCar car = (RaceCar) respawnQueue.elementAt(i);
            Bounds carBounds = car.getBounds();
            int n2 = cars.size;
            boolean free = true;
            for (int k = 0; k < n2; k++) {
                RaceCar other = (RaceCar) cars.elementAt(k);
                if (other != car && carGeometry.intersectsBounds(other, carBounds)) {
                    free = false;
                    break;
                }
            }
            if (free) {
                car.restore();
                car.startEngine();
                car.wake();
                if (car == playerCar) {
                    viewport.setImmediate(true);
                    car.setOffscreen(false);
                    car.setVisible(true);
                } else {
                    int x = -viewport.getX();
                    int y = -viewport.getY();
                    boolean visible = car.isInside(x, y, x + viewport.getWidth(), y + viewport.getHeight());
                    car.setOffscreen(false);
                    car.setVisible(visible);
                }
                respawnQueue.removeElement(car);
                i--;
                // In mode 4 a respawned car is added back to the track only while fewer than four
                // cars are present.
                if (mode == 4 && cars.size < 4) {
                    track.addCar(car);
                    physics.refresh();
                    notices.refresh();
                    registerCar(car);
                }
            }
        }

        // In mode 4, when all three opponents are behind the player, one offscreen car is replaced
        // ahead of the player; only one per update.
        if (mode == 4 && carsBehind == 3) {
            int n2 = cars.size;
            for (int k = 1; k < n2; k++) {
                RaceCar car = (RaceCar) cars.elementAt(k);
                if (car.isOffscreen()) {
                    byte[] available = availableCarIds(cars);
                    removeCar(car);
                    relocateCar(createRandomCar(car, available), true);
                    return;
                }
            }
        }
    }

    private void relocateCar(RaceCar car, boolean direction) {
        Tile tile = playerCar.getTargetTile();
        int left = -viewport.getX();
        int top = -viewport.getY();
        int right = left + viewport.getWidth();
        int bottom = top + viewport.getHeight();

        // Find a tile up to 4 tiles away from the player that is out of view.
        boolean failed = true;
        // Tile 0 is only the start step; tiles 1 to 4 away are tried, and the last one tried is
        // kept even if it is in view.
        for (int i = 0; failed && i <= 4; i++) {
            if (direction) {
                tile = physics.next(tile);
            } else {
                tile = physics.previous(tile);
            }
            if (i > 0) {
                placeCar(car, tile);
                if (!car.intersects(left, top, right, bottom)) {
                    failed = false;
                }
            }
        }
    }

    private byte[] availableCarIds(ObjectVector list) {
        // Collects the ids of all cars except the first, which is the player.
        byte[] ids = new byte[list.size - 1];
        for (int i = 1; i < list.size; i++) {
            ids[i - 1] = ((RaceCar) list.elementAt(i)).getCarId();
        }
        int length = carIds.length;
        // Room for all but three ids, matching three opponents already using ids from the list.
        byte[] available = new byte[length - 3];
        int k = 0;
        for (int i = 0; i < length; i++) {
            byte id = carIds[i];
            if (!Geometry.containsByte(id, ids) && k < available.length) {
                available[k++] = id;
            }
        }
        return available;
    }

    private RaceCar createRandomCar(RaceCar car, byte[] available) {
        byte carId = available[Geometry.abs(random.nextInt()) % available.length];
        try {
            byte[][] carConfigs = levelInfo.getCarConfigs();
            int configIndex = Geometry.abs(random.nextInt()) % carConfigs.length;
            int x = car.getPosition().getX();
            int y = car.getPosition().getY();
            int direction = car.getDirection();
            RaceCar newCar = track.createCar(carId, x, y, direction, carConfigs[configIndex], 1);
            newCar.loadSprites(18);
            newCar.setVelocity(car.getVelocity());
            if (mode == 4) {
                newCar.setHostile(true);
            }
            return newCar;
        } catch (PowerupException e) {
            throw new IllegalStateException("randomCar: Couldn't create car of id=" + carId);
        }
    }

    private void setPhase(int phase) {
        this.phase = phase;
        switch (phase) {
            case P_NORMAL:
                phaseTimer.stop();
                return;
            case P_YIELD:
                phaseTimer.start(3000);
                return;
            case P_ALERT:
                phaseTimer.start(5000);
                break;
            default:
                break;
        }
    }

    // Shortest signed distance between two indices on a circular track
    private static int wrapDelta(int a, int b, int n) {
        // Positive result means a is ahead of b going forward; with n = 20, a = 1, b = 19 gives p
        // = -18, q = 2, so the result is 2 rather than -18.
        int p = a - b;
        int q = n - Geometry.abs(p);
        if (p > 0) {
            q = -q;
        }
        int result;
        // On a tie (p equal to n/2 in size) the wrapped value q is chosen, so the sign depends on
        // which side p was.
        if (Geometry.abs(p) < Geometry.abs(q)) {
            result = p;
        } else {
            result = q;
        }
        return result;
    }

    private void updateCamera() {
        track.update();
        if (!paused) {
            viewport.follow(playerCar);
        }
    }

    // Returns the first level not yet cleared, counted from 1, or 0 when all are cleared.
    public final int getFirstUnclearedLevel() {
        int result = 0;
        for (int i = 0; i < 15; i++) {
            if (!levelCleared[i]) {
                result = i + 1;
                break;
            }
        }
        return result;
    }

    private void recordResult() {
        int stageIndex = levelInfo.getLevel();
        firstRun = true;
        for (int i = 0; i < unlockProgress.length; i++) {
            if (unlockProgress[i] > 0) {
                firstRun = false;
            }
        }
        if (mode == 4) {
            // Bit 1 marks mode 4, bit 2 mode 5, bit 4 the other modes; when all three (7) are set,
            // bit 8 and the cleared flag are added.
            unlockProgress[stageIndex] = unlockProgress[levelInfo.getLevel()] | 1;
            // bestTimes holds three values per level: index 0 for mode 4, 1 for mode 5, 2 for the
            // best rank in mode 6.
            bestTimes[stageIndex * 3] = 1;
        } else if (mode == 5) {
            unlockProgress[stageIndex] = unlockProgress[levelInfo.getLevel()] | 2;
            bestTimes[stageIndex * 3 + 1] = 1;
        } else {
            unlockProgress[stageIndex] = unlockProgress[levelInfo.getLevel()] | 4;
        }
        if (unlockProgress[stageIndex] == 7) {
            notices.addNotice(14);
            unlockProgress[stageIndex] = unlockProgress[levelInfo.getLevel()] | 8;
            levelCleared[stageIndex] = true;
        }
    }

    private void reportResults() {
        listener.refresh();
        int health = playerCar.getHealth();
        if (health < 0) {
            health = 0;
        }
        int reward = levelInfo.getReward(levelInfo.getLevel(), mode, finished);
        int missedPickups = pickupsTouched - pickupsCollected;
        int stars = Stats.getInstance().getStars(levelInfo.getLevel(), mode);
        int killed = levelInfo.getTargetCount() - remainingTargets;

        int show = 0;
        if (mode == 6) {
            int time = (int) elapsed.getTime();
            // Times are cut down to whole seconds before the bonus is worked out.
            if (time % 1000 != 0) {
                time = time / 1000 * 1000;
            }
            // Each second under the par time is worth 2000; with a par of 60000 and a time of
            // 55500 the bonus is 10000.
            show = (parTimes[levelInfo.getLevel()] - time) / 1000 * 2000;
        } else if (mode == 4) {
            int time = (int) clock.getTime();
            if (time % 1000 != 0) {
                time = time / 1000 * 1000;
            }
            show = (time - targetScores[levelInfo.getLevel()]) / 1000 * 2000;
        }
        // A negative bonus is quartered, so being 2 seconds late costs 1000 instead of 4000.
        if (show < 0) {
            show /= 4;
        }

        resultsScreen.setResults((int) elapsed.getTime(), killed, notices.getAwardCount(), pickupsCollected,
                missedPickups, health, reward, scoreTotal, mode, levelInfo.getLevel(), physics.getPosition(),
                physics.getScore(playerCar), stars, levelInfo.getTargetCount(), damageBonus, timeBonus, show);

        int scoreIncrement = resultsScreen.getScore() + scoreTotal;
        Stats.getInstance().record(levelInfo.getLevel(), mode, scoreIncrement);
        hudPanel2Value += scoreIncrement;
        ShopScreen.setFunds(ShopScreen.getFunds() + reward, true);
    }

    private void showMessage() {
        state = FIRST_MESSAGE;
        if (finished) {
            messageX = RaceGame.screenWidth + font.stringWidth(RaceGame.strings[231]) / 2;
            message = RaceGame.strings[231];
        } else {
            messageX = RaceGame.screenWidth + font.stringWidth(RaceGame.strings[232]) / 2;
            message = RaceGame.strings[232];
        }
        physics.finish();
        if (mode == 6) {
            if (physics.getPosition() == 2) {
                message = RaceGame.strings[278];
            }
            if (physics.getPosition() == 3) {
                message = RaceGame.strings[279];
            }
        }
        if (!playerCar.hasFinished()) {
            playerCar.finish();
        }
        delayTimer.start(1000);
    }

    private void updateFlash() {
        if (!events.isEmpty()) {
            if (flashPhase == 0) {
                flashPhase = 1;
                pauseStart = System.currentTimeMillis();
            }
            long time = System.currentTimeMillis() - pauseStart;
            // The pickup banner opens as a line after 75 ms, a grey band after 150 ms, and shows
            // the text until 1500 ms.
            if (flashPhase == 1 && time > 75L) {
                flashPhase = 2;
            }
            if (flashPhase == 2 && time > 150L) {
                flashPhase = 3;
            }
            if (flashPhase == 3 && time > 1500L) {
                flashPhase = 0;
                events.removeElementAt(0);
            }
        }
        if (flashing) {
            long time = System.currentTimeMillis() - flashStart;
            if (time > 3000L) {
                flashing = false;
                return;
            }
            // The warning alternates red and white every 500 ms for 3000 ms.
            if (time / 500L % 2L == 0L) {
                flashColor = -65536;
                return;
            }
            flashColor = -1;
        }
    }

    private void updateFlagAnimation() {
        if (flagShown) {
            if (RaceGame.currentTime - flagStart > flagPeriod) {
                flagShown = false;
                return;
            }
        } else {
            // The flag advances one frame on even ticks, then holds for flagPeriod after the last
            // frame.
            if (RaceGame.currentTime % 2L == 0L) {
                checkeredFlag.nextFrame();
            }
            if (checkeredFlag.getFrame() == checkeredFlag.getRawFrameCount() - 1) {
                flagShown = true;
                checkeredFlag.setFrame(0);
                flagStart = RaceGame.currentTime;
            }
        }
    }

    public final void update() {
        switch (state) {
            case LOADING:
                if (banner.isDone()) {
                    state = RACING;
                    physics.startRace(startDelay);
                    Enumeration elements = drivers.elements();
                    while (elements.hasMoreElements()) {
                        ((DriverAi) elements.nextElement()).start();
                    }
                    hudPanel.start();
                }
                playerCar.think();
                updateCamera();
                updateFlagAnimation();
                return;
            case RACING:
                if (!paused) {
                    updateListeners();
                    updateCars();
                    resolveCollisions();
                    updateCarStates();
                    updateJoints();
                    updateFlash();
                    clock.tick();
                    elapsed.tick();
                    hudPanel.update();
                }
                switch (mode) {
                    case 4:
                        // Mode 4 ends when the player is destroyed, all targets are gone, or the
                        // clock stops.
                        if (!playerCar.isDestroyed() && (playerCar.isDestroyed() || remainingTargets != 0)
                                && clock.isRunning()) {
                            break;
                        }
                        finished = remainingTargets == 0;
                        showMessage();
                        if (finished) {
                            notices.addNotice(13);
                            recordResult();
                            break;
                        }
                        attempts++;
                        break;
                    case 5: {
                        if (!playerCar.isDestroyed() && !playerCar.hasFinished() && clock.isRunning()) {
                            break;
                        }
                        long countdown = clock.getTime();
                        // A mode 5 race counts as won only if time is left and the player
                        // survived.
                        finished = countdown > 0L && !playerCar.isDestroyed();
                        if (countdown <= 0L) {
                            finished = false;
                        }
                        showMessage();
                        if (countdown > 0L && !playerCar.isDestroyed()) {
                            switch (physics.getPosition()) {
                                case 1:
                                    notices.addNotice(8);
                                    notices.addNotice(12);
                                    break;
                                case 2:
                                    notices.addNotice(7);
                                    break;
                                case 3:
                                    notices.addNotice(6);
                                    break;
                                default:
                                    break;
                            }
                        }
                        if (finished) {
                            recordResult();
                            break;
                        }
                        attempts++;
                        break;
                    }
                    case 6: {
                        if (!playerCar.isDestroyed() && !playerCar.hasFinished()) {
                            break;
                        }
                        finished = physics.isWon();
                        if (playerCar.isDestroyed()) {
                            finished = false;
                        }
                        showMessage();
                        if (!playerCar.isDestroyed()) {
                            switch (physics.getPosition()) {
                                case 1:
                                    notices.addNotice(8);
                                    notices.addNotice(11);
                                    break;
                                case 2:
                                    notices.addNotice(7);
                                    break;
                                case 3:
                                    notices.addNotice(6);
                                    break;
                                default:
                                    break;
                            }
                        }
                        if (finished) {
                            recordResult();
                        } else {
                            attempts++;
                        }
                        int bestRank = bestTimes[levelInfo.getLevel() * 3 + 2];
                        // A stored rank of 0 means no result yet and is read as 4, worse than any
                        // placing.
                        if (bestRank == 0) {
                            bestRank = 4;
                        }
                        int currentRank = physics.getPosition();
                        if (bestRank > currentRank) {
                            bestTimes[levelInfo.getLevel() * 3 + 2] = currentRank;
                        }
                        break;
                    }
                    default:
                        break;
                }
                notices.update();
                updateFlagAnimation();
                updateCamera();
                return;
            case FIRST_MESSAGE:
                updateListeners();
                updateCars();
                resolveCollisions();
                updateCarStates();
                updateJoints();
                // The race keeps running behind the end message while it slides in by 20 pixels
                // per update toward the centre.
                updateFlash();
                updateFlagAnimation();
                notices.update();
                updateCamera();
                if (messageX > RaceGame.centerX) {
                    messageX -= 20;
                }
                if (messageX < RaceGame.centerX) {
                    messageX = RaceGame.centerX;
                }
                delayTimer.tick();
                return;
            case SECOND_MESSAGE:
                notices.update();
                delayTimer.tick();
                return;
            case SCORES:
                delayTimer.tick();
                resultsScreen.update();
                break;
            case TUTORIAL:
                hudPanel.update();
                updateCamera();
                updateFlagAnimation();
                tutorialPanel.setPosition(5, 5 + hudPanel.getHeight() + 5);
                return;
            default:
                break;
        }
    }

    private void showTutorial() {
        tutorialStep++;
        // Skip the introduction when a tutorial was already seen
        if (tutorialStep == 0 && (tutorialDone[0] || tutorialDone[1] || tutorialDone[2])) {
            tutorialStep = 1;
        }
        if ((mode == 7 && tutorialDone[0] || mode == 1 && tutorialDone[1]) && tutorialStep == 1) {
            tutorialStep = 4;
        }
        if (tutorialStep == 5 && (tutorialDone[0] || tutorialDone[1] || tutorialDone[2])) {
            tutorialStep = 6;
        }

        String text = "";
        switch (tutorialStep) {
            case 0:
                text = RaceGame.strings[119];
                break;
            case 1:
                if (mode == 1 || mode == 7) {
                    text = RaceGame.strings[121];
                }
                if (mode == 8) {
                    text = RaceGame.strings[126];
                }
                break;
            case 2:
                text = RaceGame.strings[122];
                break;
            case 3:
                text = RaceGame.strings[123];
                break;
            case 4:
                if (mode == 1) {
                    text = RaceGame.strings[125];
                    break;
                }
                if (mode == 8) {
                    text = RaceGame.strings[128];
                    break;
                }
                text = RaceGame.strings[129];
                break;
            case 5:
                text = RaceGame.strings[246];
                break;
            default:
                break;
        }

        int height = RaceGame.layout.getBottom() - 5 - hudPanel.getHeight();
        tutorialPanel.setStyle(2);
        tutorialPanel.setSize(RaceGame.screenWidth - 10, height);
        tutorialPanel.setText(text, "Tutorial", 1, font, null, 4);
        tutorialPanel.setIcon((CellGroup) null);
        tutorialPanel.setSelection(-1, -1);
        tutorialPanel.setPosition(5, 5 + hudPanel.getHeight() + 5);
    }

    public final void paint(Graphics g) {
        g.setFont(font);
        if (state == SCORES) {
            resultsScreen.paint(g);
            g.setColor(-1);
            g.drawString(RaceGame.strings[10], 1, RaceGame.screenHeight - 1 - g.getFont().getHeight(),
                    Graphics.TOP | Graphics.LEFT);
            if (!firstRun) {
                g.drawString(RaceGame.strings[11],
                        RaceGame.screenWidth - g.getFont().stringWidth(RaceGame.strings[11]) - 2,
                        RaceGame.screenHeight - 1 - g.getFont().getHeight(), Graphics.TOP | Graphics.LEFT);
                return;
            }
        } else {
            if (state == SECOND_MESSAGE) {
                RaceGame.paintTopBar(g);
                RaceGame.paintBottomBar(g);
                char[] chars = RaceGame.strings[143].toLowerCase().toCharArray();
                chars[0] = Character.toUpperCase(chars[0]);
                String title = String.valueOf(chars);
                g.setColor(-1);
                g.drawString(title, RaceGame.centerX, (RaceGame.topBarHeight - font.getHeight()) / 2,
                        Graphics.TOP | Graphics.HCENTER);
                int clipX = g.getClipX();
                int clipY = g.getClipY();
                int clipWidth = g.getClipWidth();
                int clipHeight = g.getClipHeight();
                g.setClip(0, RaceGame.contentTop + 3, RaceGame.screenWidth, RaceGame.contentHeight - 3 - 3);
                notices.paintList(g);
                g.setClip(clipX, clipY, clipWidth, clipHeight);
                return;
            }

            int viewX = viewport.getX();
            int viewY = viewport.getY();
            g.translate(viewX, viewY);
            g.setClip(-viewX, -viewY, viewport.getWidth(), viewport.getHeight());
            track.paint(g, viewport);

            int n = cars.size;
            for (int i = 0; i < n; i++) {
                RaceCar car = (RaceCar) cars.elementAt(i);
                if (!car.isOffscreen()) {
                    car.paint(g);
                }
            }
            n = cars.size;
            for (int i = 0; i < n; i++) {
                RaceCar car = (RaceCar) cars.elementAt(i);
                car.paintIndicator(g);
            }

            track.paintEffects(g);
            track.paintOverlay(g);

            n = effects.size;
            for (int i = 0; i < n; i++) {
                Effect effect = (Effect) effects.elementAt(i);
                effect.paint(g);
            }
            // Effects are drawn once and then cleared each frame.
            effects.removeAllElements();

            n = cars.size;
            for (int i = 0; i < n; i++) {
                RaceCar car = (RaceCar) cars.elementAt(i);
                car.paintOverlay(g);
            }

            // The clip is widened to the whole screen before translating back for the overlays.
            g.setClip(-viewX, -viewY, RaceGame.screenWidth, RaceGame.screenHeight);
            g.translate(-viewX, -viewY);
            banner.paint(g);

            Sprite roadTile = RaceGame.barSprite;
            if (phase == P_ALERT && !flashing) {
                // One tile more than fits across, so the bar still covers the screen width when it
                // does not divide evenly.
                for (int i = 0; i < RaceGame.screenWidth / roadTile.getWidth() + 1; i++) {
                    roadTile.setPosition(i * roadTile.getWidth(), barY);
                    roadTile.paint(g);
                }
                g.setColor(-1);
                if (System.currentTimeMillis() / 500L % 2L == 0L && !paused) {
                    g.setColor(-256);
                    g.fillRect(0, barY + 3, RaceGame.screenWidth, roadTile.getHeight() - 6);
                    g.setColor(-16777216);
                }
                int fontY = barY + (roadTile.getWidth() - font.getHeight()) / 2;
                g.drawString(RaceGame.strings[242], RaceGame.centerX, fontY, Graphics.TOP | Graphics.HCENTER);
            }

            if (state == FIRST_MESSAGE) {
                int startY = (RaceGame.screenHeight - roadTile.getHeight()) / 2;
                for (int i = 0; i < RaceGame.screenWidth / roadTile.getWidth() + 1; i++) {
                    roadTile.setPosition(i * roadTile.getWidth(), startY);
                    roadTile.paint(g);
                }
                int fontY = startY + (roadTile.getHeight() - font.getHeight()) / 2;
                g.setColor(-1);
                g.drawString(message, messageX, fontY, Graphics.TOP | Graphics.HCENTER);
            }

            notices.paint(g);
            hudPanel.paint(g, tutorialStep, hudPanel2Value + scoreTotal, remainingTargets);

            if (state == TUTORIAL) {
                tutorialPanel.paint(g);
            }

            if (isHudVisible()) {
                checkeredFlag.paint(g);
            }

            if (flashPhase > 0) {
                switch (flashPhase) {
                    case 1:
                        g.setColor(-1);
                        g.fillRect(0, bannerY + roadTile.getWidth() / 2 - 2, RaceGame.screenWidth, 4);
                        break;
                    case 2:
                        g.setColor(-8355712);
                        g.fillRect(0, bannerY, RaceGame.screenWidth, roadTile.getWidth());
                        break;
                    case 3: {
                        for (int i = 0; i < RaceGame.screenWidth / roadTile.getWidth() + 1; i++) {
                            roadTile.setPosition(i * roadTile.getWidth(), bannerY);
                            roadTile.paint(g);
                        }
                        g.setColor(-1);
                        if (System.currentTimeMillis() / 400L % 2L == 0L && !paused) {
                            g.setColor(-14540050);
                            g.fillRect(0, bannerY + 3, RaceGame.screenWidth, roadTile.getHeight() - 6);
                        }
                        g.setColor(-1);
                        int fontY = bannerY + (roadTile.getWidth() - font.getHeight()) / 2;
                        g.drawString(RaceGame.strings[209 + ((Pickup) events.elementAt(0)).getKind()],
                                RaceGame.centerX, fontY, Graphics.TOP | Graphics.HCENTER);
                        break;
                    }
                    default:
                        break;
                }
            }

            if (flashing) {
                for (int i = 0; i < RaceGame.screenWidth / roadTile.getWidth() + 1; i++) {
                    roadTile.setPosition(i * roadTile.getWidth(), barY);
                    roadTile.paint(g);
                }
                if (flashColor == -65536) {
                    g.setColor(flashColor);
                    g.fillRect(0, barY + 3, RaceGame.screenWidth, roadTile.getHeight() - 6);
                }
                int fontY = barY + (roadTile.getWidth() - font.getHeight()) / 2;
                g.setColor(-1);
                g.drawString(RaceGame.strings[260], RaceGame.centerX, fontY, Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    public final int getMode() {
        return mode;
    }

    public final int getHudScore() {
        return hudPanel2Value;
    }

    public final int getPoints() {
        return notices.getAwardCount();
    }

    public final int getTotalScore() {
        return resultsScreen.getScore() + scoreTotal;
    }

    public final void resetScore(int value) {
        hudPanel2Value = 0;
    }

    public final void setTutorialDone(boolean[] tutorialDone) {
        this.tutorialDone = tutorialDone;
    }

    public final void setStage(int stage) {
        this.stage = stage;
    }

    public final void setLevelInfo(LevelInfo levelInfo) {
        this.levelInfo = levelInfo;
    }

    public final void setStartDelay(int startDelay) {
        this.startDelay = startDelay;
    }

    public final boolean isWaiting() {
        // True when the scores are done and the delay is over, or on the last tutorial page.
        if (state != SCORES || delayTimer.isRunning() || !resultsScreen.isDone()) {
            if (state == TUTORIAL) {
                if (tutorialStep == 4 && (tutorialDone[0] || tutorialDone[1] || tutorialDone[2])
                        || tutorialStep == 5) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    public final boolean isTutorialActive() {
        if (state == TUTORIAL) {
            return true;
        }
        return false;
    }

    public final boolean isHudVisible() {
        if (state != SCORES && state != FIRST_MESSAGE && state != SECOND_MESSAGE && !isTutorialActive()) {
            return true;
        }
        return false;
    }

    public final boolean isFirstRun() {
        return firstRun;
    }

    public final boolean isRacing() {
        if (state == RACING) {
            return true;
        }
        return false;
    }

    public final boolean isOverlay() {
        if (!isTutorialActive() && state != RACING && state != FIRST_MESSAGE && state != SECOND_MESSAGE
                && state != LOADING) {
            return false;
        }
        return true;
    }
}
