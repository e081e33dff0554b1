/*
 * Keeps a layered tile map read from the /map/map.JFS archive and draws it. load reads the png
 * images and sprite sheets, a shared table of short pairs, the per-layer headers, and then the
 * data blocks of the requested layers only, through readLayer and readTileAttributes; it must run
 * before any drawing. paint scrolls layer 0 through a wrapping 272 by 352 off-screen buffer. It
 * redraws only the tile columns and rows that come into view, then copies the visible window out
 * in up to four pieces. paintLayer draws a grid layer or an object layer straight onto a Graphics.
 * The per-layer arrays and lookup tables are shared state that load fills and release clears.
 */
package com.app.gfx;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import com.app.map.ObjectRenderRequest;
import dream.Game;
import dream.GameConstants;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Hashtable;

public final class TileMap {

    /**
     * Off-screen image that layer 0 is drawn into, used as a ring: tile (row, col) always sits at
     * (col*16 % 272, row*16 % 352), so pixels that scroll out are reused for tiles that scroll in.
     */
    private Image buffer;
    private Graphics bufferGraphics;
    /**
     * Fits exactly the 17 columns and 22 rows paint keeps drawn: with a 240 by 320 view, endCol is
     * startCol + 16 and endRow is startRow + 21, and 17*16 = 272, 22*16 = 352.
     */
    private int bufferWidth = 272;
    private int bufferHeight = 352;

    /**
     * Rows, each indexed by layer: 0 type, 1 second block byte, 2 compression / source pointer /
     * file index, 3 size-pair index, 4 background colour, 5 fourth header value, 6 background flag
     * (1 enables fillBackground).
     */
    private short tileInfo[][];
    /**
     * Per layer: row-major tile values for grid layers (types 1 and 3), or triples of animation
     * slot, definition index and position pair for object layers (type 2).
     */
    private int tileData[][];
    /**
     * Per layer: one flag byte per tile definition; getAttrValue treats 1 as a static image and 2
     * as an animated object, and readTileAttributes reads four values when bit 1 is set.
     */
    private byte tileFlags[][];
    /**
     * Per layer: four shorts per tile definition, so definition d uses slots d*4 to d*4+3.
     */
    private short tileAttrs[][];
    /**
     * For each kept layer id, its position in the list of requested ids, set while the layer
     * headers are read.
     */
    private int objectIndex[];
    /**
     * Animations built for type-2 definitions with flag 2, indexed by the slot that readLayer
     * writes into the first entry of each object triple.
     */
    private Animation objects[];
    /**
     * Images of the png resources in resource order; slot 1 of each tile definition is remapped to
     * an index into this array.
     */
    private Image tileImages[];
    /**
     * Sprite sheets of the non-png resources, in resource order.
     */
    private SpriteSheet objectFiles[];

    /**
     * Tables for layers 3, 4 and 5: one {key, sequence} row per tile definition, written by
     * readTileAttributes and searched by getAttrByKey; rows of definitions read with bit 1 set
     * stay {0, 0}.
     */
    private short underSequences[][];
    private short unitSequences[][];
    private short overSequences[][];

    /**
     * Pairs of shorts shared by all layers, which refer to them by index for layer sizes, source
     * offsets in a tile image, object sizes and object positions.
     */
    private short tileSizes[][];

    private int tileWidth = 16;
    private int tileHeight = 16;

    private int viewWidth = 240;
    private int viewHeight = 320;

    /**
     * Set by a complete load so the next paint draws the whole visible range before any scroll
     * updates.
     */
    private boolean firstDraw;

    /**
     * Tile range drawn into the buffer by the previous paint; paint compares it with the new range
     * to find the strips that scrolled in.
     */
    private int lastCol;
    private int lastRow;
    private int lastRowEnd;
    private int lastColEnd;

    /**
     * Images loaded by load, keyed by archive path such as "/name.png"; cleared at the start of
     * each load and by release.
     */
    public static Hashtable imageCache = new Hashtable();

    /**
     * Images filled so far in load's growing array; it ends as the length of tileImages.
     */
    private int imageCount;
    private int objectCount;

    /**
     * Image reader held only while one image is loaded, then set back to null.
     */
    private static ImageReader loader;

    /**
     * Creates the off-screen buffer and the Graphics that drawTiles and fillBackground draw
     * through.
     */
    public TileMap(int i, int j)
    {
        buffer = Image.createImage(bufferWidth, bufferHeight);
        bufferGraphics = buffer.getGraphics();
    }

