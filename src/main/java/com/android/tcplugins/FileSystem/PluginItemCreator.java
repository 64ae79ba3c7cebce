/*
 * Rebuilds PluginItems from parcels through PluginItem's parcel constructor, and allocates arrays
 * of them.
 */
package com.android.tcplugins.FileSystem;

import android.os.Parcel;
import android.os.Parcelable;

/** Reads PluginItems from a parcel (PluginItem.CREATOR). */
final class PluginItemCreator implements Parcelable.Creator<PluginItem> {
    @Override
    public PluginItem createFromParcel(Parcel in) {
        return new PluginItem(in, (byte) 0);
    }

    @Override
    public PluginItem[] newArray(int size) {
        return new PluginItem[size];
    }
}
