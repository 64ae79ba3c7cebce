package player;

import android.content.Context;

import com.google.android.exoplayer2.upstream.DataSource;

import app.thumbnail.ContentUriDataSource;

/**
 * Gives ExoPlayer the app's data source: file:// URIs are read as files, content:// URIs through
 * the mounted volumes.
 */
public final class DataSourceFactory implements DataSource.Factory {

    public final Context context;

    public DataSourceFactory(Context context) {
        this.context = context;
    }

    @Override
    public DataSource createDataSource() {
        return new ContentUriDataSource(context);
    }
}
