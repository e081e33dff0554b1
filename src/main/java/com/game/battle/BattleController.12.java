package com.game.battle;

import com.app.gfx.Gfx;
import com.app.gfx.ImageReader;
import com.app.gfx.ObjectList;
import com.game.ui.Graphics;
import com.game.ui.Image;
import dream.Game;

import java.io.IOException;

// Battle screen controller: number drawing, unit selection, action menus and turn changes.
public final class BattleController {
	public static boolean paused;
	public Image cameraView;
	public Image iconImage;
	public boolean autoMode = false;
	public static long frameTick;
	public static boolean battleOver;
	private static ObjectList actors;
	public static ObjectList messageList;
	private boolean frontSide;
	private ObjectList enemies;

	private ObjectList enemyList;

	private int idleTimer;

	private int actionMode = 5;
	private boolean counterFlag;
	private Image buttonImage;

	private boolean attackLocked;

	public final void drawTiles(Graphics g, int table, int x, int y, int mode, int style) {
		// The clip is saved here and restored at the end, so drawing digits never changes the
		// caller's clip.
		int[] clip = { g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight() };

		byte[] digits = Gfx.toDigits(table);
		switch (mode) {
			case 1:
				// Mode 1 centres the number on x. For example, three digits give a width of 3*7/2
				// = 10, so drawing starts at x - 10.
				int width = digits.length * 7 / 2;
				int offsetX = 0;
				for (int k = 0; k < digits.length; k++) {
					int dx = x + offsetX - width;
					int dy = y - 6;
					// Digit 0 starts at 0 and digit 1 at 8, with width 5. Digits from 2 up start
					// at (d-2)*8+13, so 2 is at 13 and 3 is at 21.
					int srcx = digits[k] << 3;
					int w = 8;
					if (digits[k] == 1)
						w = 5;
					if (digits[k] > 1)
						srcx = (digits[k] - 2 << 3) + 13;
					// The style picks the strip row: 0 uses y 11, 1 uses y 22, 2 uses y 0. Any
					// other style draws nothing but still advances.
					if (cameraView != null)
						switch (style) {
						case 0:
							Gfx.drawSprite(g, cameraView, dx, dy, srcx, 11, w, 11);
							break;
						case 1:
							Gfx.drawSprite(g, cameraView, dx, dy, srcx, 22, w, 11);
							break;
						case 2:
							Gfx.drawSprite(g, cameraView, dx, dy, srcx, 0, w, 11);
							break;
						}
					offsetX = (digits[k] == 1) ? (offsetX + 4) : (offsetX + 7);
				}
				break;
			case 0:
				int x0 = 0;
				for (int k = 0; k < digits.length; k++) {
					int dx = x + x0;
					// Mode 0 is left-aligned. For example, digit 3 maps to (3-1)*7+46 = 60. Digits
					// 1 and 0 use fixed cells at 48 and 109.
					int srcx = (digits[k] - 1) * 7 + 46;
					int w = 7;
					if (digits[k] == 1) {
						srcx = 48;
						w = 5;
					}
					if (digits[k] == 0)
						srcx = 109;
					if (this.iconImage != null) {
						Gfx.drawSprite(g, iconImage, dx, y, srcx, 74, w, 10);
					}
					x0 = (digits[k] == 1) ? (x0 + 5) : (x0 + 6);
				}
				break;
			case 2:
				x0 = 0;
				for (int k = 0; k < digits.length; k++) {
					// Sprite entries are looked up with Game.levelBase added to the digit.
					short[] X = Game.spriteTable[digits[k] + Game.levelBase];
					Gfx.drawSprite(g, this.iconImage, x + x0, y, X[0], X[1], X[2], X[3]);
					x0 += ((digits[k] == 1) ? 5 : ((digits[k] == 2) ? 7 : 8));
				}
				break;
		}
		g.setClip(clip[0], clip[1], clip[2], clip[3]);
	}

	public final void onCombatantDown(int teamId) {
		for (int i = 0; i < actors.size(); i++) {
			Combatant v = (Combatant) actors.get(i);
			// Only the first living member of the team is knocked down.
			if (v.dead || v.stats.teamId != teamId)
				continue;

			v.stats.hp = 0;
			messageList.clear();
			showMessage(true, v);
			showMessage(true, "倒下了 ！", 0, 0);
			break;
		}
	}

	public final void beginAction(int teamId, int delay, int action) {
		this.autoMode = true;
		for (int i = 0; i < actors.size(); ++i) {
			Combatant v = (Combatant) actors.get(i);
			// The first actor of the team is used, whether or not it is dead.
			if (v.stats.teamId != teamId)
				continue;

			v.timer = 0;
			v.delay = delay;
			addDamageText(v, !v.inFront, delay, 0);
			v.setState(6);
			if (action != 0) {
				v.skillActive = true;
				switch (action) {
				case 1:
					showDamageText(1, v);
					break;
				case 2:
					showDamageText(2, v);
					break;
				case 3:
					showDamageText(3, v);
					break;
				case 4:
					showDamageText(4, v);
					break;
				case 5:
					showDamageText(5, v);
					break;
				}
			}
			this.idleTimer = 2;
			v.timer = 0;
			break;
		}
	}

