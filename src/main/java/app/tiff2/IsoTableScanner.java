/*
 * Collects the values an ISO box parse reports through onValue, keyed by integer. Key 0 values are
 * appended to directoryRecords, and several keys fill single fields, where a later value replaces
 * an earlier one. A ByteRange under three of the keys is also read as an EXIF directory from
 * stream into rootA, rootB or rootC. The scanner never cancels and ignores enter and exit events.
 */
package app.tiff2;

import com.lorsalor.iso.BoxListener;
import com.lorsalor.iso.FileChannelReader;
import com.lorsalor.iso.IsoSchema;

import app.io.ReaderStream;

import app.mp4.box.ByteRange;
import app.mp4.box.TimedBox;
import app.mp4.box.UuidBox;

import app.mp4.sample.SampleEntry;

import app.visitor.ParsedHeader;

import media.metadata.ImageFileDirectory;

import app.media.metadata.MetadataReader;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public final class IsoTableScanner implements BoxListener {
   public final ArrayList directoryRecords;
   public final ReaderStream stream;

   public SampleEntry primaryVolume, secondaryVolume;
   public ByteRange extensionInfo;
   public byte[] signatureBytes;
   public ImageFileDirectory rootA, rootB, rootC;

  public IsoTableScanner(FileChannelReader reader) throws IOException {
    directoryRecords = new ArrayList<>();
    stream = new ReaderStream(reader);
  }

  @Override
  public final boolean isCancelled() {
    return false;
  }

  @Override
  public final void onEnter(int key) {}

  @Override
  public final void onExit(int key) {}

  @Override
  public final void onValue(int key, Object value) {
    // Null values are dropped here, and the instanceof test below rejects them too.
    if (value != null) {
      switch (key) {
        case 0:
          // A key-0 value that is not a ParsedHeader throws ClassCastException.
          directoryRecords.add((ParsedHeader) value);
          break;

        case 1129141298:
          this.extensionInfo = (ByteRange) value;
          break;

        case 1347573335:
          this.secondaryVolume = (SampleEntry) value;
          break;

        case 1414024514:
          this.primaryVolume = (SampleEntry) value;
          break;

        case 1836476516:
          TimedBox unusedB = (TimedBox) value;
          break;

        case 1970628964:
          if (value instanceof UuidBox boxB) {
            // ByteBuffer.equals compares the remaining bytes, so the uuid must equal EMPTY_BYTES
            // byte for byte from its current position.
            if (boxB.uuid.duplicate().equals(ByteBuffer.wrap(IsoSchema.EMPTY_BYTES))) {
              signatureBytes = (byte[]) boxB.result;
            }
          }
          break;
        case 1129141299:
          ByteRange err = (ByteRange) value;
          break;

        case 1129141300:
          ByteRange signatureB = (ByteRange) value;
          break;

        case 1129141297:
          ByteRange signatureA = (ByteRange) value;
          break;

        default:
          break;
      }
    }
    // Key 1129141298 reaches both switches, setting extensionInfo above and rootB here.
    if (value instanceof ByteRange byteRangeVal) {
      ReaderStream stream = this.stream;
      ImageFileDirectory ifd = null;
      switch (key) {
        case 1129141297:
          try {
            // An IOException leaves ifd null, so rootA is reset to null rather than keeping an
            // earlier directory.
            ifd = MetadataReader.readExif(byteRangeVal.offset + byteRangeVal.size, stream);
          } catch (IOException exc) {}
          rootA = ifd;
          break;
        case 1129141298:
          try {
            ifd = MetadataReader.readExif(byteRangeVal.offset + byteRangeVal.size, stream);
          } catch (IOException exc) {}
          rootB = ifd;
          break;
        case 1129141300:
          try {
            ifd = MetadataReader.readExif(byteRangeVal.offset + byteRangeVal.size, stream);
          } catch (IOException exc) {}
          rootC = ifd;
          break;
        default:
          break;
      }
    }
  }
}
