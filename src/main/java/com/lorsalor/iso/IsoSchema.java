/*
 * Builds once, in a static block, the tree of box readers for parsing movie files. The root
 * registry holds moov, whose trak branch leads through mdia and minf to stbl with its sample
 * description and chunk offset readers. Besides int type keys, the readers maps of root and moov
 * also take 16-byte uuid keys wrapped in ByteBuffer. ByteBuffer equality compares contents, so a
 * uuid read from a file finds its entry.
 */
package com.lorsalor.iso;

import app.mp4.box.ArrayReader;
import app.mp4.box.BoxReader;
import app.mp4.box.BoxReader2;
import app.mp4.box.BoxWrapper;
import app.mp4.box.IntArrayBoxReader;
import app.mp4.box.CountedValueReader;
import app.mp4.box.IsoFieldReader;
import app.mp4.box.ItemReader;
import app.mp4.box.ReaderRegistry;
import app.mp4.box.ReaderRegistrySet;
import app.mp4.box.TypedBoxReader;
import app.mp4.box.WrappingReader;

import readers.ValueReader;

import java.nio.ByteBuffer;
import java.util.HashMap;

public abstract class IsoSchema {
    /** The XMP uuid (be7acfcb-97a9-42e8-9c71-999491e3afac): its payload is the XMP packet. */
    public final static byte[] EMPTY_BYTES = {-66, 122, -49, -53, -105, -87, 66, -24, -100, 113, -103, -108, -111, -29, -81, -84};
    public final static com.google.android.gms.internal.measurement.u_2 schema;

    static {
        ReaderRegistrySet root = new ReaderRegistrySet();
        // container and fullBox are single instances shared by several registries.
        BoxReader2 container = new BoxReader2(7);
        BoxReader2 fullBox = new BoxReader2(2);

        BoxReader free = new BoxReader(1);
        root.register(free.getType(), free);

        // box - moov
        ReaderRegistry moovReader = new ReaderRegistry();
        moovReader.register(container.getType(), container);
        // moov - trak
        {
            ReaderRegistry trak = new ReaderRegistry();
            // trak - tkhd
            trak.register(1953196132, new BoxWrapper(root, container));
            // trak - mdia
            ReaderRegistry mdia = new ReaderRegistry();
            BoxReader2 mdiaChild = new BoxReader2(6);
            mdia.register(mdiaChild.getType(), mdiaChild);
            mdia.register(fullBox.getType(), fullBox);
            // mdia - minf
            ReaderRegistry minf = new ReaderRegistry();
            // minf - stbl
            ReaderRegistry stbl = new ReaderRegistry();
            // stbl - stsd
            ReaderRegistry stsd = new ItemReader(root, fullBox);
            stsd.register(1129464151, new ValueReader()); // CRAW
            stsd.register(0, new TypedBoxReader(0));
            stbl.register(1937011556, stsd);
            BoxReader2 stblChild = new BoxReader2(8);
            stbl.register(stblChild.getType(), stblChild);
            BoxReader2 stblChild2 = new BoxReader2(0);
            stbl.register(stblChild2.getType(), stblChild2);
            stbl.register(1937007471, new IntArrayBoxReader()); // stco
            stbl.register(1668232756, new IsoFieldReader(1)); // co64
            minf.register(1937007212, stbl);
            mdia.register(1835626086, minf);
            trak.register(1835297121, mdia);
            moovReader.register(1953653099, trak);
        }

        // moov - registry looked up by byte key
        {
            ReaderRegistry metadata = new ReaderRegistry();
            metadata.register(1129141297, new ArrayReader(1)); // CMT1
            metadata.register(1129141298, new ArrayReader(1)); // CMT2
            metadata.register(1129141299, new ArrayReader(1)); // CMT3
            metadata.register(1129141300, new ArrayReader(1)); // CMT4
            BoxReader2 metadataChild = new BoxReader2(10);
            metadata.register(metadataChild.getType(), metadataChild);
            // Canon's moov uuid 85c0b687-820f-11e0-8111-f4ce462b6a48 (CMT1-4, THMB)
            moovReader.readers.put(ByteBuffer.wrap(new byte[]{-123, -64, -74, -121, -126, 15, 17, -32, -127, 17, -12, -50, 70, 43, 106, 72}), metadata);
        }
        root.register(1836019574, moovReader);

        // root - registries looked up by byte key
        {
            ReaderRegistry typed = new TypedBoxReader(1);
            BoxReader2 typedChild = new BoxReader2(9);
            typed.register(typedChild.getType(), typedChild);
            // root.readers is a raw HashMap, so its keys and values are not type checked.
            HashMap rootKeyMap = root.readers;
            // Canon's preview uuid eaf42b5e-1c98-4b88-b9fb-b7dc406e4d16 (PRVW)
            rootKeyMap.put(ByteBuffer.wrap(new byte[]{-22, -12, 43, 94, 28, -104, 75, -120, -71, -5, -73, -36, 64, 110, 77, 22}),
                    typed);
            CountedValueReader counted = new CountedValueReader(0, false);
            // This entry wraps its reader with 1, where the other WrappingReaders in this package
            // use 0.
            WrappingReader element = new WrappingReader(counted, 1);
            rootKeyMap.put(ByteBuffer.wrap(EMPTY_BYTES), element);
        }

        schema = new com.google.android.gms.internal.measurement.u_2(root);
    }
}
