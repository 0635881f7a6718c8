package unnamed;

import static org.junit.Assert.*;
import org.junit.*;

/** Rules the races rest on (pure classes, the test's own copy): a gate's crossing order, direction
 *  and pylon checks (Flight), and the step shortened at the map's edge (MovingObject.move). */
public class RaceRulesTest {
    @After public void tearDown() throws Exception { Emu.stop(); }

    /** A plane of radius 3 (the race's Turntable) at x, z; tilt on angles[2]. */
    private static Turntable plane(int x, int z, int tilt) {
        Turntable t = new Turntable(null, null);
        t.position = new int[] {x, 0, z};
        // The trail's only point is the position array itself, so later writes to position also
        // move that point.
        t.trail = new int[][] {t.position};
        t.angles[2] = tilt;
        return t;
    }

    /** A two-pylon gate at (100, 100), 60 apart along x, flown through along z. */
    private static Flight gate(int pattern, int direction) {
        Flight f = new Flight((byte) 0, new int[] {100, 0, 100});
        f.layout(60, 0);
        f.setPattern((byte) pattern);
        f.direction = (byte) direction;
        return f;
    }

    /** Flies the plane from z0 to z1 through the gate's middle, tracking each step as the race does. */
    private static int fly(Flight f, int z0, int z1, int tilt) {
        Turntable t = plane(100, z0, tilt);
        // Steps of 4 toward z1. z1 - z0 must be a multiple of 4 or the loop never ends; 40 to 160
        // is 120.
        for (int z = z0; z != z1; z += Integer.signum(z1 - z0) * 4) {
            t.position[2] = z;
            // Strokes are recorded only while the plane touches the gate, as in the race.
            if (f.isTouching(t)) f.trackStroke(t);
        }
        return f.checkResult(t);
    }

    @Test public void gateChecksOrderDirectionAndPylons() {
        assertEquals("regions crossed in the pattern's order: ok", 4, fly(gate(0, 0), 40, 160, 0));
        assertEquals("the other way round: wrong order", 5, fly(gate(0, 0), 160, 40, 0));
        assertEquals("pattern 1 wants the other way", 4, fly(gate(1, 0), 160, 40, 0));
        // A gate never flown through gives the same 5 as a wrong order.
        assertEquals("not flown through: wrong order", 5, gate(0, 0).checkResult(plane(100, 40, 0)));
        assertEquals("tilt-left gate flown level: wrong direction", 9, fly(gate(0, 1), 40, 160, 0));
        assertEquals("tilt-left gate flown banked 75", 4, fly(gate(0, 1), 40, 160, 75));
        assertEquals("level gate flown banked 75", 8, fly(gate(0, 3), 40, 160, 75));
        Flight g = gate(0, 0);
        // z 92 and 108 lie on either side of the gate's z 100; 3 means in order so far, 4 means
        // finished.
        assertEquals("first of two regions: in order", 3, g.trackStroke(plane(100, 92, 0)));
        assertEquals("second: finished", 4, g.trackStroke(plane(100, 108, 0)));
        assertEquals("one-region order: finished at once", 4, gate(10, 0).trackStroke(plane(100, 92, 0)));

        Flight f = gate(0, 0);
        f.resetCounters();
        assertEquals("through the middle no pylon is hit", -1, f.claimAnchor(plane(100, 100, 0)));
        // The pylons stand 30 either side of x 100, at 70 and 130; x 128 is next to the right one.
        assertEquals("right pylon hit", 1, f.claimAnchor(plane(128, 100, 0)));
        // Counts are cleared only by resetCounters, so this second hit on the right pylon gives
        // -1.
        assertEquals("a pylon counts once", -1, f.claimAnchor(plane(130, 100, 0)));
        assertEquals("left pylon hit", 0, f.claimAnchor(plane(74, 100, 0)));
    }

    @Test public void moveShortensTheStepAtTheBoundsEdge() {
        MovingObject o = new MovingObject();
        // Bounds are min x, min z, width, depth: -10 + 110 gives the right edge at 100.
        o.bounds = new int[] {-10, 0, 110, 100}; // x -10..100, z 0..100
        o.speed = -6; // the plane flies along -(sin h, cos h): heading 270 is +x
        o.position = new int[] {50, 0, 50};
        o.angles[1] = 270;
        o.move();
        // Speed -6 at heading 270 moves x forward by 6: 50 to 56.
        assertArrayEquals("inside: the whole step", new int[] {56, 0, 50}, o.position);
        o.position[0] = 97;
        o.move();
        assertArrayEquals("stops on the right edge", new int[] {100, 0, 50}, o.position);
        // 97 + 6 would give 103; the step is cut to the 3 that fits, and delta records 3.
        assertEquals(3, o.delta[0]);
        o.move();
        assertEquals("stays there", 100, o.position[0]);
        o.angles[1] = 90;
        o.position[0] = -7;
        o.move();
        // -7 - 6 would give -13; clamped to -10.
        assertEquals("left edge", -10, o.position[0]);
        o.angles[1] = 0;
        o.position[2] = 4;
        o.move();
        // Heading 0 has no x part, so x stays at -10; z 4 - 6 would give -2, clamped to 0, a delta
        // of -4.
        assertArrayEquals("top edge", new int[] {-10, 0, 0}, o.position);
        assertEquals(-4, o.delta[2]);
        o.angles[1] = 180;
        o.position[2] = 98;
        o.move();
        // 98 + 6 would give 104; clamped to 100.
        assertEquals("bottom edge", 100, o.position[2]);
    }
}
