package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Builds reduced images that fit a maximum size. A Point's left is the width and its top is the
 * height.
 */
public final class ThumbnailGenerator {

    /**
     * Create a thumbnail of the given image that fits in the given maximum
     * size. Returns null if the maximum size is empty or the image cannot be
     * decoded.
     */
    public final Thumbnail createThumbnailOfSize(final byte bytes[],
            final Point myMax) throws OutOfMemoryError {
        if (myMax.top <= 0 || myMax.left <= 0) {
            return null;
        }

        // Read the image informations
        Image img = null;

        final Point mySize = new Point();
        // Type 1 is decoded by ImageHeaders straight at the maximum size. Types 2 and 3 go through
        // the platform decoder, and any other type yields null.
        final int imageType = ImageHeaders.readImageSize(bytes, mySize);
        boolean downScale;

        // Tells whether the image is bigger than the maximum size
        downScale = (mySize.top > myMax.top || mySize.left > myMax.left)
                && mySize.top > 3;

        // downScale is true only when the image exceeds the maximum and is more than 3 px high.
        if (imageType != 2 && imageType != 3) {

            // Decode the pixels directly at the maximum size
            int[] pixels;

            if (imageType == 1) {
                pixels = ImageHeaders.decodePixels(bytes, myMax);
                img = Image.createRGBImage(pixels, myMax.left, myMax.top, true);
            }
        } else {

            // Strip the comments before decoding
            if (imageType == 2) {
                ImageHeaders.stripComments(bytes);
            }

            // A platform decode failure gives null rather than an exception.
            try {
                img = Image.createImage(bytes, 0, bytes.length);
            } catch (RuntimeException ex) {
                return null;
            }

            final int imgHeight = img.getHeight();
            final int imgWidth = img.getWidth();

            // Reduce the size by keeping one pixel out of deltaXY in both
            // directions
            final int xFactor = (imgWidth - 1) / myMax.left;
            final int yFactor = (imgHeight - 1) / myMax.top;
            final int deltaXY = (xFactor >= 0 && yFactor >= 0) ? (xFactor > yFactor ? xFactor + 1
                    : yFactor + 1)
                    : 1;
            if (deltaXY > 1) {
                int nw = imgWidth + 3 & ~3;
                int[] oData = new int[nw * imgHeight];
                img.getRGB(oData, 0, nw, 0, 0, imgWidth, imgHeight);

                nw = (imgWidth / deltaXY);
                int nh = (imgHeight / deltaXY);

                // The result is never smaller than 1 x 1.
                nw = (nw > 0) ? nw : 1;
                nh = (nh > 0) ? nh : 1;
                int[] nData = new int[nw * nh];
                for (int i = 0; i < nh; i++) {
                    int oIndex = i * deltaXY;
                    // Source row i * deltaXY starts at that row times the stride.
                    oIndex *= oData.length / imgHeight;
                    int nIndex = i * nw;
                    for (int j = 0; j < nw; j++) {
                        nData[nIndex + j] = oData[oIndex + j * deltaXY];
                    }
                }

                img = Image.createRGBImage(nData, nw, nh, true);
            }
        }

        // Return the resulting thumbnail (can be null)
        return (img != null) ? new Thumbnail(img, img.getWidth(), img
                .getHeight(), downScale) : null;
    }

    /**
     * Creates a thumbnail of the given image. When 'thumbnailSize' is greater
     * than 1, the maximum size is the image size divided by
     * (thumbnailSize - 1).
     */
    public final Thumbnail createThumbnailScaled(final byte[] bytes,
            final int thumbnailSize) {
        Thumbnail result;

        // Do not compute thumbnail if null sizes are given
        if (thumbnailSize < 1) {
            return null;
        }

        // Grabs the current size of the image
        Point myMaxSize = new Point();
        ImageHeaders.readImageSize(bytes, myMaxSize);

        // Apply the scale factor
        if (thumbnailSize > 1) {
            // Size 1 keeps the full image size. Otherwise, for example, 300 wide with
            // thumbnailSize 3 gives 299 / 2 = 149.
            myMaxSize = new Point(
                    (myMaxSize.left - 1) / (thumbnailSize - 1),
                    (myMaxSize.top - 1) / (thumbnailSize - 1));
        } 
        
        // Clip in case of values too small
        if (myMaxSize.left <= 0) {
            myMaxSize.left = 1;
        }
        
        if (myMaxSize.top <= 0) {
            myMaxSize.top = 1;
        }
        
        // Now create a thumbnail out of the given size
        result = createThumbnailOfSize(bytes, myMaxSize);
        return result;
    }

    public final ContentProvider open() {
        return null;
    }
}
