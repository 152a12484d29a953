/*
 * Walks a book's text page by page through a BookPageReader, positioning on markup brackets and
 * gathering the text consumed by an EntityMatcher into a list of TextBuffer nodes. Offsets given
 * to and returned from it are absolute, and when a page has a charLengths table they are byte
 * offsets converted to and from char indexes. scan runs the matcher across page boundaries, and
 * every page load merges the nodes gathered so far into one buffer, so node indexes only hold
 * while the current page stays loaded. decode then turns the nodes into text, optionally stripping
 * surrounding quotes and replacing character references located by findEntity and resolved by
 * decodeEntity. decode and its helpers read nodes by index, so they expect at least one node to be
 * present.
 */
package unnamed;

import java.util.Vector;

public final class EntityAwareScanner extends MatcherBase implements Options {
	private BookPageReader reader;
	/**
	 * Absolute offset of the next page to load; getOffset returns it while no page is loaded.
	 */
	private int nextOffset;
	/**
	 * Current page; null means the next read must load a page at nextOffset first.
	 */
	public BookPageReader.PageText segment;
	public final Vector nodes = new Vector();
	private EntityMatcher matcher = new EntityMatcher();

	public EntityAwareScanner(BookPageReader reader) {
		this.reader = reader;
	}

	/**
	 * Drops the current page so the next read loads the page at offset, with pos taken from that
	 * page's position field.
	 */
	public final void seekTo(int offset) {
		this.segment = null;
		this.nextOffset = offset;
	}

	/**
	 * Moves pos to the next '<', or just past the next '>', crossing pages as needed. When it
	 * stops at '<' after whitespace, it backs up to the first whitespace seen so that whitespace
	 * stays ahead of the tag. Returns false only when no page can be loaded at the start.
	 */
	public final boolean advanceToTag() {
		if (this.segment == null && !this.loadNextSegment()) {
			return false;
		} else {
			alreadyAtTag: {
				// Standing on '<' or just after '>' already counts as a tag boundary, so nothing
				// moves.
				if (this.segment.text[this.pos] != '<') {
					if (this.pos > 0) {
						if (this.segment.text[this.pos - 1] == '>') {
							break alreadyAtTag;
						}
					}

					byte done = 0;
					boolean sawSpace = false;
					int spaceOffset = -1;

					while (done == 0) {
						int foundBracket = 0;
						char ch = 0;
						int index = this.pos;

						scanChars:
						while (true) {
							if (index >= this.segment.length) {
								break scanChars;
							}

							ch = this.segment.text[index];
							if (ch != '<' && ch != '>') {
								// remember where the first whitespace was seen
								if (!sawSpace && (ch == ' ' || ch == '\r' || ch == '\n' || ch == '\t')) {
									// With no charLengths, a page at offset 1000 and index 5 give
									// absolute offset 1005.
									int offset = this.segment.charLengths == null ? this.segment.offset + index : this.segment.charLengths.byteOffset(this.segment.offset, index);
									spaceOffset = offset;
									sawSpace = true;
								}

								++index;
								continue;
							}

							foundBracket = 1;
							break;
						}

						// If no bracket was found, index equals the page length here, and the
						// loadNextSegment call below replaces pos with the new page's position.
						this.pos = index;
						if (foundBracket != 0) {
							switch(ch) {
							case '<':
								if (sawSpace) {
									// The whitespace lies on an earlier page, so the page is
									// dropped and the next read reloads from that offset.
									if (spaceOffset < this.segment.offset) {
										this.nextOffset = spaceOffset;
										this.segment = null;
									} else {
										// spaceOffset is absolute (bytes in a UTF-8 book); pos is a char index
										this.pos = this.segment.charLengths == null ? spaceOffset - this.segment.offset : this.segment.charLengths.charIndex(spaceOffset - this.segment.offset);
									}
								}
								break;
							case '>':
								++this.pos;
							}

							done = 1;
						} else if (!this.loadNextSegment()) {
							break;
						}
					}

					// A fully consumed page is dropped so the next access loads the following one.
					if (this.segment != null && this.pos == this.segment.length) {
						this.segment = null;
					}
				}
			}

			return true;
		}
	}

	public final int getOffset() {
		int result;
		if (this.segment == null) {
			result = this.nextOffset;
		} else {
			int offset;
			if (this.segment.charLengths == null) {
				offset = this.segment.offset + this.pos;
			} else {
				offset = this.segment.charLengths.byteOffset(this.segment.offset, this.pos);
			}

			result = offset;
		}

		return result;
	}

