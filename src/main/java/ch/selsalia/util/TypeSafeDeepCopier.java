/*
 * Wraps an ExtendedDeepCopier built from the given callback handler and field access mode,
 * forwards every call to it and casts results back to the caller's static type. All copying state,
 * including the cache, lives in the wrapped copier.
 */
package ch.selsalia.util;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TypeSafeDeepCopier {

	/**
	 * Created once in the constructor, so every call on this instance shares one copier.
	 */
	private final ExtendedDeepCopier proxy;

	public TypeSafeDeepCopier(DeepCopyCallbackHandler callbackHandler, FieldAccessMode fieldAccessMode) {
		this.proxy = new ExtendedDeepCopier(callbackHandler, fieldAccessMode);
	}

	public <T> List<T> clone(List<T> list) throws InvokerException {
		// Only the List interface is checked at runtime; the element type is erased and unchecked.
		return (List<T>) proxy.clone(list);
	}

	public <T> Set<T> clone(Set<T> set) throws InvokerException {
		return (Set<T>) proxy.clone(set);
	}

	public <T> Collection<T> clone(Collection<T> collection) throws InvokerException {
		return (Collection<T>) proxy.clone(collection);
	}

	public <K, V> Map<K, V> clone(Map<K, V> map) throws InvokerException {
		return (Map<K, V>) proxy.clone(map);
	}

	/**
	 * Overload resolution picks the most specific match, so an ArrayList argument goes to
	 * clone(List) and only non-collection, non-map static types land here.
	 */
	public <T> T clone(T obj) throws InvokerException {
		return (T) proxy.clone(obj);
	}

	public <T> void cloneField(T sourceObject, Field sourceField, T targetObject) throws InvokerException {
		proxy.cloneField(sourceObject, sourceField, targetObject);
	}

	public void finish() throws InvokerException {
		proxy.finish();
	}

	public void skipField(Class<?> clazz, String fieldName) throws InvokerException {
		proxy.skipField(clazz, fieldName);
	}

	public void skipField(Field field) {
		proxy.skipField(field);
	}

	public <T> void putInCache(T oldObj, T newObj) throws InvokerException {
		proxy.putInCache(oldObj, newObj);
	}

	public <T> void putInCache(Map<T, T> objectMap) throws InvokerException {
		proxy.putInCache(objectMap);
	}

	public <T> Map<T, T> getCache(Class<T> filter) {
		return (Map<T, T>) proxy.getCache(filter);
	}

	public <T> T getFromCache(T key) {
		return (T) proxy.getFromCache(key);
	}

	public boolean cacheContainsKey(Object key) {
		return proxy.cacheContainsKey(key);
	}

	public boolean cacheContainsValue(Object value) {
		return proxy.cacheContainsValue(value);
	}

	public DeepCopyCallbackHandler getCallbackHandler() {
		return proxy.getCallbackHandler();
	}
}
