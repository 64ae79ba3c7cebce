/*
 * Builds the alert shown when a storage volume is already mounted: a message of bulleted options
 * and three buttons, each wired to a StorageDialogListener with its own code. The volume comes
 * from the fragment arguments. On API 30 and later, its directory decides whether the first option
 * uses the read-only wording.
 */
package app.ui;

import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.os.storage.StorageVolume;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BulletSpan;

import com.lanmebex.nexususb.importer.R;

import java.io.File;
import java.util.Objects;

public class VolumeMountDialog extends androidx.fragment.app.DialogFragment {
    public static final int DEFAULT_STATE = 0;

    @Override
    @SuppressWarnings("deprecation")
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        SpannableStringBuilder options = new SpannableStringBuilder(getString(R.string.optionsLabel));
        // With the newline that appendOption adds before each option, this leaves a blank line
        // between the label and the first bullet.
        options.append('\n');
        // Only known from API 30 on; null means unknown
        File directory;
        Boolean readOnly;
        if (Build.VERSION.SDK_INT >= 30 && (directory = getVolume().getDirectory()) != null) {
            readOnly = !directory.canWrite();
        } else {
            readOnly = null;
        }
        // The identity test works because autoboxing the canWrite result yields the shared
        // Boolean.TRUE or Boolean.FALSE. Null, meaning unknown, falls through to the ordinary
        // wording.
        if (readOnly == Boolean.TRUE) {
            appendOption(options, R.string.optionsUseExistingReadOnly);
        } else {
            appendOption(options, R.string.optionsUseExisting);
        }
        appendOption(options, R.string.optionsUnmount);
        appendOption(options, R.string.optionsForce);

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(requireActivity());
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle(R.string.volumeAlreadyMounted);
        builder.setMessage(options);
        // Codes 0, 1 and 2 tell the listener which button was pressed: use, unmount or force.
        builder.setPositiveButton(R.string.use, new StorageDialogListener(this, 0));
        builder.setNegativeButton(R.string.unmount, new StorageDialogListener(this, 1));
        StorageDialogListener forceListener = new StorageDialogListener(this, 2);
        builder.setNeutralButton(R.string.force, forceListener);

        return builder.create();
    }

    /**
     * The start index is taken after the newline and before the text, so the bullet covers just
     * the option. For example, with the builder at length 12 after the newline and a 7-character
     * option, the span runs from 12 to 19.
     */
    public final void appendOption(SpannableStringBuilder stringBuilder, int stringResource) {
        stringBuilder.append('\n');
        String option = getString(stringResource);
        int index = stringBuilder.length();
        stringBuilder.append(option);
        BulletSpan bulletSpan = new BulletSpan();
        stringBuilder.setSpan(bulletSpan, index, (index + option.length()), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
    }

    @SuppressWarnings("deprecation")
    public final StorageVolume getVolume() {
        // requireArguments throws when the fragment has no arguments, and requireNonNull throws
        // when the volume extra is missing.
        Bundle args = requireArguments();
        // The typed getParcelable overload is used from API 33 on; older releases use the untyped
        // one.
        StorageVolume volume =
                Build.VERSION.SDK_INT >= 33 ?
                        args.getParcelable(StorageVolume.EXTRA_STORAGE_VOLUME, StorageVolume.class) :
                        args.getParcelable(StorageVolume.EXTRA_STORAGE_VOLUME);
        return Objects.requireNonNull(volume);
    }
}
