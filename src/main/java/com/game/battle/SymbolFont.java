/*
 * Shows one line of text. setText stores the text, draw(Canvas, ...) stores its x and the screen
 * width, and draw(Graphics, ...) paints it, so both setters must run before the paint for the
 * latest text and place to appear.
 */
package com.game.battle;

import dream.Game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The one line of symbol text the scripted battle shows (the count of BattleController.showCount):
 * setText takes the text, draw(Canvas, ...) places it on the screen, and the message box paints it
 * with draw(Graphics, ...) in color, which the caller switches to outline it. Game keeps the one
 * instance as Game.symbolFont (also reached as Game.digits).
 */
public class SymbolFont {

    /** Colour of the next paint. */
    public int color = 16777215;

    private String text = "";
    private int x;
    /**
     * Used until draw(Canvas, ...) reads the real width.
     */
    private int screenWidth = 240;

    /** The text to show; the sheet and style of the number font are not needed by Game.font. */
    public void setText(Image sheet, int style, String text) {
        this.text = text == null ? "" : text;
    }

    /** Places the text at x of the screen; the paint keeps the whole text inside the screen. */
    public void draw(Canvas screen, int anchor, int x, int y) {
        this.x = x;
        this.screenWidth = screen.getWidth();
    }

    /**
     * Paints the text in color at the placed x moved by dx, its top at lineY, in Game.font. The
     * text's right edge never passes the screen's.
     */
    public void draw(Graphics g, int size, int dx, int lineY, int anchor) {
        // On a 240 px screen with 60 px of text, x 200 gives 180; a text wider than the screen
        // starts left of 0.
        int left = Math.min(x, screenWidth - Game.font.stringWidth(text));
        g.setFont(Game.font);
        g.setColor(color);
        // Always anchored at the left and top, whatever anchor is passed.
        g.drawString(text, left + dx, lineY, Graphics.LEFT | Graphics.TOP);
    }
}
