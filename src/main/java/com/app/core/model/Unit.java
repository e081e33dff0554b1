package com.app.core.model;

import com.app.gfx.Animation;
import com.app.gfx.ObjectList;
import javax.microedition.lcdui.Graphics;

public abstract class Unit {
	/**
	 * IDX_ID is 0, so these indices run from 0 to 7. Monster columns continue after
	 * IDX_DURATION.
	 */
	private static int IDX_ID;
	private static int IDX_SPEED = IDX_ID + 1;
	private static int IDX_ELEMENT = IDX_SPEED + 1;
	public static int IDX_STATUS = IDX_ELEMENT + 1;
	public static int IDX_MAX_HP = IDX_STATUS + 1;
	public static int IDX_POWER = IDX_MAX_HP + 1;
	public static int IDX_DEFENSE = IDX_POWER + 1;
	public static int IDX_DURATION = IDX_DEFENSE + 1;
	public int unitId;
	public int level;
	public int lv;
	public int posX;
	public int posY;
	public int targetX;
	public int targetY;
	public int[] path;
	public int curHp;
	public int maxMp;
	public int curMp;
	public int rage;
	public int dirX;
	public int dirY;
	public short[] stats;
	public boolean alive;
	public boolean flipped;
	public int imageId;
	public int spriteId;
	public int spawnX;
	public int spawnY;
	public int duration;
	public int frames;
	public int frameDelay;
	public int animTimer;
	public int animIndex;
	public int animEnd;
	public int maxMana;
	public int mana;
	public int counter;
	public byte state;
	public Animation animator;
	public ObjectList skills;
	public short flags = 0;
	public String label;
	public int[][][] frameData;
	public byte layer;
	public ObjectList effects;
	public int maxHp;
	public int attackPower;
	public int defense;
	public int hp;
	public int target;
	public int offsetX;
	public int offsetY;
	public int offsetZ;
	public byte skillFlag;
	public byte spawnFlag;
	private short minFlag = 0;
	private short midFlag = 1;
	private short lastFlag = (short) (midFlag + 1);
	/**
	 * The rectangle (map pixels) a map unit roams in, and how it moves: 0 stands still, 1 can be
	 * pushed by the player, 3 roams inside the rectangle (ObjectRenderRequest).
	 */
	public int left;
	public int top;
	public int right;
	public int bottom;
	public int moveMode;

	public abstract void render(Graphics g);

	public abstract String getName();

	public abstract void playPose(int pose);

	public abstract void onTurnEnd();

	public void onInit() {
	}

	/**
	 * The array is kept by reference, not copied. onInit runs before the stat fields are set.
	 * maxHp, attackPower and defense come from columns 4, 5 and 6.
	 */
	public final void init(short[] statsData) {
		stats = statsData;
		unitId = stats[IDX_ID];
		onInit();
		maxHp = stats[IDX_MAX_HP];
		hp = maxHp;
		attackPower = stats[IDX_POWER];
		defense = stats[IDX_DEFENSE];
		duration = stats[IDX_DURATION];

		// 7 is the idle value that SkillTable.apply tests against.
		skillFlag = 7;
		effects = new ObjectList();
		target = -1;
	}

	public final int getSpeed() {
		return stats[IDX_SPEED];
	}

	public final int getDuration() {
		return duration;
	}

	public final int getAttackPower() {
		return attackPower;
	}

	public final int getDefense() {
		return defense;
	}

	public final void resetSkillFlag() {
		skillFlag = 7;
	}

	public final void setPosition(int x, int y) {
		// The short casts wrap any coordinate outside -32768 to 32767.
		posX = (short) x;
		posY = (short) y;
	}

	/**
	 * Returns -1 and logs when the skill is absent. skills must already be built by onInit.
	 */
	public final int getSkillLevel(int skillId) {
		for (int i = 0; i < skills.size(); i++) {
			if (((int[])skills.get(i))[0] == skillId) {
				return ((int[])skills.get(i))[1];
			}
		}
		System.out.println("index out of " + getName() + "'s skillList");
		return -1;
	}

	public final int getMaxHp() {
		return maxHp;
	}

	public final int getMaxMana() {
		return maxMana;
	}

	/**
	 * The element 1 to 5 of the unit, column 2 (IDX_ELEMENT) of its row: a hero's role, a monster's
	 * element.
	 */
	public final int element() {
		return stats[IDX_ELEMENT];
	}

	/**
	 * The status a plain attack of the unit inflicts: 1 bleed to 5 paralysis, 7 (the idle
	 * skillFlag) none. Only monsters have one.
	 */
	public int attackStatus() {
		return 7;
	}
}
