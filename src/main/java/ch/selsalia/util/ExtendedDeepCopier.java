package ch.selsalia.util;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <u>Intended Use</u><br>
 * This class is designed to be used within a single java thread and to be instantiated for <b>each single deep copy of a single object</b>
 * (deep copies of more than one object are handled in different threads). <br>
 * <i>(It is possible but highly discouraged to use a single copier instance to create more than one deep copy!
 * This could lead to unspecified behavior!)</i>
 * <p>
 * <u>About Performance</u><br>
 * Only the Class (or Interface, Abstract Class, Container, ...), to which the attribute belongs,
 * and it's super classes will be traversed while copying.
 * The content of an attribute will not be traversed or copied.
 */
public class ExtendedDeepCopier {

	/**
	 * Initialize the logger.
	 */
	static final Logger log = LoggerFactory.getLogger(ExtendedDeepCopier.class);


	/**
	 * A cache for Fields (for performance reasons) for specific Class definitions.
	 */
	private final Map<Class<?>, Map<String, Field>> fieldCache = new HashMap<>();

	/**
	 * The Cache that is used for caching and is the main part to know about for
	 * using this Copier class.
	 */
	final Map<Object, Object> cache;

	/**
	 * Every instance made by createCopy. An object found here is already a copy and is returned as
	 * is instead of being copied again. Membership uses equals/hashCode, as does the cache.
	 */
	final Set<Object> createdInstances;

	private final FieldAccessMode fieldAccessMode;
	/**
	 * Specifies, which of the Objects gets validated as a specific other object. <br>
	 * Can be used to substitute Interfaces with the actual Class.
	 */
	private final Map<Class<?>, Class<?>> targetClassMap;

	/**
	 * These fields will be skipped during the deep copy
	 */
	private final Set<Field> fieldsToSkip;

	/**
	 * Error trap for Fields, that should have been copied but have not been
	 */
	private final Set<Class<?>> ensureCached;

	private final DeepCopyCallbackHandler callbackHandler;

	private final FieldFilter fieldFilter;

	/**
	 * @return {@code true}, if a skip setting is found for the {@code field}
	 * (annotation or the fields to skip of this copier)
	 */
	public boolean isSkipped(Field field) {
		// The annotation takes precedence over fieldsToSkip, so @DeepCopy(skip=false) keeps a
		// field even after skipField was called for it.
		DeepCopy deepCopy = field.getAnnotation(DeepCopy.class);
		if (deepCopy != null)
			return deepCopy.skip();

		if (fieldsToSkip.contains(field))
			return true;

		return false;
	}

	/**
	 * @return {@code true}, if the {@code field} need does not need to be skipped and the actual DeepCopyCallbackHandler
	 * allows a deep copy {@link DeepCopyCallbackHandler#deepCopy(Object, Field)}.
	 */
	private boolean deepCopy(Object sourceObject, Field field) throws InvokerException {
		return !isSkipped(field) && callbackHandler.deepCopy(sourceObject, field);
	}

	/**
	 * Creates a new Instance.
	 * @param callbackHandler the custom CallbackHandler
	 * @param fieldAccessMode defines, how Fields are accessed (direct field access or via get-/set-Methods)
	 */
	public ExtendedDeepCopier(DeepCopyCallbackHandler callbackHandler, FieldAccessMode fieldAccessMode) {
		this.callbackHandler = callbackHandler;
		// init runs before the filter and the maps below are assigned, so the handler must not use
		// them inside init.
		callbackHandler.init(this);
		// Decides which fields are copied at all. It also feeds the target field index, so fields
		// it rejects can never be written.
		this.fieldFilter = new FieldFilter() {
			@Override
			public boolean isFieldValid(Field field) {
				return !isSkipped(field) && callbackHandler.copyField(field);
			}
		};
		this.fieldAccessMode = fieldAccessMode;
		this.cache = new HashMap<Object, Object>();
		this.createdInstances = new HashSet<Object>();
		this.targetClassMap = new HashMap<Class<?>, Class<?>>();
		this.fieldsToSkip = new HashSet<Field>();
		this.ensureCached = new HashSet<Class<?>>();
	}


	/**
	 * Performs the deep copy of a {@link List}.
	 *
	 * @param list the list
	 * @return the deep copy of the {@link List}
	 * @throws InvokerException
	 */
	public List<?> clone(List<?> list) throws InvokerException {
		// The copy is an instance of the same runtime class, so the cast holds.
		return (List<?>)clone((Collection<?>)list);
	}

	/**
	 * Performs the deep copy of a {@link Set}.
	 *
	 * @param set the set
	 * @return the deep copy of the {@link Set}
	 * @throws InvokerException
	 */
	public Set<?> clone(Set<?> set) throws InvokerException {
		return (Set<?>)clone((Collection<?>)set);
	}

