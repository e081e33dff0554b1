/*
 * Builds a battle enemy from its row in Game.enemyData. The constructor finds the row, loads a
 * sprite sheet (recoloured when the texture flag column is set), fills unit fields through init
 * and reads skill pairs. The same row then supplies rewards: experience, gold within a min–max
 * range and up to five item drops, several of them scaled by Game.canUse flags.
 */
package com.app.core.model;

import com.app.gfx.Animation;
import com.app.gfx.Gfx;
import com.app.gfx.ObjectList;
import com.app.gfx.SpriteSheet;
import javax.microedition.lcdui.Graphics;
import dream.Game;

public final class Monster extends Unit {
	private short[] data;
	private static int skillSlots = 3;
	/**
	 * Enemy columns after the unit ones are level 8, texture flag 9 and passive 10. Three skill
	 * id/level pairs fill 11 to 16, then come type 17, gold min 18 and max 19, and item/chance
	 * drop pairs from 21.
	 */
	private static int levelOffset = IDX_DURATION + 1;
	private static int textureFlagOffset = levelOffset + 1;
	private static int passiveOffset = textureFlagOffset + 1;
	private static int skillOffset = passiveOffset + 1;
	public static int typeOffset = skillOffset + (skillSlots << 1);
	private static int goldMinOffset = typeOffset + 1;
	private static int goldMaxOffset = goldMinOffset + 1;
	private static int dropChanceOffset = goldMaxOffset + 1;
	private static int dropTableOffset = dropChanceOffset + 1;

	private static String[][] colorIndices = { { "mon_mifeng001", "1" },
			{ "bet", "4" }, { "mon_xie001", "7" }, { "mon_she", "10" },
			{ "wolf", "12" }, { "mon_heiyiren001", "14" },
			{ "mon_mingjiang001", "14" }, { "mon_shanzei001", "16" },
			{ "mon_shanzeiwang001", "16" }, { "mon_mutouren", "19" },
			{ "mon_shouhushou", "20" } };

	public boolean stationary;

	public Monster() {
	}

	/**
	 * The last matching row wins and is kept by reference, not copied. An id with no row leaves
	 * data null, so the level read fails.
	 */
	public Monster(int monsterId) {
		for (int i = 0; i < Game.enemyData.length; i++) {
			if (Game.enemyData[i][0] == monsterId) {
				this.data = Game.enemyData[i];
			}
		}
		unitId = monsterId;

		// lv holds the level column and drives getExpReward.
		lv = data[levelOffset];

		if (data[textureFlagOffset] != 0) {
			// The shared flag is raised only around this SpriteSheet construction and lowered
			// right after it.
			Game.recolorSprites = true;

			animator = new Animation(new SpriteSheet(
					new StringBuffer()
							.append("/enemy/")
							.append(Game.getResourceName(unitId, spriteId))
							.append(".j10").toString(), getColorIndex()));
			Game.recolorSprites = false;
		} else {
			animator = new Animation(new SpriteSheet(
					new StringBuffer()
							.append("/enemy/")
							.append(Game.getResourceName(unitId, spriteId))
							.append(".j10").toString()));
		}

		init(data);
		onInit();

		if (data[passiveOffset] == 0)
			stationary = true;
	}

	/**
	 * The colour table index (Game.colorData) is the listed base plus the texture flag minus 1.
	 * For example, base 4 with flag 2 gives 5. Unlisted names give -1.
	 */
	private int getColorIndex() {
		for (int i = 0; i < colorIndices.length; i++) {
			if (Game.getResourceName(unitId, spriteId).equals(colorIndices[i][0])) {
				return Integer.parseInt(colorIndices[i][1])
						+ data[textureFlagOffset] - 1;
			}
		}
		return -1;
	}

	@Override
	public final void onInit() {
		// Slots whose id column is 0 or 1 are skipped; each kept skill is an {id, level} pair from
		// adjacent columns.
		skills = new ObjectList();
		for (int i = 0; i < skillSlots; i++)
			if (data[(skillOffset + (i << 1))] <= 1)
				continue;
			else {
				int[] skill = {data[(skillOffset + (i << 1))],
						data[(skillOffset + (i << 1) + 1)] };
				skills.add(skill);
			}
	}

	/**
	 * Each of five drop slots rolls 1 to 10000 against 100 times its chance column, divided by 4
	 * above stage level 5 and multiplied by 4 when Game.canUse(3). Example: chance 5 at stage 6
	 * with that flag gives 500, a 5% roll. Zero item ids never drop, and a repeated item raises
	 * its count instead of adding an entry.
	 */
	public final ObjectList rollDrops(int stageLevel) {
		ObjectList drops = new ObjectList();
		int rate = 1;
		if (stageLevel > 5) {
			rate = 4;
		}
		int ratio = 1;
		if (Game.canUse(3)) {
			ratio = 4;
		}

		for (int i = 0; i < 5; i++) {
			if (Gfx
					.randomRange(1, 10000) <= (100 * data[(dropTableOffset + (i << 1) + 1)])
					/ rate * ratio
					&& data[(dropTableOffset + (i << 1))] != 0) {
				int[] drop = {data[(dropTableOffset + (i << 1))], 1};
				boolean exists = false;
				for (int j = 0; j < drops.size(); j++) {
					if (((int[])drops.get(j))[0] == drop[0]) {
						((int[])drops.get(j))[1] += 1;
						exists = true;
					}
				}
				if (!exists) {
					drops.add(drop);
				}
			}
		}
		return drops;
	}

	@Override
	public final String getName() {
		// Description rows store the enemy id in column 1 and the name in column 0; with no match
		// a fixed string is returned.
		for (int i = 0; i < Game.enemyDescriptions.length; i++) {
			if (Integer.parseInt(Game.enemyDescriptions[i][1]) == unitId) {
				return Game.enemyDescriptions[i][0];
			}
		}
		return "无名氏";
	}

	@Override
	public final void render(Graphics g) {
		this.animator.draw(g, this.posX, this.posY);
	}

	@Override
	public final void playPose(int pose) {
	}

	/**
	 * Type 1 earns 60+3*lv and others earn 500+15*lv. With lv 10 that is 90 or 650,
	 * doubled when flag 2 is set.
	 */
	public final int getExpReward() {
		int rate = 2;
		if (!Game.canUse(2)) {
			rate = 1;
		}
		if (data[typeOffset] == 1) {
			return rate * (60 + 3 * lv);
		}

		return rate * (500 + 15 * lv);
	}

	@Override
	public final void onTurnEnd() {
	}

	/**
	 * Column 3 (IDX_STATUS) of the enemy row: the status its plain attack inflicts.
	 */
	@Override
	public final int attackStatus() {
		return data[IDX_STATUS];
	}

	public final int getGoldReward() {
		int rate = 1;
		if (Game.canUse(3)) {
			rate = 4;
		}
		short minValue = data[goldMinOffset];

		// Gold is the minimum plus a random 1–100 percent of the range, quadrupled when
		// Game.canUse(3). Example: min 10, max 30 and a roll of 50 give 20.
		int range = data[goldMaxOffset] - data[goldMinOffset];

		return rate * (minValue + range * Gfx.randomRange(1, 100) / 100);
	}
}
