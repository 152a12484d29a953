package unnamed;

/**
 * Parser state at a page start: the open tag ids and the style of each open element, as the HTML
 * parser resumes from them (ParserBase.resume). The parser works on the stacks it is given, so
 * a state that is kept is always handed over as a copy.
 */
public final class ParserState {
    public final ShortStack tags = new ShortStack();
    public final ElementStack styles = new ElementStack();

    public ParserState() {
    }

    /**
     * Copies both stacks. other ends up with the same entries in the same order, so it can still
     * be used.
     */
    public ParserState(ParserState other) {
        for (int i = 0; i < other.tags.size; i++)
            tags.push(other.tags.get(i));
        // ElementStack is read from the top only: take the entries off and put them back.
        CommandInterpreter[] all = new CommandInterpreter[other.styles.size];
        // Filled from the top down, so all[0] is the bottom entry. A stack with a at the bottom
        // and b on top gives all = {a, b}.
        for (int i = all.length - 1; i >= 0; i--) {
            all[i] = other.styles.peek();
            other.styles.pop();
        }
        for (int i = 0; i < all.length; i++) {
            other.styles.push(all[i]);
            styles.push(all[i]);
        }
    }
}
