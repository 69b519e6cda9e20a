package ch.selsalia.util;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Erlaubt die Instanzierung von Objekten und den Zugriff auf bestimmte Methoden
 */
public final class Invoker {
	private static Logger log = LoggerFactory.getLogger(Invoker.class);

	/**
	 * Only static members; no instances.
	 */
	private Invoker() {
	}

	/**
	 * Liefert für das gegebene Objekt die Anzahl Felder (private, public, protected und statische Felder)
	 * 
	 * @param clazz
	 * @return
	 */
	public static int getFieldCount(Class<?> clazz) {
		int fieldCount = 0;
		// Walks up to and including Object, counting shadowed fields once per declaring class;
		// synthetic fields reported by getDeclaredFields are counted too.
		for (Class<?> currentClass = clazz; currentClass != null; currentClass = currentClass.getSuperclass()) {
			fieldCount += currentClass.getDeclaredFields().length;
		}
		return fieldCount;
	}

	/**
	 * Liefert für das gegebene Objekt die Anzahl Attribute (private, public, protected und keine statischen Felder)
	 * 
	 * @param clazz
	 * @return
	 */
	public static int getFieldCountNonStatic(Class<?> clazz) {
		int fieldCount = 0;
		// Same walk as getFieldCount, counting only instance fields.
		for (Class<?> currentClass = clazz; currentClass != null; currentClass = currentClass.getSuperclass()) {
			for (Field field : currentClass.getDeclaredFields()) {
				if (!Modifier.isStatic(field.getModifiers())) {
					fieldCount++;
				}
			}
		}
		return fieldCount;
	}

	/**
	 * Versucht eine Methode mit den gegebenen Namen auszuführen
	 * 
	 * @param methodName Name der Methode
	 * @param object Objekt, dessen Methode ausgeführt werden soll
	 * @return
	 */
	public static boolean excecuteMethod(String methodName, Object object) {
		Method method = null;

		// object must not be null. The search starts at the runtime class, so a subclass method of
		// the same name takes precedence over a superclass one.
		Class<?> currentClass = object.getClass();
		while (currentClass != null && method == null) {
			Method[] declaredMethods = currentClass.getDeclaredMethods();
			for (Method m : declaredMethods) {
				// Only a method with no parameters qualifies; the first match in declaration order
				// of the current class is taken.
				if (m.getName().equals(methodName) && m.getParameterTypes().length == 0) {
					method = m;
					break;
				}
			}

			currentClass = currentClass.getSuperclass();
		}

		if (method != null) {
			try {
				// Needed to invoke private or protected methods found through getDeclaredMethods.
				method.setAccessible(true);
				method.invoke(object);
				return true;

			} catch (IllegalArgumentException e) {
				log.trace("Unable to excecute Methode " + methodName + ", (IllegalArguments) msg: " + e.getMessage());

				return false;
			} catch (IllegalAccessException e) {
				log.trace("Unable to excecute Methode " + methodName + ", (IllegalAccess) msg: " + e.getMessage());

				return false;
			} catch (InvocationTargetException e) {
				// An exception thrown by the invoked method itself is only logged at trace level
				// and reported as false.
				log.trace("Unable to excecute Methode " + methodName + ", (InvocationTarget) msg: " + e.getMessage());

				return false;
			}
		}

		return false;
	}

	/**
	 * Liefert <code>true</code>, falls es sich bei der übergebenen Klasse um eine konkrete Klasse handelt.
	 * 
	 * @param clazz Typ, welcher geprüft werden soll
	 * @return Liefert <code>true</code>, falls es sich bei der übergebenen Klasse um eine konkrete Klasse handelt, ansonsten <code>false</code>
	 */
	public static boolean isConcreteClass(Class<?> clazz) {
		if (clazz.isInterface()) {
			// Interfaces sind keine konkreten Klassen
			return false;
		}

		int modifiers = clazz.getModifiers();
		if (Modifier.isAbstract(modifiers)) {
			// Abstrakte Klassen sind keine konkreten Klassen
			return false;
		}

		return true;
	}

	/**
	 * Liefert, ob die gegebene Klasse das gegebene Feld besitzt
	 * 
	 * @param clazz Klasse
	 * @param fieldName Name des Feldes
	 * @return <code>true</code>, falls die gegebene Klasse das gegebene Feld besitzt, ansonsten <code>false</code>
	 * @throws InvokerException
	 */
	public static boolean fieldExists(Class<?> clazz, String fieldName) throws InvokerException {
		try {
			// Only fields declared directly in clazz count; inherited fields give false.
			clazz.getDeclaredField(fieldName);
			return true;
		} catch (SecurityException e) {
			throw new InvokerException(e.getMessage(), e);
		} catch (NoSuchFieldException e) {
			return false;
		}
	}

	/**
	 * Liefert, ob die gegebene Klasse eine Methode besitzt, welche auf das definierte Feld zugreift
	 * 
	 * @param clazz Klasse
	 * @param fieldName Name des Feldes, für welches eine Methode gesucht werden soll
	 * @return <code>true</code>, falls die gegebene Klasse eine Methode besitzt, welche auf das definierte Feld zugreift, ansonsten <code>false</code>
	 */
	public static boolean getterExists(Class<?> clazz, String fieldName) {
		try {
			// Unlike fieldExists, this also finds inherited public getters, and accepts an "is"
			// getter for boolean fields.
			getGetter(fieldName, clazz);
			return true;
		} catch (SecurityException e) {
			return false;
		} catch (InvokerException e) {
			return false;
		}
	}

