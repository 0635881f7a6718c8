package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A timed mini-level: the plane has to reach the dots before the
 * countdown ends. The display shows the number of dots left.
 */
public final class MiniLevelOne extends GateRaceScreen {

    private Sprite2    counterBox;
    private Sprite2    dotIcon;
    private int         dotRadius     = 5;
    private int         timeLimit      = 30000; //milliseconds

    /**
     * One x and z shift per level, indexed by GameScreen.levelIndex, so levelIndex must stay
     * within 0-7.
     */
    private int[][]     dotOffsets     = {
        {   0,    0},
        { 100,    0},
        {   0, -100},
        {   0,  -50},
        {   0,    0},
        { 150,  100},
        {   0,    0},
        { 100,   50}
    };

    /**
     * Constructs a new one.
     * @param name the scene name
     */
    public MiniLevelOne (String name, GameLoopCanvas host, boolean flag) {
        super (name, host, flag);
    }

    public final void setup () {
        super.setup ();

        loadProgress = 20;

        // clockMs holds the time remaining here; starting at the full limit keeps the first
        // onUpdate from seeing the time as already out.
        clockMs = timeLimit;

        loadProgress = 40;

        loadProgress = 60;
        /* Counter box */
        counterBox = game.loadSpriteAt ("minigame_box", 1, 1);
        // The box sits 4 pixels below the timer box.
        counterBox.setPosition (timerBox.x,
                timerBox.y + timerBox.height + 4);

        dotIcon = game.loadSpriteAt ("path", 2, 1);
        // The dot icon is inset 4 pixels and centred vertically inside the box.
        dotIcon.setPosition (
            counterBox.x + 4, counterBox.y + (counterBox.height - dotIcon.height) / 2);

        loadProgress = 80;

        loadProgress = 100;

        
        // The dot count of the first dot set is the target; the level finishes when dotsCollected
        // reaches it.
        GameScreen.dotsTotal = dotPoints [0].length;
        GameScreen.dotsCollected = 0;

        // The plane is moved 40 units along x, facing -90 degrees.
        board.setPlanePosition (new int[]{
            plane.positionAt (0) + 40,
            plane.positionAt (1),
            plane.positionAt (2)}, -90);
    }

    public final void dispose () {
        if (counterBox  != null) {
            counterBox.release ();
            counterBox   = null;
        }
        if (dotIcon != null) {
            dotIcon.release ();
            dotIcon = null;
        }
        // dotOffsets is gone after this, so loadGates cannot run once the scene is disposed.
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

    public final void loadGates () {
        dotPoints   = game.readIntCube ("gate_dot_mini1");

        for (int i = 0; i < dotPoints [0].length; i++) {
            // Only the first dot set is shifted, e.g. level 1 moves every dot 100 units along x.
            dotPoints [0][i][0] += dotOffsets [GameScreen.levelIndex][0];
            dotPoints [0][i][1] += dotOffsets [GameScreen.levelIndex][1];
        }
    }

    public final void onUpdate () {
        if (isActive ()) {
            /* When the plane is out of time */
            if (clockMs <= 0) {
                // The time-out check runs before the remaining time is recomputed, so the finish
                // is seen one update after the time reaches zero.
                phase = 2; // finish this level
                return;
            }
            clockMs = timeLimit - clock.getTime ();

            /* Move and track the plane */
            steerPlane ();
            board.update ();

            /* Determine if any new offroad dot is reached */
            for (int i = 0; i < dotPoints [0].length; i++) {
                // Dots are stored as x,z pairs and widened to x,0,z; the visited flag keeps a dot
                // from counting again while the plane stays on it.
                if (Trig.circlesOverlap (new int[]{dotPoints[0][i][0], 0, 
                                                   dotPoints[0][i][1]},
                                         dotRadius,
                                         plane.position, plane.trailRadii[0]) &&
                    !board.pathVisited [0][i]){

                    /* Save each passed index */
                    board.setPathVisited (0, i, true);

                    /* Increment the count of offroad dots reached */
                    GameScreen.dotsCollected ++;

                    // Each dot counts once, so the count reaches the total exactly rather than
                    // passing it.
                    if (GameScreen.dotsCollected == GameScreen.dotsTotal)
                        phase = 2;
                }
            }

            /* Update elements */
            updateNeedleIndex ();
        }
    }

    public final void paintContent (Graphics g) {
        super.paintContent (g);

        if (isActive ()) {
            /* Draw counter box */
            counterBox.paint (g);
            dotIcon.paint (g);

            // Shows the dots still left, i.e. the total minus those reached.
            game.font.draw (g, "x", dotIcon.x + dotIcon.width + 5, dotIcon.y);
            /* Paint the number of dots left */
            game.font.draw (g, GameScreen.dotsTotal - GameScreen.dotsCollected + "",
                    dotIcon.x + dotIcon.width + 15,
                    dotIcon.y + (dotIcon.height - fontSet.getHeight ()) / 2);
        }
    }

    public final void drawTimer (Graphics g) {
        /* Blink the timer when less than 10 seconds remain */
        if (clockMs < 10000) {
            // Below 10 seconds the timer is drawn only when the remaining milliseconds are even,
            // which makes it blink.
            if ((int) clockMs % 2 == 0)
                super.drawTimer (g);
        } else {
            super.drawTimer (g);
        }
    }

    /**
     * Returns the current state of this MiniLevel.
     */
    public final byte computeState () {
        // Phase 2 is a finished level: the other effects are stopped before the closing tone is requested.
        if (phase == 2) {
            //level finished
            ((GameScreen) canvas).stopSounds (false);
            ((GameScreen) canvas).playTone (soundNames[2], 1);
            return Scene.FINISHED;
        }
        else if (phase == 3) {
            // Phase 3 clears the stored best time for the current player rank.
            GameScreen.raceTimes [GameScreen.pilotIndex] = 0L;
            return Scene.FINISHED;
        }

        return Scene.RUNNING;
    }

    public final void onCommand (int action, String name) {
        super.onCommand (action, name);
    }
}
