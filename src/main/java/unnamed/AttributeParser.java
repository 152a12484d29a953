/*
 * Unescapes HTML character references and matches names against three tries, built once at class
 * load from tables of tag and attribute names, value keywords and entity names. buildTrie lays
 * each table out as rows of offsets in a short[][] that begins at a fixed root row. The walk
 * routines step through those rows one input character at a time, advancing the TextBuffer's start
 * as characters match. unescapeHtml finds each '&'…';' span, decodes decimal and hexadecimal
 * references itself, and hands named ones to the case-sensitive entity trie, whose value picks a
 * row of CharEntityTable. The public scan methods let a caller supply its own trie and start row,
 * and they keep the row reached after a full match in state[0].
 */
package unnamed;

import java.util.Vector;

/*
 * This file holds part of the AttributeParser class: the tables and lookups that match
 * character-name sequences in a trie, and the routine that unescapes HTML entities in a string.
 *
 * Each trie row holds: [0] the character, [1] the offset to follow when the input character is
 * lower, [2] the offset to follow on a match, [3] the offset to go back when it is higher,
 * and [4] the value stored for a name ending at that row.
 */
public final class AttributeParser {

   /**
    * Walks trie f from row state[0], comparing characters exactly, with the opposite sense to
    * walkExact. It returns false when every character of in matched; chars[0] then holds the row's
    * value (0 if no name ends there), and state[0] moves to that row's child so a later call can
    * continue the same name. It returns true when the walk falls off the trie, with chars[0] = 0.
    * It also returns false for empty input, leaving chars untouched.
    */
   public static boolean scanExact(TextBuffer in, short[][] f, int[] state, short[] chars) {
      int remaining;
      if((remaining = in.length) != 0) {
         char ch = in.charAt(0);

         while(true) {
            int next;
            if(ch < f[state[0]][0]) {
               next = state[0] + f[state[0]][1];
            } else {
               if(ch != f[state[0]][0]) {
                  next = state[0] - f[state[0]][3];
               } else {
                  next = state[0] + f[state[0]][2];
                  // remaining reaches 0 only when the character just matched is the last one of
                  // in, so [4] of this row is the value for exactly the whole input.
                  if(--remaining == 0) {
                     chars[0] = f[state[0]][4];
                     state[0] = next;
                     return false;
                  }

                  // in.start moves past each matched character except the last while in.length
                  // stays unchanged, so the caller's buffer shows how far the match got; remaining
                  // does the counting.
                  ++in.start;
                  ch = in.charAt(0);
               }
            }

            // An offset of 0 means the branch does not exist, so next equals the current row and
            // the walk ends as a miss. buildTrie never writes [3], so with its tables any
            // character above a row's character misses here.
            if(next == state[0]) {
               chars[0] = 0;
               return true;
            }

            state[0] = next;
         }
      } else {
         return false;
      }
   }

   /**
    * Same walk and return sense as scanExact, but ASCII a-z are shifted down by 32 to A-Z before
    * each comparison, which suits tries built from upper-case tables such as NAMES and KEYWORDS.
    * Other characters, non-ASCII letters included, are compared as they are.
    */
   public static boolean scanIgnoreCase(TextBuffer in, short[][] f, int[] state, short[] chars) {
      int remaining;
      if((remaining = in.length) != 0) {
         char ch;
         if((ch = in.charAt(0)) >= 97 && ch <= 122) {
            ch = (char)(ch + -32);
         }

         while(true) {
            int next;
            if(ch < f[state[0]][0]) {
               next = state[0] + f[state[0]][1];
            } else {
               if(ch != f[state[0]][0]) {
                  next = state[0] - f[state[0]][3];
               } else {
                  next = state[0] + f[state[0]][2];
                  if(--remaining == 0) {
                     chars[0] = f[state[0]][4];
                     state[0] = next;
                     return false;
                  }

                  ++in.start;
                  if((ch = in.charAt(0)) >= 97 && ch <= 122) {
                     ch = (char)(ch + -32);
                  }
               }
            }

            if(next == state[0]) {
               chars[0] = 0;
               return true;
            }

            state[0] = next;
         }
      } else {
         return false;
      }
   }

