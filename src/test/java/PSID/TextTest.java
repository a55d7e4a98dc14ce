/*
 * Checks the text pack and its markup: both blocks of pack /0, reading through a one-byte stream,
 * line breaks, tabs, names and the play-time clock, sections kept by variant, and the hour wrap of
 * the H:MM clock.
 */
package PSID;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Phone.class)
public class TextTest {
    @After
    public void restore() {
        // build overwrites the text pack and the tests set these statics, so each is reset and /0
        // is reloaded for later tests.
        a.a_11 = null;
        a.r = 0;
        a.a_15 = null;
        a.c_13 = null;
        e.J = 0;
        GloftPSID.loadText("/0", 1, 2);
    }

    // builds one string of markup as buildString reads it from the text pack
    static String build(String markup) throws Exception {
        Phone.ready();
        GloftPSID.textBytes = markup.getBytes("UTF-8");
        // Makes one string spanning all the bytes, so buildString(0) reads it whole.
        GloftPSID.textOffsets = new int[] {0, GloftPSID.textBytes.length};
        return GloftPSID.buildString(0);
    }

    static c character(int variant) {
        c character = new c();
        character.a_4 = new int[] {variant};
        return character;
    }

    @Test
    public void textPackGivesBothBlocks() throws Exception {
        Phone.ready();
        GloftPSID.loadText("/0", 1, 2);
        // An e.b_8 of 600000 shows as 10:00.
        e.b_8 = 600000L;
        assertEquals("PSID", GloftPSID.buildString(0));
        assertEquals("Play time\n10:00", GloftPSID.buildString(1));
        assertEquals("A game of the jukebox", GloftPSID.getString(0));
    }

    @Test
    public void textPackReadsWholeFromAStreamThatHandsOnFewBytes() throws Exception {
        Phone.ready();
        GloftPSID.open("/0");
        GloftPSID.dataStream = Phone.trickle(GloftPSID.dataStream);
        GloftPSID.loadText("/0", 1, 2);
        assertEquals("PSID", GloftPSID.buildString(0));
        assertEquals("A game of the jukebox", GloftPSID.getString(0));
    }

    @Test
    public void markupBreaksLinesAndInsertsNamesAndTheClock() throws Exception {
        e.b_8 = 90000L;
        a.c_13 = new String[] {"Ann", null, "Bob", null};
        // Here '|' gives a newline, '`' a tab, '}' nothing while a.a_15 is null, '~' the clock
        // (90000 shows as 1:30) and '[1' the third name, Bob.
        assertEquals("a\nb\tc ! 1:30 Bob", build("a|b`c }! ~ [1"));
        a.a_15 = "Eve";
        assertEquals("Eve!", build("}!"));
    }

    @Test
    public void sectionsKeepTheirTextForTheVariantOnly() throws Exception {
        // What survives depends on a.a_11, a.r and e.J; with no characters, only the dot is left.
        String markup = "\u00bdA\u00bd\u00bcB\u00bc\u00a3C\u00a3\u00a2D\u00a2.";
        assertEquals(".", build(markup));
        a.a_11 = new c[] {null, character(1)};
        assertEquals(".", build(markup));
        a.a_11[0] = character(0);
        assertEquals("A.", build(markup));
        a.r = 1;
        e.J = 1;
        assertEquals("BD.", build(markup));
        a.a_11[1] = character(0);
        assertEquals("BC.", build(markup));
    }

    @Test
    public void clockWrapsHoursOnlyAsAClock() {
        // 25 hours 5 minutes wraps to 1:05 only when shown as a clock.
        assertEquals("1:05", e.a(25 * 3600 + 5 * 60, true));
        assertEquals("25:05", e.a(25 * 3600 + 5 * 60, false));
    }
}
