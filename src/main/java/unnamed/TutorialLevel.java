/*
 * Runs the tutorial as a gate race driven by two counters. tutStep picks the lesson, and tutPhase
 * tracks it: 0 while it runs, 1 to advance, 2 when it is passed and 3 when it is failed.
 * advanceTutorial places the plane through startStep, shows a translated text in a paused panel
 * (state 15) and starts a countdown. onUpdate and advanceGate set the phase, and key -5 in
 * onKeyPressed resumes, advances or repeats the step. On a failed gate the next startStep rewinds
 * the current gate, and savedSlots refills the emptied gateSlots.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The tutorial level: a sequence of steps, each placing the plane,
 * showing a text hint and giving the step a countdown.
 */
public final class TutorialLevel extends GateRaceScreen {

    /**
     * Starts at -1, and advanceTutorial increments it before use, so the first lesson is step 0.
     */
    private byte            tutStep;
    private byte            tutPhase;
    /**
     * Set when a gate is passed with a result other than 4; the next startStep moves the current
     * gate back and clears it.
     */
    private boolean pendingStepBack = false;
    /**
     * Holds the same gates as gateSlots at load time, so setCurrentGate can put back slots that
     * were cleared.
     */
    private Flight[]        savedSlots;

    /**
     * This is the GameScreen's own listView, so dispose resets it instead of keeping its content.
     */
    private Background      hintBox;

    private boolean         showHint;

    /**
     * Holds the time of the last pass or fail; onUpdate waits 200 ms after it before showing the
     * result.
     */
    private long            resultTime;
    private boolean         resultKeyPressed;

    private Sprite2         keyButton;
    private Sprite2         keyNumber;
    private Sprite2         pressSprite;

    /**
     * Cycles 0, 1, 2, lifting pressSprite by 0, 2 and 4 pixels.
     */
    private int             hintFrame;

    private int[]           pressPos;

    /**
     * Holds the start x and z for each startStep index; y keeps the plane's current height.
     */
    private final int[][]   tutPoints = {
        {100,  80},
        {450,  80},
        {900, 300},
        {100, 250},
        {850, 320},
        {500, 550},
        { 80, 400},
        { 80, 120}
    };

    /**
     * Holds the heading paired with each tutPoints row; its length of 8 bounds startStep.
     */
    private final int[]     tutAngles = {
        180,
        -90,
        180,
        -90,
        135,
          90,
        0,
        180
    };

    public TutorialLevel (String name, GameLoopCanvas host, boolean flag) {
        super (name, host, flag);

        // Both GameScreen statics are set after the parent constructor has run.
        GameScreen.playContext = 0;
        GameScreen.planeType = 2;
    }

    public final void setup () {
        super.setup ();

        hintBox  = ((GameScreen) canvas).listView;
        pressSprite = game.loadSpriteAt (
            "press_buttons", 3, 1);
        pressPos = new int[2];
        // The press sprite is centred across the screen at two thirds of its height. A 240x320
        // canvas and a 100-wide sprite give 70, 213.
        pressPos [0] = canvas.getWidth () / 2 - pressSprite.width / 2;
        pressPos [1] = canvas.getHeight () * 2 / 3;

        keyButton = game.loadSpriteAt (
            "minigame_buttons", 3, 1);
        keyButton.setFrame (1);
        // The key button sits 2 pixels below the press sprite.
        keyButton.setPosition (
            canvas.getWidth () / 2 - keyButton.width / 2,
            pressPos [1] + pressSprite.height + 2);

        keyNumber = game.loadSpriteAt (
            "minigame_no", 10, 2);
        keyNumber.setPosition (
            canvas.getWidth () / 2 - keyNumber.width / 2,
            keyButton.y + 5);

        // Setting -1 makes case -1 of onUpdate wait for the intro panel to close, and tutPhase 0
        // keeps onUpdate in that check.
        tutStep  = -1;
        tutPhase =  0;
        resultTime = System.currentTimeMillis ();

        // Calls startStep directly, so the plane is placed for position 0 without advancing
        // tutStep.
        startStep (0);
    }

