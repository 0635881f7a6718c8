package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emu.*;
import org.junit.*;

/** Jobs 4, 5 and 8: quick race flown to its result, single race of each game type, speed taps, the pause dialog. */
public class RaceTest {
    @After public void tearDown() throws Exception { stop(); }

    private static int num(Object o, String f) { return ((Number) field(o, f)).intValue(); }
    private static int stat(String f) { return ((Number) get("unnamed.GameScreen", f)).intValue(); }
    private static long clock(Object race) { return (Long) field(race, "clockMs"); } // the race's on-screen clock
    private static boolean liveIs(String cls) { Object s = live(); return s != null && s.getClass().getName().equals("unnamed." + cls); }

    /**
     * Bit n is set once a banner with sequence n has shown. The field is static and cleared before
     * each flight.
     */
    private static int banners; // the banner messages seen during play, as bits: 7 ok, 3..6 faults

    /** Starts the live race with a key, lets it fly (optionally at top speed) to its ending banner,
     *  then keys on to the statistics (state 18), whose lines it returns. */
    private static String[] flyToStatistics(String cls, boolean fast) throws Exception {
        return flyToStatistics(cls, fast, -1);
    }

    /** ... with the race clock set to this many ms once play starts (-1: left alone). */
    private static String[] flyToStatistics(String cls, boolean fast, long clock) throws Exception {
        until(cls + " live", () -> liveIs(cls));
        Object race = live();
        key(-5); // any key ends the intro banner
        until("play", () -> num(race, "sceneState") == 6);
        if (clock >= 0) {
            // A stopwatch already holding the given ms, resumed and put in place of the race
            // clock, so a timed level reaches its limit at once.
            Object hud = cls("unnamed.HudManager").getMethod("createStopwatch").invoke(null);
            java.lang.reflect.Field f = hud.getClass().getDeclaredField("accumulated");
            f.setAccessible(true);
            f.set(hud, clock);
            call(hud, "resume");
            race.getClass().getField("clock").set(race, hud);
        }
        if (fast) press(-1); // hold up: top speed
        banners = 0;
        // Polled every 20 ms so that short banners are not missed; the race must end within 30 s.
        for (long end = System.currentTimeMillis() + 30000; num(race, "sceneState") == 6; Thread.sleep(20)) {
            assertTrue("race not finished in 30 s", System.currentTimeMillis() < end);
            // Bits are ORed in, so every banner seen during the flight stays recorded.
            banners |= 1 << num(field(race, "banner"), "sequence");
        }
        // Released before the result screens, so the held key does not reach them.
        if (fast) release(-1);
        for (long end = System.currentTimeMillis() + 8000; cupState() != 18; Thread.sleep(200)) {
            assertTrue("no result after the ending", System.currentTimeMillis() < end);
            // Keys are sent only while the race screen is still live; the banner needs a key once
            // it has played.
            if (live() == race) key(-5); // a key ends the banner once it has played
        }
        return (String[]) field(live(), "statLines");
    }

    private static String tr(String key) throws Exception { return (String) call(current(), "translate", key); }
    private static String time(long ms) throws Exception { return (String) call(current(), "formatTime", ms); }

    /** Result menu (state 19): second item leaves to the main menu. */
    private static void resultMenuToMainMenu() throws Exception {
        key(-7);
        assertEquals(tr("RO0"), ((String[][]) field(choose(19, 1), "wrappedRows"))[0][0]);
        until("main menu", () -> cupState() == 6);
    }

    @Test public void quickRaceFlownToResultTableAndBack() throws Exception {
        firstLaunch("quick");
        choose(6, 0);
        until("race", () -> liveIs("GateRaceScreen"));
        int track = stat("levelIndex");
        // The quick race picks a random track, index 0 to 5.
        assertTrue("random track", track >= 0 && track < 6);
        long t0 = System.currentTimeMillis();
        String[] stats = flyToStatistics("GateRaceScreen", true);
        long own = ((long[]) get("unnamed.GameScreen", "raceTimes"))[stat("pilotIndex")];
        assertEquals("straight through every gate: no penalty", 0, stat("penaltyTime"));
        // 0x1f << 3 is 0xF8, bits 3 to 7: of those, only bit 7 (ok) may be set.
        assertEquals("gates passed ok, no fault shown", 1 << 7, banners & (0x1f << 3));
        // Over 3 s, and under the wall time the whole flight took.
        assertTrue("own time " + own, own > 3000 && own < System.currentTimeMillis() - t0);
        assertEquals(tr("TS0") + " : " + time(own), stats[0]);
        assertEquals(tr("TS2") + " : " + time(own), stats[2]);
        String[] row = ((String[][]) field(live(), "rankTable"))[num(live(), "playerRow")];
        assertTrue(row[0], row[0].endsWith(". quick"));
        assertEquals("own time in the result table", time(own), row[1].trim());
        resultMenuToMainMenu();
    }

