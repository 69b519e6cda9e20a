/*
 * Finds classes under a package, a directory or a URL, loads each one without initializing it, and
 * keeps those the filter accepts, or all of them when the filter is null. A package lookup asks
 * the class loader for every resource matching the package path and passes each URL to
 * getClassesFromUrl. That method either walks a directory recursively through findClasses or, when
 * the path is not an existing file, reads the entries of a jar connection. A null class loader
 * falls back to the current thread's context loader, and class or file names containing '$' are
 * skipped.
 */
package ch.selsalia.util;

import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClassFinder {

    /**
     * Used only for debug messages saying which directory or jar classes are read from.
     */
    private static final Logger log = LoggerFactory.getLogger(ClassFinder.class);

    /**
     * searches for classes in the given packages
     * <p>
     * this allows to filter the given packages asf.
     *
     * @param filter
     *            filter to remove those classes not wanted
     * @param pkgs
     *            packages to scan
     * @return classes from the given packages
     * @throws ClassFinderException
     */
    public static List<Class<?>> getClassesFromPackages(final ClassFilter filter, final List<String> pkgs, final ClassLoader classLoader) throws ClassFinderException {
        List<Class<?>> classes = new ArrayList<Class<?>>();
        // Each package is scanned on its own, and a package that cannot be found throws, so one
        // missing package aborts the whole call instead of being skipped.
        for (String pkg : pkgs) {
            List<Class<?>> found=getClassesFromPackage(filter, pkg, classLoader);
            if (found!=null) {
                classes.addAll(found);
            }
        }
        return classes;
    }

    public static List<Class<?>> getClassesFromPackage(final ClassFilter filter, final Package pkg, final ClassLoader classLoader) throws ClassFinderException {
        // Delegates by name, so the same lookup and failure rules apply as for the String
        // overload.
        return getClassesFromPackage(filter, pkg.getName(), classLoader);
    }

    public static List<Class<?>> getClassesFromDirectories(final ClassFilter filter, final List<File> directories, final String pkgPrefix, final ClassLoader classLoader) throws ClassFinderException {
        List<Class<?>> classes = new ArrayList<Class<?>>();
        // A directory that does not exist throws from getClassesFromDirectory, which ends the loop
        // for all remaining directories.
        for (File dir : directories) {
            List<Class<?>> found=getClassesFromDirectory(filter, dir, pkgPrefix, classLoader);
            if (found!=null) {
                classes.addAll(found);
            }
        }
        return classes;
    }

    /**
     * loads and returns only the classes within the given directory
     * @param filter for the classes
     * @param directory to search in
     * @throws ClassFinderException
     */
    public static List<Class<?>> getClassesFromDirectory(final ClassFilter filter, final File directory, final String pkgPrefix, final ClassLoader classLoader) throws ClassFinderException {
        try {
            List<Class<?>> classes = new ArrayList<Class<?>>();
            // This explicit check turns a missing directory into an exception, whereas findClasses
            // alone would quietly return an empty list.
            if (!directory.exists()) {
                throw new ClassFinderException("Directory '" + directory + "' does not exist!");
            }

            log.debug("loading classes from directory '" + directory.getAbsolutePath() + "' ...");
            // pkgPrefix is the package of the directory itself: directory out/com/acme with prefix
            // "com.acme" yields "com.acme.Foo" for Foo.class, while an empty prefix treats the
            // directory as a classpath root.
            classes.addAll(findClasses(filter, directory, pkgPrefix, orContextClassLoader(classLoader)));
            return classes;
        } catch (ClassNotFoundException e) {
            throw new ClassFinderException("Failed to load class (" + e.getMessage() + ")", e);
        }
    }

    /**
     * loads and returns only the classes that are within the given URL (which can either be a directory or a jar file)
     * @param filter for the classes
     * @param url to get the classes
     * @throws ClassFinderException
     */
    public static List<Class<?>> getClassesFromUrl(final ClassFilter filter, final URL url, final String pkgPrefix, final ClassLoader classLoader) throws ClassFinderException {
        final ClassLoader loader = orContextClassLoader(classLoader);
        List<Class<?>> classes = new ArrayList<Class<?>>();

        File dir;
        try {
            // File(URI) throws IllegalArgumentException for URIs that are not hierarchical file
            // URIs, such as jar: URLs; the fallback path from getFile() then normally does not
            // exist, which sends control to the jar branch below.
            dir = new File(url.toURI());
        } catch (IllegalArgumentException ex) {
            dir = new File(url.getFile()); // fall back
        } catch (URISyntaxException e) {
            throw new ClassFinderException("Failed to compute the URI for '" + url + "'", e);
        }

        try {
            if (dir.exists()) {
                log.debug("loading classes from directory '" + dir.getAbsolutePath() + "' ...");
                classes.addAll(findClasses(filter, dir, pkgPrefix, loader));
            } else {
                log.debug("loading classes from jar file '" + dir.getAbsolutePath() + "' ...");
                // Assume JAR file
                JarURLConnection con = (JarURLConnection) url.openConnection();

                JarFile jfile = con.getJarFile();
                // The entry name is the path after "!/", e.g. "com/acme" for
                // jar:file:/x.jar!/com/acme; it is null when the URL names the jar itself, and
                // then "" matches every entry.
                String starts = con.getEntryName();
                starts = (starts == null) ? "" : starts;
                Enumeration<JarEntry> e = jfile.entries();
                while (e.hasMoreElements()) {
                    JarEntry entry = e.nextElement();
                    String name = entry.getName();
                    if (name.startsWith(starts) && name.endsWith(".class") && !name.contains("$")) {
                        // Strips the 6 characters of ".class": "com/acme/Foo.class" becomes
                        // "com/acme/Foo" and then "com.acme.Foo".
                        String classname = name.substring(0, name.length() - 6);
                        if (classname.startsWith("/")) {
                            classname = classname.substring(1);
                        }
                        classname = classname.replace('/', '.');
                        // Passing false keeps static initializers from running while scanning, so
                        // the filter sees classes that are not yet initialized.
                        Class<?> clazz = Class.forName(classname, false, loader);

                        if (filter == null || filter.isClassValid(clazz)) {
                            classes.add(clazz);
                        }
                    }
                }
            }
            return classes;
        } catch (IOException e) {
            throw new ClassFinderException("Failed to read JAR file from the directory '" + dir.getAbsolutePath()
                    + "'", e);
        } catch (ClassNotFoundException e) {
            throw new ClassFinderException("Failed to load class (" + e.getMessage() + ")", e);
        }
    }

    public static List<Class<?>> getClassesFromPackage(final ClassFilter filter, final String pkgName, final ClassLoader classLoader) throws ClassFinderException {
        final ClassLoader loader = orContextClassLoader(classLoader);
        List<Class<?>> classes = new ArrayList<Class<?>>();

        Enumeration<URL> urls;
        try {
            // Resource names use '/' separators; several URLs come back when the package is spread
            // over more than one classpath entry, and their classes are all collected.
            urls = loader.getResources(pkgName.replace('.', '/'));
        } catch (IOException e) {
            throw new ClassFinderException(e);
        }
        // No matching resource at all is treated as an unknown package rather than as an empty
        // result.
        if (urls == null || !urls.hasMoreElements()) {
            throw new ClassFinderException("Package '" + pkgName + "' could not be found!");
        }
        while (urls.hasMoreElements()) {
            // The caller's loader, possibly null, is passed on; getClassesFromUrl resolves the
            // context loader again.
            classes.addAll(getClassesFromUrl(filter, urls.nextElement(), pkgName, classLoader));
        }
        return classes;
    }

    private static ClassLoader orContextClassLoader(final ClassLoader classLoader) {
        return (classLoader == null) ? Thread.currentThread().getContextClassLoader() : classLoader;
    }

    private static List<Class<?>> findClasses(final ClassFilter filter, final File directory, final String packageName, final ClassLoader classLoader) throws ClassNotFoundException {
        // A leading dot is dropped, so ".com.acme" becomes "com.acme".
        String pkgName = packageName.startsWith(".") ? packageName.substring(1, packageName.length()) : packageName;
        List<Class<?>> classes = new ArrayList<Class<?>>();
        if (!directory.exists()) {
            return classes;
        }
        File[] files = directory.listFiles();
        for (File file : files) {
            String fileName = file.getName();
            if (file.isDirectory()) {
                assert !fileName.contains(".");
                // Recursion extends the package by the subdirectory name: root "" plus "com" gives
                // "com", then "com.acme"; the assertion is only checked when assertions are
                // enabled.
                classes.addAll(findClasses(filter, file, (pkgName.equals("") ? "" : pkgName + ".") + fileName, classLoader));
            } else if (fileName.endsWith(".class") && !fileName.contains("$")) {
                String className = (pkgName.equals("") ? "" : pkgName + '.') + fileName.substring(0, fileName.length() - 6);
                // A ClassNotFoundException propagates to the public callers, which wrap it in
                // ClassFinderException.
                Class<?> clazz = Class.forName(className, false, classLoader);
                if (filter == null || filter.isClassValid(clazz)) {
                    classes.add(clazz);
                }
            }
        }
        return classes;
    }
}
