/*
 * Chooses a metadata extractor for a file from the kind number fixed at construction. Kind 0
 * always yields a HeifMetadataReader; other kinds first probe the file's bytes through
 * FileTypeDetector and pick MediaMetaFile when the probe succeeds, GifWebpExtractor otherwise.
 */
package app.media.metadata;

import java.io.IOException;
import java.util.logging.Level;

import app.log.LogUtil;
import media.metadata.FileTypeDetector;
import storage.file.FileNode;

public final class DecoderFactory implements Decoder {
    public final int kind;

    public DecoderFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public final BaseExtractor createDecoder(FileNode file) {
        boolean val;
        switch (kind) {
            case 0:
                return new HeifMetadataReader(file);
            case 1:
                try {
                    val = FileTypeDetector.isGif(file);
                } catch (IOException e) {
                    // A read failure is logged and treated as a negative probe, so the file falls
                    // back to GifWebpExtractor instead of failing.
                    LogUtil.appendRecord(Level.WARNING, "Checking for gif", null, e);
                    val = false;
                }
                return val ? new MediaMetaFile(file) : new GifWebpExtractor(file);
            // Every kind other than 0 and 1, negative ones included, lands here.
            default:
                try {
                    val = FileTypeDetector.isLittleEndianContainer(file);
                } catch (IOException e) {
                    LogUtil.appendRecord(Level.WARNING, "Checking for webp", null, e);
                    val = false;
                }
                return val ? new MediaMetaFile(file) : new GifWebpExtractor(file);
        }
    }
}
