package com.lorsalor.nmi.provider;

import static org.junit.Assert.*;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import androidx.test.core.app.ApplicationProvider;

import com.lanmebex.nexususb.importer.NexusUsbImporterApplication;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.InputStream;

import app.storage.docs.ShadowProxyStorageManager;
import tcplugin.SvcFixture;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowProxyStorageManager.class)
public class DocumentsProviderTest {
    static final String AUTHORITY = "com.lanmebex.nexususb.importer.documents";
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void queriesAndOpensADocument() throws Exception {
        NexusUsbImporterApplication app = ApplicationProvider.getApplicationContext();
        SvcFixture.mountFat32(app, tmp.newFolder());
        Robolectric.setupContentProvider(ImporterDocumentsProvider.class, AUTHORITY);
        ContentResolver resolver = app.getContentResolver();
        String rootId;
        try (Cursor roots = resolver.query(DocumentsContract.buildRootsUri(AUTHORITY), null, null, null, null)) {
            assertTrue(roots.moveToFirst());
            rootId = roots.getString(roots.getColumnIndex(DocumentsContract.Root.COLUMN_DOCUMENT_ID));
        }
        String docId = null;
        try (Cursor children = resolver.query(DocumentsContract.buildChildDocumentsUri(AUTHORITY, rootId), null, null, null, null)) {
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
}
