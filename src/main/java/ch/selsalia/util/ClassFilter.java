package ch.selsalia.util;

/**
 * Implementations decide per class; returning false keeps that class out of the output.
 */
public interface ClassFilter {

    /**
     * checks whether the given class is valid and therefore should be content
     * of the output
     *
     * @param clazz
     *            class to check
     * @return true if clazz is valid
     */
    boolean isClassValid(Class<?> clazz);
}
