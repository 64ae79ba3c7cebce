/*
 * Ignores every callback, and isCancelled returns true, so each parseBoxes loop stops after its
 * first box that has a processor.
 */
package com.lorsalor.iso;

public final class NoOpListener implements BoxListener {

    @Override
    public final void onValue(int code, Object value) {
    }

    @Override
    public final void onExit(int code) {
    }

    @Override
    public final void onEnter(int code) {
    }

    @Override
    public final boolean isCancelled() {
        return true;
    }

};
