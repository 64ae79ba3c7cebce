/*
 * Holds decode parameters in one of two shapes: a View-backed target that answers DecodeParams
 * from the view, or a list of ExtendedHeader records parsed from or written to a ByteBuffer. The
 * View getters cast payload to View, so they need a mode 0 object. writeTo casts payload to a
 * List, so it needs mode 1.
 */
package app.media.image;

import android.content.Context;
import android.view.View;

import ntfs.ExtendedHeader;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

// Mode 0 wraps a View; mode 1 holds a list of extended headers.
public final class ParamsUnion implements DecodeParams {

    public int mode;
    public final byte format;
    public final Object payload;

    public ParamsUnion(View view, byte format) {
        this.mode = 0;
        this.payload = view;
        this.format = format;
    }

    public ParamsUnion(int offset, ByteBuffer byteBuffer) {
        this.mode = 1;
        // Layout read here: format byte at offset, record count as a short at offset+4, and
        // records from offset+8; each ExtendedHeader is built from the buffer's current position.
        this.format = byteBuffer.get(offset);
        short count = byteBuffer.getShort(offset + 4);
        this.payload = new ArrayList(count);
        ((Buffer) byteBuffer).position(offset + 8);
        for (int index = 0; index < count; index++) {
            ((List) this.payload).add(new ExtendedHeader(byteBuffer));
        }
    }

    public ParamsUnion(ExtendedHeader extendedHeader) {
        this.mode = 1;
        this.format = 2;
        this.payload = Collections.singletonList(extendedHeader);
    }

    public ParamsUnion(ExtendedHeader extendedHeader, int flags) {
        this(extendedHeader);
    }

    public ParamsUnion(ByteBuffer byteBuffer, int offset) {
        this(offset, byteBuffer);
    }

    /**
     * Writes the same layout and stores the total byte size as a short at offset+2. Each record
     * has an 8-byte head (type, flags, a short length covering head plus data, an int id).
     * Example: one record with 10 data bytes has length 18, so size is 8 + 18 = 26.
     */
    public static int writeTo(ParamsUnion union, ByteBuffer byteBuffer, int offset) {
        byteBuffer.put(offset, union.format);
        List list = (List) union.payload;
        byteBuffer.putShort(offset + 4, (short) list.size());
        int size = 8;
        for (ExtendedHeader extendedHeader : (List<ExtendedHeader>) list) {
            int position = offset + size;
            byteBuffer.put(position, extendedHeader.type);
            byteBuffer.put(position + 1, extendedHeader.flags);
            byte[] data = extendedHeader.data;
            int length = data.length + 8;
            byteBuffer.putShort(position + 2, (short) length);
            byteBuffer.putInt(position + 4, extendedHeader.id);
            ((Buffer) byteBuffer).position(position + 8);
            byteBuffer.put(data);
            size += length;
        }
        byteBuffer.putShort(offset + 2, (short) size);
        return size;
    }

    @Override
    public Context getContext2() {
        return ((View) payload).getContext();
    }

    @Override
    public int getWidth2() {
        View view = (View) payload;
        int width = view.getWidth();
        // A view that is not laid out yet reports 0, so the layout params width is used instead.
        return width == 0 ? view.getLayoutParams().width : width;
    }

    @Override
    public int getHeight2() {
        View view = (View) payload;
        int height = view.getHeight();
        return height == 0 ? view.getLayoutParams().height : height;
    }

    @Override
    public byte getFormat() {
        return format;
    }

    @Override
    public String toString() {
        switch (this.mode) {
            case 1:
                return payload.toString();
            default:
                return super.toString();
        }
    }
}
