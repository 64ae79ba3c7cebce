package app.ui;

import recycler.IndexEntryReader;

public abstract class TintedHolder extends IndexEntryReader {

	public final BaseFileFragment host;
	public final IconCache tintedView;
	
	public TintedHolder(BaseFileFragment holder) {
		host = holder;
		tintedView = new IconCache(host.a0());
        // Removes any color filter from the icon fetched with code 16.
        tintedView.getIcon((byte) 16).setColorFilter(null);
	}
};