	/**
	 * Performs the deep copy of a {@link Collection}.
	 *
	 * @param collection the collection
	 * @return the deep copy of the {@link Collection}
	 * @throws InvokerException
	 */
	@SuppressWarnings("unchecked")
	public Collection<?> clone(Collection<?> collection) throws InvokerException {
		if (collection == null)
			return null;

		try {
			// Needs an accessible no-argument constructor on the collection's runtime class.
			// Instantiation failures are wrapped in InvokerException. The new collection is not
			// put in the cache.
			Collection<Object> c = (Collection<Object>)collection.getClass().newInstance();

			for (Object o : collection)
				c.add(this.clone(o));

			return c;
		} catch (InstantiationException e) {
			throw new InvokerException(e.getMessage(), e);
		} catch (IllegalAccessException e) {
			throw new InvokerException(e.getMessage(), e);
		}
	}

	/**
	 * Performs the deep copy of a {@link Map}.
	 *
	 * @param map the map
	 * @return the deep copy of the {@link Map}
	 * @throws InvokerException
	 */
	@SuppressWarnings("unchecked")
	public Map<?, ?> clone(Map<?, ?> map) throws InvokerException {
		if (map == null)
			return null;
		try {
			// Requires the same kind of constructor as for collections. Two keys whose clones
			// compare equal collapse into one entry.
			Map<Object, Object> m = (Map<Object, Object>)map.getClass().newInstance();

			for (Entry<?, ?> entry: map.entrySet()) {
				// clone key and value
				m.put(this.clone(entry.getKey()), this.clone(entry.getValue()));
			}

			return m;
		} catch (InstantiationException e) {
			throw new InvokerException(e.getMessage(), e);
		} catch (IllegalAccessException e) {
			throw new InvokerException(e.getMessage(), e);
		}
	}

	/**
	 * <i>Note!</i><br>
	 * It is not recommended to overwrite this method!
	 * If you do it you have to care for the whole deep copy process!
	 * The deep copy then consists of the following steps:
	 * <ul>
	 * 	<li>clone the root object by calling this method
	 * 	<li>validate the other objects of the calling (concrete) object before they are copied
	 * 	<li>call {@link #putInCache(Object, Object)} for each new instance (of each object) to copy the reference of the new created instance
	 * 	<li>traverse all attributes and call {@link #cloneField(Object, Field, Object)} for each found attribute
	 * 	<li>after copying all fields you must to call this super.{@link #clone(Object)} method
	 * </ul>
	 *
	 * @param object		the object to copy
	 * @return				the deep copy of {@code object}
	 * @throws InvokerException
	 */
	public Object clone(Object object) throws InvokerException {

		// Order matters. Containers are checked first. Then immutable types are returned or
		// rebuilt. Then an existing clone from the cache is used, then an earlier copy is passed
		// through, and only then is a new copy created. If the handler refuses the copy, the
		// source itself, or its cached clone, is returned.
		if (object == null)
			return null;

		// check if the object is an instance of a Collection or Map
		if (object instanceof Collection<?>)
			return clone((Collection<?>)object);
		else if (object instanceof Map<?, ?>)
			return clone((Map<?, ?>)object);


		// get target class
		Class<?> targetClass = getTargetClass(object);

		// don't clone enums or primitive types
		if (Invoker.isPrimitiveType(targetClass)
				||  Enum.class.isAssignableFrom(targetClass)) {
			// The mapped target class decides the branch, but primitives and enums are always
			// shared, never copied. The mapping must still accept the object.
			this.validateAssignable(object, targetClass);
			return object;

		} else if (String.class.isAssignableFrom(targetClass)) {
			this.validateAssignable(object, targetClass);
			// Returns a distinct String instance with the same value.
			return new String((String)object);

		} else if (Date.class.isAssignableFrom(targetClass)) {
			this.validateAssignable(object, targetClass);
			try {
				// A Date subclass needs a public (long) constructor; the copy is rebuilt from
				// getTime().
				return targetClass.getConstructor(long.class).newInstance(((Date)object).getTime());
			} catch (Exception e) {
				throw new InvokerException("Failed to clone date object (" + e.getMessage() + ")", e);
			}
		} else {

			// check if there is a clone of the object in the cache
			if (cache.containsKey(object)) {
				// The cache is checked before anything else, so every reference to one source
				// object resolves to the same clone.
				log.debug("Try to get Object " + object.getClass().getCanonicalName() + " from cache instead of clone");
				return cache.get(object);
			}


			// If there was a failure or wrong use, the Instance of the CallbackHandler was already cloned by this Copier!
			if (this.createdInstances.contains(object)) {
				this.validateAssignable(object, targetClass);
				return object;
			}

			// check if there is already a clone of the object in the cache
			// and throw an Exception if the object was expected to have a clone in the cache
			this.checkCache(object);

			// create a copy of the object
			return clone(object, createCopy(object), true);

		}
	}

