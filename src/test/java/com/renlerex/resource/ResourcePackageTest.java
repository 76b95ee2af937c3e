/*
 * Tests ResourcePackage by writing jars that hold the test's Pkg class and scrambled or plain
 * entries, then loading Pkg from each jar so that the package reads its own jar. One jar is loaded
 * once before all tests and shared through pkg. Later loads also check registration by name, and
 * that a newer package replaces an older one. The other tests check listing, naming, typing,
 * reading, protection and the product id.
 */
package com.renlerex.resource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ResourcePackageTest {

    /**
     * Shared by Pkg and jar(), so entries scrambled when written decode when read.
     */
    static final byte KEY = (byte) 0x5A;

    /** The caller's package; each test loads it from a jar written by jar(). */
    public static class Pkg extends ResourcePackage {
        /**
         * Construction alone registers the package under "Test".
         */
        public Pkg() {
            super("Test", KEY);
        }
    }

    @TempDir
    static Path dir;

    static ResourcePackage pkg;

    @BeforeAll
    static void loadPackage() throws Exception {
        // The entries cover a directory entry ("Rules/"), a nested file, a root product.id next to
        // Product/product.id, and plain Sample and Document entries.
        pkg = load(jar("full.jar", "Sample/s.txt", "Document/d.txt", "Rules/", "Rules/a.xml", "Rules/sub/b.xml",
            "Forms/f.txt", "Product/product.id", "product.id", "readme.txt"));
    }

    /** Writes a jar holding Pkg's class file and each entry's text, scrambled but in Sample and Document. */
    static Path jar(String name, String... entries) throws IOException {
        Path jar = dir.resolve(name);
        String classFile = Pkg.class.getName().replace('.', '/') + ".class";
        try (OutputStream file = Files.newOutputStream(jar);
            JarOutputStream out = new JarOutputStream(file, new Manifest());
            InputStream code = Pkg.class.getResourceAsStream("/" + classFile)) {
            out.putNextEntry(new JarEntry(classFile));
            code.transferTo(out);
            for (String entry : entries) {
                out.putNextEntry(new JarEntry(entry));
                // A directory entry gets no bytes; each file holds "text of " plus its path, so a
                // read can be checked against its location.
                InputStream text = new ByteArrayInputStream(entry.endsWith("/") ? new byte[0] : ("text of " + entry).getBytes());
                // Matches what isProtected expects: only Sample and Document entries are stored
                // plain.
                if (entry.startsWith("Sample/") || entry.startsWith("Document/")) {
                    text.transferTo(out);
                } else {
                    ContentHandler.scrambleFile(text, out, KEY);
                }
            }
        }
        return jar;
    }

    /** Loads Pkg from the jar itself, not from its parent, so that its code source is the jar. */
    static ResourcePackage load(Path jar) throws Exception {
        String name = Pkg.class.getName();
        // Normal parent-first loading would find Pkg on the test class path, so Pkg alone is
        // defined from the jar; every other class, ResourcePackage included, comes from the
        // parent, which keeps the cast below valid.
        URLClassLoader loader = new URLClassLoader(new URL[] {jar.toUri().toURL()}, Pkg.class.getClassLoader()) {
            @Override
            protected Class<?> loadClass(String className, boolean resolve) throws ClassNotFoundException {
                return className.equals(name) ? findClass(className) : super.loadClass(className, resolve);
            }
        };
        return (ResourcePackage) loader.loadClass(name).getDeclaredConstructor().newInstance();
    }

    private static Set<String> locations(List<Resource> resources) {
        return resources.stream().map(Resource::getLocation).collect(Collectors.toSet());
    }

    private static String read(String location) throws IOException {
        try (InputStream in = pkg.getInputStream(new Resource("x", location, "x", null, "Test"))) {
            // getInputStream gives null for a missing entry, and try-with-resources skips closing
            // a null resource.
            return in == null ? null : new String(in.readAllBytes());
        }
    }

    @Test
    void registersItselfByNameAndALaterPackageReplacesIt() throws Exception {
        ResourcePackage first = load(jar("first.jar"));
        // assertSame shows that the registry holds the very instance that was constructed.
        assertSame(first, ResourceProvider.getResourceProvider("Test"));
        ResourcePackage second = load(jar("second.jar"));
        assertSame(second, ResourceProvider.getResourceProvider("Test"));
        assertNull(ResourceProvider.getResourceProvider("Unknown"));
    }

    @Test
    void listsTheJarsResourcesAllOrOfOneType() {
        // The expected set leaves out the class file, the "Rules/" directory entry and the root
        // product.id, and every location gains a leading slash.
        assertEquals(Set.of("/Sample/s.txt", "/Document/d.txt", "/Rules/a.xml", "/Rules/sub/b.xml", "/Forms/f.txt",
            "/Product/product.id", "/readme.txt"), locations(pkg.getResources()));
        assertEquals(Set.of("/Rules/a.xml", "/Rules/sub/b.xml"), locations(pkg.getResources("Rules")));
    }

    @Test
    void namesAndTypesResourcesByTheirEntryPath() {
        // The name is the last path segment and the type is the first directory, e.g.
        // Rules/sub/b.xml gives "b.xml" and "Rules"; a root file like readme.txt gets type
        // "unknown".
        Resource nested = pkg.getResources("Rules").stream().filter(r -> r.getLocation().contains("sub")).findFirst().get();
        assertEquals("b.xml", nested.getName());
        assertEquals("Rules", nested.getType());
        assertEquals("readme.txt", pkg.getResources("unknown").get(0).getName());
    }

    @Test
    void opensProtectedEntriesDecodedOthersAsStoredAndMissingOnesAsNull() throws IOException {
        assertEquals("text of Rules/sub/b.xml", read("/Rules/sub/b.xml"));
        assertEquals("text of Sample/s.txt", read("/Sample/s.txt"));
        // A location without the leading slash is still found.
        assertEquals("text of Document/d.txt", read("Document/d.txt"));
        assertNull(read("/Rules/none.xml"));
        assertTrue(pkg.exists(pkg.getResources("Forms").get(0)));
        assertFalse(pkg.exists(new Resource("none.xml", "/Rules/none.xml", "Rules", null, "Test")));
    }

    @Test
    void protectsAllButClassFilesMetaInfSampleAndDocumentByPrefix() {
        // null counts as unprotected, and so does "Documents/x.pdf", so the Document prefix is
        // matched without needing the slash after it.
        for (String path : new String[] {null, "a/B.class", "META-INF/x", "/META-INF/x", "Sample/x", "/Sample/x",
            "Document/x", "/Document/x", "Documents/x.pdf"}) {
            assertFalse(pkg.isProtected(path), path);
        }
        assertTrue(pkg.isProtected("/Rules/a.xml"));
    }

    @Test
    void readsTheProductIdThroughTheKeyOrGivesEmptyWithoutIt() throws Exception {
        // The id comes from Product/product.id decoded with the key, not from the root product.id.
        assertEquals("text of Product/product.id", pkg.getProductId());
        // A jar without the entry gives an empty string, unlike the Files provider, which gives
        // null.
        assertEquals("", load(jar("noid.jar")).getProductId());
    }
}
