/*
 * Anything reporting an int through size; Item returns its info id.
 */
package com.lorsalor.iso;

public interface Sized {
    int size();
}