	private void validateAssignable(Object object, Class<?> targetClass) throws InvokerException {
		// Checks the object's real class, not the mapped class.
		if(!targetClass.isAssignableFrom(object.getClass())) {
			throw new InvokerException("Incompatible target class '" + targetClass + "' for object '" + object + "'!");
		}
	}

	/**
	 * This method copies all non primitive fields and collections or maps, which depending objects or there content should be copied
	 * (According to this java doc info!), from the {@code sourceObject} to the {@code targetObject}.
	 * <p>
	 * During cloning it also updates the {@link #cache cache} for the clone.
	 * <p>
	 * If the {@code sourceObject} is a {@link Collection} or {@link Map} all elements of the iterable will be traversed
	 * and cloned (or retrieved from the cache if not needed to be (deep) copied!).
	 *
	 * @param sourceObject	the original object
	 * @param targetObject the target object whose fields should be copied
	 * @return the target object (not really needed if the object was passed by reference, but this is not the case, if the initial targetObject was {@code null})
	 * @throws InvokerException
	 */
	@SuppressWarnings("unchecked")
	private <R> R clone(Object sourceObject, R targetObject, boolean clone) throws InvokerException {

		// copy the content of an iterable '!!! IMPORTANT: Collections musn't be traversed! !!!'

		// Collection
		if (sourceObject instanceof Collection) {
			// With clone=false the elements are shared, or replaced by their cached clone. The
			// target container is expected to be empty, because getTargetObject clears it.
			log.debug("  the object is an instance of 'Collection'");
			Collection<?> sourceCollection = (Collection<?>)sourceObject;
			log.debug("    source collection size: " + sourceCollection.size());
			Collection<Object> targetCollection = (Collection<Object>)targetObject;
			assert(targetCollection.size() == 0);
			int i = 0;
			for (Object so : sourceCollection) {
				assert(targetCollection.size() == i);
				log.debug("      cloning obj " + ++i);
				Object to = clone ? this.clone(so) : (cache.containsKey(so) ? cache.get(so) : so);

				int colSize = targetCollection.size();
				assert(colSize == i - 1);
				targetCollection.add(to);
				assert(colSize == targetCollection.size() - 1);
			}
			log.debug("    target collection size after cloning: " + targetCollection.size());
			assert(sourceCollection.size() == targetCollection.size());
			return (R)targetCollection;

		// Map
		} else if (sourceObject instanceof Map) {
			log.debug("  the object is an instance of 'Map'");
			Map<Object, Object> targetMap = (Map<Object, Object>)targetObject;
			for (Entry<?, ?> entry : ((Map<?, ?>)sourceObject).entrySet()) {
				Object k = entry.getKey();
				Object v = entry.getValue();
				// clone key and value
				Object key = clone ? this.clone(k) : (cache.containsKey(k) ? cache.get(k) : k);
				Object value = clone ? this.clone(v) : (cache.containsKey(v) ? cache.get(v) : v);

				targetMap.put(key, value);
			}
			return (R)targetMap;

		// not iterable or cloning is not necessary
		} else {
			// With no target (the copy was refused or not selected), the field gets the source
			// reference or the source's cached clone.
			if (!clone || targetObject == null)
				return cache.containsKey(sourceObject) ? (R)cache.get(sourceObject) : (R)sourceObject;

			// If the handler allowed caching, the target is already in the cache, so references
			// back to the source resolve to this target instead of recursing.
			traverseFields(sourceObject, targetObject); // This is the actualDeepCopy

			log.debug("Successfully finished the deep copy of the object " + sourceObject);
			return targetObject;
		}

	}

	/**
	 * If there is a targetID in {@link DeepCopy} annotation, that is not null and not empty string,
	 * then it is used as ID otherwise the name of the field.
	 *
	 * @see #getFieldsIndex(Class)
	 * @see DeepCopy#targetID()
	 * @param field
	 * @return
	 */
	private String getID(Field field) {
		// targetID lets a source field land in a differently named target field: with targetID
		// "b", field "a" is copied into "b".
		DeepCopy dc = field.getAnnotation(DeepCopy.class);
		if (dc != null) {
			String id = dc.targetID();
			if (id != null && !id.isEmpty())
				return id;
		}
		return field.getName();
	}

