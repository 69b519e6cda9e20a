/*
 * Covers Invoker's reflective helpers on Bean and Item: direct field reads and writes, writes with
 * the last flag true, copying a field between objects, and generic type names. It also covers
 * failed instantiation, calling a private method by name, and validation.
 */
package ch.selsalia.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

class InvokerTest {

    @Test
    void accessesFieldsAndTypes() throws Exception {
        Bean bean = Bean.graph();
        assertEquals("root", Invoker.getFieldValue("name", bean));
        Invoker.setFieldValue("name", "direct", bean, false);
        assertEquals("direct", bean.name);

        // Bean offers setActive and setCount(Integer) for these writes, and the boxed 5 must end
        // up in the int field.
        Invoker.setFieldValue("active", true, bean, true);
        Invoker.setFieldValue("count", 5, bean, true);
        assertEquals(Boolean.TRUE, Invoker.getFieldValue("active", bean, null, true));
        assertEquals(5, bean.count);

        Bean other = new Bean();
        Invoker.copyFieldValue(bean, "name", other, "name");
        assertEquals("direct", other.name);

        assertEquals("Map<String,List<Bean>>", Invoker.getGenericTypeInfo(Item.class.getDeclaredField("groups")).toString());
        assertEquals(Bean.class, Invoker.getFirstGenericFieldType(Bean.class.getDeclaredField("children")));

        assertThrows(InvokerException.class, () -> Invoker.instantiate(List.class));
        assertThrows(InvokerException.class, () -> Invoker.instantiate(DeepObjectTraverser.class));

        Item item = new Item();
        item.label = "label";
        // The private clear is reached and returns true; a name Item lacks gives false rather than
        // an exception.
        assertTrue(Invoker.excecuteMethod("clear", item));
        assertNull(item.label);
        assertFalse(Invoker.excecuteMethod("noSuchMethod", item));

        // An anonymous Bean subclass in parent is expected to yield no findings and stay in place.
        Bean sub = new Bean("sub") {};
        bean.parent = sub;
        assertEquals(List.of(), Invoker.validateAllFields(bean));
        assertSame(sub, bean.parent);
        assertThrows(InvokerException.class, () -> Invoker.getFieldValue("noSuchField", bean));
    }
}
