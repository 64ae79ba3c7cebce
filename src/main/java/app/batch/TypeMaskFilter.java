/*
 * Accepts files, not folders, that lie on the source view model's file system and whose extension
 * maps to a type sharing a bit with typeMask.
 */
package app.batch;

import app.media.metadata.MetaFileTypes;
import app.storage.docs.StorageVolume2;
import com.lorsalor.fs.IFileSystem;
import media.metadata.FileTypeDetector;
import storage.file.FileNode;

/**
 * Filter that matches Files of a given metadata type.
 */
public final class TypeMaskFilter extends MediaChangeHandler {
  public final byte typeMask;
  public final IFileSystem fileSystem;

  public TypeMaskFilter(FileSystemViewModel source, byte typeMask) {
    super(source);
    this.typeMask = typeMask;
    fileSystem = source.fileSystem;
  }

  @Override
  protected final boolean acceptsItem(FileNode file) {
    // Example: a typeMask of 0x6 accepts a type of 0x2 or 0x4 but not 0x1.
    return !file.isDirectory() &&
      fileSystem.equals(StorageVolume2.findFileSystem(file)) &&
      (MetaFileTypes.typeForExtension(FileTypeDetector.getExtensionWithoutDot(file.getName())) & typeMask) != 0;
  }
}
