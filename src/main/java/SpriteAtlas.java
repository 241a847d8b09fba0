/*
 * Loads sprite sizes, sprite groups and animations from one data stream during class
 * initialization, and map banks from a second stream on demand, storing all of it in parallel
 * static arrays. Variable-length lists (a group's parts, an animation's frames, a frame's boxes
 * and draw entries) are packed end to end. Each has a start table whose extra last entry marks the
 * end, so list i spans start[i] up to start[i+1]. advanceFrame moves the per-animation playback
 * state that drawAnimation renders through drawFrame, and drawSprites draws a group, skipping
 * parts outside the CLIP_ bounds. loadMap fills a bank's tile and collision tables, and releaseMap
 * drops the tables that a bank's parts point to.
 */
import java.io.DataInputStream;

public final class SpriteAtlas {
    public static final int SPRITE_COUNT = 319;
    public static final int MAP_LAYER_COUNT = 24;
    public static final int MAP_BANK_COUNT = 22;
    public static final int GROUP_COUNT = 48;
    public static final int ANIMATION_COUNT = 47;
    public static final int BANK_COUNT = 5;
    /**
     * Indexed by sprite id; drawFrame and drawSprites use these sizes for every sprite they draw,
     * so both arrays must be loaded first.
     */
    public static final short[] spriteWidths = new short[SPRITE_COUNT];
    public static final short[] spriteHeights = new short[SPRITE_COUNT];
    public static final short[] bankIds = new short[BANK_COUNT];
    public static final byte[] bankFlagsA = new byte[BANK_COUNT];
    public static final byte[] bankFlagsB = new byte[BANK_COUNT];
    public static final byte[] bankFlagsC = new byte[BANK_COUNT];
    public static final byte[] bankFlagsD = new byte[BANK_COUNT];
    public static final byte[] bankFlagsE = new byte[BANK_COUNT];
    /**
     * Offsets are read for each group, but only groupStart and the part arrays are used when
     * drawing.
     */
    public static final short[] groupOffsetX = new short[GROUP_COUNT];
    public static final short[] groupOffsetY = new short[GROUP_COUNT];
    /**
     * One more entry than GROUP_COUNT so that the end of the last group can be read as
     * groupStart[GROUP_COUNT].
     */
    public static final short[] groupStart = new short[49];
    /**
     * The part arrays hold the parts of every group back to back; 142 is the total part count the
     * data must not exceed.
     */
    public static final byte[] partType = new byte[142];
    public static final short[] partSprite = new short[142];
    public static final short[] partX = new short[142];
    public static final short[] partY = new short[142];
    public static final byte[] partFlag = new byte[142];
    public static final short[] animFlags = new short[ANIMATION_COUNT];
    public static final short[] animWidth = new short[ANIMATION_COUNT];
    public static final short[] animHeight = new short[ANIMATION_COUNT];
    /**
     * GROUP_COUNT+1 entries: ANIMATION_COUNT starts plus an end marker, which advanceFrame reads
     * as animFrameStart[anim + 1] to get the frame count.
     */
    public static final short[] animFrameStart = new short[48];
    /**
     * 502 entries: one per frame across all animations (501) plus an end marker at index 501,
     * which drawFrame needs for the last frame.
     */
    public static final short[] frameDrawStart = new short[502];
    public static final short[] frameBoxStart = new short[502];
    public static final byte[] frameDuration = new byte[501];
    /**
     * Box corners per frame, sliced by frameBoxStart; they are loaded but not read anywhere in
     * this class.
     */
    public static final short[] boxLeft = new short[306];
    public static final short[] boxTop = new short[306];
    public static final short[] boxRight = new short[306];
    public static final short[] boxBottom = new short[306];
    public static final short[] animOriginX = new short[ANIMATION_COUNT];
    public static final short[] animOriginY = new short[ANIMATION_COUNT];
    /**
     * Draw entries of every frame, packed in frame order and sliced by frameDrawStart; 3544 is the
     * total entry capacity.
     */
    public static final byte[] drawKind = new byte[3544];
    public static final short[] drawSprite = new short[3544];
    public static final short[] drawOffsetX = new short[3544];
    public static final short[] drawOffsetY = new short[3544];
    public static final byte[] drawFlags = new byte[3544];
    /**
     * Inclusive clip rectangle used by isOffscreen; these are not final, so callers can move the
     * visible area.
     */
    public static int CLIP_MAX_X = 176;
    public static int CLIP_MAX_Y = 208;
    public static int CLIP_MIN_X = 0;
    public static int CLIP_MIN_Y = 0;

