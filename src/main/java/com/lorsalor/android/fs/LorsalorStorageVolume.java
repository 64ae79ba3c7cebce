/*
 * Wraps a platform storage volume Parcelable and exposes its UUID, path, label, state and flags
 * across Android versions. On R and later the constructor takes values from the public
 * StorageVolume getters. On older versions it writes the volume into a Parcel and reads the fields
 * back in the order that version writes them. On N and later most getters query the wrapped
 * StorageVolume directly, while older versions use the fields captured at construction. Static
 * helpers list the current volumes, find one by UUID or by a document tree Uri, and copy labels
 * and UUIDs onto volume files whose path matches a volume directory.
 */
package com.lorsalor.android.fs;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;


import app.log.LogUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import app.analytics.AnalyticsTask;

import app.storage.docs.AbstractVolumeFile;

import storage.file.PathInfo;

/**
 * Wrapper around StorageVolume that works across Android versions.
 */
public class LorsalorStorageVolume implements PathInfo {

    public static final String TAG = "LorsalorStorageVolume";

    private static final String TREE_PATH = "/tree/";

    /**
     * Returned by parseVolumeId for the primary volume instead of a parsed UUID.
     */
    public static final long VOLUME_ID_PRIMARY = -1;

    /**
     * Substituted by getUuid when the primary volume reports no UUID.
     */
    public static final String UUID_PRIMARY = "primary";

    /**
     * Substituted by getUuid for a non-primary volume without a UUID; getDocumentTreeUri returns
     * null for it.
     */
    public static final String UUID_UNKNOWN = "FFFF-FFFF";

    /**
     * The wrapped platform object; on N and later the getters cast it to StorageVolume and read
     * from it.
     */
    private final Parcelable mStorageVolume;

    /**
     * Filled only by the constructor; the R branch sets path, internal path, label, state, UUID
     * and the primary and removable flags, and every other field keeps its default there.
     */
    private String mId;
    private File mPath;
    private String mUserLabel;
    private boolean mPrimary;
    private boolean mRemovable;
    private boolean mEmulated;
    private boolean mAllowMassStorage;
    private long mMaxFileSize;
    private UserHandle mOwner;
    private String mFsUuid;
    private String mState;
    private File mInternalPath;

