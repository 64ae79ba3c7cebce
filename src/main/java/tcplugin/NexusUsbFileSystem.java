package tcplugin;

import android.app.Service;

import com.lanmebex.nexususb.importer.NexusUsbImporterApplication;
import com.lanmebex.nexususb.importer.R;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import app.util2.AppUtils;
import filecopy.FileOperationBatch;
import plugin.filesystem.binder.FileEntry;
import plugin.filesystem.binder.PluginFunctionsStub;
import plugin.filesystem.binder.RemoteDialogCallback;
import plugin.filesystem.binder.RemoteProgressCallback;
import storage.file.FileNode;

/**
 * The plug-in file system served by PluginService: the mounted volumes under the application's
 * virtual root ("/&lt;volume&gt;/path").
 */
public class NexusUsbFileSystem extends PluginFunctionsStub {
    public final Service service;
    /** Name of the single entry listed while no volume is mounted. */
    public final String rootName;
    public FileOperationBatch batch;
    public RemoteProgressCallback progressCallback;
    public RemoteDialogCallback dialogCallback;

    public NexusUsbFileSystem(Service service) {
        this.service = service;
        this.rootName = service.getString(R.string.app_name);
    }

    public final NexusUsbImporterApplication getApplication() {
        return (NexusUsbImporterApplication) service.getApplication();
    }

    /**
     * @return the node at the path, or null while no volume is exported
     */
    public final FileNode findNode(String path) throws IOException {
        NexusUsbImporterApplication application = getApplication();
        if (application.getRootNode() == null) {
            return null;
        }
        while (path.length() > 1 && path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        int slash = path.lastIndexOf('/');
        if (slash <= 0) {
            return application.resolvePath(path);
        }
        // The last name may not exist yet (the target of a put, a new folder or a rename).
        return application.resolvePath(path.substring(0, slash)).getChild(path.substring(slash + 1));
    }

    public static FileEntry toFileEntry(FileNode file) {
        FileEntry entry = new FileEntry();
        entry.name = file.getName();
        entry.path = file.getPath();
        // The byte after the path is the directory flag of the plug-in protocol (PluginItem).
        entry.hidden = file.isDirectory();
        entry.size = file.isDirectory() ? 0 : file.getLength();
        entry.modifiedTime = file.getLastModified();
        return entry;
    }

    /**
     * Copies a file. Flag 2 allows replacing an existing destination, flag 1 moves (the source is
     * deleted after the copy).
     *
     * @return 0 when done, 1 when the destination exists, 2 when the source is missing or a folder
     */
    public final int transfer(FileNode source, FileNode dest, int flags) throws IOException {
        if (source == null || dest == null || !source.exists() || source.isDirectory()) {
            return 2;
        }
        if (dest.exists()) {
            if ((flags & 2) == 0) {
                return 1;
            }
            dest.delete();
            dest = dest.getParent().getChild(dest.getName());
        }
        FileChannel in = source.openReadChannel();
        FileChannel out = null;
        try {
            if (in == null) {
                throw new FileNotFoundException(source.getPath());
            }
            out = dest.openWriteChannel();
            ByteBuffer buffer = ByteBuffer.allocate(64 * 1024);
            while (in.read(buffer) > 0) {
                buffer.flip();
                while (buffer.hasRemaining()) {
                    out.write(buffer);
                }
                buffer.clear();
            }
        } finally {
            AppUtils.closeQuietly(in);
            if (out != null) {
                out.close();
            }
        }
        dest.setLastModified(source.getLastModified());
        if ((flags & 1) != 0) {
            source.delete();
        }
        return 0;
    }

    public final void appendLine(int label, String value, StringBuilder message) {
        message.append(service.getString(label)).append(' ').append(value).append('\n');
    }
}
