/*
 * Plays MIDI tracks through a single MMAPI Player and reads packed binary resources stored under
 * /PSID, with small math and text helpers alongside. open parses a resource's offset header,
 * seekEntry moves the one shared stream to an entry by skipping forward or reopening, and the read
 * helpers decode little-endian values while keeping streamPos in step with the real position.
 * loadResources copies MIDI entries into midiData, and playTrack builds a fresh Player from those
 * bytes each time it runs. savePending and restorePending stop a running track and later restart
 * it. loadText fills textBytes and textOffsets, which buildString expands into display strings.
 */
package PSID;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

import jukebox.cMIDlet;
import jukebox.f;

public final class GloftPSID extends f {
    /**
     * Set by the constructor; a() passes it to Display.getDisplay, so the constructor must run
     * before a().
     */
    static cMIDlet midlet;
    /**
     * Created once in a() and then reused, so its thread is started only once.
     */
    static a screen = null;
    static Display display = null;
    static Player player;
    /**
     * One slot per track index 0 to 17, filled by loadRange; indices outside its list stay null.
     */
    static byte[][] midiData = new byte[18][];
    /**
     * Both hold -1 when nothing plays; isTrackActive compares trackStartTime with trackLengths to
     * judge whether a single-play track is still sounding.
     */
    static int currentTrack = -1;
    static int loopCount = 1;
    static long trackStartTime = 0L;
    /**
     * Track saved by savePending for restorePending to restart; -1 means there is nothing to
     * resume.
     */
    static int pendingTrack = -1;
    static int pendingLoop = 1;
    /**
     * Play length of each track in seconds; isTrackActive multiplies it by 1000 to compare it with
     * elapsed milliseconds.
     */
    static final int[] trackLengths = new int[]{
        1, 1, 1, 1, 1, 1, 1, 1, 2, 2,
        3, 0, 0, 1, 0, 4, 0, 0, 0, 0,
        0, 36, 28, 11, 7, 20, 7, 8, 15, 12,
        15, 6, 20, 6, 32, 15, 5, 3, 4, 4,
        4, 3, 5, 3, 6, 15, 3, 12, 2, 1,
        34, 36, 36
    };
    /**
     * While false, playTrack returns without touching the player.
     */
    static boolean ready = false;

    private static byte[] readBuffer;
    static InputStream dataStream;
    /**
     * Name of the open resource; open compares it by reference to skip reparsing, and closeStream
     * sets it to null.
     */
    private static String resourceName;
    static int entryCount;
    /**
     * offsets[i] is where entry i starts, counted from the end of the header; offsets[entryCount]
     * is where the last entry ends.
     */
    private static int[] offsets;
    /**
     * Bytes taken by the count int and the offset table, which is 4 + 4 * entryCount.
     */
    private static int headerSize;
    static int[] entrySizes;
    /**
     * Bytes consumed from dataStream so far; seekEntry depends on it matching the real stream
     * position, so all reads go through these helpers.
     */
    private static int streamPos;
    static Random random = new Random(System.currentTimeMillis());
    /**
     * sin masks its index to 0..255, so the table must hold at least 256 values before sin or cos
     * is called.
     */
    static int[] sinTable = null;
    static int totalSlots;
    static int count;
    public static byte[] textBytes;
    public static int[] textOffsets;

    public GloftPSID() {
        midlet = cMIDlet.a_4;
    }

    /**
     * Gets the Display lazily, then either creates the screen, shows it and starts its thread, or
     * just shows the existing screen again.
     */
    public final void a() {
        if (display == null) {
            display = Display.getDisplay(midlet);
        }
        if (screen == null) {
            screen = new a();
            display.setCurrent(screen);
            new Thread(screen).start();
        } else {
            display.setCurrent(screen);
        }
    }

    /**
     * Only records the track in e.a_4; no Player is touched here.
     */
    static void queueTrack(int track) {
        e.a_4 = track;
    }

    static void stopPlayback() {
        resetPending();
        e.a_4 = -1;
    }

    static void clearPending() {
        resetPending();
    }

    static void playTrack(int track) {
        playTrack(track, 1);
    }

