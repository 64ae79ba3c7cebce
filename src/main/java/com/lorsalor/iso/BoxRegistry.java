/*
 * Builds, once at class initialization, a tree of reader registries keyed by int box codes under a
 * single ReaderRegistrySet root, and computes the 1904 epoch in milliseconds. Levels nest by
 * registering one registry as the handler for a code in another. The movie registry holds the
 * track and user-data registries, which lead down through media, sample-table and
 * sample-description levels to video and audio entries. Several readers and registries are shared
 * between levels.
 */
package com.lorsalor.iso;

import app.mp4.box.ArrayReader;
import app.mp4.box.BoxReader;
import app.mp4.box.BoxReader2;
import app.mp4.box.BoxWrapper;
import app.mp4.box.DataReader;
import app.mp4.box.IntArrayBoxReader;
import app.mp4.box.IsoFieldReader;
import app.mp4.box.ReaderRegistry;
import app.mp4.box.ReaderRegistrySet;
import app.mp4.box.ItemReader;
import app.mp4.box.SampleEntryReader;

import java.util.Calendar;

/**
 * Registry of Boxes.
 */

public abstract class BoxRegistry {

    /**
     * Milliseconds of 1 January 1904 in the default time zone.
     */
    public static final long EPOCH_1904_MILLIS;
    /**
     * ZERO is assigned in the static block rather than at its declaration, so it is not a constant
     * expression, and reading it from another class, as BoxParser does, runs this initializer.
     */
    public static final int ZERO;

    static {
        ZERO = 0;
        Calendar calendar = Calendar.getInstance();
        // Clearing first zeroes the time fields, so the result is midnight at the start of that
        // day in the default time zone, which is negative because it comes before 1970.
        calendar.clear();
        calendar.set(1904, Calendar.JANUARY, 1);
        EPOCH_1904_MILLIS = calendar.getTimeInMillis();

        // Readers are registered under four-character box type codes
        final ReaderRegistrySet registrySet = new ReaderRegistrySet();
        final BoxReader2 movieHeaderReader = new BoxReader2(7);
        // handlerReader is registered in the media registry and is also passed to ItemReader for
        // sample descriptions.
        final BoxReader2 handlerReader = new BoxReader2(2);
        final ReaderRegistry dataRegistry = new ReaderRegistry();
        // The same data code is registered in four registries with different readers (DataReader
        // 127, DataReader 22, ArrayReader 2, DataReader 0), so which reader runs depends on the
        // parent registry.
        dataRegistry.register(1684108385, new DataReader(127));
        final BoxReader topLevelReader = new BoxReader(1);
        registrySet.register(topLevelReader.getType(), topLevelReader);
        final ReaderRegistry movieRegistry = new ReaderRegistry();
        movieRegistry.register(movieHeaderReader.getType(), movieHeaderReader);
        final ReaderRegistry trackRegistry = new ReaderRegistry();
        // The BoxWrapper receives the root registrySet and movieHeaderReader; BoxParser decodes
        // its body itself instead of going through a Reader.
        trackRegistry.register(1953196132, new BoxWrapper(registrySet, movieHeaderReader));
        final ReaderRegistry mediaRegistry = new ReaderRegistry();
        final BoxReader2 mediaHeaderReader = new BoxReader2(6);
        mediaRegistry.register(mediaHeaderReader.getType(), mediaHeaderReader);
        mediaRegistry.register(handlerReader.getType(), handlerReader);
        final ReaderRegistry mediaInfoRegistry = new ReaderRegistry();
        final ReaderRegistry sampleTableRegistry = new ReaderRegistry();
        final BoxReader2 firstTableReader = new BoxReader2(8);
        sampleTableRegistry.register(firstTableReader.getType(), firstTableReader);
        final BoxReader2 secondTableReader = new BoxReader2(0);
        sampleTableRegistry.register(secondTableReader.getType(), secondTableReader);
        sampleTableRegistry.register(1937007471, new IntArrayBoxReader());
        sampleTableRegistry.register(1668232756, new IsoFieldReader(1));
        // ItemReader and SampleEntryReader are assignable to ReaderRegistry, so they nest like
        // plain registries while taking constructor arguments.
        final ReaderRegistry sampleDescriptionRegistry = new ItemReader(registrySet, handlerReader);
        final ReaderRegistry videoRegistry = new SampleEntryReader(1);
        final BoxReader firstVideoReader = new BoxReader(2);
        videoRegistry.register(firstVideoReader.getType(), firstVideoReader);
        final BoxReader secondVideoReader = new BoxReader(0);
        videoRegistry.register(secondVideoReader.getType(), secondVideoReader);
        final BoxReader thirdVideoReader = new BoxReader(3);
        videoRegistry.register(thirdVideoReader.getType(), thirdVideoReader);
        videoRegistry.register(1635148611, new ArrayReader(0));
        sampleDescriptionRegistry.register(1986618469, videoRegistry);
        final ReaderRegistry audioRegistry = new SampleEntryReader(0);
        final BoxReader2 audioReader = new BoxReader2(1);
        audioRegistry.register(audioReader.getType(), audioReader);
        sampleDescriptionRegistry.register(1936684398, audioRegistry);
        sampleTableRegistry.register(1937011556, sampleDescriptionRegistry);
        mediaInfoRegistry.register(1937007212, sampleTableRegistry);
        mediaRegistry.register(1835626086, mediaInfoRegistry);
        trackRegistry.register(1835297121, mediaRegistry);
        movieRegistry.register(1953653099, trackRegistry);
        final ReaderRegistry userDataRegistry = new ReaderRegistry();
        final ReaderRegistry metaRegistry = new SkipReader();
        final BoxReader2 metaHandlerReader = new BoxReader2(2);
        metaRegistry.register(metaHandlerReader.getType(), metaHandlerReader);
        final ReaderRegistry itemListRegistry = new ReaderRegistry();
        final ReaderRegistry genreRegistry = new ReaderRegistry();
        genreRegistry.register(1684108385, new DataReader(22));
        itemListRegistry.register(1735291493, genreRegistry);
        itemListRegistry.register(1953655662, dataRegistry);
        // These two codes share dataRegistry, so both read their data child with DataReader(127).
        itemListRegistry.register(1684632427, dataRegistry);
        final ReaderRegistry locationRegistry = new ReaderRegistry();
        locationRegistry.register(1684108385, new ArrayReader(2));
        // This code also appears in userDataRegistry, mapped directly to ArrayReader(2), while
        // here it leads to a nested registry.
        itemListRegistry.register(-1451722374, locationRegistry);
        final ReaderRegistry defaultItemRegistry = new ReaderRegistry();
        defaultItemRegistry.register(1684108385, new DataReader(0));
        itemListRegistry.register(0, defaultItemRegistry);
        metaRegistry.register(1768715124, itemListRegistry);
        userDataRegistry.register(1835365473, metaRegistry);
        userDataRegistry.register(-1451722374, new ArrayReader(2));
        movieRegistry.register(1969517665, userDataRegistry);
        // The root registration of movieRegistry comes last, after every nested registry below it
        // has been filled.
        registrySet.register(1836019574, movieRegistry);
    }

}
