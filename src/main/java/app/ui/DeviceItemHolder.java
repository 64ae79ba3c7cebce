/*
 * Row holder for the device and storage lists that chooses what to draw from the view type fixed
 * at construction. The constructor finds an icon and two text views. bind casts the item to the
 * model for that type: a storage unit, an MTP file system, a path entry or a batch range entry.
 * Each branch sets this holder as the row's click listener, picks an icon from the item's state or
 * kind, and fills the text lines.
 */
package app.ui;

import app.batch.RangeEntry;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;


import app.util2.AppUtils;
import com.lorsalor.usb.mtp.MtpDeviceConnection;
import com.lanmebex.nexususb.importer.R;
import fat.Partition;
import mtp.MtpFileSystem;
import mtp.MtpStorage;
import scsi.StorageUnit;
import storage.file.FileSystemType;
import storage.file.PathInfo;
import usb.transfer.UsbInterfaceInfo;

public final class DeviceItemHolder extends BaseClickableHolder {
    public final ImageView icon;
    public final TextView primaryText;
    public final TextView secondaryText;
    public final int viewType;

    /**
     * Every branch performs the same three lookups, so the found views never depend on viewType;
     * only bind does.
     */
    public DeviceItemHolder(View view, int viewType) {
        super(view);
        this.viewType = viewType;
        if (viewType != 1) {
            if (viewType != 2) {
                if (viewType != 3) {
                    icon = view.findViewById(R.id.image);
                    primaryText = view.findViewById(R.id.text_primary);
                    secondaryText = view.findViewById(R.id.text_secondary);
                    return;
                }
                icon = view.findViewById(R.id.image);
                primaryText = view.findViewById(R.id.text_primary);
                secondaryText = view.findViewById(R.id.text_secondary);
                return;
            }
            icon = view.findViewById(R.id.image);
            primaryText = view.findViewById(R.id.text_primary);
            secondaryText = view.findViewById(R.id.text_secondary);
            return;
        }
        icon = view.findViewById(R.id.image);
        primaryText = view.findViewById(R.id.text_primary);
        secondaryText = view.findViewById(R.id.text_secondary);
    }

