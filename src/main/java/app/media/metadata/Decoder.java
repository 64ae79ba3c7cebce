/*
 * Declares the single factory call that turns a file into a BaseExtractor.
 */
package app.media.metadata;

import storage.file.FileNode;

public interface Decoder {
    BaseExtractor createDecoder(FileNode file);
}
