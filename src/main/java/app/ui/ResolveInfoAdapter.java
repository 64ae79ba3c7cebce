/*
 * Backs a dialog list of ResolveInfo entries, in the order of the list passed to the constructor.
 * Each row shows its entry's icon and label, which are loaded from the PackageManager every time
 * the row is bound.
 */
package app.ui;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorsalor.widget.BitmapView;
import com.lanmebex.nexususb.importer.R;

import java.util.List;

/** Displays the {@link ResolveInfo} objects for the selected {@link FileNode} */
public final class ResolveInfoAdapter extends BaseAdapter {
    /**
     * Kept exactly as passed; elements are cast to ResolveInfo when they are read.
     */
    @SuppressWarnings("deprecation")
    public final List items;

    /**
     * @param queryResults Results will be displayed in order.
     */
    @SuppressWarnings("deprecation")
    public ResolveInfoAdapter(List queryResults) {
        items = queryResults;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return (ResolveInfo) items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids stay stable only while the list is unchanged.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Context context = parent.getContext();
        BitmapView imageView;
        // Only freshly inflated rows are configured; recycled rows keep their scale type and flags
        // and just receive new content.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_resolve_info, parent, false);
            imageView = (BitmapView) convertView.findViewById(R.id.image);
            imageView.setScaleType((byte) 1);
            // A row that is neither clickable nor focusable lets the list itself take the tap, so
            // the dialog's item click listener fires.
            convertView.setClickable(false);
            convertView.setFocusable(false);
        } else {
            imageView = (BitmapView) convertView.findViewById(R.id.image);
        }
        ResolveInfo resolveInfo = (ResolveInfo) items.get(position);
        TextView textView = (TextView) convertView.findViewById(R.id.text_primary);
        PackageManager pm = context.getPackageManager();
        imageView.setImageDrawable(resolveInfo.loadIcon(pm));
        textView.setText(resolveInfo.loadLabel(pm));
        return convertView;
    }
}
