/*
 * Holds a sprite sheet read from five consecutive pack entries: a PNG image, module rectangles cut
 * from it, frames that place modules at offsets, and animations made of four-byte steps. The
 * drawing overloads go from animation step to frame to module, adding offsets at each level.
 * Offsets are mirrored through flip when flags bit 1 (horizontal) or bit 2 (vertical) is set.
 * Parallel overloads compute bounds in 8.8 fixed point instead of drawing, and one returns a
 * single piece's pixel position.
 */
package PSID;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class b {
    // drawRegion transforms for flags 0 to 3: none, mirror, vertical flip (mirror rot180), rot180
    static final int[] transforms = new int[]{0, 2, 1, 3};

    Image image;
    short[][] modules;
    byte[][] frames;
    byte[] f;
    byte[][] animations;

    b(int index) {
        byte[] png = GloftPSID.readEntry(index);
        image = Image.createImage(png, 0, png.length);
        modules = GloftPSID.readShortTable(index + 1);
        frames = GloftPSID.readByteTable(index + 2);
        f = GloftPSID.readByteArray(index + 3);
        animations = GloftPSID.readByteTable(index + 4);
    }

    /**
     * Returns the step's second byte, read unsigned; in SpriteTest, steps of two and three give
     * frames 0,0,1,1,1.
     */
    final int a_3(int anim, int aframe) {
        return animations[anim][(aframe << 2) + 1] & 255;
    }

    final void a(Graphics g, int anim, int aframe, int x, int y, int flags, int hx, int hy) {
        byte[] row = animations[anim];
        int i = aframe << 2;
        a(g, row[i] & 255, x + flip(row[i + 2], 0, flags, 1), y + flip(row[i + 3], 0, flags, 2), flags, hx, hy);
    }

    /**
     * Each frame row holds three-byte pieces: module index, x offset and y offset. Offsets are
     * signed bytes, while module indexes are read unsigned (0 to 255).
     */
    final void a(Graphics g, int frame, int x, int y, int flags, int hx, int hy) {
        byte[] row = frames[frame];
        for (int i = 0; i < row.length; i += 3) {
            short[] module = modules[row[i] & 255];
            a(g, row[i] & 255, x + hx + flip(row[i + 1], module[2], flags, 1),
                    y + hy + flip(row[i + 2], module[3], flags, 2), flags);
        }
    }

    /**
     * Module rows are x, y, width and height in the image, read as unsigned shorts.
     */
    final void a(Graphics g, int module, int x, int y, int flags) {
        short[] m = modules[module];
        g.drawRegion(image, m[0] & 0xFFFF, m[1] & 0xFFFF, m[2] & 0xFFFF, m[3] & 0xFFFF,
                transforms[flags & 3], x, y, Graphics.TOP | Graphics.LEFT);
    }

    final void a(int[] rc, int anim, int aframe, int x, int y, int flags, int hx, int hy) {
        byte[] row = animations[anim];
        int i = aframe << 2;
        a(rc, row[i] & 255, x + (flip(row[i + 2], 0, flags, 1) << 8),
                y + (flip(row[i + 3], 0, flags, 2) << 8), flags, hx, hy);
    }

    /**
     * rc becomes left, top, right, bottom: the first piece overwrites it and later pieces only
     * widen it, so an empty frame leaves rc unchanged. x, y, hx and hy must already be shifted
     * left by 8.
     */
    final void a(int[] rc, int frame, int x, int y, int flags, int hx, int hy) {
        byte[] row = frames[frame];
        int[] piece = new int[4];
        for (int i = 0; i < row.length; i += 3) {
            short[] module = modules[row[i] & 255];
            a(piece, row[i] & 255, x + hx + (flip(row[i + 1], module[2], flags, 1) << 8),
                    y + hy + (flip(row[i + 2], module[3], flags, 2) << 8));
            rc[0] = i == 0 ? piece[0] : Math.min(rc[0], piece[0]);
            rc[1] = i == 0 ? piece[1] : Math.min(rc[1], piece[1]);
            rc[2] = i == 0 ? piece[2] : Math.max(rc[2], piece[2]);
            rc[3] = i == 0 ? piece[3] : Math.max(rc[3], piece[3]);
        }
    }

    final void a(int[] rc, int module, int x, int y) {
        short[] m = modules[module];
        rc[0] = x;
        rc[1] = y;
        rc[2] = x + ((m[2] & 0xFFFF) << 8);
        rc[3] = y + ((m[3] & 0xFFFF) << 8);
    }

    /**
     * Adds, in whole pixels, the step offset and the offset of the given piece of the step's frame
     * to pos, and returns pos itself; in SpriteTest, part 1 moves x from 20 to 28, or to 4 when
     * mirrored.
     */
    final int[] a(int anim, int aframe, int[] pos, int flags, int part) {
        byte[] row = animations[anim];
        int i = aframe << 2;
        byte[] frame = frames[row[i] & 255];
        int p = part * 3;
        short[] module = modules[frame[p] & 255];
        pos[0] += flip(row[i + 2], 0, flags, 1) + flip(frame[p + 1], module[2], flags, 1);
        pos[1] += flip(row[i + 3], 0, flags, 2) + flip(frame[p + 2], module[3], flags, 2);
        return pos;
    }

    // an offset, mirrored with the size of what it places when flags hold the flag
    private static int flip(int offset, int size, int flags, int flag) {
        // With the flag set, a piece at offset 8 and width 8 moves to -16, so from x 20 it spans 4
        // to 12 instead of 28 to 36, mirrored about 20.
        return (flags & flag) != 0 ? -offset - (size & 0xFFFF) : offset;
    }
}
