package app.thumbnail;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;

import app.analytics.AnalyticsTask;

import b1.f0_2;
import b1.n;
import b1.o_2;
import b1.p_2;
import b1.q_2;
import b1.s_2;

import com.lanmebex.nexususb.FileSystemManager;

import h1.e0_2;

import player.DataSourceFactory;

import storage.file.FileNode;
import storage.file.LocalFileHandle;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.TimeUnit;

import n1.m_2;

import u0.j0_2;
import u0.m0_2;
import u0.n1_2;
import u0.o1_2;
import u0.p0_2;
import u0.p1_2;
import u0.u0_2;
import u0.u_2;
import u0.w0_2;
import u0.x0_2;
import u0.x_2;
import u0.y0_2;

/**
 * Base for loaders that play a file into a hidden video output and capture one frame as a Bitmap.
 * The result or error is published once through complete(), and get() blocks on lock until then.
 */
public abstract class ThumbnailLoader implements RunnableFuture<Bitmap>, x0_2 {

    /**
     * Guards done; get() waits on it and complete() wakes every waiter.
     */
    public final Object lock = new Object();
    public boolean done;
    public Exception error;
    public Bitmap bitmap;
    public final FileNode source;
    public final Context context;
    public f0_2 player;
    public boolean cancelled;
    public e0_2 mediaSourceFactory;
    public final Handler handler;

    public ThumbnailLoader(FileNode source, Context context, Handler h) {
        this.context = context;
        this.source = source;
        handler = h;
    }

    @Override
    public final void run() {
        DataSourceFactory dataSourceFactory = new DataSourceFactory(context);

        AnalyticsTask t = new AnalyticsTask(22);
        m_2 listenerSet = (m_2) t.delegate;
        // The flag is set while holding the listener set's own monitor, before the task is given
        // to the media source factory.
        synchronized (listenerSet){
            listenerSet.c = true;
        }
        mediaSourceFactory = new e0_2(dataSourceFactory, t);
        // A false return leaves the loader idle, so no frame, error or complete() comes from this
        // call.
        if(!prepare()) return;
        try {
            Uri uri;
            if(source instanceof LocalFileHandle) {
                File file = ((LocalFileHandle)source).file;
                uri = Uri.fromFile(file);
            }
            else uri = FileSystemManager.toUri(source);
            x_2 itemBuilder = new x_2();
            itemBuilder.b = uri;
            j0_2 item = itemBuilder.a();
            h1.f0_2 ms = mediaSourceFactory.a(item);
            player.A(false);
            player.z(ms);
            player.u();
        }
        catch (IOException e) {
            error = e;
            complete();
        }
    }

    /**
     * Returns true if the loader is initialized and ready
     */
    public boolean prepare() {
        // These checks mirror the durations given to the load control below: 100 ms to start
        // playback, a 100 ms minimum buffer and a 250 ms maximum buffer.
        b1.j_2.a(100, 0, "bufferForPlaybackMs", "0");
        b1.j_2.a(100, 0, "bufferForPlaybackAfterRebufferMs", "0");
        b1.j_2.a(100, 100, "minBufferMs", "bufferForPlaybackMs");
        b1.j_2.a(100, 100, "minBufferMs", "bufferForPlaybackAfterRebufferMs");
        b1.j_2.a(250, 100, "maxBufferMs", "minBufferMs");
        k1.d_2 allocator = new k1.d_2();
        b1.j_2 loadControl = new b1.j_2(allocator, 100, 250, 100, 100);
        Context context = this.context;
        RenderersFactory renderersFactory = new RenderersFactory(context);
        p_2 renderersSupplier = new p_2(renderersFactory, 0);
        q_2 sourceSupplier = new q_2(context, 0);
        s_2 builder = new s_2(context, renderersSupplier, sourceSupplier);
        // Each change to the builder follows a check on !builder.r, and r is set before the player
        // is built from it.
        y3.a_2.k(!builder.r);
        builder.f = new o_2(0, loadControl);
        y3.a_2.k(!builder.r);
        builder.r = true;
        player = new f0_2(builder);
        // Registers this loader so s(), g() and z() reach it.
        player.l.a(this);
        return true;
    }

    @Override
    public final void q() {

    }

    @Override
    public final void F(List cues) {

    }

    @Override
    public final void M(boolean isPlaying) {

    }

    @Override
    public final void f(int playbackState) {

    }

