package ntfs;

/**
 * Built with -1 and ZERO_BUFFER; reports no header and ignores setDataSize.
 */
public final class NtfsBitmapAttribute extends Attribute {

    public NtfsBitmapAttribute() {
        super(-1, ZERO_BUFFER);
    }

    @Override
    public final short getHeaderSize() {
        return 0;
    }

    @Override
    public final void setDataSize(int length) {
    }
}
