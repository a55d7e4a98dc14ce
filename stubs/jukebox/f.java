/* Stand-in for the jukebox MIDlet (its maker's own program, not to be had):
   the type of a module, which the jukebox enters through a(). */
package jukebox;

public abstract class f {
    public abstract void a();
}
