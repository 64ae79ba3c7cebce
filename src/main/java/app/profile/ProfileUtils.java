/*
 * Static helpers for media and platform chores. They build AVC and HEVC codec strings, size frames
 * from parallel lookup tables, and pull the comment packet and duration out of an Ogg stream by
 * gluing packets split across pages with appendBuffer. Other helpers compare and hash sets, read
 * the Wi-Fi IPv4 address, record the package update time, clamp longs and decode zigzag integers.
 * The one abstract member is onFailure.
 */
package app.profile;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.wifi.WifiManager;
import android.os.Build;

import app.mp4.box.IntArray;

import media.metadata.AudioTrack;
import media.metadata.OggPage;
import media.metadata.OggReader;
import media.metadata.VorbisCommentParser;

import storage.file.FileNode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.SortedSet;

public abstract class ProfileUtils {
    public static final byte[] LOOPBACK_ADDRESS = {127, 0, 0, 1};
    public static final int[] OBJECT_TYPES = {1, 2, 3, 6};
    public static final int[] SAMPLE_RATES = {48000, 44100, 32000};
    public static final int[] LOWER_SAMPLE_RATES = {24000, 22050, 16000};
    public static final int[] CHANNEL_COUNTS = {2, 1, 2, 3, 3, 4, 4, 5};
    /**
     * BITRATES and FRAME_SIZES are parallel, with 19 entries each, and frameLength indexes both
     * with the same value.
     */
    public static final int[] BITRATES = {32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384, 448, 512, 576, 640};
    public static final int[] FRAME_SIZES = {69, 87, 104, 121, 139, 174, 208, 243, 278, 348, 417, 487, 557, 696, 835, 975, 1114, 1253, 1393};
    public static final boolean[] FLAGS = new boolean[3];

    public static final byte[] NAL_START_CODE;
    public static final String[] PROFILE_SPACE_NAMES;

    static {
        NAL_START_CODE = new byte[]{0, 0, 0, 1};
        // Indexed by hevcCodecString's profile_space, so that argument must be 0 to 3.
        PROFILE_SPACE_NAMES = new String[]{"", "A", "B", "C"};
    }

    /**
     * Copies the packet's remaining bytes after result's written bytes into a new exactly sized
     * buffer. That buffer ends positioned at its end, so callers must flip it before reading, as
     * decodeProfileStream does.
     */
    public static ByteBuffer appendBuffer(ArrayList<ByteBuffer> packets, int i, ByteBuffer result) {
        ByteBuffer buffer = packets.get(i);
        ByteBuffer combined;
        if (result == null) {
            combined = ByteBuffer.allocate(buffer.remaining());
        } else {
            int limit = result.limit();
            combined = ByteBuffer.allocate(buffer.remaining() + limit);
            ((Buffer) result).flip();
            combined.put(result);
        }
        combined.put(buffer);
        return combined;
    }

    public static String avcCodecString(int profile, int flags, int level) {
        // Each value becomes two uppercase hex digits, e.g. 100, 0, 40 gives "avc1.640028".
        return String.format("avc1.%02X%02X%02X", Integer.valueOf(profile), Integer.valueOf(flags), Integer.valueOf(level));
    }

    public static String hevcCodecString(int profile_space, boolean tier_flag, int profile, int rev_flags, int[] flags, int level) {
        StringBuilder sb = new StringBuilder(String.format("hvc1.%s%d.%X.%c%d", PROFILE_SPACE_NAMES[profile_space], Integer.valueOf(profile), Integer.valueOf(rev_flags), Character.valueOf(tier_flag ? 'H' : 'L'), Integer.valueOf(level)));
        int length = flags.length;
        // Trailing zero flags are dropped, e.g. flags {0x90, 0, 0} with profile_space 0, profile
        // 1, rev_flags 6, low tier and level 93 give "hvc1.1.6.L93.90".
        while (length > 0 && flags[length - 1] == 0) {
            length--;
        }
        for (int i = 0; i < length; i++) {
            sb.append(String.format(".%02X", Integer.valueOf(flags[i])));
        }
        return sb.toString();
    }

    // Undoes a rolling XOR whose key shifts left on even and right on odd positions.
    public static String xorDecode(byte[] bytes) {
        byte[] decoded = new byte[bytes.length];
        int key = 85;
        for (int index = 0; index < bytes.length; index++) {
            decoded[index] = (byte) ((bytes[index] & 255) ^ key);
            // Starting from 85, the key alternates 170, 85, 170 and so on.
            key = index % 2 == 0 ? key << 1 : key >>> 1;
        }
        return new String(decoded);
    }

    public static boolean setEquals(Set set, Object obj) {
        if (set == obj) {
            return true;
        }
        if (obj instanceof Set) {
            Set set2 = (Set) obj;
            try {
                // Equal sizes plus containment in one direction suffice. Sets that reject null or
                // foreign elements throw, and that counts as unequal.
                return set.size() == set2.size() && set.containsAll(set2);
            } catch (NullPointerException | ClassCastException e) {
                return false;
            }
        }
        return false;
    }

    /**
     * With i=1 (44100) and i2=5, i3=2 gives (1+104)*2=210. With i=0 and i2=4 the result is
     * BITRATES[2]*4=192, and with i=2 it is 48*6=288. Out-of-range input returns -1.
     */
    public static int frameLength(int i, int i2) {
        int i3 = i2 / 2;
        if (i < 0 || i >= 3 || i2 < 0 || i3 >= 19) {
            return -1;
        }

        int i4 = SAMPLE_RATES[i];
        if (i4 == 44100) {
            return ((i2 % 2) + FRAME_SIZES[i3]) * 2;
        }

        int i5 = BITRATES[i3];
        return i4 == 32000 ? i5 * 6 : i5 * 4;
    }