	public final void setHandler(ScanEvent handler) {
		this.matcher.setHandler(handler);
	}

	public final byte scan(int[] result) {
		return this.scan(result, Integer.MAX_VALUE);
	}

	/**
	 * Returns 2 when no page can be loaded, 1 when the matcher finishes with a negative result,
	 * and 0 with result[0] set otherwise. The limit is stored on the scanner, which is passed to
	 * the matcher.
	 */
	public final byte scan(int[] result, int limit) {
		this.reset();
		if (this.segment == null && !this.loadNextSegment()) {
			return 2;
		} else {
			int start = this.pos;
			byte exhausted = 0;
			this.limit = limit;

			// While match returns false, the page's consumed range from start to pos is saved as a
			// node and the next page is loaded, whose load merges that node with earlier ones.
			while (!this.matcher.match(this.segment.text, this.segment.length - this.pos, this)) {
				this.nodes.addElement(new TextBuffer(this.segment.text, start, this.pos - start));
				if (!this.loadNextSegment()) {
					exhausted = 1;
					break;
				}

				start = this.pos;
			}

			// When pages ran out, the last piece was already added inside the loop; an empty piece
			// is never added.
			if (start != this.pos && exhausted == 0) {
				this.nodes.addElement(new TextBuffer(this.segment.text, start, this.pos - start));
			}

			if (this.segment != null && this.pos == this.segment.length) {
				this.segment = null;
			}

			if (this.matcher.result < 0) {
				return 1;
			} else {
				result[0] = this.matcher.result;
				return 0;
			}
		}
	}

	public final void clearNodes() {
		this.nodes.setSize(0);
	}

	public final char currentChar() {
		if (this.segment == null && !this.loadNextSegment()) {
			return 0;
		} else {
			char current;
			if (this.pos >= this.segment.length) {
				current = 0;
			} else {
				current = this.segment.text[this.pos];
			}

			return current;
		}
	}

	private void reset() {
		this.matcher.reset();
		this.clearNodes();
	}

	public final void setMode(int mode) {
		this.matcher.setMode(mode);
	}

	public final int getInitialMode() {
		return this.matcher.initialMode;
	}

	public final int getMode() {
		return this.matcher.mode;
	}

	public final boolean nextToken(int id, int[] out) {
		return this.readToken(id, out, null);
	}

	/**
	 * Bit 32 of the flags switches the matcher to pattern.target; the other bits must equal 0 or 1
	 * to yield pattern.value. For example, flags 33 switch the mode, write the value and set
	 * exact[0] true, while flags 2 return false.
	 */
	private boolean readToken(int id, int[] out, boolean[] exact) {
		EntityPattern pattern = this.matcher.getPattern(id);
		if((pattern.flags & 32) != 0) {
			this.matcher.setMode(pattern.target);
		}

		if(exact != null) {
			exact[0] = ((pattern.flags & -33) == 1);
		}

		boolean matched;
		switch(pattern.flags & -33) {
		case 0:
		case 1:
			out[0] = pattern.value;
			matched = true;
			break;
		default:
			matched = false;
		}

		return matched;
	}

	public final int nodeCount() {
		return this.nodes.size();
	}

	public final TextBuffer getNode(int index) {
		return (TextBuffer) this.nodes.elementAt(index);
	}

	public final int totalLength() {
		int total = 0;

		for(int i = 0; i < this.nodes.size(); ++i) {
			total += ((TextBuffer)this.nodes.elementAt(i)).length;
		}

		return total;
	}

	public final void appendTo(TextBuffer out) {
		int count = this.nodes.size();

		for(int i = 0; i < count; ++i) {
			out.appendCopy((TextBuffer)this.nodes.elementAt(i));
		}

	}

	/**
	 * Copies from (fromNode, fromIndex) up to, but not including, (toNode, toIndex); fromIndex
	 * applies only to the first node. With node 0 of length 10, the range (0,3) to (1,2) copies 7
	 * chars and then 2.
	 */
	private void copyRange(TextBuffer out, int fromNode, int fromIndex, int toNode, int toIndex) {
		for(int i = fromNode; i < toNode; ++i) {
			TextBuffer node = (TextBuffer)this.nodes.elementAt(i);
			out.appendRange(node, fromIndex, node.length - fromIndex);
			fromIndex = 0;
		}

		TextBuffer lastNode = (TextBuffer)this.nodes.elementAt(toNode);
		out.appendRange(lastNode, fromIndex, toIndex - fromIndex);
	}

