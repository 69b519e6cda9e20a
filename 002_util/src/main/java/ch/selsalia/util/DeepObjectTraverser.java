package ch.selsalia.util;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * the deep object traverser traverses all reachable objects including all collections
 */
public abstract class DeepObjectTraverser {

    private final FieldFilter fieldFilter;

    private final FieldAccessMode fieldAccessMode;

    private final int maxDepth;

    private Set<Object> processedObjects;

    public DeepObjectTraverser(final FieldFilter fieldFilter, final FieldAccessMode fieldAccessMode, final int maxDepth) {
        this.fieldFilter = fieldFilter;
        this.fieldAccessMode = fieldAccessMode;
        this.maxDepth = maxDepth;
    }

    protected abstract boolean recurse(final Field field, final Object obj);

    protected abstract void traverseFieldCallback(final Field field);

    protected abstract void traverseObjectCallback(final Step<?> step);

    /**
     * traverses specified object and gives callback to inspect it
     *
     * @throws InvokerException
     */
    public void traverse(final Object obj) throws InvokerException {
        if (obj == null) {
            return;
        }
        this.processedObjects = new HashSet<Object>();
        traverseObject(null, null, obj, null, StepType.SIMPLE);
    }

    private void traverseObject(final Step<?> parent, final Field field, final Object obj, final Integer index, final StepType stepType) throws InvokerException {
        if (parent != null && parent.getLevel() + 1 >= maxDepth) {
            return;
        }

        Class<?> type = (obj == null) ? Object.class
                : obj.getClass();
        if (Collection.class.isAssignableFrom(type)) {
            traverseCollection(new Step<Collection<?>>((Collection<?>) obj, field, parent, index, stepType));
        } else if (Map.class.isAssignableFrom(type)) {
            traverseMap(new Step<Map<?, ?>>((Map<?, ?>) obj, field, parent, index, stepType));
        } else {
            traverseSimpleObject(new Step<Object>(obj, field, parent, index, stepType));
        }
    }

    private void traverseSimpleObject(final Step<?> step) throws InvokerException {
        Object obj = step.getObject();
        if (obj == null) {
            return;
        }

        Field field = step.getField();
        if (field != null && !recurse(field, obj)) {
            return;
        }

        // to avoid infinite recursion
        if (!processedObjects.add(obj)) {
            return;
        }

        traverseObjectCallback(step);
        traverseFields(step);
    }

    private void traverseFields(final Step<?> step) throws InvokerException {
        Object obj = step.getObject();
        assert obj != null;
        boolean useGetter = fieldAccessMode.equals(FieldAccessMode.METHOD);
        for (Field field : Invoker.getAllFields(obj.getClass(), fieldFilter)) {
            Object value = Invoker.getFieldValue(field, obj, null, useGetter);
            traverseFieldCallback(field);
            traverseObject(step, field, value, null, StepType.SIMPLE);
        }
    }

    private void traverseCollection(final Step<Collection<?>> step) throws InvokerException {
        Collection<?> collection = step.getObject();
        if (collection == null) {
            return;
        }

        Field field = step.getField();
        int i=0;
        for (Object obj : collection) {
            traverseObject(step, field, obj, i++, StepType.COLLECTION_VALUE);
        }
    }

    private void traverseMap(final Step<Map<?, ?>> step) throws InvokerException {
        Map<?, ?> map = step.getObject();
        if (map == null) {
            return;
        }

        Field field = step.getField();
        int i = 0;
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            traverseObject(step, field, entry, i, StepType.MAP_KEY);
            traverseObject(step, field, entry, i, StepType.MAP_VALUE);
            i++;
        }
    }

    protected enum StepType {
        SIMPLE,
        COLLECTION_VALUE,
        MAP_KEY,
        MAP_VALUE
    }

    protected class Step<T> {

        // could be null (root node)
        private final Step<?> parent;

        private final T object;

        // could be null (root node)
        private final Field field;

        // is not null for elements of a collection or map
        private final Integer index;

        private final StepType type;

        private Step(final T object, Field field, final Step<?> parent, final Integer index, final StepType type) {
            this.object = object;
            this.field = field;
            this.parent = parent;
            this.index = index;
            this.type = type;
        }

        public Step<?> getParent() {
            return this.parent;
        }

        public T getObject() {
            return object;
        }

        public Field getField() {
            return field;
        }

        public int getLevel() {
            Step<?> current = this.parent;
            int level = 0;
            while (current != null) {
                level++;
                current = current.getParent();
            }
            return level;
        }

        protected StringBuilder getHierarchicalFieldname(StringBuilder builder) {
            if (this.parent == null) {
                builder.append((this.object == null) ? null
                        : this.object.getClass().getSimpleName());
            } else {
                this.parent.getHierarchicalFieldname(builder);
                assert this.field != null;
                if (index == null) {
                    builder.append(".")
                            .append(this.field.getName());
                } else {
                    assert this.field.getName().equals(parent.getField().getName());
                    builder.append("[")
                            .append(index)
                            .append("]");
                }
            }
            return builder;
        }

        @Override
        public String toString() {
            String fieldname = getHierarchicalFieldname(new StringBuilder()).toString();
            return fieldname + ": " + object;
        }

        public Integer getIndex() {
            return index;
        }

        public StepType getType() {
            return type;
        }
    }
}
