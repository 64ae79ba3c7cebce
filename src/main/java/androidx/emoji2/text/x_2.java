package androidx.emoji2.text;

/**
 * The app's own key value under a minified name: a local file's id (inode) and mtime.
 */
public final class x_2 {
    public final long a;
    public final long b;

    public x_2(long id, long mtime) {
        this.a = id;
        this.b = mtime;
    }
}