   /**
    * Turns an entity value from the case-sensitive trie into its character, since column 0 of that
    * CharEntityTable row holds it; for example "lt" has value 4 and reads row 4.
    */
   private static char toChar(short index) {
      return (char)CharEntityTable.entries[index][0];
   }

   public static char charOf(int index) {
      return (char)CharEntityTable.entries[index][0];
   }


   /**
    * Returns text itself when it has no '&'. Otherwise it rebuilds the string once per decoded
    * reference, leaving unknown names and spans with more than six characters inside unchanged.
    */
   public static String unescapeHtml(String text) {
      if(text.indexOf('&') == -1) {
         return text;
      } else {
         String result = text;

         // Each pass resumes one past amp, so a decoded '&' is not decoded again: "&amp;lt;"
         // yields "&lt;", not "<".
         for(int amp = 0; (amp = result.indexOf('&', amp)) >= 0; ++amp) {
            int semi;
            // No ';' follows this '&', so none can follow any later '&' either, and the rest of
            // the string needs no further scan.
            if((semi = result.indexOf(';', amp)) < 0) {
               return result;
            }

            // Allows at most six characters between '&' and ';', e.g. "&#x2014;" has amp 0 and
            // semi 7.
            if(semi - amp <= 7) {
               int code = 0;
               // After "&#", 'x' or 'X' selects hexadecimal and anything else is read as decimal.
               // If no digit follows, code stays 0 and the span still becomes the character 0; for
               // example "&#;" at amp 0 gives semi 2 and the loop never runs.
               if(result.charAt(amp + 1) == '#') {
                  int pos = amp + 2;
                  char ch = result.charAt(pos++);
                  if(ch != 'x' && ch != 'X') {
                     // Stops at the first non-digit, normally the ';' at semi; "&#65;" gives 65,
                     // 'A'.
                     for(; pos <= semi && ch >= '0' && ch <= '9'; ch = result.charAt(pos++)) {
                        code = code * 10 + (ch - 48);
                     }
                  } else {
                     // Reads past the 'x', so ch is the first hex digit; in "&#x41;" that is '4'
                     // at amp+3.
                     ch = result.charAt(pos++);

                     for(; pos <= semi && ch >= '0'; ch = result.charAt(pos++)) {
                        int digit;
                        if(ch <= '9') {
                           digit = ch - 48;
                        } else if(ch < 'A') {
                           break;
                        } else if(ch <= 'Z') {
                           digit = ch - 65 + 10;
                        } else if(ch < 'a' || ch > 'z') {
                           break;
                        } else {
                           digit = ch - 97 + 10;
                        }

                        // Each hex digit shifts in four bits: "&#x41;" gives 4*16+1 = 65.
                        code = (code << 4) + digit;
                     }
                  }

                  // The whole entity, from amp through semi, becomes one character (a surrogate pair
                  // beyond 16 bits: "&#65536;" gives D800 DC00). result shrinks, and later
                  // positions are searched afresh.
                  StringBuffer decoded = new StringBuffer(String.valueOf(result.substring(0, amp)));
                  // Above 0xFFFF the code point is split into a UTF-16 pair: 0xD7C0 + (code >> 10)
                  // equals 0xD800 + ((code - 0x10000) >> 10), and the low ten bits go into the low
                  // surrogate. For example, 0x1F600 gives 0xD7C0 + 0x7D = D83D, followed by 0xDC00
                  // + 0x200 = DE00.
                  if(code > 0xFFFF) {
                     decoded.append((char)(0xD7C0 + (code >> 10)));
                     code = 0xDC00 + (code & 0x3FF);
                  }
                  result = decoded.append((char)code).append(result.substring(semi + 1, result.length())).toString();
               } else {
                  // The name is the text strictly between '&' and ';'. For "&lt;" with amp 0 and
                  // semi 3, it starts at 1 with length 2, and the trie walk advances this new
                  // TextBuffer, not result.
                  TextBuffer name = new TextBuffer(result, amp + 1, semi - amp - 1);
                  short[] index = new short[1];
                  // A name that is not in ENTITIES, an empty name, or a mere prefix of an entry
                  // leaves the span as it is, and amp then moves past this '&'.
                  if(lookupCaseSensitive(name, index)) {
                     char decoded = toChar(index[0]);
                     result = (new StringBuffer(result.substring(0, amp))).append(decoded).append(result.substring(semi + 1, result.length())).toString();
                  }
               }
            }
         }

         return result;
      }
   }

