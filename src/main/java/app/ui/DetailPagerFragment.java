/*
 * Drives the full-screen media pager: it builds a page holder for each view type, resolves where a
 * page's image data is read from, and runs an optional timed slide show. The slide show is the
 * runnable slideShowTask posted on the host fragment's view. setSlideShowRunning starts it from
 * preferences, advanceSlideShow moves one page and reposts it, and setImmersiveMode stops it. The
 * slideShowRunning flag is the shared state between them: a post that fires after the flag is
 * cleared does nothing.
 */
package app.ui;

import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.lorsalor.widget.ScalingBitmapView;
import com.lanmebex.nexususb.importer.R;

import app.batch.ResultCache;
import image.decode.PersistentCacheEntry;
import app.media.image.DecodeParams;
import app.media.image.ParamsUnion;
import app.media.metadata.BaseExtractor;
import app.media.metadata.ExifReader;
import app.media.metadata.MediaMetaFile;
import app.media.metadata.MetadataReader;
import app.media.metadata.RawReaderFactory;
import media.metadata.AbstractImageInfo;
import media.metadata.ImageInfo;
import media.metadata.ImageInfoWrapper;
import photo.PhotoDetailHost;
import raw.RawFormats;
import storage.file.DataSource;
import app.thumbnail.BitmapSourceFactory;

public final class DetailPagerFragment extends SystemUiAwareFragment implements PhotoDetailHost {
    /**
     * The runnable that is posted on, and removed from, the host fragment's root view to step the
     * slide show.
     */
    public final androidx.activity.k_2 slideShowTask = new androidx.activity.k_2(19, this);
    public boolean slideShowRunning;
    public boolean slideShowLoop;
    /**
     * Milliseconds between slides, set from preferences each time the slide show starts.
     */
    public long slideShowDelay;
    /**
     * Built lazily by the first video holder and then reused by all later ones.
     */
    public com.google.android.exoplayer2.source.ProgressiveMediaSource.Factory mediaLoader;

    public DetailPagerFragment(final MediaDetailFragment host) {
        super(host);
    }

    /**
     * Moves the pager by itemSkip pages, for example from page 3 with -1 to page 2, but does
     * nothing while the current page's bitmap view reports that it is scaling.
     */
    public final void skipBy(final int itemSkip) {
        final ClickableItemHolder stateView = this.currentPage;
        if (stateView instanceof ScalingBitmapViewHolder) {
            final ScalingBitmapViewHolder scalingViewHolder = (ScalingBitmapViewHolder) stateView;
            final ScalingBitmapView scalingBitmapView = (ScalingBitmapView) scalingViewHolder.bitmapView;
            if (scalingBitmapView.scaling) {
                return;
            }
        }
        final MediaDetailFragment mediaDetailFragment = (MediaDetailFragment) host;
        final ViewPager2 pager = mediaDetailFragment.pager;
        int newPosition = pager.getCurrentItem() + itemSkip;
        pager.setCurrentItem(newPosition);
    }

