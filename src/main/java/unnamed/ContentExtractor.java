package unnamed;

import java.util.Vector;

public final class ContentExtractor {

	//---------------------------------------------------------------------------
	// Constructor(s)
	//---------------------------------------------------------------------------
	public ContentExtractor(HttpResponseReader httpreader) {
		this.downloader = httpreader;
		this.cache = new ExtractClient(httpreader);
	}

	/**
	 * extract the text and the biggest image from a web page.
	 * the text and the image are set in the BookItem on return.
	 */
	public final void extractContent(BookItem bi, boolean wantedText, boolean wantedImage, boolean useCache, ProgressCallback listener) {

		int nstep = 1;
		if (listener != null) {
			if (wantedImage) { ++nstep; }
			if (wantedText)  { ++nstep; }
			if (nstep > 1) {
				listener.setTotal(nstep);
				listener.progress(1);
			}
		}

		if (wantedText || wantedImage) {

			//-- try to extract the text

			String result = "";

			try {

				String text = null;
				// Without useCache or wantedText the page is always downloaded, because the image
				// search needs the raw page in result.
				if (useCache && wantedText) { text = cache.fetchText(bi.link, null); }

				// A null from the cache means a miss; the page and every numbered follow-up page
				// are fetched and parsed locally.
				if (text == null) {

					result = downloader.fetchString(bi.link, null); // get main page

					ExtractResult res = extractText(result);
					text = res.text;

					// follow the numbered page links and append their text
					if (res.links.size() > 0) {
						// Links are collected in page order 2, 3, ..., so the appended text
						// follows the page sequence.
						for (int k=0; k < res.links.size(); k++) {
							String page = downloader.fetchString(absolute(bi.link, (String)res.links.elementAt(k)), null);
							// A page that cannot be fetched adds no text; the pages read so far stay.
							if (page == null) { continue; }
							ExtractResult next = extractText(page);
							text += next.text;
						}
					}
				}

				if (listener != null) { listener.progress(2); }

				// text is bigger than the description in the feed
				if (text.length() > bi.description.length()) {
					bi.content = text;
				}

			} catch (Exception ex) {
			}

			//-- try to extract the biggest image

			if (wantedImage) {

				byte[] existing = null;
				// A cached empty array leaves bi.image untouched, and the page is not scanned for
				// an image either.
				if (useCache) { existing = cache.fetchBytes(bi.link, null); }

				if (existing == null) {

					// The page is fetched here when its text came from the cache.
					if (result != null && result.length() == 0) { result = downloader.fetchString(bi.link, null); }

					// looking for biggest image; a page that could not be fetched has none
					String imagelink = findBestImage(result == null ? "" : result, bi.link, 90, 1000);

					if (listener != null) { listener.progress(3); }

					// Both null (empty page) and "" (no match) mean no image was found, so nothing
					// is fetched.
					if (imagelink != null && imagelink.length() > 0) {

						RecordData res = downloader.fetchBytes(imagelink, null);
						bi.image = res.data;
					}

				} else if (existing.length > 0) {

					bi.image = existing;
				}
			}
		}

		if (listener != null && nstep > 1) { listener.stop(); }
	}

	//---------------------------------------------------------------------------
	// Attributes
	//---------------------------------------------------------------------------
	private String[] adPatterns = {".doubleclick.net", "/ads/", "/sidebar", "/aol", "/nav_"};

	private String[] endTags  = {"</div>", "</script>", "/head>", "</td>"};
	private String[] skipTags = {"script", "meta", "link", "img", "select", "option", "form", "style", "a", "title", "html", "head", "body", "area", "map", "object", "param", "embed", "table", "tr", "guide", "map", "area", "button", "theader"};

	private ExtractClient cache = null;
	private HttpResponseReader downloader = null;

	private String[] inlineTags = {"p", "h1", "h2", "h3", "h5", "h6", "strong", "strike", "big", "small", "font", "b", "u", "i", "q", "cite", "samp", "kbd", "center", "nobr", "sup"};
	private String[] blockTags = {"table", "td", "tr", "a", "div", "img", "font", "body"};

