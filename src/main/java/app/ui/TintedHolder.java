/*
 * Row reader base that keeps its fragment and an icon cache built from the fragment's context, and
 * gives every row view type 0.
 */
package app.ui;

import app.list.IndexEntryReader;

public abstract class TintedHolder extends IndexEntryReader {

	public final BaseFileFragment host;
	public final IconCache tintedView;
	
	public TintedHolder(BaseFileFragment holder) {
		host = holder;
		tintedView = new IconCache(host.getContext());
        // Removes any colour filter from the icon the cache returns for key 16.
        tintedView.getIcon((byte) 16).setColorFilter(null);
	}

	@Override
	public int getViewType(Object item) {
		// Each presenter makes one kind of row.
		return 0;
	}
};
