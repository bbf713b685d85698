/*
 * Holds a tag and a list of strings and writes them into a Parcel as one headed record. CREATOR is
 * an EventDispatcher built with 1.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import parcelable.ParcelableBase;

import util.PermissionChecker;

public final class StringListParcel extends ParcelableBase {
    public static final Parcelable.Creator<StringListParcel> CREATOR = new EventDispatcher(1);

    public final List strings;
    public final String tag;

    public StringListParcel(String tag, ArrayList strings) {
        this.strings = strings;
        this.tag = tag;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int start = PermissionChecker.beginHeader(parcel, 20293);
        // A null list is left out of the record entirely. Otherwise it gets its own field-1
        // header, and finishHeader closes that header once the list is written.
        if (strings != null) {
            int listStart = PermissionChecker.beginHeader(parcel, 1);
            parcel.writeStringList(strings);
            PermissionChecker.finishHeader(parcel, listStart);
        }
        PermissionChecker.writeString(parcel, 2, tag);
        PermissionChecker.finishHeader(parcel, start);
    }
}
