package filecopy;

import app.util.ObjectPool;

/**
 * Notified as each job begins and finishes. getOrder gives the listener's ordering value.
 */
public interface JobListener {
    ObjectPool Pool = new ObjectPool(9);
    void onBegin(Job job);
    void onFinish(Job job);
    int getOrder();
}
