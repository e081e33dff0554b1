/*
 * Holds one search cell for PathFinder. f is set once, in the constructor, as g + h cast to a
 * byte, and is not updated when g or h change.
 */
package com.app.gfx;

/**
 * One cell of PathFinder's search: its position, the cost g from the start, the estimate h to the
 * goal and their sum f, the cell it was reached from and its slot in the open-list heap.
 */
final class Node
{
  byte row;
  byte col;
  byte g;
  byte h;
  byte f;
  Node parent;
  int heapIndex;

  Node(byte row, byte col, byte g, byte h)
  {
    this.row = row;
    this.col = col;
    this.g = g;
    this.h = h;
    this.f = (byte)(g + h);
  }
}
