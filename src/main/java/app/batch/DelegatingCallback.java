/*
 * Passes scan control calls on to an ActionViewModel: pause posts the model's running state,
 * errors go to its logError, and resume does nothing.
 */
package app.batch;

public final class DelegatingCallback implements ScanControl {
    public final ActionViewModel delegate;

    public DelegatingCallback(ActionViewModel delegate) {
        this.delegate = delegate;
    }

    @Override
    public final void resume() {

    }

    @Override
    public final void pause() {
        delegate.postState(ActionViewModel.RUNNING_STATE);
    }

    @Override
    public final void logError(String message, Throwable t) {
        delegate.logError(message, t);
    }
}
