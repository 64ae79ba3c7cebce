package app.filter;

import filter.FileNodeFilter;

/**
 * The file filter handed to FileNode.listFiles; kind 8 asks for playlist (.m3u) files, which the
 * volumes return for any non-null filter.
 */
public final class EntryFilter implements FileNodeFilter {
    public final int kind;

    public EntryFilter(int kind) {
        this.kind = kind;
    }
}
