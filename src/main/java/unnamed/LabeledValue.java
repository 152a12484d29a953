/*
 * Takes a name, a value and a type byte; the constructor keeps none of them.
 */
package unnamed;

public final class LabeledValue {
    public LabeledValue(final String name, final String value, final byte type) {
    }
}