    /**
     * Closes any current Player before creating the next, so at most one Player exists at a time;
     * calls made before ready is true, or with an index outside midiData, are ignored.
     */
    static void playTrack(int track, int loops) {
        if (!ready) {
            return;
        }
        if (track < 0 || track >= midiData.length) {
            return;
        }
        closePlayer();
        createPlayer(track);
        if (player == null) {
            return;
        }
        // Track 12 gets -1, which MMAPI treats as looping forever; every other track is set to
        // play once.
        int realLoops = track == 12 ? -1 : 1;
        try {
            player.setLoopCount(realLoops);
            player.start();
            currentTrack = track;
            loopCount = realLoops;
            trackStartTime = System.currentTimeMillis();
        } catch (Exception ex) {
            currentTrack = -1;
            loopCount = 1;
            trackStartTime = -1L;
        }
    }

    static void resetPending() {
        closePlayer();
        pendingTrack = -1;
        pendingLoop = 1;
    }

    /**
     * Resets the track state even when no Player exists, so callers can use it as a general stop.
     */
    private static void closePlayer() {
        try {
            if (player != null) {
                try {
                    // Errors from stop are swallowed separately so that close still runs and
                    // player is still cleared.
                    if (player.getState() == Player.STARTED) {
                        player.stop();
                    }
                } catch (Exception ex) {
                }
                player.close();
                player = null;
            }
            currentTrack = -1;
            loopCount = 1;
            trackStartTime = 0L;
        } catch (Exception ex) {
        }
    }

    /**
     * Loads the MIDI entries and clears every playback and pending field.
     */
    static void reset() {
        loadResources();
        player = null;
        currentTrack = -1;
        loopCount = 1;
        trackStartTime = 0L;
        pendingTrack = -1;
        pendingLoop = 1;
    }

    /**
     * Opens the resource, copies the selected entries into midiData, then closes the stream; any
     * exception ends the load, leaving later slots empty.
     */
    private static void loadRange(String name, int from, int to, int offset) {
        try {
            open(name);
            for (int i = from; i <= to; i++) {
                // Only these track indices are loaded; with loadResources's arguments the entry
                // index read equals i.
                if (i == 1 || i == 2 || i == 3 || i == 6 || i == 7 || i == 8
                        || i == 12 || i == 15 || i == 16
                        || i == 13 || i == 14 || i == 17) {
                    midiData[i] = readEntry(i - from + offset);
                }
            }
            closeStream();
            System.gc();
        } catch (Exception ex) {
        }
    }

    private static void loadResources() {
        loadRange("/21", 0, 17, 0);
    }

    /**
     * playTrack closes the old player first, so if createPlayer throws, player stays null and
     * playTrack returns early.
     */
    private static void createPlayer(int track) {
        try {
            ByteArrayInputStream stream = new ByteArrayInputStream(midiData[track]);
            player = Manager.createPlayer(stream, "audio/midi");
            stream.close();
            System.gc();
            player.realize();
        } catch (Exception ex) {
        }
    }

    static boolean isPlaying() {
        return !(player == null || player.getState() != Player.STARTED);
    }

    /**
     * A non-looping track counts as active until its listed length has passed; track 8 with length
     * 2 is active for 2000 ms after it starts.
     */
    private static boolean isTrackActive() {
        if (player == null || currentTrack < 0) {
            return false;
        }
        // Tracks that loop forever are always treated as active.
        if (loopCount == -1) {
            return true;
        }
        long elapsed = System.currentTimeMillis() - trackStartTime;
        return elapsed < trackLengths[currentTrack] * 1000;
    }

    /**
     * Remembers the current track only when it still counts as active, then stops playback, so
     * restorePending does not restart a track that had already finished.
     */
    static void savePending() {
        if (isTrackActive()) {
            pendingTrack = currentTrack;
            pendingLoop = loopCount;
        } else {
            pendingTrack = -1;
            pendingLoop = 1;
        }
        closePlayer();
    }

    /**
     * Clears the pending values after replaying, so a second call does nothing.
     */
    static void restorePending() {
        if (pendingTrack > -1) {
            playTrack(pendingTrack, pendingLoop);
            pendingTrack = -1;
            pendingLoop = 1;
        }
    }

    /**
     * Entry layout after seekEntry's lead byte: one more skipped byte, a row count, then for each
     * row a length followed by that many unsigned 16-bit values.
     */
    static final short[][] readShortTable(int index) {
        short[][] result = null;
        seekEntry(index);
        readUnsignedByte();
        result = new short[readInt()][];
        for (int i = 0; i < result.length; i++) {
            int length = readInt();
            // Rows of length zero are left null rather than empty.
            if (length != 0) {
                result[i] = new short[length];
                for (int j = 0; j < result[i].length; j++) {
                    // Values above 32767 wrap to negative shorts.
                    result[i][j] = (short) readUnsignedShort();
                }
            }
        }
        return result;
    }

