/*
 * Reads the first directory through the shared reader, then tries the maker note with
 * OLYMPUS_HEADER and, if that yields nothing, with OLYMPUS_SHORT_HEADER. In both cases tag 0x2020
 * of the maker note leads to a thumbnail directory that is appended after the main one. Without an
 * extractor, size tags come from that thumbnail directory, orientation, rotation byte and GPS from
 * the main one, and the extractor from the chained next directory.
 */
package app.tiff2;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import media.metadata.ExifTags;
import media.metadata.ImageFileDirectory;
import media.metadata.ImageMetadataReader;
import media.metadata.ImageSize;
import media.metadata.OffsetValue;
import media.metadata.TagHeader;

import app.media.metadata.ExifReader;
import app.media.metadata.ImageInfo;
import app.media.metadata.MetadataReader;

public final class SubIfdParser extends ExifReader {
  public static final int DEFAULT_FLAGS = 0;

  @Override
  public ImageInfo parseInfo(boolean fullEXIF) throws IOException {
    ImageMetadataReader parser = MetadataReader.READER;
    ArrayList<ImageFileDirectory> directories;
    synchronized (parser) {
      try {
        parser.open(file);
        ByteBuffer buffer = parser.reader.getBuffer();
        ((Buffer) buffer).position(ImageMetadataReader.readTiffHeader(20306, buffer));
        directories = parser.readIfds(0, (int) parser.reader.getSize(), 1);
        ImageFileDirectory firstIfd = directories.get(0);
        ImageFileDirectory makerNote =
            firstIfd.readMakerNote(parser.reader, false, ImageMetadataReader.OLYMPUS_HEADER, 4);
        if (makerNote == null) {
          ImageFileDirectory fallback =
              firstIfd.readMakerNote(parser.reader, true, ImageMetadataReader.OLYMPUS_SHORT_HEADER, 2);
          if (fallback != null) {
            TagHeader header = fallback.getLocation((short) 0x2020);
            ImageFileDirectory thumbIfd = new ImageFileDirectory(fallback.baseOffset);
            // In this branch the tag's own location is where the directory starts, and the limit
            // passed to read is the end of the tag's data plus 4.
            parser.reader.seek(header.offset);
            thumbIfd.read(parser.reader, header.offset + header.length + 4);
            directories.add(thumbIfd);
          }
        } else {
          // Here the tag holds an offset from the maker note's start; -1 marks an absent tag, and
          // only positive values are followed.
          int ifdOffset = makerNote.getInt((short) 0x2020, -1);
          if (ifdOffset > 0) {
            TagHeader header = firstIfd.getLocation(ExifTags.TAG_MAKER_NOTE);
            // The limit stops 12 bytes short of the maker note's end. For example, a maker note at
            // 1000 with length 500 and ifdOffset 40 gives a seek to 1040 and a limit of 1488.
            int limit = header.offset + header.length - 12;
            ImageFileDirectory thumbIfd = new ImageFileDirectory(header.offset);
            parser.reader.seek(header.offset + ifdOffset);
            thumbIfd.readDirectory(parser.reader, buffer, limit);
            directories.add(thumbIfd);
          }
        }
      } finally {
        parser.reader.close();
      }
    }
    ImageFileDirectory mainIfd = directories.get(0);
    if (!hasExtractor()) {
      if (directories.size() > 1) {
        ImageFileDirectory thumbIfd = directories.get(1);
        // Unlike the other parsers, the last argument is the directory's baseOffset rather than 0.
        readSizeTags(thumbIfd, (short) 257, (short) 258, thumbIfd.baseOffset);
      }

      readOrientation(mainIfd);
      setRotationByte(mainIfd.getByte(ExifTags.TAG_ORIENTATION));
      MetadataReader.readGps(rotatedInfo, mainIfd, ExifTags.TAG_IMAGE_WIDTH, ExifTags.TAG_IMAGE_LENGTH);

      // The preview location comes from tag 0x100 in the IFD chained after the main one. Length is
      // passed before offset.
      // No maker note matched either signature: no preview location.
      if (mainIfd.nextDirectory != null) {
        TagHeader header = mainIfd.nextDirectory.getLocation((short) 0x100);
        extractor = OffsetValue.create(header.length, header.offset);
      }
    }
    ImageInfo info;
    if (fullEXIF) {
      info = new ImageInfo();
      info.readFrom(mainIfd);
      ImageSize size = rotatedInfo.size;
    } else {
      info = null;
    }
    return info;
  }

  public SubIfdParser(storage.file.FileNode file) {
    super(file);
  }
}
