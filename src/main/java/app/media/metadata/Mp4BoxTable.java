/*
 * Builds a nested set of reader registries keyed by box id once, at class load, and wraps its root
 * in BOX_TREE. Under the moov key sit track entries with their media and sample description
 * readers, and user data entries whose meta item list maps tag ids to readers for their data
 * child. Every registry is filled before BOX_TREE is constructed on the last line, so the tree is
 * complete once the class has loaded.
 */
package app.media.metadata;

import app.mp4.box.ArrayReader;
import app.mp4.box.BoxReader;
import app.mp4.box.BoxReader2;
import app.mp4.box.BoxWrapper;
import app.mp4.box.DataReader;
import app.mp4.box.ItemReader;
import app.mp4.box.ReaderRegistry;
import app.mp4.box.ReaderRegistrySet;
import app.mp4.box.SampleEntryReader;
import com.lorsalor.iso.SkipReader;

// Reader tree for MP4 boxes; box ids are FourCC codes packed into ints.
public abstract class Mp4BoxTable {
  public static final com.google.android.gms.internal.measurement.u_2 BOX_TREE;
  static {
    ReaderRegistrySet root = new ReaderRegistrySet();
    BoxReader2 mdat = new BoxReader2(7);
    BoxReader2 mvhd = new BoxReader2(2);
    ReaderRegistry day = new ReaderRegistry();
    // day holds the reader for the data child of trkn; it uses DataReader(0x7f), while the other
    // tag entries use DataReader(0x0).
    day.register(1684108385 /* data */, new DataReader(0x7f));
    BoxReader dtn = new BoxReader(1);
    root.register(dtn.getType(), dtn);
    ReaderRegistry mdats = new ReaderRegistry();
    mdats.register(mdat.getType(), mdat);
    ReaderRegistry duds = new ReaderRegistry();
    // The tkhd entry is given both the root set and the mdat reader rather than a plain registry.
    duds.register(1953196132 /* tkhd */, new BoxWrapper(root, mdat));
    ReaderRegistry stblDatMvhds = new ReaderRegistry();
    BoxReader2 stsd = new BoxReader2(6);
    stblDatMvhds.register(stsd.getType(), stsd);
    stblDatMvhds.register(mvhd.getType(), mvhd);
    ReaderRegistry duas = new ReaderRegistry();
    ReaderRegistry sampleTable = new ReaderRegistry();
    // Variable names do not follow the box labels: the registry called mdia is registered under
    // stsd and holds the vide and soun entries, and the one called stbl is the soun entry.
    ReaderRegistry mdia = new ItemReader(root, mvhd);
    mdia.register(1986618469 /* vide */, new SampleEntryReader(1));
    ReaderRegistry stbl = new SampleEntryReader(0);
    BoxReader2 stsz = new BoxReader2(1);
    stbl.register(stsz.getType(), stsz);
    mdia.register(1936684398 /* soun */, stbl);
    sampleTable.register(1937011556 /* stsd */, mdia);
    duas.register(1937007212 /* stbl */, sampleTable);
    stblDatMvhds.register(1835626086 /* minf */, duas);
    duds.register(1835297121 /* mdia */, stblDatMvhds);
    mdats.register(1953653099 /* trak */, duds);
    ReaderRegistry metadatas = new ReaderRegistry();
    ReaderRegistry ilst = new SkipReader();
    BoxReader2 hdlr = new BoxReader2(2);
    ilst.register(hdlr.getType(), hdlr);
    ReaderRegistry stupid = new ReaderRegistry();
    ReaderRegistry data = new ReaderRegistry();
    data.register(1684108385 /* data */, new ArrayReader(2));
    // The ©xyz id appears both here, inside the item list, and directly in the udta registry
    // below, and each path ends in ArrayReader(2).
    stupid.register(-1451722374 /* ©xyz */, data);
    stupid.register(1953655662 /* trkn */, day);
    ReaderRegistry stupidKeys = new ReaderRegistry();
    stupidKeys.register(1684108385 /* data */, new DataReader(0x0));
    stupid.register(-1452383891 /* ©nam */, stupidKeys);
    ReaderRegistry stuff = new ReaderRegistry();
    stuff.register(1684108385 /* data */, new DataReader(0x0));
    stupid.register(-1453233054 /* ©alb */, stuff);
    ReaderRegistry randomtypes = new ReaderRegistry();
    randomtypes.register(1684108385 /* data */, new DataReader(0x0));
    stupid.register(-1455336876 /* ©ART */, randomtypes);
    ReaderRegistry stupidcopy = new ReaderRegistry();
    stupidcopy.register(1684108385 /* data */, new DataReader(0x0));
    stupid.register(1668249202 /* covr */, stupidcopy);
    ilst.register(1768715124 /* ilst */, stupid);
    metadatas.register(1835365473 /* meta */, ilst);
    metadatas.register(-1451722374 /* ©xyz */, new ArrayReader(2));
    mdats.register(1969517665 /* udta */, metadatas);
    root.register(1836019574 /* moov */, mdats);
    BOX_TREE = new com.google.android.gms.internal.measurement.u_2(root);
  }
}
