package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Race screen where the ball must pass a sequence of gates; per-frame logic runs in onUpdate and
 * drawing in paintContent, and computeState reports when the scene may leave.
 */
public class GateRaceScreen extends Scene {
	/* bonus time value shown beside the timer */
	private int bonusValue;
	public GameBoard AV3DView;
	
	public String[] soundNames = {"none", "none", "none"};	
	public String musicFile = "v05.mid";
	
	public SpriteFont fontSet;
	private int frame;

	public byte phase = 0;
	/* Replay mode */
	public boolean demoMode = false;
	/* Control mode (1: autopilot) */
	public byte controlMode;
	private boolean blinkPending = false;
	/* Speed mode */
	private byte speedMode = 0;
	/* G-force amount */
	public int gForce = 0;
	/* Arc index */
	private int arcIndex;
	/* Ball body */
	public Turntable ball;

    /* Best position record */
    public PositionTracker bestRecord;
    
    /* UI component */
    public Sprite2 timerBox;
    private Sprite2 speedBox;
    private Sprite2 sdBox;

    private Sprite2 gForceBox;
    private Sprite2 forceIcon;
    private Sprite2 edgeArrow;
    private Sprite2 buttonSprite;
    private Sprite2 replayButton;
    private Sprite2 minigameButtons;
    private Sprite2 minigameNo;
    
    private int[] noPos;
    
    private int idleCounter = 0;
    private int idleLimit = 12;

	private int[] buttonPos = new int[2];
	private int blinkCounter;

    private int[][] needlePoints;
	private int[][] forcePoints;
	
   	private int labelY = 2;

	private int barLength = 0;
	private int barStep = 4;
	private int holdTicks = 0;
	private int holdLimit = 12;
	private int barMax = 25;
	
	private byte stateIdle = 0;
	private byte stateRising = 1;
	private byte stateFalling = 2;
	private byte stateHold = 3;
	private byte barState = stateIdle;
    
    private Sprite2 bigDigits;
    private Sprite2 smallDigits;

	public boolean turnLeft = false;
	public boolean turnRight = false;
	public boolean boostHeld;
	public boolean brakeHeld;
	
	public boolean edgeVisible;
	private int arrowCounter;

	/* Current gate index */
	public int currentGate = 0;
	/* Locked-on gate index */
	public int lockedGate = -1;
	/* Active (being processed) gate index */
	public int activeGate = -1;
	
	/* Gate list */
	public Flight[] gates = null;
	/* Gateways */
	public Flight[] gateSlots = null;
	
	public long startTime2 = 0;
	public long elapsedMs = 0;
	
	private int penaltySeconds = 0;
	
	public int[][][] dotPoints = null;
	public int[][] gateSeq = null;
	
	private boolean warned = false;
	private boolean messageShown = false;
	
	public int hitRadius = 80000;
	private int blinkToggle = 0;
	
	private long finishTime = 0;
	
	private int keyRepeat = 0;

	public GateRaceScreen(String name, GameLoopCanvas host, boolean fullScreen) {
		super(name, null, null, host, fullScreen);
	}

	public final void initRecord() {
		demoMode = GameScreen.demoMode;
		
		if (!demoMode) {
			bestRecord = new PositionTracker();
		} else {
			bestRecord = new PositionTracker(GameScreen.replayRows, GameScreen.replayRowCount);
		}
	}
	
	/* Initialize resources */
    public void setup() {
    	super.setup();
    	loadProgress = 10;
    	
    	initRecord();
    	loadProgress = 20;
    	fontSet = scene.font;
    	loadProgress = 21;
    	
    	loadGates();
    	loadProgress = 22;
    	AV3DView = new GameBoard(this);
    	loadProgress = 30;
    	ball = AV3DView.plane;
    	ball.adjustSpeed(-6);
    	Trig trig = new Trig();
    	loadProgress = 40;;
    	
    	this.boostHeld = this.brakeHeld = false;
    	
    	// General sprites
    	timerBox = scene.loadSpriteAt("timer", 1, 2);
    	speedBox = scene.loadSprite("speed");
    	speedBox.setPosition(0, scene.getHeight() - speedBox.height);
    	sdBox = scene.loadSprite("sd");
    	sdBox.setPosition(speedBox.x + 2, speedBox.y + 4);
    	edgeArrow = scene.loadSpriteAt("da", 8, 2);
    	loadProgress = 50;
    	replayButton = scene.loadSprite("replay");
    	replayButton.setPosition(4, 4);
    	buttonSprite = scene.loadSpriteAt("o", 3, 2);
    	gForceBox = scene.loadSprite("g_force");
    	gForceBox.setPosition(scene.getWidth() - gForceBox.width - 12, labelY);
    	forceIcon = scene.loadSpriteAt("force_icon", 2, 1);
    	forceIcon.setPosition(gForceBox.x + gForceBox.width * 4 / 5, labelY);
    	
    	int arcAngle, i;
    	/* Initialize needle points */
    	needlePoints = new int[8][2];
    	// Seven needle tips on a radius of 7 pixels, 30 degrees apart starting at -90; trig values
    	// are scaled by 1000.
    	arcAngle = -90;
    	needlePoints[0][0] = sdBox.x + sdBox.width / 2;
		needlePoints[0][1] = sdBox.y + sdBox.height / 2;
    	for (i = 1; i < 8; i++) {
    		needlePoints[i][0] = needlePoints[0][0] + (7 * trig.sin(arcAngle)) / 1000;
    		needlePoints[i][1] = needlePoints[0][1] + (7 * trig.cos(arcAngle)) / 1000;
    		arcAngle += 30;
    	}
    	
    	// Eight force-gauge tips on a radius of 10 pixels starting at -200 degrees; steps
    	// alternate between 20 and 40 degrees, so each band has two close tips used to wobble the
    	// needle.
    	forcePoints = new int[9][2];
    	arcAngle = -200;
    	forcePoints[0][0] = forceIcon.x + forceIcon.width / 2;
		forcePoints[0][1] = forceIcon.y + forceIcon.height / 2;
    	for (i = 1; i < forcePoints.length; i++) {
    		forcePoints[i][0] = forcePoints[0][0] + (10 * trig.sin(arcAngle)) / 1000;
    		forcePoints[i][1] = forcePoints[0][1] + (10 * trig.cos(arcAngle)) / 1000;
    		arcAngle += i % 2 == 0? 40 : 20;
    	}

    	buttonPos[0] = buttonSprite.width / 2;
    	buttonPos[1] = scene.getHeight() / 5;
    	
    	minigameButtons = scene.loadSpriteAt("minigame_buttons", 3, 1);
    	minigameButtons.setFrame(1);
    	minigameNo = scene.loadSpriteAt("minigame_no", 10, 2);
    	noPos = new int[2];
    	noPos[0] = buttonPos[0] + buttonSprite.width + 10;
    	noPos[1] = buttonPos[1] + (buttonSprite.height - minigameButtons.height) / 2;
    	
    	
    	bigDigits = scene.loadSpriteAt("no", 15, 1);
    	smallDigits = scene.loadSpriteAt("tn", 11, 1);
    	
    	
    	loadProgress = 70;
		
    	((GameScreen)canvas).playSound(musicFile, true);
    	((GameScreen)canvas).playTone(musicFile, -1);
    	
    	((GameScreen)canvas).playSound(soundNames[0], false);
    	((GameScreen)canvas).playSound(soundNames[1], false);
    	((GameScreen)canvas).playSound(soundNames[2], false);

    	loadProgress = 100;
    }
	
