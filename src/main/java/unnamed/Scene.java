/*
 * Runs a timed scene on the game canvas as a state machine in sceneState. In state 4 the banner
 * shows until a key is pressed and the banner has finished, 5 lets the banner play out and then
 * waits 200 ms, 6 is play, and 7 shows the ending banner until a timeout or a key. Subclasses
 * supply computeState, onUpdate and paintContent; updateState calls them by state, and updatePlay
 * turns computeState's result into play, a skipped tick or the ending. A quit dialog, opened from
 * the menu soft key or on suspend, pauses clock and sound and is drawn over the scene. Leaving
 * posts a result event for GameScreen.cupId and removes this screen by name.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Scene extends BaseScreen {
    public HudManager clock;
    /**
     * Step state with the values 4, 5, 6 and 7, separate from the RUNNING, NONE and FINISHED
     * results of computeState.
     */
    public byte sceneState;
    /**
     * These are the results of computeState that updatePlay acts on; they are static but not
     * final, so assigning one changes it for every scene.
     */
    public static byte NONE = -1;
    public static byte RUNNING = 0;
    public static byte FINISHED = 1;
    private long transitionDelayMs;
    private long timeoutMs;
    /**
     * Set on entering state 5 or 7 and again on every banner frame, so both delays count from the
     * banner's last frame.
     */
    private long startTime;
    private String quitQuestion;
    /**
     * Holds the last computeState result, which postResult reads to choose the result code.
     */
    private int lastState;
    /**
     * True while the quit dialog is open; it blocks key input, hides the soft-key icon and makes
     * paint draw the dialog.
     */
    private boolean paused;
    private Background dialog;
    public GameScreen game;
    private boolean playStarted;
    private Sprite2 softKeyIcon;
    public Sprite banner;
    /**
     * Set by a key in state 4, or in state 7 once the banner has finished; updateState reads it
     * and clears it.
     */
    public boolean continueRequested;

    public Scene(final String name, final String leftLabel, final String rightLabel, final GameLoopCanvas canvas, final boolean singleRace) {
        super(name, leftLabel, rightLabel, canvas);
        this.continueRequested = false;
        this.transitionDelayMs = 200L;
        this.timeoutMs = 4000L;
        // The canvas must be a GameScreen or this cast throws ClassCastException; most methods
        // here cast it again.
        this.game = (GameScreen)super.canvas;
    }
    
    public void setup() {
        this.dialog = ((GameScreen)super.canvas).listView;
        this.dialog.setLineSpacing(1);
        // Any failure while loading here is swallowed. That can leave banner or softKeyIcon null, and
        // later calls use them without a null check.
        try {
            this.quitQuestion = ((GameScreen)super.canvas).translate("QM");
            Sprite.setLoader((GameScreen)super.canvas);
            (this.banner = new Sprite("banner", "banner", (byte)0, true, 1)).x = 0;
            // Example: on a canvas 320 pixels high the banner's top edge is at y 240.
            this.banner.y = super.canvas.getHeight() * 3 / 4;
            (this.softKeyIcon = ((GameScreen)super.canvas).loadSprite("ma")).setPosition(super.canvas.getWidth() - this.softKeyIcon.width - 3, super.canvas.getHeight() - this.softKeyIcon.height - 3);
        }
        catch (Exception e) {}
        // A fresh stopwatch is made on every setup, and setState(4) starts the banner, so setup
        // must run before updateState, paint or dispose use these objects.
        this.createClock();
        this.setState((byte)4);
    }
    
    public final int getScreenState() {
        return super.state;
    }
    
    /**
     * Called once per update in state 6. RUNNING runs onUpdate, NONE skips the tick and FINISHED
     * starts the ending; any other value does nothing but is still stored in lastState.
     */
    public abstract byte computeState();
    
    private void postResult() {
        // FINISHED posts code 19 when replayMode is set or mode is 4, and code 18 otherwise. Any other
        // last state posts code 6.
        if (this.lastState == Scene.FINISHED) {
            if (GameScreen.replayMode) {
                // The code travels as a single byte array of its decimal digits, so 19 is sent as
                // the two bytes of "19".
                super.canvas.post(Event.create(GameScreen.cupId, new byte[][] { Integer.toString(19).getBytes() }));
            }
            else if (GameScreen.mode != 4) {
                super.canvas.post(Event.create(GameScreen.cupId, new byte[][] { Integer.toString(18).getBytes() }));
            }
            else {
                super.canvas.post(Event.create(GameScreen.cupId, new byte[][] { Integer.toString(19).getBytes() }));
            }
        }
        else {
            super.canvas.post(Event.create(GameScreen.cupId, new byte[][] { Integer.toString(6).getBytes() }));
        }
        // The screen removes itself by name after posting, whichever code was sent.
        super.canvas.removeByName(super.name);
    }
    
    // Runs on interruption (BaseScreen.suspend): during play it opens the pause dialog.
    public final void onSuspend() {
        super.onSuspend();
        // Only during play: the -7 key with the menu label takes the same path as pressing the
        // menu soft key, so the quit dialog opens.
        if (this.sceneState == 6) {
            this.onCommand(-7, GameScreen.menuLabel);
        }
    }
    
    public void pauseScene() {
        // The clock runs only in play, so outside state 6 it is left alone, while sound is paused
        // in every state.
        if (this.clock != null && this.sceneState == 6) {
            this.clock.pause();
        }
        ((GameScreen)super.canvas).pauseSound();
    }
    
    public final void onResume() {
    }
    
    public void resumeScene() {
        if (this.clock != null && this.sceneState == 6) {
            this.clock.resume();
        }
        ((GameScreen)super.canvas).resumeSound();
    }
    
    public final boolean isActive() {
        return !this.paused && this.sceneState == 6;
    }
    
    public final void setState(final byte state) {
        this.sceneState = state;
        switch (state) {
            case 4: {
                this.banner.setAnimation((byte)0, false);
                return;
            }
            case 5: {
                this.banner.setAnimation((byte)2, false);
                // Starts the 200 ms count that updateState checks in state 5.
                this.startTime = System.currentTimeMillis();
                break;
            }
            case 6: {
                if (this.clock != null) {
                    this.clock.resume();
                }
                if (!this.playStarted) {
                    this.playStarted = true;
                }
                // Entering play while the pause dialog is open immediately pauses the clock and
                // sound again.
                if (this.paused) {
                    this.pauseScene();
                    return;
                }
                break;
            }
            case 7: {
                if (this.clock != null) {
                    // The clock stops as the ending begins, so the time it holds stays fixed
                    // during the ending banner.
                    this.clock.pause();
                }
                this.banner.setAnimation((byte)8, false);
                this.startTime = System.currentTimeMillis();
                return;
            }
            default: {}
        }
    }
    
    public final void createClock() {
        this.clock = HudManager.createStopwatch();
    }
    
    public final void updateState() {
        // Each call does one step of the current state: states 4, 5 and 7 also run onUpdate and
        // advance the banner, while state 6 runs only updatePlay.
        switch (this.sceneState) {
            case 4: {
                this.onUpdate();
                this.advanceBanner();
                // Both conditions are needed: a key pressed while the banner is still running is
                // remembered and used once the banner ends.
                if (this.banner.finished && this.continueRequested) {
                    this.setState((byte)5);
                    // Cleared so the key that left state 4 is not still set when state 7 checks
                    // it.
                    this.continueRequested = false;
                    return;
                }
                break;
            }
            case 5: {
                this.onUpdate();
                this.advanceBanner();
                // Play starts once transitionDelayMs (200 ms) has passed since the last banner
                // frame. advanceBanner keeps resetting startTime until the banner finishes.
                if (System.currentTimeMillis() - this.startTime > this.transitionDelayMs) {
                    this.setState((byte)6);
                    return;
                }
                break;
            }
            case 6: {
                this.updatePlay();
                return;
            }
            case 7: {
                this.onUpdate();
                this.advanceBanner();
                // The ending stays up until timeoutMs (4000 ms) has passed or input sets
                // continueRequested. It then posts the result and switches screens.
                if (System.currentTimeMillis() - this.startTime <= this.timeoutMs && !this.continueRequested) {
                    break;
                }
                // The result is posted before sounds stop; playStarted and continueRequested are
                // reset for a later run.
                this.postResult();
                ((GameScreen)super.canvas).stopSounds(true);
                this.playStarted = false;
                this.continueRequested = false;
                break;
            }
            default: {}
        }
    }
    
    public abstract void onUpdate();
    
    private void updatePlay() {
        // FINISHED ends play by entering state 7. NONE skips this tick. RUNNING runs the normal update.
        final byte lastState = this.computeState();
        // Stored before branching so that postResult, called later from state 7 or from the no
        // command, sees the result that ended play.
        this.lastState = lastState;
        if (lastState == Scene.RUNNING) {
            this.onUpdate();
            return;
        }
        if (lastState == Scene.NONE) {
            return;
        }
        if (lastState == Scene.FINISHED) {
            this.setState((byte)7);
        }
    }
    
    public final void paint(final Graphics graphics) {
        // Draw order: subclass content, then the soft-key icon, then the banner in states 4, 5 and
        // 7, then the quit dialog on top while paused.
        this.paintContent(graphics);
        if (!this.paused && super.rightLabel != null) {
            this.paintSoftKeyIcon(graphics);
        }
        switch (this.sceneState) {
            case 4:
            case 5:
            case 7: {
                this.banner.draw(graphics, (byte)0);
            }
            // Cases 4, 5 and 7 fall through to here after drawing the banner, so the pause overlay
            // is drawn in every state.
            default: {
                if (!this.paused) {
                    return;
                }
                // The panel grows by half a font height above and a full one below; for font
                // height 16 and dialogPanel[1] 100 the top is 92, and the bottom is dialogPanel[3]
                // + 16.
                final int top = GameScreen.dialogPanel[1] - ((GameScreen)super.canvas).font.getHeight() / 2;
                final int bottom = GameScreen.dialogPanel[3] + ((GameScreen)super.canvas).font.getHeight();
                CupScreen.paintPanel(graphics, GameScreen.dialogPanel, top, bottom, super.canvas.getWidth(), super.canvas.getHeight());
                this.dialog.paintMenu(graphics, true);
                ((GameScreen)super.canvas).drawSoftKeys(graphics, super.leftLabel, super.rightLabel);
            }
        }
    }
    
    public abstract void paintContent(final Graphics graphics);
    
    private void paintSoftKeyIcon(final Graphics graphics) {
        this.softKeyIcon.paint(graphics);
    }
    
    public final void advanceBanner() {
        // Every banner frame resets startTime, so the delays in states 5 and 7 count from the last
        // frame, not from setState.
        if (!this.banner.finished) {
            this.banner.advance();
            this.startTime = System.currentTimeMillis();
        }
    }
    
    public void onKeyPressed(final int[] keys) {
        // While paused every key is ignored; in states 5 and 6 keys do nothing here.
        if (!this.paused) {
            if (this.sceneState == 4) {
                this.continueRequested = true;
                // The first key in state 4 also shows the menu soft key, which opens the quit
                // dialog through onCommand.
                this.setSoftKeys(null, GameScreen.menuLabel);
            }
            else if (this.sceneState == 7 && this.banner.finished) {
                this.continueRequested = true;
            }
        }
    }
    
    /**
     * yes while paused leaves the scene. no while paused resumes play. no while not paused ends
     * the scene through postResult. menu opens the pause dialog.
     */
    public void onCommand(final int key, final String label) {
        // The label is checked before the key code, so yes is handled here whatever the key; when
        // not paused it does nothing.
        if (GameScreen.yesLabel.equals(label)) {
            if (this.paused) {
                if (GameScreen.replayMode) {
                    this.paused = false;
                    // Unlike postResult, leaving from the dialog ignores lastState: it posts 19 in
                    // replay mode and 6 otherwise.
                    super.canvas.post(Event.create(GameScreen.cupId, new byte[][] { Integer.toString(19).getBytes() }));
                }
                else {
                    this.paused = false;
                    super.canvas.post(Event.create(GameScreen.cupId, new byte[][] { Integer.toString(6).getBytes() }));
                }
                super.canvas.removeByName(super.name);
                return;
            }
        }
        else if (key == -7) {
            if (GameScreen.menuLabel.equals(label)) {
                // Clock and sound pause before paused is set; pauseScene checks only sceneState.
                this.pauseScene();
                this.paused = true;
                // The question is wrapped to the panel width and centred vertically by its line
                // count; x, width and dialogPanel[3] are taken from the panel.
                this.dialog.setText(this.quitQuestion, new int[] { GameScreen.dialogPanel[0], CupScreen.centeredTextTop(GameScreen.dialogPanel, ((GameScreen)super.canvas).font.getHeight(), ((GameScreen)super.canvas).font.wrap(this.quitQuestion, GameScreen.dialogPanel[2])), GameScreen.dialogPanel[2], GameScreen.dialogPanel[3] }, GameScreen.scrollBar, true);
                this.setSoftKeys(GameScreen.yesLabel, GameScreen.noLabel);
                return;
            }
            if (GameScreen.noLabel.equals(label)) {
                if (this.paused) {
                    this.paused = false;
                    this.setSoftKeys(null, GameScreen.menuLabel);
                    // resumeScene restarts the clock only in state 6, so closing the dialog during
                    // a banner state leaves the clock as it was.
                    this.resumeScene();
                    return;
                }
                this.postResult();
            }
        }
    }
    
    /**
     * Every sound, music included, is stopped before the players are released.
     */
    public void dispose() {
        ((GameScreen)super.canvas).stopSounds(true);
        ((GameScreen)super.canvas).stopSound();
        // dispose assumes setup has run, since it uses dialog, banner and softKeyIcon directly.
        this.dialog.reset();
        this.banner.release();
        this.softKeyIcon.release();
        this.setSoftKeys(null, null);
        this.clock = null;
        this.quitQuestion = null;
        // The Sprite caches are cleared after this scene's own sprites are released.
        Sprite.clearCaches();
    }
}