   // Names by value (the index); null where no name has that value. Tag and attribute names
   // share one set of ids and are matched in upper case: the ids are those CharClassTable,
   // TextTables, StyleStack, CommandInterpreter, TextTokenizer and LinkInfo read.
   private static final String[] NAMES = {
      /*   0 */ null, "HTML", "BODY", null, null, "TITLE", null, "H1", "H2", "H3",
      /*  10 */ "H4", "H5", "H6", "BIG", "SMALL", "U", "I", "B", "STRONG", null,
      /*  20 */ "S", "STRIKE", "TT", "CODE", "KBD", "A", "EM", "CITE", "VAR", null,
      /*  30 */ "SAMP", "P", "BR", "HR", "BLOCKQUOTE", "CENTER", "DIV", "SPAN", "UL", "OL",
      /*  40 */ "LI", "DL", "DT", "DD", "TABLE", "TR", "TD", "TH", "FONT", "HEAD",
      /*  50 */ "IMG", "ALIGN", "COLOR", "BGCOLOR", "WIDTH", "HEIGHT", null, null, "RECINDEX", "FILEPOS",
      /*  60 */ null, null, null, null, null, null, "TYPE", null, null, null,
      /*  70 */ null, null, null, null, null, null, null, null, "SUP", "SUB",
      /*  80 */ null, null, null, null, null, null, null, null, null, null,
      /*  90 */ null, "VALIGN", "NAME", null, null, null, null, "HREF", null, null,
      /* 100 */ null, null, null, null, null, null, null, null, null, "SIZE",
      /* 110 */ null, null, null, null, null, null, null, "ONCLICK", null, null,
      /* 120 */ null, "MBP:PAGEBREAK", null, null, null, null, null, null, null, null,
      /* 130 */ null, null, null, null, "MBP:NU"
   };

   // Keywords of attribute values, matched in upper case: 1-16 the colours in StyleStack's palette
   // order, 17-22 paragraph alignments (CommandInterpreter), 23-29 vertical alignments (Piece).
   private static final String[] KEYWORDS = {
      /*   0 */ null, "BLACK", "SILVER", "GRAY", "WHITE", "MAROON", "RED", "PURPLE", "FUCHSIA", "GREEN",
      /*  10 */ "LIME", "OLIVE", "YELLOW", "NAVY", "BLUE", "TEAL", "AQUA", "LEFT", "CENTER", "RIGHT",
      /*  20 */ "JUSTIFY", null, null, "TOP", "MIDDLE", "BOTTOM", "BASELINE", "ABSMIDDLE", "ABSBOTTOM", "TEXTTOP"
   };

