package com.lorsalor.iso;

/**
 * Utility for listening values as they are parsed by the {@link BoxParser}
 */
public interface BoxListener {

    /**
     * Shared instance; its isCancelled is always true, so a parse using it ends after the first
     * processed box.
     */
    NoOpListener NONE = new NoOpListener();

    /**
     * A terminal {@link Reader} has been processed.
     *
     * @param value Value read from box.
     */
    void onValue(int code, Object value);

    /**
     * Signal holder has completed reading all child boxes.
     *
     */
    void onExit(int code);

    /**
     * Signal the start of reading nested boxes for a parent holder.
     *
     */
    void onEnter(int code);

    /**
     * @return true if reading should stop.
     */
    boolean isCancelled();
}
