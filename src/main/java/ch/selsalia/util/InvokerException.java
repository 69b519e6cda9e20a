/*
 * Checked exception carrying a message, a cause or both; the tests expect it when cloning,
 * instantiating or field access fails.
 */
package ch.selsalia.util;

public class InvokerException extends Exception {

    private static final long serialVersionUID = 1L;

    public InvokerException(final String message) {
        super(message);
    }

    public InvokerException(final Throwable cause) {
        super(cause);
    }

    public InvokerException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
