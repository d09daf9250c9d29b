/*
 * Carries configuration-read and persistence failures as one checked exception, keeping the
 * original as the cause.
 */
package org.ow2.petals.registry.api.exception;

/**
 * The checked exception of the registry's calls.
 */
public class RegistryException extends Exception {

    private static final long serialVersionUID = 1L;

    public RegistryException(String message) {
        super(message);
    }

    public RegistryException(String message, Throwable cause) {
        super(message, cause);
    }
}
