package unnamed;

/**
 * The layout cursor handed through every paint. Each item lays itself out at the cursor and
 * returns it advanced. Form2 resets it on every frame.
 */
public class Bounds {
	/** cursor x; a new line starts at the container's content left */
	public short cursorX;
	/** cursor y, the top of the current line */
	public short cursorY;
	/** height of the current line, not yet added to cursorY */
	public short rowHeight;
	/** top and height of the visible band of the form */
	public short top;
	public short height;
	/** the drawing object */
	public Painter painter;

	public Bounds() {
	}

	/**
	 * The form clips its content, so every line is painted; this only tells whether it shows.
	 */
	public boolean isVisible() {
		return true;
	}
}
