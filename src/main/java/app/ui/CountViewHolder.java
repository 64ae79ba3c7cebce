/*
 * Renders a media file row whose placeholder image is the entry's flags value drawn as centred
 * white text and whose secondary line shows the entry's count. Binding goes through the
 * MediaFileEntry overload, which the Object and MediaEntry overloads cast into, so other entry
 * types fail with a ClassCastException. No background load task is supplied, so the placeholder is
 * the only image this holder produces itself.
 */
package app.ui;

import android.graphics.drawable.Drawable;
import android.widget.TextView;

import app.media.metadata.MediaEntry;
import app.media.metadata.MediaFileEntry;
import util.tasks.ComputableTask;

import com.google.android.gms.internal.measurement.o3_2;

public final class CountViewHolder extends FileItemViewHolder {

    public CountViewHolder(com.lorsalor.widget.SelectableFrameLayout container,
            com.lorsalor.widget.BitmapView bitmapView, TintedHolder iconHolder) {
        super(container, bitmapView, iconHolder);
    }

    @Override
    public final ComputableTask createLoadTask() {
        // Returns no task, so there is no image loading to start for this row.
        return null;
    }

    @Override
    public final Drawable placeholderFor(MediaEntry item) {
        MediaFileEntry mediaEntry = (MediaFileEntry) item;
        // The text is captured once when the placeholder is built, so a later change to the
        // entry's flags is not reflected until a new placeholder is requested.
        final String text = Integer.toString(mediaEntry.getFlags());
        final android.graphics.Paint paint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        paint.setColor(android.graphics.Color.WHITE);
        paint.setTextAlign(android.graphics.Paint.Align.CENTER);
        return new Drawable() {
            @Override
            public void draw(android.graphics.Canvas canvas) {
                // The text size follows the current bounds on every draw. For a 96px-high bound
                // the text is 48px, and the baseline sits 16px (a third of the size) below the
                // centre, so the glyphs appear roughly centred vertically.
                paint.setTextSize(getBounds().height() / 2f);
                canvas.drawText(text, getBounds().exactCenterX(), getBounds().exactCenterY() + paint.getTextSize() / 3, paint);
            }

            @Override
            public void setAlpha(int alpha) {
                paint.setAlpha(alpha);
            }

            @Override
            public void setColorFilter(android.graphics.ColorFilter colorFilter) {
                paint.setColorFilter(colorFilter);
            }

            @Override
            public int getOpacity() {
                // Reported as translucent because only the text pixels are painted and the rest
                // stays see-through.
                return android.graphics.PixelFormat.TRANSLUCENT;
            }
        };
    }

    @Override
    public final void bind(Object arg1) {
        this.bind(((MediaFileEntry)arg1));
    }

    @Override
    public final void bind(MediaFileEntry item) {
        super.bind(item);
        long entryCount = item.getCount();
        TextView secondaryText = this.secondaryText;
        // A zero or negative count clears the text, so a recycled row never keeps the previous
        // entry's count.
        if(entryCount > 0L) {
            secondaryText.setText(o3_2.s(entryCount));
        }
        else {
            secondaryText.setText(null);
        }
    }

    @Override
    public final void bind(MediaEntry arg1) {
        this.bind(((MediaFileEntry)arg1));
    }
}
