/*
 * Captures a thumbnail by rendering the player into a transparent TextureView added to the current
 * activity's content view. prepare() builds the player and attaches the view, and setTargetSize
 * lays the view out at the chosen size. 100 ms after the first rendered frame, the view's bitmap
 * is taken and the load is completed; release() removes the view.
 */
package app.thumbnail;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.TextureView;
import android.view.ViewGroup;

import com.lorsalor.explorer.UsbExplorerActivity;

import app.util2.AppUtils;

import storage.file.FileNode;

public final class TextureViewLoader extends ThumbnailLoader {

    public TextureView textureView;

    public TextureViewLoader(FileNode source, Context context) {
        super(source, context, new Handler(Looper.getMainLooper()));
    }

    @Override
    public final void release() {
        player.release();
        if(textureView != null) {
            AppUtils.removeFromParent(textureView);
        }
    }

    @Override
    public final boolean prepare() {
        super.prepare();

        TextureView textureView = null;
        UsbExplorerActivity activity = (UsbExplorerActivity) AppUtils.activity;
        if(activity != null){
            textureView = new TextureView(activity);
            ((ViewGroup) activity.findViewById(android.R.id.content))
                    .addView(textureView);
            // Keep the view invisible
            textureView.setAlpha(0);
        }
        this.textureView = textureView;
        // With no activity there is nowhere to render, so the load completes with a null bitmap
        // and run() stops.
        if(textureView == null) {
            complete();
            return false;
        }
        // The player renders into the view's SurfaceTexture once it is available.
        player.setVideoTextureView(textureView);
        return true;
    }

    @Override
    public final void setTargetSize(int width, int height) {
        ViewGroup.MarginLayoutParams layoutParams =
                (ViewGroup.MarginLayoutParams) textureView.getLayoutParams();
        layoutParams.width = width;
        layoutParams.height = height;
        textureView.setLayoutParams(layoutParams);
        // Sets the view's bounds right away rather than waiting for the next layout pass.
        textureView.layout(0, 0, width, height);
    }

    @Override
    public final void onRenderedFirstFrame() {
        // The delay lets the view show the frame before getBitmap() copies it.
        textureView.postDelayed(() -> {
            bitmap = textureView.getBitmap();
            complete();
        }, 100L);
    }
}
