package unnamed;

/**
 * The screen a form was opened from; the form keeps it beside its ResultListener.
 */
public interface FormHandler {
}
