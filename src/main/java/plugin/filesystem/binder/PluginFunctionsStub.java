/*
 * Serves the file-system plugin interface over Binder. onTransact decodes each numbered call from
 * the incoming Parcel, casts itself to NexusUsbFileSystem to look up FileNode objects and run
 * transfers, then writes a status code or data back. State shared between calls lives on that
 * plugin object: code 13 stores the progress and dialog callbacks that the properties dialog of
 * code 9 later uses, and code 12 cancels whatever batch sits in its batch field. Each numbered
 * call consumes the interface token first and replies with writeNoException before its result, so
 * the caller reads them in that order.
 */
package plugin.filesystem.binder;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import filecopy.FileOperationBatch;

import com.android.tcplugins.FileSystem.IPluginFunctions;
import com.lanmebex.nexususb.importer.NexusUsbImporterApplication;
import com.lanmebex.nexususb.importer.R;
import com.lanmebex.nexususb.importer.ServerConnectionReceiver;

import app.util2.AppUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.logging.Level;

import app.log.LogUtil;

import binder.util.BinderUtils;

import media.metadata.FileTypeDetector;
import media.metadata.ImageInfoWrapper;

import app.media.metadata.BaseExtractor;
import app.media.metadata.BitmapRequest;
import app.media.metadata.MediaEntry;
import app.media.metadata.MetaFileTypes;

import app.media.image.BitmapDecoder;

import app.ixridor.IxriDorSupport;

import storage.file.FileNode;
import storage.file.LocalFileHandle;

import tcplugin.NexusUsbFileSystem;

/**
 * Every numbered transaction casts this object to NexusUsbFileSystem, so only that subclass can
 * serve them without a ClassCastException.
 */
public abstract class PluginFunctionsStub extends Binder implements IPluginFunctions
{
    public PluginFunctionsStub()
    {
        // Registering under the descriptor lets a caller in the same process get this object back
        // from queryLocalInterface instead of a proxy.
        attachInterface(this, "com.android.tcplugins.FileSystem.IPluginFunctions");
    }

    @Override
    public final IBinder asBinder()
    {
        return this;
    }

