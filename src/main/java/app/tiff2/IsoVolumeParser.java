/*
 * Runs IsoSchema over a file channel with the shared PARSERS visitor, whose target is a new
 * IsoTableScanner. From the scanner it builds the extractor from the primary volume, and builds
 * exifDirectory from the larger of the secondary volume and the largest format-3 sample made from
 * directory records. The first EXIF root then takes in the values of the other two roots before
 * filling the ImageInfo. Orientation callbacks are kept in volumeType and returned as the
 * rotation.
 */
package app.tiff2;

import com.lorsalor.iso.BoxListener;
import com.lorsalor.iso.FileChannelReader;
import com.lorsalor.iso.IsoSchema;

import app.mp4.box.ImageSampleEntry;
import app.mp4.sample.SampleEntry;

import app.visitor.HeaderParser;
import app.visitor.ParsedHeaderAlt;
import app.visitor.RoutingVisitor;

import media.metadata.ExifTags;
import media.metadata.ImageFileDirectory;
import media.metadata.ImageSize;
import media.metadata.OffsetValue;

import app.media.metadata.ExifReader;
import app.media.metadata.ImageInfo;
import app.media.metadata.MetadataReader;

import java.io.IOException;

public final class IsoVolumeParser extends ExifReader {
  public static final RoutingVisitor PARSERS = new RoutingVisitor(BoxListener.NONE);
  public byte volumeType;

  public IsoVolumeParser(storage.file.FileNode file) {
    super(file);
  }

  @Override
  public final void onOrientation(byte value) {
    volumeType = value;
  }

  @Override
  public final byte getRotation() {
    return volumeType;
  }

  @Override
  public final ImageInfo parseInfo(boolean all) throws IOException {
    IsoTableScanner tableScanner;
    try (var channel = file.openReadChannel()) {
      FileChannelReader reader = new FileChannelReader(channel);
      tableScanner = new IsoTableScanner(reader);
      // PARSERS is static and its target is mutable, so setting the target and parsing stay in one
      // synchronized block.
      synchronized (PARSERS) {
        PARSERS.setTarget(tableScanner);
        IsoSchema.schema.parse(reader, PARSERS);
      }
    }
    ImageInfo result = null;
    SampleEntry root = tableScanner.primaryVolume;
    if (root != null) {
      extractor = OffsetValue.create(root.size, root.offset);
      // Masking with 0xFFFF reads each dimension as unsigned 16-bit, so -1 becomes 65535.
      extractor.setSize(new ImageSize(root.width & 0xFFFF, root.height & 0xFFFF));
    }
    SampleEntry volumeA = tableScanner.secondaryVolume;
    SampleEntry maxSample = null;
    // find the greatest sample entry of the records
    for (var record : tableScanner.directoryRecords) {
      if (record instanceof ParsedHeaderAlt parserB) {
        byte[] key = IsoSchema.EMPTY_BYTES;
        var format =
                (parserB.nameTable instanceof ImageSampleEntry entry)
                        ? entry.type
                        : -1;
        if (format == 3) {
          SampleEntry sample = null;
          if (parserB.nameTable instanceof ImageSampleEntry volumeB) {
            var widths = parserB.valueTable;
            var heights = parserB.dataTable;
            if (widths != null && heights != null) {
              // The sample takes type and dimensions from the entry, plus the first dataTable
              // value and the first valueTable get2 entry as its last two arguments; a record
              // missing either table gives a null sample.
              sample = new SampleEntry(volumeB.type, volumeB.width, volumeB.height,
                      heights.getValue(0), widths.get2(0));
            }
          }
          if (SampleEntry.COMPARATOR.compare(sample, maxSample) > 0) {
            // keep the greater sample
            maxSample = sample;
          }
        }
      }
    }
    // use the greater of the secondary volume and the greatest sample
    if (SampleEntry.COMPARATOR.compare(volumeA, maxSample) <= 0) {
      volumeA = maxSample;
    }
    if (volumeA != null) {
      exifDirectory = OffsetValue.create(volumeA.size, volumeA.offset);
      exifDirectory.size = new ImageSize(volumeA.width & 0xFFFF, volumeA.height & 0xFFFF);
    }
    // With all false, result stays null and readMetadata receives null.
    if (all) {
      result = new ImageInfo();
    }
    if (tableScanner.signatureBytes != null) {
      readMetadata(tableScanner.signatureBytes, result);
    }
    ImageFileDirectory basicInfo = tableScanner.rootA;
    if (basicInfo != null) {
      MetadataReader.readGps(rotatedInfo, basicInfo, ExifTags.TAG_IMAGE_WIDTH, ExifTags.TAG_IMAGE_LENGTH);
      setRotationByte(basicInfo.getByte(ExifTags.TAG_ORIENTATION));
      // extensionInfo and rootB come from the same key, but reading rootB may fail and leave it null.
      if (tableScanner.extensionInfo != null && tableScanner.rootB != null) {
        readOrientation(tableScanner.rootB);
        var src = tableScanner.rootB.values;
        if (src != null) {
          // Pending garbage is compacted before the size check and before each array read, so i
          // indexes the compacted arrays; the loop ends once i reaches size.
          for (int i = 0; ; i++) {
            if (src.garbage) src.gc();
            if (i >= src.size) break;
            var dest = basicInfo.values;
            if (src.garbage) src.gc();
            var key = src.keys[i];
            if (src.garbage) src.gc();
            var value = src.values[i];
            // Entries go into rootA's own value map, rootB's before rootC's, and that merged map
            // is what readFrom sees.
            dest.put(key, value);
          }
        }
      }
      if (tableScanner.rootC != null) {
        var src = tableScanner.rootC.values;
        if (src != null) {
          for (int i = 0; ; i++) {
            if (src.garbage) src.gc();
            if (i >= src.size) break;
            var dest = basicInfo.values;
            if (src.garbage) src.gc();
            var key = src.keys[i];
            if (src.garbage) src.gc();
            var value = src.values[i];
            dest.put(key, value);
          }
        }
      }
      if (result != null) {
        result.readFrom(basicInfo);
      }
    }
    return result;
  }

  static {
    var sample = new HeaderParser();
    // Registered once when the class loads, so every parse routes that box key to the same
    // HeaderParser.
    PARSERS.routes.put(1953653099, sample);
  }
}