    /**
     * Draws layer 0 with map pixel (scrollX, scrollY) at g's origin. New tiles go into the buffer
     * first, then the window is copied to g.
     */
    public final void paint(Graphics g, int scrollX, int scrollY)
    {
        Graphics graphics = bufferGraphics;

        // For scrollX = 50, startCol = 3 and endCol = 15 + 3 + 1 = 19, so 17 columns; the ends are
        // then clamped to the last tile of layer 0.
        int startCol = scrollX / tileWidth;
        int endCol = viewWidth / tileWidth + startCol + 1;
        int startRow = scrollY / tileHeight;
        int endRow = viewHeight / tileHeight + startRow + 1;

        if(endRow >= getHeight(0))
            endRow = getHeight(0) - 1;

        if(endCol >= getWidth(0))
            endCol = getWidth(0) - 1;

        if(firstDraw)
        {
            // Clears the whole buffer with the background colour when the map, measured with the
            // pair selected by tileInfo[2][0], is narrower or shorter than the buffer, so the area
            // beyond its edge shows no leftover pixels.
            if(tileSizes[tileInfo[2][0]][0] * getWidth(0) < bufferWidth || tileSizes[tileInfo[2][0]][1] * getHeight(0) < bufferHeight)
                fillBackground(graphics, 0, 0, 0, bufferWidth, bufferHeight);
            firstDraw = false;
            // Records the drawn range right away, so the scroll checks below find nothing to add
            // on this call.
            drawTiles(graphics, startCol, startRow, endCol, endRow);
            lastCol = startCol;
            lastRow = startRow;
            lastColEnd = endCol;
            lastRowEnd = endRow;
        }

        if(lastCol != startCol)
        {
            // Scrolling right redraws lastColEnd+1..endCol, and scrolling left redraws
            // startCol..lastCol-1, or only up to endCol after a jump wider than the view. For
            // example, moving from columns 3..19 to 5..21 redraws 20..21.
            int firstNewCol = lastCol >= startCol ? startCol : lastColEnd + 1;
            int lastNewCol = lastCol < startCol ? endCol : Math.min(lastCol - 1, endCol);
            drawTiles(graphics, firstNewCol, startRow, lastNewCol, endRow);
            lastCol = startCol;
            lastColEnd = endCol;
        }

        // Both strip redraws span the whole new range of the other axis, so a diagonal scroll also
        // fills the corner where the new rows and columns meet.
        if(lastRow != startRow)
        {
            int firstNewRow = lastRow >= startRow ? startRow : lastRowEnd + 1;
            int lastNewRow = lastRow < startRow ? endRow : Math.min(lastRow - 1, endRow);
            drawTiles(graphics, startCol, firstNewRow, endCol, lastNewRow);
            lastRow = startRow;
            lastRowEnd = endRow;
        }

        // For example, scrollX = 100 gives srcX = 100 and endX = 340 % 272 = 68, so the view wraps.
        // 172 px come from buffer x 100..271, and 68 px come from buffer x 0, drawn at screen x
        // 172. When the view ends exactly on the buffer edge, endX is 0 and the second piece is
        // empty.
        int srcX = scrollX % bufferWidth;
        int srcY = scrollY % bufferHeight;
        int endX = (scrollX + viewWidth) % bufferWidth;
        int endY = (scrollY + viewHeight) % bufferHeight;
        // Four cases: no wrap, wrap only at the bottom, wrap only at the right, or both. endX can
        // never equal srcX because 240 is not a multiple of 272.
        if(endX > srcX)
            if(endY > srcY)
                copyBuffer(g, srcX, srcY, viewWidth, viewHeight, 0, 0);
            else
            {
                // Vertical wrap: for scrollY = 400, srcY = 48 and endY = 720 % 352 = 16, so 304
                // rows come from buffer y 48..351 and 16 rows from buffer y 0, drawn at screen y
                // 304.
                copyBuffer(g, srcX, srcY, viewWidth, viewHeight - endY, 0, 0);
                copyBuffer(g, srcX, 0, viewWidth, endY, 0, (0 + viewHeight) - endY);
            }
        else
        if(endY > srcY)
        {
            copyBuffer(g, srcX, srcY, viewWidth - endX, viewHeight, 0, 0);
            copyBuffer(g, 0, srcY, endX, viewHeight, viewWidth - endX, 0);
        } else
        {
            // The pieces starting at buffer (srcX, srcY), (srcX, 0), (0, srcY) and (0, 0) go to
            // the screen's top-left, bottom-left, top-right and bottom-right.
            copyBuffer(g, srcX, srcY, viewWidth - endX, viewHeight - endY, 0, 0);
            copyBuffer(g, srcX, 0, viewWidth - endX, endY, 0, (0 + viewHeight) - endY);
            copyBuffer(g, 0, srcY, endX, viewHeight - endY, viewWidth - endX, 0);
            copyBuffer(g, 0, 0, endX, endY, viewWidth - endX, (0 + viewHeight) - endY);
        }
    }

