package app.batch;

import app.callback.BaseCallback;

/**
 * Callback that can pause and resume a scan.
 */
public interface ScanControl extends BaseCallback {

    void pause();

    void resume();

}
