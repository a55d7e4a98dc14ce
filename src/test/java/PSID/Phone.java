package PSID;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.junit.runner.Description;
import org.junit.runner.Runner;
import org.junit.runner.notification.RunNotifier;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;

/* Runs a test class on the phone: starts the module in MicroEmulator as the jukebox does, once,
   and loads the test class through the MIDlet's class loader, beside the running program. */
public class Phone extends Runner {
    private static MIDletClassLoader loader;
    private final Runner runner;

    public Phone(Class testClass) throws Exception {
        // Loading through the MIDlet's loader makes the test use the same GloftPSID statics as the
        // running program; its own loader would give a separate copy.
        runner = new BlockJUnit4ClassRunner(start().loadClass(testClass.getName()));
    }

    private static synchronized MIDletClassLoader start() {
        // The emulator is started once per JVM; synchronized so two runners cannot start it twice.
        if (loader == null) {
            // test-classes is on the app class path so the MIDlet's loader can find the test
            // classes.
            Headless.main(new String[] {"--appclasspath", "target/classes" + File.pathSeparator + "target/test-classes", "jukebox.cMIDlet"});
            loader = (MIDletClassLoader) MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
            // These annotations must be the same classes the runner looks for, or it would find no
            // tests.
            loader.disableClassPreporcessing(org.junit.Test.class);
            loader.disableClassPreporcessing(org.junit.After.class);
            loader.disableClassPreporcessing(org.junit.runner.RunWith.class);
        }
        return loader;
    }

    public Description getDescription() {
        return runner.getDescription();
    }

    public void run(RunNotifier notifier) {
        runner.run(notifier);
    }

    // waits up to ten seconds for the module's thread to be past loading
    static void ready() throws InterruptedException {
        // 200 waits of 50 ms make ten seconds; it returns without failing, so callers assert what
        // they need.
        for (int i = 0; i < 200 && !GloftPSID.ready; i++) {
            Thread.sleep(50);
        }
    }

    // lets the screen's loop and the display run a few frames
    static void frames() throws InterruptedException {
        // 400 ms is about eight of the loop's 50 ms frames.
        Thread.sleep(400);
    }

    // hands on one byte a read, as a phone's resource stream may hand on fewer bytes than asked
    static InputStream trickle(final InputStream in) {
        return new InputStream() {
            public int read() throws IOException {
                return in.read();
            }

            public int read(byte[] buf, int off, int len) throws IOException {
                // A zero-length read gives 0 as InputStream requires; the end of the stream still
                // gives -1.
                return len == 0 ? 0 : in.read(buf, off, 1);
            }

            public void close() throws IOException {
                in.close();
            }
        };
    }
}
