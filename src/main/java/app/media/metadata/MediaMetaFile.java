/*
 * Gathers display metadata for a video file (frame size, duration, creation time, video and audio
 * MIME types, GPS coordinates and a cover or thumbnail source) by sniffing the container and
 * dispatching to an MP4 box walk, a Matroska EBML reader, an AVI parser or extension rules.
 * createThumbnail drives the pass: it first tries a companion file and the media store, then
 * parses the file, then asks defaultProvider for a fallback extractor. The parsers write straight
 * into the public fields and the inherited extractor, so a later step can overwrite an earlier
 * one. Audio MIME types accumulate in tags through addTag.
 */
package app.media.metadata;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.media.MediaCodecList;
import android.net.Uri;
import android.provider.MediaStore;
import android.system.ErrnoException;
import android.system.Os;

import androidx.lifecycle.k0_2;

import storage.file.FileHolder;
import storage.file.FileNode;
import app.io.EbmlLocation;
import app.media.ebml.EbmlBinaryTag;
import app.media.ebml.EbmlElement;
import app.media.ebml.EbmlOffsetTag;
import app.media.ebml.EbmlReader;
import app.media.ebml.EbmlTag;
import app.media.ebml.EbmlTimeBase;
import app.media.ebml.ElementSpec;
import app.media.image.MediaStoreKey;
import app.util2.AppUtils;

import com.lorsalor.iso.FileChannelReader;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import media.metadata.AudioTrack;
import media.metadata.AviMetadata;
import media.metadata.AviParser;
import media.metadata.ChunkedChannelReader;
import media.metadata.EmptyValue;
import media.metadata.FileTypeDetector;
import media.metadata.ImageInfo;
import media.metadata.ImageSize;
import media.metadata.MediaDataSource2;
import media.metadata.MediaMetadata2;
import media.metadata.MetadataFormat;
import media.metadata.MimeMetadata;
import media.metadata.OffsetValue;
import media.metadata.VideoMetadata;

public final class MediaMetaFile extends BaseExtractor implements AddressProvider {

    /**
     * Mime type of the video track, "unkn" if unknown.
     */
    public String mimeType = "unkn";
    /**
     * Mime types of the audio tracks
     */
    public String[] tags = EMPTY_STRINGS;
    /**
     * Duration in milliseconds
     */
    public int duration;
    /**
     * Coordinates
     */
    public double[] coordinates;
    /**
     * Address for the coordinates, set from outside; not serialized.
     */
    public transient Address geoAddress;
    /**
     * Creation time in milliseconds, Long.MIN_VALUE if unknown.
     */
    public long creationTime = Long.MIN_VALUE;

    public MediaMetaFile(FileNode item) {
        super(item);
    }

    /**
     * Lazily collects every MIME type any installed codec supports and caches the set in
     * supportedCodecTypes; later calls return the same set without querying MediaCodecList again.
     */
    public static HashSet getCodecTypes() {
        if (supportedCodecTypes == null) {
            final int codecCount = MediaCodecList.getCodecCount();
            final HashSet ss = new HashSet(codecCount);
            for (int i = 0; i < codecCount; i++) {
                ss.addAll(Arrays.asList(MediaCodecList.getCodecInfoAt(i).getSupportedTypes()));
            }
            supportedCodecTypes = ss;
        }
        return supportedCodecTypes;
    }

    @Override
    public double[] getCoordinates() {
        return coordinates;
    }

    @Override
    public void setAddress(Address address) {
        geoAddress = address;
    }

    @Override
    public ImageSize getSize() {
        return extractor == null ? ImageSize.UNKNOWN : extractor.getSize();
    }

    @Override
    public Address getAddress() {
        return geoAddress;
    }

    @Override
    public long getTimestamp() {
        // Long.MIN_VALUE marks an unknown creation time, in which case the inherited timestamp is
        // returned.
        return creationTime == Long.MIN_VALUE ? super.getTimestamp() : creationTime;
    }

    @Override
    public byte getType() {
        return 2;//video
    }

