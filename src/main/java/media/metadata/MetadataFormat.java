/*
 * Parser contract: canParse tests a file, and parse turns it into AviMetadata or throws
 * IOException.
 */
package media.metadata;

import java.io.IOException;
import storage.file.FileNode;

public interface MetadataFormat {
    Short FORMAT_TYPE_1 = (short)1;
    Short FORMAT_TYPE_3 = (short)3;

    AviMetadata parse(FileNode file) throws IOException;

    boolean canParse(FileNode fileNode);
}
