package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emu.*;
import java.io.DataInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.Arrays;
import org.junit.*;

/** Rules the jobs rest on: Event, event routing, ResourceFile, HudManager countdown, Background list wrap. */
public class FrameworkRulesTest {
    @After public void tearDown() throws Exception { stop(); }

    private static String str(byte[] b) { return b == null ? null : new String(b, StandardCharsets.UTF_8); }

    @Test public void eventJoinsAndReadsLines() {
        byte[] data = Event.join(new byte[][] {"12".getBytes(), "ab".getBytes(), "".getBytes()});
        assertEquals("12\nab\n", str(data));
        Event e = Event.create("cup", new byte[][] {"12".getBytes(), "ab".getBytes()});
        assertEquals(2, e.code);
        assertEquals("cup", e.tag);
        assertEquals("no route", "", e.target());
        assertEquals(12, e.screenId());
        assertEquals("ab", e.readTag());
        assertNull(e.readLine());
        Event r = new Event(2, "t", "a\n".getBytes(), new String[] {"one", "two"});
        assertEquals("a", str(r.readLine()));
        assertNull("no empty last line", r.readLine());
        assertEquals("one", r.target());
        r.consume();
        assertEquals("two", r.target());
    }

    private static Object event(String tag, String data, String... route) throws Exception {
        return cls("unnamed.Event").getConstructor(int.class, String.class, byte[].class, String[].class)
                .newInstance(2, tag, data.getBytes(), route.length == 0 ? null : route);
    }

    @Test public void eventsGoByRouteToTheScreenElseToOnUnhandled() throws Exception {
        Object menu = firstLaunch("rules");
        call(current(), "post", event("other", "14", "cup")); // route "cup", whatever the tag
        until("routed to the menu's onEvent", () -> cupState() == 14);
        assertSame("same screen, new state", menu, live());
        call(current(), "post", event((String) get("unnamed.GameScreen", "cupId"), "7")); // no route
        call(current(), "removeByName", "cup");
        until("onUnhandled opens a new menu screen in state 7", () -> cupState() == 7 && live() != menu);
    }

    @Test public void resourceFileReadsWholeEntriesAndNullForUnknown() throws Exception {
        ResourceFile rf = new ResourceFile("/zz.dat");
        String t0 = Files.readAllLines(Paths.get("src/pack/strings.txt")).stream()
                .filter(l -> l.startsWith("T0=")).findFirst().get().substring(3).trim();
        assertEquals(t0, str(rf.read("T0#")));
        byte[] pack = Files.readAllBytes(Paths.get(getClass().getResource("/zz.dat").toURI()));
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/zz.dat"));
        in.readInt();
        int n = in.readInt(), size = 0;
        String name = null;
        for (int i = 0; i < n; i++) { size = in.readInt(); name = in.readUTF(); in.readInt(); }
        in.close();
        assertArrayEquals("last entry: the pack's last bytes", Arrays.copyOfRange(pack, pack.length - size, pack.length), rf.read(name));
        java.io.InputStream slow = new java.io.FilterInputStream(getClass().getResourceAsStream("/zz.dat")) {
            @Override public int read(byte[] b, int off, int len) throws java.io.IOException { return super.read(b, off, Math.min(len, 100)); }
        };
        assertArrayEquals("from a stream giving 100 bytes a read", rf.read(name), rf.loadResourceFrom(name, slow));
        assertNull(rf.read("no such entry"));
    }

    @Test public void countdownStopsAtZero() throws Exception {
        HudManager h = HudManager.createCountdown(40);
        assertEquals("created stopped", 40, h.getElapsed());
        h.resume();
        Thread.sleep(100);
        assertEquals(0, h.getElapsed());
        h.pause();
        assertEquals(0, h.getElapsed());
    }

    @Test public void listWrapsRound() throws Exception {
        Object list = field(firstLaunch("rules"), "optionMenu");
        int last = ((Object[]) field(list, "wrappedRows")).length - 1;
        key(-1);
        until("up from the first item: the last", () -> (Integer) call0(list) == last);
        key(-2);
        until("down from the last item: the first", () -> (Integer) call0(list) == 0);
    }

    private static Object call0(Object list) {
        try { return call(list, "getSelected"); } catch (Exception e) { throw new AssertionError(e); }
    }
}
