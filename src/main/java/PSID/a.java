/*
 * Runs the module's screen. A thread loads the text, the sine table and the sprite sheet from the
 * data packs, then sets GloftPSID.ready. It then loops about every 50 ms: it adds the elapsed
 * milliseconds to the play-time clock e.b_8, starts any track queued in e.a_4, advances the sprite
 * and asks for a repaint. paint draws only black until ready is set, then draws the sprite and the
 * text lines. Hiding and showing the screen hand the music to savePending and restorePending.
 */
package PSID;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class a extends Canvas implements Runnable {
    static c[] a_11;
    static int r;
    static String a_15;
    static String[] c_13;
    static Sprite sprite;

    public void run() {
        GloftPSID.loadText("/0", 1, 2);
        GloftPSID.open("/1");
        GloftPSID.sinTable = GloftPSID.readIntArray(0);
        sprite = new Sprite(new b(1), getWidth() / 2, getHeight() / 2, null);
        GloftPSID.closeStream();
        GloftPSID.reset();
        // Set only once sprite exists, because paint uses sprite as soon as ready is true.
        GloftPSID.ready = true;
        GloftPSID.queueTrack(12);
        long last = System.currentTimeMillis();
        while (true) {
            long now = System.currentTimeMillis();
            e.b_8 += now - last;
            last = now;
            // A queued index of -1 means none; clearing it after playing keeps the same track from
            // restarting on every frame.
            if (e.a_4 >= 0) {
                GloftPSID.playTrack(e.a_4);
                e.a_4 = -1;
            }
            sprite.advance();
            repaint();
            try {
                Thread.sleep(50);
            } catch (Exception ex) {
            }
        }
    }

    protected void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        if (!GloftPSID.ready) {
            return;
        }
        sprite.draw(g);
        g.setColor(0xFFFFFF);
        int y = 2;
        for (int i = 0; i < GloftPSID.count; i++) {
            y = drawLines(g, GloftPSID.buildString(i), y);
        }
        // The text lines continue below the built strings, taking the plain strings that fill the
        // remaining totalSlots.
        for (int i = 0; i < GloftPSID.totalSlots - GloftPSID.count; i++) {
            y = drawLines(g, GloftPSID.getString(i), y);
        }
    }

    // draws text a line at a time, breaking it where '|' put a new line
    private static int drawLines(Graphics g, String text, int y) {
        int start = 0;
        // A null string draws nothing and returns y unchanged; each drawn line moves y down one
        // font height, so "a\nb" adds two heights.
        while (text != null) {
            int end = text.indexOf('\n', start);
            g.drawString(end < 0 ? text.substring(start) : text.substring(start, end), 2, y, Graphics.TOP | Graphics.LEFT);
            y += g.getFont().getHeight();
            if (end < 0) {
                break;
            }
            start = end + 1;
        }
        return y;
    }

    protected void hideNotify() {
        GloftPSID.savePending();
    }

    protected void showNotify() {
        GloftPSID.restorePending();
    }
}
