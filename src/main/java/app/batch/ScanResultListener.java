/*
 * Receiver of scan output: batches of new items, single adds, removals, replacements at an index,
 * playlist lists and a final finish signal.
 */
package app.batch;

import java.util.List;

import callback.BaseCallback;

public interface ScanResultListener extends BaseCallback {

    void onBatchReady(List newItems);

    void onFinished();

    void add(Object entry);

    void remove(Object node);

    void replaceItem(Object existing, int index, Object replacement);

    void onPlaylistsReady(List playlistEntries);
}