    @Override
    public final void bind(Object item) {
        // Binds StorageUnit for type 0, MtpFileSystem for 1, PathInfo for 2, and RangeEntry for any
        // other type.
        switch (this.viewType) {
            case 0: {
                final StorageUnit storageUnit = (StorageUnit) item;
                this.itemView.setOnClickListener(this);
                int iconId;
                // States 1, 200 and 1000 get their own icons, and any other state shows the
                // warning icon.
                switch (storageUnit.state) {
                    case 1:
                        iconId = R.drawable.ic_no_sd_card_white_24dp;
                        break;
                    case 200:
                        iconId = R.drawable.ic_disc_full_white_24dp;
                        break;
                    case 1000:
                        iconId = R.drawable.ic_folder_white_24dp;
                        break;
                    default:
                        iconId = R.drawable.ic_warning_white_24dp;
                }
                icon.setImageResource(iconId);
                final Context context = primaryText.getContext();
                // State 1000 shows the file system type and size, state 100 the product id.
                if (storageUnit.state == 1000) {
                    final Partition partitionScheme = storageUnit.partitionScheme;
                    final FileSystemType fsType = partitionScheme != null ? partitionScheme.getType() : null;
                    final Resources resources = context.getResources();
                    // The label follows the type's ordinal. A null partition, ordinal 0 or an
                    // ordinal above 7 all show unknown.
                    int labelResId = fsType == null ? R.string.unknown : switch (fsType.ordinal()) {
                        case 1 -> R.string.fat12;
                        case 2 -> R.string.fat16;
                        case 3 -> R.string.fat32;
                        case 4 -> R.string.fat64;
                        case 5 -> R.string.ntfs;
                        case 6 -> R.string.extX;
                        case 7 -> R.string.local;
                        default -> R.string.unknown;
                    };
                    primaryText.setText(resources.getString(labelResId));
                    // Visibility is set on both paths because holders are reused for rows in
                    // different states.
                    secondaryText.setVisibility(View.VISIBLE);
                    final Partition sizedPartition = storageUnit.partitionScheme;
                    // The size in bytes is the partition length times the sector size. For
                    // example, a length of 2,097,152 with 512-byte sectors gives 1,073,741,824
                    // bytes; no partition gives 0.
                    long size = sizedPartition == null ? 0L : sizedPartition.getLength() * storageUnit.partitionScheme.getSectorSize();
                    secondaryText.setText(AppUtils.formatFileSize(size));
                    return;
                }
                final int state = storageUnit.state;
                if (state == 100) {
                    primaryText.setText(storageUnit.productId);
                } else {
                    // Other states look up a message in messageIds and show the scanning text when
                    // the state has no entry.
                    final Integer messageId = (Integer) StorageUnit.messageIds.get(state);
                    primaryText.setText(context.getString(messageId == null ? R.string.scanning : messageId));
                }
                secondaryText.setVisibility(View.GONE);
                return;
            }
            case 1: {
                final MtpFileSystem mtpFileSystem = (MtpFileSystem) item;
                this.itemView.setOnClickListener(this);
                final MtpStorage storage = mtpFileSystem.storage;
                int localIcon = R.drawable.ic_folder_white_24dp;
                // The short at offset 0 of the storage buffer selects the SD-card icon when it
                // equals 4, and the long at offset 6 is shown as the size.
                if (storage.buffer.getShort(0) == 4) {
                    localIcon = R.drawable.ic_sd_storage_white_24dp;
                }
                icon.setImageResource(localIcon);
                primaryText.setText(storage.name);
                secondaryText.setText(AppUtils.formatFileSize(storage.buffer.getLong(6)));
                return;
            }
            case 2: {
                final PathInfo pathInfo = (PathInfo) item;
                this.itemView.setOnClickListener(this);
                String pathDisplay;
                // The shared registry object is matched by identity and draws a placeholder row
                // with the not-found text and an empty second line.
                if (pathInfo == StorageFragment.sharedRegistry) {
                    primaryText.setText(primaryText.getContext().getString(R.string.notFound));
                    icon.setImageResource(R.drawable.ic_usb_white_24dp);
                    secondaryText.setText(null);
                    return;
                }
                final String name = pathInfo.getName();
                final String state = pathInfo.getState();
                // A null state counts as ready and shows the path. Any state not starting with
                // "mounted", such as "unmounted", shows the not-ready text, a dash and the state.
                if (state != null && !state.startsWith("mounted")) {
                    pathDisplay = secondaryText.getContext().getString(R.string.deviceNotReady) + " - " + state;
                } else {
                    pathDisplay = pathInfo.getPath();
                }
                int iconResIdInner = R.drawable.ic_folder_white_24dp;
                // USB interfaces show a camera icon when they are MTP and a USB icon otherwise.
                // Document trees get the special-folder icon, and everything else gets a plain
                // folder.
                if (pathInfo instanceof UsbInterfaceInfo) {
                    final UsbInterfaceInfo usbInterfaceInfo = (UsbInterfaceInfo) pathInfo;
                    if (MtpDeviceConnection.isMtpInterface(usbInterfaceInfo.usbInterface)) {
                        iconResIdInner = R.drawable.ic_camera_alt_white_24dp;
                    } else {
                        iconResIdInner = R.drawable.ic_usb_white_24dp;
                    }
                } else if (pathInfo instanceof DocumentTreeFile) {
                    iconResIdInner = R.drawable.ic_folder_special_white_24dp;
                }
                icon.setImageResource(iconResIdInner);
                primaryText.setText(name);
                secondaryText.setText(pathDisplay);
                return;
            }
            default: {
                final RangeEntry batchItem = (RangeEntry) item;
                this.itemView.setOnClickListener(this);
                icon.setImageResource(batchItem.iconRes);
                primaryText.setText(primaryText.getContext().getText(batchItem.titleRes));
                // The count is formatted with the configuration's locale, so its digits follow the
                // device language.
                secondaryText.setText(String.format(primaryText.getResources().getConfiguration().locale, "%1$d", batchItem.count));

                final GradientDrawable gradientDrawable = new GradientDrawable();
                final Resources resources = primaryText.getResources();
                final int inset = resources.getDimensionPixelSize(R.dimen.round_rect_inset);
                gradientDrawable.setCornerRadius(resources.getDimension(R.dimen.imageCornerRadius));
                // The masks keep the RGB and cap the alpha. For example, 0xFF2196F3 gives a
                // 0xA02196F3 stroke and a 0x202196F3 fill. Because this is a bitwise AND, a source
                // alpha of 0x5F becomes 0x00 in the stroke.
                gradientDrawable.setStroke(resources.getDimensionPixelSize(R.dimen.round_rect_stroke), batchItem.color & 0xA0FFFFFF);
                gradientDrawable.setColor(batchItem.color & 0x20FFFFFF);
                // The inset keeps the rounded rectangle off the row edges, and the background is
                // rebuilt on every bind.
                this.itemView.setBackground(new InsetDrawable(gradientDrawable, inset));
                return;
            }
        }
    }
}
