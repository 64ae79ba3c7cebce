/*
 * Keeps the system media scanner in step with file jobs. It connects on construction, registers
 * itself as a listener when a batch starts, and when each job finishes asks the scanner to rescan
 * the old path of a deleted or moved file and the new path of a copied or moved file. A move
 * triggers both scans.
 */
package app.media.metadata;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import filecopy.FileOperationBatch;
import filecopy.Job;
import filecopy.JobListener;
import filecopy.JobType;
import filecopy.Lifecycle;
import filecopy.PathOperation;
import media.metadata.FileTypeDetector;
import storage.file.FileNode;
import storage.file.LocalFileHandle;

public final class MediaScanner implements Lifecycle, JobListener, MediaScannerConnection.MediaScannerConnectionClient {
  public final MediaScannerConnection scanner;
  /**
   * Set by the connection callback; scans for jobs that finish before it is set are skipped, not
   * queued.
   */
  public boolean connected;

  public MediaScanner(Context context) {
    scanner = new MediaScannerConnection(context, this);
    scanner.connect();
  }

  @Override
  public final void onMediaScannerConnected() {
    this.connected = true;
  }

  @Override
  public final void onScanCompleted(String path, Uri uri) {

  }

  @Override
  public final void onBegin(Job job) {
  }

  @Override
  public final void onFinish(Job job) {
    JobType delete = JobType.DELETE;
    JobType move = JobType.MOVE;
    final MediaScannerConnection scanner = this.scanner;
    JobType type = job.type;
    if (type == delete || type == move) {
      FileNode file = job.file;
      // Only a local, non-directory source is rescanned, while the target check below tests for a
      // local file but not for a directory.
      if (!file.isDirectory() && file instanceof LocalFileHandle) {
        if (connected) {
          String oldPath = file.getPath();
          scanner.scanFile(oldPath, FileTypeDetector.getMimeType(oldPath));
        }
      }
    }
    if (type == JobType.COPY || type == move) {
      // The cast assumes COPY and MOVE jobs are PathOperation instances; any other Job class here
      // would throw ClassCastException.
      FileNode newFile = ((PathOperation) job).target;
      if (newFile instanceof LocalFileHandle) {
        if (connected) {
          String newPath = newFile.getPath();
          scanner.scanFile(newPath, FileTypeDetector.getMimeType(newPath));
        }
      }
    }
  }

  @Override
  public final void stop(FileOperationBatch handler) {

  }

  @Override
  public final void start(FileOperationBatch handler) {
    handler.addListener(this);
  }

  @Override
  public final int getOrder() {return 5;}
}
