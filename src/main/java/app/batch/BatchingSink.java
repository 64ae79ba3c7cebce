/*
 * Groups incoming media entries by a lower-cased property and forwards the new or changed groups
 * to a callback in throttled batches. Entries arrive through onBatchReady, onPlaylistsReady, add
 * and replaceItem, all of which go to enqueue, and then flushIfDue. Removals go through
 * removeItem, which tells the callback about each dropped group straight away. The groups map and
 * the pending list are shared state guarded by the groups lock. onFinished forces one last flush
 * before it tells the callback the scan is done.
 */
package app.batch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.media.metadata.MediaFileEntry;
import app.ui.ListUpdateHandler;

public abstract class BatchingSink implements ScanResultListener {

	/**
	 * Reused as the lookup probe for every enqueue and removeItem, and only mutated while holding
	 * the groups lock, so two threads never overwrite each other's probe.
	 */
	public final SortKey key = new SortKey();
	public final HashMap groups = new HashMap();
	public final ArrayList pending = new ArrayList();
	public final ScanResultListener callback;

	public boolean finished;

	// Earliest time at which pending groups are passed on to the callback
	public long flushTime;

	public BatchingSink(ListUpdateHandler callback) {
		this.callback = callback;
		// Example: built at t=1000 ms, flushTime is 1250, so entries queued at t=1100 wait in
		// pending until a later call after t=1250.
		flushTime = System.currentTimeMillis() + 250L;
	}

	@Override
	public final void onBatchReady(List entries) {
		for(MediaFileEntry file : (List<MediaFileEntry>)entries) {
			enqueue(file);
		}
		flushIfDue();
	}

	@Override
	public final void onPlaylistsReady(List entries) {
		onBatchReady(entries);
	}

	@Override
	public final void onFinished() {
		// Set before flushing so anything still pending goes out regardless of the timer, and the
		// callback sees that last batch before onFinished.
		finished = true;
		flushIfDue();
		callback.onFinished();
	}

	@Override
	public final void logError(String location, Throwable error) {
		callback.logError(location, error);
	}

	@Override
	public final void add(Object file) {
		enqueue((MediaFileEntry)file);
		flushIfDue();
	}

	@Override
	public final void remove(Object file) {
		removeItem((MediaFileEntry)file);
	}

	@Override
	public final void replaceItem(Object oldFile, int index, Object newFile) {
			// The index argument is ignored; the new entry is grouped first and the old one is
			// released afterwards.
			add(newFile);
			removeItem((MediaFileEntry)oldFile);
			flushIfDue();
	}

	public final void enqueue(MediaFileEntry file) {
		synchronized (groups) {
			SortKey key = this.key;
			key.file = file;
			// The concrete sink's mode selects the property files are grouped by
			String value;
			switch (((IndexedItem)this).index) {
			case 0:
				value = file.getSubtype();
				break;
			default:
				value = file.getMajorType();
				break;
			}
			// A null property groups under the empty key, and lower-casing makes "Rock" and "rock"
			// share one group.
			key.key = value == null ? "" : value.toLowerCase();
			FolderNode group = (FolderNode)groups.get(key);
			if(group == null) {
			switch (((IndexedItem)this).index) {
			case 0:
				group = new MergedTag(file);
				break;
			default:
				group = new NameGroup(new MergedTag(file));
				break;
			}
			// A new group is stored as both key and value and handed to pending through
			// collectInto.
			groups.put(group, group);
			group.collectInto(pending);
			}
			else {
			// addEntry returns the group to re-send, or null when nothing visible changed.
			group = group.addEntry(key);
			if(group != null) {
				pending.add(group);
			}
			}
		}
	}

	public final void removeItem(MediaFileEntry file) {
		boolean missing = false;
		synchronized (this) {
			ArrayList removed = new ArrayList();
			synchronized (groups) {
			SortKey key = this.key;
			key.file = file;
			String value;
			switch (((IndexedItem)this).index) {
			case 0:
				value = file.getSubtype();
				break;
			default:
				value = file.getMajorType();
				break;
			}
			key.key = value == null ? "" : value.toLowerCase();
			FolderNode group = (FolderNode)groups.get(key);
			if(group != null) {
				FolderNode released = group.release(key);
				if(released != null) {
				removed.add(released);
				}
				// Once the last entry leaves, the group is dropped from the map and collected, so
				// it is also purged from pending and reported as removed.
				if(group.count == 0) {
					groups.remove(key);
					group.collectInto(removed);
				}
				pending.removeAll(removed);
			} else {
				missing = true;
			}
			}
			// The callback is only told about removals when a group existed for the entry's key.
			if(!missing) {
				for(FolderNode group : (List<FolderNode>)removed)
					callback.remove(group);
			}
		}
		flushIfDue();
	}

	public final void flushIfDue() {
		List<Object> flushItems = null;
		synchronized (groups) {
			if(!pending.isEmpty()) {
				// Example: with flushTime 1250, a call at t=1300 copies and clears pending and
				// moves flushTime to 1550; a call at t=1200 leaves the items queued unless
				// finished is set.
				if(finished || System.currentTimeMillis() > flushTime) {
					flushTime = System.currentTimeMillis() + 250L;
					flushItems = new ArrayList(pending);
					pending.clear();
				}
			}
		}
		if(flushItems != null) {
			callback.onBatchReady(flushItems);
		}
	}
}
