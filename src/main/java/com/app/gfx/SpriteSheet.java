/*
 * Loads a binary sprite description and draws its frames. load reads, in order: image file names,
 * a table of (x, y) coordinate pairs, an anchor, frame definitions made of image parts, and
 * sprites that each hold frames and attached points. Most stored values are indices into the
 * coordinate table. After parsing, load computes each frame definition's bounding size and fetches
 * the named images through a static Hashtable shared by every instance. drawSprite resolves a
 * sprite id through its link chain and draws each part with mirroring and clipping; the query
 * methods read the same tables.
 */
package com.app.gfx;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import dream.Game;
import javax.microedition.enhance.MIDPHelper;

public final class SpriteSheet {
    /**
     * Shared by all sheets and keyed by the full image name; clearCache empties it and release
     * removes the names from the last load.
     */
    private static Hashtable imageCache;

    public SpriteSheet(String path) {
        load(path, 0);
    }

    /**
     * Picks the Game.colorData entry whose [0][0] equals index. It hands that entry's recolor
     * tables to loadImages through Game.tileIndex and Game.tileFlags, then loads. When no entry
     * matches, nothing is loaded and every table stays null.
     */
    public SpriteSheet(String path, int index) {
        int i = 0;
        while (i < Game.colorData.length) {
            if (Game.colorData[i][0][0] == index) {
                Game.tileIndex = Game.colorData[i][1];
                Game.tileFlags = Game.colorData[i][2];
                load(path, index);
                break;
            }
            ++i;
        }
    }

    /**
     * Width then height of each frame definition, at 2*def and 2*def+1, computed in load.
     */
    private short[] extents;

    /**
     * Flat (x, y) pairs; a stored index n refers to coordTable[2n] and coordTable[2n+1].
     */
    private short[] coordTable;

    /**
     * Two coordinate-table indices; the first one's pair is subtracted from frame and point
     * positions.
     */
    private short[] anchor;

    /**
     * One row per frame definition, with five shorts per part: mirror flags, image index, then the
     * coordinate indices of the source position in the image, the part size and the part offset
     * inside the frame.
     */
    private short[][] frameDefs;

    /**
     * For each sprite, [0][0] holds mirror flags, id and link id. [1] holds, per frame, mirror
     * flags, a value returned as field 2, a position coordinate index and a frame definition
     * index. [2] holds each frame's points as three shorts each. Sprites whose link is not -1 get
     * no frame arrays.
     */
    private short[][][][] sprites;

    /**
     * Static, so it holds the names from whichever instance loaded last.
     */
    private static String[] imageNames;

    private Image[] images;

    /**
     * Clip size for the current drawSprite call: the frame extents plus the expansion arguments.
     */
    private int clipWidth;

    private int clipHeight;

    /**
     * Set only while a single image is being decoded.
     */
    private static ImageReader currentLoader;

    /**
     * Clip origin set for each part in drawSprite: the frame's top-left corner plus the shift
     * arguments.
     */
    private int clipX;

    private int clipY;

    /**
     * Removes every entry, including images that other sheets loaded.
     */
    public static void clearCache() {
        int i = 0;
        // release() may have left imageNames null.
        while (imageNames != null && i < imageNames.length) {
            imageCache.remove(imageNames[i]);
            ++i;
        }
        imageCache.clear();
    }

    /**
     * Fields 1 and 2 give x and y of the first anchor point, 3 and 4 those of the second; e.g.
     * anchor[0] = 5 reads coordTable[10] and coordTable[11]. Any other field returns -1.
     */
    private short getAnchor(byte field) {
        short s = -1;
        switch (field) {
        case 1:
            s = this.coordTable[(this.anchor[0] << 1)];
            break;
        case 2:
            s = this.coordTable[(this.anchor[0] << 1) + 1];
            break;
        case 3:
            s = this.coordTable[(this.anchor[1] << 1)];
            break;
        case 4:
            s = this.coordTable[(this.anchor[1] << 1) + 1];
        }
        return s;
    }

    /**
     * Returns -1 for an index outside frameDefs.
     */
    private short getPartCount(int frameDef) {
        short s = -1;
        if ((frameDef >= this.frameDefs.length) || (frameDef < 0))
            s = -1;
        else
            s = (short) (this.frameDefs[frameDef].length / 5);
        return s;
    }

