/*
 * Looks up equipment by item id in a short table and a description table loaded together. Column 0
 * of each row is matched against the id, and later columns hold type, cost, five stat values and
 * range. apply uses the type to pick one of three hero equipment slots. It passes the hero the
 * stat difference between the new and old item, computed by diffAttributes.
 */
package com.app.core.model;

import com.app.gfx.Gfx;

public final class AttributeTable extends TableBase
{
  private int typeOffset;
  private int costOffset;
  private int valueOffset;
  private int extraOffset;
  private short[][] attrs;
  private String[][] descs;

  public AttributeTable(String name)
  {
    // With slotC at 2, these give type column 3, cost 4, stat values 5 to 9 and range 10.
    this.typeOffset = (this.slotC + 1);

    this.costOffset = (this.typeOffset + 1);

    this.valueOffset = (this.costOffset + 1);

    this.extraOffset = (this.valueOffset + 5);

    String filepath = "/script/" + name + ".att";
    this.attrs = Gfx.readShortTable(filepath);

    this.descs = new String[this.attrs.length][3];

    this.descs = Gfx.readTable("/script/" + name + "_des.att");
  }

  /**
   * Copies the five stat columns of the first row whose id matches; an unknown id returns null.
   */
  public final int[] getAttributes(int itemId) {
    int[] attrValues = new int[5];
    for (int i = 0; i < this.attrs.length; i++) {
      if (this.attrs[i][0] == itemId) {
        for (int j = this.valueOffset; j < attrValues.length + this.valueOffset; j++)
          attrValues[(j - this.valueOffset)] = this.attrs[i][j];
        return attrValues;
      }
    }
    return null;
  }

  /**
   * Description rows are matched by parsing column 0 as an int. -100, other negative ids and ids
   * not found each return a fixed string instead of a name.
   */
  public final String getName(int itemId) {
    if (itemId == -100) {
      return "卸下";
    }
    if (itemId >= 0)
    {
      for (int i = 0; i < this.descs.length; i++) {
        if (itemId == Integer.parseInt(this.descs[i][0])) {
          return this.descs[i][1];
        }
      }
      return "找不到";
    }
    return "无";
  }

  public final String getDesc(int itemId)
  {
    if (itemId >= 0) {
      for (int i = 0; i < this.descs.length; i++) {
        if (itemId == Integer.parseInt(this.descs[i][0])) {
          return this.descs[i][2];
        }
      }
      return "找不到";
    }
    return "无";
  }

  public final int getSlot(int itemId) {
    int slot = 0;
    for (int i = 0; i < this.attrs.length; i++) {
      if (this.attrs[i][0] == itemId) {
        slot = this.attrs[i][this.slotB];
        break;
      }
    }
    return slot;
  }

  public final int getType(int itemId)
  {
    for (int i = 0; i < this.attrs.length; i++) {
      if (this.attrs[i][0] == itemId) {
        return this.attrs[i][this.typeOffset];
      }
    }
    return -1;
  }

  /**
   * Types 6 and 8 need a hero outside the back row, and types 7 and 9 one in it. Any other type
   * must equal the hero's role.
   */
  public final boolean canUse(int itemId, Hero p)
  {
    switch (getType(itemId))
    {
    case 6:
    case 8:
      return !p.isBackRow();
    case 7:
    case 9:
      return p.isBackRow();
    }
    return getType(itemId) == p.getRole();
  }

  public final void apply(int itemId, Hero p)
  {
    int slot = 0;

    // negative ids stand for default equipment of each slot
    if (itemId >= 0)
      slot = getType(itemId);
    else if (itemId == -2)
      slot = 6;
    else if (itemId == -3)
      slot = 8;
    else if (itemId == -1)
      slot = 1;
    // Negative ids map -2 to type 6, -3 to 8 and -1 to 1, and other negatives fall to the default
    // case. Each difference is computed before the slot is overwritten, so getEquipment still
    // returns the old item.
    switch (slot)
    {
    case 6:
    case 7:
      p.applyStats(diffAttributes(itemId, p.getEquipment(1)));
      p.equipment[1] = itemId;
      break;
    case 8:
    case 9:
      p.applyStats(diffAttributes(itemId, p.getEquipment(2)));
      p.equipment[2] = itemId;
      break;
    default:
      p.applyStats(diffAttributes(itemId, p.getEquipment(0)));

      p.equipment[0] = itemId;
    }
  }

  public final int getCost(int itemId)
  {
    int cost = -1;
    for (int i = 0; i < this.attrs.length; i++)
      if (this.attrs[i][0] == itemId) {
        cost = this.attrs[i][this.costOffset];
        break;
      }
    return cost;
  }

  public final int getRange(int itemId) {
    int range = 1;
    for (int i = 0; i < this.attrs.length; i++)
      if (this.attrs[i][0] == itemId) {
        range = this.attrs[i][this.extraOffset];
        break;
      }
    return range;
  }

  /**
   * Types 1 to 5 give category 0, 6 and 7 give 1, and 8 and 9 give 2. Type 0 and unknown ids,
   * whose type is -1, give -1.
   */
  public final int getCategory(int itemId)
  {
    if ((getType(itemId) > 0) && (getType(itemId) <= 5))
      return 0;
    if ((getType(itemId) >= 6) && (getType(itemId) <= 7))
      return 1;
    if ((getType(itemId) >= 8) && (getType(itemId) <= 9))
      return 2;
    return -1;
  }

  /**
   * Parses description column 2 as the value, so for a matching row that column must hold digits
   * or parseInt throws.
   */
  public final int getValueOf(int itemId)
  {
    for (int i = 0; i < this.descs.length; i++)
      if (Integer.parseInt(this.descs[i][0]) == itemId)
        return Integer.parseInt(this.descs[i][2]);
    return -1;
  }

  /**
   * Negative ids count as all-zero stats, so removing an item yields its negated values. Example:
   * new attack 10 over old 6 gives 4.
   */
  public final int[] diffAttributes(int newItemId, int oldItemId)
  {
    int[] newValues = new int[5];
    int[] oldValues = new int[5];
    if (newItemId >= 0)
      newValues = getAttributes(newItemId);
    if (oldItemId >= 0)
      oldValues = getAttributes(oldItemId);
    for (int i = 0; i < newValues.length; i++)
      newValues[i] -= oldValues[i];
    return newValues;
  }
}
