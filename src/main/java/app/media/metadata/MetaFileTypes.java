/*
 * Maps file-name extensions to a type byte and to a Decoder that builds metadata objects, filling
 * both tables once in a static block. detectType and typeForExtension answer with the type byte,
 * while createFile and createMetaFile prefer the factory table and fall back to the type table.
 * Because registration uses HashMap.put, a later entry for an extension replaces an earlier one.
 */
package app.media.metadata;

import android.content.Context;
import android.os.Build;

import storage.file.FileNode;
import app.log.LogUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.logging.Level;

import media.metadata.FileTypeDetector;

public abstract class MetaFileTypes {

    public static final HashMap<String, Byte> typeByExtension = new HashMap<>();
    public static final HashMap<String, Decoder> factoryByExtension = new HashMap<>();

    static {
        final String heif;
        // HEIC and AVIF extensions are registered only from API 28 (P); below it the string is
        // empty and adds nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            heif = ".heic.avif.";
        } else {
            heif = "";
        }
        typeByExtension.clear();

        registerType((byte) 1, "gif.png.bmp.webp");
        registerType((byte) 1, "cr2.nef.nrw.arw.sr2.rw2.rwl.srw.orf.raf.dng.pef.cr3".concat(heif));//raw

        registerType((byte) 1, "jpg.jpeg");

        registerType((byte) 4, ".mp3.m4a.wma.wav.oga.ogg.flac");

        registerType((byte) 8, "html.htm.txt."
            + "pdf.doc.xls." +
            "epub.mobi." +
            "docx.xlsx.cbr.cbz." +
            "csv.odt.ods.odb"
        );

        registerType((byte) 2, "avi.wmv.mov.m2ts.m2t.mts.ogv.asf.f4v.flv.rmvb.vob.mpg.wtv.dvr-ms.vdr" +
            ".divx.rec.mod.mp4.m4v.webm.3gp.3gpp.mkv.ts");

        registerFactory("jpg.jpeg", new ReaderFactory(0));
        registerFactory("gif.png.bmp.webp", new ReaderFactory(1));
        registerFactory("mp3.m4a.aac.flac.ogg.wma" + ".wav",
            new ReaderFactory(2));

        registerFactory("avi.wmv.mov.m2ts.m2t.mts.ogv.asf.f4v.flv.rmvb.vob.mpg.wtv.dvr-ms.vdr" +
            ".divx.rec.mod.mp4.m4v.webm.3gp.3gpp.mkv.ts",
            new ReaderFactory(3));
        registerFactory("nef.nrw", new ProcessorFactory(5));
        registerFactory("cr2", new ProcessorFactory(6));
        registerFactory("cr3", new ProcessorFactory(7));
        registerFactory("rw2.rwl", new ProcessorFactory(8));
        registerFactory("orf", new ProcessorFactory(9));
        registerFactory("raf", new ProcessorFactory(0));
        registerFactory("arw.sr2", new ProcessorFactory(1));
        registerFactory("srw", new ProcessorFactory(2));
        registerFactory("dng", new ProcessorFactory(3));
        registerFactory("pef", new ProcessorFactory(4));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            registerFactory("heic.avif.", new DecoderFactory(0));
        }
        // Put after the registerFactory calls, so gif and webp end up with a DecoderFactory
        // instead of ReaderFactory(1).
        factoryByExtension.put("gif", new DecoderFactory(1));
        factoryByExtension.put("webp", new DecoderFactory(2));
    }

    /**
     * @param ext extension without dot
     * @return registered type, 0 if unknown
     */
    public static byte typeForExtension(String ext) {
        final Byte type = typeByExtension.get(ext);
        return type == null ? (byte) 0 : type;
    }

    public static byte detectType(FileNode fileNode) {
        final String ext;
        boolean mime = false;
        // Directories return 16 without looking at the name.
        if (fileNode.isDirectory()) {
            return 16;
        }
        ext = FileTypeDetector.getExtensionWithoutDot(fileNode.getName());
        // For gif and webp the content is checked; a pass returns 2, while a failed or throwing
        // check falls through to the extension table, which gives 1 for both.
        if ("gif".equals(ext)) {
            try {
                mime = FileTypeDetector.isGif(fileNode);
            } catch (IOException e) {
                LogUtil.appendRecord(Level.WARNING, "Checking for gif", null, e);
            }
            if (mime) return 2;
        } else if ("webp".equals(ext)) {
            try {
                mime = FileTypeDetector.isLittleEndianContainer(fileNode);
            } catch (IOException e) {
                LogUtil.appendRecord(Level.WARNING, "Checking for webp", null, e);
            }
            if (mime) return 2;
        }
        return typeForExtension(ext);
    }

    /**
     * @return Other known files as {@link MediaEntry}
     */
    public static MediaEntry createFile(FileNode f, Context ctx) {
        final MediaEntry entry;
        if (f.isDirectory()) {
            entry = new TypedMediaEntry(f, (byte) 16);
        } else {//By extension
            final String ext = FileTypeDetector.getExtensionWithoutDot(f.getName());
            // A name without an extension becomes a type 0 entry.
            if (ext == null) {
                entry = new TypedMediaEntry(f, (byte) 0);
            } else {
                // A registered factory wins over the type table; any exception it throws becomes a
                // RuntimeException.
                final Decoder factory = factoryByExtension.get(ext);
                if (factory == null) {
                    final Byte type = typeByExtension.get(ext);
                    if (type == null) {
                        entry = new TypedMediaEntry(f, (byte) 0);
                    } else {
                        entry = new TypedMediaEntry(f, type);
                    }
                } else {
                    try {
                        entry = factory.createDecoder(f);
                    } catch (Exception e) {
                        throw new RuntimeException("Failed to create MetaFile");
                    }
                }
            }
        }
        return entry;
    }

    public static BaseExtractor createMetaFile(Context ctx, FileNode f, String ext) {
        final BaseExtractor rf;
        final Decoder factory = factoryByExtension.get(ext);
        // Unregistered extensions give null instead of a default object.
        if (factory == null) {
            rf = null;
        } else {
            try {
                rf = factory.createDecoder(f);
            } catch (Exception e) {
                throw new RuntimeException("Failed to create MetaFile", e);
            }
        }
        return rf;
    }

    /**
     * @param name
     * @return true if defined meta-processed variant should be used for specified file.
     */
    public static boolean isMetaExtension(String name) {
        final String ext = FileTypeDetector.getExtensionWithoutDot(name);
        // True only when the registered factory is a ProcessorBase; unknown extensions give false.
        return factoryByExtension.get(ext) instanceof ProcessorBase;
    }

    /**
     * @param type will be boxed to Byte
     * @param list dot separated extensions
     */
    public static void registerType(byte type, String list) {
        // split takes a regex, so the dot is escaped; trailing empty strings are dropped, so
        // "heic.avif." yields just two entries.
        for (String ext : list.split("\\.")) {
            typeByExtension.put(ext, type);
        }
    }

    /**
     * @param list dot separated extensions
     * @param factory
     */
    public static void registerFactory(String list, Decoder factory) {
        for (String _val : list.split("\\.")) {
            factoryByExtension.put(_val, factory);
        }
    }
}
