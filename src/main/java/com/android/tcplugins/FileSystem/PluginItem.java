package com.android.tcplugins.FileSystem;

import android.os.Parcel;
import android.os.Parcelable;

/** Item used in the plugin. */
public class PluginItem implements Parcelable, Comparable
{
	public String name = null; //name of the item
	public String path = null; //path of the item
	public boolean directory = false; // Whether the item is a directory, or a file.
	public long size = -1; // The size of the item.
	public long lastModified = -1; // Last modified date of the item.
	public int permissions = 0; // Permissions of the item.
	public int type = 0;
	public int flags = 0;
	
	@SuppressWarnings("rawtypes")
	public static final Parcelable.Creator CREATOR = new PluginItemCreator();
	
    public PluginItem() {}

    // Lets the creator reach the private parcel constructor.
    PluginItem(Parcel in, byte unused)
    {
        this(in);
    }
    
    private PluginItem(Parcel in)
    {
        name = in.readString();	
        path = in.readString();	
        directory = (in.readByte() != 0);	
        size = in.readLong();	
        lastModified = in.readLong();	
        permissions = in.readInt();	
        type = in.readInt();	
        flags = in.readInt();	
    }
    
    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int parcelFlags)
    {
        out.writeString(name);	
        out.writeString(path);	
        out.writeByte( (byte) (directory?1:0) );	
        out.writeLong(size);	
        out.writeLong(lastModified);	
        out.writeInt(permissions);	
        out.writeInt(type);	
        out.writeInt(flags);	
    }

	
	public int compareTo(Object another)
	{
		PluginItem that = (PluginItem) another;  
		return this.name.compareToIgnoreCase(that.name);
	}
}
