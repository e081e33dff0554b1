/*
 * Wraps one script table of short rows and its description table, both loaded by name. Callers
 * pass a row index; getters read fixed columns, while calcCost, calcPower and buildEffects combine
 * columns with a level into prices, power values and effect arrays.
 */
package com.app.core.model;

import com.app.gfx.Gfx;
import com.app.gfx.ObjectList;
import dream.Game;

public final class ActionTable
{
  private int baseIndex;
  private int levelIndex;
  private int rangeIndex;
  private int groupIndex;
  private int kindIndex;
  private int valueIndex;
  private int targetIndex;
  public int costIndex;
  private int flagIndex;
  private int extraIndex;
  public short[][] table;
  private String[][] descs;

  public ActionTable(String name)
  {
    this.baseIndex = 0;

    this.levelIndex = (this.baseIndex + 1);

    this.rangeIndex = (this.levelIndex + 1);

    this.groupIndex = (this.rangeIndex + 1);

    this.kindIndex = (this.groupIndex + 1);

    this.valueIndex = (this.kindIndex + 1);

    this.targetIndex = (this.valueIndex + 1);

    this.costIndex = (this.targetIndex + 1);

    this.flagIndex = (this.costIndex + 1);

    // Columns 0 to 8 run in order; extraIndex skips to 17, which leaves columns 9 to 16 for the
    // values buildEffects reads.
    this.extraIndex = (this.flagIndex + 9);

    String filepath = "/script/" + name + ".att";
    this.table = Gfx.readShortTable(filepath);

    this.descs = new String[this.table.length][3];

    // getName and getDesc index these rows by the table's row number, so both files must list rows
    // in the same order.
    this.descs = Gfx.readTable("/script/" + name + "_des.att");
  }

  private int getGroup(int i) {
    return this.table[i][this.groupIndex];
  }

  public final int getKind(int i) {
    return this.table[i][this.kindIndex];
  }

  public final String getDesc(int i) {
    return this.descs[i][2];
  }

  /**
   * Apart from row 29, cost starts at 10, divided by 10 once at the end. For group-0 rows flagged
   * 1 it starts at 350, divided twice. Each x30 or x25 step adds one more division. Example: group
   * 2, cost column 3, kind 1, row 0, lv 2 gives 300 with haste 1, then (5+9)*300/4 = 1050, then
   * 10.
   */
  public final int calcCost(int i, int lv) {
    int cost = 0;

    if (i == 29) {
      // this action's cost grows with the stage level
      int haste = 2;
      // Integer math runs left to right: dialogIndex 30 gives a factor of 4, and 5 + 2*4*4/4 is
      // 13.
      cost = 5 + 2 * (Game.dialogIndex / 15 + haste) * (Game.dialogIndex / 15 + haste) / 4;
    }
    else {
      int digits = 1;
      cost = 10;
      if ((getGroup(i) == 0) && (this.table[i][this.flagIndex] == 1)) {
        digits = 2;
        cost = 350;
      }

      if (this.table[i][this.costIndex] != 7) {
        digits++;
        cost *= 30;
      }

      if (this.table[i][this.kindIndex] == 5) {
        cost *= 25;
        digits++;
      }

      int haste = 0;
      if ((i == 6) || (i == 24) || (i == 28) || (i == 20) || (i == 34))
      {
        haste = 1;
      }

      if ((getGroup(i) != 0) || (this.table[i][this.flagIndex] != 1)) {
        haste++;
      }

      cost = (5 + (haste + lv) * (lv + haste)) * cost / 4;
      for (int j = 0; j < digits; j++) {
        cost /= 10;
      }

    }

    return cost;
  }

  public final int getLevel(int i) {
    return this.table[i][this.levelIndex];
  }

  /**
   * b gains 12, plus 25 for kind 5 and 15 for flagged group-0 rows. It is then scaled by
   * (lv+1)*lv*(3(lv+1)+6) and divided by 10. Example: b 0, lv 1 gives 12*24/10 = 28. lv 0 gives 0.
   */
  public final int calcPower(int b, int i, int lv) {
    int power = 0;
    if (lv == 10) {
      power = 0;
    }
    else {
      b += 2 + 10;
      if (this.table[i][this.kindIndex] == 5) {
        b += 25;
      }
      if ((getGroup(i) == 0) && (this.table[i][this.flagIndex] == 1)) {
        b += 15;
      }

      b *= (lv + 1) * (lv * (3 * (lv + 1) + 6));
      power = b / 10;
    }

    return power;
  }

  public final int getRange(int i) {
    return this.table[i][this.valueIndex];
  }

  public final int getTarget(int i) {
    return this.table[i][this.rangeIndex];
  }

  /**
   * Only rows whose flag column is 1 add an entry. The entry holds 1 and 1, then column 9 plus
   * column 10 times lv. Next come the count in column 17 and column 15 plus column 16 times lv,
   * then that many values from column 18 on.
   */
  public final ObjectList buildEffects(int i, int lv) {
    ObjectList effects = new ObjectList();
    if (this.table[i][this.flagIndex] == 1) {
      int[] temp = new int[this.table[i][this.extraIndex] + 5];

      temp[0] = 1;
      temp[1] = 1;

      temp[2] = (this.table[i][(this.flagIndex + 1)] + this.table[i][(this.flagIndex + 2)] * lv);

      temp[3] = this.table[i][this.extraIndex];
      System.out.println("temp[3] =" + temp[3]);

      temp[4] = (this.table[i][(this.flagIndex + 1 + 4 + 2)] + this.table[i][(this.flagIndex + 1 + 4 + 3)] * lv);

      for (int j = 0; j < this.table[i][this.extraIndex]; j++) {
        temp[(j + 5)] = this.table[i][(this.extraIndex + j + 1)];
      }

      effects.add(temp);
    }

    return effects;
  }

  public final String getName(int i) {
    return this.descs[i][1];
  }
}