    /**
     * Draws layer l onto g for the map region (x, y, w, h), with map pixel (x, y) at g's origin.
     * Layer types other than 1 and 2 draw nothing. g's clip is left set to the last tile or object
     * drawn.
     */
    public final void paintLayer(Graphics g, int l, int x, int y, int w, int h)
    {
        switch(getType(l))
        {
        case 1: // '\001'
            Graphics graphics = g;
            int startCol = x / tileWidth;
            // Same range arithmetic as paint, clamped to layer l's own size.
            int endCol = w / tileWidth + startCol + 1;
            if(endCol >= getWidth(l))
                endCol = getWidth(l) - 1;
            int startRow = y / tileHeight;
            int endRow = h / tileHeight + startRow + 1;
            if(endRow >= getHeight(l))
                endRow = getHeight(l) - 1;
            int col = 0 + tileWidth * startCol;
            int row = 0 + tileHeight * startRow;
            // The background is filled over the whole region first, so cells holding -1 show it
            // when the layer's background flag is set.
            fillBackground(graphics, l, x, y, w, h);
            // The loops advance startCol and startRow themselves, and startCol is reset after each
            // row. drawX starts at col*16 - x, which is zero or negative; for x = 20, startCol = 1
            // and drawX = -4, so the first tile is cut at the left.
            for(int drawY = row - y; startRow <= endRow; startRow++)
            {
                for(int drawX = col - x; startCol <= endCol; startCol++)
                {
                    if(getTileValue(l, startRow, startCol) != -1)
                    {
                        // Only definitions with flag 1 are drawn on a grid layer.
                        switch(getFlag(l, startRow, startCol))
                        {
                        case 1: // '\001'
                            short offsetPair = getTileProperty(l, startRow, startCol, 3);
                            short srcX = tileSizes[offsetPair][0];
                            short srcY = tileSizes[offsetPair][1];
                            // The clip limits drawing to one tile cell, and shifting the image by
                            // the definition's offset pair puts that part of the tile image under
                            // the cell.
                            graphics.setClip(drawX, drawY, tileWidth, tileHeight);
                            graphics.clipRect(drawX, drawY, tileWidth, tileHeight);
                            graphics.drawImage(tileImages[getTileProperty(l, startRow, startCol, 2)], drawX - srcX, drawY - srcY, 20);
                            break;
                        }
                    }
                    drawX += tileWidth;
                }
                drawY += tileHeight;
                startCol = x / tileWidth;
            }

            break;

        case 2: // '\002'
            // Triples of animation slot, definition index and position pair; index counts objects
            // while offset steps three entries each.
            int tiles[] = tileData[l];
            int tileLength = tiles.length;
            Animation animationData[] = objects;
            int offset = 0;
            for(int index = 0; offset < tileLength; index++)
            {
                int posPair = tiles[offset + 2];
                // Object position relative to the region origin.
                int objX = tileSizes[posPair][0] - x;
                int objY = tileSizes[posPair][1] - y;
                switch(getTileFlag(l, index))
                {
                case 1: // '\001'
                    short offsetPair = getSubAttr(l, index, 3);
                    short srcX = tileSizes[offsetPair][0];
                    short srcY = tileSizes[offsetPair][1];
                    short sizePair = getSubAttr(l, index, 4);
                    short objWidth = tileSizes[sizePair][0];
                    short objHeight = tileSizes[sizePair][1];
                    // Culled against the 240 by 320 view size; an object that just touches an edge
                    // still counts as visible.
                    if(objX + objWidth >= 0 && objX <= viewWidth && objY + objHeight >= 0 && objY <= viewHeight)
                    {
                        g.setClip(objX, objY, objWidth, objHeight);
                        g.clipRect(objX, objY, objWidth, objHeight);
                        g.drawImage(tileImages[getSubAttr(l, index, 2)], objX - srcX, objY - srcY, 20);
                    }
                    break;

                case 2: // '\002'
                    // Layer 4 objects are not drawn here; load put their animations into the
                    // game's enemy list as ObjectRenderRequest entries.
                    if(l != 4)
                    {
                        int objectId = tiles[offset];
                        animationData[objectId].advance();
                        animationData[objectId].draw(g, objX, objY);
                    }
                    break;

                default:
                    // An unknown flag stops drawing with the flag, layer and object index in the
                    // message.
                    throw new IllegalArgumentException((new StringBuffer()).append(getTileFlag(l, index)).append(", ").append(l).append(", ").append(index).toString());
                }
                offset += 3;
            }

            break;
        }
    }

