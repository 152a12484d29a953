package unnamed;

/**
 * tag attribute values stack for HTML rendering.
 */
public final class StyleStack {

	/** the stack of tags/values defined. */
	private StackEntry[] stack = new StackEntry[8];

	/** the number of element in the stack. */
	public int size = 0;

	/** constant tabular for HTML color values. */
	private static final int[] PALETTE = new int[16];
	
	static {
		
		PALETTE[0] = 0x000000; // black
		PALETTE[1] = 0xC0C0C0; // silver
		PALETTE[2] = 0x808080; // gray
		PALETTE[3] = 0xFFFFFF; // white
		PALETTE[4] = 0x800000; // maroon
		PALETTE[5] = 0xFF0000; // red
		PALETTE[6] = 0x800080; // purple
		PALETTE[7] = 0xFF00FF; // fuchsia
		PALETTE[8] = 0x008000; // green
		PALETTE[9] = 0x00FF00; // lime
		PALETTE[10]= 0x808000; // olive
		PALETTE[11]= 0xFFFF00; // yellow
		PALETTE[12]= 0x000080; // navy
		PALETTE[13]= 0x0000FF; // blue
		PALETTE[14]= 0x008080; // teal
		PALETTE[15]= 0x00FFFF; // aqua
	}

	/** an entry of the stack: attribute key and its text value. */
	private static final class StackEntry {

		public short kind;
		public int position = -1;
		public TextBuffer value;

		StackEntry(short kind) {
			this.kind = kind;
			value = new TextBuffer();
		}
	}

	/** add an element in the stack with a calculated value. */
	public final void pushEntry(short attr) {

		// increase stack if needed
		if (size >= stack.length - 1) {

			StackEntry[] tmpStack = new StackEntry[stack.length*2];
			for (int k=0; k<stack.length; k++) { tmpStack[k] = stack[k]; }
			stack = tmpStack;
		}

		stack[size++] = new StackEntry(attr);
	}

	/** add an element in the stack; the stack grows after the push. */
	public final void pushEntryDeferred(short attr, int num) {

		// Writes first and grows afterwards; this relies on the invariant that a free slot always
		// remains after a push. num is unused.
		stack[size++] = new StackEntry(attr);

		// increase stack if needed
		if (size >= stack.length - 1) {

			StackEntry[] tmpStack = new StackEntry[stack.length*2];
			for (int k=0; k<stack.length; k++) { tmpStack[k] = stack[k]; }
			stack = tmpStack;
		}
	}

	/** remove an entry in the stack. */
	public final void pop() { size--; }

	/** clears the stack. */
	public final void clear() { size = 0; }

	/** return the text buffer of the top entry. */
	public final TextBuffer topValue() { return stack[size-1].value; }
	
	/** return the key attribute of the top entry. */
	public final short topKind() { return stack[size-1].kind; }
	
	/** return the value for the top an element in the stack if exists. */
	public final int valueOf(short attr) {

		// Searches from the top, so the innermost entry of a kind wins.
		for (int n= size-1; n >= 0; n--) {

			if (stack[n].kind == attr) { return resolve(stack[n]); }
		}

		return -1;
	}

	/** return the text buffer for the top an element in the stack if exists. */
	public final String textOf(short attr) {

		for (int n= size-1; n >= 0; n--) {

			if (stack[n].kind == attr) { return stack[n].value.toString(); }
		}

		return null;
	}

	/** resolve the value of the the top entry in the stack */
	public final int resolveTop() { return resolve(stack[size-1]); }

