// ResourceGen: the build-time generator of the game's data files.
//
// Maven runs it in the generate-resources phase with the JDK's source launcher:
//     java src/gen/ResourceGen.java src/main/data target/classes
// It reads the readable inputs in src/main/data (each file describes its own format at its top)
// and writes the binary files the game reads at the jar root:
//     /ResInfo.bin        178 records x 9 bytes (resinfo.txt)
//     /ConditionExpr.bin  464 bytes of flag bytecode (conditions.txt)
//     /N                  the pack files named in resinfo.txt, in the container FixedMath.openResource
//                         reads: u16 BE count, count+1 u32 BE offsets (relative to the end of this
//                         header), then the entries.
// Pack entries: sprites (sprites.txt, font.txt), the string table (strings.txt), type 7 level
// tables (levels.txt), the raw chunk files (chain.txt, triangles.txt), the track table
// (tracks.txt), one sound (sound.txt) and FixedMath's sine table (pack 22, made here).
// Any error in an input stops the build with the file, the line and the reason.

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ResourceGen {

    static final int RECORDS = 178;
    static final int CONDITION_BYTES = 464;
    static final int FLAGS = 67;

    static Path in;
    static Path out;

    /**
     * Runs three steps in a fixed order. conditions() fills flagNames, which resInfo() needs so
     * the flag column can hold names. resInfo() fills packs, which writePacks() then turns into
     * files. A Fail ends the run with exit code 1 and a usage error with exit code 2. Any other
     * exception, such as an IOException, leaves main uncaught.
     */
    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: java ResourceGen.java <data dir> <output dir>");
            System.exit(2);
        }
        in = Paths.get(args[0]);
        // Both paths are static state that lines() and write() resolve against, so they must be
        // set before any reader or writer runs.
        out = Paths.get(args[1]);
        try {
            Files.createDirectories(out);
            Map<String, Integer> flagNames = new HashMap<>();
            // This file is written before resinfo.txt is read, so a later error in resinfo.txt
            // still leaves a fresh ConditionExpr.bin in the output directory.
            write("ConditionExpr.bin", conditions(flagNames));
            Map<Integer, TreeMap<Integer, Entry>> packs = new TreeMap<>();
            write("ResInfo.bin", resInfo(flagNames, packs));
            writePacks(packs);
        } catch (Fail f) {
            System.err.println("ResourceGen: " + f.getMessage());
            System.exit(1);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Input lines

    static final class Fail extends Exception {
        /**
         * Carries a message that already names the file and line; main prints it after
         * "ResourceGen: ".
         */
        Fail(String msg) {
            super(msg);
        }
    }

    /** One input line: its file, number and text with any comment removed. */
    static final class Line {
        final String file;
        final int no;
        final String text;

        Line(String file, int no, String text) {
            this.file = file;
            this.no = no;
            this.text = text;
        }

        /**
         * Returns the exception rather than throwing it, so callers write "throw l.fail(...)" and
         * the compiler sees that the path ends. The number is the 1-based physical line, blank and
         * comment lines included.
         */
        Fail fail(String why) {
            return new Fail(file + ":" + no + ": " + why);
        }

        String[] words() {
            // Trims first so a leading blank gives no empty first word, then splits on runs of
            // spaces and commas, so "1, 2" and "1 2" give the same words.
            return text.trim().split("[\\s,]+");
        }
    }

    /**
     * Lines of a data file. With comment != null, text from it to the end of the line is dropped;
     * blank lines are skipped unless keepBlank.
     */
    static List<Line> lines(String name, String comment, boolean keepBlank) throws Exception {
        Path p = in.resolve(name);
        if (!Files.exists(p)) {
            throw new Fail(p + ": missing");
        }
        List<Line> result = new ArrayList<>();
        int no = 0;
        // The counter rises for every physical line, even the ones skipped below, so reported
        // numbers match the file as an editor shows it.
        for (String s : Files.readAllLines(p, StandardCharsets.UTF_8)) {
            no++;
            if (comment != null) {
                // Cuts at the first occurrence anywhere in the line. strings.txt passes null so a
                // '#' inside a text survives; font.txt passes "//" because '#' is its ink
                // character.
                int c = s.indexOf(comment);
                if (c >= 0) {
                    s = s.substring(0, c);
                }
            }
            if (!keepBlank && s.trim().isEmpty()) {
                continue;
            }
            result.add(new Line(name, no, s));
        }
        return result;
    }

    static int num(Line l, String s) throws Fail {
        try {
            // Hex goes through Long and is then cast, so a full 32-bit value such as 0x80000000
            // gives Integer.MIN_VALUE instead of a parse error. Decimal input is limited to the
            // int range by parseInt.
            if (s.startsWith("0x") || s.startsWith("0X")) {
                return (int) Long.parseLong(s.substring(2), 16);
            }
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            throw l.fail("not a number: " + s);
        }
    }

    /**
     * Both bounds are inclusive, and the error quotes the text as written, e.g. "300 is outside
     * 0..255".
     */
    static int num(Line l, String s, int min, int max) throws Fail {
        int v = num(l, s);
        if (v < min || v > max) {
            throw l.fail(s + " is outside " + min + ".." + max);
        }
        return v;
    }

    /** "A" or "A-B" (inclusive) as {A, B}. */
    static int[] range(Line l, String s, int count) throws Fail {
        // The search starts at index 1, so a leading minus sign is never read as a dash; "-5" is
        // parsed as -5 and then rejected by the 0 minimum. For example "3-7" with count 10 gives
        // {3, 7}, while "7-3" fails because B must be at least A.
        int dash = s.indexOf('-', 1);
        int a = num(l, dash < 0 ? s : s.substring(0, dash), 0, count - 1);
        int b = dash < 0 ? a : num(l, s.substring(dash + 1), a, count - 1);
        return new int[] {a, b};
    }

    static void write(String name, byte[] data) throws Exception {
        // Replaces any file of that name already in the output directory.
        Files.write(out.resolve(name), data);
    }

    /** Little-endian writes, as the game's readers (Sprite, FixedMath cursor) read them. */
    static final class Bytes extends ByteArrayOutputStream {
        /**
         * ByteArrayOutputStream.write(int) keeps only the low 8 bits, so no width is checked here.
         * u8(300) writes 44, and u16(-1) writes FF FF.
         */
        Bytes u8(int v) {
            write(v);
            return this;
        }

        Bytes u16(int v) {
            write(v);
            write(v >> 8);
            return this;
        }

        /**
         * Low half first, so u32(0x01020304) writes 04 03 02 01.
         */
        Bytes u32(int v) {
            u16(v);
            return u16(v >> 16);
        }

        /**
         * The big-endian forms serve the pack container header and the condition masks.
         * u32be(0x01020304) writes 01 02 03 04.
         */
        Bytes u16be(int v) {
            write(v >> 8);
            write(v);
            return this;
        }

        Bytes u32be(int v) {
            u16be(v >> 16);
            return u16be(v);
        }

        Bytes add(byte[] b) {
            write(b, 0, b.length);
            return this;
        }
    }

    // ---------------------------------------------------------------------------------------
    // /ConditionExpr.bin (conditions.txt)

    static byte[] conditions(Map<String, Integer> names) throws Exception {
        // Each flag line becomes a run of tests: one word-index byte plus a big-endian 32-bit mask
        // per test. A 254 ends each "|" clause, and a 255 ends the flag. For example
        // "3:00002000&0:1|true" gives 03 00002000, 00 00000001, FE, FE (the empty "true" clause),
        // FF, which is 13 bytes.
        Bytes b = new Bytes();
        int expect = 0;
        for (Line l : lines("conditions.txt", "#", false)) {
            // The limit of 3 keeps the whole condition, inner spaces included, in w[2].
            String[] w = l.text.trim().split("\\s+", 3);
            if (w.length < 3) {
                throw l.fail("expected: flag name condition");
            }
            // Flags must run 0, 1, 2 and so on with no gap or repeat, so byte position alone tells
            // the reader which flag it is on. The order check comes before the FLAGS bound.
            if (num(l, w[0]) != expect) {
                throw l.fail("flags must be listed in order; expected flag " + expect);
            }
            if (expect >= FLAGS) {
                throw l.fail("the game has flags 0.." + (FLAGS - 1));
            }
            // A name given twice maps to the later flag, since HashMap.put replaces it;
            // resinfo.txt then resolves that name to the later number.
            names.put(w[1], expect);
            String cond = w[2].trim();
            // A "-" condition writes only the closing 255, so that flag has no clauses.
            if (!cond.equals("-")) {
                for (String clause : cond.split("\\|")) {
                    clause = clause.trim();
                    if (!clause.equals("true")) {
                        for (String test : clause.split("&")) {
                            String[] t = test.trim().split(":");
                            if (t.length != 2) {
                                throw l.fail("a test is word:mask, e.g. 3:00002000");
                            }
                            // The word index is limited to 0..3; the mask is checked by parseHex
                            // and written most significant byte first.
                            b.u8(num(l, t[0], 0, 3));
                            b.u32be((int) parseHex(l, t[1]));
                        }
                    }
                    b.u8(254);
                }
            }
            b.u8(255);
            expect++;
        }
        // The size is checked only after all flags are encoded. 67 flags that are all "-" take 67
        // bytes, leaving 397 bytes of filler.
        if (b.size() > CONDITION_BYTES) {
            throw new Fail("conditions.txt: " + b.size() + " bytes, more than " + CONDITION_BYTES);
        }
        // 255 only moves to the next flag, so it is the safe filler.
        while (b.size() < CONDITION_BYTES) {
            b.u8(255);
        }
        return b.toByteArray();
    }

    /**
     * Takes the mask without a 0x prefix and parses it as a long, so masks up to FFFFFFFF fit; a
     * negative value such as "-1" is rejected. The Fail thrown inside the try is not a
     * NumberFormatException, so it passes straight out.
     */
    static long parseHex(Line l, String s) throws Fail {
        try {
            long v = Long.parseLong(s, 16);
            if (v < 0 || v > 0xFFFFFFFFL) {
                throw l.fail("mask out of 32 bits: " + s);
            }
            return v;
        } catch (NumberFormatException e) {
            throw l.fail("not a hex mask: " + s);
        }
    }

    // ---------------------------------------------------------------------------------------
    // /ResInfo.bin (resinfo.txt) and the pack contents it names

    /** A pack entry and the content name that produced it. */
    static final class Entry {
        /**
         * put() compares this name so that placing the same content at the same spot again is
         * allowed, while different content there is a clash.
         */
        final String content;
        final byte[] data;

        Entry(String content, byte[] data) {
            this.content = content;
            this.data = data;
        }
    }

    static byte[] resInfo(Map<String, Integer> flagNames, Map<Integer, TreeMap<Integer, Entry>> packs)
            throws Exception {
        // One Content serves all records, so two records naming the same content get the same
        // bytes, built only once.
        Content content = new Content();
        byte[] rec = new byte[RECORDS * 9];
        int[][] fields = new int[RECORDS][];
        int n = 0;
        for (Line l : lines("resinfo.txt", "#", false)) {
            // Eight words per record line. Commas count as separators, so the content name itself
            // cannot contain a comma.
            String[] w = l.words();
            if (w.length != 8) {
                throw l.fail("expected: record type slot flag args pack entry content");
            }
            if (num(l, w[0]) != n) {
                throw l.fail("records must be listed in order; expected record " + n);
            }
            if (n >= RECORDS) {
                throw l.fail("there are " + RECORDS + " records");
            }
            int type = num(l, w[1], 0, 11);
            // The slot is read signed when unloading, so it stays within 0..127.
            int slot = num(l, w[2], 0, 127);
            // A name from conditions.txt is looked up first; only when that fails is the word read
            // as a flag number 0..66.
            Integer flag = flagNames.get(w[3]);
            if (flag == null) {
                flag = num(l, w[3], 0, FLAGS - 1);
            }
            // The args value is any int and is stored below big-endian in bytes 3..6; for example
            // 0x00010203 gives 00 01 02 03.
            int argsValue = num(l, w[4]);
            // Pack and entry each take one byte of the record, hence 0..255.
            int pack = num(l, w[5], 0, 255);
            int entry = num(l, w[6], 0, 255);
            String what = w[7];
            // Rejects a content name that this type and slot cannot hold before any bytes are
            // written.
            checkContent(l, type, slot, what);
            // Record n starts at byte n * 9, so record 2 occupies bytes 18..26.
            int o = n * 9;
            rec[o] = (byte) type;
            rec[o + 1] = (byte) slot;
            rec[o + 2] = (byte) (int) flag;
            rec[o + 3] = (byte) (argsValue >> 24);
            rec[o + 4] = (byte) (argsValue >> 16);
            rec[o + 5] = (byte) (argsValue >> 8);
            rec[o + 6] = (byte) argsValue;
            rec[o + 7] = (byte) pack;
            rec[o + 8] = (byte) entry;
            // Kept so checkFixedRecords can test type and slot by index once every line has been
            // read.
            fields[n] = new int[] {type, slot, flag};
            if (what.equals("trig")) {
                // loadResource type 2 opens "/22" whatever the record says, and
                // FixedMath.loadTables(1, 2, 0) reads its entries 1, 2 and 0.
                if (pack != 22 || entry != 0) {
                    throw l.fail("the FixedMath tables are read from pack 22; give pack 22 entry 0");
                }
                // All three tables are placed each time a trig record appears. Repeats are allowed
                // because put() sees the same "trig" name.
                byte[][] t = trigTables();
                for (int i = 0; i < 3; i++) {
                    put(l, packs, 22, i, "trig", t[i]);
                }
            } else if (!what.equals("-")) {
                // A "-" record places nothing in any pack but still takes its 9 bytes in
                // ResInfo.bin.
                put(l, packs, pack, entry, what, content.get(l, what));
                if (what.equals("strings")) {
                    // The offsets of a string table sit in entry 0 of the next pack.
                    put(l, packs, pack + 1, 0, "strings-offsets", content.stringOffsets);
                }
            }
            n++;
        }
        // Too many lines fail earlier at the n >= RECORDS check, so only too few reach here.
        if (n != RECORDS) {
            throw new Fail("resinfo.txt: " + n + " records, the game reads " + RECORDS);
        }
        checkFixedRecords(fields);
        return rec;
    }

    /**
     * Maps each type to the content it may name. Types 0 and 4 need the sprite of their own slot,
     * e.g. slot 5 needs "sprite:5". Type 7 needs the level table of its slot, except slot 15,
     * which needs the triangles chunk file. Types 3, 5, 6 and 8 fall to the default and must be
     * "-".
     */
    static void checkContent(Line l, int type, int slot, String what) throws Fail {
        boolean ok;
        switch (type) {
            case 0:
            case 4:
                ok = what.equals("sprite:" + slot);
                break;
            case 1:
                ok = what.equals("strings");
                break;
            case 7:
                ok = slot == 15 ? what.equals("raw:triangles") : what.equals("table:" + slot);
                break;
            case 2:
                ok = what.equals("trig");
                break;
            case 9:
                ok = what.equals("sound");
                break;
            case 10:
                ok = what.startsWith("raw:");
                break;
            case 11:
                ok = what.equals("tracks");
                break;
            default:
                ok = what.equals("-");
                break;
        }
        if (!ok) {
            throw l.fail("type " + type + " slot " + slot + " cannot hold " + what);
        }
    }

    /** Records whose index the game's code names directly. */
    static void checkFixedRecords(int[][] r) throws Fail {
        // Each r[i] is {type, slot, flag}; the flag is not checked for any of these records.
        if (r[2][0] != 0 || r[2][1] != 2) {
            throw new Fail("resinfo.txt: record 2 is loaded at boot and must be sprite slot 2");
        }
        // The even records 138 to 148, six in all, must be string tables; their slots and packs
        // are left free.
        for (int i : new int[] {138, 140, 142, 144, 146, 148}) {
            if (r[i][0] != 1) {
                throw new Fail("resinfo.txt: record " + i + " must be a string table (type 1)");
            }
        }
        for (int i = 103; i <= 109; i++) {
            // The slot follows the index by a fixed 97, so record 103 needs slot 6 and record 109
            // needs slot 12.
            if (r[i][0] != 9 || r[i][1] != i - 97) {
                throw new Fail("resinfo.txt: record " + i + " must be music: type 9, slot " + (i - 97));
            }
        }
    }

    /**
     * The tables of FixedMath.loadTables, as entries 0, 1 and 2 of pack 22:
     *   1: the sine table, 512 signed 16-bit little-endian values for one full turn (512 angle
     *      steps; sinFixed and cosFixed round a Q20.12 angle to a step, and cos reads step
     *      128 - a), with 1.0 = 4096 (Q20.12), as the callers scale by it (a radius times
     *      cosFixed, longToFixed);
     *   2: 128 ints, 0: 256 ints, each 4 bytes little-endian (readPackedInt). Nothing reads
     *      FixedMath.intTable or intTable2, so they are zeros.
     */
    static byte[][] trigTables() {
        Bytes sine = new Bytes();
        for (int i = 0; i < 512; i++) {
            // Each value is rounded and written as a 16-bit two's complement number. For example i
            // = 64 gives 4096 * sin(pi/4) = 2896.3, stored as 2896; i = 128 gives 4096; i = 384
            // gives -4096, written as 00 F0.
            sine.u16((int) Math.round(4096 * Math.sin(2 * Math.PI * i / 512)));
        }
        // The array order is the entry number: 1024 zero bytes, 1024 sine bytes, then 512 zero
        // bytes.
        return new byte[][] {new byte[256 * 4], sine.toByteArray(), new byte[128 * 4]};
    }

    static void put(Line l, Map<Integer, TreeMap<Integer, Entry>> packs, int pack, int entry, String what,
            byte[] data) throws Fail {
        // Creates the pack's entry map on first use. The TreeMap keeps entries in index order for
        // writePacks.
        TreeMap<Integer, Entry> p = packs.computeIfAbsent(pack, k -> new TreeMap<>());
        Entry old = p.get(entry);
        if (old != null && !old.content.equals(what)) {
            throw l.fail("pack " + pack + " entry " + entry + " already holds " + old.content);
        }
        // Repeating the same content replaces the Entry. Content.get caches what it builds, so the
        // bytes are the same array.
        p.put(entry, new Entry(what, data));
    }

    static void writePacks(Map<Integer, TreeMap<Integer, Entry>> packs) throws Exception {
        for (Map.Entry<Integer, TreeMap<Integer, Entry>> p : packs.entrySet()) {
            TreeMap<Integer, Entry> entries = p.getValue();
            // The entry count is the highest index plus one, so the entries present must be
            // exactly 0..last. For example entries {0, 2} give count 3 but size 2 and fail.
            int count = entries.lastKey() + 1;
            if (entries.size() != count) {
                throw new Fail("resinfo.txt: pack " + p.getKey() + " has gaps in its entries 0.." + (count - 1));
            }
            Bytes b = new Bytes();
            // The header is 2 + 4 * (count + 1) bytes. Two entries of 10 and 6 bytes give 00 02,
            // then offsets 0, 10 and 16, then the 16 data bytes after a 14-byte header.
            b.u16be(count);
            int offset = 0;
            for (Entry e : entries.values()) {
                b.u32be(offset);
                offset += e.data.length;
            }
            // The extra final offset equals the total data length, so entry i's size is offset i+1
            // minus offset i.
            b.u32be(offset);
            for (Entry e : entries.values()) {
                b.add(e.data);
            }
            // The file name is the pack number in decimal, such as "22", with no extension. Packs
            // are written in ascending number order.
            write(String.valueOf(p.getKey()), b.toByteArray());
        }
    }

    /** Builds each content kind once, on first use. */
    static final class Content {
        /**
         * Cache by content name. A name that maps to no data is not cached, because get fails
         * first.
         */
        Map<String, byte[]> made = new HashMap<>();
        /**
         * Set only when the strings content is built; resInfo reads it right after asking for
         * "strings".
         */
        byte[] stringOffsets;
        /**
         * Sprites and level tables are parsed from their whole file at once, then looked up by
         * slot.
         */
        Map<Integer, byte[]> sprites;
        Map<Integer, byte[]> tables;

        byte[] get(Line l, String what) throws Exception {
            byte[] b = made.get(what);
            if (b != null) {
                return b;
            }
            if (what.startsWith("sprite:")) {
                if (sprites == null) {
                    sprites = sprites();
                }
                // The text after "sprite:" must be a number. A slot with no line in sprites.txt
                // gives null and so the "no data" error below.
                b = sprites.get(num(l, what.substring(7)));
            } else if (what.startsWith("table:")) {
                if (tables == null) {
                    tables = levelTables();
                }
                b = tables.get(num(l, what.substring(6)));
            } else if (what.equals("strings")) {
                byte[][] t = strings();
                b = t[0];
                stringOffsets = t[1];
            } else if (what.equals("raw:chain")) {
                b = chain();
            } else if (what.equals("raw:triangles")) {
                b = triangles();
            } else if (what.equals("tracks")) {
                b = tracks();
            } else if (what.equals("sound")) {
                b = sound();
            }
            // Also covers content names that match none of the kinds above, such as an unknown
            // "raw:" name.
            if (b == null) {
                throw l.fail("no data for " + what);
            }
            made.put(what, b);
            return b;
        }
    }

    // ---------------------------------------------------------------------------------------
    // Sprites (sprites.txt, font.txt), in the format Sprite.loadData parses

    static Map<Integer, byte[]> sprites() throws Exception {
        // Makes two passes over sprites.txt: the first gathers fill and duration lines by slot,
        // and the second builds each slot's bytes. Gathered lines are removed as their slot
        // consumes them, so anything left over at the end is an error.
        Map<Integer, byte[]> result = new HashMap<>();
        Font font = null;
        List<Line> lines = lines("sprites.txt", "#", false);
        // The fill and duration lines may stand anywhere; they are gathered first.
        Map<Integer, List<int[]>> fills = new HashMap<>();
        Map<Integer, Integer> durations = new HashMap<>();
        for (Line l : lines) {
            String[] w = l.words();
            if (w[0].equals("fill")) {
                if (w.length != 8) {
                    throw l.fail("expected: fill slot frame[-frame] 0xRRGGBB x y w h");
                }
                // Slots run 0..88 on every line kind, so fill, duration and definition lines use
                // the same numbers.
                int slot = num(l, w[1], 0, 88);
                // A range such as "0-3" adds one fill per frame. The limit here is only 65535; the
                // frame count of the slot is checked later at definition time.
                int[] frames = range(l, w[2], 65536);
                if (!w[3].matches("0x[0-9a-fA-F]{6}")) {
                    throw l.fail("a fill colour is 0xRRGGBB");
                }
                // Passes the regex check above, so num reads it as hex.
                int colour = num(l, w[3]);
                int x = num(l, w[4], -32768, 32767);
                int y = num(l, w[5], -32768, 32767);
                int width = num(l, w[6], 1, 32767);
                int height = num(l, w[7], 1, 32767);
                List<int[]> f = fills.computeIfAbsent(slot, k -> new ArrayList<>());
                // Each entry is {frame, colour, x, y, width, height}, the layout blankSprite
                // reads.
                for (int i = frames[0]; i <= frames[1]; i++) {
                    f.add(new int[] {i, colour, x, y, width, height});
                }
            } else if (w[0].equals("duration")) {
                if (w.length != 3) {
                    throw l.fail("expected: duration slot ticks");
                }
                int slot = num(l, w[1], 0, 88);
                // Duration is 1..255 because it is written as one byte per animation entry. put
                // returns the earlier value, which exposes a second line for the slot.
                if (durations.put(slot, num(l, w[2], 1, 255)) != null) {
                    throw l.fail("slot " + slot + " has two durations");
                }
            }
        }
        for (Line l : lines) {
            String[] w = l.words();
            if (w[0].equals("fill") || w[0].equals("duration")) {
                continue;
            }
            if (w.length != 5) {
                throw l.fail("expected: slot frames anims palettes kind");
            }
            int slot = num(l, w[0], 0, 88);
            int frames = num(l, w[1], 1, 65535);
            int anims = num(l, w[2], 1, 65535);
            // The palette count is written as one byte in the palette header.
            int palettes = num(l, w[3], 1, 24);
            if (result.containsKey(slot)) {
                throw l.fail("slot " + slot + " listed twice");
            }
            if (w[4].equals("blank")) {
                // Removing the slot's fills here is what lets the check at the end find fills for
                // slots never defined as blank.
                List<int[]> f = fills.remove(slot);
                if (f == null) {
                    f = new ArrayList<>();
                }
                for (int[] rect : f) {
                    if (rect[0] >= frames) {
                        throw l.fail("a fill line names frame " + rect[0] + " of slot " + slot + ", which has " + frames);
                    }
                }
                Integer d = durations.remove(slot);
                // A blank slot with no duration line gets 1 tick.
                result.put(slot, blankSprite(l, frames, anims, palettes, f, d == null ? 1 : d));
            } else if (w[4].startsWith("font:")) {
                if (font == null) {
                    font = new Font();
                }
                // The one Font is parsed on first use and shared by every font slot; each slot
                // picks its own scale 1..8.
                result.put(slot, font.sprite(l, frames, anims, num(l, w[4].substring(5), 1, 8)));
            } else {
                throw l.fail("kind is blank or font:SCALE");
            }
        }
        // A slot left over here had fill or duration lines but was defined as a font slot or not
        // defined at all.
        if (!fills.isEmpty() || !durations.isEmpty()) {
            java.util.Set<Integer> left = new java.util.TreeSet<>(fills.keySet());
            left.addAll(durations.keySet());
            throw new Fail("sprites.txt: fill or duration lines for slots that are not blank slots: " + left);
        }
        return result;
    }

    /** Sizes of at most 254 (a module's width or height is one byte, 255 meaning "not drawn"). */
    static int[] pieces(int total) {
        // The count is the ceiling of total / 254, and the remainder goes one unit at a time to
        // the first pieces. For example 600 gives 200, 200, 200; 509 gives 170, 170, 169; 254
        // gives a single 254. Fill sizes are at least 1, so n is never 0.
        int n = (total + 253) / 254;
        int[] p = new int[n];
        for (int i = 0; i < n; i++) {
            p[i] = total / n + (i < total % n ? 1 : 0);
        }
        return p;
    }

    /**
     * A placeholder sprite: one transparent 1x1 module and one part on it (so the part table
     * exists), frames of 0 parts, animations of one entry (frame 0, lasting `duration` ticks),
     * and transparent palettes. Frames named by fill lines instead draw opaque rectangles of one
     * colour: solid modules (mode -2, no pixels; Sprite fills them with Graphics.fillRect) of at
     * most 254 x 254, one part per piece.
     */
    static byte[] blankSprite(Line l, int frames, int anims, int palettes, List<int[]> fills, int duration)
            throws Fail {
        // Each module is {width, height, colour}. Module 0 is the 1x1 transparent one, marked by
        // colour -1.
        List<int[]> modules = new ArrayList<>();
        modules.add(new int[] {1, 1, -1});
        // Identical size and colour share one module. A 300 x 100 fill splits into two 150 x 100
        // pieces that both use a single module, at x and x + 150.
        Map<String, Integer> moduleIds = new HashMap<>();
        // Per frame, its parts as {module, x, y}.
        Map<Integer, List<int[]>> frameParts = new TreeMap<>();
        for (int[] f : fills) {
            List<int[]> parts = frameParts.computeIfAbsent(f[0], k -> new ArrayList<>());
            // Pieces are tiled row by row: y advances by each height piece and x restarts at the
            // fill's x for every row.
            int py = f[3];
            for (int h : pieces(f[5])) {
                int px = f[2];
                for (int w : pieces(f[4])) {
                    String key = w + "x" + h + "#" + f[1];
                    Integer m = moduleIds.get(key);
                    if (m == null) {
                        m = modules.size();
                        modules.add(new int[] {w, h, f[1]});
                        moduleIds.put(key, m);
                    }
                    parts.add(new int[] {m, px, py});
                    px += w;
                }
                py += h;
            }
        }
        // Part entries and the part table keep module ids and counts in one byte.
        if (modules.size() > 256) {
            throw l.fail("the fill lines need " + modules.size() + " modules, more than 256");
        }
        // Solid means at least one fill exists. Then every module is preceded by a mode byte: 0
        // for module 0, or 0xFE plus the colour with alpha forced to FF.
        boolean solid = modules.size() > 1;
        Bytes b = new Bytes();
        // The second header value is written as the constant given; only the solid case uses the
        // other constant.
        b.u16(0).u32(solid ? 0x01000004 : 0x01000000);
        b.u16(modules.size());
        for (int[] m : modules) {
            if (solid) {
                if (m[2] < 0) {
                    b.u8(0);
                } else {
                    b.u8(0xFE).u32(0xFF000000 | m[2]);
                }
            }
            b.u8(m[0]).u8(m[1]);
        }
        // Starts at 1 for the placeholder part 0, written next as module 0 at 0,0, which exists
        // even when nothing uses it.
        int partCount = 1;
        for (List<int[]> parts : frameParts.values()) {
            if (parts.size() > 255) {
                throw l.fail("a filled frame needs " + parts.size() + " parts, more than 255");
            }
            partCount += parts.size();
        }
        b.u16(partCount);
        b.u8(0).u16(0).u16(0).u8(0);
        // frameParts is a TreeMap, so parts are written frame by frame in ascending order. That is
        // what lets the frame table below use one running start.
        for (List<int[]> parts : frameParts.values()) {
            for (int[] p : parts) {
                b.u8(p[0]).u16(p[1]).u16(p[2]).u8(0);
            }
        }
        b.u16(frames);
        // Start is 1 because part 0 is the placeholder. With 2 parts on frame 2 and 1 on frame 5,
        // frame 2 gets count 2 start 1, frame 5 gets count 1 start 3, and all other frames get 0
        // and 0.
        int start = 1;
        for (int i = 0; i < frames; i++) {
            List<int[]> parts = frameParts.get(i);
            int n = parts == null ? 0 : parts.size();
            b.u8(n).u8(0).u16(n == 0 ? 0 : start);
            start += n;
        }
        // Four zero bytes per frame follow the frame table.
        for (int i = 0; i < frames * 4; i++) {
            b.u8(0);
        }
        b.u16(anims);
        for (int i = 0; i < anims; i++) {
            // Animation entry i is frame 0 for the given duration in ticks.
            b.u8(0).u8(duration).u8(0).u8(0).u8(0);
        }
        b.u16(anims);
        for (int i = 0; i < anims; i++) {
            // Animation i has one entry, starting at entry i.
            b.u8(1).u8(0).u16(i);
        }
        // Each palette has one colour, and it is 0.
        b.u16(0x4444).u8(palettes).u8(1);
        for (int i = 0; i < palettes; i++) {
            b.u16(0);
        }
        b.u16(0x5602);
        // Module data follows in module order: the 1x1 transparent module gets one pixel byte of
        // 0, and solid modules get a length of 0.
        for (int[] m : modules) {
            // Solid modules have no pixels.
            if (m[2] < 0) {
                b.u16(1).u8(0);
            } else {
                b.u16(0);
            }
        }
        return b.toByteArray();
    }

    /** The pixel font of font.txt. */
    static final class Font {
        /**
         * A glyph has this many rows; a char block may give fewer, and blank rows fill in the rest
         * at the bottom.
         */
        static final int ROWS = 9;
        /** Glyph bitmaps by glyph index (ROWS strings of '.' and '#'), null where none. */
        String[][] glyphs = new String[256][];
        /**
         * All 16 must be given, each as {body, outline} in the 16-bit form rgb() returns.
         */
        int[][] palettes = new int[16][];

        Font() throws Exception {
            // rows is the glyph being filled and filled counts its rows. A char line starts a new
            // block and resets both.
            String[] rows = null;
            int filled = 0;
            for (Line l : lines("font.txt", "//", false)) {
                String t = l.text.trim();
                if (t.startsWith("palette ")) {
                    String[] w = t.split("\\s+");
                    if (w.length != 4) {
                        throw l.fail("expected: palette N bodyRGB outlineRGB");
                    }
                    palettes[num(l, w[1], 0, 15)] = new int[] {rgb(l, w[2]), rgb(l, w[3])};
                } else if (t.startsWith("char ")) {
                    String[] w = t.split("\\s+");
                    if (w.length < 2 || w.length > 3 || w[1].length() != 1) {
                        throw l.fail("expected: char C [glyph index]");
                    }
                    // An explicit index overrides the fixed mapping, which is how characters
                    // outside '!'..'z' and '{' get a glyph.
                    int index = w.length == 3 ? num(l, w[2], 0, 255) : glyphIndex(l, w[1].charAt(0));
                    if (glyphs[index] != null) {
                        throw l.fail("glyph " + index + " defined twice");
                    }
                    rows = new String[ROWS];
                    glyphs[index] = rows;
                    filled = 0;
                } else {
                    // A row before any char line, or a tenth row in one block, fails here.
                    if (rows == null || filled == ROWS) {
                        throw l.fail("glyph row outside a char block (at most " + ROWS + " rows)");
                    }
                    // Every row of a glyph must match the first row's width, because sprite() and
                    // ink() size the whole glyph from g[0].
                    if (!t.matches("[.#]+") || (filled > 0 && t.length() != rows[0].length())) {
                        throw l.fail("a glyph row is '.' and '#', all rows of a glyph the same width");
                    }
                    rows[filled++] = t;
                }
            }
            for (int i = 0; i < palettes.length; i++) {
                if (palettes[i] == null) {
                    throw new Fail("font.txt: palette " + i + " missing");
                }
            }
            for (String[] g : glyphs) {
                if (g != null) {
                    // A char line followed by no rows leaves g[0] null, which would leave the
                    // glyph with no width.
                    if (g[0] == null) {
                        throw new Fail("font.txt: a char block has no rows");
                    }
                    for (int r = 0; r < ROWS; r++) {
                        if (g[r] == null) {
                            // Missing rows become all '.' rows of the first row's width, so a
                            // 5-wide glyph with 7 rows gets two blank rows.
                            g[r] = g[0].replace('#', '.');
                        }
                    }
                }
            }
        }

        /** The frame the game's text drawing uses for c (GameLoop.layoutText). */
        static int glyphIndex(Line l, char c) throws Fail {
            // Consecutive from '!', so '!' is 0, 'A' is 32 and 'z' is 89; '{' is placed at 97.
            if (c >= '!' && c <= 'z') {
                return c - '!';
            }
            if (c == '{') {
                return 97;
            }
            throw l.fail("'" + c + "' has no fixed glyph index; give one after it (and map it in glyphMap)");
        }

        static int rgb(Line l, String s) throws Fail {
            if (!s.matches("#[0-9a-fA-F]{6}")) {
                throw l.fail("a colour is #RRGGBB");
            }
            int v = Integer.parseInt(s.substring(1), 16);
            // ARGB 4444, opaque
            return 0xF000 | ((v >> 20 & 15) << 8) | ((v >> 12 & 15) << 4) | (v >> 4 & 15);
        }

        /**
         * Glyph k is module k and frame k (one part: module k at 0,0). Pixels: 0 transparent,
         * 1 body, 2 a one-pixel outline so text reads on any background.
         */
        byte[] sprite(Line l, int frames, int anims, int scale) throws Fail {
            // last is the highest defined glyph index, or 0 when none is defined. Frames start at
            // 1, so an empty font passes.
            int last = 0;
            for (int i = 0; i < glyphs.length; i++) {
                if (glyphs[i] != null) {
                    last = i;
                }
            }
            if (frames <= last) {
                throw l.fail("the font has glyphs up to " + last + "; frames must be at least " + (last + 1));
            }
            // Glyph i becomes module and frame i. Indexes with no glyph get a 1x1 module of one
            // transparent pixel.
            byte[][] pixels = new byte[frames][];
            int[] widths = new int[frames];
            int[] heights = new int[frames];
            for (int i = 0; i < frames; i++) {
                String[] g = glyphs[i];
                if (g == null) {
                    widths[i] = 1;
                    heights[i] = 1;
                    pixels[i] = new byte[1];
                    continue;
                }
                // Each glyph cell becomes a scale x scale block, plus a one-pixel border on every
                // side for the outline. A 5-wide glyph at scale 2 is 12 x 20.
                int w = g[0].length() * scale + 2;
                int h = ROWS * scale + 2;
                if (w > 254 || h > 254) {
                    throw l.fail("scale " + scale + " makes glyph " + i + " wider or taller than 254");
                }
                byte[] p = new byte[w * h];
                for (int y = 0; y < h; y++) {
                    for (int x = 0; x < w; x++) {
                        // Coordinates shift by one for the border. A pixel is body if its own cell
                        // has ink, and otherwise outline if any of its 8 neighbours has ink.
                        if (ink(g, x - 1, y - 1, scale)) {
                            p[y * w + x] = 1;
                        } else {
                            // The break leaves only the dx loop; the p == 0 test in the dy loop
                            // ends the search once an outline is set.
                            for (int dy = -1; dy <= 1 && p[y * w + x] == 0; dy++) {
                                for (int dx = -1; dx <= 1; dx++) {
                                    if (ink(g, x - 1 + dx, y - 1 + dy, scale)) {
                                        p[y * w + x] = 2;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
                widths[i] = w;
                heights[i] = h;
                pixels[i] = p;
            }
            Bytes b = new Bytes();
            // Same header value as a blank sprite without solid modules, so no mode bytes precede
            // the module sizes.
            b.u16(0).u32(0x01000000);
            b.u16(frames);
            for (int i = 0; i < frames; i++) {
                b.u8(widths[i]).u8(heights[i]);
            }
            b.u16(frames);
            for (int i = 0; i < frames; i++) {
                // Part i is module i at 0,0; the module and count fields are single bytes.
                b.u8(i).u16(0).u16(0).u8(0);
            }
            b.u16(frames);
            for (int i = 0; i < frames; i++) {
                // Frame i has one part, starting at part i.
                b.u8(1).u8(0).u16(i);
            }
            for (int i = 0; i < frames * 4; i++) {
                b.u8(0);
            }
            b.u16(anims);
            for (int i = 0; i < anims; i++) {
                // One entry per animation, each showing frame 0 for 1 tick.
                b.u8(0).u8(1).u8(0).u8(0).u8(0);
            }
            b.u16(anims);
            for (int i = 0; i < anims; i++) {
                b.u8(1).u8(0).u16(i);
            }
            // Three colours per palette: 0 transparent, then body and outline, matching pixel
            // values 0, 1 and 2.
            b.u16(0x4444).u8(palettes.length).u8(3);
            for (int[] p : palettes) {
                b.u16(0).u16(p[0]).u16(p[1]);
            }
            b.u16(0x5602);
            int total = 0;
            for (byte[] p : pixels) {
                b.u16(p.length).add(p);
                total += p.length;
            }
            // Sprite keeps pixel offsets as 16-bit values.
            if (total > 65535) {
                throw l.fail("font pixels take " + total + " bytes, more than 65535");
            }
            return b.toByteArray();
        }

        static boolean ink(String[] g, int x, int y, int scale) {
            // Java integer division truncates toward zero, so without this test -1 / scale would
            // be 0 and the border would copy column or row 0.
            if (x < 0 || y < 0) {
                return false;
            }
            int gx = x / scale;
            int gy = y / scale;
            // Points past the glyph's right or bottom edge have no ink, which leaves the border
            // free for outline only.
            return gy < ROWS && gx < g[0].length() && g[gy].charAt(gx) == '#';
        }
    }

    // ---------------------------------------------------------------------------------------
    // String table (strings.txt): type 1

    /** {text entry, offsets entry}. */
    static byte[][] strings() throws Exception {
        // The count line must come before any id line, since each id is checked against it; -1
        // means not seen yet.
        int count = -1;
        TreeMap<Integer, String> texts = new TreeMap<>();
        for (Line l : lines("strings.txt", null, false)) {
            // Only a leading '#' marks a comment, because lines() was given no comment marker; a
            // '#' later in a text is kept.
            if (l.text.startsWith("#")) {
                continue;
            }
            int tab = l.text.indexOf('\t');
            if (tab < 0) {
                throw l.fail("expected: id<TAB>text");
            }
            String key = l.text.substring(0, tab);
            // Everything after the first tab is kept as written, including leading and trailing
            // spaces.
            String text = l.text.substring(tab + 1);
            if (key.equals("count")) {
                count = num(l, text.trim(), 1, 65535);
                continue;
            }
            int id = num(l, key, 0, 65535);
            if (count < 0 || id >= count) {
                throw l.fail("id " + id + " outside the count line's 0.." + (count - 1));
            }
            if (texts.put(id, text) != null) {
                throw l.fail("id " + id + " given twice");
            }
            // The reader keeps an empty string as null, and it decodes 1- to 3-byte UTF-8 only.
            if (text.isEmpty()) {
                throw l.fail("id " + id + " has an empty text");
            }
            for (int i = 0; i < text.length(); i++) {
                if (Character.isSurrogate(text.charAt(i))) {
                    throw l.fail("id " + id + ": characters beyond U+FFFF cannot be read");
                }
            }
        }
        if (count < 0) {
            throw new Fail("strings.txt: no count line");
        }
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        Bytes offsets = new Bytes();
        // Offsets hold the count and then the start of every string except id 0, which starts at
        // 0. For texts "Hi" and "OK" the text is 48 69 00 4F 4B 00, and the offsets are 02 00 03
        // 00.
        offsets.u16(count);
        for (int id = 0; id < count; id++) {
            if (id > 0) {
                offsets.u16(text.size());
            }
            String s = texts.get(id);
            // Ids with no text yet read "#id", so no string is ever null.
            byte[] b = (s != null ? s : "#" + id).getBytes(StandardCharsets.UTF_8);
            text.write(b, 0, b.length);
            // One byte after each string, which the reader drops.
            text.write(0);
        }
        // Checked after all text is joined, since each offset holds only 16 bits.
        if (text.size() > 65535) {
            throw new Fail("strings.txt: " + text.size() + " bytes of text; offsets are 16-bit");
        }
        return new byte[][] {text.toByteArray(), offsets.toByteArray()};
    }

    // ---------------------------------------------------------------------------------------
    // Level tables (levels.txt): type 7, read by GameLoop.readObjectArray

    static Map<Integer, byte[]> levelTables() throws Exception {
        // Reads "table SLOT int|byte ROWS" headers, each followed by row lines. A table is encoded
        // when the next header arrives and after the loop for the last one.
        Map<Integer, byte[]> result = new HashMap<>();
        Line head = null;
        int slot = -1;
        boolean ints = true;
        int[][] rows = null;
        for (Line l : lines("levels.txt", "#", false)) {
            String t = l.text.trim();
            if (t.startsWith("table ")) {
                if (head != null) {
                    result.put(slot, encodeTable(head, rows, ints));
                }
                String[] w = t.split("\\s+");
                if (w.length != 4 || !(w[2].equals("int") || w[2].equals("byte"))) {
                    throw l.fail("expected: table SLOT int|byte ROWS");
                }
                head = l;
                // Slots run 0..28; a repeat of a finished table is caught, but the table still
                // being read is not yet in result.
                slot = num(l, w[1], 0, 28);
                if (result.containsKey(slot)) {
                    throw l.fail("table " + slot + " given twice");
                }
                ints = w[2].equals("int");
                rows = new int[num(l, w[3], 0, 32767)][];
            } else {
                int colon = t.indexOf(':');
                if (head == null || colon < 0) {
                    throw l.fail("expected a 'table' line or 'ROW[-ROW]: values'");
                }
                // A range such as "0-4" gives all five rows the same values array; each row number
                // is bounded by the header's row count.
                int[] r = range(l, t.substring(0, colon).trim(), rows.length);
                String[] w = t.substring(colon + 1).trim().split("[\\s,]+");
                // Nothing after the colon splits to one empty word, and that case gives an empty
                // row, not an error.
                int[] values = new int[w[0].isEmpty() ? 0 : w.length];
                for (int i = 0; i < values.length; i++) {
                    // Byte tables accept only -128..127, while int tables take any int, with the
                    // width chosen when encoding.
                    values[i] = ints ? num(l, w[i]) : num(l, w[i], -128, 127);
                }
                for (int i = r[0]; i <= r[1]; i++) {
                    if (rows[i] != null) {
                        throw l.fail("row " + i + " given twice");
                    }
                    rows[i] = values;
                }
            }
        }
        if (head != null) {
            result.put(slot, encodeTable(head, rows, ints));
        }
        return result;
    }

    /**
     * int[][] or byte[][] in readObjectArray's form: a type byte (high nibble: stored width,
     * low 3 bits: element type, bit 3: 16-bit length follows) and a length, then the rows.
     */
    static byte[] encodeTable(Line head, int[][] rows, boolean ints) throws Fail {
        Bytes b = new Bytes();
        // The outer type byte and the table length come first. For example an int[][] with 200
        // rows starts 2E C8 00.
        lengthHead(b, ints ? 0x26 : 0x24, rows.length);
        for (int i = 0; i < rows.length; i++) {
            int[] r = rows[i];
            if (r == null) {
                throw head.fail("row " + i + " of this table has no values");
            }
            if (!ints) {
                lengthHead(b, 0x00, r.length);
                for (int v : r) {
                    b.u8(v);
                }
                continue;
            }
            // The narrowest stored width that holds every value: byte, short or 32-bit.
            int kind = 0;
            for (int v : r) {
                if (v < -32768 || v > 32767) {
                    kind = 2;
                } else if ((v < -128 || v > 127) && kind == 0) {
                    kind = 1;
                }
            }
            // For example the row {1, 300} needs a short: type byte 0x12, length 2, then 01 00 2C
            // 01.
            lengthHead(b, (kind << 4) | 2, r.length);
            for (int v : r) {
                if (kind == 0) {
                    b.u8(v);
                } else if (kind == 1) {
                    b.u16(v);
                } else {
                    b.u32(v);
                }
            }
        }
        return b.toByteArray();
    }

    /** The length is read as a signed byte, so lengths above 127 take the 16-bit form. */
    static void lengthHead(Bytes b, int typeByte, int length) {
        // 127 still fits the one-byte form; 200 becomes typeByte | 8 followed by C8 00.
        if (length > 127) {
            b.u8(typeByte | 8).u16(length);
        } else {
            b.u8(typeByte).u8(length);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Chunk files (chain.txt: resources[0] of screen 24; triangles.txt: resources[15] of screen 29)

    /** A chunk file's "chunks N" line and "CHUNK[-CHUNK]: ..." lines: each chunk's text and line. */
    static final class Chunks {
        /**
         * Chunk text and the line it came from, by chunk number. A range line gives every chunk in
         * the range the same text.
         */
        String[] text;
        Line[] at;

        Chunks(String file) throws Exception {
            for (Line l : lines(file, "#", false)) {
                String t = l.text.trim();
                if (t.startsWith("chunks ")) {
                    // Must come before any chunk line, and only one "chunks" line should appear,
                    // since a second one resets the arrays.
                    text = new String[num(l, t.substring(7).trim(), 1, 32767)];
                    at = new Line[text.length];
                    continue;
                }
                int colon = t.indexOf(':');
                if (text == null || colon < 0) {
                    throw l.fail("expected a 'chunks N' line, then 'CHUNK[-CHUNK]: ...'");
                }
                int[] r = range(l, t.substring(0, colon).trim(), text.length);
                for (int i = r[0]; i <= r[1]; i++) {
                    if (text[i] != null) {
                        throw l.fail("chunk " + i + " given twice");
                    }
                    text[i] = t.substring(colon + 1).trim();
                    at[i] = l;
                }
            }
            if (text == null) {
                throw new Fail(file + ": no 'chunks N' line");
            }
            for (int i = 0; i < text.length; i++) {
                if (text[i] == null) {
                    throw new Fail(file + ": chunk " + i + " has no data");
                }
            }
        }
    }

    /**
     * u16 LE count, count u16 LE cumulative chunk ends (relative to the first chunk), then the
     * chunks: the header GameLoop.extractChunk skips (2 + 2 * count bytes).
     */
    static byte[] chunkFile(String file, byte[][] chunks) throws Fail {
        Bytes b = new Bytes();
        // For chunks of 14 and 28 bytes this writes 02 00 0E 00 2A 00, then the 42 data bytes.
        b.u16(chunks.length);
        int end = 0;
        for (byte[] c : chunks) {
            end += c.length;
            // The end offsets are 16-bit, so the running total is checked at each chunk.
            if (end > 65535) {
                throw new Fail(file + ": chunks exceed 65535 bytes");
            }
            b.u16(end);
        }
        for (byte[] c : chunks) {
            b.add(c);
        }
        return b.toByteArray();
    }

    /** Rows of 7 LE signed shorts: id, x, y, marker, type (2 pickable, 1 target), link1, link2. */
    static byte[] chain() throws Exception {
        // Each chunk holds rows split by ';'. Each row is 7 numbers and becomes 14 bytes.
        Chunks c = new Chunks("chain.txt");
        byte[][] chunks = new byte[c.text.length][];
        for (int i = 0; i < chunks.length; i++) {
            Line l = c.at[i];
            Bytes b = new Bytes();
            boolean pickable = false;
            for (String row : c.text[i].split(";")) {
                String[] w = row.trim().split("[\\s,]+");
                if (w.length != 7) {
                    throw l.fail("a row is 7 numbers: id x y marker type link1 link2");
                }
                for (String v : w) {
                    b.u16(num(l, v, -32768, 32767));
                }
                // w[4] has already been range-checked in the loop above; this tests for type 2.
                pickable |= num(l, w[4]) == 2;
            }
            // The game divides by the number of type-2 rows.
            if (!pickable) {
                throw l.fail("chunk " + i + " needs a row of type 2");
            }
            chunks[i] = b.toByteArray();
        }
        return chunkFile("chain.txt", chunks);
    }

    /** u8 vertex count, BE s16 x, y per vertex, u8 triangle count, 3 u8 vertex indices each. */
    static byte[] triangles() throws Exception {
        // Each chunk is "x,y x,y ... / a b c / a b c": the part before the first '/' holds the
        // vertices, and each later part is one triangle.
        Chunks c = new Chunks("triangles.txt");
        byte[][] chunks = new byte[c.text.length][];
        for (int i = 0; i < chunks.length; i++) {
            Line l = c.at[i];
            String[] parts = c.text[i].split("/");
            String[] v = parts[0].trim().split("\\s+");
            Bytes b = new Bytes();
            // parts counts the vertex part too, so 256 parts means 255 triangles.
            if (v.length > 255 || parts.length > 256) {
                throw l.fail("at most 255 vertices and 255 triangles");
            }
            b.u8(v.length);
            for (String xy : v) {
                String[] p = xy.split(",");
                if (p.length != 2) {
                    throw l.fail("a vertex is x,y");
                }
                // Vertices are big-endian, unlike the little-endian rows of chain.txt. "0,10"
                // writes 00 00 00 0A.
                b.u16be(num(l, p[0], -32768, 32767)).u16be(num(l, p[1], -32768, 32767));
            }
            b.u8(parts.length - 1);
            for (int t = 1; t < parts.length; t++) {
                String[] idx = parts[t].trim().split("\\s+");
                if (idx.length != 3) {
                    throw l.fail("a triangle is 3 vertex indices");
                }
                for (String s : idx) {
                    // Indices must name a vertex of this chunk. "0,0 10,0 0,10 / 0 1 2" encodes as
                    // 17 bytes.
                    b.u8(num(l, s, 0, v.length - 1));
                }
            }
            chunks[i] = b.toByteArray();
        }
        return chunkFile("triangles.txt", chunks);
    }

    // ---------------------------------------------------------------------------------------
    // Track table (tracks.txt): type 11, s8 count, then per entry s8 length + bytes

    static byte[] tracks() throws Exception {
        List<byte[]> entries = new ArrayList<>();
        List<Line> all = lines("tracks.txt", "#", false);
        // i is advanced inside the loop: once for the header, then past each grid line up to the
        // next "track" line.
        for (int i = 0; i < all.size(); ) {
            Line l = all.get(i++);
            String[] w = l.words();
            if (w.length != 8 || !w[0].equals("track") || !w[2].equals("car") || !w[5].equals("finish")) {
                throw l.fail("expected: track FROM[-TO] car COL ROW finish COL ROW");
            }
            // Track numbers run 0..126. A range such as "0-2" stores three copies of the same
            // bytes.
            int[] r = range(l, w[1], 127);
            // Ranges must continue the numbering; after "0-2" the next header must start at 3.
            if (r[0] != entries.size()) {
                throw l.fail("tracks must be listed in order; expected track " + entries.size());
            }
            List<String> grid = new ArrayList<>();
            // A grid line that starts with "track" ends the grid, and so does the end of the file.
            while (i < all.size() && !all.get(i).text.trim().startsWith("track")) {
                grid.add(all.get(i++).text.trim());
            }
            int size = grid.size();
            Bytes b = new Bytes();
            // Each entry starts with the size twice, then one byte per cell as the low byte of its
            // character.
            b.u8(size).u8(size);
            for (String row : grid) {
                // The game sizes the board from the column count alone, so boards are square.
                if (row.length() != size) {
                    throw l.fail("a track is a square of cells: " + size + " rows of " + size);
                }
                for (char c : row.toCharArray()) {
                    b.u8(c);
                }
            }
            // Writes the car's and the finish's column and row (words 3, 4, 6 and 7), each bounded
            // by the grid size; an empty grid fails here.
            for (int k = 3; k < 8; k++) {
                if (k != 5) {
                    b.u8(num(l, w[k], 0, size - 1));
                }
            }
            // An 11 x 11 board is the largest that fits: 2 + 121 + 4 = 127 bytes.
            if (b.size() > 127) {
                throw l.fail("a track takes at most 127 bytes");
            }
            for (int k = r[0]; k <= r[1]; k++) {
                entries.add(b.toByteArray());
            }
        }
        Bytes b = new Bytes();
        // One count byte, then each entry prefixed by its own one-byte length.
        b.u8(entries.size());
        for (byte[] e : entries) {
            b.u8(e.length).add(e);
        }
        return b.toByteArray();
    }

    // ---------------------------------------------------------------------------------------
    // Sound (sound.txt): the bytes, in hex

    static byte[] sound() throws Exception {
        Bytes b = new Bytes();
        for (Line l : lines("sound.txt", "#", false)) {
            // Bytes are taken in file order. Each must be exactly two hex digits, separated by
            // spaces or commas.
            for (String h : l.words()) {
                if (!h.matches("[0-9a-fA-F]{2}")) {
                    throw l.fail("expected hex bytes, e.g. 4D 54");
                }
                b.u8(Integer.parseInt(h, 16));
            }
        }
        return b.toByteArray();
    }
}
