/*
 * Turns user input in a file explorer for USB and other volumes into actions: menu items, file
 * taps, section picks and key presses become share or view intents, edit launches, fragment
 * changes or batch actions on a shared ActionViewModel. A static block fills the menu-to-action
 * map, the media sections and the extra sort labels before any instance exists. Each batch action
 * first calls beginAction and then setMessageHost(this); onStart reattaches the host only in an
 * error state, and onStop clears it. Edits started for a result leave state in static fields of
 * u_2, which onActivityResult reads and then resets. Incoming send intents go to a background task
 * whose result returns through UriRetrievalCallback.
 */
package com.lorsalor.explorer;

import android.Manifest;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.TransactionTooLargeException;
import android.provider.DocumentsContract;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStore;
import androidx.lifecycle.k0_2;
import androidx.preference.PreferenceManager;

import edit.EditResultTask;

import editor.EditTask;

import events.EventBus;

import filecopy.FileOperationBatch;

import com.google.android.gms.internal.measurement.u_2;
import com.lorsalor.fs.IFileSystem;
import com.lorsalor.widget.DialogFragmentShower;
import com.lanmebex.nexususb.FileSystemManager;
import com.lanmebex.nexususb.NexusUsbApplication;
import com.lanmebex.nexususb.importer.NexusUsbImporterApplication;
import com.lanmebex.nexususb.importer.R;
import com.lanmebex.nexususb.importer.FileOpenErrorDialog;

import app.task.BackgroundTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import media.metadata.FileTypeDetector;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.media.metadata.BaseExtractor;
import app.media.metadata.MediaEntry;
import app.media.metadata.MediaFileEntry;
import app.media.metadata.MediaMetaFile;
import app.media.metadata.MetaFileTypes;
import app.media.metadata.MetadataReader;
import app.media.metadata.TypedMediaEntry;

import app.thumbnail.ActivityHolder;

import app.ui.BaseFileFragment;
import app.ui.BaseRecyclerFragment;
import app.ui.ButtonDialogFragment;
import app.ui.AudioFragment;
import app.ui.CategoryListFragment;
import app.ui.DestFolderFragment;
import app.ui.FileListFragment;
import app.ui.FileSelection;
import app.ui.KeyUpListener;
import app.ui.MainActivity;
import app.ui.MediaDetailFragment;
import app.ui.MediaFragment;
import app.ui.MediaListFragment;
import app.ui.NavigationListener;
import app.ui.NewFolderDialog;
import app.ui.PlaylistDialogFragment;
import app.ui.RenameDialogFragment;
import app.ui.ResolveDialogFragment;
import app.ui.ScanDialogFragment;
import app.ui.SortAdapter;
import app.ui.SplitFilesFragment;
import app.ui.TaskExecutor;
import app.ui.UiThreadPoster;
import app.ui.UriRetrievalCallback;
import app.ui.WriteTermsDialog;

import app.batch.ActionException;
import app.batch.ActionListener;
import app.batch.ActionState;
import app.batch.ActionViewModel;
import app.batch.BaseActionViewModel;
import app.batch.ErrorState;
import app.batch.MediaSource;
import app.batch.PlaylistLoader2;
import app.batch.FileScanViewModel;
import app.batch.TypedEntry;
import app.batch.ViewModelFactory2;

import app.storage.docs.DocumentUriFile;
import app.storage.docs.StorageVolume2;
import app.storage.docs.UriDescriptorSource;

import app.util2.AppUtils;

import fat.AbstractFatFile;

import observer.EditObserver;

import androidx.core.content.ContextCompat;


import androidx.core.content.res.ResourcesCompat;

import storage.file.FileHolder;
import storage.file.FileNode;

/**
 * Serves as the action listener, the navigation listener and the activity holder for its
 * fragments, so most callbacks from lists, dialogs and sections end up in the methods below.
 */
