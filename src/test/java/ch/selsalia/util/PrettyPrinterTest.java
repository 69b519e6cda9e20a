/*
 * Checks PrettyPrinter's recursive text: two-space indents per level, a back link shown as
 * Backreference, and arrays that are primitive or null.
 */
package ch.selsalia.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class PrettyPrinterTest {

    @Test
    void printsABean() {
        Bean root = Bean.graph();
        String printed = PrettyPrinter.toStringRecursive(root);
        assertTrue(printed.startsWith("Bean: [\n  name: root\n"), printed);
        assertTrue(printed.contains("\n  child: Bean: [\n    name: kid\n"), printed);
        assertTrue(printed.contains("\n    parent: Backreference \n"), printed);
    }

    static class ArrayBean {
        int[] numbers = {4, 2};
        String[] names;
    }

    @Test
    void printsPrimitiveAndNullArrays() {
        // Only the int elements appear; the null names array adds no line.
        assertEquals("ArrayBean: [\n  4\n  2\n]\n", PrettyPrinter.toStringRecursive(new ArrayBean()));
    }
}
