/*
 * Fetches a feed as text through an HttpResponseReader, reads its root tag with an XmlTokenizer,
 * and hands the tokenizer to the RSS, RDF or Atom parser, which fills a BookDocument with channel
 * fields and BookItem entries. Each parser walks the tokens in one pass and picks fields by tag
 * name and nesting level. It keeps one pending item, which it stores when the next item tag opens
 * or when the tokens run out. Cover images are fetched through the same reader as the feed text,
 * and parse wraps the finished document in a FeedResult.
 */
package unnamed;

public final class FeedParser {

    /**
     * Serves both the feed text and any cover image, so every fetch during a parse goes through
     * this one reader.
     */
    private HttpResponseReader reader = null;

    public FeedParser(HttpResponseReader httpResponseReader) {
        this.reader = httpResponseReader;
    }

    /**
     * A failed or empty fetch or an unknown root tag gives a FeedResult with no book. The root tag
     * picks the parser, and rdf and feed match by prefix.
     */
    public final FeedResult parse(String url, boolean withItems, boolean withImage, ProgressCallback progressListener) {
        BookDocument bookDocument;
        String fetchString = this.reader.fetchString(url, progressListener);
        // A null or empty fetch stops before any tokenizing.
        if (fetchString == null || fetchString.length() == 0) {
            return new FeedResult();
        }
        XmlTokenizer xmlTokenizer = new XmlTokenizer(new StreamTextReader(fetchString), true);
        // The first token is the root element, so tagName names it, and the chosen parser
        // continues from the token after it.
        xmlTokenizer.next();
        String rootTag = xmlTokenizer.tagName;
        if (rootTag.equals("rss")) {
            bookDocument = parseRss(xmlTokenizer, url, withItems, withImage, progressListener);
        } else if (rootTag.startsWith("rdf:RDF")) {
            bookDocument = parseRdf(xmlTokenizer, url, withItems, withImage, progressListener);
        } else if (rootTag.startsWith("feed")) {
            bookDocument = parseAtom(xmlTokenizer, url, withItems, withImage, progressListener);
        } else {
            StringBuffer stringBuffer = new StringBuffer("This is not a RSS feed (");
            stringBuffer.append(rootTag).append(",").append(xmlTokenizer.attrs).append(")");
            stringBuffer.toString();
            return new FeedResult();
        }
        StringBuffer stringBuffer3 = new StringBuffer("    ");
        stringBuffer3.append(bookDocument.getItemCount()).append(" items");
        stringBuffer3.toString();
        StringBuffer stringBuffer4 = new StringBuffer("    title=");
        stringBuffer4.append(bookDocument.title);
        stringBuffer4.toString();
        StringBuffer stringBuffer5 = new StringBuffer("    url=");
        stringBuffer5.append(bookDocument.uuid);
        stringBuffer5.toString();
        // content is set only on this path; the earlier returns give a FeedResult left as
        // constructed.
        FeedResult feedResult = new FeedResult();
        feedResult.content = bookDocument;
        return feedResult;
    }

