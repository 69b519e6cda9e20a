/*
 * Checked exception that ClassFinder throws for missing packages or directories, unreadable jars
 * and classes that fail to load, often wrapping the underlying cause.
 */
package ch.selsalia.util;

public class ClassFinderException extends Exception {

    private static final long serialVersionUID = 1L;

    public ClassFinderException() {
        super();
    }

    public ClassFinderException(final String message) {
        super(message);
    }

    public ClassFinderException(final Throwable cause) {
        super(cause);
    }

    public ClassFinderException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