	/**
	 * Gets and initializes an index for all fields of a {@code clazz} (without filter)
	 * using {@link #getID(Field)} as key.
	 *
	 * @param clazz the clazz. An underlying map of the {@link #fieldCache} is used, to store the result for better performance.
	 * @return an index for all fields of a {@code clazz} (without filter)
	 * using {@link #getID(Field)} as key.
	 */
	private Map<String, Field> getFieldsIndex(Class<?> clazz) {

		// Built once per class for each copier. If two fields share an ID, the one getAllFields
		// lists last wins.
		Map<String, Field> fields = fieldCache.get(clazz);
		if(fields == null) {
			fields = new HashMap<String, Field>();
			fieldCache.put(clazz, fields);

			for(Field field : Invoker.getAllFields(clazz, this.fieldFilter))
				fields.put(getID(field), field);
		}
		return fields;
	}

	/**
	 * Copies all non primitve fields (except the exceptions defined in the field filter of this copier)
	 * from the <code>sourceObject</code> to the <code>targetObject</code>.
	 *
	 * @param sourceObject the source object
	 * @param targetObject the target object
	 * @throws InvokerException if a field could not be copied
	 */
	private <T> void traverseFields(T sourceObject, T targetObject) throws InvokerException {
		// Only source fields with a target field of the same ID are copied; the rest are skipped.
		Map<String, Field> targetFields = getFieldsIndex(targetObject.getClass());
		for (Field field : Invoker.getAllFields(sourceObject.getClass(), this.fieldFilter)) {
			copyField(sourceObject, field, targetObject, targetFields);
		}
	}

	/**
	 * Copy a field from a source to a target object.
	 *
	 * If the field is a (non primitive) {@link Object} new instances in the
	 * target object will be created only if there are no corresponding
	 * objects in the {@link #cache}. If the callback handler allows caching, the {@link #cache}
	 * will be updated to contain the new instances to prevent duplication.
	 *
	 * Note: Neither {@link ExtendedDeepCopier#cache cache} nor {@link #createdInstances}
	 * will be updated, if the value of the <code>field</code> is {@code null}
	 * or if the type of the field is a type that is not copied.
	 *
	 * @param sourceObject
	 * @param sourceField
	 * @param targetObject
	 * @throws InvokerException
	 *
	 * @see ExtendedDeepCopier#clone(Object)
	 */
	public <T> void cloneField(T sourceObject, Field sourceField, T targetObject) throws InvokerException {
		copyField(sourceObject, sourceField, targetObject, getFieldsIndex(targetObject.getClass()));
	}

	/**
	 * This method has to ensure, that there is an instance of each not skipped field in {@link #cache}.
	 * @param sourceObject
	 * @param sourceField
	 * @param targetObject
	 * @param targetFieldMap
	 * @throws InvokerException
	 */
	private <T> void copyField(T sourceObject, Field sourceField, T targetObject, Map<String, Field> targetFieldMap) throws InvokerException {
		// Fields are matched by ID, not by declaring class, so a mapped target class only needs
		// fields with matching names or IDs.
		Field targetField = targetFieldMap.get(getID(sourceField));
		if(targetField == null)
			return;

		// A target field whose type cannot take the source field's declared type is left unset
		// without error.
		Class<?> targetFieldType = targetField.getType();

		// targetField type must be of the same type or assignable
		if (!Invoker.getWrapperClass(targetFieldType).isAssignableFrom(Invoker.getWrapperClass(sourceField.getType())))
			return;

		Object sourceFieldObject = Invoker.getFieldValue(sourceField, sourceObject, null, this.fieldAccessMode == FieldAccessMode.METHOD);
		if (sourceFieldObject == null) // There is no value to copy. The field value can just be left by the reference
			return;

		Class<?> sourceFieldClass = sourceFieldObject.getClass();

		// simple class or Enum
		if (Invoker.isPrimitiveType(sourceFieldClass)
				|| Enum.class.isAssignableFrom(sourceFieldClass)
				|| String.class.isAssignableFrom(sourceFieldClass)
				|| Date.class.isAssignableFrom(sourceFieldClass)) {
			// just copy the field value (not necessary to 'new instance of ...'
			checkType(sourceFieldObject, targetField, targetFieldType);
			// Strings and Dates are shared by reference here, unlike clone(Object), which creates
			// new instances of them.
			Invoker.setFieldValue(targetField, sourceFieldObject, targetObject, this.fieldAccessMode == FieldAccessMode.METHOD);
			return;
		}


		boolean clone;
		// clone determines if the sub object fields should be copied
		if (deepCopy(sourceObject, sourceField)) {
			log.debug("    cloning the field '" + sourceField.getName() + "' ...");
			clone = true;
		} else {
			log.debug("    the field '" + sourceField.getName() + "' was not selected for a deep copy ... copying it's value ...");
			clone = false;
		}

		// Containers bypass the cache lookup and are always refilled into the target's own
		// container.
		boolean collectionOrMap = Collection.class.isAssignableFrom(sourceFieldClass) || Map.class.isAssignableFrom(sourceFieldClass);
		Object fieldValue;

		if (!collectionOrMap && cache.containsKey(sourceFieldObject)) {
			// get their clone from cache
			fieldValue = cache.get(sourceFieldObject);
		} else if (!collectionOrMap && createdInstances.contains(sourceFieldObject)) {
			// the value is already a clone created by this copier
			fieldValue = sourceFieldObject;
		} else {
			// get the object instance to bind to the field
			Object targetFieldObject = getTargetObject(targetObject, targetField, sourceFieldObject, clone);

			// re-assign their cloned value
			fieldValue = clone(sourceFieldObject, targetFieldObject, clone);
		}


		// Checked after resolution, because a mapped class or a cached clone may differ in type
		// from the source value.
		checkType(fieldValue, targetField, targetFieldType);

		Invoker.setFieldValue(targetField, fieldValue, targetObject, this.fieldAccessMode == FieldAccessMode.METHOD);

		// The handler receives both the original value and the value actually assigned.
		this.callbackHandler.fieldCopied(sourceField, targetField, sourceObject, targetObject, sourceFieldObject, fieldValue);
		log.debug("successfully copied the field '" + sourceField.getName() + "'");
	}