    /**
     * Per-animation playback state: frameTick counts ticks within the current frame, frameIndex is
     * the frame relative to the animation's first frame.
     */
    public static int[] frameTick;
    public static final int[] frameIndex;
    public static final boolean[] animFinished;
    public static final boolean[] animLoops;
    /**
     * Each mapStart entry is a layer's first index into the type tables; the extra entry holds the
     * end.
     */
    public static final short[] mapStart;
    public static final byte[] typeKind;
    public static final byte[] typeAnim;
    public static final byte[] typeOffsetX;
    public static final byte[] typeOffsetY;
    public static final byte[] mapLayerKind;
    public static final short[] mapFirstPart;
    public static final byte[] mapPartCount;
    public static final byte[] mapPartKind;
    public static final boolean[] mapPartHasTiles;
    public static final short[] mapPartData;
    /**
     * One slot per collision table and per tile table; slots stay null until loadMap reads a part
     * that refers to them, and releaseMap sets them back to null.
     */
    public static final byte[][] collisionCells;
    public static final short[][] tileIds;
    public static final byte[][] tileKinds;
    public static final byte[][] cellTiles;
    public static final byte[] mapLayer;
    public static final short[] mapColumns;
    public static final short[] mapRows;
    public static final short[] mapOriginX;
    public static final short[] mapOriginY;
    public static final byte[] mapTransparent;
    public static final short[] mapExtra;

    static {
        frameTick = new int[ANIMATION_COUNT];
        frameIndex = new int[ANIMATION_COUNT];
        animFinished = new boolean[ANIMATION_COUNT];
        animLoops = new boolean[ANIMATION_COUNT];
        // Every animation loops unless changed below; a non-looping one stops at its last (or
        // first, when backwards) frame and is marked finished.
        for(int i = 0; i < ANIMATION_COUNT; ++i) {
            animLoops[i] = true;
        }

        animLoops[27] = false;
        // Reads the sprite, group and animation data during class initialization, so the first use
        // of this class does the file read.
        loadData();
        mapStart = new short[MAP_LAYER_COUNT + 1];
        typeKind = new byte[18];
        typeAnim = new byte[18];
        typeOffsetX = new byte[18];
        typeOffsetY = new byte[18];
        mapLayerKind = new byte[MAP_LAYER_COUNT];
        mapFirstPart = new short[MAP_BANK_COUNT];
        mapPartCount = new byte[MAP_BANK_COUNT];
        mapPartKind = new byte[82];
        mapPartHasTiles = new boolean[82];
        mapPartData = new short[82];
        collisionCells = new byte[MAP_BANK_COUNT][];
        tileIds = new short[60][];
        tileKinds = new byte[60][];
        cellTiles = new byte[60][];
        mapLayer = new byte[MAP_BANK_COUNT];
        mapColumns = new short[MAP_BANK_COUNT];
        mapRows = new short[MAP_BANK_COUNT];
        mapOriginX = new short[MAP_BANK_COUNT];
        mapOriginY = new short[MAP_BANK_COUNT];
        mapTransparent = new byte[MAP_BANK_COUNT];
        mapExtra = new short[MAP_BANK_COUNT];
    }