    /**
     * Reads map mapName from the archive. layerIds lists the layer ids to keep, in ascending
     * order. When fromPalettes and toPalettes are both non-null they are parallel arrays of palette
     * names, and every fromPalettes entry must contain '_'. Errors are only printed, and firstDraw is
     * set only after a complete read.
     */
    public final void load(String mapName, int layerIds[], String fromPalettes[], String toPalettes[])
    {
        imageCache.clear();
        DataInputStream in = null;

        try {
            in = ArchiveReader.openEntry(mapName, "/map/map.JFS");

            // Works on a copy, because the block sort below reorders the ids.
            int layersToLoad[] = new int[layerIds.length];
            System.arraycopy(layerIds, 0, layersToLoad, 0, layerIds.length);

            /* skip 10 bytes of unknown purpose */
            in.skipBytes(10);
            imageCount = 0;
            objectCount = 0;
            Image[] tImages = new Image[5];
            SpriteSheet[] tObjects = new SpriteSheet[5];
            // The resource count is a signed byte. resourceLookup maps each resource's position to
            // its index in tileImages or in objectFiles, depending on its kind.
            byte numResources = in.readByte();
            System.out.println((new StringBuffer("GTSMap::readMap()   res count: ")).append(numResources).toString());
            int resourceLookup[] = new int[numResources];
            for(int r = 0; r < numResources; r++)
            {
                StringBuffer name = new StringBuffer();
                // Each record: one skipped byte, a name length byte, a three-character extension,
                // then the name; every character is 16 bits, low byte first.
                in.skipBytes(1);
                byte nameLength = in.readByte();
                System.out.println((new StringBuffer("length==")).append(nameLength).toString());
                for(int l = 3; --l >= 0;)
                    name.append((char)readUnsignedShort(in));

                // For png the path is built as "/" + name + ".png": '.' goes before the extension,
                // the name characters are inserted in front in order, then '/'. Name "a1" gives
                // "/a1.png".
                if(name.toString().equals("png"))
                {
                    name.insert(0, '.');
                    byte l = nameLength;
                    for(int cnt = 0; --l >= 0; cnt++)
                    {
                        name.insert(cnt, (char)readUnsignedShort(in));
                    }

                    name.insert(0, '/');
                    // The temporary arrays grow five entries at a time.
                    if(imageCount == tImages.length)
                    {
                        Image[] temp = new Image[imageCount + 5];
                        System.arraycopy(tImages, 0, temp, 0, imageCount);
                        tImages = temp;
                    }
                    try
                    {
                        if(Game.frameReady)
                        {
                            loader = new ImageReader(name.toString(), "/map/map.JFS");
                            loader.setPalette(1, ImageReader.defaultPalette);
                            tImages[imageCount++] = loader.toImage();
                            loader = null;

                        } else if(fromPalettes != null && toPalettes != null) {
                            boolean isLoaded = false;
                            // Each i pairs palette fromPalettes[i] with toPalettes[i], matched on
                            // the part before '_'. Since the path starts with '/', a match never
                            // sits at index 0, so "> 0" accepts any occurrence. An image matching
                            // several entries is loaded once per match.
                            for(int i = 0; i < fromPalettes.length; i++)
                                if(name.toString().indexOf((new StringBuffer(String.valueOf(fromPalettes[i].substring(0, fromPalettes[i].indexOf("_"))))).append("_tile").toString()) > 0)
                                {
                                    loader = new ImageReader(name.toString(), "/map/map.JFS");
                                    loader.replacePalette(Gfx.readPixels((new StringBuffer("/mapcolor/")).append(fromPalettes[i]).append("_tile.mc").toString()), Gfx.readPixels((new StringBuffer("/mapcolor/")).append(toPalettes[i]).append("_tile.mc").toString()));
                                    if(Game.dirty)
                                        loader.adjust();
                                    tImages[imageCount++] = loader.toImage();
                                    loader = null;
                                    isLoaded = true;
                                } else
                                if(name.toString().indexOf((new StringBuffer(String.valueOf(fromPalettes[i].substring(0, fromPalettes[i].indexOf("_"))))).append("_obj").toString()) > 0 && name.toString().indexOf((new StringBuffer(String.valueOf(fromPalettes[i].substring(0, fromPalettes[i].indexOf("_"))))).append("_obj1").toString()) <= 0)
                                {
                                    loader = new ImageReader(name.toString(), "/map/map.JFS");
                                    loader.replacePalette(Gfx.readPixels((new StringBuffer("/mapcolor/")).append(fromPalettes[i]).append("_obj.mc").toString()), Gfx.readPixels((new StringBuffer("/mapcolor/")).append(toPalettes[i]).append("_obj.mc").toString()));
                                    if(Game.dirty)
                                        loader.adjust();
                                    tImages[imageCount++] = loader.toImage();
                                    loader = null;
                                    isLoaded = true;
                                } else
                                if(name.toString().indexOf((new StringBuffer(String.valueOf(fromPalettes[i].substring(0, fromPalettes[i].indexOf("_"))))).append("_obj1").toString()) > 0)
                                {
                                    loader = new ImageReader(name.toString(), "/map/map.JFS");
                                    loader.replacePalette(Gfx.readPixels((new StringBuffer("/mapcolor/")).append(fromPalettes[i]).append("_obj1.mc").toString()), Gfx.readPixels((new StringBuffer("/mapcolor/")).append(toPalettes[i]).append("_obj1.mc").toString()));
                                    if(Game.dirty)
                                        loader.adjust();
                                    tImages[imageCount++] = loader.toImage();
                                    loader = null;
                                    isLoaded = true;
                                }

                            // An image that matches no palette pair is loaded as in the branches
                            // without palettes.
                            if(!isLoaded)
                                if(Game.dirty)
                                {
                                    loader = new ImageReader(name.toString(), "/map/map.JFS");
                                    loader.adjust();
                                    tImages[imageCount++] = loader.toImage();
                                    loader = null;
                                } else
                                {
                                    tImages[imageCount++] = ArchiveReader.loadImageFromArchive(name.toString(), "/map/map.JFS");
                                }

                        } else if(Game.dirty) {
                            loader = new ImageReader(name.toString(), "/map/map.JFS");
                            loader.adjust();
                            tImages[imageCount++] = loader.toImage();
                            loader = null;
                        } else {
                            tImages[imageCount++] = ArchiveReader.loadImageFromArchive(name.toString(), "/map/map.JFS");
                        }
                        imageCache.put(name.toString(), tImages[imageCount - 1]);
                    }
                    catch(Exception exception1) {

                    }
                    // If loading threw, imageCount is unchanged, so this entry gets the previous
                    // image's index, or -1 when no image has loaded yet.
                    resourceLookup[r] = imageCount - 1;
                } else {
                    name.delete(0, name.length());
                    byte l = nameLength;
                    for(int cnt = 0; --l >= 0; cnt++)
                    {
                        name.insert(cnt, (char)readUnsignedShort(in));
                    }

                    if(objectCount == tObjects.length)
                    {
                        SpriteSheet[] temp = new SpriteSheet[objectCount + 5];
                        System.arraycopy(tObjects, 0, temp, 0, objectCount);
                        tObjects = temp;
                    }
                    // Non-png resources are sprite sheets at "/map/" + name + ".j10".
                    tObjects[objectCount] = new SpriteSheet((new StringBuffer("/map/")).append(name.toString()).append(".j10").toString());
                    resourceLookup[r] = objectCount;
                    objectCount++;
                }
            }


            // Trims the grown arrays to their used length.
            tileImages = new Image[imageCount];
            System.arraycopy(tImages, 0, tileImages, 0, imageCount);
            objectFiles = new SpriteSheet[objectCount];
            System.arraycopy(tObjects, 0, objectFiles, 0, objectCount);

            // The pair count is read as a signed short, so it must stay below 32768.
            short tileCount = readUnsignedShort(in);
            tileSizes = new short[tileCount][2];

            for(int i = 0; i < tileCount; i++)
            {
                tileSizes[i][0] = readUnsignedShort(in);
                tileSizes[i][1] = readUnsignedShort(in);
            }

            int n = layersToLoad.length;
            int layerBlocks[] = new int[n];

            // Headers come in layerCount groups. The arrays are sized by the first group's count,
            // and index restarts for each group. Entries are matched in order against the
            // ascending ids: for ids {0, 3}, entry 0 and entry 3 are kept and the rest are read
            // and dropped.
            byte layerCount = in.readByte();

            for(int i = 0; i < layerCount; i++)
            {
                byte t = in.readByte();

                if(i == 0)
                {
                    objectIndex = new int[t];
                    tileData = new int[t][];
                    tileInfo = new short[7][t];
                    tileFlags = new byte[t][];
                    tileAttrs = new short[t][];
                }
                int index = 0;

                for(int j = 0; j < t; j++)
                {
                    // Each header: background flag byte, data block number, packed 16-bit colour
                    // and a 16-bit value.
                    short backgroundFlag = (short)in.readByte();
                    short block = (short)in.readByte();
                    short backgroundColor = readUnsignedShort(in);
                    short headerValue = readUnsignedShort(in);
                    if(index < layersToLoad.length && j == layersToLoad[index])
                    {
                        tileInfo[4][j] = backgroundColor;
                        tileInfo[5][j] = headerValue;
                        tileInfo[6][j] = backgroundFlag;
                        layerBlocks[index] = block;
                        objectIndex[j] = index;
                        index++;
                    }
                }

            }

            // Block number of each requested layer, in request order.
            int layerIndices[] = new int[layersToLoad.length];

            for(int k = 0; k < layerIndices.length; k++)
                layerIndices[k] = layerBlocks[k];

            // sort the requested layers by the data block they are stored in
            for(int l = 0; l < layerIndices.length - 1; l++)
            {
                for(int m = l + 1; m < layerIndices.length; m++)
                {
                    // Simple exchange sort. layersToLoad is swapped in step, so position k still
                    // pairs a layer id with its block.
                    if(layerIndices[l] > layerIndices[m])
                    {
                        int tmp = layerIndices[l];
                        layerIndices[l] = layerIndices[m];
                        layerIndices[m] = tmp;
                        int tmpLayer = layersToLoad[l];
                        layersToLoad[l] = layersToLoad[m];
                        layersToLoad[m] = tmpLayer;
                    }
                }

            }

            // Block count is a signed byte; sizes are masked to 0..65535 because readUnsignedShort
            // returns a signed short.
            byte mapDataSize = in.readByte();
            int index = 0;
            int blockSizes[] = new int[mapDataSize];
            for(int i = 0; i < mapDataSize; i++)
                blockSizes[i] = readUnsignedShort(in) & 0xFFFF;

            // Blocks are walked in file order and the walk stops after the last requested layer.
            // Requests {0, 3} stored in blocks {2, 0} sort to blocks {0, 2}, so block 0 is read as
            // layer 3, block 1 is skipped by its size, and block 2 is read as layer 0.
            for(int j = 0; j < mapDataSize && index < n; j++)
                if(j == layerIndices[index])
                {
                    readLayer(in, layersToLoad[index], resourceLookup);
                    index++;
                } else
                {
                    in.skipBytes(blockSizes[j]);
                }

            in.close();
            in = null;
            System.gc();
            firstDraw = true;
        } catch(Exception exception) {
            System.out.println("GTSMap::readMap()::    slkhflsjdflsjflkj");
        } finally {
            // Closes the stream only when the read did not finish and close it above.
            if(in != null)
                try
                {
                    System.out.println("GTSMap::readMap()::  aaaaaaaaaaaaaaaaaaa");
                    in.close();
                }
                catch(Exception exception1) { }
        }
    }

