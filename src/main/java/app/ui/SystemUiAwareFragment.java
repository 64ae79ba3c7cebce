/*
 * Base for the media detail pager: it keeps the controls-visible flag in step with the system bars
 * and tracks which page holder is current. On API 30 and later it listens for window insets, and
 * on earlier versions for system UI visibility changes. Both feed setControlsVisible, which
 * notifies the current page and stops a running slide show when the controls reappear. It also
 * maps entries to view types and gets the result cache from the host fragment.
 */
package app.ui;

import android.graphics.Bitmap;
import android.os.Build;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import app.batch.ResultCache;
import app.media.metadata.BaseExtractor;
import app.media.metadata.BitmapRequest;
import app.media.metadata.MediaEntry;
import app.media.metadata.MediaMetaFile;
import media.metadata.FileTypeDetector;
import media.metadata.ImageInfoWrapper;

public abstract class SystemUiAwareFragment extends TintedHolder implements androidx.core.view.OnApplyWindowInsetsListener, View.OnSystemUiVisibilityChangeListener {
    public final DisplayInfo menuHelper;
    public final Bitmap.Config bitmapConfig;
    public final IconCache fragmentState;
    public boolean controlsVisible = true;
    public ClickableItemHolder currentPage;

    public SystemUiAwareFragment(final MediaDetailFragment host) {
        super(host);
        final FragmentActivity activity = host.requireActivity();
        fragmentState = new IconCache(activity);
        menuHelper = new DisplayInfo(activity);
        bitmapConfig = BitmapRequest.defaultConfig(host.getContext());
        final View root = host.getView();
        // The listener is attached only if the host already has a view; if the host has no view
        // yet, the fragment gets no visibility callbacks.
        if (root != null) {
            if(Build.VERSION.SDK_INT >= 30) {
                androidx.core.view.ViewCompat.setOnApplyWindowInsetsListener(root, this);
            } else {
                root.setOnSystemUiVisibilityChangeListener(this);
            }
        }
    }

    @Override
    public final int getViewType(@NonNull final Object mediaFileEntry) {
        final MediaEntry entry = (MediaEntry) mediaFileEntry;
        final int type;
        if (entry instanceof MediaMetaFile) {
            final String extension = FileTypeDetector.getExtensionWithoutDot(((MediaMetaFile) entry).getName());
            // GIF and WebP files get type 0 regardless of the entry's own type; for example
            // "clip.webp" maps to 0.
            final boolean isAnimGif = "gif".equals(extension) || "webp".equals(extension);
            type = isAnimGif ? 0 : entry.getType();
        } else {
            type = entry.getType();
        }
        return type;
    }

    @Override
    @NonNull
    public final androidx.core.view.WindowInsetsCompat onApplyWindowInsets(@NonNull final View v, @NonNull final androidx.core.view.WindowInsetsCompat insets) {
        // Controls count as visible when the status bars are visible; the insets are passed on
        // unchanged.
        final boolean visible = insets.isVisible(androidx.core.view.WindowInsetsCompat.Type.statusBars());
        setControlsVisible(visible);
        return insets;
    }

    public abstract void setImmersiveMode(boolean selected);

    @Nullable
    public abstract ImageInfoWrapper resolveSource(@NonNull final BaseExtractor mediaEntry,
                                                   final boolean writable);

    @Override
    public final void onSystemUiVisibilityChange(final int visibility) {
        // Controls count as visible when the hide-navigation flag is clear.
        final boolean visible = (visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0;
        setControlsVisible(visible);
    }

    @Nullable
    public final ResultCache getViewModel() {
        final MediaDetailFragment fragment = (MediaDetailFragment) host;
        ResultCache viewModel;
        try {
            // The provider is scoped to the host fragment. If it throws IllegalStateException, the
            // error is reported to Crashlytics and null is returned, which callers must handle.
            final androidx.lifecycle.ViewModelProvider viewModelProvider = new androidx.lifecycle.ViewModelProvider(fragment);
            viewModel = viewModelProvider.get(ResultCache.class);
        } catch (IllegalStateException e) {
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);
            viewModel = null;
        }
        return viewModel;
    }

    public final void setControlsVisible(final boolean controlsVisible) {
        // Acts only on a real change, so repeated callbacks with the same state do nothing.
        if (this.controlsVisible != controlsVisible) {
            this.controlsVisible = controlsVisible;
            // Assumes this object is a DetailPagerFragment; showing the controls during a slide
            // show stops the slide show.
            if (controlsVisible && ((DetailPagerFragment) this).slideShowRunning) {
                setImmersiveMode(false);
            }
            final ClickableItemHolder currentPage = this.currentPage;
            if (currentPage != null) {
                currentPage.onSelectedChanged(this.controlsVisible);
            }
        }
    }

    /**
     * On a change, the old page gets cancelTask(false) and the new one gets cancelTask(true);
     * setting the same page again does nothing.
     */
    public final void setCurrentPage(final ClickableItemHolder currentPage) {
        if (this.currentPage != currentPage) {
            if (this.currentPage != null) {
                this.currentPage.cancelTask(false);
            }
            this.currentPage = currentPage;
            if (currentPage != null) {
                currentPage.cancelTask(true);
            }
        }
    }
}
