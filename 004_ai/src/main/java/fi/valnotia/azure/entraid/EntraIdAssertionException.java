/*
 * Checked exception that wraps a failure with a message and the throwable that caused it.
 */
package fi.valnotia.azure.entraid;

public class EntraIdAssertionException extends Exception {

    private static final long serialVersionUID = 1L;

    public EntraIdAssertionException(String message, Throwable cause) {
        super(message, cause);
    }
}
