/*
 * Application class that presents the mounted file systems as a virtual tree, one first-level node
 * per file system that is not a StorageVolume2. It resolves app paths into that tree and builds
 * content, document and play URIs for nodes. The embedded server is bound lazily through
 * runWhenReady, which queues callbacks in pendingActions until ready is set and also registers
 * file system and preference listeners. stopServer undoes the binding and both registrations, and
 * onFileSystemChanged calls it once no file systems remain. Copy jobs use a raw-JPEG extracting
 * factory when that preference is on.
 */
package com.lanmebex.nexususb.importer;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;

import androidx.core.content.FileProvider;

import filecopy.FileOperationBatch;
import filecopy.JobFactory;
import filecopy.JobType;

import com.lorsalor.fs.IFileSystem;
import com.lanmebex.nexususb.FileSystemListener;
import com.lanmebex.nexususb.FileSystemManager;
import com.lanmebex.nexususb.NexusUsbApplication;

import receivers.Attribute;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;

import app.analytics.AnalyticsTask;
import app.log.LogUtil;
import app.media.metadata.MediaEntry;
import app.media.metadata.MediaMetaFile;
import app.media.metadata.MediaScanner;
import app.ixridor.ListenerNotifier;
import app.profile.ProfileUtils;
import app.storage.docs.StorageVolume2;
import app.storage.docs.UriDescriptorSource;
import imaging.RawJpegJobFactory;
import events.EventBus;
import androidx.preference.PreferenceManager;
import storage.file.FileHolder;
import storage.file.FileLookup;
import storage.file.FileNode;
import storage.file.LocalFileHandle;
import storage.file.NamedFileNode;
import storage.file.VirtualFileNode;

public class NexusUsbImporterApplication extends NexusUsbApplication implements FileSystemListener {
    public static boolean initialized;
    /** Shown in the About dialog; nothing switches the app to offline mode. */
    public static boolean offlineMode;
    /**
     * A non-null value means the server is ready: isReady and runWhenReady test it, and stopServer
     * sets it back to null.
     */
    public FileIndexSink ready;
    public ListenerNotifier webdavListener;
    public PreferenceChangeListener preferenceListener;
    public ServerConnectionReceiver serviceConnection;
    public Attribute attribute;
    public final HashMap registry = new HashMap<>();
    /**
     * Callbacks waiting for the server; runWhenReady adds each one at most once, comparing with
     * equals.
     */
    public final LinkedBlockingQueue<FailableRunnable> pendingActions = new LinkedBlockingQueue<>();
    private static Class<? extends FileIndexSink> activityClass = FileByIdHandler.class;

    public static Class<? extends FileIndexSink> getActivityClass2() {
        return activityClass;
    }

