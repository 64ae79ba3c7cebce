/*
 * Exposes a fixed window of a block device, from offset to offset plus size, as a channel, so a
 * fixed-size directory area is read and written like a file that cannot grow. Region maps
 * positions inside the window to absolute device positions for ChannelAdapter.
 */
package exfat;

import buffers.ChannelAdapter;
import buffers.RandomAccessSource;
import buffers.WritableClusterSource;
import fat.OpenMode;

import java.io.IOException;

/**
 * Channel over a fixed byte region of the device: the FAT12/16 root directory.
 */
public final class FatRegionChannel extends ChannelAdapter {

    public FatRegionChannel(RandomAccessSource device, long offset, long size, OpenMode mode) {
        super(new Region(device, offset, size), mode);
    }

    static final class Region implements WritableClusterSource {
        final RandomAccessSource device;
        final long offset;
        final long size;
        long position;

        Region(RandomAccessSource device, long offset, long size) {
            this.device = device;
            this.offset = offset;
            this.size = size;
        }

        @Override
        public long length() {
            return size;
        }

        @Override
        public int getBlockSize() {
            return device.getBlockSize();
        }

        /**
         * Stores the absolute device position offset + pos and returns the bytes left, capped at
         * Integer.MAX_VALUE / 2. With offset 16384, size 8192 and pos 6144, the position becomes
         * 22528 and 2048 is returned. A pos at or past size yields 0.
         */
        @Override
        public int setPosition2(long pos) {
            if (pos >= size) {
                position = 0;
                return 0;
            }
            position = offset + pos;
            return (int) Math.min(size - pos, Integer.MAX_VALUE / 2);
        }

        @Override
        public RandomAccessSource getSource() {
            return device;
        }

        @Override
        public long getPosition() {
            return position;
        }

        @Override
        public void extend(long value) {
        }

        @Override
        public void flushTo(long position) throws IOException {
            if (position > size) {
                throw new IOException("Root directory full");
            }
        }

        @Override
        public void close() {
        }
    }
}
