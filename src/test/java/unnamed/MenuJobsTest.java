package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emu.*;

import java.util.Arrays;
import javax.microedition.lcdui.Form;
import org.junit.*;

/** Jobs 2, 3, 9, 10, 11 of GUIDE.md, driven with keys from launch. */
public class MenuJobsTest {
    /**
     * Runs even when a test fails, so a game left running by one test is stopped before the next
     * test starts its own.
     */
    @After public void tearDown() throws Exception { stop(); }

    static Object game() { return field(live(), "canvas"); }
    static String[] items() { return (String[]) field(live(), "settingsItems"); }

    @Test public void startThroughIntroSoundQuestionSplashAndNameFormToMainMenu() throws Exception {
        startGame();
        until("intro", 3000, () -> cupState() == 0);
        assertNotNull("logo loaded", field(live(), "logoSprite"));
        // Kept from before the splash: the sound, name and pilot checks below are all made on this
        // same object.
        Object game = game();
        pastSplash(false);
        assertFalse("answer No turns sound off", (Boolean) call(field(game, "sound"), "isEnabled"));
        until("name form on first launch", () -> current() instanceof Form);
        command("Yes"); // empty: refused, the form stays
        assertTrue(current() instanceof Form);
        // The pause and resume arrive while the form is current; the name typed afterwards must
        // still be accepted.
        Thread.sleep(300);
        pause(); // minimized and restored while the form is shown
        resume();
        type("Ace");
        command("Yes");
        Object hangar = menu(9);
        assertEquals("Ace", field(game, "playerName"));
        assertEquals(Arrays.asList("Model", "Colour"), Arrays.asList((String[]) field(hangar, "hangarMenuLabels")));
        k(-7);
        menu(12); // take this plane? yes
        k(-5);
        menu(30); // pilot profile of the custom pilot
        // The player's own pilot takes slot 15, after the built-in pilots.
        assertEquals(15, get("unnamed.GameScreen", "pilotIndex"));
        k(-7);
        Object main = menu(6);
        assertEquals("Quick race", ((String[]) field(main, "menuLabels"))[0]);
        // Seven main-menu entries, 0 to 6; choose(6, 6) elsewhere picks Exit.
        assertEquals("Exit", ((String[]) field(main, "menuLabels"))[6]);
    }

    @Test public void settingsToggleSoundVibrationResetTheCupAndReplaceThePilot() throws Exception {
        firstLaunch("Ace");
        choose(6, 2); // championship: difficulty, then a fresh cup is saved
        menu(26);
        k(-5);
        menu(20);
        // Must be set here, so that the No answer below can be shown to keep it.
        assertTrue("cup in progress", (Boolean) field(game(), "cupInProgress"));
        k(-6);
        choose(6, 4);
        menu(14);
        // Each label shows the current setting; toggling rewrites the label, as checked below.
        assertEquals(Arrays.asList("Sound: on", "Vibration: on", "Pilot profile", "Reset championship"), Arrays.asList(items()));
        k(-5);
        menu(14);
        assertEquals("Sound: off", items()[0]);
        assertFalse((Boolean) call(field(game(), "sound"), "isEnabled"));
        // -2 moves the selection one row down before -5 selects, so this toggles the second row,
        // Vibration.
        k(-2, -5);
        menu(14);
        assertEquals("Vibration: off", items()[1]);
        assertFalse((Boolean) field(game(), "vibrateOn"));
        k(-2, -2, -5); // reset the championship?
        menu(17);
        k(-7); // no
        menu(14);
        assertTrue((Boolean) field(game(), "cupInProgress"));
        k(-2, -2, -2, -5);
        menu(17);
        k(-6); // yes
        menu(14);
        assertFalse("cup reset", (Boolean) field(game(), "cupInProgress"));
        k(-2, -2, -5);
        menu(32); // pilot profile, soft keys Back / Delete
        assertEquals("Delete", field(live(), "rightLabel"));
        k(-7);
        Object question = field(menu(31), "deletePilotQuestion"); // delete this pilot? No / Yes, on one line that fits the screen
        // The question is measured with the game's own font and must fit the screen width.
        assertTrue((Integer) call(field(game(), "font"), "stringWidth", question) <= current().getWidth());
        k(-5);
        menu(32);
        k(-7);
        menu(31);
        // Yes deletes the pilot, and a new name is asked for at once.
        k(-2, -5);
        nameToMainMenu("Bob");
        assertEquals("Bob", field(game(), "playerName"));
        choose(6, 2);
        // Deleting the pilot also drops the cup, so the difficulty question comes back.
        menu(26); // the cup starts again at the difficulty choice
    }

    @Test public void aboutEndsWithTheSuiteVersionAndExitEndsTheMidlet() throws Exception {
        firstLaunch("Ace");
        String version = midlet().getAppProperty("MIDlet-Version");
        assertNotNull(version);
        choose(6, 5);
        Object about = menu(15);
        String[] lines = (String[]) field(field(about, "optionMenu"), "lines");
        // The last About line must end with the MIDlet-Version application property.
        assertTrue(Arrays.toString(lines), lines[lines.length - 1].trim().endsWith(version));
        k(-6);
        choose(6, 6);
        // Exit destroys the midlet, and midlet() then returns null.
        until("midlet destroyed", () -> midlet() == null);
    }

    @Test public void nameSettingAndCupInProgressAreReadBackAfterRestart() throws Exception {
        firstLaunch("Ace");
        choose(6, 2);
        menu(26);
        k(-2, -5); // a cup on the second difficulty
        menu(20);
        k(-6);
        choose(6, 4);
        menu(14);
        k(-2, -5); // vibration off
        menu(14);
        restart();
        pastSplash(true);
        // The saved name is found, so state 6 is reached without the name form.
        menu(6); // no name form: the save is there
        assertEquals("Ace", field(game(), "playerName"));
        assertFalse("vibration off kept", (Boolean) field(game(), "vibrateOn"));
        choose(6, 2);
        menu(20); // the cup resumes, no difficulty question
        // Difficulty is zero-based: 1 is the second entry chosen above.
        assertEquals(1, get("unnamed.GameScreen", "difficulty"));
    }
}
