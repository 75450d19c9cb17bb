package unnamed;

/** A boolean Value. */
public final class BooleanValue extends Value {
	/**
	 * Content
	 */
	private boolean value = false;
	
	/**
	 * Defaults to false.
	 * @param s is "true" or "false". 
	 */
	public BooleanValue(String s) {
		// The match ignores case, so "TRUE" gives true. Any other text gives false, and a null s
		// throws.
		if(s.toLowerCase().equals("true")) {
			value = true;
		}
		else {
			value = false;
		}
	}
	
	/**
	 * Constructor
	 * @param value
	 */
	public BooleanValue(boolean value) {
		this.value = value;
	}
	
	/**
	 * Getter
	 * @return boolean value
	 */
	public final boolean getValue() {
		return value;
	}
	
	public final String asString() {
		return (new Boolean(value)).toString();
	}
}
