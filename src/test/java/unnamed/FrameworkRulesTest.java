/*
 * Checks framework rules in two ways. Event, ResourceFile and HudManager are tested as plain
 * classes from the test classpath. Menu lists, routing, Sprite and the font are tested inside the
 * running emulator, where they are reached by reflection through Emu's cls, field and call,
 * because the emulator loads its own copies of the classes. betweenFrames holds the canvas lock
 * while the test changes game objects, so the game loop cannot draw a frame halfway through a
 * change. tearDown stops the emulator after every test.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emu.*;
import java.io.DataInputStream;
import java.lang.reflect.Array;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.Arrays;
import java.util.concurrent.Callable;
import javax.microedition.lcdui.Image;
import org.junit.*;

/** Rules the jobs rest on: Event, event routing, ResourceFile, HudManager countdown, Background list,
 *  Sprite parts, glyph widths. */
public class FrameworkRulesTest {
    @After public void tearDown() throws Exception { stop(); }

    /**
     * Passes null through so that a missing entry from ResourceFile.read can be compared as null.
     */
    private static String str(byte[] b) { return b == null ? null : new String(b, StandardCharsets.UTF_8); }

    @Test public void eventJoinsAndReadsLines() {
        // Parts are joined with a newline between them, so the empty last part leaves the data
        // ending in a newline.
        byte[] data = Event.join(new byte[][] {"12".getBytes(), "ab".getBytes(), "".getBytes()});
        assertEquals("12\nab\n", str(data));
        Event e = Event.create("cup", new byte[][] {"12".getBytes(), "ab".getBytes()});
        assertEquals(2, e.code);
        assertEquals("cup", e.tag);
        assertEquals("no route", "", e.target());
        // readInt parses the first line "12"; readString takes the next, and after the last line
        // readLine gives null.
        assertEquals(12, e.readInt());
        assertEquals("ab", e.readString());
        assertNull(e.readLine());
        // The route lists the hops in order: target() is the first hop still remaining, and
        // consume() drops it.
        Event r = new Event(2, "t", "a\n".getBytes(), new String[] {"one", "two"});
        assertEquals("a", str(r.readLine()));
        assertNull("no empty last line", r.readLine());
        assertEquals("one", r.target());
        r.consume();
        assertEquals("two", r.target());
    }

    /**
     * Built from the emulator loader's Event class, so the running game can take it; an Event of
     * the test's own class would be a different type there. With no route given, the route is
     * null.
     */
    private static Object event(String tag, String data, String... route) throws Exception {
        return cls("unnamed.Event").getConstructor(int.class, String.class, byte[].class, String[].class)
                .newInstance(2, tag, data.getBytes(), route.length == 0 ? null : route);
    }

    @Test public void eventsGoByRouteToTheScreenElseToOnUnhandled() throws Exception {
        Object menu = firstLaunch("rules");
        // The tag does not match, yet the route "cup" brings the data "14" to the cup screen,
        // which moves to state 14 as the same object.
        call(current(), "post", event("other", "14", "cup")); // route "cup", whatever the tag
        until("routed to the menu's onEvent", () -> cupState() == 14);
        assertSame("same screen, new state", menu, live());
        // This event has no route and carries the game's cupId tag. The cup screen is removed
        // right after it is posted, and the test then expects a new screen in state 7, not the old
        // one.
        call(current(), "post", event((String) get("unnamed.GameScreen", "cupId"), "7")); // no route
        call(current(), "removeByName", "cup");
        until("onUnhandled opens a new menu screen in state 7", () -> cupState() == 7 && live() != menu);
    }

    @Test public void resourceFileReadsWholeEntriesAndNullForUnknown() throws Exception {
        ResourceFile rf = new ResourceFile("/zz.dat");
        // The expected text comes straight from the T0= line of strings.txt, whose key is stored
        // in the pack with a trailing '#'.
        String t0 = Files.readAllLines(Paths.get("src/pack/strings.txt")).stream()
                .filter(l -> l.startsWith("T0=")).findFirst().get().substring(3).trim();
        assertEquals(t0, str(rf.read("T0#")));
        byte[] pack = Files.readAllBytes(Paths.get(getClass().getResource("/zz.dat").toURI()));
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/zz.dat"));
        // Walks the index: skips partSize, then keeps the size and name of the last entry and
        // skips each type int.
        in.readInt();
        int n = in.readInt(), size = 0;
        String name = null;
        for (int i = 0; i < n; i++) { size = in.readInt(); name = in.readUTF(); in.readInt(); }
        in.close();
        // The entries' bytes are stored in index order, so the last entry fills the final size
        // bytes of the file.
        assertArrayEquals("last entry: the pack's last bytes", Arrays.copyOfRange(pack, pack.length - size, pack.length), rf.read(name));
        // Returns at most 100 bytes per read, so loadResourceFrom must keep reading until it has
        // the whole entry.
        java.io.InputStream slow = new java.io.FilterInputStream(getClass().getResourceAsStream("/zz.dat")) {
            @Override public int read(byte[] b, int off, int len) throws java.io.IOException { return super.read(b, off, Math.min(len, 100)); }
        };
        assertArrayEquals("from a stream giving 100 bytes a read", rf.read(name), rf.loadResourceFrom(name, slow));
        assertNull(rf.read("no such entry"));
    }

    @Test public void countdownStopsAtZero() throws Exception {
        HudManager h = HudManager.createCountdown(40);
        assertEquals("created stopped", 40, h.getTime());
        h.resume();
        Thread.sleep(100);
        // The countdown runs out within the 100 ms sleep and reads 0, not a negative value;
        // pausing keeps it at 0.
        assertEquals(0, h.getTime());
        h.pause();
        assertEquals(0, h.getTime());
    }

