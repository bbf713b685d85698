/*
 * Holds a count, a StatusInfo and a ResultDetails in final fields and writes them into a Parcel as
 * one headed record. CREATOR is an EventDispatcher built with 2.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import details.ResultDetails;

import parcelable.ParcelableBase;

import status.StatusInfo;

import util.PermissionChecker;

public final class ResultPayloadParcel extends ParcelableBase {
    public static final Parcelable.Creator<ResultPayloadParcel> CREATOR = new EventDispatcher(2);

    public final int count;
    public final StatusInfo payload;
    public final ResultDetails extra;

    public ResultPayloadParcel(int count, StatusInfo payload, ResultDetails extra) {
        this.count = count;
        this.payload = payload;
        this.extra = extra;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        // The count is field 1 with a size of 4. Payload and extra are fields 2 and 3, and flags
        // are passed through to them. finishHeader closes the outer header opened here.
        int start = PermissionChecker.beginHeader(parcel, 20293);
        PermissionChecker.writeHeader(parcel, 1, 4);
        parcel.writeInt(count);
        PermissionChecker.writeParcelable(parcel, 2, payload, flags);
        PermissionChecker.writeParcelable(parcel, 3, extra, flags);
        PermissionChecker.finishHeader(parcel, start);
    }
}
