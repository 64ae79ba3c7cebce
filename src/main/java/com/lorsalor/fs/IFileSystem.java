package com.lorsalor.fs;

import fat.Mountable;

import com.google.android.gms.internal.measurement.u_2;

import java.io.IOException;
import java.util.regex.Pattern;

import storage.file.FileNode;
import storage.file.FileSystemType;

public interface IFileSystem {
    /** A character that no file name may hold (FileNameFilter drops it), and a whole valid name (getChild). */
    Pattern EMPTY_PATTERN_A = Pattern.compile("[\\\\/:*?\"<>|\\x00-\\x1f]");
    Pattern EMPTY_PATTERN_B = Pattern.compile("[^\\\\/:*?\"<>|\\x00-\\x1f]+");

    long getSize();

    int getBlockSize();

    FileSystemType getVolume();

    String getName();

    FileNode getRoot();

    IOException getError();

    void setHandler(u_2 callback);

    boolean isOpen();

    boolean isReadOnly();

    Object getHandle();

    void sync() throws IOException;

    void addListener(Mountable listener);

    void removeListener(Mountable listener);
}
