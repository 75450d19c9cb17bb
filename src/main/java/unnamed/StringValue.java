package unnamed;

/** A string Value. */
public final class StringValue extends Value {
	/**
	 * Content
	 */
	private String value;

	/**
	 * @param value the text
	 */
	public StringValue(String value) {
		this.value = value;
	}

	public final String asString() {
		return value;
	}
}