    private static void loadData() {
        // Any exception while reading ends loading silently and leaves the arrays filled up to
        // that point, with later entries zero.
        DataInputStream stream = ResourceLoader.openStream("/x.dat");

        try {
            int index;
            // The stream order is fixed: banks, then groups, then animations, then widths, then
            // heights; every read must match it.
            for(index = 0; index < BANK_COUNT; ++index) {
                bankIds[index] = stream.readShort();
                bankFlagsA[index] = stream.readByte();
                bankFlagsB[index] = stream.readByte();
                bankFlagsC[index] = stream.readByte();
                bankFlagsD[index] = stream.readByte();
                bankFlagsE[index] = stream.readByte();
            }

            // Running total of parts read so far; it becomes the next group's start index.
            short partOffset = 0;

            int entry;
            for(index = 0; index < GROUP_COUNT; ++index) {
                groupOffsetX[index] = stream.readShort();
                groupOffsetY[index] = stream.readShort();
                groupStart[index] = partOffset;
                short partCount = stream.readShort();

                for(entry = 0; entry < partCount; ++entry) {
                    partType[partOffset + entry] = stream.readByte();
                    partSprite[partOffset + entry] = stream.readShort();
                    partX[partOffset + entry] = stream.readShort();
                    partY[partOffset + entry] = stream.readShort();
                    partFlag[partOffset + entry] = stream.readByte();
                }

                // The offsets are shorts; the totals here stay below the array sizes, well under
                // 32767.
                partOffset = (short)(partOffset + partCount);
            }

            // End marker: groupStart[47] to groupStart[48] bounds the last group.
            groupStart[GROUP_COUNT] = partOffset;
            short frameOffset = 0;
            short drawOffset = 0;
            short boxOffset = 0;

            for(index = 0; index < ANIMATION_COUNT; ++index) {
                animFlags[index] = stream.readShort();
                animWidth[index] = stream.readShort();
                animHeight[index] = stream.readShort();
                animOriginX[index] = stream.readShort();
                animOriginY[index] = stream.readShort();
                short frameCount = stream.readShort();
                // Each frame's first box index and first draw index are taken before that frame's
                // boxes and entries are read.
                animFrameStart[index] = frameOffset;

                for(entry = 0; entry < frameCount; ++entry) {
                    frameDuration[frameOffset + entry] = stream.readByte();
                    frameBoxStart[frameOffset + entry] = boxOffset;
                    short boxCount = stream.readShort();

                    int row;
                    for(row = 0; row < boxCount; ++row) {
                        boxLeft[boxOffset + row] = stream.readShort();
                        boxTop[boxOffset + row] = stream.readShort();
                        boxRight[boxOffset + row] = stream.readShort();
                        boxBottom[boxOffset + row] = stream.readShort();
                    }

                    boxOffset = (short)(boxOffset + boxCount);
                    short drawCount = stream.readShort();
                    // Boxes come before the draw count in each frame record, so frameDrawStart is
                    // set only after all the boxes are read.
                    frameDrawStart[frameOffset + entry] = drawOffset;

                    for(row = 0; row < drawCount; ++row) {
                        drawKind[drawOffset + row] = stream.readByte();
                        drawSprite[drawOffset + row] = stream.readShort();
                        drawOffsetX[drawOffset + row] = stream.readShort();
                        drawOffsetY[drawOffset + row] = stream.readShort();
                        drawFlags[drawOffset + row] = stream.readByte();
                    }

                    drawOffset = (short)(drawOffset + drawCount);
                }

                frameOffset = (short)(frameOffset + frameCount);
            }

            // End markers for the last animation and the last frame; without them drawFrame and
            // advanceFrame would read past the final list.
            animFrameStart[ANIMATION_COUNT] = frameOffset;
            frameDrawStart[501] = drawOffset;
            frameBoxStart[501] = boxOffset;

            for(index = 0; index < SPRITE_COUNT; ++index) {
                spriteWidths[index] = stream.readShort();
            }

            for(index = 0; index < SPRITE_COUNT; ++index) {
                spriteHeights[index] = stream.readShort();
            }

            stream.close();
        } catch (Exception ex) {
            return;
        }

    }

    /**
     * Restarts playback at the first frame and clears the finished flag; frameTick is not reset,
     * so leftover ticks carry into the first frame.
     */
    public static void resetAnimation(int anim) {
        frameIndex[anim] = 0;
        animFinished[anim] = false;
    }

    private static void markFinished(int anim) {
        animFinished[anim] = true;
    }

