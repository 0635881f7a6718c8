package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emu.*;
import java.awt.image.*;
import java.io.*;
import java.util.*;
import java.util.zip.CRC32;
import javax.imageio.ImageIO;
import org.junit.*;

/** The cup's scoring (CupScreen) and GameScreen's time and plane-colour helpers, on the running game. */
public class ScoringRulesTest {
    @After public void tearDown() throws Exception { stop(); }

    /**
     * Long.MAX_VALUE sorts after every real time.
     */
    private static final long U = Long.MAX_VALUE; // a time not yet set

    private static Object gs(String f) { return get("unnamed.GameScreen", f); }
    private static void set(String f, Object v) throws Exception { cls("unnamed.GameScreen").getField(f).set(null, v); }

    @Test public void resultOrderPointsAndStandingTies() throws Exception {
        firstLaunch("Abc");
        choose(6, 2);
        choose(26, 0);
        Object cup = menu(20);
        long[] times = (long[]) gs("raceTimes");
        assertEquals("player's slot 15 (own name)", 15, gs("pilotIndex"));

        // ascending; equal times keep pilot order; an unset time goes last
        System.arraycopy(new long[] {500, 300, U, 300, 100, 900, 800, 700, 600, 650, 650, 950, 960, 970, 980, 400}, 0, times, 0, 16);
        // 100 (4), then the tied 300s in pilot order (1, 3), 400 (15), 500 (0) ... the unset time
        // of pilot 2 comes last.
        assertEquals(Arrays.asList(4, 1, 3, 15, 0, 8, 9, 10, 7, 6, 5, 11, 12, 13, 14, 2), call(cup, "sortIndices", times));

        // week 1: the player wins; 9..1 points down to 9th place, and a pilot tied with 9th gets 1 too
        System.arraycopy(new long[] {500, 300, 990, 300, 150, 900, 700, 700, 600, 650, 700, 950, 960, 970, 980, 100}, 0, times, 0, 16);
        call(cup, "recordResult");
        assertEquals(true, field(cup, "isWinner"));
        int[] order = (int[]) gs("trackOrder");
        // The awards string is indexed by track: trackOrder[0] is week 1's track.
        assertEquals("award for week 1's track", 'T', ((String) field(current(), "awards")).charAt(order[0]));
        // week 2: the player ties with 9th place
        System.arraycopy(new long[] {100, 200, 300, 400, 500, 600, 700, 800, 900, 900, 1000, 1100, 1200, 1300, 1400, 900}, 0, times, 0, 16);
        call(cup, "recordResult");
        assertEquals(false, field(cup, "isWinner"));
        assertEquals(2, gs("week"));
        // Player: 9 for the week 1 win plus 1 for the week 2 tie at 900 with 9th place (pilot 8)
        // gives 10.
        assertArrayEquals(new int[] {14, 15, 7, 12, 13, 4, 5, 3, 5, 4, 1, 0, 0, 0, 0, 10}, (int[]) gs("pilotPoints"));
        assertArrayEquals(new int[] {9, 1, -1, -1, -1, -1}, (int[]) gs("weekPoints"));
        // mm:ss:hundredths: 100 ms gives 00:00:10 and 900 ms gives 00:00:90. Weeks not yet raced
        // show dashes.
        assertEquals(Arrays.asList("00:00:10", "00:00:90", "--:--:--"), Arrays.asList((String[]) gs("weekTimes")).subList(0, 3));
        // Pilot 8: 600 + 900 = 1500.
        assertEquals("total times", 1500L, ((long[]) gs("pilotTotalTimes"))[8]);

        // standings: most points first, equal points by lower total time, then pilot order
        int[] pts = (int[]) gs("pilotPoints");
        long[] tot = (long[]) gs("pilotTotalTimes");
        for (int i = 0; i < 16; i++) { pts[i] = 0; tot[i] = 1000 + i; }
        // Pilot 1 leads with 9. Pilots 15, 2 and 0 share 7 and are ordered by totals 100, 200,
        // 300. Pilots 3 and 4 tie at 0 points and 50 ms and stay in pilot order.
        pts[0] = 7; tot[0] = 300; pts[1] = 9; pts[2] = 7; tot[2] = 200; pts[15] = 7; tot[15] = 100; tot[3] = 50; tot[4] = 50;
        call(cup, "buildRanking");
        String[][] rows = (String[][]) field(cup, "rankRows");
        String[] names = new String[16];
        for (int i = 0; i < 16; i++) names[i] = rows[i][0];
        assertEquals(Arrays.asList("1. Ben", "2. Abc", "3. Cleo", "4. Ada", "5. Dan", "6. Eva", "7. Finn"), Arrays.asList(names).subList(0, 7));
        assertEquals(Arrays.asList("2. Abc", "7", "00:00:10"), Arrays.asList(rows[1]));
        assertEquals(1, field(cup, "playerRow"));
        // The player is on row 1, not row 0, so not top rank.
        assertEquals(false, field(cup, "isTopRank"));
    }