	public final void selectCombatant(int teamA, int teamB, int position) {
		Combatant actor = null;
		for (int i = 0; i < actors.size(); ++i) {
			Combatant v = (Combatant) actors.get(i);
			if (v.dead)
				continue;
			if (v.stats.teamId == teamA) {
				// A second living member of teamA aborts the selection. Any teamB actors seen
				// before it stay marked as targeted.
				if (actor != null)
					return;
				if (v.inFront) {
					this.frontSide = true;
					this.enemies.index = this.enemies.indexOf(v);
					actor = v;
				} else {
					this.frontSide = false;
					this.enemyList.index = this.enemyList.indexOf(v);
					actor = v;
				}
			}
			if (v.stats.teamId == teamB)
				v.targeted = true;
		}
		if (actor != null) {
			messageList.clear();
			chooseSkill(actor, position);
			actor.state = 3;
			actor.timer = 0;
			this.idleTimer = 1;
		}
	}

	public final void loadState(int wave, int teamId, int option) throws IOException {
		// An option outside 0..4 changes nothing.
		if (option < 0 || option > 4)
			return;

		Enemy2 v;
		for (int i = 0; i < this.enemies.size(); ++i) {
			v = (Enemy2) this.enemies.get(i);
			if (v.stats.teamId != teamId)
				continue;
			this.enemies.index = this.enemies.indexOf(v);
			v.selected = 0;
			v.slot = option;
			v.timer = 0;
			v.done = false;
			v.state = 0;
		}
		this.autoMode = true;
		// The image is read after the enemies were updated. If the read fails, they stay modified
		// and the mode is not set.
		ImageReader reader = new ImageReader("/ui.png");
		reader.setFlags(2);
		this.buttonImage = reader.toImage();
		this.actionMode = 0;
		this.idleTimer = 3;
		showCount(wave);
	}

	public final void drawCursor(int wave, int targetId, int index) {
		Enemy2 v;
		for (int i = 0; i < this.enemies.size(); ++i) {
			v = (Enemy2) this.enemies.get(i);
			if (v.target.teamId != targetId)
				continue;
			// An index out of range returns before the mode or timer changes.
			if (index >= v.target.options.size())
				return;
			this.enemies.index = this.enemies.indexOf(v);
			v.slot = index;
			v.timer = 0;
			v.done = false;
			v.state = 0;
			v.target.options.index = 0;
		}

		this.autoMode = true;

		this.actionMode = 6;

		this.idleTimer = 3;

		showCount(wave);

		resetPaging(((Enemy2) this.enemies.get(this.enemies.index)).target.options, 5);
	}

	public final void drawOverlay(int wave, int targetId, int itemId) {
		Enemy2 v;
		for (int i = 0; i < this.enemies.size(); ++i) {
			v = (Enemy2) this.enemies.get(i);
			if (v.target.teamId != targetId)
				continue;
			v.slot = -1;
			for (int j = 0; j < Game.itemList.size(); ++j) {
				int[] item = (int[]) Game.itemList.get(j);
				if (item[0] != itemId)
					continue;
				// There is no break, so a duplicate item id leaves the slot at the last match.
				v.slot = j;
			}
			if (v.slot == -1)
				return;

			this.enemies.index = this.enemies.indexOf(v);

			v.timer = 0;
			v.done = false;
			v.state = 0;

			Game.itemList.index = 0;
			break;
		}

		this.autoMode = true;

		this.actionMode = 4;

		this.idleTimer = 3;

		showCount(wave);
		resetPaging(Game.itemList, 5);
	}

	public final void chooseAction(int wave, int mode) {
		this.enemies.index = pickRandomTarget();
		Enemy2 v = (Enemy2) this.enemies.get(this.enemies.index);
		this.autoMode = true;
		// Mode -1 offers the whole back list and -2 the whole front list. Any other value is a
		// team id, and its first living member is used.
		if (mode == -1) {
			executeUnitAction(this.enemyList.size(), this.enemyList);
			v.pickIndex = this.enemyList.size();
			this.actionMode = 1;

			this.enemyList.index = 0;
		} else if (mode == -2) {
			executeUnitAction(this.enemies.size(), this.enemies);
			v.pickIndex = this.enemies.size();
			this.actionMode = 2;
		} else {
			for (int i = 0; i < actors.size(); ++i) {
				Combatant actor = (Combatant) actors.get(i);
				if (actor.dead || actor.stats.teamId != mode)
					continue;
				if (actor.inFront) {
					this.actionMode = 2;
					v.pickIndex = 1;
					v.slot = this.enemies.indexOf(actor);
					executeUnitAction(v.pickIndex, this.enemies);
					break;
				}
				this.actionMode = 1;
				this.enemyList.index = 0;
				v.pickIndex = 1;
				v.slot = this.enemyList.indexOf(actor);
				executeUnitAction(v.pickIndex, this.enemyList);
				break;
			}
		}

		this.idleTimer = 3;

		showCount(wave);
	}

	public final void setDelay(int effectLevel) {
		frameTick = 0L;
		battleOver = true;
		this.attackLocked = false;
		Game.effectLevel = effectLevel;
		releaseResources();
	}

}
