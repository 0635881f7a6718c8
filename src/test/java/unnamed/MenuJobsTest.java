package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emu.*;

import java.util.Arrays;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import org.junit.*;

/** Jobs 2, 3, 9, 10, 11 of GUIDE.md, driven with keys from launch. */
public class MenuJobsTest {
    @After public void tearDown() throws Exception { stop(); }

    static void waitFor(String what, long ms, BooleanSupplier cond) throws Exception {
        for (long end = System.currentTimeMillis() + ms; !cond.getAsBoolean(); Thread.sleep(10))
            if (System.currentTimeMillis() > end) throw new AssertionError("timeout waiting for " + what + " (state " + cupState() + ")");
    }

    static final java.util.List<Integer> LISTS = Arrays.asList(1, 6, 9, 12, 14, 20, 26, 31);

    /** Waits for menu state st with its list slid in and its highlight settled (keys are ignored before);
     *  twice, a frame apart, as the state number is set just before the state's menu. */
    static Object menu(int st) throws Exception {
        BooleanSupplier ready = () -> cupState() == st && !(Boolean) field(live(), "disabledFlag")
            && (!LISTS.contains(st) || !(Boolean) field(field(live(), "optionMenu"), "highlightAnimating"));
        waitFor("menu state " + st, 8000, ready);
        Thread.sleep(60);
        waitFor("menu state " + st, 8000, ready);
        return live();
    }

    /** One key, then waits until the game loop took it: screens read one key per frame. */
    static void k(int... codes) throws Exception {
        for (int code : codes) {
            key(code);
            if (midlet() != null)
                until("key taken", () -> midlet() == null || !(current() instanceof Canvas) || (Integer) field(current(), "pressCount") == 0);
        }
    }

    static Object game() { return field(live(), "canvas"); }
    static String[] items() { return (String[]) field(live(), "settingsItems"); }

    /** Launch (fresh or restart) through intro and sound question (yes/no) to the splash, then a key. */
    static void pastSplash(boolean soundYes) throws Exception {
        waitFor("sound question", 9000, () -> cupState() == 1);
        menu(1);
        if (!soundYes) k(-2);
        k(-5);
        menu(2);
        k(-5);
    }

    /** From the name form: name accepted, hangar OK, plane confirmed, pilot profile Next: main menu. */
    static void nameToMainMenu(String name) throws Exception {
        until("name form", () -> current() instanceof Form);
        type(name);
        command("Yes");
        menu(9);
        k(-7);
        menu(12);
        k(-5);
        menu(30);
        k(-7);
        menu(6);
    }

    static void firstLaunch(String name) throws Exception {
        startGame();
        pastSplash(true);
        nameToMainMenu(name);
    }

    /** Main menu item i (0 quick race .. 4 settings, 5 about, 6 exit). */
    static void pick(int i) throws Exception {
        menu(6);
        for (int n = 0; n < i; n++) k(-2);
        key(-5);
    }

    @Test public void startThroughIntroSoundQuestionSplashAndNameFormToMainMenu() throws Exception {
        startGame();
        waitFor("intro", 3000, () -> cupState() == 0);
        assertNotNull("logo loaded", field(live(), "logoSprite"));
        Object game = game();
        pastSplash(false);
        assertFalse("answer No turns sound off", (Boolean) call(field(game, "sound"), "isEnabled"));
        until("name form on first launch", () -> current() instanceof Form);
        command("Yes"); // empty: refused, the form stays
        assertTrue(current() instanceof Form);
        type("Ace");
        command("Yes");
        Object hangar = menu(9);
        assertEquals("Ace", field(game, "playerName"));
        assertEquals(Arrays.asList("Model", "Colour"), Arrays.asList((String[]) field(hangar, "buttonLabels")));
        k(-7);
        menu(12); // take this plane? yes
        k(-5);
        menu(30); // pilot profile of the custom pilot
        assertEquals(15, get("unnamed.GameScreen", "hsDigit"));
        k(-7);
        Object main = menu(6);
        assertEquals("Quick race", ((String[]) field(main, "menuLabels"))[0]);
        assertEquals("Exit", ((String[]) field(main, "menuLabels"))[6]);
    }

    @Test public void settingsToggleSoundVibrationResetTheCupAndReplaceThePilot() throws Exception {
        firstLaunch("Ace");
        pick(2); // championship: difficulty, then a fresh cup is saved
        menu(26);
        k(-5);
        menu(20);
        assertTrue("cup in progress", (Boolean) field(game(), "musicEnabled"));
        k(-6);
        pick(4);
        menu(14);
        assertEquals(Arrays.asList("Sound: on", "Vibration: on", "Pilot profile", "Reset championship"), Arrays.asList(items()));
        k(-5);
        menu(14);
        assertEquals("Sound: off", items()[0]);
        assertFalse((Boolean) call(field(game(), "sound"), "isEnabled"));
        k(-2, -5);
        menu(14);
        assertEquals("Vibration: off", items()[1]);
        assertFalse((Boolean) field(game(), "vibrateOn"));
        k(-2, -2, -5); // reset the championship?
        menu(17);
        k(-7); // no
        menu(14);
        assertTrue((Boolean) field(game(), "musicEnabled"));
        k(-2, -2, -2, -5);
        menu(17);
        k(-6); // yes
        menu(14);
        assertFalse("cup reset", (Boolean) field(game(), "musicEnabled"));
        k(-2, -2, -5);
        menu(32); // pilot profile, soft keys Back / Delete
        assertEquals("Delete", field(live(), "hint"));
        k(-7);
        Object question = field(menu(31), "daysLabel"); // delete this pilot? No / Yes, on one line that fits the screen
        assertTrue((Integer) call(field(game(), "font"), "stringWidth", question) <= current().getWidth());
        k(-5);
        menu(32);
        k(-7);
        menu(31);
        k(-2, -5);
        nameToMainMenu("Bob");
        assertEquals("Bob", field(game(), "playerName"));
        pick(2);
        menu(26); // the cup starts again at the difficulty choice
    }

    @Test public void aboutEndsWithTheSuiteVersionAndExitEndsTheMidlet() throws Exception {
        firstLaunch("Ace");
        String version = midlet().getAppProperty("MIDlet-Version");
        assertNotNull(version);
        pick(5);
        Object about = menu(15);
        String[] lines = (String[]) field(field(about, "optionMenu"), "lines");
        assertTrue(Arrays.toString(lines), lines[lines.length - 1].trim().endsWith(version));
        k(-6);
        pick(6);
        until("midlet destroyed", () -> midlet() == null);
    }

    @Test public void nameSettingAndCupInProgressAreReadBackAfterRestart() throws Exception {
        firstLaunch("Ace");
        pick(2);
        menu(26);
        k(-2, -5); // a cup on the second difficulty
        menu(20);
        k(-6);
        pick(4);
        menu(14);
        k(-2, -5); // vibration off
        menu(14);
        restart();
        pastSplash(true);
        menu(6); // no name form: the save is there
        assertEquals("Ace", field(game(), "playerName"));
        assertFalse("vibration off kept", (Boolean) field(game(), "vibrateOn"));
        pick(2);
        menu(20); // the cup resumes, no difficulty question
        assertEquals(1, get("unnamed.GameScreen", "progress"));
    }
}
