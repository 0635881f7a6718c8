/*
 * Drives the running game through the emulator to test Storage and the name form. Each test calls
 * startGame for a fresh in-memory record store, and tearDown stops the game afterwards. The prefs
 * test queues puts and removes, commits them, and reloads, then makes the PRMS store report no
 * free space to check that a failed write keeps the old value. The score test (mode 1, BRMS)
 * checks values read from the store on demand. The name test types refused names into the form's
 * TextField before a valid five-letter name.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emu.*;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import javax.microedition.rms.RecordStore;
import org.microemu.RecordStoreManager;
import org.junit.*;

/** The rules under jobs 3 and 11: Storage's queue / commit / reload, and LoadScreen's name checks. */
public class StorageAndNameTest {
    @After public void tearDown() throws Exception { stop(); }

    /**
     * Opens the store, creating it if missing, and closes it in finally so each count leaves no
     * handle open.
     */
    static int records(String store) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, true);
        try { return rs.getNumRecords(); } finally { rs.closeRecordStore(); }
    }

    @Test public void prefsQueueWritesAndDeletesUntilCommitAndReloadReadsThemBack() throws Exception {
        startGame(); // fresh in-memory RMS; the test's own Storage copy is then resynced with it
        Storage s = Storage.open((byte) 0);
        s.reload();
        // Modes 0 and 2 give one shared instance, so reloading s also covers the mode-2 view.
        assertSame(s, Storage.open((byte) 2));
        assertNull(s.getString("t1.none"));
        // Integer.MIN_VALUE is what getInt gives both for a missing key and, below, for a value
        // that is not a number.
        assertEquals(Integer.MIN_VALUE, s.getInt("t1.none"));
        s.putString("t1.a", "x");
        s.putInt("t1.n", 42);
        assertNull("queued, not yet visible", s.getString("t1.a"));
        s.commit();
        assertEquals("x", s.getString("t1.a"));
        assertEquals(42, s.getInt("t1.n"));
        assertEquals("not a number", Integer.MIN_VALUE, s.getInt("t1.a"));
        // Taken after the first commit; overwriting a key must keep this count, and removing t1.a
        // must lower it by exactly one.
        int n = records("PRMS");
        s.putString("t1.a", "y");
        s.putString("t1.a", "z");
        s.remove("t1.none"); // unknown key: skipped, the writes still land
        s.commit();
        assertEquals("one record per key", n, records("PRMS"));
        s.reload();
        assertEquals("z", s.getString("t1.a"));
        assertEquals(42, s.getInt("t1.n"));
        s.remove("t1.a");
        // A queued delete, like a queued put, changes nothing readable before commit.
        assertEquals("delete queued", "z", s.getString("t1.a"));
        s.commit();
        assertNull(s.getString("t1.a"));
        s.reload();
        assertNull("deleted from the store", s.getString("t1.a"));
        assertEquals(42, s.getInt("t1.n"));
        assertEquals(n - 1, records("PRMS"));

        RecordStore rs = RecordStore.openRecordStore("PRMS", true); // the store Storage opens: made full
        Field f = rs.getClass().getDeclaredField("recordStoreManager");
        f.setAccessible(true);
        Object m = f.get(rs);
        // The proxy reports zero available size and forwards every other call to the original
        // manager m.
        f.set(rs, Proxy.newProxyInstance(RecordStoreManager.class.getClassLoader(), new Class<?>[] { RecordStoreManager.class },
                (p, method, a) -> method.getName().equals("getSizeAvailable") ? 0 : method.invoke(m, a)));
        s.putInt("t1.n", 43);
        s.commit();
        // The real manager goes back before the checks, so the reload below reads the store
        // normally.
        f.set(rs, m);
        assertEquals("the add failed: the old value kept", 42, s.getInt("t1.n"));
        s.reload();
        assertEquals(42, s.getInt("t1.n"));
    }

    @Test public void scoreStoreReadsValuesFromTheRecordStoreOnDemand() throws Exception {
        startGame();
        Storage b = Storage.open((byte) 1);
        b.reload();
        assertNotSame(b, Storage.open((byte) 0));
        b.putBytes("t1.k", new byte[] { 1, 2, 3 });
        // Before commit the store holds no record for the key, so null comes back.
        assertNull(b.readValue("t1.k", true));
        b.commit();
        assertArrayEquals(new byte[] { 1, 2, 3 }, b.readValue("t1.k", true));
        b.putBytes("t1.k", new byte[] { 4 });
        b.commit();
        b.reload(); // keys only: the value comes from the store
        assertArrayEquals(new byte[] { 4 }, b.readValue("t1.k", false));
        assertArrayEquals(new byte[] { 4 }, b.readValue("t1.k", true));
        assertNull(b.readValue("t1.none", true));
        assertNull("mode 1 gives no strings", b.getString("t1.k"));
        assertEquals(1, records("BRMS"));
    }

    @Test public void nameFormRefusesEmptyNullSpacedAndLongNamesAndAcceptsFiveLetters() throws Exception {
        startGame();
        Object game = current();
        pastSplash(true);
        until("name form", () -> current() instanceof Form);
        Form form = (Form) current();
        TextField field = (TextField) form.get(0);
        // After each refusal, No empties the field, so the next bad name is typed into an empty
        // field; six letters is one too many.
        for (String bad : new String[] { "", "   ", "null", " NuLL ", "a b", "abcdef" }) {
            type(bad);
            command("Yes");
            assertSame("refused [" + bad + "]", form, current());
            command("No");
            assertEquals("No clears the field", "", field.getString());
        }
        // After every refusal the name is still the default.
        assertEquals("Pilot", field(game, "playerName"));
        type("abcde");
        command("Yes");
        assertSame(game, current());
        assertEquals("abcde", field(game, "playerName"));
        menu(9); // on to the hangar
    }
}
