/*
 * Empty binder marker interface; PluginService accepts only bind actions ending in its simple
 * name.
 */
package com.android.tcplugins.FileSystem;

import android.os.IInterface;

public interface IPluginFunctions extends IInterface {
}
