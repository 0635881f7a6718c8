import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Builds the resource pack zz.dat from the plain text sources in this folder.
 * Usage: java Pack.java SOURCE_DIR OUTPUT_FILE (the Maven build runs it in generate-resources).
 * The pack layout is the one ResourceFile reads: int partSize (0 = one file), int count, then per
 * entry int size, UTF name, int type (3 = raw bytes), then every entry's bytes in index order.
 */
public class Pack {
    /**
     * Insertion order is the index order: pack() writes headers and data in the order main reads
     * the sources, so the data offsets follow from that order.
     */
    private final Map<String, byte[]> entries = new LinkedHashMap<>();
    private String anim;        // the animation being read from anims.txt
    private List<int[]> rects;
    private List<int[][]> partLists, sequences;

    public static void main(String[] args) throws IOException {
        Pack p = new Pack();
        File dir = new File(args[0]);
        for (String l : lines(dir, "images.txt")) p.image(l.split("\\s+"));
        for (String l : lines(dir, "strings.txt")) {
            int eq = l.indexOf('=');
            // Keys get a trailing "#" and both sides are trimmed; a line without '=' makes
            // substring(0, -1) throw and stops the build.
            p.put(l.substring(0, eq).trim() + "#", l.substring(eq + 1).trim().getBytes(StandardCharsets.UTF_8));
        }
        for (String l : lines(dir, "sounds.txt")) p.put("_" + l.trim() + "#", silentMidi());
        for (String l : lines(dir, "anims.txt")) p.anim(l.split("\\s+"));
        // The "end" line makes the default branch write the last animation and leaves anim null.
        p.anim(new String[] {"end"});
        List<String> table = new ArrayList<>();
        for (String l : lines(dir, "levels.txt")) {
            // A line starting with a letter ("grid", "cube", "map") opens a new table. Data rows
            // start with a digit or '-', so they are added to the open table. The first header
            // flushes nothing because the table is still empty.
            if (Character.isLetter(l.charAt(0)) && !table.isEmpty()) { p.table(table); table.clear(); }
            table.add(l);
        }
        // Writes the last table. An empty levels.txt reaches table() with no header line and fails
        // on t.get(0).
        p.table(table);
        File out = new File(args[1]);
        // getParentFile() is null for an output path with no directory part.
        out.getParentFile().mkdirs();
        Files.write(out.toPath(), p.pack());
        System.out.println("zz.dat: " + p.entries.size() + " entries, " + out.length() + " bytes");
    }

    /** Non-empty lines without comments: # starts a comment line, and outside strings.txt also
     *  a comment after a blank. */
    static List<String> lines(File dir, String name) throws IOException {
        List<String> out = new ArrayList<>();
        for (String l : Files.readAllLines(new File(dir, name).toPath(), StandardCharsets.UTF_8)) {
            if (l.trim().isEmpty() || l.startsWith("#")) continue;
            // strings.txt lines are kept whole so " #" can appear in a text. Whole-line "#"
            // comments are still dropped.
            out.add(name.equals("strings.txt") ? l : l.replaceAll("\\s#.*", "").trim());
        }
        return out;
    }

    void put(String name, byte[] data) {
        // A repeated name fails the build, so no entry is overwritten unnoticed.
        if (entries.put(name, data) != null) throw new IllegalArgumentException("duplicate entry " + name);
    }

