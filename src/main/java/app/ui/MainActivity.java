/*
 * Base activity that hosts every screen in one primary fragment container and wires it to the
 * app's storage layer. Subclasses fill in the abstract hooks. It shows the storage picker or an
 * all-files permission screen on a fresh start, and resolves per-volume view models from the
 * application's store. It also runs the options menu (settings, about, unmount, debug log mail)
 * and routes errors to the visible fragment or an error snack. Shared state ties the lifecycle
 * callbacks together. onCreate measures systemInsets, which setLoading and
 * onSystemUiVisibilityChange use to lift the snack container, and setLoading records fullScreen
 * for the visibility callback. currentFragment is a cache that back-stack changes clear, and the
 * menu item fields set in onCreateOptionsMenu are read in onPrepareOptionsMenu. onResume and
 * onPause attach and detach this activity from the application's dialog shower and the file system
 * manager's config listener.
 */
package app.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.URLSpan;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.ActionBarContainer;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.batch.ActionException;
import app.batch.BaseActionViewModel;
import app.batch.FileSystemViewModel;
import app.batch.FileScanViewModel;
import app.batch.MediaSource;
import app.batch.ScanViewModelFactory;
import app.batch.TypedEntry;
import app.batch.ViewModelFactory;
import com.lorsalor.explorer.UsbExplorerActivity;
import com.lorsalor.fs.IFileSystem;
import com.lorsalor.widget.DialogFragmentShower;
import com.lorsalor.widget.SnackContainer;
import com.lorsalor.widget.SnackError;
import com.lanmebex.nexususb.AboutDialogFragment;
import com.lanmebex.nexususb.FileSystemManager;
import com.lanmebex.nexususb.NexusUsbApplication;
import com.lanmebex.nexususb.importer.NexusUsbImporterApplication;
import com.lanmebex.nexususb.importer.R;
import callback.BaseCallback;
import ui.photo.MessageDialogFragment;
import events.StatusEvent;
import fat.LogDispatcher;
import fat.FatFileSystem;
import fat.Visitor;
import app.log.LogBuffer;
import app.log.LogHandler;
import app.log.LogUtil;
import app.media.metadata.MediaEntry;
import app.util2.AppUtils;
import app.storage.docs.SafVolume;
import app.storage.docs.StorageVolume2;
import storage.file.FileSystemType;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.channels.Channel;
import java.nio.channels.WritableByteChannel;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

/**
 * reportError, showFileInfo and the settings and about menu actions cast this to
 * UsbExplorerActivity, so they only work when the concrete subclass is that activity; any other
 * subclass gets a ClassCastException there.
 */
