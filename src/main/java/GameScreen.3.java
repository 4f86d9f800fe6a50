import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends BaseCanvas implements GameData{

	private Image screenImage;
	private Sprite[] tileSprites;
	private Sprite[] hudSprites;
	private Sprite[] menuSprites;
	private Sprite[] fontSprites;
	private Sprite[][] laneSprites = new Sprite[11][];
	private Sprite[][] laneSpriteAlts = new Sprite[11][];
	private Sprite[][] laneSprites2 = new Sprite[11][];
	private Sprite[] panelSprites;
	private Sprite[] buttonSprites;
	private Sprite[] cursorSprites;
	private Sprite[] iconSprites;
	private Sprite[] digitSprites;
	private Sprite markerSprite;
	private Sprite[] coinSprites2;
	private Sprite[] effectSprites;
	private Sprite pointerSprite;
	private short frameDelay = 34;
	public short cursorSpacing = 30;
	private static int moveSelection = 0;
	private byte screenMode = initialMode;
	private byte playState = 1;
	private byte barOffsetLow = 0;
	private byte barOffsetHigh = 0;
	private int paletteIndex = 0;
	public boolean initialized;
	private short[][] actorData = new short[6][13];
	private short[][] cardInfo = new short[12][28];
	private short[] spriteSets = new short[48];
	private byte[] bossCards = new byte[12];
	private byte[] cardLayout = new byte[24];
	private short[] playerState = new short[17];
	private short[] partnerState = new short[12];
	private byte[][] redLevels = new byte[9][12];
	private short[][] arenaBounds = new short[4][4];
	private short[][] hudTextFrames3 = new short[6][7];
	private short[][] partOffsets = new short[11][9];
	private short[] drawOffsets = new short[21];
	private short[][] hudTextFrames4 = new short[6][4];
	private int[] inputBuffer = new int[15];
	private boolean[] flagData = new boolean[9];
	private byte[] hudPalIndex = new byte[8];
	private byte bufferHead = 0;
	private byte bufferTail = 0;
	private byte comboCount = 0;
	private byte comboTimer = 0;
	private byte attackPhase = 0;
	private byte attackTimer = 0;
	private byte selectedCard = 0;
	private byte activeCount = 0;
	private short levelTimer = 0;
	private byte playerDir = 0;
	private byte spawnCount = 0;
	private byte comboCount2 = 0;
	private byte spawnTimer = 0;
	private byte lowerRow = 2;
	private byte selectedLevel = 0;
	private byte waveIndex = 0;
	private byte waveTimer = 0;
	private byte livesLeft = 0;
	private boolean introMode = false;
	private byte lastSlot = -1;
	private byte shakeTimer = 0;
	private short baseX = 0;
	private byte flashTimer = 0;
	private byte flashState = 0;
	private byte rangeNear = 0;
	private byte rangeMid = 0;
	private byte rangeFar = 0;
	private byte bonusState2 = 0;
	private byte bonusCount = 0;
	private byte bonusTimer = 0;
	private byte messageCode = 0;
	private byte messageTimer = 0;
	private int score = 0;
	private short baseY = 195;
	private byte exitMode = 0;
	private short itemX2 = 0;
	private short secondTarget = 0;
	private boolean isNewBgm = false;
	private byte cardSlot = 0;
	private byte fireTimer = 0;
	private byte startScreen = -1;
	private byte levelNumber = 0;
	private boolean bossFlag = false;
	private byte hudMode = 0;
	private byte bonusTimerA = 0;
	private byte bonusTimerB = 0;
	private byte startMode = -1;
	private byte whichDown = 0;
	private int tutorialStep = 0;
	private byte unlockedLevel = 0;
	private byte levelMode = 0;
	private byte hintIndex = 0;
	private boolean ended = false;
	private byte comboTimer2 = 0;
	private byte bonusRows = 10;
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
	private byte alertState = 0;
	private byte alertTimer = 0;
	private short healthBarMax = 100;
	private boolean gameOver = false;
	private int cameraX = 0;
	private int cameraY2 = 0;
	private TiledBackground canvasBuffer;
	private short[][] itemPositions = new short[6][2];

	/**
	 * Resets all per-level state from the tables indexed by globalDifficulty. The tables must have
	 * a row for every value of selectedLevel or unlockedLevel that can reach here.
	 */
	private void initLevel()
	{
		Runtime runtime = Runtime.getRuntime();
		long freeMemory = runtime.freeMemory() / 1024L;
		log("Free from init " + freeMemory);

		this.loaded = false;

		if (selectedLevel != 0 || this.levelMode != 0) {
			this.introMode = false;
		}

		// In level mode 0 the chosen level sets the difficulty; in any other mode the highest
		// unlocked level does.
		int globalDifficulty = this.levelMode == 0 ? selectedLevel : this.unlockedLevel;

		configureScene(86, 14336, 10);

		this.ended = false;
		this.comboTimer2 = 0;
		this.bonusRows = 10;
		this.bonusTimerA = 0;
		this.bonusTimerB = 0;

		if (levelNumber != startScreen) {
			startScreen = levelNumber;
			refreshDialog();
		}

		if (hintIndex < 83) {
			hintIndex = 83;
		}

		this.whichDown = 0;

		if (startMode != -1)
		{
			this.whichDown = startMode;
			// playState follows startMode with an offset of 2: startMode 0 gives state 2, and no
			// start mode (-1) gives state 1.
			playState = (byte)(2 + startMode);
		}
		else
		{
			playState = 1;
		}

		if (this.levelMode == 0) {
			this.bossFlag = true;
		}

		playerDir = levelParams[globalDifficulty][6];

		healthBarMax = 100;
		gameOver = false;

		lowerRow = levelParams[globalDifficulty][0];
		activeCount = 0;

		levelTimer = 20;
		spawnCount = 0;
		spawnTimer = 0;
		comboCount2 = 0;
		selectedCard = 0;
		waveIndex = 0;
		comboCount = 0;
		comboTimer = 0;
		waveTimer = 0;
		livesLeft = levelParams[globalDifficulty][5];
		shakeTimer = 0;
		flashTimer = 0;
		flashState = 0;
		attackPhase = 0;
		attackTimer = 0;
		messageCode = 0;
		messageTimer = 0;
		exitMode = 0;
		flashLevel = 0;
		cardSlot = 0;
		fireTimer = 0;

		this.itemX2 = levelTargets[globalDifficulty][0];
		this.secondTarget = levelTargets[globalDifficulty][1];

		// The table ranges are stored doubled and halved here. For example, a table value of 30
		// gives a range of 15.
		rangeNear = (byte)(levelParams[globalDifficulty][2] / 2);
		rangeMid = (byte)(levelParams[globalDifficulty][3] / 2);
		rangeFar = (byte)(levelParams[globalDifficulty][4] / 2);
		bonusState2 = 0;
		bonusCount = 0;
		bonusTimer = 0;
		score = 0;
		hudMode = 0;

		deck = levelDecks[globalDifficulty];

		deckAux = levelDeckAux[globalDifficulty];
		deckSize = 0;
		deckPos = 0;

		if (globalDifficulty == 0)
		{
			tutorialStep = 0;
			baseY = 190;
			if (introMode)
			{
				livesLeft = 1;
				lowerRow = 1;
				levelTimer = 200;
			}
		}

		clearInputBuffer();

		canvasBuffer.setScroll(0, 0);

		playerState[2] = 0;
		playerState[0] = arenaBounds[0][0];
		playerState[1] = arenaBounds[0][1];
		playerState[3] = 2;
		playerState[4] = 3;
		playerState[6] = 0;
		playerState[8] = 0;
		playerState[9] = 0;
		playerState[15] = 0;
		playerState[16] = 0;
		updateCamera();

		flagData[0] = false;
		if (globalDifficulty >= 2) {
			flagData[0] = true;
		}

		if (globalDifficulty >= 15) {
			playerState[15] = 1;
		}

		if (globalDifficulty >= 0) {
			this.isNewBgm = true;
		}

		if (playerState[15] == 0) {
			selectFrame(0);
		} else {
			selectPose(0, false);
		}

		partnerState[2] = 0;
		partnerState[0] = arenaBounds[1][0];
		partnerState[1] = arenaBounds[1][1];
		partnerState[4] = 0;
		partnerState[5] = 10;
		partnerState[7] = 0;
		partnerState[8] = 0;
		partnerState[3] = 5;
		partnerState[6] = 2;
		selectWalkFrame(0);
		alertState = 0;
		alertTimer = 0;

		hudPalIndex[0] = -1;

		for (int i = 0; i < 12; i++)
		{
			cardInfo[i][2] = 0;
			bossCards[i] = -1;
			cardLayout[i * 2] = -1;
			cardLayout[i * 2 + 1] = -1;
		}

		for (int i = 0; i < 12; i++)
		{
			spriteSets[i * 4] = -1;
		}

		for (int i = 0; i < 8; i++)
		{
			hudPalIndex[i] = -1;
		}

		for (int i = 0; i < 6; i++)
		{
			hudTextFrames4[i][2] = -1;
		}

		// These rows are assigned by reference, not copied, so the slot markers written below also
		// change gridTemplate's rows.
		for (int i = 0; i < 8; i++)
		{
			redLevels[i] = gridTemplate[i];
		}

		if (flagData[0]) {
			redLevels[2][1] = 2;
		}

		// Horizontal midpoint of the first two item positions. With x values 40 and 200, baseX is
		// 40 + 80 = 120.
		baseX = (short) (itemPositions[0][0] + (itemPositions[1][0] - itemPositions[0][0]) / 2);

		// grid cell that receives the next slot marker
		byte row = 4;
		int col = 2;
		this.deckSize = levelSlots[globalDifficulty][0];

		// Layouts with fewer than 5 slots are pushed 20 pixels lower.
		int yOffset = levelSlots[globalDifficulty][0] < 5 ? 20 : 0;
		int j = 0;
		for (byte i = 0; i < 6; i++)
		{
			actorData[i][0] = itemPositions[j + i][0];
			actorData[i][1] = (short) (itemPositions[j + i][1] + yOffset);

			actorData[i][2] = 1;
			actorData[i][3] = 0;
			actorData[i][5] = levelSlots[globalDifficulty][i + 1];
			// A used slot marks its cell with the slot index, both side cells with -50 and the
			// three cells below with 56. An empty slot (-1) clears the same cells to -1 and makes
			// the actor inactive.
			if (levelSlots[globalDifficulty][i + 1] != -1)
			{
				redLevels[row][col] = i;
				redLevels[row][col + 1] = -50;
				redLevels[row][col - 1] = -50;
				if (row < redLevels.length - 1)
				{
					redLevels[row + 1][col] = 56;
					redLevels[row + 1][col + 1] = 56;
					redLevels[row + 1][col - 1] = 56;
				}
			}
			else
			{
				redLevels[row][col] = -1;
				redLevels[row][col + 1] = -1;
				redLevels[row][col - 1] = -1;
				if (row < redLevels.length - 1)
				{
					redLevels[row + 1][col] = -1;
					redLevels[row + 1][col + 1] = -1;
					redLevels[row + 1][col - 1] = -1;
				}
			}
			col += row == 6 ? 5 : 7;

			if (col >= 11)
			{
				row += 2;
				col = row == 6 ? 3 : 2;
			}
			if (levelSlots[globalDifficulty][i + 1] == -1) {
				actorData[i][2] = 0;
			}
		}

		for (int i = 0; i < 6; i++) {
			hudTextFrames3[i][0] = 0;
		}

		for (int i = 0; i < 4; i++) {
			arenaBounds[i][2] = 0;
		}

		arenaBounds[2][2] = 2;
		arenaBounds[2][3] = 75;
		this.lastSlot = -1;

		configureScene(75, 5121, 2);

		this.initialized = true;
	}

	/**
	 * Does nothing while idle is set, so repeated resets cost nothing until pollInput has accepted
	 * a key.
	 */
	private void clearInputBuffer()
	{
		if (idle)
		{
			return;
		}

		this.bufferHead = 0;
		this.bufferTail = 0;

		this.inputLocked = false;

		this.idle = true;

		for (byte b = 0; b < inputBuffer.length; b++) {
			this.inputBuffer[b] = 0;
		}
	}

	// inputBuffer is a ring buffer; inputLocked marks that the head has wrapped around
	private void pollInput()
	{

		if (this.bufferHead < inputBuffer.length)
		{
			boolean accepted = false;
			if (inputLocked && bufferHead == bufferTail)
				return;
			if (acceptInput())
			{
				idle = false;

				accepted = true;
			}
			if (accepted) {
				this.inputBuffer[this.bufferHead++] = readKey();
			}
		}

		// The head wraps to 0 only once the reader has advanced (bufferTail > 0). Otherwise it
		// stays at the end and nothing more is stored until the tail moves.
		if (this.bufferHead >= inputBuffer.length && this.bufferTail > 0)
		{
			this.inputLocked = true;
			this.bufferHead = 0;
		}
	}

	private int readInput()
	{
		int key = this.inputBuffer[this.bufferTail];
		this.lastInput = key;
		return key;
	}

	/**
	 * Slots are zeroed as they are consumed. When the tail wraps back to 0, the head is in front
	 * of it again, so inputLocked is released.
	 */
	private void advanceInput()
	{
		this.inputBuffer[this.bufferTail] = 0;

		if (++this.bufferTail >= this.inputBuffer.length)
		{
			this.bufferTail = 0;

			this.inputLocked = false;
		}
	}

	/**
	 * Accepts a press only from an occupied slot under the cursor (actorData[b][2] != 0) or from
	 * keys 18, 3 or 10. Key 10 counts only when flagData[0] is set, which initLevel does from
	 * difficulty 2 upward.
	 */
	private boolean acceptInput()
	{
		boolean r = false;

		byte b = currentSlot();
		if (b != -1 && this.actorData[b][2] != 0)
		{
			r = true;
			this.lastKey = readKey();
		}
		else if (isKeyDown((byte)18))
		{
			this.lastKey = readKey();
			r = true;
		}
		else if (isKeyDown((byte)3))
		{
			this.lastKey = readKey();
			r = true;
		}
		else if (isKeyDown((byte)10) && this.flagData[0])
		{
			this.lastKey = readKey();
			r = true;
		}

		// ignore a key already stored twice in a row
		if (r)
		{
			if ((!inputLocked && bufferHead > 1 && inputBuffer[bufferHead - 1] == lastKey && inputBuffer[bufferHead - 2] == lastKey))
			{
				r = false;
			}
			else if (inputLocked)
			{
				int i = bufferHead - 1 < 0 ? 14 : bufferHead - 1;
				int j = bufferHead - 2 < 0 ? 13 : bufferHead - 2;
				if (inputBuffer[i] == lastKey && inputBuffer[j] == lastKey)
				{
					r = false;
				}
			}
		}

		return r;
	}

	/**
	 * Draws one card's parts, its health bar and its state overlays. Nothing is drawn while no
	 * cards are active.
	 */
	private void drawMonster(Graphics g, int index)
	{
		short spriteIndex = 0;

		if (activeCount < 1) {
			return;
		}

		drawIndex = index;
		short state = cardInfo[drawIndex][2];
		boolean updated = false;

		// A state change is scored from the old state first. The old state is then stored in [16],
		// and the changed part animations are restarted further down.
		if (state != cardInfo[drawIndex][16])
		{

			dropRewards(drawIndex);


			cardInfo[index][16] = state;
			updated = true;
		}
		boolean spriteLoop = false;

		if (cardInfo[drawIndex][19] == 3 || cardInfo[drawIndex][19] == 1 || cardInfo[drawIndex][19] == 6) {

			spriteLoop = true;
		}

		short count = this.cardInfo[drawIndex][3];
		byte groupCountA = 0;
		byte groupCountB = 0;
		byte defX0 = 3;
		byte defX1 = 1;
		int actorId = drawIndex * 4;

		// With fewer than 3 parts, a slot of type 4 moves both groups to their alternate offsets.
		// With exactly 3 parts, only a group holding a single part does.
		if (count < 3) {

			if (this.actorData[this.cardInfo[drawIndex][18]][5] == 4) {
				defX0 = 7;
				defX1 = 5;
			}

		} else if (count == 3) {
			for (byte c = 0; c < count; c++) {
				if (this.cardInfo[drawIndex][8 + c] == 0) {
					groupCountA = (byte)(groupCountA + 1); continue;
				}
				groupCountB = (byte)(groupCountB + 1);
			}

			if (groupCountA == 1) {
				defX0 = 7;
			}
			if (groupCountB == 1) {
				defX1 = 5;
			}
		}
		short spriteSetIndex = 0;

		for (byte k = 0; k < count; k++) {

			// Types 1, 3 and 6 animate every part separately. Other types reuse the first part's
			// animation set and sprite index for all parts, picking the lane array by part number.
			if (spriteLoop || k == 0) {

				spriteSetIndex = k;
				spriteIndex = this.cardInfo[drawIndex][4 + k];

				short startFrame = this.partOffsets[spriteIndex][0];

				if (updated) {
					sendEvent(4 + actorId + spriteSetIndex, startFrame, this.cardInfo[drawIndex][21]);
				}


				setSlotPalette(4 + actorId + spriteSetIndex, this.paletteIndex);
			}


			// The first part of each group uses the group's starting offset index, and later parts
			// use 7 (group 0) or 5 (group 1). Group-0 parts are drawn with flag 2, and their coin
			// overlay is shifted 3 pixels left.
			byte useDefFrame = 0;
			byte offIdx = 0;
			if (this.cardInfo[drawIndex][8 + k] == 0) {
				useDefFrame = 2;
				offIdx = defX0;
				defX0 = 7;
			} else {

				offIdx = defX1;
				defX1 = 5;
			}
			if (spriteLoop) {
				drawSpriteSet(g, laneSprites[spriteIndex], 4 + actorId + spriteSetIndex, this.cardInfo[drawIndex][0] + this.partOffsets[spriteIndex][offIdx] - this.cameraX, cardInfo[drawIndex][1] + this.partOffsets[spriteIndex][offIdx + 1] - this.cameraY2, useDefFrame);
			} else {


				switch (k) {
					case 0:
					case 3:

						drawSpriteSet(g, laneSprites[spriteIndex], 4 + actorId + spriteSetIndex, this.cardInfo[drawIndex][0] + this.partOffsets[spriteIndex][offIdx] - this.cameraX, cardInfo[drawIndex][1] + this.partOffsets[spriteIndex][offIdx + 1] - this.cameraY2, useDefFrame);
						break;

					case 1:

						drawSpriteSet(g, laneSpriteAlts[spriteIndex], 4 + actorId + spriteSetIndex, this.cardInfo[drawIndex][0] + this.partOffsets[spriteIndex][offIdx] - this.cameraX, cardInfo[drawIndex][1] + this.partOffsets[spriteIndex][offIdx + 1] - this.cameraY2, useDefFrame);
						break;

					case 2:

						drawSpriteSet(g, laneSprites2[spriteIndex], 4 + actorId + spriteSetIndex, this.cardInfo[drawIndex][0] + this.partOffsets[spriteIndex][offIdx] - this.cameraX, cardInfo[drawIndex][1] + this.partOffsets[spriteIndex][offIdx + 1] - this.cameraY2, useDefFrame);
						break;
				}
			}
			byte coinShift = 0;
			if (useDefFrame != 0) {
				coinShift = 3;
			}

			if (state == 12) {
				drawSpriteSet(g, this.coinSprites2, 83, this.cardInfo[drawIndex][0] + this.partOffsets[spriteIndex][offIdx] - coinShift - this.cameraX, cardInfo[drawIndex][1] + this.partOffsets[spriteIndex][offIdx + 1] - this.cameraY2, 0);
			}
		}

		int idx = cardInfo[index][18];




		// Each 20 health points is one 9-pixel segment, and the remainder is shown as half its
		// value in pixels. For example, 47 health gives 2 full segments and a 3-pixel remainder,
		// so the fill is clipped to 21 pixels.
		int offset = actorData[idx][5] == 2 ? barOffsetLow - 5 : barOffsetHigh - 10;
		int valueSpeed = 20;
		int numSegments = cardInfo[index][12] / valueSpeed;
		int numSegments2 = cardInfo[index][27] / valueSpeed;
		int residual = cardInfo[index][12] % valueSpeed / 2;
		int x = cardInfo[index][0] - 10 - this.cameraX;

		for (byte k = 0; k < numSegments + 1; k = (byte)(k + 1)) {

			if (k == numSegments) {

				// The segment after the full ones is drawn only when the displayed value in [27]
				// already matches the health in [12]. Otherwise [27] catches up here and the
				// segment shows from the next frame.
				if (cardInfo[index][27] == cardInfo[index][12]) {
					this.iconSprites[13].drawFrame(g, x + k * 9, cardInfo[index][1] + offset - this.cameraY2, 0);
				}
			} else {
				this.iconSprites[13].drawFrame(g, x + k * 9, cardInfo[index][1] + offset - this.cameraY2, 0);
			}
		}
		g.setClip(x, cardInfo[index][1] - this.cameraY2, numSegments * 9 + residual, 100);
		for (byte k = 0; k < numSegments + 1; k = (byte)(k + 1)) {

			if (k == numSegments) {

				if (cardInfo[index][27] == cardInfo[index][12]) {
					this.iconSprites[14].drawFrame(g, x + k * 9, cardInfo[index][1] + offset - this.cameraY2, 0);
				} else if (cardInfo[index][27] != cardInfo[index][12]) {
					cardInfo[index][27] = cardInfo[index][12];
				}
			} else {

				this.iconSprites[14].drawFrame(g, x + k * 9, cardInfo[index][1] + offset - this.cameraY2, 0);
			}
		}
		// The clip is restored to the full 240x320 screen after every bar, or later drawing would
		// stay cut off.
		g.setClip(0, 0, 240, 320);

		if (state == 20) {
			// Even slots put the hint bubble to the left of the slot and odd slots put it to the
			// right, mirrored with flag 2.
			if (idx % 2 == 0) {
				this.iconSprites[95].drawFrame(g, this.actorData[idx][0] - 55 - this.cameraX, this.actorData[idx][1] - this.frameDelay - this.cameraY2, 0);
				this.iconSprites[this.hintIndex].drawFrame(g, this.actorData[idx][0] - 50 - this.cameraX, this.actorData[idx][1] - this.cursorSpacing - (this.iconSprites[this.hintIndex]).originY - this.cameraY2, 0);
			}
			else {

				this.iconSprites[95].drawFrame(g, this.actorData[idx][0] + 55 - this.cameraX, this.actorData[idx][1] - this.frameDelay - this.cameraY2, 2);
				this.iconSprites[this.hintIndex].drawFrame(g, this.actorData[idx][0] + 50 - 15 - this.cameraX, this.actorData[idx][1] - this.cursorSpacing - (this.iconSprites[this.hintIndex]).originY - this.cameraY2, 0);
			}
		} else if (state == 16) {

			setSlotPalette(88 + idx, this.paletteIndex);
			drawSpriteSet(g, effectSprites, 88 + idx, this.cardInfo[drawIndex][0] - this.cameraX, cardInfo[drawIndex][1] - this.cameraY2, 0);
		}



		if (state == 5 || state == 6 || state == 7 || state == 13 || state == 14 || state == 15) {

			int offsetIndex = 15 - ((offset == this.barOffsetLow) ? 0 : 1) * 2;
			this.iconSprites[30 + idx].drawFrame(g, this.actorData[idx][0] + this.drawOffsets[offsetIndex] - this.cameraX, this.actorData[idx][1] + this.drawOffsets[offsetIndex + 1] - this.cameraY2, 0);

		}
	}

	/**
	 * Scores a finished state by how long the card waited in [24]: 10, 6 or 4 points per part, or
	 * nothing past the last limit. For example, in state 5 a wait of 250 is under 350, so it earns
	 * 6, and 3 parts make 18. A move into a follow-up state (5 to 6 or 7, 8 to 9, 13 to 14 or 15)
	 * scores nothing. Unlisted states keep all limits at 0 and never score.
	 */
	private void dropRewards(int index) {
		short selectedState = this.cardInfo[index][16];
		short currentState = this.cardInfo[index][2];
		short idleTimer = this.cardInfo[index][24];

		int timerA = 0;
		int timerB = 0;
		int timerC = 0;

		switch (selectedState) {
			case 1:
				timerA = 175;
				timerB = 300;
				timerC = 1650;
				break;

			case 5:
				if (currentState == 6 || currentState == 7)
					return;
				timerA = 200;
				timerB = 350;
				timerC = 1700;
				break;

			case 8:
				if (currentState == 9)
					return;
				timerA = 550;
				timerB = 650;
				timerC = 1950;
				break;

			case 13:
				if (currentState == 14 || currentState == 15)
					return;
				timerA = 175;
				timerB = 200;
				timerC = 1850;
				break;
		}

		int value = 0;
		if (idleTimer < timerA)
			value = 10;
		else if (idleTimer < timerB) {
			value = 6;
		} else if (idleTimer < timerC) {
			value = 4;
		}

		if (value > 0) {
			value *= this.cardInfo[index][3];
			addHint(value, this.cardInfo[index][0], this.cardInfo[index][1] + 5);
			this.score += value;
		}
	}

	/**
	 * Draws only cards in states below 3, in the order given by bossCards. The first activeCount
	 * entries must hold valid card indices.
	 */
	private void drawUnits(Graphics g) {
		short curActorId = 0;
		short startFrame = 0;
		int off = 0;

		if (activeCount < 1) {
			return;
		}

		for (byte i = 0; i < activeCount; i = (byte)(i + 1)) {

			int c = bossCards[i];
			int base = c * 4;

			short cardState = this.cardInfo[c][2];

			if (cardState < 3) {
				curActorId = this.cardInfo[c][19];


				short spriteIndex = unitTypes[curActorId][13];

				startFrame = this.partOffsets[spriteIndex][0];

				if (cardState != this.cardInfo[c][16]) {

					this.cardInfo[c][16] = cardState;
					// Below 40 health the animation is forced to set 13 on every frame, not only
					// when the state changes.
					if (this.cardInfo[c][12] < 40) {
						sendEvent(4 + base, startFrame, 13);
					} else {
						sendEvent(4 + base, startFrame, 12);
					}
				}
				if (this.cardInfo[c][12] < 40) {
					sendEvent(4 + base, startFrame, 13);
				}
				this.loadSceneFrames();

				drawSpriteSet(g, this.laneSprites[spriteIndex], 4 + base, this.cardInfo[c][0] + moveSelection - this.cameraX, this.cardInfo[c][1] - this.cameraY2 - off, this.cardInfo[c][22]);

				int flip = 0;
				int markerShift = 0;

				// Only the card at position comboCount2 gets the marker and the part-count icon.
				// When [22] is 0, the marker is flipped and the icon moves past it by twice the
				// marker width minus 4.
				if (i == comboCount2) {

					if (this.cardInfo[c][22] == 0) {
						flip = 2;
						markerShift = this.iconSprites[94].width * 2 - 4;
					}
					this.iconSprites[94].drawFrame(g, this.cardInfo[c][0] - this.cameraX, this.cardInfo[c][1] - this.cameraY2 - off, flip);
					this.iconSprites[90 + (this.cardInfo[c][3] - 1)].drawFrame(g, this.cardInfo[c][0] + markerShift - this.cameraX, this.cardInfo[c][1] - this.cameraY2 - off, 0);
				}


				int offset = 10;
				// The bar starts 10 pixels right of the card, or 30 pixels left when [22] is 0. In
				// that case the 27-pixel step and the (k + 1) * 9 - 10 spacing shift it back by 1
				// pixel per segment.
				if (this.cardInfo[c][22] == 0) {
					offset = -30;
				}

				int valueSpeed = 20;
				int offset2 = 0;
				int numSegments = this.cardInfo[c][12] / valueSpeed;
				int residual = this.cardInfo[c][12] % valueSpeed / 2;
				int x = this.cardInfo[c][0] + offset - this.cameraX;

				if (this.cardInfo[c][22] != 0) {

					for (byte k = 0; k < numSegments + 1; k = (byte)(k + 1)) {

						this.iconSprites[13].drawFrame(g, x + k * 9, this.cardInfo[c][1] + offset2 - this.cameraY2 - off, 0);
					}
					g.setClip(x, this.cardInfo[c][1] - this.cameraY2 - off, numSegments * 9 + residual, 100);
					for (byte k = 0; k < numSegments + 1; k = (byte)(k + 1)) {

						this.iconSprites[14].drawFrame(g, x + k * 9, this.cardInfo[c][1] + offset2 - this.cameraY2 - off, 0);
					}
					g.setClip(0, 0, 240, 320);
				}
				else {
					x += 27;

					for (byte k = 0; k < numSegments + 1; k = (byte)(k + 1)) {

						this.iconSprites[13].drawFrame(g, x + (k + 1) * 9 - 10, this.cardInfo[c][1] + offset2 - this.cameraY2 - off, 0);
					}
					g.setClip(x, this.cardInfo[c][1] - this.cameraY2 - off, numSegments * 9 + residual, 100);
					for (byte k = 0; k < numSegments + 1; k = (byte)(k + 1)) {

						this.iconSprites[14].drawFrame(g, x + (k + 1) * 9 - 10, this.cardInfo[c][1] + offset2 - this.cameraY2 - off, 0);
					}
					g.setClip(0, 0, 240, 320);
				}
			}
		}
	}

}
