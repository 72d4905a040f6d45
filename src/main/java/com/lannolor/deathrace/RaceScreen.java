/*
 * Runs one race and its end-of-race screens as a state machine that the game drives through
 * update(), paint() and onKey(). The state field moves from LOADING to RACING, then to
 * FIRST_MESSAGE, SECOND_MESSAGE and SCORES; modes 1, 7 and 8 open in TUTORIAL instead. Each racing
 * frame runs the AI drivers, the car lifecycle, a swept collision pass over the whole frame,
 * surface, tile and zone tracking, the shots fired that frame, and the banner flashes, in that
 * order. Per-car hashtables (surface, tile, zone and three collision lists) are filled in
 * startRace, read by the frame steps and emptied by clearTrackState, and the scratch vectors
 * tempList and tempSet are shared by several steps. setListener, setLevelInfo and setFont must be
 * called, and start() must run, before startRace; stop() releases what start() and startRace set
 * up.
 */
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
import unnamed.BodyCollider;
import unnamed.BoxCollisionHandler;
import unnamed.Checkpoint;
import unnamed.DriverAi;
import unnamed.DriverState;
import unnamed.Fraction;
import unnamed.Geometry;
import unnamed.ItemMenu;
import unnamed.ObjectVector;
import unnamed.Obstacle2;
import unnamed.Point;
import unnamed.PowerupException;
import unnamed.RaceTracker;
import unnamed.Snapshot;
import unnamed.SpriteCollider;
import unnamed.Tile;
import unnamed.TrackLoader;
import unnamed.Vector2;
import unnamed.Vehicle;

public final class RaceScreen {

    // GAME STATES
    private static final int LOADING = 0x01, RACING = 0x02, FIRST_MESSAGE = 0x03,
            SECOND_MESSAGE = 0x04, SCORES = 0x05, TUTORIAL = 0x06;

    // Wrong-way phases
    private static final int P_NORMAL = 0, P_YIELD = 1, P_ALERT = 2;

    /**
     * Race mode passed to startRace. The code branches on 4 (120000 clock, target counting,
     * finished cars replaced by random ones), 5 (countdown built from baseTimes), 6 (engines start
     * off, ranked finish, par-time bonus) and 1, 7, 8 (open in the tutorial state); modes 4 and 8
     * also load remainingTargets.
     */
    private int mode;
    /**
     * Set by setPaused. In RACING a paused frame skips the whole simulation step, but the mode's
     * end-of-race checks and track.update still run, and only the camera follow is held back.
     */
    private boolean paused = false;
    /**
     * Current screen state, always one of the game-state constants; update, paint, onKey and the
     * is... queries all dispatch on it.
     */
    private int state;
    private TrackLoader track;
    private Viewport viewport;
    /**
     * The three selectable cars built in the constructor from sprite sets 38, 42 and 46, each with
     * one of the stat tables below; returned by getCars.
     */
    private final RaceCar[] presetCars;
    private final boolean[] carUnlocked;
    private RaceCar playerCar;
    /**
     * Cars in the current race, taken from the track loader in startRace. Index 0 is the player's
     * car at the start, which availableCarIds and the mode-4 carsBehind check rely on when they
     * skip the first entry.
     */
    private ObjectVector cars;
    /**
     * Shots fired during the current frame. updateShots resolves every entry at once and then
     * empties the list, so a shot never outlives the frame it was fired in.
     */
    private ObjectVector shots;
    /**
     * Wedge effects made by kind-5 shots; paint draws each one once and then clears the list.
     */
    private ObjectVector effects;
    /**
     * AI driver objects from the track loader; started when loading ends, updated once per frame,
     * and pruned by removeCar.
     */
    private ObjectVector drivers;
    private Font font;

    /**
     * Last separation vector given to each body during the current collision pass, keyed by body.
     * A repeated zero-time contact reuses it, so it must be filled by a normal response before a
     * body can be pushed again; cleared at the start of every resolveCollisions.
     */
    private final Hashtable pushVectors = new Hashtable(10);
    /**
     * Surface under each car. startRace seeds every car with DriverState type 1, which isOnRoad
     * treats as road, and the race tracker reads the same table through setLookup.
     */
    private final Hashtable carStates = new Hashtable(4);
    /**
     * Last track tile each car was found on; updateCarStates only overwrites it when the car
     * reaches a different tile, so it keeps the old tile while the car is off the mapped area.
     */
    private final Hashtable carTiles = new Hashtable(4);
    /**
     * Zone the car currently overlaps; the key is removed when the car is in no zone, so a missing
     * key and a null zone mean the same thing.
     */
    private final Hashtable carZones = new Hashtable(4);
    /**
     * Track bodies touching the car (filled by filterTouching). This table and the next two are
     * created per car by registerCar and fetched without null checks in resolveCollisions, so
     * every car in cars must be registered first.
     */
    private final Hashtable carContacts = new Hashtable();
    /**
     * Other ready cars whose shapes touch this car, rebuilt in the broad-phase loop of
     * resolveCollisions.
     */
    private final Hashtable carSweeps = new Hashtable();
    /**
     * Union of the car's sweep and contact lists; this is the only list the earliest-hit search
     * scans, so emptying it takes a car out of the search.
     */
    private final Hashtable carOverlaps = new Hashtable();
    /**
     * How many times each body has been pushed apart during the current frame; three or more makes
     * the pass give up on that contact and treat the cars involved as stuck.
     */
    private final Hashtable pushCounts = new Hashtable();
    /**
     * Cars placed by placeCar that wait until no other car overlaps them; updateCarStates then
     * resets them and removes them from the queue.
     */
    private final ObjectVector respawnQueue = new ObjectVector();
    /**
     * Cars already used as the source of the earliest-hit scan in this iteration, so a car pair is
     * tested only from the first of the two cars.
     */
    private final ObjectVector excluded = new ObjectVector();
    /**
     * Bodies moved by collision response in the current chain of contacts, ordered by when they
     * were last pushed (most recent last); the order picks which body of a repeated contact moves
     * next.
     */
    private final ObjectVector pushed = new ObjectVector();
    /**
     * Cars (layer3 value 2) taking part in the current chain of zero-time contacts; they are
     * frozen or reset together when a contact stays stuck.
     */
    private final ObjectVector stuckCars = new ObjectVector();
    /**
     * Scratch lists shared by collectPickups, resolveCollisions, updateShots and updateCarStates.
     * Their contents are only good until the next helper that uses them runs; sweepCars, for one,
     * overwrites both through collectPickups in the middle of resolveCollisions.
     */
    private final ObjectVector tempSet = new ObjectVector(30);
    private final ObjectVector tempList = new ObjectVector(30);
    /**
     * Never filled; passing it twice to mergeInto empties a car's overlap list.
     */
    private final ObjectVector emptySet = new ObjectVector();

    /**
     * Start banner; LOADING waits for isDone(), and it is hidden when the player's car begins
     * recovery.
     */
    private Banner banner;
    /**
     * Win flag set by the end-of-race checks in update; hasQualified returns it and reportResults
     * passes it on for the reward.
     */
    private boolean finished;
    /**
     * Passed to physics.beginLap when loading ends; startRace sets it to 3, so setStartDelay only
     * has effect when called after startRace.
     */
    private int startDelay;
    private Sprite checkeredFlag;
    /**
     * Ticks of RaceGame.lastTime that the checkered flag holds on frame 0 after its animation
     * completes; startRace sets it to 3/4 of tickCount, e.g. 15 for a tickCount of 20.
     */
    private long flagPeriod;
    private long flagStart = 0L;
    private boolean flagShown;
    private Hud hudPanel;
    private PickupHud notices;
    /**
     * Pickups the player collected while driving (collectPickups only).
     */
    private int pickupsCollected;
    /**
     * Every pickup applied to the player, including those from onPickup; reportResults reports the
     * difference from pickupsCollected as missed.
     */
    private int pickupsTouched;
    /**
     * Sum of the cost of kind-5 pickups taken through onPickup.
     */
    private int timeBonus;
    /**
     * Accumulated missing health at the moment of each kind-2 pickup, capped at 100.
     */
    private int damageBonus;
    /**
     * Career total read from HighScores at race start plus each race's increment from
     * reportResults; the HUD shows it plus scoreTotal.
     */
    private int careerScore;
    /**
     * Points earned inside the current race from pickups; reset in startRace.
     */
    private int scoreTotal;
    /**
     * Targets still to destroy, loaded from the lap count in modes 4 and 8; the kill paths lower
     * it and some clamp it at 0. Mode 4 is won when it reaches 0.
     */
    private int remainingTargets;
    /**
     * Index of the tutorial text shown; -1 before the first showTutorial call, and startRace sets
     * it to 3 when any tutorial was already completed.
     */
    private int tutorialStep = -1;
    private ItemMenu tutorialPanel;
    /**
     * Three tutorial-completion flags shared by reference through setCarsUnlocked and
     * getCarsUnlocked; any true entry shortens the tutorial in startRace and showTutorial.
     */
    private boolean[] tutorialDone;
    private int stage;
    /**
     * Per-level bit mask shared with the caller: recordResult ors in 1 for a mode-4 win, 2 for
     * mode 5, 4 for mode 6, and 8 once all three are set.
     */
    private int[] unlockProgress;
    /**
     * Three ints per level: slot 0 becomes 1 on a mode-4 win, slot 1 becomes 1 on a mode-5 win,
     * and slot 2 holds the best mode-6 rank, with 0 meaning none yet.
     */
    private int[] bestTimes;
    /**
     * Supplies the race index, lap count, tuning tables and names; must be set before startRace
     * because that method reads it.
     */
    private RaceTrackScreen levelInfo;
    /**
     * Fifteen level-cleared flags shared by reference; recordResult sets them and getCurrentTrack
     * scans them.
     */
    private boolean[] levelCleared;
    /**
     * X centre of the end-of-race message; showMessage starts it off the right edge and
     * FIRST_MESSAGE slides it left 20 pixels per update until it reaches the screen centre.
     */
    private int messageX;
    private String message;
    /**
     * Pickups waiting to be announced in the event banner, with at most one per pickup kind;
     * updateFlash shows the head entry and removes it when its animation ends.
     */
    private ObjectVector events;
    /**
     * Top of the event banner: the screen height minus the heights of resources 98 and 152, minus
     * 2.
     */
    private final int bannerY;
    /**
     * Time in milliseconds when the current event banner started; updateFlash times its phases
     * from it.
     */
    private long pauseStart;
    /**
     * Event banner phase: 0 idle, 1 thin line, 2 grey strip, 3 full banner with text.
     */
    private int flashPhase;

    /**
     * Seeded from the clock, so replacement cars and their tuning differ between runs.
     */
    private final Random random = new Random(System.currentTimeMillis());
    /**
     * Pool of car ids for replacement cars in mode 4; availableCarIds picks from it the ids no
     * opponent is using.
     */
    private final byte[] carIds = {39, 40, 41, 43, 44, 45, 47, 48, 49};

    /**
     * Six stat bytes per preset car, passed unchanged to RaceCar.setStats.
     */
    private static final byte[] slowCarConfig = {20, 0, 55, 30, 20, 20};
    private static final byte[] fastCarConfig = {10, 0, 60, 65, 30, 30};
    private static final byte[] heavyCarConfig = {30, 0, 50, 20, 10, 10};

    // Per level, scaled by the tick rate into the time limit of the timed race
    private static final int[] baseTimes = {20000, 10000, 15000, 15000, 10000, 15000, 20000, 20000, 10000, 8000,
            15000, 25000, 50000, 10000, 5000};

