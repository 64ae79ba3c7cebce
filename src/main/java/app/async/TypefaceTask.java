package app.async;

import app.batch.ActionViewModel;
import app.batch.PlaylistLoader;
import storage.file.FileNode;

/**
 * A background step of the action model; kind selects it. Kind 23: the pending "add to playlist"
 * action goes to the playlist file target (the same path as choosing it in the playlist dialog).
 */
public final class TypefaceTask implements Runnable {
    public final ActionViewModel owner;
    public final int kind;
    public final FileNode target;

    public TypefaceTask(ActionViewModel owner, int kind, FileNode target) {
        this.owner = owner;
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        owner.scanPlaylists(new PlaylistLoader(owner.getApplication(), owner.fileSystem, target));
    }
}
