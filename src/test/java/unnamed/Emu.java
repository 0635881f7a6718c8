package unnamed;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import org.microemu.*;
import org.microemu.app.*;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.util.*;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.*;
import org.microemu.device.ui.CommandUI;
import org.microemu.log.*;
import org.microemu.util.MemoryRecordStoreManager;

/** MicroEmulator 2.0.4 headless in the test JVM; one emulator per JVM, shared by all test classes. */
public final class Emu {
    private static Common common;
    /**
     * Casting a MIDlet object to the test's own class of that name fails, so game objects are
     * reached through reflection and cls().
     */
    private static ClassLoader loader; // the emulator's loader of the MIDlet classes (not the test's!)

    /** Fresh install (empty RMS) + launch. Args as on MicroEmulator's command line: ("--propertiesjad",
     *  "x.jad", "pkg.TheMIDlet") = class from the test classpath, or ("suite.jar") / ("suite.jad"). */
    public static MIDlet start(String... args) throws Exception {
        for (String a : args) // a missing JAD is only logged and the previous one stays in effect
            if (a.matches(".*\\.(jad|jar|MF)") && !new File(a).exists()) throw new AssertionError("missing " + a);
        // Set before the Headless emulator is first created below.
        System.setProperty("java.awt.headless", "true");
        stop();
        if (common == null) {
            Logger.removeAllAppenders(); // INFO+ (incl. the MIDlet's System.out), no call locations
            Logger.addAppender(e -> { if (e.getLevel() > LoggingEvent.DEBUG) System.out.println("[emu] " + e.getMessage()); });
            // Headless keeps its Common in a private field; it is built once and reused for every
            // start.
            Field f = Headless.class.getDeclaredField("emulator");
            f.setAccessible(true);
            common = (Common) f.get(new Headless());
            MIDletThread.graceTerminationPeriod = 500; // then destroyed MIDlets' threads get interrupted
        }
        // "--rms memory" keeps record stores in memory, and deleteStores() empties them for a
        // fresh install.
        List<String> p = new ArrayList<>(Arrays.asList("--rms", "memory"));
        p.addAll(Arrays.asList(args));
        common.initParams(p, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        ((MemoryRecordStoreManager) common.getRecordStoreManager()).deleteStores();
        return restart();
    }

    /** Fresh install of the game (empty RMS) and launch, with the suite's properties from game.jad. */
    public static MIDlet startGame() throws Exception {
        return start("--propertiesjad", new File(Emu.class.getResource("/game.jad").toURI()).getPath(), "com.al.redbull.SPMIDlet");
    }

    /** Stops if running and relaunches the suite: new class loader (statics reset), RMS kept. */
    public static MIDlet restart() throws Exception {
        stop();
        common.initMIDlet(true);
        // A null here means the emulator's Launcher came up in place of the game.
        if (midlet() == null) throw new AssertionError("MIDlet did not start (see [emu] log)");
        // Each restart uses a new loader, so cls() must use the one taken here.
        loader = midlet().getClass().getClassLoader();
        flush();
        return midlet();
    }

    /** destroyApp(true) unless already destroyed, then waits for the MIDlet's threads to end. */
    public static void stop() throws Exception {
        if (midlet() != null) MIDletBridge.getMIDletAccess().destroyApp(true);
        // Waits at most about 5 s, then goes on without failing.
        for (int ms = 0; MIDletThread.hasRunningThreads(null) && ms < 5000; ms += 10) Thread.sleep(10);
    }

    /** Interruption the way MicroEmulator does it (window iconified): pauseApp() ... startApp(). */
    public static void pause() { MIDletBridge.getMIDletAccess().pauseApp(); }
    public static void resume() throws Exception { MIDletBridge.getMIDletAccess().startApp(); flush(); }

    /** The running MIDlet; null once stopped or after notifyDestroyed (the emulator's Launcher runs then). */
    public static MIDlet midlet() {
        MIDlet m = MIDletBridge.getCurrentMIDlet();
        // The Launcher counts as no MIDlet.
        return m instanceof Launcher ? null : m;
    }

    private static DisplayAccess da() {
        if (midlet() == null) throw new AssertionError("MIDlet not running");
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    public static Displayable current() { return da().getCurrent(); }

    /** Waits until the event thread has handled the queued events and 2 rounds of events they posted
     *  (commandAction -> setCurrent -> show/hideNotify). Effects of the game's own thread need until(). */
    public static void flush() throws Exception {
        // Three rounds: the queued events, then two rounds of events they post.
        for (int round = 0; round < 3; round++) {
            MIDlet m = midlet();
            if (m == null) return; // destroyed: its event thread is gone
            CountDownLatch done = new CountDownLatch(1);
            // callSerially runs after the events already queued, so the latch opens once they are
            // handled.
            da().getDisplay().callSerially(done::countDown);
            // Stops waiting if the MIDlet is destroyed or replaced; fails after about 5 s.
            for (int ms = 0; !done.await(10, TimeUnit.MILLISECONDS) && midlet() == m; ms += 10)
                if (ms > 5000) throw new AssertionError("event thread stuck");
        }
    }

    /** MIDP key codes: -1..-4 up/down/left/right, -5 fire, -6/-7 soft keys, '0'..'9', '*', '#'. */
    public static void press(int key) throws Exception { da().keyPressed(key); flush(); }
    public static void release(int key) throws Exception { da().keyReleased(key); flush(); }
    /**
     * No release if the press ended the MIDlet, as da() would then throw.
     */
    public static void key(int key) throws Exception { press(key); if (midlet() != null) release(key); }

    /** Inserts text at the caret of the shown TextBox / focused TextField (the emulator's Ctrl+V path;
     *  silently ignored if nothing is focused or maxSize would be exceeded). */
    public static void type(String text) throws Exception {
        ((J2SEInputMethod) DeviceFactory.getDevice().getInputMethod()).clipboardPaste(text);
        flush();
    }

    /** Fires the current screen's command with this label, on the event thread. */
    public static void command(String label) throws Exception {
        DisplayAccess a = da();
        Displayable d = a.getCurrent();
        // Labels must match exactly; the first match is fired.
        for (Object ui : a.getCurrentUI().getCommandsUI()) {
            Command c = ((CommandUI) ui).getCommand();
            if (!c.getLabel().equals(label)) continue;
            // Fired on the event thread, as a real soft key would be, with the screen read before
            // the call.
            a.getDisplay().callSerially(() -> a.commandAction(c, d));
            flush();
            return;
        }
        throw new AssertionError("no command " + label + " on " + d);
    }

    /** Polls (max 5 s) until the condition holds: the game loop runs on its own thread. */
    public static void until(String what, BooleanSupplier cond) throws Exception { until(what, 5000, cond); }

    public static void until(String what, long ms, BooleanSupplier cond) throws Exception {
        // The condition is checked before the first sleep. The timeout message carries cupState().
        for (long end = System.currentTimeMillis() + ms; !cond.getAsBoolean(); Thread.sleep(10))
            if (System.currentTimeMillis() > end) throw new AssertionError("timeout waiting for " + what + " (state " + cupState() + ")");
    }

    /** A MIDlet class as the emulator runs it; the test's compile-time copy is a different class! */
    public static Class<?> cls(String name) {
        // initialize=true runs static initialisers in the emulator's loader, not the test's.
        try { return Class.forName(name, true, loader); } catch (ClassNotFoundException e) { throw new AssertionError(e); }
    }

    /** A public static field of a MIDlet class, e.g. get("unnamed.GameScreen", "week"). */
    public static Object get(String cls, String field) {
        try { return cls(cls).getField(field).get(null); } catch (ReflectiveOperationException e) { throw new AssertionError(e); }
    }

    /** The emulator's screen buffer as last painted (176x220 on the default device). */
    public static BufferedImage screen() {
        return (BufferedImage) ((J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage()).getImage();
    }

    /** A field of a game object (private and inherited ones too). */
    public static Object field(Object o, String name) {
        // Searches from the object's class upward; a subclass field shadows an inherited one of
        // the same name.
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass())
            try { Field f = c.getDeclaredField(name); f.setAccessible(true); return f.get(o); }
            catch (NoSuchFieldException e) { } catch (IllegalAccessException e) { throw new AssertionError(e); }
        throw new AssertionError("no field " + name);
    }

    /** Calls a method of a game object (private and inherited ones too) by name and argument count. */
    public static Object call(Object o, String name, Object... args) throws Exception {
        // Only name and argument count are compared, so the first overload with that count wins.
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass())
            for (java.lang.reflect.Method m : c.getDeclaredMethods())
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    // a method handle, as Method.invoke's generated accessor (after ~15 calls) fails in the MIDlet loader
                    java.lang.invoke.MethodHandle h = java.lang.invoke.MethodHandles.lookup().unreflect(m);
                    // Static methods take no receiver; only instance methods are bound to o.
                    if (!java.lang.reflect.Modifier.isStatic(m.getModifiers())) h = h.bindTo(o);
                    // Exceptions and Errors are rethrown as they are; any other Throwable is
                    // wrapped.
                    try { return h.invokeWithArguments(args); } catch (Exception | Error e) { throw e; } catch (Throwable t) { throw new RuntimeException(t); }
                }
        throw new AssertionError("no method " + name);
    }

