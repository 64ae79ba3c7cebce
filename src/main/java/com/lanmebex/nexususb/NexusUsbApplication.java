/*
 * Base Application that owns the process-wide FileSystemManager, dialog shower and ViewModelStore.
 * On startup it installs global singletons: the exFAT name hasher, the error reporter, the RAW
 * decoder choice and a shared local file key factory. Subclasses supply the flavor name.
 */
package com.lanmebex.nexususb;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.lifecycle.ViewModelStore;

import filecopy.FileOperationBatch;
import filecopy.JobFactory;
import filecopy.JobType;

import com.lorsalor.fs.IFileSystem;
import com.lorsalor.widget.DialogFragmentShower;
import com.lanmebex.nexususb.importer.R;

import androidx.appcompat.app.AppCompatDelegate;

import app.util2.AppUtils;

import storage.file.LocalFileHandle;

import exfat.UpcaseNameHasher;

import report.ErrorReporter;
import app.decoder.DecoderRegistry;


import app.log.LogBridge;

import image.decode.RawBitmapTask;

import androidx.preference.PreferenceManager;

import storage.file.FileKeyFactory;
import app.storage.docs.LocalFile;

public abstract class NexusUsbApplication extends Application {
    public static final int MODE_DEFAULT;
    public final DialogFragmentShower dialogShower = new DialogFragmentShower();
    public FileSystemManager fileSystemManager = new FileSystemManager(this);
    public final ViewModelStore viewModelStore = new ViewModelStore();

    static {
        MODE_DEFAULT = 0;
    }

    /**
     * Writes null straight into each slot, bypassing setFileSystem. No listener is notified or
     * removed and the wake lock is left as it is; afterwards the view models are cleared.
     */
    public final void disconnectAll() {
        int flags = UsbBroadcastReceiver.RECEIVER_FLAGS;
        System.currentTimeMillis();
        final FileSystemManager fm = fileSystemManager;
        for (int i = 0; i < fm.mFileSystems.length; i++) {
            final IFileSystem system = fm.mFileSystems[i];
            if (system != null) {
                system.getError();
                fm.mFileSystems[i] = null;
            }
        }
        viewModelStore.clear();
    }

    public abstract String getAppFlavor();

    public String getStoragePermission() {
        return Manifest.permission.READ_EXTERNAL_STORAGE;
    }

    public JobFactory getDefaultOptions(JobType type) {
        return FileOperationBatch.DEFAULT;
    }

    public final void configureLibRaw() {
        // Below API 24 the decoder registry is left untouched.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            final String s = prefs.getString("libRaw", getString(R.string._libRaw));
            final boolean always = "always".equals(s);
            // "always" installs the RAW decoder with alwaysUse true, and "asNeeded" installs it
            // with alwaysUse false. Any other value removes the decoder.
            if (always || "asNeeded".equals(s)) {
                DecoderRegistry.setDecoderClass(RawBitmapTask.class);
                DecoderRegistry.alwaysUse = always;
            } else {
                DecoderRegistry.setDecoderClass(null);
            }
        }
    }

    public DialogFragmentShower getDialogFragmentShower() {
        return dialogShower;
    }

    public FileSystemManager getFileSystemManager() {
        return fileSystemManager;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Night mode (2) is forced as the default; live activities are re-applied only when the
        // value actually changes.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        exfat.NameHasher.instance = new UpcaseNameHasher();
        ErrorReporter.instance = new LogBridge();
        configureLibRaw();
        // One FileKeyFactory instance is shared by both static fields.
        LocalFileHandle.keyFactory = LocalFile.metadataCache = new FileKeyFactory();
    }

    public void setFileSystemManager(FileSystemManager fileSystemManager) {
        this.fileSystemManager = fileSystemManager;
    }
}