    /**
     * Fields 1 and 2 return the stored mirror flags and image index. Fields 3/4, 5/6 and 7/8 turn
     * the source-position, size and offset indices into x and y. Callers must pass a valid
     * definition and part.
     */
    private short getFrameField(int frameDef, int part, byte field) {
        short s = -1;
        switch (field) {
        case 1:
            s = this.frameDefs[frameDef][(part * 5)];
            break;
        case 2:
            s = this.frameDefs[frameDef][(part * 5 + 1)];
            break;
        case 3:
            s = this.coordTable[(this.frameDefs[frameDef][(part * 5 + 2)] << 1)];
            break;
        case 4:
            s = this.coordTable[(this.frameDefs[frameDef][(part * 5 + 2)] << 1) + 1];
            break;
        case 5:
            s = this.coordTable[(this.frameDefs[frameDef][(part * 5 + 3)] << 1)];
            break;
        case 6:
            s = this.coordTable[(this.frameDefs[frameDef][(part * 5 + 3)] << 1) + 1];
            break;
        case 7:
            s = this.coordTable[(this.frameDefs[frameDef][(part * 5 + 4)] << 1)];
            break;
        case 8:
            s = this.coordTable[(this.frameDefs[frameDef][(part * 5 + 4)] << 1) + 1];
        }
        return s;
    }

    /**
     * Returns -1 when frame is out of range, so field 5 (the frame definition index) also serves
     * as the existence test in the public methods. Fields 3 and 4 turn the frame's position index
     * into x and y.
     */
    private short getFrameInfo(int sprite, int frame, byte field) {
        short s = -1;
        if ((frame < 0) || (frame >= this.sprites[sprite][1].length))
            s = -1;
        else
            switch (field) {
            case 1:
                s = this.sprites[sprite][1][frame][0];
                break;
            case 2:
                s = this.sprites[sprite][1][frame][1];
                break;
            case 3:
                s = this.coordTable[(this.sprites[sprite][1][frame][2] << 1)];
                break;
            case 4:
                s = this.coordTable[(this.sprites[sprite][1][frame][2] << 1) + 1];
                break;
            case 5:
                s = this.sprites[sprite][1][frame][3];
            }
        return s;
    }

    /**
     * Field 1 is mirror flags, 2 the id, 3 the link id (-1 for none), 4 the frame count. Field 4
     * needs a sprite that has no link.
     */
    private short getSpriteInfo(int sprite, byte field) {
        short s = -1;
        switch (field) {
        case 1:
            s = this.sprites[sprite][0][0][0];
            break;
        case 2:
            s = this.sprites[sprite][0][0][1];
            break;
        case 3:
            s = this.sprites[sprite][0][0][2];
            break;
        case 4:
            s = (short) this.sprites[sprite][1].length;
        }
        return s;
    }

    // binary search of the sprite table by id
    private int findSprite(int id) {
        int j;
        int k;
        int l;
        short s = (short) this.sprites.length;
        int i = 0;
        for (j = s - 1; i <= j;) {
            k = i + j >> 1;
            l = getSpriteInfo(k, (byte) 2);
            if (id < l) {
                j = k - 1;
            } else {
                if (id <= l) {
                    i = k;
                    break;
                }
                i = k + 1;
            }
        }
        if (i > j)
            i = -1;
        return i;
    }

    /**
     * Fields 1 and 2 give the frame position minus the first anchor; 3 and 4 give the definition's
     * width and height from extents; 5 gives frame field 2. Returns -1 if the sprite or frame is
     * missing.
     */
    public final short getOffsetField(int spriteId, int frame, byte field) {
        short s = -1;
        int i = resolveSprite(spriteId);
        if (i == -1)
            s = -1;
        else {
            int j = getFrameInfo(i, frame, (byte) 5);
            switch (field) {
            case 1:
                s = (short) (getFrameInfo(i, frame, (byte) 3) - getAnchor((byte) 1));
                break;
            case 2:
                s = (short) (getFrameInfo(i, frame, (byte) 4) - getAnchor((byte) 2));
                break;
            case 3:
                if (j != -1)
                    s = this.extents[(j << 1)];
                break;
            case 4:
                if (j != -1)
                    s = this.extents[(j << 1) + 1];
                break;
            case 5:
                s = getFrameInfo(i, frame, (byte) 2);
            }
        }
        return s;
    }

    /**
     * Little-endian: bytes 0x34 then 0x12 give 0x1234. A missing byte throws EOFException, which
     * the catch in load absorbs.
     */
    private static short readShort(DataInputStream stream) throws IOException {
        int i = stream.read();
        int j = stream.read();
        if ((i == -1) || (j == -1))
            throw new EOFException();
        short s = (short) (i & 0xFF | j << 8);
        return s;
    }

