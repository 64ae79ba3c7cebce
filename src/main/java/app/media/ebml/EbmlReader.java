package app.media.ebml;

import app.io.EbmlLocation;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Reads EBML element ids, sizes and the elements that a list of {@link ElementSpec}s asks for.
 */
public final class EbmlReader {
    /**
     * A Seek entry of the SeekHead: SeekID and SeekPosition.
     */
    public static final ElementSpec SEEK_HEAD = new ElementSpec(0x4dbb, 2, ElementSpec.ofIds(0x53ab, 0x53ac));
    /**
     * Values longer than this are kept as an {@link EbmlOffsetTag} and not read.
     */
    public static final int MAX_VALUE_SIZE = 1024;

    public EbmlLocation stream;
    public ByteBuffer buffer;

    /**
     * @return The element id, its length marker included (e.g. 0x1a45dfa3).
     */
    public int readId() throws IOException {
        return (int) readVint(false);
    }

    /**
     * @return The data size, or -1 when it is unknown (all value bits set).
     */
    public long readSize() throws IOException {
        return readVint(true);
    }

    private long readVint(boolean dropMarker) throws IOException {
        if (!stream.ensureAvailable(1)) {
            throw new IOException("End of data");
        }
        final int first = buffer.get() & 0xff;
        final int length = Integer.numberOfLeadingZeros(first) - 23;
        if (length > 8) {
            throw new IOException("Invalid EBML length");
        }
        if (!stream.ensureAvailable(length - 1)) {
            throw new IOException("End of data");
        }
        long value = dropMarker ? first & (0xff >> length) : first;
        boolean allOnes = value == (0xff >> length);
        for (int i = 1; i < length; i++) {
            final int b = buffer.get() & 0xff;
            allOnes &= b == 0xff;
            value = (value << 8) | b;
        }
        return dropMarker && allOnes ? -1 : value;
    }

    /**
     * Reads the elements from the current position up to end, keeping those that specs names
     * (with their kept children) in out and skipping the others. An element of unknown size
     * that is not kept ends the read.
     */
    public void readChildren(long end, List<ElementSpec> specs, List<EbmlElement> out) throws IOException {
        final EbmlLocation stream = this.stream;
        while (stream.getPosition() < end) {
            final int id = readId();
            final long size = readSize();
            final long start = stream.getPosition();
            final long elementEnd = size < 0 ? end : start + size;
            ElementSpec spec = null;
            for (ElementSpec s : specs) {
                if (s.id == id) {
                    spec = s;
                    break;
                }
            }
            if (spec == null) {
                if (size < 0) {
                    return;
                }
            } else if (spec.children.length > 0) {
                final ArrayList<EbmlElement> children = new ArrayList<>();
                readChildren(elementEnd, Arrays.asList(spec.children), children);
                out.add(new EbmlElement(new EbmlOffsetTag(id, start, size), children));
            } else if (size >= 0 && size <= MAX_VALUE_SIZE && elementEnd <= stream.getSize()) {
                final byte[] bytes = new byte[(int) size];
                stream.read(ByteBuffer.wrap(bytes));
                out.add(new EbmlElement(new EbmlBinaryTag(id, bytes), Collections.<EbmlElement>emptyList()));
            } else {
                out.add(new EbmlElement(new EbmlOffsetTag(id, start, size), Collections.<EbmlElement>emptyList()));
            }
            if (elementEnd >= stream.getSize()) {
                return;
            }
            stream.seek(elementEnd);
        }
    }
}
