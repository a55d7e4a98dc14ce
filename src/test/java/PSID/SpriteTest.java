/*
 * Checks the sprite sheet and pack readers against pack /1, and the fixed-point helpers. It covers
 * animation timing, where pieces land when drawn under a parent with each transform, bounds and
 * piece positions, reading entries in any order, cosine, square root and bounded random numbers.
 */
package PSID;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Phone.class)
public class SpriteTest {
    static final int RED = 0xFF0000, GREEN = 0x00FF00, BLUE = 0x0000FF, YELLOW = 0xFFFF00;

    static b sheet() throws Exception {
        // Waits for the module's load to finish before using the pack readers.
        Phone.ready();
        GloftPSID.open("/1");
        b sheet = new b(1);
        GloftPSID.closeStream();
        return sheet;
    }

    // draws the sprite at 20, 10 under a parent at 5, 5 on a 50 x 40 image and returns its pixels
    static int[] draw(int transform) throws Exception {
        // The parent adds its 5, 5, so the sprite's origin is 25, 15.
        Sprite sprite = new Sprite(sheet(), 20, 10, new Sprite(null, 5, 5, null));
        sprite.transform = transform;
        Image image = Image.createImage(50, 40);
        sprite.draw(image.getGraphics());
        int[] pixels = new int[50 * 40];
        image.getRGB(pixels, 0, 50, 0, 0, 50, 40);
        return pixels;
    }

    static int at(int[] pixels, int x, int y) {
        // Drops the alpha byte so colours compare as plain RGB.
        return pixels[y * 50 + x] & 0xFFFFFF;
    }

    @Test
    public void sheetFromTheDataPackAnimates() throws Exception {
        Sprite sprite = new Sprite(sheet(), 0, 0, null);
        assertEquals(5, sprite.totalTicks(0));
        int[] frames = new int[5];
        for (int i = 0; i < 5; i++) {
            frames[i] = sprite.frame;
            assertEquals(i == 4, sprite.isLastFrame());
            sprite.advance();
        }
        // Two ticks on frame 0 and three on frame 1 make up totalTicks' five, after which advance
        // wraps back to frame 0.
        assertArrayEquals(new int[] {0, 0, 1, 1, 1}, frames);
        assertEquals(0, sprite.frame);
    }

    @Test
    public void drawPlacesPiecesAtThePositionPlusTheParentsAndMirrorsThem() throws Exception {
        int[] pixels = draw(0);
        assertEquals(RED, at(pixels, 26, 16));
        assertEquals(GREEN, at(pixels, 30, 16));
        assertEquals(YELLOW, at(pixels, 34, 21));
        // Mirrored about x 25, each sampled x becomes 50 minus x: 26 to 24, 30 to 20 and 34 to 16.
        pixels = draw(1);
        assertEquals(RED, at(pixels, 24, 16));
        assertEquals(GREEN, at(pixels, 20, 16));
        assertEquals(YELLOW, at(pixels, 16, 21));
        // Flag 2 mirrors vertically about y 15, so a sample at y 16 moves to 14.
        pixels = draw(2);
        assertEquals(RED, at(pixels, 26, 14));
        assertEquals(YELLOW, at(pixels, 34, 8));
        assertEquals(BLUE, at(pixels, 34, 13));
    }

    @Test
    public void boundsAndPiecesFollowTheTransform() throws Exception {
        Sprite sprite = new Sprite(sheet(), 20, 10, null);
        // Bounds are in 8.8 fixed point: 20 << 8 stands for x 20, with the sprite spanning 20 to
        // 36.
        assertArrayEquals(new int[] {20 << 8, 10 << 8, 36 << 8, 18 << 8}, sprite.getBuffer());
        assertArrayEquals(new int[] {28, 10}, sprite.getPartPosition(1));
        sprite.transform = 1;
        // Mirroring about x 20 maps the span 20 to 36 onto 4 to 20.
        assertArrayEquals(new int[] {4 << 8, 10 << 8, 20 << 8, 18 << 8}, sprite.getBuffer());
        assertArrayEquals(new int[] {4, 10}, sprite.getPartPosition(1));
    }

    @Test
    public void packReadersReadWhatThePackHoldsInAnyOrder() throws Exception {
        Phone.ready();
        GloftPSID.open("/1");
        // Entries are read out of order (4, 2, 3, 1, then 0), so each reader must be able to reach
        // any entry.
        assertArrayEquals(new byte[] {2}, GloftPSID.readByteArray(4));
        assertArrayEquals(new short[] {8, 0, 8, 8}, GloftPSID.readShortTable(2)[1]);
        assertArrayEquals(new byte[] {1, -4, -4}, GloftPSID.readByteTable(3)[1]);
        byte[] png = GloftPSID.readEntry(1);
        // 0x89 followed by 'P' begins the PNG signature.
        assertEquals((byte) 0x89, png[0]);
        assertEquals('P', png[1]);
        int[] sine = GloftPSID.readIntArray(0);
        GloftPSID.closeStream();
        assertEquals(256, sine.length);
        // The table has 256 steps per turn with 256 as one, so three quarters of the way round,
        // the sine is -256.
        assertEquals(-256, sine[192]);
    }

    @Test
    public void fixedPointMaths() throws Exception {
        Phone.ready();
        assertEquals(256, GloftPSID.cos(0));
        assertEquals(0, GloftPSID.cos(64));
        assertEquals(-256, GloftPSID.cos(128));
        assertEquals(256, GloftPSID.sqrtFixed(65536));
        // Just below 65536, the root rounds down to 255.
        assertEquals(255, GloftPSID.sqrtFixed(65535));
        // Equal bounds return that bound; otherwise results fall in [lo, hi), and 300 draws are
        // expected to hit each of 2, 3 and 4.
        assertEquals(3, GloftPSID.randomInRange(3, 3));
        boolean[] seen = new boolean[3];
        for (int i = 0; i < 300; i++) {
            int value = GloftPSID.randomInRange(2, 5);
            assertTrue(value >= 2 && value < 5);
            seen[value - 2] = true;
        }
        assertArrayEquals(new boolean[] {true, true, true}, seen);
    }
}
