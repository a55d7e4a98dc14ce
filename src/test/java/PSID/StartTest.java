/*
 * Checks that entering the module a second time keeps the first screen, both as GloftPSID.screen
 * and as the displayed one, and that the play-time clock advances no faster than wall time.
 */
package PSID;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Phone.class)
public class StartTest {
    @Test
    public void startShowsTheScreenAndEnteringAgainStartsNoSecondOne() throws Exception {
        Phone.ready();
        assertTrue(GloftPSID.ready);
        a first = GloftPSID.screen;
        assertSame(first, GloftPSID.display.getCurrent());
        new GloftPSID().a();
        assertSame(first, GloftPSID.screen);
        assertSame(first, GloftPSID.display.getCurrent());
        // a second thread on the screen would run the play-time clock twice as fast
        long clock = e.b_8;
        long start = System.currentTimeMillis();
        Thread.sleep(1000);
        // The 200 ms slack allows for the loop's 50 ms steps and for thread scheduling.
        assertTrue(e.b_8 - clock <= System.currentTimeMillis() - start + 200);
    }
}
