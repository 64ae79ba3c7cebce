package com.lorsalor.widget;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.SparseArray;

import compat.BoxHeader;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import media.metadata.ImageSize;
import media.metadata.ImageInfoWrapper;

import ui.photo.ImageViewListener;
import ui.photo.RawImageDecoder;
import ui.photo.RegionDecoderImpl;
import ui.photo.RegionImageDecoder;
import photo.Tile;

import util.tasks.ComputableTask;
import util.tasks.TaskCallback;

import app.ui.BitmapScalingSource;
import app.ui.TaskExecutor;

import java.util.HashSet;
import java.util.Iterator;

/**
 * TiledBitmapLayer implements a virtual canvas of tiles.
 * {@link BitmapView} maintains the matrix used when drawing.
 * Tile rendering is done in a background thread, draw is called on the UI thread.
 */
public final class TiledBitmapLayer extends ScaledBitmapLayer implements TaskCallback, Runnable {
    public static final double LOG2 = Math.log(2); //log is not cheap use a constant
    /** Multiplied by inverse matrix to identify pixels on image in a unit square */
    public static final float[] UNIT_VECTOR = {1, 1};
    public static final float[] UNIT_VECTOR_2 = {1, 1};
    public final BitmapFactory.Options decodeOptions;
    public volatile BoxHeader tileCache;
    public final float[] scaleVector = {1, 1};
    public final Matrix drawMatrix = new Matrix();
    public final RectF visibleRect = new RectF();
    public final RectF tileRect = new RectF();
    public final ImageViewListener source;
    public ComputableTask pendingLoad;
    public ComputableTask tileSourceTask;
    public RegionImageDecoder tileSource;
    public float scaleFactor;
    /** Scratch matrix used to invert the main view matrix on the loading thread */
    public final Matrix inverseMatrix = new Matrix();
    /** Rect is used to avoid allocations loading tiles */
    public final Rect tileBounds = new Rect();

    public TiledBitmapLayer(BitmapView view, ImageViewListener source) {
        super(view);
        this.source = source;
        final BitmapScalingSource src = (BitmapScalingSource)source;
        final ImageInfoWrapper imageSource = src.createSource();
        final ImageSize size = imageSource.getSize();
        sourceRect.set(0, 0, size.width, size.height);
        needsUpdate = true;
        decodeOptions = new BitmapFactory.Options();
        decodeOptions.inPreferQualityOverSpeed = true;
        decodeOptions.inPreferredConfig = src.owner.adapter.bitmapConfig;
    }

    public volatile boolean cancelled;

    /** Increments when {@link #matrix} has been updated */
    public volatile int matrixVersion;

    /** Increments when the tile cache has been created using a numbered matrix version */
    public volatile int cacheVersion = -1;

    /**
     * Used to cache tiles in the background thread.
     * If the matrix has not been changed since, this will be swapped with the active tileCache
     */
    public volatile BoxHeader pendingCache = null;

    @Override
    public float getRotation() {
        return ((BitmapScalingSource)source).createSource().info.getRotation();
    }

    @Override
    public void reset() {
        release();
    }

    @Override
    public void draw(Canvas canvas) {
        // Holding the matrix lock means run() cannot swap tileCache while this frame is drawn, so
        // no tile bitmap is recycled mid-draw.
        synchronized (matrix) {
            final BoxHeader tiles = tileCache;
            if (tiles != null) {
                drawMatrix.set(matrix);
                //The tile set was loaded at a lower sampling, scale up the matrix to match the matrix
                final SparseArray<Tile> set = (SparseArray<Tile>) tiles.tiles;
                final float ss = tiles.sampleSize;
                // Tiles are decoded at 1/ss of source size. Scale the canvas up by ss and place
                // each tile at its source position divided by ss. For example, a tile at x=1024
                // with ss=2 is drawn at 512, which is scaled back to 1024.
                drawMatrix.preScale(ss, ss);
                canvas.setMatrix(drawMatrix);
                for (int i = 0; i < set.size(); i++) {
                    final Tile tile = set.valueAt(i);
                    if (tile != null) {
                        float x = tile.x;
                        float y = tile.y;
                        x /= ss;
                        y /= ss;
                        canvas.drawBitmap(tile.bitmap, x, y, null);
                    } else {
                        FirebaseCrashlytics.getInstance().recordException(
                                new RuntimeException("Null Tile: " + i + ": " + set.size()));
                    }
                }
            }
        }
    }

