package sorting;

import java.util.Comparator;

import storage.file.FileNode;

/**
 * Orders the nodes of a directory listing by name, ignoring case.
 */
public final class FileComparator implements Comparator<FileNode> {

    public final int kind;

    public FileComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public int compare(FileNode a, FileNode b) {
        return a.getName().compareToIgnoreCase(b.getName());
    }
}
