package unnamed;

/**
 * The screen a form was opened from; the form keeps it beside its ResultListener.
 */
public interface FormHandler {
	/** Puts the entry kept by g:setInfo, its field 1 set to s, on the focused slot of form ssk. */
	void updateSkill(String s);
}