    @Override
    public MetadataResult createThumbnail(Context context) {
        final FileNode f = this.file;
        try {
            // A companion file found by MediaFileLookup becomes the extractor, and its name may
            // carry the duration.
            final FileNode nf = MediaFileLookup.find(f);
            if (nf != null) {
                final String name = nf.getName();
                extractor = new MediaDataSource2(nf);
                int duration = 0;
                //Duration in seconds, base 36, between '^' and the extension
                final int n1 = name.lastIndexOf('^');
                if (n1 > 0) {
                    final int n2 = name.lastIndexOf('.');
                    if (n1 < n2){
                        try {
                            final String d = name.substring(n1 + 1, n2);
                            // Example: "name^2s.ext" gives "2s", which is 2*36+28 = 100 in base
                            // 36, so duration becomes 100000 ms; a suffix that does not parse
                            // leaves 0.
                            duration = Integer.parseInt(d, Character.MAX_RADIX) * 1000;
                        } catch (NumberFormatException e) {
                            duration = 0;
                        }
                    }
                }
                // Only assigned when a companion exists; without one the field keeps its value.
                this.duration = duration;
            }
            // Identity comparison: only the shared EMPTY instance leads to the media store lookup,
            // a null extractor does not.
            if (extractor == ImageInfo.EMPTY && f instanceof FileHolder) {//Try to get from media store
                final File file = ((FileHolder) f).getFile();
                final Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                final long id = queryIdByPath(file.getAbsolutePath(), context.getContentResolver(), uri);
                // Only a positive row id is used as a media store key.
                if (id > 0) {
                    extractor = new MediaStoreKey(id);
                }
            }

            final String name = f.getName();
            final FileChannel fc = f.openReadChannel();
            try {
            final ByteBuffer bb;
            // A direct buffer is chosen when the file is readable; the same flag is passed to
            // parseMatroska as mapped.
            if (f.canRead()) {
                bb = ByteBuffer.allocateDirect(8);
            } else {
                bb = ByteBuffer.allocate(8);
            }
            // A file shorter than 8 bytes skips all parsing, keeping whatever the lookups above
            // set.
            if (fc.read(bb) == 8) {
                // An MP4 file names ftyp as its first box type in bytes 4 to 7, after the size
                // field; EBML and RIFF are recognised by their first four bytes.
                if (bb.getInt(4) == 0x66747970) {//ftyp
                    final FileChannelReader bis = new FileChannelReader(fc);
                    final IsoMetaListener listener = new IsoMetaListener(this);
                    // The listener writes its findings into this object while BOX_TREE walks the
                    // boxes.
                    Mp4BoxTable.BOX_TREE.parse(bis, listener);
                } else if (bb.getInt(0) == 0x1a45dfa3) {//EBML_Id
                    this.parseMatroska(fc, f.canRead());
                } else if (bb.getInt(0) == 0x52494646 && frameSniffer.canParse(f)) {//RIFF
                    final AviMetadata metadata = frameSniffer.parse(f);
                    this.applyMetadata(metadata);
                } else {//Check other types
                    final String ext = FileTypeDetector.getExtensionWithoutDot(name);
                    // Surrounding dots stop partial matches, e.g. "pg" fails because ".pg." does
                    // not occur in the list.
                    if (".mpg.vob.mp2.".contains("." + ext + ".")) {
                        mimeType = "video/mpeg2";
                    } else if ("gif".equals(ext) || "webp".equals(ext)) {
                        final MediaDataSource2 mds = new MediaDataSource2(f);
                        extractor = mds;
                        final BitmapFactory.Options options = new BitmapFactory.Options();
                        // Only the bounds are decoded, so no bitmap is allocated; the descriptor
                        // is closed straight after.
                        options.inJustDecodeBounds = true;
                        final FileDescriptor fd = mds.getSource().getFileDescriptor();
                        BitmapFactory.decodeFileDescriptor(fd, null, options);
                        if (fd != null) {
                            try {
                                Os.close(fd);
                            } catch (ErrnoException ignored) {
                            }
                        }
                        mds.size = new ImageSize(options.outWidth, options.outHeight);
                    }
                }
            }
            } finally {
                fc.close();
            }
        } catch (IOException e) {
            //Unreadable files keep what was found so far
        } catch (Exception e) {
            // Errors other than IO keep the fields found so far and are handed on with the file
            // path under "fileName"; the fallback below still runs.
            final HashMap<String, String> extra = new HashMap<>();
            extra.put("fileName", f.getPath());
            if (k0_2.b1 == null) {
                k0_2.b1 = new k0_2();
            }
            k0_2.M(e, extra);
        }
        // Falls back to defaultProvider when there is no extractor, when its format code is 0, or
        // when it only holds a media store key. The provider's result replaces a non-null
        // extractor only if its own format code is non-zero, so a MediaStoreKey stays when the
        // provider returns code 0.
        if (extractor == null || extractor.getFormatCode() == 0 || extractor instanceof MediaStoreKey) {
            final ImageInfo media = defaultProvider.createExtractor(this, context);
            if (extractor == null || media.getFormatCode() != 0) {
                extractor = media;
            }
        }
        // Always returns null; all results are left in the fields.
        return null;
    }

