import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends BaseCanvas implements GameData {
    private Image image;
    private Sprite[] backgroundSprites;
    private Sprite[] bulletSprites;
    private Sprite[] bossSprites;
    private Sprite[] doorSprites;
    private Sprite[] armFrames;
    private Sprite[][] laneSprites = new Sprite[11][];
    private Sprite[][] altSceneFrames = new Sprite[11][];
    private Sprite[] backgroundSprites2;
    private Sprite[] digitSprites;
    private Sprite[] hudFrames;
    private Sprite[] iconSprites;
    private Sprite[] signSprites;
    private Sprite[] coinSprites2;
    private Sprite[] bannerSprites2;
    private Sprite[] effectSprites;
    private Sprite cursorSprite;
    public Random random;
    private int frameCount = 0;
    private int paletteIndex = 0;
    private short[][] actorData = new short[6][13];
    private short[][] cardInfo = new short[12][28];
    private short[] mapCells = new short[48];
    private short[] animFrames = new short[17];
    private short[] counters = new short[12];
    private short[][] hitboxes = new short[4][4];
    private short[][] jumpTable = new short[4][3];
    private short[][] dropTable = new short[4][3];
    private short[][] bulletTable = new short[6][7];
    private short[] drawOffsets = new short[21];
    private short[][] objectData = new short[6][4];
    private boolean[] flagData = new boolean[9];
    private byte[] inputQueue = new byte[8];
    private byte comboCount = 0;
    private byte comboTimer = 0;
    private byte animFrame = 0;
    private byte animDelay = 0;
    private byte mode = 0;
    private byte difficulty2 = 0;
    private byte pendingSound = -1;
    private byte bonusStep = 0;
    private short baseX = 0;
    private byte bonusTimer = 0;
    private byte columnIndex = 0;
    private byte altLevel = 0;
    private byte modeFlag = 0;
    private byte hintIndex = 0;
    private boolean ended = false;
    private byte alertState = 0;
    private byte alertTimer = 0;
    private short bannerX;
    private short bannerY;
    private boolean bannerVisible = false;
    public int menuOffsetX = 0;
    public int menuOffsetY = 0;
    public int menuWidth = 0;
    public int menuHeight = 0;
    public int fpsCounter = 0;
    public int frameCounter = 0;
    private short healthBarMax = 100;
    private boolean gameOver2 = false;
    private boolean acted = false;
    private int cameraX3 = 0;
    private int cameraY2 = 0;
    private byte animSpeed = 5;
    private TiledBackground canvasBuffer;

    // Appends an action to the input queue; the entry after the last one is marked with -1.
    private void enqueue(final int action) {
        // The write cursor stops at 8, so once eight actions are queued further actions are
        // dropped until the queue drains.
        if (this.alertState < 8) {
            this.inputQueue[this.alertState++] = (byte)action;
            if (this.alertState < 8) {
                this.inputQueue[this.alertState] = -1;
            }
        }
    }

    /**
     * Reads the entry at the read cursor; a -1 marks the end of the queue, so hitting it resets
     * both cursors and empties the queue.
     */
    private byte dequeue() {
        final byte value = this.inputQueue[this.alertTimer];
        if (value == -1) {
            this.alertState = 0;
            this.alertTimer = 0;
            this.inputQueue[0] = -1;
        }
        else if (this.alertTimer < 8) {
            ++this.alertTimer;
        }
        else {
            this.alertTimer = 0;
        }
        return value;
    }

    private void setSegment(final int x, final int y, final short duration, final int index) {
        this.dropTable[index][0] = (short)x;
        this.dropTable[index][1] = (short)y;
        this.dropTable[index][2] = duration;
    }

    // Builds the walking path to the given actor column (25 targets hitbox 1); false if already there.
    private boolean planPath(final int column) {
        byte targetColumn = 0;
        int offset = 0;
        final short currentColumn = this.counters[4];
        final short currentRow = this.counters[5];
        int idx0 = 0;
        int idx1 = 0;
        int idx2 = 0;
        int idx3 = 0;
        final short previousMode = this.counters[6];
        int found;
        short targetX;
        short targetY;
        int targetRow;
        int pathMode;
        if (column == 25) {
            found = 1;
            targetX = this.hitboxes[1][0];
            targetY = this.hitboxes[1][1];
            targetRow = 10;
            pathMode = 2;
        }
        else {
            found = 1;
            this.animDelay = 0;
            pathMode = 3;
            this.counters[9] = (short)column;
            this.counters[6] = (short)pathMode;
            final short actorX = this.actorData[column][0];
            targetY = this.actorData[column][1];
            // Maps actor index to a lane column: actors 0 and 1 give column 4, 2 and 3 give 6, 4
            // and 5 give 8.
            targetColumn = (byte)(4 + column / 2 * 2);
            // Column 6 uses rows 3 and 8; the other columns use rows 2 and 9. Odd actors take the
            // second row.
            targetRow = ((targetColumn == 6) ? 3 : 2);
            if (column % 2 != 0) {
                targetRow += ((targetColumn == 6) ? 5 : 7);
                // Odd actors are approached from 10 pixels to their left and even actors from 10
                // pixels to their right. For example, an odd actor at x=100 gives targetX=90.
                targetX = (short)(actorX - 10);
            }
            else {
                targetX = (short)(actorX + 10);
            }
        }
        // When the current column and row already equal the target, nothing is planned and the
        // method returns false.
        if (found != 0 && (currentColumn != targetColumn || currentRow != targetRow)) {
            int blocked = 0;
            this.counters[2] = 3;
            this.counters[6] = (short)pathMode;
            // Same column: a single segment straight to the target is enough.
            if (blocked == 0 && currentColumn == targetColumn) {
                this.animDelay = 0;
                this.counters[4] = targetColumn;
                this.counters[5] = (short)targetRow;
                // Every segment takes the next slot in dropTable through animFrame++. dropTable
                // has four rows, so one plan may add at most four segments before animFrame is
                // reset.
                this.setSegment(targetX, targetY, (short)0, this.animFrame++);
                this.counters[3] = this.directionAway(currentRow, targetRow);
                return true;
            }
            // The columns strictly between the current and target column, plus the end one, are
            // checked in ascending order whichever way the move goes.
            int rangeStart = currentColumn + 1;
            short rangeEnd = targetColumn;
            if (currentColumn > targetColumn) {
                rangeStart = targetColumn + 1;
                rangeEnd = currentColumn;
            }
            // If the range is clear on the target row, the path moves vertically first and then
            // horizontally.
            if (this.columnMatches(rangeStart, rangeEnd, targetRow, -1)) {
                this.counters[3] = this.directionAway(currentRow, targetRow);
                this.setSegment(targetX, this.counters[1], this.counters[3], this.animFrame++);
                this.setSegment(targetX, targetY, this.directionToward(currentColumn, targetColumn), this.animFrame++);
                this.counters[4] = targetColumn;
                this.counters[5] = (short)targetRow;
                return true;
            }
            // Otherwise, if the range is clear on the current row, the path moves horizontally
            // first and then vertically.
            if (this.columnMatches(rangeStart, (int)rangeEnd, (int)currentRow, -1)) {
                this.counters[3] = this.directionToward(currentColumn, targetColumn);
                this.setSegment(this.counters[0], targetY, this.counters[3], this.animFrame++);
                this.setSegment(targetX, targetY, this.directionAway(currentRow, targetRow), this.animFrame++);
                this.counters[4] = targetColumn;
                this.counters[5] = (short)targetRow;
                return true;
            }
            // Both direct routes are blocked, so the path detours through the corridor at baseX +
            // 15.
            final int sideDirection = (this.baseX > this.counters[0]) ? 4 : 3;
            this.counters[3] = (short)sideDirection;
            short pathY = this.counters[1];
            // Coming from mode 2, a vertical step comes first so that the detour height is no
            // lower than actor 0's y.
            if (previousMode == 2) {
                int spare = 0;
                if (targetY > this.actorData[0][1]) {
                    pathY = this.actorData[0][1];
                }
                else {
                    pathY = targetY;
                }
                this.counters[3] = 2;
                this.setSegment(this.counters[0], pathY, (short)2, this.animFrame++);
            }
            this.setSegment(this.baseX + 15, pathY, (short)sideDirection, this.animFrame++);
            // Mode 2 (the hitbox 1 target) takes the extra hop through hitbox 0's y before its
            // final vertical step.
            if (pathMode != 2) {
                this.setSegment(this.baseX + 15, targetY, this.directionToward(currentColumn, targetColumn), this.animFrame++);
                this.setSegment(targetX, targetY, (short)((this.baseX < targetX) ? 4 : 3), this.animFrame++);
                this.counters[4] = targetColumn;
                this.counters[5] = (short)targetRow;
                return true;
            }
            this.setSegment(this.baseX + 15, this.hitboxes[0][1], (short)1, this.animFrame++);
            final int finalDirection = (this.baseX < targetX) ? 4 : 3;
            this.setSegment(targetX, this.hitboxes[0][1], (short)finalDirection, this.animFrame++);
            this.setSegment(targetX, targetY, (short)1, this.animFrame++);
            this.counters[4] = targetColumn;
            this.counters[5] = (short)targetRow;
            return true;
        }
        return false;
    }

    private void drawEnemies(final Graphics g) {
        this.bannerVisible = false;
        final short startX = this.bannerX;
        for (byte b = 0; b < 6; ++b) {
            this.bulletTable[b][4] = (short)(this.bannerX + b * 13);
            if (this.bulletTable[b][0] == 2) {
                this.bannerVisible = true;
                // Post-decrement: the timer counts down past zero, so the slot turns to state 3
                // one tick after the counter reaches 0.
                if (this.bulletTable[b][3]-- < 0) {
                    this.bannerVisible = false;
                    this.bulletTable[b][0] = 3;
                    this.bulletTable[b][4] = (short)(this.bannerX + b * 13);
                    ++this.bulletTable[b][6];
                    // Picks an icon in 0..columnIndex; any value above 4 falls back to 0. Card
                    // type 20 always uses hintIndex instead.
                    this.bulletTable[b][5] = (short)Math.abs(this.random.nextInt() % (this.columnIndex + 1));
                    if (this.bulletTable[b][5] > 4) {
                        this.bulletTable[b][5] = 0;
                    }
                    if (this.cardInfo[this.bulletTable[b][1]][2] == 20) {
                        this.bulletTable[b][5] = this.hintIndex;
                    }
                    // A pending sound of 54 is upgraded to 55, and other values become 60. Bonus
                    // step 1 overrides both with 73.
                    if (this.pendingSound == 54) {
                        this.pendingSound = 55;
                    }
                    else {
                        this.pendingSound = 60;
                    }
                    if (this.bonusStep == 1) {
                        this.pendingSound = 73;
                    }
                }
            }
            else if (this.bulletTable[b][0] == 3 && this.mode != 1) {
                this.iconSprites[this.bulletTable[b][5]].drawFrame(g, this.bulletTable[b][4] - this.cameraX3, this.bannerY - this.cameraY2, 0);
                this.iconSprites[66 + this.cardInfo[this.bulletTable[b][1]][18]].drawFrame(g, this.bulletTable[b][4] + 3 - this.cameraX3, this.bannerY - 13 - this.cameraY2, 0);
            }
        }
    }

    /**
     * The slot index comes from the card's field 18, so each card owns one fixed slot in
     * bulletTable. The slot is put in state 1 with a 50-tick timer.
     */
    private byte reserveSlot(final int lane, final short card) {
        final byte emptySlot = (byte)this.cardInfo[card][18];
        this.bulletTable[emptySlot][0] = 1;
        this.bulletTable[emptySlot][1] = (byte)card;
        this.bulletTable[emptySlot][2] = (byte)lane;
        this.bulletTable[emptySlot][3] = 50;
        return emptySlot;
    }

    /**
     * Handles the two hand channels: animFrames[8] and [10] are one pair and [9] and [11] are the
     * other. Value 1 on a channel moves its slot back to state 2 and resets that slot's round
     * count.
     */
    private void processSwitches() {
        if (this.animFrames[8] == 1) {
            this.bulletTable[this.animFrames[10]][0] = 2;
            this.bulletTable[this.animFrames[10]][2] = -1;
            this.bulletTable[this.animFrames[10]][6] = 0;
            this.animFrames[8] = 0;
            this.acted = true;
            if (this.bonusStep == 0) {
                this.pendingSound = 59;
            }
        }
        if (this.animFrames[9] == 1) {
            this.acted = true;
            this.bulletTable[this.animFrames[11]][2] = -1;
            this.bulletTable[this.animFrames[11]][0] = 2;
            this.bulletTable[this.animFrames[11]][6] = 0;
            this.animFrames[9] = 0;
        }
    }

    private void captureEnemy(final int column, final int index) {
        // Runs only while at least one channel is free (0). Channel 8 is filled before channel 9,
        // and the slot's field 2 records which channel holds it.
        if (this.animFrames[8] == 0 || this.animFrames[9] == 0) {
            final short cardId = this.actorData[index][4];
            for (byte b = 0; b < 6; ++b) {
                if (this.bulletTable[b][0] == 3 && cardId == this.bulletTable[b][1]) {
                    this.bulletTable[b][0] = 4;
                    if (this.animFrames[8] == 0) {
                        this.acted = true;
                        this.animFrames[8] = 2;
                        this.animFrames[10] = b;
                        this.animFrames[12] = this.bulletTable[b][5];
                        this.bulletTable[b][2] = 8;
                    }
                    else {
                        this.acted = true;
                        this.animFrames[9] = 2;
                        this.animFrames[11] = b;
                        this.animFrames[13] = this.bulletTable[b][5];
                        this.bulletTable[b][2] = 9;
                    }
                    final short rounds = this.bulletTable[b][6];
                }
            }
        }
    }

    /**
     * Clears the card's slot. If a channel held that slot, the channel is freed and the idle or
     * walking pose is chosen again before the turn ends.
     */
    private void releaseEnemy(final short card) {
        final byte slot = (byte)this.cardInfo[card][18];
        this.bulletTable[slot][0] = 0;
        if (this.bulletTable[slot][2] != -1) {
            this.animFrames[this.bulletTable[slot][2]] = 0;
            if (this.animFrames[2] != 0) {
                final short direction = this.animFrames[5];
            }
            if (this.animFrames[2] == 0) {
                if (this.animFrames[15] == 0) {
                    this.selectFrame(0);
                }
                else {
                    this.selectPose(0, false);
                }
            }
            else if (this.animFrames[15] == 1) {
                this.selectPose(this.animFrames[5], false);
            }
            else {
                this.selectFrame(this.animFrames[5]);
            }
            this.takeTurn(true);
        }
    }

    /**
     * Returns the first slot in state 3 whose card has field 18 equal to lane, or -1 if there is
     * none.
     */
    private byte findEnemy(final byte lane) {
        for (byte b = 0; b < 6; ++b) {
            if (this.bulletTable[b][0] == 3 && this.cardInfo[this.bulletTable[b][1]][18] == lane) {
                return b;
            }
        }
        return -1;
    }

    // Stores a number popup in the first of the six screen-space slots.
    private void addScoreText(final int value, final int x, final int y) {
        int index = 0;
        // The index becomes the start of the last occupied slot, not the first free one; 4*b never
        // goes above 20, so the wrap to 0 only guards against misuse.
        for (byte b = 0; b < 6; ++b) {
            if (this.mapCells[index] != -1) {
                index = b * 4;
            }
        }
        if (index > 20) {
            index = 0;
        }
        this.mapCells[index] = (short)value;
        this.mapCells[index + 1] = (short)x;
        this.mapCells[index + 2] = (short)y;
        this.mapCells[index + 3] = 0;
        this.menuOffsetX = this.mapCells[index + 1];
        this.menuOffsetY = this.mapCells[index + 2];
        this.menuWidth = this.mapCells[index];
    }

    // Stores a number popup in the world-space slots, skipping an exact repeat of the last one.
    private void addHint(final int value, final int x, final int y) {
        if (x == this.menuHeight && y == this.fpsCounter && value == this.frameCounter) {
            return;
        }
        int index = 24;
        for (byte b = 6; b < 12; ++b) {
            if (this.mapCells[index] != -1) {
                index = b * 4;
            }
        }
        // The highest index reached is 44, so the entry always stays inside the 48-cell array.
        if (index > 48) {
            index = 0;
        }
        this.mapCells[index] = (short)value;
        this.mapCells[index + 1] = (short)x;
        this.mapCells[index + 2] = (short)y;
        this.mapCells[index + 3] = 0;
        this.menuHeight = this.mapCells[index + 1];
        this.fpsCounter = this.mapCells[index + 2];
        this.frameCounter = this.mapCells[index];
    }

    private void drawTextPopups(final Graphics g) {
        final int offset = 0;
        ((BaseCanvas) this).setFont(this.backgroundSprites);
        for (byte b = 0; b < 6; ++b) {
            final int index = b * 4;
            if (this.mapCells[index] != -1) {
                if (this.mode == 1) {
                    ((BaseCanvas) this).drawText(g, new StringBuffer().append(this.mapCells[index]).toString(), this.mapCells[index + 1], this.mapCells[index + 2] - this.mapCells[index + 3] * 2, 20);
                }
                // A value of -200 marks the wrapped-message popup. It lasts past 100 ticks, where
                // normal popups expire after 25.
                if (this.mapCells[index] == -200) {
                    this.drawWrappedText(g, 138, 230, this.animSpeed, 170);
                    if (this.mapCells[index + 3]++ > 100) {
                        this.mapCells[index] = -1;
                    }
                }
                else if (this.mapCells[index + 3]++ > 25) {
                    this.mapCells[index] = -1;
                }
            }
        }
    }

    private void drawPopups(final Graphics g) {
        final int offset = 0;
        ((BaseCanvas) this).setFont(this.backgroundSprites);
        for (byte b = 6; b < 12; ++b) {
            final int index = b * 4;
            if (this.mapCells[index] != -1) {
                ((BaseCanvas) this).drawText(g, new StringBuffer().append(this.mapCells[index]).toString(), this.mapCells[index + 1] - this.cameraX3, this.mapCells[index + 2] - this.mapCells[index + 3] * 2 - this.cameraY2, 20);
                if (this.mapCells[index] == -200) {
                    this.drawWrappedText(g, 138, 230, this.animSpeed, 170);
                }
                if (this.mapCells[index + 3]++ > 25) {
                    this.mapCells[index] = -1;
                }
            }
        }
    }

    private void drawHud(final Graphics g) {
        if (this.modeFlag == 0) {
            final byte level = this.difficulty2;
        }
        else {
            final byte level = this.altLevel;
        }
        final int yOffset = 0;
        this.digitSprites[1].drawFrame(g, 0, 0, 0);
        this.digitSprites[2].drawFrame(g, 0, 0, 0);
        this.digitSprites[3].drawFrame(g, 0, 0, 0);
        this.digitSprites[6].drawFrame(g, 0, 0, 0);
        final int spareX = 0;
        final int spareY = 0;
        for (byte b = 2; b < 6; ++b) {
            final short frame = this.objectData[b][3];
            int flipOffset = 0;
            // A non-zero transform shifts x by the frame width, so a mirrored frame keeps the same
            // anchor.
            if (this.objectData[b][2] == 0) {
                flipOffset = 0;
            }
            else {
                flipOffset = this.hudFrames[frame].width;
            }
            this.hudFrames[frame].drawFrame(g, this.objectData[b][0] + flipOffset - this.cameraX3, this.objectData[b][1] - this.cameraY2 - yOffset, this.objectData[b][2]);
        }
    }

    private void drawStage(final Graphics g) {
        this.backgroundSprites2[2].drawFrame(g, this.hitboxes[3][0] - this.cameraX3, this.hitboxes[3][1] - this.cameraY2, 0);
        this.iconSprites[10].drawFrame(g, 0 - this.cameraX3, 0 - this.cameraY2, 0);
        for (byte b = 0; b < 4; ++b) {
            switch (b) {
                case 2: {
                    if (this.flagData[0]) {
                        if (this.hitboxes[b][2] == 0) {
                            this.iconSprites[8].drawFrame(g, 0 - this.cameraX3, 0 - this.cameraY2, 0);
                            this.iconSprites[9].drawFrame(g, 0 - this.cameraX3, 0 - this.cameraY2, 0);
                            this.iconSprites[5].drawFrame(g, 0 - this.cameraX3, 0 - this.cameraY2, 0);
                            this.iconSprites[36].drawFrame(g, 0 - this.cameraX3, 0 - this.cameraY2, 0);
                        }
                        else {
                            this.iconSprites[8].drawFrame(g, 0 - this.cameraX3, 0 - this.cameraY2, 0);
                            this.iconSprites[6].drawFrame(g, 0 - this.cameraX3, 0 - this.cameraY2, 0);
                            // Post-decrement timer: the flagged state reverts once the counter
                            // drops below zero.
                            if (this.hitboxes[b][3]-- < 0) {
                                this.hitboxes[b][2] = 0;
                            }
                        }
                        break;
                    }
                    break;
                }
            }
        }
        this.iconSprites[11].drawFrame(g, 0 - this.cameraX3, 0 - this.cameraY2, 0);
        if (this.animFrames[9] == 1 || this.animFrames[8] == 1) {
            this.iconSprites[75].drawFrame(g, 0 - this.cameraX3, 0 - this.cameraY2, 0);
            // Skipping every 8th frame makes the icon blink while a channel is active.
            if (this.frameCount % 8 != 0) {
                this.iconSprites[12].drawFrame(g, 0 - this.cameraX3, 0 - this.cameraY2, 0);
            }
        }
        this.iconSprites[40].drawFrame(g, 0, 0, 0);
        this.iconSprites[39].drawFrame(g, 0 - this.cameraX3, 0 - this.cameraY2, 0);
        this.iconSprites[41].drawFrame(g, 0 - this.cameraX3, 0 - this.cameraY2, 0);
        this.iconSprites[56].drawFrame(g, 0 - this.cameraX3, 0 - this.cameraY2, 0);
    }

    private void drawActor(final Graphics g, final int id) {
        final int spareX = 0;
        final int spareY = 0;
        ((BaseCanvas) this).setFont(this.bossSprites);
        final short state = this.actorData[id][2];
        if (state != 0) {
            int frameIndex = 0;
            if (this.actorData[id][5] == 2) {
                frameIndex = 1;
            }
            else {
                frameIndex = 0;
            }
            this.backgroundSprites2[frameIndex].drawFrame(g, this.actorData[id][0] - this.cameraX3, this.actorData[id][1] - this.cameraY2, 0);
            // Walk frame 1 uses offset pair 13/14 and frame 0 uses pair 15/16.
            final int offsetIndex = 15 - frameIndex * 2;
            if (state == 1) {
                this.iconSprites[24 + id].drawFrame(g, this.actorData[id][0] + this.drawOffsets[offsetIndex] - this.cameraX3, this.actorData[id][1] + this.drawOffsets[offsetIndex + 1] - this.cameraY2, 0);
            }
            if (this.actorData[id][3] == 4) {
                this.iconSprites[30 + id].drawFrame(g, this.actorData[id][0] + this.drawOffsets[offsetIndex] - this.cameraX3, this.actorData[id][1] + this.drawOffsets[offsetIndex + 1] - this.cameraY2, 0);
            }
            if (state == 4 || this.actorData[id][3] == 2) {
                final int spare = 0;
                for (byte b = 0; b < 4; ++b) {
                    // Actor fields 8 to 11 hold drawOffsets indices, and -1 means an unused point.
                    final short pointIndex = this.actorData[id][8 + b];
                    if (pointIndex != -1) {
                        this.iconSprites[this.actorData[id][7] + this.actorData[id][12]].drawFrame(g, this.actorData[id][0] + this.drawOffsets[pointIndex] - this.cameraX3, this.actorData[id][1] + this.drawOffsets[pointIndex + 1] - this.cameraY2, 0);
                    }
                }
                if (state == 4) {
                    this.iconSprites[30 + id].drawFrame(g, this.actorData[id][0] + this.drawOffsets[offsetIndex] - this.cameraX3, this.actorData[id][1] + this.drawOffsets[offsetIndex + 1] - this.cameraY2, 0);
                }
            }
            if (state != 1) {
                ++this.bonusTimer;
            }
            if (state == 2) {
                int markerX = -56;
                // Even actors draw markers to the left (-56) and odd actors to the right (+34).
                if (id % 2 == 0) {
                    markerX = -56;
                }
                else {
                    markerX = 34;
                }
                final short cardId = this.actorData[id][4];
                final short cardType = this.cardInfo[cardId][2];
                // Level markers are shown only for card types 10, 11 and 12. Levels above 3, 6 and
                // 9 show 1, 2 and 3 markers, each 7 pixels apart.
                if (cardType != 10 && cardType != 11 && cardType != 12) {
                    return;
                }
                final short level = this.cardInfo[cardId][20];
                if (level > 9) {
                    this.iconSprites[55].drawFrame(g, this.actorData[id][0] + markerX - this.cameraX3, this.actorData[id][1] - this.cameraY2, 0);
                    this.iconSprites[55].drawFrame(g, this.actorData[id][0] + (markerX + 7) - this.cameraX3, this.actorData[id][1] - this.cameraY2, 0);
                    this.iconSprites[55].drawFrame(g, this.actorData[id][0] + (markerX + 14) - this.cameraX3, this.actorData[id][1] - this.cameraY2, 0);
                }
                else if (level > 6) {
                    this.iconSprites[55].drawFrame(g, this.actorData[id][0] + markerX - this.cameraX3, this.actorData[id][1] - this.cameraY2, 0);
                    this.iconSprites[55].drawFrame(g, this.actorData[id][0] + (markerX + 7) - this.cameraX3, this.actorData[id][1] - this.cameraY2, 0);
                }
                else if (level > 3) {
                    this.iconSprites[55].drawFrame(g, this.actorData[id][0] + markerX - this.cameraX3, this.actorData[id][1] - this.cameraY2, 0);
                }
            }
        }
    }

    private void updateScene() {
        ((BaseCanvas) this).animate(0, this.paletteIndex);
        final byte previousStep = this.comboTimer;
        int flip = 0;
        final int speed = 4;
        // Moves 4 pixels per tick along the current jumpTable segment, clamping to its end point.
        // Reaching the end advances comboTimer to the next segment or ends the walk.
        if (this.animFrames[2] == 1) {
            switch (this.animFrames[5]) {
                case 1: {
                    this.animFrames[1] -= (short)speed;
                    if (this.animFrames[1] <= this.jumpTable[this.comboTimer][1]) {
                        this.animFrames[1] = this.jumpTable[this.comboTimer][1];
                        ++this.comboTimer;
                        break;
                    }
                    break;
                }
                case 2: {
                    this.animFrames[1] += (short)speed;
                    if (this.animFrames[1] >= this.jumpTable[this.comboTimer][1]) {
                        this.animFrames[1] = this.jumpTable[this.comboTimer][1];
                        ++this.comboTimer;
                        break;
                    }
                    break;
                }
                case 3: {
                    this.animFrames[0] -= (short)speed;
                    if (this.animFrames[0] <= this.jumpTable[this.comboTimer][0]) {
                        this.animFrames[0] = this.jumpTable[this.comboTimer][0];
                        ++this.comboTimer;
                        break;
                    }
                    break;
                }
                case 4: {
                    flip = 2;
                    this.animFrames[0] += (short)speed;
                    if (this.animFrames[0] >= this.jumpTable[this.comboTimer][0]) {
                        this.animFrames[0] = this.jumpTable[this.comboTimer][0];
                        ++this.comboTimer;
                        break;
                    }
                    break;
                }
            }
            if (previousStep != this.comboTimer) {
                if (this.comboTimer < this.comboCount) {
                    this.animFrames[5] = this.jumpTable[this.comboTimer][2];
                    this.selectFrame(this.animFrames[5]);
                }
                else {
                    // After the last segment the walk state resets and the turn is passed.
                    this.animFrames[2] = 0;
                    this.takeTurn(true);
                    this.selectFrame(0);
                    this.animFrames[5] = 5;
                    flip = 0;
                    this.comboTimer = 0;
                    this.comboCount = 0;
                }
            }
        }
        this.animFrames[14] = (short)flip;
        // Any walking or channel activity resets the idle timer to 200 ticks.
        if (this.animFrames[2] != 0 || this.animFrames[8] != 0 || this.animFrames[9] != 0) {
            this.healthBarMax = 200;
            this.gameOver2 = false;
        }
        else {
            if (!this.gameOver2) {
                final short healthBarMax = this.healthBarMax;
                --this.healthBarMax;
                // The pre-decrement value is tested, so the idle pose starts when the timer has
                // fallen below zero, which takes about 201 ticks from a reset.
                if (healthBarMax < 0) {
                    this.gameOver2 = true;
                    this.selectFrame(52);
                }
            }
            // animate returning false ends the idle animation and restarts the timer.
            if (this.gameOver2 && !((BaseCanvas) this).animate(0, this.paletteIndex)) {
                this.gameOver2 = false;
                this.healthBarMax = 200;
                this.selectFrame(0);
            }
        }
        if (this.mode == 0) {
            this.updateCamera();
        }
    }

    private void updateCamera() {
        final int offsetX = this.animFrames[0] - 60;
        final int offsetY = this.animFrames[1] - 90;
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
        this.canvasBuffer.setScroll(scrollX, scrollY);
    }

    private void updateEvents(final boolean select) {
        ((BaseCanvas) this).animate(0, this.paletteIndex);
        final byte previousStep = this.comboTimer;
        int flip = 0;
        // Same walk logic as updateScene but 6 pixels per tick, using selectPose and idle pose 53.
        final int speed = 6;
        if (this.animFrames[2] == 1) {
            switch (this.animFrames[5]) {
                case 1: {
                    this.animFrames[1] -= (short)speed;
                    if (this.animFrames[1] <= this.jumpTable[this.comboTimer][1]) {
                        this.animFrames[1] = this.jumpTable[this.comboTimer][1];
                        ++this.comboTimer;
                        break;
                    }
                    break;
                }
                case 2: {
                    this.animFrames[1] += (short)speed;
                    if (this.animFrames[1] >= this.jumpTable[this.comboTimer][1]) {
                        this.animFrames[1] = this.jumpTable[this.comboTimer][1];
                        ++this.comboTimer;
                        break;
                    }
                    break;
                }
                case 3: {
                    this.animFrames[0] -= (short)speed;
                    if (this.animFrames[0] <= this.jumpTable[this.comboTimer][0]) {
                        this.animFrames[0] = this.jumpTable[this.comboTimer][0];
                        ++this.comboTimer;
                        break;
                    }
                    break;
                }
                case 4: {
                    flip = 2;
                    this.animFrames[0] += (short)speed;
                    if (this.animFrames[0] >= this.jumpTable[this.comboTimer][0]) {
                        this.animFrames[0] = this.jumpTable[this.comboTimer][0];
                        ++this.comboTimer;
                        break;
                    }
                    break;
                }
            }
            if (previousStep != this.comboTimer) {
                if (this.comboTimer < this.comboCount) {
                    this.animFrames[5] = this.jumpTable[this.comboTimer][2];
                    this.selectPose(this.animFrames[5], false);
                }
                else {
                    this.animFrames[2] = 0;
                    this.takeTurn(true);
                    this.selectPose(0, false);
                    this.animFrames[5] = 5;
                    flip = 0;
                    this.comboTimer = 0;
                    this.comboCount = 0;
                }
            }
        }
        this.animFrames[14] = (short)flip;
        if (this.animFrames[2] != 0 || this.animFrames[8] != 0 || this.animFrames[9] != 0) {
            this.healthBarMax = 200;
            this.gameOver2 = false;
        }
        else {
            if (!this.gameOver2) {
                final short healthBarMax = this.healthBarMax;
                --this.healthBarMax;
                if (healthBarMax < 0) {
                    this.gameOver2 = true;
                    this.selectPose(53, false);
                }
            }
            if (this.gameOver2 && !((BaseCanvas) this).animate(0, this.paletteIndex)) {
                this.gameOver2 = false;
                this.healthBarMax = 200;
                this.selectPose(0, false);
            }
        }
        if (this.mode == 0) {
            this.updateCamera();
        }
    }

    private void paintScene(final Graphics g) {
        // Facing 1 draws the sprites before the arm so the arm ends up on top; any other facing
        // draws them after it.
        if (this.animFrames[5] == 1) {
            this.drawSprites(g);
        }
        if (this.ended) {
            ((BaseCanvas) this).animate(0, this.paletteIndex);
        }
        ((BaseCanvas) this).drawAnimation(g, this.armFrames, 0, this.animFrames[0] - this.cameraX3, this.animFrames[1] - this.cameraY2, this.animFrames[14]);
        if (this.animFrames[5] != 1) {
            this.drawSprites(g);
        }
    }
}