    /**
     * Call once per tick. Example: duration 3, frameTick 2: the tick rises to 3, reaches the
     * duration, drops to 0 and the frame moves on. Finished animations are left untouched.
     */
    public static void advanceFrame(int anim, boolean backwards) {
        if (!animFinished[anim]) {
            int frame = frameIndex[anim];
            int tick = frameTick[anim];
            short firstFrame = animFrameStart[anim];
            // Frames per animation come from the difference of neighboring starts, for example 12
            // - 8 = 4 frames.
            int frameCount = animFrameStart[anim + 1] - firstFrame;
            byte duration = frameDuration[firstFrame + frame];
            ++tick;
            if (backwards) {
                if (tick >= duration) {
                    // Subtracting instead of zeroing keeps any surplus ticks; with a duration of 0
                    // or less the frame moves on every call.
                    tick -= duration;
                    if (animLoops[anim]) {
                        // Adding frameCount keeps the remainder positive: with 4 frames, frame 0
                        // wraps to (0 - 1 + 4) % 4 = 3.
                        frame = (frame - 1 + frameCount) % frameCount;
                    } else {
                        // A non-looping animation played backwards finishes on frame 0 and stays
                        // there.
                        if (frame <= 0) {
                            markFinished(anim);
                        } else {
                            --frame;
                        }
                    }
                }
            } else if (tick >= duration) {
                tick -= duration;
                if (animLoops[anim]) {
                    frame = (frame + 1) % frameCount;
                } else {
                    // Forward play of a non-looping animation finishes on its last frame,
                    // frameCount - 1, without wrapping.
                    if (frame >= frameCount - 1) {
                        markFinished(anim);
                    } else {
                        ++frame;
                    }
                }
            }

            frameIndex[anim] = frame;
            frameTick[anim] = tick;
        }
    }

