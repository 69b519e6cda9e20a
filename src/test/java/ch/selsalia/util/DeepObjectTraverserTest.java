/*
 * Checks that a DeepObjectTraverser subclass visits each object of a Bean graph once. Each step is
 * recorded with its dotted field path, step type and object. The checks also cover descending into
 * list elements and map keys and values, and stopping at the depth limit.
 */
package ch.selsalia.util;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

class DeepObjectTraverserTest {

    /** The caller's traverser: walks the fields of beans and records each step */
    static class Recorder extends DeepObjectTraverser {
        final List<String> steps = new ArrayList<String>();
        final List<Object> objects = new ArrayList<Object>();

        Recorder(int maxDepth) {
            // Only fields declared by Bean are followed; maxDepth comes from the caller.
            super(field -> field.getDeclaringClass() == Bean.class, FieldAccessMode.FIELD, maxDepth);
        }

        protected boolean recurse(Field field, Object object) {
            return true;
        }

        protected void traverseFieldCallback(Field field) {
        }

        protected void traverseObjectCallback(Step<?> step) {
            steps.add(step.getHierarchicalFieldname(new StringBuilder()) + " " + step.getType() + " " + step.getObject());
            objects.add(step.getObject());
        }
    }

    @Test
    void walksAGraph() throws Exception {
        Bean root = Bean.graph();
        // The graph is reshaped so that the list, the map and the child chain each hold a distinct
        // Bean, with two more levels below kid.
        root.children.set(0, new Bean("other"));
        root.byName.put("k", new Bean("mapped"));
        root.child.child = new Bean("grandchild");
        root.child.child.child = new Bean("too deep");

        Recorder recorder = new Recorder(3);
        recorder.traverse(root);

        assertTrue(recorder.steps.containsAll(List.of("Bean SIMPLE Bean root", "Bean.name SIMPLE root",
                "Bean.child SIMPLE Bean kid",
                "Bean.child.child SIMPLE Bean grandchild", "Bean.children[0] COLLECTION_VALUE Bean other",
                "Bean.byName[0] MAP_KEY k", "Bean.byName[0] MAP_VALUE Bean mapped")), recorder.steps.toString());
        // root appears once although kid.parent points back to it. With maxDepth 3, grandchild is
        // still reached as an object, but neither its name string nor the Bean below it.
        assertEquals(1, Collections.frequency(recorder.objects, root));
        assertFalse(recorder.objects.contains(root.child.child.child));
        assertFalse(recorder.objects.contains("grandchild"));
    }
}
