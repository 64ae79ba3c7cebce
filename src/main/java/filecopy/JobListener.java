/*
 * Told when a job begins and finishes; getOrder gives each listener an ordering value.
 */
package filecopy;

public interface JobListener {
    void onBegin(Job job);
    void onFinish(Job job);
    int getOrder();
}
