/*
 * Holds a priority and an enabled flag, and writes them inside a framed parcel header as two
 * 4-byte fields numbered 1 and 2, then closes the frame at its recorded start.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

public final class ParcelFlags extends ParcelableBase {
    public static final Parcelable.Creator<ParcelFlags> CREATOR = new ParcelCreator(9);
    public final boolean enabled;
    public final int priority;

    public ParcelFlags(int priority, boolean enabled) {
        this.priority = priority;
        this.enabled = enabled;
    }

    @Override // android.os.Parcelable
    public final void writeToParcel(Parcel parcel, int i) {
        int start = SharedUtils.beginHeader(20293, parcel);
        SharedUtils.writeHeader(parcel, 1, 4);
        parcel.writeInt(this.priority);
        SharedUtils.writeHeader(parcel, 2, 4);
        // The boolean is written as the int 1 or 0.
        parcel.writeInt(this.enabled ? 1 : 0);
        SharedUtils.finishHeader(start, parcel);
    }
}
