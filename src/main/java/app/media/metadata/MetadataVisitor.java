/*
 * Listens to MP4 box parsing events and copies audio tags, timing and format details into an
 * AudioTrack. onEnter remembers the latest box type, and onValue uses it to decide which tag a
 * DataEntry belongs to, so a value must arrive after the enter event of its own tag box. Leaving
 * 'moov' sets cancelled, which the parser reads through isCancelled to stop early.
 */
package app.media.metadata;

import android.media.MediaFormat;

import com.lorsalor.iso.BoxListener;
import com.lorsalor.iso.BoxRegistry;

import java.util.concurrent.TimeUnit;

import app.mp4.box.AudioSampleEntry;
import app.mp4.box.ByteRange;
import app.mp4.box.DataEntry;
import app.mp4.box.DecoderConfigDescriptor;
import app.mp4.box.TimedBox;
import app.mp4.box.TrackNumber;
import media.metadata.AbstractImageInfo;
import media.metadata.AudioTrack;
import media.metadata.MediaMetadata2;

import media.metadata.OffsetValue;

public final class MetadataVisitor implements BoxListener {
  public final AudioTrack metadata;
  /** Type of the box currently being read */
  public int currentType;
  public boolean cancelled;

  public MetadataVisitor(AudioTrack metadata) {
    this.metadata = metadata;
  }

  @Override
  public final void onEnter(int type) {
    currentType = type;
  }

  @Override
  public final void onExit(int type) {
    // 'moov'
    if (type == 1836019574) {
      // Everything needed is in the moov box
      cancelled = true;
    }
  }

  @Override
  public final void onValue(int parentType, Object value) {
    if (value == null) {
      return;
    }
    AudioTrack metadata = this.metadata;
    if (value instanceof DataEntry) {
      DataEntry labeledValue = (DataEntry) value;
      // Entries under any other box type, or whose value has an unexpected class, are dropped.
      switch (currentType) {
        case -1455336876: { // '\u00a9ART'
          if (labeledValue.value instanceof String) {
            metadata.put(AudioTrack.KEY_ARTIST, (String) labeledValue.value);
          }
          break;
        }
        case -1453233054: { // '\u00a9alb'
          if (labeledValue.value instanceof String) {
            metadata.put(AudioTrack.KEY_ALBUM, (String) labeledValue.value);
          }
          break;
        }
        case -1452383891: { // '\u00a9nam'
          if (labeledValue.value instanceof String) {
            metadata.put(MediaMetadata2.KEY_TITLE, (String) labeledValue.value);
          }
          break;
        }
        case 1668249202: { // 'covr'
          // The JPEG or PNG image that the byte range points to
          switch (labeledValue.dataType) {
            // Only data types 13 and 14 store a cover; the image is kept as its file offset and
            // size rather than its bytes.
            case 13:
            case 14:
              if (labeledValue.value instanceof ByteRange) {
                final ByteRange range = (ByteRange) labeledValue.value;
                final long th = range.offset;
                AbstractImageInfo image = OffsetValue.create(range.size, th);
                metadata.put(AudioTrack.KEY_LAST_FRAME, image);
              }
          }
          break;
        }
        case 1953655662: { // 'trkn'
          if (labeledValue.value instanceof TrackNumber) {
            TrackNumber trackNumber = (TrackNumber) labeledValue.value;
            // Both numbers are narrowed to short; the track number goes under FORMAT_KEY, which
            // MediaFileEntry.getFlags reads.
            metadata.put(AudioTrack.FORMAT_KEY, (short) trackNumber.number);
            metadata.put(AudioTrack.KEY_TOTAL_TRACKS,
                (short) trackNumber.total);
          }
          break;
        }
      }
    } else if (value instanceof TimedBox) {
      TimedBox labeledValue = (TimedBox) value;
      long durationMillis = labeledValue.getDurationMillis();
      if (durationMillis > 0) {
        metadata.setDuration((int) durationMillis);
      }
      // Box times count seconds from 1904, so they are converted to milliseconds and shifted by
      // the 1904 epoch constant; results that aren't positive are skipped.
      long creationTime =
          TimeUnit.SECONDS.toMillis(labeledValue.creationTime) + BoxRegistry.EPOCH_1904_MILLIS;
      if (creationTime > 0) {
        metadata.put(MediaMetadata2.KEY_OTHER, creationTime);
      }
    } else if (value instanceof AudioSampleEntry) {
      AudioSampleEntry audioSampleEntry = (AudioSampleEntry) value;
      // 16.16 fixed point
      int frequencyHz = (audioSampleEntry.sampleRate >> 16) & 0xffff;
      metadata.put(AudioTrack.KEY_FREQUENCY, frequencyHz);
      short bitsPerSample = (short) (audioSampleEntry.sampleSize & 0xffff);
      metadata.put(AudioTrack.KEY_BITS, bitsPerSample);
      short channels = (short) (audioSampleEntry.channels & 0xffff);
      metadata.put(AudioTrack.KEY_CHANNELS, channels);
      // parentType is the box that delivered this sample entry.
      metadata.put((short) 1025, parentType);
    } else if (value instanceof DecoderConfigDescriptor) {
      final int mpegType = ((DecoderConfigDescriptor) value).objectTypeIndication;
      String mimeType;
      // objectTypeIndication 0x6b maps to MPEG audio and 0x40 to AAC; any other value leaves the
      // mime key unset.
      switch (mpegType) {
        default:
          mimeType = null;
          break;
        case 0x6b:
          mimeType = MediaFormat.MIMETYPE_AUDIO_MPEG;
          break;
        case 0x40:
          mimeType = MediaFormat.MIMETYPE_AUDIO_AAC;
      }
      if (mimeType != null) {
        metadata.put((short) 1026, mimeType);
      }
    }
  }

  @Override
  public final boolean isCancelled() {
    return cancelled;
  }
}