   // Entity names; the value is the row of CharEntityTable that holds the character.
   private static final String[] ENTITIES = {
      null, "quot", "amp", "apos", "lt", "gt", "nbsp", "iexcl", "cent", "pound", "curren", "yen",
      "brvbar", "sect", "uml", "copy", "ordf", "laquo", "not", "shy", "reg", "macr", "deg",
      "plusmn", "sup2", "sup3", "acute", "micro", "para", "middot", "cedil", "sup1", "ordm",
      "raquo", "frac14", "frac12", "frac34", "iquest", "Agrave", "Aacute", "Acirc", "Atilde",
      "Auml", "Aring", "AElig", "Ccedil", "Egrave", "Eacute", "Ecirc", "Euml", "Igrave", "Iacute",
      "Icirc", "Iuml", "ETH", "Ntilde", "Ograve", "Oacute", "Ocirc", "Otilde", "Ouml", "times",
      "Oslash", "Ugrave", "Uacute", "Ucirc", "Uuml", "Yacute", "THORN", "szlig", "agrave",
      "aacute", "acirc", "atilde", "auml", "aring", "aelig", "ccedil", "egrave", "eacute", "ecirc",
      "euml", "igrave", "iacute", "icirc", "iuml", "eth", "ntilde", "ograve", "oacute", "ocirc",
      "otilde", "ouml", "divide", "oslash", "ugrave", "uacute", "ucirc", "uuml", "yacute", "thorn",
      "yuml", "OElig", "oelig", "Scaron", "scaron", "Yuml", "fnof", "circ", "tilde", "Alpha",
      "Beta", "Gamma", "Delta", "Epsilon", "Zeta", "Eta", "Theta", "Iota", "Kappa", "Lambda", "Mu",
      "Nu", "Xi", "Omicron", "Pi", "Rho", "Sigma", "Tau", "Upsilon", "Phi", "Chi", "Psi", "Omega",
      "alpha", "beta", "gamma", "delta", "epsilon", "zeta", "eta", "theta", "iota", "kappa",
      "lambda", "mu", "nu", "xi", "omicron", "pi", "rho", "sigmaf", "sigma", "tau", "upsilon",
      "phi", "chi", "psi", "omega", "thetasym", "upsih", "piv", "ensp", "emsp", "thinsp", "zwnj",
      "zwj", "lrm", "rlm", "ndash", "mdash", "lsquo", "rsquo", "sbquo", "ldquo", "rdquo", "bdquo",
      "dagger", "Dagger", "bull", "hellip", "permil", "prime", "Prime", "lsaquo", "rsaquo",
      "oline", "frasl", "euro", "image", "weierp", "real", "trade", "alefsym", "larr", "uarr",
      "rarr", "darr", "harr", "crarr", "lArr", "uArr", "rArr", "dArr", "hArr", "forall", "part",
      "exist", "empty", "nabla", "isin", "notin", "ni", "prod", "sum", "minus", "lowast", "radic",
      "prop", "infin", "ang", "and", "or", "cap", "cup", "int", "there4", "sim", "cong", "asymp",
      "ne", "equiv", "le", "ge", "sub", "sup", "nsub", "sube", "supe", "oplus", "otimes", "perp",
      "sdot", "lceil", "rceil", "lfloor", "rfloor", "lang", "rang", "loz", "spades", "clubs",
      "hearts", "diams"
   };

   /**
    * These must follow the tables they read, since static fields initialize in text order. Each
    * root row number is hard-coded again as the start state of the lookup that uses that trie (368
    * and 105 below). Index 0 is null in all three tables, so a stored value of 0 always means that
    * no name ends at that row.
    */
   public static final short[][] NAME_TRIE = buildTrie(NAMES, 315);
   public static final short[][] CASE_SENSITIVE_TRIE = buildTrie(ENTITIES, 368);
   public static final short[][] CASE_INSENSITIVE_TRIE = buildTrie(KEYWORDS, 105);

   /**
    * Makes the rows of a trie whose root is row root; the rows before it stay unused. Names are
    * added from the highest down, so a new branch is always for a lower character and no row needs
    * the offset back for a higher one; new rows are added at the end, so the other offsets are
    * positive.
    */
   private static short[][] buildTrie(String[] names, int root) {
      // Rows 0 through root are added as zeroed rows so the root sits at index root; every later
      // row is appended after it.
      Vector rows = new Vector();
      for(int i = 0; i <= root; ++i) {
         rows.addElement(new short[5]);
      }

      // Each pass picks the greatest name not yet added, using String.compareTo, which orders by
      // char value; so "agrave" is added before "Agrave" because 'a' sorts above 'A'. Null entries
      // are skipped. With equal names, the lower index is added first and the later one then
      // overwrites the stored value.
      boolean[] added = new boolean[names.length];
      while(true) {
         int top = -1;
         for(int i = 0; i < names.length; ++i) {
            if(names[i] != null && !added[i] && (top < 0 || names[i].compareTo(names[top]) > 0)) {
               top = i;
            }
         }

         if(top < 0) {
            break;
         }

         added[top] = true;
         String name = names[top];
         int row = root;
         short[] r = (short[])rows.elementAt(row);
         // Only the first name added sets the root's character; later names reach other first
         // letters through the root's lower chain.
         if(r[0] == 0) {
            r[0] = (short)name.charAt(0);
         }

         for(int i = 0; ; ) {
            int branch = 1;
            if(name.charAt(i) == r[0]) {
               if(++i == name.length()) {
                  r[4] = (short)top;
                  break;
               }

               branch = 2;
            }

            // A missing branch gets a new row holding the current character, at the offset from
            // this row to the end of the list, and the next pass then matches at that row. For
            // KEYWORDS (root 105), "YELLOW" puts 'Y' in the root and E, L, L, O, W in rows
            // 106-110, storing 12 in the 'W' row. "WHITE" then misses at 'Y', so the root's [1]
            // becomes 111 - 105 = 6, and 'W' goes in row 111.
            if(r[branch] == 0) {
               r[branch] = (short)(rows.size() - row);
               rows.addElement(new short[]{(short)name.charAt(i), 0, 0, 0, 0});
            }

            row += r[branch];
            r = (short[])rows.elementAt(row);
         }
      }

      short[][] trie = new short[rows.size()][];
      rows.copyInto(trie);
      return trie;
   }

