/*
 * Loads a race level from a binary resource, holds the level's objects in typed lists plus a
 * SpatialGrid sized to the map, and updates and draws those objects each frame. loadLevel calls
 * reset and then parseLevel, which reads the stream in a fixed order: map size, background tile,
 * lane tiles, path rings, cars, track-renderer state, post chains with their walls, scattered
 * objects, and finally boundary walls around the map. Most objects are both kept in a list and
 * registered in every grid cell they overlap, so the collect methods and render only visit cells
 * near a query or the viewport. update moves items between lists and cells as their state changes.
 * render stores the visible cells in visibleObjects, and renderOverlay and renderForeground read
 * them, so render must run first in each frame.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

import com.lannolor.deathrace.Navigable;
import com.lannolor.deathrace.Opponent;
import com.lannolor.deathrace.RaceCar;
import com.lannolor.deathrace.RaceGame;
import com.lannolor.deathrace.RaceResult;
import com.lannolor.deathrace.RaceScene;

public final class TrackLoader {

	/**
	 * Wall colour pair used for post chains when colorIndex is 1; consecutive walls alternate
	 * between the two entries.
	 */
	private static final int[] sideColors = new int[] { 0xFF8B0000, 0xFFF1F1F1 };

	/**
	 * Wall colour pair used for post chains when colorIndex is 2.
	 */
	private static final int[] blackYellowColors = new int[] { 0xFF000000, 0xFFFFFF00 };

	/**
	 * Default wall colour pair, kept for any colorIndex other than 1 or 2.
	 */
	private static final int[] dualColors = new int[] { 0xFF404040, 0xFFE52C2C };

	/**
	 * Map width, read as the level's first short; reset sets it to 0. It sizes the grid, the
	 * background tiling and the boundary walls.
	 */
	private int width;

	/**
	 * Map height, read as the level's second short and used in the same places as width.
	 */
	private int height;

	/**
	 * One PathRing per path record, in file order. The element at elementCount / 2 orients the
	 * cars and builds the track renderer, so a level needs at least one ring.
	 */
	private ObjectVector tracks; // PathRing

	/**
	 * Sprites of object type 6, each also registered as a light in every cell it overlaps.
	 */
	private ObjectVector walls; // AnimatedSprite

	/**
	 * Sprites passed to addTrigger; update advances them and drops each one once it stops playing.
	 */
	private ObjectVector triggers; // AnimatedSprite

	/**
	 * LayerStacks built from post chains, kept sorted by the Y of their middle wall's centre,
	 * which is the order renderOverlay draws them in.
	 */
	private ObjectVector segments; // LayerStack

	/**
	 * Opponents added by addExtra; update drops each one once it is finished.
	 */
	private ObjectVector extras; // Opponent

	/**
	 * Created again for each level in parseLevel and set to null by reset, so the query and render
	 * methods need a loaded level.
	 */
	private SpatialGrid collisionGrid;

	/**
	 * The most recently constructed loader, returned by getInstance.
	 */
	private static TrackLoader instance;

	private RaceTracker trackRenderer;

	/**
	 * Items registered in grid cells as signs, through addHazard; update removes them from this
	 * list and from the cells once isDone is true.
	 */
	private ObjectVector pickups; // Navigable

	/**
	 * Items queued by addPickup, which are not in the grid; update moves each one to pickups once
	 * it becomes active.
	 */
	private ObjectVector hazards; // Navigable

	/**
	 * Every car in the race; parseLevel inserts the hostility-0 car at index 0 and appends the AI
	 * cars.
	 */
	private ObjectVector playerCars; // RaceCar

	/**
	 * AI cars and cars given to addCar; the hostility-0 car is not added here.
	 */
	private ObjectVector trackedCars; // RaceCar

	/**
	 * Driver logic for the cars in trackedCars; parseLevel and addCar append to both lists
	 * together.
	 */
	private ObjectVector effects; // DriverAi

	/**
	 * Scene objects sorted by ascending Y of their centre, which is the order render paints them
	 * in; each is also registered as a tree in its cells.
	 */
	private ObjectVector entities; // RaceScene

	/**
	 * Walls from post chains and from the map boundary, registered in their cells' car lists.
	 */
	private ObjectVector movingObjects; // RaceResult

	/**
	 * Copies of the background tile laid out over the whole map.
	 */
	private ObjectVector staticSprites; // Tile

	/**
	 * Lane tiles; parseLevel attaches to each one the path segments that start or end inside it.
	 */
	private ObjectVector obstacles; // Tile

	private com.lannolor.deathrace.RaceScreen game;

	/**
	 * Seeded from the clock, so random car-id draws differ from run to run.
	 */
	private static final Random random = new Random(System.currentTimeMillis());

	/**
	 * Allocates every list with an initial capacity and publishes itself as the instance. The grid
	 * is not created until a level is parsed.
	 */
	public TrackLoader(com.lannolor.deathrace.RaceScreen game) {
		this.game = game;
		staticSprites = new ObjectVector(50);
		obstacles = new ObjectVector(40);
		entities = new ObjectVector(100);
		movingObjects = new ObjectVector(50);
		pickups = new ObjectVector(20);
		hazards = new ObjectVector(20);
		playerCars = new ObjectVector(4);
		trackedCars = new ObjectVector(3);
		walls = new ObjectVector(100);
		triggers = new ObjectVector(10);
		segments = new ObjectVector(100);
		effects = new ObjectVector(3);
		tracks = new ObjectVector(50);
		extras = new ObjectVector(10);
		trackRenderer = new RaceTracker();
		instance = this;
	}

	/**
	 * Returns null until a loader has been constructed.
	 */
	public final static TrackLoader getInstance() {
		return (instance);
	}

	/**
	 * State is cleared before the resource is opened, so a missing path throws
	 * IllegalArgumentException and leaves an empty level. parseLevel prints its read errors and
	 * does not throw them, so a bad file can leave a partly loaded level.
	 */
	public final void loadLevel(String resourcePath, int colorIndex, RaceCar playerCar, byte[][] aiCarStats, byte[] carIds, int numAiCars) {
		reset();
		DataInputStream stream;
		InputStream raw = getClass().getResourceAsStream(resourcePath);
		if (raw == null) {
			throw (new IllegalArgumentException("Could not create stream from path: " + resourcePath));
		}
		stream = new DataInputStream(raw);
		parseLevel(stream, playerCar, colorIndex, aiCarStats, carIds, numAiCars);
		try {
			stream.close();
		} catch (IOException error) {
			error.printStackTrace();
		}
	}

	/**
	 * The handlers of background and lane tiles are cleared before the lists are emptied, which
	 * happens while the tiles can still be reached. Every list, the grid and the last visible-cell
	 * set are cleared. Each load stage ends by passing an amount to RaceGame.addClockTime, and
	 * this one passes 2.
	 */
	public final void reset() {
		width = 0;
		height = 0;
		if (collisionGrid != null) {
			collisionGrid.clear();
		}
		collisionGrid = null;
		int staticCount = staticSprites.elementCount;
		for (int i = 0; i < staticCount; ++i) {
			Tile s = (Tile) staticSprites.elementAt(i);
			s.clearHandler();
		}
		staticSprites.removeAllElements();
		int obstacleCount = obstacles.elementCount;
		for (int i = 0; i < obstacleCount; ++i) {
			Tile obstacle = (Tile) obstacles.elementAt(i);
			obstacle.clearHandler();
		}
		obstacles.removeAllElements();
		entities.removeAllElements();
		pickups.removeAllElements();
		hazards.removeAllElements();
		movingObjects.removeAllElements();
		walls.removeAllElements();
		triggers.removeAllElements();
		segments.removeAllElements();
		playerCars.removeAllElements();
		trackedCars.removeAllElements();
		effects.removeAllElements();
		tracks.removeAllElements();
		extras.removeAllElements();
		// visibleObjects stays null until render has run once.
		if (visibleObjects != null) {
			visibleObjects.removeAllElements();
		}
		RaceGame.addClockTime(2);
	}

	public final int getWidth() {
		return (this.width);
	}

	public final int getHeight() {
		return (this.height);
	}

	public final RaceTracker getTrackRenderer() {
		return (trackRenderer);
	}

	public final ObjectVector getEffects() {
		return (effects);
	}

	public final ObjectVector getTrackedCars() {
		return (trackedCars);
	}

	public final ObjectVector getPlayerCars() {
		return (playerCars);
	}

	/**
	 * Collects every other car whose squared centre distance is below maxDistance, so the limit
	 * must already be squared: to find cars within 100 units, pass 10000. A car exactly at the
	 * limit is left out, and out is cleared first.
	 */
	public final void collectCarsWithin(RaceCar reference, long maxDistance, ObjectVector out) {
		out.removeAllElements();
		Point referencePos = reference.getCenter();
		for (int i = 0; i < playerCars.elementCount; ++i) {
			RaceCar car = (RaceCar) playerCars.elementAt(i);
			if (car != reference) {
				Point carPos = car.getCenter();
				if (referencePos.distanceSquared(carPos) < maxDistance) {
					out.addElement(car);
				}
			}
		}
	}

	/**
	 * Insertion sort by Y: the entity goes before the first entry with a larger centre Y, so
	 * entities with equal Y keep their arrival order. For example, with Ys [10, 30] a new Y of 20
	 * goes to index 1. If the same entity is found earlier in the scan, it is not inserted again.
	 * Cell registration as a tree runs in every case.
	 */
	private void insertEntity(RaceScene entity) {
		Body body = (Body) entity;
		int newY = body.getCenter().getY();
		int count = entities.elementCount;
		boolean placed = false;
		for (int i = 0; i < count; ++i) {
			Body existing = (Body) entities.elementAt(i);
			if (existing == body) {
				placed = true;
				break;
			}
			int existingY = existing.getCenter().getY();
			if (newY < existingY) {
				placed = true;
				entities.insertElementAt(body, i);
				break;
			}
		}
		if (!placed) {
			entities.addElement(body);
		}
		ObjectVector cells = entity.collide(collisionGrid);
		int cellCount = cells.elementCount;
		for (int i = 0; i < cellCount; ++i) {
			ObjectPools cell = (ObjectPools) cells.elementAt(i);
			cell.addTree((RaceScene) entity);
		}
	}

	/**
	 * Appends to pickups and registers the item as a sign in every cell it overlaps. This makes it
	 * visible to collectEntityHits and to the sign drawing passes.
	 */
	private void addHazard(Navigable item) {
		pickups.addElement(item);
		ObjectVector cells = item.collide(collisionGrid);
		int cellCount = cells.elementCount;
		for (int i = 0; i < cellCount; ++i) {
			ObjectPools cell = (ObjectPools) cells.elementAt(i);
			cell.addSign(item);
		}
	}

	/**
	 * Queues the item outside the grid and calls select(0) on it. It becomes collidable only after
	 * update sees it active and moves it through addHazard.
	 */
	public final void addPickup(Navigable item, int lane) {
		hazards.addElement(item);
		item.select(0);
	}

	/**
	 * Registers the object in the car list of every cell it overlaps; collectMovingVisuals and
	 * render read those lists.
	 */
	private void addMovingObject(RaceResult object) {
		movingObjects.addElement(object);
		ObjectVector cells = object.collide(collisionGrid);
		int cellCount = cells.elementCount;
		for (int i = 0; i < cellCount; ++i) {
			ObjectPools cell = (ObjectPools) cells.elementAt(i);
			cell.addCar(object);
		}
	}

	/**
	 * The two corners from getBounds drive a rectangle query with the same true flag that render
	 * uses, and the wall is added as a light to each cell returned.
	 */
	private void addWall(AnimatedSprite wall, SpatialGrid grid) {
		walls.addElement(wall);
		Point[] bounds = wall.getBounds();
		Point topLeft = bounds[0];
		Point bottomRight = bounds[1];
		ObjectVector cells = grid.queryRect(topLeft.getX(), topLeft.getY(), bottomRight.getX(), bottomRight.getY(), true);
		int cellCount = cells.elementCount;
		for (int i = 0; i < cellCount; ++i) {
			ObjectPools cell = (ObjectPools) cells.elementAt(i);
			cell.addLight(wall);
		}
	}

	/**
	 * The sprite is started before it is listed, so the next update advance sees it playing.
	 */
	public final void addTrigger(AnimatedSprite sprite) {
		sprite.start();
		triggers.addElement(sprite);
	}

	/**
	 * Type tables are set up first, because the set*Edges calls below fill them. For each id, four
	 * records are read from its .edg resource, each holding a front point list and a back point
	 * list. Each list is prefixed by a signed byte count, so a list holds at most 127 points. An
	 * IOException skips the rest of that resource, but a missing resource throws
	 * IllegalArgumentException, which is not caught and ends the loop.
	 */
	public final void loadEdgeResources(byte[] resourceIds) {
		Tile.initTypeTables(resourceIds);
		for (byte resourceIndex = 0; resourceIndex < resourceIds.length; ++resourceIndex) {
			DataInputStream stream = null;
			try {
				byte resourceId = resourceIds[resourceIndex];
				String path = "/com/lannolor/deathrace/e" + resourceId + ".edg";
				// The path is absolute, so resolving it through String's class looks it up from
				// the classpath root.
				InputStream stream1 = path.getClass().getResourceAsStream(path);
				if (stream1 == null) {
					throw (new IllegalArgumentException("Could not create stream from path: " + path));
				}
				stream = new DataInputStream(stream1);
				for (int outerIndex = 0; outerIndex < 4; ++outerIndex) {
					Point[] surfacePoints;
					Point[] surface2Points;
					int surfaceLength = stream.readByte();
					surfacePoints = readPoints(stream, surfaceLength);
					int surface2Length = stream.readByte();
					surface2Points = readPoints(stream, surface2Length);
					Tile.setFrontEdges(resourceId, outerIndex, surfacePoints);
					Tile.setBackEdges(resourceId, outerIndex, surface2Points);
				}
				stream.close();
				RaceGame.addClockTime(2);
			} catch (IOException error) {
				error.printStackTrace();
			}
		}
	}

	/**
	 * Each section has its own try block, so a read error is printed and parsing goes on to the
	 * next section, which then reads from wherever the stream stopped. Between sections,
	 * RaceGame.addClockTime receives a fixed amount.
	 */
	private void parseLevel(DataInputStream stream, RaceCar playerCar, int colorIndex, byte[][] aiCarStats, byte[] carIds, int numAiCars) {
		try {
			width = stream.readShort();
			height = stream.readShort();
		} catch (IOException error) {
			error.printStackTrace();
		}
		// If the size read failed, width and height are still 0 here and the grid is built for an
		// empty map.
		collisionGrid = new SpatialGrid(width, height, 200);
		RaceGame.addClockTime(1);
		try {
			// A single tile record is copied across the map. The loops use <=, so the last row and
			// column reach past the edge: a width of 1000 with 128-wide tiles gives cols = 7 and 8
			// columns ending at 1024.
			Tile tileSprite = readSprite(stream, false, colorIndex);
			int tileWidth = tileSprite.getWidth();
			int tileHeight = tileSprite.getHeight();
			int cols = width / tileWidth;
			int rows = height / tileHeight;
			for (int row = 0; row <= rows; ++row) {
				for (int col = 0; col <= cols; ++col) {
					Tile tile = new Tile(tileSprite, col * tileWidth, row * tileHeight);
					staticSprites.addElement(tile);
					tile.notifyObjects(collisionGrid);
				}
			}
		} catch (IOException error) {
			error.printStackTrace();
		} catch (PowerupException error) {
			error.printStackTrace();
		}
		RaceGame.addClockTime(2);
		try {
			// A short count, followed by that many tile records that carry lane data.
			int obstacleCount = stream.readShort();
			for (short obstacleIndex = 0; obstacleIndex < obstacleCount; ++obstacleIndex) {
				Tile obstacle = readSprite(stream, true, colorIndex);
				obstacles.addElement(obstacle);
				obstacle.notifyObjects(collisionGrid);
			}
		} catch (IOException error) {
			error.printStackTrace();
		} catch (PowerupException error) {
			error.printStackTrace();
		}
		RaceGame.addClockTime(3);
		try {
			int queryIndex;
			// A byte count of path rings. Every lane tile allocates its per-path lists for this
			// count before any segment is attached.
			byte storageLength = stream.readByte();
			for (queryIndex = 0; queryIndex < obstacles.elementCount; ++queryIndex) {
				Tile obstacle = (Tile) obstacles.elementAt(queryIndex);
				obstacle.allocateLists(storageLength);
			}
			byte segmentIndex = 0;
			while (segmentIndex < storageLength) {
				// Each point is two shorts followed by two bytes that are skipped; every RailPoint
				// keeps its default state.
				int pointCount = stream.readByte();
				Point[] points = new Point[pointCount];
				RailPoint[] properties = new RailPoint[pointCount];
				int pointIndex = 0;
				while (pointIndex < pointCount) {
					short pointX = stream.readShort();
					short pointY = stream.readShort();
					points[pointIndex] = new Point(pointX, pointY);
					properties[pointIndex] = new RailPoint();
					stream.readByte();
					stream.readByte();
					++pointIndex;
				}
				Segment[] pathSegments = new Segment[pointCount];
				int index = 0;
				while (index < pointCount) {
					// Rings are closed: the last segment joins the last point back to the first,
					// so 4 points give 0-1, 1-2, 2-3 and 3-0.
					pathSegments[index] = new Segment(points[index], points[(index + 1) % pointCount], properties[index]);
					++index;
				}
				PathRing ring = new PathRing(segmentIndex, pathSegments);
				tracks.addElement(ring);
				// Lane tiles store this ring's segments under the key returned by getCount.
				int segmentId = ring.getCount();
				Segment[] segmentArray = ring.getSegments();
				int segmentIndexInRing = 0;
				while (segmentIndexInRing < segmentArray.length) {
					Segment segment = segmentArray[segmentIndexInRing];
					Point segmentStart = segment.getLine().getStart();
					Point segmentEnd = segment.getLine().getEnd();
					Enumeration items = obstacles.elements();
					while (items.hasMoreElements()) {
						Tile tile = (Tile) items.nextElement();
						// A segment is attached once for each endpoint inside a tile, so a segment
						// that starts and ends in the same tile is attached twice.
						if (tile.contains(segmentStart)) {
							tile.addItem(segmentId, segment);
						}
						if (tile.contains(segmentEnd)) {
							tile.addItem(segmentId, segment);
						}
					}
					++segmentIndexInRing;
				}
				++segmentIndex;
			}
		} catch (IOException error) {
			error.printStackTrace();
		}
		RaceGame.addClockTime(3);
		try {
			// Each car record is an id byte, x and y shorts, and a hostility byte. The heading
			// comes from the nearest segment of the middle ring; with 3 rings that is index 1, and
			// with 2 rings it is also index 1.
			byte carCount = stream.readByte();
			PathRing middlePath = (PathRing) tracks.elementAt(tracks.elementCount / 2);
			int aiSlot = 0;
			for (byte carIndex = 0; carIndex < carCount; ++carIndex) {
				byte carId = stream.readByte();
				short x = stream.readShort();
				short y = stream.readShort();
				byte hostility = stream.readByte();
				int nearest = middlePath.nearestSegment(x, y);
				Segment nearestSegment = middlePath.getSegment(nearest);
				int direction = nearestSegment.getLine().getBox().angle();
				RaceCar car;
				// a hostility of 0 marks the player's start position
				if (hostility == 0) {
					playerCar.placeOnGrid(x, y, direction);
					car = playerCar;
				} else {
					int carType = RaceCar.carTypeForId(carId);
					int[] image = com.lannolor.deathrace.SpriteTables.getImage(-1, carId);
					int[] frameInfo = com.lannolor.deathrace.SpriteTables.getFrameInfo(carId);
					car = new RaceCar(carId, carType, frameInfo[0], frameInfo[1], image[0], game);
					car.loadSprite(18);
					car.placeOnGrid(x, y, direction);
				}
				// aiCarStats rows are used in the order the hostile cars appear. A hostile car
				// beyond numAiCars, or a car with negative hostility, is built and reset but not
				// added to any list.
				if (hostility > 0 && aiSlot < numAiCars) {
					DriverAi ai = new DriverAi(hostility, car, game, this);
					car.setStats(aiCarStats[aiSlot]);
					car.setConfig(0, 0);
					car.setConfig(2, 0);
					car.setConfig(3, 0);
					// Integer division, so a stat of 85 gives 4. Stats are signed bytes, so values
					// above 127 come out negative.
					car.setConfig(1, aiCarStats[aiSlot][1] / 20);
					playerCars.addElement(car);
					trackedCars.addElement(car);
					effects.addElement(ai);
					++aiSlot;
				} else if (hostility == 0) {
					// The player car is kept at index 0 of playerCars whatever its position in the
					// file.
					playerCars.insertElementAt(car, 0);
				}
				car.reset();
			}
		} catch (IOException error) {
			error.printStackTrace();
		} catch (PowerupException error) {
			error.printStackTrace();
		}
		RaceGame.addClockTime(2);
		try {
			// The renderer is built from the same middle ring as the car headings and then reads
			// its own section from the stream.
			PathRing middlePath = (PathRing) tracks.elementAt(tracks.elementCount / 2);
			trackRenderer.buildTrack(middlePath, collisionGrid);
			trackRenderer.loadState(stream, collisionGrid);
		} catch (IOException error) {
			error.printStackTrace();
		}
		RaceGame.addClockTime(2);
		try {
			// A short count of post chains. Each chain is a short post count followed by x and y
			// shorts for each post, and every post uses the sprite tables of id 101.
			int treeCount = stream.readShort();
			for (int treeIndex = 0; treeIndex < treeCount; ++treeIndex) {
				short treeReadX;
				short treeReadY;
				int treeCtrlCount = stream.readShort();
				int treeType = Layer.typeFor((byte) 101);
				int[] treeImage = com.lannolor.deathrace.SpriteTables.getImage(-1, (byte) 101);
				int[] treeOffsets = com.lannolor.deathrace.SpriteTables.getOffsets((byte) 101);
				int[] treeFrameInfo = com.lannolor.deathrace.SpriteTables.getFrameInfo((byte) 101);
				Layer[] treeLayers = new Layer[treeCtrlCount];
				int treeLayerIdx;
				Sprite treeSprite;
				for (treeLayerIdx = 0; treeLayerIdx < treeCtrlCount; ++treeLayerIdx) {
					treeReadX = stream.readShort();
					treeReadY = stream.readShort();
					treeSprite = createSprite(treeImage[0], treeImage[1], (byte) 0);
					treeLayers[treeLayerIdx] = new Layer(treeReadX, treeReadY, treeType, treeOffsets[0], treeOffsets[1], treeFrameInfo[0], treeSprite);
				}
				int[] treeColorPair = dualColors;
				switch (colorIndex) {
					case 1 : {
						treeColorPair = sideColors;
						break;
					}
					case 2 : {
						treeColorPair = blackYellowColors;
						break;
					}
				}
				int treeColorIdx = 0;
				// A chain needs at least two points because the second layer is read here. It
				// yields one wall per adjacent pair of points, so n points give n-1 walls. Each
				// wall is drawn between the posts' rails and runs, for collisions, one post radius
				// to the side of the line through their centres.
				long treeSpan = treeLayers[0].getRadius() << 6;
				// The offset at post 0, taken perpendicular to the direction from post 0 to post
				// 1.
				Point sideStart = computeOffset(treeLayers[0], treeLayers[1], treeLayers[0], treeSpan);
				Wall[] treeWalls = new Wall[treeLayers.length - 1];
				for (treeLayerIdx = 0; treeLayerIdx < treeLayers.length - 1; ++treeLayerIdx) {
					Layer layerPrev = treeLayers[treeLayerIdx];
					Layer layerNext = treeLayers[treeLayerIdx + 1];
					// For the last pair, null makes computeOffset return null, and that value is
					// never used because the loop ends.
					Layer layerNextNext = treeLayerIdx + 2 >= treeLayers.length ? null : treeLayers[treeLayerIdx + 2];
					Point prevPt = sideStart;
					// Both ends of wall i are shifted along the perpendicular of segment i. The
					// start was computed in the previous step at post i, and this end is at post
					// i+1.
					Point nextPt = computeOffset(layerPrev, layerNext, layerNext, treeSpan);
					// This is the start point for the next wall, taken at post i+1 but
					// perpendicular to segment i+1.
					sideStart = computeOffset(layerNext, layerNextNext, layerNext, treeSpan);
					treeWalls[treeLayerIdx] = new Wall(layerPrev.getRail(), layerNext.getRail(), prevPt, nextPt, 0, 7, treeColorPair[treeColorIdx]);
					// The colours alternate: walls 0, 2 and 4 use the first entry, and walls 1 and
					// 3 use the second.
					treeColorIdx = (treeColorIdx + 1) % treeColorPair.length;
				}
				// Only the two end posts become entities; interior posts are reached only through
				// their LayerStacks.
				insertEntity(treeLayers[0]);
				insertEntity(treeLayers[treeLayers.length - 1]);
				for (treeLayerIdx = 0; treeLayerIdx < treeWalls.length; ++treeLayerIdx) {
					addMovingObject(treeWalls[treeLayerIdx]);
				}
				// Stacks are grouped by the quadrant of their wall's angle. Quadrants 1 and 2 are
				// prepended and 3 and 4 appended, and any other quadrant value drops the stack.
				// The buckets are then drained in order 1 to 4.
				ObjectVector[] quadPairs = new ObjectVector[4];
				quadPairs[0] = new ObjectVector(10);
				quadPairs[1] = new ObjectVector(10);
				quadPairs[2] = new ObjectVector(10);
				quadPairs[3] = new ObjectVector(10);
				int wallCount = treeWalls.length;
				for (treeLayerIdx = 0; treeLayerIdx < wallCount; ++treeLayerIdx) {
					int wallIdx = Math.min(treeLayerIdx, wallCount - 1);
					Wall wall = treeWalls[wallIdx];
					// Pairs post i and post i+1 with the wall between them.
					LayerStack stack = new LayerStack(treeLayers[treeLayerIdx], treeLayers[(treeLayerIdx + 1)], treeWalls[wallIdx]);
					int quad = Geometry.quadrant(wall.getAngle());
					int quadSlot;
					switch (quad) {
						default : {
							break;
						}
						case 1 :
						case 2 : {
							quadSlot = quad - 1;
							quadPairs[quadSlot].insertElementAt(stack, 0);
							break;
						}
						case 3 :
						case 4 : {
							quadSlot = quad - 1;
							quadPairs[quadSlot].addElement(stack);
						}
					}
				}
				for (treeLayerIdx = 0; treeLayerIdx < quadPairs.length; ++treeLayerIdx) {
					Enumeration enumPoll = quadPairs[treeLayerIdx].elements();
					while (enumPoll.hasMoreElements()) {
						LayerStack item = (LayerStack) enumPoll.nextElement();
						// Same sorted insertion as insertEntity, keyed on the centre Y of the
						// stack's middle wall, after which the stack is registered as a particle
						// in each cell that wall overlaps.
						ObjectVector stacks = segments;
						Wall wall = item.getMiddle();
						Point segStart = wall.getCenter();
						int segY = segStart.getY();
						int count = stacks.elementCount;
						boolean placed = false;
						for (int i = 0; i < count; ++i) {
							LayerStack existing = (LayerStack) stacks.elementAt(i);
							if (existing == item) {
								placed = true;
								break;
							}
							Wall existingWall = existing.getMiddle();
							Point exSegStart = existingWall.getCenter();
							int exSegY = exSegStart.getY();
							if (segY < exSegY) {
								placed = true;
								stacks.insertElementAt(item, i);
								break;
							}
						}
						if (!placed) {
							stacks.addElement(item);
						}
						Wall middleWall = item.getMiddle();
						ObjectVector sampled = middleWall.collide(collisionGrid);
						int idx = 0;
						while (idx < sampled.elementCount) {
							ObjectPools cell = (ObjectPools) sampled.elementAt(idx);
							cell.addParticle(item);
							++idx;
						}
					}
				}
			}
		} catch (IOException error) {
			error.printStackTrace();
		} catch (PowerupException error) {
			error.printStackTrace();
		}
		RaceGame.addClockTime(3);
		try {
			int objectCount;
			int byteIdx;
			// Both lists hold the same Byte objects. pickRandomByte draws from randSource without
			// replacement and refills it from randRing, so every id is used once per round. An
			// empty carIds makes a draw divide by zero, and that exception is not caught below.
			ObjectVector randRing = new ObjectVector();
			ObjectVector randSource = new ObjectVector();
			for (byteIdx = 0; byteIdx < carIds.length; ++byteIdx) {
				Byte n = new Byte(carIds[byteIdx]);
				randRing.addElement(n);
				randSource.addElement(n);
			}
			// Each record starts with a kind byte, and its object type picks the layout, which is
			// usually a transform byte, x and y shorts, and a trailing byte. Any other type reads
			// no further bytes for that record.
			objectCount = stream.readShort();
			for (byteIdx = 0; byteIdx < objectCount; ++byteIdx) {
				byte transform;
				short xPos;
				short yPos;
				byte kind = stream.readByte();
				switch (com.lannolor.deathrace.SpriteTables.getObjectType(kind)) {
					// The transform byte is skipped and the actor's id is drawn at random. The
					// result is registered as a sign through addHazard.
					case 1 : {
						byte rolled;
						rolled = pickRandomByte(randSource, randRing);
						stream.readByte();
						xPos = stream.readShort();
						yPos = stream.readShort();
						stream.readByte();
						Vehicle vehicle = createActor(rolled, xPos, yPos);
						addHazard(vehicle);
						break;
					}
					case 3 : {
						transform = stream.readByte();
						xPos = stream.readShort();
						yPos = stream.readShort();
						stream.readByte();
						int kindType = Building.typeFromId(kind);
						int[] imgRegion = com.lannolor.deathrace.SpriteTables.getImage(colorIndex, kind);
						int[] shadowRegion = com.lannolor.deathrace.SpriteTables.getRegionInfo(kind);
						int[] offsets = com.lannolor.deathrace.SpriteTables.getOffsets(kind);
						int[] frame = com.lannolor.deathrace.SpriteTables.getFrameInfo(kind);
						Sprite s = createSprite(imgRegion[0], imgRegion[1], transform);
						Building b = new Building(xPos, yPos, kindType, offsets[0], offsets[1], frame[0], frame[1], frame[2], s);
						// A first region entry of -1 means the kind has no overlay sprite.
						if (shadowRegion[0] != -1) {
							Sprite shadow = createSprite(shadowRegion[0], shadowRegion[1], transform);
							int[] sizeData = com.lannolor.deathrace.SpriteTables.getSizes(kind);
							b.placeOverlay(shadow, sizeData[0], sizeData[1]);
						}
						// Kinds 14 and 15 get a randomly drawn actor placed at the building's
						// centre as their owner.
						if (b.getKind() == 14 || b.getKind() == 15) {
							byte rolled = pickRandomByte(randSource, randRing);
							Point where = b.getCenter();
							b.setOwner(createActor(rolled, where.getX(), where.getY()));
						}
						insertEntity(b);
						break;
					}
					case 4 : {
						transform = stream.readByte();
						xPos = stream.readShort();
						yPos = stream.readShort();
						stream.readByte();
						int layerKind = Layer.typeFor(kind);
						int[] imgRegion = com.lannolor.deathrace.SpriteTables.getImage(colorIndex, kind);
						int[] shadowRegion = com.lannolor.deathrace.SpriteTables.getRegionInfo(kind);
						int[] offsets = com.lannolor.deathrace.SpriteTables.getOffsets(kind);
						int[] frame = com.lannolor.deathrace.SpriteTables.getFrameInfo(kind);
						Sprite s = createSprite(imgRegion[0], imgRegion[1], transform);
						Layer layer = new Layer(xPos, yPos, layerKind, offsets[0], offsets[1], frame[0], s);
						if (shadowRegion[0] != -1) {
							Sprite shadow = createSprite(shadowRegion[0], shadowRegion[1], transform);
							int[] sizeData = com.lannolor.deathrace.SpriteTables.getSizes(kind);
							layer.placeOverlay(shadow, sizeData[0], sizeData[1]);
						}
						insertEntity(layer);
						break;
					}
					case 5 : {
						transform = stream.readByte();
						xPos = stream.readShort();
						yPos = stream.readShort();
						stream.readByte();
						int obstacleKind;
						switch (kind) {
							case 60 : {
								obstacleKind = 2;
								break;
							}
							case 61 : {
								obstacleKind = 3;
								break;
							}
							case 62 : {
								obstacleKind = 4;
								break;
							}
							case 91 : {
								obstacleKind = 11;
								break;
							}
							case 92 : {
								obstacleKind = 12;
								break;
							}
							// Any other kind throws, and the catch below ends the whole object
							// section, so the remaining records are not read.
							default : {
								throw (new PowerupException("No roughbox type for id=" + kind));
							}
						}
						int[] imgRegion = com.lannolor.deathrace.SpriteTables.getImage(colorIndex, kind);
						int[] offsets = com.lannolor.deathrace.SpriteTables.getOffsets(kind);
						int[] frame = com.lannolor.deathrace.SpriteTables.getFrameInfo(kind);
						Sprite s = createSprite(imgRegion[0], imgRegion[1], transform);
						Obstacle obstacle = new Obstacle(xPos, yPos, obstacleKind, offsets[0], offsets[1], frame[0], frame[1], s);
						insertEntity(obstacle);
						break;
					}
					case 6 : {
						transform = stream.readByte();
						xPos = stream.readShort();
						yPos = stream.readShort();
						stream.readByte();
						int[] imgRegion = com.lannolor.deathrace.SpriteTables.getImage(colorIndex, kind);
						Sprite s = createSprite(imgRegion[0], imgRegion[1], transform);
						// Built with arguments -1, 4 and false and registered as a light through
						// addWall.
						AnimatedSprite wall = new AnimatedSprite(s, xPos, yPos, -1, 4, false);
						addWall(wall, collisionGrid);
						break;
					}
				}
			}
		} catch (IOException error) {
			error.printStackTrace();
		} catch (PowerupException error) {
			error.printStackTrace();
		}
		RaceGame.addClockTime(3);
		// Four edges, from (0,0) to (0,H) to (W,H) to (W,0) and back, close a wall loop around the
		// map rectangle.
		int maxX = width;
		int maxY = height;
		Point p0 = new Point(0L, 0L);
		Point p1 = new Point(0, maxY);
		Point p2 = new Point(maxX, maxY);
		Point p3 = new Point(maxX, 0);
		long step = 0x4b00L;
		addBoundarySegments(p0, p1, step);
		addBoundarySegments(p1, p2, step);
		addBoundarySegments(p2, p3, step);
		addBoundarySegments(p3, p0, step);
		RaceGame.addClockTime(1);
	}

	/**
	 * Splits the edge into walls of length step, and the last wall covers only what remains: an
	 * edge 2.5 steps long gives two full walls and one half wall. Each wall starts where the
	 * previous one ended. Reducing step in the loop also makes traveled land exactly on the total
	 * length.
	 */
	private void addBoundarySegments(Point start, Point end, long step) {
		Vector2 direction = new Vector2(start, end);
		Vector2 unit = direction.scaled(0x4b00L).divided(direction.length());
		Point current = start;
		long totalLength = direction.length();
		for (long traveled = 0; traveled < totalLength; traveled += step) {
			Point next;
			if (totalLength - traveled < step) {
				step = totalLength - traveled;
				unit = direction.scaled(step).divided(direction.length());
			}
			next = current.plus(unit);
			Wall wall = new Wall(current, next, 0, -1);
			addMovingObject(wall);
			current = next;
		}
	}

	/**
	 * A record is a type byte, a rotation byte, and x and y shorts. When info[2] is non-zero, each
	 * MIDP Sprite transform is replaced by its mirrored form: TRANS_NONE becomes TRANS_MIRROR,
	 * ROT180 becomes MIRROR_ROT180, ROT90 becomes MIRROR_ROT90, and any other value becomes
	 * MIRROR_ROT270.
	 */
	private Tile readSprite(DataInputStream stream, boolean hasLanes, int colorIndex) throws IOException, PowerupException {
		byte spriteType = stream.readByte();
		byte rotation = stream.readByte();
		short x = stream.readShort();
		short y = stream.readShort();
		int[] surfaceTypes = DriverState.residsFor(spriteType);
		byte rotationIndex = rotation;
		int[] info = com.lannolor.deathrace.SpriteTables.getImage(colorIndex, spriteType);
		if (info[2] != 0) {
			rotationIndex = (byte) (rotation == 0 ? 2 : (rotation == 3 ? 1 : (rotation == 5 ? 7 : 4)));
		}
		Sprite s = createSprite(info[0], info[1], rotationIndex);
		Tile tile = new Tile(s, x, y, s.getWidth(), s.getHeight(), DriverState.ofType(surfaceTypes[0]), DriverState.ofType(surfaceTypes[1]));
		if (hasLanes) {
			byte laneId = spriteType;
			// For colorIndex 2 and 3, the lane id is shifted down by 50 and 78 from the sprite
			// type before the edge tables are looked up.
			laneId = colorIndex == 2 ? (byte) (laneId - 50) : (colorIndex == 3 ? (byte) (laneId - 78) : laneId);
			// Uses the unmapped rotation: NONE, ROT90, ROT180 and ROT270 map to 0 to 3, and any
			// mirrored transform throws PowerupException.
			int orientation = rotation == 0 ? 0 : (rotation == 5 ? 1 : (rotation == 3 ? 2 : (rotation == 6 ? 3 : -1)));
			if (orientation == -1) {
				throw (new PowerupException("Wrong rotation id format"));
			}
			tile.loadFrontLanes(laneId, orientation);
			tile.loadBackLanes(laneId, orientation);
			// Corners are set only after both lane lists are loaded, because they are built from
			// those lists.
			tile.setCorners(tile.getFrontLanes(), tile.getBackLanes());
		}
		return (tile);
	}

	/**
	 * Keeps trackedCars and effects in step by appending the car and its track event together.
	 */
	public final void addCar(RaceCar car) {
		playerCars.addElement(car);
		trackedCars.addElement(car);
		effects.addElement(car.getTrackEvent());
	}

	/**
	 * Builds an AI car in the same way parseLevel does, with hostility 1, and stores the AI as the
	 * car's track event. The car is not listed; the caller passes it to addCar.
	 */
	public final RaceCar createCar(byte type, int x, int y, int direction, byte[] stats, int carIndex) throws PowerupException {
		int[] typeInfo = null;
		int carType = 0;
		carType = RaceCar.carTypeForId(type);
		typeInfo = com.lannolor.deathrace.SpriteTables.getImage(-1, type);
		int[] frameInfo = com.lannolor.deathrace.SpriteTables.getFrameInfo(type);
		int halfWidth = frameInfo[0];
		int halfHeight = frameInfo[1];
		RaceCar car = new RaceCar(type, carType, halfWidth, halfHeight, typeInfo[0], game);
		car.loadSprite(18);
		car.placeOnGrid(x, y, direction);
		DriverAi ai = new DriverAi(1, car, game, this);
		car.setStats(stats);
		car.setConfig(0, 0);
		car.setConfig(2, 0);
		car.setConfig(3, 0);
		car.setConfig(1, stats[1] / 20);
		car.setTrackEvent(ai);
		car.reset();
		return (car);
	}

	public final void addExtra(Opponent extra, Point spawn) {
		extras.addElement(extra);
		extra.moveTo(spawn);
	}

	/**
	 * Returns the centre of `to` moved perpendicular to the direction from `from` to `middle`. The
	 * move has length `distance`, within integer division. With no `middle` there is no direction,
	 * so it returns null.
	 */
	private static final Point computeOffset(Layer from, Layer middle, Layer to, long distance) {
		if (middle == null) {
			return (null);
		}
		Vector2 offset = new Vector2(from.getCenter(), middle.getCenter());
		Vector2 displacement = offset.perpendicular().scaled(distance).divided(offset.length());
		Point origin = to.getCenter();
		return (origin.plus(displacement));
	}

	/**
	 * Builds a Vehicle whose two stat values come from Vehicle.powerupInfo, drawn untransformed.
	 */
	private final Vehicle createActor(byte ownerId, int x, int y) throws PowerupException {
		int[] stats = Vehicle.powerupInfo(ownerId);
		int[] region = com.lannolor.deathrace.SpriteTables.getImage(-1, ownerId);
		int[] frameInfo = com.lannolor.deathrace.SpriteTables.getFrameInfo(ownerId);
		Sprite sprite = createSprite(region[0], region[1], (byte) 0);
		Vehicle actor = new Vehicle(x, y, frameInfo[0], stats[0], stats[1], sprite);
		return (actor);
	}

	/**
	 * Picks a uniform index with abs(nextInt) % size and removes that entry. For ids {3, 7}, the
	 * first call removes one id, and the second removes the other and then refills source from
	 * root.
	 */
	private static final byte pickRandomByte(ObjectVector source, ObjectVector root) {
		int abs = Geometry.absInt(random.nextInt());
		int i = abs % source.elementCount;
		byte value = ((Byte) source.elementAt(i)).byteValue();
		source.removeElementAt(i);
		if (source.elementCount == 0) {
			Geometry.copyMissing(root, source, true);
		}
		return (value);
	}

	/**
	 * Each point is an x short and a y short, and z is always 1.
	 */
	private static final Point[] readPoints(DataInputStream stream, int pointCount) throws IOException {
		Point[] points = new Point[pointCount];
		int idx = 0;
		while (idx < pointCount) {
			short x = stream.readShort();
			short y = stream.readShort();
			int z = 1;
			points[idx] = new Point(x, y, z);
			++idx;
		}
		return (points);
	}

	/**
	 * transform takes MIDP Sprite TRANS_* values.
	 */
	private static Sprite createSprite(int imageId, int frameId, byte transform) {
		Sprite sprite = RaceGame.createSprite(imageId);
		sprite.setFrame(frameId);
		sprite.setTransform(transform);
		return (sprite);
	}

	public final int getObstacleCount() {
		return (this.obstacles.elementCount);
	}

	/**
	 * Merges the entities (tree lists) of every cell the query overlaps into out, which is cleared
	 * first.
	 */
	public final void collectMovingObjects(RaceResult query, ObjectVector out) {
		ObjectVector cells = query.collide(collisionGrid);
		fillFromEntities(cells, out);
	}

	/**
	 * The rectangle query uses the false flag here, unlike the true flag in render and addWall.
	 */
	public final void collectWallObjects(Point min, Point max, boolean inByBoundingBox, ObjectVector out) {
		ObjectVector cells = collisionGrid.queryRect(min.getX(), min.getY(), max.getX(), max.getY(), false);
		fillFromEntities(cells, out);
	}

	/**
	 * Entities can span several cells, and copyMissing merges each cell's trees into out.
	 */
	private static final void fillFromEntities(ObjectVector cells, ObjectVector out) {
		out.removeAllElements();
		int cellCount = cells.elementCount;
		int cellIndex = 0;
		while (cellIndex < cellCount) {
			ObjectPools cell = (ObjectPools) cells.elementAt(cellIndex);
			ObjectVector trees = cell.getTrees();
			Geometry.copyMissing(trees, out, false);
			++cellIndex;
		}
	}

	/**
	 * Gathers both the walls (car lists) and the entities of the overlapped cells.
	 */
	public final void collectMovingVisuals(RaceResult query, ObjectVector out) {
		out.removeAllElements();
		ObjectVector cells = query.collide(collisionGrid);
		int cellCount = cells.elementCount;
		int cellIndex = 0;
		while (cellIndex < cellCount) {
			ObjectPools cell = (ObjectPools) cells.elementAt(cellIndex);
			ObjectVector cars = cell.getCars();
			Geometry.copyMissing(cars, out, false);
			// The solid bodies of a cell are its walls and its entities.
			Geometry.copyMissing(cell.getTrees(), out, false);
			++cellIndex;
		}
	}

	/**
	 * Only active signs are collected, each once, because of the contains check.
	 */
	public final void collectEntityHits(RaceResult query, ObjectVector out) {
		out.removeAllElements();
		ObjectVector cells = query.collide(collisionGrid);
		int cellCount = cells.elementCount;
		int cellIndex = 0;
		while (cellIndex < cellCount) {
			ObjectPools cell = (ObjectPools) cells.elementAt(cellIndex);
			ObjectVector signs = cell.getSigns();
			int signCount = signs.elementCount;
			for (int i = 0; i < signCount; ++i) {
				Navigable item = (Navigable) signs.elementAt(i);
				if (item.isActive() && !out.contains(item)) {
					out.addElement(item);
				}
			}
			++cellIndex;
		}
	}

	/**
	 * Reads the backing array directly and keeps file order.
	 */
	public final PathRing[] toArray() {
		PathRing[] result = new PathRing[tracks.elementCount];
		int index = tracks.elementCount;
		while (index-- > 0) {
			result[index] = (PathRing) tracks.elements[index];
		}
		return (result);
	}

	/**
	 * Returns the shared empty array for a null tile; a zero-length array cannot be changed by
	 * callers.
	 */
	public static final Segment2[] getSpriteRects(Tile sprite) {
		Segment2[] rects = EMPTY_ARRAY;
		if (sprite != null) {
			rects = sprite.getFrontLanes();
		}
		return (rects);
	}

	public static final Segment2[] getSpriteBounds(Tile sprite) {
		Segment2[] bounds = EMPTY_ARRAY;
		if (sprite != null) {
			bounds = sprite.getBackLanes();
		}
		return (bounds);
	}

	/**
	 * Looks only at the cell's decals and returns the first one that contains the point, or null.
	 */
	public final Tile findSpriteAt(Point pos) {
		ObjectPools cell = collisionGrid.getCell(pos.getX(), pos.getY());
		Tile sprite = findSpriteIn(cell.getDecals(), pos);
		return (sprite);
	}

	/**
	 * A surface from a decal wins. If there is no decal, or its surface is null, the first
	 * containing tile in the cell is used, and failing both it returns DriverState.ofType(-1).
	 */
	public final DriverState lookupCellAt(Point pos) {
		ObjectPools cell = collisionGrid.getCell(pos.getX(), pos.getY());
		Tile sprite = findSpriteIn(cell.getDecals(), pos);
		DriverState type = null;
		if (sprite != null) {
			type = sprite.surfaceAt(pos);
		}
		if (type == null) {
			if ((sprite = findSpriteIn(cell.getTiles(), pos)) != null) {
				return (sprite.surfaceAt(pos));
			}
			return (DriverState.ofType(-1));
		}
		return (type);
	}

	/**
	 * List order decides which tile is returned when several overlap the point.
	 */
	private static final Tile findSpriteIn(ObjectVector sprites, Point pos) {
		int spriteCount = sprites.elementCount;
		int spriteIndex = 0;
		while (spriteIndex < spriteCount) {
			Tile sprite = (Tile) sprites.elementAt(spriteIndex);
			if (sprite.contains(pos)) {
				return (sprite);
			}
			++spriteIndex;
		}
		return (null);
	}

	/**
	 * Each loop removes while it iterates, and decrements index so the element that shifts into
	 * the freed slot is not skipped. Entities that become active are removed from the list and
	 * their cells, queued items that become active move into the grid, and items reporting isDone
	 * leave it. Stopped triggers are dropped, and finished opponents are reset before removal.
	 */
	public final void update() {
		int index = 0;
		while (index < entities.elementCount) {
			RaceScene entity = (RaceScene) entities.elementAt(index);
			entity.update();
			if (entity.isActive()) {
				entities.removeElement(entity);
				ObjectVector cells = entity.collide(collisionGrid);
				int cellIndex = 0;
				while (cellIndex < cells.elementCount) {
					ObjectPools cell = (ObjectPools) cells.elementAt(cellIndex);
					cell.removeTree(entity);
					++cellIndex;
				}
				--index;
			}
			++index;
		}
		index = 0;
		while (index < hazards.elementCount) {
			Navigable item = (Navigable) hazards.elementAt(index);
			item.update();
			if (item.isActive()) {
				hazards.removeElement(item);
				addHazard(item);
				--index;
			}
			++index;
		}
		index = 0;
		while (index < pickups.elementCount) {
			Navigable item = (Navigable) pickups.elementAt(index);
			item.update();
			if (item.isDone()) {
				pickups.removeElement(item);
				ObjectVector cells = item.collide(collisionGrid);
				int cellIndex = 0;
				while (cellIndex < cells.elementCount) {
					ObjectPools cell = (ObjectPools) cells.elementAt(cellIndex);
					cell.removeSign(item);
					++cellIndex;
				}
				--index;
			}
			++index;
		}
		index = 0;
		while (index < triggers.elementCount) {
			AnimatedSprite surface = (AnimatedSprite) triggers.elementAt(index);
			surface.advance();
			if (!surface.isPlaying()) {
				triggers.removeElement(surface);
				--index;
			}
			++index;
		}
		index = 0;
		while (index < extras.elementCount) {
			Opponent opponent = (Opponent) extras.elementAt(index);
			opponent.update();
			if (opponent.isFinished()) {
				opponent.reset();
				extras.removeElement(opponent);
				--index;
			}
			++index;
		}
		trackRenderer.update();
	}

	/**
	 * The cells found by the last render. renderOverlay and renderForeground iterate them, so
	 * calling either before render fails.
	 */
	private ObjectVector visibleObjects;

	/**
	 * Negating the viewport offset gives the world rectangle: a viewport x of -300 gives left =
	 * 300. Every marking pass finishes before any painting. Then tiles, decals, lights and walls
	 * are painted cell by cell, entities over the whole list in Y order, and the track renderer
	 * last.
	 */
	public final void render(Graphics graphics, com.lannolor.deathrace.Viewport viewport) {
		int left = 0 - (viewport.getX());
		int top = 0 - (viewport.getY());
		int right = left + viewport.getWidth();
		int bottom = top + viewport.getHeight();
		ObjectVector cells = collisionGrid.queryRect(left, top, right, bottom, true);
		visibleObjects = cells;
		int cellIndex = 0;
		while (cellIndex < cells.elementCount) {
			ObjectPools cell = (ObjectPools) cells.elementAt(cellIndex);
			ObjectVector tiles = cell.getTiles();
			int tileIndex = 0;
			while (tileIndex < tiles.elementCount) {
				Tile tile = (Tile) tiles.elementAt(tileIndex);
				tile.markDirty();
				++tileIndex;
			}
			++cellIndex;
		}
		cellIndex = 0;
		while (cellIndex < cells.elementCount) {
			ObjectPools cell = (ObjectPools) cells.elementAt(cellIndex);
			ObjectVector decals = cell.getDecals();
			int decalIndex = 0;
			while (decalIndex < decals.elementCount) {
				Tile decal = (Tile) decals.elementAt(decalIndex);
				decal.markDirty();
				++decalIndex;
			}
			++cellIndex;
		}
		cellIndex = 0;
		while (cellIndex < cells.elementCount) {
			ObjectPools cell = (ObjectPools) cells.elementAt(cellIndex);
			ObjectVector cars = cell.getCars();
			int carIndex = 0;
			while (carIndex < cars.elementCount) {
				RaceResult car = (RaceResult) cars.elementAt(carIndex);
				car.markVisible();
				++carIndex;
			}
			++cellIndex;
		}
		cellIndex = 0;
		while (cellIndex < cells.elementCount) {
			ObjectPools cell = (ObjectPools) cells.elementAt(cellIndex);
			ObjectVector trees = cell.getTrees();
			int treeIndex = 0;
			while (treeIndex < trees.elementCount) {
				RaceScene tree = (RaceScene) trees.elementAt(treeIndex);
				tree.markVisible();
				++treeIndex;
			}
			++cellIndex;
		}
		cellIndex = 0;
		while (cellIndex < cells.elementCount) {
			ObjectPools cell = (ObjectPools) cells.elementAt(cellIndex);
			ObjectVector lights = cell.getLights();
			int lightIndex = 0;
			while (lightIndex < lights.elementCount) {
				AnimatedSprite light = (AnimatedSprite) lights.elementAt(lightIndex);
				light.requestPaint();
				++lightIndex;
			}
			++cellIndex;
		}
		cellIndex = 0;
		while (cellIndex < cells.elementCount) {
			ObjectPools cell = (ObjectPools) cells.elementAt(cellIndex);
			ObjectVector signs = cell.getSigns();
			int signIndex = 0;
			while (signIndex < signs.elementCount) {
				Navigable sign = (Navigable) signs.elementAt(signIndex);
				sign.markVisible();
				++signIndex;
			}
			++cellIndex;
		}
		cellIndex = 0;
		while (cellIndex < cells.elementCount) {
			ObjectPools cell = (ObjectPools) cells.elementAt(cellIndex);
			ObjectVector particles = cell.getParticles();
			int particleIndex = 0;
			while (particleIndex < particles.elementCount) {
				LayerStack particle = (LayerStack) particles.elementAt(particleIndex);
				// Stacks get the view rectangle here but are drawn later, in renderOverlay.
				particle.invalidate(left, top, right, bottom);
				++particleIndex;
			}
			++cellIndex;
		}
		cellIndex = 0;
		while (cellIndex < cells.elementCount) {
			ObjectPools cell = (ObjectPools) cells.elementAt(cellIndex);
			ObjectVector tiles = cell.getTiles();
			int tileIndex = 0;
			while (tileIndex < tiles.elementCount) {
				Tile tile = (Tile) tiles.elementAt(tileIndex);
				tile.paint(graphics);
				++tileIndex;
			}
			++cellIndex;
		}
		cellIndex = 0;
		while (cellIndex < cells.elementCount) {
			ObjectPools cell = (ObjectPools) cells.elementAt(cellIndex);
			ObjectVector decals = cell.getDecals();
			int decalIndex = 0;
			while (decalIndex < decals.elementCount) {
				Tile decal = (Tile) decals.elementAt(decalIndex);
				decal.paint(graphics);
				++decalIndex;
			}
			++cellIndex;
		}
		cellIndex = 0;
		while (cellIndex < cells.elementCount) {
			ObjectPools cell = (ObjectPools) cells.elementAt(cellIndex);
			ObjectVector lights = cell.getLights();
			int lightIndex = 0;
			while (lightIndex < lights.elementCount) {
				AnimatedSprite light = (AnimatedSprite) lights.elementAt(lightIndex);
				light.paint(graphics);
				++lightIndex;
			}
			++cellIndex;
		}
		cellIndex = 0;
		while (cellIndex < cells.elementCount) {
			ObjectPools cell = (ObjectPools) cells.elementAt(cellIndex);
			ObjectVector cars = cell.getCars();
			int carIndex = 0;
			while (carIndex < cars.elementCount) {
				RaceResult car = (RaceResult) cars.elementAt(carIndex);
				car.paintSprite(graphics);
				++carIndex;
			}
			++cellIndex;
		}
		cellIndex = 0;
		// Uses the whole sorted entity list rather than only the visible cells, so the painting
		// order follows Y.
		while (cellIndex < entities.elementCount) {
			RaceScene entity = (RaceScene) entities.elementAt(cellIndex);
			entity.paintSprite(graphics);
			++cellIndex;
		}
		trackRenderer.paint(graphics);
	}

	/**
	 * Draws opponents, then the sprites of signs in visible cells, then post-chain stacks in Y
	 * order. Finally it draws entities, except those with layer3 5 and kind-14 entities with
	 * layer3 1.
	 */
	public final void renderOverlay(Graphics graphics) {
		int idx;
		int idx2 = 0;
		while (idx2 < extras.elementCount) {
			Opponent obj = (Opponent) extras.elementAt(idx2);
			obj.paint(graphics);
			++idx2;
		}
		int idx3 = 0;
		while (idx3 < visibleObjects.elementCount) {
			ObjectPools cell = (ObjectPools) visibleObjects.elementAt(idx3);
			ObjectVector signs = cell.getSigns();
			int idx4 = 0;
			while (idx4 < signs.elementCount) {
				Vehicle vehicle = (Vehicle) signs.elementAt(idx4);
				vehicle.paintSprite(graphics);
				++idx4;
			}
			++idx3;
		}
		idx = 0;
		while (idx < segments.elementCount) {
			LayerStack slice = (LayerStack) segments.elementAt(idx);
			slice.draw(graphics);
			++idx;
		}
		idx = 0;
		while (idx < entities.elementCount) {
			RaceScene scene = (RaceScene) entities.elementAt(idx);
			if (!(scene.getLayer3() == 1 && scene.getKind() == 14)) {
				if (scene.getLayer3() != 5) {
					scene.paint(graphics);
				}
			}
			++idx;
		}
	}

	/**
	 * Draws entity overlays, then the full paint of signs in visible cells, then triggers, so
	 * triggers end up above everything drawn earlier in the frame.
	 */
	public final void renderForeground(Graphics graphics) {
		int idx = 0;
		while (idx < entities.elementCount) {
			RaceScene scene = (RaceScene) entities.elementAt(idx);
			scene.paintOverlay(graphics);
			++idx;
		}
		int mainIdx = 0;
		while (mainIdx < visibleObjects.elementCount) {
			ObjectPools cell = (ObjectPools) visibleObjects.elementAt(mainIdx);
			ObjectVector signs = cell.getSigns();
			int idx2 = 0;
			while (idx2 < signs.elementCount) {
				Vehicle vehicle = (Vehicle) signs.elementAt(idx2);
				vehicle.paint(graphics);
				++idx2;
			}
			++mainIdx;
		}
		int idx3 = 0;
		while (idx3 < triggers.elementCount) {
			AnimatedSprite trigger = (AnimatedSprite) triggers.elementAt(idx3);
			trigger.paint(graphics);
			++idx3;
		}
	}

	/**
	 * Shared zero-length result for getSpriteRects and getSpriteBounds when the tile is null.
	 */
	private static final Segment2[] EMPTY_ARRAY = new Segment2[0];
}