    public void loadGates() {
    	/**************** Load flights *******************/
    	int[][] pathList = scene.readIntGrid("gate_path_" + GameScreen.levelIndex);
    	this.gateSeq = scene.readIntGrid("gate_seq_" + GameScreen.levelIndex);
    	
    	this.gates = new Flight[pathList.length]; 
    	this.gateSlots = new Flight[gateSeq.length];
    	this.dotPoints = scene.readIntCube("gate_dot_" + GameScreen.levelIndex);
    	
    	for (int i = 0; i < pathList.length; i++) {
    		this.gates[i] = new Flight((byte) pathList[i][0], 
    				new int[] {pathList[i][2], pathList[i][3], pathList[i][4]});
    		this.gates[i].layout(pathList[i][1], pathList[i][5]);
    		this.gates[i].setPattern((byte)gateSeq[i][1]);
    	}
    	
    	for (int i = 0; i < gateSlots.length; i++) {
    		gateSlots[i] = gates[gateSeq[i][0]];
    	}
    }

    private void updateArrow() {
    	int nTurn = 0;
    	int sTurn = 0;
    	
		int[] vector = new int[2];
		// Offset of the current gate from the screen centre in screen pixels, using world x and z
		// against the camera offset.
		vector[0] = gateSlots[currentGate].positionAt(0) - AV3DView.camera.offset(0) - scene.getWidth() / 2;
		vector[1] = gateSlots[currentGate].positionAt(2) - AV3DView.camera.offset(1) - scene.getHeight() / 2;
		
		/* No arrow if gateway is nearby */
		if (vector[0] * vector[0] + vector[1] * vector[1] < 25600) {
			edgeVisible = false;
			return;
		}
		
		nTurn = forceIcon.y + forceIcon.height + 5;
		sTurn = speedBox.y - 5;
		
		if (Math.abs(vector[0]) > Math.abs(vector[1])) {
			/* facing right */
			if (vector[0] > 0) {
				edgeArrow.setFrame(2);
				edgeArrow.setPosition(scene.getWidth() - edgeArrow.width, 0);
			} else {
				edgeArrow.setFrame(6);
				edgeArrow.setPosition(0, 0);
			}
			// Arrow slides along the side edge but is clamped between the g-force icon and the
			// speed box; at either clamp it switches to a diagonal frame.
			edgeArrow.setPosition(edgeArrow.x, Math.min(Math.max(scene.getHeight() / 2 + vector[1] * (vector[0] == 0? 0 :(scene.getWidth() / Math.abs(vector[0]))) , nTurn), sTurn - edgeArrow.height));
			if (edgeArrow.y == nTurn) {
			    edgeArrow.setFrame(edgeArrow.direction == 2? 1 : 7);
			} else if (edgeArrow.y == sTurn - edgeArrow.height) {
			    edgeArrow.setFrame(edgeArrow.direction == 2? 3 : 5);
			}
		} else {
			/* facing down */
			if (vector[1] > 0) {
				edgeArrow.setFrame(4);
				edgeArrow.setPosition(scene.getWidth() / 2 + vector[0], sTurn - edgeArrow.height);
			} else {
				/* facing up */
				edgeArrow.setFrame(0);
				edgeArrow.setPosition(scene.getWidth() / 2 + vector[0], nTurn);
			}
		    // Same clamp along the top or bottom edge, limited to the screen width; at the corners
		    // a diagonal frame is used.
		    edgeArrow.setPosition(Math.min(Math.max(scene.getWidth() / 2 + vector[0] * (vector[1] == 0? 0 : (scene.getHeight() / Math.abs(vector[1]))), 0), scene.getWidth() - edgeArrow.width), edgeArrow.y);
		    if (edgeArrow.x == 0) {
			    edgeArrow.setFrame(edgeArrow.direction == 4? 5 : 7);
		    } else if (edgeArrow.x == scene.getWidth() - edgeArrow.width) {
			    edgeArrow.setFrame(edgeArrow.direction == 4? 3 : 1);
			}
		}
		
		edgeVisible = true;
		
		// Counts 1 to 6, so for two of every six frames the highlighted frame eight above the
		// direction is shown, which makes the arrow blink.
		arrowCounter = (arrowCounter % 6) + 1;
		if (arrowCounter < 3) {
			edgeArrow.setFrame(edgeArrow.direction + 8);
		}
    }
    private void drawArrow(Graphics g) {
    	if (edgeVisible) edgeArrow.paint(g);
    }

