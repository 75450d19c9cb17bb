package unnamed;

import org.kxml2.io.KXmlParser;

/**
 * The XML pull parser the form readers walk (kXML2), under the names the readers use. Event 2 is
 * a start tag and 3 an end tag. At an end tag the name is the same String object as at its start
 * tag, which the readers compare with ==. No method throws a checked exception: parse errors come
 * as RuntimeException.
 */
public class XmlParser extends KXmlParser {

	public XmlParser() {
		try {
			// chat text is spliced raw into markup, so a stray '&' must not stop the parse
			setFeature("http://xmlpull.org/v1/doc/features.html#relaxed", true);
		} catch (Exception e) {
		}
	}

	/**
	 * Moves to the next event. The end of the document throws, so a reader whose end tag is
	 * missing stops instead of looping.
	 */
	public int next() {
		int e;
		try {
			e = super.next();
		} catch (RuntimeException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new RuntimeException(ex.toString());
		}
		if (e == END_DOCUMENT) {
			throw new RuntimeException("unexpected end of document");
		}
		return e;
	}

	public int getEvent() {
		try {
			return getEventType();
		} catch (Exception ex) {
			throw new RuntimeException(ex.toString());
		}
	}

	/** Text of a text-only element; leaves the parser on its end tag. */
	public String readText() {
		try {
			return nextText();
		} catch (RuntimeException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new RuntimeException(ex.toString());
		}
	}

	/** Checks that the current event is type with the given name. */
	public void set(int type, String ns, String name) {
		try {
			require(type, ns, name);
		} catch (Exception ex) {
			throw new RuntimeException(ex.toString());
		}
	}

}