    public static Inet4Address getWifiIpv4Address(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (!wifiManager.isWifiEnabled()) {
            return null;
        }

        // The connection info packs the address lowest octet first, so writing it little-endian
        // yields the octets in address order, e.g. 0x0100A8C0 becomes 192.168.0.1.
        int int32 = wifiManager.getConnectionInfo().getIpAddress();
        ByteBuffer buffer = ByteBuffer.allocate(4);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(int32);

        try {
            return (Inet4Address) InetAddress.getByAddress(null, buffer.array());
        } catch (UnknownHostException e) {
            return null;
        }
    }

    /**
     * The sum of element hashes, with null counting 0, wraps on overflow and ignores order, so
     * equal sets hash alike.
     */
    public static int setHashCode(Set set) {
        int hash = 0;
        for (Object obj : set) {
            hash = ~~(hash + (obj != null ? obj.hashCode() : 0));
        }
        return hash;
    }

    /**
     * Stores lastUpdateTime as an 8-byte big-endian long. Write failures are swallowed, so the
     * file may be absent or partial.
     */
    public static void writeInstallTimestamp(PackageInfo packageInfo, File outputDir) {
        File outputFile = new File(outputDir, "profileinstaller_profileWrittenFor_lastUpdateTime.dat");
        try (DataOutputStream os = new DataOutputStream(new FileOutputStream(outputFile))) {
            os.writeLong(packageInfo.lastUpdateTime);
        } catch (IOException e) {
        }
    }

    /**
     * E.g. 3000000000L returns Integer.MAX_VALUE.
     */
    public static int clampToInt(long j) {
        int i = Integer.MAX_VALUE;
        if (j > Integer.MAX_VALUE) {
            return i;
        }
        i = Integer.MIN_VALUE;
        if (j < Integer.MIN_VALUE) {
            return i;
        }
        return (int) j;
    }

    /**
     * Walks pages packet by packet and keys on each packet's first byte. Type 1 supplies the rate
     * used for duration, defaulting to 44100. Type 3 is collected and parsed, and any type above 3
     * stops the scan. Returns null when no type 3 packet is seen.
     */
    public static ByteBuffer decodeProfileStream(FileNode profile, AudioTrack track) throws IOException {
        OggReader reader = new OggReader(profile);
        ByteBuffer comments = null;
        try {
            int i = 44100;
            OggPage page;
            ArrayList<ByteBuffer> packets;
            pages:
            while ((page = reader.readPage(false)) != null) {
                packets = page.packets;
                for (int j = 0; j < packets.size(); j++) {
                    ByteBuffer buffer = packets.get(j);
                    byte type = buffer.get();
                    if (type == 1) {
                        buffer.order(ByteOrder.LITTLE_ENDIAN);
                        ((Buffer) buffer).position(buffer.position() + 11);
                        // Reads the little-endian int that follows the type byte and 11 skipped
                        // bytes.
                        i = buffer.getInt();
                    } else if (type == 3) {

                        // These reads advance past the packet header, so appendBuffer copies only
                        // what follows.
                        buffer.getInt();
                        buffer.getShort();
                        comments = appendBuffer(packets, j, null);
                        // While the current page's granule position is -1, the packet continues on
                        // the next page, whose first packet is appended.
                        while (page.granulePosition == -1) {
                            page = reader.readPage(true);
                            comments = appendBuffer(page.packets, 0, comments);
                        }
                        ((Buffer) comments).flip();
                        if (track != null) {
                            VorbisCommentParser.readVorbisComments(new androidx.emoji2.text.w_2(comments, 7), track);
                            OggPage lastPage = reader.findLastPage();
                            if (lastPage != null) {
                                // Duration in milliseconds, e.g. granule 441000 at rate 44100
                                // gives 10000.
                                track.setDuration((int) ((lastPage.granulePosition * 1000L) / i));
                            }
                        }
                        break pages;
                    } else if (type > 3) {
                        break pages;
                    }
                }
            }
        } catch (Throwable e) {
            // Closes the reader on failure before rethrowing; the success path closes it below.
            reader.close();
            throw e;
        }
        reader.close();
        return comments;
    }

    public static int[] toPrimitiveIntArray(IntArray intArray) {
        int size = intArray.size();
        int[] array = new int[size];
        for (int i = 0; i < size; i++) {
            array[i] = intArray.get2(i);
        }
        return array;
    }

    /**
     * Decode a zigzag-encoded 32-bit value.
     *
     * @param n An unsigned 32-bit integer, stored in a signed int because
     *          Java has no explicit unsigned support.
     *
     * @return A signed 32-bit integer.
     */
    public static int zigzagDecodeInt(int n) {
        // E.g. 3 decodes to 1 ^ -1 = -2, and 4 decodes to 2.
        return ((n >>> 1) ^ -(n & 1));
    }

    /**
     * Decode a zigzag-encoded 64-bit value.
     *
     * @param n An unsigned 64-bit integer, stored in a signed long because
     *          Java has no explicit unsigned support.
     *
     * @return A signed 64-bit integer.
     */
    public static long zigzagDecodeLong(long n) {
        // Same mapping as zigzagDecodeInt over 64 bits: 1 gives -1, 2 gives 1.
        return ((n >>> 1) ^ -(n & 1));
    }

    /**
     * Subclasses supply only this callback; every other member is static.
     */
    public abstract void onFailure(Throwable throwable);

}
