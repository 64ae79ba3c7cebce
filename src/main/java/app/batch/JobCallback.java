/*
 * Listens to a playlist loader for an action view model. On error it resets and logs through the
 * owner; on finish it hands the loader to scanPlaylists. In both cases the listener is detached.
 */
package app.batch;

public final class JobCallback extends EmptyListener {

    public final ActionViewModel owner;
    public final PlaylistLoader task;

    public JobCallback(ActionViewModel owner, PlaylistLoader task) {
        this.owner = owner;
        this.task = task;
    }

    @Override
    public final void logError(String message, Throwable error) {
        owner.reset();
        owner.logError(message, error);
        task.setListener(null);
    }

    @Override
    public final void onFinished() {
        task.setListener(null);
        owner.scanPlaylists(task);
    }

}
