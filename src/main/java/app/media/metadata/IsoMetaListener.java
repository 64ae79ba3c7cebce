/*
 * Receives parsed MP4 box values and copies frame size, duration, creation time, codec MIME types
 * and location into the MediaMetaFile it was built for. The box parser calls onValue with each
 * box's four-character type code and its decoded value, and calls onExit when a box closes. Track
 * header and audio MIME are held in pendingTrack and pendingMime until the handler box or the end
 * of the trak box settles them. Closing moov sets cancelled, which isCancelled then reports.
 */
package app.media.metadata;

import app.mp4.box.AudioSampleEntry;
import app.mp4.box.DecoderConfigDescriptor;
import app.mp4.box.ImageSampleEntry;
import app.mp4.box.TextValue;
import app.mp4.box.TimedBox;
import app.mp4.box.TrackHeaderBox;
import app.log.BoxUtils;

import com.lorsalor.iso.BoxListener;
import com.lorsalor.iso.BoxRegistry;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import media.metadata.AbstractImageInfo;
import media.metadata.EmptyValue;
import media.metadata.ImageInfo;
import media.metadata.ImageSize;

public final class IsoMetaListener implements BoxListener {
    public final MediaMetaFile owner;
    /**
     * Set once moov closes and never reset, so one listener serves one parse.
     */
    public boolean cancelled;

    public IsoMetaListener(MediaMetaFile owner) {
        this.owner = owner;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void onEnter(int index) {
    }

    @Override
    public void onValue(int type, Object val) {
        if (val == null) return;
        // A tkhd value is only remembered here; whether it describes video is known only when the
        // hdlr value of the same track arrives.
        if (val instanceof TrackHeaderBox) {
            pendingTrack = (TrackHeaderBox) val;
        } else if (val instanceof TimedBox && type == 0x6d646864) {//mdhd
            final TimedBox box = (TimedBox) val;
            // Each mdhd in the file overwrites these, so the last track's media header wins.
            owner.duration = (int) box.getDurationMillis();
            // The box stores seconds counted from 1904; converting to milliseconds and adding
            // EPOCH_1904_MILLIS puts it on the millisecond clock creationTime uses.
            owner.creationTime = TimeUnit.SECONDS.toMillis(box.creationTime) + BoxRegistry.EPOCH_1904_MILLIS;
        } else if (type == 0x68646c72 && val instanceof Integer && pendingTrack != null) {//hdlr
            // Only a vide handler turns the pending header into the frame size, rounding each
            // side, e.g. 1919.6 becomes 1920; any other handler just drops the pending header.
            if (((int) val) == 0x76696465) {//vide
                final TrackHeaderBox trackHeaderBox = pendingTrack;
                int w = Math.round(trackHeaderBox.width);
                int h = Math.round(trackHeaderBox.height);
                final AbstractImageInfo ex = new EmptyValue();
                ex.size = new ImageSize(w, h);
                owner.extractor = ex;
            }
            pendingTrack = null;
        } else if ((val instanceof AudioSampleEntry)) {
            String mt;
            switch (type) {
                case 0x6d703461://mp4a
                    mt = "audio/mp4a-latm";
                    break;
                case 0x65632d33://ec-3
                    mt = "audio/eac3";
                    break;
                case 0x61632d33://ac-3
                    mt = "audio/ac3";
                    break;
                case 0x736f7774://sowt
                case 0x74776f73://twos
                    mt = "audio/raw";
                    break;
                case 0x73616d72://samr
                    mt = "audio/3gpp";
                    break;
                default:
                    mt = null;
            }
            if (mt == null) return;
            pendingMime = mt;
        } else if (val instanceof DecoderConfigDescriptor) {
            String mt;
            final int objectTypeIndication = ((DecoderConfigDescriptor) val).objectTypeIndication;
            switch (objectTypeIndication) {
                case 64:
                    mt = "audio/mp4a-latm";
                    break;
                case 107:
                    mt = "audio/mpeg";
                    break;
                default:
                    mt = null;
            }
            pendingMime = mt;
        } else if (val instanceof ImageSampleEntry) {
            String mt;
            final ImageInfo extractor = owner.extractor;
            // Sample entry dimensions are only a fallback, used when no valid size came from an
            // earlier tkhd and vide handler.
            if (!(extractor == null ? ImageInfo.EMPTY : extractor).getSize().isValid()) {
                final ImageSampleEntry box = (ImageSampleEntry) val;
                // Masking keeps the low 16 bits as an unsigned value, e.g. -1 becomes 65535.
                final int w = box.width & 0xffff;
                final int h = box.height & 0xffff;
                final AbstractImageInfo ex = new EmptyValue();
                ex.size = new ImageSize(w, h);
                owner.extractor = ex;
            }
            switch (type) {
                case 0x61766331://avc1
                    mt = "video/avc";
                    break;
                case 0x68766331://hvc1
                case 0x68657631://hev1
                    mt = "video/hevc";
                    break;
                case 0x61763031://av01
                    mt = "video/av01";
                    break;
                default:
                    mt = null;
            }
            if (mt == null) return;
            // Unlike audio, the video MIME goes straight to owner.mimeType, so the last recognised
            // video sample entry wins.
            owner.mimeType = mt;
        } else if (val instanceof TextValue) {
            // Parses a sign-delimited coordinate string ended by '/': "+12.5-045.25/" is cut at
            // '-' into "+12.5" and "-045.25", stops at '/', and yields {12.5, -45.25}; a third
            // signed number is kept as well.
            final TextValue loc = (TextValue) val;
            final ArrayList<String> all = new ArrayList<>(3);
            StringBuilder buff = new StringBuilder(9);
            int i = 0, num = -1;
            for (; ; ) {
                // A string without '/' runs off the end and is rejected instead of being parsed
                // partially.
                if (i >= loc.text.length()) throw new IllegalArgumentException("No terminator");
                final char c = loc.text.charAt(i);
                if (c == '+' || c == '-' || c == '/') {
                    if (num != -1) {//Sign of the next coordinate ends the previous one
                        all.add(buff.toString());
                        buff = new StringBuilder(9);
                    }
                    // The '/' closes the last number and ends the loop without being appended.
                    if (c == '/') {
                        break;
                    }
                    num++;
                }
                buff.append(c);
                i++;
            }
            // At least two numbers are needed before owner.coordinates is replaced.
            if (all.size() < 2) {
                throw new IllegalArgumentException("Expected 2 coordinates");
            }
            final String[] res2 = all.toArray(BoxUtils.EMPTY_STRING_ARRAY);
            final double[] array = new double[res2.length];
            int i2 = 0;
            while (i2 < res2.length) {
                array[i2] = Double.parseDouble(res2[i2]);
                i2++;
            }
            owner.coordinates = array;
        }
    }

    @Override
    public void onExit(int type) {
        // The trak end commits the staged audio MIME and clears per-track state so nothing carries
        // into the next track.
        switch (type) {
            case 0x7472616b://trak
                if (pendingMime != null) {
                    owner.addTag(pendingMime);
                    pendingMime = null;
                }
                pendingTrack = null;
                break;
            case 0x6d6f6f76://moov
                cancelled = true;
                break;
        }
    }

    /**
     * Per-track staging shared between onValue and onExit; transient keeps it out of
     * serialization.
     */
    public transient String pendingMime;
    public transient TrackHeaderBox pendingTrack;
}
