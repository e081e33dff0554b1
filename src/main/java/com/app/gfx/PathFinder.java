/*
 * Finds a path on a 4-connected grid with A*. findPath puts the start node on the open list, which
 * is a binary min-heap in heap with slot 1 as the root. It then pops the node with the lowest f =
 * g + h and expands that node's four neighbours. Each node records its heapIndex, so when a
 * cheaper g is found the node is sifted up in place. Cell state lives in the caller's flags array:
 * bit 0x80 marks a cell as opened and bit 0x40 as closed. reset clears both bits on every return,
 * so the next search starts clean.
 */
package com.app.gfx;

import dream.Game;

public final class PathFinder
{
  /**
   * This is the caller's array, stored by reference; reset rewrites it and keeps only bit 0x1 of
   * each cell.
   */
  private byte[][] flags;
  
  private byte mapRows;
  
  private byte mapCols;
  
  /**
   * Holds the Node of each open cell; a cell's entry is set to null once it is popped.
   */
  private Node[][] nodes;
  
  private Node start, goal;
  
  // 开放列表节点, statically-allocated binary heap
  private Node[] heap;

  // 开放列表大小
  private int openCount;
  
  private ObjectList path;

  /**
   * 将节点添加到开放列表
   */
  private void openNode(byte row, byte col, byte g, Node parent)
  {
    // h is the Manhattan distance to the goal, e.g. from row 2, col 3 to row 5, col 1 gives 3 + 2
    // = 5; g, h and f are bytes, so values above 127 wrap.
    nodes[row][col] = new Node(row, col, g, (byte)((Math.abs(this.goal.row - row) + Math.abs(this.goal.col - col))*1));    // 1为估值函数H的权重，值越大，路径的扩展点越少
   nodes[row][col].parent = parent;
    // 将节点添加到开放列表
    Node node = nodes[row][col];
    // Slot 0 is unused, so the heap is full when openCount reaches heap.length - 1, which is
    // rows*cols.
    if ((openCount != (this.heap.length - 1)) && (node != null))
    {
      this.openCount += 1;
      // Sift up: each parent (at loc >> 1) whose f is larger moves down one level and gets its
      // heapIndex updated, until the new node's slot is found.
      int loc = openCount;
      // 将节点插入二叉树
      for (; loc > 1 && node.f < heap[loc >> 1].f; loc >>= 1)
      {
        heap[loc >> 1].heapIndex = loc;
        this.heap[loc] = heap[loc >> 1];
      }
      this.heap[loc] = node;
      this.heap[loc].heapIndex = loc;
    }
    // 更新开放列表标志位
    flags[row][col] |= (byte)0x80;
  }

  /**
   * 构造函数
   */
  public PathFinder(byte[][] flags)
   {
     // The dimensions are stored as bytes, so each must be at most 127.
     this.mapRows = ((byte)flags.length);
     this.mapCols = ((byte)flags[0].length);
     this.start = new Node((byte)0, (byte)0, (byte)0, (byte)0);
    this.goal = new Node((byte)0, (byte)0, (byte)0, (byte)0);
    // One slot per cell plus the unused slot 0.
    this.heap = new Node[mapRows * mapCols + 1];
    nodes = new Node[mapRows][mapCols];
    this.flags = flags;
  }

