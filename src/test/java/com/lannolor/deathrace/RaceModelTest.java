/*
 * Checks the race model without RaceGame's key flow: track loading from a level file, car physics
 * stepped by hand, pickup info, checkpoint building on a built grid and lap counting. phone must
 * run first: it points Screen at the game's resources by reflection, builds a Loading screen and
 * fills the Tile edge tables from the .edg files. player and load build a car and a track on these
 * tables, and step runs one car frame in the order RaceScreen uses, without the collisions.
 * RaceJobsTest runs this same phone setup before its own.
 */
package com.lannolor.deathrace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

import com.lannolor.agave.Screen;

import unnamed.DriverAi;
import unnamed.DriverState;
import unnamed.ObjectVector;
import unnamed.PathRing;
import unnamed.Point;
import unnamed.RaceTracker;
import unnamed.RailPoint;
import unnamed.Segment;
import unnamed.Segment2;
import unnamed.SpatialGrid;
import unnamed.Tile;
import unnamed.TrackLoader;
import unnamed.Vector2;
import unnamed.Vehicle;
import unnamed.Wall;

public class RaceModelTest {
	/**
	 * Three rows of six bytes, handed to loadLevel with the count 3.
	 */
	private static final byte[][] AI_STATS = { { 5, 20, 30, 27, 30, 100 }, { 5, 20, 35, 30, 30, 100 },
			{ 5, 20, 30, 30, 35, 100 } };
	private static final byte[] PICKUPS = { 11, 16, 19, 28, 105 };

	/** The loading clock that the loader advances lives in a screen. */
	static class Loading extends Screen {
		/**
		 * Only the super(11) call does anything; every hook is empty.
		 */
		Loading() {
			super(11);
		}

		protected String getTitle(int idx) {
			return null;
		}

		protected void onUpdate() {
		}

		protected void onAction(int id, int param, int phase) {
		}

		protected void onKey(int key, int type) {
		}

		public void onStart() {
		}

		public void onPause() {
		}

		protected void onStringsLoaded() {
		}

		public void paint(javax.microedition.lcdui.Graphics g) {
		}
	}

	/** The phone, with the resource table and the road edges a race needs. */
	@BeforeClass
	public static void phone() throws Exception {
		GamePhone.start();
		// The prefix field is private and static, so it is set by reflection with a null target.
		Field prefix = Screen.class.getDeclaredField("resourcePrefix");
		prefix.setAccessible(true);
		prefix.set(null, "com/lannolor/deathrace");
		Screen.resourceNames = Assets.fileNames;
		Screen.resourceSizes = Assets.sizes;
		RaceGame.tickCount = 16;
		new Loading();
		// The road edges, as TrackLoader.loadEdgeResources reads them (it looks them up through
		// String.class, which only the emulator's class loader serves).
		byte[] ids = { 1, 2, 3, 5, 6, 7, 8 };
		// The type tables are set up before the per-id edge setters run.
		Tile.initTypeTables(ids);
		for (int i = 0; i < ids.length; i++) {
			DataInputStream in = new DataInputStream(GamePhone.stream("e" + ids[i] + ".edg"));
			// The stream is read in order, so for each of the four blocks the front list must be
			// read before the back list.
			for (int block = 0; block < 4; block++) {
				Tile.setFrontEdges(ids[i], block, points(in));
				Tile.setBackEdges(ids[i], block, points(in));
			}
		}
	}

	private static Point[] points(DataInputStream in) throws Exception {
		// A signed count byte, then two shorts per point: a count of 2 reads 1 + 2 * 4 = 9 bytes,
		// and a negative count throws.
		Point[] points = new Point[in.readByte()];
		for (int i = 0; i < points.length; i++) {
			points[i] = new Point(in.readShort(), in.readShort(), 1);
		}
		return points;
	}

	private static RaceCar player() throws Exception {
		int[] frame = SpriteTables.getFrameInfo((byte) 38);
		// Built from sprite 38 sized by its frame table, registered with setupCars, then given
		// sprite 17.
		RaceCar car = new RaceCar((byte) 38, 0, frame[0], frame[1], SpriteTables.getImage(-1, (byte) 38)[0], null);
		car.setStats(new byte[] { 20, 0, 55, 30, 20, 20 });
		RaceScreen.setupCars(new RaceCar[] { car });
		car.loadSprite(17);
		return car;
	}

	private static TrackLoader load(String file, RaceCar player) {
		TrackLoader track = new TrackLoader(null);
		track.getTrackRenderer().loadSprites();
		// The path is absolute on the classpath; 3 goes with the three AI rows.
		track.loadLevel("/com/lannolor/deathrace/" + file, 1, player, AI_STATS, PICKUPS, 3);
		return track;
	}

	/** One frame of a car as RaceScreen runs it, without the collisions. */
	private static void step(RaceCar car, DriverAi driver) {
		if (driver != null) {
			driver.update();
		}
		car.updateHeading();
		// Moves by the current getHeight value, the one the road test compares with
		// getTrackLength.
		car.moveForward(car.getHeight());
		car.updateBoundBoxes();
		car.rotate(car.getSlide());
		car.syncCarBox();
		car.tick();
	}