	public final short lookupName() {
		int[] hint;
		(hint = new int[1])[0] = 315;
		return this.lookupInTable(AttributeParser.NAME_TRIE, hint);
	}

	/**
	 * The same hint and found arrays are passed for every node. The first successful scan decides
	 * the result; otherwise the result is whatever found[0] holds, initially 0.
	 */
	private short lookupInTable(short[][] table, int[] hint) {
		short[] found = new short[1];

		for(int i = 0; i < this.nodes.size(); ++i) {
			TextBuffer node;
			if(AttributeParser.scanIgnoreCase(node = (TextBuffer)this.nodes.elementAt(i), table, hint, found)) {
				return found[0];
			}
		}

		return found[0];
	}

	/**
	 * Returns false and leaves segment null when the reader has no page at nextOffset. Otherwise
	 * nodes gathered so far are copied into one new buffer of their total length.
	 */
	private boolean loadNextSegment() {
		this.segment = this.reader.getPage(this.nextOffset);
		boolean loaded;
		if(this.segment != null) {
			// merge the collected nodes into one buffer before switching segments
			if(this.nodes.size() > 0) {
				TextBuffer merged;
				this.appendTo(merged = new TextBuffer(this.totalLength()));
				this.nodes.setSize(0);
				this.nodes.addElement(merged);
			}

			this.pos = this.segment.position;
			// The following page starts where this one's span ends.
			this.nextOffset = this.segment.offset + this.segment.span;
			loaded = true;
		} else {
			loaded = false;
		}

		return loaded;
	}

	public final boolean decode(TextBuffer out, boolean decodeEntities, boolean stripQuotes) {
		return this.decode(out, decodeEntities, stripQuotes, false);
	}

	/**
	 * With stripQuotes, a trailing quote is removed before a leading one. For nodes ["'abc", "'"],
	 * the last node is removed and the first becomes "abc". A lone node "'" is removed as the last
	 * node, and is then emptied as the first, so total is 0.
	 */
	public final boolean decode(TextBuffer out, boolean decodeEntities, boolean stripQuotes, boolean append) {
		int last = this.nodeCount() - 1;
		int first = 0;
		TextBuffer lastNode = (TextBuffer)this.nodes.elementAt(last);
		if(stripQuotes) {
			TextBuffer firstNode = (TextBuffer)this.nodes.elementAt(0);
			char quote;
			if((quote = lastNode.charAt(lastNode.length - 1)) == 39 || quote == 34) {
				if(lastNode.length == 1) {
					this.nodes.removeElementAt(last);
					--last;
					if(last < 0) {
						lastNode = null;
					} else {
						lastNode = (TextBuffer)this.nodes.elementAt(last);
					}
				} else {
					lastNode.length--;
				}
			}

			if(firstNode.length > 0 && ((quote = firstNode.charAt(0)) == 39 || quote == 34)) {
				if(firstNode.length == 1) {
					++first;
					firstNode.length = 0;
					if(1 < this.nodes.size()) {
						firstNode = (TextBuffer)this.nodes.elementAt(1);
					}
				} else {
					++firstNode.start;
					firstNode.length--;
				}
			}
		}

		int total;
		// Empty content clears out unless appending; the result is still true.
		if((total = this.totalLength()) == 0) {
			if(!append) {
				out.clear();
			}

			return true;
		} else {
			int started;
			if(decodeEntities && total >= 3) {
				int[] range;
				(range = new int[6])[0] = first;
				int copyIndex = 0;
				boolean[] terminated = new boolean[1];
				boolean[] numeric = new boolean[1];
				started = 0;
				char[] decoded;
				(decoded = new char[1])[0] = 32;

				int code;
				// For each reference, the text before '&' is copied and the decoded char appended,
				// and copying resumes after the reference. A reference that does not decode keeps
				// its text, because first and copyIndex stay at its '&'. out is cleared only on
				// the first reference, so text with no references takes the plain path below.
				while(this.findEntity(range, terminated, numeric)) {
					if(started == 0) {
						if(!append) {
							out.clear();
						}

						out.ensureCapacity(total);
						started = 1;
					}

					this.copyRange(out, first, copyIndex, range[0], range[1]);
					if((code = this.decodeEntity(range[4], range[5], range[2], range[3], terminated[0], numeric[0], decoded)) != 0) {
						// 32767 means decoded[0] already holds the character; any other nonzero
						// code is a trie result mapped through charOf.
						if(code == 32767) {
							out.appendChars(decoded, 1);
						} else {
							out.putChar(AttributeParser.charOf(code));
						}

						range[0] = first = range[2];
						range[1] = copyIndex = range[3];
					} else {
						// not an entity: keep its text and continue after it
						first = range[0];
						copyIndex = range[1];
						range[0] = range[2];
						range[1] = range[3];
					}
				}

				if(started != 0) {
					if(lastNode != null) {
						this.copyRange(out, first, copyIndex, last, lastNode.length);
					}

					return true;
				}
			}

			// Several nodes are concatenated; a single node is copied or appended whole.
			if(last > first) {
				if(!append) {
					out.clear();
				}

				out.reserve(total);
				this.appendTo(out);
			} else if(append) {
				out.appendBuffer(this.getNode(first));
			} else {
				out.copyFrom(this.getNode(first));
			}

			return true;
		}
	}

