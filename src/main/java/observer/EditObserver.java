package observer;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

/**
 * Watches the Uri handed to an editor; lastUri is the last Uri reported changed (the saved edit
 * when the editor returns no result data).
 */
public final class EditObserver extends ContentObserver {
    public Object lastUri;

    public EditObserver(Handler handler) {
        super(handler);
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        if (uri != null) {
            lastUri = uri;
        }
    }
}
