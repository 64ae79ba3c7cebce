/*
 * Wraps a document tree uri and its storage volume as a PathInfo, reading the tree's document id
 * once at construction and reporting it as the path. Equality and hashing use only the uri, so two
 * instances for the same tree match whatever volume they carry. The name comes from the volume,
 * and the state is always reported as mounted.
 */
package app.ui;

import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lorsalor.android.fs.LorsalorStorageVolume;

import storage.file.PathInfo;

/**
 * Represents the root of a document tree, identified by its tree uri
 */
public final class DocumentTreeFile implements PathInfo {

    public final String documentId;
    public final LorsalorStorageVolume volume;
    public final Uri uri;

    public DocumentTreeFile(@NonNull Uri uri, LorsalorStorageVolume volume) {
        this.volume = volume;
        this.uri = uri;
        documentId = DocumentsContract.getTreeDocumentId(uri);
    }

    @Override
    public final boolean equals(@Nullable Object obj) {
        if(obj instanceof DocumentTreeFile) {
            return uri.equals(((DocumentTreeFile) obj).uri);
        }
        return super.equals(obj);
    }

    @Override
    public final int hashCode() {
        return uri.hashCode();
    }

    @Override
    public final String getName() {
        return volume.getName();
    }

    @Override
    public final String getState() {
        return Environment.MEDIA_MOUNTED;
    }

    @Override
    public final String getPath() {
        return documentId;
    }
}
