/*
 * Runs a gate race whose layout is one of two resource sets, picked by whether
 * GameScreen.levelIndex is even or odd, and shifted by a per-level offset. Apart from this layout,
 * the level behaves as GateRaceScreen does. loadGates fills the inherited gates, gateSlots,
 * gateSeq and dotPoints fields, and setup only steps loadProgress after the parent's setup.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A mini-level that loads one of two gate layouts and shifts it per level.
 */
public final class MiniLevelTwo extends GateRaceScreen {

    /**
     * Each row holds the x and z shifts for one levelIndex. Its eight rows cover levelIndex 0 to
     * 7, so a larger index throws when loadGates runs.
     */
    private int[][]     dotOffsets     = {
        {   0,    0},
        {   0, -200},
        {   0,    0},
        { -50,  -100},
        {   0,    0},
        {   0,    0},
        {   0,    0},
        {   0, -100}
    };

    /**
     * Constructs a new one.
     * @param name the scene name
     */
    public MiniLevelTwo (String name, GameLoopCanvas host, boolean flag) {
        super (name, host, flag);
    }

    public final void setup () {
        super.setup ();

        loadProgress = 20;

        loadProgress = 40;

        loadProgress = 60;

        loadProgress = 80;

        loadProgress = 100;
    }

    public final void loadGates () {
        // Each gatePath row is read as: column 0 the Flight type, columns 2 to 4 the position, and
        // columns 1 and 5 the values passed to layout. With levelIndex 3 the names end in "_1".
        int[][]     gatePath    =
            game.readIntGrid (
                    "mini2_path_" + GameScreen.levelIndex % 2);

        gateSeq = game.readIntGrid (
                    "mini2_seq_"  + GameScreen.levelIndex % 2);

        gates       = new Flight [gatePath.length];
        gateSlots   = new Flight [gateSeq.length];

        // Dots in every set are shifted by the same per-level offset as the gates, so they stay
        // lined up with them.
        dotPoints   = game.readIntCube ("mini2_dot_"  + GameScreen.levelIndex % 2);

        for (int i1 = 0; i1 < dotPoints.length; i1++)
            for (int i2 = 0; i2 < dotPoints [i1].length; i2++) {
            dotPoints [i1][i2][0] += dotOffsets [GameScreen.levelIndex][0];
            dotPoints [i1][i2][1] += dotOffsets [GameScreen.levelIndex][1];
        }

        // Only columns 2 and 4 are shifted, the x and z of the gate position. With levelIndex 3, x
        // gets -50 and z gets -100.
        for (int i = 0; i < gatePath.length; i++) {
            gatePath   [i][2] += dotOffsets [GameScreen.levelIndex][0];
            gatePath   [i][4] += dotOffsets [GameScreen.levelIndex][1];
        }

        for (int i = 0; i < gatePath.length; i++) {
            gates  [i]  =
                new Flight ((byte) gatePath [i][0], new int[]{
                            gatePath[i][2],
                            gatePath[i][3],
                            gatePath[i][4]});
            gates  [i].layout (gatePath [i][1], gatePath [i][5]);
            // The pattern comes from gateSeq row i, so gateSeq needs at least as many rows as
            // gatePath.
            gates  [i].setPattern ((byte) gateSeq [i][1]);
        }

        // Slots refer to gates by the index in gateSeq column 0, so one gate can fill several
        // slots.
        for (int i = 0; i < gateSlots.length; i++) {
            gateSlots [i]   = gates [gateSeq [i][0]];
        }
    }

    public final void dispose () {
        GameScreen.releaseNestedArrays (dotOffsets);
        dotOffsets = null;
        super.dispose ();
    }

    public final void pauseScene () {
        super.pauseScene ();
    }

    public final void resumeScene () {
        super.resumeScene ();
    }

    public final void onKeyPressed (int[] keys) {
        super.onKeyPressed (keys);
    }

    public final void onKeyReleased (int[] keys) {
        super.onKeyReleased (keys);
    }

    public final void onKeyHeld (int[] keys) {
        super.onKeyHeld (keys);
    }

    public final void onEvent (Event ev) {

    }

    public final void onUpdate() {
        super.onUpdate ();
    }

    public final void paintContent(Graphics g) {
        super.paintContent (g);
    }

    public final byte computeState () {
        return super.computeState ();
    }

    public final void onCommand (int action, String name) {
        super.onCommand (action, name);
    }

}
