/*
 * Hosts a sequence of child fragments in a full-screen dialog that has a toolbar and three shared
 * buttons. newInstance stores the fragment class names in the arguments. onViewCreated adds the
 * first one to container_dialog, and onActivityCreated, on a fresh start only, pushes the rest
 * onto the child back stack, each replacing the one before. The buttons take their visibility and
 * labels from the visible fragment when it is a StorageProvider, are rebuilt on every child
 * back-stack change, and send their clicks to that fragment's register. handleBack pops the child
 * stack before letting the dialog close.
 */
package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import app.batch.ActionListener;
import app.dialog.StatusEvent;
import app.log.LogUtil;
import com.lorsalor.explorer.UsbExplorerActivity;
import com.lanmebex.nexususb.importer.R;

import java.util.List;
import java.util.logging.Level;

/**
 * DialogFragment that displays an arbitrary number of Fragments
 * in a Dialog.
 */
public class ButtonDialogFragment extends DialogFragment implements FragmentManager.OnBackStackChangedListener,
        View.OnClickListener {
    public Button positiveButton;
    public Button negativeButton;
    public Button neutralButton;

    public ButtonDialogFragment() {
    }

    /**
     * Stores the class names under "fragmentClasses" in the given args, changing that Bundle in
     * place; every child created later gets this same Bundle as its arguments, and the first name
     * becomes the initial child.
     */
    public static ButtonDialogFragment newInstance(Bundle args, Class... flagClass) {
        final String[] flags = new String[flagClass.length];
        for (int i = 0; i < flags.length; i++) {
            flags[i] = flagClass[i].getName();
        }
        args.putStringArray("fragmentClasses", flags);
        final ButtonDialogFragment result = new ButtonDialogFragment();
        result.setArguments(args);
        return result;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Sets both window dimensions to MATCH_PARENT, so the dialog covers the whole screen
        // instead of the theme's default size.
        final Window window = getDialog().getWindow();
        final WindowManager.LayoutParams params = window.getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(params);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        final FragmentManager fragmentManager = getChildFragmentManager();
        final List<Fragment> fragments = fragmentManager.getFragments();
        // An empty child manager means this is a first creation; after a configuration change the
        // restored children are kept, and only the buttons are rebuilt from the last one.
        final boolean empty = fragments.isEmpty();
        if (empty) {
            final Bundle args = getArguments();
            final String[] classList = args.getStringArray("fragmentClasses");
            final FragmentTransaction transaction = fragmentManager.beginTransaction();
            // Only the first class is added here; the others are pushed onto the back stack in
            // onActivityCreated.
            final String className = classList[0];
            Fragment fragment = null;
            try {
                fragment = (Fragment) Class.forName(className).newInstance();
            } catch (Exception e) {
                LogUtil.appendRecord(Level.SEVERE, "t3", "Failed to create fragment", e);
            }
            if (fragment != null) {
                fragment.setArguments(args);
            }
            // A StorageProvider's name becomes the fragment tag, and onActivityCreated also uses
            // that tag as the back-stack entry name.
            final String tag;
            if (fragment instanceof StorageProvider) {
                tag = ((StorageProvider) fragment).getName();
            } else {
                tag = null;
            }
            transaction.add(R.id.container_dialog, fragment, tag);
            // Commit immediately.
            transaction.commitNow();
            // When more classes follow, onActivityCreated sets the buttons from the last of them
            // instead.
            if (classList.length == 1) {
                updateButtons(fragment, getContext());
            }
        } else { // Child fragments already exist
            // Button state is restored from the last fragment in the manager's list.
            final Fragment fragment = fragments.get(fragments.size() - 1);
            updateButtons(fragment, getContext());
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Removes the listener that is added at the end of onActivityCreated; onCancel removes it
        // on the cancel path as well.
        getChildFragmentManager().removeOnBackStackChangedListener(this);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog is built with this fragment and the current theme; the title bar is dropped
        // because the inflated layout has its own toolbar.
        final BackAwareDialog result = new BackAwareDialog(this, getActivity(), getTheme());
        result.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        return result;
    }

    /**
     * Hides all three buttons, then shows one button for each StatusEvent the fragment returns,
     * using its label. A fragment that is not a StorageProvider, including null, leaves the
     * buttons as they are. The codes map POSITIVE to button1, NEUTRAL to button2 (negativeButton)
     * and NEGATIVE to button3 (neutralButton), which is the pairing onClick reverses. The button
     * fields must already be set by onCreateView.
     */
    public void updateButtons(Fragment fragment, Context context) {
        if (fragment instanceof StorageProvider) {
            final StatusEvent[] volumes =
                    ((StorageProvider) fragment).getVolumes(context);
            positiveButton.setVisibility(View.GONE);
            negativeButton.setVisibility(View.GONE);
            neutralButton.setVisibility(View.GONE);
            for (StatusEvent volume : volumes) {
                final Button button;
                switch (volume.code) {
                    case DialogInterface.BUTTON_POSITIVE:
                        button = positiveButton;
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        button = neutralButton;
                        break;
                    case DialogInterface.BUTTON_NEUTRAL:
                        button = negativeButton;
                        break;
                    default:
                        button = null;
                }
                button.setVisibility(View.VISIBLE);
                button.setText(volume.label);
            }
        }
    }

    @Override
    public void onBackStackChanged() {
        final FragmentManager fragmentManager = getChildFragmentManager();
        // Reads whichever fragment fills the container after a push or pop and rebuilds the
        // buttons for it.
        final Fragment fragment = fragmentManager.findFragmentById(R.id.container_dialog);
        updateButtons(fragment, getContext());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final FragmentManager fragmentManager = getChildFragmentManager();
        // Skipped on restore, when the child back stack comes back from saved state.
        if (savedInstanceState == null) {
            // Put the additional fragments on the back stack.
            final Bundle args = getArguments();
            final String[] classList = args.getStringArray("fragmentClasses");
            if (classList.length > 1) {
                Fragment fragment = null;
                final FragmentTransaction transaction2 = fragmentManager.beginTransaction();
                // Each class from index 1 onward replaces the previous one within one transaction,
                // and each gets its own back-stack entry named by its tag. For classes A, B and C,
                // only B and C are pushed here, and C ends up visible. Because commit() is
                // asynchronous, the buttons are set directly from the last created fragment rather
                // than read from the container.
                for (int i = 1; i < classList.length; i++) {
                    final String className = classList[i];
                    try {
                        fragment = (Fragment) Class.forName(className).newInstance();
                    } catch (Exception e) {
                        fragment = null;
                        LogUtil.appendRecord(Level.SEVERE, "t3", "Failed to create fragment", e);
                    }
                    if (fragment != null) {
                        fragment.setArguments(args);
                    }
                    final String tag;
                    if (fragment instanceof StorageProvider) {
                        tag = ((StorageProvider) fragment).getName();
                    } else {
                        tag = null;
                    }
                    transaction2.replace(R.id.container_dialog, fragment, tag);
                    transaction2.addToBackStack(tag);
                }
                transaction2.commit();
                updateButtons(fragment, getContext());
            }
        }
        // Registered on every creation, restored or not, so later pushes and pops keep the buttons
        // in step.
        fragmentManager.addOnBackStackChangedListener(this);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (getActivity() instanceof ActionListener) {
            final UsbExplorerActivity activity = (UsbExplorerActivity) getActivity();
            // The "filesDest" dialog pops the activity's back stack. Any other tag resets the
            // pending action.
            if ("filesDest".equals(getTag())) {
                activity.getSupportFragmentManager().popBackStack();
            } else {
                activity.getActionViewModel().reset();
            }
        }
        getChildFragmentManager().removeOnBackStackChangedListener(this);
    }

    @Override
    public void onClick(View v) {
        final Fragment fragment = getChildFragmentManager()
                .findFragmentById(R.id.container_dialog);
        // Clicks are ignored when the container holds no StorageProvider. The view id is turned
        // back into the DialogInterface code that updateButtons used to show that button, and
        // register receives the code along with this dialog.
        if (fragment instanceof StorageProvider) {
            final int which;
            switch (v.getId()) {
                case android.R.id.button1:
                    which = DialogInterface.BUTTON_POSITIVE;
                    break;
                case android.R.id.button2:
                    which = DialogInterface.BUTTON_NEUTRAL;
                    break;
                case android.R.id.button3:
                    which = DialogInterface.BUTTON_NEGATIVE;
                    break;
                default:
                    // Only the three button ids wired in onCreateView reach this switch.
                    throw new IllegalArgumentException("Bad button id: " + v.getId());
            }
            ((StorageProvider) fragment).register(which, this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // Inflated with attachToRoot set to false because the fragment framework attaches the
        // returned view itself.
        final View layout = inflater.inflate(R.layout.dialog_toolbar, parent, false);
        final Toolbar toolbar = (Toolbar) layout.findViewById(R.id.toolbar);
        // The toolbar's navigation icon cancels the dialog, which leads to onCancel.
        toolbar.setNavigationOnClickListener(v -> getDialog().cancel());
        // updateButtons reads these fields, so they must be assigned here, before onViewCreated
        // runs.
        positiveButton = layout.findViewById(android.R.id.button1);
        negativeButton = layout.findViewById(android.R.id.button2);
        neutralButton = layout.findViewById(android.R.id.button3);
        positiveButton.setOnClickListener(this);
        negativeButton.setOnClickListener(this);
        neutralButton.setOnClickListener(this);
        return layout;
    }

    /**
     * Handles a back press.
     *
     * @return true if processed, otherwise false
     */
    public boolean handleBack() {
        final FragmentManager fragmentManager = getChildFragmentManager();
        final Fragment fragment = fragmentManager.findFragmentById(
                R.id.container_dialog);
        final boolean handled;
        // A selectable fragment that reports isSelectable() consumes the press with no pop.
        // Otherwise one child back-stack entry is popped, and false is returned only when the
        // stack is empty, leaving the press to the caller.
        if (fragment instanceof Selectable && ((Selectable) fragment).isSelectable()) {
            handled = true;
        } else {
            if (fragmentManager.getBackStackEntryCount() > 0) {
                fragmentManager.popBackStack();
                handled = true;
            } else {
                handled = false;
            }
        }
        return handled;
    }
}