    static final byte[] readByteArray(int index) {
        byte[] result = null;
        seekEntry(index);
        readUnsignedByte();
        result = new byte[readInt()];
        for (int i = 0; i < result.length; i++) {
            result[i] = (byte) readUnsignedByte();
        }
        return result;
    }

    static final byte[][] readByteTable(int index) {
        byte[][] result = null;
        seekEntry(index);
        readUnsignedByte();
        result = new byte[readInt()][];
        for (int i = 0; i < result.length; i++) {
            int length = readInt();
            if (length != 0) {
                result[i] = new byte[length];
                for (int j = 0; j < result[i].length; j++) {
                    result[i][j] = (byte) readUnsignedByte();
                }
            }
        }
        return result;
    }

    static final int[] readIntArray(int index) {
        return readIntArray(index, 0);
    }

    /**
     * With length 0 or less, the count is read from the entry after a skipped byte; with a
     * positive length, the ints are read straight after the lead byte.
     */
    static final int[] readIntArray(int index, int length) {
        int[] result = null;
        seekEntry(index);
        if (length <= 0) {
            readUnsignedByte();
            length = readInt();
        }
        result = new int[length];
        for (int i = 0; i < result.length; i++) {
            result[i] = readInt();
        }
        return result;
    }

    /**
     * Reads the entry count and a cumulative end offset for each entry, then leaves the stream at
     * the start of entry 0's data.
     */
    static boolean open(String name) {
        // Compares by reference, so only the same String object avoids reopening and reparsing.
        if (name == resourceName) {
            return true;
        }
        if (dataStream != null) {
            closeStream();
        }
        resourceName = name;
        try {
            dataStream = resourceName.getClass().getResourceAsStream("/PSID" + name);
        } catch (Exception ex) {
        }
        streamPos = 0;
        entryCount = readInt();
        headerSize = 4;
        if (offsets != null) {
            offsets = null;
        }
        offsets = new int[entryCount + 1];
        if (entrySizes != null) {
            entrySizes = null;
        }
        entrySizes = new int[entryCount];
        offsets[0] = 0;
        for (int i = 0; i < entryCount; i++) {
            offsets[i + 1] = readInt();
            headerSize += 4;
            // The minus one excludes each entry's lead byte, which seekEntry consumes; with two
            // entries and stored ends 10 and 25, headerSize is 12, entry 0 starts at byte 12 with
            // size 9, and entry 1 starts at byte 22 with size 14.
            entrySizes[i] = offsets[i + 1] - offsets[i] - 1;
        }
        return true;
    }

    /**
     * Positions the stream just past the lead byte of the entry and returns the entry's size.
     */
    static int seekEntry(int index) {
        int offset = offsets[index] + headerSize;
        if (streamPos == offset) {
            readUnsignedByte();
            return entrySizes[index];
        }
        // An InputStream cannot go backwards, so the resource is reopened and the full offset is
        // skipped from position 0.
        if (streamPos > offset) {
            if (dataStream != null) {
                try {
                    dataStream.close();
                } catch (Exception ex) {
                }
            }
            dataStream = resourceName.getClass().getResourceAsStream("/PSID" + resourceName);
            streamPos = 0;
        } else {
            // Moving forward only needs the distance from the current position.
            offset -= streamPos;
        }
        skip(offset);
        readUnsignedByte();
        return entrySizes[index];
    }

    /**
     * Skips by reading in 256-byte chunks; n = 600 reads 256, 256, then 88 bytes.
     */
    static void skip(int n) {
        try {
            if (readBuffer == null) {
                readBuffer = new byte[256];
            }
            while (n > 256) {
                read(readBuffer, 0, 256);
                n -= 256;
            }
            if (n > 0) {
                read(readBuffer, 0, n);
            }
        } catch (Exception ex) {
        }
    }

    static void closeStream() {
        try {
            if (resourceName != null) {
                resourceName = null;
            }
            if (dataStream != null) {
                dataStream.close();
                dataStream = null;
            }
            // -1 never matches an entry offset, so the next seekEntry cannot treat the stream as
            // already in place.
            streamPos = -1;
            System.gc();
        } catch (Exception ex) {
        }
    }

