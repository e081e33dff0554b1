/*
 * Holds skill rows from a short table, plus names and descriptions in a static description table.
 * getEffects unpacks a row's effect groups. apply either runs one of two special ids or adds those
 * effects to a hero, then may reset the hero's skill flag.
 */
package com.app.core.model;

import com.app.gfx.Gfx;
import com.app.gfx.ObjectList;

public final class SkillTable extends TableBase
{
  /**
   * Being static, this is shared by every instance and holds the last table built, so getNameOf
   * and getDescOf need a constructed instance first.
   */
  private static String[][] descs;
  private int typeOffset;
  private int kindOffset;
  private int powerOffset;
  private int countOffset;
  private short[][] skills;

  public SkillTable(String name)
  {
    // Given slotC 2, these are type column 3, kind 4, power 5 and the effect count in column 6.
    this.typeOffset = (this.slotC + 1);

    this.kindOffset = (this.typeOffset + 1);

    this.powerOffset = (this.kindOffset + 1);

    this.countOffset = (this.powerOffset + 1);

    String filepath = "/script/" + name + ".att";
    this.skills = Gfx.readShortTable(filepath);

    descs = new String[this.skills.length][3];

    descs = Gfx.readTable("/script/" + name + "_des.att");
  }

  public static String getNameOf(int sid) {
    if (sid >= 0) {
      for (int i = 0; i < descs.length; i++) {
        if (sid == Integer.parseInt(descs[i][0])) {
          return descs[i][1];
        }
      }
      return "找不到";
    }
    return "无";
  }

  public static String getDescOf(int sid)
  {
    if (sid >= 0) {
      for (int i = 0; i < descs.length; i++) {
        if (sid == Integer.parseInt(descs[i][0])) {
          return descs[i][2];
        }
      }
      return "找不到";
    }
    return "无";
  }

  private int indexOf(int skillId)
  {
    for (int i = 0; i < this.skills.length; i++) {
      if (this.skills[i][0] == skillId) {
        return i;
      }
    }

    return -1;
  }

  /**
   * Effects follow the count as four-column groups. Types 1 and 3 keep three columns and append 1
   * and 100, while others keep all four. An unknown id makes index -1, and the row access throws.
   */
  public final ObjectList getEffects(int skillId) {
    ObjectList effects = new ObjectList();
    int index = indexOf(skillId);
    int offset = 0;
    for (int i = 0; i < this.skills[index][this.countOffset]; i++) {
      if ((this.skills[index][(this.countOffset + 1 + offset)] == 1) || (this.skills[index][(this.countOffset + 1 + offset)] == 3))
      {
        effects.add(new int[] { this.skills[index][(this.countOffset + 1 + offset)], this.skills[index][(this.countOffset + 2 + offset)], this.skills[index][(this.countOffset + 3 + offset)], 1, 100 });

        offset += 4;
      } else {
        effects.add(new int[] { this.skills[index][(this.countOffset + 1 + offset)], this.skills[index][(this.countOffset + 2 + offset)], this.skills[index][(this.countOffset + 3 + offset)], this.skills[index][(this.countOffset + 4 + offset)] });

        offset += 4;
      }
    }

    return effects;
  }

  public final int getAttr(int skillId) {
    int attr = 0;
    for (int i = 0; i < this.skills.length; i++) {
      if (this.skills[i][0] == skillId) {
        attr = this.skills[i][this.slotB];
        break;
      }
    }
    return attr;
  }

  public final void apply(int skillId, Hero p) {
    boolean flag = false;
    // Id 26 grants 10000000 experience, and id 27 sets each skill to level 100000 and refreshes
    // stats; neither adds effects.
    if (skillId == 26) {
      p.addExp(10000000);
    }
    else if (skillId == 27) {
      for (int i = 0; i < p.skills.size(); i++) {
        p.setSkillLevel(i, 100000);
      }
      p.refreshStats();
    } else {
      ObjectList effects = getEffects(skillId);
      for (int i = 0; i < effects.size(); i++) {
        p.addEffect((int[])effects.get(i));
      }

      // The flag resets only when it is not 7, the value init and resetSkillFlag set, and the
      // skill's kind is 6 or equals the flag.
      flag = (p.skillFlag != 7) && ((this.skills[indexOf(skillId)][this.kindOffset] == 6) || (this.skills[indexOf(skillId)][this.kindOffset] == p.skillFlag));

      if (flag)
        p.resetSkillFlag();
    }
  }

  public final int getKind(int skillId) {
    int kind = 0;
    for (int i = 0; i < this.skills.length; i++) {
      if (this.skills[i][0] == skillId) {
        kind = this.skills[i][this.kindOffset];
        break;
      }
    }
    return kind;
  }

  /**
   * Reads column 5 and throws for an unknown id.
   */
  public final int getPower(int skillId) {
    return this.skills[indexOf(skillId)][this.powerOffset];
  }
}