public class UsbExplorerActivity extends MainActivity
        implements ActionListener, NavigationListener, ActivityHolder {
    /**
     * Maps menu item ids to the action codes given to beginAction. An id that is not in the map
     * gives null from get, and handleMenuAction uses that to fall through to its later checks. The
     * key handler reuses code 2 for delete and code 0 for copy, and onNavigate passes code 3
     * directly, without going through this map.
     */
    public static final SparseArray<Integer> menuActionCodes =
            new SparseArray<>();
    /**
     * Dialog tags that showFragment treats as sharing the screen. It keeps at most one of them
     * shown, and asking for a tag that is already showing does nothing.
     */
    public static final String[] dialogTags = new String[]{
            "destDialog",
            "overwriteDialog",
            "confirmAction",
            "newFolder",
            "rename",
            "selectPlayList",
            "newPlayList",
    };
    static {
        // Only codes 6 and TRANSFER_CODE are checked again later, to choose the dialog that
        // follows beginAction. The other codes start their action with no dialog from here.
        menuActionCodes.put(R.id.menuCopy, 0);
        menuActionCodes.put(R.id.menuMove, 1);
        menuActionCodes.put(R.id.menuDelete, 2);
        menuActionCodes.put(R.id.menuExtractAll, 4);
        menuActionCodes.put(R.id.menuZip, 5);
        menuActionCodes.put(R.id.menuRename, 6);
        menuActionCodes.put(R.id.menuAddToPlayList, ActionViewModel.TRANSFER_CODE);
        // Inserts four sections at index 1, so the shared list keeps its first entry and these
        // follow it. The byte is the section mode read by onSectionSelected: 4 opens the audio
        // category list, and any mode other than 0 or 4 becomes the fileTypeMask of a
        // MediaFragment. For example, the videos entry gives a MediaFragment with mask 2, tagged
        // with its title string.
        MainActivity.sections.addAll(1, Arrays.asList(new TypedEntry(
                        R.drawable.ic_library_add_white_24dp,
                        R.string.photos_and_videos,
                        Color.MAGENTA,
                        (byte) 3
                ),new TypedEntry(
                        R.drawable.ic_video_library_white_24dp,
                        R.string.videos,
                        Color.RED,
                        (byte) 2
                ),new TypedEntry(
                        R.drawable.ic_library_music_white_24dp,
                        R.string.audio,
                        Color.GREEN,
                        (byte) 4
                ),new TypedEntry(
                        R.drawable.ic_library_books_white_24dp,
                        R.string.doc,
                        Color.WHITE,
                        (byte) 8
        )));
        // Adds album, title and artist to the shared sort-label table under keys 201 to 203, so
        // SortAdapter can show labels for these media sort keys.
        final SparseArray sortLabels = SortAdapter.sortLabels;
        sortLabels.put(201, R.string.album);
        sortLabels.put(202, R.string.title);
        sortLabels.put(203, R.string.artist);
        // Set once, in static initialisation, before any MediaMetaFile is created through this
        // activity. onFileOperation also calls k0_2.N on media files.
        MediaMetaFile.defaultProvider = new k0_2();
    }

    /**
     * Found by the tag "scanning" in onPostCreate, so a dialog the fragment manager restores after
     * recreation is tracked again. onStart removes it and sets this field to null once the action
     * model is idle.
     */
    public ScanDialogFragment scanFragment;
    /**
     * Created in onCreate, so it is null before that. The edit menu branch calls n and o on it.
     */
    public u_2 fileActions;
    /**
     * Holds the deferred view task in pendingTask while the importer application is not ready, and
     * is what gets passed to runWhenReady.
     */
    public final UiThreadPoster importerListener = new UiThreadPoster(this);
    public final FirebaseCrashlytics errorReporter = FirebaseCrashlytics.getInstance();
    /**
     * Registered in the constructor because activity-result launchers must be registered before
     * the activity reaches STARTED. The callback ignores the result, and onStart launches the
     * request.
     */
    public final ActivityResultLauncher<String> permissionRequester;

    public UsbExplorerActivity() {
        permissionRequester = registerForActivityResult(new ActivityResultContracts.RequestPermission(),
                granted -> { });
    }

    /**
     * Checks share, then edit, then mapped action codes, then file properties. It returns true
     * when one of them handled the item, and false otherwise so the caller can try its own
     * handling.
     */
    @Override
    public final boolean handleMenuAction(final MenuItem item, final MediaSource selection) {
        final int id = item.getItemId();
        if (id == R.id.menuShare) {
            // Starts as a single send, and the action becomes ACTION_SEND_MULTIPLE further down
            // when more than one Uri is collected.
            final Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            final Collection<? extends MediaEntry> mediaEntries = selection.getItems();
            final ArrayList<Uri> shareUris = new ArrayList<>(mediaEntries.size());
            String mimeType = null;
            try {
                for (MediaEntry mediaEntry : mediaEntries) {
                    final Uri shareUri;
                    final FileNode file = mediaEntry.file;
                    // FileHolder nodes wrap a local file, which the application converts to a
                    // content Uri. Every other node becomes a documents-provider Uri, with the
                    // node's Uri string as the document id.
                    if (file instanceof FileHolder) {
                        final Uri uri = NexusUsbImporterApplication.toContentUri(this,
                                ((FileHolder)file).getFile());
                        shareUri = uri;
                    } else {
                        final String documentId = FileSystemManager.getUriString(file);
                        shareUri = DocumentsContract.buildDocumentUri(
                                "com.lanmebex.nexususb.importer.documents", documentId);
                    }
                    shareUris.add(shareUri);
                    // The MIME type comes from the first file's name only. With a.jpg and b.mp4
                    // selected, the intent carries the type of a.jpg.
                    if (mimeType == null) {
                        mimeType = FileTypeDetector.getMimeType(file.getName());
                    }
                }
            } catch (IOException e) {
                reportError("Share Failed", e);
                errorReporter.recordException(e);
            }
            shareIntent.setType(mimeType);
            final int mediaCount = shareUris.size();
            // When no Uri was collected nothing is launched, yet the method still returns true, so
            // the menu item counts as handled.
            if (mediaCount != 0) {
                if (mediaCount == 1) {
                    shareIntent.putExtra(Intent.EXTRA_STREAM, shareUris.get(0));
                } else {
                    shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                    shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, shareUris);
                }
                try {
                    // API 22 and above wrap the intent in a chooser. Older versions start the
                    // intent directly.
                    if (Build.VERSION.SDK_INT >= 22) {
                        startActivity(
                                Intent.createChooser(shareIntent, getString(R.string.share)));
                    } else {
                        startActivity(shareIntent);
                    }
                } catch (RuntimeException e) {
                    final Throwable cause = e.getCause();
                    final String message;
                    if (cause instanceof TransactionTooLargeException) {
                        message = getString(R.string.failed, getString(R.string.tooManyFiles));
                    } else {
                        message = getString(R.string.failed, e.getMessage());
                    }
                    reportError(message, e);
                }
            }
            return true;
        }
        if (id == R.id.menuEdit) {
            // Only the first selected item is edited, so this branch needs at least one item in
            // the selection.
            final FileNode fileNode = ((MediaEntry) selection.getItems().iterator().next()).file;
            // The number of candidate activities chooses the path. With none, a chooser is started
            // for EDIT_INTENT_CODE, whose result onActivityResult handles. With exactly one,
            // editFile runs directly. With more, a ResolveDialogFragment receives the document
            // path.
            List<ResolveInfo> resolveInfo = fileActions.n(fileNode);
            int infoCount = resolveInfo.size();
            if (infoCount == 0) {
                final Intent editIntent = fileActions.o(fileNode);
                startActivityForResult(
                        Intent.createChooser(editIntent, getString(R.string.edit)),
                        EDIT_INTENT_CODE);
            } else if (infoCount == 1) {
                editFile(fileNode, resolveInfo.get(0));
            } else {
                try {
                    final Bundle args = new Bundle(1);
                    args.putString("documentPath", FileSystemManager.getUriString(fileNode));
                    final ResolveDialogFragment resolveDialog = new ResolveDialogFragment();
                    resolveDialog.setArguments(args);
                    resolveDialog.show(getSupportFragmentManager(), "editDialog");
                } catch (IOException e) {
                    reportError("Resolve Failed", e);
                }
            }
            return true;
        }
        final Integer actionCode = menuActionCodes.get(id);
        if (actionCode != null) {
            final ActionViewModel actionViewModel = getActionViewModel();
            try {
                // If beginAction throws, the exception is only recorded: no host is set and no
                // dialog opens. Rename and add-to-playlist need a dialog after a successful start,
                // and the other codes proceed without one.
                actionViewModel.beginAction(actionCode, selection);
                actionViewModel.setMessageHost(this);
                if (actionCode == 6) {
                    showFragment(new RenameDialogFragment(), "rename");
                } else if (actionCode == ActionViewModel.TRANSFER_CODE) {
                    showFragment(new PlaylistDialogFragment(), "selectPlayList");
                }
            } catch (ActionException e) {
                errorReporter.recordException(e);
            }
            return true;
        }
        if (item.getItemId() == R.id.menuFileProperties) {
            showFileInfo(selection);
            return true;
        }
        return false;
    }

    /**
     * Entries of type 8 go to the mirrored-file path. All others ask the application for a
     * shareable Uri. If that Uri exists, it is viewed with a read grant; if not, a play URL is
     * viewed with no grant flags.
     */
    @Override
    public final void onFileSelected(final MediaEntry mediaEntry) {
        if (mediaEntry.getType() == 8) {
            openMirroredFile(mediaEntry);
        } else {
            final Uri uri = ((NexusUsbImporterApplication) getApplication()).getUriForNode(mediaEntry.file, true);
            if (uri == null) {
                // Kept in a Runnable so the play URL is built only once the importer is ready, not
                // at the moment of the tap.
                final Runnable viewRunnable = () -> viewFile(mediaEntry,
                        Uri.parse(((NexusUsbImporterApplication) getApplication()).buildPlayUrl(mediaEntry)), 0);
                final NexusUsbImporterApplication importerApp =
                        (NexusUsbImporterApplication) importerListener.activity.getApplication();
                if (importerApp.isReady()) {
                    viewRunnable.run();
                } else {
                    // Run once the importer is available
                    importerListener.pendingTask = viewRunnable;
                    importerApp.runWhenReady(importerListener);
                }
            } else {
                viewFile(mediaEntry, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        }
    }

    /**
     * Places the chosen file system in slot 0 or 1, depending on the fragment currently shown. A
     * split view always gets slot 1. A recycler list with a calling fragment gets the opposite
     * slot, computed as 1 − fsIndex, so index 0 gives slot 1 and index 1 gives slot 0. A recycler
     * list with no fragment gets slot 0 and pushes a media list onto the back stack. Any other
     * current fragment sets no slot.
     */
    @Override
    public final void onVolumeFragment(final IFileSystem fileSystem,
                                 final Fragment fragment) {
        final NexusUsbApplication app = getApp();
        final Fragment mainFragment = getCurrentFragment();
        final FileSystemManager fileSystemManager = app.getFileSystemManager();
        if (mainFragment instanceof SplitFilesFragment) {
            fileSystemManager.setFileSystem(fileSystem, 1);
        } else if (mainFragment instanceof BaseRecyclerFragment) {
            if (fragment != null) {
                fileSystemManager.setFileSystem(fileSystem,
                        1 - ((BaseRecyclerFragment)mainFragment).getFsIndex());
            } else {
                // Switch type to media
                fileSystemManager.setFileSystem(fileSystem, 0);
                final FragmentManager fragmentManager = getSupportFragmentManager();
                final FragmentTransaction transaction = fragmentManager.beginTransaction();
                final MediaListFragment mediaFragment = new MediaListFragment();
                transaction.replace(R.id.container_primary, mediaFragment, "media");
                transaction.addToBackStack("media");
                transaction.commit();
            }
        }

        // Runs in every case, including when no slot was changed, so the file system always gets
        // the manager's handler.
        fileSystem.setHandler(fileSystemManager.config);
        if (fragment instanceof ButtonDialogFragment) {
            final ButtonDialogFragment buttonFragment = (ButtonDialogFragment)fragment;
            final String tag = buttonFragment.getTag();
            // The destination-folder list replaces content inside the dialog's own child container
            // and goes on the dialog's back stack, so Back steps within the dialog.
            if ("destDialog".equals(tag)) {
                final DestFolderFragment destFragment = new DestFolderFragment();
                destFragment.setArguments(buttonFragment.getArguments());
                final FragmentManager fm = buttonFragment.getChildFragmentManager();
                final FragmentTransaction tr = fm.beginTransaction();
                tr.replace(R.id.container_dialog, destFragment, "destFolder");
                tr.addToBackStack("destFolder");
                tr.commit();
            } else if("filesDest".equals(tag)) {
                final FragmentManager fragmentManager = getSupportFragmentManager();
                final SplitFilesFragment filesFragment =
                        (SplitFilesFragment)fragmentManager.findFragmentByTag(
                                "splitFiles");
                if (filesFragment != null) {
                    final ButtonDialogFragment destFragment =
                            (ButtonDialogFragment)filesFragment.requireActivity().getSupportFragmentManager().findFragmentByTag(
                                    "filesDest");
                    destFragment.dismiss();
                    final FragmentTransaction transaction =
                            filesFragment.getChildFragmentManager().beginTransaction();
                    filesFragment.secondaryPane = FileListFragment.newInstance(1);
                    filesFragment.secondaryPane.searchMenuItem =
                            filesFragment.primaryPane.searchMenuItem;
                    filesFragment.secondaryPane.searchView =
                            filesFragment.primaryPane.searchView;
                    filesFragment.secondaryPane.newFolderItem =
                            filesFragment.primaryPane.newFolderItem;
                    transaction.add(R.id.container_secondary, filesFragment.secondaryPane, null);
                    transaction.commit();
                }
            }
        }
    }

    /**
     * Mode 4 opens the audio category list and returns early. Mode 0 opens the file browser, and
     * any other mode opens a MediaFragment filtered by that mode.
     */
    @Override
    public final void onSectionSelected(final TypedEntry sectionType, final int fsIndex) {
        final byte sectionMode = sectionType.mode;
        if (sectionMode == 4) {
            final Bundle args = new Bundle(1);
            args.putInt("fsIndex", fsIndex);
            final Fragment categoryFragment = new CategoryListFragment();
            categoryFragment.setArguments(args);
            showFragment(categoryFragment, "audioCategory");
            return;
        }
        final String tag;
        final Fragment fragment;
        if (sectionMode == 0) {
            final SharedPreferences prefs =
                    PreferenceManager.getDefaultSharedPreferences(this);
            final Configuration config = getResources().getConfiguration();
            // The default for side-by-side is true when either screen dimension is at least 888dp.
            // For example, 800×1280 passes on height, while 600×800 fails on both. The saved
            // "sideBySide_0" preference overrides this default, and the split fragment does not
            // receive fsIndex.
            final boolean defaultMode = config.screenWidthDp >= 888 ||
                    config.screenHeightDp >= 888;
            final boolean splitScreen = prefs.getBoolean("sideBySide_0",
                    defaultMode);
            if (splitScreen) {
                tag = "splitFiles";
                fragment = new SplitFilesFragment();
            } else {
                tag = "files";
                fragment = FileListFragment.newInstance(fsIndex);
            }
        } else {
            tag = getString(sectionType.titleRes);
            final Bundle args = new Bundle(2);
            args.putInt("fsIndex", fsIndex);
            args.putByte("fileTypeMask", sectionType.mode);
            fragment = new MediaFragment<>();
            fragment.setArguments(args);
        }
        showFragment(fragment, tag);
    }

    /**
     * Does nothing when no file system is mounted in the given slot. Otherwise it dispatches on
     * the entry's class: media metadata files, audio entries, .m3u playlists (extension matched
     * case-insensitively), type-8 mirrored files and metadata readers (images) each get their own
     * screen. Anything else goes to onFileSelected.
     */
    @Override
    public final void onFileOperation(int screenIndex, final MediaEntry fileNode, int index) {
        final IFileSystem fs =
                getApp().getFileSystemManager().getFileSystem(screenIndex);
        if (fs == null) {
            return;
        }
        if (fileNode instanceof MediaMetaFile) {
            final SharedPreferences prefs =
                    PreferenceManager.getDefaultSharedPreferences(this);
            final MediaMetaFile mediaMetaFile = (MediaMetaFile) fileNode;
            // When the "videoLaunch" preference is on, or k0_2.N does not return 3, the file opens
            // in an external viewer. GIF and WebP files are the exception: they still fall through
            // to the in-app detail screen.
            if (prefs.getBoolean("videoLaunch", false) ||
                    k0_2.N(mediaMetaFile) != 3) {
                final String extension = FileTypeDetector.getExtensionWithoutDot(mediaMetaFile.getName());
                if (!"gif".equals(extension) && !"webp".equals(extension)) {
                    onFileSelected(fileNode);
                    return;
                }
            }
            // A null document id aborts quietly, and the same holds in the branches below.
            final String uri = getDocumentId(fileNode, fs);
            if (uri == null) {
                return;
            }
            showFragment(MediaDetailFragment.newInstance(screenIndex, uri, fileNode.getType(), index, false), getString(R.string.videos));
        } else if (fileNode instanceof MediaFileEntry) {
            final String uri = getDocumentId(fileNode, fs);
            if (uri == null) {
                return;
            }
            showFragment(AudioFragment.newInstance(0, uri), "audio");
        } else if (fileNode.getType() == 0 &&
                fileNode.getName().toLowerCase().endsWith(".m3u")) {
            final String uri = getDocumentId(fileNode, fs);
            if (uri == null) {
                return;
            }
            showFragment(AudioFragment.newInstance(3, uri), "audio");
        } else if (fileNode.getType() == 8) {
            openMirroredFile(fileNode);
        } else {
            final boolean isImage = fileNode instanceof MetadataReader;
            if (isImage) {
                final IFileSystem imageFs =
                        getApp().getFileSystemManager().getFileSystem(screenIndex);
                if (isImage) {
                    final String uri = getDocumentId(fileNode, imageFs);
                    if (uri != null) {
                        showFragment(MediaDetailFragment.newInstance(screenIndex, uri, (byte) 1, index, false),
                                getString(R.string.photos));
                    }
                } else {
                    showFileInfo(new FileSelection(fileNode, imageFs));
                }
            } else {
                onFileSelected(fileNode);
            }
        }
    }

    /**
     * Opens the new-folder dialog, and the "useActionManager" argument tells the dialog whether a
     * view model drives it. With a model that has a pending directory, action 3 starts on that
     * directory, wrapped as a type-16 entry. With a model, the dialog goes through showFragment
     * and its tag rules; without one, it is shown directly.
     */
    @Override
    public final void onNavigate(final FileScanViewModel actionViewModel) {
        final boolean useActionManager = actionViewModel != null;
        final Bundle args = new Bundle(1);
        args.putBoolean("useActionManager", useActionManager);
        final NewFolderDialog dialog = new NewFolderDialog();
        dialog.setArguments(args);
        if (actionViewModel != null) {
            final FileNode destDir = actionViewModel.getPending();
            if (destDir != null) {
                final ActionViewModel actionViewModelTyped = getActionViewModel();
                try {
                    actionViewModelTyped.beginAction(3,
                            new FileSelection(new TypedMediaEntry(destDir, (byte) 16),
                                    actionViewModel.getFileSystem2()));
                    actionViewModelTyped.setMessageHost(this);
                } catch (ActionException e) {
                    errorReporter.recordException(e);
                }
            }
            showFragment(dialog, "newFolder");
        } else {
            dialog.show(getSupportFragmentManager(), "newFolder");
        }
    }

    /** Starts a new action on the current selection if the file system is writable
     *
     * @param actionId the action to start
     */
    public final void runSelectedAction(final int actionId) {
        final Fragment fragment = getCurrentFragment();
        if (fragment instanceof MediaSource) {
            final MediaSource mediaSource = (MediaSource) fragment;
            // Silently does nothing for a read-only file system or an empty selection. The delete
            // and copy keys rely on this check.
            if (!mediaSource.getFileSystem2().isReadOnly() && !mediaSource.getItems().isEmpty()) {
                final ActionViewModel actionViewModel = getActionViewModel();
                try {
                    actionViewModel.beginAction(actionId, mediaSource);
                    actionViewModel.setMessageHost(this);
                } catch (ActionException e) {
                    errorReporter.recordException(e);
                }
            }
        }
    }

    /**
     * Goes through the activity's shared provider, so every call returns the same model instance
     * for as long as its store lives.
     */
    public final ActionViewModel getActionViewModel() {
        return appModelProvider.get(ActionViewModel.class);
    }

    /**
     * Stored under the key "playLists" in the application-wide store. The factory is consulted
     * only when no instance exists under that key, so the file system passed in affects only the
     * first creation.
     */
    public final PlaylistLoader2 getPlayListsViewModel(final IFileSystem fileSystem) {
        final ViewModelStore viewModelStore = getApp().viewModelStore;
        final Application application = getApplication();
        final ViewModelFactory2 playListsFactory = new ViewModelFactory2(
                application, fileSystem, 3);
        final ViewModelProvider playListsProvider = new ViewModelProvider(
                viewModelStore, playListsFactory);
        return playListsProvider.get("playLists", PlaylistLoader2.class);
    }

    /** Handles an incoming ACTION_SEND/ACTION_SEND_MULTIPLE
     *
     * @param intent the incoming intent to process
     */
    public final void handleSendIntent(final Intent intent) {
        // A null intent, or any action other than the two send actions, is ignored.
        final boolean isSendIntent;
        if (intent != null) {
            final String action = intent.getAction();
            isSendIntent = Intent.ACTION_SEND.equals(action) ||
                    Intent.ACTION_SEND_MULTIPLE.equals(action);
        } else {
            isSendIntent = false;
        }
        if (isSendIntent) {
            final ActionViewModel actionViewModel = getActionViewModel();
            // The host is set before the task is submitted, so messages raised from the callback
            // have an activity to show them.
            actionViewModel.setMessageHost(this);

            final TaskExecutor taskExecutor = TaskExecutor.getInstance();
            final BackgroundTask fileTask =
                    new BackgroundTask(getApplicationContext(), intent);
            taskExecutor.submitCallable(fileTask, (byte) 32,
                    new UriRetrievalCallback(this, actionViewModel));
        }
    }

    /**
     * The MIME type comes from the content resolver and may be null. setFlags replaces all
     * existing intent flags with the given grants. When no app can handle the intent, the
     * file-name dialog is shown; any other exception is only recorded.
     */
    public final void viewFile(final MediaEntry mediaEntry, final Uri uri,
            final int intentFlags) {
        final Intent intent;
        intent = new Intent(Intent.ACTION_VIEW);
        final ContentResolver resolver = getContentResolver();
        final String mimeType = resolver.getType(uri);
        intent.setFlags(intentFlags);
        intent.setDataAndType(uri, mimeType);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            showFileNameDialog(mediaEntry.getName());
        } catch (Exception e) {
            errorReporter.recordException(e);
        }
    }

    /**
     * Uses the application's Uri when one is available. Otherwise the entry must be a FAT file on
     * a known volume, and a mirror content Uri is built with the volume size in hex followed by
     * the file path. A volume of 524288000 bytes holding /DCIM/a.jpg gives the path
     * 1f400000/DCIM/a.jpg. If the volume is unknown, the file-name dialog is shown.
     */
    public final void openMirroredFile(final MediaEntry mediaEntry) {
        final FileNode fileNode = mediaEntry.file;
        Uri uri = ((NexusUsbImporterApplication) getApplication()).getUriForNode(fileNode, false);
        if (uri == null) {
            final AbstractFatFile fatFile = (AbstractFatFile) mediaEntry.file;
            final IFileSystem fileSystem = StorageVolume2.findFileSystem(fatFile);
            if (fileSystem == null) {
                showFileNameDialog(mediaEntry.getName());
                return;
            } else {
                uri = new Uri.Builder().scheme("content").authority("com.lorsalor.ume.mirror")
                        .encodedPath(Long.toHexString(fileSystem.getSize()) + fatFile.getPath()).build();
            }
        }
        final int intentFlags;
        // Write permission is granted only when the node is writable, and read permission is
        // granted in both cases.
        if (fileNode.isReadOnly()) {
            intentFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION;
        } else {
            intentFlags = Intent.FLAG_GRANT_WRITE_URI_PERMISSION |
                    Intent.FLAG_GRANT_READ_URI_PERMISSION;
        }
        viewFile(mediaEntry, uri, intentFlags);
    }

    /**
     * Looks up a media store id for the file. A FileHolder is matched by absolute path. A
     * UriDescriptorSource is matched by display name and size, and the first row wins. An id of 0
     * or below (none found) reaches the fallback below.
     */
    public final void editFile(FileNode fileNode, final ResolveInfo component) {
        // The detected media type chooses the media-store collection. A type with no collection
        // ends the edit without any message.
        final byte type = MetaFileTypes.detectType(fileNode);
        final Uri baseUri = DocumentUriFile.contentUriFor(type, "external");
        if (baseUri == null) {
            return;
        }
        final ActivityInfo activityInfo = component.activityInfo;
        final ComponentName name = new ComponentName(activityInfo.applicationInfo.packageName,
                activityInfo.name);
        long id;
        if (fileNode instanceof FileHolder) {
            id = BaseExtractor.queryIdByPath(
                    ((FileHolder)fileNode).getFile().getAbsolutePath(), getContentResolver(), baseUri);
        } else if (fileNode instanceof UriDescriptorSource) {
            final Cursor cursor = getContentResolver().query(baseUri,
                    BaseExtractor.ID_PROJECTION,
                    "_display_name=? and _size=?",
                    new String[]{fileNode.getName(), Long.toString(fileNode.getLength())}, null);
            id = 0;
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    id = cursor.getLong(0);
                }
                cursor.close();
            }
        } else {
            id = 0;
        }
        // A found id is edited through its media-store Uri, under the chosen component.
        if (id > 0) {
            final Uri uri = ContentUris.withAppendedId(baseUri, id);
            u_2.x(fileNode, uri, false, name, this);
        } else {
            boolean handled = false;
            // Only types 1 and 4 have a fallback. One named editor activity always goes through
            // EditTask. Other components use the application's Uri when it exists, and EditTask
            // otherwise. Every other type is reported as an edit failure.
            if (type == 1 || type == 4) {
                // Not in the media store
                if ("com.google.android.apps.photos.editor.intents.EditActivity".equals(name.getClassName())) {
                    final TaskExecutor taskExecutor = TaskExecutor.getInstance();
                    final EditTask editRunnable = new EditTask(fileNode, name, this);
                    taskExecutor.submitRunnable(editRunnable, (byte) 16);
                } else {
                    final Uri editUri = ((NexusUsbImporterApplication) getApplication()).getUriForNode(fileNode, true);
                    if (editUri == null) {
                        final TaskExecutor taskExecutor = TaskExecutor.getInstance();
                        final EditTask editRunnable = new EditTask(fileNode, name, this);
                        taskExecutor.submitRunnable(editRunnable, (byte) 16);
                    } else {
                        u_2.x(fileNode, editUri, false, name, this);
                    }
                }
                handled = true;
            }
            if (!handled) {
                final String message = getString(R.string.failed, this.getString(R.string.edit));
                reportError(message, null);
            }
        }
    }

    /**
     * Walks the tags in order and dismisses each listed dialog it finds, until it finds one with
     * the requested tag; then it returns without showing the new fragment. If destDialog and
     * rename are both open and rename is requested, destDialog is dismissed and rename stays. Tags
     * not in the list never cause the early return.
     */
    public final void showFragment(final DialogFragment fragment, final String tag) {
        // Clear other dialogs if they share the screen container at the same time
        final FragmentManager fragmentManager = getSupportFragmentManager();
        for (final String dialogTag : dialogTags) {
            final DialogFragment dialogFragment = (DialogFragment) fragmentManager.findFragmentByTag(dialogTag);
            if (dialogFragment != null) {
                if (tag.equals(dialogTag)) {
                    return;
                } else {
                    dialogFragment.dismiss();
                }
            }
        }
        fragment.show(fragmentManager, tag);
    }

    public final void showFileNameDialog(final String fileName) {
        final DialogFragmentShower dialogFragmentShower = getApp().getDialogFragmentShower();
        final Bundle args = new Bundle(1);
        args.putString("fileName", fileName);
        final FileOpenErrorDialog dialog = new FileOpenErrorDialog();
        dialog.setArguments(args);
        // Shown through the application's dialog shower, not this activity's fragment manager.
        dialogFragmentShower.show(dialog, "h");
    }

    /**
     * Shows the bus's current FileOperationBatch, if any. An existing
     * progress snack is reused, otherwise one is inflated. Called from onResume, so progress shows
     * again after returning. A batch that already ended with an error is left to the error snack.
     */
    public final void showProgressSnack() {
        final FileOperationBatch operationBatch = EventBus.getInstance().current;
        // The only batch skipped is one that is both done and failed. A batch that finished with
        // no error, or is still running, gets the progress snack.
        if (operationBatch != null && !(operationBatch.done && operationBatch.error != null)) {
            final View snack = snackContainer.getSnack();
            final SnackActionProgress snackProgress;
            if (snack instanceof SnackActionProgress) {
                snackProgress = (SnackActionProgress) snack;
            } else {
                final View container = LayoutInflater.from(this).inflate(
                        R.layout.snack_progress, snackContainer, false);
                snackContainer.setSnack(container);
                snackProgress = (SnackActionProgress) container;
            }
            snackProgress.setTask(operationBatch);
        }
    }

    private static final int EDIT_INTENT_CODE = 2049;

    @Override
    public final void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // The result Uri comes from the returned data only when the result is OK. Otherwise the
        // Uri last seen by the content observer is used, if an observer is registered.
        if (requestCode == EDIT_INTENT_CODE) {
            Uri resultUri;
            if (resultCode == RESULT_OK && data != null) {
                resultUri = data.getData();
            } else {
                resultUri = null;
            }
            final EditObserver observer = u_2.V0;
            if (observer != null) {
                if (resultUri == null) {
                    // Fall back to the Uri seen by the content observer
                    resultUri = (Uri) observer.lastUri;
                }
                // The observer is unregistered and cleared whenever one exists, so later content
                // changes no longer feed into a finished edit.
                getContentResolver().unregisterContentObserver(u_2.V0);
                u_2.V0 = null;
            }
            if (resultUri != null) {
                final ActionViewModel model = getActionViewModel();
                final TaskExecutor taskExecutor = TaskExecutor.getInstance();
                // The task captures the static source values before they are cleared below. The
                // fields are reset even when no task runs, so a later result cannot reuse stale
                // edit state.
                taskExecutor.submitRunnable(new EditResultTask(model,
                        u_2.Z, resultUri, u_2.U0), (byte) 16);
            }
            u_2.Z = null;
            u_2.U0 = null;
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public final void onCreate(Bundle state) {
        super.onCreate(state);
        // The write-terms dialog is offered until its preference key exists. The tag check stops a
        // second copy when the fragment manager has already restored one after recreation.
        if (!PreferenceManager.getDefaultSharedPreferences(this).contains("enableWriteTerms")) {
            final FragmentManager fm = getSupportFragmentManager();
            if (fm.findFragmentByTag("enableWriteTerms") == null) {
                final WriteTermsDialog dialog = new WriteTermsDialog();
                dialog.show(fm, "enableWriteTerms");
            }
        }
        // Only a fresh start processes the launching intent, so a configuration change does not
        // import the same shared files again.
        if (state == null) {
            handleSendIntent(getIntent());
        }
        fileActions = new u_2(this, 21);
    }

    @Override
    public final boolean onKeyUp(final int keyCode, final KeyEvent event) {
        // The superclass and then the current fragment get the key first. Only keys that neither
        // consumed reach the global shortcuts below.
        if (super.onKeyUp(keyCode, event)) {
            return true;
        }
        final Fragment rFragment = getCurrentFragment();
        if (rFragment instanceof KeyUpListener && ((KeyUpListener)rFragment).onKeyUp(keyCode,event)) {
            return true;
        }
        // No fragment handlers so handle global key codes
        switch (keyCode) {
            case KeyEvent.KEYCODE_DEL:
            case KeyEvent.KEYCODE_FORWARD_DEL:
                runSelectedAction(2);
                break;
            case KeyEvent.KEYCODE_C:
                // hasModifiers is true only when Ctrl is the sole modifier held, so Ctrl+Shift+C
                // does not copy.
                if (event.hasModifiers(KeyEvent.META_CTRL_ON)) {
                    runSelectedAction(0);
                }
                break;
            case KeyEvent.KEYCODE_COPY:
                runSelectedAction(0);
                break;
        }
        return false;
    }

    @Override
    public final void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        // Intents delivered to a running instance go through the same send handling as the launch
        // intent.
        handleSendIntent(intent);
    }

    @Override
    public final void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        scanFragment = (ScanDialogFragment) getSupportFragmentManager().findFragmentByTag("scanning");
    }

    @Override
    public final void onResume() {
        super.onResume();
        showProgressSnack();
    }

    @Override
    public final void onStart() {
        super.onStart();
        final ActionViewModel va = getActionViewModel();
        final ActionState state = va.state;
        // A pending error reattaches the host so the error can be shown. An idle model with a
        // leftover scan dialog removes that dialog, because the scan it showed is over.
        if (state instanceof ErrorState) {
            va.setMessageHost(this);
        } else if (state == BaseActionViewModel.IDLE_STATE && scanFragment != null) {
            final FragmentManager fm = getSupportFragmentManager();
            final FragmentTransaction tr = fm.beginTransaction();
            tr.remove(scanFragment);
            tr.commit();
            scanFragment = null;
        }
        // Cleared in onStop only if it still points here, so a newer activity that set it in the
        // meantime keeps it.
        AppUtils.activity = this;
        // From API 33 notifications need a runtime permission. The request is made on every start
        // while the permission is not granted.
        if (Build.VERSION.SDK_INT >= 33) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                permissionRequester.launch(Manifest.permission.POST_NOTIFICATIONS);
            }
        }
    }

    @Override
    public final void onStop() {
        super.onStop();
        final ActionViewModel va = getActionViewModel();
        // Clears the host so action messages are not delivered to a stopped activity.
        va.setMessageHost(null);
        if (AppUtils.activity == this) {
            AppUtils.activity = null;
        }
    }

    @Override
    public final void populateMenu(Menu menu, BaseFileFragment fileFragment) {
        final MenuInflater inflater = new MenuInflater(this);
        inflater.inflate(R.menu.menu_action_full, menu);
        final Resources res = getResources();
        menu.findItem(R.id.menuCopy).setIcon(
                ResourcesCompat.getDrawable(res, R.drawable.ic_content_copy_white_24dp, null));
        menu.findItem(R.id.menuMove).setIcon(
                ResourcesCompat.getDrawable(res, R.drawable.ic_exit_to_app_white_24dp, null));
        menu.findItem(R.id.menuDelete).setIcon(
                ResourcesCompat.getDrawable(res, R.drawable.ic_delete_white_24dp, null));
        menu.findItem(R.id.menuShare).setIcon(
                ResourcesCompat.getDrawable(res, R.drawable.ic_share_white_24dp, null));

        // The writable group (copy, move, delete and so on) is visible only when a file system
        // exists and is not read-only.
        final IFileSystem fs = fileFragment.getFileSystem2();
        menu.setGroupVisible(R.id.menuFileGroupWritable,
                fs != null && !fs.isReadOnly());
    }
}
