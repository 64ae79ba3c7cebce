/*
 * Reads a HEIF file's item structure to fill in the primary image's size, orientation and EXIF or
 * XMP metadata, and to pick a thumbnail item. parseInfo walks the boxes once through a router that
 * hands the 'iinf', 'ipco' and 'iref' boxes to collectors feeding one ItemTable, then builds the
 * item table from it. It then follows only the references that name the primary item, reading EXIF
 * and XMP bytes by seeking the same reader used for parsing. The chosen thumbnail becomes the
 * inherited extractor as a HeifThumbnailFactory carrying the rotation, and the reader is closed on
 * every exit path.
 */
package app.media.metadata;

import com.lorsalor.iso.FileChannelReader;
import com.lorsalor.iso.HasType;
import com.lorsalor.iso.Item;
import com.lorsalor.iso.IsoParser;
import com.lorsalor.iso.ItemTable;
import com.lorsalor.iso.ItemView;
import com.lorsalor.iso.TypedValue2;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import app.mp4.box.ByteRange;
import app.mp4.box.ExtentBox;
import app.mp4.box.ImageSpatialExtents;
import app.mp4.box.ItemInfoEntry;
import app.mp4.box.ReferenceEntry;
import media.metadata.AbstractImageInfo;
import media.metadata.ExifTags;
import media.metadata.FileValue;
import media.metadata.ImageFileDirectory;
import media.metadata.ImageSize;
import storage.file.FileNode;
import app.io.ReaderStream;
import app.log.BoxUtils;
import app.log.SparseArray2;
import app.visitor.AnnotatedDispatcher;
import app.visitor.CollectingVisitor;
import app.visitor.RoutingVisitor;

/**
 * Extract EXIF metadata from HEIF
 */
public final class HeifMetadataReader extends MetadataReader {

  /**
   * Returns null when the item has no location or no extents; later extents are ignored. A nonzero
   * base offset is folded in, so a location with offset 1000 and a first extent at 16 of size 200
   * yields a range at 1016 of size 200.
   */
  public static ByteRange getFirstExtent(Item item) {
    ByteRange extent = null;
    ExtentBox location = item.getLocation();
    if (location != null && location.extents.length > 0) {
      extent = location.extents[0];
      if (location.offset != 0) {
        // Make the extent relative to the file
        extent = new ByteRange(extent.size, location.offset + extent.offset);
      }
    }
    return extent;
  }

  public static final int DEFAULT_FLAGS = 0;

  public HeifMetadataReader(FileNode file) {
    super(file, new FileValue());
  }

