package unnamed;

import javax.microedition.lcdui.Image;

/**
 * A decoded image ready to draw, with its size and whether it was reduced to fit.
 */
public final class Thumbnail {
    public final Image image;
    private final int width;
    private final int height;
    private final boolean downScaled;

    /**
     * Width and height are stored as given; they are not read back from the image.
     */
    public Thumbnail(Image image, int width, int height, boolean downScaled) {
        this.image = image;
        this.width = width;
        this.height = height;
        this.downScaled = downScaled;
    }

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }

    /**
     * True when the source image was bigger than the box it was made for.
     */
    public final boolean isDownScaled() {
        return downScaled;
    }
}
