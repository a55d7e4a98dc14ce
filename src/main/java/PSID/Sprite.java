/*
 * Holds an animated sprite whose position is in 24.8 fixed point and relative to an optional
 * parent chain, and passes drawing, bounds and part lookups to its sheet. advance steps tick and
 * frame using each frame's tick count from the sheet. The sign of tick selects which sheet call
 * draw and getBuffer use: animated frames when it is 0 or more, otherwise a whole sequence or a
 * single frame.
 */
package PSID;

import javax.microedition.lcdui.Graphics;

final class Sprite {

    /**
     * Stored shifted left by 8, so 10 pixels is held as 2560.
     */
    int x;
    int y;
    int transform;
    b sheet;
    int sequence;
    int frame;
    int tick;
    int[] buffer;
    Sprite parent;

    Sprite() {
    }

    /**
     * Converts pixel coordinates to fixed point and allocates the 4-int bounds buffer.
     */
    Sprite(b spriteSheet, int posX, int posY, Sprite parentSprite) {
        this.x = posX << 8;
        this.y = posY << 8;
        this.sheet = spriteSheet;
        this.buffer = new int[4];
        this.parent = parentSprite;
    }

    /**
     * Restarts from frame 0 only when the sequence changes, so calling it every frame with the
     * same value keeps the animation running.
     */
    final void setSequence(int seq) {
        if (seq != this.sequence) {
            this.sequence = seq;
            this.frame = 0;
            this.tick = 0;
        }
    }

    /**
     * True when no sequence is set, or on the last frame at its last tick; a frame with zero ticks
     * counts as finished as soon as it is reached.
     */
    final boolean isLastFrame() {
        if (this.sequence < 0) {
            return true;
        }
        // The frame count is read as an unsigned byte.
        if (this.frame != (this.sheet.f[this.sequence] & 255) - 1) {
            return false;
        }
        int ticks;
        if ((ticks = this.sheet.a_3(this.sequence, this.frame)) != 0
                && this.tick != ticks - 1) {
            return false;
        }
        return true;
    }

    /**
     * Sum of the tick counts of all frames in seq, which is the length of one pass through it.
     */
    final int totalTicks(int seq) {
        int total = 0;
        int frames = this.sheet.f[seq] & 255;
        for (int i = 0; i < frames; ++i) {
            total += this.sheet.a_3(seq, i);
        }
        return total;
    }

    /**
     * Draws at the given pixel position and ignores x, y and the parent chain.
     */
    final void draw(Graphics g, int x, int y, int seq) {
        this.setSequence(seq);
        if (this.tick >= 0) {
            this.sheet.a(g, this.sequence, this.frame, x, y, this.transform, 0, 0);
        } else if (this.sequence >= 0) {
            this.sheet.a(g, this.sequence, x, y, this.transform);
        } else if (this.frame >= 0) {
            this.sheet.a(g, this.frame, x, y, this.transform, 0, 0);
        }
    }

    final void draw(Graphics g) {
        if (this.sheet == null) {
            return;
        }
        int accX = this.x;
        int accY = this.y;
        // Adds every ancestor's offset, so a sprite at 10 under a parent at 5 draws at pixel 15.
        for (Sprite p = this.parent; p != null; p = p.parent) {
            accX += p.x;
            accY += p.y;
        }
        int pxX = toPixel(accX);
        int pxY = toPixel(accY);
        if (this.tick >= 0) {
            this.sheet.a(g, this.sequence, this.frame, pxX, pxY, this.transform, 0, 0);
        } else if (this.sequence >= 0) {
            this.sheet.a(g, this.sequence, pxX, pxY, this.transform);
        } else if (this.frame >= 0) {
            this.sheet.a(g, this.frame, pxX, pxY, this.transform, 0, 0);
        }
    }

    /**
     * Passes the whole-pixel position, not the fixed-point value, to the sheet lookup.
     */
    final int[] getPartPosition(int part) {
        int[] offset = new int[2];
        offset[0] = this.x >> 8;
        offset[1] = this.y >> 8;
        return this.sheet.a(this.sequence, this.frame, offset, this.transform, part);
    }

    /**
     * A frame with ticks 3 stays for three calls, since tick goes 1, 2, 3 and then resets as the
     * frame advances; the last frame wraps to 0, and zero ticks hold the frame.
     */
    final void advance() {
        if (this.sheet == null) {
            return;
        }
        if (this.tick < 0) {
            return;
        }
        int ticks;
        if ((ticks = this.sheet.a_3(this.sequence, this.frame)) == 0) {
            return;
        }
        ++this.tick;
        if (ticks > this.tick) {
            return;
        }
        this.tick = 0;
        ++this.frame;
        if (this.frame >= (this.sheet.f[this.sequence] & 255)) {
            this.frame = 0;
        }
    }

    /**
     * Recreates the buffer when null, as the no-argument constructor leaves it, and passes the
     * stored fixed-point x and y to the sheet.
     */
    final int[] getBuffer() {
        if (this.buffer == null) {
            this.buffer = new int[4];
        }
        if (this.sheet != null) {
            if (this.tick >= 0) {
                this.sheet.a(this.buffer, this.sequence, this.frame, this.x, this.y, this.transform, 0, 0);
            } else if (this.sequence >= 0) {
                this.sheet.a(this.buffer, this.sequence, this.x, this.y);
            } else if (this.frame >= 0) {
                this.sheet.a(this.buffer, this.frame, this.x, this.y, this.transform, 0, 0);
            }
        }
        return this.buffer;
    }

    // 24.8 fixed point to whole pixels
    private static int toPixel(int value) {
        return value >> 8;
    }
}