  /**
   * 寻路
   */
  public final ObjectList findPath(int startX, int startY, int destX, int destY) {
    this.start.col = ((byte)startX);
    this.start.row = ((byte)startY);
    this.goal.col = ((byte)destX);
    goal.row = ((byte)destY);

	     byte row;
	     byte col;
	     byte rd;
	     byte cd;
	     byte g;
	     byte d;
	     Node cur = null;
        row = mapRows;
        col = mapCols;

        // add start node to open list
        openCount = 0;
        // The start node has g 0 and no parent; the null parent is what ends the walk that builds
        // the path.
        openNode(start.row, start.col, (byte)0, null);
        // The loop test stepCount++ <= maxSteps lets the body run at most maxSteps + 2 = 22 times
        // before the search gives up.
        stepCount = 0;
        d = 0;
        rd = 0;
        cd = 0;

        int loc;
        int loc1;
        do
        {
          if (openCount == 0)    // 开放列表已空，无法找到路径
          {
            cur = null;
            break;
          }
          // 从开放列表中弹出f最小的节点
          cur = this.heap[1];
          if (openCount != 0)
          {
            // Pop: the last entry moves to the root and sifts down, swapping with the smaller
            // child while that child's f is lower.
            heap[openCount].heapIndex = 1;
            heap[1] = heap[openCount];
            heap[openCount] = null;
            --openCount;
            loc = 1;
            while ((loc << 1) <= openCount)
            {
            	loc1 = loc;
              loc = loc << 1;
              if ((loc != this.openCount) && (heap[loc].f > heap[loc + 1].f))
                loc++;
              if (heap[loc1].f <= heap[loc].f)
                break;
              Node temp = heap[loc1];
              heap[loc].heapIndex = loc1;
              heap[loc1] = heap[loc];
              temp.heapIndex = loc;
              heap[loc] = temp;
            }
          }
          else {
          	cur = null;
          }
            // 更新标志位为已弹出
            flags[cur.row][cur.col] |= (byte)0x80;
            nodes[cur.row][cur.col] = null;
            if ((cur.row == goal.row) && (cur.col == goal.col)) {
              // 找到路径
              break;
            }
            row = cur.row;
            col = cur.col;
            // 加入相邻节点到开放列表
            for (int dir = 3; dir >= 0; dir--)
            {
              // Direction 3 is row + 1, 2 is col + 1, 1 is col - 1 and 0 is row - 1; each step
              // costs 1, and a neighbour outside the map is skipped with continue.
              switch (dir)
              { 
              case 1:
                cd = (byte)(col - 1);
                if (cd >= 0) {
                  d = 1;
                  rd = row;} 
                else continue; 
                break;
              case 2:
                cd  = (byte)(col + 1);
                if (cd < this.mapCols) {
                  d = 1;
                  rd = row; } 
                else continue; 
                break;	
              case 3:
                rd = (byte)(row + 1);
                if (rd < mapRows) {
                  d = 1;
                  cd = col;} 
                else continue; 
                break;
              case 0:
            	rd = (byte)(row - 1);
                if (rd >= 0) {
                  d = 1;
                  cd = col;} 
                else continue; 
                break;
              }
              // A cell is never entered if layer 1 of the renderer map holds tile 1 there, or if
              // the cell is already closed.
              if ((Game.renderer.map.getTile(1, rd, cd) == 1)|| ((flags[rd][cd] & 0x40) != 0)) 
            	  continue;

              // 若节点不在开放列表中，则将其加入
              if (((flags[rd][cd] & 0xFFFFFF80) & 0xff) == 0)
              {
            	openNode(rd, cd, (byte)(cur.g + d), cur);
              } else  {
                // 更新g
                g = (byte)(cur.g + d);
                // A shorter route to an open cell lowers its g, recomputes f and repoints parent,
                // then sifts it up from its recorded heapIndex; f only decreases here, so the node
                // never needs to move down.
                if (nodes[rd][cd].g > g)
                {
                  nodes[rd][cd].g = g;
                  nodes[rd][cd].f = (byte)(nodes[rd][cd].g + nodes[rd][cd].h);
                  nodes[rd][cd].parent = cur;
                  // update node in binary heap 
                  if ((loc = nodes[rd][cd].heapIndex) <= this.openCount) {
                    while ((loc > 1) && (heap[loc].f < heap[loc >> 1].f))
                    {
                      Node temp = heap[loc];
                      heap[loc >> 1].heapIndex = loc;
                      this.heap[loc] = heap[loc >> 1];
                      temp.heapIndex = loc >> 1;
                      heap[loc >> 1] = temp;
                      loc >>= 1;
                    }
                  }
                }
              }
             }
            // 从开放列表中弹出节点，并将其添加到关闭列表。 
            flags[cur.row][cur.col] |= 0x40;
          }
     
        while (stepCount++ <= PathFinder.maxSteps);
        
        // Steps used up before the goal was popped: no path was found.
        if (cur != null && (cur.row != goal.row || cur.col != goal.col))
            cur = null;
        if (cur == null) {
        	  System.out.println("---没有找到路径");
            reset();
            return null;
          }
          // Walks the parent links from the goal and adds {col, row} pairs goal-first; the start
          // cell itself is not added.
          path = new ObjectList();
          while (cur.parent != null)
          {
            path.add(new int[] { cur.col, cur.row });
            cur = cur.parent;
          }

          // 重置变量
          reset();

          return path;
  }
/**
 * 重置
 */
  public final void reset() {
	  byte row;
	     byte col;
        
	     for (row = 0; row < mapRows; row++)
	     {
	        for (col = 0; col < mapCols; col++)
	        {
	        	nodes[row][col] = null;
	        	 // Keeps only bit 0x1, which clears the open and closed bits.
	        	 flags[row][col] &= 0x1;
	        }
        }
        for (int i=0; i < heap.length; i++)
          this.heap[i] = null;
      }  
  /** 最大扩展点数 **/
  private final static int maxSteps=20;
  /**
   * 已扩展步数
   */
  private int  stepCount;
}