    /**
     * Appends by copying into an array one longer, keeping duplicates; the shared EMPTY_STRINGS
     * array is replaced, never written to.
     */
    public void addTag(String t) {
        if (tags.length == 0) {
            tags = new String[]{t};
        } else {
            final int i = tags.length;
            tags = Arrays.copyOf(tags, i + 1);
            tags[i] = t;
        }
    }

    /**
     * Reads Matroska metadata. It first checks the EBML header and Segment ids; if the first
     * Segment child is a SeekHead it jumps to the Info, Tracks and Attachments positions listed
     * there, otherwise it reads from the start with rootElements. The collected elements then set
     * duration, creationTime, mimeType, tags, frame size and a cover attachment.
     */
    public void parseMatroska(FileChannel fc, boolean mapped) throws IOException {
        final EbmlReader reader = new EbmlReader();
        EbmlOffsetTag seekHeadTag = null;
        long size = 0;
        if (fc.size() >= 5) {
            final ChunkedChannelReader ccr = new ChunkedChannelReader(fc, 4096, mapped);
            // The reader shares the buffer owned by its EbmlLocation, which reads the channel in
            // 4096-byte chunks.
            reader.buffer = (reader.stream = new EbmlLocation(27, ccr)).getBuffer();
            final long pos = 0;
            final EbmlLocation stream = reader.stream;
            stream.seek(pos);
            final int headerType = reader.readId();
            if (headerType != 0x1a45dfa3) throw new IOException("Not EMBL");
            final long headerEnd = reader.readSize();
            // Skips the EBML header body so the next id read is the Segment's.
            reader.stream.skip(headerEnd);
            reader.stream.getPosition();
            final int segmentType = reader.readId();
            if (segmentType != 0x18538067) throw new IOException("Not Matroska");
            reader.readSize();
            final long segmentStart = reader.stream.getPosition();
            final int type2 = reader.readId();
            if (type2 == 0x114d9b74) {//SeekHead
                // Only a SeekHead as the very first child of the Segment enables the seeking path.
                seekHeadTag = new EbmlOffsetTag(0x114d9b74, segmentStart, headerEnd);
            }
        }
        final List<EbmlElement> children;
        if (seekHeadTag != null) {//Seek to
            final List<ElementSpec> specs = seekTargets;
            final EbmlLocation stream = reader.stream;
            stream.seek(seekHeadTag.offset);
            final int type1 = reader.readId();
            if (type1 != 0x114d9b74) throw new IOException("Invalid seekHeadPos");
            final long seekHeadSize = reader.readSize();
            final long seekHeadDataStart = reader.stream.getPosition();
            // The size must be non-negative, fit in an int for the buffer, and not run past the
            // end of the file before it is buffered.
            if (seekHeadSize < 0 || seekHeadSize > Integer.MAX_VALUE
                || seekHeadSize > fc.size() - seekHeadTag.offset) {
                throw new IOException("Invalid SeekHead size");
            }
            final int length = (int) seekHeadSize;
            reader.stream.ensureAvailable(length);
            final ArrayList<EbmlElement> childTags = new ArrayList<>();
            final long end = seekHeadDataStart + length;
            reader.readChildren(end, Collections.singletonList(EbmlReader.SEEK_HEAD), childTags);
            // Maps each SeekID to an absolute position; a later Seek with the same id replaces an
            // earlier one.
            final Map<Integer, Long> seekPositions = new HashMap<>(childTags.size());
            for (EbmlElement child : childTags) {// [Seek]
                final EbmlElement seekIdElement = EbmlElement.find(0x53ab, child.children);//[SeekID]
                if (seekIdElement != null) {
                    final EbmlTag seekIdTag = seekIdElement.tag;
                    final Integer trackId;
                    if (seekIdTag instanceof EbmlBinaryTag) {//Binary
                        // SeekID holds the target element's id bytes, read as an integer so it can
                        // be matched against ElementSpec.id below.
                        trackId = ((EbmlBinaryTag) seekIdTag).asInteger().intValue();
                    } else {
                        trackId = null;
                    }
                    final EbmlElement posChild = EbmlElement.find(0x53ac, child.children);//[SeekPosition]
                    if (posChild != null) {
                        final EbmlTag trackTag = posChild.tag;
                        final Number pos;
                        if (trackTag instanceof EbmlBinaryTag) {
                            pos = trackTag.numberValue();
                        } else {
                            pos = null;
                        }
                        //Positions are relative to the segment data
                        seekPositions.put(trackId, pos.longValue() + seekHeadTag.offset);
                    }
                }
            }
            childTags.clear();
            size = reader.stream.getSize();
            // Only targets listed in the SeekHead are read; each is parsed from its position up to
            // the end of the stream with its own spec, all into one list.
            for (ElementSpec spec : specs) {
                final Long seekPos = seekPositions.get(spec.id);
                if (seekPos == null) continue;
                reader.stream.seek(seekPos);
                reader.readChildren(size, Collections.singletonList(spec), childTags);
            }
            children = childTags;
        } else {
            final long start = 0;
            size = reader.stream.getSize();
            final ArrayList<EbmlElement> childTags = new ArrayList<>();
            if (size >= 5) {
                final EbmlLocation stream = reader.stream;
                stream.seek(start);
                reader.readChildren(size, rootElements, childTags);
                reader.stream.close();
            }
            // A lone Segment result is unwrapped so the loop below sees Info and Tracks directly,
            // as on the seeking path; rootElements has no Attachments, so this path finds no
            // cover.
            if (childTags.size() == 1) {//Unwrap
                final EbmlElement e = childTags.get(0);
                if (e.tag.id == 0x18538067) {//Unwrap from Segment
                    children = e.children;
                } else {
                    children = childTags;
                }
            } else {
                children = childTags;
            }
        }
        if (children.isEmpty()) return;
        final CodecMimeTypes mt = CodecMimeTypes.INSTANCE;
        for (EbmlElement element : children) {
            final int id = element.tag.id;
            if (id == 0x1549a966) {//Segment -> Segment Information
                final EbmlTag scale = element.child(0x002ad7b1);
                final EbmlTag duration = element.child(0x00004489);
                if (scale != null && duration != null) {
                    // TimestampScale is nanoseconds per tick, so ticks times scale/1e6 gives
                    // milliseconds, e.g. scale 1000000 and Duration 5000.0 give 5000; a duration
                    // already set, such as one from a companion name, is kept.
                    final float ns = scale.numberValue().floatValue();
                    final float ms = ns / 1e6f;
                    final int length = (int) (duration.numberValue().floatValue() * ms);
                    if (this.duration == 0) {
                        this.duration = length;
                    }
                }
                final EbmlBinaryTag utc = (EbmlBinaryTag) element.child(0x4461);//DateUTC
                if (utc != null) {
                    final byte[] value = utc.bytes;
                    // DateUTC must fit in a long; the nanosecond value is divided by 1000000 to
                    // milliseconds and shifted by EbmlTimeBase.EPOCH_OFFSET.
                    if (value.length > 8) throw new NumberFormatException("Greater than 8 bytes");
                    creationTime = AppUtils.bytesToLong(value) / 1000000 + EbmlTimeBase.EPOCH_OFFSET;
                }
            } else if (id == 0x1654ae6b) {//Segment -> Tracks
                final EbmlElement[] children1 = element.elements();
                for (EbmlElement trackEntry : children1) {//TrackEntry -> Type ...
                    final EbmlElement[] childNodes = trackEntry.elements();
                    // Integer.MIN_VALUE marks a missing TrackType; a track needs both a type and a
                    // codec id to change the MIME fields.
                    int trackType = Integer.MIN_VALUE;
                    String mimeType = null;
                    for (EbmlElement childNode : childNodes) {
                        final EbmlTag tag = childNode.tag;
                        switch (tag.id) {
                            case 0x83://TrackType
                                trackType = (tag instanceof EbmlBinaryTag ? tag.numberValue() : null).intValue();
                                break;
                            case 0x86://CodecID
                                mimeType = tag instanceof EbmlBinaryTag ? tag.stringValue() : null;
                                break;
                            case 0xe0://Video
                                final EbmlTag videoWidth = childNode.child(0xb0);
                                final EbmlTag videoHeight = childNode.child(0xba);
                                if (videoWidth != null && videoHeight != null) {
                                    // The frame size is written as soon as a Video element is
                                    // seen, even for a track whose codec is not recognised.
                                    if (extractor == null) {
                                        extractor = new EmptyValue();
                                    }
                                    extractor.setSize(new ImageSize(videoWidth.numberValue().intValue(), videoHeight.numberValue().intValue()));
                                }
                                break;
                        }
                    }
                    //Apply changes
                    if (trackType != Integer.MIN_VALUE && mimeType != null) {
                        // TrackType 1 sets the video MIME, so the last recognised video track
                        // wins, and 2 appends an audio tag; codec ids CodecMimeTypes cannot map
                        // are ignored.
                        if (trackType == 1) {
                            final String mime = mt.getMimeType(mimeType);
                            if (mime != null) {
                                this.mimeType = mime;
                            }
                        } else if (trackType == 2) {
                            final String mime = mt.getMimeType(mimeType);
                            if (mime != null) {
                                addTag(mime);
                            }
                        }
                    }
                }
            } else if (id == 0x1941a469) {//Attachments
                final EbmlElement[] attachedFiles = element.elements();
                EbmlOffsetTag data = null;
                for (EbmlElement attachedFile : attachedFiles) {
                    final EbmlElement fileNameElement = EbmlElement.find(0x466e, attachedFile.children);//FileName
                    final EbmlTag nameTag = fileNameElement.tag;
                    final String fileName;
                    if (nameTag instanceof EbmlBinaryTag) {
                        fileName = nameTag.stringValue();
                    } else {
                        fileName = null;
                    }
                    // The first attachment's data is taken as a fallback and any later one whose
                    // name starts with "cover" replaces it, so the last cover-named file wins.
                    if (data == null || fileName.startsWith("cover") || fileName.startsWith("cover_land")) {
                        final EbmlElement dataChild = EbmlElement.find(0x465c, attachedFile.children);//FileData
                        final EbmlTag dataTag = dataChild.tag;
                        if (dataTag instanceof EbmlOffsetTag) {
                            data = (EbmlOffsetTag) dataTag;
                        } else {
                            data = null;
                        }
                    }
                }
                // The length must fit in an int for OffsetValue.
                if (data != null && data.length >= 0 && data.length <= Integer.MAX_VALUE) {
                    extractor = OffsetValue.create((int) data.length, data.offset);
                }
            }
        }
    }

