import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public class GameScreen extends BaseCanvas implements GameData
{	
	public short cursorSpacing = 30;

	public static String language = "";

	static private int moveSelection=0;

	/**
	 * Parallel to highScoreValues by index. addHighScore keeps both in descending score order.
	 */
	private String[] highScoreNames = { "ALEX", "BECKY", "CHRIS", "DAVE","ELLIE" };
	private int[] highScoreValues = { 50000, 40000, 30000, 20000,10000 };

	/**
	 * previousState copies this initial value, so both start at -4.
	 */
	private byte state = -4;
	private byte previousState = state;

	private byte sortScores = 0;

	public Random random;

	private short cameraX;

	private int frameCount;

	private short pendingShort;

	private int scrollOffset;

	private byte difficulty = 1;

	private byte lowerRow;

	private byte playerDir;

	private byte lastDirection = -1;

	private boolean isPaused;

	private byte cursorLimit = -100;

	private int paletteIndex;

	private byte stageIndex;

	public boolean gameOver;

	public int musicState = 0;

	public int currentTrack = -1;

	public int nextTrack = 0;

	/**
	 * Static, so the value is shared by every instance. It is stored in record 0 as a byte, which
	 * limits it to -128 through 127.
	 */
	private static byte SOUND_VOLUME = 100;


	private StringBuffer playerName = new StringBuffer("PLAYER");



	private byte nameCursor = 0;
	private byte[] dataBytes;

	private short frameDelay = 34;

	private Image image;

	private Image backgroundImage;

	private Image panelImage;

	private Image fontImage;



	private Sprite[] backgroundSprites;

	private Sprite[] bulletSprites;

	private Sprite[] bossSprites;

	
	private Sprite[] doorSprites;
	private Sprite[] armFrames;
	/**
	 * The 11 slots match the 11 rows of partOffsets filled by initPartOffsets.
	 */
	private Sprite[][] laneSprites = new Sprite[11][];
	private Sprite[][] altSceneFrames = new Sprite[11][];
	private Sprite[][] laneSpriteAlts = new Sprite[11][];

	private Sprite[] bannerSprites;

	private Sprite[] backgroundSprites2;

	private Sprite[] digitSprites;

	private Sprite[] effectFrames;

	private Sprite[] hudFrames;

	private Sprite[] iconSprites;

	private Sprite[] signSprites;

	private Sprite cursorSprite2;

	private Sprite[] borderSprites;

	private Sprite[] coinSprites;

	private Sprite[] panelSprites;

	private Sprite[] coinSprites2;

	private Sprite[] bannerSprites2;

	private Sprite[] effectSprites;
	
	private Sprite cursorSprite;


	
	/**
	 * Each row has 13 entries.
	 */
	private short[][] actorData = new short[6][13];
	private short[][] cardInfo = new short[12][28];
	private short[] mapCells = new short[48];
	private byte[] activeUnits = new byte[12];
	private byte[] mapColFlags = new byte[24];
	private short[] animFrames = new short[17];
	
	private short[] counters = new short[12];

	private byte[][] enemyState = new byte[9][12];



	private short[][] hitboxes = new short[4][4];
	
	
	private short[][] jumpTable = new short[4][3];
	
	private short[][] dropTable = new short[4][3];
	
	private short[][] bulletTable = new short[6][7];
	/**
	 * Row layout: frame set id, then four x,y part offsets.
	 */
	private short[][] partOffsets = new short[11][9];
	private short[] drawOffsets = new short[21];

	private short[][] objectData = new short[6][4];
	private short[][] cellStates = new short[6][4];
	private int[] inputBuffer = new int[15];
	private boolean[] flagData = new boolean[9];

	private byte[] inputQueue = new byte[8];
	private byte[] itemTypes = new byte[8];
	private short[] itemX = new short[8];
	private byte bufferHead = 0;
	private byte bufferTail = 0;



	private byte comboCount = 0;
	private byte comboTimer = 0;


	private byte animFrame = 0;
	private byte animDelay = 0;
	private byte hitCooldown = 0;


	private byte activeCount = 0;

	
	private short spawnTimer = 0;
	private byte attackPhase = 0;
	private byte attackCount = 0;



	private byte comboCount2 = 0;

	private byte mode = 0;

	private byte maxLives = 2;

	private short activeTable = 0;

	private byte difficulty2 = 0;
	private byte bossPhase = 0;

	private byte bossTimer = 0;
	private byte bossDamage = 0;
	private boolean bonusRound = false;

	private byte pendingSound = -1;

	private byte bonusStep = 0;

	private short baseX = 0;

	private byte comboCount3 = 0;
	private byte cameraX2 = 0;
	private byte cameraY = 0;


	private byte rangeMid = 0;
	private byte rangeFar = 0;

	private byte fireDelay = 0;

	private byte hudMode = 0;

	private byte cooldown = 0;



	private byte bonusState = 0;

	private byte bonusTimer = 0;

	
	private int score = 0;

	private int bestScore = 0;

	private int bonusScore = 0;
	private short baseY = 200 - 5;
	private byte endState = 0;
	private short itemX2 = 0;
	private short secondTarget = 0;
	private boolean hasBonus = false;



	private byte bonusTier = 0;

	
	private byte menuIndex = 0;

	private byte messageCode = 0;
	private byte busyCount = 0;
	private byte dialogIndex = -1;

	private byte columnIndex = 0;



	private boolean bossFlag = false;


	private byte bonusState2 = 0;


	private byte bonusType = -1;



	private short continueTimer = 0;


	private byte bossSpawnFlag = 0;


	private byte comboStep = 0;

	private byte bonusTimerA = 0;
	private byte bonusTimerB = 0;

	private byte dialogChoice = -1;


	private byte fadeTimer = 0;

	private byte bonusRate = 0;


	private byte nameLength = 5;

	private int bonusPoints = 0;

	private byte altLevel = 0;

	private byte difficultyB = 0;

	private byte modeFlag = 0;

	private byte alertLevel = 0;



	private byte hintIndex = 0;

	private boolean ended = false;


	private byte comboTimer2 = 0;


	private byte bonusRows = 10;



	private boolean vibrateOn = true;

	public byte[] deck;

	public byte deckSize = 0;

	public byte deckPos = 0;

	public byte[] deckAux;

	private boolean loaded = false;
	
	private boolean inputLocked = false;
	
	private boolean idle = true;



	public int lastInput = 0;

	public int lastKey = 0;
	public int drawIndex = 0;

	public byte flashLevel = 0;

	private short focusedItem = -1;
	
	private byte alertState=0;

	private byte alertTimer=0;
	
	private short cursorX;
	private short cursorY;
	
	private short bannerX;
	private short bannerY;

	private boolean bannerVisible=false;


	public int menuOffsetX = 0;

	public int menuOffsetY = 0;

	public int menuWidth = 0;

	public int menuHeight = 0;

	public int fpsCounter = 0;

	public int frameCounter = 0;

	public String[] levelCodes = { "1", "3", "4", "6", "7", "9" };
	

	private short healthBarMax = 100;
	private boolean gameOver2 = false;
	private boolean acted =false;
	private byte hurtTimer = 0;
	private short firstY = 0;
	private boolean animating = false;
	private int cameraX3 = 0;
	private int cameraY2 = 0;
	public int frameRate = 30;
	public Graphics graphics;
	public int drawX = 0;
	public boolean redrawNeeded = false;
	public Image backBuffer;
	public Image frontBuffer;
	public int pageIndex = 0;
	private short firstItem = 0;
	private short endFrame = 0;
	private short hudX = 0;
	private short animId = 0;
	private short lastTileX = -1;
	private short lastTileY = -1;
	private byte animSpeed = 5;
	private boolean autoScroll = true;
	public short imageIndex = 0;
	private byte enemyType = 0;
	private byte enemyCount = 0;
	private byte enemyLimit = 0;
	private short menuScrollX = 0;
	private short menuScrollY = 0;
	private byte levelOffset = 0;



	private boolean[] keyStates = new boolean[4];

	private boolean bossFlag2 = false;
	private boolean extraFlag = false;
	private boolean canContinue = true;
	private boolean newGame = false;
	private byte drawX2;
	private byte drawY;
	private TiledBackground canvasBuffer;
	private int drawSpriteId;
	private byte animFrame2 = 0;
	private byte animTimer = 0;
	
	private short[][] itemPositions = new short[6][2];
	

	
	public  Player midiPlayer;

	private boolean autoMove = true;
	

	/**
	 * Entries are addressed by track index, so reordering them changes which file each index
	 * plays.
	 */
	public String[] MUSIC_FILES = {

			"/Title.mid",
		
			"/bg1.mid" ,
			
			"/bg2.mid" ,
			
			"/bg3.mid" ,
	
			"/disco.mid",
			
			"/gazhal.mid",

	};


	
	public GameScreen(MIDlet midlet) {
		  super(midlet);
		
	}
	

	// Settings and high scores are stored as one '^'-separated record (record 0).
	private void saveAll() {
		String datos = "";

		for (int i = 0; i < flagData.length; i++) {
			datos += flagData[i] + "^";
		}
		for (int i = 0; i < highScoreNames.length; i++) {
			datos += highScoreNames[i] + "^";
		}
		for (int i = 0; i < highScoreValues.length; i++) {
			datos += highScoreValues[i] + "^";
		}


		datos += playerName.toString() + "^";

		datos += SOUND_VOLUME + "^";

		dataBytes = datos.getBytes();


		if (((BaseCanvas) this).saveRecord(0, dataBytes))

			System.out.println("Recordstore saved");

		else
			System.out.println("Recordstore not saved");

	}

	// Game progress is stored as one '^'-separated record (record 1).
	private void saveProgress(int levelOffset, int isTrue) {

		String datos = "";

		datos += (difficulty2 + levelOffset) + "^";

		if (isTrue == 1)
		{
			// The tier only advances while bonusTier + 1 is at most 4. For example, tier 3 is
			// saved as 4, and tier 4 stays 4.
			if ((bonusTier + 1) > 4)
				datos += bonusTier + "^";
			else
				datos += (bonusTier + isTrue) + "^";

			datos += bestScore + "^";

			// Once the tier can no longer advance, bossFlag is saved as false whatever its current
			// value.
			if ((bonusTier + 1) > 4)
				datos += "false^";
			else
				datos += (bossFlag) + "^";

			// bonusType is saved one higher while it is below 4, so 3 becomes 4 and 4 stays 4.
			if (bonusType < 4)
				datos += (bonusType + 1) + "^";
			else
				datos += bonusType + "^";

			datos += bonusPoints + "^";


			// difficultyB advances only when the new tier equals difficultyB + 1. With tier 2 and
			// difficultyB 2, it is saved as 3; with difficultyB 1, it stays 1.
			if ((bonusTier + isTrue) == difficultyB + 1)
				datos += (difficultyB + 1) + "^";
			else
				datos += (difficultyB) + "^";

		} else
		{

			datos += bonusTier + "^";
			datos += bestScore + "^";
			datos += bossFlag + "^";
			datos += bonusType + "^";
			datos += bonusPoints + "^";
			datos += difficultyB + "^";
		}

		// This also changes the field itself, not just the saved copy, so an alertLevel of 1 is 0
		// from here on.
		if (alertLevel == 1)
			alertLevel = 0;

		datos += alertLevel + "^";

		dataBytes = datos.getBytes();

		if (((BaseCanvas) this).saveRecord(1, dataBytes))
			System.out.println("Recordstore saved");

		else
			System.out.println("Recordstore not saved");

	}

	/**
	 * Leaves every field at its current value when record 1 is absent. The field order must match
	 * saveProgress.
	 */
	private void loadProgress() {
		dataBytes = ((BaseCanvas) this).loadRecord(1);
		if (dataBytes == null) {
			System.out.println("Recordstore no texistent");

		}

		else {
			String datos = new String(dataBytes);


			difficulty2 = Byte.parseByte(datos.substring(0, datos.indexOf("^", 0)));
			datos = datos.substring(datos.indexOf("^", 0) + 1, datos.length());

			bonusTier = Byte.parseByte(datos.substring(0, datos.indexOf("^", 0)));
			datos = datos.substring(datos.indexOf("^", 0) + 1, datos.length());

			bestScore = BaseCanvas.parseInt(datos.substring(0, datos.indexOf("^", 0)), 0);
			datos = datos.substring(datos.indexOf("^", 0) + 1, datos.length());

			String read = datos.substring(0, datos.indexOf("^", 0));
			if (read.equals("true"))
				bossFlag = true;
			else
				bossFlag = false;

			datos = datos.substring(datos.indexOf("^", 0) + 1, datos.length());

			bonusType = Byte.parseByte(datos.substring(0, datos.indexOf("^", 0)));
			datos = datos.substring(datos.indexOf("^", 0) + 1, datos.length());

			bonusPoints = BaseCanvas.parseInt(datos.substring(0, datos.indexOf("^", 0)), 0);
			datos = datos.substring(datos.indexOf("^", 0) + 1, datos.length());

			// Values above 5 are clamped on load, so a stored 7 reads back as 5.
			difficultyB = Byte.parseByte(datos.substring(0, datos.indexOf("^", 0)));
			if (difficultyB > 5)
				difficultyB = 5;

			datos = datos.substring(datos.indexOf("^", 0) + 1, datos.length());


			// This is the last field, so the remaining text is not trimmed further.
			alertLevel = Byte.parseByte(datos.substring(0, datos.indexOf("^", 0)));

		}

	}

	/**
	 * Inserts bonusPoints at the first slot whose score is strictly lower, so a tie ranks below
	 * the existing entry. With the default table, 35000 lands at slot 2: 30000 and 20000 shift to
	 * slots 3 and 4, and 10000 drops off. Saves and returns true only when an entry was made.
	 */
	private boolean addHighScore() {
		byte posFound = -1;
		byte pos = 0;
		for (pos = 0; pos < highScoreValues.length; pos++) {
			if (highScoreValues[pos] < bonusPoints) {
				posFound = pos;
				break;
			}
		}
		if (posFound != -1) {
			// Shifts from the bottom up so no entry is overwritten before it is copied. The last
			// entry is discarded.
			for (int i = highScoreValues.length - 1; i > posFound; i--) {
				highScoreValues[i] = highScoreValues[i - 1];
				highScoreNames[i] = highScoreNames[i - 1];
			}

			highScoreValues[posFound] = bonusPoints;
			highScoreNames[posFound] = playerName.toString();
			saveAll();
			return true;

		}


		return false;
	}

	/**
	 * Reads record 0 in the field order written by saveAll. When the record is absent, the
	 * defaults set in the field initializers stay in place.
	 */
	private void loadGameData() {

		dataBytes = ((BaseCanvas) this).loadRecord(0);
		if (dataBytes != null) {
			String datos = new String(dataBytes);


			for (int i = 0; i < flagData.length; i++) {
				String code = datos.substring(0, datos.indexOf("^", 0));
				if (code.equals("true"))
					flagData[i] = true;
				else
					flagData[i] = false;

				datos = datos.substring(datos.indexOf("^", 0) + 1, datos.length());
			}

			for (int i = 0; i < highScoreNames.length; i++) {
				highScoreNames[i] = datos.substring(0, datos.indexOf("^", 0));
				datos = datos.substring(datos.indexOf("^", 0) + 1, datos.length());
			}
			for (int i = 0; i < highScoreValues.length; i++) {
				highScoreValues[i] = BaseCanvas.parseInt(datos.substring(0, datos.indexOf("^", 0)),
						0);

				datos = datos.substring(datos.indexOf("^", 0) + 1, datos.length());
			}
			playerName = new StringBuffer(datos.substring(0, datos.indexOf("^", 0)));
			datos = datos.substring(datos.indexOf("^", 0) + 1, datos.length());


			SOUND_VOLUME = Byte.parseByte(datos.substring(0, datos.indexOf("^", 0)));

		} else
			System.out.println("Recordstore not existent");

	}

	
	/**
	 * Display mode 0 turns every event into event 1. super.handleEvent always runs last, with the
	 * possibly rewritten event.
	 */
	public void handleEvent(int event) {
		
		if (((BaseCanvas) this).getDisplayMode() == 0)
			event = 1;
		
		if (event == 0) {
			// Both records are read before any image is loaded, so stored settings are in place
			// from the first frame.
			loadGameData();
			loadProgress();
			((BaseCanvas) this).setTickRate(70);
			image = ((BaseCanvas) this).loadImage(1026);
			fontImage= ((BaseCanvas)this).loadImage(15361);
			backgroundImage = ((BaseCanvas) this).loadImage(1027);
			
			random = new Random();
			
		} 
		
		else if (event == 1) {

			stopMusic();
		
			// Only state 50 moves on to 51 here; other states are kept as they are.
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
			
			saveAll();
			// Progress is written only after loading, or while in states 50 through 54. Settings
			// and scores are saved on every event 3.
			if (loaded || state == 50
					|| state == 51 || state == 52 || state == 53
					|| state == 54) {
				
				saveProgress(0, 0);
				
			}
			
		}
			
		super.handleEvent(event);
	}


	// Loads the frame set 14336 and records the draw offsets of its frames.
	private void initDrawOffsets() {
		backgroundSprites2 = ((BaseCanvas) this).loadSprites(36864);
		// The frame counts are narrowed to byte, so a count above 127 would wrap to a negative
		// value.
		lowerRow = (byte) backgroundSprites2[1].frameCount;
		playerDir = (byte) backgroundSprites2[0].frameCount;
		hudFrames = ((BaseCanvas) this).loadSprites(3082);
		((BaseCanvas) this).loadFrameSet(14336);
		((BaseCanvas) this).selectFrame(4, 14336, 0);
		((BaseCanvas) this).applyPalette(4, paletteIndex);
		// Entries are x,y pairs: frame n's offsets sit at 2k+1 and 2k+2. drawOffsets[0] is not set
		// here.
		drawOffsets[1] = 1;
		drawOffsets[2] = 14;
		((BaseCanvas) this).selectFrame(4, 14336, 1);
		((BaseCanvas) this).applyPalette(4, paletteIndex);
		drawOffsets[3] = -14;
		drawOffsets[4] = 14;
		((BaseCanvas) this).selectFrame(4, 14336, 2);
		((BaseCanvas) this).applyPalette(4, paletteIndex);
		drawOffsets[5] = 1;
		drawOffsets[6] = 26;
		((BaseCanvas) this).selectFrame(4, 14336, 3);
		((BaseCanvas) this).applyPalette(4, paletteIndex);
		drawOffsets[7] = -14;
		drawOffsets[8] = 26;
		((BaseCanvas) this).selectFrame(4, 14336, 5);
		((BaseCanvas) this).applyPalette(4, paletteIndex);
		// Frame 5 is read before frame 4 and takes the earlier pair, 9 and 10. Frame 4 gets 11 and
		// 12.
		drawOffsets[9] = 1;
		drawOffsets[10] = -28;
		((BaseCanvas) this).selectFrame(4, 14336, 4);
		((BaseCanvas) this).applyPalette(4, paletteIndex);
		drawOffsets[11] = -15;
		drawOffsets[12] = -28;
		((BaseCanvas) this).selectFrame(4, 14336, 6);
		((BaseCanvas) this).applyPalette(4, paletteIndex);
		drawOffsets[13] = -7;
		drawOffsets[14] = 9;
		((BaseCanvas) this).selectFrame(4, 14336, 7);
		((BaseCanvas) this).applyPalette(4, paletteIndex);
		drawOffsets[15] = -7;
		drawOffsets[16] = 16;
		((BaseCanvas) this).selectFrame(4, 14336, 8);
		((BaseCanvas) this).applyPalette(4, paletteIndex);
		// Frame 8 fills pair 19 and 20, and frame 9 fills the earlier pair 17 and 18.
		drawOffsets[19] = -13;
		drawOffsets[20] = -50;
		((BaseCanvas) this).selectFrame(4, 14336, 9);
		((BaseCanvas) this).applyPalette(4, paletteIndex);
		drawOffsets[17] = 1;
		drawOffsets[18] = -50;
	}

	// Loads the lane sprite sets; every set shares the part offsets of set 0.
	private void initPartOffsets() {
		laneSprites[0] = ((BaseCanvas) this).loadSprites(11265);
		altSceneFrames[0] = ((BaseCanvas) this).loadSprites(11266);
		laneSpriteAlts[0] = ((BaseCanvas) this).loadSprites(11267);
		((BaseCanvas) this).loadFrameSet(11264);
		// Each row holds the frame set id at index 0, followed by four x,y pairs at 1 through 8.
		partOffsets[0][0] = 11264;
		((BaseCanvas) this).selectFrame(4, 11264, 14);
		((BaseCanvas) this).applyPalette(4, paletteIndex);
		partOffsets[0][1] = 17;
		partOffsets[0][2] = 24;
		((BaseCanvas) this).selectFrame(4, 11264, 15);
		((BaseCanvas) this).applyPalette(4, paletteIndex);
		partOffsets[0][3] = -16;
		partOffsets[0][4] = 24;
		((BaseCanvas) this).selectFrame(4, 11264, 16);
		((BaseCanvas) this).applyPalette(4, paletteIndex);
		partOffsets[0][5] = 17;
		partOffsets[0][6] = 38;
		((BaseCanvas) this).selectFrame(4, 11264, 17);
		((BaseCanvas) this).applyPalette(4, paletteIndex);
		partOffsets[0][7] = -17;
		partOffsets[0][8] = 38;
		// Only sets 0, 5, 6 and 8 load altSceneFrames and laneSpriteAlts. The other slots in those
		// arrays stay null.
		laneSprites[1] = ((BaseCanvas) this).loadSprites(2051);
		((BaseCanvas) this).loadFrameSet(2048);
		partOffsets[1][0] = 2048;
		// These copies read row 0, so row 0 must be filled before any other row.
		partOffsets[1][1] = partOffsets[0][1];
		partOffsets[1][2] = partOffsets[0][2];
		partOffsets[1][3] = partOffsets[0][3];
		partOffsets[1][4] = partOffsets[0][4];
		partOffsets[1][5] = partOffsets[0][5];
		partOffsets[1][6] = partOffsets[0][6];
		partOffsets[1][7] = partOffsets[0][7];
		partOffsets[1][8] = partOffsets[0][8];
		laneSprites[2] = ((BaseCanvas) this).loadSprites(3083);
		((BaseCanvas) this).loadFrameSet(3076);
		partOffsets[2][0] = 3076;
		partOffsets[2][1] = partOffsets[0][1];
		partOffsets[2][2] = partOffsets[0][2];
		partOffsets[2][3] = partOffsets[0][3];
		partOffsets[2][4] = partOffsets[0][4];
		partOffsets[2][5] = partOffsets[0][5];
		partOffsets[2][6] = partOffsets[0][6];
		partOffsets[2][7] = partOffsets[0][7];
		partOffsets[2][8] = partOffsets[0][8];
		laneSprites[3] = ((BaseCanvas) this).loadSprites(3080);
		((BaseCanvas) this).loadFrameSet(3074);
		partOffsets[3][0] = 3074;
		partOffsets[3][1] = partOffsets[0][1];
		partOffsets[3][2] = partOffsets[0][2];
		partOffsets[3][3] = partOffsets[0][3];
		partOffsets[3][4] = partOffsets[0][4];
		partOffsets[3][5] = partOffsets[0][5];
		partOffsets[3][6] = partOffsets[0][6];
		partOffsets[3][7] = partOffsets[0][7];
		partOffsets[3][8] = partOffsets[0][8];
		laneSprites[4] = ((BaseCanvas) this).loadSprites(3078);
		((BaseCanvas) this).loadFrameSet(3072);
		partOffsets[4][0] = 3072;
		partOffsets[4][1] = partOffsets[0][1];
		partOffsets[4][2] = partOffsets[0][2];
		partOffsets[4][3] = partOffsets[0][3];
		partOffsets[4][4] = partOffsets[0][4];
		partOffsets[4][5] = partOffsets[0][5];
		partOffsets[4][6] = partOffsets[0][6];
		partOffsets[4][7] = partOffsets[0][7];
		partOffsets[4][8] = partOffsets[0][8];
		laneSprites[5] = ((BaseCanvas) this).loadSprites(8193);
		altSceneFrames[5] = ((BaseCanvas) this).loadSprites(8194);
		laneSpriteAlts[5] = ((BaseCanvas) this).loadSprites(8195);
		((BaseCanvas) this).loadFrameSet(8192);
		partOffsets[5][0] = 8192;
		partOffsets[5][1] = partOffsets[0][1];
		partOffsets[5][2] = partOffsets[0][2];
		partOffsets[5][3] = partOffsets[0][3];
		partOffsets[5][4] = partOffsets[0][4];
		partOffsets[5][5] = partOffsets[0][5];
		partOffsets[5][6] = partOffsets[0][6];
		partOffsets[5][7] = partOffsets[0][7];
		partOffsets[5][8] = partOffsets[0][8];
		laneSprites[6] = ((BaseCanvas) this).loadSprites(3084);
		altSceneFrames[6] = ((BaseCanvas) this).loadSprites(3085);
		laneSpriteAlts[6] = ((BaseCanvas) this).loadSprites(3086);
		((BaseCanvas) this).loadFrameSet(3077);
		partOffsets[6][0] = 3077;
		partOffsets[6][1] = partOffsets[0][1];
		partOffsets[6][2] = partOffsets[0][2];
		partOffsets[6][3] = partOffsets[0][3];
		partOffsets[6][4] = partOffsets[0][4];
		partOffsets[6][5] = partOffsets[0][5];
		partOffsets[6][6] = partOffsets[0][6];
		partOffsets[6][7] = partOffsets[0][7];
		partOffsets[6][8] = partOffsets[0][8];
		laneSprites[7] = ((BaseCanvas) this).loadSprites(3079);
		((BaseCanvas) this).loadFrameSet(3073);
		partOffsets[7][0] = 3073;
		partOffsets[7][1] = partOffsets[0][1];
		partOffsets[7][2] = partOffsets[0][2];
		partOffsets[7][3] = partOffsets[0][3];
		partOffsets[7][4] = partOffsets[0][4];
		partOffsets[7][5] = partOffsets[0][5];
		partOffsets[7][6] = partOffsets[0][6];
		partOffsets[7][7] = partOffsets[0][7];
		partOffsets[7][8] = partOffsets[0][8];
		laneSprites[8] = ((BaseCanvas) this).loadSprites(6149);
		altSceneFrames[8] = ((BaseCanvas) this).loadSprites(6150);
		laneSpriteAlts[8] = ((BaseCanvas) this).loadSprites(6151);
		((BaseCanvas) this).loadFrameSet(6146);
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
		// set each lane uses: row 10 gets 6144 and row 9 gets 6145.
		laneSprites[10] = ((BaseCanvas) this).loadSprites(6147);
		((BaseCanvas) this).loadFrameSet(6144);
		partOffsets[10][0] = 6144;
		partOffsets[10][1] = partOffsets[0][1];
		partOffsets[10][2] = partOffsets[0][2];
		partOffsets[10][3] = partOffsets[0][3];
		partOffsets[10][4] = partOffsets[0][4];
		partOffsets[10][5] = partOffsets[0][5];
		partOffsets[10][6] = partOffsets[0][6];
		partOffsets[10][7] = partOffsets[0][7];
		partOffsets[10][8] = partOffsets[0][8];
		laneSprites[9] = ((BaseCanvas) this).loadSprites(6148);
		((BaseCanvas) this).loadFrameSet(6145);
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

}
