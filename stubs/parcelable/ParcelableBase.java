package parcelable;

import android.os.Parcelable;

/** Stand-in for play-services' AbstractSafeParcelable: a Parcelable with no special contents. */
public abstract class ParcelableBase implements Parcelable {
    @Override
    public final int describeContents() {
        return 0;
    }
}
