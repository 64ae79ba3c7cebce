/*
 * Rebuilds a FileEntry from a parcel at its current read position, and makes arrays of the
 * requested size whose elements are typed FileEntry.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import plugin.filesystem.binder.FileEntry;

/** Parcelable creator shared by the app's parcelables; kind 23 makes FileEntry. */
public final class CreatorFactory implements Parcelable.Creator {
    public final int kind;

    public CreatorFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public Object createFromParcel(Parcel source) {
        return new FileEntry(source);
    }

    @Override
    public Object[] newArray(int size) {
        return new FileEntry[size];
    }
}