	/**
	 * Decodes the first reference found in the nodes and writes only that character, dropping any
	 * text around it. When there is no reference or it does not decode, it falls back to a plain
	 * decode, which returns 1.
	 */
	public final int decodeOne(TextBuffer out, boolean append) {
		int[] range = new int[6];
		boolean[] terminated = new boolean[1];
		boolean[] numeric = new boolean[1];
		char[] decoded;
		(decoded = new char[1])[0] = 32;
		int code;
		if(this.findEntity(range, terminated, numeric) && (code = this.decodeEntity(range[4], range[5], range[2], range[3], terminated[0], numeric[0], decoded)) != 0) {
			if(code == 32767) {
				if(!append) {
					out.clear();
				}

				out.append(decoded[0]);
			} else if(append) {
				out.append(AttributeParser.charOf(code));
			} else {
				char[] chars;
				(chars = new char[1])[0] = AttributeParser.charOf(code);
				out.setChars(chars);
			}

			return 1;
		} else {
			return this.decode(out, false, false, append) ? 1 : 0;
		}
	}

	// range[0..1]: search start, on success the position of '&';
	// range[2..3]: end of the entity; range[4..5]: first character after '&'
	private boolean findEntity(int[] range, boolean[] terminated, boolean[] numeric) {
		// A search start at the end of its node moves to the start of the next node.
		if(((TextBuffer)this.nodes.elementAt(range[0])).length == range[1]) {
			++range[0];
			range[1] = 0;
		}

		int lastIndex = this.nodes.size() - 1;
		int lastLength = ((TextBuffer)this.nodes.elementAt(lastIndex)).length;
		if(range[0] > lastIndex) {
			return false;
		} else {
			int ampNode = 0;
			int ampIndex = 0;
			boolean found = false;
			// State 1 looks for '&'. State 2 reads the name: ';' ends it as terminated, '#' marks
			// it numeric, and any other non-alphanumeric char ends it unterminated. Either ending
			// puts range[3] one past the ending char. In "a&amp;b", '&' is at 1, range[5] is 2 and
			// range[3] is 6.
			byte state = 1;

			for(int nodeIndex = range[0]; nodeIndex <= lastIndex; ++nodeIndex) {
				TextBuffer node = (TextBuffer)this.nodes.elementAt(nodeIndex);
				int charIndex = range[1];
				int count;
				if(nodeIndex == lastIndex) {
					count = lastLength - range[1];
				} else {
					count = node.length - range[1];
				}

				for(int k = 0; k < count; ++k) {
					char ch = node.charAt(charIndex++);
					if(found) {
						break;
					}

					switch(state) {
					case 1:
						if(ch == 38) {
							ampNode = nodeIndex;
							ampIndex = range[1] + k;
							range[4] = nodeIndex;
							range[5] = range[1] + k + 1;
							numeric[0] = false;
							state = 2;
						}
						break;
					case 2:
						if(ch == 59) {
							terminated[0] = true;
							range[2] = nodeIndex;
							range[3] = range[1] + k + 1;
							found = true;
						} else if(ch == 35) {
							numeric[0] = true;
						} else if((ch < 65 || ch > 90) && (ch < 97 || ch > 122) && (ch < 48 || ch > 57)) {
							terminated[0] = false;
							range[2] = nodeIndex;
							range[3] = range[1] + k + 1;
							found = true;
						}
					}
				}

				if(found) {
					break;
				}

				range[1] = 0;
			}

			// Text ending inside a reference, with at least one char after '&', counts as an
			// unterminated reference running to the end of the last node.
			if(!found && state == 2 && (range[4] < lastIndex || range[4] == lastIndex && range[5] < lastLength)) {
				terminated[0] = false;
				found = true;
				range[2] = lastIndex;
				range[3] = lastLength;
			}

			// Reset to the '&' position, or to (0, 0) when nothing was found.
			range[0] = ampNode;
			range[1] = ampIndex;
			return found;
		}
	}

