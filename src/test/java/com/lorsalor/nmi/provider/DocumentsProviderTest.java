/*
 * Exercises the importer's DocumentsProvider through the content resolver and DocumentsContract
 * against a FAT32 image mounted with SvcFixture. The tests list roots and children, open
 * documents, and create, write, move and delete them. They also check that a name with a slash is
 * refused, that the roots change on unmount, and that a photo's EXIF thumbnail is served. Each
 * test mounts before creating the provider; document ids come either from provider cursors or from
 * FileSystemManager.getUriString of a node, and results are checked on the volume's nodes as well
 * as through the resolver.
 */
package com.lorsalor.nmi.provider;

import static org.junit.Assert.*;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import org.robolectric.RuntimeEnvironment;

import com.lanmebex.nexususb.FileSystemManager;
import com.lanmebex.nexususb.importer.NexusUsbImporterApplication;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.io.OutputStream;

import app.storage.docs.ProxyFileDescriptors;
import app.storage.docs.ShadowProxyStorageManager;
import com.lorsalor.fs.IFileSystem;
import storage.file.FileNode;
import tcplugin.SvcFixture;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowProxyStorageManager.class)
public class DocumentsProviderTest {
    /**
     * Every URI is built with this authority, so it has to match the one the provider registers.
     */
    static final String AUTHORITY = "com.lanmebex.nexususb.importer.documents";
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void queriesAndOpensADocument() throws Exception {
        NexusUsbImporterApplication app = (NexusUsbImporterApplication) RuntimeEnvironment.getApplication();
        SvcFixture.mountFat32(app, tmp.newFolder());
        Robolectric.buildContentProvider(ImporterDocumentsProvider.class).create();
        ContentResolver resolver = app.getContentResolver();
        String rootId;
        // Casting null to Bundle selects the four-argument query overload.
        try (Cursor roots = resolver.query(DocumentsContract.buildRootsUri(AUTHORITY), null, (android.os.Bundle) null, null)) {
            assertTrue(roots.moveToFirst());
            // The first root's document id serves as the parent for the child listing below.
            rootId = roots.getString(roots.getColumnIndex(DocumentsContract.Root.COLUMN_DOCUMENT_ID));
        }
        // All children are scanned; if none is named HELLO.TXT, docId stays null.
        String docId = null;
        try (Cursor children = resolver.query(DocumentsContract.buildChildDocumentsUri(AUTHORITY, rootId), null, (android.os.Bundle) null, null)) {
            while (children.moveToNext()) {
                if ("HELLO.TXT".equals(children.getString(children.getColumnIndex(DocumentsContract.Document.COLUMN_DISPLAY_NAME)))) {
                    docId = children.getString(children.getColumnIndex(DocumentsContract.Document.COLUMN_DOCUMENT_ID));
                }
            }
        }
        Uri doc = DocumentsContract.buildDocumentUri(AUTHORITY, docId);
        try (InputStream in = resolver.openInputStream(doc)) {
            assertEquals("hello", new String(in.readAllBytes(), "UTF-8"));
        }
    }

    @Test
    public void createsWritesMovesAndDeletesDocuments() throws Exception {
        NexusUsbImporterApplication app = (NexusUsbImporterApplication) RuntimeEnvironment.getApplication();
        IFileSystem fs = SvcFixture.mountFat32(app, tmp.newFolder());
        Robolectric.buildContentProvider(ImporterDocumentsProvider.class).create();
        ContentResolver resolver = app.getContentResolver();
        // The root document's id is FileSystemManager's string for the root node, the same form
        // the other tests use for files.
        Uri root = DocumentsContract.buildDocumentUri(AUTHORITY, FileSystemManager.getUriString(fs.getRoot()));
        Uri doc = DocumentsContract.createDocument(resolver, root, "text/plain", "NEW.TXT");
        try (OutputStream out = resolver.openOutputStream(doc)) {
            out.write("written".getBytes("UTF-8"));
        }
        // Written bytes pass through ProxyFileDescriptors' bridge thread, and idling its looper
        // lets them reach the volume before the length is checked; 7 is the length of "written".
        org.robolectric.Shadows.shadowOf(ProxyFileDescriptors.bridgeThread.getLooper()).idle();
        assertEquals(7, fs.getRoot().getChild("NEW.TXT").getLength());
        Uri dir = DocumentsContract.createDocument(resolver, root, DocumentsContract.Document.MIME_TYPE_DIR, "SUB");
        assertTrue(fs.getRoot().getChild("SUB").isDirectory());
        // The moved document gets a new URI, and it is read through that URI because the old one
        // no longer points at the file.
        Uri moved = DocumentsContract.moveDocument(resolver, doc, root, dir);
        try (InputStream in = resolver.openInputStream(moved)) {
            assertEquals("written", new String(in.readAllBytes(), "UTF-8"));
        }
        assertFalse(fs.getRoot().getChild("NEW.TXT").exists());
        DocumentsContract.deleteDocument(resolver, moved);
        FileNode sub = fs.getRoot().getChild("SUB");
        // The deleted document is looked up in SUB, where the move put it.
        assertFalse(sub.getChild("NEW.TXT").exists());
    }