    /**
     * True only when the rectangle lies wholly outside the clip area; touching an edge counts as
     * visible. Example: x = 180 with CLIP_MAX_X = 176 is off to the right.
     */
    private static boolean isOffscreen(int x, int y, int width, int height) {
        if (x <= CLIP_MAX_X && y <= CLIP_MAX_Y && x + width >= CLIP_MIN_X && y + height >= CLIP_MIN_Y) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Passing -1 as bank loads every map bank. Any other value loads only that bank and stops
     * reading after it.
     */
    public static void loadMap(int bank, boolean loadLayers) {
        // The stream begins with an unused int, the size of the layer block, then one byte size
        // per bank; these sizes let unwanted blocks be skipped.
        DataInputStream stream = ResourceLoader.openStream("/x.map");

        try (stream) {
            stream.readInt();
            int layerDataSize = stream.readInt();
            int[] bankSizes = new int[MAP_BANK_COUNT];

            for(int i = 0; i < MAP_BANK_COUNT; ++i) {
                bankSizes[i] = stream.readInt();
            }

            // The layer and type tables are only read when asked; otherwise that block is skipped
            // and the tables keep their earlier contents.
            if (!loadLayers) {
                stream.skip(layerDataSize);
            } else {
                short entryOffset = 0;

                for(int layer = 0; layer < MAP_LAYER_COUNT; ++layer) {
                    mapLayerKind[layer] = stream.readByte();
                    mapStart[layer] = entryOffset;
                    short entryCount = stream.readShort();

                    for(int entry = 0; entry < entryCount; ++entry) {
                        typeKind[entryOffset + entry] = stream.readByte();
                        typeAnim[entryOffset + entry] = stream.readByte();
                        typeOffsetX[entryOffset + entry] = stream.readByte();
                        typeOffsetY[entryOffset + entry] = stream.readByte();
                    }

                    entryOffset = (short)(entryOffset + entryCount);
                }

                // The end marker is set to 18, the length of the type tables, and not to the
                // running entry total.
                mapStart[MAP_LAYER_COUNT] = 18;
            }

            // Part slots are handed out only to banks that are read, so loading a single bank
            // places its parts from slot 0, over any parts stored there before.
            short partOffset = 0;

            for(int index = 0; index < MAP_BANK_COUNT; ++index) {
                if (bank != -1 && bank != index) {
                    stream.skip(bankSizes[index]);
                } else {
                    mapLayer[index] = stream.readByte();
                    // Columns times rows gives the cell count that both decoders below fill, for
                    // example 20 x 15 = 300 cells.
                    short columns = mapColumns[index] = stream.readShort();
                    short rows = mapRows[index] = stream.readShort();
                    mapOriginX[index] = stream.readShort();
                    mapOriginY[index] = stream.readShort();
                    mapTransparent[index] = stream.readByte();
                    mapExtra[index] = stream.readShort();
                    int cellCount = columns * rows;
                    mapFirstPart[index] = partOffset;
                    short partCount = stream.readShort();
                    // Stored as a byte, so a bank's part count must fit in 127 for releaseMap to
                    // walk it.
                    mapPartCount[index] = (byte)partCount;

                    for(int part = 0; part < partCount; ++part) {
                        byte kind = stream.readByte();
                        mapPartKind[partOffset + part] = kind;
                        boolean hasTiles = stream.readByte() == 1;
                        mapPartHasTiles[partOffset + part] = hasTiles;
                        // For kind 0 this indexes the 60 tile tables. For kind 2 it indexes the 22
                        // collision tables.
                        short dataIndex = stream.readShort();
                        mapPartData[partOffset + part] = dataIndex;
                        switch(kind) {
                            case 0:
                                if (hasTiles) {
                                    short tileCount = stream.readShort();
                                    // Tile tables: a kind byte and an id short per tile, both
                                    // indexed by tile number; cellTiles then refers to them by
                                    // that number.
                                    tileKinds[dataIndex] = new byte[tileCount];
                                    tileIds[dataIndex] = new short[tileCount];

                                    for(int tile = 0; tile < tileCount; ++tile) {
                                        tileKinds[dataIndex][tile] = stream.readByte();
                                        tileIds[dataIndex][tile] = stream.readShort();
                                    }

                                    int cell = 0;
                                    cellTiles[dataIndex] = new byte[cellCount];

                                    // negative: that many empty cells; positive: one cell of value - 1;
                                    // zero: a count byte and a value byte follow
                                    do {
                                        byte code;
                                        // Example: code -3 writes three -1 cells; code 5 writes
                                        // one cell of value 4; code 0 followed by 6 and 2 writes
                                        // six cells of value 1.
                                        if ((code = stream.readByte()) < 0) {
                                            int emptyCount = code * -1;
                                            for(int n = 0; n < emptyCount; ++n) {
                                                cellTiles[dataIndex][cell] = -1;
                                                ++cell;
                                            }
                                        } else if (code > 0) {
                                            cellTiles[dataIndex][cell] = (byte)(code - 1);
                                            ++cell;
                                        } else {
                                            byte repeat = stream.readByte();
                                            byte value = (byte)(stream.readByte() - 1);

                                            for(int n = 0; n < repeat; ++n) {
                                                cellTiles[dataIndex][cell] = value;
                                                ++cell;
                                            }
                                        }
                                    } while(cell < cellCount);
                                }
                                break;
                            case 2:
                                // Collision cells are stored one byte per cell, each 0 or 1.
                                collisionCells[dataIndex] = new byte[cellCount];
                                byte[] pixels = collisionCells[dataIndex];
                                int pixel = 0;

                                // sign of each byte gives the bit, its magnitude the run length
                                do {
                                    byte code;
                                    // Example: code 4 writes four cells of 1, code -2 writes two
                                    // cells of 0; the loop ends once all cells are written.
                                    int bit = (code = stream.readByte()) >= 0 ? 1 : 0;
                                    int length = bit == 1 ? code : -code;

                                    for(int n = 0; n < length; ++n) {
                                        pixels[pixel] = (byte)bit;
                                        ++pixel;
                                    }
                                } while(pixel < cellCount);
                                break;
                            default:
                                break;
                        }
                    }

                    // Advanced only for banks that were read, keeping each bank's parts contiguous
                    // after the previous one.
                    partOffset = (short)(partOffset + partCount);
                    if (index == bank) {
                        break;
                    }
                }
            }
        } catch (Exception ex) {
            return;
        }

    }

    /**
     * Walks the parts recorded for this bank by loadMap and nulls the tables they name. It relies
     * on mapFirstPart and mapPartCount still describing this bank, so call it before another load
     * reuses those part slots.
     */
    public static final void releaseMap(int bank) {
        short firstPart = mapFirstPart[bank];
        byte partCount = mapPartCount[bank];

        for(int part = 0; part < partCount; ++part) {
            byte kind = mapPartKind[firstPart + part];
            boolean hasTiles = mapPartHasTiles[firstPart + part];
            short dataIndex = mapPartData[firstPart + part];
            if (kind == 2) {
                collisionCells[dataIndex] = null;
            }

            if (kind == 0 && hasTiles) {
                cellTiles[dataIndex] = null;
                tileKinds[dataIndex] = null;
                tileIds[dataIndex] = null;
            }
        }

    }

    /**
     * flip 0 draws as stored, 1 mirrors horizontally within the animation's width, 2 mirrors
     * vertically within its height; frame is relative to the animation's first frame.
     */
    public static void drawFrame(Graphics renderer, int anim, int frame, int x, int y, int flip) {
        short width = animWidth[anim];
        short height = animHeight[anim];
        int drawX = 0;
        int drawY = 0;
        int originX = animOriginX[anim];
        int originY = animOriginY[anim];
        // The origin is mirrored too, so the anchor stays on the same spot. Example: width 32,
        // originX 10 gives 32 - 10 - 1 = 21.
        if (flip == 1) {
            originX = width - originX - 1;
        } else if (flip == 2) {
            originY = height - originY - 1;
        }

        short firstFrame = animFrameStart[anim];
        // The next frame's start is this frame's end; the marker at index 501 covers the last
        // frame.
        short drawEnd = frameDrawStart[firstFrame + frame + 1];

        for(int row = frameDrawStart[firstFrame + frame]; row < drawEnd; ++row) {
            short sprite = drawSprite[row];
            short spriteWidth = spriteWidths[sprite];
            short spriteHeight = spriteHeights[sprite];
            if (flip == 0) {
                drawX = drawOffsetX[row];
                drawY = drawOffsetY[row];
            } else if (flip == 1) {
                // Mirrors the entry's left edge to its right edge. Example: width 32, offset 4,
                // sprite width 8 gives drawX 20, drawn at x + 20 - 21 = x - 1.
                drawX = width - drawOffsetX[row] - spriteWidth;
                drawY = drawOffsetY[row];
            } else if (flip == 2) {
                drawX = drawOffsetX[row];
                drawY = height - drawOffsetY[row] - spriteHeight;
            }

            // XOR joins the entry's own flags with the requested flip, so flipping an already
            // flipped entry toggles that flag.
            renderer.drawRegion(sprite, drawX - originX + x, drawY - originY + y, spriteWidth, spriteHeight, 0, 0, drawFlags[row] ^ flip);
        }

    }

    /**
     * Draws the frame that advanceFrame has reached for this animation.
     */
    public static void drawAnimation(Graphics renderer, int anim, int x, int y, int flip) {
        drawFrame(renderer, anim, frameIndex[anim], x, y, flip);
    }

    public static void drawSprites(Graphics renderer, int group, int x, int y) {
        short first = groupStart[group];
        short end = groupStart[group + 1];

        for(int part = first; part < end; ++part) {
            int partLeft = partX[part] + x;
            int partTop = partY[part] + y;
            short sprite = partSprite[part];
            // Only parts of type 0 are drawn; other types are passed over.
            switch(partType[part]) {
                case 0:
                    short spriteWidth = spriteWidths[sprite];
                    short spriteHeight = spriteHeights[sprite];
                    // Parts wholly outside the clip rectangle are skipped before any drawing call.
                    if (isOffscreen(partLeft, partTop, spriteWidth, spriteHeight)) {
                        continue;
                    }

                    // A nonzero flag goes to drawRegion as its transform; otherwise the clip is
                    // narrowed to the sprite's own bounds before drawSprite, and that clip stays
                    // set after the call.
                    if (partFlag[part] != 0) {
                        renderer.drawRegion(sprite, partLeft, partTop, spriteWidth, spriteHeight, 0, 0, partFlag[part]);
                    } else {
                        renderer.setClip(partLeft, partTop, spriteWidth, spriteHeight);
                        renderer.drawSprite(sprite, partLeft, partTop);
                    }
            }
        }

    }

}