    /**
     * At end of stream read returns -1, which the mask turns into 255, and streamPos still
     * advances.
     */
    static int readUnsignedByte() {
        int result = 0;
        try {
            result = dataStream.read();
            streamPos++;
        } catch (Exception ex) {
        }
        return result & 0xFF;
    }

    static int read(byte[] buf) {
        int result = 0;
        try {
            result = read(buf, 0, buf.length);
        } catch (Exception ex) {
        }
        return result;
    }

    /**
     * Loops because one read may return fewer bytes than asked; it stops at end of stream and
     * returns the count actually read.
     */
    static int read(byte[] buf, int off, int len) {
        int result = 0;
        try {
            int got;
            while (result < len && (got = dataStream.read(buf, off + result, len - result)) > 0) {
                result += got;
                streamPos += got;
            }
        } catch (Exception ex) {
        }
        return result;
    }

    /**
     * Returns null for an index outside the open resource's entries.
     */
    static byte[] readEntry(int index) {
        byte[] result = null;
        try {
            if (index < 0 || index >= entryCount) {
                return null;
            }
            seekEntry(index);
            result = new byte[entrySizes[index]];
            read(result, 0, result.length);
        } catch (Exception ex) {
        }
        return result;
    }

    /**
     * Little-endian: bytes 0x34 then 0x12 give 0x1234.
     */
    static int readUnsignedShort() {
        return readUnsignedByte() | readUnsignedByte() << 8;
    }

    /**
     * Little-endian: bytes 1, 2, 0, 0 give 0x0201, which is 513.
     */
    private static int readInt() {
        return readUnsignedByte() | readUnsignedByte() << 8 | readUnsignedByte() << 16 | readUnsignedByte() << 24;
    }

    /**
     * Returns low when the bounds are equal, otherwise a value from low up to but not including
     * high; low 3, high 7 and a draw of 10 give 3 + 10 % 4 = 5.
     */
    static int randomInRange(int low, int high) {
        if (high == low) {
            return high;
        }
        int value = random.nextInt();
        if (value < 0) {
            value = -value;
        }
        return low + value % (high - low);
    }

    /**
     * With 256 steps per cycle, as the mask in sin implies, 64 is a quarter turn, so cos(i) =
     * sin(64 - i), and a negative index wraps, for example -1 becomes 255.
     */
    static int cos(int index) {
        return sin(64 - index);
    }

    private static int sin(int index) {
        return sinTable[index & 0xFF];
    }

    /**
     * Bit-by-bit integer square root that tries each result bit from 2^15 down to 1 and keeps it
     * when value still covers (2 * result + bit) * bit; sqrtFixed(100) returns 10.
     */
    static int sqrtFixed(long value) {
        long result = 0L;
        long mask = 32768L;
        long shift = 15L;
        do {
            long candidate = (result << 1) + mask << shift;
            shift--;
            if (value >= candidate) {
                result += mask;
                value -= candidate;
            }
        } while ((mask >>= 1) > 0L);
        return (int) result;
    }

    static void loadText(String name, int index) {
        loadText(name, index, -1);
    }

    /**
     * Loads the strings of pack index, and of pack index2 when it is 0 or more, into one textBytes
     * array with a shared offset table.
     */
    static void loadText(String name, int index, int index2) {
        int stringCount;
        totalSlots = 0;
        textOffsets = null;
        textBytes = null;
        open(name);
        // Entry 0 holds the string count of each pack in order, so reading up to the larger index
        // sums the counts of the requested packs.
        seekEntry(0);
        int last = index2 < 0 ? index : Math.max(index, index2);
        for (int i = 1; i <= last; i++) {
            stringCount = readInt();
            if (i == index || i == index2) {
                totalSlots += stringCount;
            }
        }
        // The chosen pack starts with its own count, followed by the end offset of each string;
        // textOffsets[0] stays 0 as the start of the first string.
        seekEntry(index);
        count = readInt();
        if (textOffsets != null) {
            textOffsets = null;
        }
        textOffsets = new int[totalSlots + 1];
        for (int i = 1; i < count + 1; i++) {
            textOffsets[i] = readInt();
        }
        // textOffsets[count] is the end of the last string, which is also the byte length of the
        // first pack's text.
        int size = textOffsets[count];
        if (index2 >= 0) {
            // Adds the second pack's size minus its header ints, one count plus one offset per
            // string, four bytes each.
            size += entrySizes[index2] - (totalSlots - count + 1 << 2);
        }
        if (textBytes != null) {
            textBytes = null;
        }
        textBytes = new byte[size];
        read(textBytes, 0, textOffsets[count]);
        if (index2 >= 0) {
            seekEntry(index2);
            readInt();
            // Second-pack offsets are shifted by the first pack's length; with 40 bytes of text
            // first and stored ends 5 and 12, the new slots become 45 and 52.
            for (int i = count + 1; i < totalSlots + 1; i++) {
                textOffsets[i] = textOffsets[count] + readInt();
            }
            read(textBytes, textOffsets[count], textOffsets[totalSlots] - textOffsets[count]);
        }
        closeStream();
    }

