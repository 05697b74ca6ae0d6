import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

/**
 * A sprite is built in layers. Frames are made of parts, parts may point to other frames, and
 * sequences time frames. Palette-indexed pixels are decoded to RGB444 shorts for drawing.
 */
final class Sprite {

    static int[] x = {0x0000, 0x2000, 0x4000, 0x010E}; //Mirror patterns
    int frameCount; //Number of frames in this sprite

    //FRAME DATA
    byte[] fillModes; //-2 marks a frame drawn as a solid rectangle
    int[] fillColors; //Color of each solid frame
    byte[] anchorX, anchorY;
    byte[] frameWidths, frameHeights; //Frame width/height; width 255 means the frame is not drawn

    //Data for frames forming
    byte[] partCounts; //Number of parts in each frame
    short[] partStarts; //Starting part id in partEntries for each frame
    byte[] partInfo; //4 bytes per frame
    short[] partEntries; //4 values per part: frame id, x, y, flags
    //Data for sequence forming
    byte[] sequenceLengths; //Number of entries in each sequence
    short[] sequenceStarts; //Starting entry id in sequenceEntries
    byte[] sequenceEntries; //5 bytes per entry: frame id, duration, x, y, flags

    /**
     * All sprites share this buffer. decodePixels returns it when newBuffer is false, so the next
     * decode overwrites the result and callers copy it out first.
     */
    static short[] pixelBuffer = new short[8192]; //Shared buffer for decoded pixels
    //PALETTES DATA
    short[][] palettes;
    int paletteCount; //Number of palettes
    int currentPalette;
    short compressionType;
    /**
     * These are set only for compression 0x64F0, where they split each byte into a palette index
     * and a run length.
     */
    int pixelMask, pixelShift;
    //PIXELS DATA
    byte[] pixelData;
    short[] pixelOffsets; //Offset of each frame in pixelData, -1 if not loaded
    //PALETTE CACHE
    short[][][] paletteCache; //Decoded pixels for each palette and frame
    boolean cacheEnabled; //Decoded frames are cached per palette
    boolean noCache; //Drawing skips the palette cache and decodes every time
    short[] partBounds; //Bounding box (x, y, width, height) of each frame
    /**
     * This stays -1 until the first applyPaletteTint picks a transparent entry from palette 0.
     */
    int transparentIndex = -1;
    int[] paletteTinted; //Alpha last applied to each palette
    //MODULE CACHE
    /**
     * Palette indices of the frames decoded by cacheModules. decodePixels colours them with the
     * current palette, so these frames can still be drawn in any palette after releaseData.
     */
    short[][] moduleCache;
    /**
     * Marks the composed frames cacheFrames has walked. It is needed only while caching, and
     * callers drop it afterwards.
     */
    boolean[] frameCache;
    boolean releaseAfterCache; //finishCaching releases the pixel data
    static short[] indexPalette = new short[256]; //Entry i is i: decoding through it gives indices

    static {
        for (int i = 0; i < 256; i++) {
            indexPalette[i] = (short) i;
        }
    }

    public int alpha = 255;

    //SCALING
    static final int SCALED = 1; //Bit of flags set by setScale
    int flags; //Drawing flags. With SCALED set, frames are drawn scaled by scaleX and scaleY
    int scaleX = 4096, scaleY = 4096; //Scale factors, 4096 is 1.0

    /**
     * Reads paletteCount palettes of paletteSize little-endian 16-bit entries into slots starting
     * at paletteOffset, and returns the offset after them. For any other pixelType the palettes
     * are allocated as zeros and no bytes are consumed. Only 24 slots exist.
     */
    private int readPalettes(byte[] data, int offset, int paletteCount, int paletteSize, int paletteOffset, int pixelType) {
        //Create new palettes array
        if (this.palettes == null) {
            this.palettes = new short[24][];
        }
        //Only RGB444 palette entries are read
        final int RGB444 = 0x4444;
        for (int i = 0; i < paletteCount; i++) {
            this.palettes[paletteOffset + i] = new short[paletteSize];
            if (pixelType == RGB444) {
                for (int j = 0; j < paletteSize; j++) {
                    int value = data[offset++] & 0xff;
                    value += (data[offset++] & 0xff) << 8;
                    this.palettes[paletteOffset + i][j] = (short) (value & 0xffff);
                }
            }
        }
        return offset;
    }