    // follows the sprite's link chain until a sprite without a link is reached
    private int resolveSprite(int id) {
        int i = -2;
        int j = id;
        // Returns the last sprite in the chain, which is the one that owns frame data; any missing
        // id along the way gives -1.
        do {
            i = findSprite(j);
            if (i == -1)
                return -1;
            j = getSpriteInfo(i, (byte) 3);
        } while (j != -1);
        return i;
    }

    public final void load(String path, int index) {
        int size;
        int nameIdx;
        int outer;
        int inner;
        int frameCount;
        // Index 0 adds no suffix; any other index is appended to every image name, so each index
        // gets separate cache keys.
        String sectionLabel = 0 != index ? String.valueOf(index) : "";
        DataInputStream stream = null;
        try {
            InputStream input = MIDPHelper.t(path);
            stream = new DataInputStream(input);

            // The first nine bytes of the file are not read.
            stream.skip(9L);

            char[] chars = path.toCharArray();
            int pos = 0;
            // The prefix is the directory part of path including its last '/', e.g. "res/hero.bin"
            // gives "res/".
            for (pos = chars.length - 1; pos >= 0; --pos) {
                if (chars[pos] == '/')
                    break;
            }
            if (pos < 0)
                pos = 0;
            ++pos;
            String prefix = path.substring(0, pos);
            size = stream.readUnsignedByte();

            imageNames = new String[size];
            int nameLength;
            for (nameIdx = 0; nameIdx < size; ++nameIdx) {

                // Each name record is a length byte, six skipped bytes, then that many 16-bit
                // little-endian characters.
                nameLength = stream.readUnsignedByte();
                stream.skip(6L);
                String name = "";
                for (int i = 0; i < nameLength; ++i)
                    name = new StringBuffer().append(name).append((char) readShort(stream)).toString();
                name = new StringBuffer().append(prefix).append(name).append(".png").toString();
                // E.g. "hero" with prefix "res/" and index 2 becomes "res/hero.png2".
                imageNames[nameIdx] = new StringBuffer().append(name).append(sectionLabel).toString();
            }

            // The stored count is of pairs, so the array holds twice that many shorts.
            this.coordTable = new short[readShort(stream) << 1];
            pos = 0;
            while (pos < this.coordTable.length) {
                this.coordTable[pos] = readShort(stream);
                ++pos;
            }

            this.anchor = new short[2];
            pos = 0;
            while (pos < this.anchor.length) {
                this.anchor[pos] = readShort(stream);
                ++pos;
            }

            // The definition count is a short; each definition's part count is an unsigned byte.
            this.frameDefs = new short[readShort(stream)][];

            for (pos = 0; pos < this.frameDefs.length; ++pos) {
                this.frameDefs[pos] = new short[stream.readUnsignedByte() * 5];

                for (int part = 0; part < this.frameDefs[pos].length / 5; ++part) {
                    this.frameDefs[pos][(part * 5)] = (short) stream.readUnsignedByte();

                    this.frameDefs[pos][(part * 5 + 1)] = (short) stream
                            .readUnsignedByte();


                    this.frameDefs[pos][(part * 5 + 2)] = readShort(stream);


                    this.frameDefs[pos][(part * 5 + 3)] = readShort(stream);


                    this.frameDefs[pos][(part * 5 + 4)] = readShort(stream);
                }

            }

            // Each extent is the largest offset + size over a frame's parts, starting from 0.
            // Parts at offset (0,0) size (10,20) and offset (8,4) size (6,6) give width 14 and
            // height 20.
            this.extents = new short[this.frameDefs.length << 1];
            outer = 0;
            while (outer < this.frameDefs.length) {
                short maxHeight = 0;
                short maxWidth = 0;
                for (inner = 0; inner < getPartCount(outer); ++inner) {
                    short offsetX = getFrameField(outer, inner, (byte) 7);
                    short offsetY = getFrameField(outer, inner, (byte) 8);
                    short width = getFrameField(outer, inner, (byte) 5);
                    short height = getFrameField(outer, inner, (byte) 6);
                    if (offsetX + width > maxWidth)
                        maxWidth = (short) (offsetX + width);
                    if (offsetY + height > maxHeight)
                        maxHeight = (short) (offsetY + height);
                }
                extents[(outer << 1)] = maxWidth;
                extents[(outer << 1) + 1] = maxHeight;
                ++outer;
            }
            // Each sprite record is a mirror byte, id, link id and frame count. Frame data follows
            // only when the link is -1, but the count is read either way.
            this.sprites = new short[readShort(stream)][3][][];
            outer = 0;
            while (outer < this.sprites.length) {
                this.sprites[outer][0] = new short[1][3];
                this.sprites[outer][0][0][0] = (short) stream.readUnsignedByte();
                this.sprites[outer][0][0][1] = readShort(stream);
                this.sprites[outer][0][0][2] = readShort(stream);

                frameCount = readShort(stream);
                if (this.sprites[outer][0][0][2] == -1) {
                    this.sprites[outer][1] = new short[frameCount][4];
                    this.sprites[outer][2] = new short[frameCount][];

                    for (inner = 0; inner < this.sprites[outer][1].length; ++inner) {
                        this.sprites[outer][1][inner][0] = (short) stream
                                .readUnsignedByte();
                        this.sprites[outer][1][inner][1] = (short) stream
                                .readUnsignedByte();
                        // The point count is an unsigned byte; each point stores one byte and two
                        // coordinate indices.
                        this.sprites[outer][2][inner] = new short[stream
                                .readUnsignedByte() * 3];

                        this.sprites[outer][1][inner][2] = readShort(stream);
                        this.sprites[outer][1][inner][3] = readShort(stream);
                        int point = 0;
                        while (point < this.sprites[outer][2][inner].length / 3) {
                            this.sprites[outer][2][inner][(point * 3)] = (short) stream
                                    .readUnsignedByte();
                            this.sprites[outer][2][inner][(point * 3 + 1)] = readShort(stream);
                            this.sprites[outer][2][inner][(point * 3 + 2)] = readShort(stream);
                            ++point;
                        }
                    }
                }
                ++outer;
            }
        } catch (Exception e) {
            // A read failure stops parsing and leaves the tables as far as they were filled;
            // images are still loaded below.
            System.out.println("MySprite::readScript::fuck, call ZK, too");
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception e) {
                }
            }
        }
        loadImages();
    }

    /**
     * Loads every name not already in the shared cache, then fills images in imageNames order, so
     * a part's image index (frame field 2) selects from it.
     */
    private void loadImages() {
        int i = 0;

        while (i < imageNames.length) {
            int j = 0;
            // Acts as one containsKey test: j stops below size when the name is cached and reaches
            // size otherwise, including when the cache is empty.
            while (j < imageCache.size()) {
                if (imageCache.containsKey(imageNames[i]))
                    break;
                ++j;
            }

            // images already in the cache are not loaded again
            if (j >= imageCache.size()) {
                Image image = null;

                // The flags are tried in order and only the first true one applies; with none set,
                // the file is read directly by Image.createImage.
                try {
                    // frameReady decodes with the default palette. recolorSprites strips the section
                    // label to find the real file and applies the recolor tables. dirty applies
                    // the filter.
                    if (Game.frameReady) {
                        currentLoader = new ImageReader(imageNames[i]);
                        currentLoader.setPalette(1, ImageReader.defaultPalette);
                        image = currentLoader.toImage();
                        currentLoader = null;
                    } else if (Game.recolorSprites) {
                        // Cuts the name just after ".png", e.g. "res/hero.png2" becomes
                        // "res/hero.png".
                        String str = imageNames[i].substring(0, imageNames[i].indexOf(".png") + 4);
                        currentLoader = new ImageReader(str);
                        currentLoader.replacePalette(Game.tileIndex, Game.tileFlags);
                        if (Game.dirty)
                            currentLoader.adjust();
                        image = currentLoader.toImage();
                        currentLoader = null;
                    }
                    else if (Game.dirty) {
                        currentLoader = new ImageReader(imageNames[i]);
                        currentLoader.adjust();
                        image = currentLoader.toImage();
                        currentLoader = null;
                    } else {
                        image = Image.createImage(imageNames[i]);
                    }

                    imageCache.put(imageNames[i], image);
                } catch (Exception e) {
                    // On failure the name loses its first four characters, and the image is taken
                    // from TileMap.imageCache under that shorter name. imageNames is updated so
                    // the copy loop below uses the same key.
                    StringBuffer nameBuffer = new StringBuffer().append(imageNames[i]);

                    String shortName = nameBuffer.substring(4,
                            nameBuffer.length());

                    imageNames[i] = shortName;
                    if (TileMap.imageCache.containsKey(imageNames[i]))
                        image = (Image) TileMap.imageCache
                                .get(imageNames[i]);
                    imageCache.put(imageNames[i], image);
                }
            }
            ++i;
        }

        this.images = new Image[imageNames.length];

        i = 0;
        // Copies cached images by position; a name missing from the cache leaves its slot null.
        while (i < imageNames.length) {
            int j = 0;
            while (j < imageCache.size()) {
                if (!imageCache.containsKey(imageNames[i]))
                    break;
                this.images[i] = ((Image) imageCache.get(imageNames[i]));
                ++j;
            }
            ++i;
        }
    }

    /**
     * The frame's point array holds three shorts per point, so its length divided by 3 is the
     * point count.
     */
    public final short getPointCount(int spriteId, int frame) {
        short s = -1;
        int i = resolveSprite(spriteId);
        if (i == -1)
            return -1;
        int j = getFrameInfo(i, frame, (byte) 5);
        if (j == -1)
            return -1;
        s = (short) (this.sprites[i][2][frame].length / 3);

        return s;
    }

    /**
     * Field 1 returns the point's first short; 2 and 3 its first coordinate relative to the first
     * anchor; 4 and 5 its second coordinate unchanged. point must be below getPointCount.
     */
    public final short getPoint(int spriteId, int frame, int point, byte field) {
        short s = -1;
        int i = resolveSprite(spriteId);
        if (i == -1)
            return -1;
        int j = getFrameInfo(i, frame, (byte) 5);
        if (j == -1)
            return -1;
        switch (field) {
        case 1:
            s = this.sprites[i][2][frame][(point * 3)];
            break;
        case 2:
            s = (short) (this.coordTable[(this.sprites[i][2][frame][(point * 3 + 1)] << 1)] - getAnchor((byte) 1));
            break;
        case 3:
            s = (short) (this.coordTable[(this.sprites[i][2][frame][(point * 3 + 1)] << 1) + 1] - getAnchor((byte) 2));
            break;
        case 4:
            s = this.coordTable[(this.sprites[i][2][frame][(point * 3 + 2)] << 1)];
            break;
        case 5:
            s = this.coordTable[(this.sprites[i][2][frame][(point * 3 + 2)] << 1) + 1];
        }
        return s;
    }

    /**
     * Frame count of the sprite at the end of the link chain, or -1.
     */
    public final short getSequenceCount(int spriteId) {
        short s = -1;
        int i = resolveSprite(spriteId);
        if (i != -1)
            s = getSpriteInfo(i, (byte) 4);
        return s;
    }

    /**
     * Places the frame at (x, y) minus the first anchor plus the frame position. shiftX and shiftY
     * move the clip rectangle and the expansion arguments enlarge it; neither moves the parts.
     */
    public final void drawSprite(Graphics graphics, int x, int y, int spriteId, int frame, int shiftX, int shiftY, int expansionWidth, int expansionHeight) {
        int drawX = 0;
        int drawY = 0;
        int realSpriteIdx = resolveSprite(spriteId);
        if (realSpriteIdx == -1)
            return;
        int frameDef = getFrameInfo(realSpriteIdx, frame, (byte) 5);
        if (frameDef == -1)
            return;
        // The mirror flags come from the sprite as requested, not from the linked one that
        // supplies the frames, so a link can show the same frames flipped.
        int spriteIdx = findSprite(spriteId);

        short sprSubSprMirror = getSpriteInfo(spriteIdx, (byte) 1);
        short fraSubSprMirror = getFrameInfo(realSpriteIdx, frame, (byte) 1);

        int anchorOffX = getAnchor((byte) 1);
        int anchorOffY = getAnchor((byte) 2);

        this.clipWidth = (getOffsetField(spriteId, frame, (byte) 3) + expansionWidth);
        this.clipHeight = (getOffsetField(spriteId, frame, (byte) 4) + expansionHeight);

        short partCount = getPartCount(frameDef);

        for (int k = 0; k < partCount; ++k) {
            short subFramePosOffsetX = getFrameInfo(realSpriteIdx, frame, (byte) 3);
            short subFramePosOffsetY = getFrameInfo(realSpriteIdx, frame, (byte) 4);
            short transformOffsetX = getFrameField(frameDef, k, (byte) 7);
            short transformOffsetY = getFrameField(frameDef, k, (byte) 8);
            short transformX = getFrameField(frameDef, k, (byte) 3);
            short transformY = getFrameField(frameDef, k, (byte) 4);
            short transformW = getFrameField(frameDef, k, (byte) 5);
            short transformH = getFrameField(frameDef, k, (byte) 6);
            short subSpriteMirror = getFrameField(frameDef, k, (byte) 1);
            int imgIdx = getFrameField(frameDef, k, (byte) 2);

            Image attachmentImg = this.images[imgIdx];

            this.clipX = (x - (anchorOffX - subFramePosOffsetX) + shiftX);
            this.clipY = (y - (anchorOffY - subFramePosOffsetY) + shiftY);

            // Bit 1 of the combined flags flips horizontally and bit 2 vertically, by mirroring
            // the part's offset inside the frame. With frame width 30, a part at x offset 4 and
            // width 10 lands at 30 - 4 - 10 = 16.
            switch (sprSubSprMirror ^ fraSubSprMirror) {
            case 0:
                drawX = x - (anchorOffX - subFramePosOffsetX) + transformOffsetX;

                drawY = y - (anchorOffY - subFramePosOffsetY) + transformOffsetY;

                break;
            case 1:

                drawX = x - (anchorOffX - subFramePosOffsetX) + (getOffsetField(spriteId, frame, (byte) 3) - transformOffsetX - transformW);

                drawY = y - (anchorOffY - subFramePosOffsetY) + transformOffsetY;

                break;
            case 2:

                drawX = x - (anchorOffX - subFramePosOffsetX) + transformOffsetX;

                drawY = y - (anchorOffY - subFramePosOffsetY) + (getOffsetField(spriteId, frame, (byte) 4) - transformOffsetY - transformH);

                break;
            case 3:

                drawX = x - (anchorOffX - subFramePosOffsetX) + (getOffsetField(spriteId, frame, (byte) 3) - transformOffsetX - transformW);

                drawY = y - (anchorOffY - subFramePosOffsetY) + (getOffsetField(spriteId, frame, (byte) 4) - transformOffsetY - transformH);

                break;
            default:
                drawX = 0;
                drawY = 0;
            }


            // XOR with the part's own flags gives the transform for the region.
            int mirror = fraSubSprMirror ^ (sprSubSprMirror ^ subSpriteMirror);

            // Parts fully outside the clip are skipped; for the others the clip is set to where
            // the part and the clip rectangle overlap.
            if (Gfx.intersects(this.clipX, this.clipY, this.clipWidth, this.clipHeight, drawX, drawY, transformW, transformH)) {
                int clipLeft = Math.max(drawX, this.clipX);
                int clipTop = Math.max(drawY, this.clipY);
                int clipW = Math.min(drawX + transformW, this.clipX + this.clipWidth) - clipLeft;

                int clipH = Math.min(drawY + transformH, this.clipY + this.clipHeight) - clipTop;

                graphics.setClip(clipLeft, clipTop, clipW, clipH);

                // Mirror values 1, 2 and 3 map to the MIDP Sprite transforms TRANS_MIRROR (2),
                // TRANS_MIRROR_ROT180 (1) and TRANS_ROT180 (3); anchor 20 is Graphics.TOP |
                // Graphics.LEFT.
                switch (mirror) {
                case 0:
                    graphics.drawRegion(attachmentImg, transformX, transformY, transformW, transformH, 0, drawX, drawY, 20);

                    break;
                case 1:
                    graphics.drawRegion(attachmentImg, transformX, transformY, transformW, transformH, 2, drawX, drawY, 20);

                    break;
                case 2:
                    graphics.drawRegion(attachmentImg, transformX, transformY, transformW, transformH, 1, drawX, drawY, 20);

                    break;
                case 3:
                    graphics.drawRegion(attachmentImg, transformX, transformY, transformW, transformH, 3, drawX, drawY, 20);
                }

            }
        }
    }

    /**
     * Removes the names in the static imageNames (from the most recent load by any instance) from
     * the shared cache, then drops this sheet's tables; the sheet must be loaded again before use.
     */
    public final void release() {
        if (imageNames != null) {
            int i = 0;
            while (i < imageNames.length) {
                imageCache.remove(imageNames[i]);
                ++i;
            }
        }
        imageNames = null;

        this.extents = null;
        this.anchor = null;
        this.coordTable = null;
        this.frameDefs = null;
        this.sprites = null;
        this.images = null;
    }

    static {
        // Created once per class load and shared by every SpriteSheet.
        imageCache = new Hashtable();

        imageNames = null;

        currentLoader = null;
    }
}
