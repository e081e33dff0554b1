/*
 * Plain holder for the screen-covering colour: a flag, an RGB colour that is white by default, and
 * its alpha.
 */
package com.game.core.text;

/**
 * The screen's front colour, set by the cut-scene commands setFrontColor and restoreFrontColor:
 * while useColor is set, the scene is covered with color at the given alpha (0..255).
 */
public final class TextStyle {
   public boolean useColor;
   public int color = 16777215;
   public int alpha;
}