    /** An unmount reaches the provider through FileSystemManager's listeners: the roots change. */
    @Test
    public void unmountNotifiesTheRoots() throws Exception {
        NexusUsbImporterApplication app = (NexusUsbImporterApplication) RuntimeEnvironment.getApplication();
        SvcFixture.mountFat32(app, tmp.newFolder());
        Robolectric.buildContentProvider(ImporterDocumentsProvider.class).create();
        // A one-element array lets the anonymous observer set a flag that the test then reads.
        final boolean[] changed = {false};
        app.getContentResolver().registerContentObserver(DocumentsContract.buildRootsUri(AUTHORITY), false,
                new android.database.ContentObserver(null) {
                    @Override
                    public void onChange(boolean selfChange) {
                        changed[0] = true;
                    }
                });
        // Setting no file system unmounts the volume, which reaches the provider through
        // FileSystemManager's listeners.
        app.getFileSystemManager().setFileSystem(null, 0);
        // Idling the main looper runs work queued by the unmount before the flag is checked.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(changed[0]);
        try (Cursor roots = app.getContentResolver().query(DocumentsContract.buildRootsUri(AUTHORITY), null,
                (android.os.Bundle) null, null)) {
            assertEquals(0, roots.getCount());
        }
    }

    /**
     * DocumentsContract.createDocument surfaces the provider's refusal of "A/B.TXT" as
     * FileNotFoundException.
     */
    @Test(expected = java.io.FileNotFoundException.class)
    public void aNameWithASlashIsRefused() throws Exception {
        NexusUsbImporterApplication app = (NexusUsbImporterApplication) RuntimeEnvironment.getApplication();
        IFileSystem fs = SvcFixture.mountFat32(app, tmp.newFolder());
        Robolectric.buildContentProvider(ImporterDocumentsProvider.class).create();
        Uri root = DocumentsContract.buildDocumentUri(AUTHORITY, FileSystemManager.getUriString(fs.getRoot()));
        DocumentsContract.createDocument(app.getContentResolver(), root, "text/plain", "A/B.TXT");
    }

    /** A photo with an EXIF thumbnail (exiftool) gets it as the document's thumbnail. */
    @Test
    public void servesAPhotosThumbnail() throws Exception {
        NexusUsbImporterApplication app = (NexusUsbImporterApplication) RuntimeEnvironment.getApplication();
        IFileSystem fs = SvcFixture.mountFat32(app, tmp.newFolder());
        // The photo is solid blue and the embedded thumbnail solid red, so the pixel colour shows
        // which image was served.
        java.io.File photo = jpeg(tmp.newFile("photo.jpg"), 640, 480, 0x0000ff);
        java.io.File small = jpeg(tmp.newFile("small.jpg"), 64, 48, 0xff0000);
        SvcFixture.run("exiftool", "-q", "-overwrite_original", "-ThumbnailImage<=" + small.getPath(), photo.getPath());
        fat.FsFixture.write(fs.getRoot().getChild("PIC.JPG"), java.nio.file.Files.readAllBytes(photo.toPath()));
        Robolectric.buildContentProvider(ImporterDocumentsProvider.class).create();
        Uri doc = DocumentsContract.buildDocumentUri(AUTHORITY, FileSystemManager.getUriString(fs.getRoot().getChild("PIC.JPG")));
        android.os.Bundle size = new android.os.Bundle();
        // EXTRA_SIZE asks openTypedAssetFile for an image about 32×32, which a provider serves as
        // a thumbnail.
        size.putParcelable(ContentResolver.EXTRA_SIZE, new android.graphics.Point(32, 32));
        android.graphics.Bitmap thumb;
        try (InputStream in = app.getContentResolver().openTypedAssetFile(doc, "image/*", size, null).createInputStream()) {
            thumb = android.graphics.BitmapFactory.decodeStream(in);
        }
        // A width of at most 64 rules out the 640-pixel photo.
        assertTrue(thumb.getWidth() <= 64);
        // JPEG compression shifts the colours slightly, so red is checked against a threshold
        // rather than an exact value.
        assertTrue(android.graphics.Color.red(thumb.getPixel(thumb.getWidth() / 2, thumb.getHeight() / 2)) > 0xe0);
    }

    /**
     * setRGB takes the colour packed as 0xRRGGBB; ImageIO encodes the solid image as a JPEG and
     * the same file is returned.
     */
    static java.io.File jpeg(java.io.File file, int width, int height, int rgb) throws Exception {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++) for (int y = 0; y < height; y++) image.setRGB(x, y, rgb);
        javax.imageio.ImageIO.write(image, "jpg", file);
        return file;
    }
}