    /**
     * Parses one layer block into slot i of the per-layer arrays: a type byte, a second byte, then
     * data for that type. Exceptions, including an unknown type, are swallowed, so the layer can
     * be left partly filled.
     */
    private void readLayer(DataInputStream in, int i, int resourceLookup[])
    {
        try {
            tileInfo[0][i] = (short)in.readByte();
            tileInfo[1][i] = (short)in.readByte();

            switch(tileInfo[0][i])
            {
            case 3: // '\003'
                byte compression = in.readByte();
                short tileDataPtr = readUnsignedShort(in);
                tileInfo[2][i] = compression;
                tileInfo[3][i] = tileDataPtr;
                // Rows come from the pair's first value and columns from its second, matching
                // getHeight and getWidth.
                int layerRows = tileSizes[tileDataPtr][0];
                int layerCols = tileSizes[tileDataPtr][1];
                int layerData[] = tileData[i] = new int[layerRows * layerCols];
                // Bit 1 selects signed bytes, so 0xFF reads as -1, the empty-tile value. Bit 2
                // selects 16-bit values, where 0xFFFF also becomes -1. Otherwise values are
                // 32-bit.
                if((compression & 1) != 0)
                {
                    for(int j = 0; j < layerData.length; j++)
                        layerData[j] = in.readByte();

                } else
                if((compression & 2) != 0)
                {
                    for(int j = 0; j < layerData.length; j++)
                        layerData[j] = readUnsignedShort(in);

                } else
                {
                    // little-endian 32-bit values
                    for(int j = 0; j < layerData.length; j++)
                    {
                        int b0 = in.read();
                        int b1 = in.read();
                        int b2 = in.read();
                        int b3 = in.read();
                        if((b0 | b1 | b2 | b3) < 0)
                            throw new EOFException();
                        // Low byte first: bytes 01 02 00 00 give 0x0201 = 513.
                        layerData[j] = b0 + ((b1 << 8) + ((b2 << 16) + (b3 << 24)));
                    }

                }
                break;

            case 1: // '\001'
                short sourcePtr = readUnsignedShort(in);
                short sizePtr = readUnsignedShort(in);
                tileInfo[2][i] = sourcePtr;
                tileInfo[3][i] = sizePtr;
                // Tile count is rows times columns of the size pair. The definitions come before
                // the tile values in the block.
                int numTilesToRead = tileSizes[sizePtr][0] * tileSizes[sizePtr][1];
                tileData[i] = new int[numTilesToRead];
                readTileAttributes(in, i, i, resourceLookup);
                for(int t = 0; t < numTilesToRead; t++)
                    tileData[i][t] = readUnsignedShort(in);

                break;

            case 2: // '\002'
                // The count is read as objects, and each object takes three ints.
                int numObjects = readUnsignedShort(in) * 3;
                byte fileIndex = in.readByte();
                tileInfo[2][i] = fileIndex;
                tileData[i] = new int[numObjects];
                readTileAttributes(in, i, i, resourceLookup);
                // objects is shared by all type-2 layers: it is created at the first such layer's
                // object count and grows by 20 when full.
                if(objects == null)
                    objects = new Animation[numObjects / 3];

                int dataPos = 0;

                for(int obj = 0; dataPos < numObjects; obj++)
                {
                    // Triple: first value (replaced below), definition index, position pair index.
                    tileData[i][dataPos++] = readUnsignedShort(in);
                    tileData[i][dataPos++] = readUnsignedShort(in);
                    tileData[i][dataPos++] = readUnsignedShort(in);

                    switch(getTileFlag(i, obj))
                    {
                    case 2: // '\002'
                        if(objectsUsed == objects.length)
                        {
                            Animation temp[] = new Animation[objectsUsed + 20];
                            System.arraycopy(objects, 0, temp, 0, objectsUsed);
                            objects = temp;
                        }
                        // Builds the Animation on the sprite sheet of the resource whose position
                        // equals the definition's slot 0. When no position matches,
                        // objects[objectsUsed] keeps whatever it held before.
                        for(int res = resourceLookup.length; --res >= 0;)
                            if(getSubAttr(i, obj, 5) == res)
                            {
                                objects[objectsUsed] = new Animation(objectFiles[resourceLookup[res]]);
                                break;
                            }

                        // getAttrByKey adds one to this key, giving definition*4 + 2, which is the
                        // row key readTileAttributes stored.
                        if(i != 4)
                            objects[objectsUsed].setSequence(getAttrByKey((getTileField(i, obj) << 2) + 1, i), (byte)0);
                        int posPair = tileData[i][obj * 3 + 2];
                        // Layer 4 objects become game entities at the object's map position
                        // instead of being drawn by paintLayer.
                        if(i == 4)
                        {
                            ObjectRenderRequest requestInfo = new ObjectRenderRequest();
                            requestInfo.type = GameConstants.MAP_OBJECT_TYPE;
                            requestInfo.sequence = getAttrByKey((getTileField(i, obj) << 2) + 1, i);
                            requestInfo.x = tileSizes[posPair][0];
                            requestInfo.y = tileSizes[posPair][1];
                            requestInfo.animation = objects[objectsUsed];
                            requestInfo.animation.setSequence(requestInfo.sequence, (byte)0);
                            requestInfo.frameWidth = requestInfo.animation.frameWidth(requestInfo.sequence);
                            requestInfo.frameHeight = requestInfo.animation.frameHeight(requestInfo.sequence);
                            requestInfo.flags = 507;
                            // It is drawn with the map's animation and roams within 32 px of where the
                            // map puts it.
                            requestInfo.animator = requestInfo.animation;
                            requestInfo.poseSequence = requestInfo.sequence;
                            requestInfo.setArea(requestInfo.x, requestInfo.y, 32);
                            requestInfo.moveMode = 3;
                            requestInfo.moving = true;
                            Game.renderer.game.enemies.add(requestInfo);
                        }
                        // The first entry of the triple now holds the animation slot that
                        // paintLayer reads; every other flag stores -1 there.
                        tileData[i][dataPos - 3] = (short)objectsUsed;
                        objectsUsed++;
                        break;

                    default:
                        tileData[i][dataPos - 3] = -1;
                        break;
                    }
                }

                break;

            default:
                throw new IllegalArgumentException();
            }
        } catch(Exception exception) { }
    }