	@Test
	public void trackFileGivesCarsRoadAndCheckpointsAndABrokenOneKeepsWhatItRead() throws Exception {
		RaceCar player = player();
		TrackLoader track = load("grass_track1.m", player);
		assertEquals(4, track.getPlayerCars().elementCount);
		assertTrue(track.getPlayerCars().firstElement() == player);
		assertEquals(3, track.getEffects().elementCount);
		assertEquals(1, track.lookupCellAt(player.getCenter()).getType());
		assertEquals(2, track.lookupCellAt(new Point(1, 1)).getType());
		assertTrue(track.getTrackRenderer().getFirstSegment() != null);
		// The barrier chain's posts have their solid centres at y 308 and a radius of 3: its walls
		// run that radius beside them.
		Point[] ends = ((Wall) ((ObjectVector) GamePhone.get(track, "movingObjects")).firstElement()).getEndpoints();
		assertEquals(296, ends[0].getX());
		assertEquals(311, ends[0].getY());
		assertEquals(311, ends[1].getY());

		// Cut the file after the second car record: the sections after it report a read error.
		DataInputStream in = new DataInputStream(GamePhone.stream("grass_track1.m"));
		byte[] all = new byte[in.available()];
		in.readFully(all);
		in = new DataInputStream(new java.io.ByteArrayInputStream(all));
		// The width is the first short of the 10-byte header; a short count of 6-byte records
		// follows, then a ring count byte and, for each ring, a count byte and that many 6-byte
		// points.
		in.skipBytes(10);
		int skip = in.readShort() * 6;
		in.skipBytes(skip);
		int rings = in.readByte();
		// at tracks the bytes consumed: 3 records and one ring of 5 points give 12 + 18 + 1 + 31 =
		// 62.
		int at = 4 + 6 + 2 + skip + 1;
		for (int i = 0; i < rings; i++) {
			int count = in.readByte();
			in.skipBytes(count * 6);
			at += 1 + count * 6;
		}
		// broken.m is written beside the compiled test class, so the loader finds it under the
		// same package path; finally deletes it.
		File dir = new File(RaceModelTest.class.getResource("RaceModelTest.class").toURI()).getParentFile();
		File broken = new File(dir, "broken.m");
		FileOutputStream out = new FileOutputStream(broken);
		// Keeps the next byte and two 6-byte car records, so for the example above the file ends
		// at 75 bytes.
		out.write(all, 0, at + 1 + 2 * 6);
		out.close();
		try {
			track = load("broken.m", player());
			assertEquals(2, track.getPlayerCars().elementCount);
			// Big-endian width; the mask stops the low byte's sign from spreading.
			assertEquals(all[0] << 8 | all[1] & 0xFF, track.getWidth());
		} finally {
			broken.delete();
		}
		try {
			load("missing.m", player());
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void carSpeedsUpAndSteersOnTheRoadAndIsSlowerOffIt() throws Exception {
		RaceCar car = player();
		TrackLoader track = load("grass_track1.m", car);
		int x = car.getCenter().getX();
		// Heading 0 faces increasing x, so 40 frames at full speed move the car over 100 to the
		// right.
		car.beginRecovery();
		for (int i = 0; i < 40; i++) {
			step(car, null);
		}
		assertEquals(car.getTrackLength(), car.getHeight());
		assertTrue(car.getCenter().getX() > x + 100);
		for (int i = 0; i < 5; i++) {
			// Five left turns land between 0 and 90 degrees; fifteen right turns then pass 0 and
			// wrap above 270.
			car.turnLeft(car.getBoostLimit());
			step(car, null);
		}
		int left = car.getPosition().angle();
		assertTrue("heading " + left, left > 0 && left < 90);
		for (int i = 0; i < 15; i++) {
			car.turnRight(car.getBoostLimit());
			step(car, null);
		}
		assertTrue("heading " + car.getPosition().angle(), car.getPosition().angle() > 270);
		// Cell state type 2 is the off-road kind the first test finds at (1, 1); there the speed
		// settles at four fifths of full speed, with integer division, so 25 would give 20.
		car.replaceObstacle(track.lookupCellAt(car.getCenter()), unnamed.DriverState.ofType(2));
		for (int i = 0; i < 40; i++) {
			car.requestSteer();
			step(car, null);
		}
		assertEquals(car.getTrackLength() * 4 / 5, car.getHeight());
	}

	@Test
	public void eachPickupIdGivesItsOwnLevelInItsGroup() throws Exception {
		// Each row holds a pickup id, its expected group and its expected level.
		int[][] idGroupLevel = { { 9, 3, 0 }, { 10, 3, 1 }, { 13, 2, 0 }, { 15, 2, 2 }, { 17, 1, 0 }, { 103, 4, 0 } };
		for (int i = 0; i < idGroupLevel.length; i++) {
			int[] info = Vehicle.powerupInfo((byte) idGroupLevel[i][0]);
			assertEquals("group of " + idGroupLevel[i][0], idGroupLevel[i][1], info[0]);
			assertEquals("level of " + idGroupLevel[i][0], idGroupLevel[i][2], info[1]);
		}
	}

	private static Segment2 at(int x, int y) {
		// A segment of zero length, standing for a single corner point.
		return new Segment2(new Point(x, y), new Point(x, y));
	}

	@Test
	public void aRoadOfShortTilesGetsACheckpointOnEveryTile() throws Exception {
		// Six tiles 40 long in a row: each tile's corner lies 50 from the checkpoint before it.
		SpatialGrid grid = new SpatialGrid(400, 200, 200);
		// Tile i spans x 40i to 40i + 40 and y 0 to 60; its path segment runs 40 to the right from
		// the tile's centre.
		Segment[] path = new Segment[6];
		for (int i = 0; i < path.length; i++) {
			int x = 40 * i;
			Tile tile = new Tile(null, x, 0, 40, 60, DriverState.ofType(1), DriverState.ofType(1));
			tile.setCorners(new Segment2[] { at(x + 40, 60), at(x, 60) }, new Segment2[] { at(x, 0), at(x + 40, 0) });
			tile.notifyObjects(grid);
			path[i] = new Segment(new Point(x + 20, 30), new Point(x + 60, 30), new RailPoint());
		}
		RaceTracker tracker = new RaceTracker();
		tracker.loadSprites();
		tracker.buildTrack(new PathRing(0, path), grid);
		// One checkpoint per tile gives six.
		assertEquals(6, ((ObjectVector) GamePhone.get(tracker, "racers")).elementCount);
	}

	/** Moves the car 8 units on along the ring, pointing the way it goes, and lets the tracker look. */
	private static void follow(RaceCar car, PathRing ring, int[] segment, RaceTracker tracker) {
		Point from = car.getCenter();
		Segment2 line = new Segment2(new Point(), new Point());
		// Projects the car onto the current segment and moves on 8 << 6 = 512, the 8 units of the
		// comment above in a scale of 64 per unit.
		Point to = ring.advanceAlong(ring.pointOnPath(from, segment[0], 2, line), segment[0], 8L << 6, line);
		// The caller's one-element array carries the segment index from one call to the next.
		segment[0] = ring.advanceIfCloser(to, segment[0]);
		car.placeOnGrid(to.getX(), to.getY(), new Vector2(from, to).angle());
		tracker.update();
	}

	@Test
	public void checkpointsCountOneByOneInOrderAndTheFinishingOrderFollowsTheLine() throws Exception {
		RaceCar player = player();
		TrackLoader track = load("grass_track1.m", player);
		RaceTracker tracker = track.getTrackRenderer();
		// Two laps, as the lap count of 2 at the end checks.
		tracker.init(6, player, track.getTrackedCars());
		tracker.beginLap(2);
		PathRing ring = track.toArray()[track.toArray().length / 2];
		// A car put two tiles ahead has skipped a checkpoint, so nothing counts.
		Point[] ahead = tracker.nextSegment(tracker.nextSegment(tracker.getCarSegment(player))).getCorners();
		Point start = new Point(player.getCenter());
		// The car is put at the midpoint of corners 0 and 2 of the segment two ahead.
		player.placeOnGrid((ahead[0].getX() + ahead[2].getX()) / 2, (ahead[0].getY() + ahead[2].getY()) / 2, 0);
		tracker.update();
		assertEquals(0, tracker.getLapOffset(player));

		// An opponent runs its two laps first, then the player: each checkpoint counts once, in turn.
		RaceCar rival = (RaceCar) track.getTrackedCars().firstElement();
		int[] segment = { ring.nearestSegment(rival.getCenter()) };
		// Capped at 5000 steps; the rival finishes first, which makes the player second.
		for (int i = 0; i < 5000 && !tracker.hasPassed(1); i++) {
			follow(rival, ring, segment, tracker);
		}
		assertTrue(tracker.hasPassed(1));
		player.placeOnGrid(start.getX(), start.getY(), 0);
		segment[0] = ring.nearestSegment(start);
		int counted = 0;
		int lapOne = 0;
		for (int i = 0; i < 5000 && !tracker.hasPassed(0); i++) {
			follow(player, ring, segment, tracker);
			int now = tracker.getLapOffset(player);
			// A step may add at most one checkpoint.
			assertTrue(now == counted || now == counted + 1);
			counted = now;
			if (tracker.getLap(player) == 0) {
				lapOne = counted;
			}
		}
		assertTrue(tracker.hasPassed(0));
		assertEquals(2, tracker.getLap(player));
		// lapOne is the last count while on lap 0, so each lap has lapOne + 1 checkpoints: lapOne
		// 11 gives 24 for two laps.
		assertEquals(2 * (lapOne + 1), counted);
		assertEquals(2, tracker.getRank());
	}
}
