/*
 * Walks the boxes from the reader's current position up to an end offset, asking a Transformer to
 * pick a processor for each header. Reader processors return a value directly, while a BoxWrapper
 * has its body decoded here into a TrackHeaderBox, using a timescale from a value parsed earlier.
 * Each value goes to the listener and, when the filter accepts it, into parsed for later lookups.
 * A processor that is also a Transformer starts a recursive pass limited to its own box, wrapped
 * in onEnter and onExit.
 */
package com.lorsalor.iso;

import app.mp4.box.BoxWrapper;
import app.mp4.box.TimedBox;
import app.mp4.box.TrackHeaderBox;
import com.google.android.gms.internal.measurement.u_2;
import header.BoxHeader;
import app.log.BoxUtils;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.HashMap;

/**
 * Main parser
 */
public final class BoxParser {

    public final u_2 config;
    /**
     * Keyed by processor object, so a later box handled by the same processor replaces the earlier
     * value; parentValue and trackValue are both read from here.
     */
    public final HashMap parsed = new HashMap<>();
    public final BlockReader reader;
    public final BoxListener listener;

    public BoxParser(u_2 config, FileChannelReader blockReader, BoxListener boxListener) {
        this.config = config;
        this.reader = blockReader;
        this.listener = boxListener;
    }

    /**
     * Reads the boxes up to {@code end}, handing each one to the processor chosen by
     * {@code trans}.
     *
     * @param trans  Defines the expected format of the next Box
     * @param end    The maximum position of the buffer to exam. Used externally to prevent
     *               reading past the end of parent box.
     */
    public final void parseBoxes(Transformer trans, long end) throws IOException {
        BoxHeader header;
        Object value;
        // Only a ValueHolder transformer gets a parent value, looked up from parsed by its target;
        // it is null when nothing was stored.
        Object parentValue = (trans instanceof ValueHolder ? parsed.get(((ValueHolder) trans).getTarget()) : null);
        final BlockReader blockReader = reader;
        // Start offset of the current box; each pass adds the box size, not the number of bytes
        // the processor consumed.
        long position = blockReader.position();
        while (position < end) {
            try {
                header = BoxHeader.parse(blockReader);
            } catch (BufferUnderflowException e) {
                // A header that cannot be fully read ends this level without an error.
                break;
            }
            final int type = header.type;
            // A null processor means the box is skipped, but the loop still advances past it.
            Box boxProcessor = trans.transform(header, parentValue);
            if (boxProcessor != null) {

                if (boxProcessor instanceof Reader) {
                    value = ((Reader) boxProcessor).read(header, blockReader);
                    final BoxListener listener = this.listener;
                    listener.onValue(type, value);
                    if (((Filter) config.Y).accept(boxProcessor)) {
                        parsed.put(boxProcessor, value);
                    }
                } else if (boxProcessor instanceof BoxWrapper) {
                    final Object trackValue = parsed.get(((ValueHolder) boxProcessor).getTarget());
                    final BoxWrapper wrapper = (BoxWrapper) boxProcessor;
                    // The arithmetic shift keeps only the top byte of the first four body bytes as
                    // the version and drops the other three.
                    final int version = blockReader.readInt() >> 24;
                    final long bodySize = header.payloadSize(true);
                    // Negative sizes and sizes larger than the bytes left in the channel are
                    // rejected before readBuffer is called.
                    if (bodySize < 0 || bodySize >
                        ((FileChannelReader) blockReader).channel.size() - blockReader.position()) {
                        throw new IOException("BufferOverrun {bytes=" + bodySize + "}");
                    }
                    final ByteBuffer buf = BoxUtils.readBuffer(
                        header.payloadSize(true),
                        blockReader);
                    final TrackHeaderBox vp;
                    if (version == 1 || version == 0) {
                        final long creationTime;
                        final long modificationTime;
                        final int trackId;
                        final long duration;
                        // Version 1 stores both times and the duration as 64-bit fields, and
                        // version 0 as 32-bit values widened as unsigned; both skip one int after
                        // the track id.
                        if (version == 1) {
                            creationTime = buf.getLong();
                            modificationTime = buf.getLong();
                            trackId = buf.getInt();
                            buf.getInt();
                            duration = buf.getLong();
                        } else {
                            creationTime = BoxUtils.unsignedInt(buf.getInt());
                            modificationTime = BoxUtils.unsignedInt(buf.getInt());
                            trackId = buf.getInt();
                            buf.getInt();
                            duration = BoxUtils.unsignedInt(buf.getInt());
                        }
                        ((Buffer) buf).position(buf.position() + 16);
                        final byte[] matrix = new byte[36];
                        buf.get(matrix);
                        // Width and height are 16.16 fixed point, so dividing by 65536 turns
                        // 0x01400000 into 320.0.
                        final int width = buf.getInt();
                        // Reading the field initializes the registry
                        int zero = BoxRegistry.ZERO;
                        final float height = buf.getInt() / 65536f;
                        // trackValue must already be in parsed as a TimedBox, so the box that
                        // supplies the timescale has to be parsed first.
                        final TimedBox timedBox = (TimedBox) trackValue;
                        vp = new TrackHeaderBox(
                            creationTime,
                            modificationTime,
                            timedBox.timescale,
                            duration,
                            trackId,
                            matrix,
                            width / 65536f,
                            height
                        );
                    } else {
                        // Any other version gives null, which is still reported to the listener
                        // and may be stored.
                        vp = null;
                    }
                    final BoxListener listener = this.listener;
                    listener.onValue(type, vp);
                    if (((Filter) config.Y).accept(boxProcessor)) {
                        parsed.put(boxProcessor, vp);
                    }
                }
                if (boxProcessor instanceof Transformer) {
                    listener.onEnter(type);
                    // Children start wherever the reader stopped after this box was read, and the
                    // end is this box's start plus its full size.
                    parseBoxes((Transformer) boxProcessor, header.getSize() + position);
                    listener.onExit(type);
                }
                // Cancellation is checked only after a box that had a processor, and after its
                // children.
                if (listener.isCancelled()) {
                    break;
                }

            }
            // A zero size cannot advance the position
            if (header.getSize() == 0) {
                break;
            }
            position += header.getSize();
            // Seeking to the computed start realigns the reader however much the processor read: a
            // box at 32 with size 100 puts the next box at 132.
            blockReader.seek(position);
        }
    }

}
