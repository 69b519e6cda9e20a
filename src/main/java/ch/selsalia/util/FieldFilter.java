package ch.selsalia.util;

import java.lang.reflect.Field;

/**
 * Filter fields
 */
public interface FieldFilter {

    /**
     * @param field the field
     * @return <code>true</code>, if the field is valid
     */
    boolean isFieldValid(Field field);

}
