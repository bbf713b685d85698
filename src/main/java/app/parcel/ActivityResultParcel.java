/*
 * Holds an activity result (result code, request code and an optional Intent) in final fields and
 * writes it into a Parcel as one headed record. CREATOR is an EventDispatcher built with 0.
 */
package app.parcel;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import parcelable.ParcelableBase;

import util.PermissionChecker;

public final class ActivityResultParcel extends ParcelableBase {
    public static final Parcelable.Creator<ActivityResultParcel> CREATOR = new EventDispatcher(0);

    public final int resultCode;
    public final int requestCode;
    public final Intent data;

    public ActivityResultParcel(int resultCode, int requestCode, Intent data) {
        this.resultCode = resultCode;
        this.requestCode = requestCode;
        this.data = data;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        // Each int goes under its own field number with a declared size of 4, and the Intent goes
        // under field 3. finishHeader closes the outer header opened here.
        int start = PermissionChecker.beginHeader(parcel, 20293);
        PermissionChecker.writeHeader(parcel, 1, 4);
        parcel.writeInt(resultCode);
        PermissionChecker.writeHeader(parcel, 2, 4);
        parcel.writeInt(requestCode);
        PermissionChecker.writeParcelable(parcel, 3, data, flags);
        PermissionChecker.finishHeader(parcel, start);
    }
}
