/*
 * Image info located by a byte offset and length inside a file; its reader covers just that range.
 */
package media.metadata;

import report.ErrorReporter;
import storage.file.DataSource;
import storage.file.FileNode;
import storage.file.RangeSource;

public class OffsetValue extends AbstractImageInfo implements MetadataReaderFactory {
    public final int offset;
    public final int length;

    public OffsetValue(int offset, int length) {
        super(ImageSize.UNKNOWN, (byte) 0);
        this.offset = offset;
        this.length = length;
    }

    /**
     * Offsets must fit in unsigned 32 bits; any other offset is reported and replaced by
     * EmptyValue. An offset such as 3000000000 is kept as a negative int and recovered by the mask
     * in createReader.
     */
    public static AbstractImageInfo create(int length, long offset) {
        if (offset >= 0 && offset <= 4294967295L) {
            return new OffsetValue((int) offset, length);
        }
        ErrorReporter.getInstance().report(new IllegalStateException("Invalid offset: " + offset));
        return new EmptyValue();
    }

    @Override
    public final DataSource createReader(FileNode fileNode) {
        return new RangeSource(fileNode, ((long) this.offset) & 4294967295L, this.length);
    }

    @Override
    public final byte getFormatCode() {
        return (byte) 1;
    }
}
