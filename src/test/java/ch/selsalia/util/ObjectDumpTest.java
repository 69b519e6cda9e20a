/*
 * Compares ObjectDump's tree text for the Bean graph with the expected layout, in platform line
 * separators. It also checks that an anonymous Bean subclass in a field is still expanded.
 */
package ch.selsalia.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ObjectDumpTest {

    @Test
    void dumpsATree() throws Exception {
        // since is 43200000 ms, noon of the first day in UTC, so java.sql.Date's local-zone
        // toString gives 1970-01-01 in zones within twelve hours of UTC. dates[0], at 129600000
        // ms, gives 1970-01-02.
        String expected = """

                Bean root
                |-- name = root
                |-- count = 0
                |-- active = false
                |-- since = 1970-01-01
                |-- child = Bean kid
                |   |-- name = kid
                |   |-- count = 0
                |   |-- active = false
                |   |-- since = null
                |   |-- child = null
                |   |-- parent = Bean root
                |   |   `-- ... skipped
                |   |-- children = []
                |   |-- byName = {}
                |   |-- dates = []
                |   `-- note = null
                |-- parent = null
                |-- children = [Bean kid]
                |   `-- Bean kid
                |       `-- ... skipped
                |-- byName = {k=Bean kid}
                |   `-- Bean kid
                |       `-- ... skipped
                |-- dates = [1970-01-02]
                `-- note = secret""";
        // An object already dumped shows only "... skipped" beneath it, as kid's parent and the
        // list and map entries do here.
        assertEquals(expected.replace("\n", System.lineSeparator()), new ObjectDump(Bean.graph(), "ch.selsalia.util").toString());

        Bean root = Bean.graph();
        root.child = new Bean("anonymous") {};
        assertTrue(new ObjectDump(root, "ch.selsalia.util").toString().contains("name = anonymous"));
    }
}
