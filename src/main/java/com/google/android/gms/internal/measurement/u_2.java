package com.google.android.gms.internal.measurement;

import app.ixtania.BlockIndexNode;
import app.ixtania.ExtXFileSystem;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * The app's own code under a minified name, merged from several classes. Roles here:
 * (25, 0): a sticky event slot: X holds the last event, Y the handler; w(event) posts, a(event)
 * delivers. (ExtXFileSystem, i_block): the ext indirect-block walker: X the list of
 * BlockIndexNode roots (single, double, triple indirect), Y the file system.
 */
public class u_2 implements app.log.WalkListener {
    public final int kind;
    public Object X;
    public Object Y;

    public u_2(int kind, int unused) {
        this.kind = kind;
    }

    public u_2(ExtXFileSystem fileSystem, ByteBuffer iBlock) {
        this.kind = 0;
        this.Y = fileSystem;
        ArrayList<BlockIndexNode> roots = new ArrayList<>(3);
        // i_block words 12, 13 and 14 hold the single, double and triple indirect blocks.
        for (int level = 0; level < 3; level++) {
            int block = iBlock.getInt(48 + level * 4);
            if (block != 0) {
                roots.add(new BlockIndexNode(this, block, level));
            }
        }
        this.X = roots;
    }

    /**
     * Posts an event: it is kept for handlers set later and handed to the current one.
     */
    public void w(Object event) {
        X = event;
        u_2 handler = (u_2) Y;
        if (handler != null) {
            handler.a(event);
        }
    }

    /**
     * Delivers an event to this handler.
     */
    public void a(Object event) {
        X = event;
    }

    /**
     * (IxriDorBinder, callback binder, 29): the fetch listener. Each folder's matches go to the
     * client as transaction 1 of INmiSearchListener: the folder path, the count and the entries;
     * the end of the walk sends a null path and no entries.
     */
    public u_2(Object owner, android.os.IBinder callback, int kind) {
        this.kind = kind;
        this.X = owner;
        this.Y = callback;
    }

    public void s(app.log.FileWalkTask task, storage.file.FileNode dir, java.util.List<storage.file.FileNode> files) {
        android.os.Parcel data = android.os.Parcel.obtain();
        try {
            data.writeInterfaceToken("com.lorsalor.ixridor.INmiSearchListener");
            data.writeString(dir == null ? null : dir.getPath());
            int count = files == null ? 0 : files.size();
            data.writeInt(count);
            for (int i = 0; i < count; i++) {
                app.ixridor.IxriDorBinder.writeEntry(files.get(i), data);
            }
            ((android.os.IBinder) Y).transact(1, data, null, android.os.IBinder.FLAG_ONEWAY);
        } catch (android.os.RemoteException e) {
            // The client is gone: stop the walk.
            task.running = false;
        } finally {
            data.recycle();
        }
    }
}
