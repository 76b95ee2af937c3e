/*
 * The library's example: a caller's ResourcePackage, packed into a jar with the files under
 * example/files ("--pack DIR JAR") and read back from that jar through ResourceProvider
 * ("FILE", a path for the "Files" provider). example/run builds and runs it.
 */
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import com.renlerex.resource.ContentHandler;
import com.renlerex.resource.Resource;
import com.renlerex.resource.ResourcePackage;
import com.renlerex.resource.ResourceProvider;

/**
 * Subclass of ResourcePackage that main both packs into a jar and reads back; constructing it
 * registers the package under the name "Game", which main then looks up (ResourceProvider tests
 * show construction registers a package by name).
 */
public class GamePackage extends ResourcePackage {

    public GamePackage() {
        // The key byte given here is what getKey returns, so the same value scrambles protected
        // entries in pack and decodes them when they are read.
        super("Game", (byte) 0x3C);
    }

    public static void main(String[] args) throws IOException {
        GamePackage game = new GamePackage();
        // "--pack DIR JAR" writes the jar and stops; any other first argument selects read mode,
        // where args[0] is reused below as a file path for the Files provider.
        if (args[0].equals("--pack")) {
            game.pack(Path.of(args[1]), Path.of(args[2]));
            return;
        }
        ResourceProvider provider = ResourceProvider.getResourceProvider("Game");
        System.out.println("provider: " + provider);
        for (Resource resource : provider.getResources()) {
            System.out.println(resource.getName() + " " + resource.getLocation() + " " + resource.getType()
                + " protected=" + provider.isProtected(resource) + " exists=" + provider.exists(resource)
                + ": " + text(provider, resource));
        }
        System.out.println("Rules: " + provider.getResources("Rules").size() + " resources");
        System.out.println("product id: " + provider.getProductId());
        // Built by hand with no URI for an entry the jar lacks; the package tests expect exists
        // false and a null stream for such a location.
        Resource missing = new Resource("none.xml", "/Rules/none.xml", "Rules", null, provider.getName());
        System.out.println("missing: exists=" + provider.exists(missing) + " stream=" + provider.getInputStream(missing));

        ResourceProvider files = ResourceProvider.getResourceProvider(ResourceProvider.FILES_PROVIDER_NAME);
        // Three probes: the given path, a path that should not exist, and the example directory,
        // which the Files provider reports absent because directories count as absent.
        for (String path : new String[] {args[0], args[0] + ".missing", "example"}) {
            Resource file = new Resource(path, path, "unknown", new File(path).toURI(), files.getName());
            boolean exists = files.exists(file);
            // The text is read only when exists is true, so missing paths are never opened.
            System.out.println(files + " " + path + ": exists=" + exists + (exists ? ": " + text(files, file) : ""));
        }
    }

    private static String text(ResourceProvider provider, Resource resource) throws IOException {
        try (InputStream in = provider.getInputStream(resource)) {
            // Decodes with the platform charset; trim drops a trailing newline from the stored
            // file.
            return new String(in.readAllBytes()).trim();
        }
    }

    /** Writes this class's file and every file under dir into jar, scrambled where isProtected says so. */
    private void pack(Path dir, Path jar) throws IOException {
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar)); Stream<Path> paths = Files.walk(dir)) {
            // The class file goes first and unscrambled, so a class loader can define GamePackage
            // from this jar, as ResourcePackageTest's load does to make the jar its code source.
            out.putNextEntry(new JarEntry("GamePackage.class"));
            getClass().getResourceAsStream("/GamePackage.class").transferTo(out);
            // Casting the method reference to Iterable allows a for-each loop, so the checked
            // IOException from writing can propagate, which a forEach lambda would not allow;
            // sorting fixes the entry order.
            for (Path path : (Iterable<Path>) paths.filter(Files::isRegularFile).sorted()::iterator) {
                // Entry names are relative to dir with '/' separators, e.g. DIR/Rules/a.xml
                // becomes "Rules/a.xml" on any platform.
                String entry = dir.relativize(path).toString().replace(File.separatorChar, '/');
                out.putNextEntry(new JarEntry(entry));
                try (InputStream in = Files.newInputStream(path)) {
                    if (isProtected(entry)) {
                        ContentHandler.scrambleFile(in, out, getKey());
                    } else {
                        in.transferTo(out);
                    }
                }
            }
        }
    }
}
