/*
 * Holds the map view origin in two static fields, so every user shares one camera; the setters
 * only assign.
 */
package com.game.view;

/**
 * The view origin on the map, in map pixels: the map, its units and the cut-scene overlays are
 * drawn shifted by (-x, -y). MapRenderer moves it to follow a unit; the cut-scene camera commands
 * set it directly.
 */
public final class Camera {
   public static int x;
   public static int y;

   public static void setX(int value) {
      x = value;
   }

   public static void setY(int value) {
      y = value;
   }
}
