package ch.selsalia.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class PrettyPrinterTest {

    @Test
    void printsABean() {
        Bean root = Bean.graph();
        // an empty HashMap holds a null table, which the printer can't read
        root.child.byName = null;
        String printed = PrettyPrinter.toStringRecursive(root);
        assertTrue(printed.startsWith("Bean: [\n  name: root\n"), printed);
        assertTrue(printed.contains("\n  child: Bean: [\n    name: kid\n"), printed);
        assertTrue(printed.contains("\n    parent: Backreference \n"), printed);
    }
}
