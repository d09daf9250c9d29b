/*
 * Loads a properties file into a Context through one shared instance; JDBCRepository.start passes
 * these properties to Hibernate.
 */
package org.ow2.petals.registry.api.context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.ow2.petals.registry.api.exception.RegistryException;

/**
 * Reads a configuration file, a plain properties file, into a {@link Context}.
 */
public class ContextFactory {

    private static final ContextFactory INSTANCE = new ContextFactory();

    public static ContextFactory getInstance() {
        return INSTANCE;
    }

    public Context createContext(File file) throws RegistryException {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            properties.load(in);
        } catch (IOException e) {
            // Any read failure, including a missing file, becomes a RegistryException carrying the
            // cause.
            throw new RegistryException("Can not read the configuration " + file, e);
        }
        return new Context(properties);
    }
}
