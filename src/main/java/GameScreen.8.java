import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends BaseCanvas implements GameData {

    private Image backgroundImage;
    private Sprite[] backgroundSprites;
    private Sprite[] signSprites;
    private Sprite[] labelSprites;
    private Sprite[] menuSprites;
    private Sprite[][] characterFrames = new Sprite[11][];
    private Sprite[][] opponentFrames = new Sprite[11][];
    private Sprite[] effectSprites;
    private Sprite[] itemSprites;
    private Sprite[] iconSprites;
    private Sprite[] panelSprites;
    private Sprite[] borderSprites;
    private Sprite[] coinSprites;
    private static byte SOUND_VOLUME = 100;
    private StringBuffer playerName = new StringBuffer("PLAYER");
    public static String language = "";
    private int[] highScoreValues = {50000, 40000, 30000, 20000, 10000};
    private byte phase = -4;
    private byte sortScores = 0;
    private short cameraX = 0;
    private short phaseTimer = 0;
    private int paletteIndex = 0;
    private short[][] actorData = new short[6][13];
    private short[][] cardInfo = new short[12][28];
    private short[] animFrames = new short[17];
    private short[] counters = new short[12];
    private short[][] bulletTable = new short[6][7];
    private short spawnTimer = 0;
    private byte attackCount = 0;
    private byte mode = 0;
    private byte difficulty2 = 0;
    private byte bossTimer = 0;
    private byte bossDamage = 0;
    private boolean bonusRound = false;
    private byte pendingSound = -1;
    private byte bonusStep = 0;
    private byte comboCount3 = 0;
    private byte bonusState = 0;
    private byte bonusTimer = 0;
    private int score = 0;
    private int bestScore = 0;
    private short baseY = 195;
    private short itemX2 = 0;
    private short secondTarget = 0;
    private byte bonusState2 = 0;
    private byte bossSpawnFlag = 0;
    private byte comboStep = 0;
    private byte bonusTimerA = 0;
    private byte bonusTimerB = 0;
    private int bonusPoints = 0;
    private byte altLevel = 0;
    private byte modeFlag = 0;
    private boolean ended = false;
    private byte comboTimer2 = 0;
    private byte bonusRows = 10;
    public Image backBuffer;
    public Image frontBuffer;
    public int pageIndex = 0;
    private short firstItem = 0;
    private short endFrame = 0;
    private short hudX = 0;
    private byte animSpeed = 5;

    private void drawHud2(Graphics g) {
        byte dif = modeFlag == 0 ? difficulty2 : altLevel;
        if (levelSettings[dif][1] > 0) {
            if (bonusRows < 0) {
                bonusRows = 0;
            }
            // Two rows per full icon, an odd remainder shows a half icon
            byte i = 0;
            for (i = 0; i < bonusRows / 2; i++) {
                iconSprites[96].draw(g, 150 + i * 16, 10, 0);
            }
            if (bonusRows % 2 != 0) {
                iconSprites[97].draw(g, 150 + i * 16, 10, 0);
            }
        }
        if (mode == 0 && attackCount > 0 || mode == 2 && attackCount > 1) {
            // Play the animation once and draw its current frame; the returned flag gates the
            // follow-up message, which shows only after it returns false.
            boolean bm = updateAnimation(86, paletteIndex);
            drawFrame(g, iconSprites, 86, 0, -20, 0);
            if (!bm) {
                // Language checks use reference equality, so they match only when language holds
                // the same interned literal, such as a constant assigned elsewhere.
                if (language == "ENGLISH") {
                    updateAnimation(80, paletteIndex);
                    drawFrame(g, iconSprites, 80, 0, -20, 0);
                } else {
                    SetFont(labelSprites);
                    if (language != "SPANISH") {
                        // Non-English text is drawn from the string table with a per-language x
                        // offset; Spanish gets 63 instead of 55.
                        paint16(g, getString(118), 55, 5, 8);
                    } else {
                        paint16(g, getString(118), 63, 5, 8);
                    }

                }
            }
        } else if (mode == 0 && attackCount <= 0 && !bonusRound && bossTimer >= bossDamage || bonusRound && bonusStep == 1) {
            boolean bm = updateAnimation(86, paletteIndex);
            if (language == "ENGLISH") {
                drawFrame(g, iconSprites, 86, 0, -20, 0);
            }
            if (!bm) {
                if (language == "ENGLISH") {
                    updateAnimation(82, paletteIndex);
                    drawFrame(g, iconSprites, 82, 0, -20, 0);
                } else {
                    SetFont(labelSprites);
                    // Lazily load the banner image on first use and keep it for later frames.
                    if (backBuffer == null) {
                        backBuffer = loadImage(1025);
                    }
                    drawImage(g, backBuffer, 5, -10, 20);
                    if (language == "GERMAN") {
                        paint16(g, getString(167), 68, 5, 8);
                    } else if (language == "SPANISH") {
                        paint16(g, getString(167), 70, 5, 8);
                    } else if (language == "ITALIAN") {
                        paint16(g, getString(167), 63, 5, 8);
                    } else {
                        paint16(g, getString(167), 50, 5, 8);
                    }

                }
            }
        }

        // The border frame is drawn at (60, 300) in every language; only the text and counter on
        // top of it differ.
        borderSprites[0].draw(g, 60, 300, 0);
        if (language == "ENGLISH") {
            updateAnimation(75, paletteIndex);
            drawFrame(g, borderSprites, 75, 60, 300, 0);
            SetFont(coinSprites);
            if (bonusState2 == 0) {
                // Shows the points still needed for the first target. This goes negative once
                // score passes itemX2, and bonusState2 selects the second target or a fixed "0".
                paint16(g, "" + (itemX2 - score), 60 + borderSprites[8].originX, 300 + borderSprites[8].originY, 20);
            } else if (bonusState2 == 1) {
                paint16(g, "" + (secondTarget - score), 60 + borderSprites[8].originX, 300 + borderSprites[8].originY, 20);
            } else {
                paint16(g, "0", 60 + borderSprites[8].originX, 300 + borderSprites[8].originY, 20);
            }
        } else {
            SetFont(labelSprites);
            // Lazily load the label image for non-English HUDs, just as backBuffer is loaded
            // above.
            if (frontBuffer == null) {
                frontBuffer = loadImage(1028);
            }
            drawImage(g, frontBuffer, 30, 300, 20);
            if (bonusState2 == 0) {
                if (language == "FRENCH") {
                    paint16(g, getString(116) + ": ", 110, 301, 8);
                } else if (language == "SPANISH") {
                    paint16(g, getString(116) + ": ", 110, 301, 8);
                } else {
                    paint16(g, getString(116) + ": ", 110, 301, 8);
                }
            } else {
                if (language == "FRENCH") {
                    paint16(g, getString(117) + ": ", 110, 301, 8);
                } else if (language == "SPANISH") {
                    paint16(g, getString(117) + ": ", 118, 301, 8);
                } else {
                    paint16(g, getString(117) + ": ", 110, 301, 8);
                }
            }
            if (language == "SPANISH") {
                if (bonusState2 == 0) {
                    paint16(g, "" + (itemX2 - score), 145, 301, 8);
                } else if (bonusState2 == 1) {
                    paint16(g, "" + (secondTarget - score), 145, 301, 8);
                } else {
                    paint16(g, "0", 145, 301, 8);
                }
            } else if (language == "FRENCH") {
                if (bonusState2 == 0) {
                    paint16(g, "" + (itemX2 - score), 145, 301, 8);
                } else if (bonusState2 == 1) {
                    paint16(g, "" + (secondTarget - score), 145, 301, 8);
                } else {
                    paint16(g, "0", 145, 301, 8);
                }
            } else {
                if (bonusState2 == 0) {
                    paint16(g, "" + (itemX2 - score), 145, 301, 8);
                } else if (bonusState2 == 1) {
                    paint16(g, "" + (secondTarget - score), 145, 301, 8);
                } else {
                    paint16(g, "0", 145, 301, 8);
                }
            }
        }

        // First-target notice: it fires once score reaches itemX2 and runs until bonusTimerA is
        // set to -1, which ends it for the round.
        if (score >= itemX2 && bonusTimerA != -1) {
            // Blink the notice for a short while, then stop showing it
            if (bonusTimerA % 3 == 0) {
                if (language == "ENGLISH") {
                    iconSprites[100].draw(g, 0, 0, 0);
                } else {
                    SetFont(backgroundSprites);
                    paint16(g, getString(116), 120, 21, 17);
                }
            }
            // Post-increment compares the old value, so the counter stops after the tick where it
            // was 31; byte range is never approached.
            if (bonusTimerA++ > 30) {
                bonusTimerA = -1;
            }
        } else if (score >= secondTarget && bonusTimerB != -1) {
            if (bonusTimerB % 3 == 0) {
                if (language == "ENGLISH") {
                    iconSprites[99].draw(g, 0, 0, 0);
                } else {
                    SetFont(backgroundSprites);
                    paint16(g, getString(117), 120, 21, 17);
                }
            }
            if (bonusTimerB++ > 30) {
                bonusTimerB = -1;
            }
        } else if (comboCount3 > 1 && comboCount3 != bossSpawnFlag) {
            if (language == "ENGLISH") {
                iconSprites[76].draw(g, 0, 0, 0);
                // Per-count combo graphic sits right after frame 76, for example a combo of 3 uses
                // frame 79.
                iconSprites[76 + comboCount3].draw(g, 0, 0, 0);
            } else {
                SetFont(backgroundSprites);
                if (language != "ITALIAN") {
                    paint16(g, comboCount3 + "", 85, 21, 5);
                    paint16(g, getString(165), 130, 21, 17);
                } else {
                    // Italian puts the label before the number, so the order and positions are
                    // swapped.
                    paint16(g, getString(165), 110, 21, 17);
                    paint16(g, " " + comboCount3, 150, 21, 5);
                }
            }
            if (comboStep++ > 10) {
                bossSpawnFlag = comboCount3;
            }
        }


    }

    private void updateRound() {
        byte dif = modeFlag == 0 ? difficulty2 : altLevel;
        // The round ends only once every pending bonus state, timer and counters[7]/[8] are clear,
        // so end-of-round events fire once, after animations settle.
        if (!ended && (bonusRound == false || bonusRound && bonusStep == 1) && bossTimer >= bossDamage && bonusState == 0 && bonusTimer == 0 && counters[7] == 0 && counters[8] == 0) {
            animFrames[8] = 0;
            animFrames[9] = 0;
            ended = true;
            // Difficulty 15 and above uses the alternate pair of end events (50/51 instead of
            // 48/49); the choice within each pair is whether the first target was reached.
            if (dif >= 15) {
                if (score >= itemX2) {
                    triggerEvent(0, 2050, 50);
                } else {
                    triggerEvent(0, 2050, 51);
                }
            } else {
                if (score >= itemX2) {
                    triggerEvent(0, 2050, 48);
                } else {
                    triggerEvent(0, 2050, 49);
                }
            }
        }
        // Wait about 31 frames after ending before leaving the round, so the end event can play.
        if (ended && comboTimer2++ > 30) {
            if (bonusRound == true) {
                // In a bonus round, leaving waits for step 1 and pendingSound 77; until then ended
                // stays set and this is re-checked each frame.
                if (bonusStep == 1 && pendingSound == 77) {
                    // Score is clamped at 0 before being added to the totals, so a negative result
                    // never lowers them.
                    if (score < 0) {
                        score = 0;
                    }
                    stopMusic();
                    if (modeFlag == 0 && score >= itemX2) {
                        bonusPoints += score;
                        bestScore += score;
                        saveProgress(1, 0);
                    }
                    bossDamage = 3;
                    phase = 46;
                    endRound();
                }
            } else {
                if (score < 0) {
                    score = 0;
                }
                stopMusic();
                // On levels with a bonus-row requirement, the round only counts if at least 3 full
                // icons remain (bonusRows of 6 or more, since two rows make one icon).
                if (modeFlag == 0 && score >= itemX2 && (levelSettings[dif][1] <= 0 || levelSettings[dif][1] > 0 && bonusRows / 2 >= 3)) {
                    bonusPoints += score;
                    bestScore += score;
                    if (levelSettings[dif][1] > 0 && bonusRows / 2 >= 3) {
                        saveProgress(1, 1);
                    } else {
                        saveProgress(1, 0);
                    }
                }
                endRound();
                phase = 46;
            }
        }
        // While the boss timer is still below its damage threshold, keep the spawn timer reset.
        if (!ended && bossTimer < bossDamage && bonusState == 0) {
            spawnTimer = 0;
        }

    }

    private void drawPrompt(Graphics g) {
        if (bonusRound && pendingSound > -1) {
            pageIndex = 0;
            // pageIndex is reset before each call, so the wrapped message is always drawn from its
            // first page.
            drawWrappedText(g, pendingSound, 230, animSpeed, baseY - 5);

            // Values in cardInfo columns 13 and 14 are capped at 100 each frame; the step-1 rules
            // below may lower them to 50 or -1.
            cardInfo[0][17] = 100;
            if (cardInfo[0][2] == 20) {
                cardInfo[0][15] = 50;
            }

            if (cardInfo[0][13] > 100) {
                cardInfo[0][13] = 100;
            }

            if (cardInfo[1][13] > 100) {
                cardInfo[1][13] = 100;
            }


            if (cardInfo[0][14] > 100) {
                cardInfo[0][14] = 100;
            }

            if (cardInfo[1][14] > 100) {
                cardInfo[1][14] = 100;
            }


            // After message 66 has shown for about 51 frames, move to step 1 and deal to both
            // sides once.
            if (bonusStep == 0 && pendingSound == 66) {
                if (phaseTimer++ > 50) {
                    bonusStep = 1;
                    dealCards(0);
                    dealCards(1);
                }

            } else if (bonusStep == 1) {
                cardInfo[1][17] = 100;
                cardInfo[1][20] = 0;
                cardInfo[0][20] = 0;

                // Each side's value in column 13 depends on the other side's card in column 2; for
                // example, if the opponent's card is below 3, this side gets 50.
                if (cardInfo[1][2] < 3) {
                    cardInfo[0][13] = 50;
                }
                if (cardInfo[0][2] < 3) {
                    cardInfo[1][13] = 50;
                }

                if (bulletTable[1][0] < 2) {
                    bulletTable[0][3] = 50;
                }
                if (bulletTable[0][0] < 2) {
                    bulletTable[1][3] = 50;
                }

                if (cardInfo[0][2] == 10 && cardInfo[1][2] < 10) {
                    cardInfo[0][14] = 50;
                }
                if (cardInfo[1][2] == 10 && cardInfo[0][2] < 10) {
                    cardInfo[1][14] = 50;
                }
                // A 13 against a lower card sets the other side's column 14 to -1. This runs after
                // the 10 rules, so it overrides them.
                if (cardInfo[0][2] == 13 && cardInfo[1][2] < 13) {
                    cardInfo[1][14] = -1;
                }
                if (cardInfo[1][2] == 13 && cardInfo[0][2] < 13) {
                    cardInfo[0][14] = -1;
                }
                // When both actors reach state 4, queue message 76.
                if (actorData[0][2] == 4 && actorData[1][2] == 4) {
                    pendingSound = 76;
                }


            }

        } else if (bonusRound) {
            // Without a pending message, the spawn timer picks the text: 49 for timer values 1 to
            // 125, 48 above 125, and nothing at 0.
            if (spawnTimer > 125) {
                drawWrappedText(g, 48, 230, animSpeed + 1, baseY);
            } else if (spawnTimer > 0) {
                drawWrappedText(g, 49, 230, animSpeed + 1, baseY);
            }
        }


    }

    private final void drawMenu(Graphics g) {
        // Length of the wrapped item 24; items after it are shifted down a line
        int length = 0;
        short i = firstItem;
        for (; i <= endFrame; i++) {
            // The row at cameraX is the selected item and uses the highlight font.
            if (i == cameraX) {
                SetFont(signSprites);
            } else {
                SetFont(backgroundSprites);
            }
            if (phase == 6) {
                // Items 23 and 32 add a suffix string picked by sortScores (34 or 35 onward).
                if (i != 23 && i != 32) {
                    String text = getString(i);
                    if (i == 24) {
                        int textLength = text.length();
                        length = textLength;
                        // Text longer than 17 characters splits onto two lines 15 px apart; for
                        // example, a 20-character text prints characters 0 to 16, then 17 to 19.
                        if (textLength > 17) {
                            paint16(g, text.substring(0, 17), 120, hudX + (i - firstItem) * 20, 17);
                            paint16(g, text.substring(17, textLength), 120, hudX + (i - firstItem) * 20 + 15, 17);

                        } else {
                            paint16(g, getString(i), 120, hudX + (i - firstItem) * 20, 17);
                        }
                    } else if (length > 17) {
                        paint16(g, getString(i), 120, hudX + (i - firstItem) * 20 + 15, 17);
                    } else {
                        paint16(g, getString(i), 120, hudX + (i - firstItem) * 20, 17);
                    }
                } else {
                    paint16(g, getString(i) + getString(34 + sortScores), 120, hudX + (i - firstItem) * 20, 17);
                }
                if (length > 17) {
                    // On the selected volume item (25 or 33), the value and arrows go on the next
                    // row, with the wrap shift applied.
                    if ((cameraX == 25 && i == 25) || (cameraX == 33 && i == 33)) {
                        paint16(g, "" + SOUND_VOLUME, 120, hudX + ((i + 1) - firstItem) * 20 + 15, 17);
                        // Arrows appear only where the value can still move within 1 to 100.
                        if (SOUND_VOLUME > 1) {
                            drawRightArrow(g, 105, hudX + ((i + 1) - firstItem) * 20 + 16);
                        }
                        if (SOUND_VOLUME < 100) {
                            drawLeftArrow(g, 135, hudX + ((i + 1) - firstItem) * 20 + 16);
                        }
                    }
                } else {
                    if ((cameraX == 25 && i == 25) || (cameraX == 33 && i == 33)) {
                        paint16(g, "" + SOUND_VOLUME, 120, hudX + ((i + 1) - firstItem) * 20, 17);
                        if (SOUND_VOLUME > 1) {
                            drawRightArrow(g, 105, hudX + ((i + 1) - firstItem) * 20);
                        }
                        if (SOUND_VOLUME < 100) {
                            drawLeftArrow(g, 135, hudX + ((i + 1) - firstItem) * 20);
                        }
                    }
                }
            } else {
                if (i == 23 || i == 32) {
                    paint16(g, getString(i) + getString(34 + sortScores), 120, hudX + (i - firstItem) * 20, 17);
                } else if (language == "FRENCH" && (i == 26 || i == 30)) {
                    paint16(g, getString(i), 130, hudX + (i - firstItem) * 20, 17);
                } else if (language == "SPANISH" && i == 18) {
                    paint16(g, getString(i), 130, hudX + (i - firstItem) * 20, 17);
                } else {
                    paint16(g, getString(i), 120, hudX + (i - firstItem) * 20, 17);
                }
                if ((cameraX == 25 && i == 25) || (cameraX == 33 && i == 33)) {
                    paint16(g, "" + SOUND_VOLUME, 120, hudX + ((i + 1) - firstItem) * 20, 17);
                    if (SOUND_VOLUME > 1) {
                        drawRightArrow(g, 105, hudX + ((i + 1) - firstItem) * 20);
                    }
                    if (SOUND_VOLUME < 100) {
                        drawLeftArrow(g, 135, hudX + ((i + 1) - firstItem) * 20);
                    }
                }
            }
        }
    }
}
