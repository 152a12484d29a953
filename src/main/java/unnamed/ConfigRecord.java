/*
 * Declares a final class, constructed from a file name, page numbers, offsets and text.
 */
package unnamed;

public final class ConfigRecord {
	public ConfigRecord(String fileName, int page, int pageCount, int offset, int start, int end, String text) {
	}
}
