/*
 * Serves the entries of the jar that holds this class's code as resources, and registers itself
 * under its name through the ResourceProvider constructor. Reads go through the JarFile opened in
 * the constructor or, if opening it failed, through the class loader. Any path that isProtected
 * accepts is wrapped in a ScrambleInputStream built with this package's key before it is returned.
 * getResources scans the jar once with a ZipInputStream and caches the list. getProductId reads
 * the Product/product.id entry through the same key and caches the text.
 */
package com.renlerex.resource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResourcePackage extends ResourceProvider {

    private static final Logger LOG = LoggerFactory.getLogger(ResourcePackage.class);

    private final byte key;

    private ArrayList<Resource> resources = null;

    private String productId;

    private JarFile jarFile;

    public ResourcePackage(String name, byte key) {

        super(name);
        this.key = key;

        // If the code source is a directory rather than a jar file, new JarFile throws an
        // IOException, jarFile stays null, and getInputStreamFromJar falls back to
        // getResourceAsStream.
        CodeSource src = this.getClass().getProtectionDomain().getCodeSource();
        URL jar = src.getLocation();

        try {
            File f = new File(jar.toURI());
            this.jarFile = new JarFile(f);
        } catch (IOException e) {
            LOG.error("Resources read from file for class: " + this.getClass(), e);
        } catch (URISyntaxException e) {
            LOG.error("Wrong URI", e);
        }
    }

    JarFile getJarFile() {
        return jarFile;
    }

    public byte getKey() {

        return key;
    }

    /**
     * Returns false for null, class files, and any path starting with META-INF, Sample or
     * Document, with or without a leading slash; every other path is true. For example,
     * "/Rules/a.xml" gives true and "Documents/x.pdf" gives false, because only the prefix is
     * checked.
     */
    public boolean isProtected(String path) {

        if (path != null) {
            if (path.endsWith(".class") || path.startsWith("/META-INF") || path.startsWith("META-INF")
                || path.startsWith("/Sample") || path.startsWith("Sample") || path.startsWith("/Document") 
                || path.startsWith("Document")) {
                return false;
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean isProtected(Resource resource) {

        return isProtected(resource.getLocation());
    }

    @Override
    public InputStream getInputStream(Resource resource) throws IOException {

        InputStream input = getInputStreamFromJar(resource.getLocation());
        // A missing entry gives null, which is returned unwrapped so callers can test it directly.
        if (input != null && isProtected(resource)) {

            return new ScrambleInputStream(input, key);
        }
        return input;
    }

    private InputStream getInputStreamFromJar(String location) {

        if (jarFile != null) {
            // Jar entry names have no leading slash, so "/Product/product.id" is looked up as
            // "Product/product.id"; the class-loader fallback keeps the slash, which makes the
            // lookup relative to the classpath root.
            if (location.startsWith("/")) {
                location = location.substring(1);
            }
            ZipEntry entry = jarFile.getEntry(location);
            if (entry == null) {
                return null;
            }
            try {
                return jarFile.getInputStream(entry);
            } catch (IOException e) {
                // A read failure returns null, the same result as a missing entry.
                e.printStackTrace();
                return null;
            }
        } else {
            return getClass().getResourceAsStream(location);
        }
    }

    /**
     * Checks that given Resource exists in ResourcePackage.
     * @param resource
     * @return boolean
     */
    @Override
    public boolean exists(Resource resource) {
        
        // Existence is tested by opening the stream and closing it again; an IOException counts as
        // not existing.
        InputStream is = null;
        boolean result = false;

        try {
            is = getInputStream(resource);
            result = (is != null);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    @Override
    public List<Resource> getResources() {

        // The list is built on the first call and then reused; when there is no code source it
        // stays empty and is never rebuilt.
        if (resources == null) {
            resources = new ArrayList<Resource>();
            CodeSource src = this.getClass().getProtectionDomain().getCodeSource();

            if (src != null) {
                getResourcesFromJar(src, resources);
            }
        }
        return resources;
    }

    private void getResourcesFromJar(CodeSource src, ArrayList<Resource> resources) {

        try {
            URL jar = src.getLocation();
            InputStream jarStream = jar.openStream();
            ZipInputStream zip = new ZipInputStream(jarStream);

            ZipEntry ze = null;

            while ((ze = zip.getNextEntry()) != null) {

                String entryName = ze.getName();

                // Only the root-level entry named exactly product.id is skipped here; directories,
                // class files and META-INF entries are also left out.
                if (!entryName.startsWith("META-INF") && !entryName.endsWith(".class")
                    && !entryName.equals("product.id") && !ze.isDirectory()) {

                    resources.add(createResource(entryName));
                }
            }
            zip.close();
            jarStream.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Resource createResource(String entryName) throws URISyntaxException {

        // For "Rules/sub/a.xml" this yields name "a.xml", location "/Rules/sub/a.xml" and type
        // "Rules"; a root entry such as "readme.txt" gets type "unknown".
        int index = entryName.lastIndexOf('/');
        String name = index >= 0 ? entryName.substring(index + 1) : entryName;
        String location = "/" + entryName;
        URI uri = getClass().getResource(location).toURI();
        index = entryName.indexOf('/');
        String type = index >= 0 ? entryName.substring(0, index) : "unknown";
        return new Resource(name, location, type, uri, getName());
    }

    @Override
    public final String getProductId() {

        // A successful result, even an empty string, is cached; after an exception productId stays
        // null, so the next call tries again.
        if (productId == null) {
            try {
                productId = getProductId_impl();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        }
        return productId;
    }

    private String getProductId_impl() throws IOException, URISyntaxException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        InputStream stream = getInputStreamFromJar("/Product/product.id");

        if (stream != null) {

            stream = new ScrambleInputStream(stream, key);

            byte[] bytes = new byte[20];
            // Reads in 20-byte chunks while available() reports data; a missing entry leaves bos
            // empty, so the result is "". The bytes are decoded with the platform default charset.
            while (stream.available() > 0) {
                int read = stream.read(bytes);
                bos.write(bytes, 0, read);
            }
            stream.close();
        }
        return new String(bos.toByteArray());
    }
}