    /**
     * Per-level par time for mode 6; each whole second under par is worth 2000 in reportResults.
     */
    private static final int[] parTimes = {60000, 55000, 85000, 70000, 65000, 75000, 75000, 80000, 95000, 60000,
            90000, 135000, 190000, 70000, 115000};

    /**
     * Per-level reference for mode 4; reportResults rates the clock's remaining value against it
     * at 2000 per second.
     */
    private static final int[] targetScores = {85000, 80000, 85000, 80000, 85000, 75000, 55000, 45000, 40000,
            30000, 35000, 30000, 50000, 45000, 10000};

    /**
     * True while the warning bar from onKey is flashing; updateFlash clears it after 3000 ms, and
     * entering the alert phase clears it as well.
     */
    private boolean flashing;
    /**
     * Y of the warning bars: 200/320 of the screen height, e.g. 200 on a 320-pixel screen and 150
     * on a 240-pixel one.
     */
    private final int barY;
    /**
     * Time in milliseconds when the current warning flash began.
     */
    private long flashStart;
    /**
     * Fill colour of the warning bar; updateFlash alternates it every 500 ms, and paint fills the
     * bar only while it holds the first of the two values.
     */
    private int flashColor = -16777216;
    /**
     * Race clock handed to the tracker as its odometer; started with a limit in modes 4 and 5,
     * where a non-positive getElapsed at the end means time ran out.
     */
    private Timer clock;
    /**
     * Started by begin() in modes 4, 5 and 6; its getElapsed gives the race time shown in the
     * results and used for the par bonus.
     */
    private Timer elapsed;
    /**
     * One-second lockout after each end-of-race state change; the confirm keys are ignored while
     * it runs, and isWaiting needs it stopped.
     */
    private Timer delayTimer;
    /**
     * Set by recordResult when no level had any progress bit before this win; paint then draws
     * only the first of the two score-screen options.
     */
    private boolean firstRun;
    /**
     * Count of races lost since resetAttempts; incremented by the end-of-race checks in update.
     */
    private int attempts;
    /**
     * Race tracker from the track loader; supplies ranks, laps, segments and the passed-finish
     * test, and shares carStates.
     */
    private RaceTracker physics;
    private ResultsPanel resultsScreen;
    /**
     * Shop screen notified on layout, purchases and refresh; must be set before startRace and
     * stop, since both call it without a null check.
     */
    private ShopScreen2 listener;
    private HighScores stats;

    /**
     * Collision engines shared by all instances: engine 1 for car-to-car overlap, engine 3 for
     * pickup contact and engine 5 for zone membership.
     */
    private static final SpriteCollider carGeometry = (SpriteCollider) Geometry.engineFor(1);
    private static final BodyCollider pickupGeometry = (BodyCollider) Geometry.engineFor(3);
    private static final BoxCollisionHandler zoneGeometry = (BoxCollisionHandler) Geometry.engineFor(5);

    RaceGame game;

    /**
     * Motion vector of each car at its last sweep, indexed by the car's position in cars, so it
     * has room for four cars; the collision response reads both cars' entries.
     */
    private final Vector2[] motions = new Vector2[4];
    /**
     * Fraction of the frame to sweep next; resolveCollisions sets it to the earliest contact time,
     * or to the whole frame when no contact is left.
     */
    private final Fraction sweepTime = new Fraction();
    /**
     * Part of the frame still unswept after sweepTime; zero marks the last sweep of the frame.
     */
    private final Fraction remainingTime = new Fraction();
    /**
     * Pair pushed apart in the previous zero-time step, used to tell when the same two bodies keep
     * colliding.
     */
    private final Snapshot lastCollision = new Snapshot();
    /**
     * Current wrong-way phase for the player (P_NORMAL, P_YIELD or P_ALERT); changed only through
     * setPhase so that the timer matches it.
     */
    private int phase;
    /**
     * Timer of the current wrong-way phase: 3000 in P_YIELD and 5000 in P_ALERT.
     */
    private final Timer phaseTimer = new Timer(1);

    /**
     * Builds everything that lives across races: viewport, track loader, tracker, HUDs, timers and
     * the three preset cars. Sprites are not loaded here; start() does that.
     */
    public RaceScreen(TextMessage2 racerScreen, RaceGame game) {
        this.game = game;
        // The third argument is a quarter of the screen width, e.g. 60 on a 240-pixel screen.
        viewport = new Viewport(Screen.screenWidth, Screen.screenHeight, Screen.screenWidth / 4);
        track = new TrackLoader(this);
        cars = new ObjectVector(4);
        shots = new ObjectVector(10);
        effects = new ObjectVector(10);
        drivers = new ObjectVector(3);
        // The tracker shares carStates so it sees the surface under each car without a separate
        // update.
        physics = track.getTrackRenderer();
        physics.setLookup(carStates);
        banner = new Banner();
        notices = new PickupHud();
        presetCars = new RaceCar[3];

        // Each preset uses frame info and the first image of its sprite table; if a table fails,
        // the exception is printed and construction goes on with the cars built so far.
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

        // Resets the config slots of every preset car before first use.
        setupCars(presetCars);

        carUnlocked = new boolean[3];
        carUnlocked[0] = false;
        carUnlocked[1] = false;
        carUnlocked[2] = false;

        tutorialPanel = new ItemMenu(RaceGame.screenWidth, RaceGame.titleY, 172);
        tutorialDone = new boolean[3];
        unlockProgress = new int[15];
        // Store layout matches recordResult and the mode-6 best-rank update: index level*3 plus 0,
        // 1 or 2.
        bestTimes = new int[45]; // 3 values * 15 levels
        events = new ObjectVector();

        // The clock is given to the tracker as its odometer right away, so distance limits and
        // added distance are applied to this timer.
        clock = new Timer(1, 0);
        physics.setOdometer(clock);
        elapsed = new Timer(1, 1);
        delayTimer = new Timer(1, 0);

        hudPanel = new Hud(physics, clock, elapsed);
        resultsScreen = new ResultsPanel(this);
        stats = HighScores.getInstance();

        // Event banner position is fixed per screen size, so it is computed once here.
        bannerY = RaceGame.screenHeight - RaceGame.resourceSizes[98][1] - RaceGame.resourceSizes[152][1] - 2;
        barY = 200 * RaceGame.screenHeight / 320;
    }

    /**
     * Loads sprites and creates the checkered flag; must run before startRace, which positions
     * that flag.
     */
    public final void start() {
        notices.loadSprites();
        physics.loadSprites();
        banner.load();
        hudPanel.loadImages();
        resultsScreen.onShow();
        checkeredFlag = RaceGame.createSprite(91);
    }

    /**
     * Undoes start() and the race: unloads every car's sprite, drops their collision lists,
     * releases HUD and tracker resources, then clears all per-race tables.
     */
    public final void stop() {
        int n = cars.elementCount;
        for (int i = 0; i < n; i++) {
            RaceCar car = (RaceCar) cars.elementAt(i);
            car.unloadSprite(18);
            unregisterCar(car);
        }

        notices.releaseSprites();
        physics.reset();
        banner.unload();
        hudPanel.release();
        resultsScreen.onHide();
        listener.clearRefresh();
        stats.releaseSprites();

        checkeredFlag = null;
        track.reset();

        clearTrackState();
        lastCollision.reset();
    }

    /**
     * Sets config slots 0, 2 and 3 to 0 and slot 1 to 1 on every car in the array; the constructor
     * applies it to the presets.
     */
    public static void setupCars(RaceCar[] cars) {
        for (int i = 0; i < cars.length; i++) {
            cars[i].setConfig(0, 0);
            cars[i].setConfig(2, 0);
            cars[i].setConfig(3, 0);
            cars[i].setConfig(1, 1);
        }
    }

    /**
     * Clears the failure count kept by update.
     */
    public final void resetAttempts() {
        attempts = 0;
    }

    /**
     * The same font is used for HUD text, messages and the results panel.
     */
    public final void setFont(Font font) {
        this.font = font;
        resultsScreen.setFont(font);
    }

    public final void setListener(ShopScreen2 listener) {
        this.listener = listener;
    }

