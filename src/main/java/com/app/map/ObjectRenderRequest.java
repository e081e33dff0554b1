/*
 * Models a unit placed on the map that can roam inside a rectangle held in Actor's left, top,
 * right and bottom. setArea builds the rectangle around a point and calls reset, which recentres
 * the unit and restores its animator. onTurnEnd, run each map tick, walks a roaming unit one pixel
 * and then lets Actor advance. activate stops it when a battle begins, and render skips drawing
 * while hidden.
 */
package com.app.map;

import com.app.core.model.Actor;
import com.app.gfx.Animation;
import com.app.gfx.Gfx;
import javax.microedition.lcdui.Graphics;

/**
 * A unit standing on the map: an NPC, a map object or a roaming enemy. It roams in its rectangle
 * (Unit's left, top, right, bottom in map pixels) while moving is set and moveMode is 3. The
 * same rectangle is also kept as an origin (baseX, baseY) and half size (boxX, boxY), so baseX +
 * boxX, baseY + boxY is its spawn point whichever way it has walked.
 */
public final class ObjectRenderRequest extends Actor {
	/**
	 * As the map (TileMap) placed it: its object type, its sequence, its position in map pixels and
	 * the animation made for it.
	 */
	public int type;
	public int sequence;
	public int x;
	public int y;
	public Animation animation;
	public int baseX;
	public int baseY;
	public int boxX;
	public int boxY;
	public boolean moving;
	/**
	 * Width and height of frame 0 of its sequence.
	 */
	public int frameWidth;
	public int frameHeight;
	public boolean hidden;
	public boolean done;
	public boolean selected;
	public boolean pendingFlag;
	/**
	 * -2 marks the boss of a map.
	 */
	public int targetId;

	public ObjectRenderRequest() {
	}

	/**
	 * Roams within range pixels of (x, y), which becomes its spawn point.
	 */
	public final void setArea(int x, int y, int range) {
		// For x 100, y 50 and range 16 the rectangle is 84..116 by 34..66, and reset then puts the
		// unit back at 100, 50.
		left = x - range;
		right = x + range;
		top = y - range;
		bottom = y + range;
		reset();
	}

	/**
	 * Back to the spawn point, the centre of its rectangle.
	 */
	public final void reset() {
		// The loader before a battle drops the animators of the map's units; back on the map
		// each one gets the animation made for it again.
		if (animator == null)
			animator = animation;
		baseX = left;
		baseY = top;
		// Half sizes round down: left 0 and right 5 give boxX 2, so the spawn point is x 2 rather
		// than the exact centre.
		boxX = (right - left) / 2;
		boxY = (bottom - top) / 2;
		posX = baseX + boxX;
		posY = baseY + boxY;
	}

	/**
	 * A battle starts with it: it stops and waits for the outcome.
	 */
	public final void activate() {
		pendingFlag = true;
		moving = false;
	}

	public final String getName() {
		return label;
	}

	public final void render(Graphics g) {
		if (!hidden)
			super.render(g);
	}

	/**
	 * One map tick. A roaming unit walks one pixel in its facing, turns back at the edge of its
	 * rectangle and now and then (1 in 48) picks a new direction; then its animation moves on.
	 */
	public final void onTurnEnd() {
		if (moving && moveMode == 3 && !hidden) {
			if (Gfx.randomRange(1, 48) == 1)
				imageId = Gfx.randomRange(0, 3);
			// imageId serves as the facing: 0 steps down, 1 left, 2 right and any other value up.
			// At an edge the unit turns to the opposite facing instead of stepping, so it never
			// leaves a rectangle it started in.
			switch (imageId) {
			case 0:
				if (posY + 1 > bottom)
					imageId = 3;
				else
					posY++;
				break;
			case 1:
				if (posX - 1 < left)
					imageId = 2;
				else
					posX--;
				break;
			case 2:
				if (posX + 1 > right)
					imageId = 1;
				else
					posX++;
				break;
			default:
				if (posY - 1 < top)
					imageId = 0;
				else
					posY--;
				break;
			}
			playPose(1);
		}
		// Runs even for a hidden or still unit.
		super.onTurnEnd();
	}
}
