/*
 * List adapter that holds its items in an ArrayList. When a comparator is set, the list is kept in
 * comparator order: inserts and lookups use binary search, and lookups fall back to a linear scan.
 */
package app.ui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

import app.list.IndexEntryReader;

public class SortedItemAdapter extends SortableListAdapter {
	
    public final ArrayList items;
    public Comparator comparator;
    public ItemIdProvider idSource;
    
    public SortedItemAdapter(IndexEntryReader itemInteractionProvider) {
    	super(itemInteractionProvider);
        this.items = new ArrayList();
    }
    
    @Override
    public final int getItemCount() {
        return items.size();
    }
    
	@Override
	public final long getItemId(final int position) {
		return idSource.getId(items.get(position));
	}
    
    @Override
    public final Object getItem(int position) {
        return items.get(position);
    }
    
    @Override
    public final int indexOf(final Object item) {
    	if (item == null) {
    		return -1;
    	}
    	final Comparator comparator = this.comparator;
    	final ArrayList items = this.items;
    	// Without a comparator a missing item gives -1 - size, so the -index - 1 step in addAll
    	// yields size and the item is appended; with 3 items this gives -4, which becomes 3.
    	if (comparator == null) {
    		int index = items.indexOf(item);
    		if (index < 0) {
    			index -= items.size();
    		}
    		return index;
    	} else {
    		return Collections.binarySearch(items, item, comparator);
    	}
    }
    
    @Override
    public final void set(int position, Object newItem) {
        items.set(position, newItem);
        notifyItemRangeChanged(position, 1, null);
    }

	@Override
	public final void sort(Comparator comparator) {
		this.comparator = comparator;
		// A null comparator is only stored; the current order stays and no change is announced.
		if (comparator != null) {
			Collections.sort(items, comparator);
			notifyDataSetChanged();
		}
	}
    
    public final void addAll(Collection collection) {
		if (collection.isEmpty()) {
			return;
		}
    	final ArrayList items = this.items;
    	// Into an empty list everything is added and sorted at once and announced as one range.
    	if (items.isEmpty()) {
			items.addAll(collection);
    		final Comparator comparator = this.comparator;
			if (comparator != null) {
				Collections.sort(items, comparator);
			}
			final int addedCount = items.size();
			notifyItemRangeInserted(0, addedCount);
		} else {
	        // Into a non-empty list each item goes to its search position, one notification per
	        // item; an item that compares equal goes in at the found index.
	        for (Object item : collection) {
	    		int index = indexOf(item);
	    		if (index < 0) {
	            	index = -index - 1;
	    		}
	            items.add(index, item);
	            notifyItemRangeInserted(index, 1);
	        }
		}
    }
    
    public final void clear() {
    	final ArrayList items = this.items;
        int count = items.size();
        if (count == 0) {
        	return;
        }
    	items.clear();
        notifyItemRangeRemoved(0, count);
    }
    
    public final void remove(Object item) {
    	final Comparator comparator = this.comparator;
		final ArrayList items = this.items;
    	int index;
		if (comparator == null) {
			index = items.indexOf(item);
		} else {
			index = Collections.binarySearch(items, item, comparator);
			// Falls back to a linear scan when binary search misses.
			if (index < 0) {
				index = items.indexOf(item);
			}
		}
		if (index >= 0) {
			items.remove(index);
			notifyDataSetChanged();
		}
    }
    
    /**
     * Sets the id source.
     * @param idSource The id source to use.
     */
	public final void setIdSource(ItemIdProvider idSource) {
		this.idSource = idSource;
		// getItemId reads idSource, so stable ids are only enabled once a source is set.
		setHasStableIds(true);
	}
}
