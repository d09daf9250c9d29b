package org.ow2.petals.registry.api.context;

import java.util.Properties;

/**
 * The registry's configuration, as read by {@link ContextFactory}.
 */
public class Context {

    private final Properties properties;

    public Context(Properties properties) {
        this.properties = properties;
    }

    public Properties getProperties() {
        return properties;
    }
}
