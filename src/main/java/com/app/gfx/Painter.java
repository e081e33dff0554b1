/*
 * Holds one text, splits it into lines that fit a width with the font given by layout, and draws a
 * window of those lines. setText rewraps only once layout has supplied a font, so text set earlier
 * is wrapped on the first layout call. Text files are read once per path and cached in a static
 * table, either from the jar or from their folder's JFS archive. Drawing can scroll while active,
 * type the text out over fadeTicks draws, and hide it after styleTicks draws.
 */
package com.app.gfx;

import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A block of text wrapped to a width. Texts come from .att text files (read like any table by
 * Gfx.readTable, or from the JFS archive of their folder, /gut/01.dlg from /gut/gut.JFS), whose
 * rows are group, key, text; a comma inside the text splits it into more fields, which are joined
 * again. Lines are lineHeight + 3 pixels apart and break at '\n' or where the width is full.
 */
public final class Painter
{
	/**
	 * Rows per file path, shared by all instances and never emptied.
	 */
	private static Hashtable files = new Hashtable();
	private static char[] separators = { ',', '\t' };

	private int lineHeight;
	private int gap;
	private String text = "";
	private ObjectList lines = new ObjectList();
	private Font font;
	private int align;
	private int width;
	private int height;
	private int textWidth;
	/**
	 * While active, every draw moves the text on by one tick, and every 30 ticks by one line.
	 */
	private boolean active;
	private int ticks;
	private boolean visible = true;
	private int color = -1;
	private int styleTicks;
	private int fadeTicks;
	private int drawn;

	public Painter(int lineHeight)
	{
		this.lineHeight = lineHeight;
		this.gap = 3;
	}

	/**
	 * extraGap pixels are added between the lines.
	 */
	public Painter(int lineHeight, byte extraGap)
	{
		this(lineHeight);
		this.gap += extraGap;
	}

	public final void setText(String text)
	{
		this.text = text == null ? "" : text;
		ticks = 0;
		drawn = 0;
		if (font != null)
			wrap();
	}

	/**
	 * The text of the row of file whose group (column 0) is group and whose key (column 1) is key.
	 */
	public final void loadText(String file, int group, String key)
	{
		String[][] rows = readFile(file);
		for (int i = 0; rows != null && i < rows.length; i++) {
			if (rows[i] != null && rows[i].length > 2 && Integer.parseInt(rows[i][0].trim()) == group && rows[i][1].trim().equals(key)) {
				setText(joinText(rows[i]));
				return;
			}
		}
		// When no row matches, the text is cleared to empty, so an old text never stays after a
		// miss.
		setText("");
	}

	/**
	 * The text of the first row of group group.
	 */
	public final void loadText(String file, int group)
	{
		String[][] rows = readFile(file);
		for (int i = 0; rows != null && i < rows.length; i++) {
			if (rows[i] != null && rows[i].length > 2 && Integer.parseInt(rows[i][0].trim()) == group) {
				setText(joinText(rows[i]));
				return;
			}
		}
		setText("");
	}

	/**
	 * Wraps the text to width with font. align (Graphics.LEFT 4, HCENTER 1, RIGHT 8) places each
	 * line within the width; height is the part drawn, from the first line shown.
	 */
	public final void layout(Font font, int align, int width, int height)
	{
		this.font = font;
		this.align = align;
		this.width = width;
		this.height = height;
		wrap();
	}

	public final void setActive(boolean active)
	{
		this.active = active;
		// Scrolling restarts each time the painter is switched on or off.
		ticks = 0;
	}

	public final void setVisible(boolean visible)
	{
		this.visible = visible;
	}

	/**
	 * The text is drawn in color; over the first fadeTicks draws it types itself out, and after
	 * ticks draws it hides.
	 */
	public final void setStyle(int color, int ticks, int fadeTicks)
	{
		this.color = color;
		this.styleTicks = ticks;
		this.fadeTicks = fadeTicks;
		// Typing starts over with each new style.
		this.drawn = 0;
	}

	public final int getTextHeight()
	{
		// Each line takes lineHeight + gap, so three lines of 12 px with the default gap take 45
		// px.
		return lines.size() * (lineHeight + gap);
	}

	/**
	 * Width of the widest line.
	 */
	public final int getWidth()
	{
		return textWidth;
	}

	public final int lineCount()
	{
		return lines.size();
	}

	public final char[] getChars()
	{
		return text.toCharArray();
	}

	public final void clear()
	{
		text = "";
		lines.clear();
		textWidth = 0;
		ticks = 0;
		drawn = 0;
	}

	/**
	 * Draws from line firstLine (1 is the first) at x, y, each line placed by align within the
	 * layout width, as many lines as fit in the layout height. The clip is set to that block (and
	 * left there) first, so the clip a sprite or box left set cannot hide the text, and a fill the
	 * caller makes next outside the block (Game.drawTextBlock) does not show.
	 */
	public final void draw(Graphics g, int firstLine, int x, int y, int align)
	{
		if (visible && font != null)
			g.setClip(x, y, width, getTextHeight() < height + gap ? getTextHeight() : height + gap);
		drawLines(g, firstLine, x, y, align);
	}

