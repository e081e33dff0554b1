/*
 * Builds a hero from its hero.att row and keeps its level, experience, equipment and skills in
 * step with the stats derived from them. The constructor copies the row and loads the sprite
 * sheet, and initialize resets everything to the row's starting values. refreshStats recomputes
 * the maxima from the base row, the level growth and the equipment, and addExp reruns it on every
 * level gained. addBattleExp and addSkillExp queue text lines that getLines hands out and clears.
 * setState switches the hero between map and battle and reloads its sheet.
 */
package com.app.core.model;

import com.app.gfx.Animation;
import com.app.gfx.ObjectList;
import com.app.gfx.SpriteSheet;
import javax.microedition.lcdui.Graphics;
import dream.Game;

/**
 * A party hero. Its base row comes from /script/hero.att (Game.heroData): 0 id, 1 speed, 2 role
 * (weapon type 1 to 5), 3 back row (1) or front row (0), 4 max HP, 5 attack power, 6 defense, 7
 * duration (the columns Unit.init reads), 8 starting level, 9 number of its /hero/NN.j10 sheet, 10
 * max MP, 11 to 16 three (skill row, level) pairs (-1 for none), 17 to 20 the growth per level of
 * max HP, max MP, attack power and defense, 21 its face cell, 22 to 24 its starting equipment and
 * 25 the experience per level a level needs.
 * The level is kept in lv and the experience towards the next level in exp; hp is the current
 * HP and mana / maxMana the current / maximum MP.
 */
public final class Hero extends Actor {
	/**
	 * These are column offsets into stats, chained from each other and from Unit's IDX_DURATION.
	 * With duration at column 7, levelOffset is 8, sheetOffset 9, mpOffset 10, skillOffset 11 and
	 * growthOffset 11 + 3 * 2 = 17.
	 */
	private static int roleOffset = 2;
	private static int rowOffset = roleOffset + 1;
	private static int levelOffset = IDX_DURATION + 1;
	private static int sheetOffset = levelOffset + 1;
	private static int mpOffset = sheetOffset + 1;
	private static int skillOffset = mpOffset + 1;
	private static int skillSlots = 3;
	private static int growthOffset = skillOffset + (skillSlots << 1);
	/**
	 * equipmentOffset is 17 + 5 = 22 and expOffset is 25. faceOffset, 17 + 4 = 21, is the column
	 * between the four growth columns and the equipment.
	 */
	private static int equipmentOffset = growthOffset + 5;
	private static int expOffset = equipmentOffset + 3;
	private static int faceOffset = growthOffset + 4;

	/**
	 * Experience towards the next level.
	 */
	public int exp;
	/**
	 * In the roster (Game.heroRoster).
	 */
	public boolean active;
	/**
	 * In the battle team (Game.dropCards).
	 */
	public boolean ready;
	/**
	 * Item id per slot: 0 weapon, 1 armour, 2 accessory. Negative ids are the default items of a
	 * slot (-1, -2, -3) and carry no stats.
	 */
	public int[] equipment;
	/**
	 * Where the hero is: 2 on the map, 3 in a battle (setState).
	 */
	public int mapState;
	/**
	 * Lines about the last level-ups, handed out once by getLines.
	 */
	private ObjectList news = new ObjectList();
	/**
	 * The damage the battle previewed for each skill slot.
	 */
	private int[] previews;

	/**
	 * The hero.att row is copied, so the save reader may overwrite stats without touching
	 * Game.heroData.
	 */
	public Hero(int id, int x, int y, int facing) {
		short[] row = null;
		for (int i = 0; i < Game.heroData.length; i++) {
			if (Game.heroData[i][0] == id) {
				row = new short[Game.heroData[i].length];
				System.arraycopy(Game.heroData[i], 0, row, 0, row.length);
				break;
			}
		}
		// loadAnimator below reads stats[sheetOffset], so it must come after init.
		init(row);
		// Until a map gives it another, the hero's map id is its own id.
		target = id;
		posX = x;
		posY = y;
		imageId = facing;
		skills = new ObjectList();
		// These are the default items of each slot. refreshStats skips negative ids, so a new hero
		// has only its base stats until initialize gives it the row's starting equipment.
		equipment = new int[] { -1, -2, -3 };
		loadAnimator();
	}

	/**
	 * Loads the hero's /hero/NN.j10 sheet; the loaders before a battle and a map release it.
	 */
	private void loadAnimator() {
		StringBuffer path = new StringBuffer("/hero/");
		// Sheet numbers below 10 get a leading zero, so sheet 7 loads /hero/07.j10 and sheet 12
		// loads /hero/12.j10.
		if (stats[sheetOffset] < 10)
			path.append('0');
		animator = new Animation(new SpriteSheet(path.append(stats[sheetOffset]).append(".j10").toString()));
	}

