/*
 * Holds an array of strings in one public field.
 */
package unnamed;

public class TextList {

    public String texts[];

}
