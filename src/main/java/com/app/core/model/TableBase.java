/*
 * Column indices shared by table subclasses: slotC follows slotB, so they are 0, 1 and 2.
 */
package com.app.core.model;

public abstract class TableBase
{
  public int slotA = 0;
  public int slotB = 1;
  public int slotC = this.slotB + 1;
}
