package app.ui;

import android.view.LayoutInflater;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.lanmebex.nexususb.importer.R;

import app.media.metadata.MediaEntry;

/**
 * Makes the rows of a {@link DestFolderFragment}: folders open on a click, files only show.
 * FileListAdapter2 makes the rows of an AudioFragment instead.
 */
public class FileListAdapter extends TintedHolder {
    public final BaseRecyclerFragment listener;

    public FileListAdapter(BaseFileFragment fragment) {
        this(fragment, null);
    }

    public FileListAdapter(BaseFileFragment fragment, BaseRecyclerFragment listener) {
        super(fragment);
        this.listener = listener;
    }

    @Override
    public BaseClickableHolder createViewHolder(RecyclerView parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_file, parent, false);
        BaseClickableHolder holder = new FileViewHolder((DestFolderFragment) host, view);
        if (viewType == 16) {
            holder.setItemListener(listener);
        }
        return holder;
    }

    @Override
    public int getViewType(Object item) {
        return ((MediaEntry) item).getType() == 16 ? 16 : 0;
    }
}
