package unnamed;

/**
 * Represents a dimensional array of Value. Each dimension is one
 * ArrayValue level; the lowest level holds IntValue elements.
 */
public final class ArrayValue extends Value {
	/**
	 * Values
	 */
	public Value items[];
	
	byte rank = 0;
	
	/**
	 * Constructor
	 * Makes a recursive array of Values initialised to 0.
	 * @param dims Size of array's dimensions
	 */
	public ArrayValue(int[] dims) {
		// dims must not be empty. For example, {2, 3} gives 2 ArrayValues, each holding 3
		// IntValue(0).
		rank = (byte) dims.length;
		int l = dims[0];
		if(rank > 1) {
			// Makes array of ArrayValue, each built from the remaining dimensions.
			int[] valueDims = new int[rank - 1];
			System.arraycopy(dims, 1, valueDims, 0, rank - 1);
			items = new ArrayValue[l];
			for(int i = 0; i < items.length; i++) items[i] = new ArrayValue(valueDims);
		}
		else {
			// lowest level holds concrete values
			items = new Value[l];
			for(int i = 0; i < l; i++) items[i] = new IntValue(0);
		}
	}
	
	public final String asString() {
		return new StringBuffer("Array[").append(items.length).append("]").toString();
	}
}