	/**
	 * Turns the hero into a fresh one: the starting level of its row, full HP and MP, the row's
	 * skills at their levels, its starting equipment and no experience.
	 */
	public final void initialize() {
		// init is run on the hero's own copied row, which resets the base values without reading
		// Game.heroData again.
		init(stats);
		target = unitId;
		lv = stats[levelOffset];
		exp = 0;
		equipment = new int[] { stats[equipmentOffset], stats[equipmentOffset + 1], stats[equipmentOffset + 2] };
		skills = new ObjectList();
		for (int i = 0; i < skillSlots; i++) {
			// A negative skill id in the row marks an empty slot. Each skill is kept as {skill id,
			// level, experience}, the form addSkillExp and setSkill use.
			if (stats[skillOffset + (i << 1)] >= 0) {
				skills.add(new int[] { stats[skillOffset + (i << 1)], stats[skillOffset + (i << 1) + 1], 0 });
			}
		}
		// refreshStats must follow the reset of lv and equipment, because it derives the maxima
		// from both; HP and MP are then filled to those maxima.
		refreshStats();
		hp = maxHp;
		mana = maxMana;
	}

	/**
	 * 2 puts the hero on the map, standing; 3 sends it into a battle, where the battle draws its
	 * own copy of the animation and the map leaves it out. (Unit.state is the hero's status, 2
	 * poisoned, and stays as it is.) The sheet is loaded again on each change and for each battle:
	 * the loaders release it before a battle and the battle releases its copy's sheet, which is the
	 * same one, at its end, while a party member who is not the player stays in state 3 between
	 * battles.
	 */
	public final void setState(int value) {
		// The sheet is reloaded when entering a battle, when none is loaded, or when the state
		// changes. A hero staying on the map (2 to 2) keeps its current animator.
		if (value == 3 || animator == null || value != mapState)
			loadAnimator();
		mapState = value;
		if (value == 2)
			playPose(0);
	}

	public final int getEquipment(int slot) {
		return equipment[slot];
	}

	public final int getRole() {
		return stats[roleOffset];
	}

	public final boolean isBackRow() {
		return stats[rowOffset] != 0;
	}

	/**
	 * Experience needed to leave the current level: the row's experience per level times the
	 * level, e.g. 20 at level 3 gives 60.
	 */
	public final int getNextExp() {
		return stats[expOffset] * lv;
	}

	/**
	 * Adds the stat changes of an equipment swap, in the order of the equipment table: max HP, max
	 * MP, attack power, defense, duration. Current HP and MP are kept within the new maxima.
	 */
	public final void applyStats(int[] delta) {
		// delta is the difference between the old and new item stats, so its values may be
		// negative. A swap can lower current HP and MP but never raises them.
		maxHp += delta[0];
		maxMana += delta[1];
		attackPower += delta[2];
		defense += delta[3];
		duration += delta[4];
		if (hp > maxHp)
			hp = maxHp;
		if (mana > maxMana)
			mana = maxMana;
	}

	/**
	 * Gives experience; every full getNextExp() raises the level by one.
	 */
	public final void addExp(int amount) {
		exp += amount;
		// The loop handles several levels from one gain. With 20 per level, level 1 and exp 0,
		// adding 70 spends 20 (level 2) and then 40 (level 3), leaving 10 toward the 60 level 3
		// needs. Each level-up reruns refreshStats, so the next step uses the new maxima, and
		// refills HP and MP.
		while (exp >= getNextExp()) {
			exp -= getNextExp();
			lv++;
			refreshStats();
			hp = maxHp;
			mana = maxMana;
		}
	}

	/**
	 * Gives the experience of a battle. Returns the level-up line for the results page, or null
	 * when no level was gained; the stat gains wait in getLines.
	 */
	public final String addBattleExp(int amount) {
		// The old values are kept so that the gains over all levels gained can be reported as
		// differences once addExp is done.
		int oldLevel = lv;
		int oldMaxHp = maxHp;
		int oldMaxMana = maxMana;
		int oldPower = attackPower;
		int oldDefense = defense;
		addExp(amount);
		if (lv == oldLevel)
			return null;
		// These four lines wait in news until getLines is called; the returned line goes straight
		// to the caller.
		news.add("生命上限 +" + (maxHp - oldMaxHp));
		news.add("法力上限 +" + (maxMana - oldMaxMana));
		news.add("攻击 +" + (attackPower - oldPower));
		news.add("防御 +" + (defense - oldDefense));
		return getName() + " 升到 " + lv + " 级！";
	}

