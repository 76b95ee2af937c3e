/*
 * One resource of a provider: its name, its location inside that provider (a jar entry path or a
 * file-system path), its type, its URI and the name of the provider that made it.
 */
package com.renlerex.resource;

import java.net.URI;

public class Resource {

    private final String name;
    private final String location;
    private final String type;
    private final URI uri;
    private final String providerName;

    public Resource(String name, String location, String type, URI uri, String providerName) {
        this.name = name;
        this.location = location;
        this.type = type;
        this.uri = uri;
        this.providerName = providerName;
    }

    public String getName() {
        return name;
    }

    public String getLocation() {
        return location;
    }

    public String getType() {
        return type;
    }
}
