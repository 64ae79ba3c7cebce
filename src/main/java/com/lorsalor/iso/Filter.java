/*
 * Single-method test of whether a given Box is accepted.
 */
package com.lorsalor.iso;

public interface Filter {
    boolean accept(Box box);
}
