/*
 * Opens a media URI for ExoPlayer according to its scheme. File URIs go to a FileDataSource that
 * is created on first use. Content URIs are resolved through the application's FileSystemManager
 * and read through a reusable FileChannelDataSource. Any other scheme fails. open() picks the
 * delegate, and read() and close() forward to whichever delegate the last open() chose. This
 * source registers itself as transfer listener on both delegates, so their byte counts are
 * reported again through its own bytesTransferred().
 */
package app.thumbnail;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import com.lanmebex.nexususb.FileSystemManager;
import com.lanmebex.nexususb.NexusUsbApplication;

import storage.file.FileNode;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.channels.FileChannel;

import com.google.android.exoplayer2.upstream.BaseDataSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSourceException;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.FileDataSource;
import com.google.android.exoplayer2.upstream.FileDataSource.FileDataSourceException;
import com.google.android.exoplayer2.upstream.TransferListener;

/**
 * Serves file:// URIs through a file data source and content:// URIs
 * through the app's file system.
 */
public final class ContentUriDataSource extends BaseDataSource implements TransferListener {

        public final Context context;
        public FileChannelDataSource channelSource;
        public Uri uri;
        public FileDataSource fileSource;
        /**
         * Delegate chosen by the most recent open(); it is null until the first open, so close()
         * before then does nothing.
         */
        public BaseDataSource delegate;

        public ContentUriDataSource(Context context) {
            super(false);
            this.context = context;
        }

        @Override
        public final long open(DataSpec dataSpec) throws IOException {
            uri = dataSpec.uri;
            long position = dataSpec.position;
            transferInitializing(dataSpec);
            String scheme = uri.getScheme();
            String path = uri.getPath();

            if(ContentResolver.SCHEME_FILE.equals(scheme)){
                // Created once and reused; registering this source as listener lets
                // onBytesTransferred relay the delegate's progress.
                if(fileSource == null) (fileSource = new FileDataSource()).addTransferListener(this);
                // Redirect to file data source
                return (delegate = fileSource).open(dataSpec);
            }
            else if(ContentResolver.SCHEME_CONTENT.equals(scheme)){
                FileSystemManager fsm =
                        ((NexusUsbApplication) this.context.getApplicationContext()).getFileSystemManager();
                // The URI path minus its first character is what the file system manager resolves,
                // e.g. path /a/b.mp4 becomes a/b.mp4.
                FileNode node = fsm.resolveFile(path.substring(1));

                if(channelSource == null) (channelSource = new FileChannelDataSource()).addTransferListener(this);
                FileChannelDataSource d = channelSource;
                delegate = d;
                // A fresh channel is opened on each open() and handed to the shared delegate,
                // whose setChannel also allocates a new, empty read buffer.
                FileChannel channel = node.openReadChannel();
                d.setChannel(channel);
                long bytesRemaining;
                try {
                    // The channel is positioned here because FileChannelDataSource.open() only
                    // reports the transfer and returns bytesRemaining.
                    d.channel.position(position);
                    bytesRemaining = dataSpec.length;
                    // A length of -1 means read to the end: for a 10000-byte file opened at
                    // position 4000, bytesRemaining becomes 6000.
                    if (bytesRemaining == -1L) {
                        bytesRemaining = d.channel.size() - position;
                    }
                    d.bytesRemaining = bytesRemaining;
                } catch (IOException e) {
                    throw new FileDataSourceException(e, 2000);
                }
                // A position past the end gives a negative remainder, e.g. position 12000 in a
                // 10000-byte file yields -2000, which is rejected here.
                if (bytesRemaining < 0) {
                    throw new FileDataSourceException(null, null, 2008);
                }
                return d.open(dataSpec);
            }
            // Reached only when the scheme is neither file nor content.
            throw new DataSourceException(2005);
        }

        @Override
        public final int read(byte[] buffer, int offset, int readLength) throws IOException {
            // open() must have succeeded first, since delegate is null before then.
            return delegate.read(buffer, offset, readLength);
        }

        @Override
        public final Uri getUri() {
            return uri;
        }

        @Override
        public final void close() throws IOException {
            DataSource delegate = this.delegate;
            if(delegate != null) delegate.close();
        }

        @Override
        public final void onBytesTransferred(DataSource source, DataSpec dataSpec, boolean isNetwork, int bytesTransferred) {
            // Relays byte counts from either delegate, so listeners of this source see the same
            // progress.
            bytesTransferred(bytesTransferred);
        }

        @Override
        public final void onTransferInitializing(DataSource source, DataSpec dataSpec, boolean isNetwork) {
        }

        @Override
        public final void onTransferStart(DataSource source, DataSpec dataSpec, boolean isNetwork) {
        }

        @Override
        public final void onTransferEnd(DataSource source, DataSpec dataSpec, boolean isNetwork) {
        }
    }
