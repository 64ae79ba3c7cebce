package com.lorsalor.fs;

import fat.Mountable;

import com.google.android.gms.internal.measurement.u_2;

import java.io.IOException;
import java.util.regex.Pattern;

import storage.file.FileNode;
import storage.file.FileSystemType;

public interface IFileSystem {
    Pattern EMPTY_PATTERN_A = Pattern.compile("");
    Pattern EMPTY_PATTERN_B = Pattern.compile("");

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