  @Override
  public final ImageInfo parseInfo(boolean loadMetadata) throws IOException {
    FileChannelReader reader = new FileChannelReader(file.openReadChannel());
    try {
    ItemTable builder = new ItemTable();
    AnnotatedDispatcher collector = new AnnotatedDispatcher(builder);
    // 'meta'
    collector.cancelId = 1835365473;
    RoutingVisitor router = new RoutingVisitor(collector);
    HashMap routes = router.routes;
    // 'iinf'
    routes.put(1768517222, new CollectingVisitor(collector, 1768517222, -378966426));
    // 'ipco'
    routes.put(1768973167, new CollectingVisitor(collector, 1768973167, -378510481));
    // 'iref'
    routes.put(1769104742, new CollectingVisitor(collector, 1769104742, -378378906));
    // The routes are registered before this single pass so that the boxes it meets of those three
    // types reach their collectors.
    IsoParser.schema.parse(reader, router);
    IsoParser itemTable = new IsoParser(builder);
    final int primaryId = itemTable.id;
    ItemInfoEntry primary;

    primary = (ItemInfoEntry) BoxUtils.findById(primaryId, itemTable.items);
    if (primary == null) {
      throw new InvalidObjectException("Primary Item Info not found in ItemInfoEntries");
    }
    Item pItem = itemTable.createItem(primary);
    ImageSpatialExtents spatialExtents = pItem.findSubItem();
    if (spatialExtents != null) {
      exifDirectory.size = new ImageSize(spatialExtents.width, spatialExtents.height);
    }
    // Orientation from the 'irot' property
    HasType items = null;
    for (Object property : pItem.values) {
      if (property instanceof HasType && ((HasType) property).getType() == 1769107316) {
        items = (HasType) property;
        break;
      }
    }
    Integer orientation = null;
    if (items instanceof TypedValue2) {
      Object value = ((TypedValue2) items).value;
      if (value instanceof byte[]) {
        // Orientation stored 0-3
        byte orient = ((byte[]) value)[0];
        // Values outside 0 to 3 leave orientation null; for example a stored 1 becomes 270.
        if (orient == 0) {
          orientation = 0;
        } else if (orient == 1) {
          orientation = 270;
        } else if (orient == 2) {
          orientation = 180;
        } else if (orient == 3) {
          orientation = 90;
        }
      }
    }
    if (orientation != null && exifDirectory instanceof FileValue) {
      // The rotation is not applied to the file value
      orientation.intValue();
    }
    ImageInfo info;
    // With loadMetadata false, info stays null and is returned as null, while size, orientation
    // and extractor are still updated as side effects.
    if (loadMetadata) {
      info = new ImageInfo();
    } else {
      info = null;
    }
    ItemView thumbItem = null;
    // Extract EXIF, XMP and thumbnail properties
    ReferenceEntry[] links = itemTable.links;
    ArrayList<ReferenceEntry> references = new ArrayList<>();
    for (ReferenceEntry ref : links) {
      // Arrays.binarySearch needs an ascending array, hence the sorted id list; references that
      // don't include the primary id are dropped.
      if (Arrays.binarySearch(ref.getSortedIds(), primaryId) >= 0) {
        references.add(ref);
      }
    }
    for (ReferenceEntry ref : references) {
      final int type = ref.type;
      // 'cdsc'
      if (type == 1667527523) {
        Item referenceItem = itemTable.loadItem(ref.fromId);
        ItemInfoEntry info2 = referenceItem.info;
        int referenceType = info2.itemType;
        // 'Exif'
        if (referenceType == 1165519206) {
          ByteRange fileRange = getFirstExtent(referenceItem);
          if (fileRange != null) {
            long offset = fileRange.offset;
            // The first two bytes of the item are skipped and the next 16-bit value gives how many
            // bytes precede the EXIF data; readExif is bounded by the extent end, offset plus
            // size.
            reader.seek(offset + Short.BYTES);
            int exifDataOffset = reader.readShort();
            reader.skip(exifDataOffset);
            ImageFileDirectory entrySet = MetadataReader.readExif(offset + fileRange.size,
                new ReaderStream(reader));
            readOrientation(entrySet);
            // Orientation read from exif overrides the others
            final Short tag = ExifTags.TAG_ORIENTATION;
            SparseArray2 entries = entrySet.values;
            if (entries.garbage) {
              entries.gc();
            }
            if (entries.indexOfKey(tag) >= 0) {
              // The value goes to the extractor too when it is an AbstractImageInfo, and to
              // exifDirectory, whose getRotation sets the thumbnail factory's rotation below.
              byte value = entrySet.getByte(tag);
              if (extractor instanceof AbstractImageInfo) {
                ((AbstractImageInfo) extractor).orientationCode = value;
              }
              exifDirectory.orientationCode = value;
            }
            if (info != null) {
              info.readFrom(entrySet);
            }
          }
          // 'mime'
        } else if (referenceType == 1835625829
            && "application/rdf+xml".equals(info2.contentType)) {
          ByteRange fileRange = getFirstExtent(referenceItem);
          if (fileRange != null) {
            reader.seek(fileRange.offset);
            byte[] data = reader.readBytes(fileRange.size);
            // info is null here when loadMetadata is false.
            readMetadata(data, info);
          }
        }
        // 'thmb'
      } else if (type == 1953000802) {
        Item referenceItem = itemTable.loadItem(ref.fromId);
        if (referenceItem instanceof ItemView) {
          ItemView element = (ItemView) referenceItem;
          // Take the first thumbnail with extents, then any wider one
          if (thumbItem != null || element.findSubItem() == null) {
            final ImageSpatialExtents d = element.findSubItem();
            if (d == null) {
              continue;
            }
            if (d.width <= thumbItem.findSubItem().width) {
              continue;
            }
          }
          thumbItem = element;
        }
      }
    }
    if (thumbItem != null) {
      HeifThumbnailFactory extractor = new HeifThumbnailFactory(thumbItem);
      final int rotation = exifDirectory.getRotation();
      extractor.setRotation(rotation);
      this.extractor = extractor;
    }
    return info;
    } finally {
      reader.close();
    }
  }
}
