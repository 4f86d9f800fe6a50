/*
 * Renders a scrolling tile map through an offscreen image the size of the view, used as a wrapping
 * ring buffer in which world pixel (x, y) is stored at buffer position (x mod tileWidth, y mod
 * tileHeight). Each paint first runs refreshBuffer, which redraws only the strips uncovered since
 * the last painted scroll position, then paintWrapped copies the buffer to the screen in up to
 * four pieces to undo the wrap. configure builds the map and the cell lookup tables and must run
 * before setTile, and each setTile makes the next paint redraw the whole buffer.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TiledBackground {

    private final boolean buffered;
    /**
     * Size of the offscreen buffer and of the visible area it covers, in pixels, not the size of a
     * map cell.
     */
    private final int tileWidth;
    private final int tileHeight;

    private int scrollX;
    private int scrollY;
    private Image buffer;
    private Graphics bufferGraphics;
    /**
     * Scroll position that the buffer contents currently match, compared with scrollX and scrollY
     * to find newly uncovered strips.
     */
    private int lastScrollX;
    private int lastScrollY;
    private boolean pendingInit;

    private int mapWidth;
    private int mapHeight;
    /**
     * Row-major map with mapWidth cells per row, each entry packed as noted in drawTileRegion.
     */
    private short[] tiles;
    private char[] spareChars;

    /**
     * When true, no source image or lookup tables are kept and drawTileRegion draws nothing.
     */
    private final boolean dropSource;
    private Image sourceImage;
    private char[] sourceXs;
    private char[] sourceYs;
    private int cellWidth;
    private int cellHeight;

    private boolean[] flags;
    private boolean disabled;

    public static TiledBackground create(int tileWidth, int tileHeight) {
        return new TiledBackground(true, false, tileWidth, tileHeight);
    }

    private TiledBackground(boolean buffered, boolean dropSource, int tileWidth, int tileHeight) {
        this.buffered = buffered;
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
        if (buffered && buffer == null) {
            buffer = Image.createImage(tileWidth, tileHeight);
            bufferGraphics = buffer.getGraphics();
        }
        this.dropSource = dropSource;
    }

    public void setScroll(int x, int y) {
        scrollX = x;
        scrollY = y;
    }

    public void paint(Graphics g) {
        if (buffered) {
            paintBuffered(g);
        }
    }

    private void paintBuffered(Graphics g) {
        refreshBuffer();
        paintWrapped(g);
    }

    private void paintWrapped(Graphics g) {
        // Buffer position of the view's top-left corner: tileWidth 176 and scrollX 180 give mx 4,
        // so buffer columns 4..175 go to screen x 0..171 and columns 0..3 follow at 172.
        int mx = scrollX % tileWidth;
        int my = scrollY % tileHeight;
        if (mx == 0) {
            if (my == 0) {
                BaseCanvas.drawImageRegion(buffer, 0, 0, tileWidth, tileHeight, g, 0, 0);
            } else {
                int h1 = tileHeight - my;
                BaseCanvas.drawImageRegion(buffer, 0, my, tileWidth, h1, g, 0, 0);
                BaseCanvas.drawImageRegion(buffer, 0, 0, tileWidth, my, g, 0, h1);
            }
        } else if (my == 0) {
            int w1 = tileWidth - mx;
            BaseCanvas.drawImageRegion(buffer, mx, 0, w1, tileHeight, g, 0, 0);
            BaseCanvas.drawImageRegion(buffer, 0, 0, mx, tileHeight, g, w1, 0);
        } else {
            int h1 = tileHeight - my;
            int w1 = tileWidth - mx;
            BaseCanvas.drawImageRegion(buffer, mx, my, w1, h1, g, 0, 0);
            BaseCanvas.drawImageRegion(buffer, 0, my, mx, h1, g, w1, 0);
            BaseCanvas.drawImageRegion(buffer, mx, 0, w1, my, g, 0, h1);
            BaseCanvas.drawImageRegion(buffer, 0, 0, mx, my, g, w1, h1);
        }
    }

    private void refreshBuffer() {
        if (pendingInit) {
            pendingInit = false;
            // Placing the last position a full view away makes both deltas reach the buffer size,
            // so the whole buffer is redrawn.
            lastScrollX = scrollX - tileWidth;
            lastScrollY = scrollY - tileHeight;
        }
        if (lastScrollX == scrollX && lastScrollY == scrollY) {
            return;
        }
        int vx = scrollX;
        // Width of the uncovered vertical strip, capped at the view: scrolling right by 10 with
        // tileWidth 176 gives vw 10 and vx = scrollX + 166, the right edge, while scrolling left
        // keeps vx at scrollX.
        int vw = Math.min(tileWidth, Math.abs(lastScrollX - scrollX));
        if (lastScrollX < scrollX) {
            vx += tileWidth - vw;
        }
        lastScrollX = scrollX;
        int vy = scrollY;
        int vh = Math.min(tileHeight, Math.abs(lastScrollY - scrollY));
        if (lastScrollY < scrollY) {
            vy += tileHeight - vh;
        }
        lastScrollY = scrollY;
        if (vw == tileWidth && vh == tileHeight) {
            fillRegion(scrollX, scrollY, vw, vh);
        } else {
            if (vw > 0) {
                fillRegion(vx, scrollY, vw, tileHeight);
            }
            if (vh > 0) {
                fillRegion(scrollX, vy, tileWidth, vh);
            }
        }
    }

    private void fillRegion(int dx, int dy, int w, int h) {
        // Places the world rectangle in the ring buffer and splits it where it crosses the
        // buffer's right or bottom edge: dx 170, w 10, tileWidth 176 give overflowX 4, so world
        // 170..175 lands at buffer 170 and world 176..179 wraps to buffer 0.
        int mx = dx % tileWidth;
        int my = dy % tileHeight;
        int overflowX = mx + w - tileWidth;
        int overflowY = my + h - tileHeight;
        if (overflowX <= 0) {
            if (overflowY <= 0) {
                drawSection(bufferGraphics, dx, dy, mx, my, w, h);
            } else {
                int h1 = h - overflowY;
                drawSection(bufferGraphics, dx, dy, mx, my, w, h1);
                drawSection(bufferGraphics, dx, dy + h1, mx, 0, w, overflowY);
            }
        } else {
            int w1 = w - overflowX;
            if (overflowY <= 0) {
                drawSection(bufferGraphics, dx, dy, mx, my, w1, h);
                drawSection(bufferGraphics, dx + w1, dy, 0, my, overflowX, h);
            } else {
                int h1 = h - overflowY;
                drawSection(bufferGraphics, dx, dy, mx, my, w1, h1);
                drawSection(bufferGraphics, dx, dy + h1, mx, 0, w1, overflowY);
                drawSection(bufferGraphics, dx + w1, dy + h1, 0, 0, overflowX, overflowY);
                drawSection(bufferGraphics, dx + w1, dy, 0, my, overflowX, h1);
            }
        }
    }

    private void drawSection(Graphics g, int dx, int dy, int sx, int sy, int w, int h) {
        // Nothing is drawn before configure or after release, because tiles is null then.
        if (!disabled && tiles != null) {
            drawTileRegion(g, dx, dy, sx, sy, w, h);
        }
    }

    private void drawTileRegion(Graphics g, int dx, int dy, int sx, int sy, int w, int h) {
        // Walks the cells covering the world rectangle from bottom-right to top-left; nx and ny
        // are the column and row spans minus one, and ptrIdx starts at the bottom-right cell.
        int lastCol = (dx + w - 1) / cellWidth;
        int nx = lastCol - dx / cellWidth;
        int lastRow = (dy + h - 1) / cellHeight;
        int ptrIdx = lastCol + lastRow * mapWidth;
        int ny = lastRow - dy / cellHeight;
        int clipX = dx % cellWidth;
        int clipY = dy % cellHeight;
        int cxLeft = clipX;
        // Pixels of the last column's cell beyond the right edge, made non-negative: cellWidth 16,
        // clipX 5 and w 20 give -25 % 16 = -9, plus 16 is 7, since that cell ends at 32 and the
        // region at 25.
        int cxRight = -(clipX + w) % cellWidth;
        if (cxRight < 0) {
            cxRight += cellWidth;
        }
        int cyTop = clipY;
        int cyBottom = -(clipY + h) % cellHeight;
        if (cyBottom < 0) {
            cyBottom += cellHeight;
        }
        int destX = (sx - clipX) + cellWidth * nx;
        int destY = (sy - clipY) + cellHeight * ny;
        int ty = ny;
        while (ty >= 0) {
            int tx = nx;
            while (tx >= 0) {
                // upper 4 bits: transform, lower 12 bits: 1-based cell index (0 = empty)
                int tile = tiles[ptrIdx--];
                int tileTransform = tile >> 12;
                int idx = tile & 0xFFF;
                if (idx > 0) {
                    idx--;
                    int clipL = 0;
                    int clipT = 0;
                    int clipR = 0;
                    int clipBtm = 0;
                    // Only the outermost cells of the walk are trimmed; inner cells are drawn
                    // whole.
                    if (tx == 0) {
                        clipL = cxLeft;
                    }
                    if (tx == nx) {
                        clipR = cxRight;
                    }
                    if (ty == 0) {
                        clipT = cyTop;
                    }
                    if (ty == ny) {
                        clipBtm = cyBottom;
                    }
                    int finalClipL = clipL;
                    // A horizontal flip mirrors the cell, so the part trimmed at the screen's left
                    // comes from the source's right; the destination still shifts by the unswapped
                    // clipL.
                    if ((tileTransform & 2) != 0) {
                        finalClipL = clipR;
                        clipR = clipL;
                    }
                    int finalClipT = clipT;
                    if ((tileTransform & 1) != 0) {
                        finalClipT = clipBtm;
                        clipBtm = clipT;
                    }
                    if (!dropSource) {
                        g.drawRegion(sourceImage, sourceXs[idx] + finalClipL, sourceYs[idx] + finalClipT,
                                cellWidth - finalClipL - clipR, cellHeight - finalClipT - clipBtm,
                                tileTransform, destX + clipL, destY + clipT, Graphics.TOP | Graphics.LEFT);
                    }
                }
                destX -= cellWidth;
                tx--;
            }
            // The inner loop stepped back nx + 1 entries, so this returns to the last column one
            // map row higher.
            ptrIdx += 1 + nx - mapWidth;
            destX += cellWidth * (nx + 1);
            destY -= cellHeight;
            ty--;
        }
    }

    public void configure(int mW, int mH, Image image, int cw, int ch) {
        release();
        mapWidth = mW;
        mapHeight = mH;
        tiles = new short[mW * mH];
        spareChars = new char[0];
        cellWidth = cw;
        cellHeight = ch;
        int iw = image.getWidth();
        int ih = image.getHeight();
        // Cells are numbered row-major across the image: a 64x32 image with 16x16 cells gives 8
        // cells, and index 5 maps to source (16, 16), which tiles refers to as value 6.
        int count = iw / cellWidth * (ih / cellHeight);
        int maxSrcX = iw - cellWidth;
        int maxSrcY = ih - cellHeight;
        if (!dropSource) {
            sourceImage = image;
            sourceXs = new char[count];
            sourceYs = new char[count];
            int idx = 0;
            for (int srcY = 0; srcY <= maxSrcY; srcY += cellHeight) {
                for (int srcX = 0; srcX <= maxSrcX; srcX += cellWidth) {
                    sourceXs[idx] = (char) srcX;
                    sourceYs[idx] = (char) srcY;
                    idx++;
                }
            }
        }
        flags = new boolean[0];
    }

    public void release() {
        tiles = null;
        if (!dropSource) {
            sourceImage = null;
            sourceXs = null;
            sourceYs = null;
        }
        flags = null;
    }

    public void setTile(int mx, int my, int tile) {
        // Needs configure first, since tiles is null otherwise; the flag forces a full redraw
        // because the buffer does not record which cell changed.
        tiles[my * mapWidth + mx] = (short) tile;
        pendingInit = true;
    }
}