    /** Setup rows (state 7): track, game type and route set with the arrow keys, then OK through
     *  the track info (8) and the pilot pick (5, second pilot) into the race. */
    private static void singleRace(int track, int type, boolean route) throws Exception {
        choose(6, 1);
        until("setup rows", () -> cupState() == 7);
        Object s = live();
        int[] sel = (int[]) field(s, "selectedIndices");
        // Third-row option 0 gives the route (difficulty 0), option 1 gives difficulty 2, as
        // asserted below.
        int[] want = {track, type, route ? 0 : 1};
        // Game type 0 has three setup rows; the other types have two.
        for (int row = 0; row < (type == 0 ? 3 : 2); row++) {
            if (row > 0) {
                int r = row;
                key(-2);
                until("row " + r, () -> num(s, "selectedRow") == r);
            }
            // -4 steps the option in this row; each press waits for the index to change before the
            // next, so no key is lost.
            for (int r = row, was = sel[r]; was != want[r]; was = sel[r]) {
                key(-4);
                int w = was;
                until("option changes", () -> sel[r] != w);
            }
        }
        key(-7);
        until("track info", () -> cupState() == 8);
        key(-7);
        choose(5, 1);
        until("race", () -> live() != null && !live().getClass().getName().endsWith("CupScreen"));
        assertEquals(track, stat("levelIndex"));
        assertEquals(type, stat("mode"));
        assertEquals(route ? 0 : 2, stat("difficulty"));
        assertEquals("second pilot", 1, stat("singleRacePilot"));
    }

    @Test public void singleRaceMiniLevelsFlownToTheirResults() throws Exception {
        firstLaunch("minis");
        singleRace(3, 1, true);
        String[] stats = flyToStatistics("MiniLevelOne", true);
        int dots = stat("dotsTotal");
        assertTrue(dots > 0);
        assertEquals("every dot on the line collected", dots, stat("dotsCollected"));
        assertEquals(tr("M1R2") + " : 100", stats[2]);

        resultMenuToMainMenu();
        singleRace(0, 1, true);
        // With 30000 ms on the clock the 30 s are already up, so nothing can be collected.
        stats = flyToStatistics("MiniLevelOne", false, 30000); // the 30 s are up at once
        assertEquals("none collected", 0, stat("dotsCollected"));
        assertEquals(tr("M1R2") + " : 0", stats[2]);

        resultMenuToMainMenu();
        singleRace(4, 2, true);
        stats = flyToStatistics("MiniLevelTwo", true);
        long own = ((long[]) get("unnamed.GameScreen", "raceTimes"))[stat("pilotIndex")];
        assertEquals("straight through every gate: no penalty", 0, stat("penaltyTime"));
        assertEquals("gates passed ok, no fault shown", 1 << 7, banners & (0x1f << 3));
        assertEquals(tr("TS2") + " : " + time(own), stats[2]);
    }

    @Test public void pauseDialogNoResumesYesLeaves() throws Exception {
        firstLaunch("pause");
        singleRace(2, 0, false);
        until("race", () -> liveIs("GateRaceScreen"));
        Object race = live();
        key(-5);
        until("play", () -> num(race, "sceneState") == 6);
        until("clock runs", () -> clock(race) > 300);
        Object plane = field(race, "plane");
        int v = num(plane, "speed");
        // The handlers are called directly, so each tap lasts exactly one call and does not depend
        // on frame timing.
        for (int i = 0; i < 3; i++) { // three taps of up, each held one frame
            call(race, "onKeyHeld", (Object) new int[] {-1});
            call(race, "onKeyReleased", (Object) new int[] {-1});
        }
        // A faster plane has a lower speed value: three taps take it from v to v - 3.
        assertEquals("each tap one step faster", v - 3, num(plane, "speed"));
        key(-7); // the menu soft key
        until("paused", () -> (Boolean) field(race, "paused"));
        long t = clock(race);
        // Cloned, because the plane keeps updating its own position array.
        int[] pos = ((int[]) field(field(race, "plane"), "position")).clone();
        Thread.sleep(800);
        assertEquals("clock stopped", t, clock(race));
        assertArrayEquals("plane stopped", pos, (int[]) field(field(race, "plane"), "position"));
        key(-7); // no
        until("clock goes on", () -> clock(race) > t);
        // The clock resumes from t, so the 800 ms spent paused are not added.
        assertTrue("the pause is not counted", clock(race) < t + 500);
        pause(); // an interruption (e.g. a call) ...
        resume();
        until("... opens the dialog too", () -> (Boolean) field(race, "paused"));
        key(-6); // yes
        until("main menu", () -> cupState() == 6);
    }
}