    /**
     * Uses one fixed layout with no per-level offsets.
     */
    public final void loadGates () {
        int[][]     gatePath    =
            game.readIntGrid ("tut_path_0");

        gateSeq = game.readIntGrid ("tut_seq_0");
        gates      = new Flight [gatePath.length];
        gateSlots  = new Flight [gateSeq.length];
        savedSlots= new Flight [gateSeq.length]; 

        dotPoints = game.readIntCube ("tut_dot_0");

        for (int i1 = 0; i1 < gatePath.length; i1++) {
            gates [i1] =
                new Flight ((byte) gatePath [i1][0], new int[]{
                            gatePath[i1][2],
                            gatePath[i1][3],
                            gatePath[i1][4]});
            gates [i1].layout (gatePath [i1][1], gatePath[i1][5]);
            gates [i1].setPattern ((byte) gateSeq [i1][1]);
        }

        for (int i = 0; i < gateSlots.length; i++) {
            gateSlots   [i] = gates   [gateSeq[i][0]];
            // Both arrays take the same gate objects, so a gate stays reachable after its
            // gateSlots entry is cleared.
            savedSlots [i] = gates   [gateSeq[i][0]];
        }
    }

    public final void dispose () {
        super.dispose ();

        pressPos = null;
        // The sprites are released without null checks, so setup must have run before dispose.
        keyButton.release ();
        keyButton = null;

        keyNumber.release ();
        keyNumber = null;

        pressSprite.release ();
        pressSprite = null;

        hintBox.reset ();
        hintBox  = null;

        if (savedSlots != null) {
            for (int i = 0; i < savedSlots.length; i++) {
                savedSlots [i].release ();
                savedSlots [i] = null;
            }
            savedSlots = null;
        }
    }

    public final void pauseScene () {
        super.pauseScene ();
    }

    public final void resumeScene () {
        super.resumeScene ();
    }

    public final void onKeyPressed (int[] keys) {
        super.onKeyPressed (keys);
        // Recorded before the isActive check, so a key pressed while the step is running still
        // counts once the result phase begins.
        resultKeyPressed = tutPhase > 1;

        if (isActive ())
            return;

        /* Continue */
        if (sceneState == 15) {
            // In state 15 every key goes to the panel first; only -5 changes the tutorial.
            hintBox.handleInput (keys);
            switch (keys [0]) {
            // Key code -5 closes the panel and returns to state 6.
            case -5:
                setState ((byte) 6);
                setSoftKeys (null, GameScreen.menuLabel);
                switch (tutPhase) {
                case 0:
                    // After a step's opening text the scene resumes. For steps 2 and 9 it stays
                    // paused and tutPhase 1 makes onUpdate move straight on to the next step.
                    if (tutStep != 9 && tutStep != 2) {
                        resumeScene ();
                        break;
                    }
                    tutPhase = 1;
                    break;
                case 2:
                    advanceTutorial ();
                    break;
                case 3:
                    /* Repeat the current step */
                    tutStep --;
                    advanceTutorial ();
                    break;
                }
                break;
            }
        }
    }

    public final void onKeyReleased (int[] keys) {
        super.onKeyReleased (keys);
    }

    public final void onKeyHeld (int[] keys) {
        super.onKeyHeld (keys);
    }

    public final void onEvent (Event ev) {

    }