    /**
     * Parses a sprite blob that starts at off. Pixel bytes are kept only for frames minId..maxId,
     * and maxId -1 means the last frame. Any exception, such as from truncated data, is swallowed
     * and leaves the fields partly filled.
     */
    final void loadData(byte[] data, int off, int minId, int maxId) {
        try {
            int offset = off + 2;//Skip header
            final int RGB_DATA_USED_FLAG = 0x1000000;
            final int RGB_VERTEX_USED_FLAG = 0x2;
            final int RGB_MULTI_PALETTE_USED_FLAG = 0x40000000;

            //Sprite flags
            final int RGB_DATA_USED = ((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8) + ((data[offset++] & 0xff) << 16) + ((data[offset++] & 0xff) << 24));
            frameCount = (data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8);
            if (maxId == -1) {
                maxId = this.frameCount - 1;
            }
            if (frameCount > 0) {
                //Allocate arrays
                if ((RGB_DATA_USED & RGB_VERTEX_USED_FLAG) != 0) {
                    this.anchorX = new byte[frameCount];
                    this.anchorY = new byte[frameCount];
                }
                this.frameWidths = new byte[frameCount];
                this.frameHeights = new byte[frameCount];
                //Parse frames
                for (int i = 0; i < frameCount; i++) {
                    if ((RGB_DATA_USED & 4) == 4) {
                        // A mode byte of -2 marks a solid frame and is followed by a 4-byte
                        // little-endian colour. Any other mode byte is skipped.
                        if (data[offset] == -2) {
                            if (fillModes == null) {
                                this.fillModes = new byte[frameCount];
                            }
                            if (fillColors == null) {
                                this.fillColors = new int[frameCount];
                            }
                            int frame = i;
                            this.fillModes[frame] = data[offset++];

                            int value = (data[offset++] & 0xff);
                            value += (data[offset++] & 0xff) << 8;
                            value += (data[offset++] & 0xff) << 16;
                            value += (data[offset++] & 0xff) << 24;
                            this.fillColors[frame] = value;
                        } else {
                            offset++;
                        }
                    }
                    if ((RGB_DATA_USED & RGB_VERTEX_USED_FLAG) != 0) {
                        this.anchorX[i] = data[offset++];
                        this.anchorY[i] = data[offset++];
                    }
                    this.frameWidths[i] = data[offset++];
                    // A width byte of -1 (255 unsigned) means no height follows. Six bytes are
                    // skipped instead and the height stays 0.
                    if (this.frameWidths[i] != -1) {
                        this.frameHeights[i] = data[offset++];
                    } else {
                        offset += 6;
                    }
                }
            }
            //Frame parts
            int partEntriesCount = (data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8);
            if (partEntriesCount > 0) {
                this.partEntries = new short[partEntriesCount << 2];
                for (int i = 0; i < (partEntriesCount << 2); i += 4) {
                    this.partEntries[i] = (short) (data[offset++] & 0xff); //frame number
                    // The 16-bit values are cast to short, so x and y may be negative offsets.
                    this.partEntries[i + 1] = (short) ((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8)); //x
                    this.partEntries[i + 2] = (short) ((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8)); //y
                    // The flags byte is sign-extended here, so every reader masks it with 0xFF.
                    this.partEntries[i + 3] = data[offset++]; //flags
                }
            }
            //Part info for each frame
            int partFrameCount = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8);
            if (partFrameCount > 0) {
                this.partCounts = new byte[partFrameCount];
                this.partStarts = new short[partFrameCount];
                for (int i = 0; i < partFrameCount; i++) {
                    this.partCounts[i] = data[offset++]; //count
                    // The byte after the part count is skipped.
                    offset++;
                    this.partStarts[i] = (short) ((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));
                    // computeBounds reads partEntries, so the parts must already be loaded. On its
                    // first call it sizes partBounds from partCounts.length.
                    computeBounds(i);
                }
                // Four bytes per frame. getFrameFlag reads the third.
                int iter = (partFrameCount << 2);
                this.partInfo = new byte[iter];
                for (int k = 0; k < iter; k++) {
                    this.partInfo[k] = data[offset++];
                }
            }
            //Sequence entries
            int entryCount = (data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8);
            if (entryCount > 0) {
                // Entries are copied verbatim, five bytes each, and decoded on every access.
                this.sequenceEntries = new byte[entryCount * 5];
                System.arraycopy(data, offset, this.sequenceEntries, 0, this.sequenceEntries.length);

                offset += this.sequenceEntries.length;
            }
            //Sequence index
            int sequenceCount = (data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8);
            if (sequenceCount > 0) {
                this.sequenceLengths = new byte[sequenceCount];
                this.sequenceStarts = new short[sequenceCount];
                for (int i = 0; i < sequenceCount; i++) {
                    this.sequenceLengths[i] = data[offset++];
                    offset++;
                    this.sequenceStarts[i] = (short) ((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));
                }
            }
            // With no frames, parsing ends after the sequence tables, so no pixel data is
            // expected.
            if (frameCount <= 0) {
                return;
            }
            //No pixel data stored
            if ((RGB_DATA_USED & RGB_DATA_USED_FLAG) == 0) {
                return;
            }
            short pixelType = (short) ((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));
            int modesCount = 1;
            if ((RGB_DATA_USED & RGB_MULTI_PALETTE_USED_FLAG) != 0) {
                modesCount = data[offset++] & 0xff;
            }
            this.paletteCount = data[offset++] & 0xff;
            int paletteSize = data[offset++] & 0xff;
            // A size byte of 0 stands for 256 entries.
            if (paletteSize == 0) {
                paletteSize = 256;
            }
            offset = readPalettes(data, offset, this.paletteCount, paletteSize, 0, pixelType);
            //Second set of palettes, stored after the first ones
            if (modesCount > 1) {
                int extraCount = data[offset++] & 0xff;
                int extraSize = data[offset++] & 0xff;
                if (extraSize == 0) {
                    extraSize = 256;
                }
                // Extra palettes fill the slots right after the first paletteCount. paletteCount
                // itself still counts only the first set.
                offset = readPalettes(data, offset, extraCount, extraSize, this.paletteCount, pixelType);
            }
            this.compressionType = (short) ((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));
            // pixelShift is the number of bits needed for paletteSize-1. For paletteSize 16, tmp
            // 15 shifts out in 4 steps, giving pixelShift 4 and pixelMask 15. For 256 the shift is
            // 8, so every run has length 1.
            if (this.compressionType == 0x64F0) {
                //Packed runs: low bits hold the palette index, high bits the run length
                int tmp = paletteSize - 1;
                this.pixelMask = 1;
                for (this.pixelShift = 0; tmp != 0; this.pixelShift++) {
                    tmp >>= 1;
                    this.pixelMask <<= 1;
                }
                this.pixelMask--;
            }
            //Load each frame pixels data
            if (this.frameCount > 0) {
                // The first pass only measures. Each frame is a 2-byte little-endian length
                // followed by that many bytes, so skipped frames must still be stepped over.
                this.pixelOffsets = new short[this.frameCount];
                int pixelsDataCount = 0;
                int frame, len, pos;
                for (frame = 0, pos = offset; frame < minId; frame++) {
                    len = (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8);
                    pos += 2;
                    this.pixelOffsets[frame] = -1;
                    pos += len;
                }
                //Required frames
                for (; frame <= maxId; frame++) {
                    len = (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8);
                    pos += 2;
                    // Offsets are stored as short and read back with & 0xFFFF, so kept data can
                    // reach 65535 bytes.
                    this.pixelOffsets[frame] = (short) pixelsDataCount;
                    pos += len;
                    pixelsDataCount += len;
                }
                for (; frame < this.frameCount; frame++) {
                    this.pixelOffsets[frame] = -1;
                }
                this.pixelData = new byte[pixelsDataCount];
                // The second pass walks the blob again from the first frame and copies only the
                // frames that got an offset.
                for (frame = 0; frame < this.frameCount; frame++) {
                    len = (data[offset] & 0xff) + ((data[offset + 1] & 0xff) << 8);
                    offset += 2;
                    if (pixelOffsets[frame] != -1) {
                        System.arraycopy(data, offset, this.pixelData, (pixelOffsets[frame]) & 0xffff, len);
                    }
                    offset += len;
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Decodes frames iter..endframe with the given palette into paletteCache[palette], where
     * endframe -1 means the last frame. When paletteCacheInit >= 0, the arrays of that palette are
     * shared by reference instead of decoded.
     */
    final void buildPaletteImages(int palette, int iter, int endframe, int paletteCacheInit) {
        if (this.frameCount == 0) {
            return;
        }
        if (endframe == -1) {
            endframe = this.frameCount - 1;
        }
        if (this.paletteCache == null) {
            this.paletteCache = new short[this.paletteCount][][];
        }
        if (this.paletteCache[palette] == null) {
            this.paletteCache[palette] = new short[this.frameCount][];
        }
        if (paletteCacheInit >= 0) {
            //Copy from another palette
            for (; iter <= endframe; iter++) {
                paletteCache[palette][iter] = paletteCache[paletteCacheInit][iter];
            }
        } else {
            short[] pixels;
            // decodePixels reads palettes[currentPalette], so the palette is switched for the loop
            // and restored afterwards.
            int tmpPalette = currentPalette;
            currentPalette = palette; /*Switch to required palette*/
            for (; iter <= endframe; iter++) {
                //Skip hidden and solid frames
                if (frameWidths[iter] == -1 || (fillModes != null && fillModes[iter] == -2)) {
                    continue;
                }
                int w = this.frameWidths[iter] & 0xFF; /*get width*/
                int h = this.frameHeights[iter] & 0xFF; /*get height*/

                if (w == 0 || h == 0) {
                    continue;
                }
                if ((pixels = decodePixels(iter, 0, false)) != null) {
                    int len = w * h;
                    this.paletteCache[palette][iter] = new short[len];
                    // A copy is needed because decodePixels returns the shared pixelBuffer.
                    System.arraycopy(pixels, 0, paletteCache[palette][iter], 0, len);
                }
            }
            currentPalette = tmpPalette;
        }
    }

    /**
     * After this, decodePixels returns null for every frame not in moduleCache. Only cached and
     * solid frames can still be drawn.
     */
    final void releaseData(boolean keepPalettes) {
        this.pixelData = null;
        if (!keepPalettes) {
            this.palettes = null;
        }
        this.pixelOffsets = null;
    }

    /**
     * Decodes frames first..last into moduleCache as palette indices, where last -1 means the last
     * frame. Once cached, a frame can be drawn in every palette after releaseData. Nothing is
     * decoded once the pixel data is released.
     */
    final void cacheModules(int first, int last) {
        if (this.frameCount == 0 || this.pixelData == null) {
            return;
        }
        if (last == -1) {
            last = this.frameCount - 1;
        }
        if (this.moduleCache == null) {
            this.moduleCache = new short[this.frameCount][];
        }
        // decodePixels reads palettes[currentPalette], so the identity palette is put there for
        // the loop and the real one restored afterwards.
        short[] palette = this.palettes[this.currentPalette];
        this.palettes[this.currentPalette] = indexPalette;
        short[] pixels;
        for (; first <= last; first++) {
            //Skip hidden and solid frames
            if (frameWidths[first] == -1 || (fillModes != null && fillModes[first] == -2)) {
                continue;
            }
            int len = (this.frameWidths[first] & 0xFF) * (this.frameHeights[first] & 0xFF);
            if (len == 0) {
                continue;
            }
            if ((pixels = decodePixels(first, 0, false)) != null) {
                this.moduleCache[first] = new short[len];
                System.arraycopy(pixels, 0, this.moduleCache[first], 0, len);
            }
        }
        this.palettes[this.currentPalette] = palette;
    }

    /**
     * Composed frames are put together from their parts on every draw, so caching composed frames
     * first..last (last -1 means the last one) caches the frames their parts draw, through nested
     * composed frames too. frameCache marks the composed frames walked.
     */
    final void cacheFrames(int first, int last) {
        if (this.partCounts == null) {
            return;
        }
        if (last == -1) {
            last = this.partCounts.length - 1;
        }
        if (this.frameCache == null) {
            this.frameCache = new boolean[this.partCounts.length];
        }
        for (; first <= last; first++) {
            cachePartFrame(first);
        }
    }

    private void cachePartFrame(int frameId) {
        if (this.frameCache[frameId]) {
            return;
        }
        this.frameCache[frameId] = true;
        int partCount = this.partCounts[frameId] & 0xFF;
        for (int i = 0; i < partCount; i++) {
            int entry = partStarts[frameId] + i << 2;
            int subFrameid = partEntries[entry] & 0xFF;
            final int RGB_ANIMATION_PART_ROTATED_MASK = 0x10;
            if ((partEntries[entry + 3] & RGB_ANIMATION_PART_ROTATED_MASK) != 0) {
                cachePartFrame(subFrameid);
            } else {
                cacheModules(subFrameid, subFrameid);
            }
        }
    }

    /**
     * Ends a caching pass. A sprite marked releaseAfterCache drops its pixel data now, and its
     * palettes too unless keepPalettes is set.
     */
    final void finishCaching(boolean keepPalettes) {
        if (this.releaseAfterCache) {
            releaseData(keepPalettes);
        }
    }

    final int getFrameFlag(int frameId) {
        int offset = frameId * 4;
        int flag = this.partInfo[offset + 2] & 0xFF;
        return flag;
    }

    private int getPartX(int frameId, int inFrameId) {
        // Shift binds looser than +, so this is (start + index) * 4, the first of the part's four
        // shorts.
        int offset = partStarts[frameId] + inFrameId << 2;
        int x = this.partEntries[offset + 1];
        return x;
    }

    private int getPartY(int frameId, int inFrameId) {
        int offset = partStarts[frameId] + inFrameId << 2;
        int y = this.partEntries[offset + 2];
        return y;
    }

    private int getPartWidth(int frameId, int inFrameId) {
        int offset = this.partStarts[frameId] + inFrameId << 2;
        int subframe = this.partEntries[offset] & 0xFF; //sub-Frame id
        int flag = this.partEntries[offset + 3] & 0xFF; /*Flag*/
        //Part refers to another frame
        final int RGB_ANIMATION_PART_ROTATED_MASK = 0x10;
        // Parts flagged 0x10 point to a composed frame and add zero size, so only their x,y
        // reaches the bounds.
        if ((flag & RGB_ANIMATION_PART_ROTATED_MASK) != 0) {
            return 0;
        } else {
            return this.frameWidths[subframe] & 0xFF; /*width*/
        }
    }

    private int getPartHeight(int frameId, int inFrameId) {
        int offset = this.partStarts[frameId] + inFrameId << 2;
        int subframe = this.partEntries[offset] & 0xFF; //sub-Frame id
        int flag = this.partEntries[offset + 3] & 0xFF; /*Flag*/
        final int RGB_ANIMATION_PART_ROTATED_MASK = 0x10;
        if ((flag & RGB_ANIMATION_PART_ROTATED_MASK) != 0) {
            return 0;
        } else {
            return this.frameHeights[subframe] & 0xFF; /*height*/
        }
    }

    /**
     * Compute total time taken by a sequence.
     *
     * @param sequence Sequence number
     * @return Sum of the entry durations
     */
    final int frameCount(int sequence) {
        int time = 0;
        int length = this.sequenceLengths[sequence] & 0xFF; /*get Length*/
        for (int i = 0; i < length; i++) {
            time += this.getSequenceDelay(sequence, i);
        }

        return time;
    }

    /**
     * Duration of one entry in a sequence
     *
     * @param sequence Sequence number
     * @param frame Frame id in sequence
     * @return Duration
     */
    final int getSequenceDelay(int sequence, int frame) {
        return this.sequenceEntries[(sequenceStarts[sequence] + frame) * 5 + 1] & 0xFF;
    }

    /**
     * Find the entry of a sequence that is shown at the given time
     *
     * @param sequence Sequence number
     * @param time Time since the sequence start
     * @return Index of the entry in the sequence
     */
    final int frameAt(int sequence, int time) {
        // Returns the length when time is negative or past the end. For durations 2 and 3, time 4
        // gives 1 and time 5 gives 2.
        int accum = 0;
        int array = 0;
        int length = this.sequenceLengths[sequence] & 0xFF; /*get sequence's length*/
        for (; array < length; array++) {
            if (time >= accum && time < accum + getSequenceDelay(sequence, array)) {
                break;
            }
            accum += getSequenceDelay(sequence, array);
        }
        return array;
    }

    /**
     * Return the specified sequence's length
     *
     * @param sequence Sequence number
     * @return SequenceLength
     */
    final int getSequenceLength(int sequence) {
        return sequenceLengths[sequence] & 0xFF; /*get a sequence's length*/
    }

    /**
     * Width of a composed frame: the width of the bounding box of its parts.
     *
     * @param frameId Composed frame number
     * @return Width in pixels
     */
    final int advance(int frameId) {
        return partBounds[(frameId << 2) + 2];
    }

    //Stores the bounding box of all parts of a frame in partBounds
    private void computeBounds(int frameid) {

        int partBoundX, partBoundY, partboundXT, partboundYT;

        int minCoordX, minCoordY, totalXOffset, totalYOffset;

        int partsCount = 0;

        if (partBounds == null) {
            // Sized on the first call from partCounts, which loadData allocates before it calls
            // this method.
            partBounds = new short[partCounts.length << 2];
        }
        int[] bounds = new int[4];

        partsCount = this.partCounts[frameid] & 0xFF;
        // Frames with no parts keep a bounding box of zeros.
        if (partsCount <= 0) {
            return;
        }
        //Get bounding box of the first part
        loadPartBounds(bounds, frameid, 0);

        partBoundX = bounds[0];
        partBoundY = bounds[1];

        minCoordX = partBoundX;
        // The box is tracked as a minimum corner plus an extent. The extent grows when a part
        // starts left of or above the corner, or ends past the current edge.
        totalXOffset = bounds[2] - bounds[0];
        minCoordY = partBoundY;
        totalYOffset = bounds[3] - bounds[1];
        //Extend by the remaining parts
        for (int j = 1; j < partsCount; j++) {
            loadPartBounds(bounds, frameid, j);
            partboundXT = bounds[0];
            partboundYT = bounds[1];
            if (partboundXT < minCoordX) {
                totalXOffset += minCoordX - partboundXT;
                minCoordX = partboundXT;
            }
            if (partboundYT < minCoordY) {
                totalYOffset += minCoordY - partboundYT;
                minCoordY = partboundYT;
            }

            // Example: parts (0,0)-(10,10) and (-5,2)-(4,20) give x -5, width 15, y 0, height 20.
            int maxCoordX = minCoordX + totalXOffset;
            int maxCoordY = minCoordY + totalYOffset;
            if (bounds[2] > maxCoordX) {
                totalXOffset = bounds[2] - minCoordX;
            }
            if (bounds[3] > maxCoordY) {
                totalYOffset = bounds[3] - minCoordY;
            }
        }

        bounds[0] = minCoordX;
        bounds[1] = minCoordY;
        bounds[2] = totalXOffset;
        bounds[3] = totalYOffset;

        final int PART_BOUND_X = 0,
                PART_BOUND_Y = 1,
                PART_BOUND_WIDTH = 2,
                PART_BOUND_HEIGHT = 3;

        int atlasOffset = frameid * 4;
        // Values are narrowed to short, so extents beyond 32767 wrap.
        partBounds[atlasOffset + PART_BOUND_X] = (short) bounds[PART_BOUND_X];
        partBounds[atlasOffset + PART_BOUND_Y] = (short) bounds[PART_BOUND_Y];
        partBounds[atlasOffset + PART_BOUND_WIDTH] = (short) bounds[PART_BOUND_WIDTH];
        partBounds[atlasOffset + PART_BOUND_HEIGHT] = (short) bounds[PART_BOUND_HEIGHT];
    }

    private void loadPartBounds(int[] array, int frameId, int inFrameId) {
        //array[0], array[1] = x1, y1, array[2], array[3] = x2, y2
        array[0] = getPartX(frameId, inFrameId);
        array[1] = getPartY(frameId, inFrameId);
        array[2] = array[0] + this.getPartWidth(frameId, inFrameId);
        array[3] = array[1] + this.getPartHeight(frameId, inFrameId);
    }

    /**
     * Draw one entry of a sequence at the given location
     *
     * @param dest Draw to this Graphics
     * @param sequenceId Sequence number
     * @param frameInSequence Index in the sequence's frame list
     * @param x Draw location
     * @param y Draw location
     * @param flag Transformation (flip) flags
     */
    final void draw(Graphics dest, int sequenceId, int frameInSequence, int x, int y, int flag) {

        int entry = (sequenceStarts[sequenceId] + frameInSequence) * 5;

        int frameid = this.sequenceEntries[entry] & 0xFF;
        int transX = toScaledX(this.sequenceEntries[entry + 2]);
        int transY = toScaledY(this.sequenceEntries[entry + 3]);

        //Flipped drawing mirrors the entry offset
        transX = ((flag & 1) != 0) ? x - transX : x + transX;
        transY = ((flag & 2) != 0) ? y - transY : y + transY;
        flag ^= this.sequenceEntries[entry + 4] & 0xf;
        paintFrame(dest, frameid, transX, transY, flag);

    }

    /**
     * Draw a single frame given its frame index
     *
     * @param dest Draw to this Graphics
     * @param frameid Frame ID
     * @param x Draw location
     * @param y Draw location
     * @param flag Transformation (flip) flags
     */
    final void paintFrame(Graphics dest, int frameid, int x, int y, int flag) {
        // Parts are drawn in stored order, so later parts cover earlier ones. Composed parts
        // recurse through drawPart.
        int partCount = this.partCounts[frameid] & 0xFF;
        for (int i = 0; i < partCount; i++) {
            drawPart(dest, frameid, i, x, y, flag);
        }
    }

    private void drawPart(Graphics g, int frameId, int partid, int X, int Y, int flag) {
        int entry = partStarts[frameId] + partid << 2;
        int animPartFlag = partEntries[entry + 3] & 0xFF;
        int subFrameid = partEntries[entry] & 0xFF;
        int ax, ay;
        final int RGB_ANIMATION_PART_ROTATED_MASK = 0x10;
        //Part refers to another composed frame
        if ((animPartFlag & RGB_ANIMATION_PART_ROTATED_MASK) != 0) {
            X += toScaledX(this.partEntries[entry + 1]);
            Y += toScaledY(this.partEntries[entry + 2]);
            // The nested frame gets the part offset as given (only scaled), and its flags are
            // XORed with the part's low four flag bits.
            paintFrame(g, subFrameid, X, Y, flag ^ (animPartFlag & 0xf));
        } else {
            ax = this.partEntries[entry + 1];
            ay = this.partEntries[entry + 2];
            // Scaled drawing scales both edges of the part, so parts that touch stay joined.
            // Unscaled, these are the frame's own width and height.
            int width = toScaledX(ax + (this.frameWidths[subFrameid] & 0xFF)) - toScaledX(ax);
            int height = toScaledY(ay + (this.frameHeights[subFrameid] & 0xFF)) - toScaledY(ay);
            ax = toScaledX(ax);
            ay = toScaledY(ay);
            //Flipped drawing needs the part's width/height
            if ((flag & 1) != 0) {
                // A mirrored part keeps its span reflected about the origin. With width 10 and ax
                // 3 it covers X-13..X-3 instead of X+3..X+13.
                X -= (width + ax);
            } else {
                X += ax;
            }
            if ((flag & 2) != 0) {
                Y -= (height + ay);

            } else {
                Y += ay;
            }
            drawPixels2(g, subFrameid, X, Y, width, height, flag ^ (animPartFlag & 0xf));
        }
    }

    /**
     * Frames drawn from now on are scaled by scaleX/4096 across and scaleY/4096 down, about their
     * draw position, until resetScale or until flags is cleared.
     */
    final void setScale(int scaleX, int scaleY) {
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        this.flags |= SCALED;
    }

    /**
     * Frames are drawn at their own size again.
     */
    final void resetScale() {
        this.scaleX = 4096;
        this.scaleY = 4096;
        this.flags &= ~SCALED;
    }

    //An x offset or width as drawn: scaled by scaleX when scaled drawing is on
    private int toScaledX(int value) {
        if ((this.flags & SCALED) == 0) {
            return value;
        }
        return FixedMath.longToFixed((long) value * this.scaleX);
    }

    private int toScaledY(int value) {
        if ((this.flags & SCALED) == 0) {
            return value;
        }
        return FixedMath.longToFixed((long) value * this.scaleY);
    }

    public final void setAlpha(int value) {
        // For example, 300 becomes 44. A negative value stays negative, because Java's remainder
        // takes the dividend's sign.
        this.alpha = value % 256;
    }

    /**
     * The first call marks every palette as last tinted at 255 and picks transparentIndex from
     * palette 0 only. Work is skipped when this.alpha matches the value recorded for the palette,
     * but the alpha written comes from alphaLevel.
     */
    final void applyPaletteTint(int paletteId, int alphaLevel) {
        if (this.paletteTinted == null) {
            this.paletteTinted = new int[this.paletteCount];

            for (int i = 0; i < this.paletteCount; ++i) {
                this.paletteTinted[i] = 255;
            }

            final short[] pal = this.palettes[0];
            for (int i = 0, len = pal.length; i < len; i++) {
                // The short is sign-extended, so this holds for entries whose top bit is clear,
                // meaning an alpha nibble below 8. Those entries are zeroed, and the last of them
                // becomes transparentIndex.
                if ((pal[i] & 0xFF000000) == 0) {
                    transparentIndex = i;
                    pal[i] = 0;
                }
            }
            if (transparentIndex == -1) {
                transparentIndex = 0;
            }
        }

        if (paletteTinted[paletteId] != this.alpha) {
            paletteTinted[paletteId] = this.alpha;

            final short[] pal = this.palettes[paletteId];
            // The short cast keeps only the low nibble of alphaLevel in the top four bits. With
            // 255, entry 0x0ABC becomes 0xFABC.
            for (int i = 0, len = pal.length, i1 = alphaLevel << 12; i < len; i++) {
                if (transparentIndex != i) {
                    //Replace the alpha bits
                    pal[i] = (short) ((pal[i] & 0xfff) | i1);
                }
            }

        }
    }

    /**
     * Draws frame's pixels at x, y, stretched to drawWidth x drawHeight when these differ from the
     * frame's size (scaled drawing).
     */
    private void drawPixels2(Graphics dest, int frame, int x, int y, int drawWidth, int drawHeight, int flip) {
        final int width = this.frameWidths[frame] & 0xFF;
        final int height = this.frameHeights[frame] & 0xFF;
        //Frames with width 255 are not drawn
        if (width == 255) {
            return;
        }
        //Draw solid frame (no pixels stored)
        if (fillModes != null && fillModes[frame] == -2) {
            dest.setColor(this.fillColors[frame]);
            dest.fillRect(x, y, drawWidth, drawHeight);
            return;
        }
        short[] pixels = null;
        //Use cached pixels of the current palette if present
        if (!this.noCache && this.paletteCache != null && this.paletteCache[this.currentPalette] != null
                && this.paletteCache[this.currentPalette][frame] != null) {
            pixels = new short[this.paletteCache[this.currentPalette][frame].length];
            System.arraycopy(this.paletteCache[this.currentPalette][frame], 0, pixels, 0, this.paletteCache[this.currentPalette][frame].length);
        }
        //No cache, decode raw pixels
        if (pixels == null) {
            // Tinting runs only on the uncached path, and always with full alpha.
            this.applyPaletteTint(this.currentPalette, 255);
            short[] decoded;
            if ((decoded = this.decodePixels(frame, 0, false)) == null) {
                return;
            }
            pixels = new short[width * height];
            System.arraycopy(decoded, 0, pixels, 0, width * height);
        }
        if (drawWidth != width || drawHeight != height) {
            if (drawWidth <= 0 || drawHeight <= 0) {
                return;
            }
            pixels = scalePixels(pixels, width, height, drawWidth, drawHeight);
        }
        if (GameLoop.isInClip(dest, x, y, drawWidth, drawHeight)) {
            try {
                int transform = 0;
                if ((flip & 0x1) != 0) { //Invert horizontal
                    // These values are the DirectGraphics FLIP_HORIZONTAL and FLIP_VERTICAL
                    // constants. 270 is a rotation in degrees.
                    transform = 8192;
                }
                if ((flip & 0x2) != 0) { //Invert vertical
                    transform += 16384;
                }
                if ((flip & 0x4) != 0) { //Rotate
                    transform += 270;
                }
                //Paint RGB444 pixels
                DirectGraphics btp = DirectUtils.getDirectGraphics(dest);
                // true enables alpha, the scan length is the frame width, and 4444 is the ARGB
                // 4444 pixel format.
                btp.drawPixels(pixels, true, 0, drawWidth, x, y, drawWidth, drawHeight, transform, 4444);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Nearest-neighbour resize of width x height pixels to drawWidth x drawHeight.
     */
    private static short[] scalePixels(short[] pixels, int width, int height, int drawWidth, int drawHeight) {
        short[] scaled = new short[drawWidth * drawHeight];
        for (int row = 0; row < drawHeight; row++) {
            int srcRow = (row * height / drawHeight) * width;
            for (int col = 0; col < drawWidth; col++) {
                scaled[row * drawWidth + col] = pixels[srcRow + col * width / drawWidth];
            }
        }
        return scaled;
    }

    /**
     * Decode the given frame into an array of colors
     *
     * @param frame Frame number
     * @param start First index written in the result
     * @param newBuffer Allocate a new array instead of the shared buffer
     */
    private short[] decodePixels(int frame, int start, boolean newBuffer) {
        //Frames in moduleCache are coloured from their palette indices
        if (this.moduleCache != null && this.moduleCache[frame] != null) {
            short[] indices = this.moduleCache[frame];
            short[] palette = this.palettes[this.currentPalette];
            if (palette == null) {
                return null;
            }
            short[] pixels = newBuffer ? new short[indices.length] : pixelBuffer;
            for (int i = 0; i < indices.length; i++) {
                pixels[start + i] = palette[indices[i]];
            }
            return pixels;
        }
        if (this.pixelData == null || this.pixelOffsets == null) {
            return null;
        }
        //Solid frames have no pixels
        if (this.fillModes != null && this.fillModes[frame] == -2) {
            return null;
        }

        int frameWidth = this.frameWidths[frame] & 0xFF;
        int frameHeight = this.frameHeights[frame] & 0xFF;
        short[] pixels;
        if (newBuffer) {
            pixels = new short[frameWidth * frameHeight];
        } else {
            // This is the shared buffer, valid only until the next decode.
            pixels = pixelBuffer;
        }
        short[] palette = this.palettes[this.currentPalette];

        if (palette == null) {
            return null;
        }

        byte[] pixelData = this.pixelData;
        int spos = this.pixelOffsets[frame] & 0xFFFF;
        int i = start;
        // Writing starts at index start. Reading always starts at the frame's first data byte.
        int datalen = start + frameWidth * frameHeight;
        if (compressionType == 0x64F0) {
            //Each byte holds a palette index and a repeat count
            while (i < datalen) {
                int comp = pixelData[spos++] & 0xff;
                short color = palette[comp & pixelMask];
                int count = comp >> pixelShift;
                // The post-decrement writes count+1 pixels. With 16 colours, byte 0x35 gives
                // palette[5] four times.
                while (count-- >= 0) {
                    pixels[i++] = color;
                }
            }
        } else if (compressionType == 0x27F1) {
            //Bytes above 127 start a run: length + 128, then palette index
            while (i < datalen) {
                int comp = pixelData[spos++] & 0xff;
                // Example: bytes 0x83 0x07 give three pixels of palette[7], and byte 0x05 gives
                // one pixel of palette[5]. Byte 0x80 consumes an index but writes nothing.
                if (comp > 127) {
                    short color = palette[pixelData[spos++] & 0xff];
                    comp -= 128;
                    while (comp-- > 0) {
                        pixels[i++] = color;
                    }
                    continue;
                }
                pixels[i++] = palette[comp];
            }
        } else if (compressionType == 0x1600) {
            //4 bits per pixel
            while (i < datalen) {
                // The high nibble is the earlier pixel.
                pixels[i++] = palette[pixelData[spos] >> 4 & 0xf];
                pixels[i++] = palette[pixelData[spos] & 0xf];
                spos++;
            }
        } else if (compressionType == 0x400) {
            //2 bits per pixel
            while (i < datalen) {
                // The most significant pair is the leftmost pixel.
                pixels[i++] = palette[pixelData[spos] >> 6 & 3];
                pixels[i++] = palette[pixelData[spos] >> 4 & 3];
                pixels[i++] = palette[pixelData[spos] >> 2 & 3];
                pixels[i++] = palette[pixelData[spos] & 3];
                spos++;
            }
        } else if (compressionType == 0x200) {
            //1 bit per pixel
            while (i < datalen) {
                pixels[i++] = palette[pixelData[spos] >> 7 & 1];
                pixels[i++] = palette[pixelData[spos] >> 6 & 1];
                pixels[i++] = palette[pixelData[spos] >> 5 & 1];
                pixels[i++] = palette[pixelData[spos] >> 4 & 1];
                pixels[i++] = palette[pixelData[spos] >> 3 & 1];
                pixels[i++] = palette[pixelData[spos] >> 2 & 1];
                pixels[i++] = palette[pixelData[spos] >> 1 & 1];
                pixels[i++] = palette[pixelData[spos] & 1];
                spos++;
            }
        } else if (compressionType == 0x5602) {
            //One byte per pixel
            while (i < datalen) {
                pixels[i++] = palette[pixelData[spos++] & 255];
            }
        }

        // Any other compression type returns the buffer with nothing new written.
        return pixels;
    }

    /**
     * Switch to another palette, rebuilding the pixel cache if it is enabled
     *
     * @param paletteId New palette number
     */
    final void setPalette(int paletteId) {
        // An id outside the palette count falls back to palette 0.
        if (paletteId >= this.paletteCount) {
            paletteId = 0;
        }
        if (this.cacheEnabled) {
            if (this.paletteCache == null) {
                this.paletteCache = new short[this.paletteCount][][];
            }
            // The cache holds one palette at a time. The old palette's frames are dropped before
            // the new one is decoded.
            if (this.currentPalette != paletteId || this.paletteCache[paletteId] == null) {
                this.paletteCache[this.currentPalette] = null;
                this.buildPaletteImages(paletteId, 0, -1, -1);
            }
        }
        this.currentPalette = paletteId;
    }

    static void drawLine(Graphics g, int x1, int y1, int x2, int y2) {
        g.drawLine(x1, y1, x2, y2);
    }

    static void setColor(Graphics gc, int rgb) {
        gc.setColor(rgb);
    }

    static void fillRect(Graphics gc, int x, int y, int w, int h) {
        gc.fillRect(x, y, w, h);
    }

    static void drawRect(Graphics gc, int x, int y, int w, int h) {
        gc.drawRect(x, y, w, h);
    }

    static void drawRoundRect(Graphics gc, int x, int y, int w, int h, int arcWidth, int arcHeight) {
        gc.drawRoundRect(x, y, w, h, arcWidth, arcHeight);
    }

    static void fillRoundRect(Graphics gc, int x, int y, int w, int h, int arcWidth, int arcHeight) {
        gc.fillRoundRect(x, y, w, h, arcWidth, arcHeight);
    }

    static void setClip(Graphics g, int x, int y, int width, int height) {
        g.setClip(x, y, width, height);
    }
}