    @Override
    public final BaseClickableHolder createViewHolder(@NonNull final RecyclerView parent, final int viewType) {
        ClickableItemHolder itemHolder;
        // View types come from getViewType: 0 is a GIF or WebP file, other numbers are whatever
        // the entry reports; types 1 and 0 share the photo layout, and 2 is video.
        switch (viewType) {
            case 1: {
                final View rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_photo_detail, parent, false);
                final ScalingBitmapViewHolder scalingViewHolder = new ScalingBitmapViewHolder(rootView, this, createController(rootView));
                itemHolder = scalingViewHolder;
                final MediaDetailFragment mediaDetailFragment = (MediaDetailFragment) this.host;
                // Only in grid layout does the holder get the host as its scaling state and become
                // its own view's double-tap listener.
                if (mediaDetailFragment.useGridLayout()) {
                    final ScalingBitmapView scalingBitmapView = (ScalingBitmapView) itemHolder.bitmapView;
                    scalingViewHolder.scalingState = mediaDetailFragment;
                    scalingBitmapView.setDoubleTapListener(scalingViewHolder);
                }
                break;
            }
            case 0: {
                final View rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_photo_detail, parent, false);
                itemHolder = new ImageThumbnailFragment(rootView, this, createController(rootView));
                break;
            }
            case 2: {
                // The shared source factory enables constant-bitrate seeking, which lets the
                // extractor seek in files that have no seek index by assuming a constant bitrate.
                if (mediaLoader == null) {
                    final player.DataSourceFactory contextWrapper = new player.DataSourceFactory(host.getContext());
                    final com.google.android.exoplayer2.extractor.DefaultExtractorsFactory state = new com.google.android.exoplayer2.extractor.DefaultExtractorsFactory();
                    state.setConstantBitrateSeekingEnabled(true);
                    mediaLoader = new com.google.android.exoplayer2.source.ProgressiveMediaSource.Factory(contextWrapper, state);
                }
                final View rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_video_detail, parent, false);
                itemHolder = new VideoPlayerView(rootView, this, createController(rootView));
                break;
            }
            // An unknown type still gets a basic holder so the list can bind it; the type is
            // reported to Crashlytics instead of being thrown.
            default: {
                final View rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_basic_media_detail, parent, false);
                itemHolder = new ClickableItemHolder(rootView, this, menuHelper);
                com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(new IllegalArgumentException("Unknown view type: " + viewType));
                break;
            }
        }
        // Every holder, whatever its type, reports item events to the host fragment.
        itemHolder.setItemListener(host);
        return itemHolder;
    }

    /**
     * Only true loads the settings and schedules a step; false just clears the flag, and a step
     * already pending will fire but do nothing.
     */
    public final void setSlideShowRunning(final boolean run) {
        this.slideShowRunning = run;
        if (run) {
            final Fragment fragment = host;
            final SharedPreferences preferences = androidx.preference.PreferenceManager.getDefaultSharedPreferences(fragment.getContext());
            // The delay setting is a string of seconds: "3" gives 3000 ms; a missing value gives
            // 5000 ms, and text that is not a whole number keeps the 5000 ms default.
            final String delayText = preferences.getString("slideShowDelay", "5");
            this.slideShowLoop = preferences.getBoolean("slideShowLoop", false);
            long delay = 5 * 1000;
            try {
                delay = 1000 * Long.parseLong(delayText);
            } catch (final NumberFormatException ex) {
                //Just use default
            }
            this.slideShowDelay = delay;
            final View root = fragment.getView();
            if (root != null) {
                // Removing before posting keeps repeated starts from stacking several pending
                // steps on the view.
                root.removeCallbacks(slideShowTask);
            }
            if (root != null) {
                root.postDelayed(slideShowTask, slideShowDelay);
            }
        }
    }

    /**
     * Stops the slide show whatever the argument: it clears the host's flag and this pager's flag,
     * lets the screen sleep again and drops the pending step. Only true also sets the stable,
     * hide-navigation and fullscreen layout flags on the decor view.
     */
    @Override
    public final void setImmersiveMode(final boolean immersive) {
        final Fragment fragment = host;
        final MediaDetailFragment mediaDetailFragment = (MediaDetailFragment) host;
        final DetailPagerFragment detailAdapter = mediaDetailFragment.imageLoader;
        mediaDetailFragment.slideShowActive = false;
        detailAdapter.setSlideShowRunning(false);
        final Window window = mediaDetailFragment.getActivity().getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (immersive) {
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        final View root = fragment.getView();
        if (root != null) {
            root.removeCallbacks(slideShowTask);
        }
    }

    /**
     * Runs on each fired step while the flag is set: it moves one page on and reposts itself after
     * slideShowDelay. With 10 pages and page 9 showing, the next position 10 equals the count, so
     * it wraps to page 0 when looping, or else stops through setImmersiveMode(true) and returns
     * without reposting.
     */
    public final void advanceSlideShow() {
        if (this.slideShowRunning) {
            final MediaDetailFragment mediaDetailFragment = (MediaDetailFragment) host;
            final ViewPager2 viewPager2 = mediaDetailFragment.pager;
            int position = viewPager2.getCurrentItem();
            // A negative current item skips the move but still schedules the next step.
            if (position >= 0) {
                position++;
                if (position == viewPager2.getAdapter().getItemCount()) {
                    if (slideShowLoop) {
                        viewPager2.setCurrentItem(0);
                    } else {
                        setImmersiveMode(true);
                        return;
                    }
                } else {
                    viewPager2.setCurrentItem(position);
                }
            }
            final Fragment fragment = host;
            final View root = fragment.getView();
            if (root != null) {
                root.removeCallbacks(slideShowTask);
            }
            if (root != null) {
                root.postDelayed(slideShowTask, slideShowDelay);
            }
        }
    }

    /**
     * Chooses how a page's image is read. Raw files use the reader's rotated info and its data
     * source, giving null when there is no source. Metadata readers wrap their EXIF directory in a
     * persistent cache entry only when writable. Other entries give their current result. Whatever
     * was chosen, a media file whose extractor (null counted as ImageInfo.EMPTY) is a bitmap
     * source factory yields null.
     */
    @Nullable
    @Override
    public final ImageInfoWrapper resolveSource(@NonNull final BaseExtractor mediaEntry, final boolean writable) {
        final ImageInfoWrapper source;
        if (RawFormats.isRaw(mediaEntry)) {
            // A raw entry is taken to be an ExifReader; the cast fails for any other type.
            final ExifReader exifReader = (ExifReader) mediaEntry;
            final RawReaderFactory dir = exifReader.rotatedInfo;
            final DataSource dataSource = exifReader.findSource(dir);
            source = dataSource == null ? null : new ImageInfoWrapper(dir, dataSource);
        } else if (mediaEntry instanceof MetadataReader) {
            if (writable) {
                final MetadataReader metadataReader = (MetadataReader) mediaEntry;
                final AbstractImageInfo directory = metadataReader.exifDirectory;
                final DataSource dataSource = metadataReader.findSource(directory);
                final ResultCache viewModel = getViewModel();
                // Falls back to getResult when there is no data source, or when getViewModel
                // returned null.
                source = dataSource != null && viewModel != null ? new ImageInfoWrapper(directory, new PersistentCacheEntry(metadataReader, dataSource, viewModel)) :
                        mediaEntry.getResult();
            } else {
                source = mediaEntry.getResult();
            }
        } else {
            source = mediaEntry.currentResult();
        }
        if (mediaEntry instanceof MediaMetaFile) {
            final ImageInfo imageInfo = mediaEntry.extractor;
            if ((imageInfo == null ? ImageInfo.EMPTY : imageInfo) instanceof BitmapSourceFactory) {
                return null;
            }
        }
        return source;
    }

    /**
     * In grid layout each page gets its own params over its bitmap view and the shared format;
     * otherwise every page shares menuHelper itself.
     */
    public final DecodeParams createController(final View rootView) {
        final boolean hasCanvas = ((MediaDetailFragment) host).useGridLayout();
        return hasCanvas ?
                new ParamsUnion(rootView.findViewById(R.id.bitmap_view), menuHelper.format) : menuHelper;
    }
}