    /**
     * Every value in the array must be a non-null Tile with a bitmap. A null would throw here.
     */
    public static void recycleTiles(SparseArray<Tile> tiles) {
        //Recycle tiles
        for (int i = tiles.size(); --i >= 0;) {
            final Tile tile = tiles.valueAt(i);
            tile.bitmap.recycle();
        }
    }

    /** Removes the task and cancels any running task */
    public void release() {
        if (pendingLoad != null) {
            // Set the flag before cancelling so a run() already past its start stops at its next
            // tile.
            cancelled = true;
            TaskExecutor.getInstance().cancelTask(pendingLoad);
        }
        if (tileSourceTask != null) {
            tileSourceTask.cancelInternal(true);
            TaskExecutor.getInstance().cancelTask(tileSourceTask);
            tileSourceTask = null;
        }
        if (tileSource != null) {
            final RegionImageDecoder s = this.tileSource;
            tileSource = null;
            // The field is cleared before the decoder is handed off. A later run() then sees null
            // and returns instead of using a decoder that is being released.
            TaskExecutor.getInstance().submitRunnable(s::release, (byte) 16);
        }
        SparseArray<Tile> recycleNow = null;
        // Clone and clear under the lock, and recycle outside it. draw() then finds tileCache null
        // and never touches a recycled bitmap.
        synchronized (matrix) {
            if (tileCache != null) {
                recycleNow = ((SparseArray<Tile>) tileCache.tiles).clone();
                ((SparseArray<Tile>) tileCache.tiles).clear();
                tileCache = null;
            }
        }
        if (recycleNow != null) {
            recycleTiles(recycleNow);
        }
        // -1 means no cache was built for any matrix version.
        cacheVersion = -1;
    }

    @Override
    public void onTaskDone(ComputableTask task) {
        tileSourceTask = null;
        try {
            final Exception e = task.exception;
            // Rethrow the task's failure so task errors and cast errors share the one logError
            // path.
            if (e != null) throw e;
            tileSource = (RegionImageDecoder) task.result;
            if (tileSource != null) {
                startTileLoad();
            }
        } catch (Exception e) {
            ((BitmapScalingSource) source).logError("Failed to create TileLoader", e);
        }
    }

    public void startTileLoad() {
        // The first call only creates the decoder asynchronously. onTaskDone calls back here once
        // it exists, and that call queues the actual load.
        if (tileSource == null) {
            if (tileSourceTask == null) {
                final ImageInfoWrapper imageSource = ((BitmapScalingSource) source).createSource();
                if (imageSource.info.getFormatCode() == 2) {
                    tileSource = new RawImageDecoder(imageSource);
                } else {
                    tileSource = new RegionDecoderImpl(imageSource);
                }
                tileSourceTask =
                        TaskExecutor.getInstance().submitCallable(tileSource,
                                (byte) 16, this);
            }
        } else {
            //When called, it is necessary to bump the matrix count and cancel any pending tasks
            if (pendingLoad != null) {
                // Only the newest matrix is worth loading, so any queued or running load is
                // cancelled first.
                cancelled = true;
                TaskExecutor.getInstance().cancelTask(pendingLoad);
            }
            pendingLoad = TaskExecutor.getInstance().submitRunnable(this,
                    (byte) 16);
        }
    }

    public void updateMatrix(Matrix matrix) {
        synchronized (this.matrix) {
            this.matrix.set(matrix);
            // scaleFactor is applied on the source side. Bumping the version lets run() tag the
            // cache it builds with the matrix it used.
            this.matrix.preScale(scaleFactor, scaleFactor);
            matrixVersion++;
        }
        startTileLoad();
    }

