/*
 * Runs the game's front-end screens from one object, choosing the view by the integer screenState:
 * the intro logo and splash, the sound prompt, the main, settings and about menus, race setup, the
 * plane hangar, race results and the championship menus. The constructor picks the first state,
 * setup loads text and sprites for it, and applyState sets soft keys, title frame and list
 * contents. updateState, the key handlers, onCommand and paint then dispatch on the same state.
 * Moves to another view post an Event whose payload is the target state number as text, and some
 * moves also remove this screen by name; onEvent reads such a number and switches in place through
 * setScreen, which calls leaveScreen and then applyState. Race and cup progress is kept in static
 * GameScreen fields, and dispose frees the art for the state the screen is in when it is released.
 */
package unnamed;

import com.al.redbull.SPMIDlet;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class CupScreen extends BaseScreen
{
	/**
	 * Main menu texts "MM0" to "MM6". onKeyPressed state 6 acts on positions 0 to 6 of this list,
	 * ending with the exit entry at 6.
	 */
	private String[] menuLabels;
	/**
	 * Per race-setup row, the chosen index into optionLabels[row]: row 0 is the track, row 1 the
	 * game type and row 2 a yes/no choice that onCommand state 8 turns into difficulty 0 or 2.
	 */
	private int[] selectedIndices;
	/**
	 * Row with focus in the race setup view. Down moves are capped at rowLabels.length - 1, or at
	 * rowLabels.length - 2 when the game type is not 0.
	 */
	private int selectedRow;
	private String[] trackTitles;
	private String[][] optionLabels;
	private String[] rowLabels;
	/**
	 * Start of the half-open window [visibleRowStart, visibleRowEnd) of option rows that
	 * paintOptionRows draws.
	 */
	private int visibleRowStart;
	private int visibleRowEnd;
	/**
	 * Two sheets of three track pictures each, so track i is frame i % 3 of sheet i / 3; for
	 * example track 4 is frame 1 of sheet 1.
	 */
	private Sprite2[] trackPictures;
	private int trackSheetIndex;
	private String[][] trackDescriptions;
	private String[][] modeDescriptions;
	private Sprite2 bannerSprite;
	/**
	 * Scroll position of a label too wide for its box. It is handed to Background.drawLabel and
	 * its return value is stored back here on each frame, and it is set to 0 whenever the
	 * selection changes.
	 */
	private int labelScrollOffset;
	private Sprite2 arrowSprite;
	private Sprite2 modelArrowSprite;
	/**
	 * leftPressed and rightPressed are set by a left or right key and cleared by any key release
	 * in states 7, 10, 11 and 28. paint uses them to show the pressed frame of the matching arrow.
	 */
	private boolean leftPressed = false;
	private boolean rightPressed = false;
	/**
	 * When true, paint draws redBarSprite over the finished frame, just before the soft keys.
	 */
	private boolean showRedBar = false;
	private String[] statLines;
	private String[] resultItems;
	private String[] hangarMenuLabels;
	private String[] takePlaneLines;
	/**
	 * selectedModel and selectedColor hold the hangar choice. They are copied from
	 * GameScreen.planeType and planeColor in setup and written back only when the take-plane
	 * prompt (state 12) is confirmed.
	 */
	private int selectedModel;
	private int selectedColor;
	private Sprite2 planeSprite;
	private Sprite2 shadowSprite;
	private Sprite2 colorBarSprite;
	/**
	 * swatchSize, swatchX, swatchLift and swatchRising lay out and animate the colour swatches in
	 * paintColorPicker; swatchX holds five column x values followed by the two arrow x values.
	 */
	private int swatchSize;
	private int[] swatchX;
	private int swatchLift;
	private boolean swatchRising;
	// Vertical centre of the arrow and colour rows.
	private final int rowCenterY = 178 - GameScreen.layoutShift;
	private Sprite2 pilotSprite;
	private String[] pilotLabels;
	private Sprite2 pictureFrameSprite;
	private Sprite2 tickMarkSprite;
	private String soundQuestion;
	private String[] aboutLines;
	private String areYouSureQuestion;
	private String[] resetQuestionLines;
	private String pressKeyLabel;
	private String[] difficultyLabels;
	private String[] cupMenuLabels;
	private String[] statsMenuLabels;
	private String[] settingsItems;
	private String[][] weekRows;
	private String[][] rankRows;
	private String[] calendarHeadings;
	private String[][] weekResults;
	private String weekResultsTitle;
	private String[][] rankTable;
	private Sprite2 flagsSprite;
	private int[] rowFlags;
	private String resultText;
	private String timeLabel;
	private String scoreLabel;
	private Sprite2 trophyCupSprite;
	private Sprite2 trophyBackdropSprite;
	private String[] awardLabels;
	private int selectedAward;
	private boolean awardsFromMenu = true;
	private boolean standingsFromMenu = true;
	private String championLabel;
	private String congratsLabel;
	private boolean isTopRank = false;
	private boolean isWinner;
	/**
	 * Row of the player in the last table built, set by the race table code in setup or by
	 * buildRanking. It stays -1 until one of them finds the player.
	 */
	private int playerRow = -1;
	private Sprite2 titleSprite;
	/**
	 * Maps a settings list position to an action: position 0 toggles sound, 1 toggles vibration, 2
	 * opens the pilot view (state 32) and 3 opens the reset prompt (state 17).
	 */
	private byte[] actionMap = new byte[]
	{
		0, 1, 3, 2
	};
	/**
	 * Current view number; every dispatch in this class switches on it.
	 */
	private int screenState;
	/**
	 * The first entry is the state used when the constructor gets no event. dispose compares
	 * against the last entry to decide whether to free the intro art.
	 */
	private int[] introStates = new int[]
	{
		0, 1, 2
	};
	/**
	 * Settings cursor kept next to optionMenu's own selection so that actionMap can be indexed; it
	 * is clamped to 0 through actionMap.length - 1.
	 */
	private byte actionIndex;
	private Background optionMenu;
	private Sprite2[] splashSprites;
	private int splashTicks;
	private String mainMenuMidi = "main_menu.mid";
	private Sprite2 redBarSprite;
	private Sprite2 topBar;
	private Sprite2 headerSprite;
	public static Sprite2 popupCorner;
	public static Sprite2 popupInner;
	private Sprite2 optionBoxSprite;
	private String deletePilotQuestion;
	private String[] settingsLabels;
	private Sprite2 logoSprite;
	/**
	 * Step thresholds of the intro logo animation. paint compares introTicks / (ticksPerSecond /
	 * 10) against them to pick the phase, and entries 4 and 5 end the logo and post the sound
	 * prompt.
	 */
	private int[] introStepLimits = new int[]
	{
		4, 7, 13, 40, 46, 50
	};
	/**
	 * Rows of logoCropRect used for the three logo pieces drawn each intro frame. paint changes
	 * entries 1 and 2 as the animation moves through its phases.
	 */
	private int[] logoPieceRows = new int[]
	{
		0, 0, 0
	};
	/**
	 * Crop rows for the logo sheet. paint centres the logo on row 0's width, and row 7's offset
	 * and height bound the strip that is revealed and covered again.
	 */
	private int[][] logoCropRect = new int[][]
	{
		{
			0, 0, 56, 56, 0, 0
		},
		{
			0, 56, 12, 56, 0, 0
		},
		{
			12, 56, 12, 56, 12, 0
		},
		{
			24, 56, 20, 56, 16, 0
		},
		{
			44, 56, 12, 56, 32, 0
		},
		{
			56, 56, 12, 56, 36, 0
		},
		{
			68, 56, 12, 56, 44, 0
		},
		{
			0, 112, 76, 10, -6, 62
		}
	};
	/**
	 * Intro frame counter, advanced in updateState only while in state 0 and wrapped at 1000.
	 */
	private int introTicks;
	/**
	 * Divided by 10 to give the ticks per intro step; at 20 each step lasts 2 ticks.
	 */
	private int ticksPerSecond = 20;
	/**
	 * While true, updateState moves the header down each tick and several paint cases leave out
	 * the menu until the header reaches its resting place.
	 */
	private boolean headerSliding;

	/**
	 * Builds the screen in the state carried by the event, or in the first intro state when there
	 * is none; art is loaded later by setup.
	 */
	public CupScreen(GameLoopCanvas gameCanvas, Event event)
	{
		super("cup", null, null, gameCanvas);
		int state;
		// The event's first int is the state number, read the same way onEvent reads it.
		if (event != null)
		{
			state = event.readInt();
		}
		else
		{
			state = this.introStates[0];
		}

		this.screenState = state;
		// The list view belongs to the canvas, so its contents persist between views; leaveScreen
		// and dispose reset it.
		this.optionMenu = ((GameScreen)gameCanvas).listView;
		// This shift is applied before setup, because rowCenterY and the layout arrays
		// depend on GameScreen.layoutShift.
		GameScreen.applyShift(this.canvas.getHeight());
	}

	/**
	 * Loads the art and texts for screenState, then applies that state and starts the menu music.
	 * loadProgress is raised in steps so a loader can show progress.
	 */
	public final void setup()
	{
		loadProgress = 20;
		// The popup corner and inner sprites are static and loaded once for all instances;
		// paintPanel draws with them and dispose leaves them loaded.
		if (popupCorner == null)
		{
			popupCorner = ((GameScreen)this.canvas).loadSpriteAt("popup_corner", 1, 2);
		}

		if (popupInner == null)
		{
			popupInner = ((GameScreen)this.canvas).loadSprite("popup_inner");
		}

		// The red bar sits on the bottom edge; its width and x also act as the left margin for
		// option rows and swatches.
		redBarSprite = ((GameScreen)this.canvas).loadSprite("red_bar");
		redBarSprite.setPosition(0, this.canvas.getHeight() - redBarSprite.height);
		topBar = ((GameScreen)this.canvas).loadSprite("top");
		loadProgress = 30;
		headerSprite = ((GameScreen)this.canvas).loadSprite("header");
		// The header is centred horizontally and rests directly under the top bar; slideHeader
		// brings it back to this y.
		headerSprite.setPosition((this.canvas.getWidth() - headerSprite.width) / 2, topBar.height);
		optionBoxSprite = ((GameScreen)this.canvas).loadSpriteAt("highlight", 1, 2);
		titleSprite = ((GameScreen)this.canvas).loadSpriteAt("title", 1, 18);
		// The title is centred inside the header and must be moved together with it (see
		// setHeaderSliding and slideHeader).
		titleSprite.setPosition((this.canvas.getWidth() - titleSprite.width) / 2, headerSprite.y + (headerSprite.height - titleSprite.height) / 2);
		loadProgress = 40;
		// Only the first intro state loads the splash sprites, logo and prompt texts. paint states
		// 1 and 2 draw with them, so those views need this same instance to have come through
		// state 0.
		if (this.screenState == this.introStates[0])
		{
			// Intro screen: splash pieces and the animated logo.
			splashSprites = new Sprite2[3];

			for (int i = 0; i < splashSprites.length; ++i)
			{
				splashSprites[i] = ((GameScreen)this.canvas).loadSprite("sp" + i);
			}

			splashSprites[1].setPosition(39, 32);
			splashSprites[2].setPosition((this.canvas.getWidth() - splashSprites[2].width) / 2, this.canvas.getHeight() - splashSprites[2].height - 2);
			loadProgress = 40;
			logoSprite = ((GameScreen)this.canvas).loadSpriteFromKey("logo", "");
			pressKeyLabel = ((GameScreen)this.canvas).translate("PAK");
			soundQuestion = ((GameScreen)this.canvas).translate("SOUND");
		}
		else if (this.screenState == 6 || this.screenState == 14 || this.screenState == 7 || this.screenState == 8 || this.screenState == 18 || this.screenState == 19 || this.screenState == 9 || this.screenState == 5 || this.screenState == 4 || this.screenState == 32 || this.screenState == 20 || this.screenState == 28 || this.screenState == 22 || this.screenState == 21)
		{
			loadProgress = 50;
			// A labelled break leaves the whole block and skips the shared hangar art, while a
			// plain break out of the switch falls through to that art.
			loadScreenArt:
			{
				try
				{
					switch (this.screenState)
					{
						// States 4, 5 and 9 need nothing extra, so the plain break leads straight
						// to the hangar and pilot art below.
						case 4:
						case 5:
						case 9:
							break;
						case 6:
						case 14:
						{
							// Main and settings menus.
							settingsLabels = new String[6];

							for (int i = 0; i < settingsLabels.length; ++i)
							{
								settingsLabels[i] = ((GameScreen)this.canvas).translate("S" + i);
							}

							// The about text is the translated text plus the MIDlet-Version
							// application property, wrapped to the width in aboutTextArea[2].
							aboutLines = ((GameScreen)this.canvas).font.wrap(((GameScreen)this.canvas).translate("AC") + " " + this.canvas.midlet.getAppProperty("MIDlet-Version"), GameScreen.aboutTextArea[2]);
							areYouSureQuestion = ((GameScreen)this.canvas).translate("AYS");
							resetQuestionLines = ((GameScreen)this.canvas).font.wrap(((GameScreen)this.canvas).translate("RAYS"), GameScreen.yesNoArea[2]);
							menuLabels = new String[7];

							for (int i = 0; i < menuLabels.length; ++i)
							{
								menuLabels[i] = ((GameScreen)this.canvas).translate("MM" + i);
							}

							// The four settings entries start with labels that match the current
							// sound and vibration flags; onKeyPressed state 14 swaps entries 0 and
							// 1 when these are toggled.
							settingsItems = new String[] {((GameScreen)this.canvas).sound.isEnabled() ? settingsLabels[0] : settingsLabels[1], ((GameScreen)this.canvas).vibrateOn ? settingsLabels[2] : settingsLabels[3], settingsLabels[4], settingsLabels[5]};
							difficultyLabels = new String[3];

							for (int i = 0; i < difficultyLabels.length; ++i)
							{
								difficultyLabels[i] = ((GameScreen)this.canvas).translate("DF" + i);
							}
							break loadScreenArt;
						}
						case 7:
						case 8:
							// Race setup: option rows and track pictures.
							arrowSprite = ((GameScreen)this.canvas).loadSpriteAt("as", 2, 1);
							bannerSprite = ((GameScreen)this.canvas).loadSprite("rb");
							// Both track picture sheets are loaded, because the selected track may
							// sit on either one.
							trackPictures = new Sprite2[] {((GameScreen)this.canvas).loadSpriteAt("lc1", 1, 3), ((GameScreen)this.canvas).loadSpriteAt("lc2", 1, 3)};
							optionLabels = new String[3][];
							optionLabels[0] = new String[6];
							optionLabels[1] = new String[3];
							optionLabels[2] = new String[2];

							for (int i = 0; i < optionLabels[0].length; ++i)
							{
								optionLabels[0][i] = ((GameScreen)this.canvas).translate("L" + i);
							}

							for (int i = 0; i < optionLabels[1].length; ++i)
							{
								optionLabels[1][i] = ((GameScreen)this.canvas).translate("GT" + i);
							}

							optionLabels[2][0] = ((GameScreen)this.canvas).translate("YES");
							optionLabels[2][1] = ((GameScreen)this.canvas).translate("NO");
							trackTitles = new String[6];

							for (int i = 0; i < trackTitles.length; ++i)
							{
								trackTitles[i] = ((GameScreen)this.canvas).translate("RTO" + i);
							}

							// The setup rows start from the current global choices, so returning
							// to this view keeps the previous picks.
							selectedIndices = new int[3];
							selectedIndices[0] = GameScreen.levelIndex;
							selectedIndices[1] = GameScreen.mode;
							// The yes/no row is stored as 1 for difficulty 2 and 0 otherwise.
							// onCommand state 8 maps it back the same way.
							selectedIndices[2] = GameScreen.difficulty == 2 ? 1 : 0;
							rowLabels = new String[3];

							for (int i = 0; i < rowLabels.length; ++i)
							{
								rowLabels[i] = ((GameScreen)this.canvas).translate("RS" + i);
							}

							trackDescriptions = new String[6][];

							for (int i = 0; i < trackDescriptions.length; ++i)
							{
								// Track and mode descriptions are wrapped to lowerTextArea[2]
								// ahead of time, and applyState state 8 hands the chosen array to
								// the list.
								trackDescriptions[i] = ((GameScreen)this.canvas).font.wrap(((GameScreen)this.canvas).translate("LD" + i), GameScreen.lowerTextArea[2]);
							}

							modeDescriptions = new String[6][];

							for (int i = 0; i < modeDescriptions.length; ++i)
							{
								modeDescriptions[i] = ((GameScreen)this.canvas).font.wrap(((GameScreen)this.canvas).translate("MD" + i), GameScreen.lowerTextArea[2]);
							}
							break loadScreenArt;
						case 22:
							// Times for the other pilots; the player's entry is cleared.
							for (int i = 0; i < GameScreen.raceTimes.length; ++i)
							{
								if (i != GameScreen.pilotIndex)
								{
									GameScreen.raceTimes[i] = ((GameScreen)this.canvas).opponentRaceTime(i);
								}
							}

							GameScreen.raceTimes[GameScreen.pilotIndex] = Long.MAX_VALUE;
							// falls through
						case 18:
						case 19:
						{
							// Race result table and statistics.
							pilotLabels = new String[16];

							for (int i = 0; i < pilotLabels.length - 1; ++i)
							{
								pilotLabels[i] = ((GameScreen)this.canvas).translate("PD" + i);
							}

							pilotLabels[pilotLabels.length - 1] = ((GameScreen)this.canvas).playerName;
							// The table holds 16 rows only with customName; otherwise it holds
							// 15.
							rowFlags = new int[GameScreen.customName ? 16 : 15];
							rankTable = new String[GameScreen.customName ? 16 : 15][2];
							// order lists raceTimes indices from fastest to slowest, and each
							// table row is filled in that order.
							Vector order = this.sortIndices(GameScreen.raceTimes);

							for (int i = 0; i < order.size(); ++i)
							{
								int pilot = ((Integer)order.elementAt(i)).intValue();
								rankTable[i][0] = (i + 1) + ". " + pilotLabels[pilot];
								// Long.MAX_VALUE marks a pilot without a time, shown as a dashed
								// placeholder instead of formatted.
								rankTable[i][1] = "   " + (GameScreen.raceTimes[pilot] == Long.MAX_VALUE ? "--:--:--" : GameScreen.formatTime(GameScreen.raceTimes[pilot]));
								// rowFlags gives the flag frame for each table row, and setTable
								// draws it with flagsSprite.
								rowFlags[i] = GameScreen.pilotFlags[pilot];
								if (GameScreen.pilotIndex == pilot)
								{
									playerRow = i;
								}
							}

							order.removeAllElements();
							flagsSprite = ((GameScreen)this.canvas).loadSpriteAt("flags", 3, 4);
							bannerSprite = ((GameScreen)this.canvas).loadSprite("rb");
							timeLabel = ((GameScreen)this.canvas).translate("TM") + " :";
							scoreLabel = ((GameScreen)this.canvas).translate("SC") + " :";
							resultText = "";
							if (GameScreen.mode == 1)
							{
								statLines = new String[3];
								statLines[0] = ((GameScreen)this.canvas).translate("M1R0") + " : " + GameScreen.dotsTotal;
								statLines[1] = ((GameScreen)this.canvas).translate("M1R1") + " : " + GameScreen.dotsCollected;
								// The percentage uses integer division: 7 of 9 dots gives 700 / 9
								// = 77. A dotsTotal of 0 throws ArithmeticException, which the
								// catch below swallows, leaving the rest of this state's art
								// unloaded.
								statLines[2] = ((GameScreen)this.canvas).translate("M1R2") + " : " + GameScreen.dotsCollected * 100 / GameScreen.dotsTotal;
							}
							else
							{
								statLines = new String[3];
								// The first time is the player's total minus penaltyTime,
								// so the three lines read as part, remainder and whole.
								statLines[0] = ((GameScreen)this.canvas).translate("TS0") + " : " + GameScreen.formatTime(GameScreen.raceTimes[GameScreen.pilotIndex] - GameScreen.penaltyTime);
								statLines[1] = ((GameScreen)this.canvas).translate("TS1") + " : " + GameScreen.formatTime(GameScreen.penaltyTime);
								statLines[2] = ((GameScreen)this.canvas).translate("TS2") + " : " + GameScreen.formatTime(GameScreen.raceTimes[GameScreen.pilotIndex]);
							}

							// Two result menu entries, which handleResultMenuChoice reads as
							// option 0 and option 1.
							resultItems = new String[2];
							resultItems[0] = ((GameScreen)this.canvas).translate("RO0");
							resultItems[1] = ((GameScreen)this.canvas).translate("RO2");
							break loadScreenArt;
						}
						case 20:
						case 21:
						case 28:
							// Championship menu, standings and awards.
							if (this.screenState == 28)
							{
								awardsFromMenu = false;
							}
							else if (this.screenState == 21)
							{
								standingsFromMenu = false;
							}

							cupMenuLabels = new String[6];

							for (int i = 0; i < cupMenuLabels.length; ++i)
							{
								cupMenuLabels[i] = ((GameScreen)this.canvas).translate("SM" + i);
							}

							statsMenuLabels = new String[2];

							for (int i = 0; i < statsMenuLabels.length; ++i)
							{
								statsMenuLabels[i] = ((GameScreen)this.canvas).translate("ST" + i);
							}

							// Column 0 names the track scheduled for week i through trackOrder,
							// and column 1 is the week label.
							weekRows = new String[6][2];

							for (int i = 0; i < weekRows.length; ++i)
							{
								weekRows[i][0] = ((GameScreen)this.canvas).translate("L" + GameScreen.trackOrder[i]);
								weekRows[i][1] = ((GameScreen)this.canvas).translate("WK") + " " + (i + 1);
							}

							weekResults = new String[6][3];

							for (int i = 0; i < weekResults.length; ++i)
							{
								weekResults[i][0] = (i + 1) + ". " + weekRows[i][0];
								// A negative weekPoints entry is shown as "-". Column 1 takes the
								// time text that recordResult stored for that week.
								weekResults[i][2] = GameScreen.weekPoints[i] < 0 ? "-" : String.valueOf(GameScreen.weekPoints[i]);
								weekResults[i][1] = GameScreen.weekTimes[i];
							}

							championLabel = ((GameScreen)this.canvas).translate("CHM");
							congratsLabel = ((GameScreen)this.canvas).translate("CNG");
							pilotLabels = new String[16];

							for (int i = 0; i < pilotLabels.length - 1; ++i)
							{
								pilotLabels[i] = ((GameScreen)this.canvas).translate("PD" + i);
							}

							pilotLabels[pilotLabels.length - 1] = ((GameScreen)this.canvas).playerName;
							// buildRanking reads pilotLabels, so the labels must be filled before
							// this call.
							this.buildRanking();
							calendarHeadings = new String[2];
							calendarHeadings[0] = ((GameScreen)this.canvas).translate("EV");
							calendarHeadings[1] = ((GameScreen)this.canvas).translate("DT");
							weekResultsTitle = ((GameScreen)this.canvas).translate("OST");
							awardLabels = new String[7];

							for (int i = 0; i < awardLabels.length; ++i)
							{
								// Each award shows its own text only when hasAward reports it at
								// the current difficulty; otherwise it shows the shared "AWL"
								// text.
								if (((GameScreen)this.canvas).hasAward(i, GameScreen.difficulty))
								{
									awardLabels[i] = ((GameScreen)this.canvas).translate("AW" + i);
								}
								else
								{
									awardLabels[i] = ((GameScreen)this.canvas).translate("AWL");
								}
							}

							bannerSprite = ((GameScreen)this.canvas).loadSprite("rb");
							flagsSprite = ((GameScreen)this.canvas).loadSpriteAt("flags", 3, 4);
							arrowSprite = ((GameScreen)this.canvas).loadSpriteAt("as", 2, 1);
							// The arrow starts on the row centre line; applyState state 28 moves
							// it beside the picture frame.
							arrowSprite.setPosition(0, rowCenterY - arrowSprite.height / 2);
							pictureFrameSprite = ((GameScreen)this.canvas).loadSprite("pf");
							trophyCupSprite = ((GameScreen)this.canvas).loadSpriteAt("ty", 4, 3);
							trophyBackdropSprite = ((GameScreen)this.canvas).loadSprite("ty1");
							break loadScreenArt;
						// The pilot view loads the saved state and then takes the plain break, so
						// it also gets the hangar and pilot art.
						case 32:
							((GameScreen)this.canvas).loadState();
							break;
						default:
							break loadScreenArt;
					}

					// Shared art for the plane, colour and pilot screens.
					selectedColor = GameScreen.planeColor;
					selectedModel = GameScreen.planeType;
					arrowSprite = ((GameScreen)this.canvas).loadSpriteAt("as", 2, 1);
					arrowSprite.setPosition(0, rowCenterY - arrowSprite.height / 2);
					modelArrowSprite = ((GameScreen)this.canvas).loadSpriteAt("ab", 2, 1);
					modelArrowSprite.setPosition(0, (this.canvas.getHeight() - modelArrowSprite.height) / 2);
					tickMarkSprite = ((GameScreen)this.canvas).loadSprite("tick");
					loadProgress = 50;
					// The plane image is recoloured from the palette entry for the current type
					// and colour and cut into three frames, one per model; the frame is then set
					// to the model. onKeyPressed states 10 and 11 repeat the same load after each
					// change.
					planeSprite = Sprite2.load(((GameScreen)this.canvas).recolorPngResource("pp", "", ((GameScreen)this.canvas).crcTable, new byte[] {0, 1, 2}, new int[][] {{GameScreen.colorPalette[GameScreen.planeType][GameScreen.planeColor][0], GameScreen.colorPalette[GameScreen.planeType][GameScreen.planeColor][1]}, {GameScreen.colorPalette[GameScreen.planeType][GameScreen.planeColor][3], GameScreen.colorPalette[GameScreen.planeType][GameScreen.planeColor][2]}, {GameScreen.colorPalette[GameScreen.planeType][GameScreen.planeColor][3], GameScreen.colorPalette[GameScreen.planeType][GameScreen.planeColor][2]}}, new int[][] {{0, 100}, {0, 100}, {0, 100}}), 3, 1);
					planeSprite.setPosition((this.canvas.getWidth() - planeSprite.width) / 2, (this.canvas.getHeight() - planeSprite.height) / 2);
					planeSprite.setFrame(selectedModel);
					shadowSprite = ((GameScreen)this.canvas).loadSprite("ps");
					// The shadow is centred horizontally and starts half its own height above the
					// plane's bottom edge.
					shadowSprite.setPosition((this.canvas.getWidth() - shadowSprite.width) / 2, planeSprite.y + planeSprite.height - shadowSprite.height / 2);
					colorBarSprite = ((GameScreen)this.canvas).loadSprite("cb");
					colorBarSprite.setPosition(0, rowCenterY - colorBarSprite.height / 2);
					loadProgress = 60;
					hangarMenuLabels = new String[2];
					hangarMenuLabels[0] = ((GameScreen)this.canvas).translate("EP0");
					hangarMenuLabels[1] = ((GameScreen)this.canvas).translate("EP1");
					takePlaneLines = ((GameScreen)this.canvas).font.wrap(((GameScreen)this.canvas).translate("HC"), GameScreen.messageArea[2]);
					swatchX = new int[7];
					// Swatches are three fifths of the colour bar height; for example a 30-pixel
					// bar gives 18-pixel swatches.
					this.swatchSize = colorBarSprite.height * 3 / 5;
					// The width left after the red bar, two arrows and an 8-pixel margin is split
					// into five columns. For example, width 176, red bar 16 and arrows 12 give
					// (176 - 16 - 24 - 8) / 5 = 25.
					int spacing = (this.canvas.getWidth() - redBarSprite.width - 2 * arrowSprite.width - 8) / 5;
					for (int column = 0; column < 5; column++)
					{
						// Each swatch is centred in its column after the left arrow and a 4-pixel
						// gap. Continuing the example with a red bar at x 0 and 18-pixel swatches,
						// column 0 is at 0 + 16 + 12 + 4 + 3 = 35 and each further column adds 25.
						swatchX[column] = redBarSprite.x + redBarSprite.width + arrowSprite.width + 4 + (spacing - this.swatchSize) / 2 + column * spacing;
					}

					// The last two entries are the x positions of the left and right arrows.
					swatchX[5] = redBarSprite.x + redBarSprite.width + 2;
					// The right arrow sits just past the fifth swatch column. swatchX therefore
					// always holds 7 entries.
					swatchX[6] = swatchX[4] + spacing - this.swatchSize / 2 + 2 - arrowSprite.width;
					deletePilotQuestion = ((GameScreen)this.canvas).translate("DAYS");
					pictureFrameSprite = ((GameScreen)this.canvas).loadSprite("pf");
					pilotSprite = ((GameScreen)this.canvas).loadSpriteAt("pilot", 4, 4);
					// The single-race pilot list in state 5 shows fifteen entries; the other
					// states translate a sixteenth "PD" key as well.
					if (this.screenState == 5)
					{
						pilotLabels = new String[15];
					}
					else
					{
						pilotLabels = new String[16];
					}

					for (int i = 0; i < pilotLabels.length; i++)
					{
						pilotLabels[i] = ((GameScreen)this.canvas).translate("PD" + i);
					}
				}
				catch (Exception e)
				{
					// Art that fails to load is left out.
				}
			}
			loadProgress = 70;
		}

		// applyState runs for every state, including those that loaded nothing above, to set soft
		// keys, title frame and list contents.
		this.applyState(this.screenState);
		loadProgress = 80;
		loadProgress = 100;
		((GameScreen)this.canvas).playSound(this.mainMenuMidi, true);
		((GameScreen)this.canvas).playTone(this.mainMenuMidi, -1);
	}

	// Sets up soft keys, title frame and menus for the given view.
	private void applyState(int state)
	{
		((GameScreen)this.canvas).playSound(this.mainMenuMidi, true);
		((GameScreen)this.canvas).playTone(this.mainMenuMidi, -1);
		// Each case configures only what its view needs; the list view keeps whatever a case does
		// not replace.
		switch (state)
		{
			case 1:
				this.setSoftKeys(null, null);
				// The sound prompt centres the popup corner on the screen, and paint then draws
				// the question under it.
				popupCorner.setPosition((this.canvas.getWidth() - popupCorner.width) / 2, (this.canvas.getHeight() - popupCorner.height) / 2);
				this.optionMenu.setLineSpacing(7);
				// Yes is item 0 and No item 1; onKeyPressed state 1 turns sound on for 0 and off
				// for 1.
				this.optionMenu.setItems(new String[] {GameScreen.yesLabel, GameScreen.noLabel}, GameScreen.yesNoArea, GameScreen.scrollBar, true);
				this.showRedBar = true;
				return;
			case 2:
				this.showRedBar = false;
				return;
			case 4:
			case 5:
				// This checks screenState, not the argument. setScreen stores the new state before
				// calling here and setup passes screenState itself, so the two always agree.
				if (this.screenState == 5)
				{
					this.setSoftKeys(GameScreen.backLabel, GameScreen.okLabel);
				}
				else
				{
					this.setSoftKeys(null, GameScreen.okLabel);
				}

				// The pilot picture sits under the header, spaced by pilotPictureGap, with the
				// portrait drawn in the same place as the frame.
				pictureFrameSprite.setPosition((this.canvas.getWidth() - pictureFrameSprite.width) / 2, headerSprite.y + headerSprite.height + GameScreen.pilotPictureGap);
				pilotSprite.setPosition(pictureFrameSprite.x, pictureFrameSprite.y);
				pilotSprite.setFrame(0);
				this.optionMenu.setLineSpacing(7);
				// The scroll bar rectangle is placed on the right edge of the pilot panel: x =
				// panel x + panel width - bar width - 1, with the panel's own top and height.
				this.optionMenu.setItems(pilotLabels, GameScreen.pilotListArea, new int[] {GameScreen.pilotListPanel[0] + GameScreen.pilotListPanel[2] - GameScreen.scrollBar[2] - 1, GameScreen.pilotListPanel[1], GameScreen.scrollBar[2], GameScreen.pilotListPanel[3]}, false);
				titleSprite.setFrame(3);
				this.showRedBar = false;
				return;
			case 6:
				this.setSoftKeys(null, null);
				titleSprite.setFrame(0);
				this.optionMenu.setLineSpacing(12);
				this.optionMenu.setItems(menuLabels, GameScreen.menuArea, new int[] {0, 0, 0, 0}, true);
				// The header is lifted above the top bar here and slides back in through
				// updateState; the menu stays hidden until it arrives.
				this.setHeaderSliding(true);
				this.optionMenu.startOpening(true);
				// Going back to the main menu turns replay mode off, as do the result and cup menu
				// states.
				GameScreen.replayMode = false;
				this.showRedBar = false;
				return;
			case 7:
				this.setSoftKeys(GameScreen.backLabel, GameScreen.okLabel);
				titleSprite.setFrame(15);
				this.visibleRowStart = 0;
				// At most four option rows are visible at once; the window slides in onKeyPressed.
				this.visibleRowEnd = Math.min(rowLabels.length, 4);
				this.showRedBar = true;
				return;
			case 8:
			{
				this.setSoftKeys(GameScreen.backLabel, GameScreen.okLabel);
				titleSprite.setFrame(10);
				bannerSprite.setPosition(GameScreen.lowerPanel[0] + 2, GameScreen.lowerPanel[1] + 2);
				// Three track pictures per sprite sheet.
				this.trackSheetIndex = selectedIndices[0] / 3;
				// Both sheets are placed with the width of the current sheet, so whichever is
				// painted is centred.
				trackPictures[0].setPosition((this.canvas.getWidth() - trackPictures[this.trackSheetIndex].width) / 2, headerSprite.y + headerSprite.height + GameScreen.trackPictureGap);
				trackPictures[1].setPosition((this.canvas.getWidth() - trackPictures[this.trackSheetIndex].width) / 2, headerSprite.y + headerSprite.height + GameScreen.trackPictureGap);
				trackPictures[this.trackSheetIndex].setFrame(selectedIndices[0] % 3);
				this.optionMenu.setLineSpacing(1);
				// Description text starts below the banner, plus half a line.
				int textTop = GameScreen.lowerPanel[1] + bannerSprite.height + ((GameScreen)this.canvas).font.getHeight() / 2;
				// Modes 1 and 2 show a fixed mode description; any other mode shows the
				// description of the chosen track.
				switch (GameScreen.mode)
				{
					case 1:
						this.optionMenu.setLines(modeDescriptions[0], GameScreen.lowerTextArea, new int[] {GameScreen.lowerPanel[0] + GameScreen.lowerPanel[2] - GameScreen.scrollBar[2] - 1, textTop, GameScreen.scrollBar[2], GameScreen.lowerPanel[3] + GameScreen.lowerPanel[1] - textTop}, false);
						break;
					case 2:
						this.optionMenu.setLines(modeDescriptions[2], GameScreen.lowerTextArea, new int[] {GameScreen.lowerPanel[0] + GameScreen.lowerPanel[2] - GameScreen.scrollBar[2] - 1, textTop, GameScreen.scrollBar[2], GameScreen.lowerPanel[3] + GameScreen.lowerPanel[1] - textTop}, false);
						break;
					default:
						this.optionMenu.setLines(trackDescriptions[selectedIndices[0]], GameScreen.lowerTextArea, new int[] {GameScreen.lowerPanel[0] + GameScreen.lowerPanel[2] - GameScreen.scrollBar[2] - 1, textTop, GameScreen.scrollBar[2], GameScreen.lowerPanel[3] + GameScreen.lowerPanel[1] - textTop}, false);
						break;
				}

				this.labelScrollOffset = 0;
				this.showRedBar = true;
				return;
			}
			case 9:
				// With playContext 3 the back key is left out.
				if (GameScreen.playContext == 3)
				{
					this.setSoftKeys(null, GameScreen.okLabel);
				}
				else
				{
					this.setSoftKeys(GameScreen.backLabel, GameScreen.okLabel);
				}

				titleSprite.setFrame(13);
				this.optionMenu.setLineSpacing(12);
				this.optionMenu.setItems(hangarMenuLabels, GameScreen.menuArea, GameScreen.scrollBar, true);
				this.setHeaderSliding(true);
				this.optionMenu.startOpening(true);
				this.showRedBar = true;
				return;
			case 10:
				titleSprite.setFrame(7);
				this.setSoftKeys(null, GameScreen.nextLabel);
				this.showRedBar = true;
				// The selected swatch starts its bounce from rest each time the colour view opens.
				this.swatchLift = 0;
				this.swatchRising = true;
				planeSprite.setPosition((this.canvas.getWidth() - planeSprite.width) / 2, (this.canvas.getHeight() - planeSprite.height) / 2);
				planeSprite.setFrame(this.selectedModel);
				return;
			case 11:
				titleSprite.setFrame(6);
				planeSprite.setPosition((this.canvas.getWidth() - planeSprite.width) / 2, (this.canvas.getHeight() - planeSprite.height) / 2);
				planeSprite.setFrame(this.selectedModel);
				this.setSoftKeys(null, GameScreen.nextLabel);
				this.showRedBar = true;
				return;
			case 12:
				this.setSoftKeys(null, null);
				this.optionMenu.setLineSpacing(7);
				this.optionMenu.setItems(new String[] {GameScreen.yesLabel, GameScreen.noLabel}, GameScreen.yesNoArea, GameScreen.scrollBar, true);
				this.showRedBar = true;
				return;
			case 14:
				// The settings cursor is reset to the top to match the freshly filled list.
				this.actionIndex = 0;
				titleSprite.setFrame(1);
				this.optionMenu.setLineSpacing(12);
				this.optionMenu.setItems(settingsItems, GameScreen.menuArea, GameScreen.scrollBar, true);
				this.setHeaderSliding(true);
				this.optionMenu.startOpening(true);
				// Entry 0 is refreshed from the live sound flag, because sound may have changed
				// since the labels were built in setup.
				if (((GameScreen)this.canvas).sound.isEnabled())
				{
					settingsItems[0] = settingsLabels[0];
				}
				else
				{
					settingsItems[0] = settingsLabels[1];
				}

				// The left soft key returns to the main menu through onCommand state 14.
				this.setSoftKeys(GameScreen.menuLabel, null);
				this.showRedBar = true;
				break;
			case 15:
				this.setSoftKeys(GameScreen.menuLabel, null);
				titleSprite.setFrame(2);
				this.optionMenu.setLineSpacing(7);
				this.optionMenu.setLines(aboutLines, GameScreen.aboutTextArea, new int[] {GameScreen.listPanel[0] + GameScreen.listPanel[2] - GameScreen.scrollBar[2] - 1, GameScreen.listPanel[1], GameScreen.scrollBar[2], GameScreen.listPanel[3]}, false);
				this.showRedBar = true;
				return;
			case 16:
				this.optionMenu.setLineSpacing(1);
				this.optionMenu.setText(areYouSureQuestion, GameScreen.messageArea, GameScreen.scrollBar, false);
				this.setSoftKeys(GameScreen.noLabel, GameScreen.yesLabel);
				this.showRedBar = false;
				return;
			case 17:
				this.optionMenu.setLineSpacing(1);
				// The reset question is centred vertically inside messageArea with
				// centeredTextTop.
				this.optionMenu.setLines(resetQuestionLines, new int[] {GameScreen.messageArea[0], centeredTextTop(GameScreen.messageArea, ((GameScreen)this.canvas).font.getHeight(), resetQuestionLines), GameScreen.messageArea[2], GameScreen.messageArea[3]}, GameScreen.scrollBar, true);
				// Yes is on the left soft key: onCommand state 17 resets the save on -6 and
				// returns to settings for any command.
				this.setSoftKeys(GameScreen.yesLabel, GameScreen.noLabel);
				this.showRedBar = false;
				return;
			case 18:
				this.setSoftKeys(null, GameScreen.okLabel);
				titleSprite.setFrame(8);
				this.showRedBar = true;
				// Showing race statistics also turns replay mode off.
				GameScreen.replayMode = false;
				return;
			case 19:
				this.setSoftKeys(null, null);
				titleSprite.setFrame(8);
				this.optionMenu.setLineSpacing(12);
				this.optionMenu.setItems(resultItems, GameScreen.menuArea, GameScreen.scrollBar, true);
				this.setHeaderSliding(true);
				this.optionMenu.startOpening(true);
				this.showRedBar = true;
				return;
			case 20:
				this.setSoftKeys(GameScreen.menuLabel, null);
				titleSprite.setFrame(12);
				this.optionMenu.setLineSpacing(12);
				this.optionMenu.setItems(cupMenuLabels, GameScreen.menuArea, new int[] {0, 0, 0, 0}, true);
				this.setHeaderSliding(true);
				this.optionMenu.startOpening(true);
				GameScreen.replayMode = false;
				this.showRedBar = true;
				return;
			case 21:
			{
				if (this.standingsFromMenu)
				{
					this.setSoftKeys(GameScreen.backLabel, null);
				}
				else
				{
					this.setSoftKeys(null, GameScreen.okLabel);
				}

				titleSprite.setFrame(9);
				this.optionMenu.setLineSpacing(1);
				// The standings list starts one full line below the banner at the top of the list
				// panel.
				int listTop = GameScreen.listPanel[1] + bannerSprite.height + ((GameScreen)this.canvas).font.getHeight();
				this.optionMenu.setRows(rankRows, GameScreen.listRowsArea, new int[] {GameScreen.listPanel[0] + GameScreen.listPanel[2] - GameScreen.scrollBar[2] - 1, listTop, GameScreen.scrollBar[2], GameScreen.listPanel[1] + GameScreen.listPanel[3] - listTop});
				// The player's row, found by buildRanking, is highlighted.
				this.optionMenu.setHighlightedRow(this.playerRow);
				bannerSprite.setPosition(GameScreen.listPanel[0] + 2, GameScreen.listPanel[1]);
				this.showRedBar = true;
				return;
			}
			case 22:
				this.setSoftKeys(null, GameScreen.okLabel);
				titleSprite.setFrame(9);
				this.optionMenu.setLineSpacing(7);
				this.optionMenu.setTable(rankTable, GameScreen.rankTableArea, new int[] {GameScreen.listPanel[0] + GameScreen.listPanel[2] - GameScreen.scrollBar[2] - 1, GameScreen.listPanel[1], GameScreen.scrollBar[2], GameScreen.listPanel[3]}, flagsSprite, rowFlags);
				this.optionMenu.setHighlightedRow(this.playerRow);
				this.showRedBar = true;
				return;
			case 23:
			{
				this.setSoftKeys(GameScreen.backLabel, null);
				titleSprite.setFrame(17);
				this.optionMenu.setLineSpacing(1);
				int listTop = GameScreen.listPanel[1] + bannerSprite.height + ((GameScreen)this.canvas).font.getHeight();
				this.optionMenu.setRows(weekRows, GameScreen.listRowsArea, new int[] {GameScreen.listPanel[0] + GameScreen.listPanel[2] - GameScreen.scrollBar[2] - 1, listTop, GameScreen.scrollBar[2], GameScreen.listPanel[1] + GameScreen.listPanel[3] - listTop});
				// The current cup week is highlighted in the calendar.
				this.optionMenu.setHighlightedRow(GameScreen.week);
				this.showRedBar = true;
				return;
			}
			case 24:
				this.setSoftKeys(GameScreen.backLabel, null);
				titleSprite.setFrame(14);
				this.optionMenu.setLineSpacing(12);
				this.optionMenu.setItems(statsMenuLabels, GameScreen.menuArea, GameScreen.scrollBar, true);
				this.setHeaderSliding(true);
				this.optionMenu.startOpening(true);
				this.showRedBar = true;
				return;
			case 25:
			{
				this.setSoftKeys(GameScreen.backLabel, null);
				titleSprite.setFrame(14);
				this.optionMenu.setLineSpacing(1);
				int listTop = GameScreen.listPanel[1] + bannerSprite.height + ((GameScreen)this.canvas).font.getHeight() / 2;
				this.optionMenu.setRows(weekResults, GameScreen.listRowsArea, new int[] {GameScreen.listPanel[0] + GameScreen.listPanel[2] - GameScreen.scrollBar[2] - 1, listTop, GameScreen.scrollBar[2], GameScreen.listPanel[1] + GameScreen.listPanel[3] - listTop});
				bannerSprite.setPosition(GameScreen.listPanel[0] + 2, GameScreen.listPanel[1]);
				this.showRedBar = true;
				return;
			}
			case 26:
				this.setSoftKeys(GameScreen.backLabel, null);
				titleSprite.setFrame(12);
				this.optionMenu.setLineSpacing(12);
				this.optionMenu.setItems(difficultyLabels, GameScreen.menuArea, GameScreen.scrollBar, true);
				this.setHeaderSliding(true);
				this.optionMenu.startOpening(true);
				this.showRedBar = true;
				return;
			case 27:
				this.setSoftKeys(null, GameScreen.okLabel);
				// The result banner is centred horizontally, a third of the way down the screen.
				bannerSprite.setPosition(this.canvas.getWidth() / 2 - bannerSprite.width / 2, this.canvas.getHeight() * 1 / 3);
				if (this.isWinner)
				{
					this.resultText = ((GameScreen)this.canvas).translate("UW");
				}
				else
				{
					this.resultText = ((GameScreen)this.canvas).translate("UL");
				}

				this.showRedBar = true;
				return;
			case 28:
				if (this.awardsFromMenu)
				{
					this.setSoftKeys(GameScreen.backLabel, null);
				}
				else
				{
					this.setSoftKeys(null, GameScreen.okLabel);
					// Without award browsing, the view opens on the award for the week just
					// finished. This needs week >= 1.
					this.selectedAward = GameScreen.trackOrder[GameScreen.week - 1];
				}

				titleSprite.setFrame(11);
				// The award picture sits under the header, spaced by awardPictureGap, and the
				// arrow is centred on it vertically.
				pictureFrameSprite.setPosition((this.canvas.getWidth() - pictureFrameSprite.width) / 2, headerSprite.y + headerSprite.height + GameScreen.awardPictureGap);
				arrowSprite.setPosition(0, pictureFrameSprite.y + (pictureFrameSprite.height - arrowSprite.height) / 2);
				trophyCupSprite.setPosition(pictureFrameSprite.x + pictureFrameSprite.width / 2 - trophyCupSprite.width / 2, pictureFrameSprite.y + pictureFrameSprite.height / 2 - trophyCupSprite.height / 2);
				// hasAward checks the award for this entry at the current difficulty. Unmarked
				// entries show the locked frame 9.
				if (((GameScreen)this.canvas).hasAward(this.selectedAward, GameScreen.difficulty))
				{
					trophyCupSprite.setFrame(this.selectedAward);
				}
				else
				{
					trophyCupSprite.setFrame(9);
				}

				this.optionMenu.setLineSpacing(1);
				// The award text goes in the lower panel with a scroll bar on its right edge;
				// onKeyPressed state 28 swaps the text through replaceText.
				this.optionMenu.setText(awardLabels[this.selectedAward], GameScreen.awardTextArea, new int[] {GameScreen.lowerPanel[0] + GameScreen.lowerPanel[2] - GameScreen.scrollBar[2] - 1, GameScreen.lowerPanel[1], GameScreen.scrollBar[2], GameScreen.lowerPanel[3]}, true);
				this.showRedBar = true;
				return;
			case 29:
				this.setSoftKeys(GameScreen.menuLabel, null);
				bannerSprite.setPosition(this.canvas.getWidth() / 2 - bannerSprite.width / 2, this.canvas.getHeight() / 4);
				// The trophy and its backdrop are both centred two thirds of the way down, with
				// the trophy on frame 8.
				trophyCupSprite.setPosition((this.canvas.getWidth() - trophyCupSprite.width) / 2, this.canvas.getHeight() * 2 / 3 - trophyCupSprite.height / 2);
				trophyCupSprite.setFrame(8);
				trophyBackdropSprite.setPosition((this.canvas.getWidth() - trophyBackdropSprite.width) / 2, this.canvas.getHeight() * 2 / 3 - trophyBackdropSprite.height / 2);
				this.showRedBar = true;
				return;
			case 30:
			case 32:
				if (this.screenState == 30)
				{
					this.setSoftKeys(GameScreen.backLabel, GameScreen.nextLabel);
				}
				else
				{
					this.setSoftKeys(GameScreen.backLabel, GameScreen.deleteLabel);
				}

				titleSprite.setFrame(4);
				// The portrait frame is the global pilot index.
				pilotSprite.setFrame(GameScreen.pilotIndex);
				this.showRedBar = true;
				return;
			case 31:
				this.setSoftKeys(null, null);
				this.optionMenu.setLineSpacing(7);
				// No is item 0 and Yes item 1: onKeyPressed state 31 goes back to the pilot view
				// for 0 and resets progress for 1.
				this.optionMenu.setItems(new String[] {GameScreen.noLabel, GameScreen.yesLabel}, GameScreen.yesNoArea, GameScreen.scrollBar, true);
				this.showRedBar = true;
				return;
			default:
				break;
		}
	}

	/**
	 * Called each tick: advances the intro or splash counters and the header slide. At the 20-tick
	 * step rate the intro ends at tick 100, well before the 1000 wrap.
	 */
	public final void updateState()
	{
		switch (this.screenState)
		{
			case 0:
				this.introTicks = (this.introTicks + 1) % 1000;
				break;
			case 2:
				this.splashTicks = (this.splashTicks + 1) % 1000;
				break;
			default:
				break;
		}

		if (this.headerSliding)
		{
			this.slideHeader();
		}
	}

	/**
	 * Handles a key press for the current view. List views pass the key to optionMenu first, so
	 * getSelected already reflects a cursor move made by the same key.
	 */
	public final void onKeyPressed(int[] keys)
	{
		switch (this.screenState)
		{
			case 1:
				this.optionMenu.handleInput(keys);
				// Key -5 confirms the highlighted entry. After the sound choice the splash view
				// (state 2) is requested.
				if (keys[0] == -5)
				{
					switch (this.optionMenu.getSelected())
					{
						case 0:
							SoundPlayer.setEnabled(true);
							break;
						case 1:
							SoundPlayer.setEnabled(false);
							break;
						default:
							break;
					}

					this.canvas.post(new Event(2, GameScreen.cupId, Integer.toString(2).getBytes(), new String[] {this.name}));
					return;
				}
				break;
			// In the splash view any key leaves it: a first run goes to name entry with
			// playContext 3, otherwise the main menu is requested.
			case 2:
				// The branch depends on neverSaved. This screen is removed either way.
				if (GameScreen.neverSaved)
				{
					GameScreen.playContext = 3;
					this.canvas.post(new Event(2, GameScreen.nameEntryTag, this.name.getBytes(), null));
				}
				else
				{
					this.canvas.post(Event.create(GameScreen.cupId, new byte[][] {Integer.toString(6).getBytes()}));
				}

				this.canvas.removeByName(this.name);
				return;
			case 4:
			case 5:
				this.optionMenu.handleInput(keys);
				// The pilot portrait follows the list cursor, frame by list index.
				pilotSprite.setFrame(this.optionMenu.getSelected());
				if (keys[0] == -5)
				{
					// Confirming acts like the right soft key. Only state 5 has an onCommand
					// branch, which starts the race with the highlighted pilot.
					this.onCommand(-7, null);
					return;
				}
				break;
			case 6:
				this.optionMenu.handleInput(keys);
				if (keys[0] == -5)
				{
					switch (this.optionMenu.getSelected())
					{
						case 0:
							GameScreen.playContext = 0;
							// A quick race picks a random track and a random value for
							// singleRacePilot.
							GameScreen.singleRacePilot = GameScreen.randomInt(15);
							GameScreen.levelIndex = GameScreen.randomInt(6);
							GameScreen.mode = 0;
							GameScreen.difficulty = 0;
							this.canvas.post(new Event(2, GameScreen.raceTag, null, null));
							this.canvas.removeByName(this.name);
							return;
						case 1:
							GameScreen.playContext = 0;
							GameScreen.mode = 0;
							this.canvas.post(Event.create(GameScreen.cupId, new byte[][] {Integer.toString(7).getBytes()}));
							this.canvas.removeByName(this.name);
							return;
						case 2:
							GameScreen.playContext = 1;
							// A cup resumes from the loaded state when cupInProgress is set.
							// Otherwise the difficulty menu (26) is shown first.
							if (((GameScreen)this.canvas).cupInProgress)
							{
								((GameScreen)this.canvas).loadState();
								this.canvas.post(new Event(2, GameScreen.cupId, Integer.toString(20).getBytes(), null));
								this.canvas.removeByName(this.name);
								return;
							}

							this.canvas.post(new Event(2, GameScreen.cupId, Integer.toString(26).getBytes(), new String[] {this.name}));
							return;
						// This entry starts a mode 4 race at difficulty 0 with a random
						// singleRacePilot, keeping the current levelIndex.
						case 3:
							GameScreen.playContext = 0;
							GameScreen.mode = 4;
							GameScreen.singleRacePilot = GameScreen.randomInt(15);
							GameScreen.difficulty = 0;
							this.canvas.post(new Event(2, GameScreen.raceTag, null, null));
							this.canvas.removeByName(this.name);
							return;
						case 4:
							this.canvas.post(new Event(2, GameScreen.cupId, Integer.toString(14).getBytes(), new String[] {this.name}));
							return;
						case 5:
							this.canvas.post(new Event(2, GameScreen.cupId, Integer.toString(15).getBytes(), new String[] {this.name}));
							return;
						case 6:
							((SPMIDlet)this.canvas.midlet).exitApp();
							break;
						default:
							break;
					}
					return;
				}
				break;
			case 7:
				switch (keys[0])
				{
					case -4:
						// Right steps to the next option and wraps; the track row has 6 options,
						// so index 5 goes to 0.
						this.selectedIndices[this.selectedRow] = this.selectedIndices[this.selectedRow] < this.optionLabels[this.selectedRow].length - 1 ? this.selectedIndices[this.selectedRow] + 1 : 0;
						this.labelScrollOffset = 0;
						this.rightPressed = true;
						break;
					case -3:
						// Left steps back and wraps; on the yes/no row index 0 goes to 1.
						this.selectedIndices[this.selectedRow] = this.selectedIndices[this.selectedRow] > 0 ? this.selectedIndices[this.selectedRow] - 1 : this.optionLabels[this.selectedRow].length - 1;
						this.labelScrollOffset = 0;
						this.leftPressed = true;
						return;
					case -2:
						// The last row is only reachable for the first game type.
						this.selectedRow = this.selectedRow < this.rowLabels.length - (this.selectedIndices[1] == 0 ? 1 : 2) ? this.selectedRow + 1 : this.selectedRow;
						// The window grows or slides down once focus passes its end. With three
						// rows and a four-row window the end starts at 3, so no slide occurs.
						if (this.selectedRow >= this.visibleRowEnd)
						{
							this.visibleRowEnd = Math.min(this.rowLabels.length, this.visibleRowEnd + 1);
							++this.visibleRowStart;
						}

						this.labelScrollOffset = 0;
						return;
					case -1:
						this.selectedRow = this.selectedRow > 0 ? this.selectedRow - 1 : 0;
						// Moving up above the window start slides the window up by one row.
						if (this.selectedRow < this.visibleRowStart)
						{
							this.visibleRowStart = Math.max(0, this.visibleRowStart - 1);
							--this.visibleRowEnd;
						}

						this.labelScrollOffset = 0;
						return;
					default:
						break;
				}
				return;
			case 8:
				this.optionMenu.handleInput(keys);
				return;
			case 9:
				this.optionMenu.handleInput(keys);
				if (keys[0] == -5)
				{
					switch (this.optionMenu.getSelected())
					{
						case 0:
							this.canvas.post(new Event(2, GameScreen.cupId, Integer.toString(11).getBytes(), new String[] {this.name}));
							return;
						case 1:
							this.canvas.post(new Event(2, GameScreen.cupId, Integer.toString(10).getBytes(), new String[] {this.name}));
							break;
						default:
							break;
					}
					return;
				}
				break;
			case 10:
			{
				boolean changed = false;
				switch (keys[0])
				{
					case -4:
						// Five colours, 0 to 4, wrapping at both ends.
						this.selectedColor = this.selectedColor < 4 ? this.selectedColor + 1 : 0;
						this.rightPressed = true;
						this.swatchLift = 0;
						this.swatchRising = true;
						changed = true;
						break;
					case -3:
						this.selectedColor = this.selectedColor > 0 ? this.selectedColor - 1 : 4;
						this.leftPressed = true;
						this.swatchLift = 0;
						this.swatchRising = true;
						changed = true;
						break;
					default:
						break;
				}

				if (changed)
				{
					// The old plane image is released before the recoloured one is loaded, so only
					// one copy is held.
					planeSprite.release();
					planeSprite = Sprite2.load(((GameScreen)this.canvas).recolorPngResource("pp", "", ((GameScreen)this.canvas).crcTable, new byte[] {0, 1, 2}, new int[][] {{GameScreen.colorPalette[this.selectedModel][this.selectedColor][0], GameScreen.colorPalette[this.selectedModel][this.selectedColor][1]}, {GameScreen.colorPalette[this.selectedModel][this.selectedColor][3], GameScreen.colorPalette[this.selectedModel][this.selectedColor][2]}, {GameScreen.colorPalette[this.selectedModel][this.selectedColor][3], GameScreen.colorPalette[this.selectedModel][this.selectedColor][2]}}, new int[][] {{0, 100}, {0, 100}, {0, 100}}), 3, 1);
					planeSprite.setPosition((this.canvas.getWidth() - planeSprite.width) / 2, (this.canvas.getHeight() - planeSprite.height) / 2);
					planeSprite.setFrame(this.selectedModel);
					return;
				}
				break;
			}
			case 11:
			{
				boolean changed = false;
				switch (keys[0])
				{
					case -4:
						// Three models, 0 to 2, wrapping at both ends. A model change also needs a
						// reload, because the palette is indexed by model as well as colour.
						this.selectedModel = this.selectedModel < 2 ? this.selectedModel + 1 : 0;
						planeSprite.setFrame(this.selectedModel % 3);
						this.rightPressed = true;
						changed = true;
						break;
					case -3:
						this.selectedModel = this.selectedModel > 0 ? this.selectedModel - 1 : 2;
						planeSprite.setFrame(this.selectedModel % 3);
						this.leftPressed = true;
						changed = true;
						break;
					default:
						break;
				}

				if (changed)
				{
					planeSprite.release();
					planeSprite = Sprite2.load(((GameScreen)this.canvas).recolorPngResource("pp", "", ((GameScreen)this.canvas).crcTable, new byte[] {0, 1, 2}, new int[][] {{GameScreen.colorPalette[this.selectedModel][this.selectedColor][0], GameScreen.colorPalette[this.selectedModel][this.selectedColor][1]}, {GameScreen.colorPalette[this.selectedModel][this.selectedColor][3], GameScreen.colorPalette[this.selectedModel][this.selectedColor][2]}, {GameScreen.colorPalette[this.selectedModel][this.selectedColor][3], GameScreen.colorPalette[this.selectedModel][this.selectedColor][2]}}, new int[][] {{0, 100}, {0, 100}, {0, 100}}), 3, 1);
					planeSprite.setPosition((this.canvas.getWidth() - planeSprite.width) / 2, (this.canvas.getHeight() - planeSprite.height) / 2);
					planeSprite.setFrame(this.selectedModel);
					return;
				}
				break;
			}
			case 12:
				this.optionMenu.handleInput(keys);
				if (keys[0] == -5)
				{
					switch (this.optionMenu.getSelected())
					{
						case 0:
							// Taking the plane commits the hangar choice to the global plane type
							// and colour.
							GameScreen.planeColor = this.selectedColor;
							GameScreen.planeType = this.selectedModel;
							// In a cup or its training races (playContext 1 or 2) the choice is
							// saved and the cup menu opens; after a first run (playContext 3) the
							// pilot summary follows; playContext 0 does nothing more.
							switch (GameScreen.playContext)
							{
								case 1:
								case 2:
									((GameScreen)this.canvas).savePlaneChoice();
									this.canvas.post(new Event(2, GameScreen.cupId, Integer.toString(20).getBytes(), null));
									this.canvas.removeByName(this.name);
									break;
								case 3:
									this.canvas.post(new Event(2, GameScreen.cupId, Integer.toString(30).getBytes(), new String[] {this.name}));
									break;
								default:
									break;
							}
							return;
						case 1:
							// Declining returns to the hangar menu.
							this.canvas.post(new Event(2, GameScreen.cupId, Integer.toString(9).getBytes(), new String[] {this.name}));
							break;
						default:
							break;
					}
					return;
				}
				break;
			case 14:
				// The cursor is read before handleInput. The up (-1) and down (-2) branches then
				// move actionIndex by one, clamped to 0 through 3, in step with the list's own
				// move.
				this.actionIndex = (byte)this.optionMenu.getSelected();
				if (this.actionIndex >= 0)
				{
					this.optionMenu.handleInput(keys);
					if (keys[0] == -1)
					{
						byte index;
						if (this.actionIndex > 0)
						{
							index = (byte)(this.actionIndex - 1);
						}
						else
						{
							index = 0;
						}

						this.actionIndex = index;
						return;
					}

					if (keys[0] == -2)
					{
						byte index;
						if (this.actionIndex < this.actionMap.length - 1)
						{
							index = (byte)(this.actionIndex + 1);
						}
						else
						{
							index = (byte)(this.actionMap.length - 1);
						}

						this.actionIndex = index;
						return;
					}

					if (keys[0] == -5)
					{
						// The action comes through actionMap, not the raw list position.
						if (this.actionMap[this.actionIndex] == 2)
						{
							this.canvas.post(new Event(2, GameScreen.cupId, Integer.toString(17).getBytes(), new String[] {this.name}));
						}
						else if (this.actionMap[this.actionIndex] == 3)
						{
							GameScreen.playContext = 3;
							this.canvas.post(new Event(2, GameScreen.cupId, Integer.toString(32).getBytes(), null));
							this.canvas.removeByName(this.name);
						}
						else
						{
							if (this.actionMap[this.actionIndex] == 0)
							{
								// Sound is toggled through SoundPlayer, and the live sound flag
								// then picks the label and either restarts the menu tone or stops
								// sounds.
								SoundPlayer.setEnabled(!((GameScreen)this.canvas).sound.isEnabled());
								if (((GameScreen)this.canvas).sound.isEnabled())
								{
									settingsItems[0] = settingsLabels[0];
									((GameScreen)this.canvas).playTone(this.mainMenuMidi, -1);
								}
								else
								{
									settingsItems[0] = settingsLabels[1];
									((GameScreen)this.canvas).stopSounds(true);
								}
							}
							else if (this.actionMap[this.actionIndex] == 1)
							{
								// Vibration is toggled, and the label follows the new value: a
								// previous value of on shows label 3, off shows label 2.
								boolean vibrate = ((GameScreen)this.canvas).vibrateOn;
								((GameScreen)this.canvas).vibrateOn = !vibrate;
								if (vibrate)
								{
									settingsItems[1] = settingsLabels[3];
								}
								else
								{
									settingsItems[1] = settingsLabels[2];
								}

								((GameScreen)this.canvas).vibrate(500);
							}

							((GameScreen)this.canvas).putInt(GameScreen.KEY_SOUND_ON, ((GameScreen)this.canvas).sound.isEnabled() ? 1 : 0);
							((GameScreen)this.canvas).putInt(GameScreen.KEY_VIBRATE, ((GameScreen)this.canvas).vibrateOn ? 1 : 0);
							((GameScreen)this.canvas).flushStorage();
						}

						// The list is rebuilt with the changed labels and reopened without a
						// header slide, and the cursor is put back on the entry just used.
						this.optionMenu.setItems(settingsItems, GameScreen.menuArea, GameScreen.scrollBar, true);
						this.setHeaderSliding(false);
						this.optionMenu.startOpening(false);
						this.optionMenu.select(this.actionIndex);
						return;
					}
				}
				break;
			case 15:
				this.optionMenu.handleInput(keys);
				return;
			case 19:
				this.optionMenu.handleInput(keys);
				if (keys[0] == -5)
				{
					this.handleResultMenuChoice(this.optionMenu.getSelected());
					return;
				}
				break;
			case 20:
				this.optionMenu.handleInput(keys);
				if (keys[0] == -5)
				{
					switch (this.optionMenu.getSelected())
					{
						case 0:
							// Weeks 2 and 4 can hold special races. Mode 1 runs in week 2 when
							// none has been done, and mode 2 in week 4 after the first;
							// handleResultMenuChoice counts finished special races.
							if (GameScreen.week == 2 && GameScreen.specialRacesDone == 0)
							{
								GameScreen.mode = 1;
							}
							else if (GameScreen.week == 4 && GameScreen.specialRacesDone == 1)
							{
								GameScreen.mode = 2;
							}
							else
							{
								GameScreen.mode = 0;
							}

							GameScreen.playContext = 1;
							// The track comes from the cup schedule for the current week.
							GameScreen.levelIndex = GameScreen.trackOrder[GameScreen.week];
							this.canvas.post(new Event(2, GameScreen.cupId, Integer.toString(8).getBytes(), null));
							this.canvas.removeByName(this.name);
							return;
						case 1:
							GameScreen.mode = 0;
							// The second cup entry runs the week's track as a mode 0 race under
							// playContext 2.
							GameScreen.playContext = 2;
							GameScreen.levelIndex = GameScreen.trackOrder[GameScreen.week];
							this.canvas.post(new Event(2, GameScreen.cupId, Integer.toString(8).getBytes(), null));
							this.canvas.removeByName(this.name);
							return;
						case 2:
							this.canvas.post(new Event(2, GameScreen.cupId, Integer.toString(23).getBytes(), new String[] {this.name}));
							return;
						case 3:
						{
							// The hangar request carries two parts, target 9 followed by this
							// state, joined into one payload.
							byte[][] parts = new byte[2][0];
							parts[0] = String.valueOf(9).getBytes();
							parts[1] = String.valueOf(this.screenState).getBytes();
							this.canvas.post(new Event(2, GameScreen.cupId, Event.join(parts), null));
							this.canvas.removeByName(this.name);
							return;
						}
						case 4:
							this.canvas.post(new Event(2, GameScreen.cupId, Integer.toString(21).getBytes(), new String[] {this.name}));
							return;
						case 5:
							this.canvas.post(new Event(2, GameScreen.cupId, Integer.toString(24).getBytes(), new String[] {this.name}));
							break;
						default:
							break;
					}
					return;
				}
				break;
			case 21:
			case 23:
				this.optionMenu.handleInput(keys);
				return;
			case 22:
				this.optionMenu.handleInput(keys);
				return;
			case 24:
				this.optionMenu.handleInput(keys);
				if (keys[0] == -5)
				{
					switch (this.optionMenu.getSelected())
					{
						case 0:
							this.canvas.post(new Event(2, GameScreen.cupId, Integer.toString(28).getBytes(), new String[] {this.name}));
							return;
						case 1:
							this.canvas.post(new Event(2, GameScreen.cupId, Integer.toString(25).getBytes(), new String[] {this.name}));
							break;
						default:
							break;
					}
					return;
				}
				break;
			case 25:
				this.optionMenu.handleInput(keys);
				return;
			case 26:
				this.optionMenu.handleInput(keys);
				if (keys[0] == -5)
				{
					// A negative selection means nothing is chosen, so the key is ignored.
					if (this.optionMenu.getSelected() < 0)
					{
						return;
					}

					GameScreen.difficulty = this.optionMenu.getSelected();
					// A new save is written only when cupInProgress is false. Otherwise the
					// existing state loaded in state 6 is kept.
					if (!((GameScreen)this.canvas).cupInProgress)
					{
						((GameScreen)this.canvas).writeFreshSave(true);
					}

					this.canvas.post(Event.create(GameScreen.cupId, new byte[][] {Integer.toString(20).getBytes()}));
					this.canvas.removeByName(this.name);
					return;
				}
				break;
			case 28:
				// When browsing, left and right step through the seven awards and wrap, the panel
				// text is swapped in place, and the trophy frame is updated to the award or to the
				// locked frame 9.
				if (this.awardsFromMenu)
				{
					this.optionMenu.handleInput(keys);
					switch (keys[0])
					{
						case -4:
							this.selectedAward = this.selectedAward < this.awardLabels.length - 1 ? this.selectedAward + 1 : 0;
							this.optionMenu.replaceText(this.awardLabels[this.selectedAward]);
							this.rightPressed = true;
							break;
						case -3:
							this.selectedAward = this.selectedAward > 0 ? this.selectedAward - 1 : this.awardLabels.length - 1;
							this.optionMenu.replaceText(this.awardLabels[this.selectedAward]);
							this.leftPressed = true;
							break;
						default:
							break;
					}

					if (((GameScreen)this.canvas).hasAward(this.selectedAward, GameScreen.difficulty))
					{
						trophyCupSprite.setFrame(this.selectedAward);
						return;
					}

					trophyCupSprite.setFrame(9);
				}
				break;
			case 31:
				this.optionMenu.handleInput(keys);
				if (keys[0] == -5)
				{
					switch (this.optionMenu.getSelected())
					{
						case 0:
							this.canvas.post(new Event(2, GameScreen.cupId, Integer.toString(32).getBytes(), new String[] {this.name}));
							return;
						case 1:
							((GameScreen)this.canvas).resetProgress();
							this.canvas.post(new Event(2, GameScreen.nameEntryTag, this.name.getBytes(), null));
							break;
						default:
							break;
					}
					return;
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Forwards held keys so that long lists keep scrolling.
	 */
	public final void onKeyHeld(int[] keys)
	{
		// Only the scrolling list states pass held keys to the menu.
		if (this.screenState == 23 || this.screenState == 21 || this.screenState == 25 || this.screenState == 22)
		{
			this.optionMenu.handleHeld(keys);
		}
	}

	/**
	 * Releasing any key shows the arrows of the picker views unpressed again.
	 */
	public final void onKeyReleased(int[] keys)
	{
		switch (this.screenState)
		{
			case 7:
			case 10:
			case 11:
			case 28:
				this.leftPressed = false;
				this.rightPressed = false;
				break;
			default:
				break;
		}
	}

	// Soft key handling: -6 is the left key, -7 the right key.
	public final void onCommand(int command, String label)
	{
		// Each view acts only on the soft keys it offers; a command with no branch does nothing.
		switch (this.screenState)
		{
			case 5:
				if (command == -7)
				{
					// The selected menu entry becomes singleRacePilot before the race starts.
					GameScreen.singleRacePilot = this.optionMenu.getSelected();
					this.canvas.post(new Event(2, GameScreen.raceTag, null, null));
					this.canvas.removeByName(this.name);
					return;
				}

				if (command == -6)
				{
					// Back from the pilot list returns to race setup.
					this.canvas.post(Event.create(GameScreen.cupId, new byte[][] {Integer.toString(7).getBytes()}));
					this.canvas.removeByName(this.name);
					return;
				}
				break;
			case 7:
				if (command == -6)
				{
					this.canvas.post(Event.create(GameScreen.cupId, new byte[][] {Integer.toString(6).getBytes()}));
					this.canvas.removeByName(this.name);
					return;
				}

				if (command == -7)
				{
					// The game type row sets mode before the track view, so state 8 shows the
					// matching description.
					GameScreen.mode = this.selectedIndices[1];
					this.canvas.post(new Event(2, GameScreen.cupId, Integer.toString(8).getBytes(), new String[] {this.name}));
					return;
				}
				break;
			case 8:
				if (command == -6)
				{
					// Back goes to race setup for single races (playContext 0) or to the cup menu
					// for cup and training races.
					switch (GameScreen.playContext)
					{
						case 0:
							this.canvas.post(new Event(2, GameScreen.cupId, Integer.toString(7).getBytes(), new String[] {this.name}));
							return;
						case 1:
						case 2:
							this.canvas.post(new Event(2, GameScreen.cupId, Integer.toString(20).getBytes(), null));
							this.canvas.removeByName(this.name);
							break;
						default:
							break;
					}
					return;
				}

				if (command == -7)
				{
					switch (GameScreen.playContext)
					{
						case 0:
							// A single race takes track, mode and difficulty from the setup rows
							// and then asks for a pilot (state 5).
							GameScreen.levelIndex = this.selectedIndices[0];
							GameScreen.mode = this.selectedIndices[1];
							// Only 0 or 2 is stored as difficulty from this row.
							if (this.selectedIndices[2] == 0)
							{
								GameScreen.difficulty = 0;
							}
							else
							{
								GameScreen.difficulty = 2;
							}

							this.canvas.post(new Event(2, GameScreen.cupId, Integer.toString(5).getBytes(), null));
							this.canvas.removeByName(this.name);
							return;
						case 1:
							// In a cup, a mode 0 race goes through the race table (state 22)
							// first, and a special mode races at once.
							if (GameScreen.mode == 0)
							{
								this.canvas.post(Event.create(GameScreen.cupId, new byte[][] {String.valueOf(22).getBytes()}));
							}
							else
							{
								this.canvas.post(Event.create(GameScreen.raceTag, null));
							}

							this.canvas.removeByName(this.name);
							return;
						case 2:
							this.canvas.post(Event.create(GameScreen.raceTag, null));
							this.canvas.removeByName(this.name);
							break;
						default:
							break;
					}
					return;
				}
				break;
			case 9:
				if (command == -7)
				{
					// Confirming in the hangar menu always opens the take-plane prompt, whichever
					// entry is highlighted.
					this.canvas.post(new Event(2, GameScreen.cupId, Integer.toString(12).getBytes(), new String[] {this.name}));
					return;
				}

				if (command == -6)
				{
					// Back from the hangar goes to race setup in a single race, or to the cup menu
					// in a cup or training race.
					switch (GameScreen.playContext)
					{
						case 0:
							this.canvas.post(Event.create(GameScreen.cupId, new byte[][] {Integer.toString(7).getBytes()}));
							this.canvas.removeByName(this.name);
							break;
						case 1:
						case 2:
							this.canvas.post(Event.create(GameScreen.cupId, new byte[][] {Integer.toString(20).getBytes()}));
							this.canvas.removeByName(this.name);
							return;
						default:
							break;
					}
					return;
				}
				break;
			case 10:
			case 11:
				if (command == -7)
				{
					// Next in the colour or model view returns to the hangar menu.
					this.canvas.post(new Event(2, GameScreen.cupId, Integer.toString(9).getBytes(), new String[] {this.name}));
					return;
				}
				break;
			case 14:
			case 15:
				if (command == -6)
				{
					this.canvas.post(new Event(2, GameScreen.cupId, Integer.toString(6).getBytes(), new String[] {this.name}));
					return;
				}
				break;
			case 16:
				// The right soft key is ignored; any other command returns to the main menu.
				if (command == -7)
				{
					return;
				}

				this.canvas.post(new Event(2, GameScreen.cupId, Integer.toString(6).getBytes(), new String[] {this.name}));
				return;
			case 17:
				// The left key (Yes) writes a fresh save before settings are shown again.
				if (command == -6)
				{
					((GameScreen)this.canvas).writeFreshSave(false);
				}

				this.canvas.post(new Event(2, GameScreen.cupId, Integer.toString(14).getBytes(), new String[] {this.name}));
				return;
			case 18:
				if (command == -7)
				{
					this.canvas.post(new Event(2, GameScreen.cupId, Integer.toString(19).getBytes(), new String[] {this.name}));
					return;
				}
				break;
			case 20:
				if (command == -6)
				{
					this.canvas.post(Event.create(GameScreen.cupId, new byte[][] {Integer.toString(6).getBytes()}));
					this.canvas.removeByName(this.name);
					return;
				}
				break;
			case 21:
			case 23:
				// Opened from the cup menu, the list is left by Back, which returns to the cup
				// menu.
				if (this.standingsFromMenu)
				{
					if (command == -6)
					{
						this.canvas.post(new Event(2, GameScreen.cupId, Integer.toString(20).getBytes(), new String[] {this.name}));
						return;
					}
					break;
				}

				// With standingsFromMenu off (state 21 opened after the last week), the list is left
				// only by confirming.
				if (command == -7)
				{
					if (this.isTopRank)
					{
						this.canvas.post(new Event(2, GameScreen.cupId, Integer.toString(29).getBytes(), new String[] {this.name}));
						return;
					}

					((GameScreen)this.canvas).writeFreshSave(false);
					this.canvas.post(Event.create(GameScreen.cupId, new byte[][] {Integer.toString(6).getBytes()}));
					this.canvas.removeByName(this.name);
					return;
				}
				break;
			case 22:
				if (command == -7)
				{
					// The player's time is still unset, so there is no result to record.
					if (GameScreen.raceTimes[GameScreen.pilotIndex] == Long.MAX_VALUE)
					{
						this.canvas.post(Event.create(GameScreen.raceTag, null));
						this.canvas.removeByName(this.name);
						return;
					}

					// A finished race is scored and the result banner (state 27) follows.
					this.recordResult();
					this.canvas.post(new Event(2, GameScreen.cupId, Integer.toString(27).getBytes(), new String[] {this.name}));
					return;
				}
				break;
			case 24:
				if (command == -6)
				{
					this.canvas.post(new Event(2, GameScreen.cupId, Integer.toString(20).getBytes(), new String[] {this.name}));
					return;
				}
				break;
			case 25:
				if (command == -6)
				{
					this.canvas.post(new Event(2, GameScreen.cupId, Integer.toString(24).getBytes(), new String[] {this.name}));
					return;
				}
				break;
			case 26:
				if (command == -6)
				{
					this.canvas.post(new Event(2, GameScreen.cupId, Integer.toString(6).getBytes(), new String[] {this.name}));
					return;
				}
				break;
			case 27:
				if (command == -7)
				{
					// A winner sees the award view first; otherwise the cup menu opens while weeks
					// remain, or the final standings after the last week.
					if (this.isWinner)
					{
						this.canvas.post(Event.create(GameScreen.cupId, new byte[][] {Integer.toString(28).getBytes()}));
					}
					else if (GameScreen.week < GameScreen.trackOrder.length)
					{
						this.canvas.post(Event.create(GameScreen.cupId, new byte[][] {Integer.toString(20).getBytes()}));
					}
					else
					{
						this.canvas.post(Event.create(GameScreen.cupId, new byte[][] {Integer.toString(21).getBytes()}));
					}

					this.canvas.removeByName(this.name);
					return;
				}
				break;
			case 28:
				if (this.awardsFromMenu)
				{
					if (command == -6)
					{
						this.canvas.post(new Event(2, GameScreen.cupId, Integer.toString(24).getBytes(), new String[] {this.name}));
						return;
					}
					break;
				}

				if (command == -7)
				{
					if (GameScreen.week < GameScreen.trackOrder.length)
					{
						// awardsFromMenu is restored before moving on, so a later visit lets the
						// player browse awards again.
						this.awardsFromMenu = true;
						this.canvas.post(new Event(2, GameScreen.cupId, Integer.toString(20).getBytes(), new String[] {this.name}));
						return;
					}

					// After the last week the award view leads on to the final standings.
					this.canvas.post(Event.create(GameScreen.cupId, new byte[][] {Integer.toString(21).getBytes()}));
					this.canvas.removeByName(this.name);
					return;
				}
				break;
			case 29:
				if (command == -6)
				{
					((GameScreen)this.canvas).markAward(6, 0);
					((GameScreen)this.canvas).writeFreshSave(false);
					this.canvas.post(Event.create(GameScreen.cupId, new byte[][] {Integer.toString(6).getBytes()}));
					this.canvas.removeByName(this.name);
				}
				break;
			case 30:
				if (command == -7)
				{
					this.canvas.post(new Event(2, GameScreen.cupId, Integer.toString(6).getBytes(), null));
					this.canvas.removeByName(this.name);
					((GameScreen)this.canvas).saveProfile();
					return;
				}

				if (command == -6)
				{
					this.canvas.post(new Event(2, GameScreen.cupId, Integer.toString(9).getBytes(), new String[] {this.name}));
					return;
				}
				break;
			case 32:
				if (command == -7)
				{
					this.canvas.post(new Event(2, GameScreen.cupId, Integer.toString(31).getBytes(), new String[] {this.name}));
					return;
				}

				// Any command other than Delete returns to settings and removes this screen.
				this.canvas.post(new Event(2, GameScreen.cupId, Integer.toString(14).getBytes(), null));
				this.canvas.removeByName(this.name);
				return;
			default:
				break;
		}
	}

	// Handles the choice made in the race result menu.
	private void handleResultMenuChoice(int option)
	{
		// Option 0 starts the race again; option 1 continues according to playContext.
		switch (option)
		{
			case 0:
				GameScreen.replayMode = false;
				this.canvas.post(new Event(2, GameScreen.raceTag, null, null));
				this.canvas.removeByName(this.name);
				return;
			case 1:
				// Continuing clears the stored replay before leaving the results.
				GameScreen.clearReplay();
				if (GameScreen.playContext == 0)
				{
					this.canvas.post(Event.create(GameScreen.cupId, new byte[][] {Integer.toString(6).getBytes()}));
					this.canvas.removeByName(this.name);
					return;
				}

				if (GameScreen.playContext == 1)
				{
					// A cup mode 0 race continues to the race table, where onCommand records the
					// result; a special race adds to specialRacesDone, saves and returns to the
					// cup menu.
					if (GameScreen.mode == 0)
					{
						this.canvas.post(new Event(2, GameScreen.cupId, String.valueOf(22).getBytes(), new String[] {this.name}));
						return;
					}

					++GameScreen.specialRacesDone;
					((GameScreen)this.canvas).saveLevelState();
					this.canvas.post(Event.create(GameScreen.cupId, new byte[][] {Integer.toString(20).getBytes()}));
					this.canvas.removeByName(this.name);
					return;
				}

				// Training races (playContext 2) return straight to the cup menu.
				if (GameScreen.playContext == 2)
				{
					this.canvas.post(Event.create(GameScreen.cupId, new byte[][] {Integer.toString(20).getBytes()}));
					this.canvas.removeByName(this.name);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Draws the view for screenState. Every case ends with the red bar, when shown, and the soft
	 * keys drawn on top.
	 */
	public final void paint(Graphics g)
	{
		SpriteFont font = ((GameScreen)this.canvas).font;
		switch (this.screenState)
		{
			case 0:
				// logoCropRect is null after a release from the splash state, so this view then
				// draws nothing.
				if (this.logoCropRect != null)
				{
					g.setColor(0);
					g.fillRect(0, 0, this.canvas.getWidth(), this.canvas.getHeight());
					// The intro advances one step per ticksPerSecond / 10 ticks. For example, at 20
					// this is every 2 ticks. After step 46 the logo is no longer drawn, and from
					// step 50 the sound question is posted.
					if (this.introTicks / (this.ticksPerSecond / 10) >= this.introStepLimits[4])
					{
						if (this.introTicks / (this.ticksPerSecond / 10) >= this.introStepLimits[5])
						{
							this.canvas.post(new Event(2, GameScreen.cupId, Integer.toString(1).getBytes(), new String[] {this.name}));
						}
						break;
					}

					// The logo is centred on row 0's width and on a block height of row 7's y
					// offset plus its height. For a 176 x 208 canvas this gives ((176 - 56) / 2,
					// (208 - 62 - 10) / 2) = (60, 68).
					int[] origin = new int[] {(this.canvas.getWidth() - this.logoCropRect[0][2]) / 2, (this.canvas.getHeight() - this.logoCropRect[7][5] - this.logoCropRect[7][3]) / 2};
					for (int i = 0; i < this.logoPieceRows.length; i++)
					{
						// Each logoPieceRows entry picks a row of logoCropRect. A row holds
						// source x, y, width, height and then destination offsets x, y.
						this.logoSprite.setPosition(origin[0] + this.logoCropRect[this.logoPieceRows[i]][4], origin[1] + this.logoCropRect[this.logoPieceRows[i]][5]);
						this.logoSprite.paintClipped(g, this.logoCropRect[this.logoPieceRows[i]][0], this.logoCropRect[this.logoPieceRows[i]][1], this.logoCropRect[this.logoPieceRows[i]][2], this.logoCropRect[this.logoPieceRows[i]][3]);
					}

					int barHeight = 0;
					if (this.introTicks / (this.ticksPerSecond / 10) < this.introStepLimits[0])
					{
						// Black bars close from the middle over the first 4 steps. For example, a
						// 56-high crop starts at 28 px per bar and shrinks to 0 at tick 8 with
						// ticksPerSecond 20.
						barHeight = this.logoCropRect[0][3] / 2 * (this.introStepLimits[0] * (this.ticksPerSecond / 10) - this.introTicks) / (this.introStepLimits[0] * (this.ticksPerSecond / 10));
					}
					else if (this.introTicks / (this.ticksPerSecond / 10) < this.introStepLimits[1])
					{
						// Steps 4 to 6: the third piece switches to row 7 and its strip is
						// uncovered from the top. At 20 ticks per second, tick 11 gives 10 * (11 -
						// 8) / 6 = 5 pixels shown.
						this.logoPieceRows[2] = 7;
						int reveal = this.logoCropRect[7][3] * (this.introTicks - this.introStepLimits[0] * (this.ticksPerSecond / 10)) / ((this.introStepLimits[1] - this.introStepLimits[0]) * (this.ticksPerSecond / 10));
						g.setColor(0);
						g.fillRect(0, origin[1] + this.logoCropRect[7][5] + reveal, this.canvas.getWidth(), this.logoCropRect[7][3] - reveal);
						barHeight = 0;
					}
					else if (this.introTicks / (this.ticksPerSecond / 10) < this.introStepLimits[2])
					{
						// Steps 7 to 12: the second piece walks through rows 1 to 6, one row per
						// step; step 9 shows row 3.
						this.logoPieceRows[1] = 1 + this.introTicks / (this.ticksPerSecond / 10) - this.introStepLimits[1];
					}
					else if (this.introTicks / (this.ticksPerSecond / 10) < this.introStepLimits[3])
					{
						// Steps 13 to 39 hold the second piece on row 0 while the full logo stays
						// on screen.
						this.logoPieceRows[1] = 0;
					}
					else if (this.introTicks / (this.ticksPerSecond / 10) < this.introStepLimits[4])
					{
						// Steps 40 to 45 reverse the opening: the strip is covered again and the
						// bars close in. At tick 86 the reveal is 10 * (92 - 86) / 12 = 5 and the
						// bars are 28 * (86 - 80) / 12 = 14 pixels.
						int reveal = this.logoCropRect[7][3] * (this.introStepLimits[4] * (this.ticksPerSecond / 10) - this.introTicks) / ((this.introStepLimits[4] - this.introStepLimits[3]) * (this.ticksPerSecond / 10));
						g.setColor(0);
						g.fillRect(0, origin[1] + this.logoCropRect[7][5] + reveal, this.canvas.getWidth(), this.logoCropRect[7][3] - reveal);
						barHeight = this.logoCropRect[0][3] / 2 * (this.introTicks - this.introStepLimits[3] * (this.ticksPerSecond / 10)) / ((this.introStepLimits[4] - this.introStepLimits[3]) * (this.ticksPerSecond / 10));
					}

					if (barHeight > 0)
					{
						g.setColor(0);
						g.fillRect(0, origin[1], this.canvas.getWidth(), barHeight);
						g.fillRect(0, origin[1] + this.logoCropRect[0][3] - barHeight, this.canvas.getWidth(), barHeight);
					}
				}
				break;
			case 1:
			{
				this.paintChrome(g, false);
				// The panel extends half a line above and half a line below the dialog rectangle.
				int top = GameScreen.dialogPanel[1] - ((GameScreen)this.canvas).font.getHeight() / 2;
				int height = GameScreen.dialogPanel[3] + ((GameScreen)this.canvas).font.getHeight();
				paintPanel(g, GameScreen.dialogPanel, top, height, this.canvas.getWidth(), this.canvas.getHeight());
				// Menu drawing is clipped to the panel, leaving out the bottom corner's height.
				g.setClip(GameScreen.dialogPanel[0], top, GameScreen.dialogPanel[2], height - popupCorner.height);
				this.optionMenu.paintMenu(g, false);
				g.setClip(0, 0, this.canvas.getWidth(), this.canvas.getHeight());
				popupCorner.paint(g);
				// The question is centred one line below the top corner.
				font.draw(g, this.soundQuestion, (this.canvas.getWidth() - font.stringWidth(this.soundQuestion)) / 2, top + popupCorner.height + font.getHeight());
				break;
			}
			case 2:
				for (int i = 0; i < this.splashSprites.length; ++i)
				{
					this.splashSprites[i].paint(g);
				}

				// The prompt blinks: shown for 10 ticks of each 20.
				if (this.splashTicks % 20 < 10)
				{
					font.draw(g, this.pressKeyLabel, (this.canvas.getWidth() - font.stringWidth(this.pressKeyLabel)) / 2, this.splashSprites[2].y - font.getHeight() - 5);
				}
				break;
			case 4:
			case 5:
			{
				this.paintChrome(g, true);
				this.pictureFrameSprite.paint(g);
				this.pilotSprite.paint(g);
				int top = GameScreen.pilotListPanel[1] - ((GameScreen)this.canvas).font.getHeight() / 2;
				int height = GameScreen.pilotListPanel[3] + ((GameScreen)this.canvas).font.getHeight();
				paintPanel(g, GameScreen.pilotListPanel, top, height, this.canvas.getWidth(), this.canvas.getHeight());
				g.setClip(GameScreen.pilotListPanel[0], top, GameScreen.pilotListPanel[2], height - popupCorner.height);
				this.optionMenu.paintMenu(g, true);
				g.setClip(0, 0, this.canvas.getWidth(), this.canvas.getHeight());
				break;
			}
			case 6:
				this.paintChrome(g, true);
				// The menu and its scroll triangles wait until the header has finished sliding in.
				if (!this.headerSliding)
				{
					this.optionMenu.paintMenu(g, true);
					if (this.optionMenu.canScroll())
					{
						if (this.optionMenu.canScrollDown())
						{
							GameScreen.fillTriangleDir(g, 16777215, (byte)1, GameScreen.menuArea[0] + (GameScreen.menuArea[2] - 10) / 2, GameScreen.menuArea[1] + GameScreen.menuArea[3] + 10 - 5, 10, 5);
						}

						if (this.optionMenu.canScrollUp())
						{
							GameScreen.fillTriangleDir(g, 16777215, (byte)0, GameScreen.menuArea[0] + (GameScreen.menuArea[2] - 10) / 2, GameScreen.menuArea[1] - 10 - 5, 10, 5);
						}
					}
				}
				break;
			case 7:
				this.paintChrome(g, true);
				this.paintOptionRows(g, font);
				break;
			case 8:
			{
				this.paintChrome(g, true);
				this.trackPictures[this.trackSheetIndex].paint(g);
				int top = GameScreen.lowerPanel[1] - ((GameScreen)this.canvas).font.getHeight() / 2;
				int height = GameScreen.lowerPanel[3] + ((GameScreen)this.canvas).font.getHeight();
				paintPanel(g, GameScreen.lowerPanel, top, height, this.canvas.getWidth(), this.canvas.getHeight());
				bannerSprite.paint(g);
				// The track title is always passed as selected, so a long title keeps scrolling
				// inside the banner.
				this.labelScrollOffset = Background.drawLabel(g, font, this.trackTitles[this.selectedIndices[0]], (this.canvas.getWidth() - font.stringWidth(this.trackTitles[this.selectedIndices[0]])) / 2, bannerSprite.y + (bannerSprite.height - font.getHeight()) / 2, bannerSprite.x, bannerSprite.width, this.labelScrollOffset, true);
				// The track counter reads, for example, "3/6", right-aligned just under the
				// pictures.
				font.draw(g, (this.selectedIndices[0] + 1) + "/" + 6, this.canvas.getWidth() - font.stringWidth((this.selectedIndices[0] + 1) + "/" + 6) - 2, this.trackPictures[0].y + this.trackPictures[0].height + 5);
				this.optionMenu.paintMenu(g, true);
				break;
			}
			case 9:
				this.paintChrome(g, true);
				if (!this.headerSliding)
				{
					this.optionMenu.paintMenu(g, true);
				}
				break;
			case 10:
				this.paintChrome(g, true);
				this.paintColorPicker(g);
				break;
			case 11:
				this.paintChrome(g, true);
				this.paintModelPicker(g, font);
				break;
			case 12:
			{
				this.paintChrome(g, false);
				int top = GameScreen.dialogPanel[1] - ((GameScreen)this.canvas).font.getHeight() / 2;
				int height = GameScreen.dialogPanel[3] + ((GameScreen)this.canvas).font.getHeight();
				paintPanel(g, GameScreen.dialogPanel, top, height, this.canvas.getWidth(), this.canvas.getHeight());
				g.setClip(GameScreen.dialogPanel[0], top, GameScreen.dialogPanel[2], height - popupCorner.height);
				this.optionMenu.paintMenu(g, false);
				g.setClip(0, 0, this.canvas.getWidth(), this.canvas.getHeight());
				for (int line = 0; line < this.takePlaneLines.length; line++)
				{
					font.draw(g, this.takePlaneLines[line], (this.canvas.getWidth() - font.stringWidth(this.takePlaneLines[0])) / 2, top + popupCorner.height + font.getHeight() * line);
				}
				break;
			}
			case 14:
				this.paintChrome(g, true);
				if (!this.headerSliding)
				{
					this.optionMenu.paintMenu(g, true);
				}
				break;
			case 15:
			{
				this.paintChrome(g, true);
				int top = GameScreen.listPanel[1] - ((GameScreen)this.canvas).font.getHeight() / 2;
				int height = GameScreen.listPanel[3] + ((GameScreen)this.canvas).font.getHeight();
				paintPanel(g, GameScreen.listPanel, top, height, this.canvas.getWidth(), this.canvas.getHeight());
				this.optionMenu.paintMenu(g, true);
				break;
			}
			case 16:
			case 17:
			{
				this.paintChrome(g, false);
				int top = GameScreen.dialogPanel[1] - ((GameScreen)this.canvas).font.getHeight() / 2;
				int height = GameScreen.dialogPanel[3] + ((GameScreen)this.canvas).font.getHeight();
				paintPanel(g, GameScreen.dialogPanel, top, height, this.canvas.getWidth(), this.canvas.getHeight());
				this.optionMenu.paintMenu(g, true);
				break;
			}
			case 18:
			{
				this.paintChrome(g, true);
				int top = GameScreen.dialogPanel[1] - ((GameScreen)this.canvas).font.getHeight() / 2;
				int height = GameScreen.dialogPanel[3] + ((GameScreen)this.canvas).font.getHeight();
				paintPanel(g, GameScreen.dialogPanel, top, height, this.canvas.getWidth(), this.canvas.getHeight());
				// For three lines and a 10-pixel font the offsets from the panel middle are -33 /
				// 2 = -16, -11 / 2 = -5 and 11 / 2 = 5, since Java integer division truncates
				// toward zero.
				for (int line = 0; line < this.statLines.length; line++)
				{
					// The lines are spread evenly around the vertical middle of dialogPanel. Each
					// line's spacing is the font height plus 1.
					font.draw(g, this.statLines[line], (this.canvas.getWidth() - font.stringWidth(this.statLines[line])) / 2, GameScreen.dialogPanel[1] + GameScreen.dialogPanel[3] / 2 + (2 * line - this.statLines.length) * (font.getHeight() + 1) / 2);
				}
				break;
			}
			case 19:
				this.paintChrome(g, true);
				if (!this.headerSliding)
				{
					this.optionMenu.paintMenu(g, true);
				}
				break;
			case 20:
			case 24:
			case 26:
				this.paintChrome(g, true);
				if (!this.headerSliding)
				{
					this.optionMenu.paintMenu(g, true);
				}

				// Unlike the main menu, these views draw the scroll triangles even while the
				// header is sliding.
				if (this.optionMenu.canScroll())
				{
					if (this.optionMenu.canScrollDown())
					{
						GameScreen.fillTriangleDir(g, 16777215, (byte)1, GameScreen.menuArea[0] + (GameScreen.menuArea[2] - 10) / 2, GameScreen.menuArea[1] + GameScreen.menuArea[3] + 10 - 5, 10, 5);
					}

					if (this.optionMenu.canScrollUp())
					{
						GameScreen.fillTriangleDir(g, 16777215, (byte)0, GameScreen.menuArea[0] + (GameScreen.menuArea[2] - 10) / 2, GameScreen.menuArea[1] - 10 - 5, 10, 5);
					}
				}
				break;
			case 21:
			{
				this.paintChrome(g, true);
				int top = GameScreen.listPanel[1] - ((GameScreen)this.canvas).font.getHeight() / 2;
				int height = GameScreen.listPanel[3] + ((GameScreen)this.canvas).font.getHeight();
				paintPanel(g, GameScreen.listPanel, top, height, this.canvas.getWidth(), this.canvas.getHeight());
				this.optionMenu.paintMenu(g, true);
				break;
			}
			case 22:
			{
				this.paintChrome(g, true);
				int top = GameScreen.listPanel[1] - ((GameScreen)this.canvas).font.getHeight() / 2;
				int height = GameScreen.listPanel[3] + ((GameScreen)this.canvas).font.getHeight();
				paintPanel(g, GameScreen.listPanel, top, height, this.canvas.getWidth(), this.canvas.getHeight());
				this.optionMenu.paintMenu(g, true);
				break;
			}
			case 23:
			{
				this.paintChrome(g, true);
				int top = GameScreen.listPanel[1] - ((GameScreen)this.canvas).font.getHeight() / 2;
				int height = GameScreen.listPanel[3] + ((GameScreen)this.canvas).font.getHeight();
				paintPanel(g, GameScreen.listPanel, top, height, this.canvas.getWidth(), this.canvas.getHeight());
				this.optionMenu.paintMenu(g, true);
				break;
			}
			case 25:
			{
				this.paintChrome(g, true);
				int top = GameScreen.listPanel[1] - ((GameScreen)this.canvas).font.getHeight() / 2;
				int height = GameScreen.listPanel[3] + ((GameScreen)this.canvas).font.getHeight();
				paintPanel(g, GameScreen.listPanel, top, height, this.canvas.getWidth(), this.canvas.getHeight());
				bannerSprite.paint(g);
				font.draw(g, this.weekResultsTitle, (this.canvas.getWidth() - font.stringWidth(this.weekResultsTitle)) / 2, bannerSprite.y + (bannerSprite.height - font.getHeight()) / 2);
				this.optionMenu.paintMenu(g, true);
				break;
			}
			case 27:
				this.paintChrome(g, false);
				bannerSprite.paint(g);
				font.draw(g, this.resultText, (this.canvas.getWidth() - font.stringWidth(this.resultText)) / 2, bannerSprite.y + (bannerSprite.height - font.getHeight()) / 2);
				font.draw(g, this.timeLabel, this.canvas.getWidth() / 2 - font.stringWidth(this.timeLabel), bannerSprite.y + bannerSprite.height + 10);
				// week was already advanced by recordResult, so week - 1 is the week just raced.
				font.draw(g, GameScreen.weekTimes[GameScreen.week - 1], this.canvas.getWidth() / 2 + 3, bannerSprite.y + bannerSprite.height + 10);
				font.draw(g, this.scoreLabel, this.canvas.getWidth() / 2 - font.stringWidth(this.scoreLabel), bannerSprite.y + bannerSprite.height + font.getHeight() + 20);
				font.draw(g, "" + GameScreen.weekPoints[GameScreen.week - 1], this.canvas.getWidth() / 2 + 3, bannerSprite.y + bannerSprite.height + font.getHeight() + 20);
				break;
			case 28:
			{
				this.paintChrome(g, true);
				pictureFrameSprite.paint(g);
				trophyCupSprite.paint(g);
				if (this.awardsFromMenu)
				{
					// Both award arrows sit 5 pixels outside the picture frame and share one
					// sprite, flipped for the right side; frame 0 marks a pressed key.
					arrowSprite.setFrame(this.leftPressed ? 0 : 1);
					arrowSprite.setPosition(pictureFrameSprite.x - arrowSprite.width - 5, arrowSprite.y);
					arrowSprite.paint(g);
					arrowSprite.setFlipped(true);
					arrowSprite.setFrame(this.rightPressed ? 0 : 1);
					arrowSprite.setPosition(pictureFrameSprite.x + pictureFrameSprite.width + 5, arrowSprite.y);
					arrowSprite.paint(g);
					arrowSprite.setFlipped(false);
				}

				int top = GameScreen.lowerPanel[1] - ((GameScreen)this.canvas).font.getHeight() / 2;
				int height = GameScreen.lowerPanel[3] + ((GameScreen)this.canvas).font.getHeight();
				paintPanel(g, GameScreen.lowerPanel, top, height, this.canvas.getWidth(), this.canvas.getHeight());
				this.optionMenu.paintMenu(g, true);
				// The award counter reads, for example, "3/7", under the trophy.
				String page = (this.selectedAward + 1) + "/" + this.awardLabels.length;
				font.draw(g, page, (this.canvas.getWidth() - font.stringWidth(page)) / 2, trophyCupSprite.y + trophyCupSprite.height + 5);
				break;
			}
			case 29:
				this.paintChrome(g, false);
				bannerSprite.paint(g);
				font.draw(g, this.congratsLabel, (this.canvas.getWidth() - font.stringWidth(this.congratsLabel)) / 2, bannerSprite.y + (bannerSprite.height - font.getHeight()) / 2);
				font.draw(g, this.championLabel, (this.canvas.getWidth() - font.stringWidth(this.championLabel)) / 2, bannerSprite.y + bannerSprite.height + 10);
				trophyBackdropSprite.paint(g);
				trophyCupSprite.paint(g);
				break;
			case 30:
			case 32:
				this.paintChrome(g, true);
				this.paintPilotInfo(g, font);
				break;
			case 31:
			{
				this.paintChrome(g, false);
				int top = GameScreen.dialogPanel[1] - ((GameScreen)this.canvas).font.getHeight() / 2;
				int height = GameScreen.dialogPanel[3] + ((GameScreen)this.canvas).font.getHeight();
				paintPanel(g, GameScreen.dialogPanel, top, height, this.canvas.getWidth(), this.canvas.getHeight());
				this.optionMenu.paintMenu(g, false);
				font.draw(g, this.deletePilotQuestion, (this.canvas.getWidth() - font.stringWidth(this.deletePilotQuestion)) / 2, GameScreen.messageArea[1]);
				break;
			}
			default:
				break;
		}

		// The red bar is drawn after the view so it stays on top.
		if (this.showRedBar)
		{
			redBarSprite.paint(g);
		}

		((GameScreen)this.canvas).drawSoftKeys(g, this.leftLabel, this.rightLabel);
	}

	// Draws the race setup option rows.
	private void paintOptionRows(Graphics g, SpriteFont font)
	{
		// Rows start under the header at optionRowsTop; each row takes a label line, a 5-pixel
		// gap, the option box and a 10-pixel gap.
		int y = headerSprite.y + headerSprite.height + GameScreen.optionRowsTop;
		for (int row = this.visibleRowStart; row < this.visibleRowEnd; row++)
		{
			// The third row is hidden for the other game types; its space is kept.
			if (row == 2 && this.selectedIndices[1] != 0)
			{
				y += font.getHeight() + 5 + optionBoxSprite.height + 10;
			}
			else
			{
				font.draw(g, this.rowLabels[row] + " :", redBarSprite.width + redBarSprite.x + 10, y);
				int boxY = y + (font.getHeight() + 5);
				// Frame 1 of the box marks the row with focus, and only that row shows pressed
				// arrows.
				optionBoxSprite.setFrame(row == this.selectedRow ? 1 : 0);
				optionBoxSprite.setPosition((this.canvas.getWidth() - optionBoxSprite.width) / 2, boxY);
				optionBoxSprite.paint(g);
				arrowSprite.setFrame(this.leftPressed && row == this.selectedRow ? 0 : 1);
				arrowSprite.setPosition(optionBoxSprite.x - arrowSprite.width - 5, boxY + (optionBoxSprite.height - arrowSprite.height) / 2);
				arrowSprite.paint(g);
				arrowSprite.setFlipped(true);
				arrowSprite.setFrame(this.rightPressed && row == this.selectedRow ? 0 : 1);
				arrowSprite.setPosition(optionBoxSprite.x + optionBoxSprite.width + 5, boxY + (optionBoxSprite.height - arrowSprite.height) / 2);
				arrowSprite.paint(g);
				arrowSprite.setFlipped(false);
				// drawLabel returns the updated labelScrollOffset, which is reset to 0 whenever the
				// selection changes. It is passed back on every frame.
				this.labelScrollOffset = Background.drawLabel(g, font, this.optionLabels[row][this.selectedIndices[row]], (this.canvas.getWidth() - font.stringWidth(this.optionLabels[row][this.selectedIndices[row]])) / 2, boxY + (optionBoxSprite.height - font.getHeight()) / 2, optionBoxSprite.x, optionBoxSprite.width, this.labelScrollOffset, row == this.selectedRow);
				y = boxY + (optionBoxSprite.height + 10);
			}
		}
	}

	// Draws the plane model picker.
	private void paintModelPicker(Graphics g, SpriteFont font)
	{
		this.shadowSprite.paint(g);
		this.planeSprite.paint(g);
		// The model arrows use frame 1 for pressed, the opposite of arrowSprite, and sit 5 pixels
		// either side of the plane.
		this.modelArrowSprite.setFrame(this.leftPressed ? 1 : 0);
		this.modelArrowSprite.setPosition(this.planeSprite.x - this.modelArrowSprite.width - 5, this.modelArrowSprite.y);
		this.modelArrowSprite.paint(g);
		this.modelArrowSprite.setFlipped(true);
		this.modelArrowSprite.setFrame(this.rightPressed ? 1 : 0);
		this.modelArrowSprite.setPosition(this.planeSprite.x + this.planeSprite.width + 5, this.modelArrowSprite.y);
		this.modelArrowSprite.paint(g);
		this.modelArrowSprite.setFlipped(false);
		// The model counter reads, for example, "2/3", under the shadow.
		String page = (this.selectedModel + 1) + "/" + 3;
		font.draw(g, page, (this.canvas.getWidth() - font.stringWidth(page)) / 2, this.shadowSprite.y + this.shadowSprite.height + 5);
	}

	// Draws the colour picker: five swatches around the selected one, which bobs up and down.
	private void paintColorPicker(Graphics g)
	{
		colorBarSprite.paint(g);
		shadowSprite.paint(g);
		planeSprite.paint(g);
		// The selected swatch is raised by swatchLift pixels, and its outline moves with it.
		int top = rowCenterY - this.swatchSize / 2 - 1;
		int column = 0;
		// Five swatches show the colours from two before to two after the selected one, wrapped;
		// with colour 0 selected they show 3, 4, 0, 1 and 2.
		for (int color = this.selectedColor - 2; color <= this.selectedColor + 2; color++)
		{
			// The selected swatch gets a different outline colour from the others.
			g.setColor(color == this.selectedColor ? 16777215 : 10066329);
			g.fillRect(this.swatchX[column] - 1, top - 1 - (color == this.selectedColor ? this.swatchLift : 0), this.swatchSize + 2, this.swatchSize + 2);
			// Each swatch is filled with palette value 2 of its colour for the current model.
			g.setColor(GameScreen.colorPalette[this.selectedModel][this.wrapIndex(color, 5)][2]);
			g.fillRect(this.swatchX[column], top - (color == this.selectedColor ? this.swatchLift : 0), this.swatchSize, this.swatchSize);
			column++;
		}

		// swatchLift bounces between 0 and 17, changing by one per painted frame.
		this.swatchLift += this.swatchRising ? 1 : -1;
		// The lift changes direction at 17 and at 0, so one full bounce takes 34 painted frames.
		if (this.swatchLift == 17)
		{
			this.swatchRising = false;
		}
		else if (this.swatchLift == 0)
		{
			this.swatchRising = true;
		}

		arrowSprite.setFrame(this.leftPressed ? 0 : 1);
		// The arrows use the two extra swatchX entries and keep the y set in setup.
		arrowSprite.setPosition(this.swatchX[5], arrowSprite.y);
		arrowSprite.paint(g);
		arrowSprite.setFlipped(true);
		arrowSprite.setFrame(this.rightPressed ? 0 : 1);
		arrowSprite.setPosition(this.swatchX[6], arrowSprite.y);
		arrowSprite.paint(g);
		arrowSprite.setFlipped(false);
	}

	// Draws the summary of the chosen pilot and plane.
	private void paintPilotInfo(Graphics g, SpriteFont font)
	{
		// Rows step down by GameScreen.pilotInfoRowGap plus each sprite's height.
		int y = GameScreen.pilotInfoPanel[1] + GameScreen.pilotInfoRowGap;
		int top = GameScreen.pilotInfoPanel[1] - ((GameScreen)this.canvas).font.getHeight() / 2;
		int height = GameScreen.pilotInfoPanel[3] + ((GameScreen)this.canvas).font.getHeight();
		paintPanel(g, GameScreen.pilotInfoPanel, top, height, this.canvas.getWidth(), this.canvas.getHeight());
		tickMarkSprite.setPosition(GameScreen.pilotInfoPanel[0] + 15, y);
		tickMarkSprite.paint(g);
		String pilotName;
		// The last label index stands for the player, so the player name is shown instead of a
		// translated pilot name.
		if (GameScreen.pilotIndex == pilotLabels.length - 1)
		{
			pilotName = ((GameScreen)this.canvas).playerName;
		}
		else
		{
			pilotName = pilotLabels[GameScreen.pilotIndex];
		}

		// The text is centred against tickMarkSprite's width, which is used here as its height.
		font.draw(g, pilotName, tickMarkSprite.x + tickMarkSprite.width + 15, y + (tickMarkSprite.width - font.getHeight()) / 2);
		int frameY = y + (GameScreen.pilotInfoRowGap + tickMarkSprite.height);
		// Name, portrait, plane label and plane are stacked down the panel, each spaced by
		// pilotInfoRowGap.
		pictureFrameSprite.setPosition((this.canvas.getWidth() - pictureFrameSprite.width) / 2, frameY);
		pilotSprite.setPosition(pictureFrameSprite.x, pictureFrameSprite.y);
		pictureFrameSprite.paint(g);
		pilotSprite.paint(g);
		int planeNameY = frameY + (GameScreen.pilotInfoRowGap + pictureFrameSprite.height);
		tickMarkSprite.setPosition(tickMarkSprite.x, planeNameY);
		tickMarkSprite.paint(g);
		font.draw(g, "EDGE S40", tickMarkSprite.x + tickMarkSprite.width + 15, planeNameY + (tickMarkSprite.width - font.getHeight()) / 2);
		// The plane is centred horizontally below the plane label.
		planeSprite.setPosition(this.canvas.getWidth() / 2 - planeSprite.width / 2, planeNameY + (GameScreen.pilotInfoRowGap + tickMarkSprite.height));
		planeSprite.paint(g);
	}

	// Wraps an index into the range [0, count).
	private int wrapIndex(int index, int count)
	{
		// Recursion moves the index by count until it fits: wrapIndex(7, 5) gives 2 and
		// wrapIndex(-2, 5) gives 3. A count of 0 keeps recursing until a StackOverflowError.
		if (index > count - 1)
		{
			return this.wrapIndex(index - count, count);
		}

		if (index < 0)
		{
			return this.wrapIndex(index + count, count);
		}

		return index;
	}

	/**
	 * Switches views within this instance: leaves the old state and applies the new one. It does
	 * not call setup, so the new view must use art that is already loaded.
	 */
	public final void setScreen(int state)
	{
		// Asking for the current state does nothing, so the list and soft keys are not reset.
		if (this.screenState == state)
		{
			return;
		}

		this.leaveScreen(this.screenState);
		this.screenState = state;
		this.applyState(state);
	}

	/**
	 * Draws the shared background, optionally the header and title, and then the top bar over
	 * them, so the sliding header passes under it.
	 */
	private void paintChrome(Graphics g, boolean withHeader)
	{
		((GameScreen)this.canvas).drawBackground(g);
		if (withHeader)
		{
			this.headerSprite.paint(g);
			this.titleSprite.paint(g);
		}

		this.topBar.paint(g);
	}

	/**
	 * Draws a popup panel from the static sprites: the top corner (frame 0), inner tiles stepped
	 * down by their height under a clip that stops one corner height early, then the bottom corner
	 * (frame 1) unclipped. Example: top 40, height 100, corner 8 and tile 16 place tiles at 48, 64
	 * and so on, clipped at 132, with the bottom corner at 132.
	 */
	public static final void paintPanel(Graphics g, int[] rect, int top, int height, int screenWidth, int screenHeight)
	{
		g.setClip(rect[0], top, rect[2], height - popupCorner.height);
		popupCorner.setFrame(0);
		popupCorner.setPosition(rect[0], top);
		popupCorner.paint(g);

		for (int y = popupCorner.y + popupCorner.height; y < top + height; y += popupInner.height)
		{
			popupInner.setPosition(rect[0], y);
			popupInner.paint(g);
		}

		g.setClip(0, 0, screenWidth, screenHeight);
		popupCorner.setFrame(1);
		popupCorner.setPosition(rect[0], top + height - popupCorner.height);
		popupCorner.paint(g);
	}

	// Top y that vertically centres the lines inside the rectangle.
	public static final int centeredTextTop(int[] rect, int lineHeight, String[] lines)
	{
		// For example, a rectangle at y 50 of height 60 with three 10-pixel lines gives 50 + 30 -
		// 10 - 5 = 65, so the lines sit at 65, 75 and 85 around the middle at 80.
		return rect[1] + rect[3] / 2 - lines.length / 2 * lineHeight - lines.length % 2 * lineHeight / 2;
	}

	// Moves the header above the top bar so it can slide in.
	private void setHeaderSliding(boolean sliding)
	{
		// Passing false only stops the slide and leaves the header where it is.
		this.headerSliding = sliding;
		if (sliding)
		{
			this.headerSprite.setPosition(this.headerSprite.x, this.topBar.height - this.headerSprite.height);
			this.titleSprite.setPosition(this.titleSprite.x, this.headerSprite.y + (this.headerSprite.height - this.titleSprite.height) / 2);
		}
	}

	private void slideHeader()
	{
		// The header moves 3 pixels per tick and snaps to the top bar's height at the end. From -4
		// with a 16-pixel top bar it moves to -1, 2, 5, 8, 11 and 14, then snaps to 16.
		if (this.headerSprite.y + 3 < this.topBar.height)
		{
			this.headerSprite.setPosition(this.headerSprite.x, this.headerSprite.y + 3);
			this.titleSprite.setPosition(this.titleSprite.x, this.titleSprite.y + 3);
			return;
		}

		this.headerSliding = false;
		this.headerSprite.setPosition(this.headerSprite.x, this.topBar.height);
		this.titleSprite.setPosition(this.titleSprite.x, this.headerSprite.y + (this.headerSprite.height - this.titleSprite.height) / 2);
	}

	// Championship standings: most points first, ties broken by the lower total time.
	private void buildRanking()
	{
		// Builds the standings rows (name, points, total time) by insertion into a Vector seeded
		// with pilot 0.
		rankRows = new String[GameScreen.customName ? 16 : 15][3];
		Vector ranks = new Vector();
		ranks.addElement(new Integer(0));

		// Fifteen pilots are ranked, or sixteen once customName is set, which matches the row
		// count of rankRows.
		for (int pilot = 1; pilot < (GameScreen.customName ? 16 : 15); pilot++)
		{
			// Each pilot is inserted before the first ranked pilot it beats on points, or on equal
			// points with a lower total time.
			for (int rank = 0; rank < ranks.size(); rank++)
			{
				int diff = GameScreen.pilotPoints[pilot] - GameScreen.pilotPoints[((Integer)ranks.elementAt(rank)).intValue()];
				if (diff > 0)
				{
					ranks.insertElementAt(new Integer(pilot), rank);
					break;
				}

				if (diff == 0 && GameScreen.pilotTotalTimes[pilot] < GameScreen.pilotTotalTimes[((Integer)ranks.elementAt(rank)).intValue()])
				{
					ranks.insertElementAt(new Integer(pilot), rank);
					break;
				}

				// A pilot that beats no one is appended at the end; a full tie on points and time
				// places the later pilot after the earlier one.
				if (rank == ranks.size() - 1)
				{
					ranks.addElement(new Integer(pilot));
					break;
				}
			}
		}

		// One row is filled per rank; row 0 is first place.
		for (int row = 0; row < rankRows.length; row++)
		{
			int pilot = ((Integer)ranks.elementAt(row)).intValue();
			rankRows[row][0] = (row + 1) + ". " + pilotLabels[pilot];
			rankRows[row][1] = String.valueOf(GameScreen.pilotPoints[pilot]);
			rankRows[row][2] = GameScreen.formatTime(GameScreen.pilotTotalTimes[pilot]);
			// playerRow remembers which row holds the player so the standings list can scroll to
			// it.
			if (pilot == GameScreen.pilotIndex)
			{
				playerRow = row;
			}
		}

		ranks.removeAllElements();
		// isTopRank decides in onCommand whether confirming the standings leads to the trophy
		// view (29) or back to the main menu.
		isTopRank = playerRow == 0;
	}

	// Indices of the times in ascending order.
	private Vector sortIndices(long[] times)
	{
		// Insertion sort of the indices: each index goes before the first one with a larger time,
		// so equal times keep the lower index first. For times {30, 10, 20} the result is 1, 2, 0.
		Vector order = new Vector();
		order.addElement(new Integer(0));

		for (int i = 1; i < times.length; i++)
		{
			for (int k = 0; k < order.size(); k++)
			{
				if (times[i] - times[((Integer)order.elementAt(k)).intValue()] < 0L)
				{
					order.insertElementAt(new Integer(i), k);
					break;
				}

				if (k == order.size() - 1)
				{
					order.addElement(new Integer(i));
					break;
				}
			}
		}
		return order;
	}

	// Awards points for the finished race and moves on to the next week.
	private void recordResult()
	{
		Vector ranks = sortIndices(GameScreen.raceTimes);
		// The player wins only when first in the sorted order, and a win marks the award for this
		// week's track at the current difficulty.
		isWinner = GameScreen.pilotIndex == ((Integer)ranks.elementAt(0)).intValue();
		if (isWinner)
		{
			((GameScreen)this.canvas).markAward(GameScreen.trackOrder[GameScreen.week], GameScreen.difficulty);
		}

		// The player's week score starts at 0 so that a finish outside the points stays 0.
		GameScreen.weekPoints[GameScreen.week] = 0;
		for (int i = 0; i < 9; i++)
		{
			// Places 1 to 9 score 9 down to 1 points, so first gets 9 and ninth gets 1; raceTimes
			// needs at least nine entries.
			GameScreen.pilotPoints[((Integer)ranks.elementAt(i)).intValue()] += 9 - i;
			if (((Integer)ranks.elementAt(i)).intValue() == GameScreen.pilotIndex)
			{
				GameScreen.weekPoints[GameScreen.week] = 9 - i;
			}
		}

		// Pilots tied with ninth place also score a point.
		for (int i = 9; i < GameScreen.raceTimes.length && GameScreen.raceTimes[((Integer)ranks.elementAt(8)).intValue()] == GameScreen.raceTimes[((Integer)ranks.elementAt(i)).intValue()]; i++)
		{
			GameScreen.pilotPoints[((Integer)ranks.elementAt(i)).intValue()]++;
			if (((Integer)ranks.elementAt(i)).intValue() == GameScreen.pilotIndex)
			{
				GameScreen.weekPoints[GameScreen.week] = 1;
			}
		}

		// Every pilot's race time is added to the running total that buildRanking uses to break
		// ties.
		for (int i = 0; i < GameScreen.pilotTotalTimes.length; i++)
		{
			GameScreen.pilotTotalTimes[i] += GameScreen.raceTimes[i];
		}

		// The week keeps the player's time as text for the calendar and the result banner.
		GameScreen.weekTimes[GameScreen.week] = GameScreen.formatTime(GameScreen.raceTimes[GameScreen.pilotIndex]);
		// week advances after the week's entries are written. Readers of the finished week must
		// therefore use week - 1, as paint case 27 does.
		GameScreen.week++;
		ranks.removeAllElements();
		((GameScreen)this.canvas).saveLevelState();
	}

	public final void onSuspend()
	{
		// Suspending also pauses the music, and onResume resumes it.
		super.onSuspend();
		((GameScreen)this.canvas).pauseSound();
	}

	public final void onResume()
	{
		((GameScreen)this.canvas).resumeSound();
	}

	public final void onEvent(Event event)
	{
		// The event's first int is the target state, applied in place.
		setScreen(event.readInt());
	}

	/**
	 * Releases the shared chrome sprites and then the art of the state the screen is in, resets
	 * the list view and stops sound.
	 */
	public final void dispose()
	{
		setSoftKeys(null, null);
		if (redBarSprite != null)
		{
			redBarSprite.release();
			redBarSprite = null;
		}

		if (topBar != null)
		{
			topBar.release();
			topBar = null;
		}

		if (headerSprite != null)
		{
			headerSprite.release();
			headerSprite = null;
		}

		if (optionBoxSprite != null)
		{
			optionBoxSprite.release();
			optionBoxSprite = null;
		}

		if (titleSprite != null)
		{
			titleSprite.release();
			titleSprite = null;
		}

		// introStates's last entry is 2. Only a release from state 2 frees the intro art and
		// logo tables.
		if (screenState == introStates[introStates.length - 1])
		{
			leaveScreen(screenState);
			if (splashSprites != null)
			{
				for (int i = 0; i < splashSprites.length; i++)
				{
					splashSprites[i].release();
					splashSprites[i] = null;
				}
				splashSprites = null;
			}

			if (logoSprite != null)
			{
				logoSprite.release();
				logoSprite = null;
			}

			introStepLimits = null;
			logoPieceRows = null;
			for (int i = 0; i < logoCropRect.length; i++)
			{
				logoCropRect[i] = null;
			}

			logoCropRect = null;
			pressKeyLabel = null;
			soundQuestion = null;
		}
		else if (screenState == 6 || screenState == 16 || screenState == 26 || screenState == 7 || screenState == 8 || screenState == 22 || screenState == 27 || screenState == 19 || screenState == 12 || screenState == 9 || screenState == 5 || screenState == 30 || screenState == 32 || screenState == 20 || screenState == 29 || screenState == 1)
		{
			leaveScreen(screenState);
			switch (screenState)
			{
				// The main menu group frees the menu, settings and about texts.
				case 1:
				case 6:
				case 16:
				case 26:
					GameScreen.releaseArrays(aboutLines);
					aboutLines = null;
					areYouSureQuestion = null;
					resetQuestionLines = null;
					GameScreen.releaseArrays(menuLabels);
					menuLabels = null;
					GameScreen.releaseArrays(settingsItems);
					settingsItems = null;
					settingsLabels = null;
					break;
				// The hangar group frees the plane, swatch and pilot art and the pilot names.
				case 5:
				case 9:
				case 12:
				case 30:
				case 32:
					if (arrowSprite != null)
					{
						arrowSprite.release();
						arrowSprite = null;
					}

					if (modelArrowSprite != null)
					{
						modelArrowSprite.release();
						modelArrowSprite = null;
					}

					if (colorBarSprite != null)
					{
						colorBarSprite.release();
						colorBarSprite = null;
					}

					if (shadowSprite != null)
					{
						shadowSprite.release();
						shadowSprite = null;
					}

					if (planeSprite != null)
					{
						planeSprite.release();
						planeSprite = null;
					}

					if (tickMarkSprite != null)
					{
						tickMarkSprite.release();
						tickMarkSprite = null;
					}

					GameScreen.releaseArrays(hangarMenuLabels);
					hangarMenuLabels = null;
					takePlaneLines = null;
					swatchX = null;
					if (pictureFrameSprite != null)
					{
						pictureFrameSprite.release();
						pictureFrameSprite = null;
					}

					if (pilotSprite != null)
					{
						pilotSprite.release();
						pilotSprite = null;
					}

					GameScreen.releaseArrays(pilotLabels);
					pilotLabels = null;
					deletePilotQuestion = null;
					break;
				// The race setup group frees the track art and texts, the race table and the
				// flags.
				case 7:
				case 8:
				case 22:
					if (arrowSprite != null)
					{
						arrowSprite.release();
						arrowSprite = null;
					}

					if (trackPictures != null)
					{
						for (int i = 0; i < trackPictures.length; i++)
						{
							trackPictures[i].release();
							trackPictures[i] = null;
						}
						trackPictures = null;
					}

					if (bannerSprite != null)
					{
						bannerSprite.release();
						bannerSprite = null;
					}

					GameScreen.releaseArrays(trackTitles);
					trackTitles = null;
					GameScreen.releaseArrays(trackDescriptions);
					trackDescriptions = null;
					GameScreen.releaseArrays(modeDescriptions);
					modeDescriptions = null;
					GameScreen.releaseArrays(optionLabels);
					optionLabels = null;
					GameScreen.releaseArrays(rowLabels);
					rowLabels = null;
					GameScreen.releaseArrays(rankTable);
					rankTable = null;
					if (flagsSprite != null)
					{
						flagsSprite.release();
						flagsSprite = null;
					}

					selectedIndices = null;
					break;
				// The result group frees the banner, result texts, statistics, pilot names and row
				// flags.
				case 19:
				case 27:
					if (bannerSprite != null)
					{
						bannerSprite.release();
						bannerSprite = null;
					}

					GameScreen.releaseArrays(resultItems);
					resultItems = null;
					resultText = null;
					timeLabel = null;
					scoreLabel = null;
					GameScreen.releaseArrays(statLines);
					statLines = null;
					GameScreen.releaseArrays(pilotLabels);
					pilotLabels = null;
					rowFlags = null;
					break;
				// The cup menu group frees the standings, calendar, award and trophy art.
				case 20:
					if (flagsSprite != null)
					{
						flagsSprite.release();
						flagsSprite = null;
					}

					if (bannerSprite != null)
					{
						bannerSprite.release();
						bannerSprite = null;
					}

					GameScreen.releaseArrays(rankRows);
					rankRows = null;
					GameScreen.releaseArrays(cupMenuLabels);
					cupMenuLabels = null;
					GameScreen.releaseArrays(statsMenuLabels);
					statsMenuLabels = null;
					GameScreen.releaseArrays(difficultyLabels);
					difficultyLabels = null;
					GameScreen.releaseArrays(weekRows);
					weekRows = null;
					GameScreen.releaseArrays(calendarHeadings);
					calendarHeadings = null;
					GameScreen.releaseArrays(pilotLabels);
					pilotLabels = null;
					GameScreen.releaseArrays(weekResults);
					weekResults = null;
					GameScreen.releaseArrays(awardLabels);
					awardLabels = null;
					if (pictureFrameSprite != null)
					{
						pictureFrameSprite.release();
						pictureFrameSprite = null;
					}

					if (trophyCupSprite != null)
					{
						trophyCupSprite.release();
						trophyCupSprite = null;
					}

					if (trophyBackdropSprite != null)
					{
						trophyBackdropSprite.release();
						trophyBackdropSprite = null;
					}

					weekResultsTitle = null;
					championLabel = null;
					congratsLabel = null;
					break;
				default:
					break;
			}
		}

		// The shared list view is reset so the next screen starts with it empty.
		optionMenu.reset();
		((GameScreen)this.canvas).stopSound();
	}

	/**
	 * Clears the soft keys and, for views that fill the shared list, resets it before the next
	 * view fills it again.
	 */
	private void leaveScreen(int state)
	{
		setSoftKeys(null, null);
		switch (state)
		{
			case 1:
				optionMenu.reset();
				return;
			case 2:
				return;
			case 4:
			case 5:
			case 6:
			case 8:
			case 9:
			case 12:
			case 15:
			case 16:
			case 17:
			case 19:
			case 20:
			case 22:
			case 23:
			case 24:
			case 25:
			case 26:
				optionMenu.reset();
				break;
			default:
				break;
		}
	}
}
