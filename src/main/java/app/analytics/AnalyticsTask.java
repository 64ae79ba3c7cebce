/*
 * Implements four unrelated interfaces in one class: the field kind picks a role, and each method
 * casts the shared delegate to the type that role needs. In the AVI role, a Collation delegate
 * walks the header list of a file and turns its stream entries into video and audio track
 * metadata. In the scan role, directory listings are filtered and forwarded to a ScanViewModel. In
 * the reader role, calls go to a wrapped SeekableReader (kind 27) or a FileChannel. Calling a
 * method that belongs to another role fails with a ClassCastException.
 */
package app.analytics;

import android.os.Build;
import android.os.Parcel;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import com.google.android.exoplayer2.extractor.DefaultExtractorInput;
import com.google.android.exoplayer2.extractor.PositionHolder;

import media.metadata.AudioTrack;
import media.metadata.AviMetadata;
import media.metadata.AviParser;
import media.metadata.MediaMetadata2;
import media.metadata.MetadataFormat;
import media.metadata.MimeMetadata;
import media.metadata.SeekableReader;
import media.metadata.VideoMetadata;
import media.metadata.FileTypeDetector;

import app.media.seek.AudioCodecs;
import app.media.seek.AviHeaderBox;
import app.media.seek.ChunkHandler;
import app.media.seek.VideoCodecs;
import app.media.seek.Collation;
import app.media.seek.BufferHeader;
import app.media.seek.ListBox;
import app.media.seek.Segment;
import app.media.seek.StreamFormatBox;
import app.media.seek.WavHeader;

import app.thumbnail.CancelableTask;
import app.thumbnail.FileChannelDataSource;

import app.ui.ListingCallback;

import app.batch.ScanViewModel;
import app.batch.FileSource;

import storage.file.FileNode;

import app.media.metadata.MediaEntry;
import app.media.metadata.MetaFileTypes;
import app.media.metadata.TypedMediaEntry;


public final class AnalyticsTask implements MetadataFormat, ListingCallback, FileSource, SeekableReader {
    // selects the role of this instance; the type of delegate depends on it
    public int kind;
    public Object delegate;

    /**
     * Only kind 23 (the AVI header parser) gets a delegate here; every other kind starts with a
     * null delegate.
     */
    public AnalyticsTask(int kind) {
        this.kind = kind;
        if (kind == 23) {
            this.delegate = new Collation();
        }
    }

    /**
     * Takes the delegate as given, with no check that its type fits the kind; the mismatch only
     * surfaces as a ClassCastException at the first call that casts it.
     */
    public AnalyticsTask(int kind, Object value) {
        this.kind = kind;
        this.delegate = value;
    }

    /**
     * Kind 28 is the FileChannel role, so close() and getBuffer() take their default branches for
     * it.
     */
    public AnalyticsTask(FileChannel fileChannel) {
        this(28, (Object) fileChannel);
    }

    /**
     * Up to SDK 29 the Parcel holds a plain string. On later versions it holds a byte array,
     * decoded with the platform default charset; a null array gives null instead of an empty
     * string.
     */
    public final String readParcelString() {
        if (Build.VERSION.SDK_INT <= 29) {
            return ((Parcel) this.delegate).readString();
        }
        byte[] bArrCreateByteArray = ((Parcel) this.delegate).createByteArray();
        if (bArrCreateByteArray == null) {
            return null;
        }
        return new String(bArrCreateByteArray);
    }

    @Override
    public final void onComplete() {
        ((ScanViewModel) this.delegate).onFinished();
    }

    @Override
    public final long getSize() {
        return ((SeekableReader) this.delegate).getSize();
    }

    @Override
    public final boolean seek(long j) throws IOException {
        // Turns the delegate's false result into an IOException, so a normal return is always
        // true; skip and ensureAvailable follow the same rule.
        if (!((SeekableReader) this.delegate).seek(j)) {
            throw new IOException("End of Stream");
        }
        return true;
    }

    @Override
    public final void close() {
        // Only kind 27 closes a wrapped reader. Every other kind treats the delegate as a
        // FileChannel and ignores any IOException from closing it.
        switch (kind) {
            case 27:
                ((SeekableReader) this.delegate).close();
                break;
            default:
                try {
                    ((FileChannel) this.delegate).close();
                } catch (IOException unused) {
                }
                break;
        }
    }

    @Override
    public final boolean skip(long j) throws IOException {
        if (!((SeekableReader) this.delegate).skip(j)) {
            throw new IOException("End of Stream");
        }
        return true;
    }

