package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A timed mini-level: the ball has to reach the dots before the
 * countdown ends. The display shows the number of dots left.
 */
public final class MiniLevelOne extends GateRaceScreen {

    private Sprite2    box;
    private Sprite2    path;
    private int         gateRadius     = 5;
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
     * @param map a new map
     */
    public MiniLevelOne (String map, GameLoopCanvas game, boolean wait) {
        super (map, game, wait);
    }

    public final void setup () {
        super.setup ();

        loadProgress = 20;

        // elapsedMs holds the time remaining here; starting at the full limit keeps the first
        // onUpdate from seeing the time as already out.
        elapsedMs = timeLimit;

        loadProgress = 40;

        loadProgress = 60;
        /* Input box */
        box = scene.loadSpriteAt ("minigame_box", 1, 1);
        // The box sits 4 pixels below the timer box.
        box.setPosition (timerBox.x,
                timerBox.y + timerBox.height + 4);

        path = scene.loadSpriteAt ("path", 2, 1);
        // The path sprite is inset 4 pixels and centred vertically inside the box.
        path.setPosition (
            box.x + 4, box.y + (box.height - path.height) / 2);

        loadProgress = 80;

        loadProgress = 100;

        
        // The dot count of the first dot set is the target; the level finishes when dotsCollected
        // reaches it.
        GameScreen.dotsTotal = dotPoints [0].length;
        GameScreen.dotsCollected = 0;

        // The plane is placed 40 units along x from the ball, facing -90 degrees.
        AV3DView.setPlanePosition (new int[]{
            ball.positionAt (0) + 40,
            ball.positionAt (1),
            ball.positionAt (2)}, -90);
    }

    public final void dispose () {
        if (box  != null) {
            box.release ();
            box   = null;
        }
        if (path != null) {
            path.release ();
            path = null;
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

    public final void onInput (int[] keys) {
        super.onInput (keys);
    }

    public final void onKeyReleased (int[] keys) {
        super.onKeyReleased (keys);
    }

    public final void onKeyDown (int[] keys) {
        super.onKeyDown (keys);
    }

    public final void onEvent (Event ev) {

    }

    public final void loadGates () {
        dotPoints   = scene.readIntCube ("gate_dot_mini1");

        for (int i = 0; i < dotPoints [0].length; i++) {
            // Only the first dot set is shifted, e.g. level 1 moves every dot 100 units along x.
            dotPoints [0][i][0] += dotOffsets [GameScreen.levelIndex][0];
            dotPoints [0][i][1] += dotOffsets [GameScreen.levelIndex][1];
        }
    }

    public final void onUpdate () {
        if (isActive ()) {
            /* When the ball is out of time */
            if (elapsedMs <= 0) {
                // The time-out check runs before the remaining time is recomputed, so the finish
                // is seen one update after the time reaches zero.
                phase = 2; // finish this level
                return;
            }
            elapsedMs = timeLimit - hud.getElapsed ();

            /* Move and track the ball */
            steerBall ();
            AV3DView.update ();

            /* Determine if any new offroad dot is reached */
            for (int i = 0; i < dotPoints [0].length; i++) {
                // Dots are stored as x,z pairs and widened to x,0,z; the visited flag keeps a dot
                // from counting again while the ball stays on it.
                if (Trig.circlesOverlap (new int[]{dotPoints[0][i][0], 0, 
                                                   dotPoints[0][i][1]},
                                         gateRadius,
                                         ball.position, ball.counts[0]) &&
                    !AV3DView.pathVisited [0][i]){

                    /* Save each passed index */
                    AV3DView.setPathVisited (0, i, true);

                    /* Increment the count of offroad gates reached */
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
            /* Draw input box */
            box.paint (g);
            path.paint (g);

            // Shows the dots still left, i.e. the total minus those reached.
            scene.font.draw (g, "x", path.x + path.width + 5, path.y);
            /* Paint the number of dots left */
            scene.font.draw (g, GameScreen.dotsTotal - GameScreen.dotsCollected + "",
                    path.x + path.width + 15,
                    path.y + (path.height - fontSet.getHeight ()) / 2);
        }
    }

    public final void drawSpeedBar (Graphics g) {
        /* Blink the bar when less than 10 seconds remain */
        if (elapsedMs < 10000) {
            // Below 10 seconds the bar is drawn only when the remaining milliseconds are even,
            // which makes it blink.
            if ((int) elapsedMs % 2 == 0)
                super.drawSpeedBar (g);
        } else {
            super.drawSpeedBar (g);
        }
    }

    /**
     * Returns the current state of this MiniLevel.
     */
    public final byte computeState () {
        // Phase 2 is a finished level: sound is turned off before the closing tone is requested.
        if (phase == 2) {
            //level finished
            ((GameScreen) canvas).setSoundEnabled (false);
            ((GameScreen) canvas).playTone (soundNames[2], 1);
            return Scene.READY;
        }
        else if (phase == 3) {
            // Phase 3 clears the stored best time for the current player rank.
            GameScreen.raceTimes [GameScreen.pilotIndex] = 0L;
            return Scene.READY;
        }

        return Scene.IDLE;
    }

    public final void onCommand (int action, String name) {
        super.onCommand (action, name);
    }
}
