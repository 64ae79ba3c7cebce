/*
 * Opens the file directly on the shared ImageMetadataReader and reads the first TIFF directory,
 * then checks whether the maker note starts with NIKON_HEADER. If it does, the TIFF structure
 * embedded in the maker note is read as an extra directory, followed by a chained directory
 * reached through TAG_ID_17. Open, read and close all happen inside one block synchronized on the
 * shared reader. The collected directories then feed size, GPS, orientation and focal-length
 * reads, and a rotation found in NikonCaptureInfo is applied to rotatedInfo.
 */
package app.tiff2;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

import media.metadata.ExifTags;
import media.metadata.ImageFileDirectory;
import media.metadata.ImageMetadataReader;
import media.metadata.ImageSize;
import media.metadata.NikonCaptureInfo;
import media.metadata.SeekableReader;
import media.metadata.TagHeader;

import app.media.metadata.ExifReader;
import app.media.metadata.ImageInfo;
import app.media.metadata.MetadataReader;

public final class PrimaryIfdParser extends ExifReader {
  public static final int DEFAULT_FLAGS = 0;

  @Override
  public ImageInfo parseInfo(boolean fullEXIF) throws IOException {
    ImageMetadataReader parser = MetadataReader.READER;
    ArrayList<ImageFileDirectory> directories;
    // READER is one shared static instance, so holding its lock stops another thread from reusing
    // it between open and close; finally closes it even when a read throws.
    synchronized (parser) {
      try {
        parser.open(file);
        ByteBuffer buffer = parser.reader.getBuffer();
        ((Buffer) buffer).position(ImageMetadataReader.readTiffHeader(42, buffer));
        // The reader's size is the limit for readIfds and for both maker note directories.
        int tiffOffset = (int) parser.reader.getSize();
        directories = parser.readIfds(0, tiffOffset, 1);
        TagHeader makerNote = directories.get(0).getLocation(ExifTags.TAG_MAKER_NOTE);
        if (makerNote != null) {
          parser.reader.seek(makerNote.offset);
        }
        SeekableReader reader = parser.reader;
        byte[] signature = ImageMetadataReader.NIKON_HEADER;
        // The maker note may start with a signature followed by its own TIFF structure
        if (makerNote != null && reader.ensureAvailable(18)) {
          byte[] header = new byte[6];
          buffer.get(header);
          if (Arrays.equals(signature, header)) {
            // Skips the four bytes between the signature and the embedded TIFF header.
            buffer.getInt();
            // Offsets inside the maker note count from here, so this position is the base of both
            // maker note directories.
            int base = (int) parser.reader.getPosition();
            int ifdOffset = ImageMetadataReader.readTiffHeader(42, buffer);
            ImageFileDirectory makerNoteIfd = new ImageFileDirectory(base);
            parser.reader.seek(ifdOffset + base);
            makerNoteIfd.read(parser.reader, tiffOffset);
            directories.add(makerNoteIfd);
            Short captureTag = ExifTags.TAG_ID_3585;
            TagHeader captureHeader = makerNoteIfd.getLocation(captureTag);
            if (captureHeader != null) {
              NikonCaptureInfo captureInfo = new NikonCaptureInfo(captureHeader);
              // The parsed capture info replaces the tag value only when readRotation succeeds.
              if (captureInfo.readRotation(parser.reader)) {
                makerNoteIfd.setValue(captureTag, captureInfo);
              }
            }
            // -1 is returned when the tag is absent; only a positive offset, added to base, leads
            // to a further directory.
            int nextOffset = makerNoteIfd.getInt(ExifTags.TAG_ID_17, -1);
            if (nextOffset > 0) {
              ImageFileDirectory nextIfd = new ImageFileDirectory(base);
              parser.reader.seek(base + nextOffset);
              nextIfd.read(parser.reader, tiffOffset);
              directories.add(nextIfd);
            }
          }
        }
      } finally {
        parser.reader.close();
      }
    }
    ImageFileDirectory primaryIfd = directories.get(0);
    ArrayList<ImageFileDirectory> subDirectories = primaryIfd.subDirectories;
    if (!hasExtractor()) {
      if (!subDirectories.isEmpty()) {
        readSizeTags(subDirectories.get(0), ExifTags.TAG_JPEG_OFFSET, ExifTags.TAG_JPEG_LENGTH, 0);
        readGpsTags(subDirectories.get(subDirectories.size() - 1), ExifTags.TAG_IMAGE_WIDTH, ExifTags.TAG_IMAGE_LENGTH);
      }
      readOrientation(primaryIfd);
      if (directories.size() > 2) {
        readFocalLength(directories.get(2));
      }
      setRotationByte(primaryIfd.getByte(ExifTags.TAG_ORIENTATION));
      if (directories.size() > 1 /* maker note IFD */) {
        TagHeader location = directories.get(1).getLocation(ExifTags.TAG_ID_3585);
        if (location instanceof NikonCaptureInfo) {
          nullify: {
            Short rotation = ((NikonCaptureInfo) location).rotation;
            // A capture block without a rotation value leaves rotatedInfo untouched.
            if (rotation == null) break nullify;
            rotatedInfo.setRotation(rotation);
          }
        }
      }
    }
    ImageInfo info;
    if (fullEXIF) {
      info = new ImageInfo();
      info.readFrom(primaryIfd);
      ImageSize size = rotatedInfo.size;
    } else {
      info = null;
    }
    return info;
  }

  public PrimaryIfdParser(storage.file.FileNode file) {
    super(file);
  }
}
