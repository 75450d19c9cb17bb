package unnamed;

/**
 * Visitee interface and iterator
 */
public interface Node {
	/**
	 * Visitor's single method
	 * @param form
	 */
	public void accept(Form2 form);
	
	/**
	 * @return next node from structure
	 */
	public Node next();
	
	/**
	 * Start next from the beginning.
	 */
	public void reset();
}