    /**************************************************************************
    * 
	* updateGateState
	* 
	* Update gate status
	*
	**************************************************************************/
	
    public byte updateGateState() {
    	// Phase 2 means the race is finished; gate checks stop so the finish is not triggered
    	// twice.
    	if (this.phase == 2) {
    		return 0;
    	}
    	
    	// With nothing locked or active, scan gates for one the ball is inside; gates is indexed
    	// through gateSeq column 0, so several slots can share one gate.
    	if (this.lockedGate < 0 && this.activeGate < 0) {
    		/* While no gate is locked on */
            // Check all gates to find one the ball enters
        	for (int i= 0; i < gateSlots.length; i++) {
            	if (gates[gateSeq[i][0]].isTouching(this.ball)) {
            		this.activeGate = gateSeq[i][0];
            		
            		// A slot becomes null once advanceGate consumes it, so already-passed slots
            		// are never locked again.
            		if (this.gateSlots[i] != null) {
            			this.lockedGate = i;
            			return 0;
                	}
                }
            	
	    		// This resets only when activeGate is already -1, so it never undoes a gate found
	    		// earlier in the scan.
	    		if (activeGate == -1) {
	    			this.activeGate = -1;
	    			this.lockedGate = -1;
	    		}
            }
    	} else {
        	// Results are judged only when the ball leaves the active gate, not while it is
        	// inside.
        	if (!gates[activeGate].isTouching(this.ball)) {
        		/* Ball has left the active gate */
        		if (currentGate >= gateSlots.length) {
        			this.phase = 2;
        			return 4;
        		}
        		
        		// Leaving a gate that is not the current one in the sequence just releases the
        		// lock with no result.
        		if (this.lockedGate != currentGate) {
        			this.lockedGate = -1;
        			this.activeGate = -1;
        			return 0;
        		}
        		
        		int result = 0;
            	int reward = gateSlots[currentGate].checkResult(this.ball);

        		// An already-passed slot skips the reward check and advances with result 0;
        		// otherwise rewards 4, 5, 8 and 9 each show their own banner and any other value
        		// counts as a miss.
        		if (!gateSlots[currentGate].passed) {
        			if (reward == 4) {
        				this.banner.setAnimation((byte)7, true);
        				result = 4;
        			} else if (reward == 5) {
        				this.banner.setAnimation((byte)6, true);
        				result = 5;
        			} else if (reward == 8) {
        				this.banner.setAnimation((byte)3, true);
        				result = 8;
        			} else if (reward == 9) {
        				this.banner.setAnimation((byte)4, true);
        				result = 9;
        			} else {
        				/* miss event */
        				this.lockedGate = -1;
        				this.activeGate = -1;
        				this.gateSlots[currentGate].resetCounters();
        				return 0;
        			}
        		}
        		
        		this.advanceGate(currentGate, (byte)result);
        		return (byte)result;
        	}
        	
        	int gateId;
        	// claimRegion returns -1 when nothing changed; any other id moves the gate sprite and
        	// yields result 2, which applyAction treats as a penalty.
        	if ((gateId =  gates[activeGate].claimRegion(this.ball)) != -1) {
        		/* update gate position */
        		AV3DView.updateGateSprite(gateId, activeGate);
        		this.banner.setAnimation((byte)5, true);
        		// The current gate is marked passed here so the exit check above advances without
        		// judging the reward again.
        		if (gateSeq[currentGate][0] == activeGate) {
        			gates[activeGate].passed = true;
        		}
        		
        		return 2;
        	}
        	
        	// While still inside the current locked gate, refresh its frame and variant from
        	// gateSeq and let it track the ball.
        	if (this.lockedGate != -1 && gateSlots[this.lockedGate] != null &&
        			currentGate < gateSlots.length && gateSeq[this.lockedGate][0] == gateSeq[currentGate][0]) {
        		gateSlots[this.lockedGate].setPattern((byte)gateSeq[this.lockedGate][1]);
        		gateSlots[this.lockedGate].direction = (byte)gateSeq[this.lockedGate][2];
        		gateSlots[this.lockedGate].trackStroke(this.ball);
        	}
    	}

    	return 0;
    }
    
    /**
     * Consumes the current slot and moves to the next one; the nextGate argument is not read, so
     * the call in onInput passing 5 still advances by one.
     */
    public void advanceGate(int nextGate, byte result) {
		this.gateSlots[currentGate].passed = false;
		this.gateSlots[currentGate].reset();
		this.gateSlots[currentGate].mode = 1;
		this.gateSlots[currentGate].resetCounters();
		// Nulling the slot is what the lock scan and dispose rely on to skip consumed gates.
		this.gateSlots[currentGate] = null;
		
    	if (currentGate + 1 < gateSlots.length) {
    		// Path and flight indexes wrap with modulo so a level with fewer dot paths than gates
    		// still indexes in range.
    		AV3DView.pathIndex =  currentGate% dotPoints.length;
    		currentGate++;
    		gateSlots[currentGate].setPattern((byte)gateSeq[currentGate%gateSeq.length][1]);
    		AV3DView.selectFlight(currentGate % dotPoints.length, currentGate % gateSeq.length);
    	} else {
    		// After the last gate currentGate equals gateSlots.length; every caller checks that
    		// bound before indexing.
    		currentGate++;
    	}
    }

