/*
 * Shared helpers for builders that run as Runnables and post info items to a SelectionViewModel.
 * Text is gathered line by line in builder, with addLine and addLabeled skipping null values, and
 * addIcon turns the pending text plus an icon into one item and clears the buffer, so all lines
 * written before a call share that item's icon. addThumbnail posts a grey placeholder, which
 * addBitmapThumbnail later swaps for a decoded bitmap by reading item 0 of the owner's list.
 */
package app.batch;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;

import com.lanmebex.nexususb.importer.R;

import java.text.DateFormat;
import java.util.Collections;
import java.util.Date;

import app.media.metadata.MediaEntry;
import app.media.metadata.MediaMetaFile;
import app.media.metadata.MetadataReader;
import app.ui.InfoItem;
import app.util.MediaUtils;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;
import storage.file.FileNode;

public abstract class InfoBuilderBase implements Runnable {
    public final SelectionViewModel owner;
    public final DateFormat dateFormat;
    public final StringBuilder builder;

    public InfoBuilderBase(SelectionViewModel owner) {
        this.owner = owner;
        this.dateFormat = DateFormat.getDateTimeInstance();
        this.builder = new StringBuilder();
    }

    /**
     * Lists the created, modified and metadata dates, using Long.MIN_VALUE to mean absent; the
     * metadata date comes from dateTimeMillis for metadata readers or from creationTime for media
     * files.
     */
    public final void addDates(final MediaEntry entry) {
        final FileNode file = entry.file;
        long created = file.getCreationTime();
        long modified = file.getLastModified();
        long taken = Long.MIN_VALUE;
        if (entry instanceof MetadataReader) {
            final MetadataReader wrapper = (MetadataReader) entry;
            taken = wrapper.dateTimeMillis;
        } else if (entry instanceof MediaMetaFile) {
            final MediaMetaFile wrapper = (MediaMetaFile) entry;
            taken = wrapper.creationTime;
        }
        if (created == modified) {
            // Don't display duplicates.
            modified = Long.MIN_VALUE;
        }

        final DateFormat format = dateFormat;
        if (created != Long.MIN_VALUE) {
            addLabeled(R.string.created, format.format(new Date(created)));
        }
        if (modified != Long.MIN_VALUE) {
            addLabeled(R.string.modified, format.format(new Date(modified)));
        }
        if (taken != Long.MIN_VALUE) {
            addLabeled(R.string.metadata, format.format(new Date(taken)));
        }
        // The date icon is added even when no date line was written, which gives an item with
        // empty text.
        addIcon(R.drawable.ic_date_range_white_24dp);
    }

    public final void addThumbnail(VectorDrawableCompat drawable, String title) {
        drawable.setColorFilter(new PorterDuffColorFilter(Color.GRAY,
                PorterDuff.Mode.SRC_ATOP));
        // Placeholder entry that addBitmapThumbnail may replace.
        InfoItem allocated = new InfoItem(0, title, drawable, 0.0F);
        owner.onPlaylistsReady(Collections.singletonList(allocated));
    }

    public final void addIcon(int resId) {
        VectorDrawableCompat icon = VectorDrawableCompat.create(owner.getResources(), resId, null);
        // Item kind 1 carries the pending text; clearing the builder afterwards starts the next
        // group.
        InfoItem icons = new InfoItem(1, builder.toString(), icon, 0.0F);
        owner.add(icons);
        builder.setLength(0);
    }

    public final void addLabeled(int labelId, Object text) {
        if (text == null) {
            return;
        }
        // A null value drops the whole labelled line, label included.
        addLine(MediaUtils.labelWithValue(labelId, owner.getApplication(), text));
    }

    public final void addLine(String text) {
        if (text == null) {
            return;
        }
        // A newline goes only between lines, not before the first line of a group.
        if (builder.length() > 0) {
            builder.append('\n');
        }
        builder.append(text);
    }

    public final void addBitmapThumbnail(Bitmap bk, float src, String name) {
        InfoItem previous;
        // Reads item 0 under the lock on the items list, then swaps it for a bitmap item whose
        // float carries the rotation.
        synchronized (owner.items) {
            previous = (InfoItem) owner.items.get(0);
        }
        BitmapDrawable drawable = new BitmapDrawable(bk);
        InfoItem icons = new InfoItem(0, name, drawable, src);
        owner.replaceItem(previous, 0, icons);
    }
}
