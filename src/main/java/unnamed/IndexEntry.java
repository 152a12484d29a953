/*
 * One index hit: the book's path and title, the entry text, its position, and two packed locale
 * values that are split back into language and country bytes.
 */
package unnamed;

public final class IndexEntry {
    public final String bookPath;
    public final String bookTitle;
    public final String text;
    public final int position;
    private final int inputLocale;
    private final int outputLocale;

    public IndexEntry(String bookPath, String bookTitle, String text, int position, int inputLocale, int outputLocale, int reserved) {
        this.bookPath = bookPath;
        this.bookTitle = bookTitle;
        this.text = text;
        this.position = position;
        this.inputLocale = inputLocale;
        this.outputLocale = outputLocale;
    }

    public final byte getInputLanguage() {
        // The language is the low 8 bits, and the country starts at bit 10. For example, 0x0C09
        // gives language 9 and country 3.
        return (byte) (this.inputLocale & 0xFF);
    }
    public final byte getInputCountry() {
        return (byte) ((this.inputLocale >> 10) & 0xFF);
    }
    public final byte getOutputLanguage() {
        return (byte) (this.outputLocale & 0xFF);
    }
    public final byte getOutputCountry() {
        return (byte) ((this.outputLocale >> 10) & 0xFF);
    }
}