    public void dispose() {
    	AV3DView.release();
    	AV3DView = null;
    	
    	for (int i = 0; i < soundNames.length; i++) {
    		soundNames[i] = null;
    	}
    	
    	soundNames = null;
    	
    	((GameScreen)canvas).stopSound();
    	this.musicFile = null;
    	this.fontSet = null;
    	bestRecord.dispose();
    	bestRecord = null;
    	
    	timerBox.release();
    	timerBox = null;
    	speedBox.release();
    	speedBox = null;
    	
    	sdBox.release();
    	sdBox = null;
    	gForceBox.release();
    	gForceBox = null;
    	forceIcon.release();
    	forceIcon = null;
    	
    	edgeArrow.release();
    	edgeArrow = null;
    	
    	buttonSprite.release();
    	buttonSprite = null;
    	replayButton.release();
    	replayButton = null;
    	minigameButtons.release();
    	minigameButtons = null;
    	minigameNo.release();
    	minigameNo = null;
    	bigDigits.release();
    	bigDigits = null;
    	smallDigits.release();
    	smallDigits = null;
    	noPos = null;
    	buttonPos = null;
    	
    	
    	GameScreen.releaseNestedArrays(needlePoints);
    	needlePoints = null;
    	
    	GameScreen.releaseNestedArrays(forcePoints);
    	forcePoints = null;
    	
    	if (this.gates != null) {
        	for (int i = 0; i < gates.length; i++) {
        		if (gates[i] != null) {
        			gates[i].release();
        			gates[i] = null;
        		}
        	}
        	gates = null;
        }
        
        if (this.gateSlots != null) {
            for (int i = 0; i < gateSlots.length; i++) {
            	if (gateSlots[i] != null) {
            		gateSlots[i].release();
            		gateSlots[i] = null;
            	}
            }
            
            gateSlots = null;
        }
        
        GameScreen.releaseNestedArrays(dotPoints);
        dotPoints = null;
        GameScreen.releaseNestedArrays(gateSeq);
        gateSeq = null;
    	
        
        super.dispose();
        System.gc();
    }
  
    public void onUpdate(){
       if (this.isActive()) {
    	
    	   // If replay mode exits
    	   if (this.demoMode && this.bestRecord.isFinished()) {
    		   this.phase = 3;
    		   return;
    	   }
    	   
    	   // The reported time is the hud clock plus accumulated penalty seconds, e.g. 42000 ms
    	   // with 8 penalty seconds gives 50000 ms; elapsedMs keeps the raw clock for the
    	   // on-screen timer.
    	   this.startTime2 = this.hud.getElapsed() + this.penaltySeconds * 1000;
           this.elapsedMs = this.hud.getElapsed();
           
           // Leaving the radius around the origin raises a warning banner once; the warned flag
           // stops the tone and banner from repeating every frame until the ball comes back
           // inside.
           boolean inBounds = Trig.circlesOverlap(ball.position, 0, new int[] {0 ,0 ,0}, hitRadius);
           if (!inBounds) {
           	if (!warned) {
           		((GameScreen)canvas).playTone(this.soundNames[1], 1);
           		this.banner.setAnimation((byte)1, true);
           		warned = true;
           		messageShown = true;
           	}
           } else if (warned) {
           	this.banner.setFrame(0);
           	warned = false;
           	messageShown = false;
           }
           
    	/**************** Normal mode: Tilting *******************/	
		if (!this.demoMode) {
	        // Steer ball following control mode
			steerBall();

			/* Update needle index for analog needle pose */
			updateNeedleIndex();
		} 
        
		// The view must update before gate checks so hit tests use this frame's ball position.
		this.AV3DView.update();
		
		/* Update gate status */
		byte gateResult = updateGateState();
		// Gate results drive sounds, penalties and the bonus bar in applyAction; result 0 changes
		// nothing there.
		applyAction(gateResult);
		
		/**************** Arrow *******************/
		
		if (currentGate < this.gateSlots.length) {
            updateArrow();
        }
	
		/**************** UI elements *******************/

	    /* Update speed bar */
	    updateBar();
	    
	    // Boost and brake are cleared each frame, so they act only in frames where a key-down
	    // event set them again.
	    this.boostHeld = this.brakeHeld = false;
	}
    }
    
