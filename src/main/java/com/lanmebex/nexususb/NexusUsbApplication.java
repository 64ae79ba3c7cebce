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

import compat.NightModeDelegate;
import compat.NightModeRegistry;

import app.util2.AppUtils;

import storage.file.LocalFileHandle;

import exfat.UpcaseNameHasher;

import imaging.ErrorReporter;
import imaging.RawDecoderConfig;

import java.lang.ref.WeakReference;

import app.log.LogBridge;

import image.decode.RawBitmapTask;

import settings.PreferenceStore;

import storage.file.FileKeyFactory;
import app.storage.docs.LocalFile;

public abstract class NexusUsbApplication extends Application {
    public static final int MODE_DEFAULT;
    public final DialogFragmentShower dialogShower = new DialogFragmentShower();
    /**
     * Built in a field initializer, before onCreate. The manager only stores the context at this
     * point.
     */
    public FileSystemManager fileSystemManager = new FileSystemManager(this);
    public final ViewModelStore viewModelStore = new ViewModelStore();

    static {
        MODE_DEFAULT = 0;
    }

    public final void disconnectAll() {
        int flags = UsbBroadcastReceiver.RECEIVER_FLAGS;
        System.currentTimeMillis();
        final FileSystemManager fm = fileSystemManager;
        for (int i = 0; i < fm.mFileSystems.length; i++) {
            final IFileSystem system = fm.mFileSystems[i];
            if (system != null) {
                system.terminate();
                // Slots are cleared directly rather than through setFileSystem, so no wake-lock
                // update or listener callback happens here.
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
        // Below API 24 the raw decoder configuration is left as it is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            final SharedPreferences prefs = getSharedPreferences(PreferenceStore.getPreferencesName(this), Context.MODE_PRIVATE);
            // "always" selects the raw decoder for every image. "asNeeded" selects it without
            // alwaysUse. Any other value clears it. The default comes from a resource string.
            final String s = prefs.getString("libRaw", getString(R.string._libRaw));
            final boolean always = "always".equals(s);
            if (always || "asNeeded".equals(s)) {
                RawDecoderConfig.setDecoderClass(RawBitmapTask.class);
                RawDecoderConfig.alwaysUse = always;
            } else {
                RawDecoderConfig.setDecoderClass(null);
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
        // Mode 2 is forced as the default. Live delegates are re-applied only when the value
        // actually changes.
        if (NightModeRegistry.defaultMode != 2) {
            NightModeRegistry.defaultMode = 2;
            // Apply the new default mode to every live delegate
            synchronized (NightModeRegistry.delegatesLock) {
                for (WeakReference reference : (Iterable<WeakReference>) NightModeRegistry.activeDelegates) {
                    NightModeRegistry delegate = (NightModeRegistry) reference.get();
                    if (delegate != null) {
                        ((NightModeDelegate) delegate).applyDayNight(true, true);
                    }
                }
            }
        }
        AppUtils.instance = new UpcaseNameHasher();
        ErrorReporter.instance = new LogBridge();
        configureLibRaw();
        // The same FileKeyFactory instance serves both static fields.
        LocalFileHandle.keyFactory = LocalFile.metadataCache = new FileKeyFactory();
    }

    public void setFileSystemManager(FileSystemManager fileSystemManager) {
        this.fileSystemManager = fileSystemManager;
    }
}