	/** text and numbered page links extracted from a web page. */
	private static final class ExtractResult {
		public String text = "";
		public Vector links = new Vector();
	}

	//---------------------------------------------------------------------------
	// Local methods
	//---------------------------------------------------------------------------

	/**
	 * extract the image with the largest surface from a web page.
	 *
	 * @param page the web page content.
	 * @param pageUrl the web page url.
	 * @param minq the minimal width and height.
	 * @param minsize the minimal surface.
	 * @return the biggest image url scanned in file.
	 */
	private String findBestImage(final String page, final String pageUrl, int minq, int minsize) {

		if (page.length() == 0) { return null; }

		String res  = "";
		int quality = 0;
		int count = 0;

		// url with not filename; the host ends at the first '/' after "//", or at the end
		int host = pageUrl.indexOf('/', pageUrl.indexOf("//") + 2);
		if (host == -1) { host = pageUrl.length(); }
		String folder = pageUrl.substring(0, Math.max(pageUrl.lastIndexOf('/'), host));
		String root = pageUrl.substring(0, host);

		// update content transfer for better parsing
		String str = StringUtil.replaceAll(page, "\t", " ");
		str = StringUtil.replaceAll(str, "\n", " ");
		// Every tag becomes its own '§'-separated piece, except paragraph tags, which stay inside
		// the surrounding text.
		str = StringUtil.replaceAll(str, "<", "§<");
		str = StringUtil.replaceAll(str, ">", ">§");
		str = StringUtil.replaceAll(str, "§<p>§", "<p>");
		str = StringUtil.replaceAll(str, "§<P>§", "<P>");
		str = StringUtil.replaceAll(str, "§</p>§", "</p>");
		str = StringUtil.replaceAll(str, "§</P>§", "</P>");

		final String[] all = StringUtil.split(str, '§');

		for (int k=0; k<all.length; k++){

			// find all IMG declarations with width height
			final String tag = all[k];
			final String img = all[k].toLowerCase();

			if (img.startsWith("<img")) {

				int nh = img.indexOf("height=");
				int nw = img.indexOf("width=");

				if (nh > 0 && nw > 0) {
					int indice = img.indexOf(" ", nh);
					if (indice == -1) { indice = img.indexOf(">", nh); }
					// A malformed height or width skips this tag only.
					if (indice == -1) { continue; }

					String digits = "";
					for (int s=nh; s<indice; s++) {
						char c = img.charAt(s);
						// Only the digits are kept, so "height=\"120px\"" yields 120.
						if (c >= '0' && c <= '9') { digits += new String(new byte[] {(byte)c}); }
					}

					// A percent height or width gives no size in pixels, so the tag is skipped.
					if (digits.length() == 0 || img.substring(nh, indice).indexOf('%') != -1) { continue; }
					int height = StringUtil.parseIntOrZero(digits);
					indice = img.indexOf(" ", nw);
					if (indice == -1) { indice = img.indexOf(">", nw); }
					if (indice == -1 || img.substring(nw, indice).indexOf('%') != -1) { continue; }

					digits = "";

					for (int s=nw; s<indice; s++) {
						char c = img.charAt(s);
						if (c >= '0' && c <= '9') { digits +=  new String(new byte[] {(byte)c}); }
					}

					int width = StringUtil.parseIntOrZero(digits);
					int ratio = 0;

					// Height as a percentage of width, e.g. 120x100 gives 120; only ratios
					// strictly between 50 and 200 are accepted.
					if (width != 0) { ratio = (100*height)/width; }

					if (width > minq && height > minq && (height*width) > minsize && 50 < ratio && ratio < (200)) {

						String quotedImg = StringUtil.replaceAll(img, "'", "\"");// quote to double quote
						String quotedTag = StringUtil.replaceAll(tag, "'", "\"");

						// The match needs a space before src and double quotes; single quotes were
						// turned into double quotes above.
						if ((indice = quotedImg.indexOf(" src=\"")) > 0) {

							if (!quotedImg.substring(indice+6).startsWith("http")) {

								if (quotedImg.substring(indice+6).startsWith("//")) {
									quotedTag = StringUtil.replaceAll(quotedTag, " src=\"//"," src=\"http://");
									quotedTag = StringUtil.replaceAll(quotedTag, " SRC=\"//"," src=\"http://");

								} else if (quotedImg.charAt(indice+6) == '/' || quotedImg.charAt(indice+6) == '\\'){
									quotedTag = StringUtil.replaceAll(quotedTag, " src=\"", " src=\"" + root);
									quotedTag = StringUtil.replaceAll(quotedTag, " SRC=\"", " src=\"" + root);

								} else {
									quotedTag = StringUtil.replaceAll(quotedTag, " src=\"", " src=\"" + folder + "/");
									quotedTag = StringUtil.replaceAll(quotedTag, " SRC=\"", " src=\"" + folder + "/");
								}
							}

							// The address is the text between the quotes.
							int end = quotedTag.indexOf("\"", indice + 6);
							if (end == -1) { end = quotedTag.length(); }
							final String link = quotedTag.substring(indice + 6, end);
							if (!isAdUrl(link)) {

								int surface = height*width;
								count++;
								// the later an image comes, the less its surface weighs
								if (((10*surface) / (10 + count*2)) > quality) { res = link; quality = surface; }
							}
						}
					}
				}
			}
		}

		return res;
	}

