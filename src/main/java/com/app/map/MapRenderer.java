/*
 * Runs the map view. loadMap builds the TileMap, the path finder and the list of units to draw,
 * and records in entries the spawn cells of every visited map. Each frame, render paints the
 * ground and object layers, the tint, the units sorted by posY and ticked once, the top layer and
 * the washes, with a quake offset applied and then undone. The movement tests isFree, findBlocker,
 * canPush and step share one box check against the collision grid and the units. Camera.x and
 * Camera.y are shared statics, set by focusOn and resetView.
 */
package com.app.map;

import com.app.core.map.MapEntry;
import com.app.core.model.Hero;
import com.app.core.model.Unit;
import com.app.gfx.Gfx;
import com.app.gfx.ObjectList;
import com.app.gfx.PathFinder;
import com.app.gfx.TileMap;
import com.game.view.Camera;
import dream.Game;
import javax.microedition.lcdui.Graphics;

/**
 * The map scene behind Game.renderer. It owns the TileMap of the current map and the units that
 * stand on it, draws both for the view at (Camera.x, Camera.y), and answers the collision tests of
 * the player's moves.
 * A map has six layers: 0 the ground tiles (type 1), 1 the collision grid (type 3, value 1 is a
 * wall), 2 and 3 the objects under the units, 4 the units (type-2 objects, handed to
 * game.enemies as ObjectRenderRequests while the map loads) and 5 what is drawn above the units.
 * Tiles are 16 px.
 */
public final class MapRenderer {
	private static final int[] LAYERS = { 0, 1, 2, 3, 4, 5 };
	/**
	 * The view size used for clipping, centring and clamping.
	 */
	private static final int VIEW_WIDTH = 240;
	private static final int VIEW_HEIGHT = 320;

	/**
	 * Column 1 of the map_des.att row of the loaded map (its column 0 is the map file name without
	 * path and extension, e.g. "0101").
	 */
	public static String currentStage = "";
	/**
	 * A sepia wash over the whole scene (palette mode).
	 */
	private static boolean paletteMode;

	public Game game;
	public TileMap map;
	public String currentMapName;
	/**
	 * Size of the map in pixels.
	 */
	public int width;
	public int height;
	/**
	 * The units drawn on the map, in drawing order (sorted by posY each frame).
	 */
	public ObjectList spawnList;
	/**
	 * One MapEntry per visited map: the cells of its enemies and which of them are beaten.
	 */
	public ObjectList entries;
	/**
	 * Light mode: Game draws a faded rect of lightColor / lightAlpha over the map when set.
	 */
	public boolean lightLayer;
	public int lightColor;
	public int lightAlpha;
	/**
	 * Night mode: a dark wash drawn over the scene.
	 */
	public boolean nightLayer;
	/**
	 * A wash of tintColor (0xAARRGGBB) over the tile layers, under the units.
	 */
	public boolean tintLayer;
	public int tintColor;
	/**
	 * Screen quake: running until its ticks are used up, started is set when it begins.
	 */
	public boolean effectRunning;
	public boolean effectStarted;
	private int quakePower;
	private int quakeTicks;
	private int quakePeriod;
	private int quakeCount;
	private Unit focus;
	private PathFinder finder;

	public MapRenderer(Game game) {
		this.game = game;
		spawnList = new ObjectList();
		entries = new ObjectList();
	}