	/**
	 * The lines gathered since the last call (stat gains, skill level-ups), each handed out once;
	 * an empty array when there are none.
	 */
	public final String[] getLines() {
		// The array is filled before news is cleared, so each line is returned exactly once.
		String[] lines = new String[news.size()];
		for (int i = 0; i < lines.length; i++)
			lines[i] = (String) news.get(i);
		news.clear();
		return lines;
	}

	/**
	 * Adds experience to the skill in slot; leaving level n needs 100 * (n + 1), and the level-up
	 * is announced through getLines.
	 */
	public final void addSkillExp(int slot, int exp) {
		int[] skill = (int[]) skills.get(slot);
		skill[2] += exp;
		// Leaving level 1 needs 200. A skill at level 1 with 150 experience that gains 100 reaches
		// 250 and drops to 50 at level 2, where 300 is needed next. Each level gained adds its own
		// line.
		while (skill[2] >= (skill[1] + 1) * 100) {
			skill[2] -= (skill[1] + 1) * 100;
			skill[1]++;
			news.add(Game.nameTable.getName(skill[0]) + " 升到 " + skill[1] + " 级");
		}
	}

	public final void setPreview(int slot, int value) {
		// The array is sized to the skill count and made again, all zeros, once a skill has been
		// added since. slot must be below skills.size().
		if (previews == null || previews.length < skills.size())
			previews = new int[skills.size()];
		previews[slot] = value;
	}

	/**
	 * The hero's face cell (hero.att column 21).
	 */
	public final int getIconIndex() {
		return stats[faceOffset];
	}

	/**
	 * index is the position in skills, not the skill id that setSkill matches on.
	 */
	public final void setSkillLevel(int index, int level) {
		((int[]) skills.get(index))[1] = level;
	}

	/**
	 * Sets the level of skill skillId, and teaches it at that level when the hero lacks it.
	 */
	public final void setSkill(int skillId, int level) {
		for (int i = 0; i < skills.size(); i++) {
			if (((int[]) skills.get(i))[0] == skillId) {
				((int[]) skills.get(i))[1] = level;
				return;
			}
		}
		// A newly taught skill starts with no experience.
		skills.add(new int[] { skillId, level, 0 });
	}

	/**
	 * Rebuilds max HP, max MP, attack power and defense from the base row, the growth per level
	 * above the starting one and the equipped items, then keeps current HP and MP within them.
	 */
	public final void refreshStats() {
		// levels counts the levels above the row's starting level. With a start at level 1 and HP
		// growth 10, level 4 adds 3 * 10 to the base max HP.
		int levels = lv - stats[levelOffset];
		maxHp = stats[IDX_MAX_HP] + levels * stats[growthOffset];
		maxMana = stats[mpOffset] + levels * stats[growthOffset + 1];
		attackPower = stats[IDX_POWER] + levels * stats[growthOffset + 2];
		defense = stats[IDX_DEFENSE] + levels * stats[growthOffset + 3];
		// Duration has no growth; it goes back to the base column and only items add to it.
		duration = stats[IDX_DURATION];
		for (int i = 0; i < equipment.length; i++) {
			// Items count only for non-negative ids and only once Game.dataTable is loaded. An id
			// without attributes adds nothing.
			if (equipment[i] >= 0 && Game.dataTable != null) {
				int[] values = Game.dataTable.getAttributes(equipment[i]);
				if (values != null) {
					maxHp += values[0];
					maxMana += values[1];
					attackPower += values[2];
					defense += values[3];
					duration += values[4];
				}
			}
		}
		// This only lowers HP and MP and never refills them; initialize and addExp refill them
		// themselves after calling this.
		if (hp > maxHp)
			hp = maxHp;
		if (mana > maxMana)
			mana = maxMana;
	}

	/**
	 * An item effect used outside battle: {type, mode, value, ...}. Type 1 restores HP and type 3
	 * MP, by value percent of the maximum when mode is 0 and by value otherwise. The stat boosts
	 * (types 5 to 7) only last in battle and do nothing here.
	 */
	public final void addEffect(int[] effect) {
		switch (effect[0]) {
		case 1:
			// Mode 0 is a percentage: 25 with max HP 200 restores 200 * 25 / 100 = 50. Multiplying
			// first keeps small percentages from being lost to integer division.
			if (effect[1] == 0)
				hp += maxHp * effect[2] / 100;
			else
				hp += effect[2];
			if (hp > maxHp)
				hp = maxHp;
			break;
		case 3:
			if (effect[1] == 0)
				mana += maxMana * effect[2] / 100;
			else
				mana += effect[2];
			if (mana > maxMana)
				mana = maxMana;
			break;
		default:
			break;
		}
	}

	public final String getName() {
		return Game.getResourceName(unitId, 0);
	}

	/**
	 * A hero in a battle is left out of the map.
	 */
	public final void render(Graphics g) {
		if (mapState != 3)
			super.render(g);
	}
}
