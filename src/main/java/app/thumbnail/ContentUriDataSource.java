package app.thumbnail;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import com.lanmebex.nexususb.FileSystemManager;
import com.lanmebex.nexususb.NexusUsbApplication;

import storage.file.FileNode;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.channels.FileChannel;

import z0.b0_2;
import z0.c0_2;
import z0.r_2;
import z0.s_2;
import z0.u_2;
import z0.y_2;

/**
 * Serves file:// URIs through a file data source and content:// URIs
 * through the app's file system.
 */
public final class ContentUriDataSource extends z0.c_2 implements b0_2 {

        public final Context context;
        public FileChannelDataSource channelSource;
        public Uri uri;
        public s_2 fileSource;
        /**
         * The source that served the last j() call; v() and close() forward to it.
         */
        public z0.c_2 delegate;

        public ContentUriDataSource(Context context) {
            super(false);
            this.context = context;
        }

        @Override
        public final long j(z0.k_2 dataSpec) throws FileNotFoundException, z0.i_2 {
            uri = dataSpec.a;
            long position = dataSpec.f;
            y(dataSpec);
            String scheme = uri.getScheme();
            String path = uri.getPath();

            if(ContentResolver.SCHEME_FILE.equals(scheme)){
                // Built once per instance and reused on later opens.
                if(fileSource == null) (fileSource = new s_2()).n(this);
                // Redirect to file data source
                return (delegate = fileSource).j(dataSpec);
            }
            else if(ContentResolver.SCHEME_CONTENT.equals(scheme)){
                FileSystemManager fsm =
                        ((NexusUsbApplication) this.context.getApplicationContext()).getFileSystemManager();
                FileNode node = fsm.resolveFile(path.substring(1));

                if(channelSource == null) (channelSource = new FileChannelDataSource()).n(this);
                FileChannelDataSource d = channelSource;
                delegate = d;
                FileChannel channel = node.openChannel2();
                d.y(dataSpec);
                d.setChannel(channel);
                long bytesRemaining;
                try {
                    d.channel.position(position);
                    bytesRemaining = dataSpec.g;
                    // -1 means read to the end: size 10000 at position 4000 leaves 6000.
                    if (bytesRemaining == -1L) {
                        bytesRemaining = d.channel.size() - position;
                    }
                    d.bytesRemaining = bytesRemaining;
                } catch (IOException e) {
                    throw new r_2(e, 2000);
                }
                // A position past the end gives a negative count, which is rejected.
                if (bytesRemaining < 0) {
                    throw new r_2(null, null, 2008);
                }
                d.z(dataSpec);
                return d.bytesRemaining;
            }
            // Any other scheme, including none, is rejected.
            throw new z0.i_2(2005);
        }

        @Override
        public final int v(byte[] buffer, int offset, int readLength)
                throws EOFException, InterruptedIOException, z0.a_2, c0_2, z0.d_2, r_2, u_2, y_2 {
            return delegate.v(buffer, offset, readLength);
        }

        @Override
        public final Uri e() {
            return uri;
        }

        @Override
        public final void close() throws IOException {
            z0.h_2 delegate = this.delegate;
            if(delegate != null) delegate.close();
        }

        @Override
        public final void l(z0.k_2 dataSpec, boolean transferInitializing, int bytesTransferred) {
            w(bytesTransferred);
        }
    }