	// returns 32767 when out[0] holds the decoded character, 0 when nothing was decoded
	private int decodeEntity(int fromNode, int fromIndex, int toNode, int toIndex, boolean terminated, boolean numeric, char[] out) {
		// For a terminated reference the end is moved back over ';'. When ';' was the first char
		// of its node, toIndex is 1, so the end becomes the previous node's length.
		if(terminated) {
			if(toIndex <= 1) {
				--toNode;
				toIndex = ((TextBuffer)this.nodes.elementAt(toNode)).length + toIndex - 1;
			} else {
				--toIndex;
			}
		}

		// Numeric references must be '#' followed only by decimal digits, so "&#x41;" returns 0.
		// For an unterminated reference, the range still includes the char that ended it.
		if(numeric) {
			int value = 0;
			byte state = 1;

			nextNode:
			for(int nodeIndex = fromNode; nodeIndex <= toNode; fromIndex = 0) {
				TextBuffer node = (TextBuffer)this.nodes.elementAt(nodeIndex);
				int charIndex = fromIndex;
				int count;
				if(nodeIndex == toNode) {
					count = toIndex - fromIndex;
				} else {
					count = node.length - fromIndex;
				}

				int k = 0;

				while(true) {
					while(true) {
						if(k >= count) {
							++nodeIndex;
							continue nextNode;
						}

						char ch = node.charAt(charIndex++);
						switch(state) {
						case 1:
							if(ch != 35) {
								return 0;
							}

							state = 2;
							break;
						case 2:
							if(ch < 48 || ch > 57) {
								return 0;
							}

							// No overflow check is made. A long digit run such as "&#99999999999"
							// wraps the int silently before the cast to char.
							value = value * 10 + (ch - 48);
						}

						++k;
					}
				}
			}

			boolean belowLatin1;
			// Values of 160 and up are cast directly; lower ones go through
			// CharTables.mapExtendedChar.
			if((belowLatin1 = value < 160) == false) {
				out[0] = (char)value;
			} else {
				out[0] = CharTables.mapExtendedChar(value);
			}

			// Codes 9 to 13 and 32 always decode to a space. Any other value that maps to a space
			// returns 0, which decode treats as not a reference.
			if(value != 32 && (value < 9 || value > 13)) {
				if(out[0] != 32) {
					return '\u7fff';
				} else {
					return 0;
				}
			} else {
				out[0] = 32;
				return '\u7fff';
			}
		} else {
			// Named references are looked up in the case-sensitive trie.
			int[] hint;
			(hint = new int[1])[0] = 368;
			return this.decodeEntityTable(AttributeParser.CASE_SENSITIVE_TRIE, fromNode, fromIndex, toNode, toIndex, hint);
		}
	}

	/**
	 * Each node before toNode is scanned through a new TextBuffer narrowed to start at fromIndex,
	 * so the stored node keeps its own start and length. The last node is limited to toIndex, and
	 * that scan's found[0] is returned when no earlier scan succeeded.
	 */
	private int decodeEntityTable(short[][] table, int fromNode, int fromIndex, int toNode, int toIndex, int[] hint) {
		short[] found = new short[1];

		for(int nodeIndex = fromNode; nodeIndex < toNode; fromIndex = 0) {
			TextBuffer node = (TextBuffer)this.nodes.elementAt(nodeIndex);
			TextBuffer part = new TextBuffer(node);
			node = part;
			part.start += fromIndex;
			node.length -= fromIndex;
			if(AttributeParser.scanExact(node, table, hint, found)) {
				return found[0];
			}

			++nodeIndex;
		}

		TextBuffer lastPart = new TextBuffer((TextBuffer)this.nodes.elementAt(toNode));
		lastPart.start += fromIndex;
		lastPart.length = toIndex - fromIndex;
		AttributeParser.scanExact(lastPart, table, hint, found);
		return found[0];
	}
}
