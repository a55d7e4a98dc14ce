/* Stand-in for the jukebox MIDlet (its maker's own program, not to be had):
   a plain MIDlet that enters the PSID module when it starts. */
package jukebox;

import javax.microedition.midlet.MIDlet;

import PSID.GloftPSID;

public class cMIDlet extends MIDlet {
    public static cMIDlet a_4;

    public cMIDlet() {
        a_4 = this;
    }

    protected void startApp() {
        new GloftPSID().a();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
