/*
 * Base for named resource sources, kept in a static registry that getResourceProvider looks up by
 * name. Each constructor call puts the new instance into the map, replacing any earlier provider
 * with the same name. The static block registers a "Files" provider that treats locations as
 * file-system paths, lists no resources, never reports protection and has no product id.
 */
package com.renlerex.resource;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public abstract class ResourceProvider {

    public static final String FILES_PROVIDER_NAME = "Files";
    private static final HashMap<String, ResourceProvider> MAP = new HashMap<String, ResourceProvider>();

    private final String name;

    static {

        // The anonymous instance is referenced only from MAP, where the constructor places it.
        new ResourceProvider(ResourceProvider.FILES_PROVIDER_NAME) {
            @Override
            public InputStream getInputStream(Resource resource) throws IOException {
                return new BufferedInputStream(new FileInputStream(resource.getLocation()));
            }

            @Override
            public List<Resource> getResources() {
                return Collections.emptyList();
            }

            @Override
            public boolean exists(Resource resource) {
                File file = new File(resource.getLocation());
                // Directories and unreadable files count as absent.
                return file.exists() && file.canRead() && file.isFile();
            }

            @Override
            public boolean isProtected(Resource resource) {
                return false;
            }

            @Override
            public String getProductId() {
                return null;
            }
        };
    }

    public static ResourceProvider getResourceProvider(final String name) {
        return MAP.get(name);
    }

    /**
     * Registration runs before a subclass constructor body, so the map briefly holds an instance
     * that is not fully built.
     */
    protected ResourceProvider(String name) {
        this.name = name;
        MAP.put(name, this);
    }

    public final String getName() {
        return this.name;
    }

    public abstract InputStream getInputStream(Resource resource) throws IOException;

    public abstract List<Resource> getResources();

    public List<Resource> getResources(String resourceType) {
        List<Resource> resources = getResources();
        List<Resource> resultResources = new ArrayList<Resource>();
        for (Resource resource : resources) {
            // A null resourceType throws NullPointerException; resources whose type is null never
            // match.
            if (resourceType.equals(resource.getType())) {
                resultResources.add(resource);
            }
        }
        return resultResources;
    }

    public abstract boolean exists(Resource resource);

    public abstract boolean isProtected(Resource resource);

    public abstract String getProductId();

    @Override
    public String toString() {
        return getName();
    }
}