	/** checks for image addresses that are probably ads banners. */
	private boolean isAdUrl(String url){
		url = url.toLowerCase();

		for (int k=0; k<adPatterns.length; k++){
		    if (url.indexOf(adPatterns[k]) != -1) { return true; }
		}

		return false;
	}

	/** extract the text content from an web page. */
	private ExtractResult extractText(final String content) {

		final ExtractResult result = new ExtractResult();

		if (content.length() == 0) { return result; }

		final Vector container = new Vector();

		// to parse xml tags
		int totalcount = 0;
		int tagcount   = 0;
		int maxcount   = 0;
		// numlink is the last page number seen in sequence; a link whose text is numlink+1 counts
		// as the next page.
		int numlink    = 1;
		// mark is the start of the first numeric link; the text block search never runs past it.
		int mark       = Integer.MAX_VALUE;
		boolean inComment = false;
		boolean inScript  = false;

		int c;

		final XmlTokenizer h = new XmlTokenizer(new StreamTextReader(content), true);

		// measure the visible text of each xml token
		while (h.next()) {

			final String tag = h.tagName.toLowerCase();
			final int start = h.pos - h.readRaw().length();

			if (tag.equals("a")) {

				// update number link parameters
				c = -1;
				if (StringUtil.isNumeric(h.getText())) {
					c =Integer.parseInt(h.getText());
				}

				if (c > 0) {
					if (numlink == 1) {
						// Only the first numeric link sets mark, since numlink stays 1 until a
						// page 2 link is found.
						mark = start;
					}
				}

				if (c == numlink + 1){
					numlink++;

					// The address is the href value, wherever it stands among the attributes, in
					// double, single or no quotes.
					String l = StringUtil.replaceAll(StringUtil.replaceAll(h.attrs.substring(h.attrs.toLowerCase().indexOf("href=") + 5) , "\"", ""), "'", "");
					int space = l.indexOf(' ');

					if (space != -1) {
						l = l.substring(0, space);
					}

					result.links.addElement(l);
				}
			}

			// inComment and inScript stay on across tokens until the closing "-->" or a "</script" with
			// no later "<script".
			if (h.readRaw().indexOf("<!--") != -1 )        { inComment= true; }
			if (h.readRaw().toLowerCase().indexOf("<script") != -1 ) { inScript= true; }

			int k = 0;
			boolean skippedTag = false;
			while (!skippedTag && k < skipTags.length){
				skippedTag = tag.equals(skipTags[k]);
				k++;
			}

			if (!inComment && !inScript && !skippedTag) {

				c = 0;

				if (h.readRaw().length() > 4) {

					c = countVisibleChars(h.readRaw());
					if (c>0) {
						tagcount++;
						totalcount += c;
						if (c > maxcount) maxcount = c;
					}
				}

				// Each entry is {start offset, raw length, visible char count}, in document order.
				container.addElement(new int[] {start, h.readRaw().length(), c});
			}

			if (h.readRaw().indexOf("-->") != -1) {inComment = false;}
			if ((c = h.readRaw().toLowerCase().indexOf("</script")) != -1 && h.readRaw().toLowerCase().indexOf("<script", c) == -1) { inScript = false;}
		}

		if (tagcount == 0) { return result; }

		// tries to detect blocks of text
		int threshold = totalcount/tagcount;

		int s = 0;
		int e = -1;
		int k = 0;

		boolean ok = true;
		boolean found = false; // a good text block has been kept
		int[] entry = null;

		while (ok){

			ok = false;
			s = -1;

			while (k < container.size()&& !ok){

				entry = (int[]) container.elementAt(k++);
				// After one block is kept, a candidate starting more than 500 chars after its end
				// stops the search.
				if (found && entry[0]-e > 500) { k = container.size(); } // only 1 big block

				else if (entry[2] > (threshold + (maxcount>>1))>> 1) {

					ok = true;
				}
			}

			e = -1;
			if (ok) {

				int n = entry[0];
				boolean hit = false;

				int nstop = n;
				// Scans backwards for the nearest end tag; the block starts right after it.
				// Without one, s stays -1 and nothing is kept.
				while (!hit && nstop > 0){

					for (int a = 0; a < endTags.length; a++){

						String endTag = endTags[a];
						if (content.substring(nstop, nstop+endTag.length()).toLowerCase().equals(endTag)) {

							s = nstop + endTag.length();
							hit = true;
							break;
						}
					}

					nstop--;
				}

				nstop = n;

				int ndiv = 0;

				// Scans forwards until a second <div>, a table row or cell, or a script; reaching
				// mark or the end leaves e at -1.
				while (nstop < content.length() && nstop < mark) {

					if (matchesTagAt(content, "<div", nstop)) {
						if (ndiv > 0) { e = nstop; break; } // stop at a nested <div>
						ndiv++;
					}

					if (matchesTagAt(content, "</div", nstop)) {
						if (ndiv > 0) { ndiv--; }
					}

					if (matchesTagAt(content, "<tr", nstop) || matchesTagAt(content, "<td", nstop) || matchesTagAt(content, "<scr", nstop)) {

						e = nstop;
						break;
					}

					nstop++;
				}
			}

			if  (s != -1 && e != -1) {

				String str = cleanText(false, content.substring(s, e));

				result.text += str;
				found = true;
			}

			// Skips tokens inside the kept block so the next search starts after it.
			while (k < container.size() && ((int[])container.elementAt(k))[0] < e) { k++; }
		}

		return result;
	}

