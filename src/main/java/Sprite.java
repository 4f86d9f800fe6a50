/*
 * Holds one animation frame's geometry, loaded by readFrame from a ten-short record, and draws
 * that rectangle of the image at an anchor point, moving the origin offset to match the flip bits
 * it passes to drawRegion.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {

    public Image image;
    public short originX;
    public short originY;
    public short width;
    public short height;
    public short glyphChar;
    public short auxB;
    public short auxC;
    public short auxD;
    public short sourceX;
    public short sourceY;

    public Sprite(Image image) {
        this.image = image;
    }

    /**
     * Record layout is origin x and y, source x and y, width, height, then four further shorts, so
     * d needs at least ten entries.
     */
    public void readFrame(short[] d) {
        originX = d[0];
        originY = d[1];
        sourceX = d[2];
        sourceY = d[3];
        width = d[4];
        height = d[5];
        glyphChar = d[6];
        auxB = d[7];
        auxC = d[8];
        auxD = d[9];
    }

    public void drawFrame(Graphics g, int x, int y, int transform) {
        // When a flip bit is set, the frame's far edge becomes its origin: originX -3, width 10
        // and bit 2 give px = x - 7.
        int px = x + ((transform & 2) == 0 ? originX : -(originX + width));
        int py = y + ((transform & 1) == 0 ? originY : -(originY + height));
        if (width > 0 && height > 0) {
            g.drawRegion(image, sourceX, sourceY, width, height, transform, px, py, Graphics.TOP | Graphics.LEFT);
        }
    }
}