    /**
     * Row-major lookup for type 1 or 3 layers; any other type throws. An out-of-range position
     * throws with the layer, layer count, flat index and data length in the message.
     */
    private int getTileValue(int layer, int row, int col)
    {
        switch(getType(layer))
        {
        case 1: // '\001'
        case 3: // '\003'
            if(layer >= tileData.length || row * getWidth(layer) + col >= tileData[layer].length)
            {
                throw new ArrayIndexOutOfBoundsException((new StringBuffer()).append(layer).append(", ").append(tileData.length).append("; ").append(row * getWidth(layer) + col).append(", ").append(tileData[layer].length).toString());
            } else
            {
                return tileData[layer][row * getWidth(layer) + col];
            }
        }
        throw new IllegalArgumentException();
    }

    /**
     * Returns the definition index of object tileIndex, the middle entry of its triple:
     * tileIndex*2 + tileIndex + 1 = tileIndex*3 + 1, so object 2 uses entry 7. Only type-2 layers
     * are allowed.
     */
    private int getTileField(int layer, int tileIndex)
    {
        int i = 0;
        switch(getType(layer))
        {
        case 2: // '\002'
            i = tileData[layer][tileIndex * 2 + tileIndex + 1];
            break;

        default:
            throw new IllegalArgumentException((new StringBuffer()).append(layer).append(", ").append(getType(layer)).append(", ").append(layer).toString());
        }
        return i;
    }