    /**
     * Skips past the first pack's count strings, so index 0 is the first string of the second
     * pack.
     */
    static String getString(int index) {
        return buildString(count + index);
    }

    /**
     * Copies string index byte by byte, dropping conditional sections that do not match, turning
     * two bytes into newline and tab, and splicing in text for three placeholder bytes.
     */
    static String buildString(int index) {
        try {
            int length;
            if ((length = textOffsets[index + 1] - textOffsets[index]) == 0) {
                return "";
            }
            int start = textOffsets[index];
            // The extra 256 bytes give room for inserted text that is longer than the placeholder
            // it replaces.
            byte[] buf = new byte[length + 256];
            int outOffset = 0;
            byte[] insertion = null;
            // the section open for each pair of markers, -1 for none; its text shows where it matches valueA, valueB
            int sectionA = -1;
            int sectionB = -1;
            int valueA = -1;
            int valueB = -1;
            if (a.a_11 != null) {
                if (a.a_11[0] != null) {
                    valueA = a.r;
                }
                if (e.J > 0 && a.a_11[e.J] != null) {
                    valueB = a.a_11[e.J].a_4[0];
                }
            }
            for (int k = 0; k < length; ++k) {
                insertion = null;
                int pos = start + k;
                if (textBytes[pos] == -62) { // '\xc2', conditional section markers
                    if (textBytes[pos + 1] == -67) { // '\xbd'
                        ++k;
                        sectionA = sectionA >= 0 ? -1 : 0;
                        continue;
                    }
                    if (textBytes[pos + 1] == -68) { // '\xbc'
                        ++k;
                        sectionA = sectionA >= 0 ? -1 : 1;
                        continue;
                    }
                    if (textBytes[pos + 1] == -93) { // '\xa3'
                        ++k;
                        sectionB = sectionB >= 0 ? -1 : 0;
                        continue;
                    }
                    if (textBytes[pos + 1] == -94) { // '\xa2'
                        ++k;
                        sectionB = sectionB >= 0 ? -1 : 1;
                        continue;
                    }
                }
                // Markers are handled before this filter, so a closing marker is still seen inside
                // a skipped section.
                if (sectionA >= 0 && sectionA != valueA) {
                    continue;
                }
                if (sectionB >= 0 && sectionB != valueB) {
                    continue;
                }
                if (textBytes[pos] == 124) { // '|' newline
                    buf[outOffset++] = 10;
                    continue;
                }
                if (textBytes[pos] == 96) { // '`' tab
                    buf[outOffset++] = 9;
                    continue;
                }
                if (textBytes[pos] == 125) { // '}' placeholder
                    if (a.a_15 != null) {
                        insertion = a.a_15.getBytes();
                    } else {
                        continue;
                    }
                } else if (textBytes[pos] == 126) { // '~' placeholder
                    // The division by 1000 happens before the multiplication by 60, so 2500
                    // becomes 2 * 60 = 120.
                    insertion = e.a(e.b_8 / 1000L * 60L, true).getBytes();
                } else if (textBytes[pos] == 91) { // '[' placeholder
                    ++k;
                    // The digit after the bracket picks an even slot; "[3" gives (51 - 48) * 2 =
                    // 6.
                    int slot = textBytes[pos + 1] - 48 << 1;
                    if (a.c_13[slot] != null) {
                        insertion = a.c_13[slot].getBytes();
                    }
                } else {
                    buf[outOffset++] = textBytes[pos];
                    continue;
                }
                if (insertion != null) {
                    System.arraycopy(insertion, 0, buf, outOffset, insertion.length);
                    outOffset += insertion.length;
                }
            }
            // The output is decoded as UTF-8; any exception, such as an index outside textOffsets,
            // makes the method return null.
            return new String(buf, 0, outOffset, "UTF-8");
        } catch (Exception ex) {
        }
        return null;
    }
}
