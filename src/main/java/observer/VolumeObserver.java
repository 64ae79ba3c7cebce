package observer;

import android.database.ContentObserver;
import android.os.Handler;

import app.storage.docs.SafVolume;

/**
 * Watches a phone-storage tree (kind 3): any change drops the volume's cached folder listings,
 * so they are read again.
 */
public final class VolumeObserver extends ContentObserver {
    public final SafVolume volume;
    public final int kind;

    public VolumeObserver(SafVolume volume, Handler handler, int kind) {
        super(handler);
        this.volume = volume;
        this.kind = kind;
    }

    @Override
    public void onChange(boolean selfChange) {
        volume.childCache.clear();
        volume.cachedCount.set(0);
    }
}