	/**
	 * Gets the object instance to be bound to the field.
	 * For a {@link Collection} or a {@link Map} field it returns the cleared container of the target object,
	 * otherwise the new copy of the other object (or {@code null} if it is not cloned).
	 *
	 * @param targetObject
	 * @param targetField
	 * @param sourceFieldObject
	 * @param clone
	 * @return
	 * @throws InvokerException
	 */
	private Object getTargetObject(
			Object targetObject,
			Field targetField,
			Object sourceFieldObject,
			boolean clone
			) throws InvokerException {
		// Container fields reuse the target's existing instance, so the target class must create
		// them in its constructor. Whatever that constructor put in them is cleared.
		Class<?> fieldType = targetField.getType();
		if (Collection.class.isAssignableFrom(fieldType) || Map.class.isAssignableFrom(fieldType)) {
			Object targetContainer = Invoker.getFieldValue(targetField, targetObject, null, this.fieldAccessMode == FieldAccessMode.METHOD);
			if (targetContainer == null)
				throw new InvokerException("The field '" + targetField.getName() + "' of the Class '" + targetObject.getClass().getSimpleName() + "' is not initialized! Every container object must be initialized in the constructor!");
			// clear the collection or map and return
			if (targetContainer instanceof Collection)
				((Collection<?>)targetContainer).clear();
			else if (targetContainer instanceof Map)
				((Map<?, ?>)targetContainer).clear();
			return targetContainer;
		}

		// The object is not in the cache. And there this object should be
		this.checkCache(sourceFieldObject);

		// null makes clone() share the source reference or its cached clone.
		return clone ? this.createCopy(sourceFieldObject) : null;
	}

	private void checkCache(Object object) throws InvokerException {
		// Matches the exact runtime class, so subclasses of a registered class are not covered.
		if (ensureCached.contains(object.getClass()))
			throw new InvokerException("Object '" + object + "' of type '" + (object != null ? object.getClass().getSimpleName() : null) + "' was not found in cache!");
	}

	/**
	 * this methods checks the type of the class of an object to assign it to the new field.
	 *
	 * Exception can be thrown if object class does not correspond
	 * to the boxed target field type class.
	 * @param object
	 * @param targetField
	 * @param targetFieldType
	 * @throws InvokerException
	 */
	private void checkType(Object object, Field targetField, Class<?> targetFieldType) throws InvokerException {
		// null always passes.
		if (object != null && ! Invoker.getWrapperClass(targetFieldType).isInstance(object))
			throw new InvokerException("Invalid type (" + object.getClass().getSimpleName() + ") for field '" + targetField.getDeclaringClass().getSimpleName() + "." + targetField.getName() + "'!");
	}

	/**
	 * Tries to get the key according to a given value.
	 * @param value
	 * @return key
	 */
	private Object getKeyForValue(Object value) {
		// Linear scan using equals. When several keys map to equal clones, which key is returned
		// depends on HashMap order.
		for (Entry<Object, Object> e: cache.entrySet())
			if (e.getValue().equals(value))
				return e.getKey();
		return null;
	}