    @Override
    public synchronized void run() {
        cancelled = false;
        // Determine if the tile boxes can be used and at what sample size
        // If the currently active box can be used, use the box
        // Recycle any bitmaps and reuse the tile box to load tiles in the sample size
        //  Sample size is determined for the MIP map to use.
        //   The error factor should allow about 10% to downsize
        int _matrixVersion;
        final Matrix matrix = this.matrix;
        //Multiple threads are going to pull this from the queue, copy the most recent matrix
        synchronized (matrix) {
            // Invert and read the version in one locked step so the tiles built match the version
            // recorded in cacheVersion.
            matrix.invert(inverseMatrix);
            _matrixVersion = this.matrixVersion;
        }
        final Matrix inverseMatrix = this.inverseMatrix;
        inverseMatrix.mapRect(tileRect, visibleRect);
        // Maps a unit screen vector into source space. sx is the number of source pixels per
        // screen pixel horizontally.
        inverseMatrix.mapVectors(scaleVector, UNIT_VECTOR);
        final float sx = scaleVector[0];
        //Should this take max of sy?
        final double a = Math.log(sx);
        double b = a / LOG2;
        final RegionImageDecoder tileSource = this.tileSource;
        if (tileSource == null) return; //Wait for tile source to be created
        final int sampleSize;
        // sx below 2 decodes at full resolution. Otherwise sampleSize is the power of two below
        // sx. For example, sx=6 gives b≈2.58 and sampleSize 4.
        if (b < 1.0) {
            sampleSize = 1;
        } else {
            // When b is at or just above a whole number, it drops one level toward finer detail.
            // For example, sx=4 gives b=2, which becomes 1.9, so sampleSize is 2 rather than 4.
            if (b - Math.floor(b) < 0.1) {
                b -= 0.1;
            }
            sampleSize = 1<< (int) b;
        }
        // Shifted by sampleSize itself, not by its log: 1→512, 2→1024, 4→4096. The result is
        // always a power of two, which invMask relies on.
        final int tileSize = 256 << sampleSize;
        final int invMask = ~(tileSize - 1);
        final RectF tileRect = this.tileRect;
        // Masking rounds down to the tile grid. A negative edge stays negative after masking, so
        // it is clamped to 0.
        int top = ((int) tileRect.top) & invMask;
        int left = ((int) tileRect.left) & invMask;
        if (top < 0) top = 0;
        if (left < 0) left = 0;
        // Adding a full tile before masking rounds up. An edge already on the grid gains one extra
        // tile row or column, for example 1024 with 512 tiles becomes 1536. It is then clamped to
        // the image size.
        int bottom = ((int) tileRect.bottom + tileSize) & invMask;
        int right = ((int) tileRect.right + tileSize) & invMask;
        try {
            if (bottom > tileSource.getHeight()) {
                bottom = tileSource.getHeight();
            }
            if (right > tileSource.getWidth()) {
                right = tileSource.getWidth();
            }
        } catch (IllegalStateException e) {
            return;
        }
        //Allocate a container for all cache tiles
        SparseArray<Tile> tileSet;
        final BitmapFactory.Options options = decodeOptions;
        options.inSampleSize = sampleSize;
        // Tiles are accumulated in pendingCache across cancelled runs. It is only reused while the
        // sample size is unchanged.
        if (pendingCache == null) {
            tileSet = new SparseArray<>();
            //If no bitmap is present, construct an empty container
            pendingCache = new BoxHeader(tileSet, sampleSize, 9);
        } else if (pendingCache.sampleSize != sampleSize) {
            //If the container doesn't match the sample size, clear the pending container
            tileSet = new SparseArray<>();
            recycleTiles((SparseArray<Tile>) pendingCache.tiles);
            pendingCache = new BoxHeader(tileSet, sampleSize, 9);
        } else {
            //If the container does match, use it
            tileSet = (SparseArray<Tile>) pendingCache.tiles;
        }
        //Previously decoded tile positions, used to reference count the tile
        final BoxHeader activeCache = tileCache;
        final SparseArray<Tile> currentTiles = (activeCache != null
                && activeCache.sampleSize == sampleSize) ? (SparseArray<Tile>) activeCache.tiles : null;
        //Compute the visible region
        final HashSet<Integer> newTiles = new HashSet<>();
        for (int x = left; x < right; x += tileSize) {
            for (int y = top; y < bottom; y += tileSize) {
                // The key packs y into the high 16 bits and x into the low 16 bits. Coordinates
                // must stay below 65536 to decode back uniquely.
                newTiles.add((y << 16) + x);
            }
        }
        //Any tiles that were part of the pending cache that aren't needed
        // should be removed
        for (int i = tileSet.size() - 1; i >= 0; i--) {
            final int pos = tileSet.keyAt(i);
            if (!newTiles.contains(pos)) {
                tileSet.remove(pos);
            } else {
                newTiles.remove(pos);
            }
        }
        SparseArray<Tile> recycle = null;
        //Count any bitmaps as referenced
        final SparseArray<Tile> referenced = new SparseArray<>();
        if (currentTiles != null) {
            // Tiles that the active cache holds at the same sample size are borrowed rather than
            // decoded.
            for (Iterator<Integer> i = newTiles.iterator(); i.hasNext();) {
                final Integer pos = i.next();
                Tile t = currentTiles.get(pos);
                if (t != null) {
                    referenced.put(pos, t);
                    i.remove();
                }
            }
        }
        //Start loading any tiles that aren't already loaded and create a clone to recycle
        for (Integer pos : newTiles) {
            // Returning leaves pendingCache in place, so tiles decoded so far are reused by the
            // next run.
            if (cancelled) return;
            final int x = pos & 0xFFFF;
            final int y = pos >> 16 & 0xFFFF;
            final Tile tile = new Tile(x, y);
            // Tiles on the right and bottom edges are cut short at the clamped image bounds.
            tileBounds.set(x, y, Math.min(x+tileSize, right), Math.min(y+tileSize, bottom));
            try {
                SystemClock.uptimeMillis();
                final Bitmap bitmap = tileSource.decodeRegion(tileBounds, options);
                tile.bitmap = bitmap;
                // Null or zero-width results are not stored, so that position is retried on the
                // next run.
                if (bitmap != null && bitmap.getWidth() != 0) {
                    tileSet.put(pos, tile);
                }
            } catch (Exception e) {
                // A recycled decoder means release() ran, so the rest of the pass is abandoned
                // without reporting.
                if (tileSource.isRecycled()) return;
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
        // If nothing is pending, the active cache stays as it is and no redraw is requested.
        if (tileSet.size() > 0) {
            //At least one tile was loaded and valid so switch the active cache
            synchronized (matrix) {
                if (cancelled) return;
                if (tileCache != null) {
                    //Re-Copy the tiles so any collected bitmap tiles can be recycled
                    recycle = ((SparseArray<Tile>) tileCache.tiles).clone();
                    //Restore any tiles being referenced
                    for (int i = 0; i < referenced.size(); i++) {
                        final int pos = referenced.keyAt(i);
                        final Tile tile = recycle.get(pos);
                        if (tile != null) {
                            tileSet.put(pos, tile);
                            recycle.remove(pos);
                        }
                    }
                }
                // Swapping the cache and its version under the lock keeps draw() from seeing the
                // new tiles with a stale version.
                tileCache = new BoxHeader(tileSet, sampleSize, 9);
                cacheVersion = _matrixVersion;
            }
            // The tile set now belongs to tileCache, so the next run must start a fresh pending
            // container.
            pendingCache = null;
            if (recycle != null) {
                //Mark all cleared tiles as collectable
                recycleTiles(recycle);
            }
            view.postInvalidate();
        }
    }
}
