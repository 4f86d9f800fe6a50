/*
 * Runs a table-service game on a MIDP canvas: update advances one logic tick and render draws one
 * frame, and both branch on the byte state, where 50 is a running round and the other values are
 * loading, menu, map and text screens. During a round, spawnGroup deals groups into queue slots,
 * and the player seats them with fire and table keys through modes 0, 1 and 2. updateCustomers
 * then steps every group through numbered states, while the player and a helper walk waypoint
 * paths planned over pathGrid. Key presses in mode 0 go into a ring buffer through pollInput and
 * are consumed one command at a time by runBufferedCommand, so walks and actions happen in order.
 * Round data lives in fixed short and byte arrays indexed by column number and shared by update,
 * render and the helpers; initLevel must reset them from the level tables before a round starts.
 * Settings, high scores and progress are kept as '^'-separated text in records 0 and 1.
 */
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public class GameScreen extends BaseCanvas implements GameData
{	
	/**
	 * Vertical lift in pixels of the special dish icon above its table in drawSeatedGroup,
	 * measured from the table's y and reduced further by the icon's originY; bubbleOffsetY gives
	 * the lift of the bubble drawn behind it.
	 */
	public short bubbleIconOffsetY = 30;

	/**
	 * Set by the language menu (state 61) to one of five literal names; drawing code compares it
	 * against the same literals to pick a sprite or a translated string and a per-language x
	 * position. It starts empty, so before a choice is made the comparisons take their final else
	 * branches.
	 */
	public static String language = "";

	/**
	 * Horizontal shift added to every queued group's x in drawQueuedGroups; nothing in this class
	 * assigns it after initialization.
	 */
	static private int queueOffsetX=0;

	/**
	 * Parallel with highScoreValues: entry n of both arrays is one table row, with the best score
	 * at index 0. addHighScore shifts both arrays together, and state 10 replaces both with these
	 * defaults.
	 */
	private String[] highScoreNames = { "SEAN", "JANINE", "JAMES", "JIM", "STEVE" };
	/**
	 * Kept in descending order by addHighScore; saved as text in record 0 after the names.
	 */
	private int[] highScoreValues = { 50000, 40000, 30000, 20000,10000 };

	/**
	 * Screen state read by update, render, initStage and handleMenuInput: -4 is the loading
	 * screen, 50 the running round, 51 the pause menu, and the other values are menus, maps and
	 * text pages. render calls initStage once whenever it differs from previousState.
	 */
	private byte state = -4;
	/**
	 * Compared with state by render to run initStage once per change. update also reads it when
	 * the state becomes 50: a value of 51 means the round resumes from the pause menu and
	 * initLevel is skipped.
	 */
	private byte previousState = state;

	/**
	 * 0 plays music and 1 silences it; playMusic returns at once on 1, and menu items 23 and 32
	 * append string 34 + soundOff as their suffix.
	 */
	private byte soundOff = 0;

	/**
	 * Created in handleEvent(0); spawnGroup, the kitchen in drawDishCounter, performAction and
	 * initStage draw from it, so event 0 must have run before any of them.
	 */
	public Random random;

	/**
	 * Holds a string id between firstItem and lastItem rather than a zero-based row, for example
	 * 23 to 24 on the options menu. In state 2 the range is 0 to 4 and the value becomes the
	 * column part of freePlayLevel.
	 */
	private short menuCursor;

	/**
	 * Counts ticks of a running round; blinking texts test frameCount % 4 and % 8, and
	 * spawnGroup's table targeting tests % 4. render resets it when the state changes.
	 */
	private int frameCount;

	/**
	 * Drives the loading screen, where it is both the step counter and the red bar width from 0 to
	 * 40; drawPrompt reuses it as the delay before tutorial stage 1.
	 */
	private short stepTimer;

	/**
	 * Index of the first wrapped line shown by drawWrappedText; scrollText moves it and
	 * drawWrappedText clamps it to the lines that exist.
	 */
	private int scrollOffset;

	/**
	 * Index into MUSIC_FILES chosen by initLevel and played when a round starts.
	 */
	private byte musicTrack = 1;

	/**
	 * Height of the two-seat table frame narrowed to byte; drawSeatedGroup places a seated group's
	 * bar 5 pixels above this height.
	 */
	private byte twoSeatTableHeight;

	/**
	 * Height of the four-seat table frame narrowed to byte; drawSeatedGroup places the bar 10
	 * pixels above it.
	 */
	private byte fourSeatTableHeight;

	private byte lastDirection = -1;

	private boolean isPaused;

	private byte cursorLimit = -100;

	/**
	 * Value returned by takeTicks at the start of each update; every advanceAnim call in update
	 * and in the following render advances by this same amount.
	 */
	private int elapsedTicks;

	private byte stageIndex;

	public boolean gameOver;

	public int musicState = 0;

	public int currentTrack = -1;

	public int nextTrack = 0;

	/**
	 * Changed in steps of 5 by the options menus and saved as the last field of record 0. Starting
	 * from 100 and moving by 5, it stays between 0 and 100.
	 */
	private static byte soundVolume = 100;


	/**
	 * Six characters edited in state 60, where nameLength is the last editable index. It is saved
	 * in record 0 and copied into the high score table by addHighScore.
	 */
	private StringBuffer playerName = new StringBuffer("PLAYER");



	/**
	 * Position of the character being edited in state 60, from 0 to nameLength; left and right
	 * wrap between those ends.
	 */
	private byte nameCursor = 0;
	/**
	 * Scratch buffer holding the bytes of the last record read or written; it is not kept between
	 * calls in any meaningful way.
	 */
	private byte[] dataBytes;

	/**
	 * Vertical lift in pixels of the special dish bubble above its table in drawSeatedGroup.
	 */
	private short bubbleOffsetY = 34;

	/**
	 * Splash image of the loading screen; at loading step 40 it is replaced by the title image,
	 * and the title screen releases it on fire.
	 */
	private Image splashImage;

	/**
	 * Drawn centered at the top of every non-play screen before that screen's own content.
	 */
	private Image backgroundImage;

	/**
	 * World map backdrop for states 1 and 2; loaded at loading step 10, or on demand by state 2.
	 */
	private Image mapImage;

	/**
	 * Header drawn over the top of both map screens.
	 */
	private Image mapHeaderImage;



	/**
	 * Fonts are sprite arrays passed to useFont; bodyFont is the default for body text and popups.
	 */
	private Sprite[] bodyFont;

	/**
	 * Also serves as the highlight font for the selected menu row and the map numbers.
	 */
	private Sprite[] titleFont;

	/**
	 * Font used for HUD labels and translated prompt texts.
	 */
	private Sprite[] hudFont;

	
	/**
	 * Selected by drawWrappedText whenever text 138 is drawn.
	 */
	private Sprite[] warningFont;
	private Sprite[] playerSprites;
	/**
	 * One sprite array per customer sprite set, indexed by the sprite id stored in customerInfo
	 * columns 4 to 7; initPartOffsets fills the rows and ensureCustomerSprites reloads some of
	 * them if they are null.
	 */
	private Sprite[][] customerSprites = new Sprite[11][];
	/**
	 * Used by drawSeatedGroup for the second part of a group whose type shares one animation
	 * across parts.
	 */
	private Sprite[][] secondMemberSprites = new Sprite[11][];
	/**
	 * Used by drawSeatedGroup for the third part of such a group.
	 */
	private Sprite[][] thirdMemberSprites = new Sprite[11][];

	/**
	 * Drawn at cookX and cookY while kitchenBusy is set.
	 */
	private Sprite[] cookSprites;

	/**
	 * Frame 0 is the four-seat table, frame 1 the two-seat table and frame 2 the piece drawn at
	 * station 3; the set is replaced when the world changes.
	 */
	private Sprite[] furnitureSprites;

	/**
	 * Backdrop frames of the waiting area, drawn in mode 1.
	 */
	private Sprite[] queueViewSprites;

	/**
	 * Helper walker sprites, animated in slot 1.
	 */
	private Sprite[] helperSprites;

	/**
	 * Props drawn by drawWaitingArea, with the frame number taken from queueProps column 3.
	 */
	private Sprite[] queuePropSprites;

	/**
	 * A single large icon set indexed by fixed numbers throughout this class; offsets such as 24 +
	 * table, 30 + table and 66 + table give one frame per table, and 13 and 14 are the bar
	 * segments.
	 */
	private Sprite[] iconSprites;

	/**
	 * Map signs: frames 0 to 4 are the highlighted signs, 5 to 9 the plain ones and 10 the lock
	 * overlay.
	 */
	private Sprite[] signSprites;

	/**
	 * One frame of set 15360 chosen by initStage for states 35 and 42.
	 */
	private Sprite noticePicture;

	/**
	 * Money panel shown by drawPlayHud; frame 8's origin positions the counter text.
	 */
	private Sprite[] moneyPanelSprites;

	private Sprite[] digitFont;

	/**
	 * Replaced by initStage and handleMenuInput according to dialogChoice, then drawn in the
	 * waiting area and on state 39.
	 */
	private Sprite[] panelSprites;

	/**
	 * Overlay drawn over each part of a group in state 12, animated in slot 83.
	 */
	private Sprite[] attentionSprites;

	/**
	 * Banner frames animated in slot 84 over the waiting area.
	 */
	private Sprite[] queueBannerSprites;

	/**
	 * Effect drawn at a group in state 16, animated in slot 88 + table.
	 */
	private Sprite[] effectSprites;
	
	/**
	 * One frame of set 9221 for the gallery page being shown; initStage and the gallery screen
	 * reload it whenever the page changes.
	 */
	private Sprite galleryPicture;


	
	/**
	 * One row per table with 13 columns: 0 and 1 position, 2 state (0 unused, 1 free, 2 seated, 4
	 * waiting for the helper), 3 marker sub-state (4 seatable), 4 seated group id, 5 seat count, 7
	 * and 12 icon base and step, and 8 to 11 seat points as drawOffsets indices.
	 */
	private short[][] tableInfo = new short[6][13];
	/**
	 * One row per group with 28 columns: 0 and 1 position, 2 state, 3 size, 4 to 7 part sprite
	 * ids, 8 to 11 sides, 12 patience, 13 to 15, 17 and 25 countdowns, 16 last drawn state, 18
	 * table, 19 type, 20 step counter, 21 animation index, 22 flip, 24 wait timer, 26
	 * special-served flag and 27 last bar value.
	 */
	private short[][] customerInfo = new short[12][28];
	/**
	 * Twelve popups of four shorts each (value, x, y, age); entries 0 to 5 are screen-space and 6
	 * to 11 world-space, and a value of -1 marks a free entry.
	 */
	private short[] scorePopups = new short[48];
	/**
	 * Group ids in play in arrival order; the first activeCount entries are valid and the rest
	 * hold -1. queueCursor indexes this list.
	 */
	private byte[] activeCustomers = new byte[12];
	/**
	 * Pairs of (slot in activeCustomers, reason) collected by queueRemoval during updateCustomers
	 * and applied by processRemovals.
	 */
	private byte[] removalQueue = new byte[24];
	/**
	 * Player state: 0 and 1 position, 2 walking flag, 3 and 4 grid row and column, 5 direction, 6
	 * pending action, 7 target table, 8 and 9 the two hands, 10 and 11 their order rows, 12 and 13
	 * their icons, 14 flip, 15 fast-walker flag.
	 */
	private short[] playerInfo = new short[17];
	
	/**
	 * Helper state with the same layout for 0 to 5, plus 6 path mode, 7 and 8 the two hands, 9
	 * target table, 10 flip and 11 pause counter.
	 */
	private short[] helperInfo = new short[12];

	/**
	 * Walkability grid for path planning; isRangeEqual treats -1 as a free cell, and initLevel
	 * writes table markers into copies of gridTemplate rows.
	 */
	private byte[][] pathGrid = new byte[9][12];



	/**
	 * Fixed spots from the map: row 0 the pass where orders go, row 1 the helper's drop point, row
	 * 2 the station 2 trip target, row 3 a furniture spot. Column 2 of row 2 is a busy flag and
	 * column 3 its countdown.
	 */
	private short[][] stationInfo = new short[4][4];
	
	
	/**
	 * Up to four waypoints of the player's walk: x, y and the direction used to reach the next
	 * one.
	 */
	private short[][] playerPath = new short[4][3];
	
	/**
	 * Up to four waypoints of the helper's walk, in the same layout as playerPath.
	 */
	private short[][] helperPath = new short[4][3];
	
	/**
	 * One order row per table: 0 state (0 none, 1 taken, 2 cooking, 3 ready, 4 carried), 1 group
	 * id, 2 hand index or -1, 3 countdown, 4 counter x, 5 dish icon, 6 round count.
	 */
	private short[][] orderInfo = new short[6][7];
	/**
	 * Column 0 holds the frame set id of each customer sprite set; columns 1 to 8 are four x/y
	 * part offsets shared by all rows.
	 */
	private short[][] partOffsets = new short[11][9];
	/**
	 * x/y offset pairs used by tables and carried items; initDrawOffsets fills indices 1 to 20 and
	 * index 0 stays 0.
	 */
	private short[] drawOffsets = new short[21];

	/**
	 * Rows 2 to 5 hold waiting-area props from the map: x, y, flip flag and frame.
	 */
	private short[][] queueProps = new short[6][4];
	/**
	 * Waiting positions from the map: x, y, the group id occupying the slot (-1 free) and the flip
	 * flag used to draw that group.
	 */
	private short[][] queueSlots = new short[6][4];
	/**
	 * Ring buffer of 15 buffered key codes; bufferHead is the next write and bufferTail the next
	 * command to run, and 0 marks an empty slot.
	 */
	private int[] inputBuffer = new int[15];
	/**
	 * Nine saved flags; flagData[0] enables station 2 and its key, and initLevel sets it from the
	 * level number.
	 */
	private boolean[] flagData = new boolean[9];

	/**
	 * Table ids waiting for the helper, ended by -1; enqueue appends and dequeue reads.
	 */
	private byte[] tableQueue = new byte[8];
	/**
	 * Draw sequence for the eight scene layers: 0 the helper, 1 the player, 2 + n table n. update
	 * rebuilds and sorts it every tick.
	 */
	private byte[] drawOrder = new byte[8];
	/**
	 * y value of each layer used as the sort key for drawOrder.
	 */
	private short[] drawDepth = new short[8];
	private byte bufferHead = 0;
	private byte bufferTail = 0;



	/**
	 * Number of waypoints in playerPath for the current walk; 0 when standing.
	 */
	private byte playerPathLength = 0;
	/**
	 * Index of the waypoint the player is walking towards.
	 */
	private byte playerPathStep = 0;


	/**
	 * Number of waypoints in helperPath for the current walk.
	 */
	private byte helperPathLength = 0;
	private byte helperPathStep = 0;
	/**
	 * Number of bytes written into removalQueue, two per removal.
	 */
	private byte removalQueueLength = 0;


	/**
	 * Number of valid entries at the front of activeCustomers.
	 */
	private byte activeCount = 0;

	
	/**
	 * Ticks until the next group is dealt; update decrements it and spawnGroup reloads it from
	 * SPAWN_DELAYS.
	 */
	private short spawnTimer = 0;
	private byte attackPhase = 0;
	/**
	 * Groups dealt and not yet seated or gone; update deals only while it is below 5.
	 */
	private byte groupsInQueue = 0;



	/**
	 * Index into activeCustomers of the group selected for seating.
	 */
	private byte queueCursor = 0;

	/**
	 * Round input mode: 0 walking, 1 choosing a waiting group, 2 choosing a table for it.
	 */
	private byte mode = 0;

	private byte waveSize = 2;

	/**
	 * Table number shown in the table prompt; reset to 0 every tick and set again by waiting
	 * groups in updateCustomers.
	 */
	private short activeTable = 0;

	/**
	 * Campaign level; choosing a world on the map sets it to world times 5.
	 */
	private byte campaignLevel = 0;
	private byte bossPhase = 0;

	/**
	 * Groups dealt so far this level; also the column read from the spawn tables.
	 */
	private byte groupsArrived = 0;
	/**
	 * Groups the level deals in total, from levelParams column 5.
	 */
	private byte groupsInLevel = 0;
	private boolean tutorialActive = false;

	/**
	 * String id of the tutorial text currently shown, or -1 for none; drawPrompt shows it only
	 * while tutorialActive is set.
	 */
	private byte tutorialMessage = -1;

	/**
	 * Tutorial phase: 0 is the first group and 1 the two-group part that starts after message 66.
	 */
	private byte tutorialStage = 0;

	/**
	 * x of the corridor between the first two tables; detours pass through corridorX - 15 for the
	 * player and corridorX + 15 for the helper.
	 */
	private short corridorX = 0;

	/**
	 * Length of the current run of the same kind of action; from 2 up, each step adds 20 times the
	 * length to score.
	 */
	private byte comboLength = 0;
	/**
	 * Kind of the last combo action: 1 seating, 2 taking an order, 3 serving, 4 collecting
	 * payment, 6 the special dish, -1 after a dropped dish.
	 */
	private byte lastComboAction = 0;
	private byte cameraY = 0;


	private byte rangeMid = 0;
	private byte rangeFar = 0;

	private byte fireDelay = 0;

	private byte hudMode = 0;

	private byte cooldown = 0;



	/**
	 * Groups present this tick, counted by updateCustomers; checkLevelEnd waits for 0.
	 */
	private byte customersPresent = 0;

	/**
	 * Tables not free this frame, counted by drawTable during render; checkLevelEnd waits for 0.
	 */
	private byte tablesInUse = 0;

	
	/**
	 * Points of the current round; penalties clamp it at 0.
	 */
	private int score = 0;

	/**
	 * Sum of cleared round scores within the current world; reset when a world is passed.
	 */
	private int worldScore = 0;

	/**
	 * Tip added to a payment, set to 15 per group member just before collectPayment.
	 */
	private int tipAmount = 0;
	/**
	 * y of the tutorial and prompt texts; render raises it to 250 while drawing mode 1 and sets it
	 * to 180 at the end.
	 */
	private short promptY = 200 - 5;
	/**
	 * Groups that paid this round; the results screen shows it and groupsInLevel minus it.
	 */
	private byte servedCount = 0;
	/**
	 * First score target of the level, from levelTargets column 0.
	 */
	private short goalScore = 0;
	/**
	 * Second score target of the level, from levelTargets column 1.
	 */
	private short expertScore = 0;
	/**
	 * Whether the helper walks and draws; initLevel turns it on for every level from 0 up.
	 */
	private boolean helperActive = false;



	/**
	 * Highest world cleared in the campaign; saved and used to lock map signs.
	 */
	private byte worldReached = 0;

	
	/**
	 * Selected world on the map screens, 0 to 4.
	 */
	private byte menuIndex = 0;

	/**
	 * String id shown on the state 32 screen.
	 */
	private byte messageCode = 0;
	/**
	 * Groups counted in the first pass of updateCustomers as busy; eating groups stall while
	 * another group is busy.
	 */
	private byte busyCount = 0;
	/**
	 * World whose map and furniture are loaded; -1 forces a reload at the next initLevel.
	 */
	private byte loadedWorld = -1;

	/**
	 * World being played, 0 to 4; it indexes the five-entry map and furniture tables.
	 */
	private byte currentWorld = 0;



	/**
	 * Set when a campaign round starts; the main menu then offers continue instead of a new
	 * campaign.
	 */
	private boolean campaignStarted = false;


	/**
	 * 0 while score is below goalScore, 1 between the two targets, 2 at or above expertScore;
	 * selects the money panel counter.
	 */
	private byte targetStage = 0;


	/**
	 * Highest unlocked gallery page, from -1 (none) up to 4.
	 */
	private byte lastGalleryPage = -1;



	/**
	 * y of the title text on text screens; initStage sets it per state.
	 */
	private short titleY = 0;


	/**
	 * comboLength value whose banner has already finished; the banner shows while comboLength
	 * differs from it.
	 */
	private byte comboShown = 0;


	/**
	 * Frames the current combo banner has shown.
	 */
	private byte comboShowTicks = 0;

	/**
	 * Frame counter of the first-target notice; -1 means it has run for this round.
	 */
	private byte goalNoticeTimer = 0;
	/**
	 * Frame counter of the second-target notice; -1 means it has run.
	 */
	private byte expertNoticeTimer = 0;

	/**
	 * -1 on the first level of a world, otherwise level % 5 - 1; selects the panel set, music
	 * track and queue patience bonus.
	 */
	private byte dialogChoice = -1;


	private byte fadeTimer = 0;

	/**
	 * Extra ticks added to each queue patience reload, set from dialogChoice.
	 */
	private byte queuePatienceBonus = 0;


	/**
	 * Index of the last editable character of playerName; 0 when the name is blank.
	 */
	private byte nameLength = 5;

	/**
	 * Campaign total; cleared round scores are added, and it is saved and entered in the high
	 * score table.
	 */
	private int totalScore = 0;

	/**
	 * Level played in free play, computed as world times 5 plus column.
	 */
	private byte freePlayLevel = 0;

	/**
	 * Worlds unlocked for free play, capped at 5.
	 */
	private byte freePlayWorlds = 0;

	/**
	 * 0 for the campaign, 1 for free play; selects which level variable indexes the tables.
	 */
	private byte freePlayMode = 0;

	/**
	 * 0 normally, 1 after a group first reaches state 12, 2 after an alert is resolved or a group
	 * leaves from state 12; 1 shows text 126 during play and is cleared when progress is saved.
	 */
	private byte alertLevel = 0;



	/**
	 * Icon frame of the special dish; at least 83, and state 35 moves it by the notice frame.
	 */
	private byte specialDishIcon = 0;

	/**
	 * Set once the round's end conditions hold; update stops round logic and checkLevelEnd counts
	 * down to the results.
	 */
	private boolean ended = false;


	/**
	 * Frames since ended was set.
	 */
	private int endTimer = 0;


	/**
	 * Rating in half stars, starting at 10 (five icons); each group lost costs one.
	 */
	private byte ratingHalfStars = 10;



	private boolean vibrateOn = true;

	/**
	 * The level's arrival sizes, referring to the level table row itself; spawnGroup swaps entries
	 * in it.
	 */
	public byte[] groupSizes;

	/**
	 * Number of arrivals in the shuffle window, set from the level's table count.
	 */
	public byte shuffleWindow = 0;

	/**
	 * Position within the shuffle window; wraps to 0 at shuffleWindow.
	 */
	public byte shufflePos = 0;

	/**
	 * Customer types matching groupSizes entry by entry.
	 */
	public byte[] groupTypes;

	/**
	 * Set by the quit confirmation so the exit event also saves progress.
	 */
	private boolean saveOnExit = false;
	
	/**
	 * Set when bufferHead has wrapped behind bufferTail; cleared when the tail wraps too.
	 */
	private boolean bufferWrapped = false;
	
	/**
	 * True while no key has been accepted since the last clear; clearInputBuffer does nothing
	 * while it is set.
	 */
	private boolean bufferEmpty = true;



	/**
	 * Last value returned by readInput.
	 */
	public int lastInput = 0;

	/**
	 * Last key read by acceptInput, compared with the buffer to drop repeats.
	 */
	public int lastKey = 0;
	/**
	 * Group being drawn by drawSeatedGroup.
	 */
	public int drawIndex = 0;

	/**
	 * Score 0 to 5 from the patience of a type 6 group that paid.
	 */
	public byte criticRank = 0;

	private short focusedItem = -1;
	
	/**
	 * Next write position in tableQueue, at most 8.
	 */
	private byte tableQueueWrite=0;

	/**
	 * Next read position in tableQueue.
	 */
	private byte tableQueueRead=0;
	
	/**
	 * Cook position from map object 2.
	 */
	private short cookX;
	private short cookY;
	
	/**
	 * Left end of the dish counter from map object 7; dish n is drawn 13 pixels further right per
	 * table.
	 */
	private short dishCounterX;
	private short dishCounterY;

	/**
	 * True while any order is in state 2; render draws the cook animation while it is set.
	 */
	private boolean kitchenBusy=false;


	/**
	 * Last screen-space popup stored by addScoreText.
	 */
	public int lastScreenPopupX = 0;

	public int lastScreenPopupY = 0;

	public int lastScreenPopupValue = 0;

	/**
	 * Last world-space popup; addScorePopup drops a popup identical to it.
	 */
	public int lastWorldPopupX = 0;

	public int lastWorldPopupY = 0;

	public int lastWorldPopupValue = 0;

	/**
	 * Key labels shown for tables 0 to 5 in the table prompt.
	 */
	public String[] tableKeyLabels = { "1", "3", "4", "6", "7", "9" };
	

	/**
	 * Ticks left before the idle pose plays while the player stands empty-handed.
	 */
	private short idleCountdown = 100;
	/**
	 * True while the idle pose animation runs.
	 */
	private boolean idlePosePlaying = false;
	/**
	 * Set by performAction and its helpers when an action took effect; false leads to clearing the
	 * input buffer.
	 */
	private boolean acted =false;
	private byte hurtTimer = 0;
	/**
	 * y of the first table placed by the map.
	 */
	private short firstTableY = 0;
	/**
	 * Set by waiting groups in updateCustomers each tick; render then shows the table prompt.
	 */
	private boolean tableWaiting = false;
	/**
	 * Subtracted from world x when drawing.
	 */
	private int viewX = 0;
	/**
	 * Subtracted from world y when drawing.
	 */
	private int viewY = 0;
	public int frameRate = 30;
	/**
	 * Graphics of the frame being rendered, kept for later use by this class.
	 */
	public Graphics graphics;
	public int drawX = 0;
	public boolean redrawNeeded = false;
	/**
	 * Prompt plate image for non-English prompts, loaded on first use.
	 */
	public Image promptPlateImage;
	/**
	 * Money label image for non-English HUDs, loaded on first use.
	 */
	public Image moneyLabelImage;
	/**
	 * Last visible line offset computed by drawWrappedText.
	 */
	public int pageIndex = 0;
	/**
	 * First string id of the current menu.
	 */
	private short firstItem = 0;
	/**
	 * Last string id of the current menu.
	 */
	private short lastItem = 0;
	/**
	 * y where body text or menu rows start.
	 */
	private short bodyY = 0;
	/**
	 * String id of the current screen's body text.
	 */
	private short bodyTextId = 0;
	/**
	 * String id of the left soft key label, or -1 for none.
	 */
	private short leftSoftLabel = -1;
	private short rightSoftLabel = -1;
	/**
	 * Lines drawWrappedText may show; it draws this many outside play and one more during play.
	 */
	private byte visibleLines = 5;
	/**
	 * When set, initStage puts menuCursor on firstItem.
	 */
	private boolean autoScroll = true;
	/**
	 * String id of the title, -1 for none.
	 */
	public short titleTextId = 0;
	/**
	 * Customer type shown on the intro screen (state 31).
	 */
	private byte introType = 0;
	/**
	 * Frame index of the picture on intro and notice screens.
	 */
	private byte pictureFrame = 0;
	/**
	 * Number of parts drawn on the intro screen.
	 */
	private byte introGroupSize = 0;
	private short pictureX = 0;
	private short pictureY = 0;
	/**
	 * Intro screens left before moving on from state 31.
	 */
	private byte introsLeft = 0;



	/**
	 * Which of the four panel frame sets has been loaded this session.
	 */
	private boolean[] panelSetLoaded = new boolean[4];

	/**
	 * Set when the last world is passed, choosing the final gallery page.
	 */
	private boolean gameCompleted = false;
	/**
	 * Result of addHighScore at game completion; the final screen goes to the high scores when it
	 * is set.
	 */
	private boolean enteredHighScore = false;
	/**
	 * Whether the tutorial question is offered before the first round.
	 */
	private boolean offerTutorial = true;
	private boolean newGame = false;
	/**
	 * Tile width from setSpriteParams, narrowed to byte.
	 */
	private byte mapCellWidth;
	private byte mapCellHeight;
	/**
	 * Background built by createTileMap; setScroll on it chooses the visible part of the room.
	 */
	private TiledBackground tileMap;
	private int tilesetImageId;
	/**
	 * Tables placed by the map so far; placeMapObject uses it as the next row of tablePositions.
	 */
	private byte tableCount = 0;
	/**
	 * Queue slots placed by the map so far.
	 */
	private byte queueSlotCount = 0;
	
	/**
	 * Table positions from the map in placement order; initLevel copies all six rows into
	 * tableInfo.
	 */
	private short[][] tablePositions = new short[6][2];
	

	
	/**
	 * Player of the current music track, or null when nothing plays.
	 */
	public  Player midiPlayer;

	/**
	 * Reset to true each tick; tutorial stage 1 clears it while table 0 or 1 is seated.
	 */
	private boolean autoMove = true;
	

	/**
	 * Index 0 is the title track and 1 to 5 the tracks chosen by initLevel.
	 */
	public String[] MUSIC_FILES = {

			"/Title.mid",
		
			"/bg1.mid" ,
			
			"/bg2.mid" ,
			
			"/bg3.mid" ,
	
			"/disco.mid",
			
			"/gazhal.mid",

	};


	
	/**
	 * Keeps the MIDlet reference in the superclass, which drawWrappedText later reads for the
	 * version property.
	 */
	public GameScreen(MIDlet midlet) {
		  super(midlet);
		
	}
	

	// Settings and high scores are stored as one '^'-separated record (record 0).
	private void saveScoresAndSettings() {
		// Field order is nine flags, five names, five scores, the player name and the volume, each
		// followed by '^'; loadScoresAndSettings reads the same order, so a new field must be
		// appended in both places.
		String recordText = "";

		for (int i = 0; i < flagData.length; i++) {
			// Booleans are written as the text true or false, and the loader treats any text other
			// than true as false.
			recordText += flagData[i] + "^";
		}
		for (int i = 0; i < highScoreNames.length; i++) {
			recordText += highScoreNames[i] + "^";
		}
		for (int i = 0; i < highScoreValues.length; i++) {
			recordText += highScoreValues[i] + "^";
		}


		// Names are edited with A to Z and spaces only, so they contain no '^' to break the split
		// on load.
		recordText += playerName.toString() + "^";

		recordText += soundVolume + "^";

		// The text is stored as bytes in the default encoding, and the loader rebuilds the String
		// from bytes the same way.
		dataBytes = recordText.getBytes();


		// The result only chooses which log line is printed; nothing is retried.
		if (this.saveRecord(0, dataBytes))

			System.out.println("Recordstore saved");

		else
			System.out.println("Recordstore not saved");

	}

	// Game progress is stored as one '^'-separated record (record 1).
	private void saveProgress(int levelAdvance, int tierAdvance) {

		// Record 1 holds eight fields: level, tier, world score, started flag, gallery page, total
		// score, free-play worlds and alert level; loadProgress reads them in this order.
		String recordText = "";

		// levelAdvance is added only to the saved text, so campaignLevel in memory is unchanged;
		// level 3 with levelAdvance 1 is saved as 4.
		recordText += (campaignLevel + levelAdvance) + "^";

		// Any tierAdvance other than 1 writes the six middle fields unchanged through the else
		// branch.
		if (tierAdvance == 1)
		{
			// The tier only advances while worldReached + 1 is at most 4. For example, tier 3 is
			// saved as 4, and tier 4 stays 4.
			if ((worldReached + 1) > 4)
				recordText += worldReached + "^";
			else
				recordText += (worldReached + tierAdvance) + "^";

			// The world score is saved as it stands in both branches.
			recordText += worldScore + "^";

			// Once the tier can no longer advance, campaignStarted is saved as false whatever its current
			// value.
			if ((worldReached + 1) > 4)
				recordText += "false^";
			else
				recordText += (campaignStarted) + "^";

			// lastGalleryPage is saved one higher while it is below 4, so 3 becomes 4 and 4 stays 4.
			if (lastGalleryPage < 4)
				recordText += (lastGalleryPage + 1) + "^";
			else
				recordText += lastGalleryPage + "^";

			// The total score is saved as it stands in both branches.
			recordText += totalScore + "^";


			// freePlayWorlds advances only when the new tier equals freePlayWorlds + 1. With tier 2 and
			// freePlayWorlds 2, it is saved as 3; with freePlayWorlds 1, it stays 1.
			if ((worldReached + tierAdvance) == freePlayWorlds + 1)
				recordText += (freePlayWorlds + 1) + "^";
			else
				recordText += (freePlayWorlds) + "^";

		} else
		{

			// With no tier advance every middle field is written exactly as held.
			recordText += worldReached + "^";
			recordText += worldScore + "^";
			recordText += campaignStarted + "^";
			recordText += lastGalleryPage + "^";
			recordText += totalScore + "^";
			recordText += freePlayWorlds + "^";
		}

		// The in-memory alertLevel is changed too, so an alert of 1 is gone after any save; 2
		// survives and is stored.
		if (alertLevel == 1)
			alertLevel = 0;

		recordText += alertLevel + "^";

		dataBytes = recordText.getBytes();

		if (this.saveRecord(1, dataBytes))
			System.out.println("Recordstore saved");

		else
			System.out.println("Recordstore not saved");

	}

	private void loadProgress() {
		// A missing record leaves every progress field at its current value.
		dataBytes = this.loadRecord(1);
		if (dataBytes == null) {
			System.out.println("Recordstore no texistent");

		}

		else {
			String recordText = new String(dataBytes);


			// Each field is cut at the next '^' and the rest kept; the record must hold all eight
			// fields, because a missing '^' makes indexOf return -1 and substring throw.
			campaignLevel = Byte.parseByte(recordText.substring(0, recordText.indexOf("^", 0)));
			recordText = recordText.substring(recordText.indexOf("^", 0) + 1, recordText.length());

			worldReached = Byte.parseByte(recordText.substring(0, recordText.indexOf("^", 0)));
			recordText = recordText.substring(recordText.indexOf("^", 0) + 1, recordText.length());

			worldScore = BaseCanvas.parseInt(recordText.substring(0, recordText.indexOf("^", 0)), 0);
			recordText = recordText.substring(recordText.indexOf("^", 0) + 1, recordText.length());

			// Any text other than true reads as false.
			String flagText = recordText.substring(0, recordText.indexOf("^", 0));
			if (flagText.equals("true"))
				campaignStarted = true;
			else
				campaignStarted = false;

			recordText = recordText.substring(recordText.indexOf("^", 0) + 1, recordText.length());

			lastGalleryPage = Byte.parseByte(recordText.substring(0, recordText.indexOf("^", 0)));
			recordText = recordText.substring(recordText.indexOf("^", 0) + 1, recordText.length());

			totalScore = BaseCanvas.parseInt(recordText.substring(0, recordText.indexOf("^", 0)), 0);
			recordText = recordText.substring(recordText.indexOf("^", 0) + 1, recordText.length());

			// freePlayWorlds is capped at 5 on load, the same cap state 46 applies.
			freePlayWorlds = Byte.parseByte(recordText.substring(0, recordText.indexOf("^", 0)));
			if (freePlayWorlds > 5)
				freePlayWorlds = 5;

			recordText = recordText.substring(recordText.indexOf("^", 0) + 1, recordText.length());


			// The alert level is the last field and needs the trailing '^' that saveProgress
			// writes.
			alertLevel = Byte.parseByte(recordText.substring(0, recordText.indexOf("^", 0)));

		}

	}

	/**
	 * Inserts totalScore at the first slot whose score is strictly lower, so a tie ranks below
	 * the existing entry. With the default table, 35000 lands at slot 2: 30000 and 20000 shift to
	 * slots 3 and 4, and 10000 drops off. Saves and returns true only when an entry was made.
	 */
	private boolean addHighScore() {
		byte posFound = -1;
		byte pos = 0;
		for (pos = 0; pos < highScoreValues.length; pos++) {
			// The scan stops at the first smaller score, which is the insertion point.
			if (highScoreValues[pos] < totalScore) {
				posFound = pos;
				break;
			}
		}
		if (posFound != -1) {
			// Copying runs from the bottom up so each entry is moved before it is overwritten; the
			// last entry is discarded.
			for (int i = highScoreValues.length - 1; i > posFound; i--) {
				highScoreValues[i] = highScoreValues[i - 1];
				highScoreNames[i] = highScoreNames[i - 1];
			}

			highScoreValues[posFound] = totalScore;
			// The name is stored as a new String, so later edits of playerName do not change the
			// table.
			highScoreNames[posFound] = playerName.toString();
			// The changed table is saved with the settings at once.
			saveScoresAndSettings();
			return true;

		}


		return false;
	}

	/**
	 * Reads record 0 in the field order written by saveScoresAndSettings. When the record is absent, the
	 * defaults set in the field initializers stay in place.
	 */
	private void loadScoresAndSettings() {

		dataBytes = this.loadRecord(0);
		if (dataBytes != null) {
			String recordText = new String(dataBytes);


			// Nine flags come first, matching flagData.length in the saver.
			for (int i = 0; i < flagData.length; i++) {
				String flagText = recordText.substring(0, recordText.indexOf("^", 0));
				if (flagText.equals("true"))
					flagData[i] = true;
				else
					flagData[i] = false;

				recordText = recordText.substring(recordText.indexOf("^", 0) + 1, recordText.length());
			}

			for (int i = 0; i < highScoreNames.length; i++) {
				highScoreNames[i] = recordText.substring(0, recordText.indexOf("^", 0));
				recordText = recordText.substring(recordText.indexOf("^", 0) + 1, recordText.length());
			}
			for (int i = 0; i < highScoreValues.length; i++) {
				// Scores are read after all five names, as they were written.
				highScoreValues[i] = BaseCanvas.parseInt(recordText.substring(0, recordText.indexOf("^", 0)),
						0);

				recordText = recordText.substring(recordText.indexOf("^", 0) + 1, recordText.length());
			}
			// playerName becomes a new buffer holding exactly the saved text.
			playerName = new StringBuffer(recordText.substring(0, recordText.indexOf("^", 0)));
			recordText = recordText.substring(recordText.indexOf("^", 0) + 1, recordText.length());


			// The volume is read as a byte; saved values up to 100 fit.
			soundVolume = Byte.parseByte(recordText.substring(0, recordText.indexOf("^", 0)));

		} else
			System.out.println("Recordstore not existent");

	}

	
	/**
	 * Event 0 loads saved data and the first images, 1 stops music and pauses a running round, 2
	 * sets gameOver, and 3 saves before exit; every event is then passed to the superclass.
	 */
	public void handleEvent(int event) {
		
		// In display mode 0 any event is handled as event 1, so the round pauses and music stops.
		if (this.getDisplayMode() == 0)
			event = 1;
		
		if (event == 0) {
			// Settings are loaded before progress, and both before the first frame, so the menus
			// show saved values.
			loadScoresAndSettings();
			loadProgress();
			this.setTickRate(70);
			// The splash, map header and background images are needed by the first screens drawn,
			// before loading step 10.
			splashImage = this.loadImage(1026);
			mapHeaderImage= this.loadImage(15361);
			backgroundImage = this.loadImage(1027);
			
			// random is created here, so spawnGroup and the other random draws need event 0 to
			// have run first.
			random = new Random();
			
		} 
		
		else if (event == 1) {

			stopMusic();
		
			// Only a running round moves to the pause menu; other screens stay where they are.
			if(state==50){
			state =51;
		}
			
		}
		
		else if(event == 2) {
			
			gameOver=true;
	
		}
		else if (event == 5) {
		} 
		else if (event == 3) {
			
			// Settings are saved on every exit event; progress is saved only when saveOnExit is
			// set or the state is the round or one of its pause screens, 50 to 54.
			saveScoresAndSettings();
			if (saveOnExit || state == 50
					|| state == 51 || state == 52 || state == 53
					|| state == 54) {
				
				saveProgress(0, 0);
				
			}
			
		}
			
		// The superclass sees every event after the handling above.
		super.handleEvent(event);
	}


	// Loads the frame set 14336 and records the draw offsets of its frames.
	private void initDrawOffsets() {
		// Frame 0 of this set is the four-seat table, frame 1 the two-seat table.
		furnitureSprites = this.loadSprites(36864);
		// The table frame heights give the patience bar offsets; they are narrowed to byte.
		twoSeatTableHeight = (byte) furnitureSprites[1].height;
		fourSeatTableHeight = (byte) furnitureSprites[0].height;
		queuePropSprites = this.loadSprites(3082);
		this.loadFrameSet(14336);
		// The offsets stored after each animation step are fixed constants, not values read from
		// the animation.
		this.startAnim(4, 14336, 0);
		this.advanceAnim(4, elapsedTicks);
		// Pairs 1/2, 3/4, 5/6 and 7/8 are the four seat points of a table; tableInfo columns 8 to
		// 11 store the first index of a pair (1, 3, 5 or 7) and drawTable reads that index and the
		// next.
		drawOffsets[1] = 1;
		drawOffsets[2] = 14;
		this.startAnim(4, 14336, 1);
		this.advanceAnim(4, elapsedTicks);
		drawOffsets[3] = -14;
		drawOffsets[4] = 14;
		this.startAnim(4, 14336, 2);
		this.advanceAnim(4, elapsedTicks);
		drawOffsets[5] = 1;
		drawOffsets[6] = 26;
		this.startAnim(4, 14336, 3);
		this.advanceAnim(4, elapsedTicks);
		drawOffsets[7] = -14;
		drawOffsets[8] = 26;
		this.startAnim(4, 14336, 5);
		this.advanceAnim(4, elapsedTicks);
		// Pairs 9/10 and 11/12 place the carried dish icons of the two hands relative to the
		// walker.
		drawOffsets[9] = 1;
		drawOffsets[10] = -28;
		this.startAnim(4, 14336, 4);
		this.advanceAnim(4, elapsedTicks);
		drawOffsets[11] = -15;
		drawOffsets[12] = -28;
		this.startAnim(4, 14336, 6);
		this.advanceAnim(4, elapsedTicks);
		// Pairs 13/14 and 15/16 place the table marker for two-seat and four-seat tables;
		// drawTable picks 15 - 2 * frameIndex, so frame 1 uses 13 and frame 0 uses 15.
		drawOffsets[13] = -7;
		drawOffsets[14] = 9;
		this.startAnim(4, 14336, 7);
		this.advanceAnim(4, elapsedTicks);
		drawOffsets[15] = -7;
		drawOffsets[16] = 16;
		this.startAnim(4, 14336, 8);
		this.advanceAnim(4, elapsedTicks);
		// Pairs 19/20 and 17/18 hold the order tag above each carried dish, for hand 8 and hand 9.
		drawOffsets[19] = -13;
		drawOffsets[20] = -50;
		this.startAnim(4, 14336, 9);
		this.advanceAnim(4, elapsedTicks);
		drawOffsets[17] = 1;
		drawOffsets[18] = -50;
	}

	// Loads the customer sprite sets; every set shares the part offsets of set 0.
	private void initPartOffsets() {
		// Row 0 is the reference set whose part offsets every other row copies.
		customerSprites[0] = this.loadSprites(11265);
		secondMemberSprites[0] = this.loadSprites(11266);
		thirdMemberSprites[0] = this.loadSprites(11267);
		this.loadFrameSet(11264);
		// Column 0 stores the frame set id that drawSeatedGroup, drawQueuedGroups and initStage
		// pass to startCustomerAnim.
		partOffsets[0][0] = 11264;
		this.startAnim(4, 11264, 14);
		this.advanceAnim(4, elapsedTicks);
		// Columns 1 to 8 are four x/y part offsets: 1/2 and 3/4 are the first two parts, 5/6 and
		// 7/8 the other two, each pair mirrored in x.
		partOffsets[0][1] = 17;
		partOffsets[0][2] = 24;
		this.startAnim(4, 11264, 15);
		this.advanceAnim(4, elapsedTicks);
		partOffsets[0][3] = -16;
		partOffsets[0][4] = 24;
		this.startAnim(4, 11264, 16);
		this.advanceAnim(4, elapsedTicks);
		partOffsets[0][5] = 17;
		partOffsets[0][6] = 38;
		this.startAnim(4, 11264, 17);
		this.advanceAnim(4, elapsedTicks);
		partOffsets[0][7] = -17;
		partOffsets[0][8] = 38;
		// Only sets 0, 5, 6 and 8 load secondMemberSprites and thirdMemberSprites. The other slots in those
		// arrays stay null.
		customerSprites[1] = this.loadSprites(2051);
		this.loadFrameSet(2048);
		partOffsets[1][0] = 2048;
		partOffsets[1][1] = partOffsets[0][1];
		partOffsets[1][2] = partOffsets[0][2];
		partOffsets[1][3] = partOffsets[0][3];
		partOffsets[1][4] = partOffsets[0][4];
		partOffsets[1][5] = partOffsets[0][5];
		partOffsets[1][6] = partOffsets[0][6];
		partOffsets[1][7] = partOffsets[0][7];
		partOffsets[1][8] = partOffsets[0][8];
		// Rows 2 to 4 and 7 load only the main sprite set; their second and third member entries
		// stay null.
		customerSprites[2] = this.loadSprites(3083);
		this.loadFrameSet(3076);
		partOffsets[2][0] = 3076;
		partOffsets[2][1] = partOffsets[0][1];
		partOffsets[2][2] = partOffsets[0][2];
		partOffsets[2][3] = partOffsets[0][3];
		partOffsets[2][4] = partOffsets[0][4];
		partOffsets[2][5] = partOffsets[0][5];
		partOffsets[2][6] = partOffsets[0][6];
		partOffsets[2][7] = partOffsets[0][7];
		partOffsets[2][8] = partOffsets[0][8];
		customerSprites[3] = this.loadSprites(3080);
		this.loadFrameSet(3074);
		partOffsets[3][0] = 3074;
		partOffsets[3][1] = partOffsets[0][1];
		partOffsets[3][2] = partOffsets[0][2];
		partOffsets[3][3] = partOffsets[0][3];
		partOffsets[3][4] = partOffsets[0][4];
		partOffsets[3][5] = partOffsets[0][5];
		partOffsets[3][6] = partOffsets[0][6];
		partOffsets[3][7] = partOffsets[0][7];
		partOffsets[3][8] = partOffsets[0][8];
		customerSprites[4] = this.loadSprites(3078);
		this.loadFrameSet(3072);
		partOffsets[4][0] = 3072;
		partOffsets[4][1] = partOffsets[0][1];
		partOffsets[4][2] = partOffsets[0][2];
		partOffsets[4][3] = partOffsets[0][3];
		partOffsets[4][4] = partOffsets[0][4];
		partOffsets[4][5] = partOffsets[0][5];
		partOffsets[4][6] = partOffsets[0][6];
		partOffsets[4][7] = partOffsets[0][7];
		partOffsets[4][8] = partOffsets[0][8];
		customerSprites[5] = this.loadSprites(8193);
		secondMemberSprites[5] = this.loadSprites(8194);
		thirdMemberSprites[5] = this.loadSprites(8195);
		this.loadFrameSet(8192);
		partOffsets[5][0] = 8192;
		partOffsets[5][1] = partOffsets[0][1];
		partOffsets[5][2] = partOffsets[0][2];
		partOffsets[5][3] = partOffsets[0][3];
		partOffsets[5][4] = partOffsets[0][4];
		partOffsets[5][5] = partOffsets[0][5];
		partOffsets[5][6] = partOffsets[0][6];
		partOffsets[5][7] = partOffsets[0][7];
		partOffsets[5][8] = partOffsets[0][8];
		customerSprites[6] = this.loadSprites(3084);
		secondMemberSprites[6] = this.loadSprites(3085);
		thirdMemberSprites[6] = this.loadSprites(3086);
		this.loadFrameSet(3077);
		partOffsets[6][0] = 3077;
		partOffsets[6][1] = partOffsets[0][1];
		partOffsets[6][2] = partOffsets[0][2];
		partOffsets[6][3] = partOffsets[0][3];
		partOffsets[6][4] = partOffsets[0][4];
		partOffsets[6][5] = partOffsets[0][5];
		partOffsets[6][6] = partOffsets[0][6];
		partOffsets[6][7] = partOffsets[0][7];
		partOffsets[6][8] = partOffsets[0][8];
		customerSprites[7] = this.loadSprites(3079);
		this.loadFrameSet(3073);
		partOffsets[7][0] = 3073;
		partOffsets[7][1] = partOffsets[0][1];
		partOffsets[7][2] = partOffsets[0][2];
		partOffsets[7][3] = partOffsets[0][3];
		partOffsets[7][4] = partOffsets[0][4];
		partOffsets[7][5] = partOffsets[0][5];
		partOffsets[7][6] = partOffsets[0][6];
		partOffsets[7][7] = partOffsets[0][7];
		partOffsets[7][8] = partOffsets[0][8];
		customerSprites[8] = this.loadSprites(6149);
		secondMemberSprites[8] = this.loadSprites(6150);
		thirdMemberSprites[8] = this.loadSprites(6151);
		this.loadFrameSet(6146);
		partOffsets[8][0] = 6146;
		partOffsets[8][1] = partOffsets[0][1];
		partOffsets[8][2] = partOffsets[0][2];
		partOffsets[8][3] = partOffsets[0][3];
		partOffsets[8][4] = partOffsets[0][4];
		partOffsets[8][5] = partOffsets[0][5];
		partOffsets[8][6] = partOffsets[0][6];
		partOffsets[8][7] = partOffsets[0][7];
		partOffsets[8][8] = partOffsets[0][8];
		// Set 10 is loaded before set 9. The row index, not the load order, decides which frame
		// set each customer sprite set uses: row 10 gets 6144 and row 9 gets 6145.
		customerSprites[10] = this.loadSprites(6147);
		this.loadFrameSet(6144);
		partOffsets[10][0] = 6144;
		partOffsets[10][1] = partOffsets[0][1];
		partOffsets[10][2] = partOffsets[0][2];
		partOffsets[10][3] = partOffsets[0][3];
		partOffsets[10][4] = partOffsets[0][4];
		partOffsets[10][5] = partOffsets[0][5];
		partOffsets[10][6] = partOffsets[0][6];
		partOffsets[10][7] = partOffsets[0][7];
		partOffsets[10][8] = partOffsets[0][8];
		customerSprites[9] = this.loadSprites(6148);
		this.loadFrameSet(6145);
		partOffsets[9][0] = 6145;
		partOffsets[9][1] = partOffsets[0][1];
		partOffsets[9][2] = partOffsets[0][2];
		partOffsets[9][3] = partOffsets[0][3];
		partOffsets[9][4] = partOffsets[0][4];
		partOffsets[9][5] = partOffsets[0][5];
		partOffsets[9][6] = partOffsets[0][6];
		partOffsets[9][7] = partOffsets[0][7];
		partOffsets[9][8] = partOffsets[0][8];
	}

	
	/**
	 * logic update
	 */
	public void update() {
		
		// The tick count is taken once and kept in a field, so every advanceAnim in this update
		// and in the next render uses the same elapsed time.
		elapsedTicks = takeTicks();

		processQueue();				// the sound manager

		// Round logic runs only while the round has not ended; once ended is set, update does
		// nothing and render's checkLevelEnd moves to the results screen.
		if(state == 50 && !ended) {
			
            frameCount++;		

			// adds a group after a short random delay, difficulty dependand	
			if(groupsArrived < groupsInLevel && --spawnTimer < 0 && groupsInQueue < 5) {
				
				spawnGroup(-1);									
				// Each arrival sets tutorial message 50, which drawPrompt shows only while the
				// tutorial is active.
				tutorialMessage = 50;	

			}
						
			// Both counters are rebuilt every tick: updateCustomers counts present groups and
			// drawTable counts tables in use during render, and checkLevelEnd reads both.
			tablesInUse = 0;
			customersPresent = 0;

			// Key 29 pauses into state 51; music stops and the keys are cleared so the same press
			// does not act on the pause menu.
			if (isKeyDown((byte) 29)) {
				state = 51;
				stopMusic();
                clearKeys();
			}
			
			if ((isAnyKeyDown())) {
				
				if (mode == 0) {

					// New presses are buffered only in mode 0; modes 1 and 2 use live keys in
					// handleInput.
					pollInput();
				
				}
				
				handleInput();
			}
			
			if (mode == 0) {
				// A buffered command gets its chance every tick in mode 0, whether or not a key is
				// held.
				runBufferedCommand();
			}
						
			// Keys are cleared after both input readers have seen them.
			clearKeys();
			// tableWaiting and activeTable are rebuilt by updateCustomers below from the groups
			// that wait at a table; render reads them for the table prompt.
			tableWaiting = false;

			activeTable = 0;
			
			// Slot 83 is the attention overlay drawn over groups in state 12.
			advanceAnim(83, elapsedTicks);		
			
			updateCustomers();
			
	  		// The fast walker is used from level 15, where initLevel sets playerInfo[15].
	  		if (playerInfo[15] == 1)
				updateFastPlayer(true);
	  		else {
	  			updatePlayer();
	  		}
									
			if (helperActive)
				updateHelper();
			
			// draw order: the helper, the player, then the tables
			for (byte i = 0; i < 8; i++) {
				
				// Ids are 0 for the helper, 1 for the player and 2 + n for table n, the same ids
				// render's draw loop switches on.
				drawOrder[i] = i;
			
			}
						
			drawDepth[1] = playerInfo[1];				// player Y pos
			drawDepth[0] = helperInfo[1];					// helper Y pos
			
			for(byte ii = 0; ii < 6; ii++)
				drawDepth[ii + 2] = tableInfo[ii][1]; // get tables idle height

			// sortByDepth reorders drawOrder together with drawDepth, and render walks drawOrder
			// to draw the scene.
			sortByDepth();
									
			// compare and trigger jiggly money animation, ingame
			if (score > goalScore && score < expertScore && targetStage != 1) {

				targetStage = 1;
				startAnim(75, 5121, 1);

			}

			// Falling below goalScore again, for example after a 200 point penalty, returns to
			// stage 0 and plays animation 2.
			if (score < goalScore && targetStage != 0) {

				targetStage = 0;
				startAnim(75, 5121, 2);

			}
			
			// Stage 2 is set on every tick at or above expertScore without restarting an
			// animation.
			if (score >= expertScore) {

				targetStage = 2;

			}
		}
		
		else if (state != 50) {

            // Menus read keys and may change the state; if they set 50, the round setup below runs
            // in the same tick.
            handleMenuInput();

	        // READY GO
			if(state == 50) {
				
				// Returning from the pause menu keeps the round; any other way into state 50
				// starts a fresh level.
				if(previousState != 51) {
					previousState = 50;	
					initLevel();
				}							
				
				// Slot 86 restarts the prompt banner so it slides in at the start of the round.
				startAnim(86, 14336, 10);
				
	            // Music plays only while the canvas is shown.
	            if (isShown()) {
	            	playMusic(musicTrack);
                } else {
                	stopMusic();
                }
            }
		}
	}


	private void sortByDepth() {
		
		// bubble sort on the visual Y positions, keeping the draw order in step
		// Selection-style exchange sort over the 8 draw entries: after the pass drawDepth is
		// ascending, so entries with smaller Y are drawn first and lower ones overlap them.
		for (byte i = 0; i < 8; i++) {
			
				for (int ii = i + 1; ii < 8; ii++) {
					// Equal depths are not swapped, so when two layers share a y, their order
					// comes from the positions they already hold.
					if (drawDepth[i] > drawDepth[ii]){
						
						short swapY = drawDepth[i];
						drawDepth[i] = drawDepth[ii];
						drawDepth[ii] = swapY;
						
						// The draw-order ids move together with their Y values; swapping only
						// drawDepth would pair each sprite with another sprite's depth.
						byte swapType = drawOrder[i];
						drawOrder[i] = drawOrder[ii];
						drawOrder[ii] = swapType;						
					
					}
					
				}
				
			}
		
	}


	/**
	 * The new player replaces midiPlayer; stopMusic releases whatever player the field holds.
	 */
	public void playMusic(int index) {
		// Sound off (soundOff 1) plays nothing.
		if (soundOff == 1)
			return;
        try {
            // The index is the track: 0 the title, 1..5 the levels. Failures are ignored and
            // leave the game silent.
            midiPlayer = Manager.createPlayer(getClass().getResourceAsStream(MUSIC_FILES[index]), "audio/midi");

            // realize runs before setLoopCount and start, the order the MMAPI player expects.
            midiPlayer.realize();
            midiPlayer.setLoopCount(-1);  // il -1 per le musiche che devono andare in loop
            midiPlayer.start();
			// Blocks the calling thread for 100 milliseconds after playback starts.
			Thread.sleep(100);
        } catch (Exception e) {
        }
    }


    public void stopMusic() {
    	
        try{
            // With no player held, nothing happens, so repeated calls do no harm.
            if(midiPlayer != null) {
            	
	                // stop is sent only to a started player; deallocate and close follow whatever
	                // the state, each in its own try so one failure does not skip the next.
	                if (midiPlayer.getState() == Player.STARTED) {
	                  try { midiPlayer.stop(); } catch (Exception e) { }
	                }
	                
	                try { midiPlayer.deallocate(); } catch (Exception e) { }
	                try { midiPlayer.close(); } catch (Exception e) { }
	                
	                // Clearing the field lets the next playMusic start from nothing.
	                midiPlayer = null;
	                
	        		// Requests collection of the released player and then waits 100 milliseconds.
	        		System.gc();
	        		Thread.sleep(100);	                
            }

        } catch(Exception e) { 	}
    }

	
    /**
     * Runs at most one buffered command per tick: a planned walk when the player stands still and
     * the command at bufferTail names a target, otherwise the action at the player's current spot.
     */
    private void runBufferedCommand() {
    	
		// autoMove starts each tick as true; tutorial stage 1 may clear it below.
		autoMove = true;
				
	        if(tutorialActive) {
	        	
		        boolean lockInput = false;
	        	
	        	if (tutorialMessage > -1) {
	        		
		        	lockInput = true;

		        	// Input stays locked during a tutorial message unless the buffered command is
		        	// the drop (key 3) while hand 8 or 9 holds a dish (state 2); an unlocked pass
		        	// clears the buffer and skips the automatic step.
		        	if ((readInput() == 8) && (playerInfo[8] == 2 || playerInfo[9] == 2))
		        		lockInput = false;
		        					        	
		        	// Stage 1 with table 0 or 1 seated clears autoMove for this tick.
		        	if(tutorialStage == 1 && (tableInfo[0][2] == 2 || tableInfo[1][2] == 2))		        		
						autoMove = false;
		        									        	
	        	}
	        	
	        	if(!lockInput) {
	        		clearInputBuffer();
	        		return;
	        	}
	        }
	        
	        // Commands start only while the player stands still (playerInfo[2] is 0); during a
	        // walk the buffer waits.
	        if(mode == 0 && playerInfo[2] == 0) {

				// planPlayerPath reads the command at bufferTail; when it plans a walk,
				// advanceInput consumes that command and the walk animation starts in direction
				// playerInfo[5].
				if(planPlayerPath()) {
								
					advanceInput();
	        	
					if(playerInfo[15] == 1)
			     		setFastPlayerAnimation(playerInfo[5], false);
			     	else
			     		setPlayerAnimation(playerInfo[5]);
				}
				
				else {
					
				
					// When no walk is needed, the player acts in place; performAction clears the
					// whole buffer when nothing happened, so a useless command does not stay at
					// the head.
					if(!bufferEmpty) {
					
                        performAction(false);
						
						// After an action that took effect the standing pose is restored.
						if(acted) {
							
					        if (playerInfo[15] == 0) {
				               setPlayerAnimation(0);
					        } else {
					        	setFastPlayerAnimation(0, false);
					        }					        
							
						}
						
					}
					
				}
			}	
    }

	
	/**
	 * Handles the seating flow: mode 1 moves the selection over waiting groups, mode 2 takes a
	 * table key and seats the selected group, and fire moves from mode 0 to 1 and from 1 to 2.
	 */
	private void handleInput() {
		
		isKeyDown((byte) 27);
		isKeyDown((byte) 2);
		isKeyDown((byte) 5);
		boolean down = isKeyDown((byte) 6);
		boolean up = isKeyDown((byte) 1);
		boolean fire = isKeyDown((byte) 8);
        
        if (mode == 1) {

        	// Key 16 leaves group selection, shows message 78 and scrolls back to the room.
        	if (isKeyDown((byte) 16)) {
        		
        		tutorialMessage = 78;
        		tileMap.setScroll(0, 0);
        		mode = 0;
        		return;
        		
        	}
        	
        	// move the selection to the previous or next occupied slot
        	if (down && queueCursor > -1 || up && queueCursor < activeCount) {
        		
        		byte currentSlot = -1;
        		short groupId = activeCustomers[queueCursor];
        		
        		for (byte ii = 0; ii < 6; ii++) {
        			if (queueSlots[ii][2] != -1 && queueSlots[ii][2] == groupId) {
        				currentSlot = ii;
        				break;
        			}
        		}
        		
        		// When the selected group holds no slot, the selection does not move.
        		if (currentSlot != -1) {
        			
        			if (up) {
        				for (int ii = currentSlot + 1; ii < 6; ii++) {
        					if (queueSlots[ii][2] != -1) {
        						groupId = queueSlots[ii][2];
        						break;
        					}
        				}
        			} else if (down) {
        				for (int ii = currentSlot - 1; ii > -1; ii--) {
        					if (queueSlots[ii][2] != -1) {
        						groupId = queueSlots[ii][2];
        						break;
        					}
        				}
        			}
        			
        			// If the chosen group is not found in activeCustomers, queueCursor keeps its
        			// value.
        			for (int k = 0; k < 12; k++) {
        				if (activeCustomers[k] == groupId) {
        					queueCursor = (byte) k;
        					break;
        				}
        			}
        		}
        	}
        	
        } else if (mode == 2) {
        	
        	// Key 16 leaves table selection; markSeatableTables with mode 0 removes the seatable
        	// marks, and the banner restarts.
        	if (isKeyDown((byte) 16)) {
        		
        		tutorialMessage = 78;
        		mode = 0;
        		markSeatableTables();
        		tileMap.setScroll(0, 0);
        		startAnim(86, 14336, 10);
        		return;
        		
        	}
        	
        	// pressedTable checks live keys and the buffered command; -1 means no table key.
        	byte target = pressedTable();
        	
        	// A seating is accepted only for a table that is free (state 1) and was marked
        	// as able to take the selected group (sub-state 4 from markSeatableTables).
        	if (target != -1 && tableInfo[target][2] == 1 && tableInfo[target][3] == 4) {
        		
        		// The mode is reset before markSeatableTables so that call clears the marks
        		// instead of setting them.
        		mode = 0;
        		markSeatableTables();
        		
        		byte selectedGroup = activeCustomers[queueCursor];
        		
        		// A negative id means no group is selected; mode is already reset, so the
        		// seating is simply dropped.
        		if (selectedGroup < 0)
        			return;
        		
        		// combo bonus for consecutive seatings
        		if (lastComboAction == 1) {
        			// Seating right after a seating extends the combo: three seatings in a row add
        			// 40 and then 60.
        			comboShown = 0;
        			comboLength++;
        			comboShowTicks = 0;
        		} else {
        			comboLength = 1;
        		}
        		
        		lastComboAction = 1;
        		
        		if (comboLength > 1)
        			score += 20 * comboLength;
        		
        		// Seating a group at the table spawnGroup chose for it shows tutorial message 68.
        		if (target == customerInfo[selectedGroup][18])
        			tutorialMessage = 68;
        		
        		// The group leaves its slot so the slot can be reused by spawnGroup and skipped by
        		// slot navigation.
        		for (byte ii = 0; ii < 6; ii++) {
        			if (queueSlots[ii][2] == selectedGroup) {
        				queueSlots[ii][2] = -1;
        				break;
        			}
        		}
        		
        		// The group moves to the table's position; state 3 starts the settling countdown
        		// in updateCustomers, read from column 15, which is set to 10 below.
        		customerInfo[selectedGroup][0] = tableInfo[target][0];
        		customerInfo[selectedGroup][1] = tableInfo[target][1];
        		// Column 17 is reloaded to 20 for the seated states.
        		customerInfo[selectedGroup][17] = 20;
        		customerInfo[selectedGroup][2] = 3;
        		// Doubles this group field on seating, e.g. 49 becomes 98.
        		customerInfo[selectedGroup][12] += customerInfo[selectedGroup][12];
        		// The table becomes seated (state 2) and records the group in column 4, which
        		// render uses to draw the group with its table.
        		tableInfo[target][2] = 2;
        		tableInfo[target][4] = selectedGroup;
        		customerInfo[selectedGroup][18] = target;
        		// Animation index 0 is the first seated animation.
        		customerInfo[selectedGroup][21] = 0;
        		customerInfo[selectedGroup][15] = 10;
        		// The group no longer counts as waiting, which also reduces the groups update
        		// allows in.
        		groupsInQueue--;
        		
        		// Picks a new selection now that the seated group has left its slot.
        		selectFirstQueuedGroup();
        		
        		short groupSize = customerInfo[selectedGroup][3];
        		short tableSeats = tableInfo[target][5];
        		// Two-seat tables (size 2) use base 1 and others base 5, so a two-member group fills
        		// positions base and base + 2, e.g. 1 and 3 or 5 and 7.
        		int base = tableSeats == 2 ? 1 : 5;
        		
        		// Clears all four positions first so smaller groups leave the unused ones at -1.
        		tableInfo[target][8] = -1;
        		// Columns 8 to 11 are seat points read by drawTable; -1 marks a point without a
        		// member.
        		tableInfo[target][9] = -1;
        		tableInfo[target][10] = -1;
        		tableInfo[target][11] = -1;
        		
        		if (groupSize == 1) {
        			
        			// A one-member group sits on the side matching the table's parity, even to side
        			// 0, odd to side 1.
        			if (target % 2 == 0) {
        				customerInfo[selectedGroup][8] = 0;
        			} else {
        				customerInfo[selectedGroup][8] = 1;
        			}
        			
        			// Two-seat tables use points 3 or 1 and four-seat tables 7 or 5, chosen by the
        			// side set above.
        			if (tableSeats == 2) {
        				if (customerInfo[selectedGroup][8] == 0) {
        					tableInfo[target][8] = 3;
        				} else {
        					tableInfo[target][8] = 1;
        				}
        			} else if (customerInfo[selectedGroup][8] == 0) {
        				tableInfo[target][8] = 7;
        			} else {
        				tableInfo[target][8] = 5;
        			}
        			
        		} else if (groupSize == 2) {
        			
        			tableInfo[target][8] = (short) (base + 2);
        			tableInfo[target][9] = (short) base;
        			
        		} else if (groupSize == 4) {
        			
        			// A group of 4 fills all four points 1, 3, 5 and 7; markSeatableTables offers
        			// it only tables with at least four seats.
        			tableInfo[target][8] = 1;
        			tableInfo[target][9] = 3;
        			tableInfo[target][10] = 5;
        			tableInfo[target][11] = 7;
        			
        		} else if (groupSize == 3) {
        			
        			byte leftCount = 0;
        			byte rightCount = 0;
        			
        			for (byte ii = 0; ii < groupSize; ii++) {
        				if (customerInfo[selectedGroup][8 + ii] == 0) {
        					leftCount++;
        				} else {
        					rightCount++;
        				}
        			}
        			
        			// A three-member group counts its members per side; two on side 0 gives positions
        			// 3, 7, 5, otherwise 1, 5, 7.
        			if (leftCount == 2) {
        				tableInfo[target][8] = 3;
        				tableInfo[target][9] = 7;
        				tableInfo[target][10] = 5;
        			} else {
        				tableInfo[target][8] = 1;
        				tableInfo[target][9] = 5;
        				tableInfo[target][10] = 7;
        			}
        		}
        		
        		// Seating returns the view to the room.
        		tileMap.setScroll(0, 0);
        	}
        }
        
        // Fire moves through the modes: 0 opens group selection, 1 moves to table selection;
        // nothing happens with no groups in play.
        if ((fire || isKeyDown((byte) 21)) && groupsInQueue > 0) {
        	
        	switch (mode) {
        	
        	case 0:
        		
        		// Slots 86 and 87 restart the two prompt banners.
        		startAnim(86, 14336, 10);
        		startAnim(87, 14336, 10);
        		// Buffered commands are dropped on entering selection, so they cannot run after
        		// it.
        		clearInputBuffer();
        		mode = 1;
        		// A scroll of 240 shows the waiting area that render draws in mode 1.
        		tileMap.setScroll(240, 0);
        		
        		if (tutorialStage == 0)
        			tutorialMessage = 51;
        		
        		// In stage 1, message 67 appears when two groups are waiting.
        		if (tutorialStage == 1 && groupsInQueue == 2)
        			tutorialMessage = 67;
        		
        		break;
        		
        	case 1:
        		
        		startAnim(86, 14336, 10);
        		tutorialMessage = 78;
        		
        		// In stage 0 message 52 replaces 78, so 78 stays only in later stages.
        		if (tutorialStage == 0)
        			tutorialMessage = 52;
        		
        		mode = 2;
        		// Mode 2 is set before this call, so tables that fit the selected group are marked
        		// seatable.
        		markSeatableTables();
        		tileMap.setScroll(0, 0);
        		break;
        		
        	default:
        		break;
        	}
        }
	}

	
	/**
	 * Mode 0 clears the seatable mark (sub-state 4) on free tables; mode 2 sets it on free tables
	 * with at least as many seats as the selected group; mode 1 changes nothing. A group of 3
	 * marks four-seat tables and leaves two-seat tables unmarked.
	 */
	private void markSeatableTables() {
		
		// queueCursor must be a valid index of activeCustomers; the id read there may be -1.
		byte selectedGroup = activeCustomers[queueCursor];
		
		for (byte ii = 0; ii < 6; ii++) {
			
			switch (mode) {			
			case 0:
				
				if (tableInfo[ii][2] == 1)
					tableInfo[ii][3] = 0;
				break;
			
			// Mode 2 only sets marks and never clears them, so a mode 0 pass must run before a new
			// group is offered.
			case 2:
				
				// With no selected group nothing can be matched, so the loop stops before reading
				// customerInfo[-1].
				if(selectedGroup == -1) {
					return;
				}
				
				// tables able to take the selected group
				if (tableInfo[ii][2] == 1 && tableInfo[ii][5] >= customerInfo[selectedGroup][3])
					tableInfo[ii][3] = 4;
				
				break;
				
			default:
				break;

			}
			
		}
		
	}


    private void selectFirstQueuedGroup() {
		
		byte firstGroupId = 0;
		
		// Finds the first occupied slot; with none, the id stays 0 and the selection goes to
		// whichever entry holds group 0.
		for (byte i = 0; i < 6; i++) {
			
			// queueSlots are sorted by x at map load, so this finds the leftmost waiting group.
			if (queueSlots[i][2] != -1) {

				firstGroupId = (byte) queueSlots[i][2];
				break;
				
			}
			
		}
		
		// The cursor stores the group's position in activeCustomers, not its id.
		for (int k = 0; k < 12; k++) {
			
			if (activeCustomers[k] == firstGroupId) {
				queueCursor = (byte) k;
				break;
			}
	        
		}
		
	}


	/**
	 * Reads the command at bufferTail without consuming it; planPlayerPath uses the result and
	 * consumes the command once a walk is planned.
	 */
	private byte bufferedTable(int unusedMask) {
		
		// Each key mask maps to one of the 6 tables; other input returns -1.
		if (readInput() == 131072)
            return 0;
		
		if (readInput() == 524288)
            return 1;
		
		if (readInput() == 1048576)
            return 2;
					
		if (readInput() == 4194304)
            return 3;
		
		if (readInput() == 8388608)
            return 4;
		
		if (readInput() == 33554432)
            return 5;

        return -1;
		
    }


    /**
     * Unlike bufferedTable it also checks live keys, so both the seating step in mode 2 and
     * acceptInput use it.
     */
    private byte pressedTable() {
        // The number key or its mask selects a table; earlier tables win when several are
        // held.
        if (isKeyDown((byte) 17) || readInput() == 131072)
            return 0;

        else if (isKeyDown((byte) 19) || readInput() == 524288)
            return 1;

        else if (isKeyDown((byte) 20) || readInput() == 1048576)
            return 2;

        else if (isKeyDown((byte) 22) || readInput() == 4194304)
            return 3;

        else if (isKeyDown((byte) 23) || readInput() == 8388608)
            return 4;

        else if (isKeyDown((byte) 25) || readInput() == 33554432)
            return 5;

        return -1;
    }


	/**
	 * requestedType -1 deals the next arrival from groupSizes and groupTypes with a random swap; a
	 * type of 0 or more, as the tutorial passes, is used directly with the size from
	 * SPAWN_GROUP_SIZES.
	 */
	private void spawnGroup(int requestedType) {
        // The spawn tables are indexed by the campaign level or, in free play, by freePlayLevel.
        byte levelRow = (freePlayMode == 0 ? campaignLevel : freePlayLevel);
		
		byte index = -1;
 		
       	// The respawn delay comes from the spawn table for this level and group count, so
       	// groupsArrived must stay within its row; update only deals again once this delay drops below
       	// zero.
       	spawnTimer = SPAWN_DELAYS[levelRow][groupsArrived];
                    	
    	// A customerInfo row in state 0 is free. With none free, the group is not dealt, although
    	// spawnTimer has already been reloaded and groupsArrived stays the same.
    	for (byte i = 0; i < 12; i++) {   		
    		
    		if (customerInfo[i][2] == 0) {    			
    			index = i;
    			break;
    		}
    		
    	}
    	
    	if (index != -1) {
    		
    		int customerType = requestedType;
 			// This is the size for a requested type; a random deal replaces it below.
 			byte groupSize = SPAWN_GROUP_SIZES[levelRow][groupsArrived];
 			
 			if(requestedType == -1) {

	            // Number of arrivals left before the shuffle pointer wraps; the random swap only happens
	            // when at least two remain.
	            int windowLeft = (shuffleWindow - shufflePos);

	            if (windowLeft > 1) {
		            
	                // nextInt() % n lies between -(n - 1) and n - 1, so Math.abs gives 0 to n - 1;
	                // with windowLeft 3 the offset is 0, 1 or 2.
	                int swapOffset = Math.abs(random.nextInt() % windowLeft);			     	                
		                	               
	                // The first half of the test is true whenever swapOffset is non-zero, so a zero
	                // roll leaves the arrivals as is and reads groupSizes[groupsArrived] directly. The second
	                // half keeps the swap partner inside groupSizes.
	                if(groupsArrived != groupsArrived + swapOffset && groupsArrived + swapOffset < groupSizes.length) {
	                		                      	                    	
	                    	// swaps the arrivals in the list			                    	
	                    	byte swappedSize = groupSizes[groupsArrived + swapOffset]; 
	                    	// Swaps the drawn entry into position groupsArrived so later draws pick
	                    	// from the arrivals still ahead of it, e.g. groupsArrived = 2 and swapOffset = 3
	                    	// exchanges groupSizes[2] and groupSizes[5].
	                    	groupSizes[groupsArrived + swapOffset]  = groupSizes[groupsArrived];
	                    	groupSizes[groupsArrived] = swappedSize;
	                    	groupSize = swappedSize;
	                    	
	                        // groupTypes is swapped with the same two indices so each group size
	                        // stays paired with its customer-type row.
	                        byte swappedType = groupTypes[groupsArrived + swapOffset];

	                        groupTypes[groupsArrived + swapOffset] = groupTypes[groupsArrived];
	                        groupTypes[groupsArrived] = swappedType;
	                        customerType = swappedType;
	                	                    	
	                	} else {
	                		
	                    	// A zero offset keeps the arrival in its place.
	                    	groupSize = groupSizes[groupsArrived];
	                    	customerType = groupTypes[groupsArrived];
	                		
	                }
	                
	            } else {		            	
	            	                
	            	groupSize = groupSizes[groupsArrived];
	            	customerType = groupTypes[groupsArrived];

	            }			            
	                
		            // shufflePos wraps back to 0 on reaching shuffleWindow, keeping shuffleWindow -
		            // shufflePos positive for the next random range.
		            shufflePos++;	                
	                if (shufflePos == shuffleWindow)	                	
	                	shufflePos = 0;
	            }
 			
 			// move to the next group or cycle
	        groupsArrived++;	        	        		    			        	        		
 			
 			// the level's last group can be replaced by a special one
 			if (!tutorialActive && groupsArrived == groupsInLevel && levelTable[levelRow][1] == 1) {
                		  
                customerType = 6;
                groupSize = 1;
 			}
 			
 			// When false, each member's side is rolled below; when true, sides alternate.
 			boolean fixedSides = false;
 			
            // Rows whose two side columns hold the same value are fixed groups: that value
            // becomes the group size and sides alternate instead of being rolled.
            if (CUSTOMER_STATS[customerType][8] == CUSTOMER_STATS[customerType][9]) {
            	
            	fixedSides = true;
            	groupSize = (byte) CUSTOMER_STATS[customerType][8];
            	
            }
			
			// activeCustomers[activeCount] is written before activeCount grows; activeCount must stay
			// under 12 or this store goes past the array.
			activeCustomers[activeCount] = index;							// add the group to the array		
		
			// place the group in the first free slot
			for (byte i = 0; i < 6; i++) {
				
				// Occupied slots are skipped; update deals only while fewer than 5 groups wait, so
				// one of the six slots is free on that path.
				if (queueSlots[i][2] != -1)
					continue;
			
				queueSlots[i][2] = index;									// groups id
				// The group stands at the slot's position and takes the slot's flip flag into
				// column 22 for drawing.
				customerInfo[index][0] = queueSlots[i][0];					// slots position
				customerInfo[index][1] = queueSlots[i][1];
				customerInfo[index][22] = queueSlots[i][3];
				break;
				
			}
			
			// activeCount grows after the store above, so the new group sits at index activeCount
			// - 1.
			activeCount++;
			groupsInQueue++;
            
			// State 1 is waiting in the queue; updateCustomers starts counting from here.
			customerInfo[index][2] = 1;										// group active						
			// Patience starts at 49; seating doubles it to 98, and items given later add 20 up to
			// 99.
			customerInfo[index][12] = 49;
			customerInfo[index][3] = groupSize;							
			// Columns 13, 14 and 17 take their starting counts from CUSTOMER_STATS columns 2, 3
			// and 4 of the type.
			customerInfo[index][13] = CUSTOMER_STATS[customerType][2];
			customerInfo[index][14] = CUSTOMER_STATS[customerType][3];
			customerInfo[index][17] = CUSTOMER_STATS[customerType][4];
			customerInfo[index][20] = 0;
			// The type selects the CUSTOMER_STATS row for every later reload in updateCustomers.
			customerInfo[index][19] = (short) customerType;						// customer type ID
			// -1 means no preferred table; the block below may choose one.
			customerInfo[index][18] = -1;
			
			customerInfo[index][23] = 0;
			customerInfo[index][24] = 0;

			customerInfo[index][15] = 0;
			customerInfo[index][16] = 0;
			
			customerInfo[index][23] = 0;
			customerInfo[index][24] = 0;

            // Column 25 is the eating step timer and column 26 the special-served flag.
            customerInfo[index][25] = 0;
			customerInfo[index][26] = 0;
                 
          // in later levels some groups are aimed at a table of matching size
          if (levelRow > 4 && frameCount % 4 == 0) {
                // About half the time the forward loop runs and keeps the last table of matching
                // size, because each match overwrites; otherwise the reverse loop keeps the first
                // one. With two-seat tables 1 and 4, a group of 2 prefers table 4 or table 1.
                if (random.nextInt() % 2 == 0) {

                    for (byte i = 0; i < 6; i++) {
                        if (groupSize == tableInfo[i][5]) {
                            customerInfo[index][18] = i;
						}
					}

                } else {

                    for (int i = 5; i > -1; i--) {
                        if (groupSize == tableInfo[i][5]) {
                            customerInfo[index][18] = (short) i;
                        }
		            }		
		        }
          }
          
            // At most two members may share a side when sides are rolled.
            int MAX_PER_SIDE = 2;
            byte side0Count = 0;
            byte side1Count = 0;
            
            // define slots for each member
            for(byte i = 0; i < groupSize; i++) {
            	
            	customerInfo[index][4 +i] = CUSTOMER_STATS[customerType][10 + i];	// define member sprite
            	
            	// define side
                if (!fixedSides) {
	                // Each side gets at most MAX_PER_SIDE members; once one side reaches 2, the
	                // remaining members are forced to the other. A group of 4 therefore ends with 2
	                // on each side.
	                if (side0Count < MAX_PER_SIDE && side1Count < MAX_PER_SIDE) {
				
			    // nextInt() % 2 is -1, 0 or 1, and Math.abs turns it into side 0 or 1.
			    byte rolledSide = (byte) Math.abs(random.nextInt() % 2);
			    
			    customerInfo[index][8 + i] = rolledSide;					// mirrored member positions
			    
			    if(rolledSide == 0)
			    	side0Count++;
			    else
			    	side1Count++;
	                        
                    }
	                
	                else if (side0Count >= MAX_PER_SIDE) {
	                	// Once side 0 is full, the rest go to side 1.
	                	customerInfo[index][8 + i] = 1;
	                }
	                
	                else if (side1Count >= MAX_PER_SIDE) {
	                	customerInfo[index][8 + i] = 0;
	                }
	                
                } else {
                	
	                	// Fixed groups alternate: even members sit on side 1 and odd members on
	                	// side 0.
	                	if (i % 2 == 0)
                			customerInfo[index][8 + i] = 1;
                		else
                			customerInfo[index][8 + i] = 0;
                	
                }
			
            }		
		    
		    // a two-member group never keeps both members on the same side
		    if (groupSize == 2) {
		    	// Two members rolled onto the same side move the first member across, so a pair
		    	// always sits apart.
		    	if (side0Count == MAX_PER_SIDE) {
		    		customerInfo[index][8] = 1;		    		
		    		
		    	} else if (side1Count == MAX_PER_SIDE) {
		    		customerInfo[index][8] = 0;
		    		
		    	}		    	
		    } 
		    	    		
			// The current selection is kept while it still points at a group in state 1 or 2;
			// otherwise the group just dealt becomes selected.
			if (activeCustomers[queueCursor] != -1 && (customerInfo[activeCustomers[queueCursor]][2] == 1 || customerInfo[activeCustomers[queueCursor]][2] == 2)) {
				return;
			}
			
			// The newly dealt group becomes the selection.
			queueCursor = (byte) (activeCount - 1);
			return;
 		}
	}


	/**
	 * Resets all per-level state from the tables indexed by level. The tables must have
	 * a row for every value of campaignLevel or freePlayLevel that can reach here.
	 */
	private void initLevel()
	{
		// Logs free memory in kilobytes at each level start.
		Runtime runtime = Runtime.getRuntime();
		long freeMemory = runtime.freeMemory() / 1024L;
		log("Free from init " + freeMemory);

		// Cleared at every level start; only the quit confirmation (state 54) sets it.
		this.saveOnExit = false;

		// The tutorial can stay on only for campaign level 0.
		if (campaignLevel != 0 || this.freePlayMode != 0) {
			this.tutorialActive = false;
		}

		// The campaign (freePlayMode 0) plays campaignLevel; free play plays freePlayLevel.
		int level = this.freePlayMode == 0 ? campaignLevel : this.freePlayLevel;

		startAnim(86, 14336, 10);

		// A fresh round: end flags cleared, rating back to 10 half stars and both target notices
		// ready to run.
		this.ended = false;
		this.endTimer = 0;
		this.ratingHalfStars = 10;
		this.goalNoticeTimer = 0;
		this.expertNoticeTimer = 0;

		// The map and furniture reload only when the world changes; loadedWorld -1 forces a reload
		// after a reset.
		if (currentWorld != loadedWorld) {
			loadedWorld = currentWorld;
			loadCurrentMap();
		}

		// Icons below 83 are raised to 83, the first special dish icon.
		if (specialDishIcon < 83) {
			specialDishIcon = 83;
		}

		this.queuePatienceBonus = 0;

		if (dialogChoice != -1)
		{
			// queuePatienceBonus adds dialogChoice ticks to every queue patience reload in
			// updateCustomers.
			this.queuePatienceBonus = dialogChoice;
			// musicTrack follows dialogChoice with an offset of 2: dialogChoice 0 gives track 2, and no
			// start mode (-1) gives track 1.
			musicTrack = (byte)(2 + dialogChoice);
		}
		else
		{
			musicTrack = 1;
		}

		// Playing a campaign round marks the campaign as started, which the main menu and saves
		// read.
		if (this.freePlayMode == 0) {
			this.campaignStarted = true;
		}

		attackPhase = levelParams[level][6];

		idleCountdown = 100;
		idlePosePlaying = false;

		// Every per-round counter below restarts from the level's table row.
		waveSize = levelParams[level][0];
		activeCount = 0;

		// The first group arrives after 20 ticks.
		spawnTimer = 20;
		groupsInQueue = 0;
		mode = 0;
		queueCursor = 0;
		removalQueueLength = 0;
		bossPhase = 0;
		playerPathLength = 0;
		playerPathStep = 0;
		groupsArrived = 0;
		// The level deals this many groups, from levelParams column 5.
		groupsInLevel = levelParams[level][5];
		tutorialStage = 0;
		comboLength = 0;
		lastComboAction = 0;
		helperPathLength = 0;
		helperPathStep = 0;
		customersPresent = 0;
		tablesInUse = 0;
		servedCount = 0;
		criticRank = 0;
		messageCode = 0;
		busyCount = 0;

		// Both targets come from levelTargets for the level being played.
		this.goalScore = levelTargets[level][0];
		this.expertScore = levelTargets[level][1];

		cameraY = (byte)(levelParams[level][2] / 2);
		rangeMid = (byte)(levelParams[level][3] / 2);
		rangeFar = (byte)(levelParams[level][4] / 2);
		fireDelay = 0;
		hudMode = 0;
		cooldown = 0;
		score = 0;
		targetStage = 0;

		// groupSizes and groupTypes refer to the level table rows themselves, so the swaps
		// spawnGroup makes stay in those rows after the round.
		groupSizes = levelGroupSizes[level];

		groupTypes = levelGroupTypes[level];
		shuffleWindow = 0;
		shufflePos = 0;

		// Level 0 resets the campaign total; with the tutorial on, it deals a single group that
		// arrives after 200 ticks.
		if (level == 0)
		{
			totalScore = 0;
			promptY = 190;
			if (tutorialActive)
			{
				groupsInLevel = 1;
				waveSize = 1;
				spawnTimer = 200;
			}
		}

		clearInputBuffer();

		tileMap.setScroll(0, 0);

		// The player starts standing at station 0, on grid row 2, column 3, the same cell
		// planPlayerPath uses for station 0, so a first trip there needs no walk.
		playerInfo[2] = 0;
		playerInfo[0] = stationInfo[0][0];
		playerInfo[1] = stationInfo[0][1];
		playerInfo[3] = 2;
		playerInfo[4] = 3;
		playerInfo[6] = 0;
		playerInfo[8] = 0;
		playerInfo[9] = 0;
		playerInfo[15] = 0;
		playerInfo[16] = 0;
		// The camera follows the start position at once.
		updateCamera();

		// flagData[0] turns on station 2 and its key from level 2, and marks its grid cell below.
		flagData[0] = false;
		if (level >= 2) {
			flagData[0] = true;
		}

		// From level 15 the player uses the fast walker.
		if (level >= 15) {
			playerInfo[15] = 1;
		}

		// Any level of 0 or more turns the helper on.
		if (level >= 0) {
			this.helperActive = true;
		}

		if (playerInfo[15] == 0) {
			setPlayerAnimation(0);
		} else {
			setFastPlayerAnimation(0, false);
		}

		// The helper starts at station 1 on row 0, column 10, the cell planHelperPath uses for
		// target 25, so a trip there from the start needs no walk.
		helperInfo[2] = 0;
		helperInfo[0] = stationInfo[1][0];
		helperInfo[1] = stationInfo[1][1];
		helperInfo[4] = 0;
		helperInfo[5] = 10;
		helperInfo[7] = 0;
		helperInfo[8] = 0;
		// Direction 5 matches no movement case and means standing; path mode 2 is a trip to
		// station 1.
		helperInfo[3] = 5;
		helperInfo[6] = 2;
		setHelperAnimation(0);
		// The helper's table queue starts empty.
		tableQueueWrite = 0;
		tableQueueRead = 0;

		tableQueue[0] = -1;

		for (int i = 0; i < 12; i++)
		{
			// Every group row is freed and the removal queue cleared.
			customerInfo[i][2] = 0;
			activeCustomers[i] = -1;
			removalQueue[i * 2] = -1;
			removalQueue[i * 2 + 1] = -1;
		}

		for (int i = 0; i < 12; i++)
		{
			// Only the value of each popup is set to -1, which marks it free.
			scorePopups[i * 4] = -1;
		}

		for (int i = 0; i < 8; i++)
		{
			tableQueue[i] = -1;
		}

		for (int i = 0; i < 6; i++)
		{
			// Every queue slot starts empty.
			queueSlots[i][2] = -1;
		}

		// The rows are copied from gridTemplate, so the markers written below last for this level
		// only.
		for (int i = 0; i < 8; i++)
		{
			System.arraycopy(gridTemplate[i], 0, pathGrid[i], 0, 12);
		}

		if (flagData[0]) {
			// The grid cell at row 2, column 1 gets a value other than -1 while station 2 is
			// enabled.
			pathGrid[2][1] = 2;
		}

		// Horizontal midpoint of the first two table positions. With x values 40 and 200, corridorX is
		// 40 + 80 = 120.
		corridorX = (short) (tablePositions[0][0] + (tablePositions[1][0] - tablePositions[0][0]) / 2);

		// grid cell that receives the next table marker
		byte row = 4;
		int col = 2;
		// shuffleWindow takes the level's table count, the same number that decides the layout
		// offset below.
		this.shuffleWindow = levelSeating[level][0];

		// Layouts with fewer than 5 tables are pushed 20 pixels lower.
		int yOffset = levelSeating[level][0] < 5 ? 20 : 0;
		int j = 0;
		for (byte i = 0; i < 6; i++)
		{
			// Six rows of tablePositions are read whether or not the map placed six tables.
			tableInfo[i][0] = tablePositions[j + i][0];
			tableInfo[i][1] = (short) (tablePositions[j + i][1] + yOffset);

			tableInfo[i][2] = 1;
			tableInfo[i][3] = 0;
			// Seat counts come from levelSeating columns 1 to 6; -1 means the table is not used.
			tableInfo[i][5] = levelSeating[level][i + 1];
			// A used table marks its cell with the table index, both side cells with -50 and the
			// three cells below with 56. An empty table (-1) clears the same cells to -1 and makes
			// the table inactive.
			if (levelSeating[level][i + 1] != -1)
			{
				pathGrid[row][col] = i;
				pathGrid[row][col + 1] = -50;
				pathGrid[row][col - 1] = -50;
				if (row < pathGrid.length - 1)
				{
					pathGrid[row + 1][col] = 56;
					pathGrid[row + 1][col + 1] = 56;
					pathGrid[row + 1][col - 1] = 56;
				}
			}
			else
			{
				pathGrid[row][col] = -1;
				pathGrid[row][col + 1] = -1;
				pathGrid[row][col - 1] = -1;
				if (row < pathGrid.length - 1)
				{
					pathGrid[row + 1][col] = -1;
					pathGrid[row + 1][col + 1] = -1;
					pathGrid[row + 1][col - 1] = -1;
				}
			}
			// Cells move across a row by 7, or 5 on row 6, and wrap to the next table row at
			// column 11: tables 0 and 1 land at row 4 columns 2 and 9, tables 2 and 3 at row 6
			// columns 3 and 8, tables 4 and 5 at row 8 columns 2 and 9. On row 8 the test against
			// pathGrid.length - 1 skips the cells below.
			col += row == 6 ? 5 : 7;

			if (col >= 11)
			{
				row += 2;
				col = row == 6 ? 3 : 2;
			}
			if (levelSeating[level][i + 1] == -1) {
				tableInfo[i][2] = 0;
			}
		}

		for (int i = 0; i < 6; i++) {
			// Orders of the previous round are cleared.
			orderInfo[i][0] = 0;
		}

		for (int i = 0; i < 4; i++) {
			stationInfo[i][2] = 0;
		}

		// Station 2 starts busy, with a count of 75 that drawStage counts down before it can be
		// used.
		stationInfo[2][2] = 2;
		stationInfo[2][3] = 75;
		this.tutorialMessage = -1;

		// Slot 75 shows the money panel animation for stage 0.
		startAnim(75, 5121, 2);

		this.gameOver = true;
	}


	/**
	 * Does nothing while bufferEmpty is set, so repeated resets cost nothing until pollInput has accepted
	 * a key.
	 */
	private void clearInputBuffer()
	{
		if (bufferEmpty)
		{
			return;
		}

		// Both cursors return to 0 and the wrap flag is cleared, so the buffer is empty again.
		this.bufferHead = 0;
		this.bufferTail = 0;

		this.bufferWrapped = false;

		this.bufferEmpty = true;

		for (byte b = 0; b < inputBuffer.length; b++) {
			this.inputBuffer[b] = 0;
		}
	}


	// inputBuffer is a ring buffer; bufferWrapped marks that the head has wrapped around
	private void pollInput()
	{

		// New keys are appended only while the head is inside the array.
		if (this.bufferHead < inputBuffer.length)
		{
			boolean accepted = false;
			// After a wrap, the head meeting the tail means the buffer is full, so the press is
			// dropped.
			if (bufferWrapped && bufferHead == bufferTail)
				return;
			if (acceptInput())
			{
				bufferEmpty = false;

				accepted = true;
			}
			if (accepted) {
				// The key is stored at the head and the head moves on.
				this.inputBuffer[this.bufferHead++] = readKey();
			}
		}

		// The head wraps to 0 only once the tail has moved; with the tail still at 0 the buffer
		// stays full until a command is consumed.
		if (this.bufferHead >= inputBuffer.length && this.bufferTail > 0)
		{
			this.bufferWrapped = true;
			this.bufferHead = 0;
		}
	}


	private int readInput()
	{
		// Peeks at the oldest command without consuming it; 0 is an empty slot.
		int key = this.inputBuffer[this.bufferTail];
		this.lastInput = key;
		return key;
	}


	/**
	 * Slots are zeroed as they are consumed. When the tail wraps back to 0, the head is in front
	 * of it again, so bufferWrapped is released.
	 */
	private void advanceInput()
	{
		this.inputBuffer[this.bufferTail] = 0;

		if (++this.bufferTail >= this.inputBuffer.length)
		{
			this.bufferTail = 0;

			this.bufferWrapped = false;
		}
	}


	/**
	 * Accepts a press only from a used table under the cursor (tableInfo[cursorSlot][2] != 0) or from
	 * keys 18, 3 or 10. Key 10 counts only when flagData[0] is set, which initLevel does from
	 * level 2 upward.
	 */
	private boolean acceptInput()
	{
		boolean keyAccepted = false;

		// pressedTable also reads the buffered command, so a table already queued counts as
		// accepted again.
		byte table = pressedTable();
		if (table != -1 && this.tableInfo[table][2] != 0)
		{
			keyAccepted = true;
			this.lastKey = readKey();
		}
		else if (isKeyDown((byte)18))
		{
			this.lastKey = readKey();
			keyAccepted = true;
		}
		else if (isKeyDown((byte)3))
		{
			this.lastKey = readKey();
			keyAccepted = true;
		}
		else if (isKeyDown((byte)10) && this.flagData[0])
		{
			this.lastKey = readKey();
			keyAccepted = true;
		}

		// ignore a key already stored twice in a row
		if (keyAccepted)
		{
			// Without a wrap, the two entries before the head are compared: head 3 with slots 1
			// and 2 both equal to the new key rejects it, so at most two equal commands queue in a
			// row.
			if ((!bufferWrapped && bufferHead > 1 && inputBuffer[bufferHead - 1] == lastKey && inputBuffer[bufferHead - 2] == lastKey))
			{
				keyAccepted = false;
			}
			else if (bufferWrapped)
			{
				// (head + 14) % 15 and (head + 13) % 15 are the two slots before the head in the
				// ring; with head 0 they are 14 and 13.
				int i = (bufferHead + 14) % 15;
				int j = (bufferHead + 13) % 15;
				if (inputBuffer[i] == lastKey && inputBuffer[j] == lastKey)
				{
					keyAccepted = false;
				}
			}
		}

		return keyAccepted;
	}


	/**
	 * Draws one group's parts, its health bar and its state overlays. Nothing is drawn while no
	 * groups are active.
	 */
	private void drawSeatedGroup(Graphics g, int groupId)
	{
		short spriteIndex = 0;

		if (activeCount < 1) {
			return;
		}

		drawIndex = groupId;
		short groupState = customerInfo[drawIndex][2];
		boolean updated = false;

		// A changed state awards the speed bonus once for the state just left and restarts the
		// part animations below.
		if (groupState != customerInfo[drawIndex][16])
		{

			awardSpeedBonus(drawIndex);


			customerInfo[groupId][16] = groupState;
			updated = true;
		}
		boolean animatePerPart = false;

		// Types 1, 3 and 6 give every part its own animation slot.
		if (customerInfo[drawIndex][19] == 3 || customerInfo[drawIndex][19] == 1 || customerInfo[drawIndex][19] == 6) {

			animatePerPart = true;
		}

		short count = this.customerInfo[drawIndex][3];
		byte side0Count = 0;
		byte side1Count = 0;
		byte nextOffset0 = 3;
		byte nextOffset1 = 1;
		// Each group owns four animation slots starting at 4 + 4 * id, so ids 0 to 11 use slots 4
		// to 51.
		int actorId = drawIndex * 4;

		// With fewer than 3 parts, a 4-seat table moves both groups to their alternate offsets.
		// With exactly 3 parts, only a group holding a single part does.
		if (count < 3) {

			// Column 18 must hold the group's table; render calls this method only for tables in
			// state 2.
			if (this.tableInfo[this.customerInfo[drawIndex][18]][5] == 4) {
				nextOffset0 = 7;
				nextOffset1 = 5;
			}

		} else if (count == 3) {
			for (byte c = 0; c < count; c++) {
				if (this.customerInfo[drawIndex][8 + c] == 0) {
					side0Count++; continue;
				}
				side1Count++;
			}

			if (side0Count == 1) {
				nextOffset0 = 7;
			}
			if (side1Count == 1) {
				nextOffset1 = 5;
			}
		}
		short spriteSetIndex = 0;

		for (byte k = 0; k < count; k++) {

			// Types 1, 3 and 6 animate every part separately. Other types reuse the first part's
			// animation set and sprite index for all parts, picking the customer sprite array by part number.
			if (animatePerPart || k == 0) {

				spriteSetIndex = k;
				spriteIndex = this.customerInfo[drawIndex][4 + k];

				// Column 0 of the part's row is the frame set animated in the part's slot.
				short startFrame = this.partOffsets[spriteIndex][0];

				if (updated) {
					// Column 21 selects the animation matching the group's current state.
					startCustomerAnim(4 + actorId + spriteSetIndex, startFrame, this.customerInfo[drawIndex][21]);
				}


				advanceAnim(4 + actorId + spriteSetIndex, this.elapsedTicks);
			}


			// The first part of each group uses the group's starting offset index, and later parts
			// use 7 (group 0) or 5 (group 1). Group-0 parts are drawn with flag 2, and their attention
			// overlay is shifted 3 pixels left.
			byte mirrorFlag = 0;
			byte offIdx = 0;
			if (this.customerInfo[drawIndex][8 + k] == 0) {
				mirrorFlag = 2;
				offIdx = nextOffset0;
				nextOffset0 = 7;
			} else {

				offIdx = nextOffset1;
				nextOffset1 = 5;
			}
			// Per-part types draw every part from customerSprites; the others pick the member
			// array by part number below.
			if (animatePerPart) {
				drawSpriteFrame(g, customerSprites[spriteIndex], 4 + actorId + spriteSetIndex, this.customerInfo[drawIndex][0] + this.partOffsets[spriteIndex][offIdx] - this.viewX, customerInfo[drawIndex][1] + this.partOffsets[spriteIndex][offIdx + 1] - this.viewY, mirrorFlag);
			} else {


				switch (k) {
					case 0:
					case 3:

						drawSpriteFrame(g, customerSprites[spriteIndex], 4 + actorId + spriteSetIndex, this.customerInfo[drawIndex][0] + this.partOffsets[spriteIndex][offIdx] - this.viewX, customerInfo[drawIndex][1] + this.partOffsets[spriteIndex][offIdx + 1] - this.viewY, mirrorFlag);
						break;

					case 1:

						drawSpriteFrame(g, secondMemberSprites[spriteIndex], 4 + actorId + spriteSetIndex, this.customerInfo[drawIndex][0] + this.partOffsets[spriteIndex][offIdx] - this.viewX, customerInfo[drawIndex][1] + this.partOffsets[spriteIndex][offIdx + 1] - this.viewY, mirrorFlag);
						break;

					case 2:

						drawSpriteFrame(g, thirdMemberSprites[spriteIndex], 4 + actorId + spriteSetIndex, this.customerInfo[drawIndex][0] + this.partOffsets[spriteIndex][offIdx] - this.viewX, customerInfo[drawIndex][1] + this.partOffsets[spriteIndex][offIdx + 1] - this.viewY, mirrorFlag);
						break;
				}
			}
			// Parts on side 0 shift their state 12 overlay 3 pixels left.
			byte coinShift = 0;
			if (mirrorFlag != 0) {
				coinShift = 3;
			}

			// State 12 draws the attention overlay, animated in slot 83, over each part.
			if (groupState == 12) {
				drawSpriteFrame(g, this.attentionSprites, 83, this.customerInfo[drawIndex][0] + this.partOffsets[spriteIndex][offIdx] - coinShift - this.viewX, customerInfo[drawIndex][1] + this.partOffsets[spriteIndex][offIdx + 1] - this.viewY, 0);
			}
		}

		// The bar shows one segment per 20 points of patience, 9 pixels apart: backgrounds (frame
		// 13) first, then fills (frame 14) clipped to numSegments * 9 + residual pixels, where
		// residual is half the remaining points. Patience 57 gives 2 segments, residual 8 and a
		// clip width of 26.
		int groupTable = customerInfo[groupId][18];




		int offset = tableInfo[groupTable][5] == 2 ? twoSeatTableHeight - 5 : fourSeatTableHeight - 10;
		int pointsPerSegment = 20;
		int numSegments = customerInfo[groupId][12] / pointsPerSegment;
		int residual = customerInfo[groupId][12] % pointsPerSegment / 2;
		int x = customerInfo[groupId][0] - 10 - this.viewX;

		for (byte k = 0; k < numSegments + 1; k++) {

			if (k == numSegments) {

				// The partial background is drawn only when column 27 already equals the patience;
				// after a change, the fill loop updates column 27 and the partial appears from the
				// next frame.
				if (customerInfo[groupId][27] == customerInfo[groupId][12]) {
					this.iconSprites[13].drawFrame(g, x + k * 9, customerInfo[groupId][1] + offset - this.viewY, 0);
				}
			} else {
				this.iconSprites[13].drawFrame(g, x + k * 9, customerInfo[groupId][1] + offset - this.viewY, 0);
			}
		}
		g.setClip(x, customerInfo[groupId][1] - this.viewY, numSegments * 9 + residual, 100);
		for (byte k = 0; k < numSegments + 1; k++) {

			if (k == numSegments) {

				if (customerInfo[groupId][27] == customerInfo[groupId][12]) {
					this.iconSprites[14].drawFrame(g, x + k * 9, customerInfo[groupId][1] + offset - this.viewY, 0);
				} else if (customerInfo[groupId][27] != customerInfo[groupId][12]) {
					customerInfo[groupId][27] = customerInfo[groupId][12];
				}
			} else {

				this.iconSprites[14].drawFrame(g, x + k * 9, customerInfo[groupId][1] + offset - this.viewY, 0);
			}
		}
		// The clip returns to the full 240 by 320 screen.
		g.setClip(0, 0, 240, 320);

		if (groupState == 20) {
			// Even tables put the special dish bubble to the left of the table and odd tables put it to the
			// right, mirrored with flag 2.
			if (groupTable % 2 == 0) {
				this.iconSprites[95].drawFrame(g, this.tableInfo[groupTable][0] - 55 - this.viewX, this.tableInfo[groupTable][1] - this.bubbleOffsetY - this.viewY, 0);
				this.iconSprites[this.specialDishIcon].drawFrame(g, this.tableInfo[groupTable][0] - 50 - this.viewX, this.tableInfo[groupTable][1] - this.bubbleIconOffsetY - (this.iconSprites[this.specialDishIcon]).originY - this.viewY, 0);
			}
			else {

				this.iconSprites[95].drawFrame(g, this.tableInfo[groupTable][0] + 55 - this.viewX, this.tableInfo[groupTable][1] - this.bubbleOffsetY - this.viewY, 2);
				this.iconSprites[this.specialDishIcon].drawFrame(g, this.tableInfo[groupTable][0] + 50 - 15 - this.viewX, this.tableInfo[groupTable][1] - this.bubbleIconOffsetY - (this.iconSprites[this.specialDishIcon]).originY - this.viewY, 0);
			}
		} else if (groupState == 16) {

			// Slot 88 + table plays the leaving effect started by updateCustomers.
			advanceAnim(88 + groupTable, this.elapsedTicks);
			drawSpriteFrame(g, effectSprites, 88 + groupTable, this.customerInfo[drawIndex][0] - this.viewX, customerInfo[drawIndex][1] - this.viewY, 0);
		}



		// These are waiting states in which updateCustomers also sets tableWaiting, and the table
		// marker is drawn over the group.
		if (groupState == 5 || groupState == 6 || groupState == 7 || groupState == 13 || groupState == 14 || groupState == 15) {

			// Two-seat tables use drawOffsets pair 13/14 and four-seat tables pair 15/16.
			int offsetIndex = this.tableInfo[groupTable][5] == 2 ? 13 : 15;
			this.iconSprites[30 + groupTable].drawFrame(g, this.tableInfo[groupTable][0] + this.drawOffsets[offsetIndex] - this.viewX, this.tableInfo[groupTable][1] + this.drawOffsets[offsetIndex + 1] - this.viewY, 0);

		}
	}


	/**
	 * Scores a finished state by how long the group waited in [24]: 10, 6 or 4 points per part, or
	 * nothing past the last limit. For example, in state 5 a wait of 250 is under 350, so it earns
	 * 6, and 3 parts make 18. A move into a follow-up state (5 to 6 or 7, 8 to 9, 13 to 14 or 15)
	 * scores nothing. Unlisted states keep all limits at 0 and never score.
	 */
	private void awardSpeedBonus(int groupId) {
		short finishedState = this.customerInfo[groupId][16];
		short currentState = this.customerInfo[groupId][2];
		// Column 24 counts the ticks spent in the state that just ended.
		short idleTimer = this.customerInfo[groupId][24];

		int fastLimit = 0;
		int midLimit = 0;
		int slowLimit = 0;

		switch (finishedState) {
			case 1:
				fastLimit = 175;
				midLimit = 300;
				slowLimit = 1650;
				break;

			case 5:
				if (currentState == 6 || currentState == 7)
					return;
				fastLimit = 200;
				midLimit = 350;
				slowLimit = 1700;
				break;

			case 8:
				if (currentState == 9)
					return;
				fastLimit = 550;
				midLimit = 650;
				slowLimit = 1950;
				break;

			case 13:
				if (currentState == 14 || currentState == 15)
					return;
				fastLimit = 175;
				midLimit = 200;
				slowLimit = 1850;
				break;
		}

		int value = 0;
		if (idleTimer < fastLimit)
			value = 10;
		else if (idleTimer < midLimit) {
			value = 6;
		} else if (idleTimer < slowLimit) {
			value = 4;
		}

		if (value > 0) {
			// The points are multiplied by the group size and shown as a world popup 5 pixels
			// below the group.
			value *= this.customerInfo[groupId][3];
			addScorePopup(value, this.customerInfo[groupId][0], this.customerInfo[groupId][1] + 5);
			this.score += value;
		}
	}


	/**
	 * Draws only groups in states below 3, in the order given by activeCustomers. The first activeCount
	 * entries must hold valid group indices.
	 */
	private void drawQueuedGroups(Graphics g) {
		short customerType = 0;
		short startFrame = 0;
		int off = 0;

		if (activeCount < 1) {
			return;
		}

		for (byte i = 0; i < activeCount; i++) {

			int c = activeCustomers[i];
			int base = c * 4;

			short groupState = this.customerInfo[c][2];

			// Only groups still in the queue states 1 and 2 are drawn here; seated groups are
			// drawn with their tables.
			if (groupState < 3) {
				customerType = this.customerInfo[c][19];


				// The queue sprite set comes from CUSTOMER_STATS column 13 of the type, not from
				// the member columns.
				short spriteIndex = CUSTOMER_STATS[customerType][13];

				startFrame = this.partOffsets[spriteIndex][0];

				// A state change picks the starting animation by patience: 13 below 40, otherwise
				// 12.
				if (groupState != this.customerInfo[c][16]) {

					this.customerInfo[c][16] = groupState;
					if (this.customerInfo[c][12] < 40) {
						startCustomerAnim(4 + base, startFrame, 13);
					} else {
						startCustomerAnim(4 + base, startFrame, 12);
					}
				}
				// Below 40 patience, animation 13 is started again on every frame.
				if (this.customerInfo[c][12] < 40) {
					startCustomerAnim(4 + base, startFrame, 13);
				}
				this.ensureCustomerSprites();

				// Column 22, copied from the queue slot, flips the group to face the right way in
				// its slot.
				drawSpriteFrame(g, this.customerSprites[spriteIndex], 4 + base, this.customerInfo[c][0] + queueOffsetX - this.viewX, this.customerInfo[c][1] - this.viewY - off, this.customerInfo[c][22]);

				int flip = 0;
				int markerShift = 0;

				// Only the group at position queueCursor gets the marker and the part-count icon.
				// When [22] is 0, the marker is flipped and the icon moves past it by twice the
				// marker width minus 4.
				if (i == queueCursor) {

					if (this.customerInfo[c][22] == 0) {
						flip = 2;
						markerShift = this.iconSprites[94].width * 2 - 4;
					}
					this.iconSprites[94].drawFrame(g, this.customerInfo[c][0] - this.viewX, this.customerInfo[c][1] - this.viewY - off, flip);
					this.iconSprites[90 + (this.customerInfo[c][3] - 1)].drawFrame(g, this.customerInfo[c][0] + markerShift - this.viewX, this.customerInfo[c][1] - this.viewY - off, 0);
				}


				int offset = 10;
				// The bar starts 10 pixels right of the group, or 30 pixels left when [22] is 0. In
				// that case the 27-pixel step and the (k + 1) * 9 - 10 spacing shift it back by 1
				// pixel per segment.
				if (this.customerInfo[c][22] == 0) {
					offset = -30;
				}

				int pointsPerSegment = 20;
				int barOffsetY = 0;
				// The same bar rule as seated groups: one segment per 20 patience points and half
				// the remainder as extra pixels.
				int numSegments = this.customerInfo[c][12] / pointsPerSegment;
				int residual = this.customerInfo[c][12] % pointsPerSegment / 2;
				int x = this.customerInfo[c][0] + offset - this.viewX;

				if (this.customerInfo[c][22] != 0) {

					for (byte k = 0; k < numSegments + 1; k++) {

						this.iconSprites[13].drawFrame(g, x + k * 9, this.customerInfo[c][1] + barOffsetY - this.viewY - off, 0);
					}
					g.setClip(x, this.customerInfo[c][1] - this.viewY - off, numSegments * 9 + residual, 100);
					for (byte k = 0; k < numSegments + 1; k++) {

						this.iconSprites[14].drawFrame(g, x + k * 9, this.customerInfo[c][1] + barOffsetY - this.viewY - off, 0);
					}
					g.setClip(0, 0, 240, 320);
				}
				else {
					x += 27;

					for (byte k = 0; k < numSegments + 1; k++) {

						this.iconSprites[13].drawFrame(g, x + (k + 1) * 9 - 10, this.customerInfo[c][1] + barOffsetY - this.viewY - off, 0);
					}
					g.setClip(x, this.customerInfo[c][1] - this.viewY - off, numSegments * 9 + residual, 100);
					for (byte k = 0; k < numSegments + 1; k++) {

						this.iconSprites[14].drawFrame(g, x + (k + 1) * 9 - 10, this.customerInfo[c][1] + barOffsetY - this.viewY - off, 0);
					}
					g.setClip(0, 0, 240, 320);
				}
			}
		}
	}


  // Advances every queued customer's state by one tick.
  private void updateCustomers()
  {
    if (activeCount < 1)
    {
      return;
    }
    // First pass: counts busy groups (counter [20] above 9, or state 12) and remembers the last
    // one, and drains one patience point every five ticks from each group in state 12.
    busyCount = 0;
    byte lastBusyCustomer = 0;
    for (byte slot = 0; slot < activeCount; slot++)
    {
      byte customer = activeCustomers[slot];
      // Rows that are empty, or that have [20] at 9 or less and are not in state 12, are skipped.
      if (customerInfo[customer][2] == 0 || customerInfo[customer][20] <= 9 && customerInfo[customer][2] != 12)
      {
        continue;
      }
      busyCount++;
      lastBusyCustomer = customer;
      if (customerInfo[customer][2] != 12)
        continue;
      if (customerInfo[customer][17] <= 0 && customerInfo[customer][12] > 0)
      {
        customerInfo[customer][17] = 5;
        customerInfo[customer][12]--;
      }
      customerInfo[customer][17]--;
    }

    // Customers that leave during this pass are only queued, through queueRemoval. processRemovals
    // runs after the loop, so activeCustomers is never shifted while slot is still indexing it.
    for (byte slot = 0; slot < activeCount; slot++)
    {
      byte customer = activeCustomers[slot];
      short groupState = customerInfo[customer][2];
      if (groupState == 0)
        continue;
      // Every group in a non-empty state counts as present.
      customersPresent++;
      switch (groupState)
      {
        // Waiting in the queue: [24] counts the wait for the speed bonus, and each time [17] runs
        // out it reloads from CUSTOMER_STATS column 4 plus queuePatienceBonus and patience drops
        // by one. Because the test reads the value before the decrement, patience 25 becomes 24,
        // and on the next reload 24 is below 25, so the group turns to state 2 at 23.
        case 1: // '\001'
          customerInfo[customer][24]++;
          if (customerInfo[customer][17]-- < 0)
          {
            customerInfo[customer][17] = (short)(GameData.CUSTOMER_STATS[customerInfo[customer][19]][4] + queuePatienceBonus);
            if (customerInfo[customer][12]-- < 25 && customerInfo[customer][2] == 1)
            {
              customerInfo[customer][2] = 2;
              break;
            }
            if (customerInfo[customer][12] >= 1)
              break;
            // If the leaving customer is the selected slot while mode is 2, the mode is
            // dropped before the slot disappears.
            if (slot == queueCursor && mode == 2)
            {
              mode = 0;
              markSeatableTables();
            }
            // A group leaving the queue costs a half star and 200 points, shown as a screen popup.
            ratingHalfStars--;
            customerInfo[customer][2] = 0;
            // Reason 1 also frees the group's queue slot in processRemovals.
            queueRemoval(slot, (byte)1);
            score -= 200;
            if (score < 0)
              score = 0;
            addScoreText(-200, customerInfo[customer][0], customerInfo[customer][1]);
          }
          continue;

        // The impatient queue state runs the same countdown; the state test above fails here, so
        // it ends only when patience runs out and the group leaves.
        case 2: // '\002'
          customerInfo[customer][24]++;
          if (customerInfo[customer][17]-- < 0)
          {
            customerInfo[customer][17] = (short)(GameData.CUSTOMER_STATS[customerInfo[customer][19]][4] + queuePatienceBonus);
            if (customerInfo[customer][12]-- < 25 && customerInfo[customer][2] == 1)
            {
              customerInfo[customer][2] = 2;
              break;
            }
            if (customerInfo[customer][12] >= 1)
              break;
            if (slot == queueCursor && mode == 2)
            {
              mode = 0;
              markSeatableTables();
            }
            ratingHalfStars--;
            customerInfo[customer][2] = 0;
            queueRemoval(slot, (byte)1);
            score -= 200;
            if (score < 0)
              score = 0;
            addScoreText(-200, customerInfo[customer][0], customerInfo[customer][1]);
          }
          continue;

        // Settling at the table: [15] was set to 10 at seating and the test reads the value before
        // decrementing, so after 12 ticks the group moves to state 4 with [13] loaded from
        // CUSTOMER_STATS column 2.
        case 3: // '\003'
          if (customerInfo[customer][15]-- < 0)
          {
            customerInfo[customer][21] = 1;
            customerInfo[customer][2] = 4;
            customerInfo[customer][13] = GameData.CUSTOMER_STATS[customerInfo[customer][19]][2];
            if (tutorialStage == 0)
            {
              tutorialMessage = 53;
            }
            else if (tutorialStage == 1 && groupsInQueue == 1)
            {
              tutorialMessage = 69;
            }
          }
          continue;

        case 4: // '\004'
          if (customerInfo[customer][13]-- < 0)
          {
            // On level 0, only tutorialStage 0 takes this branch. Otherwise random.nextInt() %
            // 3 is in -2..2, so roughly one tick in three matches. Column 26 being nonzero blocks
            // the branch, which limits it to once per customer.
            byte level = freePlayMode == 0 ? campaignLevel : freePlayLevel;
            if (level == 0 && tutorialStage == 0 && customerInfo[customer][26] == 0
                || level != 0 && random.nextInt() % 3 == 0 && customerInfo[customer][26] == 0)
            {
              customerInfo[customer][2] = 20;
              customerInfo[customer][21] = 2;
              // Column 18 picks the row in orderInfo and tableInfo that belongs to this
              // customer.
              orderInfo[customerInfo[customer][18]][0] = 2;
              orderInfo[customerInfo[customer][18]][2] = -1;
              orderInfo[customerInfo[customer][18]][6] = 0;
              if (tutorialActive)
                orderInfo[customerInfo[customer][18]][3] = 100;
              else
                orderInfo[customerInfo[customer][18]][3] = 75;
              orderInfo[customerInfo[customer][18]][1] = customer;
              customerInfo[customer][15] = 275;
              spawnTimer += 50;
              tutorialMessage = 54;
              continue;
            }
            // Otherwise the group is ready to order: state 18 normally, or 6 or 7 at once when
            // patience is below 40 or 20, without the short state 18 pause.
            customerInfo[customer][2] = 18;
            customerInfo[customer][21] = 2;
            if (customerInfo[customer][12] < 20)
            {
              customerInfo[customer][2] = 7;
              customerInfo[customer][21] = 4;
            }
            else if (customerInfo[customer][12] < 40)
            {
              customerInfo[customer][2] = 6;
              customerInfo[customer][21] = 3;
            }
            customerInfo[customer][15] = 5;
            tutorialMessage = 57;
            // With tutorialStage 1, the sound depends on the combined states of customers 0 and 1, not
            // only this one.
            if (tutorialStage == 1)
              if ((customerInfo[0][2] == 5 || customerInfo[0][2] == 18) && customerInfo[1][2] < 5 || customerInfo[0][2] < 5 && (customerInfo[1][2] == 5 || customerInfo[1][2] == 18))
              {
                tutorialMessage = 70;
              }
              else if ((customerInfo[0][2] == 5 || customerInfo[0][2] == 18) && (customerInfo[1][2] == 5 || customerInfo[1][2] == 18))
              {
                tutorialMessage = 70;
              }
              else if (customerInfo[0][2] > 5 && customerInfo[1][2] == 8 || customerInfo[0][2] == 8 && customerInfo[1][2] > 5)
              {
                tutorialMessage = 71;
              }
            continue;
          }
          continue;

        // Waiting to order: each reload from column 5 lowers patience; below 40 the group turns to
        // 6, and below 20 to 7.
        case 5: // '\005'
          customerInfo[customer][24]++;
          tableWaiting = true;
          activeTable = customerInfo[customer][18];
          if (customerInfo[customer][17]-- < 0)
          {
            customerInfo[customer][17] = GameData.CUSTOMER_STATS[customerInfo[customer][19]][5];
            if (customerInfo[customer][12]-- < 40)
            {
              customerInfo[customer][2] = 6;
              customerInfo[customer][21] = 3;
              if (customerInfo[customer][12] < 20)
              {
                customerInfo[customer][2] = 7;
                customerInfo[customer][21] = 4;
              }
            }
          }
          continue;

        // Same countdown as state 5, continuing from the impatient stage.
        case 6: // '\006'
          tableWaiting = true;
          activeTable = customerInfo[customer][18];
          if (customerInfo[customer][17]-- < 0)
          {
            customerInfo[customer][17] = GameData.CUSTOMER_STATS[customerInfo[customer][19]][5];
            if (customerInfo[customer][12]-- < 20)
            {
              customerInfo[customer][2] = 7;
              customerInfo[customer][21] = 4;
            }
          }
          continue;

        // At patience 0 the group gives up and starts the leaving effect on slot 88 + table. If
        // the special was served ([26] set) the table gets sub-state 2 and [13] 4; otherwise
        // sub-state 0 and [13] 1. Case 16 later turns [13] into the table state.
        case 7: // '\007'
          tableWaiting = true;
          activeTable = customerInfo[customer][18];
          if (customerInfo[customer][17]-- < 0)
          {
            customerInfo[customer][17] = GameData.CUSTOMER_STATS[customerInfo[customer][19]][5];
            if (customerInfo[customer][12]-- < 1)
            {
              if (customerInfo[customer][26] > 0)
              {
                tableInfo[customerInfo[customer][18]][3] = 2;
                customerInfo[customer][13] = 4;
              }
              else
              {
                tableInfo[customerInfo[customer][18]][3] = 0;
                customerInfo[customer][13] = 1;
              }
              customerInfo[customer][15] = 10;
              customerInfo[customer][2] = 16;
              customerInfo[customer][21] = 5;
              startAnim(88 + customerInfo[customer][18], 9217, 0);
            }
          }
          continue;

        // Waiting for food: each reload from column 6 lowers patience; below 40 the group turns to
        // 9.
        case 8: // '\b'
          customerInfo[customer][24]++;
          if (customerInfo[customer][17]-- < 0)
          {
            customerInfo[customer][17] = GameData.CUSTOMER_STATS[customerInfo[customer][19]][6];
            if (customerInfo[customer][12]-- < 40)
            {
              customerInfo[customer][2] = 9;
              customerInfo[customer][21] = 5;
            }
          }
          continue;

        // At patience 0 the group's order is cleared before it leaves, which also empties the hand
        // that held the dish.
        case 9: // '\t'
          if (customerInfo[customer][17]-- < 0)
          {
            customerInfo[customer][17] = GameData.CUSTOMER_STATS[customerInfo[customer][19]][6];
            if (customerInfo[customer][12]-- < 1)
            {
              clearOrder(customer);
              if (customerInfo[customer][26] > 0)
              {
                tableInfo[customerInfo[customer][18]][3] = 2;
                customerInfo[customer][13] = 4;
              }
              else
              {
                tableInfo[customerInfo[customer][18]][3] = 0;
                customerInfo[customer][13] = 1;
              }
              customerInfo[customer][15] = 10;
              customerInfo[customer][2] = 16;
              customerInfo[customer][21] = 5;
              startAnim(88 + customerInfo[customer][18], 9217, 0);
            }
          }
          break;

        // Eating. While another group is busy, this one's step timer [25] is held at 200. Each
        // expiry raises [20], capped at 7 while others are busy; at 7 the group shows state 11,
        // and at 10 it becomes state 12 and raises the alert.
        case 10: // '\n'
        case 11: // '\013'
          if (busyCount > 0 && lastBusyCustomer != customer)
          {
            customerInfo[customer][25] = 200;
          }
          if (customerInfo[customer][25]-- < 0)
          {
            if (busyCount == 0)
            {
              customerInfo[customer][25] = GameData.CUSTOMER_STATS[customerInfo[customer][19]][1];
            }
            else
            {
              customerInfo[customer][25] = (short)(GameData.CUSTOMER_STATS[customerInfo[customer][19]][1] + 150);
            }
            customerInfo[customer][20]++;
            if (busyCount != 0 && customerInfo[customer][20] > 7)
            {
              customerInfo[customer][20] = 7;
            }
            if (customerInfo[customer][20] == 7)
            {
              customerInfo[customer][2] = 11;
              customerInfo[customer][21] = 7;
            }
            if (customerInfo[customer][20] == 10)
            {
              busyCount++;
              if (alertLevel == 0)
                alertLevel = 1;
              customerInfo[customer][25] += 30;
              customerInfo[customer][2] = 12;
              customerInfo[customer][21] = 5;
            }
          }
          // [14] is the eating time; when it runs out the group moves on to paying (state 19, or
          // 14 or 15 with low patience), and the table shows icon base 23 from step 0.
          if (customerInfo[customer][14]-- < 0)
          {
            customerInfo[customer][2] = 19;
            tableInfo[customerInfo[customer][18]][3] = 2;
            tableInfo[customerInfo[customer][18]][12] = 0;
            tableInfo[customerInfo[customer][18]][7] = 23;
            customerInfo[customer][21] = 8;
            customerInfo[customer][24] = 0;
            if (customerInfo[customer][12] < 20)
            {
              customerInfo[customer][2] = 15;
              customerInfo[customer][21] = 10;
            }
            else if (customerInfo[customer][12] < 40)
            {
              customerInfo[customer][2] = 14;
              customerInfo[customer][21] = 9;
            }
            customerInfo[customer][15] = 5;
            if (tutorialStage == 0)
              tutorialMessage = 63;
            else
              tutorialMessage = 75;
          }
          // Every 70 ticks of [14] the table icon step rises, up to 3.
          if (customerInfo[customer][14] % 70 == 0 && tableInfo[customerInfo[customer][18]][12] < 3)
          {
            tableInfo[customerInfo[customer][18]][12]++;
          }
          continue;

        // Each expiry of [25], reloaded with column 1 plus 200, raises [20]; at 13 the group
        // leaves through state 16 and alertLevel becomes 2.
        case 12: // '\f'
          activeTable = customerInfo[customer][18];
          if (customerInfo[customer][25]-- < 0)
          {
            customerInfo[customer][25] = (short)(GameData.CUSTOMER_STATS[customerInfo[customer][19]][1] + 200);
            customerInfo[customer][20]++;
            if (customerInfo[customer][20] >= 13)
            {
              tableInfo[customerInfo[customer][18]][3] = 3;
              customerInfo[customer][13] = 4;
              tableInfo[customerInfo[customer][18]][12] = 0;
              alertLevel = 2;
              customerInfo[customer][15] = 10;
              customerInfo[customer][2] = 16;
              customerInfo[customer][21] = 5;
              startAnim(88 + customerInfo[customer][18], 9217, 0);
            }
          }
          continue;

        // Waiting to pay: each reload from column 7 lowers patience; below 40 the group turns to
        // 14 and below 20 to 15.
        case 13: // '\r'
          activeTable = customerInfo[customer][18];
          customerInfo[customer][24]++;
          tableWaiting = true;
          if (customerInfo[customer][17]-- < 0)
          {
            customerInfo[customer][17] = GameData.CUSTOMER_STATS[customerInfo[customer][19]][7];
            if (customerInfo[customer][12]-- < 40)
            {
              customerInfo[customer][2] = 14;
              customerInfo[customer][21] = 9;
            }
          }
          continue;

        case 14: // '\016'
          activeTable = customerInfo[customer][18];
          tableWaiting = true;
          if (customerInfo[customer][17]-- < 0)
          {
            customerInfo[customer][17] = GameData.CUSTOMER_STATS[customerInfo[customer][19]][7];
            if (customerInfo[customer][12]-- < 20)
            {
              customerInfo[customer][2] = 15;
              customerInfo[customer][21] = 10;
            }
          }
          continue;

        case 15: // '\017'
          activeTable = customerInfo[customer][18];
          tableWaiting = true;
          if (customerInfo[customer][17]-- < 0)
          {
            customerInfo[customer][17] = GameData.CUSTOMER_STATS[customerInfo[customer][19]][7];
            if (customerInfo[customer][12]-- < 1)
            {
              tableInfo[customerInfo[customer][18]][3] = 3;
              customerInfo[customer][13] = 4;
              tableInfo[customerInfo[customer][18]][12] = 0;
              customerInfo[customer][15] = 10;
              customerInfo[customer][2] = 16;
              customerInfo[customer][21] = 5;
              startAnim(88 + customerInfo[customer][18], 9217, 0);
            }
          }
          continue;

        case 16: // '\020'
          if (customerInfo[customer][15]-- < 0)
          {
            customerInfo[customer][2] = 0;
            queueRemoval(slot, (byte)2);
            // Column 13 becomes the table state: 1 frees the table and 4 leaves it for the helper.
            tableInfo[customerInfo[customer][18]][2] = customerInfo[customer][13];
            // A customer that still has column 12 left is removed without a penalty. Only an
            // exhausted one costs 200 and decrements ratingHalfStars.
            if (customerInfo[customer][12] > 0)
            {
              tableInfo[customerInfo[customer][18]][3] = 3;
              tableInfo[customerInfo[customer][18]][2] = 4;
              tableInfo[customerInfo[customer][18]][12] = 0;
              continue;
            }
            score -= 200;
            if (score < 0)
              score = 0;
            ratingHalfStars--;
            addScorePopup(-200, customerInfo[customer][0], customerInfo[customer][1]);
            // A table not left free is queued for the helper.
            if (tableInfo[customerInfo[customer][18]][2] != 1)
            {
              enqueue(customerInfo[customer][18]);
            }
          }
          continue;

        // Paid and leaving: after [15] runs out the row is freed and the table waits for the
        // helper. A type 6 group first records criticRank and is re-typed to 4, so processRemovals
        // does not take the type 6 half star.
        case 17: // '\021'
          if (customerInfo[customer][15]-- < 0)
          {
            if (customerInfo[customer][19] == 6)
            {
              updateRank(customer);
              customerInfo[customer][19] = 4;
            }
            customerInfo[customer][2] = 0;
            tableInfo[customerInfo[customer][18]][3] = 3;
            tableInfo[customerInfo[customer][18]][2] = 4;
            tableInfo[customerInfo[customer][18]][12] = 0;
            queueRemoval(slot, (byte)2);
          }
          continue;

        // A short pause before state 5; [24] restarts so the speed bonus measures the order wait
        // from here.
        case 18: // '\022'
          if (customerInfo[customer][15]-- < 0)
          {
            customerInfo[customer][24] = 0;
            customerInfo[customer][2] = 5;
            customerInfo[customer][17] = GameData.CUSTOMER_STATS[customerInfo[customer][19]][5];
          }
          continue;

        // A short pause before state 13, which reloads from column 7 and resets the table icon
        // step.
        case 19: // '\023'
          tableWaiting = true;
          if (customerInfo[customer][15]-- < 0)
          {
            customerInfo[customer][2] = 13;
            customerInfo[customer][17] = GameData.CUSTOMER_STATS[customerInfo[customer][19]][7];
            tableInfo[customerInfo[customer][18]][12] = 0;
            tableInfo[customerInfo[customer][18]][7] = 23;
            tableInfo[customerInfo[customer][18]][12] = 0;
          }
          continue;

        // The special order had [15] = 275 ticks; if it runs out first, the order is cleared, [26]
        // marks the special as used and the group returns to state 4 with [13] 40.
        case 20: // '\024'
          if (customerInfo[customer][15]-- < 0)
          {
            clearOrder(customer);
            customerInfo[customer][26] = 1;
            customerInfo[customer][21] = 1;
            customerInfo[customer][2] = 4;
            customerInfo[customer][13] = 40;
            customerInfo[customer][24] = 0;
            tutorialMessage = 78;
          }
          continue;
      }
    }

    processRemovals();
  }


  // Pays out for a customer; the base value drops as the customer's counter runs low.
  private void collectPayment(int customer)
  {
    int patience = customerInfo[customer][12];
    int multiplier = customerInfo[customer][3];
    short row[] = customerInfo[customer];
    int penaltyLevel = 0;
    int payment = 0;
    short type = row[19];
    // Patience bands: above 80 is level 0, 61 to 80 level 1, 41 to 60 level 2, 21 to 40 level 3,
    // and 20 or less level 10. For a type whose column 14 is 50 and column 15 is 10, patience 55
    // pays (50 - 20) times the size plus the tip.
    if (patience > 80)
      penaltyLevel = 0;
    else if (patience > 60)
      penaltyLevel = 1;
    else if (patience > 40)
      penaltyLevel = 2;
    else if (patience > 20)
      penaltyLevel = 3;
    else
      penaltyLevel = 10;
    int baseValue = GameData.CUSTOMER_STATS[type][14] - penaltyLevel * GameData.CUSTOMER_STATS[type][15];
    // A zero or negative base pays only tipAmount, with no multiplier.
    if (baseValue > 0)
    {
      payment = baseValue * multiplier + tipAmount;
      addScorePopup(payment, customerInfo[customer][0], customerInfo[customer][1] + 20);
      score += payment;
    }
    else
    {
      addScorePopup(tipAmount, customerInfo[customer][0], customerInfo[customer][1] + 20);
      score += tipAmount;
    }
  }


  /**
   * Entries are stored as (slot, reason) pairs in a 24-byte array, which holds up to 12 removals
   * before processRemovals resets removalQueueLength.
   */
  private void queueRemoval(byte slot, byte reason)
  {
    // Each removal adds two bytes, so removalQueueLength stays even.
    removalQueue[removalQueueLength++] = slot;
    removalQueue[removalQueueLength++] = reason;
  }


  // Removes the queued slots, the last queued first so the slots still to go keep their index,
  // and shifts the rest of the queue down.
  private void processRemovals()
  {
    // freePlayMode chooses whether the spawn delay is read from the levelParams row for freePlayLevel or
    // for campaignLevel.
    byte level = freePlayMode == 0 ? campaignLevel : freePlayLevel;
    for (byte entry = (byte) (removalQueueLength - 2); entry >= 0; entry -= 2)
    {
      // Entries marked -1 are skipped.
      if (removalQueue[entry] == -1)
        continue;
      // The removed id is kept so its slot and type can still be checked after the list shifts.
      byte removed = activeCustomers[removalQueue[entry]];
      activeCustomers[removalQueue[entry]] = -1;
      // Reason 1 is a customer who left unserved. It also frees the queueSlots entry holding that
      // customer and reselects the first slot.
      if (removalQueue[entry + 1] == 1)
      {
        for (byte cell = 0; cell < 6; cell++)
        {
          if (queueSlots[cell][2] != removed)
            continue;
          queueSlots[cell][2] = -1;
          break;
        }

        selectFirstQueuedGroup();
        if (mode == 2)
          markSeatableTables();
      }
      // The selected customer is remembered by value before the shift, so queueCursor keeps
      // pointing at the same customer after the slots move down.
      byte selected = activeCustomers[queueCursor];
      // Entries after the removed one move down by one, so the list keeps its arrival order.
      for (int index = removalQueue[entry]; index < activeCount; index++)
      {
        activeCustomers[index] = activeCustomers[index + 1];
        if (selected == activeCustomers[index + 1])
          queueCursor = (byte)index;
      }

      activeCount--;
      if (removalQueue[entry + 1] == 1)
      {
        groupsInQueue--;
        spawnTimer = 125;
        // After a reason 1 removal the next spawn waits 125 ticks, or 1200 when groupsArrived is a
        // multiple of the level's column 0.
        if (groupsArrived % GameData.levelParams[level][0] == 0)
          spawnTimer = 1200;
      }
      // Both bytes of the pair are marked -1 once applied.
      removalQueue[entry] = -1;
      removalQueue[entry + 1] = -1;
      if (removed != -1 && customerInfo[removed][19] == 6)
      {
        ratingHalfStars--;
        log(" LEVEL OVER CUSTOMER_TYPE_CRITIC removed from queue ");
      }
    }
    // The queue is empty for the next updateCustomers pass.
    removalQueueLength = 0;
  }


  private void startCustomerAnim(int animSlot, int frameSetId, int animIndex)
  {
    startAnim(animSlot, frameSetId, animIndex);
  }


  private void updateRank(int customer)
  {
    // Integer division by 20 gives 0 to 4, and patience above 85 gives 5; patience 70 gives 3 and
    // 90 gives 5.
    criticRank = (byte)(customerInfo[customer][12] / 20);
    if (customerInfo[customer][12] > 85)
      criticRank = 5;
  }


  // Moves the walker along its waypoints and picks its next target.
  private void updateHelper()
  {
    // Slot 1 is the helper's walk animation.
    advanceAnim(1, elapsedTicks);
    byte startWaypoint = helperPathStep;
    int walkFrame = 0;
    // The helper moves 4 pixels per tick along a waypoint segment.
    int step = 4;
    switch (helperInfo[2])
    {
      case 0: // '\0'
      {
        // State 0 is idle: the next queued table is taken first.
        byte next = dequeue();
        if (next != -1)
        {
          if (planHelperPath(next))
            setHelperAnimation(helperInfo[3]);
          break;
        }
        // With nothing queued, the first table in state 4 is queued and taken on the next tick.
        for (byte table = 0; table < 6; table++)
        {
          if (tableInfo[table][2] == 0 || tableInfo[table][2] != 4)
            continue;
          enqueue(table);
          break;
        }

        break;
      }

      case 2: // '\002'
        // The walker pauses while helperInfo[11] goes from 0 to 5, and plans on the seventh call.
        if (helperInfo[11]++ > 5)
        {
          boolean planned;
          // With both hands full (helperInfo 7 and 8), the walker always heads for target 25 and
          // does not take the next queued table.
          if (helperInfo[7] != 0 && helperInfo[8] != 0)
          {
            planned = planHelperPath(25);
          }
          else
          {
            byte next = dequeue();
            if (next == -1)
            {
              planned = planHelperPath(25);
            }
            else
            {
              planned = planHelperPath(next);
            }
          }
          if (planned)
          {
            setHelperAnimation(helperInfo[3]);
          }
        }
        break;

      // State 3 is walking, in the direction held in helperInfo[3].
      case 3: // '\003'
        switch (helperInfo[3])
        {
          case 1: // '\001'
            helperInfo[1] -= step;
            if (helperInfo[1] <= helperPath[helperPathStep][1])
            {
              // The position snaps to the waypoint so a 4-pixel step never overshoots it.
              // helperPathStep then moves on to the next waypoint.
              helperInfo[1] = helperPath[helperPathStep][1];
              helperPathStep++;
            }
            break;

          case 2: // '\002'
            helperInfo[1] += step;
            if (helperInfo[1] >= helperPath[helperPathStep][1])
            {
              helperInfo[1] = helperPath[helperPathStep][1];
              helperPathStep++;
            }
            break;

          case 3: // '\003'
            helperInfo[0] -= step;
            if (helperInfo[0] <= helperPath[helperPathStep][0])
            {
              helperInfo[0] = helperPath[helperPathStep][0];
              helperPathStep++;
            }
            break;

          case 4: // '\004'
            // Walking right empty-handed draws the sprite mirrored with flag 2.
            if (helperInfo[7] == 0 && helperInfo[8] == 0)
              walkFrame = 2;
            helperInfo[0] += step;
            if (helperInfo[0] >= helperPath[helperPathStep][0])
            {
              helperInfo[0] = helperPath[helperPathStep][0];
              helperPathStep++;
            }
            break;
        }
        if (startWaypoint != helperPathStep)
        {
          // helperPathStep indexes helperPath and helperPathLength holds the number of waypoints, so reaching
          // helperPathLength means the walk has ended.
          if (helperPathStep < helperPathLength)
          {
            helperInfo[3] = helperPath[helperPathStep][2];
            setHelperAnimation(helperInfo[3]);
          }
          else
          {
            // Mode 2 is an arrival that empties both hands. Any other arrival makes the walker
            // wait in state 2 and try to pick up at table helperInfo[9].
            if (helperInfo[6] == 2)
            {
              helperInfo[7] = 0;
              helperInfo[8] = 0;
              if (tutorialStage == 0)
              {
                tutorialMessage = 66;
              }
              if (tutorialStage == 1 && tableInfo[0][2] == 1 && tableInfo[1][2] == 1)
              {
                tutorialMessage = 77;
              }
              helperInfo[2] = 0;
            }
            else
            {
              helperInfo[2] = 2;
              helperInfo[11] = 0;
              short table = helperInfo[9];
              // A pickup needs the table marked for it: sub-state 3 or 2, or table state 4;
              // otherwise the helper waits in state 2 empty-handed.
              if (tableInfo[table][3] == 3 || tableInfo[table][3] == 2 || tableInfo[table][2] == 4)
              {
                // The item goes into the first free hand, which is helperInfo[7] if empty, otherwise
                // helperInfo[8].
                if (helperInfo[7] == 0)
                  helperInfo[7] = 3;
                else
                  helperInfo[8] = 3;
                // The table becomes free, ready for a new group.
                tableInfo[table][2] = 1;
                tableInfo[table][3] = 0;
                // In mode 2 the freed table is offered at once if it fits the selected group.
                if (mode == 2)
                  markSeatableTables();
              }
            }
            // The standing pose and direction 5 end the walk; the path counters restart for the
            // next plan.
            setHelperAnimation(0);
            helperInfo[3] = 5;
            helperPathStep = 0;
            helperPathLength = 0;
          }
        }
        break;
    }
    // Column 10 is the flip flag drawHelper passes to the sprite.
    helperInfo[10] = (short)walkFrame;
  }


  // Draws the walker; the carried icons go behind it when moving up or right.
  private void drawHelper(Graphics g)
  {
    boolean iconsDrawn = false;
    if (helperInfo[3] == 4 || helperInfo[3] == 1)
    {
      drawHelperDishes(g);
      iconsDrawn = true;
    }
    // Loads the helper sprites if they are still null.
    ensureStaffSprites();
    drawSpriteFrame(g, helperSprites, 1, helperInfo[0] - viewX, helperInfo[1] - viewY, helperInfo[10]);
    if (!iconsDrawn)
    {
      drawHelperDishes(g);
    }
  }


  /**
   * Both hands full add frame 43, and any full hand adds frame 42; facing up (1) uses offsets
   * 11/12, and other directions use offset 9 plus 10 pixels with y from offset 12.
   */
  private void drawHelperDishes(Graphics g)
  {
    if (helperInfo[7] != 0 && helperInfo[8] != 0)
      if (helperInfo[3] == 1)
        iconSprites[43].drawFrame(g, helperInfo[0] + drawOffsets[11] - viewX, helperInfo[1] + drawOffsets[12] - viewY, 0);
      else
        iconSprites[43].drawFrame(g, helperInfo[0] + drawOffsets[9] + 10 - viewX, helperInfo[1] + drawOffsets[12] - viewY, 0);
    if (helperInfo[7] != 0 || helperInfo[8] != 0)
      if (helperInfo[3] == 1)
        iconSprites[42].drawFrame(g, helperInfo[0] + drawOffsets[11] - viewX, helperInfo[1] + drawOffsets[12] - viewY, 0);
      else
        iconSprites[42].drawFrame(g, helperInfo[0] + drawOffsets[9] + 10 - viewX, helperInfo[1] + drawOffsets[12] - viewY, 0);
  }


    // Appends a table to the table queue; the entry after the last one is marked with -1.
    private void enqueue(final int tableId) {
        // The write cursor stops at 8, so once eight tables are queued further tables are
        // dropped until the queue drains.
        if (this.tableQueueWrite < 8) {
            this.tableQueue[this.tableQueueWrite++] = (byte)tableId;
            // The -1 after the new entry marks the end for dequeue.
            if (this.tableQueueWrite < 8) {
                this.tableQueue[this.tableQueueWrite] = -1;
            }
        }
    }


    /**
     * Reads the entry at the read cursor; a -1, or a cursor past the last slot, marks the end of
     * the queue, so hitting it resets both cursors and empties the queue.
     */
    private byte dequeue() {
        final byte value = this.tableQueueRead < 8 ? this.tableQueue[this.tableQueueRead] : -1;
        if (value == -1) {
            this.tableQueueWrite = 0;
            this.tableQueueRead = 0;
            this.tableQueue[0] = -1;
        }
        else if (this.tableQueueRead < 8) {
            // The read cursor moves past the returned entry; the write cursor is untouched, so new
            // entries append after earlier ones until the -1 end resets both.
            ++this.tableQueueRead;
        }
        else {
            this.tableQueueRead = 0;
        }
        return value;
    }


    /**
     * Stores one waypoint: the end point and the direction (1 up, 2 down, 3 left, 4 right) walked
     * to reach it.
     */
    private void setHelperWaypoint(final int x, final int y, final short moveDirection, final int index) {
        this.helperPath[index][0] = (short)x;
        this.helperPath[index][1] = (short)y;
        this.helperPath[index][2] = moveDirection;
    }


    // Builds the walking path to the given table helperTarget (25 targets station 1); false if already there.
    private boolean planHelperPath(final int helperTarget) {
        // For target 25 the row stays 0, the row of station 1.
        byte targetRow = 0;
        final short currentRow = this.helperInfo[4];
        final short currentColumn = this.helperInfo[5];
        final short previousMode = this.helperInfo[6];
        int found;
        short targetX;
        short targetY;
        int targetColumn;
        int pathMode;
        // Target 25 is station 1: column 10 and path mode 2, the arrival that empties both hands.
        if (helperTarget == 25) {
            found = 1;
            targetX = this.stationInfo[1][0];
            targetY = this.stationInfo[1][1];
            targetColumn = 10;
            pathMode = 2;
        }
        else {
            // A table target records the table in helperInfo[9] for the pickup on arrival and uses
            // path mode 3.
            found = 1;
            this.helperPathStep = 0;
            pathMode = 3;
            this.helperInfo[9] = (short)helperTarget;
            this.helperInfo[6] = (short)pathMode;
            final short tableX = this.tableInfo[helperTarget][0];
            targetY = this.tableInfo[helperTarget][1];
            // Maps table index to a grid row: tables 0 and 1 give row 4, 2 and 3 give 6, 4
            // and 5 give 8.
            targetRow = (byte)(4 + helperTarget / 2 * 2);
            // Row 6 uses columns 3 and 8; the other rows use columns 2 and 9. Odd tables take the
            // second column.
            targetColumn = ((targetRow == 6) ? 3 : 2);
            if (helperTarget % 2 != 0) {
                targetColumn += ((targetRow == 6) ? 5 : 7);
                // Odd tables are approached from 10 pixels to their left and even tables from 10
                // pixels to their right. For example, an odd table at x=100 gives targetX=90.
                targetX = (short)(tableX - 10);
            }
            else {
                targetX = (short)(tableX + 10);
            }
        }
        // When the current row and column already equal the target, nothing is planned and the
        // method returns false.
        if (found != 0 && (currentRow != targetRow || currentColumn != targetColumn)) {
            int blocked = 0;
            this.helperInfo[2] = 3;
            this.helperInfo[6] = (short)pathMode;
            // Same row: a single segment straight to the target is enough.
            if (blocked == 0 && currentRow == targetRow) {
                this.helperPathStep = 0;
                this.helperInfo[4] = targetRow;
                this.helperInfo[5] = (short)targetColumn;
                // Every segment takes the next slot in helperPath through helperPathLength++. helperPath
                // has four rows, so one plan may add at most four segments before helperPathLength is
                // reset.
                this.setHelperWaypoint(targetX, targetY, (short)0, this.helperPathLength++);
                this.helperInfo[3] = this.horizontalDirection(currentColumn, targetColumn);
                return true;
            }
            // The rows strictly between the current and target row, plus the end one, are
            // checked in ascending order whichever way the move goes.
            int rangeStart = currentRow + 1;
            // From row 4 to row 8 the rows checked are 5, 6 and 7, and from row 8 to row 4 the
            // same three rows; isRangeEqual excludes the upper bound.
            short rangeEnd = targetRow;
            if (currentRow > targetRow) {
                rangeStart = targetRow + 1;
                rangeEnd = currentRow;
            }
            // If the range is clear in the target column, the path moves horizontally first and then
            // vertically.
            if (this.isRangeEqual(rangeStart, rangeEnd, targetColumn, -1)) {
                this.helperInfo[3] = this.horizontalDirection(currentColumn, targetColumn);
                this.setHelperWaypoint(targetX, this.helperInfo[1], this.helperInfo[3], this.helperPathLength++);
                this.setHelperWaypoint(targetX, targetY, this.verticalDirection(currentRow, targetRow), this.helperPathLength++);
                this.helperInfo[4] = targetRow;
                this.helperInfo[5] = (short)targetColumn;
                return true;
            }
            // Otherwise, if the range is clear in the current column, the path moves vertically
            // first and then horizontally.
            if (this.isRangeEqual(rangeStart, rangeEnd, currentColumn, -1)) {
                this.helperInfo[3] = this.verticalDirection(currentRow, targetRow);
                this.setHelperWaypoint(this.helperInfo[0], targetY, this.helperInfo[3], this.helperPathLength++);
                this.setHelperWaypoint(targetX, targetY, this.horizontalDirection(currentColumn, targetColumn), this.helperPathLength++);
                this.helperInfo[4] = targetRow;
                this.helperInfo[5] = (short)targetColumn;
                return true;
            }
            // Both direct routes are blocked, so the path detours through the corridor at corridorX +
            // 15.
            final int sideDirection = (this.corridorX > this.helperInfo[0]) ? 4 : 3;
            this.helperInfo[3] = (short)sideDirection;
            short pathY = this.helperInfo[1];
            // Coming from mode 2, a vertical step comes first so that the detour height is no
            // lower than table 0's y.
            if (previousMode == 2) {
                if (targetY > this.tableInfo[0][1]) {
                    pathY = this.tableInfo[0][1];
                }
                else {
                    pathY = targetY;
                }
                this.helperInfo[3] = 2;
                this.setHelperWaypoint(this.helperInfo[0], pathY, (short)2, this.helperPathLength++);
            }
            // The helper's corridor lane is corridorX + 15, while planPlayerPath uses corridorX -
            // 15.
            this.setHelperWaypoint(this.corridorX + 15, pathY, (short)sideDirection, this.helperPathLength++);
            // Mode 2 (the station 1 target) takes the extra hop through station 0's y before its
            // final vertical step.
            if (pathMode != 2) {
                this.setHelperWaypoint(this.corridorX + 15, targetY, this.verticalDirection(currentRow, targetRow), this.helperPathLength++);
                this.setHelperWaypoint(targetX, targetY, (short)((this.corridorX < targetX) ? 4 : 3), this.helperPathLength++);
                this.helperInfo[4] = targetRow;
                this.helperInfo[5] = (short)targetColumn;
                return true;
            }
            // For mode 2 the path rises to station 0's y, crosses at that height and then climbs
            // to the target.
            this.setHelperWaypoint(this.corridorX + 15, this.stationInfo[0][1], (short)1, this.helperPathLength++);
            final int finalDirection = (this.corridorX < targetX) ? 4 : 3;
            this.setHelperWaypoint(targetX, this.stationInfo[0][1], (short)finalDirection, this.helperPathLength++);
            this.setHelperWaypoint(targetX, targetY, (short)1, this.helperPathLength++);
            this.helperInfo[4] = targetRow;
            this.helperInfo[5] = (short)targetColumn;
            return true;
        }
        return false;
    }


    /**
     * Runs the kitchen from render: orders in state 2 count down [3] and become ready (state 3)
     * with a dish icon, and ready orders are drawn at the counter, 13 pixels apart per table.
     */
    private void drawDishCounter(final Graphics g) {
        // render draws the cook before calling this, so the cook follows the value computed on the
        // previous frame.
        this.kitchenBusy = false;
        for (byte b = 0; b < 6; ++b) {
            // Counter x is recomputed every frame from dishCounterX and the table row.
            this.orderInfo[b][4] = (short)(this.dishCounterX + b * 13);
            if (this.orderInfo[b][0] == 2) {
                this.kitchenBusy = true;
                // Post-decrement: the timer counts down past zero, so the order turns to state 3
                // one tick after the counter reaches 0.
                if (this.orderInfo[b][3]-- < 0) {
                    this.kitchenBusy = false;
                    this.orderInfo[b][0] = 3;
                    this.orderInfo[b][4] = (short)(this.dishCounterX + b * 13);
                    // The round count in column 6 is reset to 0 when a ticket is handed in.
                    ++this.orderInfo[b][6];
                    // Picks an icon in 0..currentWorld; any value above 4 falls back to 0. Group
                    // state 20 always uses specialDishIcon instead.
                    this.orderInfo[b][5] = (short)Math.abs(this.random.nextInt() % (this.currentWorld + 1));
                    if (this.orderInfo[b][5] > 4) {
                        this.orderInfo[b][5] = 0;
                    }
                    if (this.customerInfo[this.orderInfo[b][1]][2] == 20) {
                        this.orderInfo[b][5] = this.specialDishIcon;
                    }
                    // A tutorial message of 54 is upgraded to 55, and other values become 60. Tutorial
                    // stage 1 overrides both with 73.
                    if (this.tutorialMessage == 54) {
                        this.tutorialMessage = 55;
                    }
                    else {
                        this.tutorialMessage = 60;
                    }
                    if (this.tutorialStage == 1) {
                        this.tutorialMessage = 73;
                    }
                }
            }
            else if (this.orderInfo[b][0] == 3 && this.mode != 1) {
                this.iconSprites[this.orderInfo[b][5]].drawFrame(g, this.orderInfo[b][4] - this.viewX, this.dishCounterY - this.viewY, 0);
                // The tag above each dish is frame 66 + the owning group's table, matching the tag
                // drawn on carried dishes.
                this.iconSprites[66 + this.customerInfo[this.orderInfo[b][1]][18]].drawFrame(g, this.orderInfo[b][4] + 3 - this.viewX, this.dishCounterY - 13 - this.viewY, 0);
            }
        }
    }


    /**
     * The table index comes from the group's field 18, so each group owns one fixed row in
     * orderInfo. The order is put in state 1 with a 50-tick timer.
     */
    private byte createOrder(final int handIndex, final short groupId) {
        final byte groupTable = (byte)this.customerInfo[groupId][18];
        this.orderInfo[groupTable][0] = 1;
        this.orderInfo[groupTable][1] = (byte)groupId;
        // The hand index stored is 8 or 9, the playerInfo slot clearOrder zeroes if the order is
        // cancelled.
        this.orderInfo[groupTable][2] = (byte)handIndex;
        // This count of 50 is the cooking time once the ticket reaches the kitchen.
        this.orderInfo[groupTable][3] = 50;
        return groupTable;
    }


    /**
     * Handles the two hands: playerInfo[8] and [10] are one pair and [9] and [11] are the
     * other. Value 1 on a hand moves its order back to state 2 and resets that order's round
     * count.
     */
    private void passTicketsToKitchen() {
        if (this.playerInfo[8] == 1) {
            // Hand value 1 is a taken order; handing it in moves the order to state 2, where
            // drawDishCounter counts it down, and unlinks the hand with -1.
            this.orderInfo[this.playerInfo[10]][0] = 2;
            this.orderInfo[this.playerInfo[10]][2] = -1;
            this.orderInfo[this.playerInfo[10]][6] = 0;
            this.playerInfo[8] = 0;
            this.acted = true;
            if (this.tutorialStage == 0) {
                this.tutorialMessage = 59;
            }
        }
        // The second hand is handled in the same call, so both tickets go in with one visit.
        if (this.playerInfo[9] == 1) {
            this.acted = true;
            this.orderInfo[this.playerInfo[11]][2] = -1;
            this.orderInfo[this.playerInfo[11]][0] = 2;
            this.orderInfo[this.playerInfo[11]][6] = 0;
            this.playerInfo[9] = 0;
        }
    }


    private void pickUpDish(final int unusedAction, final int tableId) {
        // Runs only while at least one hand is free (0). Hand 8 is filled before hand 9,
        // and the order's field 2 records which hand holds it.
        if (this.playerInfo[8] == 0 || this.playerInfo[9] == 0) {
            final short groupId = this.tableInfo[tableId][4];
            for (byte b = 0; b < 6; ++b) {
                if (this.orderInfo[b][0] == 3 && groupId == this.orderInfo[b][1]) {
                    // The order moves to state 4 (carried) and records which hand holds it.
                    this.orderInfo[b][0] = 4;
                    if (this.playerInfo[8] == 0) {
                        this.acted = true;
                        this.playerInfo[8] = 2;
                        this.playerInfo[10] = b;
                        // The hand's icon comes from the dish icon chosen when the order became
                        // ready.
                        this.playerInfo[12] = this.orderInfo[b][5];
                        this.orderInfo[b][2] = 8;
                    }
                    else {
                        this.acted = true;
                        this.playerInfo[9] = 2;
                        this.playerInfo[11] = b;
                        this.playerInfo[13] = this.orderInfo[b][5];
                        this.orderInfo[b][2] = 9;
                    }
                }
            }
        }
    }


    /**
     * Clears the group's order. If a hand held that order, the hand is freed and the idle or
     * walking pose is chosen again before the turn ends.
     */
    private void clearOrder(final short groupId) {
        final byte slot = (byte)this.customerInfo[groupId][18];
        this.orderInfo[slot][0] = 0;
        // Column 2 holds 8 or 9, a playerInfo hand index, or -1 when no hand holds the order.
        if (this.orderInfo[slot][2] != -1) {
            this.playerInfo[this.orderInfo[slot][2]] = 0;
            if (this.playerInfo[2] != 0) {
                final short direction = this.playerInfo[5];
            }
            if (this.playerInfo[2] == 0) {
                if (this.playerInfo[15] == 0) {
                    this.setPlayerAnimation(0);
                }
                else {
                    this.setFastPlayerAnimation(0, false);
                }
            }
            else if (this.playerInfo[15] == 1) {
                this.setFastPlayerAnimation(this.playerInfo[5], false);
            }
            else {
                this.setPlayerAnimation(this.playerInfo[5]);
            }
            // performAction(true) runs the action at the player's spot; it returns at once while
            // the player walks.
            this.performAction(true);
        }
    }


    /**
     * Returns the first order in state 3 whose group has field 18 equal to tableId, or -1 if there is
     * none.
     */
    private byte findReadyOrder(final byte tableId) {
        for (byte b = 0; b < 6; ++b) {
            // Orders are matched through their group's table because the row number of orderInfo
            // is also the table.
            if (this.orderInfo[b][0] == 3 && this.customerInfo[this.orderInfo[b][1]][18] == tableId) {
                return b;
            }
        }
        return -1;
    }


    // Stores a number popup in the first of the six screen-space slots.
    private void addScoreText(final int value, final int x, final int y) {
        int index = 0;
        // The index becomes the start of the first free slot; 4*b never goes above 20, so the
        // wrap to 0 only guards against misuse.
        for (byte b = 0; b < 6; ++b) {
            if (this.scorePopups[index] != -1) {
                index = b * 4;
            }
        }
        // Indices above 20 wrap to 0 so the four writes stay inside the screen slots.
        if (index > 20) {
            index = 0;
        }
        this.scorePopups[index] = (short)value;
        this.scorePopups[index + 1] = (short)x;
        this.scorePopups[index + 2] = (short)y;
        this.scorePopups[index + 3] = 0;
        // The last popup is remembered in the public fields after storing.
        this.lastScreenPopupX = this.scorePopups[index + 1];
        this.lastScreenPopupY = this.scorePopups[index + 2];
        this.lastScreenPopupValue = this.scorePopups[index];
    }


    // Stores a number popup in the world-space slots, skipping an exact repeat of the last one.
    private void addScorePopup(final int value, final int x, final int y) {
        // An identical value at the same point is dropped, so a repeated payment popup shows once.
        if (x == this.lastWorldPopupX && y == this.lastWorldPopupY && value == this.lastWorldPopupValue) {
            return;
        }
        // World slots start at index 24, entries 6 to 11.
        int index = 24;
        for (byte b = 6; b < 12; ++b) {
            if (this.scorePopups[index] != -1) {
                index = b * 4;
            }
        }
        if (index > 48) {
            index = 0;
        }
        this.scorePopups[index] = (short)value;
        this.scorePopups[index + 1] = (short)x;
        this.scorePopups[index + 2] = (short)y;
        this.scorePopups[index + 3] = 0;
        this.lastWorldPopupX = this.scorePopups[index + 1];
        this.lastWorldPopupY = this.scorePopups[index + 2];
        this.lastWorldPopupValue = this.scorePopups[index];
    }


    /**
     * Screen slots 0 to 5: the number shows only in mode 1, rising 2 pixels per frame of age; a
     * -200 entry also draws text 138 and lasts until its age passes 100, the others until age
     * passes 25.
     */
    private void drawTextPopups(final Graphics g) {
        this.useFont(this.bodyFont);
        for (byte b = 0; b < 6; ++b) {
            final int index = b * 4;
            if (this.scorePopups[index] != -1) {
                if (this.mode == 1) {
                    this.drawText(g, String.valueOf(this.scorePopups[index]), this.scorePopups[index + 1], this.scorePopups[index + 2] - this.scorePopups[index + 3] * 2, Graphics.TOP | Graphics.LEFT);
                }
                if (this.scorePopups[index] == -200) {
                    this.drawWrappedText(g, 138, 230, this.visibleLines, 170);
                    if (this.scorePopups[index + 3]++ > 100) {
                        this.scorePopups[index] = -1;
                    }
                }
                else if (this.scorePopups[index + 3]++ > 25) {
                    this.scorePopups[index] = -1;
                }
            }
        }
    }


    /**
     * World slots 6 to 11 are drawn relative to the view and rise 2 pixels per frame; a -200 entry
     * also draws text 138.
     */
    private void drawPopups(final Graphics g) {
        this.useFont(this.bodyFont);
        for (byte b = 6; b < 12; ++b) {
            final int index = b * 4;
            if (this.scorePopups[index] != -1) {
                this.drawText(g, String.valueOf(this.scorePopups[index]), this.scorePopups[index + 1] - this.viewX, this.scorePopups[index + 2] - this.scorePopups[index + 3] * 2 - this.viewY, Graphics.TOP | Graphics.LEFT);
                if (this.scorePopups[index] == -200) {
                    this.drawWrappedText(g, 138, 230, this.visibleLines, 170);
                }
                if (this.scorePopups[index + 3]++ > 25) {
                    this.scorePopups[index] = -1;
                }
            }
        }
    }


    private void drawWaitingArea(final Graphics g) {
        if (this.freePlayMode == 0) {
            final byte level = this.campaignLevel;
        }
        else {
            final byte level = this.freePlayLevel;
        }
        final int yOffset = 0;
        // The waiting-area backdrop is drawn in four fixed layers before the props.
        this.queueViewSprites[1].drawFrame(g, 0, 0, 0);
        this.queueViewSprites[2].drawFrame(g, 0, 0, 0);
        this.queueViewSprites[3].drawFrame(g, 0, 0, 0);
        this.queueViewSprites[6].drawFrame(g, 0, 0, 0);
        for (byte b = 2; b < 6; ++b) {
            final short frame = this.queueProps[b][3];
            int flipOffset = 0;
            // Flag 2 draws the prop mirrored and shifts x right by its width.
            if (this.queueProps[b][2] == 0) {
                flipOffset = 0;
            }
            else {
                flipOffset = this.queuePropSprites[frame].width;
            }
            this.queuePropSprites[frame].drawFrame(g, this.queueProps[b][0] + flipOffset - this.viewX, this.queueProps[b][1] - this.viewY - yOffset, this.queueProps[b][2]);
        }
    }


    private void drawStage(final Graphics g) {
        // Furniture frame 2 stands at station 3.
        this.furnitureSprites[2].drawFrame(g, this.stationInfo[3][0] - this.viewX, this.stationInfo[3][1] - this.viewY, 0);
        this.iconSprites[10].drawFrame(g, 0 - this.viewX, 0 - this.viewY, 0);
        for (byte b = 0; b < 4; ++b) {
            switch (b) {
                case 2: {
                    // Station 2 is drawn only once enabled by flagData[0]; while busy it shows
                    // frames 8 and 6 and counts [3] down, clearing the busy flag after the count
                    // passes zero.
                    if (this.flagData[0]) {
                        if (this.stationInfo[b][2] == 0) {
                            this.iconSprites[8].drawFrame(g, 0 - this.viewX, 0 - this.viewY, 0);
                            this.iconSprites[9].drawFrame(g, 0 - this.viewX, 0 - this.viewY, 0);
                            this.iconSprites[5].drawFrame(g, 0 - this.viewX, 0 - this.viewY, 0);
                            this.iconSprites[36].drawFrame(g, 0 - this.viewX, 0 - this.viewY, 0);
                        }
                        else {
                            this.iconSprites[8].drawFrame(g, 0 - this.viewX, 0 - this.viewY, 0);
                            this.iconSprites[6].drawFrame(g, 0 - this.viewX, 0 - this.viewY, 0);
                            if (this.stationInfo[b][3]-- < 0) {
                                this.stationInfo[b][2] = 0;
                            }
                        }
                        break;
                    }
                    break;
                }
            }
        }
        this.iconSprites[11].drawFrame(g, 0 - this.viewX, 0 - this.viewY, 0);
        // While a hand holds a ticket (value 1), the pass shows icon 75 and a blinking frame 12.
        if (this.playerInfo[9] == 1 || this.playerInfo[8] == 1) {
            this.iconSprites[75].drawFrame(g, 0 - this.viewX, 0 - this.viewY, 0);
            // Skipping every 8th frame makes the icon blink while a hand is active.
            if (this.frameCount % 8 != 0) {
                this.iconSprites[12].drawFrame(g, 0 - this.viewX, 0 - this.viewY, 0);
            }
        }
        this.iconSprites[40].drawFrame(g, 0, 0, 0);
        this.iconSprites[39].drawFrame(g, 0 - this.viewX, 0 - this.viewY, 0);
        this.iconSprites[41].drawFrame(g, 0 - this.viewX, 0 - this.viewY, 0);
        this.iconSprites[56].drawFrame(g, 0 - this.viewX, 0 - this.viewY, 0);
    }


    private void drawTable(final Graphics g, final int tableId) {
        this.useFont(this.hudFont);
        final short tableState = this.tableInfo[tableId][2];
        // Unused tables (state 0) draw nothing and are not counted.
        if (tableState != 0) {
            int frameIndex = 0;
            if (this.tableInfo[tableId][5] == 2) {
                frameIndex = 1;
            }
            else {
                frameIndex = 0;
            }
            this.furnitureSprites[frameIndex].drawFrame(g, this.tableInfo[tableId][0] - this.viewX, this.tableInfo[tableId][1] - this.viewY, 0);
            // The marker uses drawOffsets pair 13/14 for two-seat tables and 15/16 for four-seat
            // tables.
            final int offsetIndex = 15 - frameIndex * 2;
            // A free table shows its number marker, frame 24 + table.
            if (tableState == 1) {
                this.iconSprites[24 + tableId].drawFrame(g, this.tableInfo[tableId][0] + this.drawOffsets[offsetIndex] - this.viewX, this.tableInfo[tableId][1] + this.drawOffsets[offsetIndex + 1] - this.viewY, 0);
            }
            // The seatable mark set by markSeatableTables shows frame 30 + table.
            if (this.tableInfo[tableId][3] == 4) {
                this.iconSprites[30 + tableId].drawFrame(g, this.tableInfo[tableId][0] + this.drawOffsets[offsetIndex] - this.viewX, this.tableInfo[tableId][1] + this.drawOffsets[offsetIndex + 1] - this.viewY, 0);
            }
            // A table waiting for the helper, or in sub-state 2, shows the icon base plus step at
            // each used seat point.
            if (tableState == 4 || this.tableInfo[tableId][3] == 2) {
                for (byte b = 0; b < 4; ++b) {
                    // Table fields 8 to 11 hold drawOffsets indices, and -1 means an unused point.
                    final short pointIndex = this.tableInfo[tableId][8 + b];
                    if (pointIndex != -1) {
                        this.iconSprites[this.tableInfo[tableId][7] + this.tableInfo[tableId][12]].drawFrame(g, this.tableInfo[tableId][0] + this.drawOffsets[pointIndex] - this.viewX, this.tableInfo[tableId][1] + this.drawOffsets[pointIndex + 1] - this.viewY, 0);
                    }
                }
                if (tableState == 4) {
                    this.iconSprites[30 + tableId].drawFrame(g, this.tableInfo[tableId][0] + this.drawOffsets[offsetIndex] - this.viewX, this.tableInfo[tableId][1] + this.drawOffsets[offsetIndex + 1] - this.viewY, 0);
                }
            }
            // Every table not free counts as in use for checkLevelEnd.
            if (tableState != 1) {
                ++this.tablesInUse;
            }
            if (tableState == 2) {
                int markerX = -56;
                // Even tables draw markers to the left (-56) and odd tables to the right (+34).
                if (tableId % 2 == 0) {
                    markerX = -56;
                }
                else {
                    markerX = 34;
                }
                final short groupId = this.tableInfo[tableId][4];
                final short seatedState = this.customerInfo[groupId][2];
                // Level markers are shown only for group states 10, 11 and 12. Levels above 3, 6 and
                // 9 show 1, 2 and 3 markers, each 7 pixels apart.
                if (seatedState != 10 && seatedState != 11 && seatedState != 12) {
                    return;
                }
                // Column 20 is the group's step counter, raised while it eats.
                final short level = this.customerInfo[groupId][20];
                if (level > 9) {
                    this.iconSprites[55].drawFrame(g, this.tableInfo[tableId][0] + markerX - this.viewX, this.tableInfo[tableId][1] - this.viewY, 0);
                    this.iconSprites[55].drawFrame(g, this.tableInfo[tableId][0] + (markerX + 7) - this.viewX, this.tableInfo[tableId][1] - this.viewY, 0);
                    this.iconSprites[55].drawFrame(g, this.tableInfo[tableId][0] + (markerX + 14) - this.viewX, this.tableInfo[tableId][1] - this.viewY, 0);
                }
                else if (level > 6) {
                    this.iconSprites[55].drawFrame(g, this.tableInfo[tableId][0] + markerX - this.viewX, this.tableInfo[tableId][1] - this.viewY, 0);
                    this.iconSprites[55].drawFrame(g, this.tableInfo[tableId][0] + (markerX + 7) - this.viewX, this.tableInfo[tableId][1] - this.viewY, 0);
                }
                else if (level > 3) {
                    this.iconSprites[55].drawFrame(g, this.tableInfo[tableId][0] + markerX - this.viewX, this.tableInfo[tableId][1] - this.viewY, 0);
                }
            }
        }
    }


    private void updatePlayer() {
        // Slot 0 is the player's animation.
        this.advanceAnim(0, this.elapsedTicks);
        final byte previousStep = this.playerPathStep;
        int flip = 0;
        // The player walks 4 pixels per tick.
        final int speed = 4;
        // Moves 4 pixels per tick along the current playerPath segment, clamping to its end point.
        // Reaching the end advances playerPathStep to the next segment or ends the walk.
        if (this.playerInfo[2] == 1) {
            switch (this.playerInfo[5]) {
                case 1: {
                    this.playerInfo[1] -= speed;
                    if (this.playerInfo[1] <= this.playerPath[this.playerPathStep][1]) {
                        this.playerInfo[1] = this.playerPath[this.playerPathStep][1];
                        ++this.playerPathStep;
                        break;
                    }
                    break;
                }
                case 2: {
                    this.playerInfo[1] += speed;
                    if (this.playerInfo[1] >= this.playerPath[this.playerPathStep][1]) {
                        this.playerInfo[1] = this.playerPath[this.playerPathStep][1];
                        ++this.playerPathStep;
                        break;
                    }
                    break;
                }
                case 3: {
                    this.playerInfo[0] -= speed;
                    if (this.playerInfo[0] <= this.playerPath[this.playerPathStep][0]) {
                        this.playerInfo[0] = this.playerPath[this.playerPathStep][0];
                        ++this.playerPathStep;
                        break;
                    }
                    break;
                }
                case 4: {
                    // Walking right draws the player mirrored with flag 2.
                    flip = 2;
                    this.playerInfo[0] += speed;
                    if (this.playerInfo[0] >= this.playerPath[this.playerPathStep][0]) {
                        this.playerInfo[0] = this.playerPath[this.playerPathStep][0];
                        ++this.playerPathStep;
                        break;
                    }
                    break;
                }
            }
            // Reaching a waypoint takes the next one's direction; after the last one the walk ends
            // and the pending action runs through performAction(true).
            if (previousStep != this.playerPathStep) {
                if (this.playerPathStep < this.playerPathLength) {
                    this.playerInfo[5] = this.playerPath[this.playerPathStep][2];
                    this.setPlayerAnimation(this.playerInfo[5]);
                }
                else {
                    this.playerInfo[2] = 0;
                    this.performAction(true);
                    this.setPlayerAnimation(0);
                    // Direction 5 matches no movement case and means standing.
                    this.playerInfo[5] = 5;
                    flip = 0;
                    this.playerPathStep = 0;
                    this.playerPathLength = 0;
                }
            }
        }
        // Column 14 is the flip flag drawPlayer passes to the sprite.
        this.playerInfo[14] = (short)flip;
        // Any walking or hand activity resets the idle timer to 200 ticks.
        if (this.playerInfo[2] != 0 || this.playerInfo[8] != 0 || this.playerInfo[9] != 0) {
            this.idleCountdown = 200;
            this.idlePosePlaying = false;
        }
        else {
            if (!this.idlePosePlaying) {
                // The countdown is compared before it decreases, so starting from 200 the idle
                // pose begins on the 202nd standing tick.
                final short idleCountdown = this.idleCountdown;
                --this.idleCountdown;
                if (idleCountdown < 0) {
                    this.idlePosePlaying = true;
                    this.setPlayerAnimation(52);
                }
            }
            // advanceAnim returning false ends the idle animation and restarts the timer.
            if (this.idlePosePlaying && !this.advanceAnim(0, this.elapsedTicks)) {
                this.idlePosePlaying = false;
                this.idleCountdown = 200;
                this.setPlayerAnimation(0);
            }
        }
        // The camera follows the player only in mode 0; modes 1 and 2 keep the scroll they set.
        if (this.mode == 0) {
            this.updateCamera();
        }
    }


    /**
     * The target scroll is the player position minus 60 across and 90 down; a negative result
     * becomes 0.
     */
    private void updateCamera() {
        final int offsetX = this.playerInfo[0] - 60;
        final int offsetY = this.playerInfo[1] - 90;
        int scrollX;
        if (offsetX < 0) {
            scrollX = 0;
        }
        else if (offsetX + 240 > 240) {
            scrollX = 0;
        }
        else {
            scrollX = offsetX;
        }
        int scrollY;
        if (offsetY < 0) {
            scrollY = 0;
        }
        else if (offsetY + 320 > 320) {
            scrollY = 0;
        }
        else {
            scrollY = offsetY;
        }
        this.tileMap.setScroll(scrollX, scrollY);
    }


    private void updateFastPlayer(final boolean unusedSelect) {
        this.advanceAnim(0, this.elapsedTicks);
        final byte previousStep = this.playerPathStep;
        int flip = 0;
        // Same walk logic as updatePlayer but 6 pixels per tick, using setFastPlayerAnimation and idle pose 53.
        final int speed = 6;
        // The walk switch matches updatePlayer case for case, only with the larger step.
        if (this.playerInfo[2] == 1) {
            switch (this.playerInfo[5]) {
                case 1: {
                    this.playerInfo[1] -= speed;
                    if (this.playerInfo[1] <= this.playerPath[this.playerPathStep][1]) {
                        this.playerInfo[1] = this.playerPath[this.playerPathStep][1];
                        ++this.playerPathStep;
                        break;
                    }
                    break;
                }
                case 2: {
                    this.playerInfo[1] += speed;
                    if (this.playerInfo[1] >= this.playerPath[this.playerPathStep][1]) {
                        this.playerInfo[1] = this.playerPath[this.playerPathStep][1];
                        ++this.playerPathStep;
                        break;
                    }
                    break;
                }
                case 3: {
                    this.playerInfo[0] -= speed;
                    if (this.playerInfo[0] <= this.playerPath[this.playerPathStep][0]) {
                        this.playerInfo[0] = this.playerPath[this.playerPathStep][0];
                        ++this.playerPathStep;
                        break;
                    }
                    break;
                }
                case 4: {
                    flip = 2;
                    this.playerInfo[0] += speed;
                    if (this.playerInfo[0] >= this.playerPath[this.playerPathStep][0]) {
                        this.playerInfo[0] = this.playerPath[this.playerPathStep][0];
                        ++this.playerPathStep;
                        break;
                    }
                    break;
                }
            }
            if (previousStep != this.playerPathStep) {
                if (this.playerPathStep < this.playerPathLength) {
                    this.playerInfo[5] = this.playerPath[this.playerPathStep][2];
                    this.setFastPlayerAnimation(this.playerInfo[5], false);
                }
                else {
                    this.playerInfo[2] = 0;
                    this.performAction(true);
                    this.setFastPlayerAnimation(0, false);
                    this.playerInfo[5] = 5;
                    flip = 0;
                    this.playerPathStep = 0;
                    this.playerPathLength = 0;
                }
            }
        }
        this.playerInfo[14] = (short)flip;
        if (this.playerInfo[2] != 0 || this.playerInfo[8] != 0 || this.playerInfo[9] != 0) {
            this.idleCountdown = 200;
            this.idlePosePlaying = false;
        }
        else {
            if (!this.idlePosePlaying) {
                final short idleCountdown = this.idleCountdown;
                --this.idleCountdown;
                if (idleCountdown < 0) {
                    this.idlePosePlaying = true;
                    // Pose 53 is passed straight through by setFastPlayerAnimation, without a hand
                    // offset.
                    this.setFastPlayerAnimation(53, false);
                }
            }
            if (this.idlePosePlaying && !this.advanceAnim(0, this.elapsedTicks)) {
                this.idlePosePlaying = false;
                this.idleCountdown = 200;
                this.setFastPlayerAnimation(0, false);
            }
        }
        if (this.mode == 0) {
            this.updateCamera();
        }
    }


    private void drawPlayer(final Graphics g) {
        // Facing 1 draws the sprites before the player so the player ends up on top; any other facing
        // draws them after it.
        if (this.playerInfo[5] == 1) {
            this.drawCarriedItems(g);
        }
        // After the round ends, the end pose started by checkLevelEnd keeps animating here.
        if (this.ended) {
            this.advanceAnim(0, this.elapsedTicks);
        }
        // Column 14 mirrors the player when walking right.
        this.drawSpriteFrame(g, this.playerSprites, 0, this.playerInfo[0] - this.viewX, this.playerInfo[1] - this.viewY, this.playerInfo[14]);
        if (this.playerInfo[5] != 1) {
            this.drawCarriedItems(g);
        }
    }


   // Draws what the player carries in each hand, plus the order icon for served dishes.
   private void drawCarriedItems(Graphics g) {
      if(playerInfo[9] != 0) {
         iconSprites[playerInfo[13]].drawFrame(g,playerInfo[0]+drawOffsets[9]-viewX,
                                  playerInfo[1]+drawOffsets[10]-viewY,
                                  0);
         // Hand value 2 is a dish linked to an order; its tag, frame 66 + order row, shows which
         // table it goes to.
         if(playerInfo[9] == 2)
            iconSprites[66+playerInfo[11]].drawFrame(g,playerInfo[0]+drawOffsets[17]-viewX,
                                         playerInfo[1]+drawOffsets[18]-viewY,
                                         0);
      }
      if(playerInfo[8] != 0) {
         iconSprites[playerInfo[12]].drawFrame(g,playerInfo[0]+drawOffsets[11]-viewX,
                                  playerInfo[1]+drawOffsets[12]-viewY,
                                  0);
         // The hand 8 tag uses pair 19/20, the hand 9 tag pair 17/18.
         if(playerInfo[8] == 2)
            iconSprites[66+playerInfo[10]].drawFrame(g,playerInfo[0]+drawOffsets[19]-viewX,
                                         playerInfo[1]+drawOffsets[20]-viewY,
                                         0);
      }
   }


   /**
    * Runs the action in playerInfo[6] at the player's spot: 0 hands tickets to the kitchen, 1
    * takes an item from station 2, 2 empties the hands at station 1, 3 deals with the table in
    * playerInfo[7], and 4 picks up ready dishes.
    */
   private void performAction(boolean canServeDrink) {
      // Nothing happens while walking; the walk's end calls this again.
      if(playerInfo[2] != 0)
         return;
      acted = false;
      switch(playerInfo[6]) {
         case 0:
            passTicketsToKitchen();
            break;
         case 1:
            // Station 2 must be idle, and a hand must be free.
            if(stationInfo[2][2] == 0 && (playerInfo[9] == 0 || playerInfo[8] == 0)) {
               acted = true;
               // The first hand (playerInfo[8]) is filled before the second; item sprite 7 is what
               // gets placed in the claimed hand.
               if(playerInfo[8] == 0) {
                  playerInfo[8] = 4;
                  playerInfo[12] = 7;
               } else if(playerInfo[9] == 0) {
                  playerInfo[9] = 4;
                  playerInfo[13] = 7;
               }
               setPlayerAnimation(0);
               // Station 2 turns busy for 75 counts, which drawStage counts down.
               stationInfo[2][2] = 2;
               stationInfo[2][3] = 75;
            }
            break;
         case 2:
            // Values 3 and 4 are simply dropped.
            if(playerInfo[8] == 3 || playerInfo[8] == 4) {
               acted = true;
               playerInfo[8] = 0;
               if(tutorialStage == 0)
                  tutorialMessage = 66;
               if(tutorialStage == 1 && tableInfo[0][2] == 1 && tableInfo[1][2] == 1)
                  tutorialMessage = 77;
            } else if(playerInfo[8] == 2) {
               acted = true;
               // Dropping a dish breaks any combo.
               lastComboAction = -1;
               comboLength = 0;
               playerInfo[8] = 0;
               // orderInfo[n][1] holds the customer slot the dish belongs to. A customer still
               // waiting (8 or 9) gets the order set back to state 2 with a count of 50; a
               // customer in state 20 has the order cleared. Either way it is unlinked with -1.
               short slot = orderInfo[playerInfo[10]][1];
               // A dish dropped for a group still waiting for food (8 or 9) goes back to cooking
               // with a fresh count of 50; for a group in state 20 the special order is cleared.
               if(customerInfo[slot][2] == 8 || customerInfo[slot][2] == 9) {
                  orderInfo[playerInfo[10]][0] = 2;
                  orderInfo[playerInfo[10]][3] = 50;
                  orderInfo[playerInfo[10]][2] = -1;
               } else if(customerInfo[slot][2] == 20) {
                  orderInfo[playerInfo[10]][0] = 0;
                  orderInfo[playerInfo[10]][2] = -1;
               }
            }
            if(playerInfo[9] == 3 || playerInfo[9] == 4) {
               acted = true;
               playerInfo[9] = 0;
            } else if(playerInfo[9] == 2) {
               acted = true;
               lastComboAction = -1;
               comboLength = 0;
               playerInfo[9] = 0;
               short slot = orderInfo[playerInfo[11]][1];
               if(customerInfo[slot][2] == 8 || customerInfo[slot][2] == 9) {
                  orderInfo[playerInfo[11]][0] = 2;
                  orderInfo[playerInfo[11]][3] = 50;
                  orderInfo[playerInfo[11]][2] = -1;
               } else if(customerInfo[slot][2] == 20) {
                  orderInfo[playerInfo[11]][0] = 0;
                  orderInfo[playerInfo[11]][2] = -1;
               }
            }
            break;

         case 3:
            {
               short tableIndex = playerInfo[7];
               // freeHand is 0 for hand 8, 1 for hand 9, or -1 when both are full.
               int freeHand = -1;
               if(playerInfo[8] == 0)
                  freeHand = 0;
               else if(playerInfo[9] == 0)
                  freeHand = 1;
               // Customer interaction happens only when the table's state (tableInfo[n][2]) is 2;
               // tableInfo[n][4] then holds the seated customer's slot.
               if(tableInfo[tableIndex][2] == 2) {
                  short customer = tableInfo[tableIndex][4];
                  short customerState = customerInfo[customer][2];

                  // An item (hand value 4) can be given to a group in state 20, 18 or below 13
                  // only when canServeDrink is true, which is after a walk ends or from
                  // clearOrder; hand 8 is used first.
                  if(customerState == 20 || customerState == 18 || customerState < 13) {
                     int released = 0;
                     if(canServeDrink && playerInfo[8] == 4) {
                        playerInfo[8] = 0;
                        released = 1;
                     } else if(canServeDrink && playerInfo[9] == 4) {
                        playerInfo[9] = 0;
                        released = 1;
                     }

                     if(released != 0) {
                        acted = true;
                        // Patience rises by 20 except in state 12, and is capped at 99; 85 becomes
                        // 99.
                        if(customerInfo[customer][2] != 12)
                           customerInfo[customer][12] += 20;
                        if(customerInfo[customer][12] >= 100)
                           customerInfo[customer][12] = 99;
                        customerInfo[customer][23]++;
                        // The step counter restarts, and eating groups get 250 more ticks before
                        // their next step.
                        customerInfo[customer][20] = 0;
                        if(customerInfo[customer][2] == 10 || customerInfo[customer][2] == 11)
                           customerInfo[customer][25] = 250;
                        // A group in state 12 calms to 11, or to 10 with patience above 40, and
                        // alertLevel becomes 2.
                        if(customerInfo[customer][2] == 12) {
                           alertLevel = 2;
                           customerInfo[customer][2] = 11;
                           customerInfo[customer][21] = 7;
                           if(customerInfo[customer][12] > 40) {
                              customerInfo[customer][2] = 10;
                              customerInfo[customer][21] = 6;
                           }
                        }
                        // With patience above 40, states 6 and 7 return to 5, 9 to 8, 11 to 10,
                        // and 14 and 15 to 13.
                        if(customerInfo[customer][12] > 40) {
                           switch(customerInfo[customer][2]) {
                              case 6:
                              case 7:
                                 customerInfo[customer][2] = 5;
                                 customerInfo[customer][21] = 2;
                                 break;

                              case 9:
                                 customerInfo[customer][2] = 8;
                                 customerInfo[customer][21] = 0;
                                 break;

                              case 11:
                                 customerInfo[customer][2] = 10;
                                 customerInfo[customer][21] = 6;
                                 break;

                              case 14:
                              case 15:
                                 if(customerInfo[customer][12] < 40) {
                                    customerInfo[customer][2] = 16;
                                    customerInfo[customer][21] = 5;
                                 } else {
                                    customerInfo[customer][2] = 13;
                                    customerInfo[customer][21] = 8;
                                 }
                                 break;
                              default:
                                 break;
                           }
                        }
                     }
                  }

                  if(customerState == 5 || customerState == 6 || customerState == 7) {
                     // Taking the order needs a free hand.
                     if(freeHand == -1) {
                        clearInputBuffer();
                        return;
                     }

                     acted = true;
                     if(tutorialStage == 0)
                        tutorialMessage = 58;
                     else if(tutorialStage == 1 && orderInfo[0][0] != 0)
                        tutorialMessage = 72;

                     // Combo rule: repeating the same kind of action (here 2, taking an order)
                     // raises comboLength and restarts its timer; any other kind restarts it at 1.
                     // From the second step on, each step adds 20 × comboLength, so steps 2, 3 and
                     // 4 give 40, 60 and 80.
                     if(lastComboAction == 2) {
                        comboShown = 0;
                        comboLength++;
                        comboShowTicks = 0;
                     } else
                        comboLength = 1;
                     lastComboAction = 2;
                     if(comboLength > 1)
                        score += 20*comboLength;

                     // Hand value 1 marks a taken order, which waits for passTicketsToKitchen at
                     // station 0.
                     playerInfo[8+freeHand] = 1;
                     // The dish is random in 44..44+currentWorld. nextInt()%n can be negative, so
                     // Math.abs keeps it in range; with currentWorld 3 this gives 44..47.
                     playerInfo[12+freeHand] = (short)(44+Math.abs(random.nextInt()%(currentWorld+1)));
                     // The group now waits for food, reloading from CUSTOMER_STATS column 6.
                     customerInfo[customer][2] = 8;
                     customerInfo[customer][21] = 0;
                     customerInfo[customer][17] = GameData.CUSTOMER_STATS[customerInfo[customer][19]][6];
                     customerInfo[customer][24]++;
                     // The hand's order slot (playerInfo[10] or [11]) is stored so the dish can
                     // later be matched against orderInfo[slot][1].
                     playerInfo[10+freeHand] = createOrder(8+freeHand, customer);
                     // With patience below 40 the group starts straight in state 9.
                     if(customerInfo[customer][12] < 40) {
                        customerInfo[customer][2] = 9;
                        customerInfo[customer][21] = 5;
                     }
                  } else if(customerState == 13 || customerState == 14 || customerState == 15) {
                     // Collecting the bill needs a free hand.
                     if(freeHand == -1) {
                        clearInputBuffer();
                        return;
                     }

                     // Collecting payment forms its own combo kind, 4.
                     if(lastComboAction == 4) {
                        comboShown = 0;
                        comboLength++;
                        comboShowTicks = 0;
                     } else
                        comboLength = 1;
                     lastComboAction = 4;
                     if(comboLength > 1)
                        score += 20*comboLength;

                     servedCount++;
                     // The tip is set to 15 per unit of customerInfo[n][3] before collectPayment
                     // and enqueue run.
                     tipAmount = 15 * customerInfo[customer][3];
                     collectPayment(customer);
                     // The table is queued for the helper at once.
                     enqueue(customerInfo[customer][18]);
                     acted = true;
                     // Patience below 40 leaves through state 16 with the effect, otherwise
                     // through state 17; both wait on [15] set to 10.
                     if(customerInfo[customer][12] < 40) {
                        customerInfo[customer][2] = 16;
                        customerInfo[customer][21] = 5;
                        startAnim(88+customerInfo[customer][18], 9217, 0);
                        customerInfo[customer][15] = 10;
                     } else {
                        customerInfo[customer][2] = 17;
                        customerInfo[customer][21] = 11;
                        customerInfo[customer][15] = 10;
                     }
                     if(tutorialStage == 0)
                        tutorialMessage = 64;
                  } else if(customerState == 8 || customerState == 9) {
                     // Serving the dish that matches this customer's order.
                     if(playerInfo[8] == 2 && customer == orderInfo[playerInfo[10]][1]) {
                        acted = true;
                        customerInfo[customer][20] = 0;
                        // Serving restarts the eating steps from CUSTOMER_STATS column 1 and the
                        // eating time from column 3.
                        customerInfo[customer][25] = GameData.CUSTOMER_STATS[customerInfo[customer][19]][1];
                        orderInfo[playerInfo[10]][0] = 0;
                        playerInfo[8] = 0;
                        customerInfo[customer][2] = 10;
                        customerInfo[customer][21] = 6;
                        customerInfo[customer][14] = GameData.CUSTOMER_STATS[customerInfo[customer][19]][3];
                        tableInfo[customerInfo[customer][18]][3] = 2;
                        // The table's icon base is 15 or 19 at random.
                        tableInfo[customerInfo[customer][18]][7] = (short)(random.nextInt()%2 == 0?15:19);
                        tableInfo[customerInfo[customer][18]][12] = 0;

                        if(lastComboAction == 3) {
                           comboShown = 0;
                           comboLength++;
                           comboShowTicks = 0;
                        } else
                           comboLength = 1;
                        lastComboAction = 3;
                        if(comboLength > 1)
                           score += 20*comboLength;

                        if(tutorialStage == 0)
                           tutorialMessage = 62;
                     }

                     if(playerInfo[9] == 2 && customer == orderInfo[playerInfo[11]][1]) {
                        customerInfo[customer][20] = 0;
                        customerInfo[customer][25] = GameData.CUSTOMER_STATS[customerInfo[customer][19]][1];
                        acted = true;
                        orderInfo[playerInfo[11]][0] = 0;
                        playerInfo[9] = 0;
                        customerInfo[customer][2] = 10;
                        customerInfo[customer][21] = 6;
                        customerInfo[customer][14] = GameData.CUSTOMER_STATS[customerInfo[customer][19]][3];
                        tableInfo[customerInfo[customer][18]][3] = 2;
                        tableInfo[customerInfo[customer][18]][7] = (short)(random.nextInt()%2 == 0?15:19);
                        tableInfo[customerInfo[customer][18]][12] = 0;

                        if(lastComboAction == 3) {
                           comboShown = 0;
                           comboLength++;
                           comboShowTicks = 0;
                        } else
                           comboLength = 1;
                        lastComboAction = 3;
                        if(comboLength > 1)
                           score += 20*comboLength;

                        if(customerInfo[customer][12]-- < 20)
                           customerInfo[customer][21] = 7;
                     }

                     // In stage 1, both groups eating shows message 74.
                     if(tutorialStage == 1 && customerInfo[0][2] == 10 && customerInfo[1][2] == 10)
                        tutorialMessage = 74;
                  } else if(customerState == 20) {
                     // Delivering the special dish gives 50 points and 20 patience, returns the
                     // group to state 4 with [13] 50, and sets [26] so case 4 in updateCustomers
                     // does not offer another special.
                     if(customer == orderInfo[playerInfo[10]][1] && playerInfo[8] == 2) {
                        acted = true;
                        orderInfo[playerInfo[10]][0] = 0;
                        playerInfo[8] = 0;
                        tableInfo[customerInfo[customer][18]][3] = 2;
                        tableInfo[customerInfo[customer][18]][7] = (short)(random.nextInt()%2 == 0?15:19);
                        tableInfo[customerInfo[customer][18]][12] = 0;
                        customerInfo[customer][21] = 1;
                        customerInfo[customer][2] = 4;
                        customerInfo[customer][13] = 50;
                        customerInfo[customer][12] += 20;
                        if(customerInfo[customer][12] >= 100)
                           customerInfo[customer][12] = 99;
                        customerInfo[customer][26] = 1;
                        tutorialMessage = 78;
                        if(lastComboAction == 6) {
                           comboShown = 0;
                           comboLength++;
                           comboShowTicks = 0;
                        } else
                           comboLength = 1;
                        lastComboAction = 6;
                        if(comboLength > 1)
                           score += 20*comboLength;
                        score += 50;
                        addScorePopup(50, customerInfo[customer][0], customerInfo[customer][1]);
                     }

                     if(customer == orderInfo[playerInfo[11]][1] && playerInfo[9] == 2) {
                        acted = true;
                        orderInfo[playerInfo[11]][0] = 0;
                        playerInfo[9] = 0;
                        tableInfo[customerInfo[customer][18]][3] = 2;
                        tableInfo[customerInfo[customer][18]][7] = (short)(random.nextInt()%2 == 0?15:19);
                        tableInfo[customerInfo[customer][18]][12] = 0;
                        customerInfo[customer][26] = 1;
                        customerInfo[customer][12] += 20;
                        if(customerInfo[customer][12] >= 100)
                           customerInfo[customer][12] = 99;
                        customerInfo[customer][21] = 1;
                        customerInfo[customer][2] = 4;
                        customerInfo[customer][13] = 50;
                        tutorialMessage = 78;
                        if(lastComboAction == 6) {
                           comboShown = 0;
                           comboLength++;
                           comboShowTicks = 0;
                        } else
                           comboLength = 1;
                        lastComboAction = 6;
                        if(comboLength > 1)
                           score += 20*comboLength;
                        score += 50;
                        addScorePopup(50, customerInfo[customer][0], customerInfo[customer][1]);
                     }
                  }
               }
               break;
            }

         case 4:
            // The tutorial step is updated after pickUpDish runs. Message 55 moves to 56
            // exactly once; otherwise 61 is shown unless 56 or 78 is already up.
            pickUpDish(4, playerInfo[7]);
            if(tutorialMessage == 55 && tutorialStage == 0) {
               tutorialMessage = 56;
               break;
            }
            if(tutorialMessage != 55
                  && tutorialMessage != 56
                  && tutorialMessage != 78
                  && tutorialStage == 0)
               tutorialMessage = 61;
            break;
         default:
            break;
      }
      // Every branch that succeeds sets acted, so any press that does nothing, including an
      // unknown playerInfo[6], falls through to clearInputBuffer.
      if(!acted)
         clearInputBuffer();
   }


   /**
    * The frame in set 0x0802 is the direction plus a block offset: 0 for empty hands, 4 for hand 8
    * only, 8 for hand 9 only and 12 for both. Direction 4 reuses 3; with one hand full, direction
    * 4 maps into the other hand's block, so hand 8 only gives 11 and hand 9 only gives 7.
    */
   private void setPlayerAnimation(int index) {
      int original = index;
      switch(index) {
         case 4:
            index = 3;
            break;
         default:
            break;
      }

      byte offset = 0;
      if(playerInfo[8] != 0 && playerInfo[9] != 0)
         offset = 12;
      else if(playerInfo[8] != 0) {
         offset = 4;
         if(original == 4) {
            offset = (byte)(8+index);
            index = 0;
         }
      }
      else if(playerInfo[9] != 0) {
         offset = 8;
         if(original == 4) {
            offset = (byte)(4+index);
            index = 0;
         }
      }

      // With both hands full, direction 4 gives 12 + 3 = 15.
      startAnim(0, 0x0802, index+offset);
   }


   /**
    * Same mapping as setPlayerAnimation, shifted by 16 frames for the fast walker.
    */
   private void setFastPlayerAnimation(int index, boolean unusedFlag) {
      int original = index;
      switch(index) {
         case 4:
            index = 3;
            break;
         default:
            break;
      }

      byte offset = 0;
      // Pose 53 takes no offset and is started as frame 53 itself.
      if(index == 53)
         offset = 0;
      else if(playerInfo[8] != 0 && playerInfo[9] != 0)
         offset = 12;
      else if(playerInfo[8] != 0) {
         offset = 4;
         if(original == 4) {
            offset = (byte)(8+index);
            index = 0;
         }
      }
      else if(playerInfo[9] != 0) {
         offset = 8;
         if(original == 4) {
            offset = (byte)(4+index);
            index = 0;
         }
      }
      if(index == 53)
         startAnim(0, 0x0802, index);
      else
         startAnim(0, 0x0802, 16+index+offset);
   }


   /**
    * Empty hands give frames 0 to 3; any loaded hand gives 4 to 7, with direction 4 mapped to
    * frame 8.
    */
   private void setHelperAnimation(int index) {
      int original = index;
      switch(index) {
         case 4:
            index = 3;
            break;
         default:
            break;
      }
      int offset = 0;
      // The helper has only two blocks: offset 4 when either helperInfo[7] or helperInfo[8] is set,
      // and index 4 becomes frame 8 in that case.
      if(helperInfo[7] != 0 || helperInfo[8] != 0) {
         offset = 4;
         if(original == 4) {
            offset = 8;
            index = 0;
         }
      }
      startAnim(1, 0x0801, index+offset);
   }


   // True when every grid row in [lo, hi) holds val in column col.
   private boolean isRangeEqual(int lo, int hi, int col, int val) {
      // An empty range, lo at or above hi as for adjacent rows, counts as clear.
      for(int i = lo; i < hi; ++i) {
         if(pathGrid[i][col] != val)
            return false;
      }
      return true;
   }


   // Picks the next destination and fills the waypoint list leading to it.
   private boolean planPlayerPath() {
      byte targetRow = 0;
      int targetColumn = 0;
      short currentRow = playerInfo[3];
      short currentColumn = playerInfo[4];
      short targetX = 0;
      short targetY = 0;
      int action = 0;
      int found = 0;
      // The command at bufferTail decides the target; it is consumed by runBufferedCommand only if
      // a walk is planned.
      byte target = bufferedTable(0);
      byte order = target == -1 ? -1 : findReadyOrder(target);
      short previousAction = playerInfo[6];

      // A table key whose table has a ready order sends the player to that dish on the counter: x
      // from orderInfo column 4 at station 0's height, on row 2, column 2, with action 4.
      if(target != -1 && order != -1) {
         found = 1;
         targetX = orderInfo[target][4];
         targetY = stationInfo[0][1];
         targetColumn = 2;
         targetRow = 2;
         action = 4;
         playerInfo[7] = target;
      } else if(target == -1) {
         // Without a table key, mask 1024 goes to station 2 (only while flagData[0] is set), mask
         // 8 to 20 pixels left of station 1 on row 0, and mask 262144 to station 0.
         if(readInput() == 1024 && flagData[0]) {
            found = 1;
            targetX = stationInfo[2][0];
            targetY = stationInfo[0][1];
            targetColumn = 1;
            action = 1;
            targetRow = 2;
         } else if(readInput() == 8) {
            found = 1;
            targetX = (short)(stationInfo[1][0]-20);
            targetY = stationInfo[1][1];
            targetColumn = 10;
            action = 2;
         } else if(readInput() == 262144) {
            found = 1;
            targetX = stationInfo[0][0];
            targetY = stationInfo[0][1];
            targetColumn = 3;
            action = 0;
            targetRow = 2;
         }
      } else if(tableInfo[target][2] != 0) {
         // Otherwise a used table is the target with action 3; the player stands 10 pixels right
         // of odd tables and 10 pixels left of even ones, mirroring the helper's sides.
         found = 1;
         playerPathLength = 0;
         action = 3;
         playerInfo[7] = target;
         playerInfo[6] = (short)action;
         short tableX = tableInfo[target][0];
         targetY = tableInfo[target][1];
         // Tables 0 and 1 map to row 4, 2 and 3 to row 6, 4 and 5 to row 8, the rows initLevel
         // marks.
         targetRow = (byte)(4 + target/2*2);
         targetColumn = targetRow == 6 ? 3 : 2;
         if(target % 2 != 0) {
            targetColumn += targetRow == 6 ? 5 : 7;
            targetX = (short)(tableX + 10);
         } else
            targetX = (short)(tableX - 10);
      }

      // Walking starts only when the cell changes. playerInfo[3] and [4] are set to the target
      // cell up front, so the next plan starts from where the walk ends.
      if(found != 0 && (currentRow != targetRow || currentColumn != targetColumn)) {
         int blocked = 0;
         playerInfo[2] = 1;
         playerInfo[6] = (short)action;
         if(blocked == 0 && currentRow == targetRow) {
            playerPathStep = 0;
            playerInfo[3] = targetRow;
            playerInfo[4] = (short)targetColumn;
            // On the same row, a single horizontal waypoint is enough. This is the only path that
            // resets playerPathStep before adding waypoints.
            setWaypoint(targetX, targetY, (short)0, playerPathLength++);
            playerInfo[5] = horizontalDirection(currentColumn, targetColumn);
            return true;
         }
         // From row 2 to row 6 the rows checked are 3, 4 and 5; the same rows are checked on the
         // way back.
         int fromRow = currentRow + 1;
         short toRow = targetRow;
         if(currentRow > targetRow) {
            fromRow = targetRow + 1;
            toRow = currentRow;
         }
         // Straight path along the target column.
         if(isRangeEqual(fromRow, toRow, targetColumn, -1)) {
            playerInfo[5] = horizontalDirection(currentColumn, targetColumn);
            setWaypoint(targetX, playerInfo[1], playerInfo[5], playerPathLength++);
            setWaypoint(targetX, targetY, verticalDirection(currentRow, targetRow), playerPathLength++);
            playerInfo[3] = targetRow;
            playerInfo[4] = (short)targetColumn;
            return true;
         }
         // Straight path along the current column.
         if(isRangeEqual(fromRow, toRow, currentColumn, -1)) {
            playerInfo[5] = verticalDirection(currentRow, targetRow);
            setWaypoint(playerInfo[0], targetY, playerInfo[5], playerPathLength++);
            setWaypoint(targetX, targetY, horizontalDirection(currentColumn, targetColumn), playerPathLength++);
            playerInfo[3] = targetRow;
            playerInfo[4] = (short)targetColumn;
            return true;
         }
         // Otherwise go around through the corridor.
         int direction = corridorX > playerInfo[0] ? 4 : 3;
         // The detour crosses toward the corridor at the player's current height.
         playerInfo[5] = (short)direction;
         short pathY = playerInfo[1];
         if(previousAction == 2) {
            if(targetY > tableInfo[0][1])
               pathY = tableInfo[0][1];
            else
               pathY = targetY;
            playerInfo[5] = 2;
            setWaypoint(playerInfo[0], pathY, (short)2, playerPathLength++);
         }
         // The player's corridor lane is corridorX - 15.
         setWaypoint(corridorX-15, pathY, (short)direction, playerPathLength++);
         if(action != 2) {
            setWaypoint(corridorX-15, targetY, verticalDirection(currentRow, targetRow), playerPathLength++);
            setWaypoint(targetX, targetY, (short)(corridorX < targetX ? 4 : 3), playerPathLength++);
            playerInfo[3] = targetRow;
            playerInfo[4] = (short)targetColumn;
            return true;
         }
         // Trips to station 2 (action 2) come back up to the station row before the last
         // horizontal and vertical legs, which uses up to 5 waypoints. The playerPath array holds
         // only 4, so the count must stay within that.
         setWaypoint(corridorX-15, stationInfo[0][1], (short)1, playerPathLength++);
         int finalDirection = corridorX < targetX ? 4 : 3;
         setWaypoint(targetX, stationInfo[0][1], (short)finalDirection, playerPathLength++);
         setWaypoint(targetX, targetY, (short)1, playerPathLength++);
         playerInfo[3] = targetRow;
         playerInfo[4] = (short)targetColumn;
         return true;
      }
      // Same cell but a different x, as with dish counter spots 13 pixels apart on row 2, column
      // 2, still walks one horizontal waypoint.
      if(found != 0 && action == 4 && currentRow == targetRow && currentColumn == targetColumn && playerInfo[0] != targetX) {
         playerInfo[2] = 1;
         playerPathLength = 1;
         playerPathStep = 0;
         playerInfo[3] = targetRow;
         playerInfo[4] = (short)targetColumn;
         playerInfo[6] = (short)action;
         playerInfo[7] = target;
         setWaypoint(targetX, targetY, (short)0, 0);
         playerInfo[5] = playerInfo[0] < targetX ? (short)4 : (short)3;
         return true;
      }
      return false;
   }


   /**
    * Stores one waypoint of the player's walk: end point and direction.
    */
   private void setWaypoint(int x, int y, short moveDirection, int index) {
      playerPath[index][0] = (short)x;
      playerPath[index][1] = (short)y;
      playerPath[index][2] = moveDirection;
   }


   /**
    * 2 (down) when moving to a higher row index, otherwise 1 (up); equal rows give 1.
    */
   private byte verticalDirection(int fromPos, int toPos) {
      return fromPos < toPos ? (byte)2 : (byte)1;
   }


   /**
    * 3 (left) when the target column is smaller, otherwise 4 (right); equal columns give 4.
    */
   private byte horizontalDirection(int fromPos, int toPos) {
      return toPos < fromPos ? (byte)3 : (byte)4;
   }


   /**
    * Command 1 calls resetData and opens the map (state 1); command 3 opens state 3.
    */
   public void handleCommand(int commandId) {
      if(commandId == 1) {
         resetData();
         state = 1;
      } else if(commandId == 3) {
         state = 3;
      }
   }


    public void render(Graphics graphics) {
        // Logs the state drawn on every frame.
        log("PAGE " + state);
        this.graphics = graphics;

        // The level index comes from campaignLevel in normal mode (freePlayMode 0) and from freePlayLevel
        // otherwise. State 33 divides it, plus one, by 5 to pick a chapter string, so index 4
        // gives 139 + 1 = 140. State 46 uses it as a row of GameData.levelTable.
        byte levelIndex = freePlayMode == 0 ? campaignLevel : freePlayLevel;

        // The round returns at the end of this block, so nothing below, including initStage and
        // drawButtons, runs in state 50.
        if (state == 50) {
            int offset = 0;
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 208);
            tileMap.paint(graphics);
            useFont(bodyFont);

            // Mode 1 draws the dialog or panel layout. promptY is raised to 250 while it draws and
            // set back to 180 at the end, so other draws in this frame that use promptY see the
            // right value.
            if (mode == 1) {
                promptY = 250;
                drawWaitingArea(graphics);
                advanceAnim(84, elapsedTicks);

                // Without a dialog choice the waiting area shows its plain board; choices 0 to 3
                // each draw their own panel layout with animated slots 76, 84 and 85.
                if (dialogChoice == -1) {
                    queueViewSprites[4].drawFrame(graphics, 40, 70, 0);
                    drawSpriteFrame(graphics, queueBannerSprites, 84, 80, 70, 0);
                } else {
                    queueViewSprites[7].drawFrame(graphics, 64 - viewX, 0 - viewY, 0);
                    queueViewSprites[7].drawFrame(graphics, 192 - viewX, 0 - viewY, 2);
                    int yShift = 0;
                    int xShift = 0;
                    int xAdjust = 0;
                    int yAdjust = 0;

                    switch (dialogChoice) {
                    case 0:
                        xAdjust = 0;
                        yAdjust = -10;
                        break;
                    case 1:
                        panelSprites[18].drawFrame(graphics, 0 + offset, 0 - viewY, 0);
                        panelSprites[19].drawFrame(graphics, 0 + offset, 0 - viewY, 0);
                        panelSprites[18].drawFrame(graphics, 80 + offset, 0 - viewY, 0);
                        break;
                    case 2:
                        panelSprites[5].drawFrame(graphics, 0 + offset, 0, 0);
                        panelSprites[4].drawFrame(graphics, 94 + offset, 0, 0);
                        panelSprites[5].drawFrame(graphics, 80 + offset, 0, 0);
                        yShift = 8;
                        xAdjust = 0;
                        yAdjust = -30;
                        panelSprites[4].drawFrame(graphics, 164, 0, 2);
                        break;
                    case 3:
                        advanceAnim(85, elapsedTicks);
                        panelSprites[20].drawFrame(graphics, 0 + offset, 0, 0);
                        panelSprites[20].drawFrame(graphics, 84 + offset, 0, 0);
                        drawSpriteFrame(graphics, panelSprites, 85, 0 + offset, 0, 0);
                        xAdjust = -50;
                        yAdjust = -50;
                        drawSpriteFrame(graphics, panelSprites, 85, 76, 0, 0);
                        drawSpriteFrame(graphics, queueBannerSprites, 84, 170, 30, 0);
                        break;
                    }

                    advanceAnim(76, elapsedTicks);
                    drawSpriteFrame(graphics, panelSprites, 76, 140 + xShift + offset, 80 - yShift - viewY, 0);

                    if (dialogChoice != 1) {
                        drawSpriteFrame(graphics, queueBannerSprites, 84, 140 + xAdjust + offset, 70 + yAdjust - viewY, 0);
                    }
                }

                // In mode 1 only the waiting groups and screen popups are drawn over the backdrop.
                drawQueuedGroups(graphics);
                drawTextPopups(graphics);
                drawPrompt(graphics);
                // checkLevelEnd runs during drawing in both modes, so the round can end while the
                // waiting area is open.
                checkLevelEnd();

                if (tableWaiting) {
                    // advanceAnim reports whether the banner slide is still playing. Once it has
                    // ended, the "table" prompt is drawn: a sprite in English, or a loaded image
                    // with translated text in other languages.
                    boolean bannerPlaying = advanceAnim(86, elapsedTicks);

                    if (language == "ENGLISH") {
                        drawSpriteFrame(graphics, iconSprites, 86, 160, -20, 0);
                    }

                    if (!bannerPlaying) {
                        advanceAnim(81, elapsedTicks);

                        if (language == "ENGLISH") {
                            drawSpriteFrame(graphics, iconSprites, 81, 160, -20, 0);
                            useFont(digitFont);
                        } else {
                            // The image is loaded the first time it is needed and then kept in
                            // promptPlateImage, so later frames do not load it again. The same check
                            // appears in the block below.
                            if (promptPlateImage == null) {
                                promptPlateImage = loadImage(1025);
                            }

                            BaseCanvas.drawImage(graphics, promptPlateImage, 160, -10, Graphics.TOP | Graphics.LEFT);
                            useFont(hudFont);
                            drawText(graphics, getString(166), 225, 5, Graphics.RIGHT);
                        }

                        if (language == "ENGLISH") {
                            // activeTable indexes tableKeyLabels, which has six entries, so it must
                            // stay within 0 to 5.
                            drawText(graphics, tableKeyLabels[activeTable],
                                    152 + iconSprites[57].width, 10, Graphics.TOP | Graphics.LEFT);
                        } else {
                            drawText(graphics, " : " + tableKeyLabels[activeTable],
                                    235, 5, Graphics.RIGHT);
                        }
                    }
                }

                // The last-groups prompt shows outside the tutorial once groupsArrived reaches groupsInLevel,
                // and in the tutorial only while tutorialStage is 1.
                if (!tutorialActive && groupsArrived >= groupsInLevel || tutorialActive && tutorialStage == 1) {
                    boolean bannerPlaying = advanceAnim(87, elapsedTicks);

                    if (language == "ENGLISH") {
                        drawSpriteFrame(graphics, iconSprites, 87, 0, -20, 0);
                    }

                    if (!bannerPlaying) {
                        if (language == "ENGLISH") {
                            advanceAnim(82, elapsedTicks);
                            drawSpriteFrame(graphics, iconSprites, 82, 0, -20, 0);
                        } else {
                            useFont(hudFont);

                            if (promptPlateImage == null) {
                                promptPlateImage = loadImage(1025);
                            }

                            BaseCanvas.drawImage(graphics, promptPlateImage, 5, -10, Graphics.TOP | Graphics.LEFT);

                            if (language == "GERMAN") {
                                drawText(graphics, getString(167), 68, 5, Graphics.RIGHT);
                            } else if (language ==  "SPANISH") {
                                drawText(graphics, getString(167), 68, 5, Graphics.RIGHT);
                            } else {
                                drawText(graphics, getString(167), 63, 5, Graphics.RIGHT);
                            }
                        }
                    }
                }

                // Outside the tutorial, text 124 blinks, hidden one frame in four.
                if (!tutorialActive && frameCount % 4 != 0) {
                    drawWrappedText(graphics, 124, 230, visibleLines, 250);
                }

                promptY = 180;
                useFont(bodyFont);
                // Play draws its own soft label, string 7, right-aligned at the bottom, since
                // drawButtons is not reached in state 50.
                drawText(graphics, getString(7),
                        240 - measureText(getString(7)), 305, Graphics.TOP | Graphics.LEFT);
                return;
            }

            // Room drawing order: stage and stations, cook, dish counter, then the depth-sorted
            // layers and popups.
            drawStage(graphics);
            if (kitchenBusy) {
                advanceAnim(2, elapsedTicks);
                drawSpriteFrame(graphics, cookSprites, 2, cookX - viewX, cookY - viewY, 0);
            }

            drawDishCounter(graphics);

            // In mode 2 the HUD is drawn under the scene, in other modes over it.
            if (mode == 2) {
                drawPlayHud(graphics);
            }

            // drawOrder sets the draw order for the eight layers. Type 0 draws the helper when
            // helperActive is set, type 1 draws the player, and a value of 2 or more draws table (value
            // - 2). Higher values must stay below 8, the number of tableInfo rows plus 2.
            for (byte index = 0; index < 8; index++) {
                switch (drawOrder[index]) {
                case 0:
                    if (helperActive) {
                        drawHelper(graphics);
                    }
                    break;

                case 1:
                    drawPlayer(graphics);
                    break;

                default:
                {
                    int tableId = drawOrder[index] - 2;
                    drawTable(graphics, tableId);

                    // Column 2 set to 2 marks a table that seats a group, and column 4 gives
                    // that group's id.
                    if (tableInfo[tableId][2] == 2) {
                        drawSeatedGroup(graphics, tableInfo[tableId][4]);
                    }
                }
                    break;
                }
            }

            // In mode 2 text 125 blinks one frame in four; otherwise alert level 1 shows text 126.
            if (mode == 2 && frameCount % 4 != 0) {
                drawWrappedText(graphics, 125, 230, visibleLines, 258);
            } else if (alertLevel == 1) {
                drawWrappedText(graphics, 126, 230, visibleLines, 209);
            }

            // Screen popups, the end check and world popups run after the scene so they draw on
            // top.
            drawTextPopups(graphics);
            checkLevelEnd();
            drawPopups(graphics);

            if (mode != 2) {
                drawPlayHud(graphics);
            }

            drawPrompt(graphics);
            useFont(bodyFont);
            drawText(graphics, getString(7), 240 - measureText(getString(7)), 305, Graphics.TOP | Graphics.LEFT);
            useFont(hudFont);
            return;
        }

        // initStage runs on the first frame of a new state, with frameCount and stepTimer
        // restarted.
        if (previousState != state) {
            frameCount = 0;
            stepTimer = 0;
            initStage();
            previousState = state;
        }

        useFont(titleFont);
        // The background is drawn first on every non-play screen.
        BaseCanvas.drawImage(graphics, backgroundImage, 120, 0, Graphics.HCENTER | Graphics.TOP);

        // Music stops on every non-play frame except the title (-2), whose music initStage
        // started.
        if (state != -2) {
            stopMusic();
        }

        switch (state) {
        case -4:
            // Loading screen: assets are loaded in steps while the progress bar fills.
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            BaseCanvas.drawImage(graphics, splashImage, 120, 40,
                    Graphics.HCENTER | Graphics.TOP);
            // A white 40 by 8 frame below the splash holds the red progress bar.
            graphics.setColor(16777215);
            BaseCanvas.drawFrameRect(graphics, 100,
                    40 + splashImage.getHeight() + 10, 40, 8);
            graphics.setColor(16711680);
            graphics.fillRect(101, 40 + splashImage.getHeight() + 11,
                    stepTimer, 7);

            // stepTimer both drives the loading sequence and sets the red progress bar width, so
            // the bar grows one pixel per frame inside its 40-pixel frame. At 40 it stops and the
            // state moves on to 61.
            if (++stepTimer == 40) {
                // At step 40 loading ends with the language menu (61) and the title image replaces
                // the splash.
                state = 61;
                splashImage =  loadImage(1029);
            } else if (stepTimer == 15) {
                loadLanguage(1032);
                hudFont =  loadSprites(1024);
                warningFont =  loadSprites(18434);
                bodyFont = loadSprites(18433);
                titleFont =  loadSprites(18432);
                iconSprites = loadSprites(14337);
            }

            // Steps 10, 15, 20, 25 and 30 each load one batch, so later steps can rely on earlier
            // ones. For example, step 20's setPlayerAnimation and startAnim calls need the frame sets and
            // sets loaded there, and step 30 finishes with loadFirstMap. Steps must stay below 40,
            // or they are never reached before the state changes.
            if (stepTimer == 10) {
                mapImage = loadImage(32769);
                signSprites = loadSprites(33792);
                // initDrawOffsets loads the furniture and prop sets and fills drawOffsets, which
                // drawing needs from the first round.
                initDrawOffsets();
            } else if (stepTimer == 15) {
                loadLanguage(1032);
                hudFont = loadSprites(1024);
                warningFont =  loadSprites(18434);
                bodyFont = loadSprites(18433);
                titleFont = loadSprites(18432);
                // initPartOffsets loads the customer sets and fills partOffsets.
                initPartOffsets();
            } else if (stepTimer == 20) {
                // The player, helper and cook sets are loaded with their frame sets before their
                // first animations start.
                playerSprites = loadSprites(2053);
                loadFrameSet(2050);
                setPlayerAnimation(0);
                helperSprites = loadSprites(2052);
                loadFrameSet(2049);
                setHelperAnimation(0);
                cookSprites = loadSprites(5122);
                loadFrameSet(5120);
                startAnim(2, 5120, 0);
            } else if (stepTimer == 25) {
                // Step 25 loads the waiting area, icons, money panel and attention overlay.
                queueViewSprites = loadSprites(3081);
                iconSprites = loadSprites(14337);
                moneyPanelSprites = loadSprites(5123);
                loadFrameSet(5121);
                attentionSprites = loadSprites(9224);
                loadFrameSet(9219);
                startAnim(83, 9219, 0);
            } else if (stepTimer == 30) {
                // Step 30 loads the banners, digits and effects and starts the prompt slots 80 to
                // 86.
                queueBannerSprites = loadSprites(9223);
                loadFrameSet(9218);
                startAnim(84, 9218, 0);
                digitFont = loadSprites(7168);
                effectSprites =  loadSprites(9222);
                loadFrameSet(9217);
                startAnim(86, 14336, 10);
                startAnim(80, 14336, 11);
                startAnim(81, 14336, 12);
                startAnim(82, 14336, 13);
                // The map must be in place before the first round, because initLevel scrolls
                // tileMap and reads the positions the map set.
                loadFirstMap();
            }
            break;

        case -3:
        case 3:
        case 4:
        case 7:
        case 8:
        case 9:
        case 10:
        case 15:
        case 37:
        case 38:
        case 40:
        case 41:
        case 52:
        case 54:
        case 59:
            // titleTextId -1 means the screen has no title string.
            if (titleTextId != -1) {
                useFont(titleFont);

                if (titleTextId == 83) {
                    drawText(graphics, getString(titleTextId), 130, titleY, Graphics.HCENTER | Graphics.TOP);
                } else {
                    drawText(graphics, getString(titleTextId), 120, titleY, Graphics.HCENTER | Graphics.TOP);
                }
            }

            // States 4 and 38 show the gallery picture above the page text.
            if (state == 4 || state == 38) {
                if (lastGalleryPage != -1) {
                    galleryPicture.drawFrame(graphics, 120 - galleryPicture.width / 2,
                            pictureY, 0);
                }

                if (state == 4) {
                    // The arrows show only when there are more pages in that direction. Pages run
                    // from bodyTextId 111 to 111 + lastGalleryPage.
                    if (bodyTextId < 111 + lastGalleryPage) {
                        drawRightPointingArrow(graphics, 150, 130);
                    }

                    if (bodyTextId > 111) {
                        drawLeftPointingArrow(graphics, 90, 130);
                    }
                }
            }

            // Body text is drawn after the title and picture.
            useFont(bodyFont);
            drawWrappedText(graphics, bodyTextId, 200,
                    visibleLines, bodyY);
            break;

        case -2:
            useFont(bodyFont);
            graphics.fillRect(0, 0, 240, 320);
            BaseCanvas.drawImage(graphics, splashImage, 120, 0,
                    Graphics.HCENTER | Graphics.TOP);
            drawText(graphics, getString(13), 120, 280,
                    Graphics.HCENTER | Graphics.TOP);
            break;

        // Menu screens draw an optional title and the rows from firstItem to lastItem.
        case 0:
        case 6:
        case 36:
        case 51:
        case 53:
            gameOver = true;

            if (titleTextId != -1) {
                useFont(titleFont);

                // Title 19 is centered at 120; other titles on these screens at 70.
                if (titleTextId == 19) {
                    drawText(graphics, getString(titleTextId), 120, titleY, Graphics.HCENTER | Graphics.TOP);
                } else {
                    drawText(graphics, getString(titleTextId), 70, titleY, Graphics.HCENTER | Graphics.TOP);
                }
            }

            drawMenu(graphics);
            break;

        case 1:
            BaseCanvas.drawImage(graphics, mapImage, 0, 29, Graphics.TOP | Graphics.LEFT);
            graphics.setColor(238, 225, 189);
            graphics.fillRect(0, 269, 240, 320);
            BaseCanvas.drawImage(graphics, mapHeaderImage, 0, 0, Graphics.TOP | Graphics.LEFT);

            // Five signs: the highlighted sign and world name string 139 + index for menuIndex,
            // and plain signs for the others.
            for (byte index = 0; index < 5; index++) {
                if (index == menuIndex) {
                    signSprites[index].drawFrame(graphics, 0, 0, 0);
                    drawText(graphics, getString(139 + index), 120, 270, Graphics.HCENTER | Graphics.TOP);
                } else {
                    signSprites[index + 5].drawFrame(graphics, 0, 0, 0);

                    // Entries above worldReached get the lock overlay from sprite 10, drawn at the
                    // origin of the entry's highlighted sprite. Sprites 0 to 4 are highlighted and
                    // 5 to 9 are plain.
                    if (index > worldReached) {
                        // Entries above worldReached are locked.
                        signSprites[10].drawFrame(graphics, signSprites[index].originX,
                                signSprites[index].originY, 0);
                    }
                }
            }
            break;

        case 2:
            // This screen may be reached without the loading screen's step 10 having run, so the
            // map image and signs are loaded here if they are still missing.
            if (mapImage == null) {
                mapImage = loadImage(32769);
                signSprites = loadSprites(33792);
            }

            BaseCanvas.drawImage(graphics, mapImage, 0, 29, Graphics.TOP | Graphics.LEFT);
            graphics.setColor(238, 230, 189);
            graphics.fillRect(0, 250, 240, 320);
            BaseCanvas.drawImage(graphics, mapHeaderImage, 0, 0, Graphics.TOP | Graphics.LEFT);

            for (byte index = 0; index < 5; index++) {
                if (index == menuIndex) {
                    drawText(graphics, getString(139 + index), 120, 252, Graphics.HCENTER | Graphics.TOP);
                    useFont(titleFont);
                    signSprites[index].drawFrame(graphics, 0, 0, 0);
                } else {
                    signSprites[index + 5].drawFrame(graphics, 0, 0, 0);

                    // Free play locks worlds from freePlayWorlds up; with 2 unlocked worlds, signs
                    // 2, 3 and 4 are locked.
                    if (index >= freePlayWorlds) {
                        signSprites[10].drawFrame(graphics, signSprites[index].originX,
                                signSprites[index].originY, 0);
                    }
                }
            }

            for (byte index = 0; index < 5; index++) {
                useFont(titleFont);
                // The entry matching menuCursor is drawn with the other sprite set, which highlights
                // the currently chosen number from 1 to 5.
                if (index == menuCursor) {
                    useFont(bodyFont);
                }

                drawText(graphics, String.valueOf(index + 1),
                        39 + index * 35, 272, Graphics.TOP | Graphics.LEFT);
            }
            break;

        case 5:
            useFont(titleFont);
            if (language ==  "SPANISH") {
                drawText(graphics, getString(titleTextId), 130, titleY, Graphics.HCENTER | Graphics.TOP);
            } else {
                drawText(graphics, getString(titleTextId), 120, titleY, Graphics.HCENTER | Graphics.TOP);
            }
            useFont(bodyFont);

            // High score rows are 15 pixels apart from bodyY.
            for (byte index = 0; index < highScoreNames.length; index++) {
                drawText(graphics, highScoreNames[index], 60, bodyY + index * 15, Graphics.TOP | Graphics.LEFT);
                drawText(graphics, String.valueOf(highScoreValues[index]),
                        150, bodyY + index * 15, Graphics.TOP | Graphics.LEFT);
            }
            break;

        // Intro screen: a table frame with the customer parts on it and the description below.
        case 31:
            furnitureSprites[pictureFrame].drawFrame(graphics, pictureX,
                    pictureY, 0);

            for (byte index = 0; index < introGroupSize; index++) {
                // Each of the introGroupSize parts takes its sprite id from GameData.CUSTOMER_STATS starting at
                // column 10. Parts 1 and 3 are mirrored with flip 2. Part n reads its offset pair
                // from partOffsets at columns 2n+1 and 2n+2, so part 3 uses columns 7 and 8, the
                // last ones in a row of 9.
                short spriteId = GameData.CUSTOMER_STATS[introType][10 + index];
                int flip = 0;
                int partIndex = 1;

                // Parts 1 and 3 are mirrored.
                if (index == 1 || index == 3) {
                    flip = 2;
                }

                // Groups of 3 or 4 use all four part offsets; groups of 1 or 2 use points 1 and 3.
                if (introGroupSize > 2) {
                    if (index == 0) {
                        partIndex = 1;
                    } else if (index == 1) {
                        partIndex = 3;
                    } else if (index == 2) {
                        partIndex = 5;
                    } else {
                        partIndex = 7;
                    }
                } else if (index == 1) {
                    partIndex = 3;
                }

                ensureCustomerSprites();
                drawSpriteFrame(graphics, customerSprites[spriteId], 4 + index,
                        pictureX + partOffsets[spriteId][partIndex],
                        pictureY + partOffsets[spriteId][partIndex + 1], flip);
            }

            drawWrappedText(graphics, bodyTextId, 230, visibleLines, bodyY);
            break;

        case 32:
            useFont(bodyFont);
            drawText(graphics, getString(86), 120, 120, Graphics.HCENTER | Graphics.TOP);

            // The total score line appears only while score is below goalScore, and its x position is
            // shifted per language to fit the width of the label.
            if (score < goalScore) {
                int langOffset = 0;

                if (language == "ITALIAN") {
                    langOffset = 40;
                } else if (language == "SPANISH") {
                    langOffset = -5;
                } else if (language == "FRENCH") {
                    langOffset = 15;
                } else if (language == "ENGLISH") {
                    langOffset = 30;
                }

                drawText(graphics, getString(122), 40 + langOffset, 268, Graphics.TOP | Graphics.LEFT);
                drawText(graphics, " : " + totalScore,
                        40 + langOffset + measureText(getString(122)), 268, Graphics.TOP | Graphics.LEFT);
            }

            // messageCode holds the string id set by state 46: 88 for too few stars, 87 for a
            // missed goal.
            drawWrappedText(graphics, messageCode, 230, visibleLines - 2, bodyY - 10);
            break;

        case 33:
            useFont(titleFont);
            // With campaignLevel 9, (9 + 1) / 5 is 2, so world name 141 and text 134 are shown.
            drawText(graphics, getString(139 + (levelIndex + 1) / 5), 130, 95, Graphics.HCENTER | Graphics.TOP);
            useFont(bodyFont);
            drawWrappedText(graphics, 132 + (levelIndex + 1) / 5, 230,
                    visibleLines + 1, 115);
            break;

        case 34:
            useFont(titleFont);
            drawText(graphics, getString(137), 120, titleY, Graphics.HCENTER | Graphics.TOP);
            useFont(bodyFont);
            // The final screen animates the player pose that initStage started.
            advanceAnim(0, elapsedTicks);
            drawSpriteFrame(graphics, playerSprites, 0, 120, 161, playerInfo[14]);
            drawWrappedText(graphics, 129, 230, visibleLines - 2, bodyY);
            break;

        case 35:
        case 42:
            // The notice picture is centered and moved 10 pixels right.
            noticePicture.drawFrame(graphics, 120 - noticePicture.width / 2 + 10,
                    pictureY, 0);
            drawWrappedText(graphics, bodyTextId, 230, visibleLines, bodyY);
            break;

        case 39:
            advanceAnim(76, elapsedTicks);
            drawSpriteFrame(graphics, panelSprites, 76, 140, 160, 0);
            drawWrappedText(graphics, bodyTextId, 230, visibleLines, bodyY);
            break;

        // Level briefing: the body text followed by the two targets.
        case 45:
            useFont(bodyFont);
            drawWrappedText(graphics, bodyTextId, 190, visibleLines, bodyY);
            useFont(bodyFont);
            drawText(graphics, getString(116), 70, 220, Graphics.TOP | Graphics.LEFT);
            // Both values align after the width of string 117.
            drawText(graphics, ": " + goalScore,
                    90 + measureText(getString(117)), 220, Graphics.TOP | Graphics.LEFT);
            drawText(graphics, getString(117), 70, 240, Graphics.TOP | Graphics.LEFT);
            drawText(graphics, ": " + expertScore,
                    90 + measureText(getString(117)), 240, Graphics.TOP | Graphics.LEFT);
            break;

        case 46:
            useFont(titleFont);
            int gap = 5;

            // At or above expertScore, a badge shows: sprite 98 in English and French, a language
            // image otherwise.
            if (score >= expertScore) {
                if (language != "ENGLISH" && language != "FRENCH") {
                    if (language == "GERMAN") {
                        BaseCanvas.drawImage(graphics, loadImage(7170),
                                190, 245, Graphics.TOP | Graphics.LEFT);
                    } else if (language == "SPANISH") {
                        BaseCanvas.drawImage(graphics, loadImage(7171),
                                190, 245, Graphics.TOP | Graphics.LEFT);
                    } else {
                        BaseCanvas.drawImage(graphics, loadImage(7169),
                                190, 245, Graphics.TOP | Graphics.LEFT);
                    }
                } else {
                    iconSprites[98].drawFrame(graphics, 170, 220, 0);
                }
            }

            // The first line reads string 137 only when the goal was met.
            if (score >= goalScore) {
                drawText(graphics, getString(137), 30, 95, Graphics.TOP | Graphics.LEFT);
            }

            useFont(bodyFont);
            drawText(graphics, getString(118), 30, 120, Graphics.TOP | Graphics.LEFT);
            drawText(graphics, getString(119), 30, 140, Graphics.TOP | Graphics.LEFT);
            drawText(graphics, getString(120), 30, 160, Graphics.TOP | Graphics.LEFT);

            String text = getString(121);
            int textLength = text.length();
            int extraY;

            // A label longer than 15 characters is split after 13, and the lines below move down
            // 20 pixels.
            if (textLength > 15) {
                extraY = 20;
            } else {
                extraY = 0;
            }

            if (textLength > 15) {
                drawText(graphics, text.substring(0, 13),
                        30, 180, Graphics.TOP | Graphics.LEFT);
                drawText(graphics, text.substring(13, textLength),
                        30, 195, Graphics.TOP | Graphics.LEFT);
            } else {
                drawText(graphics, getString(121), 30, 180, Graphics.TOP | Graphics.LEFT);
            }

            int italianOffset;

            if (language == "ITALIAN") {
                italianOffset = 60;
            } else {
                italianOffset = 0;
            }

            if (score >= goalScore) {
                drawText(graphics, getString(122), 30, 200 + extraY, Graphics.TOP | Graphics.LEFT);
            }

            // The width of string 122 sets one value column for every line.
            int labelWidth = measureText(getString(122));
            drawText(graphics, " : " + servedCount, 30 + italianOffset + labelWidth + gap, 140, Graphics.TOP | Graphics.LEFT);
            // The second line shows groups not served, groupsInLevel minus servedCount.
            drawText(graphics, " : " + (groupsInLevel - servedCount), 30 + italianOffset + labelWidth + gap, 160, Graphics.TOP | Graphics.LEFT);
            drawText(graphics, " : " + score, 30 + italianOffset + labelWidth + gap, 180, Graphics.TOP | Graphics.LEFT);

            if (score >= goalScore) {
                drawText(graphics, " : " + totalScore, 30 + italianOffset + labelWidth + gap, 200 + extraY, Graphics.TOP | Graphics.LEFT);
            }

            // Stars are drawn only for levels whose levelTable column 1 is positive. ratingHalfStars is clamped
            // at 0, each full icon stands for two, and an odd count adds a half icon, so 5 gives
            // two full icons and one half.
            if (GameData.levelTable[levelIndex][1] > 0) {
                int pad;

                if (language == "ENGLISH" || language ==  "ITALIAN") {
                    if (language == "ITALIAN") {
                        pad = 0;
                    }
                } else {
                    pad = -15;
                }

                drawText(graphics, getString(123), 30, 220 + extraY, Graphics.TOP | Graphics.LEFT);

                if (ratingHalfStars < 0) {
                    ratingHalfStars = 0;
                }

                pad = 0;
                byte slot;

                // Full icons sit 17 pixels apart starting at x 145, and a half icon follows in the
                // next place.
                for (slot = 0; slot < ratingHalfStars / 2; slot++) {
                    iconSprites[96].drawFrame(graphics, 110 + slot * 17 + 35, 220 + extraY, 0);
                }

                if (ratingHalfStars % 2 != 0) {
                    iconSprites[97].drawFrame(graphics, 110 + slot * 17 + 35, 220 + extraY, 0);
                }
            }
            break;

        // Shown when the display mode is not supported, with fixed text in the chosen language.
        case 47:
            graphics.setColor(238, 230, 189);
            graphics.fillRect(0, 0, getCanvasWidth(), getCanvasHeight());
            graphics.setColor(0);
            setTextMode(0);

            if (language == "FRENCH") {
                drawText(graphics, "CE JEU NE PREND PAS CE MODE EN CHARGE.", 120, 100, Graphics.HCENTER | Graphics.TOP);
                drawText(graphics, "PASSEZ EN MODE PAYSAGE/PORTRAIT", 120, 120, Graphics.HCENTER | Graphics.TOP);
                drawText(graphics, "POUR REPRENDRE LA PARTIE.", 120, 140, Graphics.HCENTER | Graphics.TOP);
            } else if (language == "GERMAN") {
                drawText(graphics, "DIESER MODUS WIRD NICHT VOM SPIEL", 120, 100, Graphics.HCENTER | Graphics.TOP);
                drawText(graphics, "UNTERSTÜTZT. BITTE ZURÜCKGEHEN", 120, 120, Graphics.HCENTER | Graphics.TOP);
                drawText(graphics, "AUF FORTFAHREN", 120, 140, Graphics.HCENTER | Graphics.TOP);
            } else if (language == "ITALIAN") {
                drawText(graphics, "IL GIOCO NON SUPPORTA QUESTA MODALITÀ.", 120, 100, Graphics.HCENTER | Graphics.TOP);
                drawText(graphics, "TORNA ALLA CONFIGURAZIONE ORIGINALE.", 120, 120, Graphics.HCENTER | Graphics.TOP);
            } else if (language == "SPANISH") {
                drawText(graphics, "ESTE JUEGO NO ES COMPATIBLE", 120, 100, Graphics.HCENTER | Graphics.TOP);
                drawText(graphics, "CON ESTE MODO.VUELVE PARA", 120, 120, Graphics.HCENTER | Graphics.TOP);
                drawText(graphics, "RETOMAR LA PARTIDA.", 120, 140, Graphics.HCENTER | Graphics.TOP);
            } else {
                drawText(graphics, "THIS GAME DOES NOT SUPPORT THIS MODE.", 120, 100, Graphics.HCENTER | Graphics.TOP);
                drawText(graphics, "SLIDE BACK TO RESUME.", 120, 120, Graphics.HCENTER | Graphics.TOP);
            }
            break;

        case 60:
            useFont(bodyFont);

            // String 39 longer than 12 characters is split into two lines at index 13.
            if (getString(39).length() > 12) {
                drawText(graphics, getString(39).substring(0, 13), 130, 130, Graphics.HCENTER | Graphics.TOP);
                drawText(graphics, getString(39).substring(13, getString(39).length()),
                        130, 145, Graphics.HCENTER | Graphics.TOP);
            } else {
                drawText(graphics, getString(39), 140, 130, Graphics.HCENTER | Graphics.TOP);
            }

            // nameLength is an index, so 5 draws six characters 12 pixels apart.
            for (int charIndex = 0; charIndex <= nameLength; charIndex++) {
                drawChar(graphics, playerName.charAt(charIndex), 84 + charIndex * 12, 180, Graphics.HCENTER | Graphics.TOP);
            }

            // The two arrows mark the character under nameCursor.
            drawDownArrow(graphics, 80 + nameCursor * 12, 196);
            drawUpArrow(graphics, 80 + nameCursor * 12, 170);
            break;

        // The language list starts at string 169.
        case 61:
            if (titleTextId != -1) {
                useFont(titleFont);
                drawText(graphics, getString(titleTextId), 120, titleY, Graphics.HCENTER | Graphics.TOP);
            }

            drawMenu(graphics);
            break;
        }

        // Soft key labels are drawn last on every non-play screen.
        drawButtons(graphics);
    }


    private void drawPlayHud(Graphics g) {
        byte levelRow = freePlayMode == 0 ? campaignLevel : freePlayLevel;
        // Stars are shown only for levels whose levelTable column 1 is positive.
        if (levelTable[levelRow][1] > 0) {
            if (ratingHalfStars < 0) {
                ratingHalfStars = 0;
            }
            // Two half stars per full icon, an odd remainder shows a half icon
            byte i = 0;
            for (i = 0; i < ratingHalfStars / 2; i++) {
                iconSprites[96].drawFrame(g, 150 + i * 16, 10, 0);
            }
            if (ratingHalfStars % 2 != 0) {
                iconSprites[97].drawFrame(g, 150 + i * 16, 10, 0);
            }
        }
        // While groups wait, the banner on slot 86 and then prompt 80 (or string 118) appear: in
        // mode 0 for any waiting group, in mode 2 for more than the one being seated.
        if (mode == 0 && groupsInQueue > 0 || mode == 2 && groupsInQueue > 1) {
            boolean bannerPlaying = advanceAnim(86, elapsedTicks);
            drawSpriteFrame(g, iconSprites, 86, 0, -20, 0);
            if (!bannerPlaying) {
                if (language == "ENGLISH") {
                    advanceAnim(80, elapsedTicks);
                    drawSpriteFrame(g, iconSprites, 80, 0, -20, 0);
                } else {
                    useFont(hudFont);
                    if (language != "SPANISH") {
                        drawText(g, getString(118), 55, 5, Graphics.RIGHT);
                    } else {
                        drawText(g, getString(118), 63, 5, Graphics.RIGHT);
                    }

                }
            }
        } else if (mode == 0 && groupsInQueue <= 0 && !tutorialActive && groupsArrived >= groupsInLevel || tutorialActive && tutorialStage == 1) {
            // With no groups left to come in mode 0, or in tutorial stage 1, the last-groups
            // prompt appears instead.
            boolean bannerPlaying = advanceAnim(86, elapsedTicks);
            if (language == "ENGLISH") {
                drawSpriteFrame(g, iconSprites, 86, 0, -20, 0);
            }
            if (!bannerPlaying) {
                if (language == "ENGLISH") {
                    advanceAnim(82, elapsedTicks);
                    drawSpriteFrame(g, iconSprites, 82, 0, -20, 0);
                } else {
                    useFont(hudFont);
                    if (promptPlateImage == null) {
                        promptPlateImage = loadImage(1025);
                    }
                    drawImage(g, promptPlateImage, 5, -10, Graphics.TOP | Graphics.LEFT);
                    if (language == "GERMAN") {
                        drawText(g, getString(167), 68, 5, Graphics.RIGHT);
                    } else if (language == "SPANISH") {
                        drawText(g, getString(167), 70, 5, Graphics.RIGHT);
                    } else if (language == "ITALIAN") {
                        drawText(g, getString(167), 63, 5, Graphics.RIGHT);
                    } else {
                        drawText(g, getString(167), 50, 5, Graphics.RIGHT);
                    }

                }
            }
        }

        // The money panel frame is drawn at (60, 300) in every language; only the text and counter on
        // top of it differ.
        moneyPanelSprites[0].drawFrame(g, 60, 300, 0);
        if (language == "ENGLISH") {
            advanceAnim(75, elapsedTicks);
            drawSpriteFrame(g, moneyPanelSprites, 75, 60, 300, 0);
            useFont(digitFont);
            if (targetStage == 0) {
                // Shows the points still needed for the first target. This goes negative once
                // score passes goalScore, and targetStage selects the second target or a fixed "0".
                drawText(g, "" + (goalScore - score), 60 + moneyPanelSprites[8].originX, 300 + moneyPanelSprites[8].originY, Graphics.TOP | Graphics.LEFT);
            } else if (targetStage == 1) {
                drawText(g, "" + (expertScore - score), 60 + moneyPanelSprites[8].originX, 300 + moneyPanelSprites[8].originY, Graphics.TOP | Graphics.LEFT);
            } else {
                drawText(g, "0", 60 + moneyPanelSprites[8].originX, 300 + moneyPanelSprites[8].originY, Graphics.TOP | Graphics.LEFT);
            }
        } else {
            useFont(hudFont);
            // Lazily load the label image for non-English HUDs, just as promptPlateImage is loaded
            // above.
            if (moneyLabelImage == null) {
                moneyLabelImage = loadImage(1028);
            }
            drawImage(g, moneyLabelImage, 30, 300, Graphics.TOP | Graphics.LEFT);
            // Non-English HUDs label the first target with string 116 and the second with 117.
            if (targetStage == 0) {
                if (language == "FRENCH") {
                    drawText(g, getString(116) + ": ", 110, 301, Graphics.RIGHT);
                } else if (language == "SPANISH") {
                    drawText(g, getString(116) + ": ", 110, 301, Graphics.RIGHT);
                } else {
                    drawText(g, getString(116) + ": ", 110, 301, Graphics.RIGHT);
                }
            } else {
                if (language == "FRENCH") {
                    drawText(g, getString(117) + ": ", 110, 301, Graphics.RIGHT);
                } else if (language == "SPANISH") {
                    drawText(g, getString(117) + ": ", 118, 301, Graphics.RIGHT);
                } else {
                    drawText(g, getString(117) + ": ", 110, 301, Graphics.RIGHT);
                }
            }
            if (language == "SPANISH") {
                if (targetStage == 0) {
                    drawText(g, "" + (goalScore - score), 145, 301, Graphics.RIGHT);
                } else if (targetStage == 1) {
                    drawText(g, "" + (expertScore - score), 145, 301, Graphics.RIGHT);
                } else {
                    drawText(g, "0", 145, 301, Graphics.RIGHT);
                }
            } else if (language == "FRENCH") {
                if (targetStage == 0) {
                    drawText(g, "" + (goalScore - score), 145, 301, Graphics.RIGHT);
                } else if (targetStage == 1) {
                    drawText(g, "" + (expertScore - score), 145, 301, Graphics.RIGHT);
                } else {
                    drawText(g, "0", 145, 301, Graphics.RIGHT);
                }
            } else {
                if (targetStage == 0) {
                    drawText(g, "" + (goalScore - score), 145, 301, Graphics.RIGHT);
                } else if (targetStage == 1) {
                    drawText(g, "" + (expertScore - score), 145, 301, Graphics.RIGHT);
                } else {
                    drawText(g, "0", 145, 301, Graphics.RIGHT);
                }
            }
        }

        // First-target notice: it fires once score reaches goalScore and runs until goalNoticeTimer is
        // set to -1, which ends it for the round.
        if (score >= goalScore && goalNoticeTimer != -1) {
            // Blink the notice for a short while, then stop showing it
            if (goalNoticeTimer % 3 == 0) {
                // The notice shows on frames where the timer is a multiple of 3, for 32 frames,
                // before -1 ends it.
                if (language == "ENGLISH") {
                    iconSprites[100].drawFrame(g, 0, 0, 0);
                } else {
                    useFont(bodyFont);
                    drawText(g, getString(116), 120, 21, Graphics.HCENTER | Graphics.TOP);
                }
            }
            if (goalNoticeTimer++ > 30) {
                goalNoticeTimer = -1;
            }
        } else if (score >= expertScore && expertNoticeTimer != -1) {
            // The second notice waits until the first has finished, since both conditions hold at
            // once at high scores.
            if (expertNoticeTimer % 3 == 0) {
                if (language == "ENGLISH") {
                    iconSprites[99].drawFrame(g, 0, 0, 0);
                } else {
                    useFont(bodyFont);
                    drawText(g, getString(117), 120, 21, Graphics.HCENTER | Graphics.TOP);
                }
            }
            if (expertNoticeTimer++ > 30) {
                expertNoticeTimer = -1;
            }
        } else if (comboLength > 1 && comboLength != comboShown) {
            // The combo banner shows while comboLength is above 1 and not yet marked shown; after
            // 12 frames comboShown records it, so the banner hides until the combo grows.
            if (language == "ENGLISH") {
                iconSprites[76].drawFrame(g, 0, 0, 0);
                iconSprites[76 + comboLength].drawFrame(g, 0, 0, 0);
            } else {
                useFont(bodyFont);
                if (language != "ITALIAN") {
                    drawText(g, comboLength + "", 85, 21, 5);
                    drawText(g, getString(165), 130, 21, Graphics.HCENTER | Graphics.TOP);
                } else {
                    drawText(g, getString(165), 110, 21, Graphics.HCENTER | Graphics.TOP);
                    drawText(g, " " + comboLength, 150, 21, 5);
                }
            }
            if (comboShowTicks++ > 10) {
                comboShown = comboLength;
            }
        }


    }


    private void checkLevelEnd() {
        byte levelRow = freePlayMode == 0 ? campaignLevel : freePlayLevel;
        // The round ends only once customersPresent, tablesInUse and helperInfo[7]/[8] are clear,
        // so end-of-round events fire once, after animations settle.
        if (!ended && (!tutorialActive || tutorialStage == 1) && groupsArrived >= groupsInLevel && customersPresent == 0 && tablesInUse == 0 && helperInfo[7] == 0 && helperInfo[8] == 0) {
            // Both hands are emptied when the round ends.
            playerInfo[8] = 0;
            playerInfo[9] = 0;
            ended = true;
            // Levels from 15 use the fast walker's end poses 50 and 51; earlier levels use 48 and
            // 49, each for goal met or missed.
            if (levelRow >= 15) {
                if (score >= goalScore) {
                    startAnim(0, 2050, 50);
                } else {
                    startAnim(0, 2050, 51);
                }
            } else {
                if (score >= goalScore) {
                    startAnim(0, 2050, 48);
                } else {
                    startAnim(0, 2050, 49);
                }
            }
        }
        // The results screen follows on the 32nd call after the round ends.
        if (ended && endTimer++ > 30) {
            if (tutorialActive) {
                // In the tutorial, leaving waits for stage 1 and tutorialMessage 77; until then ended
                // stays set and this is re-checked each frame.
                if (tutorialStage == 1 && tutorialMessage == 77) {
                    if (score < 0) {
                        score = 0;
                    }
                    stopMusic();
                    // A tutorial round met at goal adds its score and saves the next level.
                    if (freePlayMode == 0 && score >= goalScore) {
                        totalScore += score;
                        worldScore += score;
                        saveProgress(1, 0);
                    }
                    // The results screen reads groupsInLevel, which is set to 3 here.
                    groupsInLevel = 3;
                    state = 46;
                    clearKeys();
                }
            } else {
                if (score < 0) {
                    score = 0;
                }
                stopMusic();
                // On levels with a rating requirement, the round only counts if at least 3 full
                // icons remain (ratingHalfStars of 6 or more, since two half stars make one icon).
                if (freePlayMode == 0 && score >= goalScore && (levelTable[levelRow][1] <= 0 || ratingHalfStars / 2 >= 3)) {
                    totalScore += score;
                    worldScore += score;
                    if (levelTable[levelRow][1] > 0 && ratingHalfStars / 2 >= 3) {
                        saveProgress(1, 1);
                    } else {
                        saveProgress(1, 0);
                    }
                }
                // Keys are cleared before the results screen so the press does not carry over.
                clearKeys();
                state = 46;
            }
        }
        // While groupsArrived is still below groupsInLevel, keep the spawn timer reset.
        if (!ended && groupsArrived < groupsInLevel && customersPresent == 0) {
            // An empty room thus brings the next group on the next tick, since update decrements
            // spawnTimer below zero.
            spawnTimer = 0;
        }

    }


    private void drawPrompt(Graphics g) {
        if (tutorialActive && tutorialMessage > -1) {
            pageIndex = 0;
            // The tutorial text is drawn 5 pixels above promptY.
            drawWrappedText(g, tutorialMessage, 230, visibleLines, promptY - 5);

            // Values in customerInfo columns 13 and 14 are capped at 100 each frame; the stage-1 rules
            // below may lower them to 50 or -1.
            customerInfo[0][17] = 100;
            // A group in state 20 keeps [15] at 50 while a tutorial text shows.
            if (customerInfo[0][2] == 20) {
                customerInfo[0][15] = 50;
            }

            if (customerInfo[0][13] > 100) {
                customerInfo[0][13] = 100;
            }

            if (customerInfo[1][13] > 100) {
                customerInfo[1][13] = 100;
            }


            if (customerInfo[0][14] > 100) {
                customerInfo[0][14] = 100;
            }

            if (customerInfo[1][14] > 100) {
                customerInfo[1][14] = 100;
            }


            // After message 66 has shown for about 51 frames, move to stage 1 and spawn two
            // groups once.
            if (tutorialStage == 0 && tutorialMessage == 66) {
                if (stepTimer++ > 50) {
                    tutorialStage = 1;
                    spawnGroup(0);
                    spawnGroup(1);
                }

            } else if (tutorialStage == 1) {
                // Stage 1 holds both groups' step counters at 0 and reloads group 1's [17] to 100
                // each frame.
                customerInfo[1][17] = 100;
                customerInfo[1][20] = 0;
                customerInfo[0][20] = 0;

                // Each group's value in column 13 depends on the other group's state in column 2; for
                // example, if the other group's state is below 3, this group gets 50.
                if (customerInfo[1][2] < 3) {
                    customerInfo[0][13] = 50;
                }
                if (customerInfo[0][2] < 3) {
                    customerInfo[1][13] = 50;
                }

                // Each order's countdown drops to 50 while the other order has not started
                // cooking.
                if (orderInfo[1][0] < 2) {
                    orderInfo[0][3] = 50;
                }
                if (orderInfo[0][0] < 2) {
                    orderInfo[1][3] = 50;
                }

                if (customerInfo[0][2] == 10 && customerInfo[1][2] < 10) {
                    customerInfo[0][14] = 50;
                }
                if (customerInfo[1][2] == 10 && customerInfo[0][2] < 10) {
                    customerInfo[1][14] = 50;
                }
                // A 13 against a lower state sets the other group's column 14 to -1. This runs after
                // the 10 rules, so it overrides them.
                if (customerInfo[0][2] == 13 && customerInfo[1][2] < 13) {
                    customerInfo[1][14] = -1;
                }
                if (customerInfo[1][2] == 13 && customerInfo[0][2] < 13) {
                    customerInfo[0][14] = -1;
                }
                // When both tables reach state 4, queue message 76.
                if (tableInfo[0][2] == 4 && tableInfo[1][2] == 4) {
                    tutorialMessage = 76;
                }


            }

        } else if (tutorialActive) {
            // Without a message, the tutorial shows text 48 while the next group is more than 125
            // ticks away, and text 49 during the last 125.
            if (spawnTimer > 125) {
                drawWrappedText(g, 48, 230, visibleLines + 1, promptY);
            } else if (spawnTimer > 0) {
                drawWrappedText(g, 49, 230, visibleLines + 1, promptY);
            }
        }


    }


    private final void drawMenu(Graphics g) {
        // Length of the wrapped item 24; items after it are shifted down a line
        int length = 0;
        short i = firstItem;
        // Rows are 20 pixels apart from bodyY, with i - firstItem as the row number.
        for (; i <= lastItem; i++) {
            // The row at menuCursor is the selected item and uses the highlight font.
            if (i == menuCursor) {
                useFont(titleFont);
            } else {
                useFont(bodyFont);
            }
            // The options menu (state 6) adds a wrapped row for item 24.
            if (state == 6) {
                // Items 23 and 32 add a suffix string picked by soundOff (34 or 35 onward).
                if (i != 23 && i != 32) {
                    String text = getString(i);
                    if (i == 24) {
                        int textLength = text.length();
                        length = textLength;
                        if (textLength > 17) {
                            drawText(g, text.substring(0, 17), 120, bodyY + (i - firstItem) * 20, Graphics.HCENTER | Graphics.TOP);
                            drawText(g, text.substring(17, textLength), 120, bodyY + (i - firstItem) * 20 + 15, Graphics.HCENTER | Graphics.TOP);

                        } else {
                            drawText(g, getString(i), 120, bodyY + (i - firstItem) * 20, Graphics.HCENTER | Graphics.TOP);
                        }
                    } else if (length > 17) {
                        drawText(g, getString(i), 120, bodyY + (i - firstItem) * 20 + 15, Graphics.HCENTER | Graphics.TOP);
                    } else {
                        drawText(g, getString(i), 120, bodyY + (i - firstItem) * 20, Graphics.HCENTER | Graphics.TOP);
                    }
                } else {
                    // Items 23 and 32 append string 34 + soundOff, the suffix for the current
                    // sound setting.
                    drawText(g, getString(i) + getString(34 + soundOff), 120, bodyY + (i - firstItem) * 20, Graphics.HCENTER | Graphics.TOP);
                }
                if (length > 17) {
                    // When the cursor is on item 25 or 33, the volume sits one row below with
                    // arrows only while it can still move.
                    if ((menuCursor == 25 && i == 25) || (menuCursor == 33 && i == 33)) {
                        drawText(g, "" + soundVolume, 120, bodyY + ((i + 1) - firstItem) * 20 + 15, Graphics.HCENTER | Graphics.TOP);
                        if (soundVolume > 1) {
                            drawLeftPointingArrow(g, 105, bodyY + ((i + 1) - firstItem) * 20 + 16);
                        }
                        if (soundVolume < 100) {
                            drawRightPointingArrow(g, 135, bodyY + ((i + 1) - firstItem) * 20 + 16);
                        }
                    }
                } else {
                    if ((menuCursor == 25 && i == 25) || (menuCursor == 33 && i == 33)) {
                        drawText(g, "" + soundVolume, 120, bodyY + ((i + 1) - firstItem) * 20, Graphics.HCENTER | Graphics.TOP);
                        if (soundVolume > 1) {
                            drawLeftPointingArrow(g, 105, bodyY + ((i + 1) - firstItem) * 20);
                        }
                        if (soundVolume < 100) {
                            drawRightPointingArrow(g, 135, bodyY + ((i + 1) - firstItem) * 20);
                        }
                    }
                }
            } else {
                // Other menus draw one line per item, with small x shifts for some French and
                // Spanish items.
                if (i == 23 || i == 32) {
                    drawText(g, getString(i) + getString(34 + soundOff), 120, bodyY + (i - firstItem) * 20, Graphics.HCENTER | Graphics.TOP);
                } else if (language == "FRENCH" && (i == 26 || i == 30)) {
                    drawText(g, getString(i), 130, bodyY + (i - firstItem) * 20, Graphics.HCENTER | Graphics.TOP);
                } else if (language == "SPANISH" && i == 18) {
                    drawText(g, getString(i), 130, bodyY + (i - firstItem) * 20, Graphics.HCENTER | Graphics.TOP);
                } else {
                    drawText(g, getString(i), 120, bodyY + (i - firstItem) * 20, Graphics.HCENTER | Graphics.TOP);
                }
                if ((menuCursor == 25 && i == 25) || (menuCursor == 33 && i == 33)) {
                    drawText(g, "" + soundVolume, 120, bodyY + ((i + 1) - firstItem) * 20, Graphics.HCENTER | Graphics.TOP);
                    if (soundVolume > 1) {
                        drawLeftPointingArrow(g, 105, bodyY + ((i + 1) - firstItem) * 20);
                    }
                    if (soundVolume < 100) {
                        drawRightPointingArrow(g, 135, bodyY + ((i + 1) - firstItem) * 20);
                    }
                }
            }
        }
    }

    
    // Sets up soft key labels, timers and resources for the current state.
    private void initStage() {
        // Defaults for every screen; the cases below override what a state needs.
        this.bodyY = 0;
        this.bodyTextId = 0;
        this.leftSoftLabel = -1;
        this.rightSoftLabel = -1;
        this.visibleLines = 8;
        this.titleY = 100;
        this.titleTextId = -1;
        this.scrollOffset = 0;
        // Mode 0 takes the level from campaignLevel and any other mode from freePlayLevel; every later
        // table lookup in this method indexes with this value.
        byte levelID = (this.freePlayMode == 0) ? this.campaignLevel : this.freePlayLevel;
        switch (this.state) {
            case -3: {
                this.bodyTextId = 1;
                this.leftSoftLabel = 2;
                this.rightSoftLabel = 3;
                this.bodyY = 160;
                break;
            }
            case -2: {
                // The title music plays only while the canvas is shown.
                if (this.isShown()) {
                    playMusic(0);
                    break;
                }
                stopMusic();
                break;
            }
            case 0: {
                // Returning to the main menu from play stops the round's music.
                if (this.previousState == 50) {
                    stopMusic();
                }
                // The main menu lists items 14 to 22.
                this.firstItem = 14;
                this.lastItem = 22;
                this.leftSoftLabel = 4;
                this.bodyY = 100;
                break;
            }
            case 32: {
                this.leftSoftLabel = 2;
                this.rightSoftLabel = 3;
                this.bodyY = 160;
                break;
            }
            case 37: {
                this.leftSoftLabel = 2;
                this.rightSoftLabel = 3;
                this.bodyY = 120;
                this.bodyTextId = 38;
                break;
            }
            case 39: {
                this.leftSoftLabel = 12;
                this.bodyY = 180;
                this.visibleLines = 5;
                // dialogChoice of -1 gives bodyTextId 105; resource loading below happens only for a
                // choice of 0 or more.
                this.bodyTextId = (short)(106 + this.dialogChoice);
                if (this.dialogChoice != -1) {
                    final int pairStart = this.dialogChoice * 2;
                    final int[] panelResIds = { 19457, 19456, 10241, 10240, 17409, 17408, 9220, 9216 };
                    this.panelSprites = null;
                    System.gc();
                    System.gc();
                    // The panel set for the choice is loaded, and slot 76 starts its animation.
                    this.panelSprites = this.loadSprites(panelResIds[pairStart]);
                    this.loadFrameSet(panelResIds[pairStart + 1]);
                    this.startAnim(76, panelResIds[pairStart + 1], 0);
                    if (this.dialogChoice == 3) {
                        this.startAnim(85, panelResIds[pairStart + 1], 1);
                        break;
                    }
                    break;
                }
                else {
                    break;
                }
            }
            case 60: {
                this.nameCursor = 0;
                this.nameLength = 0;
                // nameLength counts up to 6 and is then capped at 5, the last index; a leading
                // space makes it 0.
                for (byte b = 0; b <= 5; ++b) {
                    ++this.nameLength;
                    if (this.playerName.charAt(0) == ' ') {
                        this.nameLength = 0;
                        break;
                    }
                }
                if (this.nameLength > 5) {
                    this.nameLength = 5;
                }
                this.leftSoftLabel = 12;
                this.rightSoftLabel = 6;
                break;
            }
            // The language list covers items 169 to 173 under text 168.
            case 61: {
                this.bodyTextId = 168;
                this.firstItem = 169;
                this.lastItem = 173;
                this.bodyY = 110;
                this.leftSoftLabel = 4;
                break;
            }
            // The options menu covers items 23 and 24.
            case 6: {
                this.bodyY = 140;
                this.rightSoftLabel = 6;
                this.leftSoftLabel = 4;
                this.titleTextId = 19;
                this.firstItem = 23;
                this.lastItem = 24;
                break;
            }
            case 7: {
                this.bodyY = 120;
                this.rightSoftLabel = 6;
                this.bodyTextId = 40;
                this.titleTextId = 20;
                this.visibleLines = 8;
                break;
            }
            case 8: {
                this.bodyY = 120;
                this.rightSoftLabel = 6;
                this.bodyTextId = 41;
                this.titleTextId = 21;
                this.visibleLines = 8;
                break;
            }
            // Confirmation screens with left and right choices and one body text each.
            case 9:
            case 10:
            case 54:
            case 59: {
                this.bodyY = 160;
                this.rightSoftLabel = 3;
                this.leftSoftLabel = 2;
                switch (this.state) {
                    case 9: {
                        this.bodyTextId = 36;
                        break;
                    }
                    case 10:
                    case 59: {
                        this.bodyTextId = 42;
                        break;
                    }
                    default: {
                        this.bodyTextId = 37;
                        break;
                    }
                }
                break;
            }
            case 15: {
                this.rightSoftLabel = 6;
                this.bodyY = 120;
                this.bodyTextId = 89;
                break;
            }
            case 36: {
                this.leftSoftLabel = 4;
                this.rightSoftLabel = 6;
                this.bodyY = 120;
                this.firstItem = 30;
                this.lastItem = 31;
                break;
            }
            case 38: {
                this.bodyY = 160;
                this.leftSoftLabel = 12;
                this.pictureY = 120;
                if (!this.gameCompleted) {
                    // worldReached counts from 1, so tier 1 maps to title 81 and body text 111. The game-completed
                    // case uses the fixed pair 85 and 115.
                    this.titleTextId = (short)(81 + (this.worldReached - 1));
                    this.bodyTextId = (short)(111 + (this.worldReached - 1));
                }
                else {
                    this.titleTextId = 85;
                    this.bodyTextId = 115;
                }
                this.visibleLines = 6;
                // The old gallery picture is released before the new one is loaded.
                this.galleryPicture = null;
                System.gc();
                System.gc();
                // Sprite set 9221 is indexed by bodyTextId minus 111, so bodyTextId must stay in the 111
                // to 115 range set just above.
                this.galleryPicture = this.loadSprites(9221)[this.bodyTextId - 111];
                break;
            }
            case 40: {
                this.bodyTextId = 128;
                this.leftSoftLabel = 12;
                this.bodyY = 120;
                break;
            }
            case 41: {
                this.rightSoftLabel = 3;
                this.leftSoftLabel = 2;
                this.bodyTextId = 144;
                this.bodyY = 120;
                break;
            }
            case 42: {
                this.leftSoftLabel = 12;
                this.pictureX = 120;
                this.pictureY = 110;
                this.titleY = 120;
                this.titleTextId = 0;
                this.bodyY = 160;
                this.pictureFrame = 3;
                // The notice screen shows frame 3 with specialDishIcon reset to 83.
                this.specialDishIcon = 83;
                this.noticePicture = null;
                System.gc();
                System.gc();
                this.noticePicture = this.loadSprites(15360)[this.pictureFrame];
                this.bodyTextId = 100;
                this.visibleLines = 5;
                break;
            }
            case 45: {
                this.leftSoftLabel = 12;
                // The briefing text picks one of three variants for the level's place in its
                // world, 145 + 5 × (0 to 2) + level % 5; level 7 gives 147, 152 or 157.
                this.bodyTextId = (short)(145 + Math.abs(this.random.nextInt() % 3) * 5 + levelID % 5);
                // Level 24 always uses body text 163 in place of the random pick.
                if (levelID == 24) {
                    this.bodyTextId = 163;
                }
                // levelID must be a valid row of levelTargets; it is not range-checked here.
                this.goalScore = GameData.levelTargets[levelID][0];
                // Both targets are read here for the briefing, before initLevel reads them again.
                this.expertScore = GameData.levelTargets[levelID][1];
                this.bodyY = 120;
                this.visibleLines = 4;
                break;
            }
            case 46: {
                this.bodyTextId = 46;
                this.leftSoftLabel = 12;
                this.bodyY = 120;
                this.visibleLines = 8;
                break;
            }
            case 50: {
                // Play starts with the room in view.
                this.tileMap.setScroll(0, 0);
                this.leftSoftLabel = 7;
                this.visibleLines = 6;
                break;
            }
            case 3:
            case 52: {
                this.rightSoftLabel = 6;
                this.bodyY = 120;
                this.titleTextId = 16;
                this.bodyTextId = 43;
                this.visibleLines = 8;
                break;
            }
            case 51: {
                stopMusic();
                this.firstItem = 26;
                this.lastItem = 29;
                this.bodyY = 120;
                this.leftSoftLabel = 4;
                break;
            }
            case 53: {
                this.titleTextId = 19;
                this.firstItem = 32;
                this.lastItem = 32;
                this.bodyY = 140;
                this.leftSoftLabel = 4;
                this.rightSoftLabel = 6;
                break;
            }
            // The gallery covers pages 0 to lastGalleryPage.
            case 4: {
                this.pictureY = 120;
                this.rightSoftLabel = 6;
                this.bodyY = 160;
                this.firstItem = 0;
                // lastItem follows lastGalleryPage, so it is -1 when there is no gallery page.
                this.lastItem = this.lastGalleryPage;
                if (this.lastGalleryPage == -1) {
                    this.bodyTextId = 110;
                }
                else {
                    this.titleTextId = 81;
                    this.bodyTextId = 111;
                }
                this.visibleLines = 6;
                this.galleryPicture = null;
                System.gc();
                System.gc();
                // The gallery picture is loaded only when a gallery page exists; with no page it stays
                // null after the release above.
                if (this.lastGalleryPage != -1) {
                    this.galleryPicture = this.loadSprites(9221)[this.bodyTextId - 111];
                    break;
                }
                break;
            }
            case 1: {
                this.rightSoftLabel = 6;
                this.bodyY = 120;
                this.leftSoftLabel = 12;
                // The map opens on the world being played.
                this.menuIndex = this.currentWorld;
                this.bodyTextId = 47;
                this.firstItem = 0;
                this.lastItem = 4;
                break;
            }
            case 2: {
                this.rightSoftLabel = 6;
                this.bodyY = 120;
                this.leftSoftLabel = 12;
                this.bodyTextId = 47;
                this.firstItem = 0;
                this.lastItem = 4;
                break;
            }
            case 5: {
                this.rightSoftLabel = 6;
                this.bodyY = 140;
                this.titleTextId = 18;
                break;
            }
            case 33: {
                this.leftSoftLabel = 12;
                break;
            }
            case 35: {
                this.leftSoftLabel = 12;
                this.titleTextId = 0;
                this.bodyY = 170;
                this.pictureX = 120;
                this.pictureY = 110;
                this.visibleLines = 5;
                this.titleY = 120;
                // Column 7 of the level row sets both the picture frame and the body text offset. A frame
                // of 3 or more also selects special dish icon 83 plus the excess, while smaller frames keep the
                // previous specialDishIcon.
                this.pictureFrame = GameData.levelTable[levelID][7];
                this.bodyTextId = (short)(97 + GameData.levelTable[levelID][7]);
                // Notice frame 4 gives specialDishIcon 84.
                if (this.pictureFrame >= 3) {
                    this.specialDishIcon = (byte)(83 + (this.pictureFrame - 3));
                }
                this.noticePicture = null;
                System.gc();
                System.gc();
                // pictureFrame indexes sprite set 15360, so it must be within that set's length.
                this.noticePicture = this.loadSprites(15360)[this.pictureFrame];
                break;
            }
            case 34: {
                this.leftSoftLabel = 12;
                this.bodyY = 170;
                this.visibleLines = 7;
                this.titleY = 94;
                // Pose 54 is the final screen's animation.
                this.setPlayerAnimation(54);
                break;
            }
            case 31: {
                // The furniture set is reloaded only when the world has changed from
                // loadedWorld, which avoids a costly reload of the same set.
                if (this.currentWorld != this.loadedWorld) {
                    final int[] furnitureSetIds = { 36864, 12288, 36865, 13312, 16384 };
                    this.furnitureSprites = null;
                    System.gc();
                    System.gc();
                    this.furnitureSprites = this.loadSprites(furnitureSetIds[this.currentWorld]);
                }
                byte customerType;
                this.visibleLines = 5;
                // Intro values reset before the type is chosen.
                this.introType = 0;
                this.pictureFrame = 0;
                this.introGroupSize = 0;
                // Levels 4, 9, 14, 19 and 24, the last of each group of five, always use customer
                // type 6. Other levels read the type from the level table, shifted down by
                // introsLeft.
                if (levelID == 4 || levelID == 9 || levelID == 14 || levelID == 19 || levelID == 24) {
                    customerType = (this.introType = 6);
                }
                else {
                    customerType = (this.introType = (byte)(GameData.levelTable[levelID][0] - this.introsLeft));
                }
                // When columns 8 and 9 of the customer row match, column 8 sets how many parts are
                // sent. A size of 4 leaves pictureFrame at 0. Type 6 and rows whose columns differ
                // send a single part.
                if (this.introType != 6 && GameData.CUSTOMER_STATS[customerType][8] == GameData.CUSTOMER_STATS[customerType][9]) {
                    this.pictureFrame = 1;
                    this.introGroupSize = (byte)GameData.CUSTOMER_STATS[customerType][8];
                    if (this.introGroupSize == 4) {
                        this.pictureFrame = 0;
                    }
                }
                else {
                    this.pictureFrame = 1;
                    this.introGroupSize = 1;
                }
                // The intro picture is drawn at the center, 110 pixels down.
                this.pictureX = 120;
                this.pictureY = 110;
                for (int i = 0; i < this.introGroupSize; ++i) {
                    // Part ids come from columns 10 onward of the customer row. Each id must be below
                    // 11 to index partOffsets, and anim slots start at 4.
                    final short partSpriteId = GameData.CUSTOMER_STATS[this.introType][10 + i];
                    this.startCustomerAnim(4 + i, this.partOffsets[partSpriteId][0], 0);
                }
                this.titleY = 120;
                this.titleTextId = 0;
                this.leftSoftLabel = 12;
                this.bodyY = 170;
                // Type 6 uses its own intro text.
                if (this.introType == 6) {
                    this.bodyTextId = 96;
                    // Type 6 shows body text 161 on level 24 or in any non-zero mode, and body text 96
                    // otherwise.
                    if (levelID == 24 || this.freePlayMode != 0) {
                        this.bodyTextId = 161;
                        break;
                    }
                    break;
                }
                else {
                    // Uses the same shifted type as introType, offset from body text 90.
                    this.bodyTextId = (short)(90 + (GameData.levelTable[levelID][0] - this.introsLeft));
                    break;
                }
            }
        }
        // With autoScroll on, the cursor restarts at the state's first item. firstItem is not
        // reset above, so a state that leaves it alone keeps the previous state's value.
        if (this.autoScroll) {
            this.menuCursor = this.firstItem;
        }
    }

    
    /**
     * Left label at x 4 and right label right-aligned 4 pixels from the edge, both at y 305; -1
     * hides a label.
     */
    private final void drawButtons(final Graphics graphics) {
        this.useFont(this.bodyFont);
        if (this.leftSoftLabel != -1) {
            this.drawText(graphics, this.getString(this.leftSoftLabel), 4, 305, Graphics.TOP | Graphics.LEFT);
        }
        if (this.rightSoftLabel != -1) {
            this.drawText(graphics, this.getString(this.rightSoftLabel), 240 - this.measureText(this.getString(this.rightSoftLabel)) - 4, 305, Graphics.TOP | Graphics.LEFT);
        }
    }

    
    private final void clearHook() {
    }

    
    /**
     * Reloads the sets that drawQueuedGroups and the intro screen may need after memory was freed.
     */
    private final void ensureCustomerSprites() {
        // Each customer sprite set is loaded only while its slot is null, so repeat calls reuse the sets
        // already held.
        if (this.customerSprites[5] == null) {
            this.customerSprites[5] = this.loadSprites(8193);
        }
        if (this.customerSprites[7] == null) {
            this.customerSprites[7] = this.loadSprites(3079);
        }
        if (this.customerSprites[8] == null) {
            this.customerSprites[8] = this.loadSprites(6149);
        }
        if (this.customerSprites[10] == null) {
            this.customerSprites[10] = this.loadSprites(6147);
        }
        if (this.customerSprites[9] == null) {
            this.customerSprites[9] = this.loadSprites(6148);
        }
    }

    
    /**
     * Loads staff sprites on demand before drawHelper draws.
     */
    private final void ensureStaffSprites() {
        // Player sprites are needed only in states 50 and 34; once loaded they stay loaded in every
        // state.
        if (this.playerSprites == null && (this.state == 50 || this.state == 34)) {
            this.playerSprites = this.loadSprites(2053);
            this.loadFrameSet(2050);
            this.setPlayerAnimation(0);
        }
        if (this.helperSprites == null) {
            this.helperSprites = this.loadSprites(2052);
            this.loadFrameSet(2049);
            this.setHelperAnimation(0);
        }
        // The cook set is loaded only in state 50, and its resource is bound to slot 2.
        if (this.cookSprites == null && this.state == 50) {
            this.cookSprites = this.loadSprites(5122);
            this.loadFrameSet(5120);
            this.startAnim(2, 5120, 0);
        }
    }


    // Handles key input for the current menu state.
    private final void handleMenuInput() {
        // Keys are read once at the start; each state case uses the values it needs.
        boolean softLeft = this.isKeyDown((byte) 27);
        boolean softRight = this.isKeyDown((byte) 29);
        boolean up = this.isKeyDown((byte) 1);
        boolean down = this.isKeyDown((byte) 6);
        boolean left = this.isKeyDown((byte) 2);
        boolean right = this.isKeyDown((byte) 5);
        boolean fire = this.isKeyDown((byte) 8);
        // A case that sets redraw false skips clearKeys at the end, so held up and down keys keep
        // scrolling on the next tick.
        boolean redraw = true;
        this.autoScroll = true;


        // freePlayMode 0 follows the main progression in campaignLevel; any other mode uses the freely
        // chosen freePlayLevel.
        byte level = this.freePlayMode == 0 ? this.campaignLevel : this.freePlayLevel;
        switch (this.state) {
            case -3:
                this.clearHook();

                // The right key on state -3 turns sound off; either key goes on to the title.
                if (softRight) {
                    this.soundOff = 1;
                    this.state = -2;
                } else if (softLeft) {
                    this.state = -2;
                }
                break;
            case -2:

                // Fire on the title stops the title music, opens the main menu and releases the
                // splash image.
                if (fire) {
                    this.stopMusic();

                    this.state = 0;
                    
                    splashImage = null;
                    System.gc();
                    System.gc();
                }
                break;
            case 0:
                this.moveMenuCursor();

                if (softLeft || fire) {
                    // Row 0 starts a new campaign: without one started, the name is reset to a
                    // default and name entry opens; with one started, the continue menu (36)
                    // opens.
                    if (this.menuCursor - this.firstItem == 0) {
                        if (!this.campaignStarted) {
                            this.playerName.setCharAt(0, 'S');
                            this.playerName.setCharAt(1, 'H');
                            this.playerName.setCharAt(2, 'I');
                            this.playerName.setCharAt(3, 'L');
                            this.playerName.setCharAt(4, 'P');
                            this.playerName.setCharAt(5, 'A');

                            this.state = 60;

                            this.currentWorld = 0;
                            this.dialogChoice = -1;
                            this.campaignLevel = 0;
                        } else {
                            this.state = 36;
                        }

                        this.freePlayMode = 0;
                    } else if (this.menuCursor - this.firstItem == 1) {
                        // Row 1 opens free play when a world is unlocked, or the message in state
                        // 15 otherwise.
                        if (this.freePlayWorlds > 0) {
                            this.freePlayMode = 1;
                            this.state = 2;
                            this.menuIndex = 0;

                        } else {
                            this.state = 15;
                        }
                    } else {
                        // Other rows open state 1 + row: row 2 gives state 3 and row 4 the high
                        // score table in state 5.
                        this.state = (byte) (1 + (this.menuCursor - this.firstItem));
                    }
                }
                break;
            case 1:
                if (softRight) {
                    this.state = 0;
                } else if (softLeft || fire) {
                    // The campaign level becomes the first level of the chosen world.
                    this.currentWorld = this.menuIndex;
                    this.campaignLevel = (byte) (this.currentWorld * 5);

                    if (level > 0) {
                        this.state = 33;
                    } else {
                        this.state = 45;
                    }
                }
                break;
            case 2:
                if (right) {
                    // Left and right wrap around between firstItem and lastItem.
                    this.menuCursor = (short) (this.menuCursor < this.lastItem ? this.menuCursor + 1 : this.firstItem);
                } else if (left) {
                    this.menuCursor = (short) (this.menuCursor > this.firstItem ? this.menuCursor - 1 : this.lastItem);
                }

                if (up) {
                    // menuIndex is kept within 0..freePlayWorlds-1. If freePlayWorlds is 0, down never
                    // moves it.
                    this.menuIndex = (byte) (this.menuIndex > 0 ? this.menuIndex - 1 : this.menuIndex);
                } else if (down) {
                    this.menuIndex = (byte) (this.menuIndex < this.freePlayWorlds - 1 ? this.menuIndex + 1 : this.menuIndex);
                }

                if (softRight) {
                    this.state = 0;
                } else if (softLeft || fire) {
                    this.currentWorld = this.menuIndex;
                    // freePlayLevel combines the row and column. For example, currentWorld 2 with
                    // menuCursor 3 gives level 13.
                    this.freePlayLevel = (byte) (this.currentWorld * 5 + this.menuCursor);
                    this.state = 45;
                }
                break;
            case 3:
                redraw = false;
                this.scrollText();

                if (softRight) {
                    redraw = true;
                    this.state = 0;
                }
                break;
            case 4:
                // Paging works only once a gallery page exists.
                if (this.lastGalleryPage > -1) {
                    short selection = this.bodyTextId;

                    if (right) {
                        // The selection stays within 111..111+lastGalleryPage, so unlocking more gallery
                        // pages widens the range.
                        selection = (short) (selection < 111 + this.lastGalleryPage ? selection + 1 : selection);
                    } else if (left) {
                        selection = (short) (selection > 111 ? selection - 1 : selection);
                    }

                    redraw = false;
                    this.scrollText();
                    
                    // A page change reloads the picture and restarts the text at its first line.
                    if (selection != this.bodyTextId) {
                        redraw = true;
                        this.bodyTextId = selection;

                        // titleTextId follows the selection at a fixed base. For example, bodyTextId
                        // 113 gives 81 + 2 = 83.
                        this.titleTextId = (short) ((16 * 5 + 1) + (this.bodyTextId - 111));
                        this.galleryPicture = null;
                        System.gc();
                        System.gc();
                        this.galleryPicture = this.loadSprites(9221)[this.bodyTextId - 111];

                        this.scrollOffset = 0;
                    }
                }


                if (softRight) {
                    redraw = true;
                    this.state = 0;
                }
                break;
            case 5:
                if (softRight) {
                    this.state = 0;
                }
                break;
            case 6:
                this.moveMenuCursor();

                // leftSoftLabel is -1 only while the cursor is on the volume row (cursor position 25);
                // every other row uses 4.
                if (this.menuCursor == 24 + 1) {
                    this.leftSoftLabel = -1;
                } else {
                    this.leftSoftLabel = 4;
                }

                if (softRight) {
                    this.state = 0;
                } else if (softLeft || fire) {
                    // Item 23 toggles sound and item 24 opens the score reset confirmation (state
                    // 10).
                    if (this.menuCursor == 23) {
                        this.soundOff = (byte) (this.soundOff == 0 ? 1 : 0);
                        this.lastItem = 24;
                    } else if (this.menuCursor == 24) {
                        this.state = 10;
                    }
                }

                if (left && this.menuCursor == 24 + 1) {
                    // Volume moves by 5 while above 1 or below 100.
                    soundVolume -= soundVolume > 1 ? 5 : 0;
                } else if (right && this.menuCursor == 24 + 1) {
                    soundVolume += soundVolume < 100 ? 5 : 0;
                }
                break;
            case 7:
            case 8:
                redraw = false;
                this.scrollText();

                if (softRight) {
                    redraw = true;
                    this.state = 0;
                }
                break;
            case 9:
                if (softRight) {
                    this.state = 0;
                } else if (softLeft) {
                    // Confirming state 9 sends event 3, which saves before exit.
                    this.handleEvent(3);
                }
                break;
            case 10:
                if (softLeft) {
                    // The default table replaces the current one, is saved and then shown.
                    this.highScoreNames = null;
                    this.highScoreNames = new String[]{"SEAN", "JANINE", "JAMES", "JIM", "STEVE"};

                    this.highScoreValues = null;
                    this.highScoreValues = new int[]{50000, 40000, 30000, 20000, 10000};

                    this.saveScoresAndSettings();

                    this.state = 5;
                } else if (softRight) {

                    this.state = 6;
                }
                break;
            case 15:
                if (softRight) {
                    this.state = 0;
                }
                break;
            case 31:
                redraw = false;
                this.scrollText();

                if (softLeft || fire) {
                    redraw = true;

                    // introsLeft counts the intro screens still to show. Resetting previousState
                    // makes the same state redraw as new for the next screen.
                    introsLeft--;

                    // When the last intro has shown, the next screen is the notice (35), the
                    // dialog panel (39) or the round, in that order of preference.
                    if (introsLeft == 0) {
                        if (levelTable[level][7] != -1) {
                            this.state = 35;
                        } else if (dialogChoice != -1 && (level < 5)) {
                            this.state = 39;
                        } else {
                            this.state = 50;
                        }
                    } else {
                        previousState = -1;
                    }
                }
                break;
            case 32:
                redraw = false;
                this.scrollText();

                // The left key retries through the briefing; the right key tries the high score
                // table and shows it when an entry was made.
                if (softLeft) {
                    this.offerTutorial = false;
                    redraw = true;
                    this.state = 45;
                } else if (softRight) {
                    redraw = true;

                    if (this.addHighScore()) {
                        this.state = 5;
                    } else {
                        this.state = 0;
                    }
                }
                break;
            case 33:
                redraw = false;
                this.scrollText();

                if (softLeft || fire) {
                    redraw = true;
                    if (level == 0) {
                        // introsLeft comes from levelTable column 0, the number of intro screens
                        // for level 0.
                        introsLeft = levelTable[level][0];
                        this.state = 31;
                    } else {
                        this.state = 45;
                    }
                }
                break;
            case 34:
                redraw = false;
                this.scrollText();

                if (softLeft || fire) {
                    redraw = true;
                    // After the final screen, the high score table follows when an entry was made.
                    if (this.enteredHighScore) {
                        this.state = 5;
                    } else {
                        this.state = 0;
                    }
                }
                break;
            case 35:
                redraw = false;
                this.scrollText();

                if (softLeft || fire) {
                    redraw = true;
                    if (dialogChoice != -1 && (level < 5)) {
                        this.state = 39;
                    } else {
                        // Campaign level 0 goes through the notice screen (42) before play.
                        if (this.freePlayMode == 0 && level == 0) {
                            this.state = 42;
                        } else {
                            this.state = 50;
                        }
                    }
                }
                break;
            case 36:
                this.moveMenuCursor();

                if (softRight) {
                    this.state = 0;
                } else if (softLeft || fire) {
                    // Continue loads saved progress and starts from the reached world.
                    if (this.menuCursor - this.firstItem == 0) {
                        this.offerTutorial = false;

                        this.loadProgress();
                        this.currentWorld = this.worldReached;
                        // Saved tiers above 4 are capped, because currentWorld indexes five-entry
                        // tables.
                        this.currentWorld = this.currentWorld > 4 ? 4 : this.currentWorld;
                        this.state = 45;
                    } else {
                        this.state = 37;
                    }
                }
                break;
            case 37:
                // Confirming a restart resets campaign progress, saves it and opens name entry.
                if (softLeft) {
                    this.offerTutorial = true;

                    this.tutorialActive = false;
                    this.campaignLevel = 0;
                    this.currentWorld = 0;
                    this.worldScore = 0;
                    this.loadedWorld = -1;
                    this.campaignStarted = false;
                    this.worldReached = 0;
                    this.totalScore = 0;

                    this.playerName.setCharAt(0, 'S');
                    this.playerName.setCharAt(1, 'H');
                    this.playerName.setCharAt(2, 'I');
                    this.playerName.setCharAt(3, 'L');
                    this.playerName.setCharAt(4, 'P');
                    this.playerName.setCharAt(5, 'A');

                    this.saveProgress(0, 0);

                    this.state = 60;
                } else if (softRight) {
                    this.state = 36;
                }
                break;
            case 38:
                redraw = false;
                this.scrollText();

                if (softLeft || fire) {
                    this.galleryPicture = null;
                    redraw = true;

                    // Level 24 or later goes to the final screen (34); earlier levels return to
                    // the map.
                    if (level >= 24) {
                        this.state = 34;
                    } else {
                        this.state = 1;
                    }
                }
                break;
            case 39:
                redraw = false;
                this.scrollText();

                if (softLeft || fire) {
                    redraw = true;

                    this.state = 50;
                }
                break;
            case 40:
                if (softLeft || fire) {
                    this.state = 38;
                }
                break;
            case 41:
                if (softLeft) {
                    // The tutorial question: left turns it on, right plays without it.
                    this.tutorialActive = true;
                    this.state = 50;
                } else if (softRight) {
                    this.tutorialActive = false;
                    this.state = 50;
                }
                break;
            case 42:
                redraw = false;
                this.scrollText();

                if (softLeft || fire) {
                    redraw = true;
                    // The tutorial question (state 41) appears only in the main mode while
                    // the tutorial is still offered.
                    if (this.freePlayMode == 0 && this.offerTutorial) {
                        this.state = 41;
                    } else {
                        this.state = 50;
                    }
                }
                break;
            case 45:
                redraw = false;
                this.scrollText();

                if (softLeft || fire) {
                    redraw = true;
                    this.dialogChoice = -1;

                    this.specialDishIcon = 16 * 5 + 3;


                    // dialogChoice is level % 5 - 1, or -1 on the first level of a world; level 7
                    // gives 1.
                    if ((level % 5) != 0) {
                        this.dialogChoice = (byte) ((level % 5) - 1);
                    } else {
                        this.dialogChoice = -1;
                    }

                    if (this.dialogChoice != -1) {
                        // Each choice owns two adjacent IDs in panelResIds: the sprite ID at
                        // choice*2 and the asset ID at choice*2+1. For example, choice 1 uses
                        // entries 2 and 3. The array must therefore hold 2 entries per possible
                        // choice (0..3).
                        int pairStart = this.dialogChoice * 2;
                        int[] panelResIds = {19457, 19456, 10241, 10240, 17409, 17408, 9220, 9216};

                        this.panelSprites = null;
                        System.gc();
                        System.gc();
                        this.panelSprites = this.loadSprites(panelResIds[pairStart]);

                        // panelSetLoaded remembers which assets were already loaded, so each asset
                        // loads once per session. The bind below still runs on every entry.
                        if (!panelSetLoaded[this.dialogChoice]) {
                            panelSetLoaded[this.dialogChoice] = true;
                            this.loadFrameSet(panelResIds[pairStart + 1]);
                        }

                        this.startAnim(16 * 4 + 12, panelResIds[pairStart + 1], 0);
                        if (this.dialogChoice == 3) {
                            this.startAnim(85, panelResIds[pairStart + 1], 1);
                        }
                    }

                    // Level 0 shows the world introduction (33) first.
                    if (level == 0) {
                        introsLeft = levelTable[level][0];
                        this.state = 33;
                    } else if (level == 5 * 4 || level == 5 - 1 || level == (5 * 2) - 1 || level == (5 * 3) - 1 || level == (5 * 4) - 1 || level == (5 * 5) - 1) {
                        // Levels 4, 9, 14, 19, 20 and 24 show one intro screen.
                        introsLeft = 1;
                        this.state = 31;
                    } else {
                        // For other levels, the intro-screen count is how far levelTable[level][0]
                        // grew over the previous level. For example, 5 after 3 gives introsLeft 2
                        // and state 31; no growth skips straight to the optional screens.
                        if (levelTable[level][0] > levelTable[level - 1][0]) {
                            this.state = 31;
                            introsLeft = (byte) (levelTable[level][0] - levelTable[level - 1][0]);
                        } else {
                            if (levelTable[level][7] != -1) {
                                this.state = 35;
                            } else if (dialogChoice != -1 && (level < 5)) {
                                this.state = 39;
                            } else {
                                this.state = 50;
                            }
                        }
                    }
                }
                break;
            case 46:
                if (softLeft || fire) {
                    // A score below goalScore fails the level with message 87 instead of advancing.
                    if (this.score >= this.goalScore) {
                        // Only campaign rounds advance progress here; free play continues within
                        // its own levels.
                        if (this.freePlayMode == 0) {
                            if (levelTable[level][1] > 0) {
                                // Integer division, so ratingHalfStars must be at least 6 (5 / 2 is 2)
                                // to advance.
                                if ((this.ratingHalfStars / 2) >= 3) {
                                    this.worldReached++;
                                    this.offerTutorial = true;

                                    // freePlayWorlds grows only when worldReached has just moved past
                                    // it, and it never exceeds 5.
                                    if (this.worldReached == (this.freePlayWorlds + 1)) {
                                        this.freePlayWorlds++;
                                    }

                                    this.freePlayWorlds = this.freePlayWorlds > 5 ? 5 : this.freePlayWorlds;

                                    // currentWorld indexes the five-entry map tables, so it stops
                                    // at 4.
                                    this.currentWorld += this.currentWorld < 4 ? 1 : 0;

                                    this.worldScore = 0;

                                    this.lastGalleryPage += this.lastGalleryPage < 4 ? 1 : 0;

                                    this.fadeTimer = 0;

                                    this.gameCompleted = false;
                                    // Passing the fifth world completes the game: worldReached
                                    // resets, the high score is tried, the total is cleared and
                                    // progress is saved.
                                    if (this.worldReached > 4) {
                                        this.gameCompleted = true;
                                        this.worldReached = 0;
                                        this.state = 40;

                                        this.campaignStarted = false;
                                        this.enteredHighScore = this.addHighScore();

                                        this.totalScore = 0;

                                        this.saveProgress(0, 0);
                                    } else {
                                        this.state = 40;

                                        this.saveProgress(1, 0);
                                    }
                                } else {
                                    // Too few stars: message 88, which is 24 × 3 + 16.
                                    this.messageCode = 24 * 3 + 16;
                                    this.state = 32;
                                }
                            } else {
                                // Levels without a rating go straight to the next level's
                                // briefing.
                                this.campaignLevel++;
                                this.state = 45;
                            }
                        } else {
                            // In free play a rated level returns to the free-play map on the next
                            // world.
                            if (levelTable[level][1] > 0) {
                                this.state = 2;
                                // This is a chained assignment. currentWorld advances (capped at
                                // 4), then menuIndex copies the new value.
                                this.menuIndex = this.currentWorld += this.currentWorld < 4 ? 1 : 0;
                            } else {
                                this.freePlayLevel++;
                                this.state = 45;
                            }
                        }
                    } else {
                        // A missed goal shows message 87 on state 32.
                        this.messageCode = 87;
                        this.state = 32;
                    }
                }
                break;
            case 51:
                this.moveMenuCursor();

                if (softLeft || fire) {
                    // Item 26 resumes the round; other items go to 51 + row, so item 27 gives 52.
                    if (this.menuCursor == 25 + 1) {
                        this.state = 50;
                    } else {
                        this.state = (byte) (51 + (this.menuCursor - this.firstItem));
                    }
                }
                break;
            case 52:
                redraw = false;
                this.scrollText();

                if (softRight) {
                    redraw = true;
                    this.state = 51;
                }
                break;
            case 53:
                this.moveMenuCursor();

                // leftSoftLabel is -1 only while the cursor is on the volume row (cursor position 33);
                // every other row uses 4.
                if (this.menuCursor == 32 + 1) {
                    this.leftSoftLabel = -1;
                } else {
                    this.leftSoftLabel = 4;
                }

                if (softRight) {
                    this.state = 51;
                } else if (softLeft || fire) {
                    if (this.menuCursor == 32) {
                        this.soundOff = (byte) (this.soundOff == 0 ? 1 : 0);
                        this.lastItem = 32;
                    }
                }
                if (left && this.menuCursor == 32 + 1) {
                    soundVolume -= soundVolume > 0 ? 5 : 0;
                } else if (right && this.menuCursor == 32 + 1) {
                    soundVolume += soundVolume < 100 ? 5 : 0;
                }
                break;
            case 54:
                if (softRight) {
                    this.state = 51;
                } else if (softLeft) {
                    // Quitting sets saveOnExit, so the exit event also saves progress.
                    this.saveOnExit = true;
                    this.resetData();
                    this.state = 0;
                }
                break;
            case 60:
                // The name cursor wraps between 0 and nameLength.
                if (left) {
                    if (this.nameCursor > 0) {
                        this.nameCursor--;
                    } else {
                        this.nameCursor = this.nameLength;
                    }
                } else if (right) {
                    if (this.nameCursor < this.nameLength) {
                        this.nameCursor++;
                    } else {
                        this.nameCursor = 0;
                    }
                }

                // Up steps letters backward, A becomes a space and a space becomes Z; a space at
                // position 0 blanks the whole name and sets nameLength to 0, and typing a letter
                // into a space restores nameLength 5.
                if (up) {
                    if (this.playerName.charAt(this.nameCursor) == 'A') {
                        this.playerName.setCharAt(this.nameCursor, ' ');

                        if (this.nameCursor == 0) {
                            this.playerName.setCharAt(0, ' ');
                            this.playerName.setCharAt(1, ' ');
                            this.playerName.setCharAt(2, ' ');
                            this.playerName.setCharAt(3, ' ');
                            this.playerName.setCharAt(4, ' ');
                            this.playerName.setCharAt(5, ' ');

                            this.nameLength = this.nameCursor;
                        }
                    } else if (this.playerName.charAt(this.nameCursor) == ' ') {
                        this.playerName.setCharAt(this.nameCursor, 'Z');

                        if (this.nameLength < 5) {
                            this.nameLength = 5;
                        }
                    } else if (this.playerName.charAt(this.nameCursor) > 'A') {
                        this.playerName.setCharAt(this.nameCursor, (char) (this.playerName.charAt(this.nameCursor) - 1));
                    }
                } else if (down) {
                    // Down steps forward, Z becomes a space and a space becomes A, with the same
                    // blanking rule at position 0.
                    if (this.playerName.charAt(this.nameCursor) == 'Z') {
                        this.playerName.setCharAt(this.nameCursor, ' ');

                        if (this.nameCursor == 0) {
                            this.playerName.setCharAt(0, ' ');
                            this.playerName.setCharAt(1, ' ');
                            this.playerName.setCharAt(2, ' ');
                            this.playerName.setCharAt(3, ' ');
                            this.playerName.setCharAt(4, ' ');
                            this.playerName.setCharAt(5, ' ');

                            this.nameLength = this.nameCursor;
                        }
                    } else if (this.playerName.charAt(this.nameCursor) == ' ') {
                        this.playerName.setCharAt(this.nameCursor, 'A');

                        if (this.nameLength < 5) {
                            this.nameLength = 5;
                        }
                    } else if (this.playerName.charAt(this.nameCursor) >= 'A' && this.playerName.charAt(this.nameCursor) < 'Z') {
                        this.playerName.setCharAt(this.nameCursor, (char) (this.playerName.charAt(this.nameCursor) + 1));
                    }
                } else if (softLeft || fire) {
                    // Confirming saves the name, resets campaign progress, saves it and opens the
                    // map.
                    this.saveScoresAndSettings();

                    this.offerTutorial = true;

                    this.tutorialActive = false;
                    this.campaignLevel = 0;
                    this.currentWorld = 0;
                    this.worldScore = 0;
                    this.loadedWorld = -1;
                    this.campaignStarted = false;
                    this.worldReached = 0;
                    this.totalScore = 0;

                    this.newGame = true;

                    this.saveProgress(0, 0);

                    this.state = 1;
                } else if (softRight) {
                    this.state = 0;
                }
                break;
            case 61:
                // Up and down wrap between the first and last language.
                if (up) {
                    this.menuCursor = (short)(this.menuCursor > this.firstItem ? this.menuCursor - 1 : this.lastItem);
                } else if (down) {
                    this.menuCursor = (short)(this.menuCursor < this.lastItem ? this.menuCursor + 1 : this.firstItem);
                } else if (softLeft || fire) {
                    // Each item loads its language resource and sets language; every choice then
                    // goes to state -3, whose right soft key turns sound off.
                    switch (this.menuCursor) {
                        case 169:
                            loadLanguage(1032);
                            language = "ENGLISH";
                            break;

                        case 170:
                            loadLanguage(1033);
                            language = "GERMAN";
                            break;

                        case 171:
                            loadLanguage(1035);
                            language = "SPANISH";
                            break;

                        case 172:
                            loadLanguage(1034);
                            language = "ITALIAN";
                            break;

                        case 173:
                            loadLanguage(1031);
                            language = "FRENCH";
                            break;

                        default:
                            break;
                    }

                    this.state = -3;
                }
                break;
            default:
                break;
        }

        // Screens that set redraw false keep their keys for the next tick.
        if (redraw) {
            this.clearKeys();
        }
    }


    /**
     * Key 6 moves the cursor down and key 1 moves it up, wrapping between firstItem and lastItem.
     * Down wins if both are pressed.
     */
    private void moveMenuCursor() {
        boolean up = this.isKeyDown((byte) 1);
        
        if (isKeyDown((byte) 6)) {
            menuCursor = (short)(menuCursor < lastItem ? menuCursor + 1 : firstItem);
        } else if (up) {
            menuCursor = (short)(menuCursor > firstItem? menuCursor -1: lastItem);
        }
    }

    
    /**
     * Up and down move scrollOffset by one line; drawWrappedText clamps it when drawing.
     */
    private void scrollText() {
        boolean up = this.isKeyDown((byte) 1);
        boolean down = this.isKeyDown((byte) 6);
        
        if (up) {
            scrollOffset--;
        } else if (down) {
            scrollOffset++;
        }
    }


    private void resetData() {
    
    }


    /**
     * The counters restart before loadMap so placeMapObject fills tablePositions and queueSlots
     * from index 0.
     */
    private void loadFirstMap() {
        tableCount = 0;
        queueSlotCount = 0;

        loadMap(24577);
        
        // Queue slots are sorted by x after loading, so slot order runs left to right.
        sortQueueSpots();
    }

    
    private void loadCurrentMap() {
        tableCount = 0;
        queueSlotCount = 0;

        // Both tables are indexed by currentWorld, so it must stay within 0..4.
        int[] mapIds = {24577, 27650, 26625, 28673, 25601};
        int[] furnitureSetIds = {36864, 12288, 36865, 13312, 16384};

        // The old furniture set is dropped before the new world's set is loaded.
        this.furnitureSprites = null;
        this.furnitureSprites = loadSprites(furnitureSetIds[currentWorld]);

        loadMap(mapIds[currentWorld]);

        sortQueueSpots();
    }


    // Sorts the rows of queueSlots by their first column in ascending order.
    private void sortQueueSpots() {
        short temp;

        for (int row = 0; row < 6; ++row) {
            for (int other = row + 1; other < 6; ++other) {

                if (this.queueSlots[row][0] > this.queueSlots[other][0]) {
                    temp = this.queueSlots[row][0];
                    this.queueSlots[row][0] = this.queueSlots[other][0];
                    this.queueSlots[other][0] = temp;

                    temp = this.queueSlots[row][1];
                    this.queueSlots[row][1] = this.queueSlots[other][1];
                    this.queueSlots[other][1] = temp;

                    temp = this.queueSlots[row][2];
                    this.queueSlots[row][2] = this.queueSlots[other][2];
                    this.queueSlots[other][2] = temp;

                    temp = this.queueSlots[row][3];
                    this.queueSlots[row][3] = this.queueSlots[other][3];
                    this.queueSlots[other][3] = temp;
                }
            }
        }
    }


    /**
     * Only the image ID, width and height are kept for createTileMap. Width and height are
     * truncated to byte.
     */
    public void setSpriteParams(int x, int y, int imageId, int width, int height, int flags, int extra) {
        this.tilesetImageId = imageId;
        this.mapCellWidth = (byte) width;
        this.mapCellHeight = (byte) height;
    }



    /**
     * Uses the image id and cell size stored by setSpriteParams, so that call must come first.
     */
    public void createTileMap(int mapColumns, int mapRows) {
        tileMap = TiledBackground.create(240, 320);
        tileMap.configure(mapColumns, mapRows, loadImage(tilesetImageId), mapCellWidth, mapCellHeight);
    }


    public void setMapTile(int tileColumn, int tileRow, int tile) {
        tileMap.setTile(tileColumn, tileRow, tile);
    }


    public void onCommand(int command, int value) {
        switch (command) {
            default:
                return;
        }
    }




    /**
     * Map objects: 14 sets station 0 and the player start, 15 station 1, 1 station 2, 2 the cook,
     * 3 station 3, 4 and 5 queue slots, 6 tables, 7 the dish counter, and 8 to 11 waiting-area
     * props.
     */
    public void placeMapObject(int id, int pixelX, int pixelY) {
        switch (id) {
            case 14:
                this.stationInfo[0][0] = (short) pixelX;
                this.stationInfo[0][1] = (short) pixelY;
                // Id 14 also seeds the first two slots of playerInfo with the same point.
                this.playerInfo[0] = (short) pixelX;
                this.playerInfo[1] = (short) pixelY;
                break;
            case 15:
                this.stationInfo[1][0] = (short) pixelX;
                this.stationInfo[1][1] = (short) pixelY;
                break;
            case 1:
                this.stationInfo[2][0] = (short) pixelX;
                this.stationInfo[2][1] = (short) pixelY;
                break;
            case 2:
                this.cookX = (short) pixelX;
                this.cookY = (short) pixelY;
                break;
            case 3:
                this.stationInfo[3][0] = (short) pixelX;
                this.stationInfo[3][1] = (short) pixelY;
                break;
            case 4:
                // An x above 240 is reduced by 240, giving its position within the second
                // 240-pixel screen.
                if (pixelX > 240) {
                    pixelX -= 240;
                }

                // queueSlotCount must stay below 6, the number of queueSlots rows.
                this.queueSlots[this.queueSlotCount][0] = (short) pixelX;
                this.queueSlots[this.queueSlotCount][1] = (short) pixelY;
                // New queueSlots rows start with -1 in column 2; column 3 is 0 for id 4 and 2 for
                // id 5.
                this.queueSlots[this.queueSlotCount][2] = -1;
                this.queueSlots[this.queueSlotCount++][3] = 0;
                break;
            case 5:
                if (pixelX > 240) {
                    pixelX -= 240;
                }

                this.queueSlots[this.queueSlotCount][0] = (short) pixelX;
                this.queueSlots[this.queueSlotCount][1] = (short) pixelY;
                this.queueSlots[this.queueSlotCount][2] = -1;
                this.queueSlots[this.queueSlotCount++][3] = 2;
                break;
            case 6:
                // firstTableY keeps the Y of only the first table added by id 6.
                if (this.tableCount == 0) {
                    this.firstTableY = (short) pixelY;
                }

                // tableCount must stay below 6, the number of tablePositions rows.
                this.tablePositions[this.tableCount][0] = (short) pixelX;
                this.tablePositions[this.tableCount][1] = (short) pixelY;
                ++this.tableCount;
                break;
            case 7:
                this.dishCounterX = (short) pixelX;
                this.dishCounterY = (short) pixelY;
                break;
            case 8:
                if (pixelX > 240) {
                    pixelX -= 240;
                }

                // Rows 2-5 of queueProps are fixed slots, so a repeated id overwrites its row
                // rather than appending.
                this.queueProps[2][0] = (short) pixelX;
                this.queueProps[2][1] = (short) pixelY;
                this.queueProps[2][2] = 0;
                this.queueProps[2][3] = 1;
                break;
            case 9:
                if (pixelX > 240) {
                    pixelX -= 240;
                }

                this.queueProps[3][0] = (short) pixelX;
                this.queueProps[3][1] = (short) pixelY;
                this.queueProps[3][2] = 2;
                this.queueProps[3][3] = 1;
                break;
            case 10:
                if (pixelX > 240) {
                    pixelX -= 240;
                }

                this.queueProps[4][0] = (short) pixelX;
                this.queueProps[4][1] = (short) pixelY;
                this.queueProps[4][2] = 0;
                this.queueProps[4][3] = 0;
                break;
            case 11:
                if (pixelX > 240) {
                    pixelX -= 240;
                }

                this.queueProps[5][0] = (short) pixelX;
                this.queueProps[5][1] = (short) pixelY;
                this.queueProps[5][2] = 2;
                this.queueProps[5][3] = 0;
        }

    }


    /**
     * Wraps string index into lines of at most maxWidth pixels and draws the window starting at
     * scrollOffset, one line every 15 pixels. '^' forces a line break, '~' at the start of a line
     * switches to the title font, and '`' there is removed.
     */
    public void drawWrappedText(Graphics g, int index, int unusedWidth, int maxLinesToRender, int startY) {
        int maxWidth;
        int lineHeight = 15;
        int lineOffsetX = 6;
        // Italian and German on the final screen (34) wrap at 125 pixels; everything else at 190.
        if ((language == "ITALIAN" || language == "GERMAN" ) && state == 34) {
            maxWidth = 125;
        } else maxWidth = 190;
        if (state == 50)
            useFont(titleFont);
        if (index == 138)
            useFont(warningFont);
        String fullText = this.getString(index);
        int lineEstimate = fullText.length() * 7 / maxWidth + 50;
        // maxLinesToRender becomes the last visible line offset: with 5, lines scrollOffset to
        // scrollOffset + 4 show outside play, and one more during play.
        maxLinesToRender--;
        int lastLine = -1;
        int wordWidth = 0;
        char[] textChars = fullText.toCharArray();
        int length = fullText.length();
        int[] lineMarks = new int[lineEstimate + 200];
        int[] lineLengths = new int[lineMarks.length - 1 + 200];
        lineMarks[0] = -1;
        this.resetTextState();

        int i;
        int curWidth;
        // Split the text into lines at spaces; '^' forces a line break
        for (i = 0; i < length; ++i) {
            curWidth = this.charWidth(textChars[i]);
            if (textChars[i] != 32 && textChars[i] != 94) {
                wordWidth += curWidth;
            }

            // At a space, a '^' or the last character, the word joins the current line if it fits,
            // or starts a new one; lineMarks[n + 1] then holds the end index of line n.
            if (i == length - 1 || textChars[i] == 32 || textChars[i] == 94) {
                if (lastLine == -1 || lineLengths[lastLine] + wordWidth + curWidth > maxWidth) {
                    ++lastLine;
                } else {
                    lineLengths[lastLine] += curWidth;
                }
                // Each word adds its width plus 10 pixels to its line.
                lineLengths[lastLine] += wordWidth + 10;
                lineMarks[lastLine + 1] = i == length - 1 ? i + 1 : i;
                wordWidth = 0;
                if (textChars[i] == 94) {
                    textChars[i] = 32;
                    ++lastLine;
                }
            }
        }

        i = 0;
        StringBuffer lineBuffer = new StringBuffer(i);
        if (this.scrollOffset < 0) {
            this.scrollOffset = 0;
        }

        // scrollOffset stays between 0 and lastLine - maxLinesToRender, and is 0 when every line
        // fits.
        if (lastLine > maxLinesToRender) {
            if (this.scrollOffset >= lastLine - maxLinesToRender) {
                this.scrollOffset = lastLine - maxLinesToRender;
            }
        } else {
            this.scrollOffset = 0;
        }
        if (state == 50) {
            for (i = this.scrollOffset; i <= this.scrollOffset + maxLinesToRender + 1; ++i) {
                if (i < lastLine + 1 && i > -1) {
                    lineBuffer.setLength(0);
                    // Line n is the text from lineMarks[n] + 1 up to lineMarks[n + 1].
                    lineBuffer.insert(0, fullText.substring(lineMarks[i] + 1, lineMarks[i + 1]));
                    if (lineBuffer.length() > 0) {
                        useFont(bodyFont);
                        // A leading '~' switches to the alternate font
                        if (lineBuffer.charAt(0) == 126) {
                            lineBuffer = lineBuffer.deleteCharAt(0);
                            useFont(titleFont);
                        }

                        if (lineBuffer.charAt(0) == 96) {
                            lineBuffer = lineBuffer.deleteCharAt(0);
                        }

                        if (state == 50 || state == 40) {
                            useFont(titleFont);
                        }
                        // '#' is replaced by the application version
                        if (state == 7 && lineBuffer.charAt(1) == 35) {
                            lineBuffer = lineBuffer.deleteCharAt(1);
                            lineBuffer.append(super.midlet.getAppProperty("MIDlet-Version"));
                        }
                        if (index == 138) {
                            useFont(warningFont);
                        }
                        this.drawText(g, lineBuffer.toString(), 120 + lineOffsetX, startY + (i - this.scrollOffset) * lineHeight, Graphics.HCENTER | Graphics.TOP);
                    }
                }
            }
        } else {

            for (i = this.scrollOffset; i <= this.scrollOffset + maxLinesToRender; ++i) {
                if (i < lastLine + 1 && i > -1) {
                    lineBuffer.setLength(0);
                    lineBuffer.insert(0, fullText.substring(lineMarks[i] + 1, lineMarks[i + 1]));

                    if (lineBuffer.length() > 0) {
                        useFont(bodyFont);
                        if (lineBuffer.charAt(0) == 126) {
                            lineBuffer = lineBuffer.deleteCharAt(0);
                            useFont(titleFont);
                        }

                        if (lineBuffer.charAt(0) == 96) {
                            lineBuffer = lineBuffer.deleteCharAt(0);
                        }

                        if ((state == 50) || (state == 40)) {
                            useFont(titleFont);
                        }
                        if (state == 7 && lineBuffer.charAt(1) == 35) {
                            lineBuffer = lineBuffer.deleteCharAt(1);
                            lineBuffer.append(super.midlet.getAppProperty("MIDlet-Version"));
                        }
                        if (index == 138) {
                            useFont(warningFont);
                        }
                        this.drawText(g, lineBuffer.toString(), 120 + lineOffsetX, startY + (i - this.scrollOffset) * lineHeight, Graphics.HCENTER | Graphics.TOP);
                    }
                }
            }

        }

        // pageIndex keeps the last visible line offset for later reads.
        this.pageIndex = maxLinesToRender;
        // Scroll arrows show outside play except for texts 126 and 54; they sit at y 195 on the
        // briefing (45) and 255 elsewhere.
        if ((index != 126 && index != 54) && state != 50) {
            if (this.scrollOffset < lastLine - maxLinesToRender) {
                this.drawDownArrow(g, 124, this.state == 45 ? 195 : 255);
            }

            if (this.scrollOffset > 0) {
                this.drawUpArrow(g, 116, this.state == 45 ? 195 : 255);
            }
        }

    }


    /**
     * Five black lines, each 2 pixels shorter than the one above, form a 10-pixel wide triangle
     * pointing down.
     */
    private void drawDownArrow(Graphics g, int x, int y) {
        g.setColor(0);

        BaseCanvas.drawLine(g, x, y, x + 9, y);
        BaseCanvas.drawLine(g, x + 1, y + 1, x + 1 + 7, y + 1);
        BaseCanvas.drawLine(g, x + 2, y + 2, x + 2 + 5, y + 2);
        BaseCanvas.drawLine(g, x + 3, y + 3, x + 3 + 3, y + 3);
        BaseCanvas.drawLine(g, x + 4, y + 4, x + 4 + 1, y + 4);

    }


    /**
     * The same five lines stacked upward form a triangle pointing up.
     */
    private void drawUpArrow(Graphics g, int x, int y) {
        g.setColor(0);
        BaseCanvas.drawLine(g, x, y + 4, x + 9, y + 4);
        BaseCanvas.drawLine(g, x + 1, y + 3, x + 1 + 7, y + 3);
        BaseCanvas.drawLine(g, x + 2, y + 2, x + 2 + 5, y + 2);
        BaseCanvas.drawLine(g, x + 3, y + 1, x + 3 + 3, y + 1);
        BaseCanvas.drawLine(g, x + 4, y, x + 4 + 1, y);
    }


    /**
     * Five vertical lines shrinking to the right form a triangle pointing right.
     */
    private void drawRightPointingArrow(Graphics g, int x, int y) {
        g.setColor(0);
        BaseCanvas.drawLine(g, x, y, x, y + 9);
        BaseCanvas.drawLine(g, x + 1, y + 1, x + 1, y + 1 + 7);
        BaseCanvas.drawLine(g, x + 2, y + 2, x + 2, y + 2 + 5);
        BaseCanvas.drawLine(g, x + 3, y + 3, x + 3, y + 3 + 3);
        BaseCanvas.drawLine(g, x + 4, y + 4, x + 4, y + 4 + 1);
    }


    /**
     * Five vertical lines shrinking to the left form a triangle pointing left.
     */
    private void drawLeftPointingArrow(Graphics g, int x, int y) {
        g.setColor(0);
        BaseCanvas.drawLine(g, x, y, x, y + 9);
        BaseCanvas.drawLine(g, x - 1, y + 1, x - 1, y + 1 + 7);
        BaseCanvas.drawLine(g, x - 2, y + 2, x - 2, y + 2 + 5);
        BaseCanvas.drawLine(g, x - 3, y + 3, x - 3, y + 3 + 3);
        BaseCanvas.drawLine(g, x - 4, y + 4, x - 4, y + 4 + 1);
    }


    private void log(String msg) {
        System.out.println(msg);
    }

}
