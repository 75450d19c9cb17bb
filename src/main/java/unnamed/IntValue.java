package unnamed;

/** An int Value. */
public final class IntValue extends Value {
	/**
	 * Content
	 */
	private int value = 0;
	
	/**
	 * @param s decimal text
	 */
	public IntValue(String s) {
		// Non-decimal text throws NumberFormatException. For example, "42" gives 42.
		value = Integer.parseInt(s);
	}
	
	/**
	 * Constructor
	 * @param value
	 */
	public IntValue(int value) {
		this.value = value;
	}
	
	/**
	 * Getter
	 * @return int value
	 */
	public final int getValue() {
		return value;
	}
	
	public final String asString() {
		return Integer.toString(value);
	}
}
