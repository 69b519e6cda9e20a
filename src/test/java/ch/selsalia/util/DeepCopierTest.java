/*
 * Exercises ExtendedDeepCopier and TypeSafeDeepCopier on the Bean graph. A copy keeps the graph's
 * shape: shared references and kid's back link to root point to the copied objects. Each copier
 * gets a handler that copies everything and records what fieldCopied and finish report. Further
 * cases cover skipped fields, class mappings, a cache filled beforehand, and a list whose entries
 * are fixed at finish().
 */
package ch.selsalia.util;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class DeepCopierTest {

    /** The caller's handler: copies everything and records what its callbacks see */
    static class Handler implements DeepCopyCallbackHandler {
        /**
         * Maps each target field's name to the last argument of fieldCopied; for the child field
         * the test expects that to be the copied kid.
         */
        final Map<String, Object> copied = new HashMap<String, Object>();
        /**
         * Collects every value finish reports; the copied root is expected among them after
         * copier.finish().
         */
        final List<Object> finished = new ArrayList<Object>();

        public void init(ExtendedDeepCopier target) {
        }

        public boolean copyField(Field field) {
            return true;
        }

        public boolean deepCopy(Object obj) {
            return true;
        }

        public boolean deepCopy(Object obj, Field field) {
            return true;
        }

        public void fieldCopied(Field srcField, Field targetField, Object src, Object dest, Object value, Object target) {
            copied.put(targetField.getName(), target);
        }

        public void preFinish() {
        }

        public void finish(Object value) {
            finished.add(value);
        }

        public void postFinish() {
        }

        public boolean cache(Class<?> type) {
            return true;
        }
    }

    @Test
    void copiesAGraph() throws Exception {
        Bean root = Bean.graph();
        Handler handler = new Handler();
        ExtendedDeepCopier copier = new ExtendedDeepCopier(handler, FieldAccessMode.FIELD);
        Bean copy = (Bean) copier.clone(root);
        copier.finish();

        Bean kid = copy.child;
        assertNotSame(root, copy);
        assertNotSame(root.child, kid);
        assertEquals("root", copy.name);
        assertEquals("kid", kid.name);
        assertSame(copy, kid.parent);
        assertSame(kid, copy.children.get(0));
        assertSame(kid, copy.byName.get("k"));
        // The Date in the list is expected to be a new but equal object, while the since field
        // keeps the very same java.sql.Date instance.
        assertNotSame(root.dates.get(0), copy.dates.get(0));
        assertEquals(root.dates.get(0), copy.dates.get(0));
        assertSame(root.since, copy.since);
        // skipped by @DeepCopy(skip = true)
        assertNull(copy.note);
        assertSame(kid, handler.copied.get("child"));
        assertTrue(handler.finished.contains(copy));
    }

    @Test
    void followsItsRules() throws Exception {
        Bean root = Bean.graph();
        ExtendedDeepCopier copier = new ExtendedDeepCopier(new Handler(), FieldAccessMode.FIELD);
        copier.skipField(Bean.class, "name");
        assertNull(((Bean) copier.clone(root)).name);

        // A java.util.Date given directly to clone comes back equal.
        assertEquals(new java.util.Date(0), copier.clone(new java.util.Date(0)));

        Item item = new Item();
        item.label = "mapped";
        // Item.count is a String: Bean.count (an int) is left alone
        item.count = "3";
        copier = new ExtendedDeepCopier(new Handler(), FieldAccessMode.FIELD);
        // With Item mapped to Bean, clone builds a Bean and copies label into name through label's
        // @DeepCopy(targetID = "name").
        copier.addTargetClassMapping(Item.class, Bean.class);
        assertEquals("mapped", ((Bean) copier.clone(item)).name);

        item.tags = new ArrayList<String>(Arrays.asList("a"));
        ExtendedDeepCopier unmapped = new ExtendedDeepCopier(new Handler(), FieldAccessMode.FIELD);
        // Without that mapping, the Item, which now holds a tag list, is expected to fail with
        // InvokerException.
        assertThrows(InvokerException.class, () -> unmapped.clone(item));

        Bean supplied = new Bean("supplied");
        ExtendedDeepCopier cached = new ExtendedDeepCopier(new Handler(), FieldAccessMode.FIELD);
        cached.ensureCached(Bean.class);
        cached.putInCache(root.child, supplied);
        assertSame(supplied, cached.clone(root.child));
        // An object put in the cache beforehand is returned as kid's copy. Cloning root with this
        // cache in place is expected to throw.
        assertThrows(InvokerException.class, () -> cached.clone(root));
    }

    @Test
    void keepsTheOrderOfAListFixedAtFinish() throws Exception {
        Bean root = Bean.graph();
        root.child = null;
        Bean other = new Bean("other");
        root.children.add(other);
        // children is copied by value, so kid stays an original in it until finish
        ExtendedDeepCopier copier = new ExtendedDeepCopier(new Handler() {
            public boolean deepCopy(Object obj, Field field) {
                return !field.getName().equals("children");
            }
        }, FieldAccessMode.FIELD);
        Bean copy = (Bean) copier.clone(root);
        copier.finish();
        // After finish, the list's first entry is the copied kid, the same one reached through
        // byName, and other stays second.
        assertEquals(Arrays.asList(copy.byName.get("k"), other), copy.children);
    }

    @Test
    void copiesTypeSafe() throws Exception {
        Bean root = Bean.graph();
        TypeSafeDeepCopier copier = new TypeSafeDeepCopier(new Handler(), FieldAccessMode.FIELD);
        List<Bean> list = copier.clone(new ArrayList<Bean>(Arrays.asList(root)));
        Map<String, Bean> map = copier.clone(root.byName);
        copier.finish();

        Bean copy = list.get(0);
        assertNotSame(root, copy);
        assertEquals("root", copy.name);
        // Both clone calls share one copier, so the kid reached through the list and the one in
        // the map are the same copy. getCache(Bean.class) maps each original Bean to its copy.
        assertSame(copy.child, map.get("k"));
        Map<Bean, Bean> cache = copier.getCache(Bean.class);
        assertSame(copy, cache.get(root));
        assertSame(copy.child, cache.get(root.child));
    }
}
