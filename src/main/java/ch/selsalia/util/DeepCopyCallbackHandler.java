package ch.selsalia.util;

import java.lang.reflect.Field;

/**
 * Hooks for an ExtendedDeepCopier. init receives the copier. copyField and the two deepCopy
 * overloads decide what is copied and whether it is copied deeply. fieldCopied may replace or
 * subclass a value before it is stored in the target. The finish methods let the handler apply
 * results, and cache decides per type whether copies are cached. The deepCopy, fieldCopied and
 * finish methods may throw InvokerException.
 */
public interface DeepCopyCallbackHandler {

    /**
     * initializing the handler with a copier reference
     * 
     * @param target the copier instance for this handler
     */
    void init(ExtendedDeepCopier target);
    /**
     * checks whether the given field shall be copied
     * @param field to check
     * @return true if field shall be copied otherwise false
     */
    boolean copyField(Field field);
    /**
     * checks if the object is to be deep copied
     * @param obj to check
     * @return true if obj shall be deep copied
     * @throws InvokerException if the check runs into troubles
     */
    boolean deepCopy(Object obj) throws InvokerException;

    /**
     * checks if the given object is to be deep copied.
     * the check occurs in the field context
     * @param obj the value of the field
     * @param field to which obj belongs to
     * @return true if obj shall be deep copied
     * @throws InvokerException if the check runs into troubles
     */
    boolean deepCopy(Object obj, Field field) throws InvokerException;

    /**
     * callback for chance to manipulate the value before saving it in the target
     * (value can be sub classed by the callback!)
     * 
     * @param srcField to get the id from for target
     * @param targetField the field that saved the value
     * @throws InvokerException
     */
    void fieldCopied(Field srcField, Field targetField, Object src, Object dest, Object value, Object target) throws InvokerException;
    /**
     * can be used for update of multiple objects
     * 
     * @throws InvokerException
     */
    void preFinish() throws InvokerException;
    /**
     * callback that gives opportunity to apply the object in the target if needed
     * 
     * @param value to apply in target
     * @throws InvokerException
     */
    void finish(Object value) throws InvokerException;

    /**
     * can also be used for update of multiple objects
     * 
     * @throws InvokerException
     */
    void postFinish() throws InvokerException;
    /**
     * checks whether the given type shall be cached
     * @param type of the element to check
     * @return true if the type shall be cached
     */
    boolean cache(Class<?> type);

}
