package PSID;

final class e {
    /**
     * -1 means no track is queued.
     */
    static int a_4 = -1;
    static int J;
    static long b_8;

    // seconds as H:MM; with clock set the hours wrap at 24
    static String a(long seconds, boolean clock) {
        // Example: 3725 seconds gives 1:02; leftover seconds are dropped.
        long minutes = seconds / 60L % 60L;
        long hours = seconds / 3600L;
        if (clock) {
            hours %= 24L;
        }
        return hours + (minutes < 10L ? ":0" : ":") + minutes;
    }
}
