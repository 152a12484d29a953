/*
 * Stand-in for MicroEmulator 2.0.4's javax.microedition.lcdui.game.Sprite (the emulator that runs the
 * MIDlet; it comes first on the class path and replaces the emulator's class). The emulator's
 * setTransform moves the sprite by a wrongly turned reference pixel and keeps the frame's
 * unturned width and height, so a page drawn off-screen and turned with TRANS_ROT90 onto a 176x220
 * screen (the reader and the picture viewer in full screen) lands 46 pixels too high: its first
 * line is cut off and the bottom of the screen is never painted. This one does what MIDP 2.0 says:
 * a transform turns the frame about the reference pixel, which stays where it is on the screen.
 * Only the members the program calls are here; the sprite has one frame, the whole image.
 */
package javax.microedition.lcdui.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite extends Layer {
    public static final int TRANS_ROT90 = 5;

    private Image image;
    private int refX;
    private int refY;
    private int transform;

    public Sprite(Image image) {
        super(0, 0, image.getWidth(), image.getHeight(), true);
        this.image = image;
    }

    public void defineReferencePixel(int x, int y) {
        refX = x;
        refY = y;
    }

    public void setRefPixelPosition(int x, int y) {
        setPosition(x - turned(refX, refY, true), y - turned(refX, refY, false));
    }

    /**
     * Any int is taken here, unlike MIDP, which throws IllegalArgumentException for a value that
     * is not one of the eight TRANS_ constants.
     */
    public void setTransform(int transform) {
        int x = getX() + turned(refX, refY, true);
        int y = getY() + turned(refX, refY, false);
        this.transform = transform;
        boolean swap = (transform & 4) != 0;
        setSize(swap ? image.getHeight() : image.getWidth(), swap ? image.getWidth() : image.getHeight());
        setRefPixelPosition(x, y);
    }

    public final void paint(Graphics g) {
        if (isVisible()) {
            g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, getX(), getY(), Graphics.TOP | Graphics.LEFT);
        }
    }

    /** Where the frame's pixel (x, y) lands in the turned frame (TRANS_ bits: 2 mirrors x, 1 mirrors y, 4 swaps the axes). */
    private int turned(int x, int y, boolean wantX) {
        if ((transform & 2) != 0) {
            x = image.getWidth() - 1 - x;
        }
        if ((transform & 1) != 0) {
            y = image.getHeight() - 1 - y;
        }
        return ((transform & 4) != 0) == wantX ? y : x;
    }
}
