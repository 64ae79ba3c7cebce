/*
 * Sorted item adapter bound to a detail pager fragment, which it passes unchanged to its base.
 */
package app.ui;

import androidx.annotation.NonNull;

public final class DetailPagerAdapter extends SortedItemAdapter {

    public DetailPagerAdapter(@NonNull DetailPagerFragment host) {
        super(host);
    }

}