    /**
     * A Parcel carries no field names, so each pre-R branch must read values in exactly the order
     * that platform version writes them; one missing or extra read shifts every later value.
     */
    public LorsalorStorageVolume(Parcelable storageVolume) {
        Parcel parcel = Parcel.obtain();
        storageVolume.writeToParcel(parcel, 0);
        // Rewinds to the start so the reads below see the data just written rather than the end of
        // the parcel.
        parcel.setDataPosition(0);

        mStorageVolume = storageVolume;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            StorageVolume sv = (StorageVolume)mStorageVolume;
            // The description is the user-visible label; the platform ignores the context argument.
            mUserLabel = sv.getDescription(null);
            mPath = sv.getDirectory();
            // No separate internal path is read on this branch, so it mirrors the public directory
            // and getDir behaves the same either way.
            mInternalPath = mPath;
            mState = sv.getState();
            mFsUuid = sv.getUuid();
            mPrimary = sv.isPrimary();
            mRemovable = sv.isRemovable();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // On this branch strings are read through p, and ints, longs and the owner are read
            // from its delegate cast to Parcel.
            AnalyticsTask p = new AnalyticsTask(21, parcel);
            // Samsung volumes that declare semGetSubSystem write an extra int after the id, so
            // that method is probed by reflection rather than inferred from the manufacturer
            // alone.
            boolean isSamsung = Build.MANUFACTURER.equals("samsung");
            boolean subSystem = false;
            if (isSamsung) {
                try {
                    mStorageVolume.getClass().getDeclaredMethod("semGetSubSystem");
                    subSystem = true;
                } catch (NoSuchMethodException e) {
                }
            }

            // If a read throws, the fields after it keep their defaults; the failure is logged at
            // INFO and construction still completes.
            try {
                mId = p.readParcelString();
                if (subSystem) {
                    // Samsung volumes carry an extra sub system field
                    ((Parcel)p.delegate).readInt();
                }
                mPath = getFile(p.readParcelString());
                mInternalPath = getFile(p.readParcelString());
                mUserLabel = p.readParcelString();
                mPrimary = ((Parcel)p.delegate).readInt() != 0;
                mRemovable = ((Parcel)p.delegate).readInt() != 0;
                mEmulated = ((Parcel)p.delegate).readInt() != 0;
                mAllowMassStorage = ((Parcel)p.delegate).readInt() != 0;
                mMaxFileSize = ((Parcel)p.delegate).readLong();
                // A failure reading the owner is swallowed on its own, so mOwner becomes null and
                // the UUID and state are still read.
                ClassLoader classLoader = getClass().getClassLoader();
                Parcelable uh = null;
                try {
                    uh = ((Parcel)p.delegate).readParcelable(classLoader);
                } catch (Exception ex) {
                }

                mOwner = (UserHandle) uh;
                mFsUuid = p.readParcelString();
                mState = p.readParcelString();
            } catch (Exception e) {
                LogUtil.appendRecord(Level.INFO, TAG, "Deparcel failed", e);
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                mId = parcel.readString();
                // This int sits between the id and the path and is read only to advance the
                // position.
                parcel.readInt();
                mPath = getFile(parcel);
                mUserLabel = parcel.readString();
                mPrimary = parcel.readInt() != 0;
                mRemovable = parcel.readInt() != 0;
                mEmulated = parcel.readInt() != 0;
                // A long between the emulated flag and the mass-storage flag is skipped the same
                // way.
                parcel.readLong();
                mAllowMassStorage = parcel.readInt() != 0;
                mMaxFileSize = parcel.readLong();
                mOwner = getUserHandle(parcel);
                mFsUuid = parcel.readString();
                mState = parcel.readString();
            } catch (Exception e) {
                LogUtil.appendRecord(Level.INFO, TAG, "Deparcel failed", e);
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Same field order as the N branch.
                mId = parcel.readString();
                parcel.readInt();
                mPath = getFile(parcel);
                mUserLabel = parcel.readString();
                mPrimary = parcel.readInt() != 0;
                mRemovable = parcel.readInt() != 0;
                mEmulated = parcel.readInt() != 0;
                parcel.readLong();
                mAllowMassStorage = parcel.readInt() != 0;
                mMaxFileSize = parcel.readLong();
                mOwner = getUserHandle(parcel);
                mFsUuid = parcel.readString();
                mState = parcel.readString();
        } else {
            // Before M the layout has no string id and starts with an int, and the label comes
            // after the UUID rather than after the path.
            parcel.readInt();
            mPath = getFile(parcel);
            parcel.readInt();
            mPrimary = parcel.readInt() != 0;
            mRemovable = parcel.readInt() != 0;
            mEmulated = parcel.readInt() != 0;
            parcel.readInt();
            mAllowMassStorage = parcel.readInt() != 0;
            mMaxFileSize = parcel.readLong();
            mOwner = getUserHandle(parcel);
            mFsUuid = parcel.readString();
            mUserLabel = parcel.readString();
            mState = parcel.readString();
        }
        // Returns the Parcel to the pool; the wrapper keeps only the extracted values and the
        // original object.
        parcel.recycle();
    }

    /**
     * A tree document id of "primary:Download" gives the UUID "primary", which matches the primary
     * volume through getUuid's fallback; returns null when there is no prefix or no volume
     * matches.
     */
    public static LorsalorStorageVolume findByUri(Uri uri, Context context) {
        String uuid = getUuid(uri);
        if (uuid == null) {
            return null;
        }
        return findByUuid(uuid, context);
    }

    /**
     * Linear scan over a freshly built list, comparing against getUuid so the fallback UUIDs also
     * match; the first match wins and uuid must be non-null.
     */
    public static LorsalorStorageVolume findByUuid(String uuid, Context context) {
        List<LorsalorStorageVolume> svList = getLorsalorStorageVolumeList(context);
        for (LorsalorStorageVolume sv : svList) {
            if (uuid.equals(sv.getUuid())) {
                return sv;
            }
        }
        return null;
    }

    private File getFile(Parcel parcel) {
        return getFile(parcel.readString());
    }

