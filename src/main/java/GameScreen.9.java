import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends BaseCanvas implements GameData {
    private Image image;
    private Sprite[] backgroundSprites;
    private Sprite[] bossSprites;
    private Sprite[] doorSprites;
    private Sprite[] armFrames;
    private Sprite[][] laneSprites = new Sprite[11][];
    private Sprite[][] altSceneFrames = new Sprite[11][];
    private Sprite[] bannerSprites;
    private Sprite[] backgroundSprites2;
    private Sprite[] digitSprites;
    private Sprite[] effectFrames;
    private Sprite[] signSprites;
    private Sprite cursorSprite2;
    private Sprite[] panelSprites;
    private Sprite cursorSprite;
    private StringBuffer playerName = new StringBuffer("PLAYER");
    private byte nameCursor = 0;
    private byte[] dataBytes;
    private short frameDelay = 34;
    public short cursorSpacing = 30;
    private byte state = -4;
    private byte previousState = state;
    public Random random;
    private short cameraX = 0;
    private int scrollOffset = 0;
    private short[][] partOffsets = new short[11][9];
    private byte difficulty2 = 0;
    private short itemX2 = 0;
    private short secondTarget = 0;
    private byte bonusTier = 0;
    private byte menuIndex = 0;
    private byte dialogIndex = -1;
    private byte columnIndex = 0;
    private byte bonusType = -1;
    private short continueTimer = 0;
    private byte dialogChoice = -1;
    private byte nameLength = 5;
    private byte altLevel = 0;
    private byte modeFlag = 0;
    private byte hintIndex = 0;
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
    private boolean bossFlag2 = false;
    private TiledBackground canvasBuffer;
    
    // Sets up soft key labels, timers and resources for the current state.
    private void initStage() {
        this.hudX = (short)0;
        this.animId = 0;
        this.lastTileX = -1;
        this.lastTileY = -1;
        this.animSpeed = 8;
        this.continueTimer = 100;
        this.imageIndex = -1;
        this.scrollOffset = 0;
        // Mode 0 takes the level from difficulty2 and any other mode from altLevel; every later
        // table lookup in this method indexes with this value.
        byte levelID = (this.modeFlag == 0) ? this.difficulty2 : this.altLevel;
        switch (this.state) {
            case -3: {
                this.animId = 1;
                this.lastTileX = 2;
                this.lastTileY = 3;
                this.hudX = 160;
                break;
            }
            case -2: {
                if (this.isShown()) {
                    playMusic(0);
                    break;
                }
                stopMusic();
                break;
            }
            case 0: {
                if (this.previousState == 50) {
                    stopMusic();
                }
                this.firstItem = 14;
                this.endFrame = 22;
                this.lastTileX = 4;
                this.hudX = 100;
                break;
            }
            case 32: {
                this.lastTileX = 2;
                this.lastTileY = 3;
                this.hudX = 160;
                break;
            }
            case 37: {
                this.lastTileX = 2;
                this.lastTileY = 3;
                this.hudX = 120;
                this.animId = 38;
                break;
            }
            case 39: {
                this.lastTileX = 12;
                this.hudX = 180;
                this.animSpeed = 5;
                // dialogChoice of -1 gives animId 105; resource loading below happens only for a
                // choice of 0 or more.
                this.animId = (short)(106 + this.dialogChoice);
                if (this.dialogChoice != -1) {
                    // The table holds two ids per choice, a sprite set and then a resource. For
                    // example, choice 1 reads indices 2 and 3, giving 10241 and 10240.
                    final int n = this.dialogChoice * 2;
                    final int[] array = { 19457, 19456, 10241, 10240, 17409, 17408, 9220, 9216 };
                    // The old panel set is released and collected before the new one loads, so
                    // both sets are never held in memory together.
                    this.panelSprites = null;
                    System.gc();
                    System.gc();
                    this.panelSprites = this.loadSprites(array[n]);
                    this.loadResource(array[n + 1]);
                    this.assignResource(76, array[n + 1], 0);
                    if (this.dialogChoice == 3) {
                        // Choice 3 binds its resource to slot 85 as well as slot 76.
                        this.assignResource(85, array[n + 1], 1);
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
                for (byte b = 0; b <= 5; ++b) {
                    ++this.nameLength;
                    // Only the first character of the name is tested on every pass, so the count
                    // becomes 6 and is clamped to 5 when the name does not start with a space, and
                    // 0 when it does.
                    if (this.playerName.charAt(0) == ' ') {
                        this.nameLength = 0;
                        break;
                    }
                }
                // Clamps the count to 5, the largest length the name is given here; the loop above
                // runs six times and would otherwise leave 6.
                if (this.nameLength > 5) {
                    this.nameLength = 5;
                }
                this.lastTileX = 12;
                this.lastTileY = 6;
                break;
            }
            case 61: {
                this.animId = 168;
                this.firstItem = 169;
                this.endFrame = 173;
                this.hudX = 110;
                this.lastTileX = 4;
                break;
            }
            case 6: {
                this.hudX = 140;
                this.lastTileY = 6;
                this.lastTileX = 4;
                this.imageIndex = 19;
                this.firstItem = 23;
                this.endFrame = 24;
                break;
            }
            case 7: {
                this.hudX = 120;
                this.lastTileY = 6;
                this.animId = 40;
                this.imageIndex = 20;
                this.animSpeed = 8;
                break;
            }
            case 8: {
                this.hudX = 120;
                this.lastTileY = 6;
                this.animId = 41;
                this.imageIndex = 21;
                this.animSpeed = 8;
                break;
            }
            case 9:
            case 10:
            case 54:
            case 59: {
                this.hudX = 160;
                this.lastTileY = 3;
                this.lastTileX = 2;
                switch (this.state) {
                    case 9: {
                        this.animId = 36;
                        break;
                    }
                    case 10:
                    case 59: {
                        this.animId = 42;
                        break;
                    }
                    default: {
                        this.animId = 37;
                        break;
                    }
                }
                break;
            }
            case 15: {
                this.lastTileY = 6;
                this.hudX = 120;
                this.animId = 89;
                break;
            }
            case 36: {
                this.lastTileX = 4;
                this.lastTileY = 6;
                this.hudX = 120;
                this.firstItem = 30;
                this.endFrame = 31;
                break;
            }
            case 38: {
                this.hudX = 160;
                this.lastTileX = 12;
                this.menuScrollY = 120;
                if (!this.bossFlag2) {
                    // bonusTier counts from 1, so tier 1 maps to image 81 and anim 111. The boss
                    // case uses the fixed pair 85 and 115.
                    this.imageIndex = (short)(81 + (this.bonusTier - 1));
                    this.animId = (short)(111 + (this.bonusTier - 1));
                }
                else {
                    this.imageIndex = 85;
                    this.animId = 115;
                }
                this.animSpeed = 6;
                this.cursorSprite = null;
                System.gc();
                System.gc();
                // Sprite set 9221 is indexed by animId minus 111, so animId must stay in the 111
                // to 115 range set just above.
                this.cursorSprite = this.loadSprites(9221)[this.animId - 111];
                break;
            }
            case 40: {
                this.animId = 128;
                this.lastTileX = 12;
                this.hudX = 120;
                break;
            }
            case 41: {
                this.lastTileY = 3;
                this.lastTileX = 2;
                this.animId = 144;
                this.hudX = 120;
                break;
            }
            case 42: {
                this.lastTileX = 12;
                this.menuScrollX = 120;
                this.menuScrollY = 110;
                this.continueTimer = 120;
                this.imageIndex = 0;
                this.hudX = 160;
                this.enemyCount = 3;
                this.hintIndex = 83;
                this.cursorSprite2 = null;
                System.gc();
                System.gc();
                this.cursorSprite2 = this.loadSprites(15360)[this.enemyCount];
                this.animId = 100;
                this.animSpeed = 5;
                break;
            }
            case 45: {
                this.lastTileX = 12;
                // Picks one of three variants at random, in steps of 5, and adds levelID modulo 5.
                // For example, variant 2 with level 7 gives 145 + 10 + 2 = 157. Math.abs keeps a
                // negative remainder from lowering the id.
                this.animId = (short)(145 + Math.abs(this.random.nextInt() % 3) * 5 + levelID % 5);
                // Level 24 always uses anim 163 in place of the random pick.
                if (levelID == 24) {
                    this.animId = 163;
                }
                // levelID must be a valid row of levelCoords; it is not range-checked here.
                this.itemX2 = GameData.levelCoords[levelID][0];
                this.secondTarget = GameData.levelCoords[levelID][1];
                this.hudX = 120;
                this.animSpeed = 4;
                break;
            }
            case 46: {
                this.animId = 46;
                this.lastTileX = 12;
                this.hudX = 120;
                this.animSpeed = 8;
                break;
            }
            case 50: {
                this.canvasBuffer.setScroll(0, 0);
                this.lastTileX = 7;
                this.animSpeed = 6;
                break;
            }
            case 3:
            case 52: {
                this.lastTileY = 6;
                this.hudX = 120;
                this.imageIndex = 16;
                this.animId = 43;
                this.animSpeed = 8;
                break;
            }
            case 51: {
                stopMusic();
                this.firstItem = 26;
                this.endFrame = 29;
                this.hudX = 120;
                this.lastTileX = 4;
                break;
            }
            case 53: {
                this.imageIndex = 19;
                this.firstItem = 32;
                this.endFrame = 32;
                this.hudX = 140;
                this.lastTileX = 4;
                this.lastTileY = 6;
                break;
            }
            case 4: {
                this.menuScrollY = 120;
                this.lastTileY = 6;
                this.hudX = 160;
                this.firstItem = 0;
                // endFrame follows bonusType, so it is -1 when there is no bonus.
                this.endFrame = this.bonusType;
                if (this.bonusType == -1) {
                    this.animId = 110;
                }
                else {
                    this.imageIndex = 81;
                    this.animId = 111;
                }
                this.animSpeed = 6;
                this.cursorSprite = null;
                System.gc();
                System.gc();
                // The cursor sprite is loaded only when a bonus exists; with no bonus it stays
                // null after the release above.
                if (this.bonusType != -1) {
                    this.cursorSprite = this.loadSprites(9221)[this.animId - 111];
                    break;
                }
                break;
            }
            case 1: {
                this.lastTileY = 6;
                this.hudX = 120;
                this.lastTileX = 12;
                this.menuIndex = this.columnIndex;
                this.animId = 47;
                this.firstItem = 0;
                this.endFrame = 4;
                break;
            }
            case 2: {
                this.lastTileY = 6;
                this.hudX = 120;
                this.lastTileX = 12;
                this.animId = 47;
                this.firstItem = 0;
                this.endFrame = 4;
                break;
            }
            case 5: {
                this.lastTileY = 6;
                this.hudX = 140;
                this.imageIndex = 18;
                break;
            }
            case 33: {
                this.lastTileX = 12;
                break;
            }
            case 35: {
                this.lastTileX = 12;
                this.imageIndex = 0;
                this.hudX = 170;
                this.menuScrollX = 120;
                this.menuScrollY = 110;
                this.animSpeed = 5;
                this.continueTimer = 120;
                // Column 7 of the level row sets both the enemy count and the anim offset. A count
                // of 3 or more also selects hint 83 plus the excess, while smaller counts keep the
                // previous hintIndex.
                this.enemyCount = GameData.levelTable[levelID][7];
                this.animId = (short)(97 + GameData.levelTable[levelID][7]);
                if (this.enemyCount >= 3) {
                    this.hintIndex = (byte)(83 + (this.enemyCount - 3));
                }
                this.cursorSprite2 = null;
                System.gc();
                System.gc();
                // enemyCount indexes sprite set 15360, so it must be within that set's length.
                this.cursorSprite2 = this.loadSprites(15360)[this.enemyCount];
                break;
            }
            case 34: {
                this.lastTileX = 12;
                this.hudX = 170;
                this.animSpeed = 7;
                this.continueTimer = 94;
                this.selectFrame(54);
                break;
            }
            case 31: {
                // The background set is reloaded only when the column has changed from
                // dialogIndex, which avoids a costly reload of the same set.
                if (this.columnIndex != this.dialogIndex) {
                    final int[] array2 = { 36864, 12288, 36865, 13312, 16384 };
                    this.backgroundSprites2 = null;
                    System.gc();
                    System.gc();
                    this.backgroundSprites2 = this.loadSprites(array2[this.columnIndex]);
                }
                byte n2;
                this.animSpeed = 5;
                this.enemyType = 0;
                this.enemyCount = 0;
                this.enemyLimit = 0;
                // Levels 4, 9, 14, 19 and 24, the last of each group of five, always use enemy
                // type 6. Other levels read the type from the level table, shifted down by
                // levelOffset.
                if (levelID == 4 || levelID == 9 || levelID == 14 || levelID == 19 || levelID == 24) {
                    n2 = (this.enemyType = 6);
                }
                else {
                    n2 = (this.enemyType = (byte)(GameData.levelTable[levelID][0] - this.levelOffset));
                }
                // When columns 8 and 9 of the enemy row match, column 8 sets how many parts are
                // sent. A limit of 4 leaves enemyCount at 0. Type 6 and rows whose columns differ
                // send a single part.
                if (this.enemyType != 6 && GameData.enemyTable[n2][8] == GameData.enemyTable[n2][9]) {
                    this.enemyCount = 1;
                    this.enemyLimit = (byte)GameData.enemyTable[n2][8];
                    if (this.enemyLimit == 4) {
                        this.enemyCount = 0;
                    }
                }
                else {
                    this.enemyCount = 1;
                    this.enemyLimit = 1;
                }
                this.menuScrollX = 120;
                this.menuScrollY = 110;
                for (int i = 0; i < this.enemyLimit; ++i) {
                    // Part ids come from columns 10 onward of the enemy row. Each id must be below
                    // 11 to index partOffsets, and event codes start at 4.
                    final short n3 = GameData.enemyTable[this.enemyType][10 + i];
                    this.sendEvent(4 + i, this.partOffsets[n3][0], 0);
                }
                this.continueTimer = 120;
                this.imageIndex = 0;
                this.lastTileX = 12;
                this.hudX = 170;
                if (this.enemyType == 6) {
                    this.animId = 96;
                    // Type 6 shows anim 161 on level 24 or in any non-zero mode, and anim 96
                    // otherwise.
                    if (levelID == 24 || this.modeFlag != 0) {
                        this.animId = 161;
                        break;
                    }
                    break;
                }
                else {
                    // Uses the same shifted type as enemyType, offset from anim 90.
                    this.animId = (short)(90 + (GameData.levelTable[levelID][0] - this.levelOffset));
                    break;
                }
            }
        }
        // With autoScroll on, the camera restarts at the state's first item. firstItem is not
        // reset above, so a state that leaves it alone keeps the previous state's value.
        if (this.autoScroll) {
            this.cameraX = this.firstItem;
        }
    }
    
    private final void drawButtons(final Graphics graphics) {
        this.setFontSprites(this.backgroundSprites);
        if (this.lastTileX != -1) {
            // The left label is drawn at x 4 and the right label is right-aligned 4 pixels from
            // the 240-pixel edge, both at y 305. A value of -1 hides that label.
            this.drawText(graphics, this.getText(this.lastTileX), 4, 305, 20);
        }
        if (this.lastTileY != -1) {
            this.drawText(graphics, this.getText(this.lastTileY), 240 - this.textWidth(this.getText(this.lastTileY)) - 4, 305, 20);
        }
    }
    
    private final void clearHook() {
    }
    
    private final void loadSceneFrames() {
        // Each lane set is loaded only while its slot is null, so repeat calls reuse the sets
        // already held.
        if (this.laneSprites[5] == null) {
            this.laneSprites[5] = this.loadSprites(8193);
        }
        if (this.laneSprites[7] == null) {
            this.laneSprites[7] = this.loadSprites(3079);
        }
        if (this.laneSprites[8] == null) {
            this.laneSprites[8] = this.loadSprites(6149);
        }
        if (this.laneSprites[10] == null) {
            this.laneSprites[10] = this.loadSprites(6147);
        }
        if (this.laneSprites[9] == null) {
            this.laneSprites[9] = this.loadSprites(6148);
        }
    }
    
    private final void loadCoreFrames() {
        // Arm frames are needed only in states 50 and 34; once loaded they stay loaded in every
        // state.
        if (this.armFrames == null && (this.state == 50 || this.state == 34)) {
            this.armFrames = this.loadSprites(2053);
            this.loadResource(2050);
            this.selectFrame(0);
        }
        if (this.effectFrames == null) {
            this.effectFrames = this.loadSprites(2052);
            this.loadResource(2049);
            this.selectWalkFrame(0);
        }
        // The banner set is loaded only in state 50, and its resource is bound to slot 2.
        if (this.bannerSprites == null && this.state == 50) {
            this.bannerSprites = this.loadSprites(5122);
            this.loadResource(5120);
            this.assignResource(2, 5120, 0);
        }
    }
}
