package ch.selsalia.util;

/**
 * Determines, if the including utility classes use direct field access or
 * the bean getter/setter methods to access or to modify fields.
 * This setting has to be specified by instance.
 */
public enum FieldAccessMode {
	/** Fields are copied by native field access using {@link java.lang.reflect.Field#get(Object)}
	 * and {@link java.lang.reflect.Field#set(Object, Object)} */
	FIELD,
	/** Fields may be accessed by using the bean getter and setter methods
	 * instead of the field itself */
	METHOD;
}
