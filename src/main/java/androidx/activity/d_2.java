/*
 * A Runnable whose run method picks an action by the int c given at construction and casts the
 * stored object X to the type that action needs. Codes 5, 18, 19, 20 and 21 each have their own
 * branch. Any other code treats X as a RegionImageDecoder and releases it. The caller must pair
 * each code with a target of the matching type, or the cast in run throws ClassCastException.
 */
package androidx.activity;

import android.view.TextureView;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import app.thumbnail.TextureViewLoader;
import app.ui.FileLabel;
import app.ui.PlaylistDialogFragment;
import app.util2.AppUtils;

import com.lorsalor.explorer.SnackActionProgress;
import com.lorsalor.widget.SnackContainer;
import com.lanmebex.nexususb.importer.R;

import storage.file.FileNode;

import ui.photo.RegionImageDecoder;

import java.util.ArrayList;
import java.util.Iterator;

public final class d_2 implements Runnable {
    public final int c;
    public final Object X;

    public d_2(int type, Object target) {
        this.c = type;
        this.X = target;
    }

    @Override
    public final void run() {
        switch (this.c) {
            case 5:
                View view = (View) this.X;
                ((InputMethodManager) view.getContext().getSystemService("input_method")).showSoftInput(view, 0);
                return;
            case 18:
                TextureViewLoader textureViewLoader = (TextureViewLoader) this.X;
                TextureView textureView = textureViewLoader.textureView;
                // With no texture view the loader still completes, with a null bitmap, so
                // complete() is reached on both paths.
                if (textureView == null) {
                    textureViewLoader.bitmap = null;
                    textureViewLoader.complete();
                    return;
                }
                textureViewLoader.bitmap = textureView.getBitmap();
                textureViewLoader.complete();
                return;
            case 19:
                AppUtils.removeFromParent((TextureView) this.X);
                return;
            case 20:
                PlaylistDialogFragment playlistDialogFragment = (PlaylistDialogFragment) this.X;
                ArrayList playlists = playlistDialogFragment.playlistLoader.getItemsCopy();
                // The capacity covers one label for each playlist plus the trailing new-playlist
                // entry.
                ArrayList labels = new ArrayList(playlists.size() + 1);
                Iterator it = playlists.iterator();
                while (it.hasNext()) {
                    labels.add(new FileLabel((FileNode) it.next()));
                }
                // The new-playlist label always goes after every playlist label; the adapter is
                // then cleared and refilled as a whole, not merged.
                labels.add(playlistDialogFragment.getString(R.string.newPlayList));
                playlistDialogFragment.playlistAdapter.clear();
                playlistDialogFragment.playlistAdapter.addAll(labels);
                playlistDialogFragment.playlistAdapter.notifyDataSetChanged();
                return;
            case 21:
                SnackActionProgress snackActionProgress = (SnackActionProgress) this.X;
                int state = SnackActionProgress.STATE_NONE;
                SnackContainer.dismissSnack(snackActionProgress);
                return;
            // Any code without its own case lands here.
            default:
                ((RegionImageDecoder) this.X).release();
                return;
        }
    }
}