	/**
	 * Performs the {@link DeepCopyCallbackHandler#deepCopy(Object)} check, instantiates the target class
	 * and caches the result, if {@link DeepCopyCallbackHandler#cache(Class)} returns {@code true}
	 * and the target class is no {@link Collection}.
	 *
	 * @param object the object to copy
	 * @return either {@code null} or the created new object (an instance of the target class)
	 * @throws InvokerException if the instantiation fails
	 */
	private Object createCopy(Object object) throws InvokerException {

		try {
			// A refusal makes the caller share the source instead of copying it.
			if (!callbackHandler.deepCopy(object))
				return null;

			// create a new instance of the 'target-Class' and cache the object
			Class<?> targetClass = getTargetClass(object);

			log.debug("Instantiating the class '" + targetClass.getSimpleName() + "' ...");

			// The target class needs an accessible no-argument constructor.
			Object newInstance = targetClass.newInstance();

			// Compared by equals/hashCode, so a fresh instance that equals an earlier one also
			// triggers this.
			if (!this.createdInstances.add(newInstance)) {
				throw new InvokerException("Failed to create a new instance for the object '" + object + "': This object is a clone that was created by this copier instance before!");
			}

			// Collections are never cached here; other types, maps included, are cached if the
			// handler allows it.
			if (callbackHandler.cache(targetClass) && !(Collection.class.isAssignableFrom(targetClass))) {
				Object newKey = object;
				// When the object being copied is itself a cached clone, its original key is
				// re-pointed too. For example, cache {A→A1}; copying A1 to A2 leaves {A→A2,
				// A1→A2}.
				if (cache.containsValue(object))
					newKey = getKeyForValue(object);
				cache.put(newKey, newInstance);
				cache.put(object, newInstance);
			}

			return newInstance;
		} catch (InstantiationException e) {
			throw new InvokerException(e);
		} catch (IllegalAccessException e) {
			throw new InvokerException(e);
		}
	}


	/**
	 * Filled by finish(); compared by equals/hashCode.
	 */
	private Set<Object> finishedObjects;

	/**
	 * Once you have finished the deep copy of your object, you have to call this method, to finalize the
	 * copy of your object.
	 */
	public void finish() throws InvokerException {
		// Run after all copies are made. Fields copied before their referent was cloned still
		// point at source objects, and this pass swaps them for the cached clones.
		callbackHandler.preFinish();
		this.finishedObjects = new HashSet<Object>();
		// A clone stored under several keys is processed once, because finishedObjects remembers
		// it.
		for (Object obj : this.cache.values())
			this.fixRelationship(obj);
		callbackHandler.postFinish();
	}

	/**
	 * Fixes the relations of the given object (or of the elements of a collection)
	 * to the cached clones.
	 * @param obj
	 * @throws InvokerException
	 */
	private void fixRelationship(Object obj) throws InvokerException {
		if (obj == null || finishedObjects.contains(obj))
			return;

		// Collections are not marked finished; only their elements are.
		if (obj instanceof Collection) {
			for(Object o : (Collection<?>)obj)
				fixRelationship(o);
		} else {

			finishedObjects.add(obj);

			// after all fields have been cloned we need to indicate the new instances of the objects
			for (Field field : Invoker.getAllFields(obj.getClass(), this.fieldFilter)) {

				Object value = Invoker.getFieldValue(field, obj, null, fieldAccessMode == FieldAccessMode.METHOD);
				if (value == null)
					continue;

				// A referenced value gets callbackHandler.finish once for each unfinished field
				// that reaches it, so it can receive the call several times.
				if (!finishedObjects.contains(value)) {

					// fix the attribute value
					fixRelationship0(field, obj, value);

					// Finish the value-object instance
					callbackHandler.finish(value);
				}
			}

			callbackHandler.finish(obj);
		}
	}

