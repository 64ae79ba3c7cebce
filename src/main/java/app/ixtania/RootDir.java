/*
 * The root directory: an ExtXFile with no parent, named "/".
 */
package app.ixtania;

import fat.FileRoot;

public final class RootDir extends ExtXFile implements FileRoot {
    public RootDir(ExtXFileSystem fileSystem, Inode inode) {
        super(fileSystem, null, inode, "/");
    }
}
