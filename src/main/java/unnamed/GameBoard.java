/*
 * Builds and draws a scrolling top-down board for one plane race, then moves and paints it each
 * frame. The constructor calls buildLevel, which loads a recoloured plane sprite, two tile grids
 * as MIDP TiledLayers, path dots and, when the level has gates, one sprite per gate slot. Each
 * frame update moves the camera, the smoke trail and the plane, either live or from recorded
 * tracker samples. After that, paint draws the layers, unvisited path dots, gate floor markers,
 * direction arrows and gate sprites, with the plane placed between them by depth. Every drawing
 * step subtracts the shared camera offset, and release ends the board's use.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;

public final class GameBoard {
  /**
   * Filled by buildFlatSprites: entry i is the points slot paired with flatSprites[i]; stays null
   * when the level has no gates.
   */
  private int[][] gatePositions;
  private TiledLayer groundLayer;
  private TiledLayer overlayLayer;
  private int tileWidth = 32;
  private int tileHeight = 32;
  private Image groundImage;
  private Image overlayImage;
  /**
   * Alternates 0 and 1 on each drawArrows call to pick between the two 16-frame arrow rows.
   */
  private int arrowFrame;
  private byte[][] groundTiles;
  private byte[][] overlayTiles;
  /**
   * Camera offset captured once at build time; layers are always placed at this origin minus the
   * current offset.
   */
  private int[] layerOrigin;
  /**
   * Holds {left, top, width, height} of the scrollable area; the plane holds this same array as
   * its bounds.
   */
  public int[] viewBounds;
  private GateRaceScreen level;
  private GameScreen gameCanvas;
  public Camera camera;
  private PositionTracker tracker;
  public Turntable plane;
  private Flight[] gates;
  /**
   * Indexed [path][point] and read as {x, z} screen pairs; only the path at pathIndex is drawn.
   */
  private int[][][] pathPoints;
  /**
   * Per gate, the {x, z} floor-marker spots: three for kind 3, none for kind 5, one otherwise.
   */
  private int[][][] markerPositions;
  public int pathIndex;
  /**
   * Same shape as pathPoints; a true entry hides that dot in drawPath.
   */
  public boolean[][] pathVisited;
  private Sprite airGateSprite;
  private Sprite[][] unusedSpriteGrid;
  /**
   * Indexed [gate][slot], one sprite per entry in that gate's points array.
   */
  private Sprite[][] gateSprites;
  /**
   * Flattened copy of gateSprites, reordered by depth together with gatePositions.
   */
  private Sprite[] flatSprites;
  private Sprite2 unusedSprite;
  private Sprite2 pathSprite;
  private Sprite2 arrowSprite;
  private Sprite2 smokeSprite;
  private Vector smokeTrail;
  /**
   * One smoke frame per trail position, oldest first; its length also caps how many puffs the
   * trail keeps.
   */
  private int[] smokeFrames;
  /**
   * Accumulated plane speed; a puff is emitted each time it passes 12.
   */
  private int smokeCounter;
  /**
   * Frames left before the path sprite toggles again; it is reset to pathDelayFrames after each
   * toggle.
   */
  private int pathDelay;
  private int pathDelayFrames;
  private final int[] scaleDivisors;
  private byte[] unusedThresholds;
  /**
   * Index into gates chosen by selectGate; drawArrows reads this gate.
   */
  private int activeGate;
  private int gateImageCount;

  
  /**
   * Sets defaults, then builds the level at once, so a new board is ready to update and paint. The
   * camera starts centred on half the canvas size, for example (120, 160) on a 240 by 320 canvas.
   */
  public GameBoard(GateRaceScreen level) {
    this.arrowFrame = 0;
    this.viewBounds = new int[4];
    this.pathVisited = null;
    this.smokeFrames = new int[]{4, 3, 2, 2, 1, 1, 0, 0, 0, 0, 0, 0};
    this.pathDelay = 0;
    this.pathDelayFrames = 5;
    this.scaleDivisors = new int[]{1, 1, 1};
    this.unusedThresholds = new byte[]{10, 15, 20};
    this.activeGate = 0;
    this.gateImageCount = 1;
    this.level = level;
    // The level's canvas must be a GameScreen, or this cast throws ClassCastException.
    this.gameCanvas = (GameScreen)level.canvas;
    this.camera = new Camera(this, this.gameCanvas.getWidth() / 2, this.gameCanvas.getHeight() / 2);
    // Must run last: buildLevel reads the camera, canvas and level set above.
    this.buildLevel();
  }

  public final void buildLevel() {
    this.tracker = this.level.flightRecord;
    byte[][] planeImages = new byte[2][];
    // In play context 0 the plane is recoloured from the single-race pilot's COLOR_TABLE row;
    // otherwise from colorPalette for the chosen plane type and colour.
    if (GameScreen.playContext == 0) {
      planeImages[0] = this.gameCanvas.recolorPngResource("plane" + Turntable.COLOR_TABLE[GameScreen.singleRacePilot][0] + 0, "", this.gameCanvas.crcTable, new byte[]{0, 1, 2}, new int[][]{{Turntable.COLOR_TABLE[GameScreen.singleRacePilot][1], Turntable.COLOR_TABLE[GameScreen.singleRacePilot][2]}, {Turntable.COLOR_TABLE[GameScreen.singleRacePilot][3], Turntable.COLOR_TABLE[GameScreen.singleRacePilot][4]}, {Turntable.COLOR_TABLE[GameScreen.singleRacePilot][5], Turntable.COLOR_TABLE[GameScreen.singleRacePilot][6]}}, new int[][]{{25, 0}, {100, 45}, {73, 26}});
    } else {
      planeImages[0] = this.gameCanvas.recolorPngResource("plane" + GameScreen.planeType + 0, "", this.gameCanvas.crcTable, new byte[]{0, 1, 2}, new int[][]{{GameScreen.colorPalette[GameScreen.planeType][GameScreen.planeColor][0], GameScreen.colorPalette[GameScreen.planeType][GameScreen.planeColor][1]}, {GameScreen.colorPalette[GameScreen.planeType][GameScreen.planeColor][3], GameScreen.colorPalette[GameScreen.planeType][GameScreen.planeColor][2]}, {GameScreen.colorPalette[GameScreen.planeType][GameScreen.planeColor][3], GameScreen.colorPalette[GameScreen.planeType][GameScreen.planeColor][2]}}, new int[][]{{0, 100}, {0, 100}, {0, 100}});
    }


    // The cache key is built from planeType in both branches, the same prefix that the Sprite on
    // the next line is given.
    Sprite.cacheSprite("plane" + GameScreen.planeType + 0, 1, 0, Sprite2.load(planeImages[0], 1, 1));
    Sprite planeSprite = new Sprite("plane" + GameScreen.planeType, "plane", (byte)0, true, 1);
    // The recoloured PNG bytes are released once Sprite2.load has built the cached sprite from
    // them.
    GameScreen.releaseArrays(planeImages);
    this.plane = new Turntable(this.gameCanvas, planeSprite);
    this.arrowSprite = this.gameCanvas.loadSpriteAt("boardArrows", 8, 4);
    this.smokeSprite = this.gameCanvas.loadSpriteAt("smoke", 3, 2);
    this.smokeTrail = new Vector();
    this.groundTiles = this.gameCanvas.readByteGrid("g" + GameScreen.levelIndex + "_2d");
    this.overlayTiles = this.gameCanvas.readByteGrid("b" + GameScreen.levelIndex + "_2d");
    this.gates = this.level.gates;
    // Must precede gate setup and painting: it fills pathPoints and pathVisited, which drawPath
    // indexes.
    this.initPaths();
    this.arrowSprite = this.gameCanvas.loadSpriteAt("boardArrows", 8, 4);
    
    this.airGateSprite = new Sprite("airGate", "airGate", (byte)0, false, this.gateImageCount);
    this.groundImage = this.gameCanvas.loadImage("tile");
    this.overlayImage = this.gameCanvas.loadImage("tile2");
    
    // Overlay tile indices are stored with an offset of 30.
    for(int row = 0; row < this.overlayTiles.length; ++row) {
      // Zero stays zero, which TiledLayer treats as an empty cell, so blank overlay cells show the
      // ground beneath. Example: a stored 31 becomes tile 1 of the tile2 image.
      for(int col = 0; col < this.overlayTiles[row].length; ++col) {
        if (this.overlayTiles[row][col] != 0) {
          this.overlayTiles[row][col] = (byte)(this.overlayTiles[row][col] - 30);
        }
      }
    }

	// Grid size comes from the ground grid's first row; every ground row and the whole overlay
	// grid must have at least these dimensions or setCell goes out of bounds.
	int rows = this.groundTiles.length;
    int cols = this.groundTiles[0].length;
    this.groundLayer = new TiledLayer(cols, rows, this.groundImage, this.tileWidth, this.tileHeight);
    this.overlayLayer = new TiledLayer(cols, rows, this.overlayImage, this.tileWidth, this.tileHeight);
    
    for(int row = 0; row < rows; ++row) {
      for(int col = 0; col < cols; ++col) {
        // The grids are stored [row][col], while setCell takes (col, row).
        this.groundLayer.setCell(col, row, this.groundTiles[row][col]);
        this.overlayLayer.setCell(col, row, this.overlayTiles[row][col]);
      }
    }

	// Captured before the plane is placed; setPlanePosition and paint shift the layers by the
	// camera's movement relative to this origin.
	this.layerOrigin = new int[]{this.camera.offset(0), this.camera.offset(1)};
    this.groundLayer.setPosition(0, 0);
	this.overlayLayer.setPosition(0, 0);
    // A null gates array means a path race. Then no gate sprites or markers exist, and the flatten
    // and sort steps below return early.
    if (this.gates != null) {
      this.gateSprites = new Sprite[this.gates.length][];

      for(int gateIdx = 0; gateIdx < this.gates.length; ++gateIdx) {
        this.gates[gateIdx].sprite = this.airGateSprite;
        this.gateSprites[gateIdx] = new Sprite[this.gates[gateIdx].points.length];

        for(int slot = 0; slot < this.gateSprites[gateIdx].length; ++slot) {
          // The starting sequences 4, 2 and 0 are all even, so these sprites are drawn in the
          // depth-sorted pass until updateGateSprite makes them odd.
          if (this.gates[gateIdx].type == 0) {
			    this.gateSprites[gateIdx][slot] = new Sprite("airGate", "airGate", (byte)4, false, this.gateImageCount);
			  } else if (this.gates[gateIdx].type == 1) {
				this.gateSprites[gateIdx][slot] = new Sprite("airGate", "airGate", (byte)2, false, this.gateImageCount);
			  } else {
				this.gateSprites[gateIdx][slot] = new Sprite("airGate", "airGate", (byte)0, false, this.gateImageCount);
          }
        }
      }

      this.markerPositions = new int[this.gates.length][][];

      // markerPositions is built parallel to gates, one row per gate, which drawGates relies on
      // when it uses the row index as the gate index.
      for(int gateIdx = 0; gateIdx < this.gates.length; ++gateIdx) {
        // Kind 3 uses its first three points as (x, z) slots, so its points array needs at least
        // three entries. Kind 5 gets no slots. Every other kind uses a single slot at the gate
        // position.
        if (this.gates[gateIdx].type == 3) {
          this.markerPositions[gateIdx] = new int[3][2];

          for(int slot = 0; slot < this.markerPositions[gateIdx].length; ++slot) {
            this.markerPositions[gateIdx][slot][0] = this.gates[gateIdx].points[slot][0];
            this.markerPositions[gateIdx][slot][1] = this.gates[gateIdx].points[slot][2];
          }
        } else if (this.gates[gateIdx].type == 5) {
          this.markerPositions[gateIdx] = new int[0][2];
        } else {
          this.markerPositions[gateIdx] = new int[1][2];
          this.markerPositions[gateIdx][0][0] = this.gates[gateIdx].position[0];
          this.markerPositions[gateIdx][0][1] = this.gates[gateIdx].position[2];
        }
      }
    }

    // Flattening must come before sorting, and both must finish before the first paint, since
    // drawGates walks flatSprites and gatePositions together.
    this.buildFlatSprites();
    this.sortByDepth();
    // Example: a 240 by 320 canvas and a 20-column, 15-row grid give {-120, -160, 640, 480}.
    // Copying into the existing array keeps the reference the plane is handed on the next line.
    System.arraycopy(new int[]{-this.gameCanvas.getWidth() / 2, -this.gameCanvas.getHeight() / 2, cols * this.tileHeight, rows * this.tileWidth}, 0, this.viewBounds, 0, this.viewBounds.length);
    this.plane.bounds = this.viewBounds;
    // Comes last because it moves the camera and repositions both layers built above.
    this.placePlaneAtStart();
  }

  /**
   * Without gates, the plane starts 100 units left of the first path point. With gates, it
   * starts 100 units along the first gate's heading, behind it for type 0. Trig returns values
   * scaled by 1000, hence the division. Example: at angle 90, sin = 1000 moves x by 100.
   */
  private void placePlaneAtStart() {
    // Path points hold {x, z}; the plane keeps its current height on axis 1.
    if (this.gates == null) {
      this.setPlanePosition(new int[]{this.pathPoints[0][0][0] - 100, this.plane.position[1], this.pathPoints[0][0][1]}, 0);
      this.plane.trailRadii = new int[]{14};
    } else {
      boolean reversed = this.gates[0].pattern == 0;
      // Heading is the gate angle, plus 180 when the start is reversed, so the plane faces the
      // gate from its start point.
      this.setPlanePosition(new int[]{this.gates[0].position[0] + (reversed ? -1 : 1) * 100 * Trig.sin(this.gates[0].angle) / 1000, this.plane.position[1], this.gates[0].position[2] + (reversed ? -1 : 1) * 100 * Trig.cos(this.gates[0].angle) / 1000}, (reversed ? 180 : 0) + this.gates[0].angle);
      this.plane.trailRadii = new int[]{1};
    }

  }

  /**
   * Moves the plane to the given spot, restarts its trail at the sprite centre, sets its heading,
   * and drags the camera and both layers with it. The layers are repositioned at once, so a paint
   * before the next update already shows the new spot.
   */
  public final void setPlanePosition(int[] position, int angle) {
    this.plane.position = position;
    this.plane.trail = new int[][]{{position[0] + this.plane.sprite.width() / 2, position[1], position[2] + this.plane.sprite.height() / 2}};
    // Adding each angle's negation zeroes it (30 plus -30), so the heading set on axis 1 next is
    // absolute instead of added to the previous one.
    this.plane.addAngles(new int[]{-this.plane.getAngle(0), -this.plane.getAngle(1), -this.plane.getAngle(2)});
    this.plane.addAngle(1, angle);
    // Runs after the angle change so the shown frame matches the new heading.
    this.plane.selectFrame();
    this.camera.moveTo(position);
    this.groundLayer.setPosition(this.layerOrigin[0] - this.camera.offset(0), this.layerOrigin[1] - this.camera.offset(1));
    this.overlayLayer.setPosition(this.layerOrigin[0] - this.camera.offset(0), this.layerOrigin[1] - this.camera.offset(1));
  }

  /**
   * Loads the dot sprite, resets to the first path, and gives every dot an unvisited flag.
   */
  private void initPaths() {
    this.pathPoints = this.level.dotPoints;
    this.pathSprite = this.gameCanvas.loadSpriteAt("path", 2, 1);
    this.pathIndex = 0;
    // One flag row per path, each as long as that path's point list; all start false.
    this.pathVisited = new boolean[this.pathPoints.length][];

    for(int path = 0; path < this.pathVisited.length; ++path) {
      this.pathVisited[path] = new boolean[this.pathPoints[path].length];
    }

  }

  /**
   * Frees everything buildLevel created and nulls the references. Afterwards update and paint
   * can't be called. A second call throws NullPointerException at camera.dispose, because camera
   * is already null.
   */
  public final void release() {
    GameScreen.releaseNestedArrays(this.gatePositions);
    this.gatePositions = null;
    this.groundLayer = null;
    this.overlayLayer = null;
    this.groundImage = null;
    this.overlayImage = null;
    this.layerOrigin = null;
    GameScreen.releaseNestedArrays(this.groundTiles);
    this.groundTiles = null;
    GameScreen.releaseNestedArrays(this.overlayTiles);
    this.overlayTiles = null;
    this.viewBounds = null;
    this.level = null;
    this.gameCanvas = null;
    this.camera.dispose();
    this.camera = null;
    this.tracker.dispose();
    this.tracker = null;
    this.smokeSprite.release();
    this.smokeSprite = null;
    this.smokeTrail.removeAllElements();
    this.smokeTrail = null;
    this.plane.release();
    this.plane = null;
    this.gates = null;
    GameScreen.releaseNestedArrays(this.pathPoints);
    this.pathPoints = null;
    GameScreen.releaseNestedArrays(this.markerPositions);
    this.markerPositions = null;
    GameScreen.releaseNestedArrays(this.pathVisited);
    this.pathVisited = null;
    this.airGateSprite.release();
    this.airGateSprite = null;
    // Loop counters shared by the three sprite-array loops below.
    int outer;
    int inner;
    if (this.unusedSpriteGrid != null) {
      for(outer = 0; outer < this.unusedSpriteGrid.length; ++outer) {
        if (this.unusedSpriteGrid[outer] != null) {
          for(inner = 0; inner < this.unusedSpriteGrid[outer].length; ++inner) {
            if (this.unusedSpriteGrid[outer][inner] != null) {
              this.unusedSpriteGrid[outer][inner].release();
              this.unusedSpriteGrid[outer][inner] = null;
            }
          }

          this.unusedSpriteGrid[outer] = null;
        }
      }

      this.unusedSpriteGrid = null;
    }

    if (this.gateSprites != null) {
      for(outer = 0; outer < this.gateSprites.length; ++outer) {
        if (this.gateSprites[outer] != null) {
          for(inner = 0; inner < this.gateSprites[outer].length; ++inner) {
            if (this.gateSprites[outer][inner] != null) {
              this.gateSprites[outer][inner].release();
              this.gateSprites[outer][inner] = null;
            }
          }

          this.gateSprites[outer] = null;
        }
      }

      this.gateSprites = null;
    }

    if (this.flatSprites != null) {
      for(outer = 0; outer < this.flatSprites.length; ++outer) {
        if (this.flatSprites[outer] != null) {
          this.flatSprites[outer].release();
          this.flatSprites[outer] = null;
        }
      }

      this.flatSprites = null;
    }

    if (this.unusedSprite != null) {
      this.unusedSprite.release();
      this.unusedSprite = null;
    }

    this.pathSprite.release();
    this.pathSprite = null;
    this.arrowSprite.release();
    this.arrowSprite = null;
    GameScreen.releaseArrays(this.unusedThresholds);
    this.unusedThresholds = null;
  }

  /**
   * Layers are repositioned on each paint from the load-time origin minus the current camera
   * offset. The path is hidden in replay mode, and when difficulty is 2 except on the mini1 and mini2
   * levels.
   */
  public final void paint(Graphics graphics) {
    // Recomputed on every paint so the layers follow camera movement made in update.
    this.groundLayer.setPosition(this.layerOrigin[0] - this.camera.offset(0), this.layerOrigin[1] - this.camera.offset(1));
    this.overlayLayer.setPosition(this.layerOrigin[0] - this.camera.offset(0), this.layerOrigin[1] - this.camera.offset(1));
    this.groundLayer.paint(graphics);
	this.overlayLayer.paint(graphics);
    // Example: with difficulty 2 on a level named mini1 the dots still show, while on any other
    // level they are hidden.
    if (!this.level.replayMode && (GameScreen.difficulty != 2 || this.level.name.equals("mini1") || this.level.name.equals("mini2"))) {
      this.drawPath(this.pathVisited, graphics);
    }

    // Path races draw smoke and plane directly; gate races leave both to drawGates so the plane
    // sits between gates by depth.
    if (this.gates == null) {
      this.drawSmokeTrail(graphics);
      this.plane.drawAt(graphics, this.camera.offset(0), this.camera.offset(1));
    } else {
      this.drawGates(graphics);
    }

  }

  /**
   * Draws one arrow at each points entry of the active gate named by its order array, all sharing
   * one direction frame.
   */
  private void drawArrows(Graphics graphics) {
    byte[] arrowIndices = this.gates[this.activeGate].order;
    int[][] offsets = this.gates[this.activeGate].points;
    // Gates without arrow frames draw no arrows.
    if (arrowIndices == null) {
      return;
    }

    // Kind-3 gates with patterns 6 to 9 ignore the stored order and use fixed index triples
    // into offsets. Any other pattern keeps the stored order.
    int n;
    if (this.gates[this.activeGate].type == 3) {
      switch(this.gates[this.activeGate].pattern) {
      case 6:
        arrowIndices = new byte[]{0, 3, 4};
        break;
      case 7:
        arrowIndices = new byte[]{1, 2, 5};
        break;
      case 8:
        arrowIndices = new byte[]{4, 3, 0};
        break;
      case 9:
        arrowIndices = new byte[]{5, 2, 1};
      }
    }

    // The frame is direction plus 16 times the blink phase. Example: direction 5 in phase 1 gives
    // frame 21.
    this.arrowSprite.setFrame(this.arrowDirection(this.gates[this.activeGate]) + this.arrowFrame * 16);

    for(n = 0; n < arrowIndices.length; ++n) {
      // Points are read as x at index 0 and depth at index 2, centred on the sprite and shifted by
      // the camera.
      this.arrowSprite.setPosition(offsets[arrowIndices[n]][0] - this.arrowSprite.width / 2 - this.camera.offset(0), offsets[arrowIndices[n]][2] - this.arrowSprite.height / 2 - this.camera.offset(1));
      this.arrowSprite.paint(graphics);
    }

    // The phase flips once per call, so arrows blink between the two rows on successive paints.
    this.arrowFrame = ++this.arrowFrame % 2;
  }

  /**
   * Draws the dots of the current path, skipping visited ones when a flag table is given. The dot
   * sprite toggles between frames 0 and 1 on a timer shared by all dots.
   */
  private void drawPath(boolean[][] visited, Graphics graphics) {
    // With pathDelayFrames at 5, a toggle is followed by five decrements, so the frame flips every
    // sixth call.
    if (this.pathDelay <= 0) {
      this.pathSprite.setFrame(this.pathSprite.frame == 0 ? 1 : 0);
      this.pathDelay = this.pathDelayFrames;
    } else {
      --this.pathDelay;
    }

    int point;
    // A null table draws every dot of the path.
    if(visited == null) {
        for(point = 0; point < this.pathPoints[this.pathIndex].length; ++point) {
            this.pathSprite.setPosition(this.pathPoints[this.pathIndex][point][0] - this.camera.offset(0), this.pathPoints[this.pathIndex][point][1] - this.camera.offset(1));
            this.pathSprite.paint(graphics);
        }
    } else {
        for(point = 0; point < this.pathPoints[this.pathIndex].length; ++point) {
            if(!this.pathVisited[this.pathIndex][point]) {
                this.pathSprite.setPosition(this.pathPoints[this.pathIndex][point][0] - this.camera.offset(0), this.pathPoints[this.pathIndex][point][1] - this.camera.offset(1));
                this.pathSprite.paint(graphics);
            }
        }
    }
  }

  /**
   * Flattens the per-gate sprites into one array. Entry i of flatSprites pairs with
   * gatePositions[i], which is the matching points slot of its gate. The sort and the draw loops
   * depend on that pairing.
   */
  private void buildFlatSprites() {
    if (this.gateSprites == null) 
    	return;

    // Counts all slots across gates so both flat arrays can be allocated once.
    int total = 0;

    for(int n = 0; n < this.gateSprites.length; ++n) {
      total += this.gateSprites[n].length;
    }

    this.gatePositions = new int[total][];
    this.flatSprites = new Sprite[total];
    total = 0;

    for(int gateIdx = 0; gateIdx < this.gateSprites.length; ++gateIdx) {
      int[][] points = this.gates[gateIdx].points;

      for(int slot = 0; slot < this.gateSprites[gateIdx].length; ++slot) {
        this.flatSprites[total] = this.gateSprites[gateIdx][slot];
        // Stores the same array object as the gate's points entry, so both views see the same
        // coordinates.
        this.gatePositions[total] = points[slot];
        ++total;
      }
    }

  }

  /**
   * Insertion sort on the depth coordinate (index 2) that keeps flatSprites and gatePositions
   * aligned, moving both entries in every swap. It is stable, so gates at equal depth keep their
   * gate order. The paint loop relies on ascending depth to draw the plane exactly once between
   * the nearer and farther gates.
   */
  private void sortByDepth() {
    if (this.gatePositions == null) 
    	return;

    for(int n = 1; n < this.gatePositions.length; ++n) {
      for(int m = n; m > 0; --m) {
        // Only a strictly smaller depth swaps, which is what keeps equal depths in their original
        // order.
        if (this.gatePositions[m][2] < this.gatePositions[m - 1][2]) {
          Sprite sprite = this.flatSprites[m - 1];
          int[] pos = this.gatePositions[m - 1];
          this.flatSprites[m - 1] = this.flatSprites[m];
          this.gatePositions[m - 1] = this.gatePositions[m];
          this.flatSprites[m] = sprite;
          this.gatePositions[m] = pos;
        }
      }
    }

  }

  /**
   * In replay mode the plane replays tracker samples: x, y, z, then an animation sequence. The position is
   * set directly, and offsetBy receives the movement delta so that dependent state shifts with it.
   */
  public final void update() {
    // The camera follows the position from before this frame's move, then steps its own motion.
    this.camera.follow(this.plane.position, false);
    this.camera.update();
    this.updateSmoke();
    if (!this.level.replayMode) {
      this.plane.advance();
    } else {
      // Replay drives the plane from recorded samples rather than its own physics.
      int[] sample = this.tracker.sample();
      // The delta is taken before position is overwritten, or it would always be zero.
      int[] delta = new int[]{sample[0] - this.plane.position[0], sample[1] - this.plane.position[1], sample[2] - this.plane.position[2]};
      this.plane.position = new int[]{sample[0], sample[1], sample[2]};
      this.plane.offsetBy(new int[]{delta[0], delta[1], delta[2]});
      // The fourth sample value selects the animation sequence, narrowed to a byte.
      this.plane.sprite.setAnimation((byte)sample[3], false);
      this.plane.advance();
    }

  }

  /**
   * Adds a smoke puff for each 12 units of distance the plane covers.
   */
  private void updateSmoke() {
    this.smokeCounter += Math.abs(this.plane.speed);
    // Example: at speed 5 the counter reads 5, 10, 15; the third call adds a puff and keeps 3. At
    // most one puff is added per call, so any excess over 12 carries to later calls.
    if (this.smokeCounter > 12) {
      // Once the trail holds as many puffs as smokeFrames has entries (12), the oldest is dropped
      // before the new one is added.
      if (this.smokeTrail.size() >= this.smokeFrames.length) {
        this.smokeTrail.removeElementAt(0);
        this.smokeTrail.trimToSize();
      }

      // Each puff is the plane's x and depth plus a small random jitter from randomInt(3) minus 1.
      this.smokeTrail.addElement(new int[]{this.plane.positionAt(0) + GameScreen.randomInt(3) - 1, this.plane.positionAt(2) + GameScreen.randomInt(3) - 1});
      this.smokeCounter -= 12;
    }

  }

  /**
   * Draws every puff but the newest, oldest first, with extra in-between puffs near the plane.
   * With fewer than two puffs nothing is drawn.
   */
  private void drawSmokeTrail(Graphics graphics) {
    for(int n = 0; n < this.smokeTrail.size() - 1; ++n) {
      int[] puff = (int[])this.smokeTrail.elementAt(n);
      this.smokeSprite.setPosition(puff[0] - this.smokeSprite.width / 2 - this.camera.offset(0), puff[1] - this.smokeSprite.height / 2 - this.camera.offset(1));
      // Position n in the trail picks smokeFrames[n], so the oldest puff uses frame 4 and those
      // from index 6 on use frame 0.
      this.smokeSprite.setFrame(this.smokeFrames[n]);
      this.smokeSprite.paint(graphics);
      // Only the last few gaps get a filler. Example: with 12 puffs, n from 7 to 10 also draw a
      // puff centred midway between puff n and puff n + 1.
      if (n > this.smokeTrail.size() - 6) {
        int[] next = (int[])this.smokeTrail.elementAt(n + 1);
        this.smokeSprite.setPosition((next[0] + puff[0] - this.smokeSprite.width) / 2 - this.camera.offset(0), (next[1] + puff[1] - this.smokeSprite.height) / 2 - this.camera.offset(1));
        this.smokeSprite.paint(graphics);
      }
    }

  }

  /**
   * Only the sequence row matters. The path argument is not read.
   */
  public final void selectGate(int path, int seq) {
    // The first entry of the gateSeq row is the gate index, so it must be within gates.
    this.activeGate = this.level.gateSeq[seq][0];
  }

  /**
   * The sequence goes one above the sprite's initial one: 5 for kind 0, 3 for kind 1, and 1
   * otherwise. That turns the sequence odd, so the paint pass draws it below the plane.
   */
  public final void updateGateSprite(int slot, int gate) {
    byte kind;
    // Gate and slot must be in range for gateSprites, which holds a row only when the level has
    // gates.
    if ((kind = this.gates[gate].type) == 0) {
      this.gateSprites[gate][slot].setAnimation((byte)5, false);
    } else if (kind == 1) {
      this.gateSprites[gate][slot].setAnimation((byte)3, false);
    } else {
      this.gateSprites[gate][slot].setAnimation((byte)1, false);
    }

  }

  /**
   * Indices must be in range for the rows built by initPaths.
   */
  public final void setPathVisited(int path, int point, boolean visited) {
    this.pathVisited[path][point] = visited;
  }

  /**
   * Picks the arrow frame from the gate's pattern. Patterns 0, 2, 6 and 7 face the reverse way. The
   * half-turn is added with the angle's own sign, so the sum moves away from zero and
   * angleToDirection's single wrap brings it back. Example: 30 + 180 = 210, which normalises to
   * -150 and gives 7. Patterns 4 and 5 turn a quarter either way, and unknown patterns give frame 0.
   */
  private byte arrowDirection(Flight gate) {
    byte pattern = gate.pattern;
    // A zero angle counts as positive, so a pattern-0 gate at angle 0 gets 180, which maps to
    // direction 8.
    int sign = gate.angle >= 0 ? 1 : -1;
    if (pattern == 0) {
      return this.angleToDirection(gate.angle + sign * 180);
    } else if (pattern == 1) {
      return this.angleToDirection(gate.angle);
    } else if (pattern == 6) {
      return this.angleToDirection(gate.angle + sign * 180);
    } else if (pattern == 7) {
      return this.angleToDirection(gate.angle + sign * 180);
    } else if (pattern == 8) {
      return this.angleToDirection(gate.angle);
    } else if (pattern == 9) {
      return this.angleToDirection(gate.angle);
    } else if (pattern == 2) {
      return this.angleToDirection(gate.angle + sign * 180);
    } else if (pattern == 3) {
      return this.angleToDirection(gate.angle);
    } else if (pattern == 4) {
      return this.angleToDirection(gate.angle + 90);
    } else {
      return pattern == 5 ? this.angleToDirection(gate.angle - 90) : 0;
    }
  }

  /**
   * mirrored flips the shape horizontally by negating every x offset through dir.
   */
  public final void drawMarkerShape(Graphics graphics, byte shape, int width, int height, int x, int y, boolean mirrored) {
    // Six vertices per shape form two triangles, (1, 2, 3) and (4, 5, 6), laid out from (x, y)
    // across width and height.
    int x1 = 0;
    int y1 = 0;
    int x2 = 0;
    int y2 = 0;
    int x3 = 0;
    int y3 = 0;
    int x4 = 0;
    int y4 = 0;
    int x5 = 0;
    int y5 = 0;
    int x6 = 0;
    int y6 = 0;
    // With dir at -1 every width term extends left of x instead of right.
    int dir = 1;
    if (mirrored) {
      dir = -1;
    }

    // Shape 0 is a rectangle split on its diagonal, 1 and 3 are slanted quads, and 2 is a diamond.
    // An unlisted shape leaves every vertex at zero, so both triangles collapse to one point.
    switch(shape) {
    case 0:
      x1 = x;
      y1 = y;
      x2 = x;
      y2 = y + height;
      x3 = x + width * dir;
      y3 = y;
      x4 = x;
      y4 = y + height;
      x5 = x + width * dir;
      y5 = y;
      x6 = x + width * dir;
      y6 = y + height;
      break;
    case 1:
      x1 = x;
      y1 = y + height / 4;
      x2 = x + width * 3 / 4 * dir;
      y2 = y;
      x3 = x + width / 4 * dir;
      y3 = y + height;
      x4 = x + width * 3 / 4 * dir;
      y4 = y;
      x5 = x + width / 4 * dir;
      y5 = y + height;
      x6 = x + width * dir;
      y6 = y + height * 3 / 4;
      break;
    case 2:
      x1 = x + width / 2 * dir;
      y1 = y;
      x2 = x + width * dir;
      y2 = y + height / 2;
      x3 = x;
      y3 = y + height / 2;
      x4 = x + width * dir;
      y4 = y + height / 2;
      x5 = x;
      y5 = y + height / 2;
      x6 = x + width / 2 * dir;
      y6 = y + height;
      break;
    case 3:
      x1 = x + width / 4 * dir;
      y1 = y;
      x2 = x + width * dir;
      y2 = y + height / 4;
      x3 = x;
      y3 = y + height * 3 / 4;
      x4 = x + width * dir;
      y4 = y + height / 4;
      x5 = x;
      y5 = y + height * 3 / 4;
      x6 = x + width * 3 / 4 * dir;
      y6 = y + height;
      break;
    case 4:
      // Shapes 4 and 5 mix fixed pixel offsets with width and height. They match only the 50 by 78
      // and 78 by 50 sizes that drawGateMarker passes.
      x1 = x + 29 * dir;
      y1 = y;
      x2 = x + width * dir;
      y2 = y + 10;
      x3 = x;
      y3 = y + 68;
      x4 = x + width * dir;
      y4 = y + 10;
      x5 = x;
      y5 = y + 68;
      x6 = x + 21 * dir;
      y6 = y + height;
      break;
    case 5:
      x1 = x + 69 * dir;
      y1 = y;
      x2 = x + width * dir;
      y2 = y + 21;
      x3 = x;
      y3 = y + 29;
      x4 = x + width * dir;
      y4 = y + 21;
      x5 = x;
      y5 = y + 29;
      x6 = x + 10 * dir;
      y6 = y + height;
    }

    // The 40-pixel margin allows for shapes that straddle the screen edge. Each shape is two
    // triangles offset by half its size so that it centres on (x, y). Before the top face is
    // drawn, a darker copy shifted down 5 pixels, plus two joining triangles, forms the edge.
    // Only draw when the shape is near the visible screen area.
    if (x + 40 > 0 && x - 40 < this.gameCanvas.getWidth() && y + 40 > 0 && y - 40 < this.gameCanvas.getHeight()) {
      graphics.setColor(1710618);
      graphics.fillTriangle(x1 - width / 2 * dir, y1 - height / 2 + 5, x2 - width / 2 * dir, y2 - height / 2 + 5, x3 - width / 2 * dir, y3 - height / 2 + 5);
      graphics.fillTriangle(x4 - width / 2 * dir, y4 - height / 2 + 5, x5 - width / 2 * dir, y5 - height / 2 + 5, x6 - width / 2 * dir, y6 - height / 2 + 5);
      // These two triangles fill the strip between edge 4 to 5 and its copy 5 pixels lower,
      // joining the shadow to the face.
      graphics.fillTriangle(x4 - width / 2 * dir, y4 - height / 2, x5 - width / 2 * dir, y5 - height / 2, x4 - width / 2 * dir, y4 - height / 2 + 5);
      graphics.fillTriangle(x5 - width / 2 * dir, y5 - height / 2 + 5, x5 - width / 2 * dir, y5 - height / 2, x4 - width / 2 * dir, y4 - height / 2);
      // The face is drawn last, in a lighter colour, so it covers the top of the shadow.
      graphics.setColor(3815994);
      graphics.fillTriangle(x1 - width / 2 * dir, y1 - height / 2, x2 - width / 2 * dir, y2 - height / 2, x3 - width / 2 * dir, y3 - height / 2);
      graphics.fillTriangle(x4 - width / 2 * dir, y4 - height / 2, x5 - width / 2 * dir, y5 - height / 2, x6 - width / 2 * dir, y6 - height / 2);
    }
  }

  /**
   * Chooses the marker shape and size from the gate kind and its 16-way direction. Kind 4 uses
   * large shapes, kind 3 small ones, and all other kinds use elongated gate outlines. Directions
   * that are a half-turn apart share a shape, for example 3 and 11.
   */
  private void drawGateMarker(Graphics graphics, Flight gate, int x, int y) {
    // Example: a kind-3 gate at angle 60 maps to direction 13 and draws shape 3 at 27 by 27,
    // mirrored. A kind-4 gate at angle 0 maps to direction 0 and draws shape 0 at 65 by 65.
    byte kind = gate.type;
    int angle = gate.angle;
    if (kind == 4) {
      if (this.angleToDirection(angle) == 4 || this.angleToDirection(angle) == 12 || this.angleToDirection(angle) == 8 || this.angleToDirection(angle) == 0) {
        this.drawMarkerShape(graphics, (byte)0, 65, 65, x, y, false);
      } else if (this.angleToDirection(angle) == 3 || this.angleToDirection(angle) == 11) {
        this.drawMarkerShape(graphics, (byte)1, 92, 94, x, y, false);
      } else if (this.angleToDirection(angle) == 1 || this.angleToDirection(angle) == 9) {
        this.drawMarkerShape(graphics, (byte)3, 94, 92, x, y, false);
      } else if (this.angleToDirection(angle) == 2 || this.angleToDirection(angle) == 10 || this.angleToDirection(angle) == 6 || this.angleToDirection(angle) == 14) {
        this.drawMarkerShape(graphics, (byte)2, 104, 104, x, y, false);
      } else if (this.angleToDirection(angle) == 7 || this.angleToDirection(angle) == 15) {
        this.drawMarkerShape(graphics, (byte)1, 92, 94, x, y, true);
      } else if (this.angleToDirection(angle) == 5 || this.angleToDirection(angle) == 13) {
        this.drawMarkerShape(graphics, (byte)3, 94, 92, x, y, true);
      }
    } else if (kind == 3) {
      if (this.angleToDirection(angle) == 4 || this.angleToDirection(angle) == 12 || this.angleToDirection(angle) == 8 || this.angleToDirection(angle) == 0) {
        this.drawMarkerShape(graphics, (byte)0, 21, 21, x, y, false);
      } else if (this.angleToDirection(angle) == 3 || this.angleToDirection(angle) == 11) {
        this.drawMarkerShape(graphics, (byte)1, 27, 27, x, y, false);
      } else if (this.angleToDirection(angle) == 1 || this.angleToDirection(angle) == 9) {
        this.drawMarkerShape(graphics, (byte)3, 27, 27, x, y, false);
      } else if (this.angleToDirection(angle) == 2 || this.angleToDirection(angle) == 10 || this.angleToDirection(angle) == 6 || this.angleToDirection(angle) == 14) {
        this.drawMarkerShape(graphics, (byte)2, 29, 29, x, y, false);
      } else if (this.angleToDirection(angle) == 7 || this.angleToDirection(angle) == 15) {
        this.drawMarkerShape(graphics, (byte)1, 27, 27, x, y, true);
      } else if (this.angleToDirection(angle) == 5 || this.angleToDirection(angle) == 13) {
        this.drawMarkerShape(graphics, (byte)3, 27, 27, x, y, true);
      }
    } else if (this.angleToDirection(angle) == 4 || this.angleToDirection(angle) == 12) {
      this.drawMarkerShape(graphics, (byte)0, 24, 76, x, y, false);
    } else if (this.angleToDirection(angle) == 8 || this.angleToDirection(angle) == 0) {
      this.drawMarkerShape(graphics, (byte)0, 76, 24, x, y, false);
    } else if (this.angleToDirection(angle) == 3 || this.angleToDirection(angle) == 11) {
      this.drawMarkerShape(graphics, (byte)4, 50, 78, x, y, true);
    } else if (this.angleToDirection(angle) == 1 || this.angleToDirection(angle) == 9) {
      this.drawMarkerShape(graphics, (byte)5, 78, 50, x, y, true);
    } else if (this.angleToDirection(angle) == 6 || this.angleToDirection(angle) == 14) {
      this.drawMarkerShape(graphics, (byte)2, 70, 70, x, y, false);
    } else if (this.angleToDirection(angle) == 2 || this.angleToDirection(angle) == 10) {
      this.drawMarkerShape(graphics, (byte)2, 70, 70, x, y, true);
    } else if (this.angleToDirection(angle) == 7 || this.angleToDirection(angle) == 15) {
      this.drawMarkerShape(graphics, (byte)5, 78, 50, x, y, false);
    } else if (this.angleToDirection(angle) == 5 || this.angleToDirection(angle) == 13) {
      this.drawMarkerShape(graphics, (byte)4, 50, 78, x, y, false);
    }

  }

  private void drawGates(Graphics graphics) {
    if (this.gates == null) 
    	return;

    // Set once the plane has been drawn, so it appears exactly once per paint.
    boolean planeDrawn = false;
    int gateIdx = 0;

    int n;
    int slot;
    // markerPositions runs in parallel with gates, so gateIdx always equals n here. Kind 5 has zero
    // slots and draws nothing.
    for(n = 0; n < this.markerPositions.length; ++n) {
      for(slot = 0; slot < this.markerPositions[n].length; ++slot) {
        if (this.gates[gateIdx].type == 3) {
          this.drawGateMarker(graphics, this.gates[gateIdx], this.markerPositions[n][slot][0] - this.camera.offset(0), this.markerPositions[n][slot][1] - this.camera.offset(1));
        } else {
          this.drawGateMarker(graphics, this.gates[gateIdx], this.markerPositions[n][slot][0] - this.camera.offset(0), this.markerPositions[n][slot][1] - this.camera.offset(1));
        }

        // This indexes flatSprites by gate index n rather than by the flattened position.
        this.flatSprites[n].advance();
      }

      ++gateIdx;
    }

    // Kind-5 gates have no direction arrows.
    if (this.gates[this.activeGate].type != 5) {
      this.drawArrows(graphics);
    }

    // Odd-sequence gates are drawn before the depth-sorted pass, so they always sit under the plane.
    for(n = 0; n < this.flatSprites.length; ++n) {
      if (this.flatSprites[n].sequence % 2 != 0) {
        this.flatSprites[n].x = this.gatePositions[n][0] - this.camera.offset(0);
        this.flatSprites[n].y = this.gatePositions[n][2] - this.camera.offset(1);
        this.flatSprites[n].advance();
        this.flatSprites[n].draw(graphics, (byte)0);
      }
    }

    // Gates behind the plane are drawn first, then the plane, then the rest.
    for(n = 0; n < this.flatSprites.length; ++n) {
      this.flatSprites[n].x = this.gatePositions[n][0] - this.camera.offset(0);
      this.flatSprites[n].y = this.gatePositions[n][2] - this.camera.offset(1);
      if (this.flatSprites[n].sequence % 2 == 0) {
        // Ascending depth order means the first even sprite deeper than the plane triggers the
        // plane draw, and all later ones then cover it. Example: with depths 10, 40 and 90 and the
        // plane at 50, the plane is drawn between the second and third.
        if (this.gatePositions[n][2] <= this.plane.position[2]) {
          this.flatSprites[n].advance();
          this.flatSprites[n].draw(graphics, (byte)0);
        } else {
          if (!planeDrawn) {
            this.drawSmokeTrail(graphics);
            this.plane.drawAt(graphics, this.camera.offset(0), this.camera.offset(1));
            planeDrawn = true;
          }

          this.flatSprites[n].advance();
          this.flatSprites[n].draw(graphics, (byte)0);
        }
      }
    }

    // If no even gate is deeper than the plane, or none exists, the plane is drawn last, on top of
    // everything.
    if (!planeDrawn) {
      this.drawSmokeTrail(graphics);
      this.plane.drawAt(graphics, this.camera.offset(0), this.camera.offset(1));
    }

  }

  /**
   * Maps an angle in degrees to one of 16 directions. Positive angles count down from 15 and
   * negative ones count up from 1, with 0 and 8 on the axis. Example: -100 gives 4, and 200 wraps
   * to -160, giving 7.
   */
  private byte angleToDirection(int angle) {
    int normalized = angle;
    // Only one wrap is applied, so inputs must lie in -540 to 540. Example: 600 becomes 240,
    // matches no range and falls through to 0.
    if (angle > 180) {
      normalized = angle - 360;
    } else if (normalized < -180) {
      normalized = angle + 360;
    }

    // Sectors are mostly 22 degrees wide, but directions 4 and 12 span 26 (77 to 103).
    if (normalized > -11 && normalized <= 11) {
      return 0;
    } else if (normalized > 11 && normalized <= 33) {
      return 15;
    } else if (normalized > 33 && normalized <= 55) {
      return 14;
    } else if (normalized > 55 && normalized <= 77) {
      return 13;
    } else if (normalized > 77 && normalized <= 103) {
      return 12;
    } else if (normalized > 103 && normalized <= 125) {
      return 11;
    } else if (normalized > 125 && normalized <= 147) {
      return 10;
    } else if (normalized > 147 && normalized <= 169) {
      return 9;
    } else if (normalized > 169 && normalized <= 191) {
      return 8;
    } else if (normalized > -33 && normalized <= -11) {
      return 1;
    } else if (normalized > -55 && normalized <= -33) {
      return 2;
    } else if (normalized > -77 && normalized <= -55) {
      return 3;
    } else if (normalized > -103 && normalized <= -77) {
      return 4;
    } else if (normalized > -125 && normalized <= -103) {
      return 5;
    } else if (normalized > -147 && normalized <= -125) {
      return 6;
    } else if (normalized > -169 && normalized <= -147) {
      return 7;
    } else {
      return (byte)(normalized > -191 && normalized <= -169 ? 8 : 0);
    }
  }

  /**
   * Returns a new three-element array of integer quotients, which truncate toward zero. With every
   * divisor at 1 this is a copy of the first three values.
   */
  public final int[] divideByScale(int[] values) {
    return new int[]{values[0] / this.scaleDivisors[0], values[1] / this.scaleDivisors[1], values[2] / this.scaleDivisors[2]};
  }
}