   /**
    * Looks up the whole of in among KEYWORDS from root row 105, ignoring ASCII case. On success
    * chars[0] gets the keyword's index, so "red" gives 6; on failure chars is left unchanged,
    * though in.start may already have moved.
    */
   public static boolean lookupCaseInsensitive(TextBuffer in, short[] chars) {
      short[] found = new short[]{(short) -1};
      int[] state = new int[]{105};
      if( ! walkIgnoreCase(in, CASE_INSENSITIVE_TRIE, state, found)) {
         return false;
      } else {
         chars[0] = found[0];
         return true;
      }
   }

   /**
    * Works like scanIgnoreCase, but returns true only for a full match on a row with a nonzero
    * value, and leaves state[0] on that row rather than moving to its child. Empty input, a miss,
    * or a match of only a prefix gives false, and out is written only once all characters have
    * matched.
    */
   private static boolean walkIgnoreCase(TextBuffer in, short[][] trie, int[] state, short[] out) {
      int remaining;
      if((remaining = in.length) != 0) {
         char ch;
         if((ch = in.charAt(0)) >= 97 && ch <= 122) {
            ch = (char)(ch + -32);
         }

         while(true) {
            int next;
            if(ch < trie[state[0]][0]) {
               next = state[0] + trie[state[0]][1];
            } else {
               if(ch != trie[state[0]][0]) {
                  next = state[0] - trie[state[0]][3];
               } else {
                  next = state[0] + trie[state[0]][2];
                  if(--remaining == 0) {
                     out[0] = trie[state[0]][4];
                     if(out[0] != 0) {
                        return true;
                     }

                     return false;
                  }

                  ++in.start;
                  if((ch = in.charAt(0)) >= 97 && ch <= 122) {
                     ch = (char)(ch + -32);
                  }
               }
            }

            if(next == state[0]) {
               return false;
            }

            state[0] = next;
         }
      } else {
         return false;
      }
   }
   /**
    * Same as walkIgnoreCase except that characters are compared exactly, which the entity names
    * need because "Auml" and "auml" have different values.
    */
   private static boolean walkExact(TextBuffer in, short[][] trie, int[] state, short[] out) {
      int remaining;
      if((remaining = in.length) != 0) {
         char ch = in.charAt(0);

         while(true) {
            int next;
            if(ch < trie[state[0]][0]) {
               next = state[0] + trie[state[0]][1];
            } else {
               if(ch != trie[state[0]][0]) {
                  next = state[0] - trie[state[0]][3];
               } else {
                  next = state[0] + trie[state[0]][2];
                  if(--remaining == 0) {
                     out[0] = trie[state[0]][4];
                     if(out[0] != 0) {
                        return true;
                     }

                     return false;
                  }

                  ++in.start;
                  ch = in.charAt(0);
               }
            }

            if(next == state[0]) {
               return false;
            }

            state[0] = next;
         }
      } else {
         return false;
      }
   }


   /**
    * Looks up the whole of in among ENTITIES from root row 368; on success chars[0] gets the
    * ENTITIES index, so "amp" gives 2, which toChar turns into a character.
    */
   private static boolean lookupCaseSensitive(TextBuffer in, short[] chars) {
      short[] found = new short[]{(short) -1};
      int[] state = new int[]{368};
      if( ! walkExact(in, CASE_SENSITIVE_TRIE, state, found)) {
         return false;
      } else {
         chars[0] = found[0];
         return true;
      }
   }
}
