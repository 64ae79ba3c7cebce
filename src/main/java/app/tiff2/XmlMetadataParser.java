/*
 * Reads the file's directories with readMetadata(file, 2) and, when the root holds XMP bytes,
 * stores the integer text of a Rating element as TAG_RATING before the usual tag reads. When no
 * extractor is set, a present rating is passed to onOrientation after setRotationByte, so
 * volumeType and getRotation report that rating byte.
 */
package app.tiff2;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;

import media.metadata.ExifTags;
import media.metadata.ImageFileDirectory;

import app.media.metadata.ExifReader;
import app.media.metadata.ImageInfo;
import app.media.metadata.MetadataReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * A reader for the metadata, including the rating of the XML metadata.
 */
public final class XmlMetadataParser extends ExifReader {
  public static final int DEFAULT_FLAGS = 0;
  public byte volumeType;

  public XmlMetadataParser(storage.file.FileNode file) {
    super(file);
  }

  @Override
  public final void onOrientation(byte value) {
    this.volumeType = value;
  }

  @Override
  public final byte getRotation() {
    return volumeType;
  }

    @Override
    public final ImageInfo parseInfo(boolean all) throws IOException {
      ArrayList tags = MetadataReader.READER.readMetadata(file, 2);
      var root = (ImageFileDirectory) tags.get(0);
      var data = root.getBytes(ExifTags.TAG_XMP);
      if (data != null) {
        var stream = new ByteArrayInputStream(data);
        try {
          var parser = XmlPullParserFactory.newInstance();
          parser.setNamespaceAware(true);
          var xmlParser = parser.newPullParser();
          xmlParser.setInput(stream, null);
          var numberFormat = NumberFormat.getIntegerInstance();
          // A parser failure ends the scan quietly and keeps any rating already stored.
          for (int token = xmlParser.next(); token != XmlPullParser.END_DOCUMENT; token = xmlParser.next()) {
            if (token == XmlPullParser.START_TAG) {
              // Namespace awareness makes getName return the local name, so a prefixed Rating
              // element also matches.
              switch (xmlParser.getName()) {
                case "Rating":
                try {
                  // The integer format stops at a decimal point, so text 3.5 stores 3; unparseable
                  // text throws ParseException and leaves the tag unset.
                  root.setValue(ExifTags.TAG_RATING, numberFormat.parse(xmlParser.nextText()));
                } catch (ParseException ignored) {}
              }
            }
          }
        } catch (IOException | XmlPullParserException ignored) {}
      }
      if (!hasExtractor()) {
        readSizeTags(root, ExifTags.TAG_STRIP_OFFSETS, ExifTags.TAG_STRIP_BYTE_COUNTS, 0);
        readGpsTags(root, ExifTags.TAG_IMAGE_WIDTH, ExifTags.TAG_IMAGE_LENGTH);
        readOrientation(root);
        // The second directory is optional here.
        if (tags.size() > 1) readFocalLength((ImageFileDirectory) tags.get(1));
        setRotationByte(root.getByte(ExifTags.TAG_ORIENTATION));
        var rating = root.getNumber(ExifTags.TAG_RATING);
        // byteValue keeps the low 8 bits, so ratings 0 to 5 pass unchanged.
        if (rating != null) onOrientation(rating.byteValue());
      }
      ImageInfo result = null;
      if (all) {
        result = new ImageInfo();
        result.readFrom(root);
        ImageInfo.checkDimensions(root, ExifTags.TAG_EXIF_IMAGE_WIDTH, ExifTags.TAG_EXIF_IMAGE_HEIGHT);
      }
      return result;
    }
}
