package unnamed;

import java.util.Vector;

/**
 * An item holding other items: the form, div blocks, tables, rows and cells. It keeps the child
 * list and builds the children from markup.
 */
public abstract class Widget extends FormItem {
	/** the children; the array may be longer than childCount */
	public FormItem[] items = new FormItem[0];
	public int childCount;
	/** element name token, the same String object at the start and end tag */
	public String elementName;
	/** parser depth of the element */
	public int depth;

	/** null when i is out of range */
	public FormItem getChild(int i) {
		if (i < 0 || i >= childCount) {
			return null;
		}
		return items[i];
	}

	public int indexOf(FormItem f) {
		for (int i = 0; i < childCount; i++) {
			if (items[i] == f) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * All visible focusable items under w, depth first in document order, appended to v.
	 */
	public static Vector collectItems(Widget w, Vector v) {
		if (v == null) {
			v = new Vector();
		}
		for (int i = 0; i < w.childCount; i++) {
			FormItem f = w.items[i];
			if (f == null || !f.visible) {
				continue;
			}
			if (f instanceof Widget) {
				collectItems((Widget) f, v);
			} else if (f.isActionable()) {
				v.addElement(f);
			}
		}
		return v;
	}

	/** called on every parser event inside the element; nothing to do by default */
	public void readProperty(XmlParser a) {
	}

	/**
	 * Builds the child element at the start tag from markup and adds it.
	 */
	public void readChild(XmlParser a) {
		String tag = a.getName();
		FormItem f;
		if (tag.equals("a")) {
			f = new TextWidget(this);
		} else if (tag.equals("b")) {
			f = new LabeledField(this);
		} else if (tag.equals("p")) {
			f = new PagedList(this);
		} else if (tag.equals("br")) {
			f = new Spacer(this);
		} else if (tag.equals("div")) {
			f = new Block(this);
		} else if (tag.equals("tb")) {
			f = new Table(this);
		} else if (tag.equals("tr")) {
			f = new Row(this);
		} else if (tag.equals("td")) {
			f = new Cell(this);
		} else if (tag.equals("i")) {
			f = new InputField(this);
		} else {
			skipToEnd(a, tag);
			return;
		}
		f.load(a);
		addChild(f);
	}

	public void addChild(FormItem f) {
		insertRow(f, childCount);
	}

	/** depth-first search of the descendants by nm */
	public FormItem findItem(String n) {
		for (int i = 0; i < childCount; i++) {
			FormItem f = items[i];
			if (f == null) {
				continue;
			}
			if (n.equals(f.name)) {
				return f;
			}
			if (f instanceof Widget) {
				FormItem r = ((Widget) f).findItem(n);
				if (r != null) {
					return r;
				}
			}
		}
		return null;
	}

	public void clear() {
		items = new FormItem[0];
		childCount = 0;
	}

	/** inserts f at index i, clamped to the list */
	public void insertRow(FormItem f, int i) {
		if (f == null) {
			return;
		}
		if (i < 0) {
			i = 0;
		}
		if (i > childCount) {
			i = childCount;
		}
		if (childCount >= items.length) {
			FormItem[] a = new FormItem[childCount + 4];
			System.arraycopy(items, 0, a, 0, childCount);
			items = a;
		}
		System.arraycopy(items, i, items, i + 1, childCount - i);
		items[i] = f;
		childCount++;
		f.parent = this;
	}

	public void removeRow(int i) {
		if (i < 0 || i >= childCount) {
			return;
		}
		System.arraycopy(items, i + 1, items, i, childCount - i - 1);
		items[--childCount] = null;
	}

	/** keeps the first n children */
	public void setRowCount(int n) {
		while (childCount > n && childCount > 0) {
			removeRow(childCount - 1);
		}
	}

}