    @Override
    public final void G(p0_2 playbackParameters) {

    }

    @Override
    public final void v(j0_2 mediaItem, int reason) {

    }

    @Override
    public final void r() {

    }

    @Override
    public final void I(int playWhenReady, boolean reason) {

    }

    @Override
    public final void d(int repeatMode) {

    }

    @Override
    public final void D(boolean shuffleModeEnabled) {

    }

    @Override
    public final void c(p1_2 p1) {

    }

    @Override
    public final void L(m0_2 audioAttributes) {

    }

    @Override
    public final void u(int width, int height) {

    }

    @Override
    public final void n(w0_2 metadata) {

    }

    @Override
    public final void m(w0.c_2 cameraInfo) {

    }

    @Override
    public final void h(int reason, y0_2 oldPosition, y0_2 newPosition) {

    }

    @Override
    public final void p(u0.o_2 error) {

    }

    @Override
    public final void J(u0_2 event) {

    }

    @Override
    public final void e(int state) {

    }

    @Override
    public final void t(n error) {

    }

    @Override
    public final void g(n error) {
        // A player error ends the load; get() rethrows it wrapped in ExecutionException.
        this.error = error;
        complete();
    }

    @Override
    public final void H(int numImages, boolean isPlaying) {

    }

    /**
     * Waiters are woken before release() runs, and release() runs on every completion, including
     * cancel.
     */
    public final void complete(){
        synchronized (lock) {
            done = true;
            lock.notifyAll();
        }
        release();
    }

    @Override
    public final void K() {

    }

    @Override
    public final void y(boolean flag) {

    }

    @Override
    public final void s(o1_2 tracks) {

        // Only the first group for which b() holds is used; the loop stops after it.
        e5.a_2 groups = tracks.c.listIterator(0);
        while(groups.hasNext()){
            n1_2 group = (n1_2) groups.next();
            if(!group.b()) continue;
            u_2 format = group.X.Z[0];
            int rotation = format.j1;
            int width = format.g1;
            int height = format.h1;

            // Rotated video swaps width and height so the target matches the displayed
            // orientation, e.g. 1920x1080 at 90 becomes 1080x1920.
            if(rotation == 90 || rotation == 270){
                int tmp = width;
                width = height;
                height = tmp;
            }

            long duration = player.n();

            // The longer side is capped at 720: for 1920x1080 the scale is 0.375, giving 720x405
            // after truncation to int.
            int maxDimen = Math.max(width, height);
            if(maxDimen > 720){
                float scale = 720.0F / maxDimen;
                width *= scale;
                height *= scale;
            }
            setTargetSize(width, height);

            // For n() above 5000, e.g. 60000, a() receives 30000; shorter values leave a()
            // uncalled.
            if(duration > 5000){
                player.a( duration / 2 );
            }
            player.A(true);
            break;
        }
    }

    /**
     * Returns false once done. Otherwise it completes the loader, which releases it and wakes
     * get(), which then returns whatever bitmap is set.
     */
    @Override
    public final boolean cancel(boolean mayInterruptIfRunning) {
        if(!cancelled){
            synchronized (lock){
                if(done) return false;
                cancelled = true;
                complete();
            }
        }
        return cancelled;
    }

    public abstract void release();

    @Override
    public final boolean isCancelled() {
        return cancelled;
    }

    @Override
    public final boolean isDone() {
        // Always false, even after completion; completion is observed through get().
        return false;
    }

    @Override
    public final Bitmap get() throws InterruptedException, ExecutionException {
        synchronized (lock){
            if(!done) lock.wait();
        }
        if(error != null) throw new ExecutionException(error);
        return bitmap;
    }

    /**
     * The timeout is converted to milliseconds, e.g. 15 s to 15000. If the wait ends without
     * completion, including by interrupt, release() runs in finally.
     */
    @Override
    public final Bitmap get(long timeout, TimeUnit unit)
            throws InterruptedException, ExecutionException {
        try {
            synchronized (lock){
                if(!done) lock.wait(unit.toMillis(timeout));
            }
        }
        finally {
            if(!done) release();
        }
        if(error != null) throw new ExecutionException(error);
        return bitmap;
    }

    public abstract void setTargetSize(int width, int height);

    /**
     * Does nothing here; TextureViewLoader captures its frame in this callback.
     */
    @Override
    public void z() {
    }
}
