package org.ow2.petals.registry.api;

/**
 * A resource of the registry: an endpoint, the root registry it belongs to, and the path it is
 * stored under.
 */
public class Resource {

    private String path;

    private String rootRegistry;

    private Endpoint endpoint;

    public void setPath(String path) {
        this.path = path;
    }

    public String getRootRegistry() {
        return rootRegistry;
    }

    public void setRootRegistry(String rootRegistry) {
        this.rootRegistry = rootRegistry;
    }

    public Endpoint getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(Endpoint endpoint) {
        this.endpoint = endpoint;
    }
}
