/*
 * Walks an object graph depth-first by reflection and hands each distinct reachable plain object
 * to subclass callbacks. traverse resets an identity-based visited set and starts at the root.
 * traverseObject then dispatches each value to collection, map or plain-object handling, wrapping
 * it in a Step linked to its parent so depth and a path name can be derived. Plain objects are
 * vetted by recurse, recorded once and reported, and then their filtered fields are read through
 * Invoker and fed back into traverseObject. Collections and maps are not reported themselves; only
 * their elements, keys and values are.
 */
package ch.selsalia.util;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

public abstract class DeepObjectTraverser
{
    private final FieldFilter fieldFilter;
    private final FieldAccessMode fieldAccessMode;
    private final int maxDepth;
    /**
     * Replaced at the start of every traverse call, so one instance should run one traversal at a
     * time.
     */
    private Set<Object> processedObjects;
    
    public DeepObjectTraverser(FieldFilter fieldFilter, FieldAccessMode fieldAccessMode, int maxDepth)
    {
        this.fieldFilter = fieldFilter;
        this.fieldAccessMode = fieldAccessMode;
        this.maxDepth = maxDepth;
    }
    
    protected abstract boolean recurse(Field field, Object object);
    
    protected abstract void traverseFieldCallback(Field field);
    
    protected abstract void traverseObjectCallback(Step<?> step);
    
    public void traverse(Object object) throws InvokerException
    {
        if(object == null)
        {
            return;
        }
        
        // An identity map compares with ==, so distinct objects that are equal by equals() are
        // each traversed, and hashCode is never called on visited objects.
        this.processedObjects = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());

        traverseObject(null, null, object, null, StepType.SIMPLE);
    }
    
    private void traverseObject(Step<?> parent, Field field, Object obj, Integer index, StepType stepType) throws InvokerException
    {
        // The root has no parent and is always processed; a value is skipped once its parent's
        // level plus one reaches maxDepth. With maxDepth 2, the root (level 0) and its field
        // values (level 1) are traversed, but their field values (1+1=2) are not. A collection or
        // map step counts as a level of its own.
        if(parent != null && parent.getLevel() + 1 >= this.maxDepth)
        {
            return;
        }
        
        // A null value becomes Object here, so it falls through to traverseSimpleObject, which
        // returns at once.
        Class<?> type = obj == null ? Object.class : obj.getClass();
        if(Collection.class.isAssignableFrom(type))
        {
            traverseCollection(new Step<Collection<?>>((Collection<?>)obj, field, parent, index, stepType));
        }
        else
        {
            if(Map.class.isAssignableFrom(type))
            {
                traverseMap(new Step<Map<?,?>>((Map<?,?>)obj, field, parent, index, stepType));
            }
            else
            {
                traverseSimpleObject(new Step<Object>(obj, field, parent, index, stepType));
            }
        }        
    }

    private void traverseSimpleObject(Step<?> step) throws InvokerException
    {
        Object obj = step.getObject();
        if(obj == null)
        {
            return;
        }
        
        Field field = step.getField();
        if(field != null)
        {
            // Only values reached through a field are offered to recurse, so the root is never
            // vetoed. Elements, keys and values carry their container's field, so recurse sees
            // that field for them too.
            if(!recurse(field, obj))
            {
                return;
            }
        }
        
        // each object is visited only once, which also guards against cycles
        if(!this.processedObjects.add(obj))
        {
            return;
        }
        
        // The callback runs before the fields are walked, so objects are reported in pre-order.
        traverseObjectCallback(step);
        traverseFields(step);        
    }
    
    private void traverseFields(Step<?> step) throws InvokerException
    {
        Object obj = step.getObject();
        assert obj != null;

        boolean useGetter = this.fieldAccessMode.equals(FieldAccessMode.METHOD);
        for(Field field : Invoker.getAllFields(obj.getClass(), this.fieldFilter))
        {
            Object value = Invoker.getFieldValue(field, obj, null, useGetter); 

            // Fires for every filtered field, even when its value is null or is later skipped for
            // depth, by recurse or as already visited.
            traverseFieldCallback(field);            
            traverseObject(step, field, value, null, StepType.SIMPLE);
        }
    }
    
    private void traverseCollection(Step<Collection<?>> step) throws InvokerException
    {
        Collection<?> collection = step.getObject();
        if(collection == null)
        {
            return;
        }
        Field field = step.getField();
        // Indices follow the collection's iteration order.
        int i = 0;
        for(Object o : collection)
        {
            traverseObject(step, field, o, i++, StepType.COLLECTION_VALUE);
        }
    }
    
    private void traverseMap(Step<Map<?, ?>> step) throws InvokerException
    {
        Map<?, ?> map = step.getObject();
        if(map == null)
        {
            return;
        }
        Field field = step.getField();
        int i = 0;
        for(Map.Entry<?,?> entry : map.entrySet())
        {
            // The key and value of one entry share the same index, for example 1 for the second
            // entry; the StepType tells them apart.
            traverseObject(step, field, entry.getKey(), i, StepType.MAP_KEY);
            traverseObject(step, field, entry.getValue(), i, StepType.MAP_VALUE);
            i++;
        }
    }

    protected static enum StepType
    {
        SIMPLE,
        COLLECTION_VALUE,
        MAP_KEY,
        MAP_VALUE
    }
    
    protected class Step<T>
    {

        private final Step<?> parent;
        private final T object;
        private final Field field;
        private final Integer index;
        private final StepType type;

        private Step(T object, Field field, Step<?> parent, Integer index, StepType type)
        {
            this.object = object;
            this.field = field;
            this.parent = parent;
            this.index = index;
            this.type = type;
        }
        
        public Step<?> getParent()
        {
            return this.parent;
        }

        public T getObject()
        {
            return this.object;
        }
        
        public Field getField()
        {
            return this.field;
        }
        
        public int getLevel()
        {
            // Walks the parent chain on each call, so the depth check costs time proportional to
            // the depth.
            Step<?> s = this.parent;
            int level = 0;
            while(s != null)
            {
                level++;
                s = s.getParent();
            }
            return level;
        }
        
        protected StringBuilder getHierarchicalFieldname(StringBuilder str)
        {
            // A root path starts with the simple class name, or with "null" when the root object
            // is null.
            if(this.parent == null)
            {
                str.append(this.object == null ? null : this.object.getClass().getSimpleName());
            }
            else
            {
                this.parent.getHierarchicalFieldname(str);
                assert this.field != null;
                
                // For a list field `lines` reached as root→address→lines, the list step adds
                // ".lines" and its third element adds "[2]", giving "Person.address.lines[2]".
                if(this.index == null)
                {
                    str.append(".").append(this.field.getName());
                }
                else
                {
                    assert this.field.getName().equals(this.parent.getField().getName());
                    str.append("[").append(this.index).append("]");
                }
            }
            
            return str;
        }
        
        @Override
        public String toString()
        {
            String fieldname = getHierarchicalFieldname(new StringBuilder()).toString();
            return fieldname +": "+ this.object;
        }
        public Integer getIndex()
        {
            return this.index;
        }

        public StepType getType()
        {
            return this.type;
        }
    }
}
