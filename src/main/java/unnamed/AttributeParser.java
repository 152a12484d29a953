package unnamed;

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
    * Walks the trie from row state[0] and moves in.start forward over each matched character. It
    * returns false when in is empty or fully matched. On a full match, chars[0] gets the row's
    * value (0 if no name ends there) and state[0] moves on, so a later call can continue from
    * there. It returns true, with chars[0] = 0, when a row has no branch for the character.
    */
   private static boolean scanExact(TextBuffer in, short[][] f, int[] state, short[] chars) {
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
                  if(--remaining == 0) {
                     chars[0] = f[state[0]][4];
                     state[0] = next;
                     return false;
                  }

                  ++in.start;
                  ch = in.charAt(0);
               }
            }

            // A zero offset points a row at itself, meaning no branch. Apart from running out of
            // input, this is the only way out of the loop.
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

   public static boolean scanIgnoreCase(TextBuffer in, short[][] f, int[] state, short[] chars) {
      int remaining;
      if((remaining = in.length) != 0) {
         char ch;
         // Lower-case ASCII is folded to upper case, e.g. 'a' (97) becomes 'A' (65), so the table
         // is matched in upper case only.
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

   private static char toChar(short index) {
      return (char)CharEntityTable.entries[index][0];
   }

   public static char charOf(int index) {
      return (char)CharEntityTable.entries[index][0];
   }


   /**
    * Returns text itself when it contains no '&'.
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
            // Without a later ';' no entity can be complete, so the rest is left as is.
            if((semi = result.indexOf(';', amp)) < 0) {
               return result;
            }

            // Allows at most six characters between '&' and ';', e.g. "&#x2014;" has amp 0 and
            // semi 7.
            if(semi - amp <= 7) {
               int code = 0;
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

                  // The whole entity, from amp through semi, becomes one character. result
                  // shrinks, and later positions are searched afresh.
                  result = (new StringBuffer(String.valueOf(result.substring(0, amp)))).append((char)code).append(result.substring(semi + 1, result.length())).toString();
               } else {
                  // The name excludes both '&' and ';'. An empty name, as in "&;", never matches.
                  TextBuffer name = new TextBuffer(result, amp + 1, semi - amp - 1);
                  short[] index = new short[1];
                  // Unknown names stay in place, and scanning continues after the '&'.
                  if(lookupCaseSensitive(name, index)) {
                     char decoded = toChar(index[0]);
                     result = (new StringBuffer(String.valueOf(result.substring(0, amp)))).append((char)decoded).append(result.substring(semi + 1, result.length())).toString();
                  }
               }
            }
         }

         return result;
      }
   }

   public static final short[][] LEGACY_TRIE;
   public static final short[][] CASE_SENSITIVE_TRIE;
   public static final short[][] CASE_INSENSITIVE_TRIE;

   /**
    * chars is written only on success and keeps its old value on failure. A fresh state array
    * makes every lookup start from the same row.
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
    * Unlike scanIgnoreCase, this returns true only when every character matched and the last row
    * holds a nonzero value. A zero value means the input is just a prefix of a stored name.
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
