package ch.selsalia.util;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

/**
 * Prints an object if it is a bean in a decent manner
 * 
 */
public class PrettyPrinter {

    /**
     * The constant LEAVES is a list of classes that need no deeper
     */
    private static final List LEAVES = Arrays.asList(new Class[]{Boolean.class, Character.class, Byte.class, Short.class, Integer.class, Long.class, Float.class, Double.class, Void.class, String.class});

    /**
     * Recursive method to loop through object hiearchy
     * 
     * @param o
     *            object
     * @return string
     */
    public static String toStringRecursive(Object o) {
        try {
            // Any exception anywhere in the walk, e.g. from setAccessible, replaces the whole
            // output with "Failure to Read".
            return toStringRecursive(o, "", Collections.newSetFromMap(new IdentityHashMap()), false);
        } catch (Exception e) {
            return "Failure to Read";
        }
    }

    /**
     * Recursive method to loop through object hiearchy
     */
    @SuppressWarnings("unchecked")
    private static String toStringRecursive(Object o, String offset, Set<Object> index, boolean parentArray) throws Exception {
        // Base case
        if (o == null) {
            return "null\n";
        }

        // Base case (no recursion needed)
        if (LEAVES.contains(o.getClass())) {
            // Only array elements carry their own offset; field lines already wrote it before the
            // name.
            if (parentArray) {
                return offset + o.toString() + "\n";
            }
            return o.toString() + "\n";
        }

        // Check if already resolved
        if (index.contains(o)) {
            if (parentArray) {
                return offset + "Backreference \n";
            }
            return "Backreference \n";
        }

        // Add this to the already resolved references
        index.add(o);

        StringBuilder sb = new StringBuilder();

        // Start output
        if (parentArray) {
            // Only fields declared on the runtime class are listed; inherited fields are not
            // shown.
            sb.append(offset + o.getClass().getSimpleName()).append(": [\n");
        } else {
            sb.append(o.getClass().getSimpleName()).append(": [\n");
        }

        // For all declared fields
        for (Field f : o.getClass().getDeclaredFields()) {
            // Escape static fields !!!!!!!
            if (!Modifier.isStatic(f.getModifiers())) {
                // Needed to read private fields.
                f.setAccessible(true);

                // Array elements print without the field name, each indented two more spaces. A
                // null array prints nothing, and primitive elements are boxed, so they hit the
                // leaf case.
                if (f.getType().isArray()) {
                    Object object = f.get(o);

                    for (int j = 0; object != null && j < Array.getLength(object); j++) {
                        sb.append(toStringRecursive(Array.get(object, j), offset + "  ", index, true));
                    }
                } else {
                    sb.append(offset + "  " + f.getName()).append(": ");
                    sb.append(toStringRecursive(f.get(o), offset + "  ", index, false));
                }
            }
        }
        sb.append(offset + "]\n");
        return sb.toString();
    }
}
