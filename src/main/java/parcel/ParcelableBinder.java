/*
 * A parcelable binder whose CREATOR comes from CreatorFactory; its protected constructor passes
 * null to the base.
 */
package parcel;

import android.os.Parcelable;

import state.ParcelableBinderBase;

import creators.CreatorFactory;

public final class ParcelableBinder extends ParcelableBinderBase {
    public static final Parcelable.Creator<ParcelableBinder> CREATOR = new CreatorFactory(11);

    protected ParcelableBinder() {
        super(null);
    }
}
