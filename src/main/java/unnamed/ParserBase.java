package unnamed;

import java.io.IOException;

/**
* abstract base of the document parsers.
*/
public abstract class ParserBase {

	/** the input stream to parse. */
	public EntityAwareScanner source;

	/**
	 * Subclasses decide how a flag value at pos is applied to cfg.
	 */
	public abstract boolean handleFlag(int pos, boolean relative, CommandInterpreter cfg);

	public abstract void emitValue(int val, int ptr, CommandInterpreter region, ShortStack tokens, ElementStack cfg);

	public abstract int position();

	public abstract StyleStack styleStack();

	public abstract int lineNumber();

	public abstract int columnNumber();

	public abstract TextBuffer currentBuffer();

	public abstract short readOperator(boolean[] isFlag, boolean[] isValue);

	public abstract CommandInterpreter currentFlags();

	public abstract byte[] readBytes() throws IOException;

	public abstract void writeBytes(byte[] str) throws IOException;
}
