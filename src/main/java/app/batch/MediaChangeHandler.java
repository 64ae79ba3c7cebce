/*
 * Keeps an ObservableListViewModel's items in step with finished file jobs. start registers the
 * handler with each FileOperationBatch through a WeakListener, and onFinish then branches on the
 * job type's ordinal. Ordinal 2 removes an item and ordinal 6 rebuilds an item already listed.
 * Other jobs either add a TypedMediaEntry for a FileEntry target, or insert or replace an entry
 * for a PathOperation target; for a move, the source item is also removed. Every branch first asks
 * the subclass's acceptsItem whether the file belongs in this list.
 */
package app.batch;

import android.app.Application;

import app.list.ItemRemoval;
import app.media.metadata.MediaEntry;
import app.media.metadata.MetaFileTypes;
import app.media.metadata.BaseExtractor;
import app.media.metadata.TypedMediaEntry;
import header.BoxHeader;
import filecopy.FileEntry;
import filecopy.Job;
import filecopy.JobListener;
import filecopy.JobType;
import filecopy.Lifecycle;
import filecopy.FileOperationBatch;
import filecopy.PathOperation;
import filecopy.WeakListener;
import storage.file.FileNode;

public abstract class MediaChangeHandler implements Lifecycle, JobListener {
    public final ObservableListViewModel owner;

    public MediaChangeHandler(ObservableListViewModel owner) {
        this.owner = owner;
    }

    @Override
    public final void onBegin(Job job) {
        // Nothing
    }

    @Override
    public final void onFinish(Job job) {
        FileNode file = job.file;
        // The switch dispatches on ordinal, so reordering the JobType constants changes which
        // branch runs.
        switch (job.type.ordinal()) {
            case 2: {
                if (acceptsItem(file)) {
                    // Ordinal 2 removes the item with this file's id; files that acceptsItem
                    // rejects are ignored.
                    owner.removeItem(new ItemRemoval(file.getId()));
                }
                break;
            }
            case 6: {
                if (acceptsItem(file)) {
                    long id = file.getId();
                    BoxHeader replaceIndex = null;
                    // Only the id search runs under the lock on owner.items. Building the new
                    // entry and calling replaceItem happen after the lock is released.
                    synchronized (owner.items) {
                        for (int i = 0; i < owner.items.size(); i++) {
                            if (id == ((MediaEntry) owner.items.get(i)).getKey()) {
                                // The first item whose key equals the file id wins; BoxHeader
                                // carries its index and item out of the loop.
                                replaceIndex = new BoxHeader(i, owner.items.get(i), 7);
                                break;
                            }
                        }
                    }
                    // When no listed item has this id, nothing is added: ordinal 6 only refreshes
                    // entries that are already shown.
                    if (replaceIndex != null) {
                        MediaEntry currentItem = (MediaEntry) replaceIndex.item;
                        Application application = owner.getApplication();
                        MediaEntry mediaEntry = MetaFileTypes.createFile(file, application);
                        // Only BaseExtractor entries get a thumbnail made before being handed to
                        // the owner.
                        if (mediaEntry instanceof BaseExtractor) {
                            ((BaseExtractor) mediaEntry).createThumbnail(application);
                        }
                        owner.replaceItem(currentItem, replaceIndex.index, mediaEntry);
                    }
                }
                break;
            }
            default: {
                // For a FileEntry job, the target is added without checking for an existing item
                // with the same id.
                if (job instanceof FileEntry) {
                    FileNode target = ((FileEntry) job).getTarget();
                    if (acceptsItem(target)) {
                        owner.add(new TypedMediaEntry(target, (byte) 16));
                    }
                } else if (job instanceof PathOperation) {
                    FileNode target = ((PathOperation) job).target;
                    if (acceptsItem(target)) {
                        Application application = owner.getApplication();
                        MediaEntry mediaEntry = MetaFileTypes.createFile(target, application);
                        if (mediaEntry instanceof BaseExtractor) {
                            ((BaseExtractor) mediaEntry).createThumbnail(application);
                        }
                        long id = target.getId();
                        BoxHeader replaceIndex = null;
                        synchronized (owner.items) {
                            for (int i = 0; i < owner.items.size(); i++) {
                                if (id == ((MediaEntry) owner.items.get(i)).getKey()) {
                                    replaceIndex = new BoxHeader(i, owner.items.get(i), 7);
                                    break;
                                }
                            }
                        }
                        if (replaceIndex == null) {
                            owner.add(mediaEntry);
                        } else {
                            owner.replaceItem(replaceIndex.item, replaceIndex.index, mediaEntry);
                        }
                    }
                    // A move also removes the source file's item, after the target has been
                    // handled. A local file is moved in place (its parent is the target's by now),
                    // so its item also goes wherever the target is not listed.
                    if (job.type == JobType.MOVE && (acceptsItem(file) || !acceptsItem(target))) {
                        owner.removeItem(new ItemRemoval(file.getId()));
                    }
                }
                break;
            }
        }
    }

    /**
     * Decides which files belong to this list; each update branch in onFinish checks it before
     * touching the owner.
     */
    protected abstract boolean acceptsItem(FileNode target);

    @Override
    public final void stop(FileOperationBatch batch) {
        //Nothing
    }

    @Override
    public final void start(FileOperationBatch batch) {
        // A new wrapper is registered on every batch this lifecycle is started for.
        batch.addListener(new WeakListener(this));
    }

    @Override
    public final int getOrder() {
        return 5;
    }
}
