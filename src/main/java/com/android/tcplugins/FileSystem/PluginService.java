package com.android.tcplugins.FileSystem;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import tcplugin.NexusUsbFileSystem;

/**
 * Hosts one NexusUsbFileSystem per service instance. It is registered with the host's file system
 * manager on first bind and removed on unbind.
 */
public class PluginService extends Service {
    
    public NexusUsbFileSystem pluginFunctions = null;

    @Override
    public final void onCreate() {

    }

    @Override
    public final int onStartCommand(Intent i, int flags, int startId) {
        // Asks the system to recreate the service if it is killed after being started.
        return START_STICKY;
    }

    @Override
    public final void onDestroy() {
        
    }

    @Override
    public final boolean onUnbind(Intent intent) {
        // Clearing the field makes the next bind build a fresh instance and register it again.
        if(pluginFunctions != null) {
            pluginFunctions.getApplication().getFileSystemManager().removePlugin(pluginFunctions);
            pluginFunctions = null;
        }
        // Returning false means onRebind is never called, so every later bind goes through onBind.
        return false;
    }

    @Override
    public final IBinder onBind(Intent arg0) {
        String interfaceDescriptor = IPluginFunctions.class.getName();
        String intentClassName = arg0.getAction();

        // Both substrings keep the leading dot, e.g. ".IPluginFunctions". Requiring an index above
        // zero skips names with no package part.
        int i = interfaceDescriptor.lastIndexOf('.');
        int j = intentClassName.lastIndexOf('.');

        // Only bind when the action's simple name matches the plugin interface
        if(i > 0 && j > 0 && interfaceDescriptor.substring(i).equals(intentClassName.substring(j)))  {

            // Repeated binds share one instance, so it is added to the manager only once.
            if(pluginFunctions == null) {
                pluginFunctions = new NexusUsbFileSystem(this);
                pluginFunctions.getApplication().getFileSystemManager().addPlugin(pluginFunctions);
            }

            return pluginFunctions;
        }
        
        return null;
    }
}
