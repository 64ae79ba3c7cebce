/*
 * Checks under Robolectric three content URIs through which a file reaches other apps. The
 * importer's files provider is addressed by FileSystemManager's path string, the mirror provider
 * by the volume size in hex plus the node path, and FileProvider serves a file in phone storage.
 * Each test mounts a FAT32 image holding HELLO.TXT ("hello"), or writes a phone file, then
 * registers the provider. It then reads the name, size, type or bytes back through the content
 * resolver.
 */
package com.lorsalor.nmi.provider;

import static org.junit.Assert.*;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.lanmebex.nexususb.FileSystemManager;
import com.lanmebex.nexususb.importer.MirrorFileProvider;
import com.lanmebex.nexususb.importer.NexusUsbImporterApplication;
import com.lorsalor.fs.IFileSystem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.InputStream;

import app.storage.docs.ShadowProxyStorageManager;
import tcplugin.SvcFixture;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowProxyStorageManager.class)
public class ContentProviderTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void queriesAndOpensAFileByPath() throws Exception {
        NexusUsbImporterApplication app = (NexusUsbImporterApplication) RuntimeEnvironment.getApplication();
        // The mounted root holds HELLO.TXT with the five bytes "hello", which the size and content
        // checks below expect.
        IFileSystem fs = SvcFixture.mountFat32(app, tmp.newFolder());
        Robolectric.buildContentProvider(ImporterContentProvider.class).create();
        ContentResolver resolver = app.getContentResolver();
        // The path after the authority is FileSystemManager's string for the node, so the provider
        // has to map it back to that node.
        Uri file = Uri.parse("content://com.lanmebex.nexususb.importer.files/"
                + FileSystemManager.getUriString(fs.getRoot().getChild("HELLO.TXT")));
        try (Cursor cursor = resolver.query(file, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("HELLO.TXT", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            // 5 is the byte length of "hello".
            assertEquals(5, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
        }
        try (InputStream in = resolver.openInputStream(file)) {
            assertEquals("hello", new String(in.readAllBytes(), "UTF-8"));
        }
    }

    /** The URI that the browse screen builds when a file has no document URI (openMirroredFile). */
    @Test
    public void mirrorUriReadsTheFile() throws Exception {
        NexusUsbImporterApplication app = (NexusUsbImporterApplication) RuntimeEnvironment.getApplication();
        IFileSystem fs = SvcFixture.mountFat32(app, tmp.newFolder());
        Robolectric.buildContentProvider(MirrorFileProvider.class).create();
        // The path begins with the volume size in hex, followed directly by the node's path; a
        // size of 67108864 bytes gives the prefix "4000000".
        Uri mirror = new Uri.Builder().scheme("content").authority("com.lorsalor.ume.mirror")
                .encodedPath(Long.toHexString(fs.getSize()) + fs.getRoot().getChild("HELLO.TXT").getPath()).build();
        // The type comes from the .TXT name, so the provider answers getType without the file
        // being opened.
        assertEquals("text/plain", app.getContentResolver().getType(mirror));
        try (InputStream in = app.getContentResolver().openInputStream(mirror)) {
            assertEquals("hello", new String(in.readAllBytes(), "UTF-8"));
        }
    }

    /** A phone-storage file is handed to other apps through the FileProvider (getUriForNode, as open and share do). */
    @Test
    public void phoneFileGetsAFileProviderUri() throws Exception {
        NexusUsbImporterApplication app = (NexusUsbImporterApplication) RuntimeEnvironment.getApplication();
        // Robolectric registers "emulated/0" as external storage, which gives the FileProvider a
        // directory in which to find the file.
        java.io.File phone = org.robolectric.shadows.ShadowEnvironment.addExternalDir("emulated/0");
        java.io.File photo = new java.io.File(phone, "DCIM/a.txt");
        photo.getParentFile().mkdirs();
        java.nio.file.Files.write(photo.toPath(), "on the phone".getBytes("UTF-8"));
        Robolectric.buildContentProvider(androidx.core.content.FileProvider.class).create();
        Uri uri = app.getUriForNode(new storage.file.LocalFileHandle(photo), false);
        // The FileProvider authority shows that a phone file is served by it rather than by the
        // mirror or documents provider.
        assertEquals("com.lorsalor.ume.fileprovider", uri.getAuthority());
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            assertEquals("on the phone", new String(in.readAllBytes(), "UTF-8"));
        }
    }
}
