package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emu.*;
import org.junit.*;

/** Job 6: the cup, driven by keys from the main menu through one week. */
public class CupTest {
    @After public void tearDown() throws Exception { stop(); }

    private static Object gs(String f) { return get("unnamed.GameScreen", f); }

    /** Waits (long) for a loaded screen: a CupScreen state, or st -1 for the race. */
    private static Object await(int st, int seconds) throws Exception {
        for (long end = System.currentTimeMillis() + seconds * 1000L; ; Thread.sleep(20)) {
            Object s = live();
            if (s != null && cupState() == st && (Integer) field(s, "loadProgress") >= 100) return s;
            if (System.currentTimeMillis() > end) throw new AssertionError("no state " + st + ", at " + cupState() + " " + s);
        }
    }

    @Test public void cupWeekAwardsPointsAndMovesStandingsAndCalendarOn() throws Exception {
        firstLaunch("Abc");
        choose(6, 2);                                  // Championship
        choose(26, 2);                                 // Hard
        await(20, 8);
        assertEquals("difficulty", 2, gs("progress"));
        int[] order = (int[]) gs("order");
        choose(20, 0);                                 // race of the week
        await(8, 8);
        assertEquals("week 1's track", order[0], gs("levelIndex"));
        key(-7);
        Object sim = await(22, 8);                     // the others' simulated times; the player's row is unset
        String[][] table = (String[][]) field(sim, "rankTable");
        assertTrue(table[table.length - 1][0] + table[table.length - 1][1], table[table.length - 1][0].endsWith("Abc") && table[table.length - 1][1].trim().equals("--:--:--"));
        key(-7);
        Object race = await(-1, 8);
        assertEquals("GateRaceScreen", race.getClass().getSimpleName());
        key(-5);
        until("flying", () -> (Byte) field(race, "state") == 6);
        press(-1);                                     // full speed through the gates
        for (long end = System.currentTimeMillis() + 40000; (Byte) field(race, "state") == 6; Thread.sleep(50))
            assertTrue("race not finished", System.currentTimeMillis() < end);
        release(-1);
        await(18, 10);                                 // race statistics
        key(-7);
        choose(19, 1);                                 // continue
        await(22, 5);
        long[] times = (long[]) gs("countdownThreeSeconds");
        int me = (Integer) gs("hsDigit"), place = 0;
        for (long t : times) if (t < times[me]) place++;
        key(-7);
        Object week = await(27, 5);                    // week result: time and points
        int points = Math.max(0, 9 - place);
        assertEquals("week advanced", 1, gs("score"));
        assertEquals("points of the week", points, ((int[]) gs("lapCountArr"))[0]);
        assertEquals("standings points", points, ((int[]) gs("trackStates"))[me]);
        assertEquals(call(current(), "formatTime", times[me]), ((String[]) gs("bestTimes"))[0]);
        assertEquals("winner", place == 0, field(week, "isWinner"));
        key(-7);
        if (place == 0) { await(28, 5); key(-7); }     // the award won this week
        choose(20, 4);                                 // standings
        Object st = await(21, 5);
        String[] row = ((String[][]) field(st, "rankRows"))[(Integer) field(st, "recordSlot")];
        assertTrue(row[0], row[0].endsWith("Abc"));
        assertEquals(String.valueOf(points), row[1]);
        key(-6);
        choose(20, 2);                                 // calendar, on week 2
        Object cal = await(23, 5);
        assertEquals(1, field(field(cal, "optionMenu"), "highlightedRow"));
        key(-6);
        choose(20, 0);
        await(8, 8);
        assertEquals("week 2's track", order[1], gs("levelIndex"));
    }
}