    /**
     * Copies AVI parser results into the fields. Width and height come from keys 512 and 513 on
     * the container, else from the first video track; both must be found to set a size.
     */
    public void applyMetadata(AviMetadata metadata) {
        Integer width = (Integer) metadata.get((short) 512);
        if (width == null) {
            final List tracks = metadata.getVideoTracks();
            if (tracks != null && !tracks.isEmpty()) {
                width = (Integer) ((MimeMetadata) tracks.get(0)).get((short) 512);
            }
        }
        Integer height = (Integer) metadata.get((short) 513);
        if (height == null) {
            final List tracks = metadata.getVideoTracks();
            if (tracks != null && !tracks.isEmpty()) {
                height = (Integer) ((MimeMetadata) tracks.get(0)).get((short) 513);
            }
        }
        if (width != null && height != null) {
            if (extractor == null) {
                extractor = new EmptyValue();
            }
            extractor.setSize(new ImageSize(width, height));
        }
        // A present duration overrides any earlier one, including one taken from a companion name.
        final Integer duration1 = metadata.getDuration();
        if (duration1 != null) {
            duration = duration1;
        }

        final List videoTracks = metadata.getVideoTracks();
        if (videoTracks != null && !videoTracks.isEmpty()) {
            final VideoMetadata track = (VideoMetadata) videoTracks.get(0);
            // Key 1026 is preferred; 1025 is used only when it holds a String, otherwise "unkn" is
            // stored.
            String mime = (String) track.get((short) 1026);
            if (mime == null) {
                final Object o = track.get((short) 1025);
                if (o instanceof String) {
                    mime = (String) o;
                }
            }
            if (mime == null) {
                mime = "unkn";
            }
            mimeType = mime;
        }
        final List<AudioTrack> audioTracks = (List<AudioTrack>) metadata.get(AviMetadata.KEY_AUDIO_TRACKS);
        if (audioTracks != null) {
            // Audio tracks with no MIME are skipped instead of being tagged "unkn".
            final String unk = "unkn";
            for (final AudioTrack at : audioTracks) {
                String mime = (String) at.get((short) 1026);
                if (mime == null) {
                    final Object o = at.get((short) 1025);
                    if (o instanceof String) {
                        mime = (String) o;
                    }
                }
                if (mime == null) mime = unk;
                if (!unk.equals(mime)) {
                    addTag(mime);
                }
            }
        }
        // Replaced even when the key is absent, which sets coordinates to null.
        coordinates = (double[]) metadata.get(AviMetadata.KEY_GPS);
        final Long ts = (Long) metadata.get(MediaMetadata2.KEY_OTHER);
        // Only a positive timestamp earlier than now is accepted as creation time.
        if (ts != null && ts > 0 && ts < System.currentTimeMillis()) {
            creationTime = ts;
        }
    }

