/*
 * Maps the kind number of a ProcessorFactory to one of the app.tiff2 parsers for a file.
 * createDecoder casts this to ProcessorFactory to read kind, so any other subclass gets a
 * ClassCastException.
 */
package app.media.metadata;

import storage.file.FileNode;

import app.tiff2.BlockParser;
import app.tiff2.GpsIfdParser;
import app.tiff2.InteropIfdParser;
import app.tiff2.IsoVolumeParser;
import app.tiff2.MakerNoteIfdParser;
import app.tiff2.ExtentParser;
import app.tiff2.PrimaryIfdParser;
import app.tiff2.SubIfdParser;
import app.tiff2.ThumbnailIfdParser;
import app.tiff2.XmlMetadataParser;

public abstract class ProcessorBase implements Decoder {

    @Override
    public final BaseExtractor createDecoder(FileNode file) {
        // Kinds 0 to 8 each select a parser; any other value, negative ones too, selects
        // SubIfdParser.
        switch (((ProcessorFactory) this).kind) {
            case 0:
                return new BlockParser(file);
            case 1:
                return new MakerNoteIfdParser(file);
            case 2:
                return new InteropIfdParser(file);
            case 3:
                return new ExtentParser(file);
            case 4:
                return new GpsIfdParser(file);
            case 5:
                return new PrimaryIfdParser(file);
            case 6:
                return new XmlMetadataParser(file);
            case 7:
                return new IsoVolumeParser(file);
            case 8:
                return new ThumbnailIfdParser(file);
            default:
                return new SubIfdParser(file);
        }
    }
}