	/** the address of a link of the page at base: a relative one is taken from the page's host or folder. */
	private static String absolute(final String base, final String link) {

		int host = base.indexOf('/', base.indexOf("//") + 2);
		if (link.startsWith("http") || host == -1) { return link; }
		if (link.startsWith("//")) { return base.substring(0, base.indexOf("//")) + link; }
		if (link.startsWith("/")) { return base.substring(0, host) + link; }
		return base.substring(0, base.lastIndexOf('/') + 1) + link;
	}

	private static boolean matchesTagAt(String html, final String tag, int pos) {

		int length = tag.length();
		// Strict comparison: a tag ending exactly at the end of the text is not matched.
		if ((pos + length) < html.length()) {
			return html.substring(pos, pos+length).toLowerCase().equals(tag);
		}

		return false;
	}

	/** remove specified tags for a text extration. */
	private String cleanText(boolean isXml, String str){

		if (isXml) {

			str = StringUtil.replaceAll(str, "&nbsp;", " ");
			str = StringUtil.replaceAll(str, "&lt;", "<");
			str = StringUtil.replaceAll(str, "&gt;", "<");
			str = StringUtil.replaceAll(str, "&quot;", "\"");
			str = StringUtil.replaceAll(str, "<br>", "\n");
			str = StringUtil.replaceAll(str, "</p>", "\n");
			str = StringUtil.replaceAll(str, "</li>", "\n");
			str = StringUtil.replaceAll(str, "<li>", "- ");
			str = StringUtil.replaceAll(str, "</td>", "\n");
			str = StringUtil.replaceAll(str, "</td>", "\n");

			for (int k=0; k<inlineTags.length; k++) {str = removeTags(str, inlineTags[k]);}
		}

		for (int k=0; k<blockTags.length; k++) {str = removeTags(str, blockTags[k]);}

		int nchar = 0;

		str = removeBetween(str, "<script", "</script>");
		str = removeBetween(str, "<img", ">");
		str = removeBetween(str, "<!--", "-->");

		// Leading closing tags are dropped one by one.
		while (str.startsWith("</") && (nchar = str.indexOf('>')) != -1) {
			str = str.substring(nchar+1);
		}

		nchar= 0;
		// Strips leading tabs, spaces, newlines and <br> tags; any other tag ends the trimming.
		while (nchar < str.length() &&
			    (str.charAt(nchar)==9 || str.charAt(nchar)==32 || str.charAt(nchar)==10 || str.charAt(nchar)==13 || str.charAt(nchar)=='<')){
			if (str.charAt(nchar) == '<') {

				if ((nchar<(str.length()-4) && str.substring(nchar, nchar+4).equals("<br>")) )	{
					nchar += 4;
				} else {
					break;
				}
			}

			else {nchar++;}
		}

		str = str.substring(nchar);

		return str;
	}

