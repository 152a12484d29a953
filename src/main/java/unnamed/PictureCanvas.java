/*
 * Shows a picture from a byte array as a scaled thumbnail that the user can pan and zoom,
 * optionally drawn rotated 90 degrees to use the screen sideways. The constructor and changeZoom
 * both build the page with ThumbnailGenerator.createThumbnailScaled, raising the zoom value after
 * each failed attempt. paint then centers or clamps the pan offsets against the drawing clip and
 * hands the page to the Content renderer. Commands and keys only change the zoom or the offsets
 * and request a repaint, leaving all clamping to paint.
 */
package unnamed;

import com.ralvavex.j2me.gui.MainMidlet;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class PictureCanvas extends Canvas implements CommandListener {
    private final ReaderScreen returnScreen;
    private final MainMidlet midlet;
    /**
     * Drawing helper whose graphics target is reset on every paint, so in full-screen mode it
     * draws into the offscreen buffer.
     */
    private Content renderer;
    public ThumbnailGenerator thumbnails;
    /**
     * Raw picture data, kept so that every zoom change can rebuild the page from it.
     */
    public byte[] content;
    /**
     * Thumbnail at the current zoom; stays null if every attempt in the constructor fails.
     */
    private Thumbnail page;
    /**
     * Pan offsets of the page's top-left corner inside the clip, in pixels; larger values move the
     * page right or down.
     */
    private int offsetX;
    private int offsetY;
    /**
     * Scale step passed to the thumbnail generator; the zoom-in command and keys lower it, and
     * zooming out raises it.
     */
    private int zoom;
    /**
     * Copied from the settings once at construction; paint uses this copy while keyPressed reads
     * the setting afresh.
     */
    private boolean fullScreen;
    private Command zoomInCommand;
    private Command zoomOutCommand;
    private Command backCommand;
    
    public PictureCanvas(final MainMidlet midlet, final ReaderScreen returnScreen, final byte[] array) {
        this.thumbnails = new ThumbnailGenerator();
        // The (#) and (*) suffixes match the keys KEY_POUND and KEY_STAR, which keyPressed handles
        // the same way.
        this.zoomInCommand = new Command(new StringBuffer(String.valueOf(Resources.getString(72))).append(" (#)").toString(), Command.ITEM, 1);
        this.zoomOutCommand = new Command(new StringBuffer(String.valueOf(Resources.getString(73))).append(" (*)").toString(), Command.ITEM, 2);
        this.backCommand = new Command(Resources.getString(3), Command.BACK, 5);
        this.midlet = midlet;
        this.returnScreen = returnScreen;
        this.content = array;
        this.renderer = new Content(midlet.getReaderSettings());
        this.fullScreen = this.midlet.settings.fullScreen;
        this.setFullScreenMode(this.fullScreen);
        this.offsetX = 0;
        this.offsetY = 0;
        this.zoom = 1;
        this.addCommand(this.zoomInCommand);
        this.addCommand(this.zoomOutCommand);
        this.addCommand(this.backCommand);
        this.setCommandListener(this);
        boolean b = false;
        int n = 0;
        // on failure retry up to three times with a coarser zoom level
        while (!b && n < 3) {
            try {
                this.page = this.thumbnails.createThumbnailScaled(this.content, this.zoom);
                b = true;
            }
            catch (Throwable t) {
                ++this.zoom;
            }
            // Attempts use zoom 1, 2 and 3; if all three throw, zoom is left at 4 and page stays
            // null.
            ++n;
        }
    }
    
    public final void paint(final Graphics g) {
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());
        Graphics graphics = g;
        Image image = null;
        if (this.fullScreen) {
            // draw into an offscreen image that is rotated onto the screen afterwards
            image = Image.createImage(this.getHeight(), this.getWidth());
            graphics = image.getGraphics();
        }
        // Without a page there is nothing to draw, so control goes back to the reader screen and
        // only the white fill is painted.
        if (this.page == null) {
            this.midlet.showScreen(this.returnScreen);
        }
        else {
            this.renderer.graphics = graphics;
            // In full-screen mode this is the clip of the offscreen image, so width and height are
            // the screen's height and width swapped.
            final int clipWidth = graphics.getClipWidth();
            final int clipHeight = graphics.getClipHeight();
            // Centering runs before the clamp, so on an axis where the page fits, any pan along
            // that axis is replaced by the centered offset.
            this.centerPage(clipWidth, clipHeight);
            // For example, a 400-pixel-wide page in a 240-pixel clip keeps offsetX between -160
            // and 0.
            this.offsetX = checkPageBoundary(clipWidth, this.page.getWidth(), this.offsetX);
            this.offsetY = checkPageBoundary(clipHeight, this.page.getHeight(), this.offsetY);
            this.renderer.drawImage(this.page, this.offsetX, this.offsetY);
        }
        if (this.fullScreen) {
            final Sprite sprite = new Sprite(image);
            // Rotating about (w/2, w/2) moves the h-by-w buffer
            // exactly onto the w-by-h screen. For example, on a 240x320 screen the buffer corner
            // (0,0) lands at (240,0).
            sprite.defineReferencePixel(this.getWidth() >>> 1, this.getWidth() >>> 1);
            sprite.setTransform(Sprite.TRANS_ROT90);
            sprite.paint(g);
        }
    }
    
    /**
     * Centers the page on each axis where the clip is at least as large, e.g. clip 240 and page
     * 100 give offset 70; other axes keep their offset for checkPageBoundary.
     */
    private void centerPage(final int n, final int n2) {
        final int width = this.page.getWidth();
        if (n >= width) {
            this.offsetX = n - width >> 1;
        }
        final int height = this.page.getHeight();
        if (n2 >= height) {
            this.offsetY = n2 - height >> 1;
        }
    }
    
    /**
     * Clamps offset n3 for a page of size n2 in a clip of size n. A larger page must have its
     * offset between n - n2 and 0, so no gap shows at either edge; a page that fits must have its
     * offset between 0 and n - n2, so it stays whole. With n = 240 and n2 = 100, an offset of 170
     * becomes 140.
     */
    private static int checkPageBoundary(final int n, final int n2, final int n3) {
        int n4;
        if (n < n2) {
            if (n3 > 0) {
                n4 = 0;
            }
            else {
                n4 = n3;
                if (n3 < n - n2) {
                    n4 = n - n2;
                }
            }
        }
        else if (n3 < 0) {
            n4 = 0;
        }
        else {
            n4 = n3;
            if (n3 > n - n2) {
                n4 = n - n2;
            }
        }
        return n4;
    }
    
    /**
     * Steps the zoom by one, true meaning zoom in (a lower value), and rebuilds the page. Stepping
     * below 1 or above 10 only resets the value to that limit and returns without rebuilding.
     */
    private void changeZoom(final boolean b) {
        if (b) {
            --this.zoom;
        }
        else {
            ++this.zoom;
        }
        if (this.zoom < 1) {
            this.zoom = 1;
            return;
        }
        if (this.zoom > 10) {
            this.zoom = 10;
            return;
        }
        boolean b2 = false;
        int n = 0;
        // Same retry as in the constructor: each failure raises zoom once more for the next
        // attempt, and the previous page stays in place until one succeeds.
        while (!b2 && n < 3) {
            try {
                this.page = this.thumbnails.createThumbnailScaled(this.content, this.zoom);
                b2 = true;
            }
            catch (Throwable t) {
                ++this.zoom;
            }
            ++n;
        }
        // After three failures an error alert stays up until dismissed, and then the display
        // returns to this canvas.
        if (!b2) {
            final Alert current = new Alert(new StringBuffer(String.valueOf(Resources.getString(15))).append(":").toString(), Resources.getString(74), null, AlertType.ERROR);
            current.setTimeout(Alert.FOREVER);
            Display.getDisplay(this.midlet).setCurrent(current, this);
        }
    }
    
    /**
     * Zoom commands rebuild the page and repaint; Back hands the display to the reader screen; any
     * other command is ignored.
     */
    public final void commandAction(final Command command, final Displayable displayable) {
        if (command == this.zoomInCommand) {
            this.changeZoom(true);
            this.repaint();
            return;
        }
        if (command == this.zoomOutCommand) {
            this.changeZoom(false);
            this.repaint();
            return;
        }
        if (command == this.backCommand) {
            this.midlet.showScreen(this.returnScreen);
        }
    }
    
    /**
     * Pound and star match the zoom commands; other keys go through game actions, where FIRE also
     * zooms in and the arrows pan by 10 pixels. Offsets are not clamped here; the repaint at the
     * end lets paint clamp them.
     */
    public final void keyPressed(final int n) {
        switch (n) {
            case Canvas.KEY_POUND: {
                this.changeZoom(true);
                break;
            }
            case Canvas.KEY_STAR: {
                this.changeZoom(false);
                break;
            }
            default: {
                int gameAction = this.getGameAction(n);
                // map directions to the rotated full screen view
                if (this.midlet.settings.fullScreen) {
                    // Each direction is turned a quarter turn, matching the TRANS_ROT90 drawing in
                    // paint.
                    switch (gameAction) {
                        case Canvas.UP: {
                            gameAction = Canvas.LEFT;
                            break;
                        }
                        case Canvas.LEFT: {
                            gameAction = Canvas.DOWN;
                            break;
                        }
                        case Canvas.RIGHT: {
                            gameAction = Canvas.UP;
                            break;
                        }
                        case Canvas.DOWN: {
                            gameAction = Canvas.RIGHT;
                            break;
                        }
                    }
                }
                switch (gameAction) {
                    case Canvas.FIRE: {
                        this.changeZoom(true);
                        break;
                    }
                    case Canvas.LEFT: {
                        // Raising offsetX moves the page right, so more of its left side comes
                        // into view.
                        this.offsetX += 10;
                        break;
                    }
                    case Canvas.DOWN: {
                        this.offsetY -= 10;
                        break;
                    }
                    case Canvas.UP: {
                        this.offsetY += 10;
                        break;
                    }
                    case Canvas.RIGHT: {
                        this.offsetX -= 10;
                        break;
                    }
                }
                break;
            }
        }
        this.repaint();
    }
    
}
