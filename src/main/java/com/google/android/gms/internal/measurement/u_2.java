package com.google.android.gms.internal.measurement;

import app.ixtania.BlockIndexNode;
import app.ixtania.ExtXFileSystem;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * The app's own code under a minified name, merged from several classes. Roles here:
 * (25, 0): a sticky event slot: X holds the last event, Y the handler; w(event) posts, a(event)
 * delivers (to listener, if set). (ExtXFileSystem, i_block): the ext indirect-block walker: X the list of
 * BlockIndexNode roots (single, double, triple indirect), Y the file system.
 * (ReaderRegistrySet): an ISO box tree: Y the root registry; parse runs a BoxParser over a file.
 * (FileNode folder): the destination folder of a copy or move (FileSource): X the folder.
 */
public class u_2 implements app.log.WalkListener, app.batch.PlayerFactory, app.batch.FileSource {
    public final int kind;
    public Object X;
    public Object Y;
    /** Role (25, 0): the UI listener that a delivered event is shown to (MainActivity while resumed). */
    public fat.Visitor listener;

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
        fat.Visitor visitor = listener;
        if (visitor != null && event instanceof events.StatusEvent) {
            visitor.visit((events.StatusEvent) event);
        }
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

    public u_2(app.mp4.box.ReaderRegistrySet root) {
        this.kind = 0;
        this.Y = root;
    }

    /**
     * Parses the whole file from its start with this box tree, handing the values to listener.
     */
    public void parse(com.lorsalor.iso.FileChannelReader reader, com.lorsalor.iso.BoxListener listener) throws java.io.IOException {
        reader.seek(0);
        new com.lorsalor.iso.BoxParser(this, reader, listener).parseBoxes((com.lorsalor.iso.Transformer) Y, reader.channel.size());
    }

    // Role (activity, 21): the edit-intent helper of UsbExplorerActivity. X is the activity, Y a
    // cache of editor lists by MIME type. The statics hold the edit in progress: Z the edited file,
    // U0 the Uri handed to the editor, V0 the observer that sees the editor's saves.
    public static storage.file.FileNode Z;
    public static android.net.Uri U0;
    public static observer.EditObserver V0;

    public u_2(Object key, int kind, Object value) {
        this.kind = kind;
        this.X = key;
        this.Y = value;
    }

    public u_2(Object activity, int kind) {
        this.kind = kind;
        this.X = activity;
        this.Y = new java.util.HashMap<String, java.util.List<android.content.pm.ResolveInfo>>();
    }

    /** The ACTION_EDIT intent for a file's MIME type. */
    public android.content.Intent o(storage.file.FileNode file) {
        final String mimeType = media.metadata.FileTypeDetector.getMimeType(file.getName());
        return new android.content.Intent(android.content.Intent.ACTION_EDIT)
                .setType(mimeType == null ? "*/*" : mimeType);
    }

    /** The editors for a file's MIME type, cached until f(). */
    @SuppressWarnings("unchecked")
    public java.util.List<android.content.pm.ResolveInfo> n(storage.file.FileNode file) {
        final android.content.Intent intent = o(file);
        final java.util.Map<String, java.util.List<android.content.pm.ResolveInfo>> cache =
                (java.util.Map<String, java.util.List<android.content.pm.ResolveInfo>>) Y;
        java.util.List<android.content.pm.ResolveInfo> list = cache.get(intent.getType());
        if (list == null) {
            list = ((android.content.Context) X).getPackageManager().queryIntentActivities(intent, 0);
            cache.put(intent.getType(), list);
        }
        return list;
    }

    /**
     * Role 21: drops the cached editors and any edit in progress. Role 23 (ResultCache's holder:
     * X the entry, Y its result): releases the result.
     */
    public void f() {
        if (kind == 23) {
            if (Y instanceof app.batch.Reloadable) ((app.batch.Reloadable) Y).reload();
            Y = null;
            return;
        }
        ((java.util.Map<?, ?>) Y).clear();
        Z = null;
        U0 = null;
    }

    /**
     * Opens uri (the file's copy in a content provider) in the editor component for a result
     * (UsbExplorerActivity.EDIT_INTENT_CODE). The observer records where the editor saves.
     */
    public static void x(storage.file.FileNode file, android.net.Uri uri, boolean descendants,
            android.content.ComponentName component, android.app.Activity activity) {
        final android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_EDIT);
        intent.setDataAndType(uri, media.metadata.FileTypeDetector.getMimeType(file.getName()));
        intent.setComponent(component);
        intent.addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION
                | android.content.Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        if (V0 != null) {
            activity.getContentResolver().unregisterContentObserver(V0);
        }
        V0 = new observer.EditObserver(new android.os.Handler(android.os.Looper.getMainLooper()));
        activity.getContentResolver().registerContentObserver(uri, descendants, V0);
        Z = file;
        U0 = uri;
        activity.startActivityForResult(intent, 2049);
    }

    // Role (favourites set, application): the search filter that keeps the favourite files when the
    // query is the favourites item's title. X is the set, Y the application.
    public u_2(java.util.Set<?> selected, android.app.Application application) {
        this.kind = 0;
        this.X = selected;
        this.Y = application;
    }

    @Override
    public app.log.Filter createSource(String query) {
        final String word = getName3((android.content.Context) Y);
        return word.equalsIgnoreCase(query.trim())
                ? new app.batch.ItemSetFilter(query, (java.util.Set<?>) X) : null;
    }

    @Override
    public String getName3(android.content.Context context) {
        // The title of the favourites menu item, which sets it as the query.
        return context.getString(com.lanmebex.nexususb.importer.R.string.browse_favorite);
    }

    // Role (folder): the destination folder of a transfer, for every item (DestFolderFragment,
    // SplitFilesFragment).
    public u_2(storage.file.FileNode folder) {
        this.kind = 25;
        this.X = folder;
    }

    @Override
    public storage.file.FileNode loadItem(app.media.metadata.MediaEntry item) {
        return (storage.file.FileNode) X;
    }

    @Override
    public storage.file.FileNode getCurrentItem() {
        return (storage.file.FileNode) X;
    }
}
