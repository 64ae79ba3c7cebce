package com.lorsalor.iso;

/**
 * Marks what a {@link Transformer} hands back for a box: a {@link Reader}, a nested
 * {@link Transformer} or a {@link ValueHolder}.
 */
public interface Box {
}
