package storage.standin;

import android.system.ErrnoException;
import android.system.StructStat;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

/**
 * Stand-in for the host's stat(2) under Robolectric (registered in robolectric.properties):
 * Robolectric's ShadowLinux gives every file inode 0, so phone-storage files, whose ids are their
 * inodes (FileKeyFactory), would all share one id. This gives the file's own inode, as a device does.
 */
@Implements(className = "libcore.io.Linux", minSdk = 26, isInAndroidSdk = false)
public class ShadowInodeLinux extends ShadowLinux {
    @Override
    @Implementation
    public StructStat stat(String path) throws ErrnoException {
        StructStat s = super.stat(path);
        long inode;
        if (path == null) {
            return s;
        }
        try {
            inode = (Long) Files.getAttribute(Paths.get(path), "unix:ino");
        } catch (IOException | UnsupportedOperationException e) {
            return s;
        }
        return new StructStat(s.st_dev, inode, s.st_mode, s.st_nlink, s.st_uid, s.st_gid, s.st_rdev,
                s.st_size, s.st_atime, s.st_mtime, s.st_ctime, s.st_blksize, s.st_blocks);
    }
}