    /** The live screen (the first of the game's live screens), or null while none is live. */
    public static Object live() {
        Displayable d = current();
        // Only the game's Canvas has liveScreens.
        if (!(d instanceof Canvas)) return null; // e.g. the name Form
        Vector<?> v = (Vector<?>) field(d, "liveScreens");
        return v.isEmpty() ? null : v.elementAt(0);
    }

    /** The live CupScreen's screenState, or -1 while another screen (or none) is live. */
    public static int cupState() {
        Object s = current() instanceof Canvas ? live() : null;
        // Compared by name because the class object from the emulator's loader differs from the
        // test's.
        return s != null && s.getClass().getName().equals("unnamed.CupScreen") ? (Integer) field(s, "screenState") : -1;
    }

    /** The CupScreen states that show a list; keys are ignored while its highlight slides in. */
    static final List<Integer> LISTS = Arrays.asList(1, 5, 6, 9, 12, 14, 19, 20, 26, 31);

    /** Waits (8 s) for CupScreen state st loaded and enabled, with its list settled; twice, a frame
     *  apart, as the state number is set just before the state's menu. Returns the screen. */
    public static Object menu(int st) throws Exception {
        // Ready means: in state st, fully loaded, header settled, and for list states the
        // highlight no longer moving.
        BooleanSupplier ready = () -> cupState() == st && (Integer) field(live(), "loadProgress") >= 100 && !(Boolean) field(live(), "headerSliding")
            && (!LISTS.contains(st) || !(Boolean) field(field(live(), "optionMenu"), "highlightAnimating"));
        until("menu state " + st, 8000, ready);
        // About one frame apart; both checks must pass, because the state number is set before its
        // menu.
        Thread.sleep(60);
        until("menu state " + st, 8000, ready);
        return live();
    }

