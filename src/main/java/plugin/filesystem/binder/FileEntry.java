/*
 * Holds one directory entry's name, path, hidden flag, size, time and three int codes, and moves
 * it between processes as a Parcel. Sorting a list of entries orders them by name, ignoring case.
 */
package plugin.filesystem.binder;

import android.os.Parcel;
import android.os.Parcelable;

import app.parcel.CreatorFactory;

public final class FileEntry implements Parcelable, Comparable
{
    public static final Creator<FileEntry> CREATOR = new CreatorFactory(23);

    public String name = null;
    public String path = null;
    public boolean hidden = false;
    public long size = -1;
    public long modifiedTime = -1;
    public int attributes = 0;
    public int fileType = 0;
    public int permissions = 0;

    public FileEntry()
    {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; changing the order on
     * either side shifts every later value.
     */
    public FileEntry(Parcel parcel)
    {
        name = parcel.readString();
        path = parcel.readString();
        hidden = parcel.readByte() != 0;
        size = parcel.readLong();
        modifiedTime = parcel.readLong();
        attributes = parcel.readInt();
        fileType = parcel.readInt();
        permissions = parcel.readInt();
    }

    @Override
    public final int compareTo(Object obj)
    {
        FileEntry file = (FileEntry) obj;
        // Both names must be non-null and the argument must be a FileEntry, or this throws.
        return name.compareToIgnoreCase(file.name);
    }

    public final int describeContents()
    {
        return 0;
    }

    public final void writeToParcel(Parcel parcel, int flags)
    {
        parcel.writeString(name);
        parcel.writeString(path);
        parcel.writeByte((byte) (hidden ? 1 : 0));
        parcel.writeLong(size);
        parcel.writeLong(modifiedTime);
        parcel.writeInt(attributes);
        parcel.writeInt(fileType);
        parcel.writeInt(permissions);
    }
}
