/*
 * A file list adapter whose rows all come from one list layout. The holder class and the image
 * scaling are chosen by the mode fixed at construction.
 */
package app.ui;

import android.view.Gravity;

import androidx.recyclerview.widget.RecyclerView;

import com.lorsalor.widget.BitmapView;
import com.lorsalor.widget.SelectableFrameLayout;
import com.lanmebex.nexususb.importer.R;

/**
 * Adapter whose item holders depend on the browse mode.
 */
public final class FileListAdapter2 extends FileListAdapter {

    public final int mode;
    public FileListAdapter2(AudioFragment fragment, int mode) {
        super(fragment);
        this.mode = mode;
        fragment.setupLayoutManager(true);
    }

    @Override
    public final BaseClickableHolder createViewHolder(RecyclerView recyclerView, int viewType) {
        SelectableFrameLayout viewItem = (SelectableFrameLayout) android.view.LayoutInflater.from(recyclerView.getContext()).inflate(R.layout.item_view_list_menu, recyclerView, false);
        BitmapView image;
        AbstractBitmapViewHolder holder;
        // Mode 1 gets a count holder with scale type 0. Modes 0, 2, 3 and 4 get a size holder with
        // scale type 2. Any other mode throws here, when the first holder is created, not in the
        // constructor.
        switch(mode) {
        case 1:
            image = (BitmapView) viewItem.findViewById(R.id.image);
            holder = new CountViewHolder(viewItem, image, this);
            viewItem.setForegroundGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            holder.bitmapView.setScaleType((byte) 0);
            return holder;
        case 0:
        case 2:
        case 3:
        case 4:
            image = (BitmapView) viewItem.findViewById(R.id.image);
            holder = new SizeViewHolder(viewItem, image, this);
            viewItem.setForegroundGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            holder.bitmapView.setScaleType((byte) 2);
            return holder;
        default:
            throw new UnsupportedOperationException("Unknown mode: " + mode);
        }
    }
}