    @Override
    public final ByteBuffer getBuffer() {
        switch (kind) {
            case 27:
                return ((SeekableReader) this.delegate).getBuffer();
            default:
                // Non-reader kinds get a fresh 131072-byte (128 × 1024) heap buffer on each call,
                // with no state shared between calls.
                return ByteBuffer.allocate(131072);
        }
    }

    @Override
    public final AviMetadata parse(FileNode fileNode) throws IOException {
        // Requires the Collation delegate from constructor kind 23. The input spans the whole
        // file, from offset 0 to its length.
        FileChannelDataSource fileChannelDataSource = new FileChannelDataSource(fileNode);
        long jA = fileNode.getLength();
        DefaultExtractorInput ntfsRecordCursor = new DefaultExtractorInput(fileChannelDataSource, 0L, jA);
        if (!((Collation) this.delegate).sniff(ntfsRecordCursor)) {
            throw new IOException("Not AVI");
        }
        // Skips the first 12 bytes, then reads the next 12 into a little-endian buffer: an id at
        // offset 0, a size at 4 and a type at 8, each read by absolute index. The buffer position
        // is not used for these reads.
        ntfsRecordCursor.skipFully(12, false);
        ByteBuffer byteBufferWrap2 = ByteBuffer.wrap(new byte[12]);
        byteBufferWrap2.order(ByteOrder.LITTLE_ENDIAN);
        ntfsRecordCursor.readFully(byteBufferWrap2.array(), 0, 12, false);
        ntfsRecordCursor.resetPeekPosition();
        ((Buffer) byteBufferWrap2).position(12);
        byteBufferWrap2.getInt(0);
        // Stops early unless both the id and the type match the expected constants, so the loop
        // below only starts on the list it can parse.
        if (byteBufferWrap2.getInt(0) != 1414744396) {
            throw new IOException("First chunk not list");
        }
        if (byteBufferWrap2.getInt(8) != 1819436136) {
            throw new IOException("Expected Header List");
        }
        ArrayDeque arrayDeque = new ArrayDeque();
        // The task length is the size field minus the 4 type bytes already read; a size of 200
        // gives 196 bytes left for the children.
        CancelableTask cancelableTask = new CancelableTask(byteBufferWrap2.getInt(4) - 4, arrayDeque);
        ((Collation) this.delegate).stack.push(cancelableTask);
        PositionHolder positionHolder = new PositionHolder();
        // Each read step may queue one new child handler in the deque. It is pushed onto the
        // Collation stack before the next step so the nested chunk is parsed next. Any nonzero
        // extractor result aborts the whole parse.
        while (!cancelableTask.done) {
            int iE = ((Collation) this.delegate).read(ntfsRecordCursor, positionHolder);
            if (iE != 0) {
                throw new IOException(androidx.activity.h_2.m("Extractor returned: ", iE));
            }
            if (!arrayDeque.isEmpty()) {
                ((Collation) this.delegate).stack.push((ChunkHandler) arrayDeque.remove());
            }
        }
        // The main header box must be among the children, or no metadata is returned.
        if (((AviHeaderBox) cancelableTask.findChild(AviHeaderBox.class)) == null) {
            throw new IOException("Failed to get AviHeaderBox");
        }
        AviMetadata aviMetadata = new AviMetadata();
        for (Iterator iterator = Collections.unmodifiableList(cancelableTask.children).iterator(); iterator.hasNext();) {
            Segment atom = (Segment) iterator.next();
            // Only list boxes of one type are treated as streams. Both the header and the format
            // box must be present, and the header's first int decides between video, audio or
            // neither.
            if ((atom instanceof ListBox) && ((ListBox) atom).listType == 1819440243) {
                ListBox listBox = (ListBox) atom;
                WavHeader wavHeader = (WavHeader) listBox.findChild(WavHeader.class);
                BufferHeader bufferHeader = (StreamFormatBox) listBox.findChild(StreamFormatBox.class);
                if (wavHeader != null && bufferHeader != null) {
                    ByteBuffer byteBuffer = wavHeader.buffer;
                    ByteBuffer byteBuffer2 = bufferHeader.buffer;
                    if (byteBuffer.getInt(0) == 1935960438) {
                        Object videoCodecs = VideoCodecs.NAMES;
                        VideoMetadata videoMetadata = new VideoMetadata();
                        // Reads the ints at offsets 4 and 8 and the codec id at 16 of the format
                        // buffer; an id missing from the name map stores whatever get returns for
                        // it.
                        videoMetadata.put((short) 512, byteBuffer2.getInt(4));
                        videoMetadata.put((short) 513, byteBuffer2.getInt(8));
                        videoMetadata.put((short) 1026, VideoCodecs.NAMES.get(byteBuffer2.getInt(16)));
                        // Microseconds become whole milliseconds by truncation, so 2500750 µs
                        // gives 2500. It is also written as the file duration, and each later
                        // video stream overwrites it.
                        int duration = (int) (wavHeader.getDurationUs() / 1000L);
                        videoMetadata.setDuration(duration);
                        aviMetadata.put(MediaMetadata2.KEY_DURATION, duration);
                        // Casting to float makes this a float division: 25 / 1 gives 25.0, and a
                        // zero divisor gives Infinity or NaN instead of an exception.
                        videoMetadata.put((short) 514, (float) byteBuffer.getInt(24) / byteBuffer.getInt(20));
                        // The track list is created and stored on the first video stream; later
                        // streams append to that same list.
                        List arrayList = (List) aviMetadata.get(AviMetadata.KEY_VIDEO_TRACKS);
                        if (arrayList == null) {
                            arrayList = new ArrayList();
                            aviMetadata.put(AviMetadata.KEY_VIDEO_TRACKS, arrayList);
                        }
                        arrayList.add(videoMetadata);
                    } else if (byteBuffer.getInt(0) == 1935963489) {
                        Object audioCodecs = AudioCodecs.NAMES;
                        MimeMetadata audioTrack = new AudioTrack();
                        short channels = byteBuffer2.getShort(2);
                        audioTrack.put(AudioTrack.KEY_CHANNELS, channels);
                        int frequency = byteBuffer2.getInt(4);
                        audioTrack.put(AudioTrack.KEY_FREQUENCY, frequency);
                        // Masking with 65535 reads the codec id as unsigned, so a stored short of
                        // -1 looks up 65535.
                        audioTrack.put((short) 1026, AudioCodecs.NAMES.get(byteBuffer2.getShort(0) & 65535));
                        List arrayList2 = (List) aviMetadata.get(AviMetadata.KEY_AUDIO_TRACKS);
                        if (arrayList2 == null) {
                            arrayList2 = new ArrayList();
                            aviMetadata.put(AviMetadata.KEY_AUDIO_TRACKS, arrayList2);
                        }
                        arrayList2.add(audioTrack);
                    }
                }
            }
        }
        return aviMetadata;
    }

