package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Race screen where the plane must pass a sequence of gates; per-frame logic runs in onUpdate and
 * drawing in paintContent, and computeState reports when the scene may leave.
 */
public class GateRaceScreen extends Scene {
	/* penalty seconds shown beside the timer */
	private int addedPenalty;
	public GameBoard board;
	
	public String[] soundNames = {"none", "none", "none"};	
	public String musicFile = "v05.mid";
	
	public SpriteFont fontSet;
	private int forceNeedleIndex;

	public byte phase = 0;
	/* Replay mode */
	public boolean replayMode = false;
	/* Control mode (1: autopilot) */
	public byte controlMode;
	private boolean bannerClearPending = false;
	/* G-force mode */
	private byte gForceMode = 0;
	/* G-force amount */
	public int gForce = 0;
	/* Speed needle index */
	private int needleIndex;
	/* Plane body */
	public Turntable plane;

    /* Position record of this flight */
    public PositionTracker flightRecord;
    
    /* UI component */
    public Sprite2 timerBox;
    private Sprite2 speedBox;
    private Sprite2 speedDial;

    private Sprite2 gForceBox;
    private Sprite2 forceIcon;
    private Sprite2 edgeArrow;
    private Sprite2 buttonSprite;
    private Sprite2 replayButton;
    private Sprite2 keyButton;
    private Sprite2 keyNumber;
    
    private int[] keyButtonPos;
    
    private int replayBlinkTicks = 0;
    private int replayBlinkLimit = 12;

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

	public boolean tiltLeft = false;
	public boolean tiltRight = false;
	public boolean leftHeld;
	public boolean rightHeld;
	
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
	/* Gates in sequence order */
	public Flight[] gateSlots = null;
	
	public long totalTimeMs = 0;
	public long clockMs = 0;
	
	private int penaltySeconds = 0;
	
	public int[][][] dotPoints = null;
	public int[][] gateSeq = null;
	
	private boolean warned = false;
	private boolean messageShown = false;
	
	public int boundsRadius = 80000;
	private int blinkToggle = 0;
	
	private long finishTime = 0;
	
	private int keyRepeat = 0;

	public GateRaceScreen(String name, GameLoopCanvas host, boolean flag) {
		super(name, null, null, host, flag);
	}

	public final void initRecord() {
		replayMode = GameScreen.replayMode;
		
		if (!replayMode) {
			flightRecord = new PositionTracker();
		} else {
			flightRecord = new PositionTracker(GameScreen.replayRows, GameScreen.replayRowCount);
		}
	}
	
	/* Initialize resources */
    public void setup() {
    	super.setup();
    	loadProgress = 10;
    	
    	initRecord();
    	loadProgress = 20;
    	fontSet = game.font;
    	loadProgress = 21;
    	
    	loadGates();
    	loadProgress = 22;
    	board = new GameBoard(this);
    	loadProgress = 30;
    	plane = board.plane;
    	plane.adjustSpeed(-6);
    	Trig trig = new Trig();
    	loadProgress = 40;
    	
    	this.leftHeld = this.rightHeld = false;
    	
    	// General sprites
    	timerBox = game.loadSpriteAt("timer", 1, 2);
    	speedBox = game.loadSprite("speed");
    	speedBox.setPosition(0, game.getHeight() - speedBox.height);
    	speedDial = game.loadSprite("sd");
    	speedDial.setPosition(speedBox.x + 2, speedBox.y + 4);
    	edgeArrow = game.loadSpriteAt("da", 8, 2);
    	loadProgress = 50;
    	replayButton = game.loadSprite("replay");
    	replayButton.setPosition(4, 4);
    	buttonSprite = game.loadSpriteAt("o", 3, 2);
    	gForceBox = game.loadSprite("g_force");
    	gForceBox.setPosition(game.getWidth() - gForceBox.width - 12, labelY);
    	forceIcon = game.loadSpriteAt("force_icon", 2, 1);
    	forceIcon.setPosition(gForceBox.x + gForceBox.width * 4 / 5, labelY);
    	
    	int arcAngle, i;
    	/* Initialize needle points */
    	needlePoints = new int[8][2];
    	// Seven needle tips on a radius of 7 pixels, 30 degrees apart starting at -90; trig values
    	// are scaled by 1000.
    	arcAngle = -90;
    	needlePoints[0][0] = speedDial.x + speedDial.width / 2;
		needlePoints[0][1] = speedDial.y + speedDial.height / 2;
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
    	buttonPos[1] = game.getHeight() / 5;
    	
    	keyButton = game.loadSpriteAt("minigame_buttons", 3, 1);
    	keyButton.setFrame(1);
    	keyNumber = game.loadSpriteAt("minigame_no", 10, 2);
    	keyButtonPos = new int[2];
    	keyButtonPos[0] = buttonPos[0] + buttonSprite.width + 10;
    	keyButtonPos[1] = buttonPos[1] + (buttonSprite.height - keyButton.height) / 2;
    	
    	
    	bigDigits = game.loadSpriteAt("no", 15, 1);
    	smallDigits = game.loadSpriteAt("tn", 11, 1);
    	
    	
    	loadProgress = 70;
		
    	((GameScreen)canvas).playSound(musicFile, true);
    	((GameScreen)canvas).playTone(musicFile, -1);
    	
    	((GameScreen)canvas).playSound(soundNames[0], false);
    	((GameScreen)canvas).playSound(soundNames[1], false);
    	((GameScreen)canvas).playSound(soundNames[2], false);

    	loadProgress = 100;
    }
	
