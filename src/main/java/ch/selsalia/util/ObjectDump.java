package ch.selsalia.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Object dump creates a dump string of an {@link Object}.
 */
public class ObjectDump {

    /**
     * Initialize the logger.
     */
    static final Logger log = LoggerFactory.getLogger(ObjectDump.class);


    private final Object object;
    private final FieldFilter fieldFilter;
    private final ClassFilter classFilter;

    private final StringBuilder str;
    private Step currentStep;

    private static final String NEW_LINE = System.getProperty("line.separator");
    private static final String SKIPPED = "... skipped";

    private final Set<Object> cache;

    /**
     * @param object the object
     * @param pkgPrefix the package prefix
     * @throws InvokerException
     */
    public ObjectDump(Object object, final String pkgPrefix) throws InvokerException {
        // Default filters dump only instance fields. They recurse only into classes whose name
        // starts with pkgPrefix, and enums are excluded so constants print via toString.
        this(object, new FieldFilter() {
            @Override
            public boolean isFieldValid(Field field) {
                return !Modifier.isStatic(field.getModifiers());
            }
        }, new ClassFilter() {
            @Override
            public boolean isClassValid(Class<?> clazz) {
                return clazz.getName().startsWith(pkgPrefix) &&
                        !Enum.class.isAssignableFrom(clazz);
            }
        });
    }

    /**
     * @param object the object to dump
     * @param fieldFilter the field filter
     * @param recursionFilter the filter
     * @throws InvokerException if something went wrong
     */
    public ObjectDump(Object object, FieldFilter fieldFilter, ClassFilter recursionFilter) throws InvokerException {
        this.object = object;
        this.fieldFilter = fieldFilter;
        this.classFilter = recursionFilter;
        this.str = new StringBuilder();
        // Identity-based, so distinct objects that are equal by equals() are still dumped
        // separately. An instance seen twice prints "... skipped", which also stops cycles.
        this.cache = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
        // The dump is built eagerly here; toString only returns the finished text.
        createDump();
    }

    private void createDump() throws InvokerException {
        // The root step has no parent, so the top-level line gets no tree prefix.
        currentStep = new Step(null);
        processObject(null, this.object, true);
    }

    /**
     * @param field the field
     * @param obj the object to process
     * @throws InvokerException if something went wrong
     */
    private void processObject(Field field, Object obj, boolean isLast) throws InvokerException {
        String name = field == null ? null : field.getName();
        log.trace("process field '{}.{}')", obj == null ? null : obj.getClass().getSimpleName(), name);

        appendLine(name, obj != null ? obj.toString() : null, isLast);
        currentStep = new Step(currentStep);

        if (obj instanceof Collection)
            processCollection((Collection<?>) obj);
        else if (obj instanceof Map)
            processMap((Map<?, ?>) obj);
        else
            processSimpleObject(obj);


        currentStep = currentStep.getParentStep();
    }

    /**
     * @param obj
     * @throws InvokerException
     */
    private void processSimpleObject(Object obj) throws InvokerException {
        if (obj == null)
            return;
        // Only plain objects are registered; collections and maps are walked every time they are
        // reached.
        if (!cache.add(obj)) {
            appendLine(null, SKIPPED, true);
            return;
        }
        List<Field> fields = Invoker.getAllFields(obj.getClass(), fieldFilter);
        processFields(obj, fields);
    }

    /**
     * @param obj the Collection
     * @throws InvokerException
     */
    private void processCollection(Collection<?> obj) throws InvokerException {

        List<Object> objs2process = new ArrayList<Object>();

        // Nulls and elements rejected by classFilter are dropped entirely, not printed. Filtering
        // first makes size the count of printed entries, so the "`-- " connector lands on the real
        // last one, e.g. [a, null, b] gives 2 entries with b last.
        for (Object o: obj)
            if (o != null && classFilter.isClassValid(o.getClass()))
                objs2process.add(o);

        int size = objs2process.size();
        // An empty or fully filtered collection adds nothing below its own line.
        if (size == 0)
            return;
        int i = 0;
        for (Object o: objs2process)
            if (o != null)
                processObject(null, o, ++i == size);

    }

    /**
     * @param obj the Map
     * @throws InvokerException
     */
    private void processMap(Map<?, ?> obj) throws InvokerException {
        // Map keys are never dumped, only the values.
        processCollection(obj.values());
    }

    /**
     * @param obj the object containing the fields
     * @param fields the fields to process
     * @throws InvokerException if something went wrong
     */
    private void processFields(Object obj, List<Field> fields) throws InvokerException {
        // Counts down so only the final field gets isLast: with 3 fields the flags are false,
        // false, true.
        int remaining = fields.size();
        for (Field field : fields) {
            processField(obj, field, --remaining == 0);
        }
    }

    /**
     * @param obj the object the field belongs to
     * @param field the field to process
     * @throws InvokerException if something went wrong
     */
    private void processField(Object obj, Field field, boolean isLast) throws InvokerException {
        Object value;
        try {
            // If the first read fails it is retried with the last argument false; a second failure
            // propagates.
            value = Invoker.getFieldValue(field, obj, null, true);
        } catch (InvokerException e) {
            value = Invoker.getFieldValue(field, obj, null, false);
        }

        // && binds tighter than ||: a value is printed inline when it is null, or when the filter
        // rejects it and it is neither Collection nor Map. Collections and maps are always
        // expanded.
        if (value == null || !classFilter.isClassValid(value.getClass()) &&  !(value instanceof Collection) && !(value instanceof Map)) {
            String name = field.getName();
            appendLine(name, value == null ? null : value.toString(), isLast);

        } else {
            processObject(field, value, isLast);
        }
    }

    /**
     * Every line starts with the separator, so the output begins with a line break.
     */
    private void appendLine(String fieldName, String value, boolean lastEntry) {
        str.append(NEW_LINE);
        currentStep.append(str, lastEntry);
        if (fieldName != null)
            str.append(fieldName).append(" = ");
        str.append(value);
    }

    @Override
    public String toString() {
        return str.toString();
    }

    /**
     * One indentation level of the tree; the chain of parents yields the full line prefix.
     */
    private class Step {

        private final Step parentStep;

        /** Whether the last entry of this step was appended or not */
        private boolean finished = false;

        private static final String CHILD = "|-- ";
        private static final String LAST_CHILD = "`-- ";

        private static final String INDIRECT_CHILD = "|   ";
        private static final String EMPTY = "    ";

        Step(Step parentStep) {
            this.parentStep = parentStep;
        }

        /**
         * Writes the ancestor columns. A level draws "|   " while it still has entries to come and
         * four spaces once its last entry is written.
         */
        private StringBuilder append0(StringBuilder str) {
            if (parentStep != null) {
                parentStep.append0(str);
                str.append(finished ? EMPTY : INDIRECT_CHILD);
            }
            return str;
        }


        /**
         * Records whether this is the level's last entry so deeper lines stop drawing its vertical
         * bar.
         */
        StringBuilder append(StringBuilder str, boolean isLastEntry) {
            if (parentStep != null) {
                parentStep.append0(str);
                str.append(isLastEntry ? LAST_CHILD : CHILD);
                this.finished = isLastEntry;
            }
            return str;
        }

        public Step getParentStep() {
            return parentStep;
        }

    }

}
