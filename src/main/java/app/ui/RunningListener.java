package app.ui;

/**
 * A screen told when a file action starts running (ActionViewModel's RunningState).
 */
public interface RunningListener {
    void onRunning();
}
