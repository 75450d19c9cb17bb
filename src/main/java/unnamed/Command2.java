package unnamed;

/** A string Value. */
public final class Command2 extends Value {
	/**
	 * Content
	 */
	private String value;

	/**
	 * @param value the text
	 */
	public Command2(String value) {
		this.value = value;
	}

	public final String asString() {
		return value;
	}
}