    /**
     * Flag of the definition used by an object.
     */
    private int getTileFlag(int layer, int tileIndex)
    {
        return tileFlags[layer][getTileField(layer, tileIndex)];
    }

    /**
     * Attribute attr of an object's definition, read with that definition's flag.
     */
    private short getSubAttr(int layer, int tileIndex, int attr)
    {
        int tileField = getTileField(layer, tileIndex);
        return getAttrValue(layer, attr, getTileFlag(layer, tileIndex), tileField);
    }

    /**
     * Flag of the definition at a grid cell; a cell holding -1 would index out of range, so
     * callers check for -1 first.
     */
    private int getFlag(int layer, int row, int col)
    {
        return tileFlags[layer][getTileValue(layer, row, col)];
    }

    /**
     * Attribute attr of the definition at a grid cell.
     */
    private short getTileProperty(int layer, int row, int col, int attr)
    {
        int tileValue = getTileValue(layer, row, col);
        return getAttrValue(layer, attr, getFlag(layer, row, col), tileValue);
    }

    /**
     * Reads attribute attr of definition values, four slots each. Flag 1: attr 1 is the low bit of
     * slot 0, and attrs 2 to 4 are slots 1 to 3 (image index, offset pair, size pair as used by
     * the draw code). Flag 2: attr 5 is slot 0 and attr 6 is slot 1. Any other flag or attr
     * throws.
     */
    private short getAttrValue(int layer, int attr, int tileFlag, int values)
    {
        short result = 0;
        switch(tileFlag)
        {
        case 1: // '\001'
            switch(attr)
            {
            case 1: // '\001'
                result = (short)(tileAttrs[layer][values << 2] & 1);
                break;

            case 2: // '\002'
                result = tileAttrs[layer][(values << 2) + 1];
                break;

            case 3: // '\003'
                result = tileAttrs[layer][(values << 2) + 2];
                break;

            case 4: // '\004'
                result = tileAttrs[layer][(values << 2) + 3];
                break;

            default:
                throw new IllegalArgumentException();
            }
            break;

        case 2: // '\002'
            switch(attr)
            {
            case 5: // '\005'
                result = tileAttrs[layer][values << 2];
                break;

            case 6: // '\006'
                result = tileAttrs[layer][(values << 2) + 1];
                break;

            default:
                throw new IllegalArgumentException();
            }
            break;

        default:
            throw new IllegalArgumentException();
        }
        return result;
    }

    /**
     * Returns the sequence of the row keyed key + 1 in the table of layer 3, 4 or 5, or 0 when the
     * layer has no table or no row matches. Callers pass definition*4 + 1; for definition 3 that
     * is 13, searched as 14. Keys start at 2, so the {0, 0} rows never match.
     */
    private int getAttrByKey(int key, int layer)
    {
        short result = 0;
        key++;
        switch(layer)
        {
        case 5: // '\005'
            if(overSequences != null)
            {
                for(int i = 0; i < overSequences.length; i++)
                    if(overSequences[i][0] == key)
                    {
                        result = overSequences[i][1];
                        break;
                    }

            }
            break;

        case 3: // '\003'
            if(underSequences != null)
            {
                for(int i = 0; i < underSequences.length; i++)
                    if(underSequences[i][0] == key)
                    {
                        result = underSequences[i][1];
                        break;
                    }

            }
            break;

        case 4: // '\004'
            if(unitSequences != null)
            {
                for(int i = 0; i < unitSequences.length; i++)
                    if(unitSequences[i][0] == key)
                    {
                        result = unitSequences[i][1];
                        break;
                    }

            }
            break;
        }
        return result;
    }

    /**
     * Reads a count, then that many definitions: a flag byte, followed either by four values when
     * bit 1 is set or by a byte and a 16-bit value. Each definition fills four slots, and slot 1
     * is remapped from resource position to image or sprite-sheet index. Errors are swallowed,
     * leaving the rest of the table zero.
     */
    private void readTileAttributes(DataInputStream in, int tile, int layer, int fileIndices[])
    {
        try {
            int k = 0;
            short numTiles = readUnsignedShort(in);
            tileFlags[tile] = new byte[numTiles];
            tileAttrs[layer] = new short[numTiles * 4];

            // Each call on layer 3, 4 or 5 replaces that layer's sequence table.
            if(layer == 4)
                unitSequences = new short[numTiles][2];

            if(layer == 3)
                underSequences = new short[numTiles][2];

            if(layer == 5)
                overSequences = new short[numTiles][2];

            for(int i = 0; i < numTiles; i++)
            {
                tileFlags[tile][i] = in.readByte();
                if((tileFlags[tile][i] & 1) != 0)
                {
                    tileAttrs[layer][k++] = (short)in.readByte();
                    tileAttrs[layer][k++] = (short)in.readByte();
                    tileAttrs[layer][k++] = readUnsignedShort(in);
                    tileAttrs[layer][k++] = readUnsignedShort(in);
                } else {
                    tileAttrs[layer][k++] = (short)in.readByte();
                    // This value goes into the sequence table as read, before slot 1 is remapped
                    // below.
                    short j = readUnsignedShort(in);
                    tileAttrs[layer][k++] = j;
                    if(layer == 4)
                    {
                        // At this point k is i*4 + 2, the key getAttrByKey searches for.
                        unitSequences[i][0] = (short)k;
                        unitSequences[i][1] = j;
                    }
                    if(layer == 3)
                    {
                        underSequences[i][0] = (short)k;
                        underSequences[i][1] = j;
                    }
                    if(layer == 5)
                    {
                        overSequences[i][0] = (short)k;
                        overSequences[i][1] = j;
                    }
                    // Slots 2 and 3 of this definition stay 0.
                    k += 2;
                }
                // k - 3 is slot 1 in both branches. The loop replaces a value v with
                // fileIndices[v] when v is in 0..length-1 and leaves any other value unchanged.
                for(int idx = fileIndices.length; --idx >= 0;)
                    if(tileAttrs[layer][k - 3] == idx)
                    {
                        tileAttrs[layer][k - 3] = (short)fileIndices[idx];
                        break;
                    }

            }

        } catch(Exception e) {}
    }

