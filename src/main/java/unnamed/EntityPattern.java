package unnamed;

/**
 * The action of one lexer rule: flags bit 32 switches the lexer to mode target; the rest of flags
 * is 0 or 1 when the rule reports the token id value, any other value when its text is skipped.
 */
public final class EntityPattern {
	/**
	 * The mode bit is tested apart from the rest. For example, flags 33 switches mode and reports
	 * value.
	 */
	public final int flags;
	public final int target;
	public final int value;

	public EntityPattern(int flags, int target, int value) {
		this.flags = flags;
		this.target = target;
		this.value = value;
	}
}