    /** An indexed PNG 5x1, pixel i = palette entry i. */
    private static byte[] png(int... rgb) throws IOException {
        byte[] r = new byte[rgb.length], g = new byte[rgb.length], b = new byte[rgb.length];
        // Each colour is split into its red, green and blue bytes; the casts keep the low 8 bits.
        for (int i = 0; i < rgb.length; i++) { r[i] = (byte) (rgb[i] >> 16); g[i] = (byte) (rgb[i] >> 8); b[i] = (byte) rgb[i]; }
        BufferedImage img = new BufferedImage(rgb.length, 1, BufferedImage.TYPE_BYTE_INDEXED, new IndexColorModel(8, rgb.length, r, g, b));
        // Each pixel's sample is its palette index.
        for (int i = 0; i < rgb.length; i++) img.getRaster().setSample(i, 0, 0, i);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** Checks the PLTE chunk's CRC and returns the decoded image. */
    private static BufferedImage checked(byte[] data) throws IOException {
        int p = 8;
        while (!new String(data, p + 4, 4, "ISO-8859-1").equals("PLTE")) p += 12 + new DataInputStream(new ByteArrayInputStream(data, p, 4)).readInt();
        int len = new DataInputStream(new ByteArrayInputStream(data, p, 4)).readInt();
        CRC32 crc = new CRC32();
        // The PNG CRC covers the chunk type and data, not the length.
        crc.update(data, p + 4, 4 + len);
        // readInt is signed, so it is masked to compare with CRC32's unsigned value.
        assertEquals("PLTE CRC", crc.getValue(), new DataInputStream(new ByteArrayInputStream(data, p + 8 + len, 4)).readInt() & 0xffffffffL);
        return ImageIO.read(new ByteArrayInputStream(data));
    }

    @Test public void timesAndPlaneRecolouring() throws Exception {
        startGame();
        until("game canvas", () -> live() != null);
        Object game = current();
        // 83456 ms is 1 min 23 s and 45.6 hundredths, cut to 45.
        assertEquals("01:23:45", call(game, "formatTime", 83456L));
        assertEquals("00:00:00", call(game, "formatTime", 9L));
        // 7500999 ms is 125 min 0.999 s, giving 125:00:99.
        assertEquals("125:00:99", call(game, "formatTime", 7500999L)); // minutes do not wrap

        // opponents: the base time of difficulty and track, plus up to 20 s, or up to 5 s for the 4 strong pilots
        set("difficulty", 2);
        set("levelIndex", 2);
        System.arraycopy(new int[] {1, 4, 7, 9}, 0, (int[]) gs("strongPilots"), 0, 4);
        long strongMax = 0, otherMax = 0;
        for (int i = 0; i < 300; i++) {
            long s = (Long) call(game, "opponentRaceTime", 4), o = (Long) call(game, "opponentRaceTime", 3);
            // Difficulty 2, track 2: base 90000 ms. Pilot 4 is strong (up to +5000), pilot 3 is
            // not (up to +20000).
            assertTrue(s + " / " + o, s >= 90000 && s < 95000 && o >= 90000 && o < 110000);
            strongMax = Math.max(strongMax, s);
            otherMax = Math.max(otherMax, o);
        }
        assertTrue("spread " + strongMax + " / " + otherMax, strongMax > 93000 && otherMax > 100000);

        // the hangar's plane: its grey palette entry becomes the middle of the chosen colours
        byte[] pp = (byte[]) call(game, "recolorPngResource", "pp", "", field(game, "crcTable"), new byte[] {0, 1, 2},
                new int[][] {{0xffcc00, 0x602900}, {0, 0x505050}, {0, 0x505050}}, new int[][] {{0, 100}, {0, 100}, {0, 100}});
        int c = checked(pp).getRGB(0, 0);
        int[] want = {0xaf, 0x7a, 0x00};
        // Midpoint of 0xffcc00 and 0x602900: (0xff + 0x60) / 2 = 0xaf, (0xcc + 0x29) / 2 = 0x7a.
        // One unit is allowed for rounding.
        for (int k = 0; k < 3; k++) assertEquals("channel " + k, want[k], c >> (16 - 8 * k) & 0xff, 1);

        // red byte picks the gradient, green the position between its stops; other entries stay
        byte[] data = png(0x004040, 0x01c0c0, 0x021020, 0x058080, 0x00ffff);
        data = (byte[]) call(game, "recolorPng", data, field(game, "crcTable"), new byte[] {0, 1},
                new int[][] {{0x000000, 0x808080, 0xffffff}, {0x000000, 0x204060, 0x406080}}, new int[][] {{0, 50, 100}, {0, 50, 100}});
        BufferedImage img = checked(data);
        int[] got = new int[5];
        for (int i = 0; i < 5; i++) got[i] = img.getRGB(i, 0) & 0xffffff;
        assertArrayEquals(new int[] {0x404040, 0x305070, 0x021020, 0x058080, 0xffffff}, got);
    }
}
