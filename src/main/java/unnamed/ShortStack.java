package unnamed;

/**
 * Growable stack of shorts; reads past either end return 0 instead of throwing.
 */
public final class ShortStack {
	private short[] data = new short[16];
	public int size = 0;

	public ShortStack() {

	}

	// push
	public final void push(short s) {

		// realloc if, keep 1 unsued slot
		if (size >= (data.length - 1)) {
			// new array, 2 time the size
			short[] narray = new short[data.length * 2];

			// copy
			for (int i = 0; i < data.length; i++) {

				// copy
				narray[i] = data[i];
			}

			// swap

			data = narray;
		}

		// Growth happens while one slot is still free, so after a push at least one slot stays
		// unused. Example: capacity 16 doubles to 32 when the 16th value is pushed.
		data[size++] = s;
	}

	public final void pop() {
		// No underflow check: popping an empty stack makes size negative, after which peek and get
		// return 0 and the next push throws.
		size--;
	}

	public final void clear() {
		size = 0;
	}

	// 0: current, 1: last, ...
	public final short peek(int i) {
		if ((size - i - 1) < 0) {

			return (short) 0x00;
		}

		// peek(0) is the top, peek(1) the one below it.
		return data[size - i - 1];
	}

	public final short get(int i) {
		if (i >= size || i < 0) {

			return (short) 0x00;
		}

		return data[i];
	}
}