	/**
	 * Loads map path from /map/map.JFS. The old map is released first; the units list starts
	 * anew with the player (standing) and the units the map put into game.enemies (at their spawn
	 * points), and the stage name is looked up in Game.levelTable.
	 */
	public final void loadMap(String path) {
		if (map != null)
			map.release();
		currentMapName = path;
		spawnList = new ObjectList();
		map = new TileMap(VIEW_WIDTH, VIEW_HEIGHT);
		// The map's roaming enemies are added to game.enemies as it loads. Every new map starts
		// from an empty list; one that still holds units is this map loaded again after a battle,
		// and those units (beaten, or waiting after an escape) stay instead of new copies.
		int units = game.enemies.size();
		map.load(path, LAYERS, null, null);
		// setSize cuts the list back to its old length, dropping what the load appended and
		// keeping the earlier units.
		if (units > 0)
			game.enemies.setSize(units);
		// The size in pixels comes from layer 0 in 16 px tiles, so 30 columns give 480 px.
		width = map.getWidth(0) << 4;
		height = map.getHeight(0) << 4;
		finder = new PathFinder(new byte[map.getHeight(1)][map.getWidth(1)]);

		if (game.player != null) {
			// The player goes back to map state before any enemy is added, so it is first in
			// spawnList until sortUnits reorders the list.
			game.player.setState(2);
			addHero(game.player);
		}
		for (int i = 0; i < game.enemies.size(); i++) {
			((ObjectRenderRequest) game.enemies.get(i)).reset();
			// addEntity runs after reset, so the hidden and done marks it may set are set last.
			addEntity((ObjectRenderRequest) game.enemies.get(i));
		}

		// The stage key is the text between the last '/' and the first '.', so a map file named
		// 0101 gives 0101. When no row matches, the previous currentStage stays.
		String name = path.substring(path.lastIndexOf('/') + 1, path.indexOf('.'));
		if (Game.levelTable != null) {
			for (int i = 0; i < Game.levelTable.length; i++) {
				if (Game.levelTable[i][0].equals(name)) {
					currentStage = Game.levelTable[i][1];
					break;
				}
			}
		}
	}

	/**
	 * A unit already on the map is not added twice.
	 */
	public final void addHero(Hero hero) {
		if (!spawnList.contains(hero))
			spawnList.add(hero);
	}

	/**
	 * Puts a unit on the map (once). Its spawn cell (32 px cells) is recorded in the entry of this
	 * map; a unit whose cell is marked beaten there stays hidden and done.
	 */
	public final void addEntity(ObjectRenderRequest entity) {
		MapEntry entry = null;
		for (int i = 0; i < entries.size(); i++) {
			if (((MapEntry) entries.get(i)).name.equals(currentMapName)) {
				entry = (MapEntry) entries.get(i);
				break;
			}
		}
		if (entry == null) {
			entry = new MapEntry(currentMapName);
			entries.add(entry);
		}
		// The spawn cell comes from the unit's base position plus its box offset: a unit at 70, 40
		// with offset 0, 0 is in cell 2, 1.
		int col = (entity.baseX + entity.boxX) / 32;
		int row = (entity.baseY + entity.boxY) / 32;
		int slot = entry.indexOf(col, row);
		// An unknown cell takes the first free slot. When all SLOTS are used, the cell is not
		// recorded and this entry never hides the unit. A known cell whose flag is set hides the
		// unit.
		if (slot < 0) {
			slot = entry.indexOf(-1, -1);
			if (slot >= 0) {
				entry.points[slot][0] = col;
				entry.points[slot][1] = row;
			}
		} else if (entry.flags[slot]) {
			entity.hidden = true;
			entity.done = true;
		}
		if (!spawnList.contains(entity))
			spawnList.add(entity);
	}

	public final void removeActor(Unit unit) {
		spawnList.removeElement(unit);
	}

	/**
	 * Moves the view so the unit stands in its centre, kept inside the map (a map smaller than the
	 * view starts at 0).
	 */
	public final void focusOn(Unit unit) {
		focus = unit;
		// A unit at 100, 400 on a 480 x 640 map puts the view at 0 (100 - 120 clamped) and 240.
		// The lower clamps come last, so a map narrower than 240 px still starts at 0.
		Camera.x = unit.posX - (VIEW_WIDTH >> 1);
		Camera.y = unit.posY - (VIEW_HEIGHT >> 1);
		if (Camera.x > width - VIEW_WIDTH)
			Camera.x = width - VIEW_WIDTH;
		if (Camera.y > height - VIEW_HEIGHT)
			Camera.y = height - VIEW_HEIGHT;
		if (Camera.x < 0)
			Camera.x = 0;
		if (Camera.y < 0)
			Camera.y = 0;
	}

