package filter;

/**
 * Filter handed to FileNode.listFiles; a non-null filter makes FAT listings return .m3u files.
 */
public interface FileNodeFilter {
}
