/*
 * Chooses an extractor from the kind fixed at construction: 0 TrackExtractor, 1 GifWebpExtractor,
 * 2 MediaFileEntry, and any other value MediaMetaFile.
 */
package app.media.metadata;

import storage.file.FileNode;

public final class ReaderFactory implements Decoder {
    public final int kind;

    public ReaderFactory(int i) {
        this.kind = i;
    }

    @Override
    public final BaseExtractor createDecoder(FileNode file) {
        switch (kind) {
            case 0:
                return new TrackExtractor(file);
            case 1:
                return new GifWebpExtractor(file);
            case 2:
                return new MediaFileEntry(file);
            default:
                return new MediaMetaFile(file);
        }
    }
}
