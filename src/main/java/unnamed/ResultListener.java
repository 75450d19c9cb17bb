/*
 * Callback interface through which a string result is handed to the implementer.
 */
package unnamed;

public interface ResultListener
{
    void onResult(final String result);
}
