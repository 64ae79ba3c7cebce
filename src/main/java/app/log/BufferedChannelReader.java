/*
 * Reads fixed-size values from a channel through a 1024-byte buffer that is refilled on demand.
 * readInt and skipBytes both call ensureAvailable first. When too few bytes remain,
 * ensureAvailable moves the buffer's second half to the front and fills the rest from the channel.
 * The position field grows by 512 on every refill, once for each half that is dropped from the
 * front.
 */
package app.log;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;

@SuppressWarnings("Convert2MethodRef")
public final class BufferedChannelReader
        implements Closeable{

    public final ReadableByteChannel channel;

    public final ByteBuffer buffer;

    public long position;

    public BufferedChannelReader(FileChannel
                                         src, ByteOrder order){
        this.channel = src;
        this.buffer = ByteBuffer.allocate(1024);
        // Starting at capacity makes the buffer look empty, so the first read triggers a refill,
        // while the limit stays at capacity and the end-of-data check does not fire yet.
        this.buffer.position(this.buffer.capacity());
        this.buffer.order(order);
    }

    public void ensureAvailable(int
                                         neededBytes) throws IOException{
        ByteBuffer buf = this.buffer;

        if(buf.remaining()< neededBytes){
            if(buf.limit()<buf.capacity()){
                // The last refill already reached the end of the channel.
                throw new IOException("Buffer Underflow");
            }
            // Keep the last half of the buffer and refill the rest from the channel.
            int          oldPosition    = buf.position();
            // Example: the position is 1022 and 4 bytes are needed; bytes 512 to 1023 move to 0 to
            // 511 and the channel fills from 512 on.
            buf.position(512);
            buf.compact();
            this.position+=512L;
            buf.position(512);
            buf.limit(buf.capacity());
            // A read may return fewer bytes than requested, so the loop keeps reading until the
            // buffer is full or read returns 0 or -1.
            while(buf.hasRemaining()&&this.channel.read(buf)>0){
            }
            // The limit marks the end of real data, so a short fill leaves it below capacity and
            // the check above reports underflow the next time.
            buf.limit(buf.position());
            // The unread bytes moved down by 512, so the old position moves the same way, for
            // example from 1022 to 510.
            buf.position(oldPosition-512);
            if(buf.remaining()<
                    neededBytes){
                throw new IOException("Buffer Underflow");
            }
        }
    }

    public int readInt() throws IOException{

        this.ensureAvailable(4);
        // The int is read in the byte order given to the constructor.
        return this.buffer.getInt();
    }

    @Override
    public void close() throws IOException{
        this.channel.close();
    }

    public void skipBytes(int i) throws IOException{
        this.ensureAvailable(i);
        this.buffer.position(this.buffer.position()+i);
    }
}
