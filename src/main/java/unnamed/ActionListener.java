package unnamed;

/**
 * The built-ins the scripts of a form call, and the values of the form's items by name.
 * action(s) hands s to the form as a command, which reaches its ResultListener.
 */
public class ActionListener {
	private Form2 form;

	public ActionListener(Form2 form) {
		this.form = form;
	}

	/** a built-in call; null for an unknown name */
	public Value call(String fn, Value[] args) {
		if (fn.equals("action") && args.length > 0) {
			form.onCommand((FormItem) null, args[0].asString());
			return new StringValue("");
		}
		// get("0:a"): the value of an item whose name is not a script name (keySet, skillKey, chat set)
		if (fn.equals("get") && args.length > 0) {
			Value v = get(args[0].asString());
			return v == null ? new StringValue("") : v;
		}
		// updateSkill(entry): the form's handler (MainCanvas) puts the entry kept by g:setInfo, with
		// entry's id (field 1), on the focused key of the shortcut bar form ssk
		if (fn.equals("updateSkill") && args.length > 0) {
			form.handler.updateSkill(Painter.getField(args[0].asString(), 1));
			return new StringValue("");
		}
		return null;
	}

	/** the value of the item named n: an input's value, else the item's text */
	public Value get(String n) {
		FormItem f = form.findItem(n);
		if (f instanceof InputField) {
			return new StringValue(((InputField) f).value);
		}
		if (f instanceof TextWidget && ((TextWidget) f).value != null) {
			return new StringValue(((TextWidget) f).value);
		}
		if (f != null && f.getText() != null) {
			return new StringValue(f.getText());
		}
		return null;
	}
}