    /**
     * Results 2, 5, 8 and 9 add penalty seconds and start the bonus bar showing the amount; result
     * 4 plays the other tone and hides the bar.
     */
    public final void applyAction(byte result) {
        if (result == 2) {
        	((GameScreen)canvas).setSoundEnabled(false);
        	
        	this.barState = stateRising;
        	this.bonusValue = 6;
        	// Penalties accumulate for the whole run and are added to the time in onUpdate and
        	// computeState.
        	this.penaltySeconds += this.bonusValue;
        	
        	scene.vibrate(1500);
			
        	
        	this.messageShown = true;
        	((GameScreen)canvas).playTone(this.soundNames[1], 1);	
    	} else if (result == 5) {
    		this.barState = stateRising;
    		this.bonusValue = 2;
    		this.penaltySeconds += this.bonusValue;
    		
    		this.messageShown = true;

    		((GameScreen)canvas).setSoundEnabled(false);
    		((GameScreen)canvas).playTone(this.soundNames[1], 1);
    		
    	} else if (result == 4) {
    		this.barState = stateIdle;
    		
    		this.messageShown = true;
    		((GameScreen)canvas).setSoundEnabled(false);
    		((GameScreen)canvas).playTone(this.soundNames[0], 1);
    		
    	} else if (result == 8 || result == 9) {
    		this.barState = stateRising;
    		this.bonusValue = 2;
    		this.penaltySeconds += this.bonusValue;
    		
    		this.messageShown = true;
    		((GameScreen)canvas).setSoundEnabled(false);
    		((GameScreen)canvas).playTone(this.soundNames[1], 1);
    	}
    }

    public final void steerBall() {
    	int angle;
    	
    	switch(controlMode) {
    	case 0: /* User control mode */
    		
    		// Converts the 0..359 angle to a signed range, e.g. 300 becomes -60, so the limits
    		// below compare against plus and minus 90 and 45.
    		angle =  this.ball.getAngle(2) < 180? this.ball.getAngle(2) : this.ball.getAngle(2) - 360;
                           
            /////////////////////////////////////
            ///* Tilt steering */
            /////////////////////////////////////
            if (this.turnLeft) {
            	// Tilting stops at plus or minus 90 degrees so turning cannot roll the ball past
            	// vertical.
            	if (angle != 90) this.ball.tiltUp(45);
            } else if (this.turnRight){
            	if (angle != -90) this.ball.tiltDown(45);
            }
            
            /////////////////////////////////////
            ///* Boost/brake */
            /////////////////////////////////////
            if (this.boostHeld) {
	    		// Boost or brake counts as a maneuver only while the locked gate is the current
	    		// one in sequence.
	    		if (this.lockedGate == this.currentGate) gateSlots[currentGate].registerManeuver();
            	
            	
            	if (turnLeft) {
                	this.ball.turnByTilt(10);
                } else if (turnRight) {
                	this.ball.turnByTilt(-10);
                } else if (angle > 45){
                	this.ball.tiltDown(45);
                } else if (angle < 45) {
                	this.ball.tiltUp(45);
                } else {
                	this.ball.turnByTilt(28);
                }
            	
            	this.speedMode = 1;	
            } else if (this.brakeHeld) {
	    		if (this.lockedGate == this.currentGate) gateSlots[currentGate].registerManeuver();
            	
            	if (turnLeft) {
                	this.ball.turnByTilt(-10);
                } else if (turnRight) {
                	this.ball.turnByTilt(10);
                } else if (angle < -45){
                	this.ball.tiltUp(45);
                } else if (angle > -45) {
                	this.ball.tiltDown(45);
                } else {
                	this.ball.turnByTilt(28);
                }
            	
            	this.speedMode = 1;	
            }
            
            /////////////////////////////////////
            ///* Only tilt */
            /////////////////////////////////////
            if (!(this.turnLeft || this.turnRight) && !(this.boostHeld || this.brakeHeld)) {
            	if (ball.getAngle(2) >= 270) this.ball.tiltUp(45);
            	else if (ball.getAngle(2) > 0) this.ball.tiltDown(45);
            	
            	this.speedMode = 0;
            }
            
    		break;
    	case 1: /* Autopilot */
    		
    		// Exit auto-pilot
    		if (this.ball.updateState(145)) {
    			this.controlMode = 0;
    			this.speedMode = 0;
    			this.ball.idle = 0;
    		}
    		
    		break;
    	}
    	
    	// G-force is updated only in non-demo frames because steerBall is skipped in replay mode.
    	updateGForce();
    }
    
    public void paintContent(Graphics g) {
                
        /**************** Display *******************/
        AV3DView.paint(g);
        if(this.isActive()){
        	if (!this.demoMode) {
				if (messageShown) {
					if (warned) {
                		// At low frame rates the banner toggles every frame, otherwise every
                		// second frame, to keep the blink rate similar.
                		if (GameScreen.fps > 10) {
        					if (blinkToggle == 0) this.banner.toggle();
        					blinkToggle = (blinkToggle + 1) % 2;
        				} else {
        					this.banner.toggle();
        				}
                		
                		this.banner.draw(g, (byte)0);
                    } else  {
                    	if (!this.banner.finished) {
                    		if (GameScreen.fps > 10) {
                				if (blinkToggle == 0) this.banner.toggle();
                    			blinkToggle = (blinkToggle + 1) % 2;
                    		} else {
                    			this.banner.toggle();
                    		}
                			
                    		this.banner.draw(g, (byte)0);
                    	} else {
                    		// Once a non-warning banner finishes it stops being drawn until a new
                    		// event sets messageShown again.
                    		messageShown = false;
                    	}
                    }
                }

				/* Paint arrow if it indicates gateway */
        		if (gateSlots != null && currentGate < gateSlots.length) {
                	this.drawArrow(g);
                }
				
                if (gateSeq != null && currentGate < gateSeq.length) {
                	// Gates of kind 5 always show their buttons; other gates only do so when
                	// within 160 pixels of the screen centre.
                	if (this.gateSlots[currentGate].type == 5) {
                		drawButtons(g, (byte)4);
                    } else {
                    	int[] vector = new int[2];
                		vector[0] = gateSlots[currentGate].positionAt(0) - AV3DView.camera.offset(0) - scene.getWidth() / 2;
                		vector[1] = gateSlots[currentGate].positionAt(2) - AV3DView.camera.offset(1) - scene.getHeight() / 2;
                		
                		/* Show the gate's buttons when the gateway is nearby */
                		if (vector[0] * vector[0] + vector[1] * vector[1] < 25600) {
                			drawButtons(g, (byte)this.gateSeq[currentGate][2]);
                		}
                   	}
                }
                
                drawSpeedBar(g);
                drawGForce(g);
            	drawNeedle(g);
			} else {
				
				if (GameScreen.mode == 0) {
					// In replay the replay button shows for idleLimit frames, then hides for one
					// frame as the counter resets, giving a brief blink.
					if (this.idleCounter < this.idleLimit) {
						this.idleCounter++;
	        			this.replayButton.paint(g);
	        		} else {
	        			this.idleCounter = 0;
	        		}
				} else {
					drawSpeedBar(g);
	                drawGForce(g);
	            	drawNeedle(g);
				}
    		}
    	}
    }
    
