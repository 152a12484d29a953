package unnamed;

/**
 * Constructor arguments are not stored; an instance carries no state.
 */
public final class ConfigRecord {
	public ConfigRecord(String inisbn, int groupID, int type, int plusTab, int minusTab, int base, String inlocID) {
	}
}
