/*
 * Volume root directory, an NtfsFile named FileNode.SEPARATOR at the given index.
 */
package ntfs;

import fat.FileRoot;
import storage.file.FileNode;

public final class NtfsRoot extends NtfsFile implements FileRoot {

    public NtfsRoot(Volume volume, long index) {
        super(FileNode.SEPARATOR, index, null, 268435456, volume);
    }
}