    public void setCurrentGate(int num) {
    	this.currentGate = num;
    }
    
    /******************************************************************
     * 
     * Draw UI elements
     * 
     ******************************************************************/
    private void updateBar() {
    	// The bonus bar slides in by barStep up to barMax, holds for holdLimit frames and then
    	// slides back out to idle.
    	if (this.barState != stateIdle) {
    		 
    		if (barState == stateRising) {
    			if (barLength + barStep  >= barMax) {
    				this.barLength = barMax;
    				this.barState = stateHold;
    			} else {
    				this.barLength += barStep;
    			}
    		} else if (barState == stateFalling) {
    			if (barLength - barStep <= 0) {
    				this.barLength = 0;
    				this.barState = stateIdle;
    			} else {
    				this.barLength -= barStep;
    			}
    		} else if (barState == stateHold) {
    			if (holdTicks >= holdLimit) {
    				holdTicks = 0;
    				barState = stateFalling;
    			} else {
    				holdTicks++;
    			}
    		}
    	}
    }
    
    public void drawSpeedBar(Graphics g) {
    	if (this.barState != stateIdle) {
    		this.timerBox.setFrame(1);
    		this.timerBox.setPosition(barLength, labelY);
    		this.timerBox.paint(g);
    		
    		int bonusTimeX = timerBox.x + timerBox.width - 17;
    		drawSmallText(g, "" + this.bonusValue, bonusTimeX, timerBox.y + 3);

    		scene.font.draw(g, "+", bonusTimeX - 5, timerBox.y + 4);
    	}
        
    	timerBox.setFrame(0);
    	timerBox.setPosition(0, labelY);
		timerBox.paint(g);
		drawSmallText(g, GameScreen.formatTime(elapsedMs), timerBox.x + 6, timerBox.y + 3);
    	
    }
    
    private int getSpeedValue() {
    	// Displayed speed is derived from ball speed plus up to 15 of random jitter; e.g. speed 12
    	// gives 65 + 120 + jitter.
    	return (65 + (120 * (Math.abs(ball.speed) - 4) / 8) + GameScreen.randomInt(15));
    }
    
    private void drawNeedle(Graphics g){
    	
    	speedBox.paint(g);
    	sdBox.paint(g);
    	
    	int prev = g.getColor();
		g.setColor(0xc9cfca);
		g.drawLine(needlePoints[0][0], needlePoints[0][1], needlePoints[arcIndex + 1][0], needlePoints[arcIndex + 1][1]);
		g.setColor(prev);
	
        this.drawBigText(g, getSpeedValue() + "kts", speedBox.x + speedBox.width - 2, speedBox.y + 13);
    }

    public final void updateNeedleIndex() {
        // Needle index is half the speed; while below the top it alternates between val and val+1
        // each frame to jitter, and at the top it swaps between the last two tips.
        int val = Math.abs(ball.speed / 2);
        if (val < this.needlePoints.length - 3) {
        	arcIndex = arcIndex == val? ++val : val;
        } else {
        	arcIndex = arcIndex == needlePoints.length - 3? needlePoints.length - 2 : needlePoints.length - 3;
        }
	}

    private void drawGForce(Graphics g) {
        this.gForceBox.paint(g);

        this.timerBox.setFrame(0);
        this.timerBox.setPosition(gForceBox.x, gForceBox.y + gForceBox.height);
		this.timerBox.paint(g);
		// gForce is stored in tenths, e.g. 113 is drawn as 11.3G.
		this.drawBigText(g, (gForce / 10) + "." + (gForce % 10) + "G", timerBox.x + timerBox.width - 5, timerBox.y  + 2);
		
		if (gForce >= 140) {
			this.forceIcon.setFrame(1);
		} else {
			this.forceIcon.setFrame(0);
		}

		this.forceIcon.paint(g);
		
		int prev = g.getColor();
		g.setColor(0xc9cfca);
		g.drawLine(forcePoints[0][0], forcePoints[0][1], forcePoints[frame][0], forcePoints[frame][1]);
		g.setColor(prev);
    }
    
