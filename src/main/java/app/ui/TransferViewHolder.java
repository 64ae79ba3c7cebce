/*
 * Shows one row of an overwrite list. The row holds the file name, a from-to size line and a
 * from-to date line that compare the recorded FileRecord values with the current FileNode, and
 * whether the record is in the view model's selection. Number, date and time formats come from the
 * owning OverwriteListFragment.
 */
package app.ui;

import android.content.res.Resources;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.lorsalor.widget.SelectableFrameLayout;
import com.lanmebex.nexususb.importer.R;
import filecopy.FileRecord;
import storage.file.FileNode;

import java.text.DateFormat;
import java.util.Date;

public final class TransferViewHolder extends BaseClickableHolder {
    public final OverwriteListFragment adapter;
    public final TextView primaryText;
    public final TextView secondaryText;
    public final TextView tertiaryText;

    public TransferViewHolder(OverwriteListFragment fragment, View itemView) {
        super(itemView);
        adapter = fragment;
        itemView.setOnClickListener(this);

        primaryText = itemView.findViewById(R.id.text_primary);
        secondaryText = itemView.findViewById(R.id.text_secondary);
        tertiaryText = itemView.findViewById(R.id.text_tertiary);

        SelectableFrameLayout selectableFrameLayout =
                (SelectableFrameLayout) itemView;
        // Rows are checkable, and the selection foreground is drawn at the start edge, centred
        // vertically.
        selectableFrameLayout.setCheckable(true);
        selectableFrameLayout.setForegroundGravity(
                Gravity.START | Gravity.CENTER_VERTICAL);
    }

    @Override
    public void bind(Object object) {
        FileRecord fileRecord = (FileRecord) object;
        FileNode src = fileRecord.file;
        String name = src.getName();
        primaryText.setText(name);

        OverwriteListFragment fragment = adapter;
        // Long.MIN_VALUE marks an unknown size, shown as ?. A negative size is shown as
        // approximate: -2048 becomes the approximation sign followed by the formatted 2048.
        String srcLength = fileRecord.size == Long.MIN_VALUE ? "?" :
                (fileRecord.size < 0) ? "\u2248" + fragment.numberFormat.format(-fileRecord.size) :
                        fragment.numberFormat.format(fileRecord.size);
        Resources resources = fragment.getResources();
        // Both lines use the transferFromTo string, filled with the recorded value first and the
        // current file's value second.
        String sizeText = resources.getString(R.string.transferFromTo,
                srcLength, fragment.numberFormat.format(src.getLength()));
        secondaryText.setText(sizeText);
        DateFormat dateFormat = fragment.dateFormat;
        // Long.MIN_VALUE marks an unknown modification time, shown as ?.
        String fromDate = fileRecord.modified == Long.MIN_VALUE ? "?" :
                dateFormat.format(new Date(fileRecord.modified));
        String toDate = dateFormat.format(new Date(src.getLastModified()));
        if (fromDate.equals(toDate)) {
            //If they are the same date, only show time
            fromDate = fragment.timeFormat.format(new Date(fileRecord.modified));
            toDate = fragment.timeFormat.format(new Date(src.getLastModified()));
        }
        String time = fragment.getResources().getString(R.string.transferFromTo,
                fromDate, toDate);
        tertiaryText.setText(time);
        SelectableFrameLayout layout = (SelectableFrameLayout) itemView;
        // Selection is re-read on every bind, so a recycled view shows the current selection
        // state.
        boolean selected = adapter.viewModel.selected.contains(fileRecord);
        layout.setSelected(selected);
    }
}
