/*
 * Represents an audio file whose tags are read lazily into an AudioTrack map. createThumbnail
 * picks a tag reader by file extension, then chooses the cover source: the image stored under
 * KEY_LAST_FRAME, otherwise a non-empty folder.jpg beside the file; the choice ends up in the
 * inherited extractor. The getters read album, artist, title and track values from that map, so
 * they return defaults until createThumbnail has run.
 */
package app.media.metadata;

import android.content.Context;

import com.google.android.gms.internal.measurement.o3_2;
import com.lorsalor.iso.FileChannelReader;

import java.io.IOException;
import java.nio.channels.FileChannel;

import media.metadata.AudioTrack;
import media.metadata.MediaDataSource2;
import media.metadata.FileTypeDetector;
import media.metadata.ImageInfo;
import media.metadata.ImageInfoWrapper;
import media.metadata.ImageSize;
import media.metadata.MediaMetadata2;
import media.metadata.Mp3Scanner;
import app.profile.ProfileUtils;
import storage.file.FileLookup;
import storage.file.FileNode;
import app.log.LogUtil;
import app.media.vorbis.VorbisDataKey;
import app.media.vorbis.VorbisImageDataSource;

public final class MediaFileEntry extends BaseExtractor {
  public static final int FLAG_NONE = 0;

  public final AudioTrack metadata = new AudioTrack();

  public MediaFileEntry(FileNode file) {
    super(file);
  }

  @Override
  public final ImageSize getSize() {
    return ImageSize.UNKNOWN;
  }

  @Override
  public final ImageInfoWrapper wrapExtractor(ImageInfo extractor) {
    // Vorbis picture keys are paired with a data source over this file; any other extractor goes
    // to the inherited wrapping.
    if (extractor instanceof VorbisDataKey) {
      VorbisImageDataSource dataSource = new VorbisImageDataSource(file, (VorbisDataKey) extractor);
      return new ImageInfoWrapper(extractor, dataSource);
    } else
      return super.wrapExtractor(extractor);
  }

  @Override
  public final byte getType() {
    return 4;
  }

  @Override
  public final Object getSourceValue() {
    // With both tags missing this gives the parent folder path; otherwise artist and album joined
    // by a slash, where a single missing tag prints as null, so artist A alone gives A/null.
    if (getMajorType() == null && getSubtype() == null) {
      FileNode parent = file.getParent();
      return parent.getPath();
    } else {
      return getMajorType() + "/" + getSubtype();
    }
  }

  @Override
  public final MetadataResult createThumbnail(Context context) {
    final FileNode file = this.file;
    final String extension = FileTypeDetector.getExtension(file.getName());
    if (extractor == null) {
      // Setting EMPTY first means the scan runs at most once even when it finds nothing or fails,
      // and files of 512 bytes or less are never scanned.
      extractor = ImageInfo.EMPTY;
      if (file.getLength() > 512L) {
        try {
          if (".mp3".equals(extension)) {
            Mp3Scanner.scanTags(file, metadata);
          } else if (".m4a".equals(extension) ||
              ".aac".equals(extension)) {
            MetadataVisitor visitor = new MetadataVisitor(metadata);
            try (FileChannel channel = file.openReadChannel()) {
              FileChannelReader reader = new FileChannelReader(channel);
              Mp4BoxTable.BOX_TREE.parse(reader, visitor);
            }
          } else if (".flac".equals(extension)) {
            o3_2.D(file, metadata);
          } else if (".ogg".equals(extension)) {
            ProfileUtils.decodeProfileStream(file, metadata);
          }
          ImageInfo image = (ImageInfo) metadata.get(AudioTrack.KEY_LAST_FRAME);
          if (image == null) {
            // Fall back to a non-empty folder.jpg next to the file
            FileNode[] siblings = file.getParent().listFiles(null);
            int index = FileLookup.indexOfChild(siblings, "folder.jpg", false);
            FileNode folderImage;
            if (index >= 0 && siblings[index].getLength() > 0L) {
              folderImage = siblings[index];
            } else {
              folderImage = null;
            }
            if (folderImage != null) {
              image = new MediaDataSource2(folderImage);
            }
          }
          if (image != null) {
            extractor = image;
          }
          // No MetadataResult is produced on any path; callers see the outcome only through
          // extractor.
          return null;
        } catch (IOException mediaScanEx) {
          // Tags that can't be read are ignored
          java.util.logging.Level logLevel = LogUtil.level;
        }
      }
    }
    return null;
  }

  public final String getSubtype() {
    return (String) metadata.get(AudioTrack.KEY_ALBUM);
  }

  public final String getMajorType() {
    return (String) metadata.get(AudioTrack.KEY_ARTIST);
  }

  public final int getCount() {
    Integer trackNumber = metadata.getDuration();
    if (trackNumber == null) {
      return 0;
    }
    return trackNumber;
  }

  public final String getTitle() {
    String title = (String) metadata.get(MediaMetadata2.KEY_TITLE);
    return title != null ? title : getName();
  }

  public final int getFlags() {
    // MetadataVisitor stores the 'trkn' track number under FORMAT_KEY, so for MP4 audio this
    // returns that number.
    Short flags = (Short) metadata.get(AudioTrack.FORMAT_KEY);
    return flags == null ? FLAG_NONE : flags;
  }
}