    public static final String[] EMPTY_STRINGS = new String[0];
    /**
     * Static hooks: frameSniffer parses RIFF files and defaultProvider supplies the fallback
     * extractor in createThumbnail.
     */
    public static MetadataFormat frameSniffer = new AviParser();
    /**
     * Filled by getCodecTypes; null until its first call.
     */
    public static HashSet supportedCodecTypes;
    public static ExtractorFactory defaultProvider = ExtractorFactory.INSTANCE;

    /**
     * Specs for the scan without a SeekHead: a Segment holding Info and Tracks only.
     */
    public static final List<ElementSpec> rootElements;

    static {
        //Info: TimestampScale, Duration, DateUTC
        final ElementSpec segmentInfo = new ElementSpec(0x1549a966, 0, ElementSpec.ofIds(0x002ad7b1, 0x4489, 0x4461));

        //Video: PixelWidth, PixelHeight (always present and in pixels; the Display ones may be an aspect ratio)
        final ElementSpec videoInfo = new ElementSpec(0xe0, 0, ElementSpec.ofIds(0xb0, 0xba));
        final ElementSpec codecId = new ElementSpec(0x0086, 0);
        // Tracks holds TrackEntry elements, each read for Video, CodecID and TrackType, the ids
        // the track loop in parseMatroska checks.
        final ElementSpec tracks = new ElementSpec(0x1654ae6b, 0,// Tracks
            new ElementSpec(0xae, 2, videoInfo, codecId, new ElementSpec(0x83, 0)));

        //AttachedFile: FileName, FileMimeType, FileData
        final ElementSpec attachment = new ElementSpec(0x61a7, 2, ElementSpec.ofIds(0x466e, 0x4660, 0x465c));
        final ElementSpec attachments = new ElementSpec(0x1941a469, 0, attachment);

        final ElementSpec segment = new ElementSpec(0x18538067, 0, segmentInfo, tracks);
        rootElements = Collections.singletonList(segment);
        // seekTargets is assigned here, before its declaration below, which is legal because that
        // field has no initializer of its own.
        seekTargets = Arrays.asList(segmentInfo, tracks, attachments);
    }

    public static final List<ElementSpec> seekTargets;
}