    /**
     * withItems enables collecting items and withImage enables fetching the cover image. Fields are mapped by
     * position, for example description into author and ttl into rights.
     */
    private BookDocument parseRss(XmlTokenizer xmlTokenizer, String url, boolean withItems, boolean withImage, ProgressCallback progressListener) {
        BookDocument bookDocument = new BookDocument(url);
        String attribute = xmlTokenizer.getAttribute("version");
        if (attribute != null) {
            StringBuffer stringBuffer = new StringBuffer("RSS ");
            stringBuffer.append(attribute);
            stringBuffer.toString();
        }
        // One pending item is filled while parsing and stored when the next item tag appears.
        // first stays true until an item tag is seen, so the empty starting item is never added.
        BookItem bookItem = new BookItem();
        boolean first = true;
        while (xmlTokenizer.next()) {
            // channel level elements
            if (xmlTokenizer.level == 3) {
                // Every tag is tested against all the names, and a tag that matches none is passed
                // over.
                if (xmlTokenizer.tagName.equals("title")) {
                    bookDocument.title = xmlTokenizer.getText();
                }
                if (xmlTokenizer.tagName.equals("description")) {
                    bookDocument.author = xmlTokenizer.getText();
                }
                if (xmlTokenizer.tagName.equals("link")) {
                    bookDocument.publisher = xmlTokenizer.getText();
                }
                if (xmlTokenizer.tagName.equals("language")) {
                    bookDocument.language = xmlTokenizer.getText();
                }
                if (xmlTokenizer.tagName.equals("copyright")) {
                    bookDocument.description = xmlTokenizer.getText();
                }
                if (xmlTokenizer.tagName.equals("pubDate")) {
                    bookDocument.subject = xmlTokenizer.getText();
                }
                if (xmlTokenizer.tagName.equals("ttl")) {
                    bookDocument.rights = xmlTokenizer.getText();
                }
                // With items enabled, three item tags add two items here, one for each later tag,
                // and the third item is added after the loop.
                if (withItems && xmlTokenizer.tagName.equals("item")) {
                    if (!first) {
                        bookDocument.addItem(bookItem);
                        bookItem = new BookItem();
                    }
                    first = false;
                }
            }
            // item level elements
            if (xmlTokenizer.level == 4) {
                // An image url is fetched as soon as it is met, and its bytes replace any earlier
                // cover.
                if (withImage && xmlTokenizer.tagName.equals("url")) {
                    xmlTokenizer.getText();
                    bookDocument.coverImage = this.reader.fetchBytes(xmlTokenizer.getText(), progressListener).data;
                }
                // Item titles are unescaped and also copied into the description.
                if (xmlTokenizer.tagName.equals("title")) {
                    bookItem.title = AttributeParser.unescapeHtml(xmlTokenizer.getText());
                    bookItem.description = bookItem.title;
                }
                if (xmlTokenizer.tagName.equals("description")) {
                    xmlTokenizer.getText();
                }
                if (xmlTokenizer.tagName.equals("link")) {
                    // Links are unescaped and trimmed, while dates are kept as given.
                    bookItem.link = AttributeParser.unescapeHtml(xmlTokenizer.getText()).trim();
                }
                if (xmlTokenizer.tagName.equals("pubDate")) {
                    bookItem.date = xmlTokenizer.getText();
                }
            }
        }
        // Adds the last item, which no later item tag flushed; a feed with no items adds none.
        if (withItems && !first) {
            bookDocument.addItem(bookItem);
        }
        // A feed with no channel title gives null rather than a document.
        if (bookDocument.title == null) {
            return null;
        }
        return bookDocument;
    }

    /**
     * In RDF, items sit beside the channel at level 2. The first level-2 item tag switches inItem
     * on for the rest of the document, so every later level-3 tag fills the pending item instead
     * of the channel.
     */
    private BookDocument parseRdf(XmlTokenizer xmlTokenizer, String url, boolean withItems, boolean withImage, ProgressCallback progressListener) {
        BookDocument bookDocument = new BookDocument(url);
        BookItem bookItem = new BookItem();
        boolean inItem = false;
        boolean first = true;
        while (xmlTokenizer.next()) {
            // Level-2 tokens are checked only for item, and continue skips the level-3 checks for
            // them.
            if (xmlTokenizer.level == 2) {
                if (xmlTokenizer.tagName.equals("item")) {
                    inItem = true;
                    if (withItems && !first) {
                        bookDocument.addItem(bookItem);
                        bookItem = new BookItem();
                    }
                    first = false;
                }
                continue;
            }
            if (xmlTokenizer.level == 3) {
                if (!inItem) {
                    // Only the first channel title is kept, because later ones find the title no
                    // longer empty.
                    if (bookDocument.title.length() == 0 && xmlTokenizer.tagName.equals("title")) {
                        bookDocument.title = xmlTokenizer.getText();
                    }
                    if (xmlTokenizer.tagName.equals("description")) {
                        bookDocument.author = xmlTokenizer.getText();
                    }
                    if (xmlTokenizer.tagName.equals("link")) {
                        bookDocument.publisher = xmlTokenizer.getText();
                    }
                    if (xmlTokenizer.tagName.equals("dc:language")) {
                        bookDocument.language = xmlTokenizer.getText();
                    }
                    if (xmlTokenizer.tagName.equals("dc:publisher")) {
                        bookDocument.description = xmlTokenizer.getText();
                    }
                    if (xmlTokenizer.tagName.equals("dc:date")) {
                        bookDocument.subject = xmlTokenizer.getText();
                    }
                    if (xmlTokenizer.tagName.equals("syn:updateFrequency")) {
                        // updates per day converted to minutes between updates; a zero or
                        // unreadable count leaves the default interval
                        int perDay = StringUtil.parseIntOrZero(xmlTokenizer.getText().trim());
                        // For example, 24 updates a day gives 1440 / 24 = 60 minutes, and 7 gives
                        // 205 because the integer division truncates.
                        if (perDay > 0) bookDocument.rights = Integer.toString(1440 / perDay);
                    }
                    // The cover image url is taken from channel-level tags here, not from items.
                    if (withImage && xmlTokenizer.tagName.equals("url")) {
                        xmlTokenizer.getText();
                        bookDocument.coverImage = this.reader.fetchBytes(xmlTokenizer.getText(), progressListener).data;
                    }
                } else {
                    // Item fields are kept as given, with no unescaping.
                    if (xmlTokenizer.tagName.equals("title")) {
                        bookItem.title = xmlTokenizer.getText();
                    }
                    if (xmlTokenizer.tagName.equals("link")) {
                        bookItem.link = xmlTokenizer.getText();
                    }
                    if (xmlTokenizer.tagName.equals("dc:date")) {
                        bookItem.date = xmlTokenizer.getText();
                    }
                    // Either description tag fills the description, and the last one read wins.
                    if (xmlTokenizer.tagName.equals("description") || xmlTokenizer.tagName.equals("dc:description")) {
                        bookItem.description = xmlTokenizer.getText();
                    }
                }
                // An item tag at level 3 stores the pending item the same way as an item tag at
                // level 2.
                if (withItems && xmlTokenizer.tagName.equals("item")) {
                    if (!first) {
                        bookDocument.addItem(bookItem);
                        bookItem = new BookItem();
                    }
                    first = false;
                }
            }
        }
        // Stores the last pending item, which no later item tag stored.
        if (withItems && !first) {
            bookDocument.addItem(bookItem);
        }
        // A feed with no channel title gives null rather than a document.
        if (bookDocument.title == null) {
            return null;
        }
        return bookDocument;
    }