    /**
     * Key codes come in pairs handled alike. For the steering pairs, status 1 calls requestSteer
     * and any other status turns the car. For the confirm keys status 0 is the one that acts, and
     * status 1 is ignored while racing.
     */
    public final void onKey(int keyCode, int status) {
        switch (keyCode) {
            case 50:
            case 85:
                switch (state) {
                    case SECOND_MESSAGE:
                        notices.handleKey(keyCode, status);
                        break;
                    case SCORES:
                        resultsScreen.onKey(keyCode, status);
                        break;
                    case TUTORIAL:
                        if (status == 0) {
                            tutorialPanel.handleKey(85);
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
                        // Steering only affects a car that is active; the turn amount is capped by
                        // the car's boost limit.
                        if (playerCar.isActive()) {
                            if (status == 1) {
                                playerCar.requestSteer();
                            } else {
                                playerCar.turnLeft(playerCar.getBoostLimit());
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
                        // Status 1 is ignored here; the starting and firing branches below use
                        // only other status values.
                        if (status != 1) {
                            // Flash the warning when the engine is already running
                            if (status == 0 && mode == 6 && playerCar.isRacing()) {
                                flashing = true;
                                flashStart = System.currentTimeMillis();
                            }
                            // While the player's car is not racing (in mode 6 its engine starts
                            // off), confirm starts it, hides the banner and settles pending
                            // purchases.
                            if (status == 0 && !playerCar.isRacing()) {
                                playerCar.beginRecovery();
                                banner.setVisible(false);
                                listener.completeAllPurchases();
                            }
                            // Any non-1 status fires when the car is not idle and can boost; the
                            // shot is resolved in the same frame by updateShots.
                            if (!playerCar.isIdle() && playerCar.canBoost()) {
                                addProjectile(playerCar.fire());
                            }
                        }
                        break;
                    case FIRST_MESSAGE:
                        // The delay lockout keeps one key press from skipping straight through
                        // both messages.
                        if (status == 0 && !delayTimer.isRunning()) {
                            state = SECOND_MESSAGE;
                            notices.stop();
                            notices.rebuildList();
                            delayTimer.start(1000);
                        }
                        break;
                    case SECOND_MESSAGE:
                        if (status == 0 && !delayTimer.isRunning()) {
                            notices.handleKey(keyCode, status);
                            // reportResults runs here exactly once per race, since the state
                            // leaves SECOND_MESSAGE straight after.
                            state = SCORES;
                            reportResults();
                            delayTimer.start(1000);
                        }
                        break;
                    case SCORES:
                        if (status == 0 && !resultsScreen.isFinished()) {
                            resultsScreen.finish();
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
                        if (playerCar.isActive()) {
                            if (status == 1) {
                                playerCar.requestSteer();
                            } else {
                                playerCar.turnRight(playerCar.getBoostLimit());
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
                        notices.handleKey(keyCode, status);
                        break;
                    case SCORES:
                        resultsScreen.onKey(keyCode, status);
                        break;
                    case TUTORIAL:
                        if (status == 0) {
                            tutorialPanel.handleKey(87);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 89:
                switch (state) {
                    // Same message advance as the confirm pair, except that in SECOND_MESSAGE the
                    // key is not passed on to the pickup list first.
                    case FIRST_MESSAGE:
                        if (status == 0 && !delayTimer.isRunning()) {
                            state = SECOND_MESSAGE;
                            notices.stop();
                            notices.rebuildList();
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
                        if (status == 0 && !resultsScreen.isFinished()) {
                            resultsScreen.finish();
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
            // This key only completes the score screen.
            case 90:
                switch (state) {
                    case SCORES:
                        if (status == 0 && !resultsScreen.isFinished()) {
                            resultsScreen.finish();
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

    /**
     * The same flag is passed to the banner, the tracker and the pickup HUD, so all three pause
     * together.
     */
    public final void setPaused(boolean paused) {
        this.paused = paused;
        banner.setPaused(this.paused);
        physics.setEnabled(this.paused);
        notices.setPaused(this.paused);
    }

    /**
     * Returns the tutorial-done flags array itself, so changes the caller makes are seen here.
     */
    public final boolean[] getCarsUnlocked() {
        return tutorialDone;
    }

    public final int getTrackIndex() {
        return stage;
    }

    /**
     * Returned by reference; recordResult writes into this array directly.
     */
    public final int[] getUnlockProgress() {
        return unlockProgress;
    }

    public final int[] getBestTimes() {
        return bestTimes;
    }

    public final long getClockTime() {
        return clock.getElapsed();
    }

    public final boolean[] getLevelCleared() {
        return levelCleared;
    }

    /**
     * Stored by reference, so recordResult's writes show up in the caller's array.
     */
    public final void setTrackScores(int[] unlockProgress) {
        this.unlockProgress = unlockProgress;
    }

    public final void setTracksUnlocked(boolean[] levelCleared) {
        this.levelCleared = levelCleared;
    }

    public final void setTrackMedals(int[] bestTimes) {
        this.bestTimes = bestTimes;
    }

    public final RaceCar[] getCars() {
        return presetCars;
    }

    /**
     * Loads a track and resets all per-race state. The tracker and the car tables are filled
     * before the HUD and timers are configured, and the mode then decides which timers start.
     */
    public final void startRace(int mode, String fileName, int trackType, RaceCar selectedCar, byte[][] carConfigs,
            byte[] opponentIds) {
        this.mode = mode;
        game.resetKeys();
        tutorialStep = -1;
        // Any completed tutorial starts the step at 3, so the first showTutorial call moves
        // straight to step 4.
        if (tutorialDone[0] || tutorialDone[1] || tutorialDone[2]) {
            tutorialStep = 3;
        }
        if (mode != 1 && mode != 7 && mode != 8) {
            state = LOADING;
        } else {
            state = TUTORIAL;
            showTutorial();
        }
        RaceGame.addClockTime(2);
        // Empties the tables of the previous race before loadLevel, since the new cars are added
        // to them below.
        clearTrackState();
        String path = "/com/lannolor/deathrace/" + fileName;
        // Modes 4 and 8 count targets down from the level's lap count.
        if (mode == 4 || mode == 8) {
            remainingTargets = levelInfo.getLapCount();
        }
        int layer = 3;
        if (this.mode == 5 || this.mode == 7) {
            layer = 0;
        }
        track.loadLevel(path, trackType, selectedCar, carConfigs, opponentIds, layer);
        cars = track.getPlayerCars();
        // The player's car is the first car the track loader returns.
        playerCar = (RaceCar) cars.firstElement();
        drivers = track.getEffects();
        physics.init(mode, playerCar, track.getTrackedCars());
        Tile startTile = physics.getFirstSegment();
        // A unit vector from (0, 0) to (0, 30) becomes every car's camera offset; placeCar later
        // rotates this offset to put a car beside a checkpoint.
        Vector2 velocity = new Vector2(new Point(), new Point(0L, 30L));
        velocity.normalize();
        for (int i = 0; i < cars.elementCount; i++) {
            RaceCar car = (RaceCar) cars.elementAt(i);
            car.loadSprite(18);
            car.setCameraOffset(velocity);
            car.setInput(startTile);
            carTiles.put(car, startTile);
            // Every car starts on a type-1 surface, so no off-road timer is running at the start.
            carStates.put(car, DriverState.ofType(1));
            // In mode 6 engines stay off until onKey calls beginRecovery.
            if (this.mode == 6) {
                car.setEngineOn(false);
            } else {
                car.setEngineOn(true);
            }
            car.placeOnGrid(car.getCenter().getX(), car.getCenter().getY(), car.getLayer());
        }
        // Creates each car's collision lists; resolveCollisions needs them for every car in cars.
        registerCars(cars);
        viewport.setWorldSize(track.getWidth(), track.getHeight());
        viewport.setLookAhead(playerCar.getTrackSpan());
        RaceGame.addClockTime(2);
        if (mode != 4) {
            // The speed scales with the tick rate, e.g. 48000 / 16 = 3000 per tick at a tickCount
            // of 16.
            physics.applySpeed(48000 / RaceGame.tickCount);
        }
        startDelay = 3;
        notices.start(cars, playerCar, font);
        // Track type 3 gets its own text colour for the pickup HUD.
        notices.setTextColor(trackType == 3 ? -16777216 : -1);
        RaceGame.addClockTime(2);
        scoreTotal = 0;
        banner.reset();
        RaceGame.addClockTime(2);
        notices.setPlayerName(levelInfo.getTrackName());
        finished = false;
        flashPhase = 0;
        pickupsCollected = 0;
        pickupsTouched = 0;
        setPhase(P_NORMAL);
        timeBonus = 0;
        damageBonus = 0;
        elapsed.clearRemaining();
        clock.clearRemaining();
        viewport.setImmediate(false);
        // The first follow is made with immediate off; immediate is then switched on for the
        // frames that follow.
        viewport.follow(playerCar);
        viewport.setImmediate(true);
        hudPanel.configure(state, mode, levelInfo.getLapCount(), playerCar);
        checkeredFlag.setPosition(RaceGame.screenWidth - checkeredFlag.getWidth(),
                RaceGame.screenHeight - checkeredFlag.getHeight());
        flagShown = false;
        flagStart = 0L;
        flagPeriod = 3 * RaceGame.tickCount / 4;
        flashing = false;
        firstRun = false;
        careerScore = stats.getTotalScore();
        listener.setLayout(mode);
        switch (this.mode) {
            case 4:
                elapsed.begin();
                clock.start(120000);
                physics.setDistanceLimit(120000);
                break;
            case 5: {
                // Converts the level's base time to the tick rate and rounds down to a whole
                // second, e.g. 16 * 20000 / 20 = 16000 at a tickCount of 20, or 16 * 20000 / 15 =
                // 21333, which becomes 21000.
                int limit = 16 * baseTimes[levelInfo.getRaceIndex()] / RaceGame.tickCount / 1000 * 1000;
                clock.start(limit);
                elapsed.begin();
                physics.setDistanceLimit(99999);
                return;
            }
            case 6:
                elapsed.begin();
                return;
            default:
                break;
        }
    }

    /**
     * Empties every per-race list, table and scratch vector so that nothing keyed by a car of an
     * earlier race survives.
     */
    private void clearTrackState() {
        cars.removeAllElements();
        drivers.removeAllElements();
        shots.removeAllElements();
        effects.removeAllElements();
        events.removeAllElements();
        RaceGame.addClockTime(1);
        carStates.clear();
        carTiles.clear();
        carZones.clear();
        pushVectors.clear();
        carContacts.clear();
        carSweeps.clear();
        carOverlaps.clear();
        pushCounts.clear();
        RaceGame.addClockTime(1);
        respawnQueue.removeAllElements();
        excluded.removeAllElements();
        pushed.removeAllElements();
        stuckCars.removeAllElements();
        tempSet.removeAllElements();
        tempList.removeAllElements();
        emptySet.removeAllElements();
        RaceGame.addClockTime(1);
    }

    private void registerCars(ObjectVector list) {
        Enumeration elements = list.elements();
        while (elements.hasMoreElements()) {
            registerCar((RaceCar) elements.nextElement());
        }
    }

    /**
     * Creates fresh sweep, contact and overlap lists for the car; every car in cars needs these
     * before collision resolution.
     */
    private void registerCar(RaceCar car) {
        carSweeps.put(car, new ObjectVector(3));
        carContacts.put(car, new ObjectVector(10));
        carOverlaps.put(car, new ObjectVector(20));
    }

    /**
     * Drops the car's collision lists; used when a car leaves cars.
     */
    private void unregisterCar(RaceCar car) {
        carSweeps.remove(car);
        carContacts.remove(car);
        carOverlaps.remove(car);
    }

    public final void addBonus(int id) {
        notices.addPickup(id);
    }

    public final void addProjectile(Opponent projectile) {
        shots.addElement(projectile);
    }

    private void addEffect(ShadowWedge effect) {
        effects.addElement(effect);
    }

    /**
     * A car with no recorded surface counts as on road, as does one whose surface type is 1.
     */
    public final boolean isOnRoad(RaceCar car) {
        DriverState surface = (DriverState) carStates.get(car);
        if (surface == null) {
            return true;
        }
        if (surface.getType() == 1) {
            return true;
        }
        return false;
    }

    /**
     * Puts a car beside the checkpoint of the given tile: the camera offset is rotated by the
     * checkpoint direction wrapped with 270, added to the checkpoint position, and the car faces
     * the reversed direction. The car then joins respawnQueue and is reset once no other car
     * covers it. Cars whose race is over are left alone.
     */
    public final void placeCar(RaceCar car, Tile tile) {
        if (car.isRaceOver()) {
            return;
        }
        Checkpoint checkpoint = tile.getHandler();
        Vector2 direction = checkpoint.getVelocity();
        Vector2 reversed = direction.scaled(-1L);
        Point center = checkpoint.getPosition();
        int angle = RaceCar.wrapAngle(direction.angle(), 270);
        Point spot = center.plus(car.getCameraOffset().rotatedBy(angle));
        car.placeOnGrid(spot.getX(), spot.getY(), reversed.angle());
        car.setInput(tile);
        respawnQueue.addElement(car);
    }

    public final void onPickup(Vehicle pickup) {
        switch (pickup.getKind()) {
            case 2:
                // Adds the health the player is missing, capped at 100, e.g. 30 at 70 percent
                // health, then 60 more at 40 percent gives 90.
                damageBonus += 100 - playerCar.getHealthPercent();
                if (damageBonus > 100) {
                    damageBonus = 100;
                }
                break;
            case 5:
                timeBonus += pickup.getCost();
                break;
            default:
                break;
        }
        scoreTotal += 10 * pickup.getLimit();
        applyPickup(pickup, playerCar);
    }

    /**
     * Applies a pickup's effect to the car that touched it. Kinds 0 to 5 go on to car.onEvent;
     * kind 6 destroys other cars in view and kind 7 sends the event to every other car, and
     * neither reaches the collector's onEvent.
     */
    private void applyPickup(Vehicle pickup, RaceCar car) {
        pickup.startHit();
        boolean byPlayer = false;
        if (car == playerCar) {
            byPlayer = true;
            pickupsTouched++;
            // Only the first pickup of each kind enters events, so the banner announces each kind
            // once while it is queued.
            boolean isNew = true;
            for (int i = 0; i < events.elementCount; i++) {
                if (((Vehicle) events.elementAt(i)).getKind() == pickup.getKind()) {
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
                    // Time pickups extend the tracker's distance by 16 * cost / tickCount, e.g.
                    // cost 2000 at a tickCount of 16 gives 2000.
                    physics.addDistance(16 * pickup.getCost() / RaceGame.tickCount);
                }
                break;
            case 6: {
                // Destroys every car that is on screen together with the collector
                int left = -viewport.getX();
                int top = -viewport.getY();
                int right = left + viewport.getWidth();
                int bottom = top + viewport.getHeight();
                if (car.isInsideCar(left, top, right, bottom)) {
                    boolean allDestroyed = true;
                    Enumeration elements = cars.elements();
                    while (elements.hasMoreElements()) {
                        RaceCar other = (RaceCar) elements.nextElement();
                        if (other != car) {
                            // A car whose race is over, or one outside the screen, makes
                            // allDestroyed false but is not hit.
                            if (other.isInsideCar(left, top, right, bottom) && !other.isRaceOver()) {
                                other.explode();
                                remainingTargets--;
                                if (remainingTargets < 0) {
                                    remainingTargets = 0;
                                }
                                continue;
                            }
                            allDestroyed = false;
                        }
                    }
                    // Award 4 needs the player as collector, every other car destroyed, the player
                    // still running and at least one other car in the race.
                    if (allDestroyed && byPlayer && !playerCar.isFinishing() && !playerCar.isCrashedState()
                            && cars.elementCount > 1) {
                        notices.addPickup(4);
                    }
                }
                return;
            }
            case 7: {
                // No break follows this loop, so execution falls into default and returns without
                // calling onEvent for the collector.
                Enumeration elements = cars.elements();
                while (elements.hasMoreElements()) {
                    RaceCar other = (RaceCar) elements.nextElement();
                    if (other != car) {
                        other.onEvent(pickup);
                    }
                }
            }
            default:
                return;
        }
        car.onEvent(pickup);
    }

    public final boolean hasQualified() {
        return finished;
    }

    public final boolean hasNextTrack() {
        // True when the current race's level is marked cleared.
        return levelCleared[levelInfo.getRaceIndex()];
    }

    public final int getAttempts() {
        return attempts;
    }

    /**
     * The player's place in the race just run, 1 for the winner.
     */
    public final int getFinishPlace() {
        return physics.getRank();
    }

    /**
     * Moves every active car by the given fraction of the frame. When nothing of the frame
     * remains, cars only collect pickups and sync their boxes; otherwise each car advances by the
     * steps for that fraction, records its motion, collects pickups at that point, and is handed
     * the remainder, e.g. a length of 10 with 4 steps leaves 6 for the next sweep.
     */
    private void sweepCars(Fraction time, Fraction remaining, Vector2[] motions) {
        int n = cars.elementCount;
        for (int i = 0; i < n; i++) {
            RaceCar car = (RaceCar) cars.elementAt(i);
            if (car.isActive()) {
                if (remaining.isZero()) {
                    if (car.isRacing() && !playerCar.isRaceOver()) {
                        collectPickups(car);
                    }
                    car.syncCarBox();
                } else {
                    int steps = car.measureDistance(time);
                    int rest = (int) (car.getVector().length() - steps);
                    car.moveForward(steps);
                    car.setWidth(steps);
                    // The motion is saved by index so the collision response can read each car's
                    // movement up to the contact.
                    motions[i] = car.getVector();
                    if (car.isRacing() && !playerCar.isRaceOver()) {
                        collectPickups(car);
                    }
                    car.syncCarBox();
                    car.moveForward(rest);
                    car.setWidth(rest);
                }
            }
        }
    }

    /**
     * Picks the nearby entity bodies the pickup engine says the car is inside, then applies each
     * one. Only the player's car scores: 100 times the shop price of the kind, 5000 more for kind
     * 3, and one more collected pickup.
     */
    private void collectPickups(RaceCar car) {
        ObjectVector nearby = tempList;
        track.collectEntityHits(car, nearby);
        ObjectVector hits = tempSet;
        hits.removeAllElements();
        for (int i = nearby.elementCount - 1; i >= 0; i--) {
            Body body = (Body) nearby.elementAt(i);
            if (pickupGeometry.isWithin(car, body)) {
                hits.addElement(body);
            }
        }
        Enumeration elements = tempSet.elements();
        while (elements.hasMoreElements()) {
            Vehicle pickup = (Vehicle) elements.nextElement();
            applyPickup(pickup, car);
            if (car == playerCar) {
                scoreTotal += 100 * listener.getPrice(pickup.getKind());
                if (pickup.getKind() == 3) {
                    scoreTotal += 5000;
                }
                pickupsCollected++;
            }
        }
    }

    /**
     * Adds the body only if it is a car (layer3 value 2) and not already in the list, so a car
     * appears at most once.
     */
    private static void collectIfDisjoint(RaceResult body, ObjectVector list) {
        if (body.getLayer3() == 2 && !Geometry.containsObject(body, list)) {
            list.addElement(body);
        }
    }

    /**
     * Empties target and fills it from both lists through Geometry.copyMissing; passing emptySet
     * twice just empties target.
     */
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
        // Push data, the push chain and the stuck set all belong to one frame and start empty.
        pushVectors.clear();
        pushCounts.clear();
        excluded.removeAllElements();
        pushed.removeAllElements();
        stuckCars.removeAllElements();
        // Nothing of the frame has been swept yet, and the whole frame remains.
        sweepTime.set(0L, 1L);
        remainingTime.set(1L, 1L);

        int n = cars.elementCount;
        // Each car is advanced by getHeight() and its bound boxes are rebuilt before the
        // broad-phase pass below.
        for (int i = 0; i < n; i++) {
            RaceCar car = (RaceCar) cars.elementAt(i);
            int steps = car.getHeight();
            car.moveForward(steps);
            car.setWidth(steps);
            car.updateBoundBoxes();
        }

        for (int i = 0; i < n; i++) {
            RaceCar sourceBody = (RaceCar) cars.elementAt(i);
            ObjectVector sweepSet = (ObjectVector) carSweeps.get(sourceBody);
            sweepSet.removeAllElements();
            // Only a car that is ready and active collects other cars; an inactive car still gets
            // its contact list rebuilt, which filterTouching leaves empty.
            if (sourceBody.isReady() && sourceBody.isActive()) {
                int n2 = cars.elementCount;
                for (int k = 0; k < n2; k++) {
                    RaceCar currentBody = (RaceCar) cars.elementAt(k);
                    if (sourceBody != currentBody && currentBody.isReady()
                            && carGeometry.containsShape(sourceBody, currentBody)) {
                        sweepSet.addElement(currentBody);
                    }
                }
            }
            ObjectVector contactSet = (ObjectVector) carContacts.get(sourceBody);
            ObjectVector overlapList = tempList;
            track.collectMovingVisuals(sourceBody, overlapList);
            filterTouching(sourceBody, overlapList, contactSet);
            mergeInto(sweepSet, contactSet, (ObjectVector) carOverlaps.get(sourceBody));
        }

        // Tests each pending turn against what the car really overlaps and keeps the turn only if
        // it does not place the car inside one of those bodies.
        for (int i = 0; i < n; i++) {
            RaceCar car = (RaceCar) cars.elementAt(i);
            ObjectVector candidates = (ObjectVector) carOverlaps.get(car);
            ObjectVector overlapping = tempList;
            overlapping.removeAllElements();
            for (int k = candidates.elementCount - 1; k >= 0; k--) {
                Body body = (Body) candidates.elementAt(k);
                if (Geometry.engineFor(Geometry.pairShapeCode(car, body)).intersects(car, body)) {
                    overlapping.addElement(body);
                }
            }

            // Undo a pending turn that would push the car into something
            int turn = car.getSlide();
            if (turn != 0) {
                int sign = Geometry.signOf(turn);
                int amount = Geometry.absInt(turn);
                // The state is saved before the trial rotation, so a blocked turn is undone by
                // restoreState, while saving again after a clear turn commits it.
                car.saveState();
                car.rotate(amount * sign);
                boolean blocked = false;
                for (int k = overlapping.elementCount - 1; k >= 0; k--) {
                    Body body = (Body) overlapping.elementAt(k);
                    if (Geometry.engineFor(Geometry.pairShapeCode(car, body)).isWithin(car, body)) {
                        blocked = true;
                        break;
                    }
                }
                if (blocked) {
                    car.restoreState();
                } else {
                    car.saveState();
                }
            }
        }

        // Whether the second body of the latest contact is a car, so its boxes are rebuilt after
        // the response as well.
        boolean bothCars = false;
        lastCollision.reset();
        Snapshot earliest;
        // Each pass finds the earliest contact left in the frame, sweeps all cars to it and
        // responds, until a pass finds no contact.
        do {
            excluded.removeAllElements();
            earliest = null;

            // Find the minimum collision time.
            for (int i = 0; i < n; i++) {
                RaceCar sourceBody = (RaceCar) cars.elementAt(i);
                // The source is excluded before its own scan, so a later car skips the pair it
                // already formed with this one, while track bodies are never excluded.
                excluded.addElement(sourceBody);
                ObjectVector candidates = (ObjectVector) carOverlaps.get(sourceBody);
                Snapshot best = new Snapshot();
                for (int k = candidates.elementCount - 1; k >= 0; k--) {
                    Body body = (Body) candidates.elementAt(k);
                    if (!Geometry.containsObject(body, excluded)) {
                        int type = Geometry.pairShapeCode(sourceBody, body);
                        Snapshot hit = Geometry.engineFor(type).computeIntersection(sourceBody, body);
                        if (hit != null) {
                            hit.kind = type;
                            // Contact times are fractions of the frame; the smallest one wins,
                            // both per source and across all sources.
                            if (best.target == null || hit.target.isLess(best.target)) {
                                best.copyFrom(hit);
                            }
                        }
                    }
                }
                Snapshot sourceCollision = best.target == null ? null : best;
                if (sourceCollision != null && (earliest == null || sourceCollision.target.isLess(earliest.target))) {
                    earliest = sourceCollision;
                }
            }

            // No contact left: the whole remainder is swept, and the zero remaining time ends the
            // loop after this pass.
            if (earliest == null) {
                sweepTime.set(1L, 1L);
                remainingTime.set(0L, 1L);
            } else {
                sweepTime.set(earliest.target.numerator, earliest.target.denominator);
                // The unswept part is the rest of the frame, e.g. a contact at 3/8 leaves 5/8.
                remainingTime.set(earliest.target.denominator - earliest.target.numerator, earliest.target.denominator);
                bothCars = ((RaceResult) earliest.second).getLayer3() == 2;

                // Bodies already touching: push them apart instead of sweeping.
                if (sweepTime.isZero()) {
                    // Bodies already touching at time 0 are pushed apart without sweeping, but
                    // only when one of them was pushed earlier in this chain; otherwise they get
                    // the normal response below.
                    if (Geometry.containsObject(earliest.first, pushed) || Geometry.containsObject(earliest.second, pushed)) {
                        RaceResult first = (RaceResult) earliest.first;
                        RaceResult second = (RaceResult) earliest.second;
                        // The same pair as in the previous push, in either order.
                        boolean repeated = (lastCollision.first == earliest.first
                                || lastCollision.first == earliest.second)
                                && (lastCollision.second == earliest.first || lastCollision.second == earliest.second);
                        collectIfDisjoint(first, stuckCars);
                        collectIfDisjoint(second, stuckCars);

                        // For kind 1 against a movable body, the body chosen is the one not pushed
                        // yet, or the one pushed earlier in the chain; in every other case it is
                        // the first body. The chosen body is the one moved below unless the pair
                        // repeats.
                        Body fixedBody;
                        if (earliest.kind == 1 && earliest.second.getMass() != 99999) {
                            int firstIndex = -1;
                            int secondIndex = -1;
                            for (int k = 0; k < pushed.elementCount; k++) {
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
                        // After three pushes of the same body the contact counts as stuck, and
                        // every stuck car's overlap list is emptied so it makes no more contacts
                        // and the loop can end.
                        if (collisions >= 3) {
                            // When the first car's getHeight() is 0, the stuck cars are stopped
                            // with setStarted(false); otherwise they get handleKey(100, true) and
                            // are restored to their saved state.
                            if (((RaceCar) first).getHeight() == 0) {
                                for (int k = 0; k < stuckCars.elementCount; k++) {
                                    RaceCar stuck = (RaceCar) stuckCars.elementAt(k);
                                    stuck.setStarted(false);
                                    mergeInto(emptySet, emptySet, (ObjectVector) carOverlaps.get(stuck));
                                }
                                continue;
                            }
                            for (int k = 0; k < stuckCars.elementCount; k++) {
                                RaceCar stuck = (RaceCar) stuckCars.elementAt(k);
                                stuck.handleKey(100, true);
                                stuck.restoreState();
                                mergeInto(emptySet, emptySet, (ObjectVector) carOverlaps.get(stuck));
                            }
                            continue;
                        }

                        Body otherBody = earliest.first == fixedBody ? earliest.second : earliest.first;
                        Vector2 push;
                        // Against an immovable body (mass 99999) the moved body goes back along
                        // its own last push; otherwise it takes the other body's last push vector.
                        if (otherBody.getMass() == 99999) {
                            push = ((Vector2) pushVectors.get(fixedBody)).scaled(-1L);
                        } else {
                            push = (Vector2) pushVectors.get(otherBody);
                        }
                        Body movableBody = fixedBody;
                        // When the same two cars collide again, the other car is moved instead, so
                        // the pair does not keep pushing one car the same way.
                        if (repeated && ((RaceResult) otherBody).getLayer3() == 2) {
                            movableBody = otherBody;
                        }
                        pushVectors.put(movableBody, push);
                        movableBody.setPosition(movableBody.getCenter().plus(push));
                        ((RaceCar) movableBody).updateBoundBoxes();
                        Integer movedBox = (Integer) pushCounts.get(movableBody);
                        int movedCount = movedBox == null ? 0 : movedBox.intValue();
                        pushCounts.put(movableBody, new Integer(movedCount + 1));
                        lastCollision.copyFrom(earliest);
                        // Moving the body to the end keeps pushed ordered by the latest push,
                        // which the fixed-body choice above reads.
                        if (Geometry.containsObject(movableBody, pushed)) {
                            pushed.removeElement(movableBody);
                            pushed.addElement(movableBody);
                            continue;
                        }
                        pushed.addElement(movableBody);
                        continue;
                    }
                }
                // A contact at a positive time starts a new chain: earlier push history is dropped
                // and only the two new bodies can become stuck.
                lastCollision.reset();
                pushed.removeAllElements();
                stuckCars.removeAllElements();
                collectIfDisjoint((RaceResult) earliest.first, stuckCars);
                collectIfDisjoint((RaceResult) earliest.second, stuckCars);
            }

            // All cars advance to the contact time; when nothing remains, this is the final sweep
            // of the frame.
            sweepCars(sweepTime, remainingTime, motions);

            if (earliest != null) {
                Body firstBody = earliest.first;
                Body secondBody = earliest.second;
                RaceScene first = (RaceScene) firstBody;
                RaceScene second = (RaceScene) secondBody;
                Geometry geometry = Geometry.engineFor(earliest.kind);
                earliest.position = geometry.extremePoint(earliest);
                Vector2 contactLine = geometry.lineOf(earliest);
                earliest.bounds = contactLine;
                // The first body is always a car, so its motion comes from the sweep; a non-car
                // second body uses its own vector.
                Vector2 firstMotion = motions[cars.indexOf(firstBody)];
                Vector2 secondMotion = ((RaceResult) secondBody).getLayer3() == 2 ? motions[cars.indexOf(secondBody)]
                        : secondBody.getVector();
                // The earlier the contact in the frame, the smaller the squared factor fed into
                // the damage scale, e.g. a contact at 1/2 gives 350, squared 122500.
                int segment = (int) (700L * earliest.target.numerator / earliest.target.denominator);
                int deltaSquared = segment * segment;
                long speed = Geometry.perpDot(contactLine, firstMotion, secondMotion);

                // Both strengths are 2 unless one of the cars has no driver object from
                // getTrackEvent; then each body's count is used as its strength.
                int firstStrength = 2;
                int secondStrength = 2;
                if (first.getLayer3() == 2 && ((RaceCar) first).getTrackEvent() == null
                        || second.getLayer3() == 2 && ((RaceCar) second).getTrackEvent() == null) {
                    firstStrength = first.getCount();
                    secondStrength = second.getCount();
                }
                int damageToSecond = Geometry.scaleRatio(speed, deltaSquared, 0, firstStrength);
                int damageToFirst = Geometry.scaleRatio(speed, deltaSquared, 0, secondStrength);

                // Crashed states are read before damage, so a crash caused by this contact can be
                // told from an earlier one.
                boolean firstWasDestroyed = ((RaceCar) first).isCrashedState();
                boolean secondWasDestroyed = second.getLayer3() == 2 && ((RaceCar) second).isCrashedState();
                boolean firstHurt = first.handleKey(damageToFirst, false);
                boolean secondHurt = second.handleKey(damageToSecond, false);
                if (firstHurt) {
                    first.attach(second);
                }
                // The second body is attached to the first only when it was hurt and the first car
                // is on screen.
                if (secondHurt && ((RaceCar) first).isOnScreen()) {
                    second.attach(first);
                }

                // A player's ramming kill counts as a target only when it newly crashes the other
                // car.
                if (!secondWasDestroyed && first == playerCar && second.getLayer3() == 2
                        && ((RaceCar) second).isCrashedState()) {
                    remainingTargets--;
                }
                if (!firstWasDestroyed) {
                    RaceCar firstCar = (RaceCar) first;
                    // A car the player pushed into an obstacle just before counts as the player's kill
                    if (first != playerCar && firstCar.isCrashedState() && second.getLayer3() == 1
                            && second.getKind() == 13 && firstCar.getRaceResult() == playerCar
                            && RaceGame.lastTime - firstCar.getResultTime() < RaceGame.tickCount >> 1) {
                        remainingTargets--;
                    }
                }

                ((RaceCar) first).setRaceResult(second, RaceGame.lastTime);
                if (second.getLayer3() == 2) {
                    ((RaceCar) second).setRaceResult(first, RaceGame.lastTime);
                }

                // A contact that hurt neither body is a bounce: sparks, separation vectors, and
                // fresh collision lists for each movable body so the next pass sees the new
                // positions.
                if (!firstHurt && !secondHurt) {
                    RaceCar firstCar = (RaceCar) earliest.first;
                    RaceResult secondEvent = (RaceResult) earliest.second;
                    Point contactPoint = earliest.position;
                    RaceCar secondCar = secondEvent.getLayer3() == 2 ? (RaceCar) secondEvent : null;
                    boolean firstOnScreen = firstCar.isOnScreen();
                    boolean secondOnScreen = true;
                    boolean firstSparks = firstCar.isNearEnd();
                    boolean secondSparks = true;
                    if (secondCar != null) {
                        secondSparks = secondCar.isNearEnd();
                        secondOnScreen = secondCar.isOnScreen();
                    }
                    // Sparks need both cars on screen and near the end of their state; a non-car
                    // second body counts as on screen and ready.
                    if (firstOnScreen && secondOnScreen && firstSparks && secondSparks) {
                        track.addTrigger(new AnimatedSprite(RaceGame.createSprite(86), contactPoint, 1, 2));
                        if (firstSparks) {
                            firstCar.startCooldown();
                        }
                        if (secondSparks && secondCar != null) {
                            secondCar.startCooldown();
                        }
                    }

                    Vector2[] pushes = geometry.linesOf(earliest);
                    pushVectors.put(earliest.first, pushes[0]);
                    pushVectors.put(earliest.second, pushes[1]);
                    ((RaceCar) earliest.first).updateBoundBoxes();
                    if (bothCars) {
                        ((RaceCar) earliest.second).updateBoundBoxes();
                    }

                    // Immovable bodies (mass 99999) never join the push chain or get new lists.
                    if (firstBody.getMass() != 99999) {
                        pushed.addElement(firstBody);
                        ObjectVector sweepSet = (ObjectVector) carSweeps.get(firstBody);
                        ObjectVector contactSet = (ObjectVector) carContacts.get(firstBody);
                        ObjectVector overlapList = tempList;
                        track.collectMovingVisuals((RaceResult) firstBody, overlapList);
                        filterTouching((RaceCar) firstBody, overlapList, contactSet);
                        mergeInto(sweepSet, contactSet, (ObjectVector) carOverlaps.get(firstBody));
                    }
                    if (secondBody.getMass() != 99999) {
                        pushed.addElement(secondBody);
                        ObjectVector sweepSet = (ObjectVector) carSweeps.get(secondBody);
                        ObjectVector contactSet = (ObjectVector) carContacts.get(secondBody);
                        ObjectVector overlapList = tempList;
                        track.collectMovingVisuals((RaceResult) secondBody, overlapList);
                        filterTouching((RaceCar) secondBody, overlapList, contactSet);
                        mergeInto(sweepSet, contactSet, (ObjectVector) carOverlaps.get(secondBody));
                    }
                } else {
                    // After a damaging contact the second body is dropped from the first body's
                    // lists, so the same pair cannot hit again this frame.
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

        // The player's car ends the frame with its width reset to its height.
        playerCar.setWidth(playerCar.getHeight());
    }

    /**
     * Resolves each shot as a segment: the candidates are the wall objects along it plus every
     * car, the shooter returned by getPath is skipped, and the nearest projected hit point to the
     * start of the segment wins.
     */
    private void updateShots() {
        for (int i = 0; i < shots.elementCount; i++) {
            Opponent shot = (Opponent) shots.elementAt(i);
            Obstacle2 segment = (Obstacle2) shot;
            Point[] ends = segment.getEndpoints();
            ObjectVector found = tempList;
            track.collectWallObjects(ends[0], ends[1], false, found);
            tempSet.removeAllElements();
            Geometry.copyMissing(found, tempSet, false);
            Geometry.copyMissing(cars, tempSet, false);

            // Find the closest body hit by the shot.
            Body shotBody = (Body) shot;
            ObjectVector targets = tempSet;
            Snapshot closest = new Snapshot();
            long bestDistance = Long.MAX_VALUE;
            int n = targets.elementCount;
            for (int k = 0; k < n; k++) {
                Body target = (Body) targets.elementAt(k);
                if (shot.getPath() != target) {
                    Geometry geometry = Geometry.engineFor(Geometry.shapeCode(target));
                    Point[] line = segment.getEndpoints();
                    Vector2 direction = new Vector2(line[0], line[1]);
                    Point hitPoint = geometry.projectPoint(target, line[0], direction);
                    // A target without a projected point is no hit; distances are squared, which
                    // keeps their order.
                    Snapshot hit = null;
                    long distance = 0L;
                    if (hitPoint != null) {
                        hit = new Snapshot();
                        hit.first = target;
                        hit.second = shotBody;
                        hit.position = hitPoint;
                        distance = line[0].distanceSquared(hit.position);
                    }
                    if (hit != null && (closest.position == null || distance < bestDistance)) {
                        bestDistance = distance;
                        closest.copyFrom(hit);
                    }
                }
            }

            Snapshot proxy = closest.position == null ? null : closest;
            if (proxy != null) {
                RaceScene body = (RaceScene) proxy.first;
                Opponent hitShot = (Opponent) proxy.second;
                if (shot.getSpeed() > 0) {
                    body.handleHit(hitShot, proxy.position);
                }
                if (shot.getKind() == 5) {
                    int size = shot.getPriority();
                    addEffect(new ShadowWedge(ends[0], proxy.position, size));
                }
                // A crashed car counts as a kill once, and only for the player's own shots;
                // wasSeen guards against counting it twice.
                if (body.getLayer3() == 2 && !((RaceCar) body).isRaceOver()) {
                    RaceCar car = (RaceCar) body;
                    if (car.isCrashedState()) {
                        // Count each target only once.
                        if (!notices.wasSeen(car) && shot.getPath() == playerCar) {
                            remainingTargets--;
                            if (remainingTargets < 0) {
                                remainingTargets = 0;
                            }
                        }
                        notices.onTrackEntered(car, shot);
                    } else {
                        notices.onTrackLeft(car, shot);
                    }
                }
            } else {
                // A miss ends at the segment's centre plus its segment vector, where a moving shot
                // leaves an extra on the track.
                Point end = segment.getCenter().plus(segment.getSegment());
                if (shot.getSpeed() > 0) {
                    track.addExtra(shot, end);
                }
                if (shot.getKind() == 5) {
                    int size = shot.getPriority();
                    addEffect(new ShadowWedge(ends[0], end, size));
                }
            }
        }
        // Every shot is resolved in the frame it was fired.
        shots.removeAllElements();
    }

    /**
     * Fills target with the ready bodies from source that the pair's engine finds touching the
     * car; an inactive car gets an empty list.
     */
    private static void filterTouching(RaceCar car, ObjectVector source, ObjectVector target) {
        target.removeAllElements();
        if (!car.isActive()) {
            return;
        }
        int n = source.elementCount;
        for (int k = 0; k < n; k++) {
            Body body = (Body) source.elementAt(k);
            if (((RaceScene) body).isReady()
                    && Geometry.engineFor(Geometry.pairShapeCode(car, body)).containsShape(car, body)) {
                target.addElement(body);
            }
        }
    }

    private void updateDrivers() {
        int n = drivers.elementCount;
        for (int i = 0; i < n; i++) {
            DriverAi driver = (DriverAi) drivers.elementAt(i);
            driver.update();
        }
    }

    /**
     * Takes an opponent out of every place that knows about it: tracker, tracked cars, drivers,
     * pickup HUD, car list and collision lists.
     */
    private void removeCar(RaceCar car) {
        physics.removeCar(car);
        track.getTrackedCars().removeElement(car);
        drivers.removeElement(car.getTrackEvent());
        notices.unmarkEntry(car);
        cars.removeElement(car);
        unregisterCar(car);
    }

    /**
     * Removes finishing cars, updates heading and on-screen state for the others, and ends the
     * race for cars that have passed the finish. The index is stepped back after each removal so
     * that no car is skipped.
     */
    private void updateCars() {
        for (int i = 0; i < cars.elementCount; i++) {
            RaceCar car = (RaceCar) cars.elementAt(i);
            if (car.isFinishing()) {
                if (car == playerCar) {
                    // The player's finished car leaves the car list but stays in playerCar, so the
                    // HUD and end checks can still read it.
                    cars.removeElement(car);
                    unregisterCar(car);
                    i--;
                } else {
                    byte[] available = null;
                    if (mode == 4) {
                        // The free ids are taken before removal, so the leaving car's id still
                        // counts as used.
                        available = availableCarIds(cars);
                    }
                    removeCar(car);
                    if (mode == 4) {
                        // In mode 4 a finished opponent is replaced by a random car built at its
                        // spot, then moved to a segment out of view.
                        RaceCar newCar = createRandomCar(car, available);
                        int position = physics.getRank();
                        boolean direction = true;
                        if (position == 4) {
                            direction = Geometry.absInt(random.nextInt()) % 4 <= 3;
                        }
                        relocateCar(newCar, direction);
                    } else {
                        i--;
                    }
                }
            } else if (!car.isIdle()) {
                car.updateHeading();
                if (car != playerCar) {
                    // The on-screen test uses the screen rectangle in world coordinates, the
                    // negated viewport offset plus its size.
                    int x = -viewport.getX();
                    int y = -viewport.getY();
                    car.setOnScreen(car.isInsideCar(x, y, x + viewport.getWidth(), y + viewport.getHeight()));
                }
                if (physics.hasPassed(i) && !car.isRaceOver()) {
                    car.finishRace();
                    car.setOnScreen(true);
                    car.setReversing(false);
                }
            }
            // A car with a penalty spawns sprite 102 at its centre each frame.
            if (car.hasPenalty()) {
                Point position = car.getCenter();
                track.addTrigger(new AnimatedSprite(RaceGame.createSprite(102), position.getX(), position.getY(), 1, 2,
                        true));
            }
        }
    }

    /**
     * Per-car surface, tile, wrong-way and zone tracking, plus opponent placement relative to the
     * player; afterwards, queued respawns whose spot has cleared are completed.
     */
    private void updateCarStates() {
        int carsBehind = 0;
        int n = cars.elementCount;
        for (int i = 0; i < n; i++) {
            RaceCar car = (RaceCar) cars.elementAt(i);
            tempSet.removeAllElements();
            car.tick();
            // Idle cars are ticked but skip everything else, including respawn checks for them
            // elsewhere in this loop.
            if (car.isIdle()) {
                continue;
            }
            if (car.wantsToFire()) {
                addProjectile(car.fire());
            }
            car.updateEffects();

            boolean hasTile = false;
            Tile tile = track.findSpriteAt(car.getCenter());
            Tile tileLast = (Tile) carTiles.get(car);
            if (tile != null && tile != tileLast) {
                carTiles.put(car, tile);
                hasTile = true;
            }
            // Use the last tile if we're off of the playing area.
            Tile currentTile = tile == null ? tileLast : tile;
            DriverState surface = track.lookupCellAt(car.getCenter());
            DriverState carState = (DriverState) carStates.get(car);

            // Wrong-way detection near a checkpoint
            if (car == playerCar && tile != null) {
                Tile nextTile = physics.nextSegment(tile);
                Checkpoint here = tile.getHandler();
                Checkpoint next = nextTile.getHandler();
                Point hereCenter = here.getPosition();
                Point nextCenter = next.getPosition();
                Point position = car.getCenter();
                // A checkpoint counts when the car is within a squared distance of 250000000
                // (about 15811 units) of the current tile's checkpoint or, failing that, the next
                // one.
                Checkpoint sensor = position.distanceSquared(hereCenter) <= 250000000L ? here
                        : position.distanceSquared(nextCenter) <= 250000000L ? next : null;
                boolean reset = false;
                if (sensor != null) {
                    if (state == RACING) {
                        // Moving with a non-negative dot product against the checkpoint direction
                        // advances the phases: P_NORMAL to P_YIELD, then P_ALERT when the 3000
                        // timer's tick() returns false, then a crash when the 5000 timer does. A
                        // negative dot product, or any state but RACING, resets to P_NORMAL.
                        if (car.getVector().dot(sensor.getVelocity()) >= 0L) {
                            switch (phase) {
                                case P_NORMAL:
                                    setPhase(P_YIELD);
                                    break;
                                case P_YIELD:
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
                    car.crash();
                    continue;
                }
            }

            // The input tile is reassigned while the wrong-way phase is normal (opponents always),
            // when the car reaches a new road tile or crosses between road and off-road. Outside
            // mode 4 it is the current tile when the tracker's tile is ahead of it by wrapDelta,
            // and otherwise the tracker's tile.
            if ((phase == P_NORMAL || car != playerCar) && (hasTile && surface.getType() == 1
                    || surface.getType() != 1 && carState.getType() == 1
                    || surface.getType() == 1 && carState.getType() != 1)) {
                if (mode != 4) {
                    Tile progressTile = physics.getCarSegment(car);
                    int index = currentTile.getLayer();
                    car.setInput(
                            wrapDelta(progressTile.getLayer(), index, track.getObstacleCount()) > 0 ? currentTile
                                    : progressTile);
                } else {
                    car.setInput(currentTile);
                }
            }

            // Reaching a new tile while the input is still the tracker's tile and the two differ:
            // opponents have their tracker position updated and move on, while the player crashes.
            if (mode != 4 && hasTile) {
                Tile progressTile = physics.getCarSegment(car);
                if (car.getInput() == progressTile && Geometry
                        .absInt(wrapDelta(progressTile.getLayer(), currentTile.getLayer(), track.getObstacleCount())) > 0) {
                    if (car != playerCar) {
                        physics.updateCarPosition(car);
                        car.setInput(currentTile);
                        continue;
                    }
                    car.crash();
                    continue;
                }
            }

            if (surface != carState) {
                carStates.put(car, surface);
                // Leaving the road (surface id 1) starts a 5000 timer that puts the car back on the
                // track; coming back onto it stops the timer.
                if (carState != null && carState.getType() == 1) {
                    car.startOffRoadTimer(5000);
                } else if (surface.getType() == 1) {
                    car.stopOffRoadTimer();
                }
                // The car swaps the effect of the old surface for the new one.
                car.replaceObstacle(carState, surface);
            }

            ObjectVector overlaps = tempList;
            track.collectMovingObjects(car, overlaps);
            ObjectVector zones = tempSet;
            zones.removeAllElements();
            for (int k = overlaps.elementCount - 1; k >= 0; k--) {
                Body body = (Body) overlaps.elementAt(k);
                if (zoneGeometry.isWithin(car, body)) {
                    zones.addElement(body);
                }
            }
            // Only the first zone the car is within is tracked; a change removes the old zone from
            // the car before the new one is added.
            Barrier zone = tempSet.elementCount > 0 ? (Barrier) tempSet.firstElement() : null;
            Barrier currentZone = (Barrier) carZones.get(car);
            if (currentZone != zone) {
                if (zone == null) {
                    carZones.remove(car);
                    car.removeObstacle(currentZone);
                } else {
                    carZones.put(car, zone);
                    car.removeObstacle(currentZone);
                    car.addObstacle(zone);
                }
            }

            // Lap offsets decide which of the two is ahead; on the same lap the wrapDelta between
            // their input tiles decides, with 1 for ahead, -1 for behind and 0 for level.
            if (car != playerCar && !car.isRaceOver()) {
                int leadState;
                int carLap = physics.getLapOffset(car);
                int playerLap = physics.getLapOffset(playerCar);
                if (carLap > playerLap) {
                    leadState = 1;
                } else if (carLap < playerLap) {
                    leadState = -1;
                } else {
                    Tile carTile = car.getInput();
                    Tile playerTile = playerCar.getInput();
                    int d = wrapDelta(carTile.getLayer(), playerTile.getLayer(), track.getObstacleCount());
                    leadState = d < 0 ? -1 : d > 0 ? 1 : 0;
                }
                if (leadState == -1) {
                    carsBehind++;
                }

                // Cars far from the view are moved ahead of or behind the player.
                boolean nearView = true;
                if (!car.isOnScreen()) {
                    // The view is widened by 40 on every side, so a car just off screen is not yet
                    // moved.
                    int x = -viewport.getX() - 40;
                    int y = -viewport.getY() - 40;
                    nearView = car.isInsideCar(x, y, x + viewport.getWidth() + 40 + 40,
                            y + viewport.getHeight() + 40 + 40);
                }
                if (nearView && car.isReversing()) {
                    car.setReversing(false);
                    car.clearSkids();
                } else if (!nearView && !car.isReversing()) {
                    // An opponent out of view is hidden (paint skips reversing cars) and given a
                    // skid on the right when ahead or on the left when behind; a level car is left
                    // alone.
                    if (leadState == 1) {
                        car.setReversing(true);
                        car.showRightSkid(30, 50);
                    } else if (leadState == -1) {
                        car.setReversing(true);
                        car.showLeftSkid(30, 50);
                    }
                }
            }
        }

        // Respawn waiting cars once their place is free.
        for (int i = 0; i < respawnQueue.elementCount; i++) {
            RaceCar car = (RaceCar) respawnQueue.elementAt(i);
            int n2 = cars.elementCount;
            boolean free = true;
            for (int k = 0; k < n2; k++) {
                RaceCar other = (RaceCar) cars.elementAt(k);
                // The spot is free only when no other car's shape contains the waiting car.
                if (other != car && carGeometry.containsShape(other, car)) {
                    free = false;
                    break;
                }
            }
            if (free) {
                car.reset();
                car.beginRecovery();
                car.clearSkids();
                if (car == playerCar) {
                    viewport.setImmediate(true);
                    car.setReversing(false);
                    car.setOnScreen(true);
                } else {
                    int x = -viewport.getX();
                    int y = -viewport.getY();
                    boolean visible = car.isInsideCar(x, y, x + viewport.getWidth(), y + viewport.getHeight());
                    car.setReversing(false);
                    car.setOnScreen(visible);
                }
                respawnQueue.removeElement(car);
                i--;
                // In mode 4 a respawned car that is off the track is added back only while fewer
                // than four cars are present.
                if (mode == 4 && cars.elementCount < 4 && !cars.contains(car)) {
                    track.addCar(car);
                    physics.resetCounters();
                    notices.addEntry();
                    registerCar(car);
                }
            }
        }

        // In mode 4, when all three opponents are behind the player, the first hidden opponent is
        // replaced by a random car placed ahead; one car at most per frame.
        if (mode == 4 && carsBehind == 3) {
            int n2 = cars.elementCount;
            for (int k = 1; k < n2; k++) {
                RaceCar car = (RaceCar) cars.elementAt(k);
                if (car.isReversing()) {
                    byte[] available = availableCarIds(cars);
                    removeCar(car);
                    relocateCar(createRandomCar(car, available), true);
                    return;
                }
            }
        }
    }

    /**
     * Walks segments from the player's input tile in the given direction and places the car at
     * each until it is out of view. Step 0 only moves the tile, so candidates are 2 to 5 segments
     * away, and if all are in view the car stays at the last one.
     */
    private void relocateCar(RaceCar car, boolean direction) {
        Tile tile = playerCar.getInput();
        int left = -viewport.getX();
        int top = -viewport.getY();
        int right = left + viewport.getWidth();
        int bottom = top + viewport.getHeight();

        // Find a tile up to 4 tiles away from the player that is out of view.
        boolean failed = true;
        for (int i = 0; failed && i <= 4; i++) {
            if (direction) {
                tile = physics.nextSegment(tile);
            } else {
                tile = physics.prevSegment(tile);
            }
            if (i > 0) {
                placeCar(car, tile);
                if (!car.isInsideCar(left, top, right, bottom)) {
                    failed = false;
                }
            }
        }
    }

    /**
     * Returns up to six ids from carIds (its length minus 3) that no opponent uses; the player at
     * index 0 is skipped. E.g. opponents 39, 40 and 41 leave 43, 44, 45, 47, 48 and 49. The list
     * must hold at least the player.
     */
    private byte[] availableCarIds(ObjectVector list) {
        byte[] ids = new byte[list.elementCount - 1];
        for (int i = 1; i < list.elementCount; i++) {
            ids[i - 1] = ((RaceCar) list.elementAt(i)).getCarId();
        }
        int length = carIds.length;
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

    /**
     * Builds a car with a random free id and a random tuning table of the level, at the old car's
     * position, direction and camera offset; a creation failure is rethrown as
     * IllegalStateException with the id.
     */
    private RaceCar createRandomCar(RaceCar car, byte[] available) {
        byte carId = available[Geometry.absInt(random.nextInt()) % available.length];
        try {
            byte[][] carConfigs = levelInfo.getTuning();
            int configIndex = Geometry.absInt(random.nextInt()) % carConfigs.length;
            int x = car.getCenter().getX();
            int y = car.getCenter().getY();
            int direction = car.getLayer();
            RaceCar newCar = track.createCar(carId, x, y, direction, carConfigs[configIndex], 1);
            newCar.loadSprite(18);
            newCar.setCameraOffset(car.getCameraOffset());
            if (mode == 4) {
                newCar.setEngineOn(true);
            }
            return newCar;
        } catch (PowerupException e) {
            throw new IllegalStateException("randomCar: Couldn't create car of id=" + carId);
        }
    }

    /**
     * Entering P_YIELD starts a 3000 timer and P_ALERT a 5000 one, while P_NORMAL stops the timer.
     */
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
        // E.g. with n = 10, a = 2 and b = 9 the result is 3, since a is three steps past b going
        // forward across the wrap; a = 9 and b = 2 gives -3.
        int p = a - b;
        int q = n - Geometry.absInt(p);
        if (p > 0) {
            q = -q;
        }
        int result;
        if (Geometry.absInt(p) < Geometry.absInt(q)) {
            result = p;
        } else {
            result = q;
        }
        return result;
    }

    /**
     * The track updates every frame, but the camera holds still while paused.
     */
    private void updateCamera() {
        track.update();
        if (!paused) {
            viewport.follow(playerCar);
        }
    }

    /**
     * True once every one of the 15 levels is cleared.
     */
    public final boolean isSeasonComplete() {
        return getCurrentTrack() == 0;
    }

    // Tracks come in packs by their type: grass (1) is free, desert and snow are packs 1 and 2.
    public final int getPackId() {
        return levelInfo.getSelectedCost() - 1;
    }

    // Returns the first level not yet cleared, counted from 1, or 0 when all are cleared.
    public final int getCurrentTrack() {
        // E.g. levels 1 and 2 cleared and 3 not gives 3.
        int result = 0;
        for (int i = 0; i < 15; i++) {
            if (!levelCleared[i]) {
                result = i + 1;
                break;
            }
        }
        return result;
    }

    /**
     * Called only from update in modes 4, 5 and 6, so the last branch is mode 6. firstRun is
     * decided before the new bit is set.
     */
    private void recordResult() {
        int stageIndex = levelInfo.getRaceIndex();
        firstRun = true;
        for (int i = 0; i < unlockProgress.length; i++) {
            if (unlockProgress[i] > 0) {
                firstRun = false;
            }
        }
        if (mode == 4) {
            unlockProgress[stageIndex] = unlockProgress[levelInfo.getRaceIndex()] | 1;
            bestTimes[stageIndex * 3] = 1;
        } else if (mode == 5) {
            unlockProgress[stageIndex] = unlockProgress[levelInfo.getRaceIndex()] | 2;
            bestTimes[stageIndex * 3 + 1] = 1;
        } else {
            unlockProgress[stageIndex] = unlockProgress[levelInfo.getRaceIndex()] | 4;
        }
        // Once the mask reaches 7 it gains bit 8 and becomes 15, so award 14 and the cleared flag
        // happen once per level.
        if (unlockProgress[stageIndex] == 7) {
            notices.addPickup(14);
            unlockProgress[stageIndex] = unlockProgress[levelInfo.getRaceIndex()] | 8;
            levelCleared[stageIndex] = true;
        }
    }

    /**
     * Fills the results panel, submits the race score, adds it to the career total and pays the
     * reward into the shop funds.
     */
    private void reportResults() {
        listener.completeAllPurchases();
        int health = playerCar.getHealthPercent();
        if (health < 0) {
            health = 0;
        }
        int reward = levelInfo.getTuningValue(levelInfo.getRaceIndex(), mode, finished);
        int missedPickups = pickupsTouched - pickupsCollected;
        int stars = HighScores.getInstance().scoreAt(levelInfo.getRaceIndex(), mode);
        int killed = levelInfo.getLapCount() - remainingTargets;

        // Time bonus in whole seconds at 2000 each, a quarter as much when negative. In mode 6,
        // par 60000 and time 52345 give 52000, 8 seconds, 16000; a time of 65000 gives -10000, cut
        // to -2500.
        int show = 0;
        if (mode == 6) {
            int time = (int) elapsed.getElapsed();
            if (time % 1000 != 0) {
                time = time / 1000 * 1000;
            }
            show = (parTimes[levelInfo.getRaceIndex()] - time) / 1000 * 2000;
        } else if (mode == 4) {
            int time = (int) clock.getElapsed();
            if (time % 1000 != 0) {
                time = time / 1000 * 1000;
            }
            show = (time - targetScores[levelInfo.getRaceIndex()]) / 1000 * 2000;
        }
        if (show < 0) {
            show /= 4;
        }

        resultsScreen.reset((int) elapsed.getElapsed(), killed, notices.totalCount(), pickupsCollected,
                missedPickups, health, reward, scoreTotal, mode, levelInfo.getRaceIndex(), physics.getRank(),
                physics.getLap(playerCar), stars, levelInfo.getLapCount(), damageBonus, timeBonus, show);

        // The score stored is the panel's total plus the pickup points earned in the race.
        int scoreIncrement = resultsScreen.totalScore() + scoreTotal;
        HighScores.getInstance().submitScore(levelInfo.getRaceIndex(), mode, scoreIncrement);
        careerScore += scoreIncrement;
        ShopScreen.setFunds(ShopScreen.getFunds() + reward, true);
    }

    /**
     * Switches to the sliding end message: the win or loss text, replaced in mode 6 by
     * rank-specific text for ranks 2 and 3. Also ends the race in the tracker and for the player's
     * car, and starts the key lockout.
     */
    private void showMessage() {
        state = FIRST_MESSAGE;
        if (finished) {
            // Starts off screen by half the text width, since the text is drawn centred on
            // messageX.
            messageX = RaceGame.screenWidth + font.stringWidth(RaceGame.strings[231]) / 2;
            message = RaceGame.strings[231];
        } else {
            messageX = RaceGame.screenWidth + font.stringWidth(RaceGame.strings[232]) / 2;
            message = RaceGame.strings[232];
        }
        physics.endRace();
        if (mode == 6) {
            if (physics.getRank() == 2) {
                message = RaceGame.strings[278];
            }
            if (physics.getRank() == 3) {
                message = RaceGame.strings[279];
            }
        }
        if (!playerCar.isRaceOver()) {
            playerCar.finishRace();
        }
        delayTimer.start(1000);
    }

    /**
     * Steps the event banner through its phases for the head of events: phase 2 after 75 ms, phase
     * 3 after 150 ms, and after 1500 ms the entry is removed so the next one starts. Also
     * alternates the warning flash colour every 500 ms for 3000 ms.
     */
    private void updateFlash() {
        if (!events.isEmpty()) {
            if (flashPhase == 0) {
                flashPhase = 1;
                pauseStart = System.currentTimeMillis();
            }
            long time = System.currentTimeMillis() - pauseStart;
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
            if (time / 500L % 2L == 0L) {
                flashColor = -65536;
                return;
            }
            flashColor = -1;
        }
    }

    /**
     * Advances the flag animation on even ticks of RaceGame.lastTime; when it reaches its last
     * frame it returns to frame 0 and holds for flagPeriod ticks before animating again.
     */
    private void updateFlagAnimation() {
        if (flagShown) {
            if (RaceGame.lastTime - flagStart > flagPeriod) {
                flagShown = false;
                return;
            }
        } else {
            if (RaceGame.lastTime % 2L == 0L) {
                checkeredFlag.nextFrame();
            }
            if (checkeredFlag.getFrame() == checkeredFlag.getRawFrameCount() - 1) {
                flagShown = true;
                checkeredFlag.setFrame(0);
                flagStart = RaceGame.lastTime;
            }
        }
    }

    /**
     * Per-frame step for the current state. RACING runs the simulation in a fixed order (drivers,
     * cars, collisions, car states, shots, flashes, timers) and then the mode's end test, which
     * calls showMessage so it fires once. FIRST_MESSAGE keeps the simulation running while the
     * message slides in.
     */
    public final void update() {
        switch (state) {
            case LOADING:
                // Racing starts once the banner is done: the tracker begins its lap after
                // startDelay, and the drivers and HUD start.
                if (banner.isDone()) {
                    state = RACING;
                    physics.beginLap(startDelay);
                    Enumeration elements = drivers.elements();
                    while (elements.hasMoreElements()) {
                        ((DriverAi) elements.nextElement()).start();
                    }
                    hudPanel.start();
                }
                playerCar.tick();
                updateCamera();
                updateFlagAnimation();
                return;
            case RACING:
                if (!paused) {
                    updateDrivers();
                    updateCars();
                    resolveCollisions();
                    updateCarStates();
                    updateShots();
                    updateFlash();
                    clock.tick();
                    elapsed.tick();
                    hudPanel.update();
                }
                switch (mode) {
                    case 4:
                        // Mode 4 ends when the player is crashed, all targets are gone or the
                        // clock stops; only a target count of 0 wins.
                        if (!playerCar.isCrashedState() && (playerCar.isCrashedState() || remainingTargets != 0)
                                && clock.isRunning()) {
                            break;
                        }
                        finished = remainingTargets == 0;
                        showMessage();
                        if (finished) {
                            notices.addPickup(13);
                            recordResult();
                            break;
                        }
                        attempts++;
                        break;
                    case 5: {
                        // Mode 5 ends on crash, race over or a stopped clock; it is a win only
                        // when the clock still shows time and the player is not crashed.
                        if (!playerCar.isCrashedState() && !playerCar.isRaceOver() && clock.isRunning()) {
                            break;
                        }
                        long countdown = clock.getElapsed();
                        finished = countdown > 0L && !playerCar.isCrashedState();
                        if (countdown <= 0L) {
                            finished = false;
                        }
                        showMessage();
                        if (countdown > 0L && !playerCar.isCrashedState()) {
                            switch (physics.getRank()) {
                                case 1:
                                    notices.addPickup(8);
                                    notices.addPickup(12);
                                    break;
                                case 2:
                                    notices.addPickup(7);
                                    break;
                                case 3:
                                    notices.addPickup(6);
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
                        // Mode 6 ends on crash or race over; the tracker decides the win, and a
                        // crash always loses.
                        if (!playerCar.isCrashedState() && !playerCar.isRaceOver()) {
                            break;
                        }
                        finished = physics.isFinished();
                        if (playerCar.isCrashedState()) {
                            finished = false;
                        }
                        showMessage();
                        if (!playerCar.isCrashedState()) {
                            switch (physics.getRank()) {
                                case 1:
                                    notices.addPickup(8);
                                    notices.addPickup(11);
                                    break;
                                case 2:
                                    notices.addPickup(7);
                                    break;
                                case 3:
                                    notices.addPickup(6);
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
                        // Slot 2 keeps the best mode-6 rank, with 0 read as 4, e.g. stored 0 and
                        // rank 3 gives 3, and a later rank 2 lowers it to 2.
                        int bestRank = bestTimes[levelInfo.getRaceIndex() * 3 + 2];
                        if (bestRank == 0) {
                            bestRank = 4;
                        }
                        int currentRank = physics.getRank();
                        if (bestRank > currentRank) {
                            bestTimes[levelInfo.getRaceIndex() * 3 + 2] = currentRank;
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
                updateDrivers();
                updateCars();
                resolveCollisions();
                updateCarStates();
                updateShots();
                updateFlash();
                updateFlagAnimation();
                notices.update();
                updateCamera();
                // Slides 20 pixels per update and clamps at the centre, so any overshoot is
                // snapped back.
                if (messageX > RaceGame.screenCenterX) {
                    messageX -= 20;
                }
                if (messageX < RaceGame.screenCenterX) {
                    messageX = RaceGame.screenCenterX;
                }
                delayTimer.tick();
                return;
            case SECOND_MESSAGE:
                notices.update();
                delayTimer.tick();
                return;
            case SCORES:
                delayTimer.tick();
                resultsScreen.tick();
                break;
            case TUTORIAL:
                hudPanel.update();
                updateCamera();
                updateFlagAnimation();
                tutorialPanel.setPosition(5, 5 + hudPanel.getBottomY() + 5);
                return;
            default:
                break;
        }
    }

    /**
     * Moves to the next tutorial text, skipping the introduction and mode-specific steps when a
     * tutorial was done before. E.g. with tutorialDone[0] in mode 7, startRace sets step 3 and
     * this call makes it 4, which shows text 129 and makes isWaiting true.
     */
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

        // Steps past 5 show an empty panel.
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

        // The panel fills the space from the HUD's bottom to 5 pixels above the screen's bottom.
        int height = RaceGame.screenHeight - 5 - hudPanel.getBottomY();
        tutorialPanel.alignItems(2);
        tutorialPanel.layout(RaceGame.screenWidth - 10, height);
        tutorialPanel.setTextWithTitle(text, "Tutorial", 1, font, null, 4);
        tutorialPanel.setHeader(null);
        tutorialPanel.setColors(-1, -1);
        tutorialPanel.setPosition(5, 5 + hudPanel.getBottomY() + 5);
    }

    /**
     * Draws the score screen, the pickup list, or the race view with its overlays, depending on
     * the state. The race view is drawn in world coordinates under the viewport translation, which
     * is undone before the banners and HUD.
     */
    public final void paint(Graphics g) {
        g.setFont(font);
        if (state == SCORES) {
            resultsScreen.paint(g);
            g.setColor(-1);
            g.drawString(RaceGame.strings[10], 1, RaceGame.screenHeight - 1 - g.getFont().getHeight(),
                    Graphics.TOP | Graphics.LEFT);
            // The second option is drawn only when this was not a first win.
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
                // The title is shown with only its first letter upper case, e.g. "ABC" becomes
                // "Abc".
                char[] chars = RaceGame.strings[143].toLowerCase().toCharArray();
                chars[0] = Character.toUpperCase(chars[0]);
                String title = String.valueOf(chars);
                g.setColor(-1);
                g.drawString(title, RaceGame.screenCenterX, (RaceGame.hudHeight - font.getHeight()) / 2,
                        Graphics.TOP | Graphics.HCENTER);
                // The list is clipped to the band between the bars, and the previous clip is
                // restored afterwards.
                int clipX = g.getClipX();
                int clipY = g.getClipY();
                int clipWidth = g.getClipWidth();
                int clipHeight = g.getClipHeight();
                g.setClip(0, RaceGame.bottomY + 3, RaceGame.screenWidth, RaceGame.titleY - 3 - 3);
                notices.paintList(g);
                g.setClip(clipX, clipY, clipWidth, clipHeight);
                return;
            }

            int viewX = viewport.getX();
            int viewY = viewport.getY();
            g.translate(viewX, viewY);
            g.setClip(-viewX, -viewY, viewport.getWidth(), viewport.getHeight());
            track.render(g, viewport);

            int n = cars.elementCount;
            for (int i = 0; i < n; i++) {
                RaceCar car = (RaceCar) cars.elementAt(i);
                // Hidden (reversing) opponents are not drawn.
                if (!car.isReversing()) {
                    car.paint(g);
                }
            }
            n = cars.elementCount;
            for (int i = 0; i < n; i++) {
                RaceCar car = (RaceCar) cars.elementAt(i);
                car.paintEffects(g);
            }

            track.renderForeground(g);
            track.renderOverlay(g);

            n = effects.elementCount;
            for (int i = 0; i < n; i++) {
                ShadowWedge effect = (ShadowWedge) effects.elementAt(i);
                effect.paint(g);
            }
            // Wedges are drawn for one frame only.
            effects.removeAllElements();

            n = cars.elementCount;
            for (int i = 0; i < n; i++) {
                RaceCar car = (RaceCar) cars.elementAt(i);
                car.paintOverlay(g);
            }

            g.setClip(-viewX, -viewY, RaceGame.screenWidth, RaceGame.screenHeight);
            g.translate(-viewX, -viewY);
            banner.paint(g);

            Sprite roadTile = RaceGame.roadTile;
            // The wrong-way bar shows only in the alert phase and gives way to the warning flash;
            // its highlight blinks every 500 ms except while paused.
            if (phase == P_ALERT && !flashing) {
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
                g.drawString(RaceGame.strings[242], RaceGame.screenCenterX, fontY, Graphics.TOP | Graphics.HCENTER);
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

            notices.paintPanel(g);
            hudPanel.paint(g, tutorialStep, careerScore + scoreTotal, remainingTargets);

            if (state == TUTORIAL) {
                tutorialPanel.paint(g);
            }

            if (isHudVisible()) {
                checkeredFlag.paint(g);
            }

            // Event banner drawing follows updateFlash: a thin line, a grey strip, then the road
            // strip with the text for the head event's kind (string 209 plus the kind), blinking
            // every 400 ms.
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
                        g.drawString(RaceGame.strings[209 + ((Vehicle) events.elementAt(0)).getKind()],
                                RaceGame.screenCenterX, fontY, Graphics.TOP | Graphics.HCENTER);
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
                g.drawString(RaceGame.strings[260], RaceGame.screenCenterX, fontY, Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    public final int getMode() {
        return mode;
    }

    public final int getHudScore() {
        return careerScore;
    }

    public final int getPoints() {
        return notices.totalCount();
    }

    public final int getTotalScore() {
        return resultsScreen.totalScore() + scoreTotal;
    }

    /**
     * The argument is not used; only the career score is zeroed.
     */
    public final void setLevel(int value) {
        careerScore = 0;
    }

    public final void setCarsUnlocked(boolean[] tutorialDone) {
        this.tutorialDone = tutorialDone;
    }

    public final void setTrackIndex(int stage) {
        this.stage = stage;
    }

    public final void setLevelInfo(RaceTrackScreen levelInfo) {
        this.levelInfo = levelInfo;
    }

    public final void setStartDelay(int startDelay) {
        this.startDelay = startDelay;
    }

    /**
     * True on the score screen once the delay is over and the panel is done, or in the tutorial at
     * step 5, or at step 4 when a tutorial was already completed.
     */
    public final boolean isWaiting() {
        if (state != SCORES || delayTimer.isRunning() || !resultsScreen.isFinished()) {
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

    public final boolean isChallenge() {
        if (state == TUTORIAL) {
            return true;
        }
        return false;
    }

    /**
     * The HUD and flag are drawn only while loading or racing.
     */
    public final boolean isHudVisible() {
        if (state != SCORES && state != FIRST_MESSAGE && state != SECOND_MESSAGE && !isChallenge()) {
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

    /**
     * Returns false only on the score screen, since every other state constant is listed here.
     */
    public final boolean isPaused() {
        if (!isChallenge() && state != RACING && state != FIRST_MESSAGE && state != SECOND_MESSAGE
                && state != LOADING) {
            return false;
        }
        return true;
    }
}
