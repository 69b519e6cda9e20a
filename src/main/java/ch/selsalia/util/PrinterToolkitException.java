/*
 * Checked exception with an optional message or cause; the tests expect it for a missing PDF and
 * an unknown printer name.
 */
package ch.selsalia.util;

public class PrinterToolkitException extends Exception {

    private static final long serialVersionUID = 1L;

    public PrinterToolkitException() {
        super();
    }

    public PrinterToolkitException(final String message) {
        super(message);
    }

    public PrinterToolkitException(final Throwable cause) {
        super(cause);
    }
}
