import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public class GameScreen extends BaseCanvas implements GameData {
    private Image image;
    private Image backgroundImage;
    private Image panelImage;
    private Image fontImage;
    private Sprite[] backgroundSprites;
    private Sprite[] bulletSprites;
    private Sprite[] bossSprites;
    private Sprite[] doorSprites;
    private Sprite[] armFrames;
    private Sprite[][] laneSprites = new Sprite[11][];
    private Sprite[][] altSceneFrames = new Sprite[11][];
    private Sprite[][] laneSpriteAlts = new Sprite[11][];
    private Sprite[] bannerSprites;
    private Sprite[] backgroundSprites2;
    private Sprite[] digitSprites;
    private Sprite[] effectFrames;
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
    private StringBuffer playerName = new StringBuffer("PLAYER");
    private byte nameCursor = 0;
    private short frameDelay = 34;
    public static String language = "";

    private String[] highScoreNames = { "ROVER", "MAPLE", "FINCH", "CEDAR", "OTTER" };
    private int[] highScoreValues = { 50000, 40000, 30000, 20000, 10000 };

    private byte state = -4;
    private byte previousState = state;
    private short cameraX = 0;
    private int frameCount = 0;
    private short loadStep = 0;
    private int paletteIndex = 0;
    public boolean gameOver;
    public Player midiPlayer;
    private boolean autoMove = true;
    private short[][] actorData = new short[6][13];
    private short[] animFrames = new short[17];
    private short[][] partOffsets = new short[11][9];
    private byte[] itemTypes = new byte[8];
    private byte mode = 0;
    private short activeTable = 0;
    private byte difficulty2 = 0;
    private byte bossTimer = 0;
    private byte bossDamage = 0;
    private boolean bonusRound = false;
    private byte bonusStep = 0;
    private int score = 0;
    private short baseY = 195;
    private byte endState = 0;
    private short itemX2 = 0;
    private short secondTarget = 0;
    private boolean hasBonus = false;
    private byte bonusTier = 0;
    private byte menuIndex = 0;
    private byte messageCode = 0;
    private byte bonusType = -1;
    private short continueTimer = 0;
    private byte dialogChoice = -1;
    private byte nameLength = 5;
    private int bonusPoints = 0;
    private byte altLevel = 0;
    private byte difficultyB = 0;
    private byte modeFlag = 0;
    private byte alertLevel = 0;
    private byte bonusRows = 10;
    private short cursorX;
    private short cursorY;
    private boolean bannerVisible = false;
    public String[] levelCodes = { "1", "3", "4", "6", "7", "9" };
    private boolean animating = false;
    private int cameraX3 = 0;
    private int cameraY2 = 0;
    public Graphics graphics;
    public Image backBuffer;
    private short hudX = 0;
    private short animId = 0;
    private byte animSpeed = 5;
    public short imageIndex = 0;
    private byte enemyType = 0;
    private byte enemyCount = 0;
    private byte enemyLimit = 0;
    private short menuScrollX = 0;
    private short menuScrollY = 0;
    private TiledBackground canvasBuffer;

    public void render(Graphics graphics) {
        log(new StringBuffer("PAGE ").append(state).toString());
        this.graphics = graphics;

        // The level index comes from difficulty2 in normal mode (modeFlag 0) and from altLevel
        // otherwise. State 33 divides it, plus one, by 5 to pick a chapter string, so index 4
        // gives 139 + 1 = 140. State 46 uses it as a row of GameData.dN.
        byte levelIndex = modeFlag == 0 ? difficulty2 : altLevel;

        // State 50 is the gameplay screen. It draws everything itself and returns before the
        // state-change reset, the shared background and drawButtons.
        if (state == 50) {
            int offset = 0;
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 208);
            canvasBuffer.paint(graphics);
            useSprites(backgroundSprites);

            // Mode 1 draws the dialog or panel layout. baseY is raised to 250 while it draws and
            // set back to 180 at the end, so other draws in this frame that use baseY see the
            // right value.
            if (mode == 1) {
                baseY = 250;
                drawHud(graphics);
                selectSet(84, paletteIndex);

                // dialogChoice -1 means no dialog panel. Values 0 to 3 choose a layout, and each
                // adjusts where the banner sits relative to the panel drawn at 140,80.
                if (dialogChoice == -1) {
                    digitSprites[4].drawFrame(graphics, 40, 70, 0);
                    drawSpriteFrame(graphics, bannerSprites2, 84, 80, 70, 0);
                } else {
                    digitSprites[7].drawFrame(graphics, 64 - cameraX3, 0 - cameraY2, 0);
                    digitSprites[7].drawFrame(graphics, 192 - cameraX3, 0 - cameraY2, 2);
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
                        panelSprites[18].drawFrame(graphics, 0 + offset, 0 - cameraY2, 0);
                        panelSprites[19].drawFrame(graphics, 0 + offset, 0 - cameraY2, 0);
                        panelSprites[18].drawFrame(graphics, 80 + offset, 0 - cameraY2, 0);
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
                        selectSet(85, paletteIndex);
                        panelSprites[20].drawFrame(graphics, 0 + offset, 0, 0);
                        panelSprites[20].drawFrame(graphics, 84 + offset, 0, 0);
                        drawSpriteFrame(graphics, panelSprites, 85, 0 + offset, 0, 0);
                        xAdjust = -50;
                        yAdjust = -50;
                        drawSpriteFrame(graphics, panelSprites, 85, 76, 0, 0);
                        drawSpriteFrame(graphics, bannerSprites2, 84, 170, 30, 0);
                        break;
                    }

                    selectSet(76, paletteIndex);
                    drawSpriteFrame(graphics, panelSprites, 76, 140 + xShift + offset, 80 - yShift - cameraY2, 0);

                    // Layout 1 draws no banner, and the other layouts place it with their own
                    // xAdjust and yAdjust values.
                    if (dialogChoice != 1) {
                        drawSpriteFrame(graphics, bannerSprites2, 84, 140 + xAdjust + offset, 70 + yAdjust - cameraY2, 0);
                    }
                }

                drawUnits(graphics);
                drawTextPopups(graphics);
                drawPrompt(graphics);
                updateRound();

                if (animating) {
                    // selectSet reports whether the prompt set was available. When it was not, a
                    // fallback is drawn instead: a sprite and a level code in English, or a loaded
                    // image with translated text in other languages.
                    boolean promptShown = selectSet(86, paletteIndex);

                    // Language is compared with ==, which checks reference identity rather than
                    // contents, so only a reference equal to the interned "ENGLISH" literal
                    // matches; any other string with the same letters takes the non-English
                    // branch.
                    if (language == "ENGLISH") {
                        drawSpriteFrame(graphics, iconSprites, 86, 160, -20, 0);
                    }

                    if (!promptShown) {
                        selectSet(81, paletteIndex);

                        if (language == "ENGLISH") {
                            drawSpriteFrame(graphics, iconSprites, 81, 160, -20, 0);
                            useSprites(coinSprites);
                        } else {
                            // The image is loaded the first time it is needed and then kept in
                            // backBuffer, so later frames do not load it again. The same check
                            // appears in the block below.
                            if (backBuffer == null) {
                                backBuffer = loadImage(1025);
                            }

                            BaseCanvas.drawImage(graphics, backBuffer, 160, -10, 20);
                            useSprites(bossSprites);
                            drawText(graphics, getString(166), 225, 5, 8);
                        }

                        if (language == "ENGLISH") {
                            // activeTable indexes levelCodes, which has six entries, so it must
                            // stay within 0 to 5.
                            drawText(graphics, new StringBuffer().append(levelCodes[activeTable]).toString(),
                                    152 + iconSprites[57].width, 10, 20);
                        } else {
                            drawText(graphics, new StringBuffer(" : ").append(levelCodes[activeTable]).toString(),
                                    235, 5, 8);
                        }
                    }
                }

                // The boss prompt shows outside the bonus round once bossTimer reaches bossDamage,
                // and in the bonus round only while bonusStep is 1.
                if (!bonusRound && bossTimer >= bossDamage || bonusRound && bonusStep == 1) {
                    boolean promptShown = selectSet(87, paletteIndex);

                    if (language == "ENGLISH") {
                        drawSpriteFrame(graphics, iconSprites, 87, 0, -20, 0);
                    }

                    if (!promptShown) {
                        if (language == "ENGLISH") {
                            selectSet(82, paletteIndex);
                            drawSpriteFrame(graphics, iconSprites, 82, 0, -20, 0);
                        } else {
                            useSprites(bossSprites);

                            if (backBuffer == null) {
                                backBuffer = loadImage(1025);
                            }

                            BaseCanvas.drawImage(graphics, backBuffer, 5, -10, 20);

                            if (language == "GERMAN") {
                                drawText(graphics, getString(167), 68, 5, 8);
                            } else if (language ==  "SPANISH") {
                                drawText(graphics, getString(167), 68, 5, 8);
                            } else {
                                drawText(graphics, getString(167), 63, 5, 8);
                            }
                        }
                    }
                }

                // With frameCount % 4 != 0 the text is drawn on three frames out of four and
                // skipped on the fourth, which makes it blink.
                if (!bonusRound && frameCount % 4 != 0) {
                    drawWrappedText(graphics, 124, 230, animSpeed, 250);
                }

                baseY = 180;
                useSprites(backgroundSprites);
                drawText(graphics, new StringBuffer().append(
                        getString(7)).toString(),
                        240 - measureText(getString(7)), 305, 20);
                return;
            }

            drawStage(graphics);
            if (bannerVisible) {
                selectSet(2, paletteIndex);
                drawSpriteFrame(graphics, bannerSprites, 2, cursorX - cameraX3, cursorY - cameraY2, 0);
            }

            drawEnemies(graphics);
            int extra = 0;

            if (mode == 2) {
                drawHud2(graphics);
            }

            // itemTypes sets the draw order for the eight layers. Type 0 draws the characters when
            // hasBonus is set, type 1 draws the scene, and a value of 2 or more draws actor (value
            // - 2). Higher values must stay below 8, the number of actorData rows plus 2.
            for (byte index = 0; index < 8; index++) {
                switch (itemTypes[index]) {
                case 0:
                    if (hasBonus) {
                        paintCharacters(graphics);
                    }
                    break;

                case 1:
                    paintScene(graphics);
                    break;

                default:
                {
                    int actorIndex = itemTypes[index] - 2;
                    drawActor(graphics, actorIndex);

                    // Column 2 set to 2 marks an actor that carries a monster, and column 4 gives
                    // that monster's id.
                    if (actorData[actorIndex][2] == 2) {
                        drawMonster(graphics, actorData[actorIndex][4]);
                    }
                }
                    break;
                }
            }

            // In mode 2 the blinking hint takes priority over the alert message, so only one
            // wrapped text shows per frame.
            if (mode == 2 && frameCount % 4 != 0) {
                drawWrappedText(graphics, 125, 230, animSpeed, 258);
            } else if (alertLevel == 1) {
                drawWrappedText(graphics, 126, 230, animSpeed, 209);
            }

            drawTextPopups(graphics);
            updateRound();
            drawPopups(graphics);

            if (mode != 2) {
                drawHud2(graphics);
            }

            drawPrompt(graphics);
            useSprites(backgroundSprites);
            drawText(graphics, new StringBuffer().append(
                    getString(7)).toString(), 240 - measureText(getString(7)), 305, 20);
            useSprites(bossSprites);
            return;
        }

        // Any change to state resets the frame counter and the loading step and calls initStage
        // once, before anything is drawn, so every screen starts from frame zero. State 50 returns
        // earlier and never reaches this point, so gameplay frames do not trigger it.
        if (previousState != state) {
            frameCount = 0;
            loadStep = 0;
            initStage();
            previousState = state;
        }

        useSprites(bulletSprites);
        BaseCanvas.drawImage(graphics, backgroundImage, 120, 0, 17);

        // Music keeps playing only on state -2, and every other non-gameplay screen stops it on
        // each frame.
        if (state != -2) {
            stopMusic();
        }

        switch (state) {
        case -4:
            // Loading screen: assets are loaded in steps while the progress bar fills.
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            BaseCanvas.drawImage(graphics, image, 120, 40,
                    17);
            graphics.setColor(16777215);
            BaseCanvas.drawFrameRect(graphics, 100,
                    40 + image.getHeight() + 10, 40, 8);
            graphics.setColor(16711680);
            graphics.fillRect(101, 40 + image.getHeight() + 11,
                    loadStep, 7);

            // loadStep both drives the loading sequence and sets the red progress bar width, so
            // the bar grows one pixel per frame inside its 40-pixel frame. At 40 it stops and the
            // state moves on to 61.
            if (++loadStep == 40) {
                state = 61;
                image =  loadImage(1029);
            } else if (loadStep == 15) {
                prepareTiles(1032);
                bossSprites =  loadSprites(1024);
                doorSprites =  loadSprites(18434);
                backgroundSprites = loadSprites(18433);
                bulletSprites =  loadSprites(18432);
                iconSprites = loadSprites(14337);
            }

            // Steps 10, 15, 20, 25 and 30 each load one batch, so later steps can rely on earlier
            // ones. For example, step 20's selectFrame and setFrame calls need the palettes and
            // sets loaded there, and step 30 finishes with loadAssets. Steps must stay below 40,
            // or they are never reached before the state changes.
            if (loadStep == 10) {
                panelImage = loadImage(32769);
                signSprites = loadSprites(33792);
                loadTileSets();
            } else if (loadStep == 15) {
                prepareTiles(1032);
                bossSprites = loadSprites(1024);
                doorSprites =  loadSprites(18434);
                backgroundSprites = loadSprites(18433);
                bulletSprites = loadSprites(18432);
                loadSpriteSets();
            } else if (loadStep == 20) {
                armFrames = loadSprites(2053);
                setPalette(2050);
                selectFrame(0);
                effectFrames = loadSprites(2052);
                setPalette(2049);
                selectWalkFrame(0);
                bannerSprites = loadSprites(5122);
                setPalette(5120);
                setFrame(2, 5120, 0);
            } else if (loadStep == 25) {
                digitSprites = loadSprites(3081);
                iconSprites = loadSprites(14337);
                borderSprites = loadSprites(5123);
                setPalette(5121);
                coinSprites2 = loadSprites(9224);
                setPalette(9219);
                setFrame(83, 9219, 0);
            } else if (loadStep == 30) {
                bannerSprites2 = loadSprites(9223);
                setPalette(9218);
                setFrame(84, 9218, 0);
                coinSprites = loadSprites(7168);
                effectSprites =  loadSprites(9222);
                setPalette(9217);
                setFrame(86, 14336, 10);
                setFrame(80, 14336, 11);
                setFrame(81, 14336, 12);
                setFrame(82, 14336, 13);
                loadAssets();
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
            // imageIndex -1 means the screen has no title string.
            if (imageIndex != -1) {
                useSprites(bulletSprites);

                if (imageIndex == 83) {
                    drawText(graphics, getString(imageIndex), 130, continueTimer, 17);
                } else {
                    drawText(graphics, getString(imageIndex), 120, continueTimer, 17);
                }
            }

            if (state == 4 || state == 38) {
                if (bonusType != -1) {
                    cursorSprite.drawFrame(graphics, 120 - cursorSprite.width / 2,
                            menuScrollY, 0);
                }

                if (state == 4) {
                    // The arrows show only when there are more pages in that direction. Pages run
                    // from animId 111 to 111 + bonusType.
                    if (animId < 111 + bonusType) {
                        drawLeftArrow(graphics, 150, 130);
                    }

                    if (animId > 111) {
                        drawRightArrow(graphics, 90, 130);
                    }
                }
            }

            useSprites(backgroundSprites);
            drawWrappedText(graphics, animId, 200,
                    animSpeed, hudX);
            break;

        case -2:
            useSprites(backgroundSprites);
            graphics.fillRect(0, 0, 240, 320);
            BaseCanvas.drawImage(graphics, image, 120, 0,
                    17);
            drawText(graphics, getString(13), 120, 280,
                    17);
            break;

        case 0:
        case 6:
        case 36:
        case 51:
        case 53:
            gameOver = true;

            if (imageIndex != -1) {
                useSprites(bulletSprites);

                if (imageIndex == 19) {
                    drawText(graphics, getString(imageIndex), 120, continueTimer, 17);
                } else {
                    drawText(graphics, getString(imageIndex), 70, continueTimer, 17);
                }
            }

            drawMenu(graphics);
            break;

        case 1:
            BaseCanvas.drawImage(graphics, panelImage, 0, 29, 20);
            graphics.setColor(238, 225, 189);
            graphics.fillRect(0, 269, 240, 320);
            BaseCanvas.drawImage(graphics, fontImage, 0, 0, 20);

            for (byte index = 0; index < 5; index++) {
                if (index == menuIndex) {
                    signSprites[index].drawFrame(graphics, 0, 0, 0);
                    drawText(graphics, getString(139 + index), 120, 270, 17);
                } else {
                    signSprites[index + 5].drawFrame(graphics, 0, 0, 0);

                    // Entries above bonusTier get the lock overlay from sprite 10, drawn at the
                    // origin of the entry's highlighted sprite. Sprites 0 to 4 are highlighted and
                    // 5 to 9 are plain.
                    if (index > bonusTier) {
                        signSprites[10].drawFrame(graphics, signSprites[index].originX,
                                signSprites[index].originY, 0);
                    }
                }
            }
            break;

        case 2:
            // This screen may be reached without the loading screen's step 10 having run, so the
            // panel image and signs are loaded here if they are still missing.
            if (panelImage == null) {
                panelImage = loadImage(32769);
                signSprites = loadSprites(33792);
            }

            BaseCanvas.drawImage(graphics, panelImage, 0, 29, 20);
            graphics.setColor(238, 230, 189);
            graphics.fillRect(0, 250, 240, 320);
            BaseCanvas.drawImage(graphics, fontImage, 0, 0, 20);

            for (byte index = 0; index < 5; index++) {
                if (index == menuIndex) {
                    drawText(graphics, getString(139 + index), 120, 252, 17);
                    useSprites(bulletSprites);
                    signSprites[index].drawFrame(graphics, 0, 0, 0);
                } else {
                    signSprites[index + 5].drawFrame(graphics, 0, 0, 0);

                    if (index >= difficultyB) {
                        signSprites[10].drawFrame(graphics, signSprites[index].originX,
                                signSprites[index].originY, 0);
                    }
                }
            }

            for (byte index = 0; index < 5; index++) {
                useSprites(bulletSprites);
                // The entry matching cameraX is drawn with the other sprite set, which highlights
                // the currently chosen number from 1 to 5.
                if (index == cameraX) {
                    useSprites(backgroundSprites);
                }

                drawText(graphics, new StringBuffer().append(index + 1).toString(),
                        39 + index * 35, 272, 20);
            }
            break;

        case 5:
            useSprites(bulletSprites);
            if (language ==  "SPANISH") {
                drawText(graphics, getString(imageIndex), 130, continueTimer, 17);
            } else {
                drawText(graphics, getString(imageIndex), 120, continueTimer, 17);
            }
            useSprites(backgroundSprites);

            for (byte index = 0; index < highScoreNames.length; index++) {
                drawText(graphics, highScoreNames[index], 60, hudX + index * 15, 20);
                drawText(graphics, new StringBuffer().append(highScoreValues[index]).toString(),
                        150, hudX + index * 15, 20);
            }
            break;

        case 31:
            backgroundSprites2[enemyCount].drawFrame(graphics, menuScrollX,
                    menuScrollY, 0);

            for (byte index = 0; index < enemyLimit; index++) {
                // Each of the enemyLimit parts takes its sprite id from GameData.dH starting at
                // column 10. Parts 1 and 3 are mirrored with flip 2. Part n reads its offset pair
                // from partOffsets at columns 2n+1 and 2n+2, so part 3 uses columns 7 and 8, the
                // last ones in a row of 9.
                short spriteId = GameData.dH[enemyType][10 + index];
                int flip = 0;
                int partIndex = 1;

                if (index == 1 || index == 3) {
                    flip = 2;
                }

                if (enemyLimit > 2) {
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

                loadSceneFrames();
                drawSpriteFrame(graphics, laneSprites[spriteId], 4 + index,
                        menuScrollX + partOffsets[spriteId][partIndex],
                        menuScrollY + partOffsets[spriteId][partIndex + 1], flip);
            }

            drawWrappedText(graphics, animId, 230, animSpeed, hudX);
            break;

        case 32:
            useSprites(backgroundSprites);
            drawText(graphics, getString(86), 120, 120, 17);

            // The bonus line appears only while score is below itemX2, and its x position is
            // shifted per language to fit the width of the label.
            if (score < itemX2) {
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

                drawText(graphics, getString(122), 40 + langOffset, 268, 20);
                drawText(graphics, new StringBuffer(" : ").append(bonusPoints).toString(),
                        40 + langOffset + measureText(getString(122)), 268, 20);
            }

            drawWrappedText(graphics, messageCode, 230, animSpeed - 2, hudX - 10);
            break;

        case 33:
            useSprites(bulletSprites);
            drawText(graphics, getString(139 + (levelIndex + 1) / 5), 130, 95, 17);
            useSprites(backgroundSprites);
            drawWrappedText(graphics, 132 + (levelIndex + 1) / 5, 230,
                    animSpeed + 1, 115);
            break;

        case 34:
            useSprites(bulletSprites);
            drawText(graphics, getString(137), 120, continueTimer, 17);
            useSprites(backgroundSprites);
            selectSet(0, paletteIndex);
            drawSpriteFrame(graphics, armFrames, 0, 120, 161, animFrames[14]);
            drawWrappedText(graphics, 129, 230, animSpeed - 2, hudX);
            break;

        case 35:
        case 42:
            cursorSprite2.drawFrame(graphics, 120 - cursorSprite2.width / 2 + 10,
                    menuScrollY, 0);
            drawWrappedText(graphics, animId, 230, animSpeed, hudX);
            break;

        case 39:
            selectSet(76, paletteIndex);
            drawSpriteFrame(graphics, panelSprites, 76, 140, 160, 0);
            drawWrappedText(graphics, animId, 230, animSpeed, hudX);
            break;

        case 45:
            useSprites(backgroundSprites);
            drawWrappedText(graphics, animId, 190, animSpeed, hudX);
            useSprites(backgroundSprites);
            drawText(graphics, getString(116), 70, 220, 20);
            drawText(graphics, new StringBuffer(": ").append(itemX2).toString(),
                    90 + measureText(getString(117)), 220, 20);
            drawText(graphics, getString(117), 70, 240, 20);
            drawText(graphics, new StringBuffer(": ").append(secondTarget).toString(),
                    90 + measureText(getString(117)), 240, 20);
            break;

        case 46:
            useSprites(bulletSprites);
            int gap = 5;

            if (score >= secondTarget) {
                if (language != "ENGLISH" && language != "FRENCH") {
                    if (language == "GERMAN") {
                        BaseCanvas.drawImage(graphics, loadImage(7170),
                                190, 245, 20);
                    } else if (language == "SPANISH") {
                        BaseCanvas.drawImage(graphics, loadImage(7171),
                                190, 245, 20);
                    } else {
                        BaseCanvas.drawImage(graphics, loadImage(7169),
                                190, 245, 20);
                    }
                } else {
                    iconSprites[98].drawFrame(graphics, 170, 220, 0);
                }
            }

            if (score >= itemX2) {
                drawText(graphics, getString(137), 30, 95, 20);
            }

            useSprites(backgroundSprites);
            drawText(graphics, getString(118), 30, 120, 20);
            drawText(graphics, getString(119), 30, 140, 20);
            drawText(graphics, getString(120), 30, 160, 20);

            int extra = 0;
            String text = getString(121);
            int textLength = text.length();
            int extraY;

            // Labels longer than 15 characters are split at character 13 over two lines. extraY
            // then moves every following row down 20 pixels to make room.
            if (textLength > 15) {
                extraY = 20;
            } else {
                extraY = 0;
            }

            if (textLength > 15) {
                drawText(graphics, text.substring(0, 13),
                        30, 180, 20);
                drawText(graphics, text.substring(13, textLength),
                        30, 195, 20);
            } else {
                drawText(graphics, getString(121), 30, 180, 20);
            }

            int extraX = 0;
            int italicOffset;

            if (language == "ITALIAN") {
                italicOffset = 60;
            } else {
                italicOffset = 0;
            }

            if (score >= itemX2) {
                drawText(graphics, getString(122), 30, 200 + extraY, 20);
            }

            int labelWidth = measureText(getString(122));
            drawText(graphics, new StringBuffer(" : ").append(endState).toString(), 30 + italicOffset + labelWidth + gap, 140, 20);
            drawText(graphics, new StringBuffer(" : ").append(bossDamage - endState).toString(), 30 + italicOffset + labelWidth + gap, 160, 20);
            drawText(graphics, new StringBuffer(" : ").append(score).toString(), 30 + italicOffset + labelWidth + gap, 180, 20);

            if (score >= itemX2) {
                drawText(graphics, new StringBuffer(" : ").append(bonusPoints).toString(), 30 + italicOffset + labelWidth + gap, 200 + extraY, 20);
            }

            // Rows are drawn only for levels whose dN column 1 is positive. bonusRows is clamped
            // at 0, each full icon stands for two, and an odd count adds a half icon, so 5 gives
            // two full icons and one half.
            if (GameData.dN[levelIndex][1] > 0) {
                int pad;

                if (language == "ENGLISH" || language ==  "ITALIAN") {
                    if (language == "ITALIAN") {
                        pad = 0;
                    }
                } else {
                    pad = -15;
                }

                drawText(graphics, getString(123), 30, 220 + extraY, 20);

                if (bonusRows < 0) {
                    bonusRows = 0;
                }

                // pad is set to 0 right here, so the language branch above has no effect on the
                // layout.
                pad = 0;
                byte slot;

                for (slot = 0; slot < bonusRows / 2; slot++) {
                    iconSprites[96].drawFrame(graphics, 110 + slot * 17 + 35, 220 + extraY, 0);
                }

                if (bonusRows % 2 != 0) {
                    iconSprites[97].drawFrame(graphics, 110 + slot * 17 + 35, 220 + extraY, 0);
                }
            }
            break;

        case 47:
            graphics.setColor(238, 230, 189);
            graphics.fillRect(0, 0, getCanvasWidth(), getCanvasHeight());
            graphics.setColor(0);
            setTextMode(0);

            if (language == "FRENCH") {
                drawText(graphics, "CE JEU NE PREND PAS CE MODE EN CHARGE.", 120, 100, 17);
                drawText(graphics, "PASSEZ EN MODE PAYSAGE/PORTRAIT", 120, 120, 17);
                drawText(graphics, "POUR REPRENDRE LA PARTIE.", 120, continueTimer + 40, 17);
            } else if (language == "GERMAN") {
                drawText(graphics, "DIESER MODUS WIRD NICHT VOM SPIEL", 120, 100, 17);
                drawText(graphics, "UNTERSTÜTZT. BITTE ZURÜCKGEHEN", 120, 120, 17);
                drawText(graphics, "AUF FORTFAHREN", 120, 140, 17);
            } else if (language == "ITALIAN") {
                drawText(graphics, "IL GIOCO NON SUPPORTA QUESTA MODALITÀ.", 120, 100, 17);
                drawText(graphics, "TORNA ALLA CONFIGURAZIONE ORIGINALE.", 120, 120, 17);
            } else if (language == "SPANISH") {
                drawText(graphics, "ESTE JUEGO NO ES COMPATIBLE", 120, 100, 17);
                drawText(graphics, "CON ESTE MODO.VUELVE PARA", 120, 120, 17);
                drawText(graphics, "RETOMAR LA PARTIDA.", 120, 140, 17);
            } else {
                drawText(graphics, "THIS GAME DOES NOT SUPPORT THIS MODE.", 120, 100, 17);
                drawText(graphics, "SLIDE BACK TO RESUME.", 120, 120, 17);
            }
            break;

        case 60:
            useSprites(backgroundSprites);

            // Names longer than 12 characters are split at 13. Exactly 13 characters would leave
            // an empty second line.
            if (getString(39).length() > 12) {
                drawText(graphics, getString(39).substring(0, 13), 130, 130, 17);
                drawText(graphics, getString(39).substring(13, getString(39).length()),
                        130, 145, 17);
            } else {
                drawText(graphics, getString(39), 140, 130, 17);
            }

            // The loop runs up to and including nameLength, so it draws nameLength + 1 characters
            // and playerName must be at least that long. "PLAYER" has 6 characters, which fits the
            // default of 5.
            for (int charIndex = 0; charIndex <= nameLength; charIndex++) {
                drawChar(graphics, playerName.charAt(charIndex), 84 + charIndex * 12, 180, 17);
            }

            drawDownArrow(graphics, 80 + nameCursor * 12, 196);
            drawUpArrow(graphics, 80 + nameCursor * 12, 170);
            break;

        case 61:
            if (imageIndex != -1) {
                useSprites(bulletSprites);
                drawText(graphics, getString(imageIndex), 120, continueTimer, 17);
            }

            drawMenu(graphics);
            break;
        }

        drawButtons(graphics);
    }
}