    /**
     * A null path string maps to null, which is what lets getDir fall back to the internal path.
     */
    private File getFile(String readString) {
        if (readString == null) {
            return null;
        }
        return new File(readString);
    }

    /**
     * From N the public volume list is used; earlier the non-public getVolumeList is called by
     * reflection, and any reflection failure returns null rather than an empty list, so callers
     * must check for null.
     */
    public static List<LorsalorStorageVolume> getLorsalorStorageVolumeList(Context context) {
        List<? extends Parcelable> ssvList;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            ssvList = getStorageVolumeList(context);
        } else {
            StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
            Parcelable[] array = null;
            try {
                array = (Parcelable[]) sm.getClass().getMethod("getVolumeList").invoke(sm);
            } catch (Exception e) {
            }
            if (array == null) {
                return null;
            }
            ssvList = Arrays.asList(array);
        }

        List<LorsalorStorageVolume> homList = new ArrayList<LorsalorStorageVolume>();
        for (Parcelable storageVolume : ssvList) {
            homList.add(new LorsalorStorageVolume(storageVolume));
        }
        return homList;
    }

    /**
     * Copies the current volumes into a new list, then on R and later appends recent volumes whose
     * state is not "unknown" and whose UUID is not already present.
     */
    public static List<StorageVolume> getStorageVolumeList(Context context) {
        StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        List<StorageVolume> list = new ArrayList<StorageVolume>(sm.getStorageVolumes());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            List<StorageVolume> recent = sm.getRecentStorageVolumes();
            if (!recent.isEmpty()) {
                HashMap<String, StorageVolume> currentMap = getUuidMap(list);
                for (StorageVolume v : recent) {
                    if ("unknown".equals(v.getState())) {
                        continue;
                    }
                    // A recent volume that is also current is skipped, so it appears only once, as
                    // its current entry.
                    StorageVolume cv = currentMap.get(v.getUuid());
                    if (cv != null) {
                        continue;
                    }
                    list.add(v);
                }
            }
        }
        return list;
    }

    /**
     * Returns null when the owner is absent or cannot be read; read failures are logged as
     * warnings and not rethrown.
     */
    private UserHandle getUserHandle(Parcel parcel) {
        UserHandle h = null;
        try {
            //Can return null or throw
            h = parcel.readParcelable(getClass().getClassLoader());
        } catch (Exception e) {
            LogUtil.appendRecord(Level.WARNING, TAG, "getUserHandle() failed", e);
        }
        return h;
    }

    /**
     * Returns the text before the first colon of the tree document id, or null when there is no
     * colon or the colon is at index 0.
     */
    public static String getUuid(Uri uri) {
        String docId = DocumentsContract.getTreeDocumentId(uri);
        int idx = docId.indexOf(':');
        if (idx > 0) {
            return docId.substring(0, idx);
        }
        return null;
    }

    /**
     * Keyed by UUID, so for volumes sharing a UUID only the last one is kept, and volumes without
     * a UUID share the null key.
     */
    public static HashMap<String, StorageVolume> getUuidMap(List<StorageVolume> list) {
        HashMap<String, StorageVolume> map = new HashMap<String, StorageVolume>();
        for (StorageVolume sv : list) {
            map.put(sv.getUuid(), sv);
        }
        return map;
    }

    /**
     * Populate the {@link AbstractVolumeFile#volumeLabel} and {@link AbstractVolumeFile#volumeUuid}
     */
    public static void setVolumeInfo(List<? extends AbstractVolumeFile> list, Context context) {
        // Volumes are keyed by mPath, not getDir, so a volume known only by its internal path
        // never matches; files with no matching volume keep their current label and UUID.
        List<LorsalorStorageVolume> volList = getLorsalorStorageVolumeList(context);
        if (volList== null || volList.isEmpty()) {
            return;
        }
        Map<File, LorsalorStorageVolume> map = new HashMap<File, LorsalorStorageVolume>(volList.size());
        for (LorsalorStorageVolume homSV : volList) {
            map.put(homSV.mPath, homSV);
        }
        for (AbstractVolumeFile vFile : list) {
            LorsalorStorageVolume homSV = map.get(vFile.getPath());
            if (homSV != null) {
                vFile.volumeLabel = homSV.getName();
                vFile.volumeUuid = homSV.getUuid();
            }
        }
    }

    /**
     * Equal only when both UUID and state match, so the same volume seen in two states compares
     * unequal, while hashCode uses the UUID alone, which stays consistent with this.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof LorsalorStorageVolume) {
            LorsalorStorageVolume sv = (LorsalorStorageVolume) obj;
            return sv.getUuid().equals(getUuid()) && Objects.equals(getState(), sv.getState());
        }
        return false;
    }

    /**
     * Prefers the public path and falls back to the internal path when the public one is null.
     */
    public File getDir() {
        if (mPath != null) {
            return mPath;
        }
        return mInternalPath;
    }

    /**
     * For the primary volume this gives a content Uri under the external storage documents
     * authority with the path tree/primary:, the colon being encoded by appendPath; a volume with
     * the unknown UUID gets null.
     */
    public Uri getDocumentTreeUri() {
        String uuid = getUuid();
        if (UUID_UNKNOWN.equals(uuid)) {
            return null;
        }
        return new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority("com.android.externalstorage.documents")
                .path("tree")
                .appendPath(uuid + ":")
                .build();
    }

    /**
     * Return an Intent for user to pick a new volume
     *
     * @return Intent to select new Directory
     */
    public Intent getIntent() {
        // Q and later use the volume's own open-tree intent, N through P request access to the
        // whole volume, and earlier versions get a plain tree picker with no volume preset.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return getStorageVolume().createOpenDocumentTreeIntent();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return getStorageVolume().createAccessIntent(null);
        }
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        return intent;
    }

    /**
     * Gets the volume label.
     */
    @Override
    public String getName() {
        // Passes a null context; on N and later the label comes from the platform description,
        // otherwise from the parsed field.
        return getVolumeLabel(null);
    }

    @Override
    public String getPath() {
        // Never returns null: it gives an empty string and logs a warning when neither path is
        // known.
        File directory = getDir();
        if (directory == null) {
            Logger.getLogger(TAG).warning("Could not get path");
            return "";
        }
        return directory.getAbsolutePath();
    }

    @Override
    public String getState() {
        // On N and later the live platform state is returned, so it can differ from the state
        // captured at construction.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return getStorageVolume().getState();
        }
        return mState;
    }

    public StorageVolume getStorageVolume() {
        return (StorageVolume)mStorageVolume;
    }

    /**
     * Falls back to "primary" or "FFFF-FFFF" when no UUID is reported, so equals, hashCode and the
     * lookups always get a non-null value.
     */
    public String getUuid() {
        String uuid = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uuid = getStorageVolume().getUuid();
        } else {
            uuid = mFsUuid;
        }
        if (uuid == null) {
            if (isPrimary()) {
                uuid = UUID_PRIMARY;
            } else {
                uuid = UUID_UNKNOWN;
            }
        }
        return uuid;
    }

    /**
     * The context is handed to the platform on N and later; below N it is ignored and the parsed
     * label is returned.
     */
    public String getVolumeLabel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return getStorageVolume().getDescription(context);
        }
        return mUserLabel;
    }

    @Override
    public int hashCode() {
        return getUuid().hashCode();
    }

    public boolean isPrimary() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return getStorageVolume().isPrimary();
        }
        return mPrimary;
    }

    public boolean isRemovable() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return getStorageVolume().isRemovable();
        }
        return mRemovable;
    }

    /**
     * @return the UUID as a long or {@link #VOLUME_ID_PRIMARY}
     * If the UUID can't be parsed, the hash code of the string is returned.
     */
    public long parseVolumeId() {
        // A primary volume gives -1 without parsing; otherwise, if
        // AbstractVolumeFile.parseVolumeId returns null, the String hash of the UUID is widened to
        // long and returned.
        if (isPrimary()) {
            return VOLUME_ID_PRIMARY;
        }
        Long id = AbstractVolumeFile.parseVolumeId(getUuid());
        if (id == null) {
            LogUtil.log(Level.WARNING, TAG, "Failed to parse UUID: " + getUuid());
            return getUuid().hashCode();
        }
        return id;
    }

    @Override
    public String toString() {
        // Only the public path appears; a volume known only by its internal path prints path=null.
        return "StorageVolume{" +
                "path=" + mPath +
                '}';
    }
}
