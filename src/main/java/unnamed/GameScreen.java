/*
 * Acts as the game's main canvas: it loads the resource file, font, sprites and storage once, then
 * routes screen events and keeps the save data for the current slot. The constructor calls
 * loadResources before it creates the first CupScreen. onUnhandled switches between the cup menus,
 * the race screens chosen by mode, and a name-entry form that showNotify shows in place of the
 * canvas. Game state sits in static fields shared by all screens; writeFreshSave, saveLevelState,
 * saveProfile and loadState move it to and from storage, under keys made of the slot digit and a
 * short tag. Helper methods parse binary grids from resources, recolor PNG palettes using
 * crcTable, and format times.
 */
package unnamed;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameLoopCanvas {
  /**
   * Seeded from the clock at class load, so each run gives a different sequence of opponent times
   * and strong pilots.
   */
  public static Random random = new Random( System.currentTimeMillis() );
  /**
   * Takes the remainder of a signed random int, which lies between -(bound-1) and bound-1, and
   * drops its sign, so randomInt(15) gives 0..14; a bound of zero throws ArithmeticException from
   * the modulo.
   */
  public static final int randomInt( int bound ) { return Math.abs( random.nextInt() % bound ); }

  /**
   * Clamped to 0..2 on load; its decimal digit starts every per-slot storage key, so slot 1 with
   * KEY_POINTS and pilot 3 gives the key "1ps3".
   */
  public static int slot;

  public SpriteFont font;
  public Background listView;
  private Storage store;
  private LoadScreen nameForm;
  private CupScreen cupScreen;
  public boolean vibrateOn;
  public boolean cupInProgress;
  private boolean nameFormShown;
  public String playerName;
  public static String menuLabel;
  public static String nextLabel;
  public static String backLabel;
  public static String yesLabel;
  public static String noLabel;
  public static String okLabel;
  public static String deleteLabel;
  public static int playContext;
  public static int pilotIndex;
  public static int planeColor;
  public static int planeType;
  public static int singleRacePilot;
  /**
   * One entry per track, parallel to trackOrder; writeFreshSave fills it with "--:--:--" and
   * loadState falls back to the same text for missing keys.
   */
  public static String[] weekTimes = new String[ 6 ];
  /**
   * writeFreshSave sets every entry to -1, and loadState reads the stored ints back unchanged.
   */
  public static int[] weekPoints = new int[ 6 ];
  /**
   * Length is 15, or 16 when customName holds; loadResources and saveProfile size it, and the save
   * and load loops follow its length.
   */
  public static int[] pilotPoints;
  public static long[] pilotTotalTimes;
  public static int week;
  public static int levelIndex;
  public static int mode;
  public static int difficulty;
  public static long[] raceTimes;
  /**
   * Four distinct pilot indices in 0..14, drawn in writeFreshSave; opponentRaceTime gives these
   * pilots a narrower random spread.
   */
  public static int[] strongPilots;
  public static long penaltyTime;
  public static boolean customName;
  public static int[] trackOrder = new int[ 6 ];
  public static int specialRacesDone;
  /**
   * clearReplay nulls each row and then the array, and resets replayRowCount to match.
   */
  public static int[][] replayRows = null;
  public static int replayRowCount = 0;
  public static boolean replayMode = false;
  public static boolean neverSaved;
  public static int dotsTotal;
  public static int dotsCollected;
  /**
   * A single row that resetTrackOrder copies into trackOrder, giving the order 0..5.
   */
  private int defaultTrackOrder[][] = {{0, 1, 2, 3, 4, 5}};
  /**
   * Base race times in milliseconds, one row per difficulty 0..2 and one column per levelIndex
   * 0..5; difficulty 1 on level 2 gives 110000 ms, which is 1:50.
   */
  private long baseRaceTimes[][] = {
    {150000L, 150000L, 130000L, 150000L, 140000L, 145000L},
    {130000L, 130000L, 110000L, 130000L, 120000L, 125000L},
    {110000L, 110000L, 90000L, 110000L, 100000L, 105000L}
  };
  /**
   * Three sets of five rows, each row holding four 24-bit RGB values.
   */
  public static final int[][][] colorPalette = {
    {
      { 0xffffff, 0x909090, 0xde0000, 0x0 },
      { 0x303030, 0x0,      0xc6ff,   0x0 },
      { 0xea27,   0x0,      0x666666, 0x0 },
      { 0xde00,   0x0,      0xffffff, 0x0 },
      { 0x303030, 0x0,      0xff411b, 0x0 }
    },
    {
      { 0xffffff, 0x909090, 0x2f96ff, 0x0 },
      { 0xf6ff00, 0x575a00, 0xbb1f,   0x0 },
      { 0xff0000, 0x0,      0xffffff, 0x303030 },
      { 0x26bfff, 0x0,      0xff183e, 0x0 },
      { 0xa818,   0x0,      0xffae10, 0x0 }
    },
    {
      { 0x2d2d2d, 0x0,      0x14ff35, 0x0 },
      { 0x4158e4, 0x0,      0xffffff, 0x0 },
      { 0xffcc00, 0x602900, 0x505050, 0x0 },
      { 0xffffff, 0x909090, 0x803eee, 0x0 },
      { 0xff0000, 0x0,      0x37eaff, 0x0 }
    }
  };
  /**
   * Filled in loadResources with one entry for each of the 16 pilot indices, the last of which is
   * the custom pilot 15.
   */
  public static int[] pilotFlags;
  /**
   * Holds how far applyShift moved the layouts; it stays 0 until that first call.
   */
  public static int layoutShift = 0;

  /**
   * Layout rectangles of four ints each; applyShift shrinks element 3 of most of them and moves
   * element 1 up for the two centered areas.
   */
  public static int[] dialogPanel = new int[] { 8, 55, 163, 104 };
  public static int[] tallPanel = new int[] { 8, 55, 163, 138 };
  public static int[] lowerPanel = new int[] { 8, 115, 163, 75 };
  public static int[] pilotListPanel = new int[] { 8, 100, 163, 90 };
  public static int[] menuArea = new int[] { 0, 65, 176, 140 };
  public static int[] hintTextArea = new int[] { 15, 60, 150, 133 };
  public static int[] lowerTextArea = new int[] { 15, 140, 150, 55 };
  public static int[] yesNoArea = new int[] { 15, 104, 144, 200 };
  public static int[] messageArea = new int[] { 15, 64, 144, 84 };
  public static int[] pilotListArea = new int[] { 46, 105, 153, 95 };
  public static int[] aboutTextArea = new int[] { 15, 80, 150, 113 };
  public static int[] awardTextArea = new int[] { 15, 145, 150, 55 };
  public static int[] rankTableArea = new int[] { 15, 65, 150, 130 };
  public static int[] pilotInfoPanel = new int[] { 8, 52, 163, 135 };
  public static int[] scrollBar = new int[] { 205, 50, 5, 200 };
  /**
   * Both fields alias arrays above rather than copying them, so the applyShift changes to
   * tallPanel and aboutTextArea show through here as well.
   */
  public static int[] listPanel = tallPanel;
  public static int[] listRowsArea = aboutTextArea;
  public static int[] scrollBarColors = new int[] { 0, 0xff0000 };

  public static int pilotPictureGap = 3;
  public static int trackPictureGap = 10;
  public static int awardPictureGap = 3;
  public static int optionRowsTop = 12;
  public static int pilotInfoRowGap = 10;

  /**
   * KEY_SLOT, KEY_VIBRATE, KEY_NAME, KEY_GS and KEY_CS are used as they stand, while the other
   * tags are prefixed with the slot digit, so the player name is shared by all three slots.
   */
  public static String KEY_SLOT = "lp";
  public static String KEY_SOUND_ON = "so";
  public static String KEY_VIBRATE = "vo";
  public static String KEY_NAME = "nm";
  public static String KEY_TRACK_ORDER = "ss";
  public static String KEY_WEEK = "sq";
  public static String KEY_SPECIAL_RACES = "ms";
  public static String KEY_TOTAL_TIME = "pt";
  public static String KEY_POINTS = "ps";
  public static String KEY_PILOT_INDEX = "mp";
  public static String KEY_SETTING = "se";
  public static String KEY_WEEK_TIME = "prt";
  public static String KEY_WEEK_POINTS = "prs";
  public static String KEY_AWARDS = "lu";
  public static String KEY_CUP_IN_PROGRESS = "ng";
  public static String KEY_STRONG_PILOTS = "bp";
  public static String KEY_GS = "gs";
  public static String KEY_CS = "cs";
  /**
   * Event tags compared in onUnhandled to choose the next screen.
   */
  public static String raceTag = "mg";
  public static String nameEntryTag = "nn";
  public static String cupId = "cup";

  static {
    int[][] barColors = { { 1052880, 1052688, 15790320, 8421392, 2105552 },
                          { 11534512, 11579392, 11534336, 28672, 176 },
                          { 13635792, 13684752, 13635600, 1081360, 208 } };
    int[] barOffsets = { 170, 10 };
    byte[][] slotPairs = { { 3, 0 }, { 0, 0 }, { 3, 0 }, { 3, 0 }, { 1, 0 }, { 3, 0 },
                           { 1, 0 }, { 3, 0 }, { 2, 0 }, { 3, 0 }, { 2, 0 }, { 3, 0 } };
    byte[] slotFlags = { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 };
  }

  // CRC-32 lookup table
  public long crcTable[] = new long[ 256 ];

  /**
   * One character per award, where 'T' marks it as earned; loadResources replaces this default
   * with the stored string when one exists.
   */
  private String awards = "000000000";

  /**
   * Frame indices for the SpriteFont; the image font is loaded into fontSlotImage, and
   * fontSlotSystem is selected at the end of loadResources.
   */
  public static int fontSlotSystem = 0;
  public static int fontSlotSmall = 1;
  public static int fontSlotLarge = 2;
  public static int fontSlotImage = 3;

  /**
   * Colors passed to font.useFont along with the 8-point system font.
   */
  private static final int fontColors[] = { 0xfefefe, 0, 0xff00 };
  // glyph x, y and width inside the image font
  private static final int glyphTable[][] = {
    { 0, 0, 3 }, { 3, 0, 6 }, { 9, 0, 9 }, { 18, 0, 7 }, { 25, 0, 9 }, { 34, 0, 8 },
    { 42, 0, 3 }, { 45, 0, 5 }, { 50, 0, 5 }, { 55, 0, 5 }, { 60, 0, 7 }, { 67, 0, 3 },
    { 70, 0, 5 }, { 75, 0, 3 }, { 78, 0, 5 }, {  0, 15, 6 }, { 6, 15, 4 }, { 10, 15, 6 },
    { 16, 15, 6 }, { 22, 15, 7 }, { 29, 15, 6 }, { 35, 15, 7 }, { 42, 15, 7 }, { 49, 15, 7 },
    { 56, 15, 7 }, { 63, 15, 3 }, { 66, 15, 3 }, { 69, 15, 7 }, { 76, 15, 7 }, { 83, 15, 7 },
    { 90, 15, 6 }, {  0, 30, 10 }, { 10, 30, 8 }, { 18, 30, 7 }, { 25, 30, 6 }, { 31, 30, 7 },
    { 38, 30, 7 }, { 45, 30, 7 }, { 52, 30, 7 }, { 59, 30, 7 }, { 66, 30, 3 }, { 69, 30, 6 },
    { 75, 30, 8 }, { 83, 30, 7 }, { 90, 30, 9 }, { 99, 30, 7 }, { 106, 30, 7 }, {  0, 45, 7 },
    { 7, 45, 7 }, { 14, 45, 7 }, { 21, 45, 7 }, { 28, 45, 7 }, { 35, 45, 7 }, { 42, 45, 8 },
    { 50, 45, 12 }, { 62, 45, 7 }, { 69, 45, 7 }, { 76, 45, 7 }, { 83, 45, 4 }, { 87, 45, 5 },
    { 92, 45, 4 }, { 96, 45, 5 }, { 101, 45, 7 }, {  0, 60, 3 }, { 3, 60, 6 }, { 9, 60, 7 },
    { 16, 60, 6 }, { 22, 60, 7 }, { 29, 60, 6 }, { 35, 60, 5 }, { 40, 60, 7 }, { 47, 60, 7 },
    { 54, 60, 3 }, { 57, 60, 5 }, { 62, 60, 7 }, { 69, 60, 4 }, { 73, 60, 9 }, { 82, 60, 7 },
    { 89, 60, 6 }, {  0, 75, 7 }, { 7, 75, 7 }, { 14, 75, 5 }, { 19, 75, 6 }, { 25, 75, 6 },
    { 31, 75, 6 }, { 37, 75, 7 }, { 44, 75, 10 }, { 54, 75, 6 }, { 60, 75, 7 }, { 67, 75, 6 },
    { 73, 75, 5 }, { 78, 75, 3 }, { 81, 75, 5 }, { 86, 75, 7 }, { 93, 75, 10 }
  };

  /**
   * loadResources calls useSmallFont before font.load, so the image font is loaded with a line
   * height of 13, not 15.
   */
  public static int lineHeight = 15;

  private ResourceFile resources = null;
  public SoundPlayer sound = null;
  /**
   * Passed to setSymbols together with the glyph count; translate runs every string through
   * decodeSymbols.
   */
  private String symbols[] = {"\u00a9"};
  private Sprite2 progressBar;
  private Sprite2 titleImg;
  /**
   * The number of segment images across the loading bar, set in loadResources from the screen
   * width.
   */
  private int barSegments;
  private Sprite2 softButtons;
  /**
   * Frames per second, recomputed by updateFps after every paint.
   */
  public static int fps = 0;
  private long lastFrameTime = 0;
  /**
   * Lets applyShift run only once per run of the program.
   */
  public static boolean firstLayout = true;

  /**
   * loadResources runs first so that storage, the font and the sprites exist before the first
   * CupScreen is created and added.
   */
  public GameScreen( int color, GameMidlet midlet ) {
    super( color, midlet );
    loadResources();
    cupScreen = new CupScreen( this, null );
    super.add( cupScreen, false );
  }

  /**
   * Only events with code 2 are posted on; every other code is dropped here.
   */
  public final void onMessage( Event e ) {
    if ( e.code == 2 )
      post( e );
  }

  /**
   * Dispatches by tag: the cup tag rebuilds the cup menu, the race tag builds a race screen chosen
   * by mode, and the name-entry tag builds the name form.
   */
  public final void onUnhandled( Event e ) {
    if ( e.tag.equals( cupId ) ) {
      // The cup menu uses a frame delay of 50 and the race screens use 67, and the delay is set
      // before the new screen is added.
      setFrameDelay( 50 );
      nameForm = null;
      nameFormShown = false;
      // The triggering event is passed to the new CupScreen, while the constructor passes null for
      // the first one.
      cupScreen = new CupScreen( this, e );
      super.add( cupScreen, false );
    } else if ( e.tag.equals( raceTag ) ) {
      setFrameDelay( 67 );
      // The cup screen reference is dropped while a race runs, and the next cup event creates a
      // new one.
      cupScreen = null;
      GateRaceScreen screen = null;
      // Modes 0, 1, 2 and 4 each map to a screen class, and every constructor gets playContext ==
      // 0 as its flag.
      switch ( mode ) {
      case 0:
        screen = new GateRaceScreen( "gg", this, playContext == 0 );
        break;
      case 1:
        screen = new MiniLevelOne( "mini1", this, playContext == 0 );
        break;
      case 2:
        screen = new MiniLevelTwo( "mini2", this, playContext == 0 );
        break;
      case 4:
        screen = new TutorialLevel( "tut", this, playContext == 0 );
        break;
      }
      super.add( screen, false );
    } else if ( e.tag.equals( nameEntryTag ) ) {
      // The string is read from the event payload and handed to the form, and nameFormShown then
      // makes showNotify show that form instead of this canvas.
      String name = e.readString();
      nameForm = new LoadScreen( this, super.midlet, name );
      nameFormShown = true;
    }
  }

  /**
   * While the name form is active, returning to the foreground shows the form; setPlayerName
   * clears the flag so the canvas comes back.
   */
  public final void showNotify() {
    if ( !nameFormShown ) {
      super.showNotify();
    } else {
      nameForm.show();
    }
  }

  /**
   * The order matters: the resource file must be open before any translate or sprite load, and
   * useSmallFont must run before font.load so the line height of 13 is used.
   */
  public final void loadResources() {
    resources = new ResourceFile( "/zz.dat" );
    sound = new SoundPlayer();
    // Sound starts disabled whatever was stored, and nothing in this method reads KEY_SOUND_ON.
    SoundPlayer.setEnabled( false );
    super.setSymbols( symbols, glyphTable.length );
    font = SpriteFont.getInstance( 1 );
    font.useFont( Font.getFont( 0, 0, 8 ), fontColors );
    useSmallFont();
    // A failure while loading the image font is swallowed, and the system font frame is selected
    // afterwards in either case.
    try {
      font.load( null, true, resources.read( "image_font" ), glyphTable, lineHeight, fontSlotImage );
    } catch ( Exception e ) { }
    font.ensureFrame( fontSlotSmall );
    font.ensureFrame( fontSlotLarge );
    font.selectFrame( fontSlotSystem );
    listView = Background.create( this );
    listView.setScrollBarColors( scrollBarColors[ 0 ], scrollBarColors[ 1 ], 0xff00 );
    listView.setLineSpacing( 1 );

    pilotFlags = new int[ 16 ];
    pilotFlags[ 0 ] = 2;
    pilotFlags[ 1 ] = 1;
    pilotFlags[ 2 ] = 6;
    pilotFlags[ 3 ] = 3;
    pilotFlags[ 4 ] = 6;
    pilotFlags[ 5 ] = 9;
    pilotFlags[ 6 ] = 3;
    pilotFlags[ 7 ] = 3;
    pilotFlags[ 8 ] = 4;
    pilotFlags[ 9 ] = 5;
    pilotFlags[ 10 ] = 5;
    pilotFlags[ 11 ] = 10;
    pilotFlags[ 12 ] = 0;
    pilotFlags[ 13 ] = 8;
    pilotFlags[ 14 ] = 7;
    pilotFlags[ 15 ] = 11;
    store = Storage.open( (byte)0 );
    // neverSaved is set when the stored slot value is negative, which this code treats as no save
    // yet.
    neverSaved = store.getInt( KEY_SLOT ) < 0;
    // Clamps to 0..2, so a stored 5 becomes slot 2 and a negative value becomes slot 0.
    slot = Math.max( 0, Math.min( store.getInt( KEY_SLOT ), 2 ) );
    pilotIndex = store.getInt( slot + KEY_PILOT_INDEX );
    // A negative stored index falls back to 15, the custom-name pilot; indices 0..14 take their
    // name from the translated key, for example "PD3".
    if ( pilotIndex < 0 ) pilotIndex = 15;
    if ( pilotIndex < 15 ) {
      playerName = translate( "PD" + pilotIndex );
    } else {
      playerName = store.getString( KEY_NAME );
      // When no custom name was stored, the translated default "PD15" is used.
      if ( playerName == null ) 
          playerName = translate( "PD15" );
    }
    customName = pilotIndex >= 15;
    // Pilot arrays get a 16th entry only with a custom name; saveProfile rebuilds them the same
    // way, so both must stay in step with pilotIndex.
    pilotPoints = new int[ customName ? 16 : 15 ];
    pilotTotalTimes = new long[ customName ? 16 : 15 ];
    raceTimes = new long[ customName ? 16 : 15 ];
    strongPilots = new int[ 4 ];
    // Cup progress is stored per slot as 1 or 0 by writeFreshSave, and any positive value counts
    // as in progress.
    cupInProgress = store.getInt( slot + KEY_CUP_IN_PROGRESS ) > 0;
    vibrateOn = store.getInt( KEY_VIBRATE ) != 0;
    if ( store.getString( slot + KEY_AWARDS ) != null )
        awards = store.getString( slot + KEY_AWARDS );
    if ( store.getInt( KEY_GS ) != Integer.MIN_VALUE ) {
      store.getInt( KEY_GS );
    }
    if ( store.getInt( KEY_CS ) != Integer.MIN_VALUE ) {
      store.getInt( KEY_CS );
    }
    // The clip bounds must be set before any Sprite2 is loaded or positioned below.
    Sprite2.setClipBounds( getWidth(), getHeight() );
    softButtons = loadSpriteAt( "softkey", 1, 1 );
    progressBar = loadSpriteAt( "lb", 4, 1 );
    // Fills about 80% of the width: a 176-pixel screen with 8-pixel segments gives 176*8/80 = 17
    // segments, 136 pixels wide, placed at x = (176-136)/2 = 20.
    barSegments = getWidth() * 8 / ( 10 * progressBar.width );
    progressBar.setPosition( ( getWidth() - barSegments * progressBar.width ) / 2,
                        ( getHeight() - progressBar.height ) / 2 );
    titleImg = loadSprite( "lt" );
    // The title is centered across the screen and sits 10 pixels above the loading bar.
    titleImg.setPosition( ( getWidth() - titleImg.width ) / 2, 
                     progressBar.y - 10 - titleImg.height );
    backLabel = translate( "BACK" );
    menuLabel = translate( "MENU" );
    nextLabel = translate( "NEXT" );
    noLabel = translate( "NO" );
    yesLabel = translate( "YES" );
    okLabel = translate( "OK" );
    deleteLabel = translate( "DEL" );
    // recolorPng callers rely on this table, so it must be built before any recoloring.
    makeCRC32Table();
  }

  public final void useSmallFont() {
    // Called before the image font is loaded so that font.load receives 13.
    lineHeight = 13;
  }

  public final int getWidth() {
    return super.getWidth();
  }

  public final int getHeight() {
    return super.getHeight();
  }

  public final void putString( String key, String value ) {
    store.putString( key, value );
  }

  public final void putInt( String key, int value ) {
    store.putInt( key, value );
  }

  /**
   * Each save method calls this once, after all of its puts.
   */
  public final void flushStorage() {
    store.commit();
  }

  /**
   * Writes the global slot, pilot index and name along with the per-slot plane settings. The pilot
   * arrays are then rebuilt at 15 or 16 entries, and the new arrays are zero-filled, so earlier
   * points and times remain in memory only through a later loadState.
   */
  public final void saveProfile() {
    putInt( KEY_SLOT, slot );
    putInt( slot + KEY_PILOT_INDEX, pilotIndex );
    putString( KEY_NAME, playerName );
    // slot + KEY_SETTING + 1 builds the same key as the "1" string used in savePlaneChoice, for
    // example "0se1".
    putInt( slot + KEY_SETTING + 1, planeColor );
    putInt( slot + KEY_SETTING + 2, planeType );
    customName = pilotIndex >= 15;
    pilotPoints = new int[ customName ? 16 : 15 ];
    pilotTotalTimes = new long[ customName ? 16 : 15 ];
    raceTimes = new long[ customName ? 16 : 15 ];
    // This writes ten flags while the constructor default has nine; hasAward and markAward
    // index into this string, so an award index past its length throws.
    awards = "0000000000";
    putString( slot + KEY_AWARDS, awards );
    flushStorage();
  }

  /**
   * Removes the slot key; writeFreshSave then writes it back at its end, together with zeroed
   * progress for this slot.
   */
  public final void resetProgress() {
    store.remove( KEY_SLOT );
    writeFreshSave( false );
  }

  /**
   * Resets one slot's cup progress in memory and in storage, then commits once. The week arrays
   * are walked with trackOrder.length because all three arrays have six entries.
   */
  public final void writeFreshSave( boolean newCup ) {
    cupInProgress = newCup;
    putInt( slot + KEY_CUP_IN_PROGRESS, cupInProgress ? 1 : 0 );
    resetTrackOrder();
    // The order is saved as one digit per track, so the default order becomes "012345".
    String digits = "";
    for ( int i = 0; i < trackOrder.length; i++ ) {
      digits += trackOrder[ i ];
    }
    putString( slot + KEY_TRACK_ORDER, digits );
    week = 0;
    putInt( slot + KEY_WEEK, week );
    specialRacesDone = 0;
    putInt( slot + KEY_SPECIAL_RACES, specialRacesDone );
    for ( int i = 0; i < trackOrder.length; i++ ) {
      weekTimes[ i ] = "--:--:--";
      putString( slot + KEY_WEEK_TIME + i, weekTimes[ i ] );
    }
    for ( int i = 0; i < trackOrder.length; i++ ) {
      weekPoints[ i ] = -1;
      putInt( slot + KEY_WEEK_POINTS + i, weekPoints[ i ] );
    }
    for ( int i = 0; i < pilotPoints.length; i++ ) {
      pilotPoints[ i ] = 0;
      putInt( slot + KEY_POINTS + i, pilotPoints[ i ] );
    }
    for ( int i = 0; i < pilotTotalTimes.length; i++ ) {
      pilotTotalTimes[ i ] = 0;
      // Totals are stored as decimal strings and read back with Long.parseLong in loadState.
      putString( slot + KEY_TOTAL_TIME + i, Long.toString( pilotTotalTimes[ i ] ) );
    }
    // Strong pilots are drawn only when newCup is true; otherwise the earlier values stay in memory
    // and in storage.
    if ( newCup ) {
      // pick distinct strong pilots at random
      Vector v = new Vector();
      // Drawing without replacement from 0..14 keeps the four strong pilots distinct.
      for ( int i = 0; i < 15; i++ ) {
        v.addElement( new Integer( i ) );
      }
      for ( int i = 0; i < strongPilots.length; i++ ) {
        // The pool shrinks by one on each pick, so the bounds are 15, 14, 13 and 12.
        int index = randomInt( v.size() );
        strongPilots[ i ] = ( ( Integer ) v.elementAt( index ) ).intValue();
        v.removeElementAt( index );
        putString( slot + KEY_STRONG_PILOTS + i, "" + strongPilots[ i ] );
      }
      v.removeAllElements();
    }
    // Difficulty is saved under tag 0 of the setting keys, and the slot key is written last, just
    // before the commit.
    putInt( slot + KEY_SETTING + "0", difficulty );
    putInt( KEY_SLOT, slot );
    flushStorage();
  }

  /**
   * Writes the progress of a cup in play for the current slot, including awards and plane
   * settings, but leaves the track order and the strong pilots as writeFreshSave stored them.
   */
  public final void saveLevelState() {
    putInt( slot + KEY_WEEK, week );
    putInt( slot + KEY_SPECIAL_RACES, specialRacesDone );
    for ( int i = 0; i < trackOrder.length; i++ ) {
      putString( slot + KEY_WEEK_TIME + i, weekTimes[ i ] );
    }
    for ( int i = 0; i < trackOrder.length; i++ ) {
      putInt( slot + KEY_WEEK_POINTS + i, weekPoints[ i ] );
    }
    for ( int i = 0; i < pilotPoints.length; i++ ) {
      putInt( slot + KEY_POINTS + i, pilotPoints[ i ] );
    }
    for ( int i = 0; i < pilotTotalTimes.length; i++ ) {
      putString( slot + KEY_TOTAL_TIME + i, Long.toString( pilotTotalTimes[ i ] ) );
    }
    putInt( slot + KEY_SETTING + "0", difficulty );
    putInt( slot + KEY_SETTING + "1", planeColor );
    putInt( slot + KEY_SETTING + "2", planeType );
    putString( slot + KEY_AWARDS, awards );
    putInt( KEY_SLOT, slot );
    flushStorage();
  }

  /**
   * Saves only the two plane settings, then commits.
   */
  public final void savePlaneChoice() {
    putInt( slot + KEY_SETTING + "1", planeColor );
    putInt( slot + KEY_SETTING + "2", planeType );
    flushStorage();
  }

  /**
   * Reads the current slot back into the static fields using the same key scheme as the save
   * methods. The pilot arrays must already have the right length, because that length decides how
   * many point and time keys are read. Awards and cupInProgress are not read here.
   */
  public final void loadState() {
    week = store.getInt( slot + KEY_WEEK );
    specialRacesDone = store.getInt( slot + KEY_SPECIAL_RACES );
    String digits = store.getString( slot + KEY_TRACK_ORDER );
    if ( digits == null ) digits = "";
    // Reads as many digits as were stored; a string longer than trackOrder overflows the array, a
    // shorter one leaves the tail unchanged.
    for ( int i = 0; i < digits.length(); i++ ) {
      // Each character becomes one track index, so '3' - '0' gives 3, and only single-digit
      // indices can be stored this way.
      trackOrder[ i ] = digits.charAt( i ) - '0';
    }
    for ( int i = 0; i < weekTimes.length; i++ ) {
      String str = store.getString( slot + KEY_WEEK_TIME + i );
      if ( str == null ) str = "--:--:--";
      weekTimes[ i ] = str;
    }
    for ( int i = 0; i < weekTimes.length; i++ ) {
      weekPoints[ i ] = store.getInt( slot + KEY_WEEK_POINTS + i );
    }
    for ( int i = 0; i < pilotPoints.length; i++ ) {
      pilotPoints[ i ] = store.getInt( slot + KEY_POINTS + i );
    }
    for ( int i = 0; i < pilotTotalTimes.length; i++ ) {
      String time = store.getString( slot + KEY_TOTAL_TIME + i );
      // Times are kept as strings because storage holds ints only and the times are long
      // milliseconds.
      pilotTotalTimes[ i ] = time != null ? Long.parseLong( time ) : 0;
    }
    for ( int i = 0; i < strongPilots.length; i++ ) {
      strongPilots[ i ] = store.getInt( slot + KEY_STRONG_PILOTS + i );
    }
    difficulty = store.getInt( slot + KEY_SETTING + "0" );
    planeColor = store.getInt( slot + KEY_SETTING + "1" );
    planeType = store.getInt( slot + KEY_SETTING + "2" );
  }

  /**
   * Clearing the flag returns showNotify to the canvas once the name form has handed back a name.
   */
  public final void setPlayerName( String name ) {
    playerName = name;
    nameFormShown = false;
  }

  /**
   * The duration goes straight to the MIDP Display.vibrate call, in milliseconds, and nothing
   * happens while vibration is off.
   */
  public final void vibrate( int time ) {
    if ( vibrateOn ) {
      Display.getDisplay( super.midlet ).vibrate( time );
    }
  }

  public final boolean hasAward( int award, int difficulty ) {
    // The difficulty argument is ignored; only position award in awards is checked.
    if ( awards.toCharArray()[ award ] == 'T' ) {
      return true;
    }
    return false;
  }

  /**
   * Marks the award in memory and puts the new string into storage; the commit is left to a later
   * flushStorage call. An index past the string length throws ArrayIndexOutOfBoundsException.
   */
  public final void markAward( int award, int difficulty ) {
    char str[] = awards.toCharArray();
    str[ award ] = 'T';
    awards = String.valueOf( str );
    store.putString( slot + KEY_AWARDS, awards );
  }

  /**
   * Draws the key image and its label for each side that has a non-null label; the same sprite
   * serves both sides, moved and flipped in turn.
   */
  public final void drawSoftKeys( Graphics g, String left, String right ) {
    if ( left != null ) {
      // The left key is drawn mirrored and its label centered with a 1-pixel offset.
      softButtons.setPosition( softButtons.width - 1, 
                          getHeight() - softButtons.height );
      softButtons.setFlipped( true );
      softButtons.paint( g );
      softButtons.setFlipped( false );
      font.draw( g, left, 1 + ( softButtons.width - font.stringWidth( left ) ) / 2,
               softButtons.y + ( softButtons.height - font.getHeight() ) / 2  );
    }
    if ( right != null ) {
      // The right key sits flush with the bottom-right corner, and its label is centered inside
      // the key image.
      softButtons.setPosition( getWidth() - softButtons.width,
                          getHeight() - softButtons.height );
      softButtons.paint( g );
      font.draw( g, right, softButtons.x + ( softButtons.width - font.stringWidth( right ) ) / 2, 
               softButtons.y + ( softButtons.height - font.getHeight() ) / 2 );
    }
  }

  /**
   * Fills seven bands, dark to light to dark, whose heights add up to 29 units of height/29
   * pixels. For a 208-pixel screen the unit is 7, the bands cover 203 rows, and the last fill
   * starts at y = 203 to cover the 5 leftover rows.
   */
  public final void drawBackground( Graphics g ) {
    final int colors[] = {
      0x111111, 0x222222, 0x333333, 0x444444, 0x333333, 0x222222, 0x111111
    };
    final int heights[] = { 5, 4, 3, 5, 3, 4, 5 };
    int unit = getHeight() / 29;
    int y = 0;
    for ( int i = 0; i < colors.length; i++ ) {
      g.setColor( colors[ i ] );
      g.fillRect( 0, y, getWidth(), unit * heights[ i ] );
      y += unit * heights[ i ];
    }
    g.setColor( colors[ colors.length - 1 ] );
    g.fillRect( 0, y, getWidth(), unit * heights[ heights.length - 1 ] + getHeight() % 29 );
  }

  /**
   * Clears the row references before the array reference, then asks the VM to collect the freed
   * rows.
   */
  public static final void clearReplay() {
    replayRowCount = 0;
    if ( replayRows != null ) {
      for ( int i = 0; i < replayRows.length; i++ ) {
        replayRows[ i ] = null;
      }
      replayRows = null;
    }
    System.gc();
  }

  /**
   * Frames 0, 1 and 2 draw the left end, the middle and the right end of the empty bar, and frame
   * 3 draws the fill, starting half a segment in. With 17 segments and 50% the fill is 16*50/100 =
   * 8 pieces; the x position is restored at the end so the next call starts from the same place.
   */
  public final void paintLoading( Graphics g, int percent ) {
    g.setColor( 0x1c1c1c );
    g.fillRect( 0, 0, getWidth(), getHeight() );
    titleImg.paint( g );
    int x = progressBar.x;
    for ( int i = 0; i < barSegments; i++ ) {
      if ( i == 0 ) progressBar.setFrame( 0 );
      else if ( i == barSegments - 1 ) progressBar.setFrame( 2 );
      else progressBar.setFrame( 1 );
      progressBar.paint( g );
      progressBar.setPosition( progressBar.x + progressBar.width, progressBar.y );
    }
    progressBar.setFrame( 3 );
    progressBar.setPosition( x + progressBar.width / 2, progressBar.y );
    int filled = ( barSegments - 1 ) * percent / 100;
    for ( int i = 0; i < filled; i++ ) {
      progressBar.paint( g );
      progressBar.setPosition( progressBar.x + progressBar.width, progressBar.y );
    }
    progressBar.setPosition( x, progressBar.y );
  }

  /**
   * Copies the single default row in place, so references held elsewhere to trackOrder still see
   * the change.
   */
  public final void resetTrackOrder() {
    for ( int i = 0; i < trackOrder.length; i++ ) {
      trackOrder[ i ] = defaultTrackOrder[ 0 ][ i ];
    }
  }

  /**
   * Opponent times depend on difficulty, level and a random extra. With difficulty 0 on level 2, a
   * strong pilot gets 130000 plus 0..4999 ms and any other pilot gets 130000 plus 0..19999 ms.
   */
  public final long opponentRaceTime( int pilot ) {
    int extraRange = 20000;
    for ( int i = 0; i < strongPilots.length; i++ ) {
      if ( pilot == strongPilots[ i ] ) {
        extraRange = 5000;
        break;
      }
    }
    // Strong pilots get a narrower random extra of up to 5 s instead of 20 s on top of the base
    // time; difficulty must be 0..2 and levelIndex 0..5.
    return baseRaceTimes[ difficulty ][ levelIndex ] + randomInt( extraRange );
  }

  /**
   * Looks up key + "#" in the resource file and decodes it as UTF-8. A missing entry returns the
   * key itself, so an untranslated label shows its key.
   */
  public final String translate( String key ) {
    String str = "";
    String charset = "UTF-8";
    byte[] data;
    if ( ( data = resources.read( key + "#" ) ) == null ) {
      return key;
    }
    try {
      str = new String( data, charset );
    } catch ( Exception e ) { }
    if ( str != "" ) {
      return super.decodeSymbols( str );
    } else {
      return key;
    }
  }

  public final Sprite2 loadSpriteFromKey( String key, String suffix ) {
    return Sprite2.load( resources.read( key + suffix ) );
  }

  /**
   * The resource is read twice: once for the bytes and once for their length.
   */
  public final Image loadImage( String key ) {
    return Image.createImage( resources.read( key ), 0, resources.read( key ).length );
  }

  /**
   * Maps a signed byte to 0..255, so -1 gives 255.
   */
  public final int unsignedByte( byte value ) {
    return ( value < 0 ) ? value + 256 : value;
  }

  /**
   * Big-endian: {0x01, 0x02} gives 258. With more than four bytes the shifts wrap and the earlier
   * bytes mix into the result.
   */
  public final int bytesToInt( byte[] data ) {
    int i = 0;
    for ( int j = 0; j < data.length; j++ ) {
      i |= ( data[ j ] & 0xff ) << ( ( data.length - 1 - j ) * 8 );
    }
    return i;
  }

  /**
   * Big-endian unsigned 16-bit value, so 0x03 and 0xE8 give 1000.
   */
  public static final int combineBytes( byte B1, byte B2 ) {
    return ( B1 & 0xff ) << 8 | ( B2 & 0xff );
  }

  /**
   * Reads four nested levels, each preceded by a 16-bit count, and the leaf values are signed
   * 16-bit. The leaf bytes 0xFF and 0xFE give (short)0xFF00 = -256, and ORing in 0xFE makes -2. A
   * null or empty array returns null.
   */
  public static final int[][][][] readIntGrid4( byte data[] ) {
    int d[][][][] = null;
    if ( data != null && data.length > 0 ) {
      int index = 0;
      d = new int[ combineBytes( data[ 0 ], data[ 1 ] ) ][][][];
      index += 2;
      for ( int i = 0; i < d.length; i++ ) {
        d[ i ] = new int[ combineBytes( data[ index ], data[ index + 1 ] ) ][][];
        index += 2;
        for ( int j = 0; j < d[ i ].length; j++ ) {
          d[ i ][ j ] = new int[ combineBytes( data[ index ], data[ index + 1 ] ) ][];
          index += 2;
          for ( int k = 0; k < d[ i ][ j ].length; k++ ) {
            d[ i ][ j ][ k ] = new int[ combineBytes( data[ index ], data[ index + 1 ] ) ];
            index += 2;
            for ( int l = 0; l < d[ i ][ j ][ k ].length; l++ ) {
              d[ i ][ j ][ k ][ l ] = ( short )( ( data[ index ] & 0xff ) << 8 ) |
                                      ( short )( data[ index + 1 ] & 0xff );
              index += 2;
            }
          }
        }
      }
    }
    return d;
  }

  /**
   * Wraps the name as "_" + name + "#", the same form playSound uses.
   */
  public final byte[] readRawFile( String name ) {
    return resources.read( "_" + name + "#" );
  }

  /**
   * The first two bytes give the row and column counts, then the rows follow in order; with 3 rows
   * of 4, row i is copied from offset 2 + 4*i. Both counts are signed bytes.
   */
  public final byte[][] readByteGrid( String name ) {
    byte data[] = resources.read( "_" + name );
    if ( data == null ) return null;
    byte d[][] = new byte[ data[ 0 ] ][ data[ 1 ] ];
    for ( int i = 0; i < d.length; i++ ) {
      System.arraycopy( data, 2 + d[ 0 ].length * i, d[ i ], 0, d[ 0 ].length );
    }
    return d;
  }

  public final int[][] readIntGrid( String name ) {
    return parseIntGrid( resources.read( "_" + name ) );
  }

  public final int[][][] readIntCube( String name ) {
    return parseIntCube( resources.read( "_" + name ) );
  }

  /**
   * Format: a 4-byte big-endian row count, then for each row a 1-byte length followed by that many
   * 4-byte big-endian ints. Null input returns null, and so does an empty array, through the
   * unassigned d.
   */
  public final int[][] parseIntGrid( byte data[] ) {
    int d[][] = null;
    if ( data == null ) return null;
    if ( data.length > 0 ) {
      int index = 0;
      d = new int[ ( data[ 0 ] & 0xff ) << 24 |
                   ( data[ 1 ] & 0xff ) << 16 |
                   ( data[ 2 ] & 0xff ) << 8 |
                   ( data[ 3 ] & 0xff )][];
      index += 4;
      for ( int i = 0; i < d.length; i++ ) {
        d[ i ] = new int[ data[ index ] ];
        index += 1;
        for ( int j = 0; j < d[ i ].length; j++ ) {
          d[ i ][ j ] = ( data[ index ] & 0xff ) << 24 |
                        ( data[ index + 1 ] & 0xff ) << 16 |
                        ( data[ index + 2 ] & 0xff ) << 8 |
                        ( data[ index + 3 ] & 0xff );
          index += 4;
        }
      }
    }
    return d;
  }

  /**
   * Like parseIntGrid, but with a 1-byte count at every level (all three levels) and 4-byte
   * big-endian values at the leaves.
   */
  private int[][][] parseIntCube( byte data[] ) {
    int d[][][] = null;
    if ( data == null ) return null;
    if ( data.length > 0 ) {
      int index = 0;
      d = new int[ data[ index ] ][][];
      index += 1;
      for ( int i = 0; i < d.length; i++ ) {
        d[ i ] = new int[ data[ index ] ][];
        index += 1;
        for ( int j = 0; j < d[ i ].length; j++ ) {
          d[ i ][ j ] = new int[ data[ index ] ];
          index += 1;
          for ( int k = 0; k < d[ i ][ j ].length; k++ ) {
            d[ i ][ j ][ k ] = ( data[ index ] & 0xff ) << 24 |
                                ( data[ index + 1 ] & 0xff ) << 16 |
                                ( data[ index + 2 ] & 0xff ) << 8 |
                                ( data[ index + 3 ] & 0xff );
            index += 4;
          }
        }
      }
    }
    return d;
  }

  public final Sprite2 loadSpriteAt( String key, int x, int y ) {
    return Sprite2.load( resources.read( key ), x, y );
  }

  public final Sprite2 loadSprite( String key ) {
    return Sprite2.load( resources.read( key ) );
  }

  /**
   * Builds the reflected CRC-32 table with polynomial 0xEDB88320, the CRC used in PNG chunks. Each
   * entry gets eight shift steps, XORing in the polynomial when the low bit is set, so entry 0
   * stays 0.
   */
  public final void makeCRC32Table() {
    for ( int entry = 0; entry < 256; entry++ ) {
      crcTable[ entry ] = entry;
      for ( int bit = 0; bit < 8; bit++ ) {
        if ( ( crcTable[ entry ] & 1L ) == 1L ) {
          crcTable[ entry ] = 0xedb88320L ^
                              ( crcTable[ entry ] >> 1 );
        } else {
          crcTable[ entry ] = crcTable[ entry ] >> 1;
        }
      }
    }
  }

  public final byte[] recolorPngResource( String name, String ext, long CRCTable[], 
                                          byte colors[], int spectrum[][], int percents[][] ) {
    return recolorPng( resources.read( name + ext ), CRCTable, colors, spectrum, percents );
  }

  // Recolors gray palette entries of a PNG and rewrites the CRC of its PLTE chunk.
  public final byte[] recolorPng( byte data[], long CRCTable[], byte colors[], int spectrum[][],
                                  int percents[][] ) {
    int index = 0;
    // Scans one byte at a time for the chunk type "PLTE". Only the first match is changed, because
    // of the break after the CRC update, and data without a match comes back unchanged.
    while ( index < ( data.length - 4 ) ) {
      if ( data[ index ] != 'P' ||
           data[ index + 1 ] != 'L' ||
           data[ index + 2 ] != 'T' ||
           data[ index + 3 ] != 'E' ) {
        index++;
        continue;
      }
      // A PNG chunk length is four big-endian bytes before the type; only the low two are read
      // here, which is enough since a palette holds at most 256*3 = 768 bytes.
      int length = bytesToInt( new byte[] { data[ index - 2 ], data[ index - 1 ] } );
      for ( int i = 0; i < ( length / 3 ); i++ ) {
        for ( int j = 0; j < colors.length; j++ ) {
          // A palette entry matches color j only when its red byte equals colors[j] and its green
          // and blue bytes are equal; the green level then picks the shade.
          if ( data[ index + 4 + i * 3 + 0 ] != colors[ j ] ||
               data[ index + 4 + i * 3 + 1 ] != data[ index + 4 + i * 3 + 2 ] ) {
            continue;
          }
          int base = 0;
          int next = 0;
          // Turns the green level into a percentage, so 128 gives 12800/255 = 50.
          int perc = ( unsignedByte( data[ index + 4 + i * 3 + 1 ] ) * 100 ) / 255;
          // Finds the last stop strictly below perc. With stops {0, 40, 80} and perc 50, base is 1
          // and next is 2, giving r1 + (r2-r1)*10/40. When perc is not above any stop, base and
          // next both stay 0 and r1 is written as it is.
          for ( int k = 0; k < percents[ j ].length; k++ ) {
            if ( perc > percents[ j ][ k ] ) {
              base = k;
              next = Math.min( percents[ j ].length - 1, k + 1 );
            }
          }
          for ( int channel = 0; channel < 3; channel++ ) {
            int r1 = ( spectrum[ j ][ base ] >> ( 8 * ( 2 - channel ) ) ) & 0xff;
            int r2 = ( spectrum[ j ][ next ] >> ( 8 * ( 2 - channel ) ) ) & 0xff;
            if ( percents[ j ][ next ] == percents[ j ][ base ] ) {
              data[ index + 4 + i * 3 + channel ] = ( byte ) r1;
            } else {
              // Interpolates from the base stop's channel value toward the next stop's, rising or
              // falling; percents[j] must be ascending for base and next to bracket perc.
              data[ index + 4 + i * 3 + channel ] = ( byte )( r1 + 
                                                           ( r2 - r1 ) * ( perc - percents[ j ][ base ] ) / 
                                                           ( percents[ j ][ next ] - percents[ j ][ base ] ) );
            }
          }
          // Stops after the first matching color, so an entry is recolored once and not tested
          // against later colors.
          break;
        }
      }
      // Per PNG, the CRC covers the type and data bytes, which is length + 4 bytes from index; it
      // is written big-endian straight after the data.
      long crc = 0xffffffffL;
      for ( int i = 0; i < length + 4; i++ ) {
        crc = CRCTable[ ( int ) ( ( crc ^ data[ index + i ] ) & 0xff ) ] ^ ( crc >> 8 );
      }
      long result = crc ^ 0xffffffffL;
      for ( int i = 0; i < 4; i++ ) {
        data[ index + 4 + length + i ] = ( byte )( ( result >> ( 8 * ( 3 - i ) ) ) & 0xff );
      }
      break;
    }
    return data;
  }

  /**
   * Walks an Object array depth-first and nulls each element after clearing any nested Object
   * array inside it. It returns at the first null element, and a primitive array fails the cast
   * and is left as it is.
   */
  public static final void releaseNestedArrays( Object array ) {
    if ( array == null ) return;
    if ( array.getClass().isArray() ) {
      try {
        Object items[] = ( Object[] ) array;
        for ( int i = 0; i < items.length; i++ ) {
          if ( !( items[ i ] instanceof Object ) )
               return;
          if ( items[ i ].getClass().isArray() ) {
            releaseNestedArrays( items[ i ] );
          }
          items[ i ] = null;
        }
        return;
      } catch ( ClassCastException e ) {
        return;
      }
    }
  }

  /**
   * Each paint is followed by an fps update.
   */
  public final void paint( Graphics g, Vector screens ) {
    super.paint( g, screens );
    updateFps();
  }

  /**
   * The fps is 1000 divided by the milliseconds since the last frame, so 50 ms gives 20. A zero
   * interval skips the update and avoids a division by zero.
   */
  private void updateFps() {
    if ( System.currentTimeMillis() - lastFrameTime != 0 ) {
      fps = ( int ) ( 1000L / ( System.currentTimeMillis() - lastFrameTime ) );
      lastFrameTime = System.currentTimeMillis();
    }
  }

  /**
   * The resource name is the text before the first dot, so "theme.mid" loads "_theme#". A name
   * without a dot throws StringIndexOutOfBoundsException, and "none" is ignored.
   */
  public final void playSound( String name, boolean loop ) {
    if ( name.equals( "none" ) ) return;
    String resourceName = name.substring( 0, name.indexOf( "." ) );
    sound.load( name, 
                resources.read( "_" + resourceName + "#" ), 
                loop );
  }

  /**
   * The name "none" is ignored, and nothing plays while the player reports itself disabled.
   */
  public final void playTone( String name, int loops ) {
    if ( name.equals( "none" ) ) return;
    if ( sound.isEnabled() ) {
      sound.play( name, loops );
    }
  }

  public final void stopSounds( boolean includeMusic ) {
    sound.stopAll( includeMusic );
  }

  public final void pauseSound() {
    sound.pause();
  }

  public final void resumeSound() {
    sound.resume();
  }

  public final void stopSound() {
    sound.releaseAll();
  }

  // moves layouts up once so they fit above the bottom bar
  public static final void applyShift( int bottomBar ) {
    // Later calls return at once, so the bottomBar of the first call decides the layout for the
    // whole run.
    if ( !firstLayout ) return;
    // Layouts are designed for a bottom edge of 220; e.g. a bottom bar at 200 shrinks heights by
    // 20 and moves the two centered areas up by 10.
    layoutShift = 220 - bottomBar;
    menuArea[ 3 ] -= layoutShift;
    dialogPanel[ 3 ] -= layoutShift;
    tallPanel[ 3 ] -= layoutShift;
    lowerPanel[ 3 ] -= layoutShift;
    pilotListPanel[ 3 ] -= layoutShift;
    hintTextArea[ 3 ] -= layoutShift;
    lowerTextArea[ 3 ] -= layoutShift;
    yesNoArea[ 1 ] -= layoutShift / 2;
    messageArea[ 1 ] -= layoutShift / 2;
    pilotListArea[ 3 ] -= layoutShift;
    aboutTextArea[ 3 ] -= layoutShift;
    awardTextArea[ 3 ] -= layoutShift;
    rankTableArea[ 3 ] -= layoutShift;
    pilotInfoPanel[ 3 ] -= layoutShift;
    scrollBar[ 3 ] -= layoutShift;
    firstLayout = false;
  }

  /**
   * Orientations 0 to 3 draw an isosceles triangle pointing up, down, left and right. Orientations
   * 4 to 7 draw a right triangle whose right angle is at the top-right, top-left, bottom-right and
   * bottom-left corner. Orientation 1 narrows w by one pixel, and any other value leaves p null
   * and throws NullPointerException.
   */
  public static final void fillTriangleDir( Graphics g, int color, byte orientation, int x, int y,
                                 int w, int h ) {
    int p[][] = null;
    switch ( orientation ) {
    case 0:
      p = new int[][] { { x + w / 2, y }, { x, y + h }, { x + w, y + h } };
      break;
    case 1:
      w--;
      p = new int[][] { { x, y }, { x + w, y }, { x + w / 2, y + h } };
      break;
    case 2:
      p = new int[][] { { x, y + h / 2 }, { x + w, y }, { x + w, y + h } };
      break;
    case 3:
      p = new int[][] { { x, y }, { x + w, y + h / 2 }, { x, y + h } };
      break;
    case 4:
      p = new int[][] { { x, y }, { x + w, y }, { x + w, y + h } };
      break;
    case 5:
      p = new int[][] { { x, y }, { x + w, y }, { x, y + h } };
      break;
    case 6:
      p = new int[][] { { x + w, y + h }, { x + w, y }, { x, y + h } };
      break;
    case 7:
      p = new int[][] { { x, y }, { x, y + h }, { x + w, y + h } };
      break;
    }
    g.setColor( color );
    g.fillTriangle( p[ 0 ][ 0 ], p[ 0 ][ 1 ], p[ 1 ][ 0 ], p[ 1 ][ 1 ], p[ 2 ][ 0 ], p[ 2 ][ 1 ] );
  }

  /**
   * Formats as minutes:seconds:hundredths, so 83456 ms gives "01:23:45". Minutes have no upper
   * limit, and 100 minutes prints as "100".
   */
  public static final String formatTime( long timeTaken ) {
    int min = ( int ) ( timeTaken / 60000L );
    String minutes = min < 10 ? "0" + min : "" + min;
    int sec = ( int ) ( timeTaken / 1000L % 60L );
    String seconds = sec < 10 ? "0" + sec : "" + sec;
    int frac = ( int ) ( timeTaken % 1000L / 10L );
    String fraction = frac < 10 ? "0" + frac : "" + frac;
    return minutes + ":" + seconds + ":" + fraction;
  }

  /**
   * Depth-first, it nulls every element of an Object array and clears any nested Object arrays on
   * the way. It stops at the first null element, and it leaves primitive arrays untouched through
   * the caught ClassCastException.
   */
  public static final void releaseArrays( Object array ) {
    if ( array == null ) return;
    if ( array.getClass().isArray() ) {
      try {
        Object items[] = ( Object[] ) array;
        for ( int i = 0; i < items.length; i++ ) {
          if ( !( items[ i ] instanceof Object ) )
               return;
          if ( items[ i ].getClass().isArray() ) {
            releaseArrays( items[ i ] );
          }
          items[ i ] = null;
        }
        return;
      } catch ( ClassCastException e ) {
        return;
      }
    }
  }
}
