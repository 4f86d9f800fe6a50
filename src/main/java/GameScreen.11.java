import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends BaseCanvas implements GameData {
    private short[][] hitboxes = new short[4][4];
    public static String language = "";
    private byte state = -4;
    private short[][] objectData = new short[6][4];

    private short[][] cellStates = new short[6][4];
    private short cursorX, cursorY;
    private short bannerX;
    private short bannerY;
    private short[] animFrames2 = new short[17];
    public int frameCounter = 0;
    private short firstY = 0;
    public int pageIndex = 0;

    private short[][] itemPositions = new short[6][2];

    private byte animFrame2 = 0;

    private byte animTimer = 0;

    private Sprite[] sprites;
    private Sprite[] sprites2;
    private Sprite[] sprites3;

    private Sprite[] sprites4;
    private Image image;



    /**
     * Stores a position by id. Ids with no case are ignored. Repeated 4/5 and 6 calls fill
     * successive rows, so at most six of each fit before the array index overflows.
     */
    public void setParam(int id, int cellX, int cellY) {
        switch (id) {
            case 14:
                this.hitboxes[0][0] = (short) cellX;
                this.hitboxes[0][1] = (short) cellY;
                // Id 14 also seeds the first two slots of animFrames2 with the same point.
                this.animFrames2[0] = (short) cellX;
                this.animFrames2[1] = (short) cellY;
                break;
            case 15:
                this.hitboxes[1][0] = (short) cellX;
                this.hitboxes[1][1] = (short) cellY;
                break;
            case 1:
                this.hitboxes[2][0] = (short) cellX;
                this.hitboxes[2][1] = (short) cellY;
                break;
            case 2:
                this.cursorX = (short) cellX;
                this.cursorY = (short) cellY;
                break;
            case 3:
                this.hitboxes[3][0] = (short) cellX;
                this.hitboxes[3][1] = (short) cellY;
                break;
            case 4:
                // X beyond 240 is shifted back once, e.g. 300 becomes 60. Values above 480 stay
                // above 240.
                if (cellX > 240) {
                    cellX -= 240;
                }

                this.cellStates[this.animTimer][0] = (short) cellX;
                this.cellStates[this.animTimer][1] = (short) cellY;
                // New cellStates rows start with -1 in column 2; column 3 is 0 for id 4 and 2 for
                // id 5.
                this.cellStates[this.animTimer][2] = -1;
                this.cellStates[this.animTimer++][3] = 0;
                break;
            case 5:
                if (cellX > 240) {
                    cellX -= 240;
                }

                this.cellStates[this.animTimer][0] = (short) cellX;
                this.cellStates[this.animTimer][1] = (short) cellY;
                this.cellStates[this.animTimer][2] = -1;
                this.cellStates[this.animTimer++][3] = 2;
                break;
            case 6:
                // firstY keeps the Y of only the first item added by id 6.
                if (this.animFrame2 == 0) {
                    this.firstY = (short) cellY;
                }

                this.itemPositions[this.animFrame2][0] = (short) cellX;
                this.itemPositions[this.animFrame2][1] = (short) cellY;
                ++this.animFrame2;
                break;
            case 7:
                this.bannerX = (short) cellX;
                this.bannerY = (short) cellY;
                break;
            case 8:
                if (cellX > 240) {
                    cellX -= 240;
                }

                // Rows 2-5 of objectData are fixed slots, so a repeated id overwrites its row
                // rather than appending.
                this.objectData[2][0] = (short) cellX;
                this.objectData[2][1] = (short) cellY;
                this.objectData[2][2] = 0;
                this.objectData[2][3] = 1;
                break;
            case 9:
                if (cellX > 240) {
                    cellX -= 240;
                }

                this.objectData[3][0] = (short) cellX;
                this.objectData[3][1] = (short) cellY;
                this.objectData[3][2] = 2;
                this.objectData[3][3] = 1;
                break;
            case 10:
                if (cellX > 240) {
                    cellX -= 240;
                }

                this.objectData[4][0] = (short) cellX;
                this.objectData[4][1] = (short) cellY;
                this.objectData[4][2] = 0;
                this.objectData[4][3] = 0;
                break;
            case 11:
                if (cellX > 240) {
                    cellX -= 240;
                }

                this.objectData[5][0] = (short) cellX;
                this.objectData[5][1] = (short) cellY;
                this.objectData[5][2] = 2;
                this.objectData[5][3] = 0;
        }

    }

    private int scrollOffset = 0;

    public void drawWrappedText(Graphics g, int index, int shitUseless, int maxLinesToRender, int startY) {
        int maxWidth;
        int lineHeight = 15;
        int lineWidth = 6;
        // Italian and German text in state 34 wraps at 125 pixels instead of 190.
        if ((language == "ITALIAN" || language == "GERMAN" ) && state == 34) {
            maxWidth = 125;
        } else maxWidth = 190;
        if (state == 50)
            setFontSprites(sprites2);
        if (index == 138)
            setFontSprites(sprites3);
        String title = this.getText(index);
        // Capacity estimate at about 7 pixels per character plus slack, e.g. 300 chars at width
        // 190 gives 300*7/190+50 = 61, then 261 marks.
        int mlp = title.length() * 7 / maxWidth + 50;
        // From here maxLinesToRender is the offset of the last visible line, so the inclusive
        // loops still draw the requested count.
        maxLinesToRender--;
        int lastLine = -1;
        int spaceLineWidthTmp = 0;
        char[] wordsTmp = title.toCharArray();
        int length = title.length();
        int[] lineMarks = new int[mlp + 200];
        int[] lineLengths = new int[lineMarks.length - 1 + 200];
        // Mark -1 lets line 0 start at index 0 through lineMarks[i] + 1.
        lineMarks[0] = -1;
        this.resetTextState();

        int i;
        int curWidth;
        // Split the text into lines at spaces; '^' forces a line break
        for (i = 0; i < length; ++i) {
            curWidth = this.charWidth(wordsTmp[i]);
            // Spaces (32) and '^' (94) do not add to the word width.
            if (wordsTmp[i] != 32 && wordsTmp[i] != 94) {
                spaceLineWidthTmp += curWidth;
            }

            if (i == length - 1 || wordsTmp[i] == 32 || wordsTmp[i] == 94) {
                // A word goes to a new line when it would pass maxWidth; otherwise the separator
                // width joins the current line.
                if (lastLine == -1 || lineLengths[lastLine] + spaceLineWidthTmp + curWidth > maxWidth) {
                    ++lastLine;
                } else {
                    lineLengths[lastLine] += curWidth;
                }
                // Each word also reserves 10 pixels of spacing.
                lineLengths[lastLine] += spaceLineWidthTmp + 10;
                // On the last character the end index is i + 1 so that character is kept.
                // Otherwise the separator at i is left out of the substring.
                lineMarks[lastLine + 1] = i == length - 1 ? i + 1 : i;
                spaceLineWidthTmp = 0;
                if (wordsTmp[i] == 94) {
                    wordsTmp[i] = 32;
                    ++lastLine;
                }
            }
        }

        i = 0;
        StringBuffer lineBuffer = new StringBuffer(i);
        // Clamp the scroll to 0..lastLine-maxLinesToRender, e.g. 10 lines with last visible offset
        // 4 allow offsets 0..6. Short text always resets to 0.
        if (this.scrollOffset < 0) {
            this.scrollOffset = 0;
        }

        if (lastLine > maxLinesToRender) {
            if (this.scrollOffset >= lastLine - maxLinesToRender) {
                this.scrollOffset = lastLine - maxLinesToRender;
            }
        } else {
            this.scrollOffset = 0;
        }
        if (state == 50) {
            // State 50 draws one line more than other states.
            for (i = this.scrollOffset; i <= this.scrollOffset + maxLinesToRender + 1; ++i) {
                if (i < lastLine + 1 && i > -1) {
                    lineBuffer.setLength(0);
                    lineBuffer.insert(0, title.substring(lineMarks[i] + 1, lineMarks[i + 1]));
                    if (lineBuffer.length() > 0) {
                        // Every line starts in the main font, so a switch from the previous line
                        // never carries over.
                        setFontSprites(sprites);
                        // A leading '~' switches to the alternate font
                        if (lineBuffer.charAt(0) == 126) {
                            lineBuffer = lineBuffer.deleteCharAt(0);
                            setFontSprites(sprites2);
                        }

                        // A leading '`' (96) is dropped and has no other effect.
                        if (lineBuffer.charAt(0) == 96) {
                            lineBuffer = lineBuffer.deleteCharAt(0);
                        }

                        // This overrides any font picked from the '~' marker.
                        if (state == 50 || state == 40) {
                            setFontSprites(sprites2);
                        }
                        // '#' is replaced by the application version
                        if (state == 7 && lineBuffer.charAt(1) == 35) {
                            lineBuffer = lineBuffer.deleteCharAt(1);
                            lineBuffer.append(super.midlet.getAppProperty("MIDlet-Version"));
                        }
                        // Text 138 always uses the third font, whatever the markers say.
                        if (index == 138) {
                            setFontSprites(sprites3);
                        }
                        // Anchor 17 is HCENTER|TOP, so lines are centred on x = 126 and spaced 15
                        // pixels apart.
                        this.drawString(g, lineBuffer, 120 + lineWidth, startY + (i - this.scrollOffset) * lineHeight + 0, 17);
                    }
                }
            }
        } else {

            for (i = this.scrollOffset; i <= this.scrollOffset + maxLinesToRender; ++i) {
                if (i < lastLine + 1 && i > -1) {
                    lineBuffer.setLength(0);
                    lineBuffer.insert(0, title.substring(lineMarks[i] + 1, lineMarks[i + 1]));

                    if (lineBuffer.length() > 0) {
                        setFontSprites(sprites);
                        if (lineBuffer.charAt(0) == 126) {
                            lineBuffer = lineBuffer.deleteCharAt(0);
                            setFontSprites(sprites2);
                        }

                        if (lineBuffer.charAt(0) == 96) {
                            lineBuffer = lineBuffer.deleteCharAt(0);
                        }

                        if ((state == 50) || (state == 40)) {
                            setFontSprites(sprites2);
                        }
                        if (state == 7 && lineBuffer.charAt(1) == 35) {
                            lineBuffer = lineBuffer.deleteCharAt(1);
                            lineBuffer.append(super.midlet.getAppProperty("MIDlet-Version"));
                        }
                        if (index == 138) {
                            setFontSprites(sprites3);
                        }
                        this.drawString(g, lineBuffer, 120 + lineWidth, startY + (i - this.scrollOffset) * lineHeight + 0, 17);
                    }
                }
            }

        }

        // Exposes the last visible line offset for callers that page through the text.
        this.pageIndex = maxLinesToRender;
        // Texts 126 and 54, and state 50, show no scroll arrows.
        if ((index != 126 && index != 54) && state != 50) {
            if (this.scrollOffset < lastLine - maxLinesToRender) {
                // Arrows sit at y 195 in state 45 and at 255 otherwise.
                this.drawDownArrow(g, 124, this.state == 45 ? 195 : 255);
            }

            if (this.scrollOffset > 0) {
                this.drawUpArrow(g, 116, this.state == 45 ? 195 : 255);
            }
        }

    }

    /**
     * Five rows of width 10, 8, 6, 4 and 2 make a 10x5 triangle pointing down.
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
     * The same triangle with its base at y + 4, pointing up.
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
     * Vertical version: base column at x, tip at x + 4, pointing right.
     */
    private void drawLeftArrow(Graphics g, int x, int y) {
        g.setColor(0);
        BaseCanvas.drawLine(g, x, y, x, y + 9);
        BaseCanvas.drawLine(g, x + 1, y + 1, x + 1, y + 1 + 7);
        BaseCanvas.drawLine(g, x + 2, y + 2, x + 2, y + 2 + 5);
        BaseCanvas.drawLine(g, x + 3, y + 3, x + 3, y + 3 + 3);
        BaseCanvas.drawLine(g, x + 4, y + 4, x + 4, y + 4 + 1);
    }

    /**
     * Mirror of the left-side arrow: base column at x, tip at x - 4, pointing left.
     */
    private void drawRightArrow(Graphics g, int x, int y) {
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
