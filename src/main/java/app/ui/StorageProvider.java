/*
 * Source of named storage volumes as status events, which can register a dialog fragment at an
 * index.
 */
package app.ui;

import android.content.Context;

import app.dialog.StatusEvent;

public interface StorageProvider {
    String getName();
    StatusEvent[] getVolumes(Context context);
    void register(int index, ButtonDialogFragment fragment);
}
