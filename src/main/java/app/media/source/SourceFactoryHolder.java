/*
 * Supplies a new DefaultFileSystem on each createFactory call.
 */
package app.media.source;

import filesystem.DefaultFileSystem;
import filesystem.FileSystem;

public class SourceFactoryHolder {
  public FileSystem createFactory() {
    return new DefaultFileSystem();
  }
}
