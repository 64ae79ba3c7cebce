/*
 * Box that points at another Box through getTarget.
 */
package com.lorsalor.iso;

public interface ValueHolder extends Box {
    Box getTarget();
}
