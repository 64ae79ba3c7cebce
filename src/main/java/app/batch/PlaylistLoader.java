/*
 * Loads a text playlist into a list of media file entries, acting as both a view model and a
 * Runnable. It is built either with a file system and playlist file, or with a name that run
 * resolves through the FileSystemManager. run reads every non-blank line that does not start with
 * '#', then adds one entry per path that resolves to a MediaFileEntry. Failed entries are reported
 * to the listener and skipped; only an I/O error fails the whole load.
 */
package app.batch;

import android.app.Application;

import app.media.metadata.MediaEntry;
import app.media.metadata.MediaFileEntry;
import app.media.metadata.MetaFileTypes;
import com.lanmebex.nexususb.FileSystemManager;
import com.lanmebex.nexususb.NexusUsbApplication;
import com.lanmebex.nexususb.importer.R;
import com.lorsalor.fs.IFileSystem;
import java.nio.channels.Channels;
import storage.file.FileLookup;
import storage.file.FileNode;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;

/**
 * UI controller and worker for loading playlists.
 */
public final class PlaylistLoader extends ObservableListViewModel implements Runnable, MediaSource {
  public final String playlistName;
  public IFileSystem fileSystem;
  public FileNode playlistFile;

  public PlaylistLoader(Application application, IFileSystem fileSystem, FileNode playlistFile) {
    super(application);
    // The name is null here; the other constructor leaves fileSystem and playlistFile null until
    // run resolves them.
    this.playlistName = null;
    this.fileSystem = fileSystem;
    this.playlistFile = playlistFile;
  }

  public PlaylistLoader(Application application, String playlistName) {
    super(application);
    this.playlistName = playlistName;
  }

  @Override
  public final IFileSystem getFileSystem2() {
    return fileSystem;
  }

  /**
   * A bad entry is told to the listener but not kept as the model's error, which a later listener
   * would get in place of the tracks.
   */
  private void reportEntryError(String message, Throwable error) {
    // The field is read once, so the null check and the call use the same listener.
    final ScanResultListener callback = listener;
    if (callback != null) {
      callback.logError(message, error);
    }
  }

  @Override
  public final void run() {
    try {
      FileSystemManager fsm = ((NexusUsbApplication) getApplication()).getFileSystemManager();
      // A null file means the name constructor was used, so both the file and the file system come
      // from the name.
      if (playlistFile == null) {
        playlistFile = fsm.resolveFile(playlistName);
        fileSystem = fsm.getFileSystemForUri(playlistName);
      }
      FileNode fileSystemRoot = fileSystem.getRoot();
      FileNode parent = playlistFile.getParent();
      ArrayList<String> list = new ArrayList<>();
      // The whole file is read and closed before any path is resolved.
      try (BufferedReader reader = new BufferedReader(
          new InputStreamReader(Channels.newInputStream(playlistFile.openReadChannel())))) {
        String line;
        while ((line = reader.readLine()) != null) {
          line = line.trim();
          if (line.isEmpty() || line.charAt(0) == '#') continue;
          list.add(line);
        }
      }
      // Published before resolving, so the listener gets a list even if every entry fails.
      onPlaylistsReady(Collections.emptyList());
      for (String path : list) {
        FileNode file = FileLookup.resolve(
            path.charAt(0) == '/' ? fileSystemRoot : parent, FileLookup.toPathInfo(path));
        String errorMessage;
        if (file == null) {
          errorMessage = getApplication().getString(R.string.failed, path);
          reportEntryError(errorMessage, new FileNotFoundException(path));
          continue;
        }
        MediaEntry entry = MetaFileTypes.createFile(file, getApplication());
        if (entry instanceof MediaFileEntry) {
          MediaFileEntry mediaEntry = (MediaFileEntry) entry;
          mediaEntry.createThumbnail(getApplication());
          add(mediaEntry);
        } else {
          errorMessage = getApplication().getString(R.string.failed, path);
          // Files that resolve but do not yield a MediaFileEntry are reported with a
          // ParseException at offset 0.
          reportEntryError(errorMessage, new ParseException(path, 0));
        }
      }
      onFinished();
    } catch (IOException ex) {
      logError(getApplication().getString(R.string.failed, getApplication().getString(R.string.playlists)), ex);
    }
  }
}
