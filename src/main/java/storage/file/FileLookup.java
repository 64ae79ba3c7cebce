package storage.file;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Name and path helpers over FileNode trees.
 */
public final class FileLookup {
    public static final Charset CHARSET = StandardCharsets.UTF_8;

    private FileLookup() {
    }

    /**
     * Index of the node named name, or -1; case-sensitive when caseSensitive.
     */
    public static int findIndex(FileNode[] nodes, String name, boolean caseSensitive) {
        for (int i = 0; i < nodes.length; i++) {
            String other = nodes[i].getName();
            if (caseSensitive ? other.equals(name) : other.equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }

    public static int indexOfChild(FileNode[] nodes, String name, boolean caseSensitive) {
        return findIndex(nodes, name, caseSensitive);
    }

    /**
     * Path from the root: "/" for the root, else the parent's path, a separator and the name.
     */
    public static String buildPath(FileNode node) {
        FileNode parent = node.getParent();
        if (parent == null) {
            return FileNode.SEPARATOR;
        }
        String parentPath = parent.getPath();
        if (parentPath.endsWith(FileNode.SEPARATOR)) {
            return parentPath + node.getName();
        }
        return parentPath + FileNode.SEPARATOR + node.getName();
    }

    public static String pathOf(FileNode node) {
        return node == null ? "null" : node.getPath();
    }

    public static String describe(FileNode node) {
        return pathOf(node);
    }

    /**
     * Follows the parts from dir ("" and "." stay, ".." goes up); null when a part is missing.
     */
    public static FileNode find(FileNode dir, String[] parts) throws IOException {
        FileNode node = dir;
        for (String part : parts) {
            if (node == null) {
                return null;
            }
            if (part.isEmpty() || part.equals(".")) {
                continue;
            }
            if (part.equals("..")) {
                node = node.getParent();
                continue;
            }
            FileNode child = node.getChild(part);
            node = child.exists() ? child : null;
        }
        return node;
    }

    /**
     * Splits a path at '/': "/a/b" gives "", "a", "b" (a leading separator leaves an empty first part).
     */
    public static String[] splitPath(String path) {
        return path.split("/");
    }

    /**
     * A playlist entry's path as parts; '\\' separates like '/'.
     */
    public static String[] toPathInfo(String path) {
        return splitPath(path.replace('\\', '/'));
    }

    /**
     * Like find, but children are matched by name in getChildren(), so it also works below a
     * VirtualFileNode (whose getChild is unsupported); null when a part is missing.
     */
    public static FileNode resolve(FileNode dir, String[] parts) throws IOException {
        return resolvePath(dir, parts, 0);
    }

    public static FileNode resolvePath(FileNode dir, String[] parts, int from) throws IOException {
        FileNode node = dir;
        for (int i = from; i < parts.length && node != null; i++) {
            node = step(node, parts[i]);
        }
        return node;
    }

    /**
     * Like resolvePath, but a missing last part gives the not-yet-existing child (to be created).
     */
    public static FileNode resolveChild(FileNode dir, String[] parts, int from) throws IOException {
        FileNode node = dir;
        for (int i = from; i < parts.length && node != null; i++) {
            FileNode next = step(node, parts[i]);
            node = next == null && i == parts.length - 1 ? node.getChild(parts[i]) : next;
        }
        return node;
    }

    static FileNode step(FileNode node, String part) {
        if (part.isEmpty() || part.equals(".")) {
            return node;
        }
        if (part.equals("..")) {
            return node.getParent();
        }
        FileNode[] children = node.getChildren();
        if (children == null) {
            return null;
        }
        int index = findIndex(children, part, node.hasPermission(2));
        return index == -1 ? null : children[index];
    }

    /**
     * root, and below a folder its files and then its sub-folders, depth first: each folder comes
     * right before its own files (filecopy's CopyMoveOperation relies on that order).
     */
    public static java.util.ArrayList<FileNode> listTree(FileNode root) throws IOException {
        java.util.ArrayList<FileNode> tree = new java.util.ArrayList<>();
        addTree(root, tree);
        return tree;
    }

    private static void addTree(FileNode node, java.util.ArrayList<FileNode> tree) throws IOException {
        tree.add(node);
        if (!node.isDirectory()) {
            return;
        }
        FileNode[] children = node.getChildren();
        if (children == null) {
            return;
        }
        java.util.ArrayList<FileNode> dirs = new java.util.ArrayList<>();
        for (FileNode child : children) {
            if (child.isDirectory()) {
                dirs.add(child);
            } else {
                tree.add(child);
            }
        }
        for (FileNode dir : dirs) {
            addTree(dir, tree);
        }
    }
}
