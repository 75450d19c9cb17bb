package unnamed;

/**
 * Base class of the runtime values.
 */
public abstract class Value {
	public Value() { }
	/**
	 * Each value gives its text form here.
	 */
	public abstract String asString();
}
