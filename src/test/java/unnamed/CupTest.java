/*
 * Plays one cup week from a fresh install, in the emulator through Emu's key and wait helpers. It
 * picks Championship on Hard, races week 1's track while holding up until the race scene leaves
 * state 6, then steps through the result menus. The player's place is worked out from the game's
 * raceTimes, and the test checks that the week's points, the week counter, the standings row, the
 * calendar highlight and week 2's track all agree with it. Game state is read as GameScreen
 * statics, and tearDown stops the emulator after the test.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emu.*;
import org.junit.*;

/** The cup, driven by keys from the main menu through one week. */
public class CupTest {
    @After public void tearDown() throws Exception { stop(); }

    /**
     * Reads a public static of GameScreen as loaded by the emulator's class loader, where the
     * running game keeps its state.
     */
    private static Object gs(String f) { return get("unnamed.GameScreen", f); }

    @Test public void cupWeekAwardsPointsAndMovesStandingsAndCalendarOn() throws Exception {
        firstLaunch("Abc");
        choose(6, 2);                                  // Championship
        choose(26, 2);                                 // Hard
        menu(20);
        assertEquals("difficulty", 2, gs("difficulty"));
        // Kept so the test can check that week 1 races order[0] and that, once the week has
        // advanced, week 2 races order[1].
        int[] order = (int[]) gs("trackOrder");
        choose(20, 0);                                 // race of the week
        menu(8);
        assertEquals("week 1's track", order[0], gs("levelIndex"));
        key(-7);
        Object sim = menu(22);                         // the others' simulated times; the player's row is unset
        String[][] table = (String[][]) field(sim, "rankTable");
        // The player's row is the table's last; before any race is run, its time column holds only
        // the unset placeholder.
        assertTrue(table[table.length - 1][0] + table[table.length - 1][1], table[table.length - 1][0].endsWith("Abc") && table[table.length - 1][1].trim().equals("--:--:--"));
        key(-7);
        // A cupState() of -1 means the live screen is no longer a CupScreen, so this waits for the
        // race screen to finish loading.
        until("race", 8000, () -> live() != null && cupState() == -1 && (Integer) field(live(), "loadProgress") >= 100);
        Object race = live();
        assertEquals("GateRaceScreen", race.getClass().getSimpleName());
        key(-5);
        until("flying", () -> (Byte) field(race, "sceneState") == 6);
        press(-1);                                     // full speed through the gates
        // Polls every 50 ms while the scene stays in state 6, and fails once 40 s have passed.
        for (long end = System.currentTimeMillis() + 40000; (Byte) field(race, "sceneState") == 6; Thread.sleep(50))
            assertTrue("race not finished", System.currentTimeMillis() < end);
        release(-1);
        until("race statistics", 10000, () -> cupState() == 18);
        menu(18);
        key(-7);
        choose(19, 1);                                 // continue
        menu(22);
        long[] times = (long[]) gs("raceTimes");
        int me = (Integer) gs("pilotIndex"), place = 0;
        // place counts only pilots strictly faster than the player, so a tie keeps the better
        // place; e.g. times {50, 40, 60} with me = 0 give place 1.
        for (long t : times) if (t < times[me]) place++;
        key(-7);
        Object week = menu(27);                        // week result: time and points
        // Place 0 earns 9 points and each place below earns one fewer, down to 0 from place 9 on;
        // place 1 above gives 8.
        int points = Math.max(0, 9 - place);
        assertEquals("week advanced", 1, gs("week"));
        assertEquals("points of the week", points, ((int[]) gs("weekPoints"))[0]);
        assertEquals("standings points", points, ((int[]) gs("pilotPoints"))[me]);
        assertEquals(call(current(), "formatTime", times[me]), ((String[]) gs("weekTimes"))[0]);
        assertEquals("winner", place == 0, field(week, "isWinner"));
        key(-7);
        // Only a winning week shows state 28 before the menu in state 20 comes back.
        if (place == 0) { menu(28); key(-7); }         // the award won this week
        choose(20, 4);                                 // standings
        Object st = menu(21);
        String[] row = ((String[][]) field(st, "rankRows"))[(Integer) field(st, "playerRow")];
        assertTrue(row[0], row[0].endsWith("Abc"));
        assertEquals(String.valueOf(points), row[1]);
        key(-6);
        choose(20, 2);                                 // calendar, on week 2
        Object cal = menu(23);
        // Row index 1 is the second calendar row, which is week 2 now that week is 1.
        assertEquals(1, field(field(cal, "optionMenu"), "highlightedRow"));
        key(-6);
        choose(20, 0);
        menu(8);
        assertEquals("week 2's track", order[1], gs("levelIndex"));
    }
}