public abstract class MainActivity extends AppCompatActivity
        implements MoveListener, StateListener, FragmentManager.OnBackStackChangedListener,
        View.OnSystemUiVisibilityChangeListener,
        Visitor, ExplorerHost, UnmountListener {

    /**
     * Null until onCreateOptionsMenu runs; onPrepareOptionsMenu dereferences this and
     * sendDebugMenuItem without a null check, so the menu must be created first.
     */
    public MenuItem unmountMenuItem;
    public MenuItem sendDebugMenuItem;
    /**
     * Set only at the end of setLoading. onSystemUiVisibilityChange reads it to decide whether the
     * snack must clear the navigation bar.
     */
    public boolean fullScreen;
    /**
     * Filled in onCreate as real display size minus usable size. For example, a real size of
     * 1080x2340 with a usable size of 1080x2214 leaves (0, 126), and y is then the navigation bar
     * height used to lift the snack container.
     */
    public final Point systemInsets = new Point();
    /**
     * Cache for getCurrentFragment. It is reset to null on every back-stack change and after a
     * back press, so the next lookup reads the container again.
     */
    public Fragment currentFragment;
    /**
     * Written when setLoading(true) swaps in the transparent colour, and restored by
     * setLoading(false).
     */
    public int savedNavBarColor;
    public SnackContainer snackContainer;
    public DateFormat dateFormat;

    /**
     * Scoped to this activity and creates models through their no-argument constructors.
     */
    public ViewModelProvider modelProvider;
    /**
     * Also scoped to this activity, but its factory can build models that take the Application in
     * their constructor.
     */
    public ViewModelProvider appModelProvider;

    /**
     * Static, so every activity instance shares the same list. Each entry holds an icon, a label,
     * a colour and a mode byte; the photos section has mode 1 and the file manager mode 0, and
     * findSectionByType matches on that byte.
     */
    public static final ArrayList<TypedEntry> sections = new ArrayList<TypedEntry>(Arrays.asList(
            new TypedEntry(R.drawable.ic_photo_library_white_24dp, R.string.photos,
                    Color.BLUE, (byte) 1),
            new TypedEntry(R.drawable.ic_folder_white_24dp, R.string.fileManager,
                    Color.YELLOW, (byte) 0)
    ));

    /**
     * Linear search that returns the first entry whose mode matches. For example, mode 0 gives the
     * file manager entry, and a mode no entry has, such as 5, gives null.
     */
    public static TypedEntry findSectionByType(final byte mode) {
        for (TypedEntry entry : sections) {
            if (entry.mode == mode) {
                return entry;
            }
        }
        return null;
    }

    /**
     * The whole text is appended, but only the first occurrence of link inside it becomes a span,
     * offset by the builder's length before the append. For example, with a builder of length 10,
     * text "Uses LibRaw" and link "LibRaw" (index 5), the span covers 15 to 21. If link is absent,
     * the text is appended with no span.
     */
    public static void appendLink(SpannableStringBuilder builder, String text, String link, String url) {
        int linkStart = builder.length();
        builder.append(text);
        int textStart = text.indexOf(link);
        if (textStart >= 0) {
            final int start = linkStart + textStart;
            final URLSpan span = new URLSpan(url);
            builder.setSpan(span, start, start + link.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * Builds the URI string for the entry's file on the given file system. An IOException is
     * passed to reportError and the method returns null, so callers must handle null.
     */
    public final String getDocumentId(MediaEntry entry, final IFileSystem iFileSystem) {
        try {
            return FileSystemManager.buildUriString(entry.file, iFileSystem);
        } catch (IOException e) {
            reportError("getDocumentId()", e);
        }
        return null;
    }

    /**
     * Returns null when no file system has this id. The model is kept in the application's store,
     * not this activity's, so it survives activity recreation. Its key is the file system's size and
     * identity, the id and the mode, dash-separated, so key K with id 3 in mode 4 gives "K-3-4":
     * each mode of a mounted volume has its own model.
     */
    public final FileSystemViewModel getVolumeViewModel(final byte mode, final int fileSystemId) {
        final NexusUsbApplication application = getApp();
        // A lookup that finds nothing makes the whole method return null before any factory or key
        // is built.
        final IFileSystem fileSystem = application.getFileSystemManager().getFileSystem(fileSystemId);
        if (fileSystem == null) {
            return null;
        }
        // Mode 0 browses folders, any other mode lists media
        final ViewModelProvider.Factory factory = mode == 0
                ? new ViewModelFactory(application, fileSystem, false, 1)
                : new ScanViewModelFactory(application, fileSystem, mode);
        // The mounted instance is part of the key: a volume mounted again, or another tree of it, gets new models.
        final String key = Long.toHexString(fileSystem.getSize()) + "@" + Integer.toHexString(System.identityHashCode(fileSystem))
                + "-" + fileSystemId + "-" + mode;
        // The factory is only consulted when the application store has no model under this key.
        // Later calls with the same key return the existing model and discard the freshly built
        // factory.
        return new ViewModelProvider(getApp().viewModelStore, factory).get(key, FileSystemViewModel.class);
    }

    public abstract boolean handleMenuAction(MenuItem menuItem, MediaSource ms);

    public abstract void onFileSelected(MediaEntry entry);

    public final void reportError(final String title, final Throwable throwable) {
        // Errors go only to the fragment currently in the primary container. If that fragment does
        // not implement BaseCallback, the error is dropped and the action view model is not reset.
        // The throwable may be null, as visit passes.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container_primary);
        if (fragment instanceof BaseCallback) {
            BaseCallback callback = (BaseCallback) fragment;
            callback.logError(title, throwable);
            ((UsbExplorerActivity) this).getActionViewModel().reset();
        }
    }

    @Override
    public final void unmountVolume(final FileSummary summary) {
        // A lookup that finds nothing fails both instanceof tests below, so the method then does
        // nothing.
        final IFileSystem fileSystem = getApp().getFileSystemManager().findFileSystemById(summary.fileId);
        // && binds tighter than ||, so every SafVolume takes this branch, while a StorageVolume2
        // takes it only when its volume type is not LOCAL.
        if ((fileSystem instanceof SafVolume)
                || (fileSystem instanceof StorageVolume2)
                && fileSystem.getVolume() != FileSystemType.LOCAL) {
            new UnmountDialogFragment().show(getSupportFragmentManager(), "useStorage");
            fileSystem.getError();
        } else if (fileSystem instanceof FatFileSystem) {
            final FatFileSystem fatFileSystem = (FatFileSystem) fileSystem;
            final List<String> inUse;
            // Collect the channels that are still open on the drive
            synchronized (fatFileSystem.channels) {
                if (fatFileSystem.channels.size() == 0) {
                    inUse = Collections.emptyList();
                } else {
                    final ArrayList<String> openChannels = new ArrayList<>(fatFileSystem.channels.size());
                    // Channels are held weakly. Cleared references and closed channels are
                    // skipped, so only channels that are still alive and open count as in use.
                    for (WeakReference<WritableByteChannel> reference : fatFileSystem.channels) {
                        final Channel channel = reference.get();
                        if (channel != null && channel.isOpen()) {
                            openChannels.add(channel.toString());
                        }
                    }
                    inUse = openChannels;
                }
            }
            // With nothing open the volume is handled at once and a toast confirms it. Otherwise
            // the open channel names are logged at FINE and a dialog explains the drive is in use,
            // leaving the volume as it is.
            if (inUse.isEmpty()) {
                fileSystem.getError();
                Toast.makeText(this, R.string.unmounted, Toast.LENGTH_SHORT).show();
            } else {
                LogUtil.log(Level.FINE, "Unmount", inUse.toString());
                MessageDialogFragment.newInstance(android.R.drawable.ic_dialog_alert,
                        getString(R.string.unmount),
                        getString(R.string.unmountDriveInUse))
                        .show(getSupportFragmentManager(), "driveInUse");
            }
        }
    }

    public abstract void onVolumeFragment(IFileSystem iFileSystem, Fragment fragment);

    public final void moveSnackContainer(final int insetBottom, final boolean animStart) {
        // The container is moved up by the inset through a negative translation; for example, an
        // inset of 126 gives translationY -126.
        final float newY = -insetBottom;
        if (snackContainer.getY() != newY) {
            // Animation is only used when the container is visible and the caller asks for it;
            // otherwise the position changes at once, with no animation.
            if (snackContainer.getVisibility() == View.VISIBLE && animStart) {
                snackContainer.animate()
                        .translationY(newY)
                        .start();
            } else {
                snackContainer.setTranslationY(newY);
            }
        }
    }

    public final void showFileInfo(final MediaSource mediaSource) {
        try {
            ((UsbExplorerActivity) this).getActionViewModel().beginAction(BaseActionViewModel.ACTION_COUNT, mediaSource);
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            // Replacing the container and adding to the back stack under "info" lets Back return
            // to the previous screen.
            ft.replace(R.id.container_primary, new InfoFragment(), "info");
            ft.addToBackStack("info");
            ft.commit();
        } catch (ActionException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    public abstract void onSectionSelected(TypedEntry section, int index);

    public abstract void onFileOperation(int fileOperationType, MediaEntry entry, int count);

    public abstract void onNavigate(FileScanViewModel actionViewModel);

    public final void showFragment(final Fragment fragment, final String tag) {
        final FragmentManager fm = getSupportFragmentManager();
        // Committing after the state is saved would throw IllegalStateException, so in that case
        // the fragment is dropped, not queued.
        if (!fm.isStateSaved()) {
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.container_primary, fragment, tag);
            ft.addToBackStack(tag);
            ft.commit();
        }
    }

    public final void addStorageFragment(FragmentTransaction ft) {
        // The launching intent's "device" extra is copied into the fragment's arguments and is
        // null when the intent has none. The fragment is added without a back-stack entry, and the
        // caller must commit the transaction.
        final Bundle args = StorageFragment.createArguments(0, null, getString(R.string.selectSourceLabel));
        final Intent intent = getIntent();
        args.putParcelable("device", intent.getParcelableExtra("device"));
        final StorageFragment fragment = new StorageFragment();
        fragment.setArguments(args);
        ft.add(R.id.container_primary, fragment, "storage");
    }

    @Override
    public final void visit(StatusEvent statusEvent) {
        final String msg;
        // Type 1 and type 2 get localized messages, with type 2 adding the event's detail after a
        // blank line. Any other type gets a fixed English text.
        switch (statusEvent.type) {
            case 1:
                msg = getString(R.string.fs_uncommitted);
                break;
            case 2:
                msg = getString(R.string.fs_corrupt_file) + "\n\n" + statusEvent.detail;
                break;
            default:
                msg = "Internal Error";
        }
        // runOnUiThread runs the report at once when already on the UI thread and posts it
        // otherwise, so this callback may arrive on any thread.
        runOnUiThread(() -> reportError(msg, null));
    }

    @Override
    public final void setLoading(final boolean loading) {
        final Window window = getWindow();
        final View decorView = window.getDecorView();
        final ActionBar actionBar = getSupportActionBar();
        final int insetBottom, colorPrimary;
        if (loading) {
            // Loading mode lays content out behind both system bars and makes them transparent.
            // The snack container is lifted by the navigation bar height so it is not drawn under
            // it.
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            colorPrimary = getResources().getColor(R.color.transparentBlack);
            window.setStatusBarColor(colorPrimary);
            savedNavBarColor = window.getNavigationBarColor();
            window.setNavigationBarColor(colorPrimary);
            insetBottom = systemInsets.y;
        } else {
            // Values come back in the order of the requested attribute array: index 0 is
            // colorPrimary and index 1 colorPrimaryDark. The array must be recycled after reading.
            final TypedArray attributes = getTheme().obtainStyledAttributes(R.style.AppTheme,
                    new int[]{R.attr.colorPrimary, R.attr.colorPrimaryDark});
            window.setStatusBarColor(attributes.getColor(1, 0));
            window.setNavigationBarColor(savedNavBarColor);
            colorPrimary = attributes.getColor(0, 0);
            attributes.recycle();

            // Clearing every flag returns to the normal layout, where the snack needs no lift.
            decorView.setSystemUiVisibility(0);
            insetBottom = 0;
        }
        moveSnackContainer(insetBottom, false);

        if (actionBar != null) {
            final ColorDrawable background = new ColorDrawable(colorPrimary);
            actionBar.setBackgroundDrawable(background);
        }

        // Clear the margins of the action bar container
        ViewGroup decorChild = (ViewGroup) decorView.findViewById(android.R.id.content).getParent();
        ActionBarContainer actionBarContainer = null;
        for (int i = 0; i < decorChild.getChildCount(); i++) {
            if (decorChild.getChildAt(i) instanceof ActionBarContainer) {
                actionBarContainer = (ActionBarContainer) decorChild.getChildAt(i);
                break;
            }
        }
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) actionBarContainer.getLayoutParams();
        params.leftMargin = 0;
        params.topMargin = 0;
        params.rightMargin = 0;
        params.bottomMargin = 0;
        actionBarContainer.setLayoutParams(params);

        // Stored last, after the bars and snack are updated, for onSystemUiVisibilityChange to
        // read.
        this.fullScreen = loading;
    }

    @Override
    public final void onBackStackChanged() {
        currentFragment = null;
    }

    @Override
    public final void setEnabled(final boolean set) {
        final View decorView = getWindow().getDecorView();
        int uiOptions = decorView.getWindowSystemUiVisibility();
        if (set) {
            // Hides both bars in immersive mode while keeping layout flags that place content
            // behind them. The existing flags are the starting value, so other bits are kept.
            uiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        } else {
            // Only the hiding flags are removed. The layout flags stay, so content keeps the size
            // it had while the bars were hidden.
            uiOptions &= ~(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE);
        }
        decorView.setSystemUiVisibility(uiOptions);
    }

    public final Fragment getCurrentFragment() {
        if (currentFragment == null) {
            final FragmentManager fm = getSupportFragmentManager();
            // Looked up only when the cache is empty.
            currentFragment = fm.findFragmentById(R.id.container_primary);
        }
        return currentFragment;
    }

    @Override
    public final void onBackPressed() {
        final Fragment fragment = getCurrentFragment();
        if (fragment instanceof Selectable) {
            final Selectable selectable = (Selectable) fragment;
            // While the current fragment reports it is selectable, Back is consumed here and
            // neither the back stack nor the activity changes.
            if (selectable.isSelectable()) {
                return;
            }
        }
        super.onBackPressed();
        // The pop changed the top fragment, so the cache is cleared for the next lookup.
        currentFragment = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        modelProvider = new ViewModelProvider(this, new ViewModelProvider.NewInstanceFactory());
        appModelProvider = new ViewModelProvider(this, ViewModelProvider.AndroidViewModelFactory.getInstance(getApplication()));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        final FragmentManager fm = getSupportFragmentManager();

        // Only a fresh start initializes logging and adds the first fragment; after recreation the
        // fragment manager restores the existing fragments.
        if (savedInstanceState == null) {
            initLogging();

            FragmentTransaction ft = fm.beginTransaction();
            // From Android 11 on, without all-files access, the permission screen comes first;
            // otherwise the storage picker is shown directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !Environment.isExternalStorageManager()) {
                AllFilesPermissionFragment permissionFragment = new AllFilesPermissionFragment();
                ft.add(R.id.container_primary, permissionFragment, "AllowAllFiles");
            } else {
                addStorageFragment(ft);
            }
            ft.commit();
        }
        // Registered on every creation, since each recreated activity is a new listener instance.
        fm.addOnBackStackChangedListener(this);
        snackContainer = (SnackContainer) findViewById(R.id.snack_container);
        // Brings back an error message that onSaveInstanceState stored under "snackMessage".
        if (savedInstanceState != null) {
            final CharSequence message = savedInstanceState.getCharSequence("snackMessage");
            if (message != null) {
                showSnackError(message);
            }
        }
        // Size of the system bars: real display size minus usable size
        final WindowManager wm = getWindowManager();
        final Display display = wm.getDefaultDisplay();
        final Point insets = systemInsets;
        display.getRealSize(insets);
        final Point bounds = new Point();
        display.getSize(bounds);
        insets.x -= bounds.x;
        insets.y -= bounds.y;

        // The dispatcher is a single static instance, so the activity created last sets its
        // delegate.
        LogDispatcher.INSTANCE.delegate = new LoggingFileSystemHandler();

        // Routes system UI visibility changes to onSystemUiVisibilityChange.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(this);
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        unmountMenuItem = menu.findItem(R.id.menuUnmount);
        sendDebugMenuItem = menu.findItem(R.id.menuSendDebug);
        return true;
    }

    @Override
    public final boolean onOptionsItemSelected(final MenuItem item) {
        final int id = item.getItemId();
        if (id == R.id.menuPrefs) {
            // Opening settings replaces the primary container with a back-stacked SettingsFragment
            // and registers a BackStackListener bound to this activity and its fragment manager.
            final UsbExplorerActivity thisActivity = (UsbExplorerActivity) this;
            FragmentManager fm = thisActivity.getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.container_primary, new SettingsFragment(), null);
            ft.addToBackStack(null);
            ft.commit();
            fm = thisActivity.getSupportFragmentManager();
            fm.addOnBackStackChangedListener(new BackStackListener(thisActivity, fm));
            return true;
        } else if (id == R.id.menuAbout) {
            final String title = getString(R.string.about);
            // If the package lookup below fails, everything after the version label is skipped,
            // but the dialog is still shown with the partial text.
            final SpannableStringBuilder builder = new SpannableStringBuilder(getText(R.string.versionLabel));
            builder.append(' ');
            try {
                final PackageManager pm = getPackageManager();
                final PackageInfo info = pm.getPackageInfo(getPackageName(), 0);
                builder.append(' ').append(info.versionName).append('\n');

                final Context context = (UsbExplorerActivity) this;
                // The static offline-mode flag picks between the enabled and not-enabled labels.
                final int resId = NexusUsbImporterApplication.offlineMode ? R.string.enabled : R.string.notEnabled;
                builder.append(context.getText(R.string.offlineModeLabel))
                        .append(' ').append(context.getText(resId)).append('\n');

                builder.append('\n');
                final String more = getString(R.string.moreHelp);
                // The start offset is taken before the append and the end is the new length, so
                // the span covers exactly the help text.
                int start = builder.length();
                builder.append(more);
                URLSpan urlSpan = new URLSpan("http://vendor.example/nmi");
                builder.setSpan(urlSpan, start, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                builder.append('\n');
                builder.append('\n');
                builder.append(getText(R.string.translatorsLabel));
                appendTranslator(builder, R.string.langArabic, "Adel Karim", "http://translator-ar.example/");
                appendTranslator(builder, R.string.langFrench, "Luc Moreau", "mailto:luc.moreau@mail.example");
                appendTranslator(builder, R.string.langGerman, "Jonas Weber", "mailto:jonas.weber@mail.example");
                appendTranslator(builder, R.string.langItalian, "Marco Rossi", "mailto:marco.rossi@mail.example");
                appendTranslator(builder, R.string.langRussian, "Ivan Petrov", "http://translator-ru.example/");
                appendTranslator(builder, R.string.langSpanish, "Pablo Ortega ", "http://translator-es.example");
                builder.append('\n');
                builder.append('\n');
                appendLink(builder, getString(R.string.aboutLibRaw),
                        "LibRaw", getString(R.string.libRawUrl));
                builder.append('\n');
                builder.append('\n');
                appendLink(builder, getString(R.string.copyright), "Lorsalor", "mailto:support@vendor.example");
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            final AboutDialogFragment about = new AboutDialogFragment();
            final Bundle args = new Bundle(2);
            args.putString("title", title);
            args.putCharSequence("message", builder);
            about.setArguments(args);
            // Shown through the platform fragment manager, not the support manager used for the
            // other dialogs here.
            about.show(getFragmentManager(), "about");
            return true;
        } else if (id == R.id.menuUnmount) {
            final List<IFileSystem> fileSystems = getApp().getFileSystemManager().getFileSystems();
            final Set<FileSummary> volumes = new HashSet<>(fileSystems.size());
            // Local storage volumes are never offered for unmounting. A root that cannot be read
            // leaves the size at -1. Equal summaries collapse into a single entry in the set.
            for (final IFileSystem fileSystem : fileSystems) {
                if (fileSystem instanceof StorageVolume2
                        && fileSystem.getVolume() == FileSystemType.LOCAL) {
                    continue;
                }
                long size = -1;
                try {
                    // The volume's capacity.
                    size = fileSystem.getRoot().getTotalSpace();
                } catch (RuntimeException ignored) {
                }
                volumes.add(new FileSummary(fileSystem.getSize(), size, fileSystem.getName()));
            }
            // A single volume is handled directly and several get a chooser dialog. With none,
            // nothing happens, but the item still counts as handled.
            if (volumes.size() == 1) {
                unmountVolume(volumes.iterator().next());
            } else if (volumes.size() > 1) {
                ArrayList<FileSummary> arrayList = new ArrayList<>(volumes);
                Bundle bundle = new Bundle(1);
                bundle.putParcelableArrayList("volumes", arrayList);
                EjectDialogFragment eject = new EjectDialogFragment();
                eject.setArguments(bundle);
                eject.show(getSupportFragmentManager(), "unmount");
            }
            return true;
        } else if (id == android.R.id.home) {
            // This branch has no return of its own, so after going back it falls through to the
            // superclass call whose result is returned.
            onBackPressed();
        } else if (id == R.id.menuSendDebug) {
            final Intent myIntent = new Intent(Intent.ACTION_SEND);
            myIntent.setType("plain/text");
            final String[] extra = {"support@vendor.example"};
            myIntent.putExtra(Intent.EXTRA_EMAIL, extra);
            myIntent.putExtra(Intent.EXTRA_SUBJECT, "Debug Log");
            final StringBuilder builder = new StringBuilder();
            builder.append(getString(R.string.pleaseDescribeIssue)).append("\n\n");
            // Log lines are only added when the history is a LogBuffer, one line per buffered
            // entry after the prompt text.
            if (LogUtil.history instanceof LogBuffer) {
                final ArrayList<String> entries = LogUtil.history.entries;
                for (int i = 0; i < entries.size(); i++) {
                    builder.append(entries.get(i)).append('\n');
                }
            }
            myIntent.putExtra(Intent.EXTRA_TEXT, builder.toString());
            // Without an app to handle the send intent, a toast reports that no mail app is
            // present.
            try {
                startActivity(myIntent);
            } catch (ActivityNotFoundException ignored) {
                Toast.makeText(this, R.string.noEmail, Toast.LENGTH_LONG).show();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Adds one line of the form "language: name", where only the name part carries the link.
     */
    public final void appendTranslator(SpannableStringBuilder builder, int language,
                                       String translator, String url) {
        builder.append('\n');
        builder.append(getText(language)).append(": ");
        int start = builder.length();
        builder.append(translator);
        URLSpan urlSpan = new URLSpan(url);
        builder.setSpan(urlSpan, start, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /** Shows the message in the error snack, reusing the current snack if it is one. */
    public final void showSnackError(final CharSequence message) {
        View snack = snackContainer.getSnack();
        final SnackError snackError;
        if (snack instanceof SnackError) {
            snackError = (SnackError) snack;
        } else {
            final LayoutInflater inflater = LayoutInflater.from(this);
            // Inflated without attaching to the container, so the container's layout params apply
            // and setSnack puts it in place.
            snack = inflater.inflate(R.layout.snack_error, snackContainer, false);
            snackContainer.setSnack(snack);
            snackError = (SnackError) snack;
        }
        snackError.setMessage(message);
    }

    public final NexusUsbApplication getApp() {
        return (NexusUsbApplication) getApplication();
    }

    /**
     * The dialog shower shows the dialogs that waited for a resumed activity.
     */
    @Override
    public void onResume() {
        super.onResume();
        final DialogFragmentShower shower = getApp().getDialogFragmentShower();
        synchronized (shower) {
            // The shower's activity is set and flushed under its own lock, the same lock onPause
            // takes to clear it.
            shower.activity = this;
            shower.runOrPost();
        }
        // This activity is the file system manager's config listener only while resumed; onPause
        // sets it back to null.
        getApp().getFileSystemManager().config.listener = this;
    }

    @Override
    public final void onPause() {
        super.onPause();
        final DialogFragmentShower shower = getApp().getDialogFragmentShower();
        synchronized (shower) {
            // Clears the activity under the same lock before runOrPost, so the shower no longer
            // sees this paused activity.
            shower.activity = null;
            shower.runOrPost();
        }
        getApp().getFileSystemManager().config.listener = null;
    }

    @Override
    public final boolean onPrepareOptionsMenu(Menu menu) {
        final boolean result = super.onPrepareOptionsMenu(menu);
        final boolean canUnmount = getApp().getFileSystemManager().canUnmount();
        // Setters are only called when the state differs. Unmount is enabled per the manager's
        // answer, and the debug item is visible only while the "debug3" preference is on.
        if (unmountMenuItem.isEnabled() != canUnmount) {
            unmountMenuItem.setEnabled(canUnmount);
        }
        final boolean debug3 = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("debug3", false);
        if (sendDebugMenuItem.isVisible() != debug3) {
            sendDebugMenuItem.setVisible(debug3);
        }
        return result;
    }

    public final void initLogging() {
        final NexusUsbApplication app = getApp();
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        final boolean debug3 = prefs.getBoolean("debug3", false);
        // The "debug3" preference chooses FINE, and otherwise logging is OFF. Round-tripping the
        // level through its name gives an equal Level, which is stored under the LogUtil class
        // lock.
        final Level setLevel = (debug3 ? Level.FINE : Level.OFF);
        final String levelName = setLevel.toString();
        final Level level;
        synchronized (LogUtil.class) {
            level = LogUtil.level = Level.parse(levelName);
        }
        // With logging on, one INFO record lists seven details: the version name, three build
        // fields, the level, the APK size in hex and the heap limit in megabytes. For example, a
        // 1048576-byte APK gives "100000" and a 268435456-byte heap limit gives "256MB".
        if (!level.equals(Level.OFF)) {
            PackageInfo info = null;
            try {
                final PackageManager pm = app.getPackageManager();
                info = pm.getPackageInfo(app.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
            }
            final Runtime runtime = Runtime.getRuntime();
            final String flavor = app.getAppFlavor();
            int i = 0;
            final String[] details = new String[7];
            details[i++] = info.versionName;
            details[i++] = Build.MODEL;
            details[i++] = Build.DEVICE;
            details[i++] = Build.DISPLAY;
            details[i++] = LogUtil.level.toString();
            final File file = new File(info.applicationInfo.sourceDir);
            details[i++] = Long.toHexString(file.length());
            details[i++] = (runtime.maxMemory() / (1024L * 1024L)) + "MB";
            LogUtil.log(Level.INFO, flavor, details);
        }

        // Replace the root logger's handlers with the app's handler
        final Logger logger = LogManager.getLogManager().getLogger("");
        final Handler[] handlers = logger.getHandlers();
        for (Handler handler : handlers) {
            logger.removeHandler(handler);
        }
        final Level rootLevel = LogUtil.level;
        final Handler handler = new LogHandler();
        // Handler and root logger get the same level, so OFF silences all output and FINE lets
        // fine records through.
        handler.setLevel(rootLevel);
        logger.setLevel(rootLevel);
        logger.addHandler(handler);
    }

    @Override
    public final void move(int sortKey, int which) {
        final Fragment fragment = getCurrentFragment();
        // Only a Sortable current fragment is affected. The product of the two arguments is stored
        // under its title plus "_sort"; for example, key 3 with which -1 stores -3. apply() writes
        // asynchronously and the order is then reapplied.
        if (fragment instanceof Sortable) {
            final Sortable sortable = (Sortable) fragment;
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(((Fragment) sortable).getContext());
            final SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(sortable.getTitle2() + "_sort", sortKey * which).apply();
            AppUtils.applySortOrder(sortable);
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        final View snack = snackContainer.getSnack();
        if (snack instanceof SnackError) {
            // Only an error snack is saved, and onCreate shows its message again after recreation.
            outState.putCharSequence("snackMessage", ((SnackError) snack).getMessage());
        }
    }

    @Override
    public final boolean isShown() {
        final int flags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE;
        // True only when all three hiding flags are set; for example, FULLSCREEN alone gives
        // false.
        return (getWindow().getDecorView().getWindowSystemUiVisibility() & flags) == flags;
    }


    @Override
    public final void onSystemUiVisibilityChange(int visibility) {
        final boolean navigationHidden = (visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        final ActionBar actionBar;
        actionBar = getSupportActionBar();
        if (actionBar != null) {
            final int insetBottom;
            // The action bar follows the navigation bar
            
            if (navigationHidden) {
                if (actionBar.isShowing()) {
                    actionBar.hide();
                }
                insetBottom = 0;
            } else {
                if (!actionBar.isShowing()) {
                    actionBar.show();
                }
                // With visible navigation, the snack clears the bar only in loading mode, where
                // content is laid out behind the navigation bar.
                if (fullScreen) {
                    insetBottom = systemInsets.y;
                } else {
                    insetBottom = 0;
                }
            }
            moveSnackContainer(insetBottom, true);
        }
    }

    public abstract void populateMenu(final Menu menu, final BaseFileFragment fragment);

}