    public void loadGates() {
    	/**************** Load gates *******************/
    	int[][] pathList = game.readIntGrid("gate_path_" + GameScreen.levelIndex);
    	this.gateSeq = game.readIntGrid("gate_seq_" + GameScreen.levelIndex);
    	
    	this.gates = new Flight[pathList.length]; 
    	this.gateSlots = new Flight[gateSeq.length];
    	this.dotPoints = game.readIntCube("gate_dot_" + GameScreen.levelIndex);
    	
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
    	int topLimit = 0;
    	int bottomLimit = 0;
    	
		int[] vector = new int[2];
		// Offset of the current gate from the screen centre in screen pixels, using world x and z
		// against the camera offset.
		vector[0] = gateSlots[currentGate].positionAt(0) - board.camera.offset(0) - game.getWidth() / 2;
		vector[1] = gateSlots[currentGate].positionAt(2) - board.camera.offset(1) - game.getHeight() / 2;
		
		/* No arrow if gateway is nearby */
		if (vector[0] * vector[0] + vector[1] * vector[1] < 25600) {
			edgeVisible = false;
			return;
		}
		
		topLimit = forceIcon.y + forceIcon.height + 5;
		bottomLimit = speedBox.y - 5;
		
		if (Math.abs(vector[0]) > Math.abs(vector[1])) {
			/* facing right */
			if (vector[0] > 0) {
				edgeArrow.setFrame(2);
				edgeArrow.setPosition(game.getWidth() - edgeArrow.width, 0);
			} else {
				edgeArrow.setFrame(6);
				edgeArrow.setPosition(0, 0);
			}
			// Arrow slides along the side edge but is clamped between the g-force icon and the
			// speed box; at either clamp it switches to a diagonal frame.
			edgeArrow.setPosition(edgeArrow.x, Math.min(Math.max(game.getHeight() / 2 + vector[1] * (vector[0] == 0? 0 :(game.getWidth() / Math.abs(vector[0]))) , topLimit), bottomLimit - edgeArrow.height));
			if (edgeArrow.y == topLimit) {
			    edgeArrow.setFrame(edgeArrow.frame == 2? 1 : 7);
			} else if (edgeArrow.y == bottomLimit - edgeArrow.height) {
			    edgeArrow.setFrame(edgeArrow.frame == 2? 3 : 5);
			}
		} else {
			/* facing down */
			if (vector[1] > 0) {
				edgeArrow.setFrame(4);
				edgeArrow.setPosition(game.getWidth() / 2 + vector[0], bottomLimit - edgeArrow.height);
			} else {
				/* facing up */
				edgeArrow.setFrame(0);
				edgeArrow.setPosition(game.getWidth() / 2 + vector[0], topLimit);
			}
		    // Same clamp along the top or bottom edge, limited to the screen width; at the corners
		    // a diagonal frame is used.
		    edgeArrow.setPosition(Math.min(Math.max(game.getWidth() / 2 + vector[0] * (vector[1] == 0? 0 : (game.getHeight() / Math.abs(vector[1]))), 0), game.getWidth() - edgeArrow.width), edgeArrow.y);
		    if (edgeArrow.x == 0) {
			    edgeArrow.setFrame(edgeArrow.frame == 4? 5 : 7);
		    } else if (edgeArrow.x == game.getWidth() - edgeArrow.width) {
			    edgeArrow.setFrame(edgeArrow.frame == 4? 3 : 1);
			}
		}
		
		edgeVisible = true;
		
		// Counts 1 to 6, so for two of every six frames the highlighted frame eight above the
		// direction is shown, which makes the arrow blink.
		arrowCounter = (arrowCounter % 6) + 1;
		if (arrowCounter < 3) {
			edgeArrow.setFrame(edgeArrow.frame + 8);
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
    	
    	// With nothing locked or active, scan gates for one the plane is inside; gates is indexed
    	// through gateSeq column 0, so several slots can share one gate.
    	if (this.lockedGate < 0 && this.activeGate < 0) {
    		/* While no gate is locked on */
            // Check all gates to find one the plane enters
        	for (int i= 0; i < gateSlots.length; i++) {
            	if (gates[gateSeq[i][0]].isTouching(this.plane)) {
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
        	// Results are judged only when the plane leaves the active gate, not while it is
        	// inside.
        	if (!gates[activeGate].isTouching(this.plane)) {
        		/* Plane has left the active gate */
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
            	int verdict = gateSlots[currentGate].checkResult(this.plane);

        		// An already-passed slot skips the verdict check and advances with result 0;
        		// otherwise results 4, 5, 8 and 9 each show their own banner and any other value
        		// counts as a miss.
        		if (!gateSlots[currentGate].passed) {
        			if (verdict == 4) {
        				this.banner.setAnimation((byte)7, true);
        				result = 4;
        			} else if (verdict == 5) {
        				this.banner.setAnimation((byte)6, true);
        				result = 5;
        			} else if (verdict == 8) {
        				this.banner.setAnimation((byte)3, true);
        				result = 8;
        			} else if (verdict == 9) {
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
        	// claimAnchor returns -1 when nothing changed; any other id moves the gate sprite and
        	// yields result 2, which applyGateResult treats as a penalty.
        	if ((gateId =  gates[activeGate].claimAnchor(this.plane)) != -1) {
        		/* update gate position */
        		board.updateGateSprite(gateId, activeGate);
        		this.banner.setAnimation((byte)5, true);
        		// The current gate is marked passed here so the exit check above advances without
        		// judging the verdict again.
        		if (gateSeq[currentGate][0] == activeGate) {
        			gates[activeGate].passed = true;
        		}
        		
        		return 2;
        	}
        	
        	// While still inside the current locked gate, refresh its pattern and direction from
        	// gateSeq and let it track the plane.
        	if (this.lockedGate != -1 && gateSlots[this.lockedGate] != null &&
        			currentGate < gateSlots.length && gateSeq[this.lockedGate][0] == gateSeq[currentGate][0]) {
        		gateSlots[this.lockedGate].setPattern((byte)gateSeq[this.lockedGate][1]);
        		gateSlots[this.lockedGate].direction = (byte)gateSeq[this.lockedGate][2];
        		gateSlots[this.lockedGate].trackStroke(this.plane);
        	}
    	}

    	return 0;
    }
    
    /**
     * Consumes the current slot and moves to the next one; the gateIndex argument is not read, so
     * the call in onKeyPressed passing 5 still advances by one.
     */
    public void advanceGate(int gateIndex, byte result) {
		this.gateSlots[currentGate].passed = false;
		this.gateSlots[currentGate].reset();
		this.gateSlots[currentGate].trackMode = 1;
		this.gateSlots[currentGate].resetCounters();
		// Nulling the slot is what the lock scan and dispose rely on to skip consumed gates.
		this.gateSlots[currentGate] = null;
		
    	if (currentGate + 1 < gateSlots.length) {
    		// Path and gate indexes wrap with modulo so a level with fewer dot paths than gates
    		// still indexes in range.
    		board.pathIndex =  currentGate% dotPoints.length;
    		currentGate++;
    		gateSlots[currentGate].setPattern((byte)gateSeq[currentGate%gateSeq.length][1]);
    		board.selectGate(currentGate % dotPoints.length, currentGate % gateSeq.length);
    	} else {
    		// After the last gate currentGate equals gateSlots.length; every caller checks that
    		// bound before indexing.
    		currentGate++;
    	}
    }

    public void dispose() {
    	board.release();
    	board = null;
    	
    	for (int i = 0; i < soundNames.length; i++) {
    		soundNames[i] = null;
    	}
    	
    	soundNames = null;
    	
    	((GameScreen)canvas).stopSound();
    	this.musicFile = null;
    	this.fontSet = null;
    	flightRecord.dispose();
    	flightRecord = null;
    	
    	timerBox.release();
    	timerBox = null;
    	speedBox.release();
    	speedBox = null;
    	
    	speedDial.release();
    	speedDial = null;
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
    	keyButton.release();
    	keyButton = null;
    	keyNumber.release();
    	keyNumber = null;
    	bigDigits.release();
    	bigDigits = null;
    	smallDigits.release();
    	smallDigits = null;
    	keyButtonPos = null;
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
    	   if (this.replayMode && this.flightRecord.isFinished()) {
    		   this.phase = 3;
    		   return;
    	   }
    	   
    	   // The reported time is the clock plus accumulated penalty seconds, e.g. 42000 ms
    	   // with 8 penalty seconds gives 50000 ms; clockMs keeps the raw clock for the
    	   // on-screen timer.
    	   this.totalTimeMs = this.clock.getTime() + this.penaltySeconds * 1000;
           this.clockMs = this.clock.getTime();
           
           // Leaving the radius around the origin raises a warning banner once; the warned flag
           // stops the tone and banner from repeating every frame until the plane comes back
           // inside.
           boolean inBounds = Trig.circlesOverlap(plane.position, 0, new int[] {0 ,0 ,0}, boundsRadius);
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
		if (!this.replayMode) {
	        // Steer plane following control mode
			steerPlane();

			/* Update needle index for analog needle pose */
			updateNeedleIndex();
		} 
        
		// The view must update before gate checks so hit tests use this frame's plane position.
		this.board.update();
		
		/* Update gate status */
		byte gateResult = updateGateState();
		// Gate results drive sounds, penalties and the penalty bar in applyGateResult; result 0 changes
		// nothing there.
		applyGateResult(gateResult);
		
		/**************** Arrow *******************/
		
		if (currentGate < this.gateSlots.length) {
            updateArrow();
        }
	
		/**************** UI elements *******************/

	    /* Update penalty bar */
	    updatePenaltyBar();
	    
	    // The turn keys are cleared each frame, so they act only in frames where a key-down
	    // event set them again.
	    this.leftHeld = this.rightHeld = false;
	}
    }
    
    /**
     * Results 2, 5, 8 and 9 add penalty seconds and start the penalty bar showing the amount; result
     * 4 plays the other tone and hides the bar.
     */
    public final void applyGateResult(byte result) {
        if (result == 2) {
        	((GameScreen)canvas).stopSounds(false);
        	
        	this.barState = stateRising;
        	this.addedPenalty = 6;
        	// Penalties accumulate for the whole run and are added to the time in onUpdate and
        	// computeState.
        	this.penaltySeconds += this.addedPenalty;
        	
        	game.vibrate(1500);
			
        	
        	this.messageShown = true;
        	((GameScreen)canvas).playTone(this.soundNames[1], 1);	
    	} else if (result == 5) {
    		this.barState = stateRising;
    		this.addedPenalty = 2;
    		this.penaltySeconds += this.addedPenalty;
    		
    		this.messageShown = true;

    		((GameScreen)canvas).stopSounds(false);
    		((GameScreen)canvas).playTone(this.soundNames[1], 1);
    		
    	} else if (result == 4) {
    		this.barState = stateIdle;
    		
    		this.messageShown = true;
    		((GameScreen)canvas).stopSounds(false);
    		((GameScreen)canvas).playTone(this.soundNames[0], 1);
    		
    	} else if (result == 8 || result == 9) {
    		this.barState = stateRising;
    		this.addedPenalty = 2;
    		this.penaltySeconds += this.addedPenalty;
    		
    		this.messageShown = true;
    		((GameScreen)canvas).stopSounds(false);
    		((GameScreen)canvas).playTone(this.soundNames[1], 1);
    	}
    }

    public final void steerPlane() {
    	int angle;
    	
    	switch(controlMode) {
    	case 0: /* User control mode */
    		
    		// Converts the 0..359 angle to a signed range, e.g. 300 becomes -60, so the limits
    		// below compare against plus and minus 90 and 45.
    		angle =  this.plane.getAngle(2) < 180? this.plane.getAngle(2) : this.plane.getAngle(2) - 360;
                           
            /////////////////////////////////////
            ///* Tilt steering */
            /////////////////////////////////////
            if (this.tiltLeft) {
            	// Tilting stops at plus or minus 90 degrees so turning cannot roll the plane past
            	// vertical.
            	if (angle != 90) this.plane.tiltUp(45);
            } else if (this.tiltRight){
            	if (angle != -90) this.plane.tiltDown(45);
            }
            
            /////////////////////////////////////
            ///* Turn left/right */
            /////////////////////////////////////
            if (this.leftHeld) {
	    		// Turning counts as a maneuver only while the locked gate is the current
	    		// one in sequence.
	    		if (this.lockedGate == this.currentGate) gateSlots[currentGate].registerManeuver();
            	
            	
            	if (tiltLeft) {
                	this.plane.turnByTilt(10);
                } else if (tiltRight) {
                	this.plane.turnByTilt(-10);
                } else if (angle > 45){
                	this.plane.tiltDown(45);
                } else if (angle < 45) {
                	this.plane.tiltUp(45);
                } else {
                	this.plane.turnByTilt(28);
                }
            	
            	this.gForceMode = 1;	
            } else if (this.rightHeld) {
	    		if (this.lockedGate == this.currentGate) gateSlots[currentGate].registerManeuver();
            	
            	if (tiltLeft) {
                	this.plane.turnByTilt(-10);
                } else if (tiltRight) {
                	this.plane.turnByTilt(10);
                } else if (angle < -45){
                	this.plane.tiltUp(45);
                } else if (angle > -45) {
                	this.plane.tiltDown(45);
                } else {
                	this.plane.turnByTilt(28);
                }
            	
            	this.gForceMode = 1;	
            }
            
            /////////////////////////////////////
            ///* Only tilt */
            /////////////////////////////////////
            if (!(this.tiltLeft || this.tiltRight) && !(this.leftHeld || this.rightHeld)) {
            	if (plane.getAngle(2) >= 270) this.plane.tiltUp(45);
            	else if (plane.getAngle(2) > 0) this.plane.tiltDown(45);
            	
            	this.gForceMode = 0;
            }
            
    		break;
    	case 1: /* Autopilot */
    		
    		// Exit auto-pilot
    		if (this.plane.updateFlip(145)) {
    			this.controlMode = 0;
    			this.gForceMode = 0;
    			this.plane.frameLocked = 0;
    		}
    		
    		break;
    	}
    	
    	// G-force is updated only in non-replay frames because steerPlane is skipped in replay mode.
    	updateGForce();
    }
    
    public void paintContent(Graphics g) {
                
        /**************** Display *******************/
        board.paint(g);
        if(this.isActive()){
        	if (!this.replayMode) {
				if (messageShown) {
					if (warned) {
                		// At low frame rates the banner advances every frame, otherwise every
                		// second frame, to keep the blink rate similar.
                		if (GameScreen.fps > 10) {
        					if (blinkToggle == 0) this.banner.advance();
        					blinkToggle = (blinkToggle + 1) % 2;
        				} else {
        					this.banner.advance();
        				}
                		
                		this.banner.draw(g, (byte)0);
                    } else  {
                    	if (!this.banner.finished) {
                    		if (GameScreen.fps > 10) {
                				if (blinkToggle == 0) this.banner.advance();
                    			blinkToggle = (blinkToggle + 1) % 2;
                    		} else {
                    			this.banner.advance();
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
                		vector[0] = gateSlots[currentGate].positionAt(0) - board.camera.offset(0) - game.getWidth() / 2;
                		vector[1] = gateSlots[currentGate].positionAt(2) - board.camera.offset(1) - game.getHeight() / 2;
                		
                		/* Show the gate's buttons when the gateway is nearby */
                		if (vector[0] * vector[0] + vector[1] * vector[1] < 25600) {
                			drawButtons(g, (byte)this.gateSeq[currentGate][2]);
                		}
                   	}
                }
                
                drawTimer(g);
                drawGForce(g);
            	drawNeedle(g);
			} else {
				
				if (GameScreen.mode == 0) {
					// In replay the replay button shows for replayBlinkLimit frames, then hides for one
					// frame as the counter resets, giving a brief blink.
					if (this.replayBlinkTicks < this.replayBlinkLimit) {
						this.replayBlinkTicks++;
	        			this.replayButton.paint(g);
	        		} else {
	        			this.replayBlinkTicks = 0;
	        		}
				} else {
					drawTimer(g);
	                drawGForce(g);
	            	drawNeedle(g);
				}
    		}
    	}
    }
    
    public void setCurrentGate(int gateIndex) {
    	this.currentGate = gateIndex;
    }
    
    /******************************************************************
     * 
     * Draw UI elements
     * 
     ******************************************************************/
    private void updatePenaltyBar() {
    	// The penalty bar slides in by barStep up to barMax, holds for holdLimit frames and then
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
    
    public void drawTimer(Graphics g) {
    	if (this.barState != stateIdle) {
    		this.timerBox.setFrame(1);
    		this.timerBox.setPosition(barLength, labelY);
    		this.timerBox.paint(g);
    		
    		int penaltyX = timerBox.x + timerBox.width - 17;
    		drawSmallText(g, "" + this.addedPenalty, penaltyX, timerBox.y + 3);

    		game.font.draw(g, "+", penaltyX - 5, timerBox.y + 4);
    	}
        
    	timerBox.setFrame(0);
    	timerBox.setPosition(0, labelY);
		timerBox.paint(g);
		drawSmallText(g, GameScreen.formatTime(clockMs), timerBox.x + 6, timerBox.y + 3);
    	
    }
    
    private int getSpeedValue() {
    	// Displayed speed is derived from plane speed plus up to 15 of random jitter; e.g. speed 12
    	// gives 65 + 120 + jitter.
    	return (65 + (120 * (Math.abs(plane.speed) - 4) / 8) + GameScreen.randomInt(15));
    }
    
    private void drawNeedle(Graphics g){
    	
    	speedBox.paint(g);
    	speedDial.paint(g);
    	
    	int prev = g.getColor();
		g.setColor(0xc9cfca);
		g.drawLine(needlePoints[0][0], needlePoints[0][1], needlePoints[needleIndex + 1][0], needlePoints[needleIndex + 1][1]);
		g.setColor(prev);
	
        this.drawBigText(g, getSpeedValue() + "kts", speedBox.x + speedBox.width - 2, speedBox.y + 13);
    }

    public final void updateNeedleIndex() {
        // Needle index is half the speed; while below the top it alternates between val and val+1
        // each frame to jitter, and at the top it swaps between the last two tips.
        int val = Math.abs(plane.speed / 2);
        if (val < this.needlePoints.length - 3) {
        	needleIndex = needleIndex == val? ++val : val;
        } else {
        	needleIndex = needleIndex == needlePoints.length - 3? needlePoints.length - 2 : needlePoints.length - 3;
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
		g.drawLine(forcePoints[0][0], forcePoints[0][1], forcePoints[forceNeedleIndex][0], forcePoints[forceNeedleIndex][1]);
		g.setColor(prev);
    }
    
    public final void updateGForce() {
    	
    	/* Slight g-force fluctuation */
        int jitter = GameScreen.randomInt(5) - 3; 
        
        switch(gForceMode) {
        case 0: /* Cruising mode */
        	/* From 0 increase */
        	gForce += jitter;
        	// Cruising lets values above 20 drop by 5 each frame; otherwise g-force is kept within
        	// 0 to 5.
        	if (gForce > 20) {
        		gForce -= 5;
        	} else {
        		gForce = Math.max(0, Math.min(gForce, 5));
        	}
        	break;
        case 1: /* Turning mode */
        	/* compute from plane's angle */
        	int tilt = this.plane.getAngle(2) > 180? this.plane.getAngle(2) - 360 : this.plane.getAngle(2);
        	// While turning the g-force grows with speed times tilt and is capped at 113
        	// before jitter.
        	gForce = Math.min(Math.abs(this.plane.speed * tilt / 3), 113);
        	gForce += jitter;
        	break;
        case 2: /* Autopilot mode */
        	gForce = 113;/* max 11.3G */
        	gForce += jitter;
        	break;
        }
        
        // A pending clear resets the banner once the banner reports it has finished.
        if (this.bannerClearPending && this.banner.finished) {
        	this.banner.setFrame(0);
        	this.messageShown = false;
        	this.bannerClearPending = false;
        }
        
        // Picks the gauge band from g-force and alternates between that band's two tips each
        // frame.
        if (gForce < 30) {
        	forceNeedleIndex = forceNeedleIndex == 1? 2 : 1;
        } else if (gForce < 100) {
        	forceNeedleIndex = forceNeedleIndex == 3? 4 : 3;
        } else if (gForce < 120) {
        	forceNeedleIndex = forceNeedleIndex == 5? 6 : 5;
        } else {
        	forceNeedleIndex = forceNeedleIndex == 7? 8 : 7;
        }
    }
    
	private void drawBigText(Graphics g, String str, int x, int y) {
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
		    bigDigits.setPosition(x - (str.length() - i + 1) * 7, y);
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
				
				// draw the key button
				if (!this.tiltLeft) {
					this.keyButton.setPosition(keyButtonPos[0], keyButtonPos[1]);
					keyNumber.setFrame(5);
					keyNumber.setPosition(keyButton.x + keyButton.width / 2 - keyNumber.width / 2, keyButton.y + 5);
					keyButton.paint(g);
					keyNumber.paint(g);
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
				
				if (!this.tiltRight) {
					this.keyButton.setPosition(keyButtonPos[0], keyButtonPos[1]);
					keyNumber.setFrame(5);
					keyNumber.setPosition(keyButton.x + keyButton.width / 2 - keyNumber.width / 2, keyButton.y + 5);
					keyButton.paint(g);
					keyNumber.paint(g);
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
				this.keyButton.setPosition(keyButtonPos[0], keyButtonPos[1]);
				keyNumber.setFrame(0);
				keyNumber.setPosition(keyButton.x + keyButton.width / 2 - keyNumber.width / 2, keyButton.y + 5);
				keyButton.paint(g);
				keyNumber.paint(g);
				
				buttonSprite.setFrame(5);
				buttonSprite.paint(g);

				break;
			}
			
		}
    }
    
    public byte computeState() {
    	if (this.phase == 2) {
    		// On the first finished frame store the run time, penalty and recorded samples once;
    		// finishTime then counts 1100 ms before the scene reports FINISHED.
    		if (finishTime == 0) {
    			this.clock.pause();
				
				GameScreen.raceTimes[GameScreen.pilotIndex] = this.totalTimeMs;
				GameScreen.penaltyTime = this.penaltySeconds * 1000;
				GameScreen.replayRows = this.flightRecord.rows;
				GameScreen.replayRowCount = flightRecord.count;
				
				finishTime = System.currentTimeMillis();
    		} else if (System.currentTimeMillis() - finishTime > 1100) {
    			((GameScreen)canvas).stopSounds(false);
    			((GameScreen)canvas).playTone(this.soundNames[2], 1);
    			return Scene.FINISHED;
    		}
    		return Scene.RUNNING;
    	} else if (this.phase == 3) {
    		((GameScreen)canvas).stopSounds(false);
    		((GameScreen)canvas).playTone(this.soundNames[2], 1);
    		return Scene.FINISHED;
    	}
    	
    	return Scene.RUNNING;
    }
        
    public void onCommand(int action, String label) {
    	super.onCommand(action, label);
    }
    
    public void pauseScene() {
    	super.pauseScene();
    	
    	this.leftHeld = false;
    	this.rightHeld = false;
    }
    
    public void resumeScene() {
    	super.resumeScene();
    }

    public void onEvent(Event e) {

    }
    
    public void onKeyPressed(int[] keyStates) {
    	super.onKeyPressed(keyStates);
    
    	/**************** Controls *******************/	
        if (!this.isActive()) return;
        
        if (replayMode) {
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
            	// toggle their own tilt direction, and any other type switches between tilting
            	// left and no tilt.
            	if (gateSeq != null && currentGate < gateSeq.length) {
            		switch(gateSeq[currentGate][2]) {
                    case 1: 
                    	this.tiltLeft = !this.tiltLeft;
                    	this.tiltRight = false;
                    	break;
                    case 2: 
                    	this.tiltLeft = false;
                    	this.tiltRight = !this.tiltRight;
                    	break;
                    default:
                    	if ((this.tiltLeft && !this.tiltRight) || (!this.tiltLeft && this.tiltRight)) {
                    		this.tiltLeft = false;
                        	this.tiltRight = false;
                    	} else {
                    		this.tiltLeft = true;
                        	this.tiltRight = false;
                    	}
                    	break;
                    }
            	}
                break;
            case '0': // Autopilot
            	this.leftHeld = this.rightHeld = false;
            	this.tiltLeft = this.tiltRight = false;
            	
            	this.controlMode = 1;
            	
            	// Autopilot needs at least speed 6, so slower planes are set to -6.
            	if (Math.abs(this.plane.speed) < 6) this.plane.speed = -6;
            	
            	this.gForce = 50;
            	this.gForceMode = 2;
            	
            	this.plane.frameLocked = 1;
            	
            	// Engaging autopilot at a kind 5 gate counts that gate as cleared with result 4,
            	// and may end the race if it was the last one.
            	if (gateSlots != null && currentGate < gateSeq.length &&
                		this.gateSlots[currentGate].type == 5) {
        			this.advanceGate(5, (byte)4);
        			this.applyGateResult((byte)4);
        			this.banner.setAnimation((byte)7, true);
        			this.banner.advance();
        			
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
        
    	if (replayMode) {
    		return;
    	}
    	
    	for (int i = 0; i < keyStates.length; i++) {
    		switch(controlMode) {
    		case 0: /* User control mode */
    			switch(keyStates[i]) {
                case -3:
                	this.leftHeld = false;
                    break;
                case -4:
                	this.rightHeld = false;
                	break;
                case -1: case -2:
                	keyRepeat = 0;
                	break;
               
    			}
    			break;
            }
    	}
    }
    
    public void onKeyHeld(int[] keyStates){
    	/**************** Controls *******************/
        if (!this.isActive()) return;
        
        if (replayMode) return;
        
        for (int i = 0; i < keyStates.length; i++) {
	        switch(controlMode) {
	        case 0: /* User control mode */
	        	switch(keyStates[i]) {
	            case -3:
	            	this.leftHeld = true;
	                break;
	            case -4:
	            	this.rightHeld = true;
	            	break;
	            case -2:
	            	// Speed steps once per three repeated key-down events, so holding the key does
	            	// not change speed every frame.
	            	if (keyRepeat == 0) this.plane.adjustSpeed(1);
	            	keyRepeat = (keyRepeat + 1) % 3;
	                break;
	            case -1:
	            	if (keyRepeat == 0) this.plane.adjustSpeed(-1);
	            	keyRepeat = (keyRepeat + 1) % 3;
	            	break;
	                
	        	}
	        	break;
	        }
        }
    }	
}