	/**
	 * Draws the map and its units for the current view. Every unit gets one tick (onTurnEnd) per
	 * frame; the unit standing right in front of the unit last centred on is marked flipped.
	 */
	public final void render(Graphics g) {
		// The origin is saved so that the quake offset lasts only this frame; it is restored at
		// the end.
		int viewX = Camera.x;
		int viewY = Camera.y;
		if (effectRunning) {
			effectStarted = true;
			quakeCount++;
			// The axis alternates every period frames. With period 3, counts 1 and 2 shift x,
			// counts 3 to 5 shift y and counts 6 to 8 shift x again.
			if ((quakeCount / quakePeriod) % 2 == 0)
				Camera.x += quakePower;
			else
				Camera.y += quakePower;
			if (quakeCount >= quakeTicks)
				effectRunning = false;
		}
		// Clamping comes after the quake, so the shake cannot show past the left or top edge.
		if (Camera.x < 0)
			Camera.x = 0;
		if (Camera.y < 0)
			Camera.y = 0;
		g.setClip(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
		map.paint(g, Camera.x, Camera.y);
		map.paintLayer(g, 2, Camera.x, Camera.y, VIEW_WIDTH, VIEW_HEIGHT);
		map.paintLayer(g, 3, Camera.x, Camera.y, VIEW_WIDTH, VIEW_HEIGHT);
		// The clip is set again before each overlay and each unit, so nothing drawn earlier limits
		// what follows.
		g.setClip(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
		if (tintLayer)
			Gfx.drawFadedRect(g, 0, 0, VIEW_WIDTH, VIEW_HEIGHT, tintColor & 0xFFFFFF, tintColor >>> 24);

		// Sorting first makes index i match findBlocker's one-based result for this frame.
		sortUnits();
		for (int i = 0; i < spawnList.size(); i++) {
			Unit unit = (Unit) spawnList.get(i);
			unit.onTurnEnd();
			if (focus != null && unit != focus)
				unit.flipped = findBlocker(focus, focus.imageId, 4) == i + 1;
			g.setClip(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
			unit.render(g);
		}

		map.paintLayer(g, 5, Camera.x, Camera.y, VIEW_WIDTH, VIEW_HEIGHT);
		g.setClip(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
		if (nightLayer)
			Gfx.drawFadedRect(g, 0, 0, VIEW_WIDTH, VIEW_HEIGHT, 0x000030, 144);
		if (paletteMode)
			Gfx.drawFadedRect(g, 0, 0, VIEW_WIDTH, VIEW_HEIGHT, 0x704214, 80);
		g.setClip(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
		Camera.x = viewX;
		Camera.y = viewY;
	}

	/**
	 * Shakes the view by power pixels, switching axis every period frames, for ticks frames.
	 */
	public final void startEffect(int power, int ticks, int period) {
		quakePower = power;
		quakeTicks = ticks;
		// A period of 0 or less becomes 1, so render never divides by zero.
		quakePeriod = period > 0 ? period : 1;
		quakeCount = 0;
		// effectStarted becomes true on the first frame render draws with the shake.
		effectStarted = false;
		effectRunning = true;
	}

	/**
	 * Plain view: origin 0, 0 and no palette wash.
	 */
	public static void resetView() {
		Camera.x = 0;
		Camera.y = 0;
		paletteMode = false;
	}

	public static void applyPalette() {
		paletteMode = true;
	}

	/**
	 * Drops the night and tint washes.
	 */
	public final void clearLayers() {
		nightLayer = false;
		tintLayer = false;
	}

	/**
	 * Drops the light wash and puts the units in drawing order.
	 */
	public final void refreshLayout() {
		lightLayer = false;
		sortUnits();
	}

	/**
	 * Sorts the units by posY, so lower units are drawn over higher ones.
	 */
	private void sortUnits() {
		for (int i = 1; i < spawnList.size(); i++) {
			// Insertion sort by swapping neighbours. It keeps units with equal posY in their order
			// and costs little on a list that is already nearly sorted, as it is from frame to
			// frame.
			for (int j = i; j > 0 && ((Unit) spawnList.get(j - 1)).posY > ((Unit) spawnList.get(j)).posY; j--)
				spawnList.swap(j - 1, j);
		}
	}

	public final void applyLightMode() {
		lightLayer = true;
		lightColor = 0xFFF0C0;
		lightAlpha = 64;
	}

	public final void applyNightMode() {
		nightLayer = true;
	}

	/**
	 * Map pixel x of the centre of column col.
	 */
	public static int gridX(int col) {
		// Column 3 gives 3 * 16 + 8 = 56.
		return (col << 4) + 8;
	}

	public static int gridY(int row) {
		return (row << 4) + 8;
	}

	/**
	 * Finds a path over the collision grid from the unit's cell to (col, row) and leaves it in
	 * unit.effects as {col, row} steps, the last entry being the first step (null when there is
	 * none).
	 */
	public static void findPath(Unit unit, int col, int row) {
		// The unit's cell is its pixel position divided by 16. The finder of Game.renderer is
		// used, so a map must have been loaded.
		unit.effects = Game.renderer.finder.findPath(unit.posX >> 4, unit.posY >> 4, col, row);
	}

	/**
	 * True when a w x h box at the unit's feet (centred on posX, bottom at posY), moved dist pixels
	 * in dir (0 down, 1 left, 2 right, 3 up), stays inside the map, on cells that are not walls and
	 * off every other visible unit that blocks.
	 */
	public final boolean isFree(Unit unit, int dist, int dir, int w, int h) {
		// The box is w wide centred on posX and h high ending at posY, then shifted. A unit at
		// 100, 200 with w 12 and h 5 moving 2 left checks x 92 to 103 and y 195 to 199.
		int x = unit.posX - w / 2 + stepX(dir, dist);
		int y = unit.posY - h + stepY(dir, dist);
		if (x < 0 || y < 0 || x + w > width || y + h > height)
			return false;
		// Every tile the box touches is tested; the - 1 keeps a box ending exactly on a tile
		// border from testing the next tile.
		for (int row = y >> 4; row <= (y + h - 1) >> 4; row++) {
			for (int col = x >> 4; col <= (x + w - 1) >> 4; col++) {
				if (!isTileFree(col, row))
					return false;
			}
		}
		for (int i = 0; i < spawnList.size(); i++) {
			if (blocks((Unit) spawnList.get(i), unit, x, y, w, h))
				return false;
		}
		return true;
	}

	/**
	 * The unit (index + 1 in spawnList) that a 12 x 5 box at the unit's feet runs into when moved
	 * dist pixels in dir, or 0 when none does.
	 */
	public final int findBlocker(Unit unit, int dir, int dist) {
		// This is the same 12 x 5 box that step gives isFree, but without the map and wall checks,
		// so it only reports units.
		int x = unit.posX - 6 + stepX(dir, dist);
		int y = unit.posY - 5 + stepY(dir, dist);
		for (int i = 0; i < spawnList.size(); i++) {
			if (blocks((Unit) spawnList.get(i), unit, x, y, 12, 5))
				return i + 1;
		}
		return 0;
	}

	/**
	 * A pushable unit (moveMode 1) moves 2 pixels in the pusher's facing when its own way is free.
	 */
	public final boolean canPush(Unit unit, int blocker) {
		// blocker is findBlocker's one-based result.
		Unit other = (Unit) spawnList.get(blocker - 1);
		if (!(other instanceof ObjectRenderRequest) || ((ObjectRenderRequest) other).moveMode != 1)
			return false;
		// The pushed unit's own 16 x 8 box must be free 2 px on in the pusher's facing; the pusher
		// itself is not moved here.
		if (!isFree(other, 2, unit.imageId, 16, 8))
			return false;
		other.posX += stepX(unit.imageId, 2);
		other.posY += stepY(unit.imageId, 2);
		return true;
	}

	/**
	 * The way ahead is blocked: the unit turns to dir and slips 2 pixels sideways when a gap opens
	 * within 8 pixels on one side, so it slides round the corners of walls. A unit in the way
	 * (an NPC) stops it in front of him, where confirm talks to him.
	 */
	public final void step(Unit unit, int dir) {
		unit.imageId = dir;
		// A unit ahead ends the move at once with no sliding, so the mover stays facing it.
		if (findBlocker(unit, dir, 2) > 0)
			return;
		// For vertical moves the sides are left (1) and right (2); for horizontal moves they are
		// up (3) and down (0).
		int side1 = dir == 0 || dir == 3 ? 1 : 3;
		int side2 = dir == 0 || dir == 3 ? 2 : 0;
		// Offsets of 2, 4, 6 and 8 px are tried, nearest first. At each offset, side1 is tried
		// before side2 by moving the unit, testing the way ahead and moving it back, so posX and
		// posY are unchanged after each test.
		for (int shift = 2; shift <= 8; shift += 2) {
			int side = -1;
			unit.posX += stepX(side1, shift);
			unit.posY += stepY(side1, shift);
			if (isFree(unit, 2, dir, 12, 5))
				side = side1;
			unit.posX -= stepX(side1, shift);
			unit.posY -= stepY(side1, shift);
			if (side < 0) {
				unit.posX += stepX(side2, shift);
				unit.posY += stepY(side2, shift);
				if (isFree(unit, 2, dir, 12, 5))
					side = side2;
				unit.posX -= stepX(side2, shift);
				unit.posY -= stepY(side2, shift);
			}
			// Once a side opens, the unit moves only 2 px toward it in this call, and only if that
			// sideways step is free itself. When no offset opens, the unit does not move.
			if (side >= 0) {
				if (isFree(unit, 2, side, 12, 5)) {
					unit.posX += stepX(side, 2);
					unit.posY += stepY(side, 2);
				}
				return;
			}
		}
	}

	/**
	 * True when the cell is inside the collision grid and not a wall.
	 */
	public final boolean isTileFree(int col, int row) {
		// Cells outside the grid count as walls.
		if (col < 0 || row < 0 || col >= map.getWidth(1) || row >= map.getHeight(1))
			return false;
		return map.getTile(1, row, col) != 1;
	}

	/**
	 * Heroes and the enemies of the map (game.enemies, met by touching them) never block.
	 */
	private boolean blocks(Unit other, Unit unit, int x, int y, int w, int h) {
		if (other == unit || other instanceof Hero || game.enemies.contains(other))
			return false;
		if (other instanceof ObjectRenderRequest && ((ObjectRenderRequest) other).hidden)
			return false;
		// Each other unit blocks with a 16 x 8 box from 8 px left of posX and 8 px above posY, so
		// its bottom edge is at posY.
		return Gfx.intersects(x, y, w, h, other.posX - 8, other.posY - 8, 16, 8);
	}

	/**
	 * Directions follow the facing numbers: 1 left and 2 right move x, 3 up and 0 down move y, and
	 * any other value gives 0.
	 */
	private static int stepX(int dir, int dist) {
		if (dir == 1)
			return -dist;
		if (dir == 2)
			return dist;
		return 0;
	}

	private static int stepY(int dir, int dist) {
		if (dir == 3)
			return -dist;
		if (dir == 0)
			return dist;
		return 0;
	}
}
