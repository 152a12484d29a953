package unnamed;

/**
 * Provides a basic growable stack of CommandInterpreter objects
 * 
 */
public final class ElementStack {
	private CommandInterpreter[] elements;
	public int size;

	/**
	 * Default constructor
	 */
	public ElementStack() {
		elements = new CommandInterpreter[16];
		size = 0;
	}

	/**
	 * Push an element
	 *
	 * @param element the element to push
	 */
	public final void push(CommandInterpreter element) {
		// The array is grown as soon as it becomes full, so the next push always has a free slot.
		elements[size++] = element;
		if (size >= elements.length) {
			CommandInterpreter[] newElements = new CommandInterpreter[elements.length * 2];
			for (int i = 0; i < elements.length; i++)
				newElements[i] = elements[i];
			elements = newElements;
		}
	}

	/**
	 * Pop element off stack
	 */
	public final void pop() {
		// No underflow check; popping or peeking an empty stack leads to an out-of-range index.
		--size;
	}

	/**
	 * Clear the element stack
	 */
	public final void clear() {
		size = 0;
	}

	/**
	 * Peek at the top element
	 * @return the top element
	 */
	public final CommandInterpreter peek() {
		return elements[size - 1];
	}
}
