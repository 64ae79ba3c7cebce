package com.lorsalor.iso;

import header.BoxHeader;

import java.nio.ByteBuffer;

/**
 * A Box backed by a single buffer.
 */
public final class BufferedBox extends BoxHeader {
    public final ByteBuffer buffer;

    public BufferedBox(Number number, int code, byte[] bs) {
        super(number, code, 8);
        // Read-only view sharing the array, so changes to bs still show through.
        this.buffer = ByteBuffer.wrap(bs).asReadOnlyBuffer();
    }

    /**
     * @return The base header size plus 16 bytes.
     */
    @Override
    public final int getHeaderSize(boolean z) {
        // Reports 16 bytes more than the base header size.
        return super.getHeaderSize(z) + 16;
    }

}
