package ch.selsalia.util;

import java.lang.reflect.Field;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExtendedDeepCopier {

    /**
     * Logger
     */
    final static Logger log = LoggerFactory.getLogger(ExtendedDeepCopier.class);

    /**
     * cache for fields index: hash by field.class
     */
    private final Map<Class, Map<String, Field>> fieldCache = new HashMap<Class, Map<String, Field>>();

    /**
     * Stores a mapping of all clones. The values are the clones and the keys are the original objects.
     */
    final Map<Object, Object> cache;

    /**
     * This collection contains all instances that were created by this copier (clones)
     */
    final Set<Object> createdInstances;

    /**
     * Defines the field access mode, which describes the access strategy to the fields
     */
    private final FieldAccessMode fieldAccessMode;

    /**
     * Defines the mapping for the target classes
     */
    private final Map<Class<?>, Class<?>> targetClassMap;

    /**
     * Defines which fields should not be copied
     */
    private final Set<Field> fieldsToSkip;

    /**
     * The callback handler of this copier
     */
    private final DeepCopyCallbackHandler callbackHandler;

    /**
     * Determines if a field is skipped, either via its {@link DeepCopy} annotation or via the fieldsToSkip set
     * 
     * @param field
     *            the field to check
     * @return true if the field should not be copied
     */
    public boolean isSkipped(Field field) {
        DeepCopy deepCopy = field.getAnnotation(DeepCopy.class);
        if (deepCopy != null) {
            return deepCopy.skip();
        }
        if (fieldsToSkip.contains(field)) {
            return true;
        }
        return false;
    }

    /**
     * Internal method to determine if a field should be deep copied or not
     * 
     * @return true if the field should be deep copied
     * @throws InvokerException . Maybe the callbackHandler may throw a {@link InvokerException}
     */
    private boolean deepCopy(Object sourceObject, Field field)
            throws InvokerException {
        return !isSkipped(field) && callbackHandler.deepCopy(sourceObject, field);
    }

    /**
     * A set of classes that must be contained in the cache in order to get copied. Otherwise an exception will be thrown
     */
    private final Set<Class<?>> ensureCached;

    /**
     * Internal field filter based on the deepCopy and copyField methods of the {@link DeepCopyCallbackHandler}
     */
    private final FieldFilter fieldFilter;

    /**
     * Internal structure containing a set of all object that were "finished". An object is finished if all its fields and all the field values were
     * parsed by the callback handler.
     */
    private Set<Object> finishedObjects;

    /**
     * Constructs an {@link ExtendedDeepCopier}
     * 
     * @param callbackHandler
     *            the callback handler of this copier
     * @param fieldAccessMode
     *            Access mode for the fields (FIELD for field-access and METHOD for method-access via get/set method)
     */
    public ExtendedDeepCopier(final DeepCopyCallbackHandler callbackHandler, final FieldAccessMode fieldAccessMode) {
        this.callbackHandler = callbackHandler;
        this.callbackHandler.init(this);
        fieldFilter = new FieldFilter() {

            @Override
            public boolean isFieldValid(Field field) {
                return !isSkipped(field) && callbackHandler.copyField(field);
            }
        };
        this.fieldAccessMode = fieldAccessMode;
        cache = new HashMap<Object, Object>();
        createdInstances = new HashSet<Object>();
        targetClassMap = new HashMap<Class<?>, Class<?>>();
        fieldsToSkip = new HashSet<Field>();
        ensureCached = new HashSet<Class<?>>();
    }

    /**
     * Clones a list
     * 
     * @param list
     *            list to clone
     * @return the list's deep copy
     * @throws InvokerException
     *             . Maybe the callbackHandler may throw a {@link InvokerException}
     */
    public List<?> clone(List<?> list)
            throws InvokerException {
        return (List<?>) clone((Collection<?>) list);
    }

    /**
     * Clones a set
     * 
     * @param set
     *            set to clone
     * @return the set's deep copy
     * @throws InvokerException
     *             . Maybe the callbackHandler may throw a {@link InvokerException}
     */
    public Set<?> clone(Set<?> set)
            throws InvokerException {
        return (Set<?>) clone((Collection<?>) set);
    }

    /**
     * Clone a collection
     * 
     * @param collection
     *            collection to clone
     * @return the collection's deep copy
     * @throws InvokerException
     *             . Maybe the callbackHandler may throw a {@link InvokerException}
     */
    @SuppressWarnings("unchecked")
    public Collection<?> clone(Collection<?> collection)
            throws InvokerException {
        if (collection == null) {
            return null;
        }
        try {
            Collection<Object> c = (Collection<Object>) collection.getClass().newInstance();
            for (Object o : collection) {
                c.add(clone(o));
            }
            return c;
        } catch (InstantiationException e) {
            throw new InvokerException(e.getMessage(), e);
        } catch (IllegalAccessException e) {
            throw new InvokerException(e.getMessage(), e);
        }
    }

    /**
     * Clone a map
     * 
     * @param map
     *            map to clone
     * @return the map's deep copy
     * @throws InvokerException
     *             . Maybe the callbackHandler may throw a {@link InvokerException}
     */
    @SuppressWarnings("unchecked")
    public Map<?, ?> clone(Map<?, ?> map)
            throws InvokerException {
        if (map == null) {
            return null;
        }
        try {
            Map<Object, Object> m = (Map<Object, Object>) map.getClass().newInstance();
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                m.put(clone(entry.getKey()), clone(entry.getValue()));
            }
            return m;
        } catch (InstantiationException e) {
            throw new InvokerException(e.getMessage(), e);
        } catch (IllegalAccessException e) {
            throw new InvokerException(e.getMessage(), e);
        }
    }

    /**
     * Clone an object
     * 
     * @param object
     *            object to clone
     * @return the object's deep copy
     * @throws InvokerException
     *             . Maybe the callbackHandler may throw a {@link InvokerException}
     */
    public Object clone(final Object object)
            throws InvokerException {
        if (object == null) {
            return null;
        }
        if (object instanceof Collection<?>) {
            return clone((Collection<?>) object);
        } else if (object instanceof Map<?, ?>) {
            return clone((Map<?, ?>) object);
        }

        final Class<?> targetClass = getTargetClass(object);

        // if-clause: for primitive types, strings, dates and other simple types
        // the recursion will be skipped and the value will be copied
        if (Invoker.isPrimitiveType(targetClass) || Enum.class.isAssignableFrom(targetClass)) {
            validateAssignable(object, targetClass);
            return object;
        } else if (String.class.isAssignableFrom(targetClass)) {
            validateAssignable(object, targetClass);
            return new String((String) object);
        } else if (Date.class.isAssignableFrom(targetClass)) {
            validateAssignable(object, targetClass);
            try {
                return targetClass.getConstructor(Long.class).newInstance(((Date) object).getTime());
            } catch (Exception e) {
                throw new InvokerException("Failed to clone date object (" + e.getMessage() + ")", e);
            }
        } else {
            if (cache.containsKey(object)) {
                log.debug("Try to get Object " + object.getClass().getCanonicalName() + " from cache instead of clone");
            }

            // the following code may throw an exception, if the instance was created by this copier
            // and the original object is not contained in the cache as a key value
            if (createdInstances.contains(object)) {
                validateAssignable(object, targetClass);
                return object;
            }
            checkCache(object);
            return clone(object, createCopy(object), true);
        }
    }

    private void validateAssignable(Object object, final Class<?> targetClass)
            throws InvokerException {
        if (!targetClass.isAssignableFrom(object.getClass())) {
            throw new InvokerException("Incompatible target class '" + targetClass + "' for object '" + object + "'!");
        }
    }

    /**
     * Performs the cloning of the object by cloning each of its fields
     * 
     * @param clone
     *            True if the object should be cloned. If false, the object will not be deep copied, thus the cache-map will be checked for a clone.
     *            However, if the object can't be found in the cache, then itself (original object) will be returned
     */
    @SuppressWarnings("unchecked")
    private <R> R clone(Object sourceObject, R targetObject, boolean clone)
            throws InvokerException {
        // a special workaround that makes it possible to clone collections just like non-collection objects:
        if (sourceObject instanceof Collection<?>) {
            log.debug("  the object is an instance of 'Collection'");
            Collection<?> sourceCollection = (Collection<?>) sourceObject;
            log.debug("    source collection size: " + sourceCollection.size());

            Collection<Object> targetCollection = (Collection<Object>) targetObject;
            assert targetCollection.size() == 0;
            int i = 0;
            for (Object so : sourceCollection) {
                assert (targetCollection.size() == i);
                log.debug("      cloning obj " + (++i));
                Object to = clone ? clone(so) : (cache.containsKey(so) ? cache.get(so) : so);
                int colSize = targetCollection.size();
                assert (colSize == i - 1);
                targetCollection.add(to);
                assert (colSize == targetCollection.size() - 1);
            }
            log.debug("    target collection size after cloning: " + targetCollection.size());
            assert (sourceCollection.size() == targetCollection.size());
            return (R) targetCollection;
        }
        // a special workaround that makes it possible to clone maps just like non-map objects:
        if (sourceObject instanceof Map<?, ?>) {
            log.debug("  the object is an instance of 'Map'");
            Map<Object, Object> targetMap = (Map<Object, Object>) targetObject;
            for (Object obj : ((Map<?, ?>) sourceObject).entrySet()) {
                Map.Entry<?, ?> entry = (Map.Entry<?, ?>) obj;
                Object k = entry.getKey();
                Object v = entry.getValue();
                Object key = clone ? clone(k) : (cache.containsKey(k) ? cache.get(k) : k);
                Object value = clone ? clone(v) : (cache.containsKey(v) ? cache.get(v) : v);
                targetMap.put(key, value);
            }
            return (R) targetMap;
        }

        if (!clone || targetObject == null) {
            // if only a cache lookup should be made or no target instance was created, the cache will
            // be checked and the corresponding object will be returned if it can be found.
            return cache.containsKey(sourceObject) ? (R) cache.get(sourceObject) : (R) sourceObject;
        }

        traverseFields(sourceObject, targetObject);
        log.debug("Successfully finished the deep copy of the object " + sourceObject);
        return targetObject;
    }

    /**
     * Returns the id/targetID of the given field
     * 
     * @param field
     *            the field to check
     * @return the name of the field, if no targetID is specified, the targetID otherwise
     */
    private String getID(Field field) {
        DeepCopy dc = field.getAnnotation(DeepCopy.class);
        if (dc != null) {
            String id = dc.targetID();
            if (id != null && !id.isEmpty()) {
                return id;
            }
        }
        return field.getName();
    }

    /**
     * creates a map out of <id, field> for all fields of the class
     * 
     * @param clazz
     *            Class
     * 
     * @return see above
     */
    private Map<String, Field> getFieldsIndex(Class<?> clazz) {
        Map<String, Field> fields = fieldCache.get(clazz);
        if (fields == null) {
            fields = new HashMap<String, Field>();
            fieldCache.put(clazz, fields);
            for (Field field : Invoker.getAllFields(clazz, fieldFilter)) {
                fields.put(getID(field), field);
            }
        }
        return fields;
    }

    /**
     * Copies all the fields of the source-object to the fields of the target object
     */
    private <T> void traverseFields(T sourceObject, T targetObject)
            throws InvokerException {
        Map<String, Field> targetFields = getFieldsIndex(targetObject.getClass());

        for (Field field : Invoker.getAllFields(sourceObject.getClass(), fieldFilter)) {
            copyField_(sourceObject, field, targetObject, targetFields);
        }
    }

    /**
     * Should only be called if the given field must only be cloned. Otherwise one of the clone(..) methods with Object as parameter type should be
     * called!
     * 
     * @param <T>
     *            Type of fields
     * @param sourceObject
     *            sourceobject
     * @param sourceField
     *            sourcefield
     * @param targetObject
     *            targetobject
     */
    public <T> void cloneField(T sourceObject, Field sourceField, T targetObject)
            throws InvokerException {
        copyField_(sourceObject, sourceField, targetObject, getFieldsIndex(targetObject.getClass()));
    }

    /**
     * Copies the field
     * 
     * @param <T>
     *            Type of fields
     */
    @SuppressWarnings("unchecked")
    private <T> void copyField_(T sourceObject, Field sourceField, T targetObject, Map<String, Field> targetFields)
            throws InvokerException {
        Field targetField = targetFields.get(getID(sourceField));
        if (targetField == null) {
            return;
        }
        Class<?> targetFieldType = targetField.getType();
        if (!targetFieldType.isAssignableFrom(targetFieldType)) {
            return;
        }
        Object sourceFieldObject = Invoker.getFieldValue(sourceField, sourceObject, null, fieldAccessMode == FieldAccessMode.METHOD);
        if (sourceFieldObject == null) {
            return;
        }

        Class<?> sourceFieldClass = sourceFieldObject.getClass();

        // For primitive types, strings, dates and other simple types the recursion will be ended and the value will be copied
        if (Invoker.isPrimitiveType(sourceFieldClass) || Enum.class.isAssignableFrom(sourceFieldClass) ||
            String.class.isAssignableFrom(sourceFieldClass) || Date.class.isAssignableFrom(sourceFieldClass)) {
            checkType(sourceFieldObject, targetField, targetFieldType);
            Invoker.setFieldValue(targetField, sourceFieldObject, targetObject, fieldAccessMode == FieldAccessMode.METHOD);
        } else {
            // for all other complex objects the clone(Object) method will be invoked recursively. The {@link DeepCopy} annotation will be checked
            // here for each field.
            boolean clone;
            if (deepCopy(sourceObject, sourceField)) {
                log.debug("    cloning the field '" + sourceField.getName() + "' ...");
                clone = true;
            } else {
                log.debug("    the field '" + sourceField.getName() + "' was not selected for a deep copy ... copying it's value ...");
                clone = false;
            }
            boolean collectionOrMap = Collection.class.isAssignableFrom(sourceFieldClass) || Map.class.isAssignableFrom(sourceFieldClass);
            Object fieldValue = null;
            if (!collectionOrMap && cache.containsKey(sourceFieldObject)) {
                fieldValue = cache.get(sourceFieldObject);
            } else if (!collectionOrMap && createdInstances.contains(sourceFieldObject)) {
                fieldValue = sourceFieldObject;
            } else {
                Object targetFieldObject = getTargetObject(targetObject, targetField, sourceFieldObject, clone);
                fieldValue = clone(sourceFieldObject, targetFieldObject, clone);
            }

            checkType(fieldValue, targetField, targetFieldType);
            Invoker.setFieldValue(targetField, fieldValue, targetObject, fieldAccessMode == FieldAccessMode.METHOD);
            callbackHandler.fieldCopied(sourceField, targetField, sourceObject, targetObject, sourceFieldObject, fieldValue);
            log.debug("successfully copied the field '" + sourceField.getName() + "'");
        }
    }

    /**
     * Returns the target object for the given case. This is not always a new instance. For example, if the fieldType is a collection or map, then the
     * target object is not a new instance but the target collection object. This method will also check the cache and throw an exception, if no
     * corresponding clone can be found for the given source object and the source object is defined to be contained in the cache. It takes care of the
     * "ensureCached" configuration.
     * 
     * @param targetField
     *            the field that will contain the target object.
     * @param sourceFieldObject
     *            the object that was extracted from the field.
     * @param clone
     *            true if a new instance should be created in case the requested object can't be found in the cache otherwise
     * @return the target object
     * @throws InvokerException
     *             When no corresponding clone could be found for the objecrt that was stored in the field and the field is defined to be contained in
     *             the cache
     */
    private Object getTargetObject(Object targetObject, Field targetField, Object sourceFieldObject, boolean clone)
            throws InvokerException {
        Class<?> fieldType = targetField.getType();
        if (Collection.class.isAssignableFrom(fieldType) || Map.class.isAssignableFrom(fieldType)) {
            Object targetContainer = Invoker.getFieldValue(targetField, targetObject, null, fieldAccessMode == FieldAccessMode.METHOD);
            if (targetContainer == null) {
                throw new InvokerException("The field '" + targetField.getName() + "' of the Class '" +
                                           targetObject.getClass().getSimpleName() +
                                           "' is not initialized! Every container object must be initialized in the constructor!");
            } else {
                if (targetContainer instanceof Collection<?>) {
                    ((Collection<?>) targetContainer).clear();
                } else if (targetContainer instanceof Map<?, ?>) {
                    ((Map<?, ?>) targetContainer).clear();
                }
                return targetContainer;
            }
        } else {
            checkCache(sourceFieldObject);
            return clone ? createCopy(sourceFieldObject) : null;
        }
    }

    /**
     * checks if the given object exists in the cache. Will throw an {@link InvokerException} if the object's class is defined to be contained in the
     * cache and the given object does not exist in the cache map.
     * 
     * @param object
     *            the object to check
     * @throws InvokerException
     *             Will throw an {@link InvokerException} if the object's class is defined to be contained in the cache and the given object does not
     *             exist in the cache map.
     */
    private void checkCache(Object object)
            throws InvokerException {
        if (ensureCached.contains(object.getClass())) {
            throw new InvokerException("Object '" + object + "' of type '" + ((object != null) ? object.getClass().getSimpleName() : null) +
                                       "' was not found in cache!");
        }
    }

    /**
     * checks if the type of the given object matches the field type
     * 
     * @param object
     *            the object to check
     * @param targetField
     *            the field that contains the object
     * @param targetFieldType
     *            the type of the field
     * @throws InvokerException
     *             if the wrapper class of the given fieldType is not assignable from the object's class
     */
    private void checkType(Object object, Field targetField, Class<?> targetFieldType)
            throws InvokerException {
        if (object != null && !Invoker.getWrapperClass(targetFieldType).isInstance(object)) {
            throw new InvokerException("Invalid type (" + object.getClass().getSimpleName() + ") for field '" + targetField.getDeclaringClass().getSimpleName() + "." + targetField.getName() +
                                       "'!");
        }
    }

    /**
     * Returns the reference to an key-object for a given value object in the cache
     * 
     * @param value
     *            object to find
     * @return the key-object of the cache
     */
    private Object getKeyForValue(Object value) {
        for (Map.Entry<Object, Object> e : cache.entrySet()) {
            if (e.getValue().equals(value)) {
                return e.getKey();
            }
        }
        return null;
    }

    /**
     * Creates a copy of the given object with the help of the callback handler. The cache will be used
     */
    private Object createCopy(Object object)
            throws InvokerException {
        try {
            if (!callbackHandler.deepCopy(object)) {
                return null;
            } else {
                final Class<?> targetClass = getTargetClass(object);
                log.debug("Instantiating the class '" + targetClass.getSimpleName() + "' ...");
                Object newInstance = null;
                newInstance = targetClass.newInstance();
                if (!createdInstances.add(newInstance)) {
                    throw new InvokerException("Failed to create a new instance for the object '" + object + "': This object is a clone that was created by this copier instance before!");
                }
                if (callbackHandler.cache(targetClass) && !Collection.class.isAssignableFrom(targetClass)) {
                    Object newKey = object;
                    if (cache.containsValue(object)) {
                        newKey = getKeyForValue(object);
                    }
                    cache.put(newKey, newInstance);
                    cache.put(object, newInstance);
                }
                return newInstance;
            }
        } catch (InstantiationException e) {
            throw new InvokerException(e);
        } catch (IllegalAccessException e) {
            throw new InvokerException(e);
        }
    }

    /**
     * This final operation will iterate through the cache map and "fixes" the relationship of the clones to make sure that the relationship of the clone
     * graph is identical to the relationship of the original source graph. This method will also give the callback handler the possibility to perform
     * some operations on the cloned instance via invoking the {@link DeepCopyCallbackHandler#finish(Object)} method for each cloned instance.
     */
    public void finish()
            throws InvokerException {
        callbackHandler.preFinish();

        finishedObjects = new HashSet<Object>();

        for (Object obj : cache.values()) {
            fixRelationship(obj);
        }
        callbackHandler.postFinish();
    }

    /**
     * fixes the relationship for the given object
     * 
     * @param obj
     *            object to the fix the relationship
     * @throws InvokerException
     *             . Maybe the callbackHandler may throw a {@link InvokerException}
     */
    private void fixRelationship(Object obj)
            throws InvokerException {
        if (obj == null || finishedObjects.contains(obj)) {
            return;
        }

        if (obj instanceof Collection<?>) {
            for (Object o : ((Collection<?>) obj)) {
                fixRelationship(o);
            }
        } else {
            finishedObjects.add(obj);
            for (Field field : Invoker.getAllFields(obj.getClass(), fieldFilter)) {
                Object value = Invoker.getFieldValue(field, obj, null, fieldAccessMode == FieldAccessMode.METHOD);
                if (value != null && !finishedObjects.contains(value)) {
                    fixRelationship0(field, obj, value);
                    callbackHandler.finish(value);
                }
            }
            callbackHandler.finish(obj);
        }
    }

    /**
     * the internal method to fix relationship: takes care of collections and maps. If it is not an object that must be fixed, then nothing is done.
     * 
     * @param field
     *            the field that contains the object to fix
     * @param obj
     *            the object owning the field
     * @param value
     *            the (original) value field object
     * @throws InvokerException
     *             . Maybe the callbackHandler may throw a {@link InvokerException}
     */
    @SuppressWarnings("unchecked")
    private void fixRelationship0(Field field, Object obj, Object value)
            throws InvokerException {

        if (value instanceof Collection<?>) {
            Collection<Object> collection = (Collection<Object>) value;
            // we have to fix this case because of possible non-natural references that would cause
            // ConcurrentModificationExceptions
            List<Object> objToFix = new ArrayList<Object>();
            Iterator<Object> it = collection.iterator();
            while (it.hasNext()) {
                Object cur = it.next();
                if (!cache.containsKey(cur)) {
                    continue;
                }
                objToFix.add(cur);
                it.remove();
            }
            for (Object o : objToFix) {
                Object newValue = cache.get(o);
                log.debug("fixed relationship of field '" + field.getDeclaringClass().getSimpleName() + "." + field.getName() + "'. Old value: " + o +
                          ", new value: " + newValue);
                collection.add(newValue);
            }
        } else if (value instanceof Map<?, ?>) {
            Map<Object, Object> map = (Map<Object, Object>) value;
            // we have to do this case because of possible non-natural references that would cause
            // ConcurrentModificationExceptions
            Map<Object, Object> entriesToFix = new HashMap<Object, Object>();
            Iterator<Map.Entry<Object, Object>> it = map.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Object, Object> entry = it.next();
                Object k = entry.getKey();
                Object v = entry.getValue();
                Object newVal = cache.containsKey(v) ? cache.get(v) : v; // always fix the value
                if (cache.containsKey(k)) {
                    entriesToFix.put(cache.get(k), newVal);
                    it.remove();
                } else {
                    entry.setValue(newVal);
                }
            }

            for (Map.Entry<Object, Object> entry : entriesToFix.entrySet()) {
                map.put(entry.getKey(), entry.getValue());
            }

            // after removing all the elements from the map we need to traverse the map again to fix the keys of the input
            // objects that can be contained by the map
            for (Map.Entry<Object, Object> entry : map.entrySet()) {
                Object k = entry.getKey();
                Object v = entry.getValue();
                fixRelationship(k);
                fixRelationship(v);
            }
        } else if (cache.containsKey(value)) {
            Object newValue = cache.get(value);
            checkType(newValue, field, field.getType());
            Invoker.setFieldValue(field, newValue, obj, fieldAccessMode == FieldAccessMode.METHOD);
            log.debug("fixed relationship of field '" + field.getDeclaringClass().getSimpleName() + "." + field.getName() + "'. Old value: " + value +
                      ", new value: " + newValue);
        }
    }

    /**
     * Adds a mapping to be used for the deep copy
     * 
     * @param source
     *            source class
     * @param target
     *            target class
     */
    public void addTargetClassMapping(Class<?> source, Class<?> target) {
        targetClassMap.put(source, target);
    }

    public void ensureCached(Class<?>... clazzes) {
        for (Class<?> c : clazzes) {
            ensureCached.add(c);
        }
    }

    /**
     * Returns the target class of the given object or the object's class, if the object != null ("getTargetClass(object.getClass())"), otherwise null
     * 
     * @param object
     *            object
     * @return targetclass or object class or null
     */
    private Class<?> getTargetClass(Object object) {
        if (object == null) {
            return null;
        }
        return getTargetClass(object.getClass());
    }

    /**
     * Returns the target class of the given class (source)
     * 
     * @param source
     *            object type
     * @return targetclass or object class
     */
    private Class<?> getTargetClass(Class<?> source) {
        return targetClassMap.containsKey(source) ? targetClassMap.get(source) : source;
    }

    /**
     * adds the field to the fieldsToSkip set. Fields that are added here won't be copied!
     * 
     * @param clazz
     *            Class
     * @param fieldName
     *            Fieldname
     * @throws InvokerException
     *             if the field can't be resolved
     */
    public void skipField(Class<?> clazz, String fieldName)
            throws InvokerException {
        fieldsToSkip.add(Invoker.getField(clazz, fieldName));
    }

    /**
     * adds the field to the fieldsToSkip set. Fields that are added here won't be copied!
     * 
     * @param field
     *            Field
     */
    public void skipField(Field field) {
        fieldsToSkip.add(field);
    }

    /**
     * (This is just a getter not a setter)
     * 
     * @return the mapping map defining which source class is mapped to which target class.
     */
    public Map<Class<?>, Class<?>> getTargetClassMap() {
        return targetClassMap;
    }

    /**
     * Puts the two given objects into the cache. Should be called before the finish-method is called. This is important if the source objects have
     * references to the objects that are put into the cache via this method
     * 
     * @param oldObj
     *            original object (it must be the object that exists in the original graph)
     * @param newObj
     *            clone object
     * @throws InvokerException
     *             if one of the given parameters is null!
     */
    public void putInCache(Object oldObj, Object newObj)
            throws InvokerException {
        if (oldObj == null) {
            throw new InvokerException("Failed to put object in cache: the key is null (value = '" + newObj + "')!");
        }
        if (newObj == null) {
            throw new InvokerException("Failed to put object in cache: the value is null (key = '" + oldObj + "')!");
        }
        cache.put(oldObj, newObj);
    }

    /**
     * Puts all the objects that exist in the given map in the cache.
     * 
     * @param objectMap
     *            the object-map
     */
    public void putInCache(Map<?, ?> objectMap)
            throws InvokerException {
        for (Map.Entry<?, ?> entry : objectMap.entrySet()) {
            putInCache(entry.getKey(), entry.getValue());
        }
    }

    /**
     * @return the cache that contains (original object) <-> (copy object) information
     */
    public Map<Object, Object> getCache() {
        return getCache(null);
    }

    /**
     * Returns the cache map (containing mappings of the kind (original) <-> (copy)) containing only object of the given type. In order to retrieve all
     * objects use getCache()!!!
     * 
     * @param <T>
     *            the type of the clones
     * @param filter
     *            The class/interface that should define the class of the objects
     * @return the cache map containing only the objects of the kind (original) <-> (copy) that are filtered according to the given interface/class
     */
    @SuppressWarnings("unchecked")
    public <T> Map<T, Object> getCache(final Class<T> filter) {
        if (filter == null) {
            return (Map<T, Object>) cache;
        } else {
            Map<T, Object> map = new HashMap<T, Object>();
            for (Map.Entry<Object, Object> entry : cache.entrySet()) {
                if (filter.isInstance(entry.getKey())) {
                    map.put((T) entry.getKey(), entry.getValue());
                }
            }
            return map;
        }
    }

    /**
     * Returns the object that is stored in the cache for a given key (only if the given key exists in the cache)
     * 
     * @param key
     *            the key
     * @return the cached object for a given key (if the given key exists) or null
     */
    public Object getFromCache(Object key) {
        return cache.get(key);
    }

    /**
     * @param key
     *            the key
     * @return true if the key exists in the cache
     */
    public boolean cacheContainsKey(Object key) {
        return cache.containsKey(key);
    }

    /**
     * @param value
     *            the value to search for
     * @return if the given value exists in the cache
     */
    public boolean cacheContainsValue(Object value) {
        return cache.containsValue(value);
    }

    /**
     * @return the callbackHandler
     */
    public DeepCopyCallbackHandler getCallbackHandler() {
        return callbackHandler;
    }

}