    @Test public void listWrapsRound() throws Exception {
        Object list = field(firstLaunch("rules"), "optionMenu");
        // wrappedRows holds one entry per item, so last is the highest selectable index.
        int last = ((Object[]) field(list, "wrappedRows")).length - 1;
        key(-1);
        until("up from the first item: the last", () -> (Integer) call0(list) == last);
        key(-2);
        until("down from the last item: the first", () -> (Integer) call0(list) == 0);
        betweenFrames(() -> call(list, "startOpening", true));
        until("a second slide-in on the list ends", () -> (Integer) call0(list) == 0);
        int[] b = (int[]) field(list, "listBounds");
        int h = (Integer) call(field(current(), "font"), "getHeight");
        for (int spacing : new int[] {30, 1, 12}) { // spacing changed while the list is shown
            betweenFrames(() -> call(list, "setLineSpacing", spacing));
            // One line takes the font height plus the spacing. For example, if b[3] is 100 and h
            // is 12, spacing 30 fits 100 / 42 = 2 lines, capped at the number of items.
            int fit = Math.min(b[3] / (h + spacing), last + 1);
            assertEquals("scroll bar's line count", fit, field(list, "visibleLineCount"));
            assertEquals("lines shown", fit, (Integer) field(list, "lineSpan") - (Integer) field(list, "partialLines"));
        }
        // The first item spans 3 lines, so the list needs visibleLineCount + 1 lines, one more
        // than the view holds.
        String[] items = new String[(Integer) field(list, "visibleLineCount") - 1]; // one line more than fit
        Arrays.fill(items, "x");
        items[0] = "a\nb\nc";
        betweenFrames(() -> {
            call(list, "setItems", items, b, field(list, "listScrollBounds"), true);
            // Pressing down once per remaining item reaches the last item, which scrolls the first
            // item's top line out of view.
            for (int i = 1; i < items.length; i++) call(list, "handleInput", new int[] {-2});
            assertEquals("first item's top line scrolled off", 1, field(list, "partialLines"));
            return call(list, "startOpening", true);
        });
        // After a slide-in over a list cut at the top, the selection must stay on the last item.
        until("slide-in from a first item cut at the top ends", () -> (Integer) call0(list) == items.length - 1);
        betweenFrames(() -> call(list, "setItems", new String[] {"p\nq", "r"}, b, field(list, "listScrollBounds"), true));
        assertEquals("no line cut from a list that fits", 0, field(list, "partialLines"));
    }

    @Test public void spritePartsAndGlyphWidthsAreDrawnAsMeasured() throws Exception {
        startGame();
        // Waiting for the sound question means the screen and its resources are loaded before
        // loadSprite runs.
        until("sound question", 9000, () -> cupState() == 1);
        Object screen = current(), img = call(screen, "loadSprite", "sl"), frames = Array.newInstance(cls("unnamed.Sprite2"), 2);
        Array.set(frames, 0, img);
        Array.set(frames, 1, img);
        // Sprite loads through this static loader, so it is set on the emulator's Sprite class,
        // not on the test's copy.
        cls("unnamed.Sprite").getMethod("setLoader", cls("unnamed.GameScreen")).invoke(null, screen);
        Object sprite = cls("unnamed.Sprite").getConstructor(String.class, String.class, byte.class, boolean.class, int.class)
                .newInstance("airGate", "airGate", (byte) 0, false, 1);
        set(sprite, "frameSprites", frames); // one frame: two parts cut from the second stacked image
        set(sprite, "rects", new int[][] {{0, (Integer) field(img, "height"), 4, 1}});
        set(sprite, "parts", new int[][][] {{{0, 0, 0, 0}, {0, 0, 1, 0}}});
        set(sprite, "frameInfo", new int[][][] {{{0, 0, 0, 0, 0, 0, 0}}});
        Image out = Image.createImage(4, 2);
        call(sprite, "draw", out.getGraphics(), (byte) 0);
        int[] px = new int[2];
        // Reads column 0 of both output rows; masking with 0xffffff drops the alpha byte before
        // the comparison.
        out.getRGB(px, 0, 1, 0, 0, 1, 2);
        assertArrayEquals("both parts show the image's rows", new int[] {0x28508c, 0x28508c}, new int[] {px[0] & 0xffffff, px[1] & 0xffffff});
        Object font = field(screen, "font"); // glyph sheet: a space is measured as drawn, with glyph 0's width
        // A glyph table with glyph 0 of width 9 makes each of the 3 characters in "! !" 9 wide: 3
        // × 9 = 27.
        assertEquals(27, betweenFrames(() -> {
            call(font, "load", null, false, new ResourceFile("/zz.dat").read("sl"), new int[][] {{0, 0, 9}}, 15, 1);
            return call(font, "stringWidth", "! !");
        }));
    }

    /** Runs r between two frames: the game loop takes the canvas lock at the top of each frame. */
    private static Object betweenFrames(Callable<Object> r) throws Exception {
        // The game loop stays blocked at the top of its next frame for as long as the lock is
        // held, which covers both the sleep and r.
        synchronized (current()) {
            Thread.sleep(200);
            return r.call();
        }
    }

    private static void set(Object o, String name, Object v) throws Exception {
        // getDeclaredField looks only at the object's own class, unlike field, so this sets fields
        // that the class itself declares.
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, v);
    }

    /**
     * Wraps getSelected so it can be used inside until's BooleanSupplier, which cannot throw
     * checked exceptions.
     */
    private static Object call0(Object list) {
        try { return call(list, "getSelected"); } catch (Exception e) { throw new AssertionError(e); }
    }
}