    /**
     * Atom entries are recognised at any level. After the first entry tag, every later tag fills
     * the pending item, and channel fields are read only from level-2 tags that come before it.
     */
    private BookDocument parseAtom(XmlTokenizer xmlTokenizer, String url, boolean withItems, boolean withImage, ProgressCallback progressListener) {
        BookDocument bookDocument = new BookDocument(url);
        String attribute = xmlTokenizer.getAttribute("version");
        if (attribute != null) {
            StringBuffer stringBuffer = new StringBuffer("ATOM ");
            stringBuffer.append(attribute);
            stringBuffer.toString();
        }
        BookItem bookItem = new BookItem();
        boolean inEntry = false;
        boolean first = true;
        while (xmlTokenizer.next()) {
            // Without withItems, inEntry never becomes true, so every element outside level 2 still writes into
            // an item that is never added.
            if (withItems && xmlTokenizer.tagName.equals("entry")) {
                inEntry = true;
                if (!first) {
                    bookDocument.addItem(bookItem);
                    bookItem = new BookItem();
                }
                first = false;
            }
            // Channel fields come only from level-2 tags that appear before the first entry.
            if (!inEntry && xmlTokenizer.level == 2) {
                if (xmlTokenizer.tagName.equals("title")) {
                    bookDocument.title = xmlTokenizer.getText();
                }
                if (xmlTokenizer.tagName.equals("tagline")) {
                    bookDocument.author = xmlTokenizer.getText();
                }
                if (xmlTokenizer.tagName.equals("link")) {
                    // The channel link comes from the href attribute rather than from element
                    // text.
                    bookDocument.publisher = xmlTokenizer.getAttribute("href");
                }
                if (xmlTokenizer.tagName.equals("language")) {
                    bookDocument.language = xmlTokenizer.getText();
                }
                if (xmlTokenizer.tagName.equals("copyright")) {
                    bookDocument.description = xmlTokenizer.getText();
                }
                if (xmlTokenizer.tagName.equals("pubDate")) {
                    bookDocument.subject = xmlTokenizer.getText();
                }
                if (xmlTokenizer.tagName.equals("ttl")) {
                    bookDocument.rights = xmlTokenizer.getText();
                }
            } else {
                // This branch takes every tag inside entries, and every tag outside level 2 that
                // comes before them.
                if (withImage && xmlTokenizer.tagName.equals("url")) {
                    xmlTokenizer.getText();
                    bookDocument.coverImage = this.reader.fetchBytes(xmlTokenizer.getText(), progressListener).data;
                }
                // Entry titles are unescaped and also copied into the description.
                if (xmlTokenizer.tagName.equals("title")) {
                    bookItem.title = AttributeParser.unescapeHtml(xmlTokenizer.getText());
                    bookItem.description = bookItem.title;
                }
                if (xmlTokenizer.tagName.equals("content")) {
                    xmlTokenizer.getText();
                }
                if (xmlTokenizer.tagName.equals("link")) {
                    // Atom links carry the address in href; a link with no href reaches unescapeHtml
                    // with null.
                    bookItem.link = AttributeParser.unescapeHtml(xmlTokenizer.getAttribute("href")).trim();
                }
                // issued supplies the item date as given.
                if (xmlTokenizer.tagName.equals("issued")) {
                    bookItem.date = xmlTokenizer.getText();
                }
            }
        }
        // Stores the last pending entry, which no later entry tag stored.
        if (withItems && !first) {
            bookDocument.addItem(bookItem);
        }
        // A feed with no title gives null rather than a document.
        if (bookDocument.title == null) {
            return null;
        }
        return bookDocument;
    }
}
