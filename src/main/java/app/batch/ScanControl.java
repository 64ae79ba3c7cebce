/*
 * Callback that exposes pause and resume controls.
 */
package app.batch;

import callback.BaseCallback;

public interface ScanControl extends BaseCallback {

    void pause();

    void resume();

}
