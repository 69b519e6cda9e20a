/*
 * Checks that ClassFinder gathers a package's classes both from class folders and from a jar on
 * the class path, with a filter that drops interfaces. It also checks that an unknown package or
 * folder fails with ClassFinderException.
 */
package ch.selsalia.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;

class ClassFinderTest {

    private static final ClassFilter NO_INTERFACES = clazz -> !clazz.isInterface();

    @Test
    void findsClasses() throws Exception {
        List<Class<?>> inFolders = ClassFinder.getClassesFromPackage(NO_INTERFACES, "ch.selsalia.util", null);
        assertTrue(inFolders.containsAll(List.of(ClassFinder.class, Bean.class, ClassFinderTest.class)), inFolders.toString());
        assertFalse(inFolders.contains(ClassFilter.class));

        List<Class<?>> inJar = ClassFinder.getClassesFromPackage(NO_INTERFACES, "org.slf4j.event", null);
        assertTrue(inJar.contains(org.slf4j.event.Level.class), inJar.toString());
        // LoggingEvent is an interface in slf4j, so the filter rejects it.
        assertFalse(inJar.contains(org.slf4j.event.LoggingEvent.class));

        assertThrows(ClassFinderException.class, () -> ClassFinder.getClassesFromPackage(null, "no.such.pkg", null));
        assertThrows(ClassFinderException.class, () -> ClassFinder.getClassesFromDirectory(null, new File("no/such/folder"), "", null));
    }
}
