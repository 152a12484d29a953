/*
 * Builds an HTML book from a BookDocument through MobiWriter. writeBook resets the writer,
 * registers the icon, cover and item images, fills the body with writeBody and then writes the
 * result. The body holds a title block, a table of contents linking to anchors, and the creation
 * date. Each item then follows after a page break, at its anchor position. The image indexes saved
 * during registration are the ones writeBody refers to.
 */
package unnamed;

public final class TocHtmlWriter extends MobiWriter
{
    /**
     * Image indexes stay -1 until registered; coverIcon is assigned only when the document has a
     * cover.
     */
    private int enewsIcon = -1;
    
    private int newItemIcon = -1;
    
    private int unreadIcon = -1;
    
    private int coverIcon = -1;
    
    private int firstItemIcon = -1;
    
    public TocHtmlWriter(Repository r)
    {
        super(r);
    }
    
    /**
     * Returns false when the book could not be written.
     */
    public final boolean writeBook(BookDocument doc, String entryPath)
    {
        reset();
        firstItemIcon = -1;
        // Images are registered in this order: three icons, the cover, then the item images.
        // firstItemIcon keeps the first item image's index, and writeBody steps on from it in the
        // same item order.
        enewsIcon = addImageFile("/com/ralvavex/common/library/rss/enews.gif");
        newItemIcon = addImageFile("/com/ralvavex/common/library/rss/new_item.gif");
        unreadIcon = addImageFile("/com/ralvavex/common/library/rss/notread_item.gif");
        if (doc.coverImage != null)
        {
            coverIcon = addImageData(doc.coverImage);
        }
        int i = 0;
        for (; i < doc.getItemCount(); i++)
        {
            BookItem item = doc.getItem(i);
            if (item.hasIcon())
            {
                int index = addImageData(item.image);
                if (firstItemIcon == -1)
                {
                    firstItemIcon = index;
                }
            }
        }
        writeBody(doc);
        try
        {
            // Any exception from the write is reported as false.
            write(entryPath, doc.title);
        }
        catch (Exception e)
        {
            return false;
        }
        return true;
    }
    
    private void writeBody(BookDocument doc)
    {
        appendText("<body><center>");
        addImageRef(enewsIcon);
        appendText("<font size=+3><b>");
        appendText(escapeText(doc.title));
        appendText("</b><br><br>");
        if (doc.coverImage != null)
        {
            addImageRef(coverIcon);
        }
        appendText("</b><br><br>");
        appendText(escapeText(doc.author));
        appendText("</font></center><br><br>");
        if (MobiWriter.isVerbose())
        {
            appendText("<FONT SIZE=+2><B>=== VERBOSE MODE ====</B></FONT><BR>");
        }
        appendText("<FONT SIZE=-1>");
        // Each entry starts at an anchor from addAnchor. The new-item icon takes precedence over
        // the unread icon.
        for (int i = 0; i < doc.getItemCount(); i++)
        {
            BookItem item = doc.getItem(i);
            addAnchorRef(addAnchor());
            if (item.isNew)
            {
                addImageRef(newItemIcon);
                appendText("&nbsp;");
            }
            else if (item.isUnread)
            {
                addImageRef(unreadIcon);
                appendText("&nbsp;");
            }
            appendText(escapeText(item.title));
            appendText("</A><BR><BR>");
        }
        appendText(doc.creationDate.toString());
        appendText("</FONT><BR>");
        int nextIconIndex = firstItemIcon;
        // setAnchorPosition(i) marks the item with the same index the table-of-contents loop used.
        // nextIconIndex advances only for items that have an icon, matching the registration loop.
        for (int i = 0; i < doc.getItemCount(); i++)
        {
            BookItem item = doc.getItem(i);
            appendText(" <mbp:pagebreak/>");
            setAnchorPosition(i);
            appendText("<B>");
            if (item.isNew)
            {
                addImageRef(newItemIcon);
                appendText("&nbsp;");
            }
            else if (item.isUnread)
            {
                addImageRef(unreadIcon);
                appendText("&nbsp;");
            }
            appendText("<A href=\"" + escapeText(item.link) + "\">");
            appendText(escapeText(item.title));
            appendText("</A></B><BR>");
            if (item.hasIcon())
            {
                addImageRef(nextIconIndex++);
                appendText("&nbsp;");
            }
            // Verbose mode prints the link and both texts. Otherwise the longer of content and
            // description is used, with description winning a tie. These bodies are appended as
            // HTML without escaping.
            if (MobiWriter.isVerbose())
            {
                appendText(escapeText(item.link) + "<BR>");
                appendText("<B>=======ORIGINAL CONTENT========</B><BR>");
                appendText(item.description);
                appendText("<BR><B>=======EXTRACED CONTENT========</B><BR>");
                appendText(item.content);
            }
            else if (item.content.length() > item.description.length())
            {
                appendText(item.content);
            }
            else
            {
                appendText(item.description);
            }
        }
        appendText("</body>");
    }
    
    /**
     * "&" is replaced first so the entities added afterwards are not escaped again: a<b & "c"
     * becomes a&lt;b &amp; &quot;c&quot;. Null is returned as is.
     */
    private static String escapeText(String s)
    {
        if (s == null)
        {
            return s;
        }
        s = StringUtil.replaceAll(s, "&", "&amp;");
        s = StringUtil.replaceAll(s, "<", "&lt;");
        s = StringUtil.replaceAll(s, ">", "&gt;");
        s = StringUtil.replaceAll(s, "\"", "&quot;");
        return s;
    }
}
