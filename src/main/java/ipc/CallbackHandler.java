/*
 * A Handler on the given Looper that offers each message to the given MessageCallback.
 */
package ipc;

import android.os.Handler;
import android.os.Looper;

import messaging.MessageCallback;

public class CallbackHandler extends Handler {
    public CallbackHandler(Looper looper, MessageCallback callback) {
        super(looper, callback);
    }
}