    @Override
    public final FileNode getCurrentItem() {
        return (FileNode) this.delegate;
    }

    @Override
    public final void onListed(FileNode[] entries) {
        // A listing that arrives after the scanner is cleared is dropped.
        if (((ScanViewModel) this.delegate).scanner == null) {
            return;
        }
        ArrayList arrayList = new ArrayList();
        for (FileNode fileNode : entries) {
            byte bTypeForExtension = MetaFileTypes.typeForExtension(FileTypeDetector.getExtensionWithoutDot(fileNode.getName()));
            // Keeps only entries whose extension maps to type 8. An empty result sends no
            // callback, so onBatchReady never sees an empty list.
            if (bTypeForExtension == 8) {
                arrayList.add(new TypedMediaEntry(fileNode, bTypeForExtension));
            }
        }
        if (arrayList.isEmpty()) {
            return;
        }
        ((ScanViewModel) this.delegate).onBatchReady(arrayList);
    }

    @Override
    public final FileNode loadItem(MediaEntry entry) {
        // Ignores the entry and always yields the wrapped FileNode.
        return (FileNode) this.delegate;
    }

    @Override
    public final boolean canParse(FileNode fileNode) {
        int i10 = AviParser.FOURCC_RIFF;
        // Accepts a file only when its extension is exactly ".avi"; the content is not checked
        // until parse sniffs it.
        return ".avi".equals(FileTypeDetector.getExtension(fileNode.getName()));
    }

    @Override
    public final void onError(IOException error) {
        ((ScanViewModel) this.delegate).logError("Scan dir failed.", error);
    }

    @Override
    public final boolean ensureAvailable(int bytes) throws IOException {
        if (!((SeekableReader) this.delegate).ensureAvailable(bytes)) {
            throw new IOException("End of Stream");
        }
        return true;
    }

    @Override
    public final void read(ByteBuffer buffer) throws IOException {
        ((SeekableReader) this.delegate).read(buffer);
    }

    @Override
    public final long getPosition() {
        return ((SeekableReader) this.delegate).getPosition();
    }

}
