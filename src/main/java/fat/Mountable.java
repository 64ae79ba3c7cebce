package fat;

import com.lorsalor.fs.IFileSystem;

/**
 * Receives a file system to mount.
 */
public interface Mountable {

    /**
     * Called with the file system to mount.
     */
    public void mount(IFileSystem fs);
}
