package app.media.metadata;

import media.metadata.FileTypeDetector;
import storage.file.FileNode;

/**
 * Finds the picture kept beside a video: a file in the same folder named after the video, a '^',
 * the duration in seconds (base 36) and its own extension, e.g. "clip^1z.jpg" for "clip.mp4".
 */
public final class MediaFileLookup {
    private MediaFileLookup() {
    }

    /**
     * @return That picture, or null when the folder holds none.
     */
    public static FileNode find(FileNode video) {
        final FileNode parent = video.getParent();
        if (parent == null) {
            return null;
        }
        final String prefix = FileTypeDetector.getBaseName(video.getName()) + '^';
        final FileNode[] siblings = parent.listFiles(null);
        if (siblings != null) {
            for (FileNode sibling : siblings) {
                if (sibling.getName().startsWith(prefix) && sibling.getName().indexOf('.', prefix.length()) > 0) {
                    return sibling;
                }
            }
        }
        return null;
    }
}