    /**
     * Draws layer 0 tiles of the inclusive range into the buffer at wrapped positions; a cell
     * holding -1 gets the background colour, so old pixels in that cell are covered. Column 20
     * lands at x = 320 % 272 = 48.
     */
    private void drawTiles(Graphics g, int startCol, int startRow, int endCol, int endRow)
    {
        int y = tileHeight * startRow % bufferHeight;
        for(int row = startRow; row <= endRow; row++)
        {
            int x = tileWidth * startCol % bufferWidth;
            for(int col = startCol; col <= endCol; col++)
            {
                g.setClip(x, y, tileWidth, tileHeight);
                g.clipRect(x, y, tileWidth, tileHeight);
                if(getTileValue(0, row, col) != -1)
                {
                    short attr = getTileProperty(0, row, col, 3);
                    g.drawImage(tileImages[getTileProperty(0, row, col, 2)], x - tileSizes[attr][0], y - tileSizes[attr][1], 20);
                } else
                {
                    fillBackground(g, 0, x, y, tileWidth, tileHeight);
                }
                x += tileWidth;
                // Wraps within the row, since the range can straddle the buffer edge.
                if(x >= bufferWidth)
                    x -= bufferWidth;
            }

            y += tileHeight;
            if(y >= bufferHeight)
                y -= bufferHeight;
        }

    }

    /**
     * Fills the rectangle with the layer's colour only when its background flag is 1. The previous
     * colour is restored, but the clip is left set to the rectangle.
     */
    private void fillBackground(Graphics g, int layer, int i, int j, int w, int h)
    {
        if(tileInfo[6][layer] == 1)
        {
            int color = g.getColor();
            g.setClip(i, j, w, h);
            g.clipRect(i, j, w, h);
            // expand the packed 16-bit colour
            g.setColor((tileInfo[4][layer] >> 11 & 31) << 3, (tileInfo[4][layer] >> 5 & 63) << 2, (tileInfo[4][layer] & 31) << 3);
            g.fillRect(i, j, w, h);
            g.setColor(color);
        }
    }

    /**
     * Copies the w by h buffer area at (x, y) to (sx, sy) on g by clipping to the target and
     * drawing the whole buffer shifted; anchor 20 is TOP | LEFT.
     */
    private void copyBuffer(Graphics g, int x, int y, int w, int h, int sx, int sy)
    {
        g.setClip(sx, sy, w, h);
        g.clipRect(sx, sy, w, h);
        g.drawImage(buffer, sx - x, sy - y, 20);
    }

    /**
     * Reads two bytes, low byte first, and returns them as a signed short, so 0xFFFF comes back as
     * -1; callers that need 0..65535 mask with 0xFFFF.
     */
    private static short readUnsignedShort(DataInputStream in) throws IOException {
        int ch1 = in.read() & 0xff;
        int ch2 = in.read() & 0xff;
        if((ch1 | ch2) < 0)
            throw new EOFException();
        else
            return (short)(ch1 + (ch2 << 8));
    }

    /**
     * Width in tiles is the second value of the layer's size pair; getHeight uses the first.
     */
    public final int getWidth(int layer)
    {
        return tileSizes[tileInfo[3][layer]][1];
    }

    public final int getHeight(int layer)
    {
        return tileSizes[tileInfo[3][layer]][0];
    }

    private int getType(int i)
    {
        return tileInfo[0][i];
    }

    /**
     * Raw cell value of a type-3 layer; any other type throws, and only the array itself checks
     * the range.
     */
    public final int getTile(int l, int row, int col)
    {
        switch(getType(l))
        {
        case 3: // '\003'
            return tileData[l][row * getWidth(l) + col];
        }
        throw new IllegalArgumentException((new StringBuffer()).append(getType(l)).append(", ").append(l).toString());
    }

    /**
     * Drops the map data, images and buffer so they can be collected, clears the static image
     * cache and zeroes the counters.
     */
    public final void release()
    {
        imageCache.clear();
        bufferGraphics = null;
        buffer = null;
        tileSizes = null;
        tileData = null;
        tileInfo = null;
        tileFlags = null;
        tileAttrs = null;
        tileImages = null;
        objects = null;
        objectsUsed = 0;
        imageCount = 0;
        objectCount = 0;
    }

    /**
     * Filled slots of objects across all layers; reset only by release.
     */
    private int objectsUsed;

}