	private void fixRelationship0(Field field, Object obj, Object value) throws InvokerException {
		if (value instanceof Collection<?>) {

			@SuppressWarnings("unchecked")
			Collection<Object> newCol = (Collection<Object>)value;
			List<Object> objToFix = new ArrayList<Object>();

			for(Iterator<?> it = newCol.iterator(); it.hasNext(); ) {
				Object cur = it.next();

				// from the first cached element on, all are re-appended to keep their order
				if (objToFix.isEmpty() && !this.cache.containsKey(cur))
					continue;

				objToFix.add(cur);
				// Requires the collection's iterator to support remove.
				it.remove();
			}

			// Re-adding the removed tail keeps list order: [a, B, c] with B cached becomes [a, B',
			// c].
			for (Object o: objToFix) {

				// get the newly generated value from the object cache
				Object newValue = this.cache.containsKey(o) ? this.cache.get(o) : o;

				// repair the relationship to the object instance
				log.debug("fixed relationship of field '" + field.getDeclaringClass().getSimpleName() + "." + field.getName() + "'. Old value: " + o + ", new value: " + newValue);
				newCol.add(newValue);
			}

		} else if (value instanceof Map<?, ?>) {
			@SuppressWarnings("unchecked")
			Map<Object, Object> map = (Map<Object, Object>)value;
			Map<Object, Object> entriesToFix = new HashMap<Object, Object>();

			for(Iterator<Entry<Object, Object>> it = map.entrySet().iterator(); it.hasNext(); ) {
				Entry<Object, Object> entry = it.next();
				Object k = entry.getKey();
				Object v = entry.getValue();

				Object newVal = this.cache.containsKey(v) ? this.cache.get(v) : v;
				// A key cannot be replaced in place, so cached keys are removed here and put back
				// after the loop. Values are swapped with setValue. For example, {K→V} with both
				// cached becomes {K'→V'}.
				if (this.cache.containsKey(k)) {
					entriesToFix.put(this.cache.get(k), newVal);
					it.remove();
				} else {
					entry.setValue(newVal);
				}
			}

			for (Entry<Object, Object> entry : entriesToFix.entrySet())
				map.put(entry.getKey(), entry.getValue());

			// Unlike collection elements, keys and values are fixed recursively.
			for (Entry<Object, Object> entry : map.entrySet()) {
				Object k = entry.getKey();
				Object v = entry.getValue();
				fixRelationship(k);
				fixRelationship(v);
			}

		} else if (this.cache.containsKey(value)) {
			// The clone must still fit the field's declared type.
			Object newValue = cache.get(value);
			checkType(newValue, field, field.getType());
			Invoker.setFieldValue(field, newValue, obj, this.fieldAccessMode == FieldAccessMode.METHOD);
			log.debug("fixed relationship of field '" + field.getDeclaringClass().getSimpleName() + "." + field.getName() + "'. Old value: " + value + ", new value: " + newValue);
		}
	}

	/**
	 * Use this method to specify to type mappings.
	 * <br>
	 * E.g. if the Class <tt>ResultSetImpl</tt> implements the <tt>Interface</tt> <tt>ResultSet</tt>,
	 * then <tt>ResultSetImpl</tt> is validated as <tt>ResultSet</tt>.
	 * @param source the class which is definitely validated as the target class
	 * @param target
	 */
	public void addTargetClassMapping(Class<?> source, Class<?> target) {
		// A later mapping for the same source class replaces the earlier one.
		this.targetClassMap.put(source, target);
	}

	/**
	 * If an object of the corresponding type is about to be copied,
	 * a check ensures, that there is a clone in the cache.
	 * <p>
	 * Use this especially if:
	 * <ul>
	 * 	<li>you want to be sure that all instances of a type of Object are copied
	 *  <li>you want to be sure that you can use {@link #getFromCache(Object)} to get
	 *  the corresponding target-Object of a source-Object, that macht the filter
	 * </ul>
	 * <p>
	 * <b>Caution:</b><br>
	 * If a copy of an instance of the {@code clazz} is not in the cache,
	 * at a time, where a field is about to be copied,
	 * you will get an Exception explaining,
	 * which instance could not be found in the {@link #cache}<br>
	 * <br>
	 * Note:<br>
	 * <code>({@link InvokerException} (the Exception, that will be thrown) are not intended to be caught.</code><br>
	 * <br>
	 * @param clazzes one or more target Classes of this copy
	 */
	public void ensureCached(Class<?> ... clazzes) {
		// Checked by exact runtime class when an object is about to be copied.
		for (Class<?> c : clazzes)
			ensureCached.add(c);
	}

	/**
	 * Performs a mapping for one object (given as argument <code>{@link Object#getClass()}</code>)
	 * if necessary (see {@link #addTargetClassMapping(Class, Class)}).
	 *
	 * @param object the object to get the target <tt>Class</tt> for
	 * @return the source <tt>Class</tt> if no target mapping is specified, otherwise the target <tt>Class</tt>.
	 */
	private Class<?> getTargetClass(Object object) {
		if (object == null)
			return null;
		else
			return getTargetClass(object.getClass());
	}

	/**
	 * Performs a mapping for one Class if necessary (see {@link #addTargetClassMapping(Class, Class)}).
	 *
	 * @param source the class to get the target for
	 * @return the source Class if no target mapping is specified, otherwise the target Class.
	 */
	private Class<?> getTargetClass(Class<?> source) {
		return this.targetClassMap.containsKey(source) ? this.targetClassMap.get(source) : source;
	}

	/**
	 * Use this method to skip specific fields during deep copy.
	 * They will be bound by reference instead of cloning them or their content.
	 *
	 * @param clazz the {@link Class}, that declares the field
	 * @param fieldName the name of the field in the {@link Class}
	 * @throws InvokerException
	 */
	public void skipField(Class<?> clazz, String fieldName) throws InvokerException {
		this.fieldsToSkip.add(Invoker.getField(clazz, fieldName));
	}

