/*
 * Pairs a registered path prefix with its handler value, either a FileNode root or a
 * ResponseFactory, ordered by plain String comparison of the paths.
 */
package webdav.server;

public final class PathHandlerEntry implements Comparable {

    public final String path;
    public final Object value;

    public PathHandlerEntry(final String path, final Object value) {

        this.path = path;
        this.value = value;
    }

    @Override
    public final int compareTo(final Object another) {

        return this.path.compareTo(((PathHandlerEntry) another).path);
    }
}
