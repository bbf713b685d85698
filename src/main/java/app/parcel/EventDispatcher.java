/*
 * Rebuilds one of three parcel classes: createFromParcel reads an outer header to find where the
 * object ends, walks field headers, sorts each id by mode into up to two ints and two objects,
 * then calls the matching constructor. newArray picks the array class by the same mode, and
 * fieldEnd turns any header into an end position.
 */
package app.parcel;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import details.ResultDetails;

import java.util.ArrayList;

import status.StatusInfo;

/**
 * Reads the header/field layout the parcels write back into the class its mode names: 0
 * ActivityResultParcel, 1 StringListParcel, 2 ResultPayloadParcel. A field header is one int, the
 * id in the low half and the size in the high half, or 0xFFFF there and the size in the next int.
 * Unknown fields are skipped.
 */
public final class EventDispatcher implements Parcelable.Creator {
    public final int mode;

    public EventDispatcher(int mode) {
        this.mode = mode;
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        // The outer header's id is ignored; only its size matters, giving the position just past
        // the whole object.
        int end = fieldEnd(parcel, parcel.readInt());
        // A field absent from the parcel keeps these defaults, so it comes back as 0 or null.
        int first = 0, second = 0;
        Object object = null, other = null;
        while (parcel.dataPosition() < end) {
            int header = parcel.readInt();
            int fieldEnd = fieldEnd(parcel, header);
            int id = header & 0xFFFF;
            switch (mode) {
                case 0: // resultCode, requestCode, data
                    if (id == 1) first = parcel.readInt();
                    else if (id == 2) second = parcel.readInt();
                    else if (id == 3) object = Intent.CREATOR.createFromParcel(parcel);
                    break;
                case 1: // strings, tag
                    if (id == 1) object = parcel.createStringArrayList();
                    else if (id == 2) other = parcel.readString();
                    break;
                default: // count, payload, extra
                    if (id == 1) first = parcel.readInt();
                    else if (id == 2) object = StatusInfo.CREATOR.createFromParcel(parcel);
                    else if (id == 3) other = ResultDetails.CREATOR.createFromParcel(parcel);
            }
            // Jumping to the recorded end skips unknown ids and any bytes a reader left unread,
            // keeping the next header aligned.
            parcel.setDataPosition(fieldEnd);
        }
        // Leaves the parcel just past this object whatever the fields consumed.
        parcel.setDataPosition(end);
        switch (mode) {
            case 0:
                return new ActivityResultParcel(first, second, (Intent) object);
            case 1:
                // StringListParcel takes the tag first and the list second.
                return new StringListParcel((String) other, (ArrayList) object);
            default:
                return new ResultPayloadParcel(first, (StatusInfo) object, (ResultDetails) other);
        }
    }

    @Override
    public final Object[] newArray(int size) {
        switch (mode) {
            case 0:
                return new ActivityResultParcel[size];
            case 1:
                return new StringListParcel[size];
            default:
                return new ResultPayloadParcel[size];
        }
    }

    // Where the field whose header was just read ends.
    private static int fieldEnd(Parcel parcel, int header) {
        // Header 0x00080002 gives size 8 from its high half; 0xFFFF0002 instead reads the size
        // from the next int, which also advances the position the end is measured from.
        int size = (header & 0xFFFF0000) == 0xFFFF0000 ? parcel.readInt() : header >>> 16;
        return parcel.dataPosition() + size;
    }
}
