package com.lorsalor.iso;

/**
 * Defines an {@link Object} that has a type.
 */
public interface HasType {
    /**
     * @return The type code
     */
    int getType();
}