    public final void updateGForce() {
    	
    	/* Slight g-force fluctuation */
        int digit = GameScreen.randomInt(5) - 3; 
        
        switch(speedMode) {
        case 0: /* Cruising mode */
        	/* From 0 increase */
        	gForce += digit;
        	// Cruising lets values above 20 drop by 5 each frame; otherwise g-force is kept within
        	// 0 to 5.
        	if (gForce > 20) {
        		gForce -= 5;
        	} else {
        		gForce = Math.max(0, Math.min(gForce, 5));
        	}
        	break;
        case 1: /* Boost/brake mode */
        	/* compute from ball's angle */
        	int pitch = this.ball.getAngle(2) > 180? this.ball.getAngle(2) - 360 : this.ball.getAngle(2);
        	// In boost or brake the g-force grows with speed times pitch and is capped at 113
        	// before jitter.
        	gForce = Math.min(Math.abs(this.ball.speed * pitch / 3), 113);
        	gForce += digit;
        	break;
        case 2: /* Autopilot mode */
        	gForce = 113;/* max 11.3G */
        	gForce += digit;
        	break;
        }
        
        // A pending blink clears its banner once the banner reports it has finished.
        if (this.blinkPending && this.banner.finished) {
        	this.banner.setFrame(0);
        	this.messageShown = false;
        	this.blinkPending = false;
        }
        
        // Picks the gauge band from g-force and alternates between that band's two tips each
        // frame.
        if (gForce < 30) {
        	frame = frame == 1? 2 : 1;
        } else if (gForce < 100) {
        	frame = frame == 3? 4 : 3;
        } else if (gForce < 120) {
        	frame = frame == 5? 6 : 5;
        } else {
        	frame = frame == 7? 8 : 7;
        }
    }
    
	private void drawBigText(Graphics g, String str, int x, int y) {
		int then;
    	for (int i = 0; i < str.length(); i++) {
		    switch(str.charAt(i)) {
		    case '0': case '1': case '2': case '3': case '4':
		    case '5': case '6': case '7': case '8': case'9':
		    	bigDigits.setFrame(str.charAt(i) - 48);
		    	break;
		    case 'k': case 'K':
		    	bigDigits.setFrame(10);
		    	break;
		    case 't': case 'T':
		    	bigDigits.setFrame(11);
		    	break;
		    case 's': case 'S':
		    	bigDigits.setFrame(12);
		    	break;
		    case 'g': case 'G':
		    	bigDigits.setFrame(13);
		    	break;
		    case '.':
		    	bigDigits.setFrame(14);
		    	break;
		    }
		    // Text is right-aligned at x: each character is placed 7 pixels per remaining
		    // character to the left. Unmapped characters reuse the previous frame.
		    then = (str.length() - i + 1) * 7; 
		    bigDigits.setPosition(x - then, y);
		    bigDigits.paint(g);
		}
    	
	}
	
	private void drawSmallText(Graphics g, String str, int x, int y) {
		for (int i = 0; i < str.length(); i++) {
		    switch(str.charAt(i)) {
		    case '0': case '1': case '2': case '3': case '4':
		    case '5': case '6': case '7': case '8': case'9':
		    	smallDigits.setFrame(str.charAt(i) - 48);
		    	break;
		    case ':':
		    	smallDigits.setFrame(10);
		    	break;
		    }
		    // Small text is left-aligned at 6 pixels per character; characters other than digits
		    // and ':' repeat the last frame.
		    smallDigits.setPosition(x + i * 6, y);
		    smallDigits.paint(g);
		}
	}
	
	private void drawButtons(Graphics g, byte type) {
		// Only types 1 to 4 draw the button panel; any other type draws nothing.
		if (type == 2 ||
			type == 1 || type == 3 || type == 4) {
			g.setColor(0xfe0000);
			g.fillRect(buttonPos[0] - 4, buttonPos[1] - 4, 44, 42);
			g.setColor(0x000000);
			g.fillRect(buttonPos[0] - 2, buttonPos[1] - 2, 40, 38);
			
			this.buttonSprite.setPosition(buttonPos[0], buttonPos[1]);
			if (type != 4) {
				buttonSprite.setFrame(0);
				buttonSprite.paint(g);
			}
				
			switch(type) {
			case 1:
				buttonSprite.setFrame(3);
				buttonSprite.paint(g);
				
				// draw mini game pattern
				if (!this.turnLeft) {
					this.minigameButtons.setPosition(noPos[0], noPos[1]);
					minigameNo.setFrame(5);
					minigameNo.setPosition(minigameButtons.x + minigameButtons.width / 2 - minigameNo.width / 2, minigameButtons.y + 5);
					minigameButtons.paint(g);
					minigameNo.paint(g);
				}
				
				// Ten-frame cycle: the highlight shows for five frames and is hidden for five.
				blinkCounter = ++blinkCounter % 10;
				if (blinkCounter < 5) {
					buttonSprite.setFrame(4);
				    buttonSprite.paint(g);
				}
				
				break;
			case 2:
				buttonSprite.setFrame(2);
				buttonSprite.paint(g);
				
				if (!this.turnRight) {
					this.minigameButtons.setPosition(noPos[0], noPos[1]);
					minigameNo.setFrame(5);
					minigameNo.setPosition(minigameButtons.x + minigameButtons.width / 2 - minigameNo.width / 2, minigameButtons.y + 5);
					minigameButtons.paint(g);
					minigameNo.paint(g);
				}
				
				blinkCounter = ++blinkCounter % 10;
				
				if (blinkCounter < 5) {
					buttonSprite.setFrame(4);
					buttonSprite.setFlipped(true);
					buttonSprite.setPosition(buttonPos[0], buttonPos[1]);
				    buttonSprite.paint(g);
				    buttonSprite.setFlipped(false);
				}
				
				break;
			case 3:
				buttonSprite.setFrame(1);
				buttonSprite.paint(g);
				break;
			case 4:
				this.minigameButtons.setPosition(noPos[0], noPos[1]);
				minigameNo.setFrame(0);
				minigameNo.setPosition(minigameButtons.x + minigameButtons.width / 2 - minigameNo.width / 2, minigameButtons.y + 5);
				minigameButtons.paint(g);
				minigameNo.paint(g);
				
				buttonSprite.setFrame(5);
				buttonSprite.paint(g);

				break;
			}
			
		}
    }
    