	/**
	 * Liefert alle Klassen des gegebenen Objektes, ohne Object
	 * 
	 * @param clazz Klasse, dessen Klassen berechnet werden sollen
	 * @return Alle Klassen des gegebenen Objektes, ohne Object
	 */
	public static List<Class<?>> getAllClasses(Class<?> clazz) {
		List<Class<?>> classes = new ArrayList<Class<?>>();

		// Walk ends only on reaching Object, so clazz must be a class whose superclass chain leads
		// there; an empty list results for Object itself.
		for (Class<?> tClazz = clazz; tClazz != Object.class; tClazz = tClazz.getSuperclass()) {
			classes.add(tClazz);
		}

		return classes;
	}

	/**
	 * Schaut das gegebene Object genau an und teilt alle seine Felder nach Klasse auf.
	 * 
	 * @param clazz Klasse, dessen Felder nach Klasse aufgeteilt werden sollen
	 * @return Liefert alle Felder des gegebenen Objektes nach Klasse aufgeteilt
	 */
	public static Map<Class<?>, List<String>> getAllFieldNames(Class<?> clazz) {
		// HashMap, so iteration order over the classes is unspecified. A name declared in several
		// classes appears under each of them.
		Map<Class<?>, List<String>> fields = new HashMap<Class<?>, List<String>>();

		for (Class<?> c = clazz; c != Object.class; c = c.getSuperclass()) {
			List<String> fieldNames = new ArrayList<String>();

			for (Field f : c.getDeclaredFields()) {
				fieldNames.add(f.getName());
			}

			fields.put(c, fieldNames);
		}

		return fields;
	}

	/**
	 * Collects fields of clazz and its superclasses below Object. clazz must be a class whose
	 * superclass chain reaches Object, otherwise getSuperclass yields null before the loop ends.
	 */
	public static List<Field> getAllFields(Class<?> clazz, FieldFilter filter) {
		Set<String> fieldNames = new HashSet<String>();
		List<Field> fields = new ArrayList<Field>();

		for (Class<?> c = clazz; c != Object.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				// Null filter accepts every field. Names already seen are skipped, so a field
				// shadowed by a subclass is dropped and the subclass's field is returned; subclass
				// fields come first in the list.
				if ((filter == null || filter.isFieldValid(f)) && !fieldNames.contains(f.getName())) {
					fields.add(f);
					fieldNames.add(f.getName());
				}
			}
		}

