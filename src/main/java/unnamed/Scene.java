package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Scene extends BaseScreen {
    public HudManager hud;
    public byte state;
    public static byte NONE = -1;
    public static byte IDLE = 0;
    public static byte READY = 1;
    private long transitionDelayMs;
    private long timeoutMs;
    private long startTime;
    private String pendingLabel;
    private int lastState;
    private boolean paused;
    private Background dialog;
    public GameScreen scene;
    private boolean exiting;
    private Sprite2 hudBadge;
    public Sprite banner;
    public boolean pendingStart;

    public Scene(final String name, final String leftLabel, final String rightLabel, final GameLoopCanvas canvas, final boolean flag) {
        super(name, leftLabel, rightLabel, canvas);
        this.pendingStart = false;
        this.transitionDelayMs = 200L;
        this.timeoutMs = 4000L;
        this.scene = (GameScreen)super.canvas;
    }
    
    public void setup() {
        this.dialog = ((GameScreen)super.canvas).listView;
        this.dialog.setStyle(1);
        // Any failure while loading here is swallowed. That can leave banner or hudBadge null, and
        // later calls use them without a null check.
        try {
            this.pendingLabel = ((GameScreen)super.canvas).translate("QM");
            Sprite.setLoader((GameScreen)super.canvas);
            (this.banner = new Sprite("banner", "banner", (byte)0, true, 1)).x = 0;
            this.banner.y = super.canvas.getHeight() * 3 / 4;
            (this.hudBadge = ((GameScreen)super.canvas).loadSprite("ma")).setPosition(super.canvas.getWidth() - this.hudBadge.width - 3, super.canvas.getHeight() - this.hudBadge.height - 3);
        }
        catch (Exception e) {}
        this.createHud();
        this.setState((byte)4);
    }
    
    public final int getMode() {
        return super.state;
    }
    
    public abstract byte computeState();
    
    private void sendMessage() {
        // READY posts code 19 when demoMode is set or mode is 4, and code 18 otherwise. Any other
        // last state posts code 6.
        if (this.lastState == Scene.READY) {
            final byte[][] args = { String.valueOf(18).getBytes() };
            if (GameScreen.demoMode) {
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
        super.canvas.removeByName(super.name);
    }
    
    // Runs on interruption (BaseScreen.resume): during play it opens the pause dialog.
    public final void onShow() {
        super.onShow();
        if (this.state == 6) {
            this.onCommand(-7, GameScreen.label_Menu);
        }
    }
    
    public void pauseScene() {
        if (this.hud != null && this.state == 6) {
            this.hud.pause();
        }
        ((GameScreen)super.canvas).pauseSound();
    }
    
    public final void onHide() {
    }
    
    public void resumeScene() {
        if (this.hud != null && this.state == 6) {
            this.hud.resume();
        }
        ((GameScreen)super.canvas).resumeSound();
    }
    
    public final boolean isActive() {
        return !this.paused && this.state == 6;
    }
    
    /**
     * State 4 is the intro banner, 5 a short delay, 6 running play, and 7 the ending banner.
     * States 4 and 7 return before any fall-through work, and 5 and 6 break.
     */
    public final void setState(final byte state) {
        this.state = state;
        switch (state) {
            case 4: {
                this.banner.setAnimation((byte)0, false);
                return;
            }
            case 5: {
                this.banner.setAnimation((byte)2, false);
                this.startTime = System.currentTimeMillis();
                break;
            }
            case 6: {
                if (this.hud != null) {
                    this.hud.resume();
                }
                if (!this.exiting) {
                    this.exiting = true;
                }
                // Entering play while the pause dialog is open immediately pauses the HUD and
                // sound again.
                if (this.paused) {
                    this.pauseScene();
                    return;
                }
                break;
            }
            case 7: {
                if (this.hud != null) {
                    this.hud.pause();
                }
                this.banner.setAnimation((byte)8, false);
                this.startTime = System.currentTimeMillis();
                return;
            }
            default: {}
        }
    }
    
    public final void createHud() {
        this.hud = HudManager.getInstance();
    }
    
    public final void updateState() {
        switch (this.state) {
            case 4: {
                this.onUpdate();
                this.restartBanner();
                if (this.banner.finished && this.pendingStart) {
                    this.setState((byte)5);
                    this.pendingStart = false;
                    return;
                }
                break;
            }
            case 5: {
                this.onUpdate();
                this.restartBanner();
                // Play starts once transitionDelayMs (200 ms) has passed since the last banner
                // frame. restartBanner keeps resetting startTime until the banner finishes.
                if (System.currentTimeMillis() - this.startTime > this.transitionDelayMs) {
                    this.setState((byte)6);
                    return;
                }
                break;
            }
            case 6: {
                this.resolveState();
                return;
            }
            case 7: {
                this.onUpdate();
                this.restartBanner();
                // The ending stays up until timeoutMs (4000 ms) has passed or input sets
                // pendingStart. It then posts the result and switches screens.
                if (System.currentTimeMillis() - this.startTime <= this.timeoutMs && !this.pendingStart) {
                    break;
                }
                this.sendMessage();
                ((GameScreen)super.canvas).setSoundEnabled(true);
                this.exiting = false;
                this.pendingStart = false;
                break;
            }
            default: {}
        }
    }
    
    public abstract void onUpdate();
    
    private void resolveState() {
        // READY ends play by entering state 7. NONE skips this tick. IDLE runs the normal update.
        final byte lastState = this.computeState();
        this.lastState = lastState;
        if (lastState == Scene.IDLE) {
            this.onUpdate();
            return;
        }
        if (lastState == Scene.NONE) {
            return;
        }
        if (lastState == Scene.READY) {
            this.setState((byte)7);
        }
    }
    
    public final void paint(final Graphics graphics) {
        this.paintContent(graphics);
        if (!this.paused && super.hint != null) {
            this.paintBanner(graphics);
        }
        switch (this.state) {
            // States 4, 5 and 7 draw the banner and then fall through, so the pause dialog is
            // drawn over it when paused.
            case 4:
            case 5:
            case 7: {
                this.banner.draw(graphics, (byte)0);
            }
            default: {
                if (!this.paused) {
                    return;
                }
                final int top = GameScreen.dialogPanel[1] - ((GameScreen)super.canvas).font.getHeight() / 2;
                final int bottom = GameScreen.dialogPanel[3] + ((GameScreen)super.canvas).font.getHeight();
                CupScreen.paintPanel(graphics, GameScreen.dialogPanel, top, bottom, super.canvas.getWidth(), super.canvas.getHeight());
                this.dialog.paintMenu(graphics, true);
                ((GameScreen)super.canvas).drawSoftKeys(graphics, super.label, super.hint);
            }
        }
    }
    
    public abstract void paintContent(final Graphics graphics);
    
    private void paintBanner(final Graphics graphics) {
        this.hudBadge.paint(graphics);
    }
    
    public final void restartBanner() {
        if (!this.banner.finished) {
            this.banner.toggle();
            this.startTime = System.currentTimeMillis();
        }
    }
    
    public void onInput(final int[] keys) {
        if (!this.paused) {
            // A key during the intro queues the start and shows the menu soft key. During the
            // ending a key is accepted only after the banner finishes.
            if (this.state == 4) {
                this.pendingStart = true;
                this.setSoftKeys(null, GameScreen.label_Menu);
            }
            else if (this.state == 7 && this.banner.finished) {
                this.pendingStart = true;
            }
        }
    }
    
    /**
     * yes while paused leaves the scene. no while paused resumes play. no while not paused ends
     * the scene through sendMessage. menu opens the pause dialog.
     */
    public void onCommand(final int key, final String label) {
        if (GameScreen.yesLabel.equals(label)) {
            if (this.paused) {
                if (GameScreen.demoMode) {
                    this.paused = false;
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
            if (GameScreen.label_Menu.equals(label)) {
                this.pauseScene();
                this.paused = true;
                this.dialog.setText(this.pendingLabel, new int[] { GameScreen.dialogPanel[0], CupScreen.centerOffset(GameScreen.dialogPanel, ((GameScreen)super.canvas).font.getHeight(), ((GameScreen)super.canvas).font.wrap(this.pendingLabel, GameScreen.dialogPanel[2])), GameScreen.dialogPanel[2], GameScreen.dialogPanel[3] }, GameScreen.scrollBar, true);
                this.setSoftKeys(GameScreen.yesLabel, GameScreen.noLabel);
                return;
            }
            if (GameScreen.noLabel.equals(label)) {
                if (this.paused) {
                    this.paused = false;
                    this.setSoftKeys(null, GameScreen.label_Menu);
                    this.resumeScene();
                    return;
                }
                this.sendMessage();
            }
        }
    }
    
    /**
     * Sound is re-enabled before stopping, so the next screen starts with sound on.
     */
    public void dispose() {
        ((GameScreen)super.canvas).setSoundEnabled(true);
        ((GameScreen)super.canvas).stopSound();
        this.dialog.reset();
        this.banner.release();
        this.hudBadge.release();
        this.setSoftKeys(null, null);
        this.hud = null;
        this.pendingLabel = null;
        Sprite.clearCaches();
    }
}
