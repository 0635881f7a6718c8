package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emu.*;
import org.junit.*;

/** Main menu -> tutorial, first step with its hint, passed with the keys; try again when time runs out. */
public class TutorialTest {
    private Object tut;

    /**
     * Runs even after a failed assertion or timed-out wait, so each test starts from its own
     * firstLaunch.
     */
    @After public void tearDown() throws Exception { stop(); }

    /**
     * Fields are read as any Number and narrowed, so int constants compare whatever boxed type
     * they hold.
     */
    private int f(String name) { return ((Number) field(tut, name)).intValue(); }

    /** Waits for the step's text panel (Scene state 15) showing this string of the pack. */
    private void panel(String key) throws Exception {
        String text = (String) call(current(), "translate", key);
        // The lines are rejoined with single spaces, so this matches only if the text breaks at
        // single spaces.
        until("panel " + key, () -> f("sceneState") == 15
                && text.equals(String.join(" ", (String[]) field(field(tut, "hintBox"), "lines"))));
    }

    @Test public void firstStepPassesWithKeysAndTryAgainRepeatsIt() throws Exception {
        firstLaunch("tut");
        choose(6, 3); // main menu item 3: tutorial
        until("tutorial live", () -> live() != null && live().getClass().getName().equals("unnamed.TutorialLevel"));
        tut = live();
        key(-5); // any key ends the intro banner
        panel("T0");
        assertEquals(0, f("tutStep"));
        key(-5); // close the hint: the step runs
        until("play", () -> f("sceneState") == 6);
        press('2'); // hold 2 (the hint's key) until top speed
        until("step 0 passed", () -> f("tutPhase") == 2);
        release('2');
        // Only the magnitude is checked, so either sign of speed passes.
        assertEquals(12, Math.abs(((Number) field(field(tut, "plane"), "speed")).intValue()));
        key(-5);
        panel("TWD");
        key(-5);
        panel("T1");
        assertEquals(1, f("tutStep"));

        key(-5);
        until("play", () -> f("sceneState") == 6);
        // the step's 20 s run out (the countdown is swapped for an empty one instead of waiting)
        tut.getClass().getField("clock").set(tut, cls("unnamed.HudManager").getMethod("createCountdown", long.class).invoke(null, 0L));
        until("step 1 failed", () -> f("tutPhase") == 3);
        key(-5);
        panel("TRT");
        key(-5);
        panel("T1");
        assertEquals("the step is repeated", 1, f("tutStep"));
    }
}