    public byte computeState() {
    	if (this.phase == 2) {
    		// On the first finished frame store the run time, penalty and recorded samples once;
    		// finishTime then counts 1100 ms before the scene reports READY.
    		if (finishTime == 0) {
    			this.hud.pause();
				
				GameScreen.raceTimes[GameScreen.pilotIndex] = this.startTime2;
				GameScreen.penaltyTime = this.penaltySeconds * 1000;
				GameScreen.replayRows = this.bestRecord.rows;
				GameScreen.replayRowCount = bestRecord.count;
				
				finishTime = System.currentTimeMillis();
    		} else if (System.currentTimeMillis() - finishTime > 1100) {
    			((GameScreen)canvas).setSoundEnabled(false);
    			((GameScreen)canvas).playTone(this.soundNames[2], 1);
    			return Scene.READY;
    		}
    		return Scene.IDLE;
    	} else if (this.phase == 3) {
    		((GameScreen)canvas).setSoundEnabled(false);
    		((GameScreen)canvas).playTone(this.soundNames[2], 1);
    		return Scene.READY;
    	}
    	
    	return Scene.IDLE;
    }
        
    public void onCommand(int action, String label) {
    	super.onCommand(action, label);
    }
    
    public void pauseScene() {
    	super.pauseScene();
    	
    	this.boostHeld = false;
    	this.brakeHeld = false;
    }
    
    public void resumeScene() {
    	super.resumeScene();
    }

    public void onEvent(Event e) {

    }
    
    public void onInput(int[] keyStates) {
    	super.onInput(keyStates);
    
    	/**************** Controls *******************/	
        if (!this.isActive()) return;
        
        if (demoMode) {
        	return;
        }
        
        switch(controlMode) {
        case 0: /* User control mode */
        	switch(keyStates[0]) {
            case -3:
                break;
            case -4:
                break;
           
            case -5:
            	// The fire key's action depends on the current gate's button type: types 1 and 2
            	// toggle their own turn direction, and any other type switches between turning
            	// left and no turn.
            	if (gateSeq != null && currentGate < gateSeq.length) {
            		switch(gateSeq[currentGate][2]) {
                    case 1: 
                    	this.turnLeft = !this.turnLeft;
                    	this.turnRight = false;
                    	break;
                    case 2: 
                    	this.turnLeft = false;
                    	this.turnRight = !this.turnRight;
                    	break;
                    default:
                    	if ((this.turnLeft && !this.turnRight) || (!this.turnLeft && this.turnRight)) {
                    		this.turnLeft = false;
                        	this.turnRight = false;
                    	} else {
                    		this.turnLeft = true;
                        	this.turnRight = false;
                    	}
                    	break;
                    }
            	}
                break;
            case '0': // Autopilot
            	this.boostHeld = this.brakeHeld = false;
            	this.turnLeft = this.turnRight = false;
            	
            	this.controlMode = 1;
            	
            	// Autopilot needs at least speed 6, so slower balls are set to -6.
            	if (Math.abs(this.ball.speed) < 6) this.ball.speed = -6;
            	
            	this.gForce = 50;
            	this.speedMode = 2;
            	
            	this.ball.idle = 1;
            	
            	// Engaging autopilot at a kind 5 gate counts that gate as cleared with result 4,
            	// and may end the race if it was the last one.
            	if (gateSlots != null && currentGate < gateSeq.length &&
                		this.gateSlots[currentGate].type == 5) {
        			this.advanceGate(5, (byte)4);
        			this.applyAction((byte)4);
        			this.banner.setAnimation((byte)7, true);
        			this.banner.toggle();
        			
        			if (currentGate >= gateSlots.length) { 
            			this.phase = 2;
            			return;
            		} 
        		}
                
                break;
            default:
        		
            }
        	break;
        case 1: // Autopilot
            break;
        }
        
    }

    public void onKeyReleased(int[] keyStates) {
    	/**************** Controls *******************/	
        if (!this.isActive()) return;
        
    	if (demoMode) {
    		return;
    	}
    	
    	for (int i = 0; i < keyStates.length; i++) {
    		switch(controlMode) {
    		case 0: /* User control mode */
    			switch(keyStates[i]) {
                case -3:
                	this.boostHeld = false;
                    break;
                case -4:
                	this.brakeHeld = false;
                	break;
                case -1: case -2:
                	keyRepeat = 0;
                	break;
               
    			}
    			break;
            }
    	}
    }
    
    public void onKeyDown(int[] keyStates){
    	/**************** Controls *******************/
        if (!this.isActive()) return;
        
        if (demoMode) return;
        
        for (int i = 0; i < keyStates.length; i++) {
	        switch(controlMode) {
	        case 0: /* User control mode */
	        	switch(keyStates[i]) {
	            case -3:
	            	this.boostHeld = true;
	                break;
	            case -4:
	            	this.brakeHeld = true;
	            	break;
	            case -2:
	            	// Speed steps once per three repeated key-down events, so holding the key does
	            	// not change speed every frame.
	            	if (keyRepeat == 0) this.ball.adjustSpeed(1);
	            	keyRepeat = (keyRepeat + 1) % 3;
	                break;
	            case -1:
	            	if (keyRepeat == 0) this.ball.adjustSpeed(-1);
	            	keyRepeat = (keyRepeat + 1) % 3;
	            	break;
	                
	        	}
	        	break;
	        }
        }
    }	
}
