/*
 * Finds a thumbnail for an image file by searching candidate directories for a file whose name
 * starts with the image's base name and ends in an image extension. The static block builds the
 * shared extension pattern and the candidate list; findThumbnail turns each list entry into a
 * directory and asks findMatch to scan it, stopping at the first hit.
 */
package app.media.metadata;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import media.metadata.FileTypeDetector;
import storage.file.FileLookup;
import storage.file.FileNode;

public abstract class FileLocator {
    // Entries are ".", a FileNode directory or a relative path String
    public static final ArrayList thumbnailDirs;
    public static final String imageNamePattern;

    static {
        ArrayList<Object> dirs = new ArrayList<>(4);
        dirs.add(".thumbnails");
        ArrayList<String> names = new ArrayList<>(4);
        for (Bitmap.CompressFormat format : Bitmap.CompressFormat.values()) {
            names.add(format.name());
        }
        names.add("JPG");
        // Builds an alternation of every Bitmap.CompressFormat name plus JPG; with names A, B and
        // JPG the result is .*\.(A|B|JPG)$.
        StringBuilder stringBuilder = new StringBuilder(".*\\.(");
        String separator = "";
        for (String name : names) {
            stringBuilder.append(separator);
            stringBuilder.append(name);
            separator = "|";
        }
        stringBuilder.append(")$");
        thumbnailDirs = dirs;
        imageNamePattern = stringBuilder.toString();
    }

    /**
     * Returns the first non-directory child, in getChildren order, whose whole name matches; null
     * when the directory is absent, is not a directory, or has no match.
     */
    public static FileNode findMatch(Matcher regex, FileNode directory) {
        if (directory.exists() && directory.isDirectory()) {
            for (FileNode file : directory.getChildren()) {
                if (!file.isDirectory() && regex.reset(file.getName()).matches()) {
                    return file;
                }
            }
        }
        return null;
    }

    public static FileNode findThumbnail(FileNode image) throws java.io.IOException {
        String fileName = FileTypeDetector.getBaseName(image.getName());
        FileNode thumbnailFile = null;
        // A null base name skips the loop and returns null; the loop also ends as soon as an entry
        // yields a file.
        for (int i = 0; fileName != null && i < thumbnailDirs.size() && thumbnailFile == null; i++) {
            // The base name is quoted so its dots match literally, and (?i) ignores case: for base
            // name IMG_1, a child img_1_small.jpg matches.
            Matcher regex = Pattern.compile("(?i)^" + Pattern.quote(fileName) + imageNamePattern).matcher("");
            Object dirThumb = thumbnailDirs.get(i);
            if (dirThumb == ".") {
                thumbnailFile = findMatch(regex, image.getParent());
            } else if (dirThumb instanceof FileNode) {
                thumbnailFile = findMatch(regex, (FileNode) dirThumb);
            } else if (dirThumb instanceof String) {
                FileNode thumbnailDir;
                FileNode parent = image.getParent();
                String name = (String) dirThumb;
                String[] components = FileLookup.splitPath(name);
                // Skip the empty first component of a path starting with a separator
                int i2 = components[0].length() == 0 ? 1 : 0;
                if (i2 < components.length) {
                    // Relative entries are resolved against the image's own parent, so each image
                    // folder is searched on its own; when only an empty leading component remains,
                    // no directory is searched.
                    thumbnailDir = FileLookup.resolvePath(parent, components, i2);
                } else {
                    thumbnailDir = null;
                }
                FileNode fileCursor = thumbnailDir;
                if (fileCursor != null) {
                    thumbnailFile = findMatch(regex, fileCursor);
                }
            }
        }
        return thumbnailFile;
    }
}