		return fields;
	}

	/**
	 * Liefert alle Annotations des Datentyps des definierten Feldes
	 * 
	 * @param fieldName Name des Feldes, welches abgefragte werden soll
	 * @param clazz Klasse, welche das Feld enthält
	 * @return Liefert alle Annotations des Datentyps des definierten Feldes
	 * @throws InvokerException falls kein Feld mit dem gegebenen Namen existiert
	 */
	public static Annotation[] getFieldAnnotations(String fieldName, Class<? extends Object> clazz) throws InvokerException {
		Field field = getField(clazz, fieldName);

		if (field == null) {
			throw new InvokerException(noSuchField(clazz, fieldName));
		}

		// Annotations of the field's declared type, not of the field itself.
		return field.getType().getAnnotations();
	}

	private static String noSuchField(Class<?> clazz, String fieldName) {
		return "A field with the name '" + fieldName + "' does not exist in the class '" + clazz.getSimpleName() + "' and it's super classes!";
	}

	/**
	 * Liefert den generischen Typen für das erste generische Element.<br>
	 * Beispiel:<br>
	 * getFirstGenericFieldType(List&lt;MyClass&gt;) liefert Class&lt;MyClass&gt;
	 * 
	 * @param field
	 * @return
	 * @throws InvokerException
	 */
	public static Class<?> getFirstGenericFieldType(Field field) throws InvokerException {
		// Example: a field List<MyClass> yields MyClass.class, a raw List yields null because
		// there are no actual type arguments.
		TypeInfo genericType = getGenericTypeInfo(field);
		if (genericType != null && !genericType.getActualTypes().isEmpty()) {
			return genericType.getActualTypes().get(0).getRawType();
		}
		return null;
	}

	public static TypeInfo getGenericTypeInfo(Field field) throws InvokerException {
		return getTypeInfo(field.getGenericType(), new HashMap<Type, TypeInfo>());
	}

	/**
	 * Registry maps each visited Type to its TypeInfo so repeated or recursive references share
	 * one object. Wildcards, generic arrays and type variables whose first bound is not
	 * parameterized (e.g. an unbounded T, whose bound is Object) yield null.
	 */
	private static TypeInfo getTypeInfo(Type t, Map<Type, TypeInfo> registry) {
		if (registry.containsKey(t)) {
			return registry.get(t);
		}

		TypeInfo typeInfo = null;

		if (Class.class.isInstance(t)) {
			typeInfo = new TypeInfo((Class<?>)t);
			registry.put(t, typeInfo);
		} else if (ParameterizedType.class.isInstance(t)) {
			typeInfo = getTypeInfo((ParameterizedType)t, registry);
		} else if (TypeVariable.class.isInstance(t)) {
			Type[] bounds = ((TypeVariable<?>)t).getBounds();
			// Only the first bound is inspected, and the variable itself is not registered; it
			// resolves to the TypeInfo of its parameterized bound.
			if (bounds.length > 0 && bounds[0] instanceof ParameterizedType) {
				typeInfo = getTypeInfo((ParameterizedType)bounds[0], registry);
			}
		}
		return typeInfo;
	}

	private static TypeInfo getTypeInfo(ParameterizedType type, Map<Type, TypeInfo> registry) {
		if (registry.containsKey(type)) {
			return registry.get(type);
		}

		TypeInfo typeInfo = new TypeInfo((Class<?>)type.getRawType());
		// The entry is registered before the type arguments are resolved, so a self-referential
		// type such as T extends Comparable<T> finds this object in the registry instead of
		// recursing forever.
		registry.put(type, typeInfo);

		for (Type t : type.getActualTypeArguments()) {
			// A null result for a wildcard or class-bounded type variable is handed to addType as
			// is, so the argument list keeps its position, e.g. Map<?, String> gives [null,
			// String].
			typeInfo.addType(getTypeInfo(t, registry));
		}
		return typeInfo;
	}

	/**
	 * Liefert den Datentyp des definierten Feldes
	 * 
	 * @param fieldName
	 * @param clazz
	 * @return
	 * @throws InvokerException
	 */
	public static Class<?> getFieldType(String fieldName, Class<?> clazz) throws InvokerException {
		Field field = getField(clazz, fieldName);

		if (field == null) {
			throw new InvokerException(noSuchField(clazz, fieldName));
		}

		return field.getType();
	}

	public static void setFieldValue(Field field, Object value, Object object, boolean useSetter) throws InvokerException {
		if (useSetter) {
			invokeSetter(object, field.getName(), value);
		} else {
			setFieldValue(field, value, object);
		}
	}

	public static void setFieldValue(String fieldName, Object value, Object object, boolean useSetter) throws InvokerException {
		if (useSetter) {
			invokeSetter(object, fieldName, value);
		} else {
			// getField returns null for an unknown name, which is then rejected by validateNotNull
			// as "field is null!".
			setFieldValue(object, fieldName, value);
		}
	}

	private static void setFieldValue(Field field, Object value, Object object) throws InvokerException {
		// Both checks run before setAccessible, so a missing field or target yields
		// InvokerException instead of NullPointerException.
		validateNotNull(new Object[]{field, object}, new String[]{"field", "object"});

		try {
			field.setAccessible(true);
			field.set(object, value);
		} catch (Exception e) {
			throw new InvokerException("Failed to set the value of the field '" + field.getName() + "' of the class '" + object.getClass().getSimpleName()
					+ "' (" + e.getMessage() + ")!", e);
		}
	}

	private static void validateNotNull(Object[] objs, String[] names) throws InvokerException {
		for (int i = 0; i < objs.length; i++) {
			validateNotNull(objs[i], names[i]);
		}
	}

	private static void validateNotNull(Object obj, String name) throws InvokerException {
		if (obj == null) {
			throw new InvokerException(name + " is null!");
		}
	}

	private static void setFieldValue(Object object, String fieldName, Object value) throws InvokerException {
		setFieldValue(getField(object.getClass(), fieldName), value, object);
	}

	/**
	 * Versucht die Setter-Methode für das definierte Feld abzufragen und auszuführen
	 * 
	 * @param object
	 * @param fieldName
	 * @param value
	 * @throws InvokerException
	 */
	private static void invokeSetter(Object object, String fieldName, Object value) throws InvokerException {
		// Example: "count" gives "setCount". An empty fieldName throws
		// StringIndexOutOfBoundsException from substring.
		String methodName = "set" + fieldName.substring(0, 1).toUpperCase() + fieldName.substring(1);
		Class<?> fieldType = getFieldType(fieldName, object.getClass());

		Method setter = null;
		try {
			// The exact field type is tried first, e.g. an int field "count" needs setCount(int).
			setter = getMethod(object.getClass(), fieldName, methodName, null, fieldType);
		} catch (InvokerException e) {
			try {
				// Fallback between primitive and wrapper, e.g. an int field accepts
				// setCount(Integer) and an Integer field accepts setCount(int). getPrimitiveClass
				// is reached only for the nine wrapper types, so it cannot throw here.
				if (isPrimitiveType(fieldType)) {
					if (fieldType.isPrimitive()) {
						setter = getMethod(object.getClass(), fieldName, methodName, null, getWrapperClass(fieldType));
					} else {
						setter = getMethod(object.getClass(), fieldName, methodName, null, getPrimitiveClass(fieldType));
					}
				}
			} catch (InvokerException innerError) {

			}

			// The inner failure is dropped; the exception reports the first lookup failure with
			// the exact field type.
			if (setter == null) {
				throw new InvokerException("Failed to access the setter method for the field '" + fieldName + "' of the class '" + object.getClass().getSimpleName()
						+ "' (" + e.getMessage() + ")!", e);
			}
		}

		invokeMethod(object, setter, value);
	}

	public static Object getFieldValue(Field field, Object object) throws InvokerException {
		return getFieldValue(field, object, null);
	}

	public static <T> T getFieldValue(Field field, Object object, Class<T> expectedFieldType, boolean useGetter) throws InvokerException {
		return useGetter ? invokeGetter(field.getName(), object, expectedFieldType) : getFieldValue(field, object, expectedFieldType);
	}

	public static <T> T getFieldValue(String fieldName, Object object, Class<T> expectedFieldType, boolean useGetter) throws InvokerException {
		return useGetter ? invokeGetter(fieldName, object, expectedFieldType) : getFieldValue(fieldName, object, expectedFieldType);
	}

	public static <T> T getFieldValue(Field field, Object object, Class<T> expectedFieldType) throws InvokerException {
		Object returnValue = null;
		field.setAccessible(true);

		try {
			returnValue = field.get(object);
		} catch (IllegalArgumentException e) {
			throw new InvokerException("Failed to get the value of the field '" + object.getClass().getSimpleName() + "." + field.getName() + "' ("
					+ e.getMessage() + ")!", e);
		} catch (IllegalAccessException e) {
			throw new InvokerException("Failed to get the value of the field '" + object.getClass().getSimpleName() + "." + field.getName() + "' ("
					+ e.getMessage() + ")!", e);
		}

		try {
			return convertToExpectedType(returnValue, expectedFieldType);
		} catch (InvokerException e) {
			// returnValue and expectedFieldType are both non-null here, because conversion returns
			// early for either being null and cannot throw in that case.
			throw new InvokerException("The value contained in the field '" + field.getDeclaringClass().getSimpleName() + "." + field.getName() + "' ("
					+ returnValue.getClass().getSimpleName() + ") does not match the expected type (" + expectedFieldType.getSimpleName() + ")!", e);
		}
	}

	public static Object getFieldValue(String fieldName, Object object) throws InvokerException {
		return getFieldValue(fieldName, object, null);
	}

	public static <T> T getFieldValue(String fieldName, Object object, Class<T> expectedReturnType) throws InvokerException {
		if (object == null) {
			throw new IllegalArgumentException("object must not be null!");
		}

		Field field = getField(object.getClass(), fieldName);
		if (field == null) {
			throw new InvokerException("The class '" + object.getClass().getSimpleName() + "' does not contain a field with the name '" + fieldName + "'!");
		}

		return getFieldValue(field, object, expectedReturnType);
	}

	/**
	 * Liefert das Resultat der getterMethode
	 * 
	 * @param fieldName
	 * @param object
	 * @return Rückgabewert der Getter-Methode
	 * @throws InvokerException
	 */
	@SuppressWarnings("unchecked")
	public static <T> T getMethodValue(String fieldName, Object object) throws InvokerException {
		// No alternative name is passed, so an "is" getter is not found here, unlike invokeGetter.
		String getterName = "get" + fieldName.substring(0, 1).toUpperCase() + fieldName.substring(1);

		Method m = getMethod(object.getClass(), null, getterName, null);
		if (m == null) {
			return null;
		}

		return (T)invokeMethod(object, m);
	}

	/**
	 * Versucht die Getter-Methode von dem gegebenen Feld abzufragen und auszuführen.
	 * 
	 * @param fieldName Name des Feldes
	 * @param object Objekt, dessen Feld aufgerufen werden soll
	 * @param expectedReturnType Datentyp, in welchen der Rückgabewert umgewandelt werden soll. Wird der Wert <code>null</code> gesetzt, muss der Wert kompatibel mit dem Rückgabewert der
	 *        Methode sein.
	 * @return Liefert den Feldinhalt des definierten Feldes
	 * @throws InvokerException
	 */
	private static <T> T invokeGetter(String fieldName, Object object, Class<T> expectedReturnType) throws InvokerException {
		Method getter = getGetter(fieldName, object.getClass());

		Object returnValue = invokeMethod(object, getter);
		try {
			return convertToExpectedType(returnValue, expectedReturnType);
		} catch (InvokerException e) {
			// Same reasoning as for fields: the conversion throws only for a non-null value and a
			// non-null expected type.
			throw new InvokerException("The method '" + getter.getName() + "' of the class '" + object.getClass().getSimpleName()
					+ "' is expected to be the getter for the field '" + fieldName + "' but the returned type (" + returnValue.getClass().getSimpleName()
					+ ") does not match the expected return type (" + expectedReturnType.getSimpleName() + ")!", e);
		}
	}

	/**
	 * Liefert die Get-Methode für das gegebene Feld
	 * 
	 * @param fieldName Name des Feldes
	 * @param clazz Typ, welcher das Feld enthalten sollte
	 * @return Liefert die Get-Methode für das gegebene Feld
	 * @throws InvokerException
	 */
	private static Method getGetter(String fieldName, Class<?> clazz) throws InvokerException {
		String suffix = fieldName.substring(0, 1).toUpperCase() + fieldName.substring(1);

		try {
			// "is"-Präfix als Alternative für boolesche Felder
			return getMethod(clazz, fieldName, "get" + suffix, "is" + suffix);
		} catch (InvokerException e) {
			throw new InvokerException("Failed to access the getter method for the field '" + fieldName + "' of the class '" + clazz.getSimpleName() + "' ("
					+ e.getMessage() + ")!", e);
		}
	}

	/**
	 * Wandelt das Objekt in einen Objekt des erwarteten Typs um.
	 * 
	 * @param object Objekt, welches umgewandelt werden soll
	 * @param expectedType Erwarteter Typ, welches das Objekt haben sollte.
	 * @return Liefert das Objekt als erwarteten Typ
	 * @throws InvokerException falls das Objekt nicht vom erwarteten Typ ist oder von diesem erbt
	 */
	@SuppressWarnings("unchecked")
	private static <T> T convertToExpectedType(Object object, Class<T> expectedType) throws InvokerException {
		// With no expected type the value is passed through unchecked; a mismatch then surfaces as
		// ClassCastException at the caller's assignment.
		if (expectedType == null) {
			// Da der erwartete Typ unbekannt ist, wird einfach wieder das originale Objekt zurück gegeben
			return (T)object;
		}

		if (object == null) {
			return null;
		}

		// Field.get and Method.invoke box primitives, so a primitive expected type is widened to
		// its wrapper, e.g. int.class becomes Integer.class and a boxed Integer then matches.
		Class<T> expected = (Class<T>)getWrapperClass(expectedType);
		if (expected.isInstance(object)) {
			return (T)object;
		}

		if (!expected.isAssignableFrom(object.getClass())) {
			throw new InvokerException("Incompatible types (object type: " + object.getClass().getSimpleName() + ", expected type: " + expectedType.getSimpleName()
					+ " ");
		}

		if (!isConcreteClass(expected)) {
			// Abstrakte Klassen oder Interfaces können nicht instanziert werden, daher wird nur das als Object speichernde Objekt geliefert.
			return (T)object;
		}

		Object target = instantiate(expected);

		for (Field field : getAllFields(expected, excludeFinalStaticFieldFilter)) {
			Object value = getFieldValue(field, object);
			setFieldValue(field, value, target, false);
		}

		return (T)target;
	}

	/**
	 * Static and final fields are excluded so that copying values into a new instance touches only
	 * writable instance state.
	 */
	public static final FieldFilter excludeFinalStaticFieldFilter = new FieldFilter() {
		@Override
		public boolean isFieldValid(Field field) {
			int modifiers = field.getModifiers();
			return !Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers);
		}
	};

	/**
	 * True for primitive types and the nine wrapper classes, Void included; String and other
	 * classes give false.
	 */
	public static boolean isPrimitiveType(Class<?> clazz) {
		if (clazz.isPrimitive()) {
			return true;
		}

		if (clazz.equals(Integer.class)) {
			return true;
		}

		if (clazz.equals(Short.class)) {
			return true;
		}

		if (clazz.equals(Byte.class)) {
			return true;
		}

		if (clazz.equals(Character.class)) {
			return true;
		}

		if (clazz.equals(Double.class)) {
			return true;
		}

		if (clazz.equals(Float.class)) {
			return true;
		}

		if (clazz.equals(Long.class)) {
			return true;
		}

		if (clazz.equals(Boolean.class)) {
			return true;
		}

		if (clazz.equals(Void.class)) {
			return true;
		}

		return false;
	}

	public static Class<?> getWrapperClass(Class<?> clazz) {
		// Non-primitive classes, wrappers included, are returned unchanged.
		if (!clazz.isPrimitive()) {
			return clazz;
		}

		if (clazz.getName().equals("int")) {
			return Integer.class;
		}

		if (clazz.getName().equals("short")) {
			return Short.class;
		}

		if (clazz.getName().equals("byte")) {
			return Byte.class;
		}

		if (clazz.getName().equals("char")) {
			return Character.class;
		}

		if (clazz.getName().equals("double")) {
			return Double.class;
		}

		if (clazz.getName().equals("float")) {
			return Float.class;
		}

		if (clazz.getName().equals("long")) {
			return Long.class;
		}

		if (clazz.getName().equals("boolean")) {
			return Boolean.class;
		}

		if (clazz.getName().equals("void")) {
			return Void.class;
		}

		throw new RuntimeException("Failed to get the wrapper class for the class '" + clazz.getName() + "'!");
	}

	public static Class<?> getPrimitiveClass(Class<?> clazz) {
		if (clazz.equals(Integer.class)) {
			return int.class;
		}

		if (clazz.equals(Short.class)) {
			return short.class;
		}

		if (clazz.equals(Byte.class)) {
			return byte.class;
		}

		if (clazz.equals(Character.class)) {
			return char.class;
		}

		if (clazz.equals(Double.class)) {
			return double.class;
		}

		if (clazz.equals(Float.class)) {
			return float.class;
		}

		if (clazz.equals(Long.class)) {
			return long.class;
		}

		if (clazz.equals(Boolean.class)) {
			return boolean.class;
		}

		if (clazz.equals(Void.class)) {
			return void.class;
		}

		throw new RuntimeException("Failed to get the primitive class for the class '" + clazz.getName() + "'!");
	}

	/**
	 * Schaut nach ungültigen Feldern eines Objektes und liefert alle Exceptions, welche bei der Validierung aufgetreten sind.
	 * 
	 * @param object
	 * @return Liefert alle Exceptions, welche bei der Validierung aufgetreten sind.
	 */
	public static List<Throwable> validateAllFields(Object object) {
		List<Throwable> errors = new ArrayList<Throwable>();
		Class<?> clazz = object.getClass();
		Map<Class<?>, List<String>> fieldNames = getAllFieldNames(clazz);
		// A name declared in several classes is resolved by getField each time, so each occurrence
		// validates the most-derived field of that name.
		for (Map.Entry<Class<?>, List<String>> entry : fieldNames.entrySet()) {
			for (String fieldName : entry.getValue()) {
				try {
					validateField(fieldName, object);
				} catch (InvokerException e) {
					errors.add(e);
				}
			}
		}

		if (errors.isEmpty()) {
			log.debug("Successfully validated all fields of the class '" + clazz.getSimpleName() + "'.");
		} else {
			log.debug(errors.size() + " error(s) occured while validating the class '" + clazz.getSimpleName() + "'!");
		}

		return errors;
	}

	/**
	 * Prüft das definierte Feld eines Objektes, indem der Wert gelesen und (falls nicht final) wieder gesetzt wird.
	 * 
	 * @param fieldName Name des Feldes, welches geprüft werden soll
	 * @param object Objekt, welches aktualisiert werden soll
	 * @throws InvokerException wird geworfen, wenn das Feld nicht gültig ist
	 */
	public static void validateField(String fieldName, Object object) throws InvokerException {
		Class<?> clazz = object.getClass();

		Field field = getField(clazz, fieldName);

		if (field == null) {
			throw new InvokerException(noSuchField(clazz, fieldName));
		}

		Class<?> fieldType = field.getType();
		int fieldModifiers = field.getModifiers();

		boolean callGetter = true;
		boolean callSetter = true;

		// Static fields are skipped entirely and final fields are only read; all others are read
		// and written back with the same value, so the object is left unchanged on success.
		if (Modifier.isStatic(fieldModifiers)) {
			callGetter = false;
			callSetter = false;
		} else if (Modifier.isFinal(fieldModifiers)) {
			callSetter = false;
		}

		if (callGetter) {
			// Reading with the declared type checks that the stored value is an instance of it;
			// primitives are compared as their wrappers.
			Object value = getFieldValue(field, object, fieldType);

			if (callSetter) {
				setFieldValue(field, value, object);
			}
		}

		log.debug("Successfully validated the field '" + fieldName + "' of the class '" + clazz.getSimpleName() + "'.");
	}

	private static Map<Class<?>, Map<String, Field>> fieldIndex = new HashMap<Class<?>, Map<String, Field>>();

	/**
	 * Builds one name-to-Field map per requested class, covering the whole chain below Object, so
	 * later lookups on that class skip reflection.
	 */
	private static void createFieldNameIndex(Class<?> clazz, Class<?> indexClazz) {
		Map<String, Field> index = fieldIndex.get(indexClazz);
		if (index == null) {
			index = new HashMap<String, Field>();
			fieldIndex.put(indexClazz, index);
		}

		for (Field f : clazz.getDeclaredFields()) {
			// putIfAbsent with the subclass visited first means the most-derived declaration wins
			// when a superclass field of the same name is shadowed.
			index.putIfAbsent(f.getName(), f);
		}

		if (clazz.getSuperclass() != null && clazz.getSuperclass() != Object.class) {
			createFieldNameIndex(clazz.getSuperclass(), indexClazz);
		}
	}

	/**
	 * Liefert das definierte Feld, unabhängig ob das Feld mit private, protected oder public annotiert ist
	 * 
	 * @param clazz Klasse, welche das Feld enthält
	 * @param fieldName Name des Feldes
	 * @return Liefert das definierte Feld, unabhängig ob das Feld mit private, protected oder public annotiert ist
	 */
	public static Field getField(Class<?> clazz, String fieldName) throws InvokerException {
		// The index is consulted first; the uncached walk runs only when the index has no entry.
		// Returns null rather than throwing when no field matches.
		Field f = getFieldNew(clazz, fieldName);
		if (f == null) {
			return getFieldOld(clazz, fieldName);
		} else {
			return f;
		}
	}

	private static Field getFieldNew(Class<?> clazz, String fieldName) throws InvokerException {
		Map<String, Field> innerIndex = fieldIndex.get(clazz);
		if (innerIndex == null) {
			createFieldNameIndex(clazz, clazz);
			innerIndex = fieldIndex.get(clazz);
		}
		return innerIndex.get(fieldName);
	}

	private static Field getFieldOld(Class<?> clazz, String fieldName) throws InvokerException {
		try {

			Field field = clazz.getDeclaredField(fieldName);

			log.trace("Found the field '" + fieldName + "' in the class '" + clazz.getSimpleName() + "'");

			return field;
		} catch (NoSuchFieldException e) {
			StringBuilder message = new StringBuilder();
			message.append("A field with the name '").append(fieldName);
			message.append("' was not found in the class '").append(clazz.getSimpleName()).append("'");

			// Search stops before Object, whose fields are never considered.
			if (clazz.getSuperclass() != Object.class) {
				Class<?> superClass = clazz.getSuperclass();

				message.append(". Looking in the superclass '" + superClass.getSimpleName() + "' ...");

				log.trace(message.toString());

				// Recursing through getField builds and uses the index for the superclass as well.
				return getField(superClass, fieldName);
			}
			log.trace(message.toString());

			return null;
		} catch (SecurityException e) {
			throw new InvokerException(e);
		}
	}

	private static void createMethodNameIndex(Class<?> clazz, Class<?> indexClazz) {
		Map<String, Method> index = methodIndex.get(indexClazz);
		if (index == null) {
			index = new HashMap<String, Method>();
			methodIndex.put(indexClazz, index);
		}

		// getMethods returns public methods only, inherited ones included; non-public getters and
		// setters are found through getDeclaredMethod in getMethodOld.
		for (Method m : clazz.getMethods()) {
			// Only one Method is kept per name, so overloads collapse to whichever is put last;
			// the superclass pass runs after the subclass pass and replaces entries of the same
			// name.
			index.put(m.getName(), m);
		}

		if (clazz.getSuperclass() != null && clazz.getSuperclass() != Object.class) {
			createMethodNameIndex(clazz.getSuperclass(), indexClazz);
		}
	}

	public static Map<Class<?>, Map<String, Method>> methodIndex = new HashMap<Class<?>, Map<String, Method>>();

	private static Method getMethod(Class<?> clazz, String fieldName, String methodName, String alternativeMethodName, Class<?>... parameterTypes)
			throws InvokerException {
		Method m = getMethodNew(clazz, fieldName, methodName, alternativeMethodName, parameterTypes);
		if (m == null) {
			return getMethodOld(clazz, fieldName, methodName, alternativeMethodName, parameterTypes);
		} else {
			return m;
		}
	}

	/**
	 * Sucht die Methode im Methoden-Index der Klasse (nur öffentliche Methoden), zuerst nach dem Namen, dann nach dem alternativen Namen.
	 * Die Parametertypen müssen übereinstimmen, der alternative Name gilt nur für boolesche Felder.
	 * 
	 * @param clazz Klasse, welche die Methode definiert. Oder von welcher es Erbe
	 * @param methodName Name der Methode
	 * @param alternativeMethodName Alternativer Name der Methode, welche für ein bestimmtes Feld gesucht wird
	 * @param parameterTypes Typen der Parameter, welcher die gesuchte Methode akzeptieren muss
	 * @return Liefert die gefundene Methode oder <code>null</code>
	 */
	private static Method getMethodNew(Class<?> clazz, String fieldName, String methodName, String alternativeMethodName, Class<?>... parameterTypes)
			throws InvokerException {

		Map<String, Method> index = methodIndex.get(clazz);
		if (index == null) {
			createMethodNameIndex(clazz, clazz);
			index = methodIndex.get(clazz);
		}
		Method r = index.get(methodName);
		// The alternative name is tried when the primary name is missing or its parameter types
		// differ. Example: for a boolean field "active", "getActive" is looked up first, then
		// "isActive".
		if (r == null || !Arrays.equals(r.getParameterTypes(), parameterTypes)) {
			r = index.get(alternativeMethodName);
			// The alternative is accepted only for a Boolean or boolean field; getFieldType throws
			// InvokerException if fieldName names no field of clazz.
			if (r != null && !(Arrays.equals(r.getParameterTypes(), parameterTypes) && getWrapperClass(getFieldType(fieldName, clazz)).equals(Boolean.class))) {
				r = null;
			}
		}
		return r;
	}

	private static Method getMethodOld(Class<?> clazz, String fieldName, String methodName, String alternativeMethodName, Class<?>... parameterTypes)
			throws InvokerException {
		try {
			// getDeclaredMethod searches this class only; superclasses are walked explicitly
			// further down, stopping before Object.
			Method method = clazz.getDeclaredMethod(methodName, parameterTypes);

			log.trace("Found the method '" + method.getName() + "' in the class '" + clazz.getSimpleName() + "'.");

			return method;
		} catch (NoSuchMethodException e) {
			StringBuilder message = new StringBuilder();
			message.append("A method with the name '").append(methodName).append("' ");
			if (parameterTypes != null && parameterTypes.length > 0) {
				message.append("and the parameter type");
				if (parameterTypes.length == 1) {
					message.append(" '").append(parameterTypes[0].getSimpleName()).append("' ");
				} else {
					message.append("s '");
					message.append(parameterTypes[0].getSimpleName());
					for (int i = 1; i < parameterTypes.length; i++) {
						message.append(", ").append(parameterTypes[i].getSimpleName());
					}

					message.append("' ");
				}
			}
			message.append("was not found in the class '");
			message.append(clazz.getSimpleName());

			boolean alternativeMethod = false;
			if (alternativeMethodName != null) {
				Class<?> fieldType = getFieldType(fieldName, clazz);

				if (fieldType.equals(Boolean.class) || fieldType.equals(boolean.class)) {
					alternativeMethod = true;
				}
			}

			if (alternativeMethod) {

				log.trace(message + ". Looking for a method with the alternative name '" + alternativeMethodName + "'");

				try {
					Method method = clazz.getDeclaredMethod(alternativeMethodName, parameterTypes);

					log.trace("Found the method '" + method.getName() + "' in the class '" + clazz.getSimpleName() + "'.");

					return method;
				} catch (NoSuchMethodException e1) {
					message = new StringBuilder();
					message.append("Neither a method with the name '").append(methodName);
					message.append("' nor with the alternative name '").append(alternativeMethodName);
					message.append("' were found in the class '").append(clazz.getSimpleName());
				} catch (SecurityException e1) {
					throw new InvokerException(e1.getMessage(), e1);
				}
			} else {
				log.trace(message + ". No alternative method name available.");
			}

			if (clazz.getSuperclass() != Object.class) {
				Class<?> superClass = clazz.getSuperclass();

				log.trace("Looking in the superclass '" + superClass.getSimpleName() + "' for the method '" + methodName + "' ...");

				// A failure in the superclass is discarded so the thrown message describes the
				// lookup in this class.
				try {
					return getMethod(superClass, fieldName, methodName, alternativeMethodName, parameterTypes);
				} catch (InvokerException e1) {
				}
			}

			message.append("' or in super classes of it");

			throw new InvokerException(message.toString());
		} catch (SecurityException e) {
			throw new InvokerException(e.getMessage(), e);
		}
	}

	/**
	 * Ruft die gegebene Methode auf dem gegebenen Objekt auf
	 * 
	 * @param object Objekt, auf dessen Instanz die Methode aufgerufen werden sollte
	 * @param method Methode, welche am gegebenen Objekt aufgerufen werden soll
	 * @param args Parameter, welche der gegebenen Methode übergeben werden sollen
	 * @return Liefert den Rückgabewert der Ausführung der gegebenen Methode
	 * @throws InvokerException wirft eine Exception, falls ein Fehler bei der Ausführung der Methode aufgetreten ist
	 */
	private static Object invokeMethod(Object object, Method method, Object... args) throws InvokerException {
		try {
			// Allows calling non-public getters and setters found through getDeclaredMethod.
			method.setAccessible(true);
			return method.invoke(object, args);
		} catch (InvocationTargetException e) {
			// The InvocationTargetException is kept as cause, so the exception thrown by the
			// invoked method stays reachable through getCause.
			throw new InvokerException(e.getMessage(), e);
		} catch (Exception e) {
			throw new InvokerException("Failed to invoke the method '" + method.getName() + "' on an instance of the class '" + object.getClass().getSimpleName()
					+ "' (" + e.getMessage() + ")!", e);
		}
	}

	/**
	 * Kopiert den Wert eines Feldes in ein anderes um.
	 * 
	 * @param sourceObj Source Objekt
	 * @param sourceField Name des Feldes, welches als Quelle dient
	 * @param targetObj Target Objekt
	 * @param targetField Name des Feldes, welche das Ziel ist
	 * @throws InvokerException
	 */
	public static void copyFieldValue(Object sourceObj, String sourceField, Object targetObj, String targetField) throws InvokerException {
		// Both sides use direct field access, never getters or setters; an unknown target field
		// name raises "field is null!".
		Object fieldValue = getFieldValue(sourceField, sourceObj);
		setFieldValue(targetObj, targetField, fieldValue);
	}

	/**
	 * Initialisiert eine Instanz der gegebenen Klasse
	 * 
	 * @param clazz Typ, welcher instantiert werden soll
	 * @return Liefert eine Instanz der gegebenen Klasse
	 * @throws InvokerException falls die Klasse nicht instantiert werden konnte
	 */
	public static <T> T instantiate(Class<T> clazz) throws InvokerException {
		// Rejected before reflection so interfaces and abstract classes give a clear message.
		if (!isConcreteClass(clazz)) {
			throw new InvokerException("Failed to instantiate the class '" + clazz.getSimpleName()
					+ "' (the class is not a concrete implementation)!");
		}

		try {
			// Requires a no-argument constructor accessible to this class. Class.newInstance
			// passes on any exception thrown by the constructor, checked ones included, without
			// wrapping it.
			return clazz.newInstance();
		} catch (InstantiationException e) {
			throw new InvokerException("Failed to instantiate the class '" + clazz.getSimpleName() + "'!", e);
		} catch (IllegalAccessException e) {
			throw new InvokerException(e);
		}
	}

	/**
	 * Liefert die gewünschte Method welche im Annotations gesetzt ist
	 * 
	 * @param anno Jene Annotation, welche über-prüft werden soll
	 * @param methodName Name der Methode
	 * @return null falls Methode nicht existiert
	 */
	public static Method getMethod(Annotation anno, String methodName) {
		// getMethods includes the members of Annotation itself, so names such as "annotationType"
		// or "toString" also match.
		for (Method meth : anno.annotationType().getMethods()) {
			if (meth.getName().equals(methodName)) {
				return meth;
			}
		}

		return null;
	}

	/**
	 * Pick the first annotation that was found for the class hierachie tree
	 * 
	 * @param clazz
	 * @param annotationClass
	 * @return null oherwise
	 */
	public static <A extends Annotation> A getClassAnnotation(Class<?> clazz, Class<A> annotationClass) {
		A anno = null;

		// Stops at the first class carrying the annotation, subclass first; interfaces are not
		// searched.
		for (Class<?> currentClass = clazz; currentClass != null && anno == null; currentClass = currentClass.getSuperclass()) {
			anno = currentClass.getAnnotation(annotationClass);
		}

		return anno;
	}
}