    public final void onUpdate () {
        super.onUpdate ();

        if (isActive ()) {
            switch (tutPhase) {
            case 0:
            switch (tutStep) {
            case -1:
                // state 6 is set in onKeyPressed when the intro panel closes.
                if (sceneState == 6) {
                    tutPhase = 1;
                    return;
                }
                break;
            case 0:
                // Step 0 passes when the plane's speed reaches exactly 12 in either direction, step
                // 1 at exactly 4, both with plane.flipPhase 0.
                if (Math.abs (plane.speed) == 12 &&
                    tutPhase == 0 && plane.flipPhase == 0) {
                    tutPhase = 2;
                    resultTime = System.currentTimeMillis ();
                    break;
                }
                break;
            case 1:
                if (Math.abs (plane.speed) == 4 &&
                    tutPhase == 0 && plane.flipPhase == 0) {
                    tutPhase = 2;
                    resultTime = System.currentTimeMillis ();
                    break;
                }
                break;
            }
            /* Out of time for this step */
            if (clock.getTime () <= 0 && tutStep <= 9) {
                tutPhase = 3;
                break;
            }
            break;
            case 1:
                advanceTutorial ();
                break;
            case 2:
            case 3:
                /* After a short delay, show the result on a key press */
                if (System.currentTimeMillis () - resultTime > 200 && resultKeyPressed) {
                    if (tutPhase == 2) {
                        // The text code is chosen by phase, with TWD for a pass and TRT for a
                        // fail.
                        showStepText ("TWD");
                    }
                    else {
                        showStepText ("TRT");
                    }
                    // Pausing and setting state 15 hands the next key press to onKeyPressed.
                    pauseScene ();
                    setState ((byte) 15);
                    setSoftKeys (null, null);
                }
                break;
            }
        }
    }

    public final void paintContent (Graphics g) {
        super.paintContent (g);

        SpriteFont font;
        font = ((GameScreen) canvas).font;
        // The step panel and the press hint are never drawn in the same frame.
        if (sceneState == 15) {
            drawStepBackground (g, font);
        }
        else if (showHint) {
            drawPressHint (g);
        }
    }

    public final void advanceGate (int gateIndex, byte result) {
        super.advanceGate (gateIndex, result);

        switch (gateIndex) {
        case 3:
            // Gate 3 only changes the key image and returns early, so its result leaves tutPhase
            // unchanged.
            keyNumber.setFrame (5);
            return;
        case 5:
            showHint = false;
            break;
        case 7:
            showHint = false;
            break;
        }

        // Result 4 counts as passing the gate; any other result fails it and repeats the step.
        if (result == 4) {
            resultTime = System.currentTimeMillis ();
            tutPhase = 2;
            return;
        }
        // A failed gate sets the fail phase and marks the gate to be rewound by the next
        // startStep.
        resultTime = System.currentTimeMillis ();
        tutPhase = 3;
        pendingStepBack = true;
    }

    public final void setCurrentGate (int gateIndex) {
        // With currentGate 5 and gateIndex 3, the loop checks slots 3 and 4 and refills any null
        // one from savedSlots.
        lockedGate = -1;
        // Runs only when moving back (currentGate > gateIndex), refilling the skipped slots from
        // savedSlots.
        for (int i = 0; i < currentGate - gateIndex; i++) {
            if (gateSlots [i + gateIndex] == null) {
                gateSlots [i + gateIndex] =
                    savedSlots [i + gateIndex];
            }
        }

        if (gateIndex > 0) {
            // The board follows the dot set of the previous gate. Gate 0 leaves pathIndex as it
            // is.
            board.pathIndex = (gateIndex - 1) % dotPoints.length;
        }

        gateSlots [gateIndex].setPattern (
            (byte) gateSeq[gateIndex % gateSeq.length][1]);
        board.selectGate (gateIndex % dotPoints.length,
                                gateIndex % gateSeq.length);
        // The parent is called last, after the board and the pattern are set for the new gate.
        super.setCurrentGate (gateIndex);
    }

    public final byte updateGateState () {
        // Steps -1, 0 and 1 are speed lessons, so the parent's gate check is skipped and 0 is
        // returned.
        if (tutStep < 2)
            return 0;

        return super.updateGateState ();
    }

    private void drawPressHint (Graphics g) {
        keyButton.paint (g);
        keyNumber.paint (g);
        pressSprite.setFrame (2);
        pressSprite.setPosition (
            pressPos [0], pressPos [1] - hintFrame * 2);
        pressSprite.paint (g);
        // The bounce moves one frame per paint, so its speed follows the paint rate.
        hintFrame = (hintFrame + 1) % 3;
    }

