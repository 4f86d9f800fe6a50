import javax.microedition.lcdui.Image;

public class GameScreen extends BaseCanvas
        implements GameData {

    private Image image;
    private SpriteFrame[] sprites;
    private SpriteFrame[] uiSprites;
    private SpriteFrame[] hudSprites;
    private SpriteFrame[][] spriteBanks = new SpriteFrame[11][];
    private SpriteFrame[] effectSprites;
    private SpriteFrame[] extraSprites;
    private SpriteFrame markerSprite;
    private SpriteFrame[] backgroundSprites2;
    private SpriteFrame cursorSprite;

    private static byte SOUND_VOLUME = 100;

    private StringBuffer playerName = new StringBuffer("SHILPA");
    private byte nameCursor = 0;
    private byte[] dataBytes;
    public static String language = "";

    private static int moveSelection = 0;

    private String[] highScoreNames = {"SEAN", "JANINE", "JAMES", "JIM", "STEVE"};
    private int[] highScoreValues = {50000, 40000, 30000, 20000, 10000};

    private byte state = -4;
    private byte previousState = state;
    private byte sortScores = 0;

    private short cameraX = 0;
    private int scrollOffset = 0;

    private byte cursorLimit = -100;

    private short[][] heightMap = new short[6][4];

    private byte difficulty2 = 0;

    private boolean bonusRound = false;

    private int score = 0;
    private int bestScore = 0;

    private short itemX2 = 0;

    private byte bonusTier = 0;
    private byte menuIndex = 0;
    private byte messageCode = 0;

    private byte dialogIndex = -1;
    private byte columnIndex = 0;

    private boolean bossFlag = false;

    private byte bonusType = -1;
    private byte dialogChoice = -1;

    private byte fadeTimer = 0;

    private byte nameLength = 5;

    private int bonusPoints = 0;

    private byte altLevel = 0;

    private byte difficultyB = 0;

    private byte modeFlag = 0;

    private byte hintIndex = 0;

    private byte bonusRows = 10;

    private boolean loaded = false;

    private short firstItem = 0;
    private short endFrame = 0;

    private short animId = 0;
    private short lastTileX = -1;
    private boolean autoScroll = true;

    public short imageIndex = 0;

    private byte levelOffset = 0;

    private boolean[] keyStates = new boolean[4];

    private boolean bossFlag2 = false;
    private boolean extraFlag = false;

    private boolean canContinue = true;
    private boolean newGameStarted = false;

    private byte fpVar;
    private byte fpVar2;
    private TiledBackground background;
    private int fpVar3;
    private byte animFrame = 0;
    private byte animTick = 0;

    // Handles key input for the current menu state.
    private final void handleMenuInput() {
        boolean softLeft = this.isKeyPressed((byte) 27);
        boolean softRight = this.isKeyPressed((byte) 29);
        boolean up = this.isKeyPressed((byte) 1);
        boolean down = this.isKeyPressed((byte) 6);
        boolean left = this.isKeyPressed((byte) 2);
        boolean right = this.isKeyPressed((byte) 5);
        boolean fire = this.isKeyPressed((byte) 8);
        boolean redraw = true;
        this.autoScroll = true;


        // modeFlag 0 follows the main progression in difficulty2; any other mode uses the freely
        // chosen altLevel.
        byte level = this.modeFlag == 0 ? this.difficulty2 : this.altLevel;
        switch (this.state) {
            case -3:
                this.clearHook();

                if (softRight) {
                    this.sortScores = 1;
                    this.state = -2;
                } else if (softLeft) {
                    this.state = -2;
                }
                break;
            case -2:

                if (fire) {
                    this.stopMusic();

                    this.state = 0;
                    
                    // The image reference is cleared before collecting, so the memory is reclaimed
                    // before the menu state runs.
                    image = null;
                    System.gc();
                    System.gc();
                }
                break;
            case 0:
                this.moveMenuCursor();

                if (softLeft || fire) {
                    if (this.cameraX - this.firstItem == 0) {
                        if (!this.bossFlag) {
                            // Characters are overwritten in place, so the buffer keeps its
                            // six-character length, which name editing relies on.
                            this.playerName.setCharAt(0, 'S');
                            this.playerName.setCharAt(1, 'H');
                            this.playerName.setCharAt(2, 'I');
                            this.playerName.setCharAt(3, 'L');
                            this.playerName.setCharAt(4, 'P');
                            this.playerName.setCharAt(5, 'A');

                            this.state = 60;

                            this.columnIndex = 0;
                            this.dialogChoice = -1;
                            this.difficulty2 = 0;
                        } else {
                            this.state = 36;
                        }

                        this.modeFlag = 0;
                    } else if (this.cameraX - this.firstItem == 1) {
                        if (this.difficultyB > 0) {
                            this.modeFlag = 1;
                            this.state = 2;
                            this.menuIndex = 0;

                        } else {
                            this.state = 15;
                        }
                    } else {
                        // Menu rows past the second map directly to states 2, 3, ... by their
                        // offset from firstItem.
                        this.state = (byte) (1 + (this.cameraX - this.firstItem));
                    }
                }
                break;
            case 1:
                if (softRight) {
                    this.state = 0;
                } else if (softLeft || fire) {
                    this.columnIndex = this.menuIndex;
                    // Rows start on multiples of five. For example, row 2 starts at level 10.
                    this.difficulty2 = (byte) (this.columnIndex * 5);

                    if (level > 0) {
                        this.state = 33;
                    } else {
                        this.state = 45;
                    }
                }
                break;
            case 2:
                if (right) {
                    // Left and right wrap around between firstItem and endFrame.
                    this.cameraX = (short) (this.cameraX < this.endFrame ? this.cameraX + 1 : this.firstItem);
                } else if (left) {
                    this.cameraX = (short) (this.cameraX > this.firstItem ? this.cameraX - 1 : this.endFrame);
                }

                if (up) {
                    // menuIndex is kept within 0..difficultyB-1. If difficultyB is 0, down never
                    // moves it.
                    this.menuIndex = (byte) (this.menuIndex > 0 ? this.menuIndex - 1 : this.menuIndex);
                } else if (down) {
                    this.menuIndex = (byte) (this.menuIndex < this.difficultyB - 1 ? this.menuIndex + 1 : this.menuIndex);
                }

                if (softRight) {
                    this.state = 0;
                } else if (softLeft || fire) {
                    this.columnIndex = this.menuIndex;
                    // altLevel combines the row and column. For example, columnIndex 2 with
                    // cameraX 3 gives level 13.
                    this.altLevel = (byte) (this.columnIndex * 5 + this.cameraX);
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
                if (this.bonusType > -1) {
                    short selection = this.animId;

                    if (right) {
                        // The selection stays within 111..111+bonusType, so unlocking more bonus
                        // types widens the range.
                        selection = (short) (selection < 111 + this.bonusType ? selection + 1 : selection);
                    } else if (left) {
                        selection = (short) (selection > 111 ? selection - 1 : selection);
                    }

                    redraw = false;
                    this.scrollText();
                    
                    if (selection != this.animId) {
                        redraw = true;
                        this.animId = selection;

                        // imageIndex follows the selection at a fixed base. For example, animId
                        // 113 gives 81 + 2 = 83.
                        this.imageIndex = (short) ((16 * 5 + 1) + (this.animId - 111));
                        this.cursorSprite = null;
                        System.gc();
                        System.gc();
                        // The current sprite is dropped and collected first, so the sprite bank
                        // can load without holding the previous one. Only the selected frame is
                        // kept.
                        this.cursorSprite = this.loadSprites(9221)[this.animId - 111];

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

                // lastTileX is -1 only while the cursor is on the volume row (cursor position 25);
                // every other row uses 4.
                if (this.cameraX == 24 + 1) {
                    this.lastTileX = -1;
                } else {
                    this.lastTileX = 4;
                }

                if (softRight) {
                    this.state = 0;
                } else if (softLeft || fire) {
                    if (this.cameraX == 23) {
                        this.sortScores = (byte) (this.sortScores == 0 ? 1 : 0);
                        this.endFrame = (short) 24;
                    } else if (this.cameraX == 24) {
                        this.state = 10;
                    }
                }

                if (left && this.cameraX == 24 + 1) {
                    // Volume moves in steps of 5 and stops at 0 and 100, provided it starts on a
                    // multiple of 5.
                    SOUND_VOLUME -= SOUND_VOLUME > 1 ? 5 : 0;
                } else if (right && this.cameraX == 24 + 1) {
                    SOUND_VOLUME += SOUND_VOLUME < 100 ? 5 : 0;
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
                    this.handleKey(3);
                }
                break;
            case 10:
                if (softLeft) {
                    // The default table is rebuilt as fresh arrays and written out before
                    // returning to state 5.
                    this.highScoreNames = null;
                    this.highScoreNames = new String[]{"SEAN", "JANINE", "JAMES", "JIM", "STEVE"};

                    this.highScoreValues = null;
                    this.highScoreValues = new int[]{50000, 40000, 30000, 20000, 10000};

                    this.saveAll();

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

                    // levelOffset counts the intro screens still to show. Resetting previousState
                    // makes the same state redraw as new for the next screen.
                    levelOffset--;

                    if (levelOffset == 0) {
                        // Column 7 of levelTable is -1 when the level has no extra screen 35.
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

                if (softLeft) {
                    this.canContinue = false;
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
                        levelOffset = levelTable[level][0];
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
                    if (this.extraFlag) {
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
                        if (this.modeFlag == 0 && level == 0) {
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
                    if (this.cameraX - this.firstItem == 0) {
                        this.canContinue = false;

                        this.loadProgress();
                        this.columnIndex = this.bonusTier;
                        // Saved tiers above 4 are capped, because columnIndex indexes five-entry
                        // tables.
                        this.columnIndex = (byte) (this.columnIndex > 4 ? 4 : this.columnIndex);
                        this.state = 45;
                    } else {
                        this.state = 37;
                    }
                }
                break;
            case 37:
                if (softLeft) {
                    this.canContinue = true;

                    this.bonusRound = false;
                    this.difficulty2 = 0;
                    this.columnIndex = 0;
                    this.bestScore = 0;
                    this.dialogIndex = -1;
                    this.bossFlag = false;
                    this.bonusTier = 0;
                    this.bonusPoints = 0;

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
                    this.cursorSprite = null;
                    redraw = true;

                    // Level 24 and above leads to state 34 instead of the level menu.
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
                    this.bonusRound = true;
                    this.state = 50;
                } else if (softRight) {
                    this.bonusRound = false;
                    this.state = 50;
                }
                break;
            case 42:
                redraw = false;
                this.scrollText();

                if (softLeft || fire) {
                    redraw = true;
                    // The bonus-round question (state 41) appears only in the main mode while
                    // continuing is still allowed.
                    if (this.modeFlag == 0 && this.canContinue) {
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

                    this.hintIndex = 16 * 5 + 3;


                    // dialogChoice is (level % 5) - 1. For example, level 7 gives 1, and level 10
                    // (a multiple of five) gives -1, so nothing is loaded.
                    if ((level % 5) != 0) {
                        this.dialogChoice = (byte) ((level % 5) - 1);
                    } else {
                        this.dialogChoice = -1;
                    }

                    if (this.dialogChoice != -1) {
                        // Each choice owns two adjacent IDs in tempIntArray: the sprite ID at
                        // choice*2 and the asset ID at choice*2+1. For example, choice 1 uses
                        // entries 2 and 3. The array must therefore hold 2 entries per possible
                        // choice (0..3).
                        int tempIDInt = this.dialogChoice * 2;
                        int[] tempIntArray = {19457, 19456, 10241, 10240, 17409, 17408, 9220, 9216};

                        // The old sprites are released and collected before the new set loads, so
                        // both sets never occupy the heap together.
                        this.backgroundSprites2 = null;
                        System.gc();
                        System.gc();
                        this.backgroundSprites2 = this.loadSprites(tempIntArray[tempIDInt]);

                        // keyStates remembers which assets were already loaded, so each asset
                        // loads once per session. The bind below still runs on every entry.
                        if (!keyStates[this.dialogChoice]) {
                            keyStates[this.dialogChoice] = true;
                            this.loadAsset(tempIntArray[tempIDInt + 1]);
                        }

                        this.bindAsset(16 * 4 + 12, tempIntArray[tempIDInt + 1], 0);
                        // Only choice 3 binds its asset a second time, in slot 1.
                        if (this.dialogChoice == 3) {
                            this.bindAsset(85, tempIntArray[tempIDInt + 1], 1);
                        }
                    }

                    if (level == 0) {
                        levelOffset = levelTable[level][0];
                        this.state = 33;
                    } else if (level == 5 * 4 || level == 5 - 1 || level == (5 * 2) - 1 || level == (5 * 3) - 1 || level == (5 * 4) - 1 || level == (5 * 5) - 1) {
                        levelOffset = 1;
                        this.state = 31;
                    } else {
                        // For other levels, the intro-screen count is how far levelTable[level][0]
                        // grew over the previous level. For example, 5 after 3 gives levelOffset 2
                        // and state 31; no growth skips straight to the optional screens.
                        if (levelTable[level][0] > levelTable[level - 1][0]) {
                            this.state = 31;
                            levelOffset = (byte) (levelTable[level][0] - levelTable[level - 1][0]);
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
                    // A score below itemX2 fails the level with message 87 instead of advancing.
                    if (this.score >= this.itemX2) {
                        if (this.modeFlag == 0) {
                            if (levelTable[level][1] > 0) {
                                // Integer division, so bonusRows must be at least 6 (5 / 2 is 2)
                                // to advance.
                                if ((this.bonusRows / 2) >= 3) {
                                    this.bonusTier++;
                                    this.canContinue = true;

                                    // difficultyB grows only when bonusTier has just moved past
                                    // it, and it never exceeds 5.
                                    if (this.bonusTier == (this.difficultyB + 1)) {
                                        this.difficultyB++;
                                    }

                                    this.difficultyB = this.difficultyB > 5 ? 5 : this.difficultyB;

                                    // columnIndex indexes the five-entry map tables, so it stops
                                    // at 4.
                                    this.columnIndex += this.columnIndex < 4 ? 1 : 0;

                                    this.bestScore = 0;

                                    this.bonusType += this.bonusType < 4 ? 1 : 0;

                                    this.fadeTimer = 0;

                                    this.bossFlag2 = false;
                                    // After the fifth tier, the tier counter wraps to 0, progress
                                    // is saved as reset, and a high score is offered.
                                    if (this.bonusTier > 4) {
                                        this.bossFlag2 = true;
                                        this.bonusTier = 0;
                                        this.state = 40;

                                        this.bossFlag = false;
                                        this.extraFlag = this.addHighScore();

                                        this.bonusPoints = 0;

                                        this.saveProgress(0, 0);
                                    } else {
                                        this.state = 40;

                                        this.saveProgress(1, 0);
                                    }
                                } else {
                                    this.messageCode = 24 * 3 + 16;
                                    this.state = 32;
                                }
                            } else {
                                this.difficulty2++;
                                this.state = 45;
                            }
                        } else {
                            if (levelTable[level][1] > 0) {
                                this.state = 2;
                                // This is a chained assignment. columnIndex advances (capped at
                                // 4), then menuIndex copies the new value.
                                this.menuIndex = this.columnIndex += this.columnIndex < 4 ? 1 : 0;
                            } else {
                                this.altLevel++;
                                this.state = 45;
                            }
                        }
                    } else {
                        this.messageCode = 87;
                        this.state = 32;
                    }
                }
                break;
            case 51:
                this.moveMenuCursor();

                if (softLeft || fire) {
                    if (this.cameraX == 25 + 1) {
                        this.state = 50;
                    } else {
                        // Submenu rows map to states 51 + offset, except position 26, which
                        // returns to state 50.
                        this.state = (byte) (51 + (this.cameraX - this.firstItem));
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

                // lastTileX is -1 only while the cursor is on the volume row (cursor position 33);
                // every other row uses 4.
                if (this.cameraX == 32 + 1) {
                    this.lastTileX = -1;
                } else {
                    this.lastTileX = 4;
                }

                if (softRight) {
                    this.state = 51;
                } else if (softLeft || fire) {
                    if (this.cameraX == 32) {
                        this.sortScores = (byte) (this.sortScores == 0 ? 1 : 0);
                        this.endFrame = (short) 32;
                    }
                }
                if (left && this.cameraX == 32 + 1) {
                    // Uses > 0 rather than > 1; with multiples of 5 both stop at 0.
                    SOUND_VOLUME -= SOUND_VOLUME > 0 ? 5 : 0;
                } else if (right && this.cameraX == 32 + 1) {
                    SOUND_VOLUME += SOUND_VOLUME < 100 ? 5 : 0;
                }
                break;
            case 54:
                if (softRight) {
                    this.state = 51;
                } else if (softLeft) {
                    this.loaded = true;
                    this.resetData();
                    this.state = 0;
                }
                break;
            case 60:
                // nameCursor wraps within 0..nameLength, and nameLength is at most 5, matching the
                // six-character buffer.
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

                if (up) {
                    // Up steps backwards through letters: 'A' becomes blank and blank becomes 'Z'.
                    // Blanking the first character clears the whole name and limits the cursor to
                    // position 0.
                    if (this.playerName.charAt(this.nameCursor) == 'A') {
                        this.playerName.setCharAt(this.nameCursor, ' ');

                        if (this.nameCursor == 0) {
                            this.playerName.setCharAt(0, ' ');
                            this.playerName.setCharAt(1, ' ');
                            this.playerName.setCharAt(2, ' ');
                            this.playerName.setCharAt(3, ' ');
                            this.playerName.setCharAt(4, ' ');
                            this.playerName.setCharAt(5, ' ');

                            this.nameLength = (byte) this.nameCursor;
                        }
                    } else if (this.playerName.charAt(this.nameCursor) == ' ') {
                        // Typing any letter restores the full editable length of 5.
                        this.playerName.setCharAt(this.nameCursor, 'Z');

                        if (this.nameLength < 5) {
                            this.nameLength = 5;
                        }
                    } else if (this.playerName.charAt(this.nameCursor) > 'A') {
                        this.playerName.setCharAt(this.nameCursor, (char) (this.playerName.charAt(this.nameCursor) - 1));
                    }
                } else if (down) {
                    // Down steps forwards: 'Z' becomes blank and blank becomes 'A'. Other
                    // characters below 'A' are left unchanged.
                    if (this.playerName.charAt(this.nameCursor) == 'Z') {
                        this.playerName.setCharAt(this.nameCursor, ' ');

                        if (this.nameCursor == 0) {
                            this.playerName.setCharAt(0, ' ');
                            this.playerName.setCharAt(1, ' ');
                            this.playerName.setCharAt(2, ' ');
                            this.playerName.setCharAt(3, ' ');
                            this.playerName.setCharAt(4, ' ');
                            this.playerName.setCharAt(5, ' ');

                            this.nameLength = (byte) this.nameCursor;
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
                    // The name is saved before the progress fields reset, and the game then opens
                    // the level menu (state 1).
                    this.saveAll();

                    this.canContinue = true;

                    this.bonusRound = false;
                    this.difficulty2 = 0;
                    this.columnIndex = 0;
                    this.bestScore = 0;
                    this.dialogIndex = -1;
                    this.bossFlag = false;
                    this.bonusTier = 0;
                    this.bonusPoints = 0;

                    this.newGameStarted = true;

                    this.saveProgress(0, 0);

                    this.state = 1;
                } else if (softRight) {
                    this.state = 0;
                }
                break;
            case 61:
                if (up) {
                    this.cameraX = (short)(this.cameraX > this.firstItem ? this.cameraX - 1 : this.endFrame);
                } else if (down) {
                    this.cameraX = (short)(this.cameraX < this.endFrame ? this.cameraX + 1 : this.firstItem);
                } else if (softLeft || fire) {
                    // An unknown cursor position still leaves for state -3, keeping the current
                    // language.
                    switch (this.cameraX) {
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

        if (redraw) {
            this.requestRedraw();
        }
    }

    /**
     * Key 6 moves the cursor down and key 1 moves it up, wrapping between firstItem and endFrame.
     * Down wins if both are pressed.
     */
    private void moveMenuCursor() {
        boolean up = this.isKeyPressed((byte) 1);
        
        if (isKeyPressed((byte) 6)) {
            cameraX = (short)(cameraX < endFrame ? cameraX + 1 : firstItem);
        } else if (up) {
            cameraX = (short)(cameraX > firstItem? cameraX -1: endFrame);
        }
    }
    
    /**
     * scrollOffset is not bounded here and can go negative.
     */
    private void scrollText() {
        boolean up = this.isKeyPressed((byte) 1);
        boolean down = this.isKeyPressed((byte) 6);
        
        if (up) {
            scrollOffset--;
        } else if (down) {
            scrollOffset++;
        }
    }

    private void resetData() {
    
    }

    private void loadFirstMap() {
        animFrame = 0;
        animTick = 0;

        loadMap(24577);
        
        sortEntries();
    }
    
    private void loadCurrentMap() {
        animFrame = 0;
        animTick = 0;

        // Both tables are indexed by columnIndex, so it must stay within 0..4.
        int[] tempIDs = {24577, 27650, 26625, 28673, 25601};
        int[] tempEffectIDs = {36864, 12288, 36865, 13312, 16384};

        this.effectSprites = null;
        this.effectSprites = loadSprites(tempEffectIDs[columnIndex]);

        loadMap(tempIDs[columnIndex]);

        sortEntries();
    }

    // Sorts the rows of heightMap by their first column in ascending order.
    private void sortEntries() {
        short temp;

        for (int row = 0; row < 6; ++row) {
            for (int other = row + 1; other < 6; ++other) {

                if (this.heightMap[row][0] > this.heightMap[other][0]) {
                    temp = this.heightMap[row][0];
                    this.heightMap[row][0] = this.heightMap[other][0];
                    this.heightMap[other][0] = temp;

                    temp = this.heightMap[row][1];
                    this.heightMap[row][1] = this.heightMap[other][1];
                    this.heightMap[other][1] = temp;

                    temp = this.heightMap[row][2];
                    this.heightMap[row][2] = this.heightMap[other][2];
                    this.heightMap[other][2] = temp;

                    temp = this.heightMap[row][3];
                    this.heightMap[row][3] = this.heightMap[other][3];
                    this.heightMap[other][3] = temp;
                }
            }
        }
    }

    /**
     * Only the image ID, width and height are kept for createCanvas. Width and height are
     * truncated to byte.
     */
    public void setSpriteParams(int x, int y, int imageId, int width, int height, int flags, int extra) {
        this.fpVar3 = imageId;
        this.fpVar = (byte) width;
        this.fpVar2 = (byte) height;
    }


    public void createCanvas(int x, int y) {
        // The background is always created at 240 x 320.
        background = TiledBackground.create(240, 320);
        background.configure(x, y, getResource(fpVar3), fpVar, fpVar2);
    }

    public void drawFrame(int x, int y, int tile) {
        background.setTile(x, y, tile);
    }

    /**
     * Every command is ignored.
     */
    public void onCommand(int command, int value) {
        switch (command) {
            default:
                return;
        }
    }
}