    /** Keys, each one waited for until the game has taken it. */
    public static void k(int... codes) throws Exception {
        for (int code : codes) {
            key(code);
            // pressCount back at 0 means the game has taken the key. The MIDlet ending or leaving
            // the Canvas also ends the wait.
            if (midlet() != null)
                until("key taken", () -> midlet() == null || !(current() instanceof Canvas) || (Integer) field(current(), "pressCount") == 0);
        }
    }

    /** Launch (fresh or restart) through intro and sound question (yes/no) to the splash, then a key. */
    public static void pastSplash(boolean soundYes) throws Exception {
        until("sound question", 9000, () -> cupState() == 1);
        menu(1);
        // Down moves to "no".
        if (!soundYes) k(-2);
        k(-5);
        menu(2);
        k(-5);
    }

    /** From the name form: name accepted, hangar OK, plane confirmed, pilot profile Next: the main menu (returned). */
    public static Object nameToMainMenu(String name) throws Exception {
        until("name form", () -> current() instanceof Form);
        type(name);
        command("Yes");
        menu(9);
        k(-7);
        menu(12);
        k(-5);
        menu(30);
        k(-7);
        return menu(6);
    }

    /** Fresh install and launch, sound on, this pilot name: the main menu (returned). */
    public static Object firstLaunch(String name) throws Exception {
        startGame();
        pastSplash(true);
        return nameToMainMenu(name);
    }

    /** Waits for menu(st), moves the cursor down to item and fires it; returns the list. */
    public static Object choose(int st, int item) throws Exception {
        Object list = field(menu(st), "optionMenu");
        // Moves only downward; each step waits for the cursor to change before the next key.
        while ((Integer) field(list, "cursor") != item) {
            int c = (Integer) field(list, "cursor");
            key(-2);
            until("cursor moves", () -> (Integer) field(list, "cursor") != c);
        }
        key(-5);
        return list;
    }
}