    byte[] pack() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // partSize 0: the pack is one file.
        out.writeInt(0);
        out.writeInt(entries.size());
        for (Map.Entry<String, byte[]> e : entries.entrySet()) {
            out.writeInt(e.getValue().length);
            out.writeUTF(e.getKey());
            // Type 3: raw bytes.
            out.writeInt(3);
        }
        // Data follows all headers in the same order, so an entry's offset is the sum of the sizes
        // before it.
        for (byte[] data : entries.values()) out.write(data);
        return bytes.toByteArray();
    }

    // ---- images.txt: key width height colsxrows colours ------------------------------------

    /**
     * A placeholder PNG, indexed (colour type 3, with a PLTE chunk), every frame of the
     * cols x rows sheet one flat colour: colours is a comma list of RRGGBB or "-" (transparent),
     * one per frame in row-major order; the last one also fills the frames after it.
     * "key -" is an empty entry.
     */
    void image(String[] f) throws IOException {
        if (f[1].equals("-")) { put(f[0], new byte[0]); return; }
        int w = Integer.parseInt(f[1]), h = Integer.parseInt(f[2]);
        String[] cr = f[3].split("x");
        int cols = Integer.parseInt(cr[0]), rows = Integer.parseInt(cr[1]);
        if (w % cols != 0 || h % rows != 0) throw new IllegalArgumentException(f[0] + ": size not divisible by " + f[3]);
        String[] colours = f[4].split(",");
        int fw = w / cols, fh = h / rows;
        List<String> palette = new ArrayList<>();
        // Every scanline starts with a PNG filter-type byte, hence w + 1. The array starts zeroed,
        // so that byte is 0 (None).
        byte[] raw = new byte[h * (w + 1)];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Example: w=64, h=32, "2x1" gives fw=32, fh=32. The pixel x=40, y=5 is in frame
                // 0*2 + 40/32 = 1.
                int frame = y / fh * cols + x / fw;
                // Frames past the end of the list take the last colour.
                String c = colours[Math.min(frame, colours.length - 1)];
                // Palette indexes follow the order in which colours first appear; each distinct
                // entry gets one index.
                if (!palette.contains(c)) palette.add(c);
                raw[y * (w + 1) + 1 + x] = (byte) palette.indexOf(c);
            }
        }
        ByteArrayOutputStream plte = new ByteArrayOutputStream(), trns = new ByteArrayOutputStream();
        // A tRNS chunk may be shorter than PLTE, and palette entries past its end are opaque. It
        // therefore stops at the last transparent index.
        int lastClear = palette.lastIndexOf("-");
        for (int i = 0; i < palette.size(); i++) {
            // "-" goes into PLTE as black and gets alpha 0 in tRNS.
            int rgb = palette.get(i).equals("-") ? 0 : Integer.parseInt(palette.get(i), 16);
            plte.write(new byte[] {(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb});
            if (i <= lastClear) trns.write(palette.get(i).equals("-") ? 0 : 255);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG signature.
        png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(ihdr);
        d.writeInt(w);
        d.writeInt(h);
        // Bit depth 8, colour type 3 (indexed), then compression, filter and interlace methods all
        // 0.
        d.write(new byte[] {8, 3, 0, 0, 0});
        chunk(png, "IHDR", ihdr.toByteArray());
        chunk(png, "PLTE", plte.toByteArray());
        if (lastClear >= 0) chunk(png, "tRNS", trns.toByteArray());
        Deflater z = new Deflater(9);
        z.setInput(raw);
        z.finish();
        // Deflater's default output is the zlib format IDAT expects. copyOf keeps only the byte
        // count that this one deflate call reports.
        byte[] buf = new byte[raw.length + 64];
        chunk(png, "IDAT", Arrays.copyOf(buf, z.deflate(buf)));
        chunk(png, "IEND", new byte[0]);
        put(f[0], png.toByteArray());
    }

    /**
     * PNG chunk: length, type, data, then a CRC over the type and data but not the length.
     */
    static void chunk(ByteArrayOutputStream png, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(png);
        d.writeInt(data.length);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        d.write(t);
        d.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        // The CRC fits in 32 bits; the int cast keeps those bits.
        d.writeInt((int) crc.getValue());
    }

    /** A valid MIDI file (format 0, one track) that holds two seconds of silence. */
    static byte[] silentMidi() {
        // Division 96 ticks per quarter. The track is 5 bytes: delta 0x83 0x00 = 384 ticks, then
        // end-of-track FF 2F 00. 384 / 96 = 4 quarters at the default 120 bpm = 2 s.
        return new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
                           'M', 'T', 'r', 'k', 0, 0, 0, 5, (byte) 0x83, 0, (byte) 0xFF, 0x2F, 0};
    }

    // ---- anims.txt: animation data for Sprite, read by GameScreen.readIntGrid4 ---------------

    /**
     * Lines: "anim NAME", "rect x y w h", "part (rect dx dy mirror)...", one part list per line,
     * and "seq N F part duration dx dy offX offY mirror": N sequences of F equal frames each.
     * Written as u16 3, then {rects}, part lists, sequences, every count a u16 and every value
     * a signed 16-bit number, all big-endian.
     */
    void anim(String[] f) throws IOException {
        int[] v = new int[f.length - 1];
        // Names on "anim" lines are not parsed; every other directive needs integer fields.
        for (int i = 1; i < f.length && !f[0].equals("anim"); i++) v[i - 1] = Integer.parseInt(f[i]);
        switch (f[0]) {
            case "rect": rects.add(v); break;
            case "part": {
                // Values go in groups of four; a remainder short of four is dropped.
                int[][] parts = new int[v.length / 4][];
                for (int i = 0; i < parts.length; i++) parts[i] = Arrays.copyOfRange(v, i * 4, i * 4 + 4);
                partLists.add(parts);
                break;
            }
            case "seq": {
                int[][] seq = new int[v[1]][];
                // All F frames share one 7-value array, v[2..8]; copyOfRange pads missing values
                // with 0. The same seq array is added N times.
                Arrays.fill(seq, Arrays.copyOfRange(v, 2, 9));
                for (int i = 0; i < v[0]; i++) sequences.add(seq);
                break;
            }
            // Any unrecognised directive also ends up here.
            default: // "anim NAME" or the end: write the one before
                if (anim != null) {
                    ByteArrayOutputStream b = new ByteArrayOutputStream();
                    DataOutputStream d = new DataOutputStream(b);
                    d.writeShort(3);
                    List<int[][]> rectHolder = new ArrayList<>();
                    // Wrapping rects gives all three sections the same count / list / leaf shape.
                    // Example: one rect 0 0 8 8 writes 1, 1, 4, 0, 0, 8, 8.
                    rectHolder.add(rects.toArray(new int[0][]));
                    for (List<int[][]> level : Arrays.asList(rectHolder, partLists, sequences)) {
                        d.writeShort(level.size());
                        for (int[][] list : level) {
                            d.writeShort(list.length);
                            for (int[] leaf : list) {
                                d.writeShort(leaf.length);
                                // writeShort keeps only the low 16 bits of each value.
                                for (int x : leaf) d.writeShort(x);
                            }
                        }
                    }
                    put("_" + anim + "#", b.toByteArray());
                }
                // The lists are only created here, so a rect, part or seq line before the first
                // "anim" throws.
                anim = f.length > 1 ? f[1] : null;
                rects = new ArrayList<>();
                partLists = new ArrayList<>();
                sequences = new ArrayList<>();
        }
    }

    // ---- levels.txt: tables read by GameScreen.readIntGrid, readIntCube and readByteGrid -----

    /**
     * "grid NAME" and one row of ints per line: s32 row count, then per row a byte length and
     * s32 values. "cube NAME" and one line per path of x z pairs: byte path count, per path a
     * byte dot count, per dot the byte 2 and two s32. "map N cols rows a b": the ground grid
     * _gN_2d, a checkerboard of tiles a and b in 2x2-tile squares, and the overlay _bN_2d of the
     * same size, empty. Byte grids: byte rows, byte cols, then the cells row by row.
     */
    void table(List<String> t) throws IOException {
        String[] head = t.get(0).split("\\s+");
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        if (head[0].equals("map")) {
            int cols = Integer.parseInt(head[2]), rows = Integer.parseInt(head[3]);
            // Rows and cols are single bytes; up to 127 they stay positive when read as a signed
            // byte.
            if (cols > 127 || rows > 127) throw new IllegalArgumentException("map too large");
            ByteArrayOutputStream overlay = new ByteArrayOutputStream();
            d.write(rows);
            d.write(cols);
            overlay.write(rows);
            overlay.write(cols);
            for (int r = 0; r < rows; r++) {
                for (int c = 0; c < cols; c++) {
                    // (r/2 + c/2) % 2 alternates every two tiles. Rows 0-1 with cols 0-1 take a,
                    // cols 2-3 take b, and row 2 col 0 takes b.
                    d.write(Integer.parseInt(head[(r / 2 + c / 2) % 2 == 0 ? 4 : 5]));
                    overlay.write(0);
                }
            }
            put("_g" + head[1] + "_2d", b.toByteArray());
            put("_b" + head[1] + "_2d", overlay.toByteArray());
            return;
        }
        // The header line is not counted: grid row counts are s32, cube path counts one byte.
        if (head[0].equals("grid")) d.writeInt(t.size() - 1);
        else d.write(t.size() - 1);
        for (String line : t.subList(1, t.size())) {
            // "-" is a row with no values; a truly blank line never gets here because lines()
            // drops it.
            String[] f = line.equals("-") ? new String[0] : line.split("\\s+");
            if (f.length > 127) throw new IllegalArgumentException(head[1] + ": row too long");
            d.write(head[0].equals("grid") ? f.length : f.length / 2);
            for (int i = 0; i < f.length; i++) {
                // Each x z pair is a dot, prefixed with its value count 2.
                if (head[0].equals("cube") && i % 2 == 0) d.write(2);
                d.writeInt(Integer.parseInt(f[i]));
            }
        }
        put("_" + head[1], b.toByteArray());
    }
}