	/**
	 * Use this method to skip certain fields during deep copy.
	 * They will be bound by reference instead of cloning them or their content.
	 *
	 * @param field the field to skip
	 */
	public void skipField(Field field) {
		this.fieldsToSkip.add(field);
	}

	/**
	 * @return the target class map
	 */
	public Map<Class<?>, Class<?>> getTargetClassMap() {
		// The live map; changes affect later copies.
		return targetClassMap;
	}



	/**
	 * Put an object in cache. This is helpful if you call the deep copy of a field while preCache all or a specific group of objects
	 * before by yourself (e.g. for fixing order by problems).<br>
	 * After that this method, the {@link #cache} contains a mapped value for the input <code>oldObj</code>
	 * and an item for each executed call of <code>this</code>.{@link #clone(Object)}
	 * with the same instance of the <code>oldObj</code> as parameter.
	 *
	 * @param oldObj the create value for the <code>newObj</code>. This is the 'key' object (original object) for the <code>newObj</code> in the cache.
	 * @param newObj the newly created object, that will be the cached value for the specified <code>oldObj</code>.
	 * @throws InvokerException if <code>oldObj</code> or <code>newObj</code> is <code>null</code>
	 */
	public void putInCache(Object oldObj, Object newObj) throws InvokerException {
		if (oldObj == null)
			throw new InvokerException("Failed to put object in cache: the key is null (value = '" + newObj + "')!");
		if (newObj == null)
			throw new InvokerException("Failed to put object in cache: the value is null (key = '" + oldObj + "')!");
		// Replaces any clone already cached for an equal key.
		this.cache.put(oldObj, newObj);
	}

	/**
	 * Calls {@link #putInCache(Object, Object)} for each entry of the map.
	 * @param objectMap the map to pre cache
	 * @throws InvokerException if one of the elements has a null-key or a null-value
	 */
	public void putInCache(Map<?, ?> objectMap) throws InvokerException {
		for (Map.Entry<?, ?> entry : objectMap.entrySet())
			putInCache(entry.getKey(), entry.getValue());
	}

	/**
	 * @return the complete {@link #cache} of <code>this</code> instance. This is the same instance of the map as {@link #cache}.
	 */
	public Map<Object, Object> getCache() {
		// The live cache, not a copy.
		return getCache(null);
	}

	/**
	 * Gets all contained instances of objects being cached during the deep copy,
	 * that are instances of the <code>filter</code> class.
	 * <p>
	 * <b>NOTE:</b>
	 * <ul>
	 * <li>If <code>filter</code> is not {@code null} then the returned instance is a <b>new instance of a {@link HashMap}</b>,
	 * where the values of the cache are <b>shared</b>!
	 * <li>If <code>filter</code> is {@code null} then the returned instance is the <b>same instance</b> as {@link #cache}
	 * </ul>
	 *
	 * @param filter the filter for the keys. {@code null} for no filtering.
	 * @return a map that contains only the keys that are instances of the <code>filter</code> class
	 */
	@SuppressWarnings("unchecked")
	public <T> Map<T, Object> getCache(Class<T> filter) {
		if (filter == null)
			return (Map<T, Object>)this.cache;
		Map<T, Object> map = new HashMap<T, Object>();
		for (Entry<Object, Object> entry : this.cache.entrySet())
			if (filter.isInstance(entry.getKey()))
				map.put((T)entry.getKey(), entry.getValue());
		return map;
	}

	/**
	 * Gets the clone of the given <code>source</code> from the {@link #cache}.
	 *
	 * @param source the source instance (key in the map)
	 * @return corresponding <code>clone</code>
	 */
	public Object getFromCache(Object source) {
		// Returns null for a source that was never cached.
		return this.cache.get(source);
	}

	/**
	 * Checks, if the {@link #cache} contains an instance of the given <code>source</code>.
	 *
	 * @param source the source instance (key in the map)
	 * @return <code>true</code>, if the given <code>source</code> instance is already cloned and cached.
	 */
	public boolean cacheContainsKey(Object source) {
		return this.cache.containsKey(source);
	}

	/**
	 * Checks, if the {@link #cache} contains a clone of the given <code>clone</code>
	 *
	 * @param clone the clone to check
	 * @return <code>true</code>, if the given <code>clone</code> instance is a cloned object, which is known in the {@link #cache}
	 */
	public boolean cacheContainsValue(Object clone) {
		return this.cache.containsValue(clone);
	}

	/**
	 * @return the callbackhandler
	 */
	public DeepCopyCallbackHandler getCallbackHandler() {
		return callbackHandler;
	}
}
