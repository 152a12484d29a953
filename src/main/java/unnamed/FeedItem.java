/*
 * Draws one feed as a selectable custom list item. There are three display modes: 0 is compact, 1
 * adds a description line, and any other value adds two detail lines and a thumbnail. The public
 * progress setters switch the title row between counts and a progress meter. They also hide the
 * age and size bars, which are otherwise drawn in a 22-pixel strip at the right edge.
 * getMinContentHeight and every paint helper read the same mode, expanded and progress fields.
 * Each change calls invalidate, so the item is laid out and drawn again at its new height.
 */
package unnamed;

import com.ralvavex.j2me.gui.MainMidlet;

import java.util.Date;

import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FeedItem extends BaseItem {

    private Image feedIcon;

    private Image newFeedIcon;

    private Image emptyFeedIcon;

    private Image updateIcon;

    public FeedEntry feed = null;

    /**
     * Holds a percentage. While it is not -1, the title row shows paintProgress instead of the
     * counts, the background uses the empty icon, and the age and size bars are left out.
     */
    private int progress = -1; // -1 -> no progress meter

    private int secondaryProgress = -1; // -1 -> no secondary progress meter

    public boolean error = false; // the last update failed: the title is drawn in red

    /**
     * When set, the item grows by one small-font row per unread entry, and those entry titles are
     * listed at the bottom.
     */
    private boolean expanded = false;

    public Font titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);

    public Font smallFont = Font.getFont(Font.FONT_STATIC_TEXT);

    public FeedItem(final Navigator navigator, final FeedEntry entry,
            final int mode, final boolean withMeter, final Navigator owner) {
        super(entry, navigator, mode, owner, withMeter);
        feed = entry;
        super.displayMode = mode;
        feedIcon = Resources.loadImage("feed.png");
        newFeedIcon = Resources.loadImage("feed_new.png");
        emptyFeedIcon = Resources.loadImage("feed_empty.png");
        updateIcon = Resources.loadImage("update.png");

        super.addCommand(super.owner.openCommand);
        super.addCommand(super.owner.detailsCommand);
        super.addCommand(super.owner.deleteCommand);
        super.setDefaultCommand(super.owner.openCommand);

    }

    /**
     * The title row is as tall as the taller of the bold title font and the new-feed icon.
     */
    private int getTitleHeight() {
        return Math.max(titleFont.getHeight(), newFeedIcon.getHeight());
    }

    /**
     * Height is the title row plus small-font rows: none in mode 0, one in mode 1, and three in
     * any other mode, plus one per unread entry when expanded. Example: title row 16, small font
     * 12, mode 2, expanded with 2 unread gives 16 + (3 + 2) * 12 = 76.
     */
    public int getMinContentHeight() {
        int unreadRows = 0;
        if (expanded) {
            unreadRows = feed.getUnreadCount();
        }
        if (super.displayMode == 0) {
            return getTitleHeight() + (unreadRows) * smallFont.getHeight();
        } else {
            if (super.displayMode == 1) {
                return getTitleHeight() + (1 + unreadRows)
                        * smallFont.getHeight();
            } else {
                return getTitleHeight() + (3 + unreadRows)
                        * smallFont.getHeight();
            }
        }
    }

    /**
     * The background is drawn first so the text lands on top of the icon. The bars appear only
     * outside compact mode and only when no progress is shown.
     */
    public void paintContent(final Graphics g, final int width) {
        paintBackground(g);
        paintDetails(g);
        if (progress == -1 && super.displayMode != 0) {
            paintAgeBar(g);
            paintSizeBar(g);
        }
    }

    private void paintDetails(final Graphics g) {
        final int originalColor = g.getColor();

        // Draw the title
        if (error) {
            // Red here, or the accent colour, becomes the title colour that paintCounts and
            // paintProgress draw with.
            g.setColor(0xff, 0x00, 0x00);
        } else {
            g.setColor(MainMidlet.accentColor); // default color
        }
        g.setFont(titleFont);
        if (progress == -1) {
            paintCounts(g);
        } else {
            paintProgress(g);
        }

        // Draw the second line (wide & TVC mode only)
        if (super.displayMode == 1 || super.displayMode == 2) {
            g.setFont(smallFont);
            g.setColor(100, 100, 100);
            // Clipping stops 22 pixels short of the right edge, which keeps the description clear
            // of the bar strip. The clip is then widened back to the full width for later drawing.
            g.setClip(0, 0, super.width - 22, getMinContentHeight());
            g.drawString(feed.getDescription(), 0, getTitleHeight(), Graphics.LEFT
                    | Graphics.TOP);
            g.setClip(0, 0, super.width, getMinContentHeight());
        }

        // Draw the TVC specific details
        if (super.displayMode == 2) {
            long timeDiff;

            // Set color and font
            g.setColor(150, 150, 150);
            g.setFont(smallFont);

            // Draw the first line
            String titleLine = "";
            if (feed.getNewCount() == 0) {
                titleLine += "Nothing new";
            } else {
                titleLine += feed.getNewCount() + " new";
            }
            // Size is shown in whole kilobytes by shifting right 10 bits, so 5000 bytes shows as
            // 4KB.
            titleLine += "," + feed.getItemCount() + " entries, "
                    + (feed.getSize() >> 10) + "KB";
            g.drawString(titleLine, 0, getTitleHeight() + smallFont.getHeight(),
                    Graphics.LEFT | Graphics.TOP);

            // Draw the second line
            final long curTime = new Date().getTime();
            final long last = feed.getUpdated().getTime();
            // The age uses the largest unit that is at least 1: days, then hours, then minutes.
            // Example: 90 minutes since the update gives 0 days, then 1 hour, so it reads "1 h.
            // old". Math.abs keeps a future update time positive.
            timeDiff = Math.abs(last - curTime) / 1000 / 24 / 3600;
            if (timeDiff > 0) {
                titleLine = timeDiff + " d. old";
            } else {
                timeDiff = Math.abs(last - curTime) / 1000 / 3600;
                if (timeDiff > 0) {
                    titleLine = timeDiff + " h. old";
                } else {
                    timeDiff = (Math.abs(last - curTime)) / 1000 / 60;
                    titleLine = timeDiff + " min. old";
                }
            }
            titleLine += ", ttl is " + feed.getUpdateInterval() + " min.";
            g.drawString(titleLine, 0, getTitleHeight() + 2
                    * smallFont.getHeight(), Graphics.LEFT | Graphics.TOP);

            // Create the optional image
            if (feed.getImage() != null) {
                // The thumbnail is rebuilt on every paint. It is sized to at most a third of the
                // width and two small-font rows high, and is anchored to the bottom-right corner.
                final ThumbnailGenerator thumbGen = new ThumbnailGenerator();
                final Thumbnail thumb = (Thumbnail) thumbGen
                        .createThumbnailOfSize(feed.getImage(),
                                new Point(
                                        (super.width / 3),
                                        (2 * smallFont.getHeight())));
                if (thumb != null) { // none for a picture it cannot decode (a PNG)
                    g.drawImage(thumb.image, super.width - 1, getMinContentHeight()
                            - 1, Graphics.RIGHT | Graphics.BOTTOM);
                    g.setColor(100, 100, 100);
                    g.drawRect(super.width - thumb.image.getWidth() - 1,
                            getMinContentHeight() - thumb.image.getHeight() - 1,
                            thumb.image.getWidth(), thumb.image.getHeight());
                }
            }
        }

        // Draw expanded details
        if (expanded) {
            final int unreadCount = feed.getUnreadCount();
            final int itemCount = feed.getItemCount();
            // Unread titles start this many rows above the preferred height, so they fill the last
            // rows of the item.
            int offset = getPreferredHeight() - unreadCount
                    * smallFont.getHeight();
            // Every item index is checked, but only unread items take a row. New items are drawn
            // in magenta and the other unread ones in blue.
            for (int i = 0, j = itemCount; i < j; i++) {
                if (feed.isItemUnread(i)) {
                    // Draw a '-'
                    if (feed.isItemNew(i)) {
                        g.setColor(255, 0, 255);
                    } else {
                        g.setColor(0, 0, 255);
                    }
                    g.drawString("-" + feed.getItemTitle(i),
                            feedIcon.getWidth() + 1, offset, Graphics.LEFT
                                    | Graphics.TOP);

                    // Increment the offset
                    offset += smallFont.getHeight();
                }

            }
        }

        // Restore color
        g.setColor(originalColor);
    }

    /**
     * The feed id is clipped short of the bar strip. In mode 0, "(unread)" appears only when there
     * are new entries; its x position allows at least half the feed icon's width. Other modes draw
     * the unread count in red, followed by "/total" in the accent colour, both measured from the
     * right edge. The vertical offset centres small text in the title row, for example (16 - 12 +
     * 1) / 2 = 2.
     */
    private void paintCounts(final Graphics g) {
        final int originalColor = g.getColor();

        // Draw the name of the feed, in the colour paintDetails set (red after a failed update)
        g.setClip(0, 0, super.width - 22, getMinContentHeight());
        g.drawString(feed.getId(), feedIcon.getWidth() + 1, (getTitleHeight()
                - titleFont.getHeight() + 1) / 2, Graphics.LEFT | Graphics.TOP);
        g.setClip(0, 0, super.width, getMinContentHeight());

        // Draw the counts
        final int newEntryCount = feed.getNewCount();
        if (super.displayMode == 0) {
            if (newEntryCount > 0) {
                final String counts = "(" + feed.getUnreadCount() + ")";
                final int maxLength = Math.max(smallFont.stringWidth(counts),
                        feedIcon.getWidth() / 2);
                g.setColor(0, 0, 255);
                g.drawString(counts, super.width - maxLength, (getTitleHeight()
                        - smallFont.getHeight() + 1) / 2, Graphics.LEFT
                        | Graphics.TOP);
            }
        } else {
            final String newStr = new StringBuffer().append(
                    feed.getUnreadCount()).toString();
            final String totalStr = new StringBuffer().append("/").append(
                    feed.getItemCount()).toString();
            final int newLen = smallFont.stringWidth(newStr);
            final int delLen = smallFont.stringWidth(totalStr);
            g.setColor(255, 0, 0);
            g.drawString(newStr, super.width - newLen - delLen,
                    (getTitleHeight() - smallFont.getHeight() + 1) / 2,
                    Graphics.LEFT | Graphics.TOP);
            g.setColor(MainMidlet.accentColor);
            g.drawString(totalStr, super.width - delLen, (getTitleHeight()
                    - smallFont.getHeight() + 1) / 2, Graphics.LEFT
                    | Graphics.TOP);
        }

        // Restore color
        g.setColor(originalColor);
    }

    /**
     * The name takes the left half of the row. The bar takes the right half, less the width of the
     * percentage text. Example: width 176 gives mainWidth 88; with a 24-pixel "50%" the bar is 62
     * wide, so 50 fills 31 pixels. The secondary meter is drawn below, a quarter of the title
     * height tall, only when its value is above 0.
     */
    private void paintProgress(final Graphics g) {
        final int originalColor = g.getColor();
        final String progStr = new StringBuffer().append(progress).append("%")
                .toString();
        final int progLen = smallFont.stringWidth(progStr);
        final int mainWidth = super.width / 2;
        final int barWidth = mainWidth - progLen - 2;
        final int loaded = progress * barWidth / 100;

        // Draw the name of the feed
        g.setClip(0, 0, super.width / 2, getMinContentHeight());
        g.drawString(feed.getId(), feedIcon.getWidth() + 1, (getTitleHeight()
                - titleFont.getHeight() + 1) / 2, Graphics.LEFT | Graphics.TOP);
        g.setClip(0, 0, super.width, getMinContentHeight());

        // Draw the progress
        g.setColor(0, 0, 255);
        g.fillRect(super.width / 2, 0, loaded, getTitleHeight() / 2);
        g.setColor(0, 0, 150);
        g.drawRect(super.width / 2, 0, barWidth, getTitleHeight() / 2);
        g.drawString(progStr, super.width - progLen, 0, Graphics.LEFT
                | Graphics.TOP);

        // Draw the secondary meter
        if (secondaryProgress > 0) {
            int tempProg = secondaryProgress * barWidth / 100;
            g.setColor(200, 200, 200);
            g.fillRect(super.width / 2, getTitleHeight() / 2 + 1, tempProg,
                    getTitleHeight() / 4);
            g.setColor(150, 0, 0);
            g.drawRect(super.width / 2, getTitleHeight() / 2 + 1, barWidth,
                    getTitleHeight() / 4);
        }

        // Restore color
        g.setColor(originalColor);
    }

    /**
     * The icon chosen is the empty one while there are no items or a progress value is set, the
     * new one when some entries are new, and otherwise the plain one. The update shortcut appears
     * only in compact mode, when the feed is neither up to date nor updating.
     */
    private void paintBackground(final Graphics g) {
        Image img2draw = null; // The image to draw depending on the situation

        // Background icon
        if (feed.getItemCount() == 0 || progress != -1) {
            img2draw = emptyFeedIcon;
        } else {
            if (feed.getNewCount() > 0) {
                img2draw = newFeedIcon;
            } else {
                img2draw = feedIcon;
            }
        }
        g.drawImage(img2draw, 0, 0, 0);

        // Shortcut icon
        if ((super.displayMode == 0) && (!feed.isUpToDate())
                && (!feed.updating)) {
            g.drawImage(updateIcon, super.width - updateIcon.getWidth(), 0, 0);
        }
    }

    /**
     * The 20-pixel bar stands for the item limit in the settings. Each count becomes count * 100 /
     * limit / 5 pixels. Example: limit 50 with 30 items gives 12 pixels of light fill, and 5 new
     * items give 2 pixels of dark fill drawn over it.
     */
    private void paintSizeBar(final Graphics g) {
        if (feed.getItemCount() > 0) {
            final int limit = feed.context.settings.itemCount;
            final int sizetgreen = (feed.getItemCount() * 100 / limit) / 5;
            final int sizered = (feed.getNewCount() * 100 / limit) / 5;
            // Draw the progress
            g.setColor(255, 255, 255);
            g.fillRect(super.width - 22, getTitleHeight(), 22, 6);
            g.setColor(192, 192, 255);
            g.fillRect(super.width - 21, getTitleHeight(), sizetgreen, 5);
            g.setColor(64, 64, 255);
            g.fillRect(super.width - 21, getTitleHeight(), sizered, 5);
            g.setColor(100, 100, 100);
            g.drawRect(super.width - 21, getTitleHeight(), 20, 5);
        }
    }

    /**
     * The fill grows with the minutes since the last update, as a share of the update interval,
     * across 20 pixels. Example: interval 60 at 15 minutes gives 15 * 20 / 60 = 5 pixels, in
     * green. Once the interval has passed, the full width is drawn orange with a red frame.
     * Nothing is drawn when there are no items or the interval is 0 or less.
     */
    private void paintAgeBar(final Graphics g) {
        if (feed.getItemCount() > 0) {
            final int updateTime = feed.getUpdateInterval();
            if (updateTime > 0) {
                int refresh = (int) ((System.currentTimeMillis() - feed
                        .getUpdated().getTime())
                        / 1000 / 60);
                int offset = 20;
                if (refresh < updateTime) {
                    offset = refresh * 20 / updateTime;
                }

                // Draw the duration meter
                g.setColor(255, 255, 255);
                g.fillRect(super.width - 22, getTitleHeight() + 6, 22, 5);
                if (refresh < updateTime) {
                    // Draw green color
                    g.setColor(71, 248, 36);
                } else {
                    // Draw orange color
                    g.setColor(255, 150, 36);
                }
                g.fillRect(super.width - 21, getTitleHeight() + 7, offset, 3);
                if (refresh < updateTime) {
                    // Draw grey color
                    g.setColor(200, 200, 200);
                } else {
                    // Draw red color
                    g.setColor(255, 0, 0);
                }
                g.drawRect(super.width - 21, getTitleHeight() + 7, 20, 3);
            }
        }
    }

    /**
     * Values are used as percentages in the meter width sums. invalidate is called because the
     * title row's content changes.
     */
    public void setProgress(final int progress) {
        this.progress = progress;
        invalidate();
    }

    public void clearProgress() {
        progress = -1; // -1 remove the progress bar
        invalidate();
    }

    public void setSecondaryProgress(final int secondaryProgress) {
        this.secondaryProgress = secondaryProgress;
        invalidate();
    }

    public void clearSecondaryProgress() {
        secondaryProgress = -1; // -1 remove the progress bar
        invalidate();
    }

    public boolean isSelectable() {
        return true;
    }

    /**
     * invalidate matters here because getMinContentHeight depends on expanded.
     */
    public void toggleExpanded() {
        expanded = !expanded;
        invalidate();
    }

}
