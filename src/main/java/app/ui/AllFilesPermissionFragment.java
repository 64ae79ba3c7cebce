/*
 * Asks the user to grant all-files access and reacts to the outcome. The view shows a label built
 * from the app name and the app's own icon. The button opens the system settings page for this
 * package. When that page returns, the fragment either restarts the whole app (access granted) or
 * swaps itself for the storage fragment (still denied).
 */
package app.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.net.Uri;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.lanmebex.nexususb.importer.R;

public class AllFilesPermissionFragment extends Fragment {
    public static final int NO_FLAGS = 0;

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        final View fragmentView = inflater.inflate(R.layout.fragment_allow_all_files, container, false);
        final TextView textView = fragmentView.findViewById(R.id.label);
        textView.setText(getResources().getString(R.string.allow_all_files, getString(R.string.app_name)));
        final Button allowButton = fragmentView.findViewById(R.id.allow);
        // Request code 0 is sent, but onActivityResult does not check it, so any result delivered
        // to this fragment takes the same path.
        allowButton.setOnClickListener(v -> startActivityForResult(
                new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                        Uri.fromParts("package", requireContext().getPackageName(), null)), 0));

        final Context context = requireContext();
        final PackageManager packageManager = context.getPackageManager();
        try {
            // Reads this package's own ApplicationInfo only to get its icon resource for the image
            // view; if the lookup fails, the image keeps whatever the layout set.
            final ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            final ImageView icon = fragmentView.findViewById(R.id.image);
            icon.setImageResource(applicationInfo.icon);
        } catch (PackageManager.NameNotFoundException ignore) {
        }
        return fragmentView;
    }

    @Override
    public final void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(Environment.isExternalStorageManager()) {
            final Context context = requireContext();

            // Granted: the launcher intent is started as a fresh task, then System.exit(0) ends
            // this process so the app comes back up with the new permission in force.
            final Intent mStartActivity = context.getPackageManager().
                    getLaunchIntentForPackage(context.getPackageName());
            final ComponentName componentName = mStartActivity.getComponent();
            context.startActivity(Intent.makeRestartActivityTask(componentName));
            System.exit(0);
        } else {
            // Denied: removing this fragment and adding the storage fragment share one
            // transaction, so both changes are committed together.
            final FragmentManager fragmentManager = getParentFragmentManager();
            final FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.remove(this);
            ((MainActivity) requireActivity()).addStorageFragment(transaction);
            transaction.commit();
        }
    }
}
