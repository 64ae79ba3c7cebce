/*
 * Keeps the media index's type masks and counters in step with finished jobs. For a delete,
 * onBegin records a directory's id and onFinish removes that cache entry, so the two calls must
 * come in that order for one job. For other jobs that are path operations, the extension of a file
 * target gives a type. That type is merged into the parent's mask, spread to the ancestors when it
 * is new, and added to the matching counter.
 */
package app.ui;

import app.media.metadata.MetaFileTypes;
import filecopy.Job;
import filecopy.JobListener;
import filecopy.JobType;
import filecopy.PathOperation;
import media.metadata.FileTypeDetector;
import storage.file.FileNode;

/**
 * Keeps the media index up to date when jobs delete directories or add files.
 */
public final class FileChangeListener implements JobListener {
    public final MediaIndex index;
    /**
     * Id of the directory being deleted, held from onBegin until onFinish. It stays null when the
     * deleted item is a file.
     */
    public Long lastInsertedKey;

    public FileChangeListener(MediaIndex index) {
        this.index = index;
    }

    @Override
    public final int getOrder() {
        return 5;
    }

    @Override
    public final void onBegin(Job job) {
        if (job.type == JobType.DELETE) {
            FileNode file = job.file;
            if (file.isDirectory()) {
                lastInsertedKey = file.getId();
            }
        }
    }

    @Override
    public final void onFinish(Job job) {
        if (job.type == JobType.DELETE) {
            if (lastInsertedKey != null) {
                synchronized (index.lock) {
                    index.typeMasks.remove(lastInsertedKey); //Clear cache... or we are wasting memory
                }
                lastInsertedKey = null;
            }
            return;
        }
        if (!(job instanceof PathOperation)) {
            return;
        }
        PathOperation operation = (PathOperation) job;
        FileNode file = operation.target;
        if (file.isDirectory()) {
            return;// only files are counted
        }
        String name = file.getName();
        byte type = MetaFileTypes.typeForExtension(FileTypeDetector.getExtensionWithoutDot(name));
        // Only the low four bits count. An unknown extension that gives type 0 returns here.
        int categoryMask = (type & 0xf);
        if (categoryMask <= 0) {
            return; //We only care about files in our cache
        }
        FileNode parent = file.getParent();
        long parentId = parent.getId();
        synchronized (index.lock) {
            Byte oldMask = index.typeMasks.get(parentId);
            // A parent with no entry is first stored with the type, and oldMask is treated as 0,
            // so the test below still updates the ancestors.
            if (oldMask == null) {
                index.typeMasks.put(parentId, type);
                oldMask = (byte) 0;
            }
            // The parent and its ancestors are only updated when the parent gains a type it did not have.
            if ((oldMask & type) == 0) {
                index.typeMasks.put(parentId, (byte) (oldMask | type));
                // updateParents shifts the parent's combined bits into the upper four bits of each
                // ancestor's mask.
                index.updateParents(parent, oldMask | type);
            }
        }
        MediaIndex mediaIndex = index;
        // The counters change outside the lock, and only the single-bit types 1, 2, 4 and 8 reach
        // a case.
        switch (type) {
            case 2:
                mediaIndex.videoCount++;
                break;
            case 4:
                mediaIndex.audioCount++;
                break;
            case 8:
                mediaIndex.documentCount++;
                break;
            case 1:
                mediaIndex.imageCount++;
                break;
        }
    }
}
