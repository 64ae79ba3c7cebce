package com.lorsalor.iso;

import app.mp4.box.ArrayReader;
import app.mp4.box.BoxReader;
import app.mp4.box.BoxReader2;
import app.mp4.box.BoxWrapper;
import boxes.ChunkOffsetReader;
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
    public final static byte[] EMPTY_BYTES = {};
    public final static com.google.android.gms.internal.measurement.u_2 schema;

    static {
        ReaderRegistrySet root = new ReaderRegistrySet();
        BoxReader2 container = new BoxReader2(7);
        BoxReader2 fullBox = new BoxReader2(2);

        BoxReader free = new BoxReader(1);
        root.register(free.getKind(), free);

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
            stbl.register(1937007471, new ChunkOffsetReader()); // stco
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
            moovReader.byteKeyMap.put(ByteBuffer.wrap(new byte[]{}), metadata);
        }
        root.register(1836019574, moovReader);

        // root - registries looked up by byte key
        {
            ReaderRegistry typed = new TypedBoxReader(1);
            BoxReader2 typedChild = new BoxReader2(9);
            typed.register(typedChild.getType(), typedChild);
            HashMap rootKeyMap = root.byteKeyMap;
            rootKeyMap.put(ByteBuffer.wrap(new byte[]{}),
                    typed);
            CountedValueReader counted = new CountedValueReader(0, false);
            WrappingReader element = new WrappingReader(counted, 1);
            rootKeyMap.put(ByteBuffer.wrap(EMPTY_BYTES), element);
        }

        schema = new com.google.android.gms.internal.measurement.u_2(root);
    }
}