	private void drawLines(Graphics g, int firstLine, int x, int y, int align)
	{
		if (!visible || font == null)
			return;
		int first = firstLine - 1;
		if (active) {
			ticks++;
			// The first line moves on by one every 30 ticks and wraps round. With 4 lines and
			// firstLine 1, tick 95 starts from line (0 + 3) % 4 = 3, the fourth.
			if (lines.size() > 0)
				first = (first + ticks / 30) % lines.size();
		}
		if (first < 0)
			first = 0;
		int chars = -1;
		// While typing, chars is how many characters show. With a 40-character text and fadeTicks
		// 20, drawn 5 shows 40 * 5 / 20 = 10.
		if (fadeTicks > 0 && drawn < fadeTicks)
			chars = text.length() * drawn / fadeTicks;
		g.setFont(font);
		int pitch = lineHeight + gap;
		// A line is drawn only if it ends within height + gap. With lineHeight 12, gap 3 and
		// height 30, the pitch of 15 fits two lines, since 3 * 15 = 45 exceeds 33.
		for (int i = first; i < lines.size() && (i - first + 1) * pitch <= height + gap; i++) {
			String line = (String) lines.get(i);
			if (chars >= 0) {
				// Once typing has used up its characters, the remaining lines are left out.
				if (chars <= 0)
					break;
				if (line.length() > chars)
					line = line.substring(0, chars);
				chars -= line.length();
			}
			int lineX = x;
			// The align passed in overrides the layout's, and HCENTER is tested before RIGHT.
			if ((align & Graphics.HCENTER) != 0)
				lineX = x + (width - font.stringWidth(line)) / 2;
			else if ((align & Graphics.RIGHT) != 0)
				lineX = x + width - font.stringWidth(line);
			g.drawString(line, lineX, y + (i - first) * pitch, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Draws with the layout's alignment and the style colour, counting the style ticks.
	 */
	public final void draw(Graphics g, int firstLine, int x, int y)
	{
		if (!visible)
			return;
		if (color >= 0)
			g.setColor(color & 0xFFFFFF);
		draw(g, firstLine, x, y, align);
		// drawn counts only calls of this method, so typing and hiding advance through it and not
		// through the other draw methods. With styleTicks 3, the fourth draw is the last one
		// shown.
		drawn++;
		if (styleTicks > 0 && drawn > styleTicks)
			visible = false;
	}

	/**
	 * Draws clipped to the rect clipX, clipY, clipW, clipH; the clip is left set to it.
	 */
	public final void draw(Graphics g, int firstLine, int x, int y, int clipX, int clipY, int clipW, int clipH)
	{
		g.setClip(clipX, clipY, clipW, clipH);
		int h = height;
		// height becomes the part of the clip below y. When y lies above the clip top, the lines
		// above the clip count against it: clipY 100, clipH 60 and y 80 give 80. The layout height
		// is restored afterwards.
		height = y > clipY ? clipH : clipH + clipY - y;
		drawLines(g, firstLine, x, y, align);
		height = h;
	}

	private void wrap()
	{
		lines.clear();
		textWidth = 0;
		if (font == null)
			return;
		StringBuffer line = new StringBuffer();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// '\n' always ends a line, even an empty one, so blank lines survive; '\r' is dropped.
			if (c == '\n') {
				addLine(line);
				continue;
			}
			if (c == '\r')
				continue;
			// Breaking is per character, not per word. A character that would push the line past
			// width starts a new line, and a line always takes at least one character, so a
			// character wider than width still gets its own line.
			if (line.length() > 0 && font.stringWidth(line.toString()) + font.charWidth(c) > width)
				addLine(line);
			line.append(c);
		}
		if (line.length() > 0)
			addLine(line);
	}

	private void addLine(StringBuffer line)
	{
		String s = line.toString();
		lines.add(s);
		if (font.stringWidth(s) > textWidth)
			textWidth = font.stringWidth(s);
		line.setLength(0);
	}

	private static String joinText(String[] row)
	{
		// The fields from 2 on are joined with commas, restoring the commas the reader split on; a
		// tab in the text also comes back as a comma.
		StringBuffer sb = new StringBuffer(row[2]);
		for (int i = 3; i < row.length; i++)
			sb.append(',').append(row[i]);
		return sb.toString();
	}

	/**
	 * Rows of a text file, kept once read. A file that is not a resource of its own is taken from
	 * the archive of its folder.
	 */
	private static String[][] readFile(String file)
	{
		String[][] rows = (String[][]) files.get(file);
		if (rows != null)
			return rows;
		// readResource loads the file here only to test that it exists; readTable then reads it
		// again.
		if (Gfx.readResource(file) != null) {
			rows = Gfx.readTable(file);
		} else {
			// The folder is the path up to its second '/'. /gut/01.dlg gives folder /gut, entry
			// /01.dlg and archive /gut/gut.JFS.
			String folder = file.substring(0, file.indexOf('/', 1));
			try {
				DataInputStream in = ArchiveReader.openEntry(file.substring(folder.length()), folder + folder + ".JFS");
				// Two bytes are skipped; the first field then holds the row count, and each row is
				// read as its fields.
				in.skip(2L);
				rows = new String[Integer.parseInt(Gfx.readFields(in, separators)[0])][];
				for (int i = 0; i < rows.length; i++)
					rows[i] = Gfx.readFields(in, separators);
				in.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// A file that could not be read is not cached, so it is tried again on the next call.
		if (rows != null)
			files.put(file, rows);
		return rows;
	}
}
