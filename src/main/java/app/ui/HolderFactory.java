package app.ui;

import android.view.LayoutInflater;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.lorsalor.widget.BitmapView;
import com.lanmebex.nexususb.importer.R;

import filecopy.FileRecord;

import app.list.IndexEntryReader;

/**
 * Creates the view holders for the list of the given fragment,
 * the kind selects which holders are created.
 */
public final class HolderFactory extends IndexEntryReader {
	
	/**
	 * The kind of factory the handler is.
	 */
    public final int kind;
	/**
	 * The source the holder is for.
	 */
	public final BaseRecyclerFragment source;

    /**
     * Initializes the factory with the associated source
     * and the kind of factory specialization.
     * @param source The start source to create from.
     * @param kind The kind of specialization.
     */
	public HolderFactory(BaseRecyclerFragment source, int kind) {
        this.kind = kind;
		this.source = source;
	}

    /**
     * Resolves the designated holder for the holder kind.
     * @param container The container to inflate into.
     * @return A new holder for the holder kind.
     */
    public final DeviceItemHolder createHolderForKind(final RecyclerView container) {
        DeviceItemHolder holder;
        View view;
        // Only kind 0 expects a CategoryListFragment; every other kind that reaches here expects a
        // MediaListFragment.
        switch (kind) {
        case 0: {
            view = LayoutInflater.from(container.getContext())
                    .inflate(R.layout.outline_image_two_line, container, false);
            holder = new DeviceItemHolder(view, 3);
            holder.setItemListener((CategoryListFragment)source);
            return holder;
        }
        default: {
            view = LayoutInflater.from(container.getContext())
                    .inflate(R.layout.outline_image_two_line, container, false);
            holder = new DeviceItemHolder(view, 3);
            holder.setItemListener((MediaListFragment)source);
            return holder;
        }
        }
    }

    /**
     * Instantiates the item view holder.
     * @return A new instance of the item view holder.
     */
    @Override
	public final BaseClickableHolder createViewHolder(final RecyclerView container, int viewType) {
        DeviceItemHolder holder;
        View view;
        switch (kind) {
            case 0: {
                // Kinds 0 and 3 share this layout; kind 3 falls to the default branch, so its
                // source must be a MediaListFragment.
                return createHolderForKind(container);
            }
            case 1: {
                // viewType 0 comes from getItemViewType for a directory and gets the header
                // layout; files get the file row.
                if (viewType == 0) {
                    view = LayoutInflater.from(container.getContext())
                            .inflate(R.layout.item_overwrite_header, container, false);
                    return new FileItemHolder2((OverwriteListFragment)source, view);
                } else {
                    view = LayoutInflater.from(container.getContext())
                        .inflate(R.layout.item_overwrite_file, container, false);
                    TransferViewHolder transferViewHolder = new TransferViewHolder((OverwriteListFragment)source, view);
                    transferViewHolder.setItemListener((OverwriteListFragment)source);
                    return transferViewHolder;
                }
            }
            // Each kind casts the source to one fragment type, so a source of any other type
            // throws ClassCastException.
            case 2: {
                view = LayoutInflater.from(container.getContext())
                        .inflate(R.layout.view_detail_item, container, false);
                holder = new DeviceItemHolder(view, 0);
                holder.setItemListener((MassStorageFragment)source);
                return holder;
            }
            case 3: {
                return createHolderForKind(container);
            }
            case 4: {
                view = LayoutInflater.from(container.getContext())
                        .inflate(R.layout.view_detail_item, container, false);
                holder = new DeviceItemHolder(view, 1);
                holder.setItemListener((MtpDeviceFragment)source);
                return holder;
            }
            case 5: {
                view = LayoutInflater.from(container.getContext())
                        .inflate(R.layout.item_play_list, container, false);
                BitmapView bitmapView = (BitmapView)view.findViewById(R.id.image);
                bitmapView.setScaleType((byte) 1);
                // The drag handle shows the fragment's drag icon and uses the same scale type as
                // the item image.
                BitmapView handleView = (BitmapView)view.findViewById(R.id.handle);
                handleView.setScaleType((byte) 1);
                handleView.setImageDrawable(
                        ((PlayListEditFragment)source).dragIcon);
                return new BitmapViewHolder(
                        (PlayListEditFragment)source,
                        view, bitmapView);
            }
            // Any kind not listed above, including values over 5, is treated as the storage list.
            default: {
                view = LayoutInflater.from(container.getContext())
                        .inflate(R.layout.view_detail_item, container, false);
                holder = new DeviceItemHolder(view, 2);
                holder.setItemListener((StorageFragment)source);
                return holder;
            }
        }
	}

    /**
     * Returns the type of the view for the item.
     *
     * @param item The item to get the type for.
     * @return For the overwrite list 0 if the item's file is a directory
     * else 1, for other kinds 0.
     */
    @Override
    public final int getViewType(final Object item) {
        switch (kind) {
            case 1: {
                // Must agree with the viewType check in onCreateViewHolder: directories give 0 and
                // files give 1.
                return !((FileRecord)item).file.isDirectory() ? 1 : 0;
            }
            default: {
                return 0;
            }
        }
    }
}
