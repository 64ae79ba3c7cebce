package app.task;

import java.io.IOException;
import java.util.ArrayDeque;

import app.ui.ListingCallback;
import app.ui.MediaIndex;
import storage.file.FileNode;

/**
 * Replays the directories a MediaIndex has already scanned to a newly set callback: each
 * process() lists one of them, reports it when it holds a type the callback asked for, and queues
 * its scanned sub-directories that hold such a type below them.
 */
public final class Prefetcher {
    public final MediaIndex index;
    public final ArrayDeque<FileNode> pending = new ArrayDeque<>();

    public Prefetcher(MediaIndex index) {
        this.index = index;
        pending.add(index.root);
    }

    public void process() {
        final FileNode dir = pending.pollFirst();
        final ListingCallback callback = index.callback;
        if (dir == null || callback == null) {
            pending.clear();
            return;
        }
        final int wanted = index.callbackMask & 0xF;
        Byte mask;
        synchronized (index.lock) {
            mask = index.typeMasks.get(dir.getId());
        }
        // Directories not scanned yet are reported by the scanner itself.
        if (mask == null) {
            return;
        }
        final FileNode[] files;
        try {
            files = dir.getChildren();
        } catch (Exception e) {
            // The listing's IOException is not declared by FileNode.
            callback.onError(e instanceof IOException ? (IOException) e : new IOException(e));
            return;
        }
        if (files == null) {
            return;
        }
        if ((mask & wanted) != 0) {
            callback.onListed(files);
        }
        synchronized (index.lock) {
            for (FileNode file : files) {
                if (file.isDirectory()) {
                    final Byte childMask = index.typeMasks.get(file.getId());
                    if (childMask != null && ((childMask | childMask >> 4) & wanted) != 0) {
                        pending.add(file);
                    }
                }
            }
        }
    }
}