	/** number of no XML char. */
	private static int countVisibleChars(String str){

		// Any token that contains a closing script tag counts as having no visible text.
		if (str.indexOf("</script>") != -1) { return 0; }

		String tmp = StringUtil.replaceAll(str, "&nbsp;", "");

		int nchar = 0;
		boolean notag = true;

		for (int k=0; k < tmp.length(); k++) {

			char c = tmp.charAt(k);

			if (c == '<') notag = false;
			if (c == '>') {
				notag = true;
				continue;
			}

			if (notag && c != '\r' && c != '\n' && c != '\t' && c != ' ') { nchar++; }
		}

		return nchar;
	}

	/** remove specified tags for a text extration. */
	private static String removeTags(String str, final String tag){

		int n = 0;

		// Matching is by prefix, so removing "a" also removes tags like <abbr>.
		while ((n = str.toLowerCase().indexOf("<" + tag.toLowerCase())) != -1){

			int close = str.toLowerCase().indexOf(">", n);
			String left= "", rigth= "";
			if (n > 0)          { left = str.substring(0,n); }
			if (close != -1) {

				rigth = str.substring(close+1);
			}

			str = left + rigth;
		}

		while ((n = str.toLowerCase().indexOf("</" + tag.toLowerCase())) != -1){

			int close = str.toLowerCase().indexOf(">", n);
			String left= "", rigth= "";

			if (n > 0)          { left = str.substring(0,n); }
			if (close != -1) {

				rigth = str.substring(close+1);
			}

			str = left + rigth;
		}

		return str;
	}

	/** remove a part of a string. */
	private static String removeBetween(final String str0, final String st, final String stop){

		int from;
		int stopPos;
		int startPos; // tags localisation
		String str = str0;

		while ((startPos = str.indexOf(st)) != -1) {

			if (startPos == 0) {
				if (str.indexOf(stop) != -1){
					str = str.substring(str.indexOf(stop) + stop.length());
					continue;
				}

			} else {

				from = startPos;
				stopPos = str.indexOf(stop, from);

				if (stopPos != -1){

					String left= str.substring(0, from);
					String rigth = str.substring(stopPos +stop.length());
					str = left + rigth;
					continue;
				}
			}

			// An unmatched start marker ends the loop and leaves the remainder as is.
			break;
		}

		return str;
	}
}
