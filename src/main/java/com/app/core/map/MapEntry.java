/*
 * Records, for one map, up to SLOTS spawn cells and a beaten flag for each. A new cell takes the
 * first free slot. indexOf finds a stored cell, or the first free slot when asked for (-1, -1).
 */
package com.app.core.map;

/**
 * The trigger cells of one map: up to SLOTS cells of 32 px, each with a flag that is set once the
 * enemy spawned on it has been beaten. MapRenderer keeps one per visited map in its entries list,
 * and the save writes and reads them slot by slot, so every entry has SLOTS points.
 */
public final class MapEntry {
	public static final int SLOTS = 16;
	public String name;
	/**
	 * {column, row} of each cell; -1, -1 marks a free slot.
	 */
	public int[][] points;
	public boolean[] flags;

	public MapEntry(String name) {
		this.name = name;
		points = new int[SLOTS][2];
		flags = new boolean[SLOTS];
		// Every slot starts free, so indexOf(-1, -1) returns 0 on a new entry.
		for (int i = 0; i < SLOTS; i++) {
			points[i][0] = -1;
			points[i][1] = -1;
		}
	}

	/**
	 * Slot of the cell, or -1 when the entry does not hold it.
	 */
	public final int indexOf(int col, int row) {
		for (int i = 0; i < SLOTS; i++) {
			if (points[i][0] == col && points[i][1] == row)
				return i;
		}
		return -1;
	}
}