    private void advanceTutorial () {
        tutStep ++;
        showHint = false;
        // The text code is "T" plus the new step, for example "T4".
        String title = "T" + tutStep;
        // Steps map to start positions 0,0,1,1,2,3,4,5,6; step 9 and above place no plane.
        switch (tutStep) {
        case 0: case 1:
        if (tutStep == 0)
            keyNumber.setFrame (2);
        else
            keyNumber.setFrame (8);
        showHint  = true;
        startStep (0);
        break;
        case 2: case 3:
        startStep (1);
        break;
        case 4:
        startStep (2);
        break;
        case 5:
        startStep (3);
        keyNumber.setFrame (5);
        showHint  = true;
        break;
        case 6:
        startStep (4);
        keyNumber.setFrame (5);
        showHint  = true;
        break;
        case 7:
        startStep (5);
        break;
        case 8:
        startStep (6);
        keyNumber.setFrame (0);
        showHint  = true;
        break;
        }

        // The text is shown and the scene paused before the new countdown starts, so onKeyPressed waits
        // for key -5.
        tutPhase = 0;
        showStepText (title);
        pauseScene ();
        setState ((byte) 15);
        setSoftKeys (null, null);

        // Steps 6 to 8 get a 40-second countdown and all others get 20 seconds.
        if (tutStep != 6 && tutStep != 7 && tutStep != 8) {
            clock = HudManager.createCountdown (20000);
        }
        else {
            clock = HudManager.createCountdown (40000);
        }
    }

    private void showStepText (String code) {
        SpriteFont font;
        font = ((GameScreen) canvas).font;

        hintBox.reset ();
        hintBox.setLineSpacing (7);
        // Text is wrapped to the width of hintTextArea. The scroll area sits 2 pixels inside the
        // right edge of tallPanel: x is the panel x plus its width, minus the bar width, minus 2.
        hintBox.setLines (
            font.wrap (((GameScreen) canvas).translate (code),
                       GameScreen.hintTextArea [2]),
            GameScreen.hintTextArea, new int[]{
                GameScreen.tallPanel [0] + GameScreen.tallPanel [2] - GameScreen.scrollBar [2] - 2,
                GameScreen.tallPanel [1] ,
                GameScreen.scrollBar [2] ,
                GameScreen.tallPanel [3]}, false);
    }

    private void drawStepBackground (Graphics g, SpriteFont font) {
        int y, h;
        // The panel grows by half a font height above and below. A font height of 12 with a panel
        // at y 40, height 200 gives y 34, height 212.
        y  = GameScreen.tallPanel[1] - ((GameScreen) canvas).font.getHeight () / 2;
        h  = GameScreen.tallPanel[3] + ((GameScreen) canvas).font.getHeight ();

        CupScreen.paintPanel (
            g, GameScreen.tallPanel, y, h,
            canvas.getWidth (),
            canvas.getHeight ());

        hintBox.paintMenu (g, true);
    }

    public final byte computeState () {
        // Phase 2 from the parent advances to the next lesson; tutStep below 10 limits this to the
        // steps the tutorial defines.
        if (phase == 2 && tutStep < 10) {
            advanceTutorial ();
        }    

        // Keeps the scene running while the plane's flipPhase is not 0.
        if (plane.flipPhase != 0) {
            return Scene.RUNNING;
        }

        return super.computeState ();
    }

    private void startStep (int startIndex) {
        // Out-of-range numbers return early, skipping the plane reset and the pendingStepBack
        // step-back.
        if (startIndex < 0 || startIndex >= tutAngles.length)
            return;

        // Steering and flip state are cleared so no input from the last step carries over.
        super.controlMode = 0;
        tiltLeft  = false;
        tiltRight = false;
        plane.flipPhase   = 0;
        plane.frameLocked = 0;
        // Every step starts the plane at speed -6 with no tilt.
        plane.speed     = -6;

        board.setPlanePosition (
            new int[]{tutPoints[startIndex][0],
                          plane.positionAt (1),
                          tutPoints[startIndex][1]},
            tutAngles [startIndex]);

        if (pendingStepBack) {
            // At gate 5 the rewind goes back two gates, to 3; at any other gate it goes back one.
            if (currentGate == 5) {
                setCurrentGate (currentGate - 2);
            } else {
                setCurrentGate (currentGate - 1);
            }
            pendingStepBack = false;
        }
    }

    public final void onCommand (int action, String name) {
        super.onCommand (action, name);
    }

}