    public static Uri toContentUri(Context context, File file) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            // The provider maps the file under its configured roots (res/xml/file_paths).
            return FileProvider.getUriForFile(context, "com.lorsalor.ume.fileprovider", file);
        } else {
            return Uri.fromFile(file);
        }
    }

    @Override
    public final String getAppFlavor() {
        return getString(R.string.app_name);
    }

    @Override
    public final String getStoragePermission() {
        return Manifest.permission.WRITE_EXTERNAL_STORAGE;
    }

    @Override
    public final JobFactory getDefaultOptions(JobType type) {
        // Only copy jobs can get a different factory. With extractRawJpeg on they use
        // RawJpegJobFactory; otherwise, and for every other job type, the batch default is
        // returned.
        if (type == JobType.COPY) {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
            boolean extract = settings.getBoolean("extractRawJpeg", false);
            if (extract) {
                return new RawJpegJobFactory(this);
            }
        }
        return FileOperationBatch.DEFAULT;
    }

    /**
     * Returns the root path which includes volume names under the root.
     * @return The virtual root node, or null if no file systems are available
     */
    public final VirtualFileNode getRootNode() {
        // The virtual root is rebuilt on each call. Each child wraps a file system's root and is
        // given the hex string of that file system's size, so a size of 4096 gives 1000. Null
        // entries and StorageVolume2 instances are skipped, and null is returned when nothing
        // remains.
        List<IFileSystem> fileSystems = getFileSystemManager().getFileSystems();
        if (fileSystems.isEmpty()) {
            return null;
        }

        VirtualFileNode virtualRootNode = new VirtualFileNode(null, FileNode.SEPARATOR);
        ArrayList<FileNode> children = new ArrayList<>(fileSystems.size());
        for (IFileSystem fs : fileSystems) {
            if (fs != null && !(fs instanceof StorageVolume2)) {
                children.add(new NamedFileNode(fs.getRoot(), Long.toHexString(fs.getSize()), virtualRootNode));
            }
        }

        if (children.isEmpty()) {
            return null;
        }

        virtualRootNode.children = children.toArray(new NamedFileNode[children.size()]);
        return virtualRootNode;
    }

    /**
     * Get a uri for a node.
     *
     * @return The uri or null
     */
    public final Uri getUriForNode(FileNode fileNode, boolean includeMediaCache) {
        // Chooses the URI by node type, in this order. Local file handles, and any FileHolder when
        // includeMediaCache is set, get a content URI for their backing file. Nodes carrying their
        // own URI return it. From O the rest get a document URI under the importer's documents
        // authority. Before O the rest get null, and on O and later a node whose URI string cannot
        // be built also gets null.
        Uri uri = null;
        if ((fileNode instanceof LocalFileHandle)
                || (includeMediaCache && (fileNode instanceof FileHolder))) {
            FileHolder fileHolder = (FileHolder) fileNode;
            File file = fileHolder.getFile();
            uri = toContentUri(this, file);
        } else if (fileNode instanceof UriDescriptorSource) {
            uri = ((UriDescriptorSource)fileNode).getUri();
        } else if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                String uriString = FileSystemManager.getUriString(fileNode);
                uri = DocumentsContract.buildDocumentUri("com.lanmebex.nexususb.importer.documents",
                        uriString);
            } catch (IOException e) {
                // ignore
            }
        }
        return uri;
    }

    /**
     * Builds the url to play the file.
     * @param entry The media file entry carrying the file
     * @return The url to play. Or null (if the web server is unavailable)
     */
    public final String buildPlayUrl(MediaEntry entry) {
        // The URL is the server base, then /play/, the node id, a slash and the URL-encoded name.
        // For example, id 7 and name "My Song.mp3" give base/play/7/My%20Song.mp3. The result is
        // null only when no server connection exists.
        ServerConnectionReceiver connection = serviceConnection;
        if (connection == null) {
            return null;
        }
        StringBuilder serverUrl = ServerConnectionReceiver.buildServerUrl(connection);
        FileNode media = entry.file;
        StringBuilder url = new StringBuilder(serverUrl);
        url.append("/play/").append(media.getId()).append('/');
        try {
            String name = URLEncoder.encode(media.getName(), "UTF-8")
                    // URLEncoder encodes spaces as '+', use %20 instead
                    .replaceAll("\\+", "%20");
            url.append(name);
        } catch (UnsupportedEncodingException e) {
            LogUtil.log(Level.SEVERE, ProfileUtils.xorDecode(LogUtil.defaultTag), null, e);
        }
        return url.toString();
    }

    public final boolean hasRealFileSystems() {
        // Uses the same filter as getRootNode and returns true as soon as one non-null file system
        // is not a StorageVolume2.
        for (IFileSystem m: getFileSystemManager().getFileSystems()) {
            boolean real = m != null && !(m instanceof StorageVolume2);
            if (real) {
                return true;
            }
        }

        return false;
    }

    public final boolean isReady() {
        return ready != null;
    }

    @Override
    public final void onFileSystemChanged(int modId, IFileSystem fileSystem) {
        // The server is stopped only for a change reporting a null file system, while the server
        // is ready and no file systems remain. Other changes leave it running.
        if (fileSystem == null && isReady() && getFileSystemManager().getFileSystems().isEmpty()) {
            stopServer();
        }
    }

    /**
     * Resolves a path to a FileNode
     * @param path The path within the app
     * @return FileNode
     * @throws FileNotFoundException If the path is unavailable
     */
    public final FileNode resolvePath(String path) throws FileNotFoundException {
        // Paths take the form /volume/rest. A null path, "" or "/" gives the virtual root; /usb1
        // gives that volume's root; /usb1/DCIM/a.jpg resolves DCIM and a.jpg starting at index 2
        // of the split array. Even the root request throws when no exported file system exists.
        VirtualFileNode virtualRoot = getRootNode();
        if (virtualRoot == null) {
            throw new FileNotFoundException("No Exported File Systems");
        }

        String[] paths;
        if (path == null) {
            paths = new String[0];
        } else {
            paths = path.split("/");
        }

        FileNode fileNode = null;
        if (paths.length == 0 || paths.length == 1) {
            fileNode = virtualRoot;
        } else {
            String volName = paths[1];
            IFileSystem fileSystem = this.getFileSystemManager().findFileSystemByVolume(volName);
            if (fileSystem == null) {
                throw new FileNotFoundException();
            }
            fileNode = fileSystem.getRoot();
            if (paths.length != 2) {
                try {
                    fileNode = FileLookup.resolveChild(fileNode, paths, 2);
                } catch (IOException e) {
                    throw new FileNotFoundException(e.getMessage());
                }
                if (fileNode == null) {
                    throw new FileNotFoundException();
                }
            }
        }
        return fileNode;
    }


    /**
     * Queue until the server is ready
     * @param onReady Callback when the server is ready
     */
    public final void runWhenReady(FailableRunnable onReady) {
        // Runs onReady at once if the server is ready, otherwise queues it; a null onReady only
        // triggers the binding. The first call without a connection binds NioSocketServerService,
        // passing exposeServer and, when WebDAV is on, port 8321. It then listens for file system
        // and preference changes. The connection field is set before bindService, so later calls
        // do not bind again until stopServer clears it.
        ServerConnectionReceiver connection = this.serviceConnection;
        if (onReady != null) {
            if (ready == null) {
                // queues until the server is ready
                LinkedBlockingQueue<FailableRunnable> onReadyQueue = pendingActions;
                if (!onReadyQueue.contains(onReady)) {
                    onReadyQueue.add(onReady);
                }
            } else {
                onReady.run();
            }
        }

        if (connection == null) {
            connection = serviceConnection = new ServerConnectionReceiver(this);
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            boolean exposeServer = preferences.getBoolean("exposeServer", false);
            Intent intent = new Intent(this, NioSocketServerService.class);
            intent.putExtra("exposeServer", exposeServer);
            if (preferences.getBoolean("enableWebdav", false)) {
                intent.putExtra("port", 8321);
            }
            // BIND_AUTO_CREATE creates the service if it is not already running.
            bindService(intent, connection, Context.BIND_AUTO_CREATE);
            getFileSystemManager().addListener(this); // used to monitor for file system count

            // The preference listener is registered at most once until stopServer unregisters it
            // and clears the field.
            if (preferenceListener == null) {
                preferenceListener = new PreferenceChangeListener(this);
                preferences.registerOnSharedPreferenceChangeListener(preferenceListener);
            }
        }
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        boolean enableWebDav = settings.getBoolean("enableWebdav", false);
        // The WebDAV listener is added at startup only if enableWebdav is already on.
        if (enableWebDav && webdavListener == null) {
            webdavListener = new ListenerNotifier(this);
            getFileSystemManager().addListener(webdavListener);
        }

        // From R a MediaScanner is registered on the shared event bus.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            EventBus eventBus = EventBus.getInstance();
            eventBus.register(new MediaScanner(this));
        }
        MediaMetaFile.frameSniffer = new AnalyticsTask(23);
    }

    public final void stopServer() {
        // Each step checks its own state, so a call without a bound connection still removes the
        // file system listener and any preference listener.
        ServerConnectionReceiver connection = serviceConnection;
        if (connection != null) {
            try {
                unbindService(connection);
            } catch (IllegalArgumentException e) {
                // Ignore, the service was not bound
            }
            // Unbinding does not call onServiceDisconnected: drop the old service's broadcasts
            // here, so a late "socketServerStarted" cannot install a sink over a stopped server.
            connection.onServiceDisconnected(null);
            // Clearing both fields lets the next runWhenReady bind a fresh service and queue
            // callbacks until that service reports ready.
            this.serviceConnection = null;
            this.ready = null;
        }

        getFileSystemManager().removeListener(this);
        if (preferenceListener != null) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            preferences.unregisterOnSharedPreferenceChangeListener(preferenceListener);
            preferenceListener = null;
        }
    }

}
