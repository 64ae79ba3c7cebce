/*
 * Turns a HEIF or AVIF thumbnail item into a HeifThumbnail data source. createReader gathers the
 * item's first file extent, its spatial extents and its first ItemProvider property, builds the
 * codec-specific data buffer for 'hvc1' or 'av01' items and wraps all of it in a MediaFormat; it
 * returns null when a piece is missing or the item type is neither.
 */
package app.media.metadata;

import android.media.MediaFormat;

import com.lorsalor.iso.ItemView;

import java.nio.ByteBuffer;
import java.util.List;

import app.mp4.box.ByteRange;
import app.mp4.box.ImageSpatialExtents;
import app.mp4.box.ItemProvider;
import app.mp4.box.TypedBuffer;
import media.metadata.AbstractImageInfo;
import media.metadata.MetadataReaderFactory;
import storage.file.DataSource;
import storage.file.FileNode;

/**
 * Produces a reader for a HEIF or AVIF thumbnail item
 */
public final class HeifThumbnailFactory extends AbstractImageInfo implements MetadataReaderFactory {

  public final ItemView item;

  public HeifThumbnailFactory(ItemView item) {
    this.item = item;
  }

  @Override
  public final byte getFormatCode() {
    return 3;
  }

  @Override
  public final DataSource createReader(FileNode file) {
    final ByteRange extent = HeifMetadataReader.getFirstExtent(item);
    final ImageSpatialExtents spatialExtents = item.findSubItem();
    Object config = null;
    for (Object value : item.values) {
      if (ItemProvider.class.isAssignableFrom(value.getClass())) {
        config = value;
        break;
      }
    }
    if (config == null) {
      return null;
    }
    final List csd = ((ItemProvider) config).getItems();
    if (csd.isEmpty()) {
      // Needed for CodecSpecificData0
      throw new IllegalArgumentException("CodeSpecificData empty");
    }
    final ByteBuffer csdBuffer;
    final int type = item.info.itemType;
    // 'hvc1'
    if (type == 1752589105) {
      // NAL unit type 32
      ByteBuffer vpsBuffer = TypedBuffer.findBuffer((byte) 32, csd);
      if (vpsBuffer == null) {
        throw new IllegalArgumentException("VPS Required");
      }
      final int vpsLength = vpsBuffer.capacity();
      // NAL unit type 33
      ByteBuffer spsBuffer = TypedBuffer.findBuffer((byte) 33, csd);
      if (spsBuffer == null) {
        throw new IllegalArgumentException("SPS Required");
      }
      final int spsLength = spsBuffer.capacity();
      // NAL unit type 34
      ByteBuffer ppsBuffer = TypedBuffer.findBuffer((byte) 34, csd);
      if (ppsBuffer == null) {
        throw new IllegalArgumentException("PPS Required");
      }
      final int ppsLength = ppsBuffer.capacity();
      // Each parameter set is preceded by putInt(1), the big-endian bytes 00 00 00 01, adding 12
      // bytes; for example VPS 24, SPS 40 and PPS 8 bytes give 84.
      final int csdLength = vpsLength + spsLength + ppsLength + (Integer.BYTES * 3);
      csdBuffer = ByteBuffer.allocateDirect(csdLength);
      csdBuffer.putInt(1);
      csdBuffer.put(vpsBuffer);
      csdBuffer.putInt(1);
      csdBuffer.put(spsBuffer);
      csdBuffer.putInt(1);
      csdBuffer.put(ppsBuffer);
      // clear resets position to 0 and limit to capacity; the buffer was filled exactly, so the
      // codec sees all of it.
      csdBuffer.clear();
      // 'av01'
    } else if (type == 1635135537) {
      // Only the first entry is copied, and it must be a TypedBuffer or the cast throws.
      ByteBuffer bb = ((TypedBuffer) csd.get(0)).buffer;
      // The first CodecSpecificData in the av01 config
      final int capacity = bb.capacity();
      csdBuffer = ByteBuffer.allocateDirect(capacity);
      csdBuffer.put(bb);
      // flip leaves position 0 and limit at the copied length.
      csdBuffer.flip();
    } else {
      csdBuffer = null;
    }
    String mimeType;
    switch (item.info.itemType) {
      case 1635135537:
        mimeType = "image/avif";
        break;
      case 1752589105:
        mimeType = "image/vnd.android.heic";
        break;
      default:
        mimeType = null;
    }
    // Item types other than 'hvc1' and 'av01' reach here with csdBuffer and mimeType both null and
    // return null.
    if (extent == null || spatialExtents == null || csdBuffer == null || mimeType == null) {
      return null;
    }
    final MediaFormat format = MediaFormat.createVideoFormat(mimeType, spatialExtents.width,
        spatialExtents.height);
    format.setByteBuffer("csd-0", csdBuffer);

    return new HeifThumbnail(file, extent, format);
  }
}
