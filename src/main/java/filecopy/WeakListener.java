/*
 * Forwards listener calls through a WeakReference, so this wrapper does not keep the listener
 * reachable. Once the listener is collected, onBegin and onFinish do nothing and getOrder returns
 * 5.
 */
package filecopy;

import java.lang.ref.WeakReference;

public final class WeakListener implements JobListener {
    public final WeakReference ref;

    public WeakListener(final JobListener listener) {
        ref = new WeakReference(listener);
    }

    @Override
    public void onBegin(final Job job) {
        final JobListener listener = (JobListener) ref.get();
        if (listener != null) {
            listener.onBegin(job);
        }
    }

    @Override
    public void onFinish(final Job job) {
        final JobListener listener = (JobListener) ref.get();
        if (listener != null) {
            listener.onFinish(job);
        }
    }

    @Override
    public int getOrder() {
        JobListener l = (JobListener) ref.get();
        return l == null ? 5 : l.getOrder();
    }
}
