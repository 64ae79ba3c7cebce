/*
 * Saved view state for a pager: the base state, then currentItem, pendingItem and the adapter's
 * Parcelable state.
 */
package pager;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import androidx.appcompat.widget.q3_2;

public final class SavedState extends View.BaseSavedState {
    public static final Parcelable.Creator<SavedState> CREATOR = new q3_2(5);
    public Parcelable adapterState;
    public int currentItem;

    public int pendingItem;

    public SavedState(Parcel parcel, ClassLoader classLoader) {
        super(parcel, classLoader);
        this.currentItem = parcel.readInt();
        this.pendingItem = parcel.readInt();
        this.adapterState = parcel.readParcelable(classLoader);
    }

    @Override // android.view.AbsSavedState, android.os.Parcelable
    public final void writeToParcel(Parcel parcel, int flags) {
        // This write order must match both constructors, which read currentItem, then pendingItem,
        // then adapterState after the base state.
        super.writeToParcel(parcel, flags);
        parcel.writeInt(this.currentItem);
        parcel.writeInt(this.pendingItem);
        parcel.writeParcelable(this.adapterState, flags);
    }

    /**
     * This constructor reads adapterState with a null class loader; the other uses the class
     * loader it is given.
     */
    public SavedState(Parcel parcel) {
        super(parcel);
        this.currentItem = parcel.readInt();
        this.pendingItem = parcel.readInt();
        this.adapterState = parcel.readParcelable(null);
    }
}