    @Override
    public final boolean onTransact(int code, Parcel data, Parcel reply, int transactionFlags)
            throws RemoteException
    {
        switch (code)
        {
            // Answers the standard descriptor query with the same string the constructor
            // registers, without checking any token.
            case INTERFACE_TRANSACTION:
                reply.writeString("com.android.tcplugins.FileSystem.IPluginFunctions");
                return true;

            case 1:
            {
                // The arguments that follow are read in the exact order the caller wrote them; a
                // wrong order misreads every later field.
                BinderUtils.enforceInterface(data, "com.android.tcplugins.FileSystem.IPluginFunctions");
                LogUtil.log(Level.INFO, "NMITC - getSupportedFunctions()");
                reply.writeNoException();
                // 4095 is 0xFFF, the twelve lowest bits all set; it is returned unchanged on every
                // call.
                int result = 4095;
                reply.writeInt(result);
                return true;
            }

            case 2:
            {
                BinderUtils.enforceInterface(data, "com.android.tcplugins.FileSystem.IPluginFunctions");
                String source = data.readString();
                ArrayList<FileEntry> files = null;
                NexusUsbFileSystem tcPlugin = (NexusUsbFileSystem) this;
                try
                {
                    FileNode item = tcPlugin.findNode(source);
                    // A path that resolves to no node gets a one-item list whose entry carries
                    // only the plugin's root name, with every other field at its FileEntry
                    // default.
                    if(item==null)
                    {
                        FileEntry rootFile = new FileEntry();
                        rootFile.name = tcPlugin.rootName;
                        files = new ArrayList<FileEntry>(1);
                        files.add(rootFile);
                    }
                    else
                    {
                        FileNode[] children = item.getChildren();
                        FileEntry file;
                        // Capacity is the full child count, but children flagged as skipped in
                        // listings are left out, so the list can be shorter.
                        files = new ArrayList<FileEntry>(children.length);
                        for (FileNode child : children)
                        {
                            if(!child.isSkippedInListings())
                            {
                                file = NexusUsbFileSystem.toFileEntry(child);
                                files.add(file);
                            }
                        }
                    }
                }
                catch (IOException e)
                {
                }
                reply.writeNoException();
                // If findNode or getChildren throws, files is still null here and goes out as a
                // null list rather than an empty one.
                reply.writeTypedList(files);
                return true;
            }

            case 3:
            {
                BinderUtils.enforceInterface(data, "com.android.tcplugins.FileSystem.IPluginFunctions");
                String name = data.readString();
                // Result is 1 once a node was found and delete returned without an IOException; a
                // path with no node or a thrown IOException gives 0.
                int result = 0;
                NexusUsbFileSystem tcPlugin = (NexusUsbFileSystem) this;
                try
                {
                    FileNode item = tcPlugin.findNode(name);
                    if(item!=null)
                    {
                        item.delete();
                        result = 1;
                    }
                }
                catch (IOException e)
                {
                }
                reply.writeNoException();
                reply.writeInt(result);
                return true;
            }

            case 4:
            {
                BinderUtils.enforceInterface(data, "com.android.tcplugins.FileSystem.IPluginFunctions");
                String localPath = data.readString();
                int result = 0;
                NexusUsbFileSystem tcPlugin = (NexusUsbFileSystem) this;
                try
                {
                    FileNode item = tcPlugin.findNode(localPath);
                    if(item!=null)
                    {
                        // A folder with any children is left in place and reports 0, so removing a
                        // tree means emptying it first.
                        FileNode[] children = item.getChildren();
                        if(children.length==0) // only for empty folders
                        {
                            item.delete();
                            result = 1;
                        }
                    }
                }
                catch (IOException ignored)
                {
                }
                reply.writeNoException();
                reply.writeInt(result);
                return true;
            }

            case 5:
            {
                BinderUtils.enforceInterface(data, "com.android.tcplugins.FileSystem.IPluginFunctions");
                String path = data.readString();
                int result = 0;
                try
                {
                    FileNode dir = ((NexusUsbFileSystem) this).findNode(path);
                    // Creates a directory only when the path resolves to a node that does not
                    // exist yet; an existing node, an unresolved path or any exception at all (the
                    // catch takes Exception) returns 0.
                    if(dir!=null && !dir.exists())
                    {
                        dir.mkdir();
                        result = 1;
                    }
                }
                catch(Exception ignored)
                {}
                reply.writeNoException();
                reply.writeInt(result);
                return true;
            }

            case 6:
            {
                BinderUtils.enforceInterface(data, "com.android.tcplugins.FileSystem.IPluginFunctions");
                String localPath = data.readString();
                String[] remoteName = data.createStringArray();
                int flags = data.readInt();
                // The two longs after the flags are read and discarded; they must still be
                // consumed so the Parcel position stays right.
                data.readLong();
                data.readLong();
                NexusUsbFileSystem tcPlugin = (NexusUsbFileSystem) this;
                try
                {
                    FileNode source = tcPlugin.findNode(localPath);
                    // Only the first element of remoteName is used, as a local destination file;
                    // the whole array is written back after the status.
                    LocalFileHandle dest = new LocalFileHandle(new File(remoteName[0]));
                    // flags is reused to hold the status that transfer returns; an IOException
                    // from lookup or transfer reports 2 instead.
                    flags = tcPlugin.transfer(source, dest, flags);
                }
                catch (IOException e)
                {
                    flags = 2;
                }

                reply.writeNoException();
                reply.writeInt(flags);
                reply.writeStringArray(remoteName);
                return true;
            }

            case 7:
            {
                BinderUtils.enforceInterface(data, "com.android.tcplugins.FileSystem.IPluginFunctions");
                String localName = data.readString();
                String remoteName = data.readString();
                int flags = data.readInt();
                NexusUsbFileSystem tcPlugin = (NexusUsbFileSystem) this;
                File source = new File(localName);
                if(source.isFile())
                {
                    // With the 2 bit clear and either the 0x08 or 0x10 bit set, nothing is copied
                    // and 1 is returned; for example flags 0x08 gives 1, while 0x0A goes on to
                    // transfer.
                    if (((flags & 2) == 0) && ((flags & 0x18) != 0))
                    {
                        flags = 1;
                    }
                    else
                    {
                        try
                        {
                            LocalFileHandle src = new LocalFileHandle(new File(localName));
                            FileNode dest = tcPlugin.findNode(remoteName);
                            flags = tcPlugin.transfer(src, dest, flags);
                        }
                        catch (IOException e)
                        {
                            flags = 2;
                        }
                    }
                }
                else
                {
                    // A local name that is not a regular file, whether missing or a directory,
                    // reports 2 without any lookup on the plugin side.
                    flags = 2;
                }
                reply.writeNoException();
                reply.writeInt(flags);
                return true;
            }

            case 8:
            {
                BinderUtils.enforceInterface(data, "com.android.tcplugins.FileSystem.IPluginFunctions");
                // The first string is looked up below as the node to move and the second as its
                // target.
                String destNode = data.readString();
                String srcNode = data.readString();
                boolean overwrite = data.readInt() != 0;
                boolean replaceExisting = data.readInt() != 0;
                data.readLong();
                data.readLong();
                NexusUsbFileSystem tcPlugin = (NexusUsbFileSystem) this;

                // Flags passed to transfer: replaceExisting adds 2 and overwrite adds 1, so both
                // true gives 3 and both false gives 0.
                int flags = 0;
                if (replaceExisting)
                    flags |= 2;

                if (overwrite)
                    flags |= 1;
                // Results: 0 after a rename, 1 when another node holds the target name and
                // replacing was not asked, 2 when either node is missing or an IOException occurs,
                // 4 when the source is read-only; a move across folders returns whatever transfer
                // gives.
                int result = 0;
                try
                {
                    FileNode source = tcPlugin.findNode(destNode);
                    if(source==null)
                        result = 2;
                    else if(source.isReadOnly())
                        result = 4;
                    else
                    {
                        FileNode dest = tcPlugin.findNode(srcNode);
                        if(dest!=null)
                        {
                            // Nodes whose parents differ go through transfer with the flags built
                            // above; a shared parent is handled as a rename in place.
                            FileNode sourceParent = source.getParent();
                            FileNode destinationParent = dest.getParent();
                            if(sourceParent.equals(destinationParent)) // same parent -> rename
                            {
                                // The name as sent: a name that differs only in case finds the file itself
                                String name = srcNode.substring(srcNode.lastIndexOf('/') + 1);
                                // A different existing node at the target blocks the rename unless
                                // replaceExisting is set, in which case that node is deleted first
                                // and the source then takes the new name.
                                if(dest.exists() && !dest.equals(source))
                                {
                                    if(replaceExisting)
                                    {
                                        dest.delete();
                                        source.setName(name);
                                    }
                                    else
                                        result = 1;
                                }
                                else
                                    source.setName(name);
                            }
                            else
                                result = tcPlugin.transfer(source, dest, flags);
                        }
                        else
                            result = 2;
                    }
                }
                catch (IOException e)
                {
                    result = 2;
                }
                reply.writeNoException();
                reply.writeInt(result);
                return true;
            }

            case 9:
            {
                BinderUtils.enforceInterface(data, "com.android.tcplugins.FileSystem.IPluginFunctions");
                String[] localPaths = data.createStringArray();
                String command = data.readString();
                NexusUsbFileSystem tcPlugin = (NexusUsbFileSystem) this;
                NexusUsbImporterApplication application = tcPlugin.getApplication();
                // Only startserver is tested together with the availability check; when
                // IxriDorSupport reports unavailable, the command falls through the remaining
                // branches, matches none and returns 1.
                final boolean startServer = command.equalsIgnoreCase("startserver");
                Service service = tcPlugin.service;
                // 1 stays for unmatched commands, a failed startserver and the properties branch;
                // 0 marks a handled start or stop, and -1 is what open returns when the node
                // exists.
                int result = 1;

                if(startServer && IxriDorSupport.isAvailable(application))
                {
                    try
                    {
                        // Registers the node's media entry under its own key, then overwrites
                        // localPaths[0] with the server URL plus "/tc"; that path reaches the
                        // caller through the echoed array.
                        FileNode file = tcPlugin.findNode(localPaths[0]);
                        if(file==null)
                            throw new FileNotFoundException(localPaths[0]);
                        final MediaEntry key = MetaFileTypes.createFile(file, service);
                        tcPlugin.getApplication().registry.put(key.getKey(), key);
                        localPaths[0] = ServerConnectionReceiver.buildServerUrl(application.serviceConnection).toString()+"/tc";
                        result = 0;
                    }
                    catch (IOException e)
                    {
                    }
                }
                else if(command.equalsIgnoreCase("stopserver"))
                {
                    // The server is stopped only when the application reports ready, but the
                    // answer is 0 either way.
                    if(application.isReady())
                        application.stopServer();
                    result = 0;
                }

                else if(command.equalsIgnoreCase("open"))
                {
                    try
                    {
                        FileNode file = tcPlugin.findNode(localPaths[0]);
                        if(file!=null)
                        {
                            // The entry is registered only while the application is ready, yet -1
                            // is set whenever the node exists, ready or not.
                            if(application.isReady())
                            {
                                final MediaEntry key;
                                key = MetaFileTypes.createFile(file, service);
                                tcPlugin.getApplication().registry.put(key.getKey(), key);
                            }
                            result = -1;
                        }
                    }
                    catch (IOException ignored)
                    {
                    }
                }
                else if(command.compareTo("properties")==0)
                {
                    // "properties" matches case-sensitively, unlike the other commands. The
                    // parent-directory marker opens this app's launch activity with the preference
                    // category instead of a dialog.
                    if(localPaths[0].equals(FileNode.FILE_PARENT_DIR))
                    {
                        final Context self = tcPlugin.getApplication();
                        final PackageManager packageManager = self.getPackageManager();
                        final String selfPackage = self.getPackageName();
                        Intent launch = packageManager.getLaunchIntentForPackage(selfPackage);
                        // NEW_TASK is required because the activity is started from a Service
                        // context, not from an Activity.
                        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        launch.addCategory(Intent.CATEGORY_PREFERENCE);
                        service.startActivity(launch);
                    }
                    else
                    {
                        FileNode file = null;
                        try
                        {
                            file = tcPlugin.findNode(localPaths[0]);
                        }
                        catch(IOException ignored)
                        {}
                        if(file==null)
                        {
                            String version;
                            try
                            {
                                final PackageInfo packageInfo = service.getPackageManager().getPackageInfo(service.getPackageName(), PackageManager.GET_META_DATA);
                                version = packageInfo.versionName;
                            }
                            catch (Exception ignored)
                            {
                                version = "";
                            }
                            final String appName = service.getString(R.string.app_name);
                            final String message = appName+' '+version+'\n'+
                                    service.getString(R.string.copyright);
                            // Any exception from the dialog call is swallowed, including the case
                            // where code 13 left no dialog callback set.
                            try
                            {
                                ((RemoteDialogCallbackProxy) tcPlugin.dialogCallback).showMessage(8, appName, message);
                            }
                            catch(Exception ignored)
                            {}
                        }
                        else
                        {
                            // The message gets location, size (files only), created and modified
                            // times in the default locale's long format, attributes, a blank line,
                            // then free and total space.
                            final StringBuilder message = new StringBuilder();
                            tcPlugin.appendLine(R.string.location, file.getParent().getPath(), message);

                            if(!file.isDirectory())
                                tcPlugin.appendLine(R.string.sizeLabel, AppUtils.formatFileSize(file.getLength()), message);

                            final DateFormat dtf = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG);
                            tcPlugin.appendLine(R.string.created, dtf.format(new Date(file.getCreationTime())), message);
                            tcPlugin.appendLine(R.string.modified, dtf.format(new Date(file.getLastModified())), message);


                            final ArrayList<String> attributeList = new ArrayList<String>(2);
                            if(file.isHidden())
                                attributeList.add(service.getString(R.string.hidden));
                            if(file.isReadOnly())
                                attributeList.add(service.getString(R.string.readOnly));

                            final String attributes = attributeList.toString();

                            // List.toString gives the form "[a, b]", and the substring drops the
                            // brackets, so two flags read "a, b" and an empty list "[]" becomes an
                            // empty string.
                            tcPlugin.appendLine(R.string.attributes, attributes.substring(1, attributes.length()-1), message);

                            message.append('\n');

                            final long totalSize = file.getTotalSpace();
                            final String spacesDescription;
                            // A total of zero or less shows the localized unknown text instead of
                            // a free/total pair.
                            if(totalSize>0)
                                spacesDescription = AppUtils.formatFileSize(file.getFreeSpace())+" / "+AppUtils.formatFileSize(totalSize);
                            else
                                spacesDescription = service.getString(R.string.unknown);
                            message.append(service.getString(R.string.free)).append(' ').append(spacesDescription);

                            ((RemoteDialogCallbackProxy) tcPlugin.dialogCallback).showMessage(8, file.getName(), message.toString());
                        }
                    }
                }
                reply.writeNoException();
                reply.writeInt(result);
                // localPaths goes back after the result; it carries the server URL only after a
                // successful startserver.
                reply.writeStringArray(localPaths);
                return true;
            }

            case 10:
            {
                BinderUtils.enforceInterface(data, "com.android.tcplugins.FileSystem.IPluginFunctions");
                String path = data.readString();
                NexusUsbFileSystem plugin = (NexusUsbFileSystem) this;
                final Service service = plugin.service;
                // Only extensions that MetaFileTypes maps to type 1 or 4 enter the thumbnail work;
                // every other path skips straight to the reply.
                final byte fileType = MetaFileTypes.typeForExtension(FileTypeDetector.getExtensionWithoutDot(path));
                if(fileType==1||fileType==4)
                {
                    try
                    {
                        final MediaEntry audioFile;
                        final FileNode file = plugin.findNode(path);
                        audioFile = MetaFileTypes.createFile(file, service);
                        // Only a BaseExtractor entry builds a thumbnail. The decode request is 256
                        // by 256 in RGB_565, using the image's rotation and the processor's source
                        // value.
                        if(audioFile instanceof BaseExtractor)
                        {
                            final BaseExtractor processor = (BaseExtractor) audioFile;
                            processor.createThumbnail(service);
                            final ImageInfoWrapper imageInfo = processor.currentResult();
                            final BitmapRequest bmpRequest = new BitmapRequest(plugin.service,
                                    256,
                                    256,
                                    imageInfo.info.getRotation(), processor.getSourceValue());
                            bmpRequest.config = Bitmap.Config.RGB_565;
                            // Any exception in this block is caught, and the reply is 0 whatever
                            // happened here.
                            new BitmapDecoder(imageInfo, bmpRequest).call();
                        }
                    }
                    catch(Exception ignore)
                    {}
                }
                reply.writeNoException();
                reply.writeInt(0);
                return true;
            }

            case 11:
            {
                BinderUtils.enforceInterface(data, "com.android.tcplugins.FileSystem.IPluginFunctions");
                // Returns the name exactly as received.
                String name = data.readString();
                reply.writeNoException();
                reply.writeString(name);
                return true;
            }

            case 12:
            {
                BinderUtils.enforceInterface(data, "com.android.tcplugins.FileSystem.IPluginFunctions");
                data.readString();
                data.readInt();
                NexusUsbFileSystem plugin = (NexusUsbFileSystem) this;
                // Cancels the plugin's current batch if one is set; with none, the call only
                // replies.
                FileOperationBatch batch = plugin.batch;
                if(batch!=null)
                    batch.cancel(true);
                reply.writeNoException();
                return true;
            }

            case 13:
            {
                BinderUtils.enforceInterface(data, "com.android.tcplugins.FileSystem.IPluginFunctions");
                RemoteProgressCallback progressCallback;
                {
                    IBinder binder = data.readStrongBinder();
                    if (binder == null)
                        progressCallback = null;
                    else
                    {
                        // A callback living in this process is used directly; a remote one is
                        // wrapped in a proxy that marshals calls over its binder.
                        IInterface iface = binder.queryLocalInterface("com.android.tcplugins.FileSystem.IRemoteProgressCallback");
                        if (iface != null && iface instanceof RemoteProgressCallback)
                            progressCallback = (RemoteProgressCallback) iface;
                        else
                            progressCallback = new RemoteProgressCallbackProxy(binder);
                    }
                }

                RemoteDialogCallback dialogCallback;
                {
                    IBinder binder = data.readStrongBinder();
                    if (binder == null)
                        dialogCallback = null;
                    else
                    {
                        IInterface iface = binder.queryLocalInterface("com.android.tcplugins.FileSystem.IRemoteDialogCallback");
                        if (iface != null && iface instanceof RemoteDialogCallback)
                            dialogCallback = (RemoteDialogCallback) iface;
                        else
                            dialogCallback = new RemoteDialogCallbackProxy(binder);
                    }
                }

                NexusUsbFileSystem plugin = (NexusUsbFileSystem) this;
                // Both fields are overwritten on every call, so a null binder clears the callback
                // stored earlier.
                plugin.progressCallback = progressCallback;
                plugin.dialogCallback = dialogCallback;
                reply.writeNoException();
                return true;
            }

            case 14:
            {
                BinderUtils.enforceInterface(data, "com.android.tcplugins.FileSystem.IPluginFunctions");
                // The string argument is consumed, and the answer is always a null string.
                data.readString();
                reply.writeNoException();
                reply.writeString(null);
                return true;
            }

            case 15:
            {
                BinderUtils.enforceInterface(data, "com.android.tcplugins.FileSystem.IPluginFunctions");
                // The string and two ints are read only to consume the request; the reply holds
                // nothing beyond the empty status.
                data.readString();
                data.readInt();
                data.readInt();
                reply.writeNoException();
                return true;
            }
        }
        // Codes not handled above go to Binder's default handling.
        return super.onTransact(code, data, reply, transactionFlags);
    }
}
