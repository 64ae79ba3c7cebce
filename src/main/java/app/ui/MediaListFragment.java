/*
 * Lists media sections for one file system and opens the section the user picks. onCreate fills a
 * SortedItemAdapter from MainActivity.sections and may select an item given by the "index"
 * argument. onStart looks up the file system's MediaIndex. onResume runs refreshRunnable at once
 * if that index's scan is done, or otherwise schedules a refresh and posts the runnable; onPause
 * cancels it. Picking an item hands it to the main activity and logs an analytics event with
 * English names.
 */
package app.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import app.batch.TypedEntry;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.lorsalor.fs.IFileSystem;
import com.lanmebex.nexususb.importer.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

public class MediaListFragment extends BaseFileFragment<TypedEntry> {

    public SortedItemAdapter adapter;
    public MediaIndex dirScanner;
    /**
     * Run directly or posted on handler by onResume; onPause removes any post still pending.
     */
    public final androidx.activity.k_2 refreshRunnable =
            new androidx.activity.k_2(20, this);
    public final Handler handler = new Handler();

    @Override
    public void onResume() {
        super.onResume();
        if (dirScanner != null) {
            // A finished scan gets one immediate run; an unfinished one is scheduled and the
            // runnable is posted with a 1000 ms delay.
            if (dirScanner.scanner.scanDone) {
                refreshRunnable.run();
            } else {
                scheduleRefresh(true);
                handler.postDelayed(refreshRunnable, 1000);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        handler.removeCallbacks(refreshRunnable);
    }

    @Override
    public void onStart() {
        super.onStart();
        getActivity().invalidateOptionsMenu();
        try {
            // dirScanner stays null when there is no file system or the lookup throws, and the
            // methods that use it check for that.
            final IFileSystem fs = getFileSystem2();
            if (fs != null) {
                dirScanner =
                        MediaIndex.getOrCreate(fs);
            }
        } catch (IOException e) {
            logError("Failed to get DirScanner", e);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        setupLayoutManager(true);
        // Counts are kept on restore; on a fresh view the items are copied into a new list and the
        // loop walks that snapshot.
        if (savedInstanceState == null) {
// Reset all of the counts
            final SortedItemAdapter itemAdapter =
                    adapter;
            for (Object entry :
                    new ArrayList<>(itemAdapter.items)) {
                ((TypedEntry) entry).count = 0;
            }
        }
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onItemAction(BaseClickableHolder boundItem, int idx) {
        final IFileSystem fs = getFileSystem2();
        if (fs == null) {
            return;
        }
        // Mode 0 entries stop a running scan by clearing the scanner's running flag. If onStart
        // has not yet created the MediaIndex, as when onCreate selects from the "index" argument,
        // it is created here first.
        final TypedEntry scanType = (TypedEntry) adapter.getItem(idx);
        if (scanType.mode == 0) {
            if (dirScanner == null) {
                try {
                    dirScanner = MediaIndex.getOrCreate(fs);
                } catch (IOException e) {
                    logError("Failed to get DirScanner", e);
                }
            }
            if (dirScanner != null) {
                dirScanner.scanner.running = false;
            }
        }
        getMainActivity().onSectionSelected(scanType, getFsIndex());
        // The analytics bundle holds the mode as ITEM_ID, the volume ordinal as CONTENT_TYPE and
        // the English title as ITEM_NAME.
        final Bundle params = new Bundle(2);
        params.putString(FirebaseAnalytics.Param.ITEM_ID,
                Byte.toString(scanType.mode));
// Assume English
        final Configuration configuration =
                new Configuration(getContext().getResources().getConfiguration());
        configuration.setLocale(new Locale("en"));
        // Only this context, made from a copied configuration, resolves strings in English; the
        // fragment's own resources keep the device locale, and the logged ITEM_NAME is the same on
        // every device.
        final Context conf =
                getContext().
                        createConfigurationContext(configuration);
        final String itemName = conf.getResources()
                .getString(scanType.titleRes);
        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE,
                Integer.toString(fs.getVolume().ordinal()));
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, itemName);
        FirebaseAnalytics.getInstance(getContext()).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
    }

    @Override
    public String getSubtitle() {
        final IFileSystem fs = getFileSystem2();
        return fs == null ? null : fs.getName();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new SortedItemAdapter(new HolderFactory(this, 3));
        adapter.setIdSource(new androidx.lifecycle.k0_2(null));
        adapter.addAll(MainActivity.sections);
        setHasOptionsMenu(true);
        if (savedInstanceState == null) {
            final Bundle args = getArguments();
            if (args != null) {
                // An "index" of 0 or more selects that item, on a fresh start only; -1 or a
                // missing argument selects nothing.
                final int idx = args.getInt("index", -1);
                if (idx >= 0) {
                    // Passes null as the holder, which onItemAction never reads.
                    onItemAction(null, idx);
                }
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_media_class, menu);
        MenuItem aboutItem =
                menu.findItem(R.id.menuFileProperties);
        aboutItem.setIcon(androidx.vectordrawable.graphics.drawable.VectorDrawableCompat.create(getResources(),
                R.drawable.ic_info_white_24dp, null));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu option is handed to the main activity, with a FileSystemProvider wrapping
        // this fragment.
        final FileSystemProvider provider =
                new FileSystemProvider(this);
        return getMainActivity().handleMenuAction(item, provider);
    }
}
