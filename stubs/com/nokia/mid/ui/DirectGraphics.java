/*
 * Stand-in for the Nokia UI API's DirectGraphics (com.nokia.mid.ui), which no registry serves here.
 * Only what the game calls: drawPixels of ARGB 4444 short pixels, flipped and rotated as the
 * manipulation asks, drawn as an ARGB image (MIDP 2.0 Image.createRGBImage), so that transparent
 * pixels blend and the clip applies.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectGraphics {

    private static final int FLIP_HORIZONTAL = 8192;
    private static final int FLIP_VERTICAL = 16384;
    private static final int TYPE_USHORT_4444_ARGB = 4444;

    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    /**
     * Draws width x height pixels read from pixels at offset, scanlength apart. The flips are
     * applied first, then the rotation (the manipulation less its flip bits) in degrees
     * counterclockwise, a multiple of 90. The result's top-left corner is at x, y.
     */
    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
            int x, int y, int width, int height, int manipulation, int format) {
        if (format != TYPE_USHORT_4444_ARGB) {
            throw new IllegalArgumentException("format " + format);
        }
        boolean flipX = (manipulation & FLIP_HORIZONTAL) != 0;
        boolean flipY = (manipulation & FLIP_VERTICAL) != 0;
        int turns = ((manipulation & ~(FLIP_HORIZONTAL | FLIP_VERTICAL)) / 90) & 3;
        int outWidth = (turns & 1) == 0 ? width : height;
        int outHeight = (turns & 1) == 0 ? height : width;
        int[] argb = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int p = pixels[offset + row * scanlength + col] & 0xFFFF;
                int a = transparency ? (p >> 12) & 0xF : 0xF;
                int color = (a * 17) << 24 | ((p >> 8) & 0xF) * 17 << 16 | ((p >> 4) & 0xF) * 17 << 8
                        | (p & 0xF) * 17;
                int sx = flipX ? width - 1 - col : col;
                int sy = flipY ? height - 1 - row : row;
                int dx;
                int dy;
                switch (turns) {
                case 1: // 90 counterclockwise
                    dx = sy;
                    dy = width - 1 - sx;
                    break;
                case 2:
                    dx = width - 1 - sx;
                    dy = height - 1 - sy;
                    break;
                case 3: // 270 counterclockwise
                    dx = height - 1 - sy;
                    dy = sx;
                    break;
                default:
                    dx = sx;
                    dy = sy;
                    break;
                }
                argb[dy * outWidth + dx] = color;
            }
        }
        graphics.drawImage(Image.createRGBImage(argb, outWidth, outHeight, transparency), x, y,
                Graphics.TOP | Graphics.LEFT);
    }
}
