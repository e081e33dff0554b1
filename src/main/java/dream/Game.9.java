package dream;

import com.app.gfx.Gfx;
import com.app.gfx.KeyState;
import com.app.gfx.ObjectList;
import com.app.core.model.AttributeTable;
import com.app.core.model.Hero;
import com.app.core.model.Monster;
import com.app.core.model.SkillTable;
import com.app.core.model.Unit;
import com.app.core.ui.Callback;
import com.app.core.ui.DisplayHost;
import com.app.core.ui.Graphics;
import com.app.core.ui.Image;
import com.app.core.ui.InputDevice;
import com.app.core.world.RuleBoard;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class Game extends InputDevice implements Runnable {

	public static Graphics graphics;
	public static RuleBoard rules;
	public static KeyState input;
	public static short[][] enemyData;
	public static AttributeTable dataTable;
	public static ObjectList allCards;
	public static ObjectList cardPool;

	private static int savedMode;
	private static int previousMode;
	public static boolean extraFlag;
	public static boolean debugMode = false;
	public static int cornerIndex = 4;

	private static boolean[] buttonEnabled = new boolean[3];
	private static boolean[] buttonPressed = new boolean[Game.phaseCount];

	private static int flagDuration = 2;
	private static int[] flagTimers = new int[Game.phaseCount];

	public static int mode;
	private Image cachedImage;

	public Hero player;
	private ObjectList activeUnits;
	public ObjectList activeList;
	public ObjectList itemList;
	private ObjectList dropCards;

	private boolean confirmed;
	private Player midiPlayer;
	private long startTime2;
	private int animFrame;
	private int effectTimer;
	public boolean flagQ;
	public int selectedTab;
	private int maxActive = 3;

	private boolean musicEnabled;
	private boolean held;

	// Draws a signed number; align 8 lays the digits out leftwards from x, align 4 rightwards.
	private void drawNumber(int value, int x, int y, int align) {
		// Zero draws nothing, and so does any align other than 4 or 8.
		if (value == 0) { return; }

		int cursorX = x + 1;
		byte[] digits = Gfx.toDigits(Math.abs(value));

		// negative numbers use the second glyph row
		int rowOffset = (value < 0) ? 8 : 0;
		short[] glyph;

		// Digits go last to first, moving the cursor left by each glyph width; the 8-pixel sign
		// glyph ends up leftmost.
		if (align == 8) {
			for (int i = 0; i < digits.length; i++) {
				glyph = getSlotRect(digits[digits.length - 1 - i]);
				Gfx.drawSprite(graphics, cachedImage, cursorX -= glyph[2], y, glyph[0], glyph[1] + rowOffset, glyph[2], glyph[3]);
			}
			Gfx.drawSprite(graphics, cachedImage, cursorX -= 8, y, 0, rowOffset, 8, 8);
		} else if (align == 4) {
			Gfx.drawSprite(graphics, cachedImage, cursorX, y, 0, rowOffset, 8, 8);
			cursorX += 8;

			for (int i = 0; i < digits.length; i++) {
				glyph = getSlotRect(digits[i]);
				Gfx.drawSprite(graphics, cachedImage, cursorX, y, glyph[0], glyph[1] + rowOffset, glyph[2], glyph[3]);
				cursorX += glyph[2];
			}
		}
	}

	/**
	 * Rejects negative qty, zero qty except for id -1, and ids outside -1..200. Ids 1..99 go to
	 * allCards; -1, 0 and 100..200 go to cardPool. An existing entry for the id gets qty added
	 * instead of a second entry.
	 */
	public static void addItem(int itemId, int qty) {
		if (qty < 0) return;
		if (qty == 0 && itemId != -1) return;
		if (itemId < -1 || itemId > 200) return;

		int[] itemEntry = {itemId, qty};
		ObjectList target = new ObjectList();
		if (itemId <= 99 && itemId > 0) {
			target = allCards;
		} else {
			target = cardPool;
		}

		boolean found = false;
		for (int i = 0; i < target.size(); i++) {
			if (((int[])target.get(i))[0] == itemId) {
				((int[])target.get(i))[1] += qty;
				found = true;
				break;
			}
		}
		if (!found) {
			target.add(new int[]{itemId, qty});
		}
	}

	/**
	 * Returns null when the image cannot be created.
	 */
	private static Image loadImage(String path) {
		Image img = null;
		try {
			img = Image.create("/" + path + ".png");
		} catch (Exception e) {
		}
		return img;
	}


	/**
	 * Undoes setMode, which keeps two levels of history. Modes A→B→C restore to B, then A, then
	 * mode 10, because savedMode -1 means nothing is saved.
	 */
	public static void restoreMusic() {
		if (savedMode == -1) {
			mode = 10;
		} else {
			mode = savedMode;
			savedMode = previousMode;
			previousMode = -1;
		}
	}

	/**
	 * Ids -1, 1..400 and 1001..1999 return 15, except 18 and 19, which return 21 and 22. 901–909
	 * have their own icons, other ids in 501..999 keep 15, and anything else, including 0, returns
	 * -1.
	 */
	public static short getIconIndex(int cardType) {
		int icon = 15;
		boolean valid = false;

		if (cardType == -1) valid = true;
		if (cardType == 18) { icon = 21; valid = true; }
		if (cardType == 19) { icon = 22; valid = true; }
		if (cardType > 0 && cardType <= 400) valid = true;
		if (cardType >= 1001 && cardType <= 1999) valid = true;

		if (!valid) {
			switch (cardType) {
				case 901: icon = 18; break;
				case 902: icon = 17; break;
				case 903: icon = 13; break;
				case 904: icon = 16; break;
				case 905: icon = 19; break;
				case 909: icon = 20; break;
				default:
					if (cardType <= 999 && cardType >= 501) {
						break;
					}
					icon = -1;
				break;
			}
		}
		return (short)icon;
	}

	/**
	 * Ids 0..99 come from SkillTable and 100..200 from dataTable; any other id gives null.
	 */
	public static String getName(int itemId) {
		return (itemId < 0 || itemId > 99)
				? (itemId >= 100 && itemId <= 200 ? dataTable.getName(itemId) : null)
				: SkillTable.getNameOf(itemId);
	}

	public static void releaseDisplay() {
		DisplayHost.forMidlet(MainMidlet.instance).setCallback((Callback)null);
	}

	private static void markFlagX(int index) {
		buttonPressed[index] = true;
		flagTimers[index] = flagDuration;
	}

	private static void markFlagW(int index) {
		buttonEnabled[index] = true;
		flagTimers[index] = flagDuration;
	}

	private void movePlayer(int dir) {
		int speed = 2;
		int moved = 0;
		effectTimer--;
		player.counter = dir;

		// Tries a 6-pixel step first, then 2. If neither is free, a pushable blocker within 6
		// moves the player 2; otherwise the move goes to rules.step.
		if (rules.isFree(player, 6, player.counter, 12, 5)) {
			speed = 6;
			moved = 1;
		} else if (rules.isFree(player, 2, player.counter, 12, 5)) {
			speed = 2;
			moved = 1;
		} else {
			moved = 0;
		}

		if (moved != 0) {
			// Directions: 0 is +y, 1 is -x, 2 is +x, 3 is -y.
			switch (dir){
				case 0: player.y += speed; break;
				case 1: player.x -= speed; break;
				case 2: player.x += speed; break;
				case 3: player.y -= speed; break;
				default: break;
			}
			player.onHurt(1);
			player.animator.setFrame(player.animIndex, (byte) 0);
			return;
		}

		int blocker = rules.findBlocker(player, player.counter, 6);
		if (blocker > 0) {
			if (rules.canPush(player, blocker)) {
				switch (dir) {
					case 0: player.y += 2; break;
					case 1: player.x -= 2; break;
					case 2: player.x += 2; break;
					case 3: player.y -= 2; break;
					default: break;
				}
				player.onHurt(16);
			} else {
				rules.step(player, dir);
				player.onHurt(1);
			}
		} else {
			rules.step(player, dir);
			player.onHurt(1);
		}
	}

	/**
	 * Only the first row for the level is checked; it counts only if its type column is 2.
	 */
	private static boolean hasEntry(int level) {
		boolean found = false;
		for (int i = 0; i < enemyData.length; i++) {
			if (enemyData[i][0] != level) continue;
			if (enemyData[i][Monster.typeOffset] == 2) {
				found = true;
			}
			break;
		}
		return found;
	}

	/**
	 * Reads the table on every call. The first row with the shop id gives each remaining column as
	 * an entry with qty 1. No match returns null, not an empty list.
	 */
	public static ObjectList loadShopItems(int shopId) {
		short[][] shopTable = Gfx.readShortTable("/script/shop.att");
		ObjectList result = new ObjectList();
		boolean found = false;

		for (int i = 0; i < shopTable.length; i++) {
			if (shopTable[i][0] != shopId) continue;
			for (int j = 0; j < shopTable[i].length - 1; j++) {
				result.add(new int[]{shopTable[i][j + 1], 1});
			}
			found = true;
			break;
		}
		if (found == false) {
			result = null;
		}
		return result;
	}

	/**
	 * Shifts the current mode into the history read by restoreMusic; entering mode 32 also clears
	 * flagQ.
	 */
	public final void setMode(int newMode) {
		previousMode = savedMode;
		savedMode = mode;
		mode = newMode;
		if (newMode == 32) {
			flagQ = false;
		}
	}

	/**
	 * Returns the three equipped items to the inventory and restores initialHp to maxHp.
	 */
	public final void resetUnit(int unitId) {
		int index = indexOfHero(itemList, unitId);
		if (index == -1) {
			System.out.println("Wrong ! i can't find it");
		} else {
			((Hero)itemList.get(index)).deployed = false;
			((Hero)itemList.get(index)).queued = false;
			addItem(((Hero)itemList.get(index)).getItem(0), 1);
			addItem(((Hero)itemList.get(index)).getItem(1), 1);
			addItem(((Hero)itemList.get(index)).getItem(2), 1);

			dataTable.apply(-1, ((Hero)itemList.get(index)));
			dataTable.apply(-2, ((Hero)itemList.get(index)));
			dataTable.apply(-3, ((Hero)itemList.get(index)));

			((Hero)itemList.get(index)).skillFlag = 7;
			((Hero)itemList.get(index)).initialHp = ((Hero)itemList.get(index)).maxHp;
			((Hero)itemList.get(index)).goldBonus = ((Hero)itemList.get(index)).expBonus;

			refreshReadyHeroes();
			refreshActiveHeroes();
		}
	}


	/**
	 * Errors from stopping the player are printed and skipped, so input is still reset.
	 */
	@Override
	public final void shutdown() {
		extraFlag = true;
		if (midiPlayer != null) {
			try {
				midiPlayer.stop();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		input.reset();
	}

	/**
	 * Looks for the target among active units first; a hit is only marked deployed, and it is
	 * queued only while dropCards holds fewer than maxActive (3) entries.
	 */
	public final void activateUnit(int target) {
		int mergeIdx = -1;
		for (int i = 0; i < activeUnits.size(); i++) {
			if (((Hero)activeUnits.get(i)).target != target) continue;
			((Hero)activeUnits.get(i)).deployed = true;
			if (dropCards.size() < maxActive) {
				((Hero)activeUnits.get(i)).queued = true;
			}
			refreshActiveHeroes();
			refreshReadyHeroes();
			return;
		}
		for (int i = 0; i < activeList.size(); i++) {
			if (((Unit)activeList.get(i)).target != target) continue;
			Hero hero = (Hero)activeList.get(i);
			switch (hero.unitId){
				case 1006: mergeIdx = 2; break;
				case 1007: mergeIdx = 4; break;
				default: mergeIdx = -1;  break;
			}
			// Only units 1006 and 1007 merge, into slots 2 and 4. Skill entries match on [0]; the
			// higher [1] wins and brings its [2], and donor skills the hero lacks are appended.
			if (mergeIdx > 0) {
				// the hero takes over the better attack and skills of the unit it replaces
				Unit donor = (Hero)activeUnits.get(mergeIdx);
				if (donor.attack > hero.attack) {
					hero.attack = donor.attack;
				}
				int matchIdx;
				boolean matched;
				for (int j = 0; j < donor.skills.size(); j++) {
					matchIdx = 0;
					matched = false;
					while (matchIdx < hero.skills.size()) {
						if (((int[])donor.skills.get(j))[0] == ((int[])hero.skills.get(matchIdx))[0]) {
							if (((int[])donor.skills.get(j))[1] > ((int[])hero.skills.get(matchIdx))[1]) {
								((int[])hero.skills.get(matchIdx))[1] = ((int[])donor.skills.get(j))[1];
								((int[])hero.skills.get(matchIdx))[2] = ((int[])donor.skills.get(j))[2];
							}
							matched = true;
						}
						matchIdx++;
					}
					if (!matched) {
						hero.skills.add(new int[]{
								((int[])donor.skills.get(j))[0],
								((int[])donor.skills.get(j))[1],
								((int[])donor.skills.get(j))[2]
						});
					}
				}
				if (donor.skills.size() > hero.skills.size()) {
					for (int j = hero.skills.size(); j < donor.skills.size(); j++) {
						hero.skills.add(((int[])donor.skills.get(j)));
					}
				}
				activeUnits.remove(mergeIdx);
				activeUnits.set(mergeIdx, hero);
			}
			hero.deployed = true;
			refreshReadyHeroes();
			if (dropCards.size() < maxActive) {
				((Hero)activeUnits.get(i)).queued = true;
			}
			refreshActiveHeroes();
			refreshReadyHeroes();
			return;
		}
	}


	/**
	 * Leaves exactly one unit alive; an index outside the list clears them all.
	 */
	public final void selectItem(int index) {
		for (int i = 0; i < activeList.size(); i++) {
			if (i == index) {
				((Unit) activeList.get(i)).alive = true;
			} else ((Unit) activeList.get(i)).alive = false;
		}
	}

	/**
	 * Plays only while music is enabled, not held and confirmed; every other case stops the
	 * player.
	 */
	public final void updateMusic() {
		if (midiPlayer != null) {
			if (!musicEnabled == true) {
				try {
					midiPlayer.stop();
				} catch (MediaException e) {
					e.printStackTrace();
				}
			} else {
				if (!held && confirmed) {
					try {
						midiPlayer.start();
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					try {
						midiPlayer.stop();
					} catch (MediaException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	public final void resetTimer() {
		animFrame = 0;
		startTime2 = System.currentTimeMillis();
	}

	/**
	 * Tiles are 16 pixels; x=37, y=20 checks tile (2, 1).
	 */
	public final boolean isPositionFree() {
		return rules.isTileFree(player.x/16, player.y/16);
	}
}
