/*
 * Draws one book row in one of three layouts chosen by displayMode. Mode 0 shows an icon and
 * title, and mode 1 adds a size and a progress bar below. Any other mode shows a detail view with
 * a cover, title, type label, size and progress bar. getMinContentHeight matches each layout's
 * text lines. In the detail view the cover is requested from the book once through a
 * ThumbnailGenerator and cached; when none comes back, a type icon from pickIcon takes its place.
 * Open and delete are added on top of the shared commands, with open as the default.
 */
package unnamed;

import com.ralvavex.j2me.gui.MainMidlet;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BookListItem extends BaseItem {
    /**
     * Height in pixels of the progress bar, which is centered vertically in a small-font line.
     */
    private static int barHeight=4;
    private Image errorIcon;
    private Image bookIcon;
    private Image newsIcon;
    private Image docIcon;
    private Image dictIcon;
    private Image cachedImage;
    private boolean imageLoaded;
    private boolean usingDefaultImage;
    private Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN,Font.SIZE_SMALL);
    private Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_BOLD,Font.SIZE_SMALL);

    public BookListItem(Navigator owner, BookRecord book, int renderMode, boolean highlighted, Navigator handler) {
        super(book, owner, renderMode, handler, highlighted);
        errorIcon = Resources.loadImage("bookerror.png");
        bookIcon = Resources.loadImage("book.png");
        newsIcon = Resources.loadImage("enews.png");
        docIcon = Resources.loadImage("edoc.png");
        dictIcon = Resources.loadImage("dictionary.png");
        cachedImage = null;
        imageLoaded = false;
        usingDefaultImage = false;
        addCommand(super.owner.openCommand);
        addCommand(super.owner.deleteCommand);
        setDefaultCommand(super.owner.openCommand);
        setItemCommandListener(this);
    }

    public final int getMinContentHeight() {
        // Mode 0 uses the taller of the bold line and the book icon. Mode 1 uses bold plus one
        // small line, and any other mode uses bold plus two small lines. For example, bold 16 and
        // small 14 give 44 for the detail view.
        if (super.displayMode == 0)	{
            return Math.max(boldFont.getHeight(), bookIcon.getHeight());
        }
        if (super.displayMode == 1) {
            return boldFont.getHeight() + smallFont.getHeight();
        } else {
            return boldFont.getHeight() + (smallFont.getHeight() << 1);
        }
    }

    public final void paintContent(Graphics g, int x) {
        // Modes 0 and 1 share the icon-and-title drawing; paintSummary adds the second line only
        // in mode 1.
        if (super.displayMode != 2) {
            paintCover(g);
            paintSummary(g, x);
            return;
        } else {
            paintDetail(g, x);
            return;
        }
    }

    private void paintDetail(Graphics g, int w) {
        // The cover box is as tall as the three text lines less one pixel, and its width is 5/6 of
        // that. With small 14 and bold 16 the height is 43 and coverWidth is 215/6 = 35.
        int height = (smallFont.getHeight() << 1) + boldFont.getHeight() - 1;
        int coverWidth = height * 5 / 6;
        BookRecord book = getBook();
        ThumbnailGenerator renderer = new ThumbnailGenerator();
        // imageLoaded makes the thumbnail load run once even when it returns nothing, so a missing
        // cover is not requested again on every paint.
        if (cachedImage == null && !imageLoaded) {
            // The requested size leaves a one-pixel margin inside the border on each side.
            Thumbnail thumb = (Thumbnail)book.loadPage(renderer, new Point(coverWidth - 2, height - 2));
            cachedImage = thumb != null ? thumb.image : null;
            imageLoaded = true;
        }
        // Once the icon is stored in cachedImage it stays, so usingDefaultImage remains true for
        // later paints.
        if (cachedImage == null) {
            cachedImage = pickIcon(book);
            usingDefaultImage = true;
        }

        int imgW = cachedImage != null ? cachedImage.getWidth() : 0;
        int imgH = cachedImage != null ? cachedImage.getHeight() : 0;
        int centerX = coverWidth - imgW >> 1;
        int drawW, drawH, drawY;

        // Icons, and images whose width*3>>2 exceeds their height, get the full cover box placed a
        // third of the way down. Other images get a box of their own size, centered vertically.
        // For example, a 40x30 image gives 120>>2 = 30, which is not above 30, so it uses its own
        // size.
        if (usingDefaultImage || imgW * 3 >> 2 > imgH) {
            drawW = coverWidth;
            drawH = height - 1;
            drawY = (height - imgH) / 3;
        } else {
            drawW = imgW;
            drawH = imgH;
            drawY = height - imgH >> 1;
        }

        // Clear and draw cover area
        int oldColor = g.getColor();
        g.setColor(0xffffff);
        // These offsets center the drawn box in the coverWidth by height area. The fill is inset
        // one pixel so the border drawn after it stays visible.
        int clearX = coverWidth - drawW >> 1;
        int clearY = height - drawH >> 1;
        g.fillRect(2 + clearX, 1 + clearY, drawW - 2, drawH - 2);
        if (cachedImage != null) {
            // centerX centers the image by its own width, whatever the box size is.
            g.drawImage(cachedImage, 1 + centerX, drawY, Graphics.TOP | Graphics.LEFT);
        }

        // Draw border around cover
        g.setColor(0x555555);
        g.drawRect(1 + clearX, clearY, drawW, drawH);
        g.setColor(oldColor);

        // Draw title and details
        g.setColor(MainMidlet.accentColor);
        Font savedFont = g.getFont();
        g.setFont(boldFont);
        // The title is trimmed to the width right of the cover.
        g.drawString(fitTitle(book, w - coverWidth - 6), coverWidth + 3, 0, Graphics.TOP | Graphics.LEFT);
        g.setFont(smallFont);
        g.drawString(typeLabel(book), coverWidth + 3, boldFont.getHeight(), Graphics.TOP | Graphics.LEFT);
        // The size is shown in whole kilobytes by shifting off 10 bits, so 1536 bytes shows as 1
        // KB.
        String kbStr = new StringBuffer(String.valueOf(book.length >> 10)).append(" KB").toString();
        // The size ends 3px from the right edge.
        g.drawString(kbStr, w - 3, boldFont.getHeight(), Graphics.TOP | Graphics.RIGHT);

        // The bar spans a quarter of the width to the right of the cover, less margins.
        int progW = w - coverWidth - 6;
        paintProgressBar(book, g, coverWidth + 3, boldFont.getHeight() + smallFont.getHeight(), progW >> 2);

        g.setFont(savedFont);
        g.setColor(oldColor);
    }

    private void paintProgressBar(BookRecord book, Graphics g, int x, int y, int barWidth) {
        g.setColor(0xdfdfff);
        // Centers the bar in a small-font line; a small font of 14 gives (14-4)>>1 = 5.
        int barY = smallFont.getHeight() - barHeight >> 1;
        g.fillRoundRect(x, y + barY, barWidth, barHeight, 4, 4);
        g.setColor(0x5f5fff);
        // The filled share is pageCount/level of the bar width; an unreadable file (level 0) fills none.
        int filled = book.level == 0 ? 0 : barWidth * book.getPageCount() / book.level;
        g.fillRoundRect(x, y + barY, filled, barHeight, 4, 4);
    }

    private void paintSummary(Graphics g, int w) {
        BookRecord book = getBook();
        int oldColor = g.getColor();
        g.setColor(MainMidlet.accentColor);
        g.setFont(boldFont);

        // The title is centered against the icon only when the icon is taller than the bold font.
        int diff = bookIcon.getHeight() - boldFont.getHeight();
        int startY = diff > 0 ? diff >> 1 : 0;
        int textX = bookIcon.getWidth() + 1;
        g.drawString(fitTitle(book, w - textX), textX, startY, Graphics.TOP | Graphics.LEFT);

        // In mode 1 the size sits at the bold-line height, while the bar also adds startY, so it
        // follows a centered title.
        if (super.displayMode == 1) {
            g.setFont(smallFont);
            String kbStr = new StringBuffer(String.valueOf(book.length >> 10)).append(" KB").toString();
            g.drawString(kbStr, w - 3, boldFont.getHeight(), Graphics.TOP | Graphics.RIGHT);
            int progW = w - textX - 6;
            paintProgressBar(book, g, textX + 3, startY + boldFont.getHeight(), progW >> 2);
        }

        g.setColor(oldColor);
    }

    /**
     * The title comes from book.type, replaced by resource 24 for category -1. If it is too wide,
     * characters are dropped from the end until the prefix fits in maxWidth less the width of
     * "...", and then "..." is appended.
     */
    private String fitTitle(BookRecord book, int maxWidth) {
        String title = book.type;
        if (book.category == -1) {
            title = Resources.getString(24);
        }

        if (boldFont.stringWidth(title) > maxWidth) {
            int ellipsisW = boldFont.stringWidth("...");
            int width = maxWidth - ellipsisW;
            int i;
            for (i = title.length() - 1; boldFont.substringWidth(title, 0, i) > width; i--) {}
            title = new StringBuffer(String.valueOf(title.substring(0, i))).append("...").toString();
        }
        return title;
    }

    private void paintCover(Graphics g) {
        // The icon is centered against the bold line when the font is taller. Anchor 0 means
        // top-left in MIDP.
        int diff = boldFont.getHeight() - bookIcon.getHeight();
        int y = diff > 0 ? diff >> 1 : 0;
        Image icon = pickIcon(getBook());
        g.drawImage(icon, 0, y, 0);
    }

    /**
     * The checks run in a fixed order, so the first match wins. Category -1 gets the error icon
     * only when none of the earlier checks match.
     */
    private Image pickIcon(BookRecord book) {
        Image icon;
        if (book.isMedium()) {
            icon = newsIcon;
        } else if (book.isLarge()) {
            icon = docIcon;
        } else if (book.hasFormat()) {
            icon = dictIcon;
        } else if (book.category == -1) {
            icon = errorIcon;
        } else {
            icon = bookIcon;
        }
        return icon;
    }

    /**
     * The order differs from pickIcon: category 3 and hasFormat are tested before the size checks,
     * and anything unmatched gets the last label.
     */
    private static String typeLabel(BookRecord book) {
        String label;
        if (book.category == 3) {
            label = "PALMDOC";
        } else if (book.hasFormat()) {
            label = "E-DIC";
        } else if (book.isTiny()) {
            label = "E-BOOK";
        } else if (book.isMedium()) {
            label = "E-NEWS";
        } else if (book.isLarge()) {
            label = "E-DOC";
        } else {
            label = "UNKNOW";
        }
        return label;
    }

    public final boolean isSelectable() {
        return false;
    }

    public final BookRecord getBook() {
        return (BookRecord)super.content;
    }
}
