/*
 * Holds nothing: both constructors ignore their arguments, and the public one delegates to the
 * private one.
 */
package unnamed;

public final class DictionaryAccess {
    private DictionaryAccess(Dictionary dictionary) {
    }

    public DictionaryAccess(Dictionary dictionary, DictionaryAccess dictionaryAccess) {
        this(dictionary);
    }
}