	/** resolve the number value of an entry in the stack. */
	private static int resolve(StackEntry e) {

		// return direct numerical value
		if (e.value == null) { return e.position; }

		int val, ret = -1;
		short[] vs = new short[] {-1};

		// Trims the shared value in place; later textOf calls see the trimmed text.
		e.value.trim(true,true);
		
		TextBuffer aval = new TextBuffer(e.value);

		switch (e.kind) {

			case 37 :
			case 58 :
			case 61 :
			case 62 :
			case 63 :
			case 89 :
			case 90 :
			case 110 :
			case 128 :
			case 129 :
			case 130 :
			case 131 :
			case 135 : {

				int k;
				if ( (k = aval.parseInt(0)) != -1) {

					val = k;

				} else {

					return ret;
				}

				break;
			}

			case 51 :
			case 66 : {

				if (AttributeParser.lookupCaseInsensitive(aval, vs)) {

					val = vs[0];

				} else {

					return ret;
				}

				break;
			}

			case 91 :
			case 123 : {

				if (AttributeParser.lookupCaseInsensitive(aval, vs)) {

					switch (vs[0]) {

						case 23 : val = 0; break;
						// Kind 123 accepts only parsed values 23 and 25, which map to 0 and 2.
						case 24 : val = 1; if (e.kind == 123) { return ret; } break;
						case 25 : val = 2; break;
						case 26 : val = 3; if (e.kind == 123) { return ret; } break;

						default : return ret;
					}

				} else {

					return ret;
				}

				break;
			}

			case 59 : {

				if (aval.length !=0 && aval.charAt(0) != 'X') {

					// Characters 43 and 45 are '+' and '-'; signed values are rejected.
					if (aval.charAt(0) != 43 && aval.charAt(0) != 45) { // positive only

						if ( (val = aval.parseInt(0)) == -1) { return ret; }

					} else {

						return ret;
					}

				} else {

					return ret;
				}

				break;
			}

			// number + unit flag (percent or em)
			case 54 :
			case 55 :
			case 124 :
			case 125 :
			case 126 :
			case 127 : {

				// test percent flag
				boolean percent = aval.length != 0 && aval.charAt(aval.length-1) == '%';
				boolean pt = aval.length >= 2 && Character.toLowerCase(aval.charAt(aval.length-2)) == 'p' && Character.toLowerCase(aval.charAt(aval.length-1)) == 't';

				boolean em = aval.length >= 2 && Character.toLowerCase(aval.charAt(aval.length-2)) == 'e' && Character.toLowerCase(aval.charAt(aval.length-1)) == 'm';

				// remove the unit
				int parseLen = aval.length;
				if (percent) { parseLen--; }
				else if (pt || em) { parseLen -= 2; }
				
				aval.length = parseLen;
				aval.trim(false,true);
				

				val = aval.parseInt(0);

				// cast in percent
				if (percent) {						
					val |= CommandInterpreter.FLAG_PERCENT;
					
				} else {
					if (em) { val |= CommandInterpreter.FLAG_EM; }
				}

				break;
			}

			// absolute or relative number
			case 109 :
			case 113 : {

				if (aval.length != 0) {

					boolean relative = false;

					int s = 0;
					if (aval.charAt(0) == '+' || aval.charAt(0) == '-') {
						relative = true;
						s++;
					}

					if ( (val = aval.parseInt(s)) == -1) { return ret; }

					// cast in signed int
					if (relative) {

						if (aval.charAt(0) == '-') { val = 0-val; }
						// Clears the flag bits so a negative value can't spill into them, then
						// marks it relative.
						val &= (~CommandInterpreter.FLAG_MASK & ~CommandInterpreter.FLAG_RELATIVE);
						val |= CommandInterpreter.FLAG_RELATIVE;
					}

				} else {

					return ret;
				}

				break;
			}

			// color : #xxx or #xxxxxx or <value 1..16>
			case 52 :
			case 53 :
			case 136 : {

				// hex
				if ((aval.length == 4 || aval.length == 7) && aval.charAt(0) == '#') {

					// hex format
					if (aval.length == 7) {

						int hex1, hex2, hex3, hex4, hex5, hex6;

						if ((hex1 = CharTables.hexDigitValue(aval.charAt(1))) == -1 || (hex2 = CharTables.hexDigitValue(aval.charAt(2))) == -1 ||
							 (hex3 = CharTables.hexDigitValue(aval.charAt(3))) == -1 || (hex4 = CharTables.hexDigitValue(aval.charAt(4))) == -1 ||
							 (hex5 = CharTables.hexDigitValue(aval.charAt(5))) == -1 || (hex6 = CharTables.hexDigitValue(aval.charAt(6))) == -1) {

							return ret;
						}

						// "#1a2b3c" gives 0x1A2B3C.
						val = hex1 << 20 | hex2 << 16 | hex3 << 12 | hex4 << 8 | hex5 << 4 | hex6;

					} else {

						int hex1, hex2, hex3;
						if ((hex1 = CharTables.hexDigitValue(aval.charAt(1))) == -1 || (hex2 = CharTables.hexDigitValue(aval.charAt(2))) == -1 ||
							 (hex3 = CharTables.hexDigitValue(aval.charAt(3))) == -1) { return ret; }

						// Short form repeats each digit: "#abc" gives 0xAABBCC.
						val = hex1 << 20 | hex1 << 16 | hex2 << 12 | hex2 << 8 | hex3 << 4 | hex3;
					}

				} else {

					// palette index
					if (AttributeParser.lookupCaseInsensitive(aval, vs)) {
						// Palette values are 1-based: value 1 maps to PALETTE[0].
						if (vs[0] < 1 || vs[0] > 16) { return ret; }
						val =PALETTE[vs[0]-1];

					} else {

						return ret;
					}
				}

				break;
			}

			default : return ret;
		}

		return val;
	}
}
