package unnamed;

import java.io.IOException;

/**
* abstract base of the document parsers.
*/
public abstract class ParserBase {

	/** the input stream to parse. */
	public EntityAwareScanner source;

	/**
	 * Starts reading at position, with base as the style outside all elements; with sync set, a
	 * position that is not a page start is first moved on to the next word or tag.
	 */
	public abstract boolean seek(int position, boolean sync, CommandInterpreter base);

	public abstract void resume(int position, int parsed, CommandInterpreter base, ShortStack tags, ElementStack styles);

	public abstract int position();

	public abstract StyleStack styleStack();

	public abstract int next();

	public abstract int tokenType();

	public abstract TextBuffer currentBuffer();

	public abstract short tag(boolean[] isEnd, boolean[] isEmpty);

	public abstract CommandInterpreter currentStyle();

	public abstract byte[] saveState() throws IOException;

	public abstract void restoreState(byte[] data) throws IOException;
}
